/*
 * Persists create, update and delete changes for objects held in the GCD, on top of
 * IndependentPersister. executeChange takes the GCD lock and then runs the inherited flow. gcdObj
 * is built by initializeNewObject for a new object, or by preloadObject from the stored object.
 * executeChangeWork then runs preExecuteChange, which checks the name, checks the tenant domain,
 * copies dirty properties into gcdObj through the subclass's property map and validates. After
 * that comes the create, update or delete step with its permission check, and finally
 * postExecuteChange. Failures pass through handleException, which turns object-not-found on update
 * or delete into deleted or modified errors.
 */
package com.fentanix.engine.persist;

import com.fentanix.api.action.Create;
import com.fentanix.api.collection.IdList;
import com.fentanix.api.collection.StringList;
import com.fentanix.api.constants.Cardinality;
import com.fentanix.api.constants.DomainType;
import com.fentanix.api.constants.PropertyState;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Property;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.GlobalIdentity;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.property.PropertiesImpl;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.apiimpl.transport.ChangeRequest;
import com.fentanix.apiimpl.transport.ChangeResponse;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.context.DomainContext;
import com.fentanix.engine.gcd.GCD;
import com.fentanix.engine.gcd.GCDAttribute;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.metadatacache.PropertyInfo;
import com.fentanix.engine.retrieve.IndependentClassRetriever;
import com.fentanix.engine.security.ActiveSecurity;
import com.fentanix.engine.security.SecurityDescriptor;
import com.fentanix.engine.security.SecurityServer;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class BaseGCDPersister extends IndependentPersister
{
    /**
     * Working GCD object that the change writes. It starts empty for a create or is built from the
     * stored object on preload, receives dirty property values in updateGCDObject, and is handed
     * to GCD.addObject, replaceObject or replaceCollection.
     */
    GCDObject gcdObj = null;
    /**
     * Holds the INTERNAL_UPGRADE property value read in updateProperty; it is assigned before
     * being compared with the server's schema revision.
     */
    String upgradeRevision = null;
    /**
     * Created only when a dirty SubsystemConfigurations property is handled in updateProperty;
     * confirmInsert and confirmUpdate forward to it only when it is set.
     */
    SubsystemConfigurationPersister scp = null;

    /**
     * Internal property names that updateProperty recognizes when they are dirty and absent from
     * the GCD property map; both are marked clean once handled.
     */
    protected static final String INTERNAL_UPGRADE = "@40UpgradeSR";
    private static final String INTERNAL_SD_UPGRADE = "@40UpgradeSD";
    /**
     * Set only in updateProperty's INTERNAL_SD_UPGRADE branch, after the merged descriptor has
     * been written into gcdObj.
     */
    protected boolean hasUpgradeSD = false;


    /**
     * Clears every piece of per-change state held here before the base reset, so a reused
     * persister carries no GCD object, subsystem persister or upgrade flags from an earlier
     * change.
     */
    @Override
    public void reset()
    {
        gcdObj = null;
        upgradeRevision = null;
        scp = null;
        hasUpgradeSD = false;
        super.reset();
    }

    /**
     * Sets effectiveAccess. With the domain available, an existing preloaded object uses the
     * filtered access of its active security and leaves effectiveAccess unchanged when there is
     * none. A create, or a missing preloaded object, uses the domain descriptor. Without the
     * domain, effectiveAccess is -1, which has every bit set in two's complement.
     */
    @Override
    protected void preChangeSecurity()
    {
        if (true == GCD.isDomainAvailable())
        {
            if (executeChangeOp != ExecuteChangeOperation.CREATE && preloadedObject != null)
            {
                ActiveSecurity activeSecurity = preloadedObject.getActiveSecurity();
                if (activeSecurity != null)
                {
                    effectiveAccess = activeSecurity.getFilteredAccess();
                }
            }
            else
            {
                // Use the access granted by the domain's security descriptor
                SecurityDescriptor domainSD = getDomainSecurityDescriptor();
                effectiveAccess = domainSD.getEffectiveAccess();
            }
        }
        else
        {
            effectiveAccess = -1;
        }
    }

    /**
     * Maps property names to GCDHelper.GCDProperty entries for updateGCDObject; dirty properties
     * whose names are not in the map go to updateProperty instead.
     */
    protected abstract Map getGCDPropertyMap();

    /**
     * A null result makes getContainerId return the parent's own id, so executeCreate adds the
     * object directly under the domain.
     */
    protected GCDObjectType getContainingCollectionType()
    {
        return null;
    }

    /**
     * A null result makes executeUpdate call GCD.replaceObject; a non-null type makes it call
     * GCD.replaceCollection with that type's id.
     */
    protected GCDObjectType getCollectionType()
    {
        return null;
    }

    /**
     * The GCD lock is requested before the inherited change flow starts, so every later step of
     * this change runs after the lock call.
     */
    @Override
    public void executeChange(ChangeRequest req, ChangeResponse resp, boolean refresh)
    {
        GCD.lockGCD();
        super.executeChange(req, resp, refresh);
    }

    /**
     * checkIdentity must run before the base initialization so a supplied Id property is moved
     * into the Create argument first. ca.getObjectId() is read after it. When asIdOrNull yields
     * null, gcdObj gets no OBJECT_ID.
     */
    @Override
    protected void initializeNewObject(Create ca)
    {
     // Retrieve any ID and save it off separately; normal persist processing will otherwise
        // ignore it.
        this.checkIdentity(ca);
        super.initializeNewObject(ca);
        // Any gcdObj left from earlier work is replaced by a fresh, empty GCD object.
        gcdObj = new GCDObject();
        // check the giving object id
        String suppliedId = ca.getObjectId();
        Id id = Id.asIdOrNull(suppliedId);
        if (id != null)
        {
            gcdObj.putIdValue(GCDAttributeId.OBJECT_ID, id);

            // With no domain available, the supplied id is stored without the uniqueness lookup.
            if (GCD.isDomainAvailable() == true)
            {
                // Verify the ID uniqueness
                GCDObject existingObj = GCDHelper.getObjectNoError(id);
                if (null != existingObj)
                {
                    // An existing GCD object with the same id rejects the create before anything
                    // is written.
                    throw new EngineRuntimeException(ExceptionCode.E_NOT_UNIQUE, null);
                }
            }
        }

    }

    /**
     * The exemption applies only when isCreate is true and the name is exactly "Id"; setting Id on
     * update still goes through the base read-only check.
     */
    @Override
    protected void checkForReadOnlyUpdate(PropertyInfo propInfo, boolean isCreate)
    {
        String propName = propInfo.getSymbolicPropertyName();

        // Allow setting the Id property on create, even though it's readonly.
        if (isCreate && "Id".equals(propName))
            return;

        super.checkForReadOnlyUpdate(propInfo, isCreate);
    }

    /**
     * Writes defValue only when the property is absent, so a value the caller already supplied is
     * kept.
     */
    protected void setDefault(String propertyName, Object defValue)
    {
        if (!obj.getProperties().isPropertyPresent(propertyName))
        {
            obj.getProperties().putObjectValue(propertyName, defValue);
        }
    }

    /**
     * After the base preload, gcdObj is rebuilt from the stored GCD object with obj's id, so
     * updateGCDObject later overwrites only the dirty attributes and leaves the saved ones in
     * place.
     */
    @Override
    protected void preloadObject(boolean isNextAction)
    {
        super.preloadObject(isNextAction);
        gcdObj = new GCDObject(GCDHelper.getObject(obj.getObjectId()));

    }

    /**
     * Runs one change: preExecuteChange first, then the operation step, then any queued SQL
     * statements, then postExecuteChange, and finally an optional reload. preExecuteChange is
     * called before the try, so its errors propagate without passing through handleException.
     */
    @Override
    protected void executeChangeWork(boolean refresh, PropertyFilter filter)
    {
        stmtList = new DBStatementList2(getDBContext());
        preExecuteChange();

        EngineRuntimeException savedEx = null;

        try
        {
            // Exactly one of the three steps runs; a NOTHING operation performs no GCD work here.
            if (executeChangeOp == ExecuteChangeOperation.CREATE)
            {
                executeCreate();
            }
            else if (executeChangeOp == ExecuteChangeOperation.DELETE)
            {
                executeDelete();
            }
            else if (executeChangeOp == ExecuteChangeOperation.UPDATE)
            {
                executeUpdate();
            }

            // Only execute if the SQL list is not empty
            if (stmtList.size() > 0)
            {
                stmtList.executeStatementsNoResult();
            }
        }
        // catch all the exception here and call GCD to determine what err it should be.
        catch (EngineRuntimeException ex)
        {
            // The error is held until the finally block, so the choice between rethrowing and
            // mapping is made in a single place.
            savedEx = ex;
        }
        catch (Throwable t)
        {
            // if it is not EngineRuntimeException, wrap it as an unexpected exception
            savedEx = new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
        }
        // Always execute post executeChange callback, especially for delete.
        finally
        {
            try
            {
                // A NOTHING operation rethrows the raw exception. Other operations go through
                // handleException, which with the version defined here always throws, so
                // postExecuteChange runs only when no error occurred and the result check below
                // runs only when no error occurred.
                if (executeChangeOp == ExecuteChangeOperation.NOTHING)
                {
                    if (savedEx != null)
                        throw savedEx;
                }
                else if (savedEx != null)
                {
                    // determine the correct err.
                    handleException(savedEx);
                }
                else
                {
                    try
                    {
                        postExecuteChange();
                    }
                    catch (EngineRuntimeException ex)
                    {
                        // determine the correct err.
                        handleException(ex);
                    }
                }

                // The stored-procedure result check and the close happen only when statements were
                // queued; setting stmtList to null tells the inner finally that it is already
                // closed.
                if (stmtList.size() > 0)
                {
                    // Check for stored procedure errors
                    stmtList.getNextResult();
                    stmtList.checkResultAtEOF();

                    stmtList.close();
                    stmtList = null;

                }
            }
            finally
            {
                // Closes the list when the result check threw before the close above could run.
                if (stmtList != null && stmtList.size() > 0)
                {
                    stmtList.close();
                    stmtList = null;
                }
            }
        }

        // Refresh the object if requested, but not if it was a delete
        if (refresh && executeChangeOp != ExecuteChangeOperation.DELETE)
        {
            // Replaces obj with a fresh read using the given filter. A delete is skipped because
            // the object no longer exists to read.
            obj = (EngineObjectImpl)IndependentClassRetriever.getObjectById(getOSCache(), classInfo, obj.getObjectId(),
                    filter, filter, false, false);
        }
    }

    /**
     * Id is read-only for normal persisting, so its text is passed through ca's objectId, where
     * initializeNewObject later parses it, and the property is removed from obj's cache.
     */
    private void checkIdentity(Create ca)
    {
        /*
         * Look up the "Id" property in the object. If found, remove it from the object and pass
         * it's textual representation into the Create method argument object as the objectId value.
         */
        if (obj.getProperties().isPropertyPresent("Id") == true)
        {
            // Remove the Id value from the object representation and key it up for transfer
            Object idObj = obj.getProperties().getObjectValue("Id");

            ca.putValue("objectId", idObj.toString());
            obj.getProperties().removeFromCache("Id");
        }
    }

    /**
     * Every error seen here goes to determineGCDException, which throws in every path.
     */
    @Override
    protected void handleException(EngineRuntimeException ex)
    {
        determineGCDException(ex);
    }

    /**
     * Example: an update that fails with E_OBJECT_NOT_FOUND rereads the object with flags 17. When
     * the tested flag bit is set, E_OBJECT_DELETED with the id is thrown. Otherwise
     * E_OBJECT_MODIFIED is thrown with the id and class name, and the original error is kept as
     * the cause.
     */
    private void determineGCDException(EngineRuntimeException ex)
    {
        // set the correct err from here
        if (ex.getExceptionCode() == ExceptionCode.E_OBJECT_NOT_FOUND
                && (executeChangeOp == ExecuteChangeOperation.UPDATE || executeChangeOp == ExecuteChangeOperation.DELETE))
        {
            long flags = 17L;
            GCDObject testObj = GCD.getObject(flags, obj.getObjectId());
            // The reread object's flags decide between the deleted and the modified outcome.
            if ((testObj.getFlags() & 0x1000000L) != 0L)
            {
                throw new EngineRuntimeException(ex, ExceptionCode.E_OBJECT_DELETED, new Object[] { obj.getObjectId() });
            }
            throw new EngineRuntimeException(ex, ExceptionCode.E_OBJECT_MODIFIED, new Object[] { obj.getObjectId(),
                    obj.getClassName() });
        }
        // If it is not OBJECT_NOT_FOUND, rethrow the same exception
        // If it is OBJECT_NOT_FOUND and operation is CREATE. we can not make any sensible conclusion. Just rethrow it.
        throw ex;
    }

    /**
     * Steps run in a fixed order: name reconciliation for a create, the tenant check, then
     * updateGCDObject, sweepBag and verifyProperties. Validation therefore sees the properties
     * after the GCD object has been filled and any bag has been swept.
     */
    @Override
    protected void preExecuteChange()
    {
        if (executeChangeOp == ExecuteChangeOperation.CREATE)
        {
            // A create must be addressed by a GlobalIdentity; any other reference type is rejected
            // and its class name is reported.
            if (!(obj.getObjectReference() instanceof GlobalIdentity))
            {
                throw new EngineRuntimeException(ExceptionCode.E_INVALID_OBJECT_ADDRESS, obj.getObjectReference().getClass().getName());
            }

            // Check if any name is specified in the ObjectReference
            GlobalIdentity gi = (GlobalIdentity)obj.getObjectReference();
            // Example: a reference named "A" with the name property set to "B" throws
            // E_INVALID_ARGUMENT. With the name property absent, it is set to "A". A class without
            // a name property ignores the reference name.
            if (gi.getName() != null)
            {
                String nameProperty = null;
                // Find the class's name property, if it has one
                if (classInfo.getIndexOfNameProperty() >= 0)
                {
                    nameProperty = classInfo.getPropertyInfo(classInfo.getIndexOfNameProperty()).getSymbolicPropertyName();
                }

                if (nameProperty != null)
                {
                    // Check if the specified Name property matches the name in the object reference
                    if (obj.getProperties().isPropertyPresent(nameProperty))
                    {
                        if (!obj.getProperties().getStringValue(nameProperty).equals(gi.getName()))
                        {
                            throw new EngineRuntimeException(ExceptionCode.E_INVALID_ARGUMENT, gi.getName());
                        }
                    }
                    else
                    {
                        obj.getProperties().putValue(nameProperty, gi.getName());
                    }
                }
            }

        }

        // Check if this object is allowed to update on this domain type
        if (DomainContext.getCurrent().getDomainType().equals(DomainType.TENANT) && gcdObj.getObjectType().isMasterOnly())
        {
            // throw configuration exception
            throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED, null,
                    ExceptionContext.PERSIST_TENANT_DOMAIN_READ_ONLY_CLASS, new Object[] { gcdObj.getObjectType().getName() });
        }

        // Only dirty properties are copied; names missing from the subclass map are handled by
        // updateProperty.
        updateGCDObject(gcdObj, obj.getProperties(), getGCDPropertyMap());

        sweepBag();

        verifyProperties();
    }

    /**
     * On create, every property of the class is checked, including absent ones, for required
     * values. On update, only present dirty properties are checked. Single values go to
     * validatePropertyValue, simple lists are checked element by element, and other lists go to
     * validateDependents. detectBogusProperties runs for every operation.
     */
    protected void verifyProperties()
    {
        if (executeChangeOp == ExecuteChangeOperation.CREATE || executeChangeOp == ExecuteChangeOperation.UPDATE)
        {
            int numProps = classInfo.getNumProperties();

            for (int i = 0; i < numProps; i++)
            {
                PropertyInfo propInfo = classInfo.getPropertyInfo(i);

                String propName = propInfo.getSymbolicPropertyName();

                Property prop = obj.getProperty(propName);

                // Verify that property values are valid
                if ((executeChangeOp == ExecuteChangeOperation.CREATE)
                        || ((executeChangeOp == ExecuteChangeOperation.UPDATE) && ((prop != null) && (prop.isDirty() == true))))
                {
                    // Check the required value of the property
                    verifyRequiredValue(propInfo, prop);

                    if (prop != null)
                    {
                        if (propInfo.getCardinality() == Cardinality.SINGLE)
                        {
                            validatePropertyValue(propInfo, ((PropertyImpl)prop).getInstanceValue());
                        }
                        else if (propInfo.getCardinality() == Cardinality.LIST)
                        {
                            if (PersisterBase.isSimpleListProperty(propInfo))
                            {
                                // A list with no value skips element validation; the
                                // required-value check above has already seen it.
                                if (PropertyState.NO_VALUE != prop.getState())
                                {
                                    Object listVal = prop.getObjectValue();
                                    // A simple list property must hold a java.util.List, or
                                    // E_BAD_VALUE is thrown naming the property.
                                    if (!(listVal instanceof List))
                                    {
                                        throw new EngineRuntimeException(ExceptionCode.E_BAD_VALUE, null,
                                                ExceptionContext.PERSIST_EXPECT_LIST_PROPERTY,
                                                new Object[] { propInfo.getSymbolicPropertyName() });
                                    }
                                    Iterator iter = ((List)listVal).iterator();
                                    // Each element is passed with its zero-based position along
                                    // with the whole list.
                                    int elementIndex = 0;
                                    while (iter.hasNext())
                                    {
                                        Object elementValue = iter.next();
                                        validateListElement(propInfo, (List)listVal, elementValue, elementIndex);
                                        elementIndex++;
                                    }
                                }
                            }
                            else
                            {
                                validateDependents(propInfo, (PropertyImpl)prop);
                            }
                        }
                    }
                }
            }
        }

        detectBogusProperties();
    }

    // override this to validate the dependents based on the object
    protected void validateDependents(final PropertyInfo propInfo, PropertyImpl prop)
    {
    }

    /**
     * Runs only when the operation step and the SQL work succeeded. DELETE calls confirmDelete,
     * which is not overridden in this class.
     */
    @Override
    protected void postExecuteChange()
    {
        if (executeChangeOp == ExecuteChangeOperation.CREATE)
        {
            confirmInsert();
        }
        else if (executeChangeOp == ExecuteChangeOperation.UPDATE)
        {
            confirmUpdate();
        }
        else if (executeChangeOp == ExecuteChangeOperation.DELETE)
        {
            confirmDelete();
        }
    }

    /**
     * Forwards only when a SubsystemConfigurations update created scp during this change;
     * otherwise there is nothing to confirm.
     */
    @Override
    protected void confirmInsert()
    {
        if (scp != null)
        {
            scp.confirmInsert();
        }

    }

    /**
     * Like confirmInsert, this does nothing unless scp was created while the dirty properties were
     * copied.
     */
    @Override
    protected void confirmUpdate()
    {
        if (scp != null)
        {
            scp.confirmUpdate();
        }
    }

    /**
     * Example: with no containing collection type, the parent's id is returned. With a type, the
     * id of the parent's single child of that type is returned, and getCollection creates that
     * child when none exists.
     */
    protected Id getContainerId(GCDObject parentObj)
    {
        Id parentId = parentObj.getId();
        // Find the collection object
        GCDObjectType containingCollectionType = getContainingCollectionType();

        GCDObject gcdCollection = getCollection(parentObj, containingCollectionType);

        if (null == gcdCollection)
        {
            return parentId;
        }

        return gcdCollection.getId();
    }

    /**
     * Expects exactly one child of collectionType under parentObj. With zero, one is added with
     * flag value 2 and the children are fetched again. With two or more, no child is added and
     * GCD_UNEXPECTED_STATE is thrown. A null type returns null without looking at the children.
     */
    public static GCDObject getCollection(GCDObject parentObj, GCDObjectType collectionType)
    {
        if (collectionType != null)
        {
            // Check if the collection exists.
            // Even the collection is defined as singleton, we try to get all the containers and verify that.
            List children = parentObj.getChildren(false, false, false, collectionType);
            if (1 != children.size())
            {
                // Only create it when there is none.
                if (children.size() == 0)
                {
                    GCDHelper.addGCDObject(collectionType.getId(), 2L, parentObj, true);
                    // Re-fetch the children
                    children = parentObj.getChildren(false, false, false, collectionType);
                }
                if (1 != children.size())
                {
                    throw new EngineRuntimeException(ExceptionCode.GCD_UNEXPECTED_STATE, null,
                            ExceptionContext.GCD_CONTAINER_MISSING, new Object[] { collectionType.getName() });
                }
            }

            GCDObject gcdCollection = (GCDObject)children.get(0);
            return gcdCollection;
        }
        return null;
    }

    /**
     * The create permission check runs before the object is added under the domain's container,
     * and the caller's short name is recorded with the addition.
     */
    protected void executeCreate()
    {
        // Check Permission
        checkCreatePermissions();
        GCD.addObject(getContainerId(GCDHelper.getDomain()), gcdObj, CallState.getCallContext().getSecurityContext()
                .getShortName());
    }

    /**
     * securityChanged may already be set, because preExecuteChange, which writes the Permissions
     * update, runs before this step.
     */
    protected void executeUpdate()
    {
        // Check Permission
        checkUpdatePermissions();

        GCDObjectType collectionType = getCollectionType();
        if (collectionType != null)
        {
            GCD.replaceCollection(gcdObj, collectionType.getId(), CallState.getCallContext().getSecurityContext()
                    .getShortName());
        }
        else
        {
            GCD.replaceObject(gcdObj, CallState.getCallContext().getSecurityContext().getShortName());
        }
    }

    /**
     * The delete permission check runs before GCDHelper removes the object by id.
     */
    protected void executeDelete()
    {
        // Check Permission
        checkDeletePermissions();

        GCDHelper.deleteObject(obj.getObjectId());
    }

    /**
     * The domain descriptor is consulted only when security checking is enabled; the property
     * access check always runs, here with no extra required bits.
     */
    private void checkCreatePermissions()
    {
        // Check Permission against the domain's security descriptor
        if (isSecurityCheckingEnabled())
        {
            SecurityDescriptor domainSD = getDomainSecurityDescriptor();
            if (!domainSD.isAccessGranted(512))
            {
                throw new EngineRuntimeException(ExceptionCode.E_ACCESS_DENIED, null);
            }
        }

        // check the required property for create
        int accessRequired = 0;
        // add protection for update properties
        checkPropertyAccess(accessRequired);

    }

    /**
     * When securityChanged was set, for example by updateProperty when a stored descriptor was
     * modified, bit 0x40000 is added to the access the property check requires; otherwise the
     * check runs with 0.
     */
    private void checkUpdatePermissions()
    {
        int accessRequired = 0;

        if (securityChanged == true)
        {
            accessRequired |= 0x40000;
        }
        // add protection for update properties
        checkPropertyAccess(accessRequired);

    }

    /**
     * A delete is refused only when security checking is enabled and the object does not grant
     * access value 65536.
     */
    private void checkDeletePermissions()
    {
        // Check Permission
        if (isSecurityCheckingEnabled() && !isAccessGranted(65536))
        {
            throw new EngineRuntimeException(ExceptionCode.E_ACCESS_DENIED, null,
                    ExceptionContext.PERSIST_OBJECT_DELETE_DENIED, null);
        }

    }

    /**
     * Reads the descriptor of the domain object each time it is called; nothing is cached here.
     */
    protected SecurityDescriptor getDomainSecurityDescriptor()
    {
        return GCDHelper.getSecurityDescriptor(GCDHelper.getDomain());
    }

    /**
     * Hook that runs after dirty properties are copied into the GCD object and before validation;
     * the default does nothing.
     */
    protected void sweepBag()
    {
        // do nothing if no bag defined.
    }

    /**
     * For each dirty property: a map entry with no type, or no map entry at all, goes to
     * updateProperty. An indexed entry is set at its index. Otherwise the value is stored through
     * the put method that matches the declared type. A type that matches no branch writes nothing.
     */
    protected void updateGCDObject(GCDObject gcdObj, PropertiesImpl props, Map symbols)
    {
        // update the property of GCDobject
        Iterator iter = props.iterator();
        while (iter.hasNext() == true)
        {
            PropertyImpl prop = (PropertyImpl)iter.next();
            if (prop.isDirty() == true)
            {
                String propName = prop.getPropertyName();
                GCDHelper.GCDProperty gcdProperty = (GCDHelper.GCDProperty)symbols.get(propName);
                if (null != gcdProperty)
                {
                    Class type = gcdProperty.getType();
                    if (null == type)
                    {
                        updateProperty(gcdObj, prop);
                    }
                    else
                    {
                        if (gcdProperty.useIndex())
                        {
                            gcdObj.setValue(gcdProperty.getAttributeId(), prop.getInstanceValue(), gcdProperty.getIndex());
                        }
                        else if (String.class.equals(type))
                        {
                            gcdObj.putStringValue(gcdProperty.getAttributeId(), prop.getStringValue());
                        }
                        else if (Integer.class.equals(type))
                        {
                            gcdObj.putIntegerValue(gcdProperty.getAttributeId(), prop.getInteger32Value());
                        }
                        else if (Date.class.equals(type))
                        {
                            gcdObj.putDateValue(gcdProperty.getAttributeId(), prop.getDateTimeValue());
                        }
                        else if (Id.class.equals(type))
                        {
                            gcdObj.putIdValue(gcdProperty.getAttributeId(), prop.getIdValue());
                        }
                        else if (Boolean.class.equals(type))
                        {
                            gcdObj.putBooleanValue(gcdProperty.getAttributeId(), prop.getBooleanValue());
                        }
                        else if (Double.class.equals(type))
                        {
                            Double value = prop.getFloat64Value();
                            Long gcdval = null;
                            if (null != value)
                            {
                                // The GCD stores this value as a long
                                gcdval = value.longValue();
                            }
                            gcdObj.putLongValue(gcdProperty.getAttributeId(), gcdval);
                        }
                        else if (byte[].class.equals(type))
                        {
                            gcdObj.putBinaryValue(gcdProperty.getAttributeId(), prop.getBinaryValue());
                        }
                        else if (StringList.class.equals(type))
                        {
                            // If the get return an empty list, the attribute values are cleared
                            setListAttribute(gcdObj, gcdProperty, prop.getStringListValue(), propName);
                        }
                        else if (IdList.class.equals(type))
                        {
                            setListAttribute(gcdObj, gcdProperty, prop.getIdListValue(), propName);
                        }
                    }
                }
                else
                {
                    updateProperty(gcdObj, prop);
                }
            }
        }
    }

    /**
     * Example: for ["a","b"], putValue stores "a" and fetches the attribute, then addValue appends
     * "b". A null element throws E_BAD_VALUE, after any earlier elements have already been
     * written. A null or empty list clears every existing value of the attribute.
     */
    private void setListAttribute(GCDObject gcdObj, GCDHelper.GCDProperty gcdProperty, List list, String propName)
    {
        GCDAttribute attr = null;
        if (null != list)
        {
            for (int i = 0; i < list.size(); i++)
            {
                Object obj = list.get(i);
                if (null == obj)
                {
                    throw new EngineRuntimeException(ExceptionCode.E_BAD_VALUE, null,
                            ExceptionContext.PERSIST_EXPECT_LIST_PROPERTY_CONTAINS_NULL, new Object[] { propName });
                }
                if (i == 0)
                {
                    gcdObj.putValue(gcdProperty.getAttributeId(), obj);
                    attr = gcdObj.getAttribute(gcdProperty.getAttributeId());
                }
                else
                {
                    attr.addValue(obj);
                }
            }

        }

        // Cleanup.
        if ((null == list) || (list.size() == 0))
        {
            attr = gcdObj.getAttribute(gcdProperty.getAttributeId());
            if (null != attr)
            {
                attr.deleteAllValues();
            }
        }
    }

    /**
     * Handles dirty properties that have no typed map entry, matching them by name: Permissions,
     * SubsystemConfigurations, Site and the two internal upgrade names. Any other name is ignored
     * here.
     */
    protected void updateProperty(GCDObject gcdObj, PropertyImpl prop)
    {
        // "Permissions"
        if ("Permissions".equals(prop.getPropertyName()))
        {
            SecurityDescriptor sd = null;

            // The update list is applied to the stored descriptor when one exists, and
            // securityChanged is set only then; otherwise it is applied to a new empty descriptor.
            // The result is sorted before being written back.
            byte[] byteSD = gcdObj.getBinaryValue(GCDAttributeId.SECURITY_DESCRIPTOR, 0);
            if (null != byteSD)
            {
                // indicate this object has security descriptor from saved state
                securityChanged = true;
                sd = SecurityDescriptor.loadFromBytes(byteSD);
            }
            else
            {
                sd = new SecurityDescriptor(null, null, null, null);
            }
            sd.updateAccessPermissionList(prop.getUpdateListValue(), "Permissions");
            SecurityServer.sortAccessControlList(sd);
            gcdObj.putBinaryValue(GCDAttributeId.SECURITY_DESCRIPTOR, sd.toBytes());
        }
        else if ("SubsystemConfigurations".equals(prop.getPropertyName()))
        {
            // SubsystemConfigurations cannot be changed in a tenant domain; the tenant check in
            // preExecuteChange covers only master-only object types.
            if (DomainContext.getCurrent().getDomainType().equals(DomainType.TENANT))
            {
                // throw configuration exception
                throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED, null,
                        ExceptionContext.PERSIST_TENANT_DOMAIN_READ_ONLY_PROPERTY, new Object[] { prop.getPropertyName() });
            }
            // special handle for subsystemConfiguration
            scp = new SubsystemConfigurationPersister(this, gcdObj, prop.getDependentObjectListValue());
            scp.updateDependents();
        }
        else if ("Site".equals(prop.getPropertyName()))
        {
            // The cast assumes the property's reference is a GlobalIdentity; a null reference
            // clears the SITE attribute.
            GlobalIdentity site = (GlobalIdentity)prop.getObjectReference();

            // Site can be NULL and write NULL is allowed
            Id siteId = null;
            if (site != null)
            {
                siteId = site.getObjectId();
            }
            gcdObj.putIdValue(GCDAttributeId.SITE, siteId);
        }
        else if (prop.getPropertyName().equals(INTERNAL_SD_UPGRADE))
        {
            SecurityDescriptor sd = null;

            try
            {
                byte[] byteSD = prop.getBinaryValue();
                // Null or zero-length bytes are rejected before loading. Any other load error is
                // rewrapped as SECURITY_INVALID_SECURITY_DESCRIPTOR, so callers see one code for a
                // bad descriptor.
                if (null == byteSD || byteSD.length <= 0)
                {
                    // if we get NULL or empty byte array, throw invalid SD exception
                    throw new EngineRuntimeException(ExceptionCode.SECURITY_INVALID_SECURITY_DESCRIPTOR, null);
                }

                sd = SecurityDescriptor.loadFromBytes(byteSD);
            }
            catch (EngineRuntimeException ere)
            {
                // Any EngineException that occur during the load of the SD is a sign of a corrupt SD, so we
                // will throw ExceptionCode.SECURITY_INVALID_SECURITY_DESCRIPTOR for this case
                if (!ere.getExceptionCode().equals(ExceptionCode.SECURITY_INVALID_SECURITY_DESCRIPTOR))
                {
                    throw new EngineRuntimeException(ere, ExceptionCode.SECURITY_INVALID_SECURITY_DESCRIPTOR, null);
                }
                else
                {
                    throw ere;
                }
            }

            // Check if the existing Security Descriptor is not null
            byte[] existingSD = gcdObj.getBinaryValue(GCDAttributeId.SECURITY_DESCRIPTOR, 0);
            // The ACEs of the stored descriptor are merged into the supplied one, so the stored
            // result covers both.
            if (existingSD != null)
            {
                // Load existing SD
                SecurityDescriptor existing = SecurityDescriptor.loadFromBytes(existingSD);
                // Add all the existing ACEs to the new SD
                sd.getDiscretionaryAcl().addAces(existing.getDiscretionaryAcl().getAces());
            }
            // Sorting happens after the merge, so the stored list is in order even when ACEs from
            // both descriptors are combined.
            SecurityServer.sortAccessControlList(sd);
            // An existing object is checked against its current access, not against the
            // descriptor being written; a new object has only the descriptor being written.
            if (!hasUpgradeAccess((executeChangeOp == ExecuteChangeOperation.CREATE) ? sd : null))
            {
                throw new EngineRuntimeException(ExceptionCode.E_ACCESS_DENIED);
            }
            gcdObj.putBinaryValue(GCDAttributeId.SECURITY_DESCRIPTOR, sd.toBytes());
            // mark it is not normal security descriptor update
            hasUpgradeSD = true;
            // Marking the internal property clean stops later dirty-property checks, such as those
            // in verifyProperties on update, from treating it as a changed property.
            prop.setDirty(false);
        }
        else if (prop.getPropertyName().equals(INTERNAL_UPGRADE))
        {
            // The value is read from obj's property set under the same name as prop, not from prop
            // itself.
            upgradeRevision = this.obj.getProperties().getStringValue(INTERNAL_UPGRADE);
            String serverVersion = ObjectStoreCache.getObjectStoreSchemaRevision();
            // Any difference, including a null upgrade value, throws
            // METADATA_INCOMPATIBLE_REVISIONS with both revisions, and prop is left dirty.
            if (false == serverVersion.equals(upgradeRevision))
            {
                throw new EngineRuntimeException(ExceptionCode.METADATA_INCOMPATIBLE_REVISIONS, new Object[] {
                        serverVersion, upgradeRevision });
            }
            prop.setDirty(false);
        }
    }

    /**
     * Returns true at once when the call context disables security checking. Otherwise the
     * required access value is chosen by the runtime persister class. It is checked against sd
     * when one is given, or against the object's current access when sd is null.
     */
    protected boolean hasUpgradeAccess(SecurityDescriptor sd)
    {
        if (CallState.getCallContext().isSecurityCheckingDisabled())
            return true;

        // The required access depends on the kind of GCD object being upgraded
        int requiredAccess = 262146;

        if (this instanceof DomainPersister)
        {
            requiredAccess = 262659;
        }
        else if (this instanceof ObjectStorePersister)
        {
            requiredAccess = 32899072;
        }
        return (sd != null) ? sd.isAccessGranted(requiredAccess) : isAccessGranted(requiredAccess);
    }
}
