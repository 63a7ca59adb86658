package com.fentanix.engine.replication.provider.sharepoint;

import com.fentanix.api.action.Delete;
import com.fentanix.api.action.PendingAction;
import com.fentanix.api.action.TakeFederatedOwnership;
import com.fentanix.api.collection.ExternalIdentityList;
import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.constants.ReplicationDirection;
import com.fentanix.api.core.Document;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.ObjectReference;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.core.Versionable;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Property;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.replication.ExternalIdentity;
import com.fentanix.api.replication.ExternalRepository;
import com.fentanix.api.replication.Replicable;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.IndependentlyPersistableObjectImpl;
import com.fentanix.apiimpl.transport.ChangeRequest;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.metadatacache.ExternalMappingCache;
import com.fentanix.engine.metadatacache.ExternalPropertyMap;
import com.fentanix.engine.replication.provider.ExternalClassInfo;
import com.fentanix.engine.replication.provider.ExternalPropertyInfo;
import com.fentanix.engine.replication.provider.ReplicationGroupContext;
import com.fentanix.engine.replication.provider.ReplicationProvider;
import com.fentanix.engine.replication.provider.ReplicationSerializer;
import com.fentanix.engine.replication.provider.ReplicationUtil;
import com.fentanix.engine.replication.provider.ReplicationWorkItem;
import com.fentanix.engine.util.Logger;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Sample replication provider for SharePoint library sync with CE
 */
public class SharepointReplicationProvider implements ReplicationProvider {
    private static Logger logger = Logger.getLogger(SharepointReplicationProvider.class, SubSystem.Replication);

    // Connection state
    private ExternalRepository repository;
    private Id repoId;
    private String sharepointUrl;
    private String userName;
    private String passWord;

    // Constants needed for the push/pull worker
    private static String SP_BASE_CLASS = "SharepointDocument";
    /**
     * CE property names: the operation marker and pool ID are read from documents, and the XML
     * property name is handed to SharepointPropertyHandler as its target.
     */
    private static String SP_OPERATION_PROPERTY = "SPOperation";
    private static String SP_POOL_ID_PROPERTY = "SPPoolId";
    private static String SP_XML_PROPERTY = "SPProperties";

    /**
     * Opcodes are stored in the journal and read back later by pushWork. Their values must
     * therefore stay distinct and must not change while entries are pending.
     */
    private static final int OP_INITIATE = 0;
    private static final int OP_UPDATE = 1;
    private static final int OP_LOCKDOWN = 2;
    private static final int OP_DELETE = 3;
    private static final int OP_DEREPLICATE = 4;

    // Constants for the journal-info blob we put in the journal, for the push/pull worker to process
    private static Short JDS_OPCODE   = 101;
    private static Short JDS_OBJREF   = 102;
    private static Short JDS_EXTID    = 103;
    private static Short JDS_POOLID   = 104;

    private static PropertyFilter pfDependents = new PropertyFilter();

    static {
        // Shared by every fetch in fetchSourceObject and configured once when the class loads.
        pfDependents.setLevelDependents(Boolean.TRUE);
    }

    // -------------------------------------------------------------------------------------------- //
    // Replication Provider operations
    // -------------------------------------------------------------------------------------------- //

    /**
     * Initialize the provider
     *
     * @param repo               External repository identity
     * @param maxInboundWorkers  Maximum number of workers that serve Pull requests
     * @param maxOutboundWorkers Maximum number of workers that serve Push requests.
     * @param inboundBatchSize   Maximum number of documents requested by a Pull request.
     */
    @Override
    public void initialize(ExternalRepository repo, int maxInboundWorkers, int maxOutboundWorkers,
                           int inboundBatchSize) {
        logger.traceDetail("SharepointReplicationProvider: initialize()");
        getConnectionParameters(repo, false);
    }

    /**
     * Close the provider
     */
    @Override
    public void close() {
        logger.traceDetail("SharepointReplicationProvider: close()");
    }

    /**
     * Validate the replication configuration
     *
     * @param repo new external repository configuration
     */
    @Override
    public void validateConfiguration(ExternalRepository repo) {
        logger.traceDetail("SharepointReplicationProvider: validateConfiguration()");
        getConnectionParameters(repo, true);
    }

    // extract required connection parameters from the configuration (not implemented yet)
    private void getConnectionParameters(ExternalRepository repo, boolean pwFromRepo) {
    }

    /**
     * Get the requested capability
     *
     * @param capability identifies the specific capability being requested
     * @return 1 for capability 4, otherwise 0
     */
    @Override
    public int getCapability(int capability) {
        logger.traceDetail("SharepointReplicationProvider: getCapability()");
        return (capability == 4) ? 1 : 0;
    }

    /**
     * Enumerate object classes from the external repository
     *
     * @param continueFrom the name of the next item to fetch.
     * @param maxItems     maximum number of items to request.
     */
    @Override
    public ExternalClassInfo[] enumerateClasses(String continueFrom, int maxItems) {
        logger.traceDetail("SharepointReplicationProvider: enumerateClasses");
        return null;
    }

    /**
     * Get information about a specific class
     * 
     * @param classIdentity identity as previously returned by enumerateClasses.
     */
    @Override
    public ExternalClassInfo getClassInfo(String classIdentity) {
        logger.traceDetail("SharepointReplicationProvider: getClassInfo");
        return null;
    }

    /**
     * List properties defined on an external class
     *
     * @param classIdentity identity as previously returned by enumerateClasses.
     */
    @Override
    public ExternalPropertyInfo[] listProperties(String classIdentity) {
        logger.traceDetail("SharepointReplicationProvider: listProperties");
        return null;
    }

    // -------------------------------------------------------------------------------------------- //
    // Group/Mapping Operations
    // -------------------------------------------------------------------------------------------- //

    /**
     * Group join callback.
     *
     * @param groupCtx context of the group start-up
     */
    @Override
    public Serializable joinGroup(ReplicationGroupContext groupCtx) {
        logger.traceDetail("SharepointReplicationProvider: joinGroup()");
        return null;
    }

    /**
     * Group update callback.
     *
     * @param groupCtx    context of the group update
     * @param partDirty   should object processing be repartitioned
     */
    @Override
    public Serializable updateGroup(ReplicationGroupContext groupCtx, boolean partDirty) {
        logger.traceDetail("SharepointReplicationProvider: updateGroup()");
        return null;
    }

    /**
     * Group leave callback.
     *
     * @param groupCtx     group context
     * @param deleteGroup  true if the group was deleted
     */
    @Override
    public Serializable leaveGroup(ReplicationGroupContext groupCtx, boolean deleteGroup) {
        logger.traceDetail("SharepointReplicationProvider: leaveGroup()");
        return null;
    }


    /**
     * Group change confirmation callback.
     *
     * @param confirmationObject the confirmation object returned by CE
     */
    @Override
    public void confirmGroupChange(Serializable confirmationObject) {
        logger.traceDetail("SharepointReplicationProvider: confirmGroupChange(): confirmationObj = " + confirmationObject);
    }


    /**
     * Class-mapping callback, called when a class mapping is added.
     *
     * @param objStoreId            source object store
     * @param classSymbolicName     CE class in question
     * @param externalClassIdentity the external class identity
     * @param direction             direction of the class mapping being added
     */
    @Override
    public Serializable addClassMapping(Id objStoreId, String classSymbolicName, String externalClassIdentity,
                                        ReplicationDirection direction) {
        logger.traceDetail("SharepointReplicationProvider: addClassMapping");
        return null;
    }

    /**
     * Class-mapping callback, called when a class mapping is updated.
     *
     * @param objStoreId             source object store
     * @param classSymbolicName      CE class in question
     * @param externalClassIdentity  the external class identity
     * @param direction              direction of the class mapping being updated.
     */
    @Override
    public Serializable updateClassMapping(Id objStoreId, String classSymbolicName, String externalClassIdentity,
                                           ReplicationDirection direction) {
        logger.traceDetail("SharepointReplicationProvider: updateClassMapping");
        return null;
    }

    /**
     * Class-mapping callback, called when a class mapping is removed.
     *
     * @param objStoreId            source object store
     * @param classSymbolicName     CE class in question
     * @param externalClassIdentity the external class identity
     * @param direction             direction of the class mapping being removed
     */
    @Override
    public Serializable removeClassMapping(Id objStoreId, String classSymbolicName, String externalClassIdentity,
                                           ReplicationDirection direction) {
        logger.traceDetail("SharepointReplicationProvider: removeClassMapping");
        return null;
    }

    /**
     * Class-mapping change confirmation callback.
     *
     * @param objStoreId         source object store
     * @param confirmationObject the confirmation object returned by CE
     */
    @Override
    public void confirmClassMappingChange(Id objStoreId, Serializable confirmationObject) {
        logger.traceDetail("SharepointReplicationProvider: confirmClassMappingChange(): confirmationObj = " + confirmationObject);
    }

    // -------------------------------------------------------------------------------------------- //
    // Push Worker Operations
    // -------------------------------------------------------------------------------------------- //

    /**
     * Build the journal data for initiating replication of an object.
     * Only objects marked as a Sharepoint operation are supported.
     *
     * @param srcObjStore   the source object store
     * @param groupCtx      the group context
     * @param vetoOnly      if true, will not perform the actual update.
     * @param changeRequest the base change request
     * @param finalObj      the object that changeRequest is targeted at
     * @param newSeries     whether this starts a new version series
     * @return journal data for the push worker
     * @throws EngineRuntimeException if the object is not a Sharepoint operation
     */
    @Override
    public Serializable getInitiateData(ObjectStore srcObjStore, ReplicationGroupContext groupCtx, boolean vetoOnly,
                                        ChangeRequest changeRequest, IndependentlyPersistableObject finalObj,
                                        boolean newSeries) {
        logger.traceDetail("SharepointReplicationProvider: getInitiateData()");
        // Only objects with a non-null SPOperation value can be initiated. The reference lets the
        // worker fetch the document again later.
        if (isSharepointOperation(finalObj)) {
            ReplicationSerializer.NotificationData jdo = new ReplicationSerializer.NotificationData();
            jdo.putValue(JDS_OPCODE, OP_INITIATE);
            jdo.putValue(JDS_OBJREF, finalObj.getObjectReference());
            // The pool ID is captured at this point because the push worker reads it from the
            // journal, not from the object.
            jdo.putValue(JDS_POOLID, finalObj.getProperties().getStringValue(SP_POOL_ID_PROPERTY));
            return jdo;
        } else {
            throw new EngineRuntimeException(ExceptionCode.E_NOT_SUPPORTED);
        }
    }

    /**
     * Build the journal data for an object update: delete, lockdown (take federated ownership)
     * or a Sharepoint-driven update.
     *
     * @param srcObjStore   the source object store
     * @param groupCtx      replication group dispatch context
     * @param vetoOnly      if true, will not perform the actual update.
     * @param initialObj    the initial (old) target of the update
     * @param changeRequest the base change request
     * @param finalObj      the object that changeRequest is targeted at
     * @param finalVersion  whether this is the final version
     * @return journal data for the push worker, or null if nothing needs to be done
     */
    @Override
    public Serializable getUpdateData(ObjectStore srcObjStore, ReplicationGroupContext groupCtx, boolean vetoOnly,
                                      IndependentlyPersistableObject initialObj, ChangeRequest changeRequest,
                                      IndependentlyPersistableObject finalObj, boolean finalVersion) {
        logger.traceDetail("SharepointReplicationProvider: getUpdateData()");

        // finalObj must implement Replicable. The external ID is read before the actions are
        // examined. A delete can then be journaled by SharePoint ID and sent on later without
        // fetching the deleted document.
        String sharepointId = getExternalId((Replicable) finalObj);
        boolean spOperation = isSharepointOperation(finalObj);
        PendingAction[] actions = changeRequest.getPendingActions();

        // The first action that matches decides the result, so the order of the pending actions
        // matters. A Delete on a SharePoint-operation object produces nothing, and the loop moves
        // on to the next action. Reaching the end returns null, meaning nothing is journaled for
        // this change.
        for (int i = 0; i < actions.length; i++) {
            PendingAction action = actions[i];

            if (action instanceof Delete) {
                if (! spOperation) {
                    ReplicationSerializer.NotificationData jdo = new ReplicationSerializer.NotificationData();
                    jdo.putValue(JDS_OPCODE, OP_DELETE);
                    if (sharepointId != null) {
                        jdo.putValue(JDS_EXTID, sharepointId);
                    } else {
                        // Without an external ID, the reference and pool ID are journaled instead.
                        // propagateDelete uses these to address the item without fetching the CE
                        // object.
                        jdo.putValue(JDS_OBJREF, finalObj.getObjectReference());
                        jdo.putValue(JDS_POOLID, finalObj.getProperties().getStringValue(SP_POOL_ID_PROPERTY));
                    }
                    return jdo;
                }
            } else if (action instanceof TakeFederatedOwnership) {
                ReplicationSerializer.NotificationData jdo = new ReplicationSerializer.NotificationData();
                jdo.putValue(JDS_OPCODE, OP_LOCKDOWN);
                if (sharepointId != null) {
                    jdo.putValue(JDS_EXTID, sharepointId);
                } else {
                    // With only the reference journaled, propagateLockdown must fetch the document
                    // to find its external ID.
                    jdo.putValue(JDS_OBJREF, finalObj.getObjectReference());
                }
                return jdo;
            } else if (spOperation) {
                ReplicationSerializer.NotificationData jdo = new ReplicationSerializer.NotificationData();
                jdo.putValue(JDS_OPCODE, OP_UPDATE);
                jdo.putValue(JDS_OBJREF, finalObj.getObjectReference());
                return jdo;
            }
        }
        return null;
    }

    /**
     * Build the journal data for dereplicating an object.
     * Only objects marked as a Sharepoint operation are supported.
     *
     * @param srcObjStore   the source object store
     * @param groupCtx      replication group dispatch context
     * @param vetoOnly      if true, will not perform the actual update.
     * @param finalObj      the object being dereplicated
     * @return journal data for the push worker
     * @throws EngineRuntimeException if the object is not a Sharepoint operation
     */
    @Override
    public Serializable getDereplicateData(ObjectStore srcObjStore, ReplicationGroupContext groupCtx,
                                           boolean vetoOnly, IndependentlyPersistableObject finalObj) {
        logger.traceDetail("SharepointReplicationProvider: getDereplicateData()");
        // Only the reference is journaled; handleDereplicate fetches the document and drops this
        // repository's identity from it.
        if (isSharepointOperation(finalObj)) {
            ReplicationSerializer.NotificationData jdo = new ReplicationSerializer.NotificationData();
            jdo.putValue(JDS_OPCODE, OP_DEREPLICATE);
            jdo.putValue(JDS_OBJREF, finalObj.getObjectReference());
            return jdo;
        } else {
            throw new EngineRuntimeException(ExceptionCode.E_NOT_SUPPORTED);
        }
    }

    /**
     * Process the journaled work items according to their opcode. An EngineRuntimeException raised
     * while processing an item is stored as that item's result.
     *
     * @param srcObjStore the source object store
     * @param workItems the list of work items to be pushed
     * @return status data from the work items
     */
    @Override
    public Object[] pushWork(ObjectStore srcObjStore, ReplicationWorkItem[] workItems) {
        logger.traceDetail("SharepointReplicationProvider: pushWork()");
        // Results line up with workItems by index. A slot stays null when its operation returns
        // nothing.
        Object[] results = new Object[workItems.length];

        for (int i = 0; i < workItems.length; i++) {
            // journalData must be a NotificationData built by one of the get*Data methods above.
            ReplicationSerializer.NotificationData jdo = (ReplicationSerializer.NotificationData) workItems[i].journalData;

            if (logger.isDetailTraceEnabled()) {
                logger.traceDetail("Processing journal data: " + jdo);
            }

            try {
                // Every entry built by getInitiateData, getUpdateData and getDereplicateData
                // stores its opcode as an autoboxed int, and this cast and unboxing rely on that.
                switch ((Integer) jdo.getValue(JDS_OPCODE)) {

                    case OP_INITIATE:
                        results[i] = initialMetadataSync(srcObjStore, jdo);
                        break;

                    case OP_UPDATE:
                        results[i] = fetchUpdates(srcObjStore, jdo);
                        break;

                    case OP_LOCKDOWN:
                        propagateLockdown(srcObjStore, jdo);
                        break;

                    case OP_DELETE:
                        propagateDelete(srcObjStore, jdo);
                        break;

                    case OP_DEREPLICATE:
                        results[i] = handleDereplicate(srcObjStore, jdo);
                        break;

                    default:
                        logger.traceDetail("Unexpected opcode");
                        break;
                }
            } catch (EngineRuntimeException ere) {
                // The exception becomes this item's result, so the remaining items are still
                // processed. Other exception types leave the loop. Lockdown, delete and unknown
                // opcodes leave the slot null.
                results[i] = ere;
            }
        }

        return results;
    }

    /**
     * Record object version rollforwards (not supported, does nothing)
     *
     * @param srcObjStore     source object store
     * @param groupCtx        replication-group context for information
     * @param previousVersion previous version
     * @param nextVersion     rollforward version
     */
    @Override
    public void rollForwardVersion(ObjectStore srcObjStore, ReplicationGroupContext groupCtx,
                                   Versionable previousVersion, Versionable nextVersion) {
        logger.traceDetail("SharepointReplicationProvider: rollForwardVersion()");
    }

    // -------------------------------------------------------------------------------------------- //
    // Pull Worker Operations
    // -------------------------------------------------------------------------------------------- //

    /**
     * Pull work from the external repository (not supported).
     *
     * @return always false
     */
    @Override
    public boolean pullWork(ObjectStore destObjStore, ReplicationGroupContext groupCtx, int workerIndex) {
        logger.traceDetail("SharepointReplicationProvider: pullWork()");
        return false;
    }

    // -------------------------------------------------------------------------------------------- //
    // Push Worker internal methods
    // -------------------------------------------------------------------------------------------- //

    // initial metadata sync of a single sharepoint object
    private Object initialMetadataSync(ObjectStore srcObjStore, ReplicationSerializer.NotificationData jdo) {

        Document doc = fetchSourceObject(srcObjStore, jdo);
        if (doc == null) {
            return null;
        }

        // check if already synced
        if (getExternalId(doc) != null) {
            return null;
        }

        Id docId = doc.get_Id();
        String poolId = (String) jdo.getValue(JDS_POOLID);
        // The identity in the result, not the CE ID, is what gets recorded on the document.
        SharepointSyncResult spres = sharepointGetMetadata(poolId, docId);
        // srcObjStore must be an IndependentlyPersistableObjectImpl to supply its object ID. The
        // mapping cache is keyed by object store and repository.
        Id srcObjStoreId = ((IndependentlyPersistableObjectImpl) srcObjStore).getObjectId();
        ExternalMappingCache mapc = ExternalMappingCache.getExternalMappingCache(srcObjStoreId, repoId);

        if (spres.className != null) {
            String newClass = mapc.getInboundClassMapping(spres.className);

            // The class is changed only when the mapping names a class other than the base class.
            // The change is saved at once. A non-null result from the save becomes this item's
            // result and ends the sync before any identity or property is added.
            if ((newClass != null) && (! newClass.equals(SP_BASE_CLASS))) {
                doc.changeClass(newClass);
                Object res = applyUpdates(doc);
                if (res != null) {
                    return res;
                }
            }
        }

        // The identity is stored as objectId@siteId, the form that SharepointIdentity(String)
        // parses back.
        ReplicationUtil.addExternalIdentity(doc, repository, spres.identity.getExternalIdentity(), null);
        syncSharepointProperties(doc, mapc, spres);

        return doc;
    }

    // pull updated object metadata from sharepoint
    private Object fetchUpdates(ObjectStore srcObjStore, ReplicationSerializer.NotificationData jdo) {
        Document doc = fetchSourceObject(srcObjStore, jdo);
        if (doc == null) {
            return null;
        }

        // A document without an identity for this repository, e.g. after a failed initial sync, is
        // skipped. The parse below needs the identity in objectId@siteId form.
        String externalId = getExternalId(doc);
        if (externalId == null) {
            return null;
        }
        SharepointIdentity spId = new SharepointIdentity(externalId);
        SharepointSyncResult spres = sharepointGetMetadata(spId);
        Id srcObjStoreId = ((IndependentlyPersistableObjectImpl) srcObjStore).getObjectId();
        ExternalMappingCache mapc = ExternalMappingCache.getExternalMappingCache(srcObjStoreId, repoId);

        syncSharepointProperties(doc, mapc, spres);
        return doc;
    }

    // propagate a CE document lockdown (take federated ownership) to sharepoint
    private void propagateLockdown(ObjectStore srcObjStore, ReplicationSerializer.NotificationData jdo) {
        String externalId = (String) jdo.getValue(JDS_EXTID);

        // try the fast way first, if we have a sharepoint ID in the NotificationData, directly use it.
        // Otherwise we may need to do a fetch to get it.
        if (externalId == null) {
            Document doc = fetchSourceObject(srcObjStore, jdo);
            if (doc == null) {
                return;
            }
            externalId = getExternalId(doc);
            if (externalId == null) {
                return;
            }
        }

        SharepointIdentity spId = new SharepointIdentity(externalId);
        sharepointLockdown(spId);
    }

    // propagate a CE document deletion to sharepoint
    private void propagateDelete(ObjectStore srcObjStore, ReplicationSerializer.NotificationData jdo) {

        String externalId = (String) jdo.getValue(JDS_EXTID);

        // The pool ID and CE object ID journaled by getUpdateData identify the SharePoint item
        // when no external ID was recorded.
        if (externalId == null) {
            ObjectReference objRef = (ObjectReference) jdo.getValue(JDS_OBJREF);
            Id docId = new Id(objRef.getObjectIdentity());
            String poolId = (String) jdo.getValue(JDS_POOLID);
            sharepointDelete(poolId, docId);
        } else {
            SharepointIdentity spId = new SharepointIdentity(externalId);
            sharepointDelete(spId);
        }
    }

    // handle dereplication of a document
    private Object handleDereplicate(ObjectStore srcObjStore, ReplicationSerializer.NotificationData jdo) {
        Document doc = fetchSourceObject(srcObjStore, jdo);
        if (doc == null) {
            return null;
        }

        ExternalIdentityList extIdList = doc.get_ExternalReplicaIdentities();

        // Only the first identity for this repository is removed. Returning right after the
        // removal keeps the index loop from running over the shortened list. The list is set back
        // on the document, so the removal is part of the returned object.
        for (int i = 0; i < extIdList.size(); i++) {
            ExternalIdentity extIdent = (ExternalIdentity)extIdList.get(i);
            ExternalRepository repo = extIdent.get_ExternalRepository();
            if (repo.get_Id().equals(repoId)) {
                extIdList.remove(i);
                doc.set_ExternalReplicaIdentities(extIdList);
                return doc;
            }
        }

        // dereplicate was called on an object we weren't aware of
        return null;
    }

    // -------------------------------------------------------------------------------------------- //
    // Utility methods
    // -------------------------------------------------------------------------------------------- //

    // check whether a document is designated as a sharepoint object
    private static boolean isSharepointOperation(IndependentlyPersistableObject replObj) {
        boolean spOperation = false;
        Property propOp = replObj.getProperties().find(SP_OPERATION_PROPERTY);

        // Any non-null value marks the object, whatever that value is. A missing property or a
        // null value does not mark it.
        if ((propOp != null) && (propOp.getObjectValue() != null)) {
            spOperation = true;
        }

        return spOperation;
    }

    // get the external ID for a CE document
    private String getExternalId(Replicable repl) {
        ExternalIdentityList exIds = repl.get_ExternalReplicaIdentities();

        // The first identity that belongs to this repository wins. A null or empty list gives
        // null.
        if (exIds != null && exIds.size() > 0) {
            for (int i = 0; i < exIds.size(); i++) {
                ExternalIdentity exId = (ExternalIdentity) exIds.get(i);
                ExternalRepository repo = exId.get_ExternalRepository();
                if (repo.get_Id().equals(repoId)) {
                    return exId.get_ExternalObjectIdentity();
                }
            }
        }

        return null;
    }

    // do a fetch on the source that needs to be replicated
    private static Document fetchSourceObject(ObjectStore srcObjStore, ReplicationSerializer.NotificationData jdo) {
        ObjectReference objRef = (ObjectReference) jdo.getValue(JDS_OBJREF);
        Id docId = new Id(objRef.getObjectIdentity());
        try {
            return Factory.Document.fetchInstance(srcObjStore, docId, pfDependents);
        } catch (EngineRuntimeException ere) {
            // A document removed after its entry was journaled yields null, and callers that check
            // for null skip the item. Any other error propagates to pushWork, which stores it as
            // the item's result.
            if (ere.getExceptionCode() == ExceptionCode.E_OBJECT_NOT_FOUND) {
                return null;
            }
            throw ere;
        }
    }

    // write updates back to CE
    private Object applyUpdates(Document doc) {
        // A batch of one document, so results[0] is that document's outcome. initialMetadataSync
        // treats a non-null value as a failed save.
        EngineRuntimeException[] results = ReplicationUtil.saveReplicationBatch(repository,
                new IndependentlyPersistableObject[]{doc}, RefreshMode.REFRESH, true);
        return results[0];
    }

    // sync updated sharepoint properties from sharepoint to CE
    private void syncSharepointProperties(Document doc, ExternalMappingCache mapc, SharepointSyncResult spres) {
        // given the mapc and spClassName, get the property map
        ExternalPropertyMap pmap = mapc.getInboundPropertyMap(spres.className, doc.getClassName());
        SharepointPropertyHandler.applyProperties(doc,
                spres.properties,
                pmap == null ? null : pmap.getMappedProperties(),
                SP_XML_PROPERTY);
    }

    // placeholder: the sharepoint ID uses a fixed site and a random object ID; for live data
    // the CE objects would need to be mapped to the sharepoint ones
    private SharepointSyncResult sharepointGetMetadata(String poolId, Id docId) {
        SharepointIdentity spId = new SharepointIdentity("Area 51", Id.createId().toString());
        return sharepointGetMetadata(spId);
    }

    // placeholder: returns fixed metadata without contacting sharepoint
    private SharepointSyncResult sharepointGetMetadata(SharepointIdentity spId) {
        SharepointSyncResult spres = new SharepointSyncResult();
        spres.className = "SPClass";
        spres.identity = spId;
        spres.properties = new HashMap<String, Object>();
        return spres;
    }

    private void sharepointLockdown(SharepointIdentity spId) {
    }

    private void sharepointDelete(String poolId, Id objectId) {
    }

    private void sharepointDelete(SharepointIdentity spId) {
    }


    // -------------------------------------------------------------------------------------------- //
    // Utility classes
    // -------------------------------------------------------------------------------------------- //

    // Local internal class to hold all the IDs associated with a Sharepoint object
    private static class SharepointIdentity {
        public String siteId;
        public String objectId;

        private SharepointIdentity(String siteId, String objectId) {
            this.siteId = siteId;
            this.objectId = objectId;
        }

        // parse the sharepoint ExternalId
        private SharepointIdentity(String externalId) {
            // Splits at the first '@': "42@SiteA" gives objectId "42" and siteId "SiteA". So the
            // object part can never contain '@'. A string without '@' throws
            // StringIndexOutOfBoundsException, and a null string throws NullPointerException.
            int sep = externalId.indexOf('@');
            objectId = externalId.substring(0, sep);
            siteId = externalId.substring(sep + 1);
        }

        // serialize the sharepoint ExternalId
        public String getExternalIdentity() {
            // Inverse of the parsing constructor; a round trip holds only while objectId contains
            // no '@'.
            return objectId + "@" + siteId;
        }
    }

    // Local internal class to hold the results of a sharepoint metadata sync
    private static class SharepointSyncResult {
        public String className;
        public SharepointIdentity identity;
        public HashMap<String, Object> properties;
    }
}
