/*
 * Reads a sweep policy's settings from the property collection inherited from
 * RepositoryObjectImpl: target class and filter, enablement and subclass inclusion, mode,
 * effective dates, completed iterations, kept iterations and subscriptions. All members are
 * getters, so the values are written elsewhere.
 */
package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.ClassDefinition;
import com.fentanix.api.collection.CmSweepRelationshipSet;
import com.fentanix.api.constants.PropertyNames;
import com.fentanix.api.constants.SweepMode;
import com.fentanix.api.sweep.CmSweepPolicy;

import java.util.Date;

/**
 * Implementation of {@link CmSweepPolicy}: its properties are read and written through the object's
 * property collection.
 */
public class CmSweepPolicyImpl extends RepositoryObjectImpl implements CmSweepPolicy {

    // ---- property accessors ----

    public Integer get_CompletedIterations() {
        // CompletedIterations and SweepResultIterationKeepCount are independent Integer reads.
        // This class doesn't compare them or act on the keep count.
        return getProperties().getInteger32Value(PropertyNames.CompletedIterations);
    }

    public String get_DisplayName() {
        return getProperties().getStringValue(PropertyNames.DisplayName);
    }

    public Date get_EffectiveEndDate() {
        return getProperties().getDateTimeValue(PropertyNames.EffectiveEndDate);
    }

    public Date get_EffectiveStartDate() {
        return getProperties().getDateTimeValue(PropertyNames.EffectiveStartDate);
    }

    public String get_FilterExpression() {
        // Returns the stored filter string as is; nothing parses or validates it here.
        return getProperties().getStringValue(PropertyNames.FilterExpression);
    }

    public Boolean get_IncludeSubclassesRequested() {
        return getProperties().getBooleanValue(PropertyNames.IncludeSubclassesRequested);
    }

    public Boolean get_IsEnabled() {
        return getProperties().getBooleanValue(PropertyNames.IsEnabled);
    }

    public SweepMode get_SweepMode() {
        // A null code gives null; otherwise the int is mapped through
        // SweepMode.getInstanceFromInt, as in CmSweepJobImpl.
        Integer v = getProperties().getInteger32Value(PropertyNames.SweepMode);
        return v == null ? null : SweepMode.getInstanceFromInt(v.intValue());
    }

    public Integer get_SweepResultIterationKeepCount() {
        return getProperties().getInteger32Value(PropertyNames.SweepResultIterationKeepCount);
    }

    public CmSweepRelationshipSet get_SweepSubscriptions() {
        // The set is cast to CmSweepRelationshipSet, so another set type under SweepSubscriptions
        // would throw ClassCastException.
        return (CmSweepRelationshipSet) getProperties().getIndependentObjectSetValue(PropertyNames.SweepSubscriptions);
    }

    public ClassDefinition get_SweepTarget() {
        // This class extends RepositoryObjectImpl, not CmSweepImpl, so it reads SweepTarget itself
        // with its own cast.
        return (ClassDefinition) getProperties().getEngineObjectValue(PropertyNames.SweepTarget);
    }
}
