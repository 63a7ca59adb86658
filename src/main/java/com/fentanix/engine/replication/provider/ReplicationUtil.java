package com.fentanix.engine.replication.provider;

import com.fentanix.api.collection.ExternalIdentityList;
import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Property;
import com.fentanix.api.replication.ExternalIdentity;
import com.fentanix.api.replication.ExternalRepository;
import com.fentanix.api.replication.Replicable;
import com.fentanix.api.replication.Repository;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.IndependentlyPersistableObjectImpl;
import com.fentanix.apiimpl.core.ObjectFactory;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.apiimpl.core.SubListImpl;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.property.PropertiesImpl;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatementInsert;
import com.fentanix.engine.dbpersist.DBStatementList;
import com.fentanix.engine.dbpersist.DBStatementSelect;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.util.Logger;

import java.util.List;

/**
 * Helpers shared by the replication providers and the persisters for external identities, the
 * fixed content device of a repository and the saving of replicated objects.
 */
public class ReplicationUtil
{
    private static Logger logger = Logger.getLogger(ReplicationUtil.class, SubSystem.Replication);

    /** Table that holds the ExternalReplicaIdentities of all replicable objects */
    private static final String EXTERNAL_IDENTITY_TABLE = "ExternalIdentity";

    private ReplicationUtil()
    {
    }

    /**
     * Creates a new, unsaved ExternalIdentity naming an object of the given repository.
     * 
     * @param repo the external repository
     * @param externalObjectIdentity identity of the object within the repository
     * @param data further data of the identity; the ExternalIdentity class holds no property for
     *        it, so it is not kept
     * @return the identity, to be added to an ExternalReplicaIdentities list
     */
    public static ExternalIdentity createExternalIdentityInstance(ExternalRepository repo,
            String externalObjectIdentity, byte[] data)
    {
        EngineObjectImpl ei = ObjectFactory.getDependentInstance(null, "ExternalIdentity", null, null, null, null);
        PropertiesImpl props = ei.getProperties();
        props.putValue("ExternalObjectIdentity", externalObjectIdentity);
        // the repository is a domain object: referred to by its global identity (a reference read
        // from the GCD names the GCD data store, which an object store's persister takes as foreign)
        props.putObjectValue("ExternalRepository",
                ObjectFactory.getGlobalReference(((EngineObjectImpl)repo).getClassName(), repo.get_Id()));
        return (ExternalIdentity)ei;
    }

    /**
     * Adds an external identity for the given repository to the object's ExternalReplicaIdentities.
     * An identity the object already has for the same repository is replaced, because the
     * persister allows one identity per repository. The object is not saved.
     */
    public static void addExternalIdentity(Replicable obj, ExternalRepository repo,
            String externalObjectIdentity, byte[] data)
    {
        ExternalIdentity newIdentity = createExternalIdentityInstance(repo, externalObjectIdentity, data);
        Id repoId = repo.get_Id();

        PropertiesImpl props = ((EngineObjectImpl)obj).getProperties();
        SubListImpl newList = new SubListImpl(ExternalIdentity.class);
        if (props.isPropertyPresent("ExternalReplicaIdentities"))
        {
            ExternalIdentityList oldList = obj.get_ExternalReplicaIdentities();
            if (oldList != null)
            {
                for (int i = 0; i < oldList.size(); i++)
                {
                    ExternalIdentity ei = (ExternalIdentity)oldList.get(i);
                    if (!repoId.equals(getRepositoryId(ei)))
                    {
                        newList.add(ei);
                    }
                }
            }
        }
        newList.add(newIdentity);
        props.putValue("ExternalReplicaIdentities", newList);

        if (logger.isDetailTraceEnabled())
        {
            logger.traceDetail("Added external identity " + externalObjectIdentity + " of repository " + repoId);
        }
    }

    /**
     * Adds to the statement list the insert of an ExternalIdentity row for an object that is not
     * loaded. The row is placed after the identities the object already has.
     * 
     * @param stmtList list the insert is added to; nothing runs until the list is executed
     * @param objectStoreId object store of the object
     * @param objectId id of the object
     * @param classId class of the object
     * @param externalIdentity the identity to write
     */
    public static void writeExternalIdentity(DBStatementList stmtList, Id objectStoreId, Id objectId,
            Id classId, ExternalIdentity externalIdentity)
    {
        DBContext dbContext = stmtList.getDBContext();
        Id repoId = getRepositoryId(externalIdentity);
        int ordinal = getNextIdentityOrdinal(dbContext, objectId);

        if (logger.isDetailTraceEnabled())
        {
            logger.traceDetail("Writing external identity " + externalIdentity.get_ExternalObjectIdentity()
                    + " of repository " + repoId + " for object " + objectId + " of class " + classId
                    + " in object store " + objectStoreId);
        }

        DBStatementInsert insert = new DBStatementInsert(dbContext);
        insert.setTableName(EXTERNAL_IDENTITY_TABLE);
        insert.addInsertValue("object_id", Id.createId());
        insert.addInsertValue("object_class_id", Constants.Class_ExternalIdentity);
        insert.addInsertValue("parent_id", objectId);
        insert.addInsertValue("parent_prop_id", Constants.Prop_ExternalReplicaIdentities);
        insert.addInsertValue("ordinal", Integer.valueOf(ordinal));
        insert.addInsertValue("repository_id", repoId);
        insert.addInsertValue("external_id", externalIdentity.get_ExternalObjectIdentity());
        stmtList.addStatement(insert);
    }

    /**
     * @return the ordinal after the highest one among the object's stored external identities, or
     *         0 when it has none
     */
    private static int getNextIdentityOrdinal(DBContext dbContext, Id objectId)
    {
        DBStatementSelect select = new DBStatementSelect(dbContext);
        try
        {
            select.addToSelectList("MAX(ordinal)");
            select.setFromClause(select.getQualifiedDBObjectName(EXTERNAL_IDENTITY_TABLE));
            select.appendWhereClauseWithBinding("parent_id = ?", objectId);
            select.appendWhereClauseWithBinding("parent_prop_id = ?", Constants.Prop_ExternalReplicaIdentities);
            DBResult res = select.execute();
            try
            {
                if (res.nextRow() && !res.isNull(0))
                {
                    return res.getInt(0) + 1;
                }
                return 0;
            }
            finally
            {
                res.close();
            }
        }
        finally
        {
            select.close();
        }
    }

    /**
     * Finds the external repository that uses the given fixed content device.
     * 
     * @return the repository's id, or null when no repository uses the device
     */
    public static Id getRepositoryIdFromFCD(Id fcdId)
    {
        if (fcdId == null)
        {
            return null;
        }
        List repos = GCDHelper.getRootedCollection(0L, GCDObjectType.EXTERNAL_REPOSITORIES, GCDObjectType.EXTERNAL_REPOSITORY);
        for (int i = 0; i < repos.size(); i++)
        {
            GCDObject repo = (GCDObject)repos.get(i);
            if (fcdId.equals(repo.getIdValue(GCDAttributeId.FIXED_CONTENT_DEVICE, 0)))
            {
                return repo.getId();
            }
        }
        return null;
    }

    /**
     * Tells whether the object is replicated to the repository that uses the given fixed content
     * device, that is, whether it has an external identity of that repository. The object's
     * ExternalReplicaIdentities are used when loaded; otherwise the stored identities are read.
     */
    public static boolean isReplicatedToFixedDevice(IndependentlyPersistableObjectImpl obj, Id fcdId)
    {
        Id repoId = getRepositoryIdFromFCD(fcdId);
        if (repoId == null)
        {
            return false;
        }

        if (obj instanceof Replicable && obj.getProperties().isPropertyPresent("ExternalReplicaIdentities"))
        {
            ExternalIdentityList list = ((Replicable)obj).get_ExternalReplicaIdentities();
            if (list != null)
            {
                for (int i = 0; i < list.size(); i++)
                {
                    if (repoId.equals(getRepositoryId((ExternalIdentity)list.get(i))))
                    {
                        return true;
                    }
                }
            }
            return false;
        }

        Id osId = obj.getObjectStoreReference().getObjectId();
        DBContext dbContext = CallState.getCallContext().getDBContext(osId);
        DBStatementSelect select = new DBStatementSelect(dbContext);
        try
        {
            select.addToSelectList("object_id");
            select.setFromClause(select.getQualifiedDBObjectName(EXTERNAL_IDENTITY_TABLE));
            select.appendWhereClauseWithBinding("parent_id = ?", obj.getObjectId());
            select.appendWhereClauseWithBinding("repository_id = ?", repoId);
            DBResult res = select.execute();
            try
            {
                return res.nextRow();
            }
            finally
            {
                res.close();
            }
        }
        finally
        {
            select.close();
        }
    }

    /**
     * Checks that the object a property of the replicated object points to (such as the annotated
     * object of an annotation) belongs to the same replication group.
     * 
     * @throws EngineRuntimeException when the referenced object is in no group or another one
     */
    public static void validateObjectProperty(ObjectStore srcObjStore, IndependentlyPersistableObject obj,
            Property prop, Id replicationGroupId)
    {
        ObjectReferenceBase orb = (prop == null) ? null : ((PropertyImpl)prop).getObjectReference();
        Id refGroupId = null;
        if (orb != null)
        {
            IndependentlyPersistableObjectImpl refObj = (IndependentlyPersistableObjectImpl)
                    srcObjStore.getObject(orb.getClassIdentity(), orb.getObjectIdentity());
            refObj.refresh(new String[] { "ReplicationGroup" });
            refGroupId = getReferencedId(refObj.getProperties(), "ReplicationGroup");
        }

        if (!replicationGroupId.equals(refGroupId))
        {
            throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED,
                                             null,
                                             ExceptionContext.PERSIST_REPL_GROUP_NOT_FOUND,
                                             new Object[] { replicationGroupId });
        }
    }

    /**
     * Saves objects changed by replication from the given repository. While saving, the call is
     * marked as a replication batch from that repository, so the persisters write no journal
     * entries back to it.
     * 
     * @param repo the repository the changes came from
     * @param objs the objects to save
     * @param refreshMode refresh mode of each save
     * @param continueOnError true to save every object even after one fails; false to stop at the
     *        first failure, whose exception is then also reported for the objects not saved
     * @return one entry per object: null when saved, else the exception of its save
     */
    public static EngineRuntimeException[] saveReplicationBatch(ExternalRepository repo,
            IndependentlyPersistableObject[] objs, RefreshMode refreshMode, boolean continueOnError)
    {
        EngineRuntimeException[] results = new EngineRuntimeException[objs.length];
        Repository prevSource = CallState.getCallContext().setReplicationBatchSource(repo);
        try
        {
            EngineRuntimeException stopError = null;
            for (int i = 0; i < objs.length; i++)
            {
                if (stopError != null)
                {
                    results[i] = stopError;
                    continue;
                }
                try
                {
                    objs[i].save(refreshMode);
                }
                catch (EngineRuntimeException ere)
                {
                    logger.error("Saving replicated object failed", ere);
                    results[i] = ere;
                    if (!continueOnError)
                    {
                        stopError = ere;
                    }
                }
            }
        }
        finally
        {
            CallState.getCallContext().setReplicationBatchSource(prevSource);
        }
        return results;
    }

    /**
     * @return the id of the repository an identity names, or null when it names none
     */
    private static Id getRepositoryId(ExternalIdentity ei)
    {
        return getReferencedId(((EngineObjectImpl)ei).getProperties(), "ExternalRepository");
    }

    /**
     * @return the id of the object an object-valued property refers to, or null when the property
     *         is absent or empty
     */
    private static Id getReferencedId(PropertiesImpl props, String propertyName)
    {
        if (!props.isPropertyPresent(propertyName))
        {
            return null;
        }
        ObjectReferenceBase orb = ((PropertyImpl)props.get(propertyName)).getObjectReference();
        return (orb == null) ? null : orb.getObjectId();
    }
}
