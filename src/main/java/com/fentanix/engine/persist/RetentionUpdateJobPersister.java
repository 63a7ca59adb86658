package com.fentanix.engine.persist;

import com.fentanix.api.constants.PropertyState;
import com.fentanix.api.constants.TypeID;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Property;
import com.fentanix.api.sweep.CmRetentionUpdateJob;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.PropertyInfo;
import com.fentanix.engine.security.SecurityDescriptor;

/**
 * Persister class for RetentionUpdateJob.
 */
public class RetentionUpdateJobPersister extends SweepJobPersister {
    /**
     * Perform any validations on the updated/created object before making changes to the Content Engine database.
     */
    @Override
    protected void preExecuteChange() {
        // The superclass checks run first, so each failure raised below can only occur after they
        // pass.
        super.preExecuteChange();

        // Test for necessary access rights.
        if (ExecuteChangeOperation.UPDATE == executeChangeOp) {
            SecurityDescriptor objectStoreSD = getOSSecDesc();

            if (CallState.getCallContext().isSecurityCheckingEnabled()
                    && !objectStoreSD.isAccessGranted(536870912)) {
                throw new EngineRuntimeException(ExceptionCode.E_ACCESS_DENIED, null,
                        ExceptionContext.PERSIST_MODIFY_RETENTION_DENIED, null);
            }

            // fetch sweep target propety and related class info prior to property validation.  The
            // pre-loaded object can be the old instance or a new one being passed in.  For old instances,
            // the sweep target property will need to be fetched from the database.
            Property sweepTargetProp = preloadedObject.getProperties().find("SweepTarget");
            // The property is only present when it was loaded or supplied with the object;
            // otherwise it is fetched, so the target class is always known before
            // BaseDatePropertyName is validated.
            if (sweepTargetProp == null) {
                sweepTargetProp = preloadedObject.fetchProperty("SweepTarget", null);
            }
            // The class info and the subclass flag set here are read by validateBaseDateProperty
            // below, so they must be assigned before that call.
            Id sweepTargetId = sweepTargetProp.getIdValue();
            sweepTargetClassInfo = getOSCache().getClassInfo(sweepTargetId);

            // booleanValue() unboxes the value, so a null IncludeSubclassesRequested throws
            // NullPointerException here.
            includeSubClasses = ((CmRetentionUpdateJob) preloadedObject).get_IncludeSubclassesRequested()
                    .booleanValue();

        }

        if ((ExecuteChangeOperation.CREATE == executeChangeOp) || (ExecuteChangeOperation.UPDATE == executeChangeOp)) {
            SecurityDescriptor objectStoreSD = getOSSecDesc();

            if (CallState.getCallContext().isSecurityCheckingEnabled()
                    && !objectStoreSD.isAccessGranted(536870912)) {
                throw new EngineRuntimeException(ExceptionCode.E_ACCESS_DENIED, null,
                        ExceptionContext.PERSIST_MODIFY_RETENTION_DENIED, null);
            }

            // enforce RetentionDurationUpdate, BaseDateProperty and and SpecificDate property interdependencies.
            if (ExecuteChangeOperation.CREATE == executeChangeOp) {
                // Checked only on CREATE. The check looks at dirty properties only, so on UPDATE
                // any unchanged property would count as absent.
                enforceSpecificDateRetentionDurationUpdateMutualExclusion();
            }

            // validate the BaseDatePropertyName property.
            validateBaseDateProperty(sweepTargetClassInfo, includeSubClasses);
        }
    }

    /**
     * validates that the sweep target class has a CmRetentionDate property
     */
    @Override
    protected void validateSweepTarget(ClassInfo ci) {
        // A null lookup means the target class has no CmRetentionDate, so there is no retention
        // date on its instances to update.
        if (null == ci.getPropertyInfoNoError("CmRetentionDate")) {
            throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED, null,
                    ExceptionContext.PERSIST_INVALID_RETENTION_UPDATE_SWEEP_TARGET,
                    new Object[] { ci.getEffectiveDisplayName().text, obj.getClassName() });
        }
    }

    /**
     * validates that the specific date property and the update duration/retention property is set mutually exclusive
     */
    protected void enforceSpecificDateRetentionDurationUpdateMutualExclusion() {
        Property specificDateProp = null;
        specificDateProp = obj.getDirtyProperty("SpecificRetentionDate");

        Property retentionDurationUpdateProp = null;
        retentionDurationUpdateProp = obj.getDirtyProperty("RetentionDurationUpdate");

        Property baseDateProp = null;
        baseDateProp = obj.getDirtyProperty("BaseDatePropertyName");
        // Rule: SpecificRetentionDate with a value excludes both RetentionDurationUpdate and
        // BaseDatePropertyName. Without it, both of those need values. A property that is not
        // dirty counts as unset.
        if (null != specificDateProp && specificDateProp.getState().equals(PropertyState.VALUE)) {
            // specific date is set, both other property are mutally exclusive in this case
            if ((null != retentionDurationUpdateProp && retentionDurationUpdateProp.getState()
                    .equals(PropertyState.VALUE))
                    || (null != baseDateProp && baseDateProp.getState().equals(PropertyState.VALUE))) {
                throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED, null,
                        ExceptionContext.PERSIST_RETENTION_UPDATE_DURATION_IS_SET, new Object[] { "RetentionDurationUpdate",
                                "BaseDatePropertyName", "SpecificRetentionDate" });
            }
        } else { // no specific date is set
            // both other property must be available to solve the filter query.
            if (null == retentionDurationUpdateProp
                    || retentionDurationUpdateProp.getState().equals(PropertyState.NO_VALUE) || null == baseDateProp
                    || baseDateProp.getState().equals(PropertyState.NO_VALUE)) {
                throw new EngineRuntimeException(ExceptionCode.E_REQUIRED_VALUE_ABSENT, null,
                        ExceptionContext.PERSIST_RETENTION_UPDATE_DURATION_IS_NOT_SET, new Object[] { "BaseDatePropertyName",
                                "RetentionDurationUpdate", "SpecificRetentionDate" });
            }
        }
    }

    /**
     * validate the BaseDatePropertyName value if there is a dirty value
     */
    protected void validateBaseDateProperty(ClassInfo ci, boolean includeSubClasses) {
        // Only a dirty property with a value set is checked. An untouched property, a null name or
        // an empty name passes without any lookup.
        Property baseDateProp = obj.getDirtyPropertyWithValueSet("BaseDatePropertyName");
        if (null != baseDateProp) {
            String baseDatePropName = baseDateProp.getStringValue();
            if ((null != baseDatePropName) && (baseDatePropName.length() > 0)) {
                PropertyInfo pi = null;
                pi = ci.getPropertyInfoNoError(baseDatePropName);
                // Lookup order is the class itself, then the subclass properties known to its
                // class info, then a recursive walk of the subclass tree. Subclasses are searched
                // only when the job includes them.
                if (pi == null && includeSubClasses) {
                    pi = ci.getSubClassProperty(baseDatePropName);
                }
                if (pi == null && includeSubClasses) {
                    pi = fetchPropertyInfoFromSubClasses(ci, baseDatePropName);
                }
                if (pi == null) {
                    throw new EngineRuntimeException(ExceptionCode.E_BAD_PROPERTYID, new Object[] { baseDatePropName,
                            ci.getSymbolicClassName() });
                } else if (pi.getDataType() != TypeID.DATE_AS_INT) {
                    // The named property must exist and have data type 3; any other type is
                    // rejected as not a date property.
                    throw new EngineRuntimeException(ExceptionCode.E_BAD_VALUE, null, ExceptionContext.PERSIST_NOT_DATE_PROP,
                            new Object[] { baseDatePropName, "BaseDatePropertyName" });
                }
            }
        }
    }

    /**
     * Fetch property from subclasses
     * 
     * @param ci
     *            a class info
     * @param propertyName
     *            the name of the property to look up
     * @return a property info
     */
    private PropertyInfo fetchPropertyInfoFromSubClasses(ClassInfo ci, String propertyName) {
        PropertyInfo pi;
        // Depth-first search: each direct subclass is checked, then its own subclasses, before the
        // next sibling, and the first match wins. The walk ends only if the subclass graph has no
        // cycles.
        for (int i = 0; i < ci.getNumSubClasses(); i++) {
            ClassInfo subClassInfo = getOSCache().getClassInfo(ci.getSubClassId(i));
            if ((pi = subClassInfo.getPropertyInfoNoError(propertyName)) != null) {
                return pi;
            }
            if ((pi = fetchPropertyInfoFromSubClasses(subClassInfo, propertyName)) != null) {
                return pi;
            }
        }
        return null;
    }
}
