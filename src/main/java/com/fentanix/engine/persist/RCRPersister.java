package com.fentanix.engine.persist;

import com.fentanix.api.action.Create;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Property;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.engine.dbpersist.DBInBindingList;

/**
 * Persister for referential containment relationships: the filing of an object
 * (the Head) in a folder (the Tail) under a containment name. A new relationship
 * without a containment name takes the name of its head. The name must be unique
 * in the folder; when the caller asks for an automatically unique name, a name
 * already used in the folder gets a " (n)" suffix.
 */
public class RCRPersister extends ReplicablePersister
{
    /** Value of an Update action asking for a unique containment name when an object is recovered. */
    private static final String RECOVER_AUTO_UNIQUE_NAME = "rcr_recover_auto_unique_name";

    /** The head properties a containment name can be taken from. */
    protected static final PropertyFilter headFilter = new PropertyFilter();
    static {
        headFilter.addIncludeProperty(0, null, null, "Name", null);
        headFilter.addIncludeProperty(0, null, null, "DocumentTitle", null);
        headFilter.addIncludeProperty(0, null, null, "FolderName", null);
        headFilter.addIncludeProperty(0, null, null, "VersionSeries", null);
    }

    /** The head of a relationship being created, once it has been evaluated. */
    protected EngineObjectImpl savedHead = null;

    /**
     * Calls superclass to reset members related to this persister.
     */
    public void reset()
    {
        super.reset();
        savedHead = null;
    }

    /**
     * On create, gives the relationship a containment name if it has none; on
     * create, or on the update of a recovery, makes the name unique in the folder
     * when asked to.
     */
    protected void preExecuteChange()
    {
        boolean autoUnique = false;
        if (executeChangeOp == ExecuteChangeOperation.CREATE)
        {
            if (!obj.getProperties().isPropertyPresent("ContainmentName")
                    || obj.getProperties().getStringValue("ContainmentName") == null)
            {
                obj.getProperties().putValue("ContainmentName", getHeadName());
            }
            if (curPendingAction instanceof Create)
            {
                Boolean au = ((Create) curPendingAction).getAutoUniqueContainmentName();
                autoUnique = (au != null && au.booleanValue());
            }
        }
        else if (executeChangeOp == ExecuteChangeOperation.UPDATE && curPendingAction != null)
        {
            Boolean au = curPendingAction.getBooleanValue(RECOVER_AUTO_UNIQUE_NAME);
            autoUnique = (au != null && au.booleanValue());
        }

        if (autoUnique)
        {
            makeContainmentNameUnique();
        }

        super.preExecuteChange();
    }

    /**
     * The name of the head: its name property, else its id.
     */
    private String getHeadName()
    {
        if (savedHead == null)
        {
            Property headProp = obj.getDirtyPropertyWithValueSet("Head");
            if (headProp != null)
                savedHead = getEvaluatedEngineObjectValue(headProp, headFilter);
        }
        if (savedHead == null)
        {
            throw new EngineRuntimeException(ExceptionCode.E_REQUIRED_VALUE_ABSENT, null,
                    ExceptionContext.E_REQUIRED_PROPERTY_ABSENT, new Object[] { "Head" });
        }
        String[] nameProps = { "Name", "DocumentTitle", "FolderName" };
        for (int i = 0; i < nameProps.length; i++)
        {
            Property p = savedHead.getPropertyWithValueSet(nameProps[i]);
            if (p != null && p.getStringValue() != null && p.getStringValue().length() > 0)
                return p.getStringValue();
        }
        return savedHead.getObjectId().toString();
    }

    /**
     * Appends " (n)", with the lowest n that is free, to a containment name the
     * folder already holds for another relationship.
     */
    private void makeContainmentNameUnique()
    {
        Id tailId = getTailId();
        String name = obj.getProperties().getStringValue("ContainmentName");
        if (tailId == null || name == null)
            return;

        String candidate = name;
        for (int n = 1; isNameUsed(tailId, candidate); n++)
        {
            candidate = name + " (" + n + ")";
        }
        if (!candidate.equals(name))
        {
            obj.getProperties().putValue("ContainmentName", candidate);
        }
    }

    private Id getTailId()
    {
        Property tailProp = obj.getPropertyWithValueSet("Tail");
        if (tailProp == null && preloadedObject != null)
            tailProp = preloadedObject.getPropertyWithValueSet("Tail");
        if (tailProp == null)
            return null;
        ObjectReferenceBase orb = getResolvedObjectReference((PropertyImpl) tailProp);
        return (orb == null) ? null : orb.getObjectId();
    }

    private boolean isNameUsed(Id tailId, String name)
    {
        DBInBindingList values = new DBInBindingList();
        values.add(tailId);
        values.add(name);
        values.add(obj.getObjectId());
        return checkExists(classInfo.getTableName(), "tail_id = ? AND name = ? AND object_id <> ?", values);
    }

    /**
     * A duplicate row on insert or update is a containment name the folder
     * already holds.
     */
    protected void handleException(EngineRuntimeException ex)
    {
        if (ex.getExceptionCode() == ExceptionCode.DB_NOT_UNIQUE
                && (executeChangeOp == ExecuteChangeOperation.UPDATE
                || executeChangeOp == ExecuteChangeOperation.CREATE))
        {
            throw new EngineRuntimeException(ExceptionCode.E_NOT_UNIQUE, null,
                    ExceptionContext.PERSIST_PROPERTY_NOT_UNIQUE,
                    new Object[] { "ContainmentName", classInfo.getSymbolicClassName() });
        }
        super.handleException(ex);
    }
}
