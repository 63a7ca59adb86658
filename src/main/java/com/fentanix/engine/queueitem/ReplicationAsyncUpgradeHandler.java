package com.fentanix.engine.queueitem;

import com.fentanix.api.constants.GuidConstants;
import com.fentanix.api.core.Domain;
import com.fentanix.api.core.Factory;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.replication.ExternalIdentity;
import com.fentanix.api.replication.ImageServicesRepository;
import com.fentanix.api.replication.ReplicationGroup;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.AnnotationImpl;
import com.fentanix.apiimpl.core.ObjectStoreImpl;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.engine.content.ContentStorage;
import com.fentanix.engine.content.fcprovider.FCPUtil;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBInBindingList;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.dbpersist.DBStatementBase;
import com.fentanix.engine.dbpersist.DBStatementDelete;
import com.fentanix.engine.dbpersist.DBStatementList;
import com.fentanix.engine.dbpersist.DBStatementSelect;
import com.fentanix.engine.dbpersist.DBStatementUpdate;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.is.pd.PullWorker;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.replication.provider.ReplicationUtil;
import com.fentanix.engine.upgrade.ReplicationUpgrader;
import com.fentanix.engine.upgrade.db.UpgradeSchema;
import com.fentanix.engine.util.EngineObjectFactory;
import com.fentanix.engine.util.LittleEndianUtil;
import com.fentanix.engine.util.Logger;
import com.fentanix.engine.util.P8IdentityToken;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ReplicationAsyncUpgradeHandler {
    /**
     * The batch size comes from the ReplicationUpgradeBatchSize setting and defaults to 500 rows.
     * It also serves as the threshold for deciding whether more chunks are needed.
     */
    private static final Logger logger = AsyncUpgradeQueueItemHandler.logger;
    private static final int topCount = ConfigValueLookup.getValueAsInt("ReplicationUpgradeBatchSize", 500);
    private static final Map<Id, ArrayList<Id>> mapISAnnotationClassIds = new HashMap<Id, ArrayList<Id>>();
    
    private AsyncUpgradeQueueItemHandler parent;
    private byte[] serializedData;
    private Id objectStoreId;
    private String queuedObjectClass;
    private Id queuedObjectId;
    
    private static final String ANNOT_ID_HI = "AnnotIdHi";
    private static final String ANNOT_ID_LOW = "AnnotIdLow";
    
    private static final Map<Id, Id> fsaToFcd = new HashMap<Id, Id>();
    private static final Map<Id, ImageServicesRepository> fsaToIsr = new HashMap<Id, ImageServicesRepository>();
    private static final Map<Id, ReplicationGroup> fsaToRg = new HashMap<Id, ReplicationGroup>();

    private String annotIdHiColumnName;
    private String annotIdLowColumnName;
    
    /**
     * This is the end-of-work marker. The check at the top of run compares against these exact
     * all-zero ids, so the two must stay in step.
     */
    private static final ArrayList<ReplicationUpgrader.Tuple> zeroTuples = new ArrayList<ReplicationUpgrader.Tuple>();
    
    static {
        // Make a collection of the zero tuple that is used to indicate that all the
        // work has been done.
        ReplicationUpgrader.Tuple zeroTuple = new ReplicationUpgrader.Tuple();
        zeroTuple.fcdId = Id.ZERO_ID;
        zeroTuple.isrId = Id.ZERO_ID;
        zeroTuple.rgId = Id.ZERO_ID;
        zeroTuple.fsaIds = new ArrayList<Id>();
        zeroTuple.fsaIds.add(Id.ZERO_ID);
        
        zeroTuples.add(zeroTuple);
    }
    
    public ReplicationAsyncUpgradeHandler(AsyncUpgradeQueueItemHandler parent, 
            byte[] serializedData, Id objectStoreId, String queuedObjectClass, Id queuedObjectId) {

        this.parent = parent;
        this.serializedData = serializedData;
        this.objectStoreId = objectStoreId;
        this.queuedObjectClass = queuedObjectClass;
        this.queuedObjectId = queuedObjectId;
        
        // If the ISAnnotation class or either AnnotIdXx property is missing, the column names stay
        // null. run then neither selects nor reads those columns and uses 0 for both ids.
        ObjectStoreCache objectStoreCache = ObjectStoreCache.getObjectStoreCache(objectStoreId);
        try {
            // Try and get the ISAnnotation class.  If not found, there may be nothing to do.
            ClassInfo classInfo = objectStoreCache.getClassInfoNoError("ISAnnotation");
            if (classInfo != null) {
                // Now try and latch on the proper column names for the AnnotIdXx columns.  If we are not able to find them,
                // this indicates that replication was upgraded before and we have nothing to do.
                annotIdHiColumnName = classInfo.getPropertyInfo(ANNOT_ID_HI).getColumnName();
                annotIdLowColumnName = classInfo.getPropertyInfo(ANNOT_ID_LOW).getColumnName();
                
            } else {
                if (logger.isDetailTraceEnabled()) {
                    logger.traceDetail("Class ISAnnotation not found." +
                    " Replication upgrade may not be necessary.");
                }
            }
        } catch (EngineRuntimeException ere) {
            if (ExceptionCode.E_BAD_CLASSID.equals(ere.getExceptionCode())) {
                // The class is not there, nothing to do.
                if (logger.isDetailTraceEnabled()) {
                    logger.traceDetail("Class ISAnnotation not found." +
                        " Replication upgrade may not be necessary.");
                }    
            } else if (ExceptionCode.E_BAD_PROPERTYID.equals(ere.getExceptionCode())) {
                // The properties ANNOT_ID_HI and ANNOT_ID_LOW don't exist.  We are done, since
                // we can only proceed if these properties exist.
                if (logger.isDetailTraceEnabled()) {
                    logger.traceDetail("Property AnnotIdHi and/or AnnotIdLow not found. Replication upgrade may have been done before.");
                }
    
            } else {
                // Some other exception occurred...bubble up
                throw ere;
            }
        }
    }

    /**
     * Processes one chunk for this object store. It either runs the final cleanup or upgrades up
     * to topCount rows, then queues the next chunk or the zero-tuple chunk.
     */
    public void run() {
        String domainName = GCDHelper.getDomainName();
        Domain domain = Factory.Domain.getInstance(CallState.getCallContext().getConnection(), domainName);
        ObjectStoreImpl objectStore = (ObjectStoreImpl) Factory.ObjectStore.getInstance(domain, objectStoreId);

        DBContext dbContext = CallState.getCallContext().getDBContext(objectStoreId);

        // Log the serialized tuple data we retrieved
        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail("Serialized tuples retrieved="+
                    P8IdentityToken.hexEncode(this.serializedData));
        }

        ArrayList<ReplicationUpgrader.Tuple> tuples = ReplicationUpgrader.deserializeTuples(this.serializedData);
        
        //logging the tuples retrieved
        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail(ReplicationUpgrader.printTuples(tuples));
        }

        // A null or empty tuple list, or the single all-zero tuple built in the static block,
        // marks the end of the work. Cleanup then runs instead of another batch.
        if (tuples == null || tuples.size() == 0
            || (tuples.size() == 1
                && tuples.get(0).fcdId.equals(Id.ZERO_ID)
                && tuples.get(0).isrId.equals(Id.ZERO_ID)
                && tuples.get(0).rgId.equals(Id.ZERO_ID)
                && tuples.get(0).fsaIds.size() == 1
                && tuples.get(0).fsaIds.get(0).equals(Id.ZERO_ID))) {
            // All the work has been done.  Do the cleanup and complete the process for this document
            // store.

            // Delete the AnnotIdXx property definitions, templates, subscriptions and event actions of ISAnnotation
            Id AnnotIdHi_Id = new Id("{ee9c19fd-0dd8-4d05-9a93-c2cd50c9853b}");
            Id AnnotIdLow_Id = new Id("{8f43c99d-0e64-47a2-b78d-aa3aeee29340}");

            ArrayList<Id> annotXxIds = new ArrayList<Id>();
            annotXxIds.add(AnnotIdHi_Id);
            annotXxIds.add(AnnotIdLow_Id);

            ArrayList<Id> isAnnotationClassIds = getISAnnotationClassIds();
            DBStatementDelete delete = new DBStatementDelete(dbContext);
            try {
                // Delete the AnnotIdXx PropertyDefinition's for each class
                delete.setTableName("PropertyDefinition");
                // The bindings must be added in the same order as the placeholders: the parent
                // class ids first, then the two property ids.
                delete.appendWhereClause("parent_id in "+delete.getInClause(isAnnotationClassIds));
                DBInBindingList inBindingList = new DBInBindingList();
                inBindingList.addAll(isAnnotationClassIds);
                delete.appendWhereClause("primary_id in "+delete.getInClause(annotXxIds));
                inBindingList.addAll(annotXxIds);
                delete.setInBindings(inBindingList);
                delete.execute();
            } finally {
                delete.close();
            }
            // The template, subscription and event action deletes below run with security checking
            // off. The previous setting is restored afterwards.
            boolean wasDisabled = CallState.getCallContext().setSecurityCheckingDisabled(true);
            try {
                ReplicationUpgrader.deletePropertyTemplate(objectStore, AnnotIdHi_Id, logger);
                ReplicationUpgrader.deletePropertyTemplate(objectStore, AnnotIdLow_Id, logger);

                Id ISAnnotationDeleteSubscription_Id = new Id("{d749f36a-bb91-4b02-ad22-0567bdcd0757}");
                ReplicationUpgrader.deleteSubscription(objectStore, ISAnnotationDeleteSubscription_Id, logger);
                Id ISAnnotationCheckSupportedSubscription_Id = new Id("{7e4b0c41-9aac-434b-8864-c5214eff5f13}");
                ReplicationUpgrader.deleteSubscription(objectStore, ISAnnotationCheckSupportedSubscription_Id, logger);
                Id ISAnnotationDeleteEventAction_Id = new Id("{214372c5-c430-40de-a441-3c0d8238b191}");
                ReplicationUpgrader.deleteEventAction(objectStore, ISAnnotationDeleteEventAction_Id, logger);
                Id ISAnnotationCheckSupportedEventAction_Id = new Id("{23fe4a4c-ea3c-4968-bf15-5de4c227c870}");
                ReplicationUpgrader.deleteEventAction(objectStore, ISAnnotationCheckSupportedEventAction_Id, logger);
            } finally {
                CallState.getCallContext().setSecurityCheckingDisabled(wasDisabled);
            }
            
            // The 4 matches the value used when queueing chunks, so the finish applies to the same
            // upgrade work item.
            parent.finish(objectStoreId, 4);
            return;
        }

        boolean queryStorageLoc = ObjectStoreCache.getObjectStoreCache(objectStoreId).isStorageLocationQueryable();

        List<Id> fsaIds = new ArrayList<Id>();
        List<String> storageLocs = new ArrayList<String>();

        // Collect information from the tuples we retrieved.  All the fsaIds are collected
        // into the list fsaIds, and the fcdIds, ISRs and replication groups into the fsaToXxx maps.
        for (ReplicationUpgrader.Tuple tuple : tuples) {
            for (Id fsaId : tuple.fsaIds) {
                // fsaToFcd is the mapping of a Fixed Storage Area ID -> associated Fixed Content Device ID
                if (fsaToFcd.get(fsaId) == null) {
                    fsaToFcd.put(fsaId, tuple.fcdId);
                }

                // fsaToIsr is the mapping of a Fixed Storage Area ID -> associated Image Services Repository
                if (fsaToIsr.get(fsaId) == null) {
                    fsaToIsr.put(fsaId, Factory.ImageServicesRepository.getInstance(domain, tuple.isrId));
                }

                // fsaToRg is the mapping of a Fixed Storage Area ID -> associated Replication Group
                if (fsaToRg.get(fsaId) == null) {
                    fsaToRg.put(fsaId, Factory.ReplicationGroup.getInstance(domain, tuple.rgId));
                }

                fsaIds.add(fsaId);

                if (queryStorageLoc) {
                    // When storage locations are queryable, a document may carry only a location
                    // string in this form instead of a storage area id. The query below matches
                    // either form.
                    storageLocs.add("FNFS:/" + fsaId.toString());
                }
            }
        }

        ArrayList<Id> isAnnotationClassIds = getISAnnotationClassIds();

        // Select the next batch of documents in the given storage areas, together with their
        // ISAnnotations, that still lack a replication group.
        DBInBindingList inBindingList = new DBInBindingList();
        DBStatementSelect select = new DBStatementSelect(dbContext);
        select.addToSelectList("D.object_id");
        select.addToSelectList("D.content_referral_blob");
        select.addToSelectList("D.storage_area_id");
        select.addToSelectList("A.object_id");
        select.addToSelectList("D.storage_location");
        select.addToSelectList("A.replication_group_id");
        // The two AnnotIdXx columns become result columns 6 and 7 only when the constructor found
        // both property column names. The reads further down depend on that.
        if (this.annotIdHiColumnName != null && this.annotIdLowColumnName != null) {
            select.addToSelectList("A."+this.annotIdHiColumnName);
            select.addToSelectList("A."+this.annotIdLowColumnName);
        }
        select.setFromClause(
            select.getQualifiedDBObjectName("DocVersion")+
            " D LEFT JOIN "+select.getQualifiedDBObjectName("Annotation")+
            " A ON A.annotated_id = D.object_id");
        select.appendWhere("D.object_id > ?");
        inBindingList.add(this.queuedObjectId);
        // The "(" opened here is closed at the start of the next clause. It groups the null test
        // with the class id list so that the following AND applies to both.
        select.appendWhere(" AND (A.object_class_id IS NULL OR A.object_class_id IN "+
            select.getInClause(isAnnotationClassIds));
        inBindingList.addAll(isAnnotationClassIds);
        // A row qualifies while either the document or its annotation still lacks a replication
        // group. A document that is already done but has an unfinished annotation therefore still
        // appears.
        select.appendWhere(" ) AND (A.replication_group_id IS NULL OR D.replication_group_id IS NULL) AND ");
        if (queryStorageLoc) {
            select.appendWhere("(");
        }
        select.appendWhere("D.storage_area_id IN "+select.getInClause(fsaIds));
        inBindingList.addAll(fsaIds);
        if (queryStorageLoc) {
            select.appendWhere("OR D.storage_location IN "+select.getInClause(storageLocs)+")");
            inBindingList.addAll(storageLocs);
        }
        select.setInBindings(inBindingList);
        select.appendOrderBy("D.object_id");
        select.setTopN(topCount);
        
        int numRows = 0;
        int numDocs = 0;
        int numAnnots = 0;
        // This starts at the restart position, which the query excludes with "object_id > ?". The
        // first row returned is therefore always treated as a new document.
        Id lastDocId = this.queuedObjectId;
        Id storageAreaId = Id.ZERO_ID;

        // Executing DB statements in a statement list gives better performance.  The statements are
        // collected while reading the result and executed as a group afterwards.
        DBStatementList stmtList = new DBStatementList(dbContext);
        boolean wasDisabled = CallState.getCallContext().setSecurityCheckingDisabled(true);
        try {
            DBResult result = select.execute();
            while (result.nextRow()) {
                ++numRows;
                Id documentId = result.getId(0);
                String docIdStr = documentId.toString();
                // The first eight hex digits of the document id, after the opening brace, are
                // parsed as a base-16 number. For example, "{FFFFFFFF-..." gives 4294967295, which
                // is why a long is needed rather than an int.
                String docNumStr = docIdStr.substring(1, 9);
                long docNum = Long.parseLong(docNumStr, 16);
                byte[] referralBlob = result.getBytes(1);
                if (referralBlob == null) {
                    if (logger.isDetailTraceEnabled()) {
                        logger.traceDetail("doc id "+documentId+" has null referral_blob value and is being ignored.");
                    }
                    // A document with a null blob is skipped, but the restart position still moves
                    // past it.
                    this.queuedObjectId = documentId;
                    lastDocId = documentId;
                    continue;
                }

                FCPUtil.validateParam(referralBlob, "referralBlob", 1, -1);

                ByteArrayInputStream referralBlobInputStream = new ByteArrayInputStream(referralBlob);
                // The blob is little-endian. Two leading ints are skipped before the mode short is
                // read, so the read order must stay exactly as written.
                LittleEndianUtil.readInt(referralBlobInputStream); // skip past length
                LittleEndianUtil.readInt(referralBlobInputStream); // skip past length
                short mode = LittleEndianUtil.readShort(referralBlobInputStream);

                // Only mode 2 blobs are upgraded. Every other mode is passed over, but the restart
                // position still moves past the document so it is not selected again.
                if (mode != 2) {
                    this.queuedObjectId = documentId;
                    lastDocId = documentId;
                    continue;
                }

                storageAreaId = result.getId(2);
                // A null storage area id is resolved from the storage location instead. A document
                // with neither is skipped.
                if (storageAreaId == null) {
                    String storageLoc = result.getString(4);
                    if (storageLoc == null) {
                        if (logger.isDetailTraceEnabled()) {
                            logger.traceDetail("doc id "+documentId+" has null storage location and is being ignored.");
                        }
                        this.queuedObjectId = documentId;
                        lastDocId = documentId;
                        continue;
                    }
                    storageAreaId = ContentStorage.getStorageAreaIdForStorageLocation(objectStoreId, storageLoc);
                }

                // Gets the ReplicationGroup object for that storage area id
                ReplicationGroup rg = fsaToRg.get(storageAreaId);
                // Gets the ISR object for that storage area id
                ImageServicesRepository isr = fsaToIsr.get(storageAreaId);

                // First row of a new document.  Update the document now.
                if (!documentId.equals(lastDocId)) {
                    updateDocument(stmtList, this.objectStoreId, rg, isr, documentId, docNum);
                    this.queuedObjectId = lastDocId;
                    lastDocId = documentId;
                    ++numDocs;
                }

                // Now do the annotations.
                Id annotationId = result.getId(3);
                if (annotationId == null) {
                    // Annotation is null.  If the document number changes, next time through,
                    // the document logic above will write the queued object id out.
                    this.queuedObjectId = documentId;
                } else {
                    // We found an annotation id
                    long annotIdHi = 0;
                    long annotIdLow = 0;
                    if (this.annotIdHiColumnName != null && this.annotIdLowColumnName != null) {
                        // We found the AnnotIdXx columns, so get their values from the result.
                        annotIdHi = result.getLong(6);
                        annotIdLow = result.getLong(7);
                    } else {
                        // For some strange reason, we found an ISAnnotation, but we didn't find
                        // the AnnotIdXx columns.  Use 0+0 instead for the ids.
                        if (logger.isDetailTraceEnabled()) {
                            logger.traceDetail("Unexpectedly found ISAnnotation "+annotationId+". Using AnnotIdHi+Low of 0+0");
                        }
                    }

                    Id rgId = result.getId(5);
                    // The row may only be present because the document still lacks a group. An
                    // annotation that already has one is left alone.
                    if (rgId == null) {
                        updateAnnotation(stmtList, objectStore, rg, isr, annotationId, docNum, annotIdHi, annotIdLow);
                        ++numAnnots;
                    }
                }
            }

            // Run the update statements to do the object store updates
            Iterator iter = stmtList.getStatements().iterator();
            while (iter.hasNext()) {
                DBStatementBase statement = (DBStatementBase)iter.next();
                try {
                    statement.execute();
                } catch (EngineRuntimeException ere) {
                    if (ExceptionCode.DB_NOT_UNIQUE.equals(ere.getExceptionCode())) {
                        String sql = statement.getSQL();
                        String sqlLowerCase = sql.toLowerCase();
                        // Only this exact ExternalIdentity insert shape is retried. A uniqueness
                        // error from any other statement, or any other error, is rethrown and
                        // aborts the chunk.
                        if (sqlLowerCase.startsWith("insert into")
                                && sqlLowerCase.endsWith(
                                        "externalidentity (object_id, object_class_id, parent_id, parent_prop_id, ordinal, repository_id, external_id) values (?, ?, ?, ?, ?, ?, ?)")) {
                            logger.warn("DB_NOT_UNIQUE error happened during ExternalIdentity insert : " + statement.toString());
                            logger.warn("This is most likely due to duplicate annotation. Async replication upgrader is now re-inserting the ExternalIdentity row with 'dup.<annotation object_id>' prefix in its external_id. However, you do need to use this prefix info to do clean-up after upgrade.");

                            // retry the insert statement with external_id prefixed by "dup.<annotation object_id>"
                            DBStatement stmt = new DBStatement(dbContext);
                            try {
                                stmt.addSQL(statement.getSQL());
                                
                                // Copy every binding except the last, which the statement shape
                                // above fixes as external_id. The new external_id is then appended
                                // in its place. That keeps the other six values and their
                                // positions unchanged.
                                for (int i = 0; i < statement.getInBindingSize() - 1; i++) {
                                    stmt.addInBinding(statement.getInBinding(i));
                                }

                                // prepend "dup.<annotation object_id>" to external_id. e.g. dup.{885A7180-0000-CB18-B128-11B0B8CED11D}.A000270C70000000
                                stmt.addInBinding("dup." + statement.getInBinding(2) + "." + statement.getInBinding(6));
                                stmt.execute();
                            } finally {
                                stmt.close();
                            }
                        } else {
                            throw ere;
                        }
                    } else {
                        throw ere;
                    }
                } finally {
                    statement.close();
                }
            }

            if (logger.isDetailTraceEnabled()) {
                logger.traceDetail("Rows processed: "+numRows+", Documents updated: "+numDocs+", Annotations updated: "+numAnnots);
            }

            // Based on this result, we need to decide what to do next.  If the number of rows was less than
            // the number of rows we requested from the DB, then we are done with this document store.  Put
            // a queued object entry in with the zero-tuple that will trigger the cleanup/finishing code to
            // be executed (this is done above at the top of the method).
            // If the number of rows requested was equal to the number returned, then we need to re-issue the
            // replication upgrade for this same document store, starting with the queuedObjectId.
            // The progress that we were able to do on this pass has been captured in the queuedObjectId, and this
            // enables the code to track the position and restart properly on the next chunk.  Note that the work
            // done here CANNOT be duplicated in the next chunk (since the queuedObjectId tracked our state properly).
            if (numRows < topCount) {
                queueZeroTupleChunk(this.objectStoreId, this.queuedObjectClass, this.queuedObjectId);
            } else {
                if (logger.isDetailTraceEnabled()) {
                    logger.traceDetail("Replication Async Upgrade - queuing next chunk");
                }
                AsyncUpgradeQueueItemHandler.queueNextChunk(4, this.objectStoreId,
                        this.queuedObjectClass, this.queuedObjectId, this.serializedData);
                if (logger.isDetailTraceEnabled()) {
                    logger.traceDetail("Replication Async Upgrade - done queuing next chunk");
                }
            }
        } finally {
            // The select and statement list are closed, and security checking is restored, even
            // when a statement fails.
            select.close();
            stmtList.close();
            // Reset the security-disabled status that is currently set to true.
            CallState.getCallContext().setSecurityCheckingDisabled(wasDisabled);
        }
    }
    
    /**
     * Queues a chunk whose tuple data is the zero tuple. The next run of that chunk performs the
     * cleanup and finish step.
     */
    public static void queueZeroTupleChunk(Id objectStoreId, String queuedObjectClass, Id queuedObjectId) {
        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail("Replication Async Upgrade - queuing zero-tuple chunk");
        }
        AsyncUpgradeQueueItemHandler.queueNextChunk(4, objectStoreId,
                queuedObjectClass, queuedObjectId, ReplicationUpgrader.serializeTuples(zeroTuples));
        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail("Replication Async Upgrade - done queuing zero-tuple chunk");
        }
    }
    
    /**
     * Adds an external identity insert and a DocVersion replication group update to the list.
     * Nothing runs until the list is executed.
     */
    private void updateDocument(DBStatementList stmtList, Id objectStoreId,
            ReplicationGroup replicationGroup,
            ImageServicesRepository isr, Id documentId, long docNum) {

        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail("set replication group and create external identity for document "+documentId);
        }
        // Create the external id string associated with the document
        String extIdStr = new PullWorker().createExtId(docNum);
        ExternalIdentity externalIdentity = ReplicationUtil.createExternalIdentityInstance(isr, extIdStr, null);
        ReplicationUtil.writeExternalIdentity(stmtList, objectStoreId, documentId, GuidConstants.Class_Document, externalIdentity);

        // Now update the DocVersion record with the Replication Group Id
        setReplicationGroupId(stmtList, "DocVersion", documentId, new Id(replicationGroup.getObjectReference().getObjectIdentity()));
    }

    /**
     * Builds the annotation's external id from the document number, one-based page and
     * AnnotIdHi/Low. It then adds the identity insert and the Annotation group update to the list.
     */
    private void updateAnnotation(DBStatementList stmtList, ObjectStoreImpl objectStore, 
            ReplicationGroup replicationGroup,
            ImageServicesRepository isr, Id annotationId, long docNum,
            long annotIdHi, long annotIdLow) {
        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail("set replication group and create external identity for annotation "+annotationId);
        }

        AnnotationImpl isAnnotation = (AnnotationImpl) EngineObjectFactory.getInstance(
            "ISAnnotation", annotationId, objectStore);
        isAnnotation.refresh(new String[] {"AnnotatedContentElement"});
        // AnnotatedContentElement is zero-based while the external id uses a one-based page
        // number. For example, element 0 gives page 1.
        int pageNum = isAnnotation.get_AnnotatedContentElement().intValue() + 1;

        // Create external id
        String extIdStr = new PullWorker().createAnnotExtId(docNum, pageNum, annotIdHi, annotIdLow);

        ExternalIdentity externalIdentity = ReplicationUtil.createExternalIdentityInstance(isr, extIdStr, null);
        ReplicationUtil.writeExternalIdentity(stmtList, objectStore.getObjectId(), annotationId, GuidConstants.Class_Annotation, externalIdentity);

        // Update the Annotation record with the replication group id
        setReplicationGroupId(stmtList, "Annotation", annotationId, new Id(replicationGroup.getObjectReference().getObjectIdentity()));
    }

    /**
     * Queues an update that sets replication_group_id on a single row of the given table, matched
     * by object_id.
     */
    private void setReplicationGroupId(DBStatementList stmtList, String tableName, 
            Id objectId, Id replicationGroupId) {
        DBContext dbContext = CallState.getCallContext().getDBContext(this.objectStoreId);
        DBStatementUpdate update = new DBStatementUpdate(dbContext);
        update.setTableName(tableName);
        update.appendUpdateClause("replication_group_id = ?");
        update.addUpdateInBinding(replicationGroupId);
        update.appendWhereClause("object_id = ?");
        update.addWhereInBinding(objectId);
        stmtList.addStatement(update);
    }
    
    /**
     * Get class IDs of ISAnnotation class and its subclasses
     * @return a list of class IDs
     */
    private ArrayList<Id> getISAnnotationClassIds() {
        ArrayList<Id> isAnnotationClassIds = mapISAnnotationClassIds.get(this.objectStoreId);
        // The result is cached per object store, and an empty cached list is looked up again.
        if (isAnnotationClassIds != null && !isAnnotationClassIds.isEmpty()) {
            return isAnnotationClassIds;
        }
        Id isAnnotationId = new Id("{0e628f78-af62-49d9-88cb-18b6f4e89210}");
        DBContext dbContext = CallState.getCallContext().getDBContext(this.objectStoreId);
        isAnnotationClassIds = UpgradeSchema.getSuccessorClassIds(isAnnotationId, dbContext);
        // The successor lookup gives the subclasses, so the ISAnnotation class itself is added to
        // the list.
        isAnnotationClassIds.add(isAnnotationId);
        mapISAnnotationClassIds.put(this.objectStoreId, isAnnotationClassIds);
        return isAnnotationClassIds;
    }
}
