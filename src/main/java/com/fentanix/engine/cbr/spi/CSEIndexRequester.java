package com.fentanix.engine.cbr.spi;

import com.fentanix.api.admin.CmTextSearchIndex;
import com.fentanix.api.collection.ContentElementList;
import com.fentanix.api.constants.IndexingStatus;
import com.fentanix.api.constants.ResourceStatus;
import com.fentanix.api.constants.TypeID;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.core.RepositoryIdentity;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.cbr.CBREngineIndexer;
import com.fentanix.engine.cbr.IndexRequest;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.dbpersist.DBStatementInsert;
import com.fentanix.engine.dbpersist.DBStatementList;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.metadatacache.PropertyInfo;
import com.fentanix.engine.util.Logger;

/**
 * Builds index request rows for CBR operations on one object and counts them, so
 * finishSubmittedRequest can advance the statement list by the same number.
 */
public class CSEIndexRequester extends CBREngineIndexer
{
    private static Logger logger = Logger.getLogger(CSEIndexRequester.class, SubSystem.CBR);
 
   
    /**
     * Constructor.  
     */
    public CSEIndexRequester(DBStatementList stmtList)
    {
        super(stmtList);
    }

    /**
     * Advances the statement list once for every submitted statement.
     */
    @Override
    public void finishSubmittedRequest()
    {
        // numStmts is increased for every statement this class adds and is never reset here, so it
        // covers every request submitted through this instance.
        for (int i = 0; i < numStmts; i++)
        {
            stmtList.getNextCount(); 
        }
    }
    

    /**
     * Process an index request for the current object.
     * Create an insert statement and add it to the statement list. 
     */
    @Override
    public void doSubmitRequest()
    {
        // Only the per-request counters are reset; numStmts keeps accumulating across calls.
        numOpStmts = 0;
        numDeleteStmts = 0;

        DBContext dbcon = CallState.getCallContext().getDBContext(osc.getObjectStoreId());

        RepositoryIdentity ri = (RepositoryIdentity) newEngObj.getObjectReference();
        
        // Get the indexation id from the properties 
        Id indexationId = null;
        // A missing IndexationId leaves indexationId null, which the rest of the method treats as
        // "no index assigned yet".
        if (newEngObj.getProperties().isPropertyPresent("IndexationId"))
        {
            indexationId = newEngObj.getProperties().getIdValue("IndexationId");
        }

        // Check to see if this is a skipped indexing object.
        if (newEngObj.getProperties().isPropertyPresent("CmIndexingFailureCode") == true)
        {
            Integer failureCode = newEngObj.getProperties().getInteger32Value("CmIndexingFailureCode");
            boolean skippedObject = false;
            // The skip marker is one bit of the failure code: 0x4005 & 0x4000 == 0x4000 is
            // skipped, while 0x0005 is not.
            if (failureCode != null && (failureCode&0x4000) == 0x4000)
            {
                skippedObject = true;
            }
            
            if (skippedObject)
            {
                // This statement is added in addition to whatever request follows; the method does
                // not return here.
                DBStatement stmt = IndexRequest.buildUpdateErrorCodeStatement(dbcon, ri.getObjectId(), toCI);
                if (logger.isDetailTraceEnabled()) 
                    logger.traceDetail("CSEIndexRequester.doSubmitRequest: Object with Id:" + newEngObj.getObjectId() 
                            + "has failure code as MARKED_AS_SKIPPED, so Setting  it for Null.  SQL: " + stmt.getSQL());           
                stmtList.addStatement(stmt);
                numOpStmts++;
                numStmts++;
            }
        }
        
        //
        // Insert update: perform the CREATE operation
        //
        if (updateType == 3)
        {
            // For updateType 3, an object without an indexation id gets no request at all.
            if (indexationId == null)
            {
                return;
            }
            
            // Wrap the indexation id with the dualId in index pairs cache. 
            IndexPairsCache ipc = IndexPairsCache.getCacheForObjectStore(
                    osc.getObjectStoreId());
            
            // Look for the indexation id in index pairs
            IndexPairsCache.Entry entry = ipc.getEntry(indexationId);
            // An id that already has a pair entry needs no new request.
            if (entry != null)
                return;

            // Not found in pairs, so assign indexation id
            // Remove the IndexationId property
            newEngObj.getProperties().removeFromCache("IndexationId");
            
            // The existing id is kept as the verity half of the pair, and a new cascade id is
            // assigned beside it.
            Id verityId = indexationId;
            Id cascadeId = CSEIndexAreaCache.assignIndexationId(toCI, newEngObj, osc);
            
            // The dualId combines the two ids.
            Id dualId = ipc.getDualId(verityId, cascadeId);
            
            // The object now carries the dual id, but the index area and the insert below use the
            // cascade id.
            newEngObj.getProperties().putValue("IndexationId", dualId);
            Id indexAreaId = CSEIndexAreaCache.getIndexAreaIdFromIndexationId(osc.getObjectStoreId(), cascadeId); 

            // Operation type 0 against the newly assigned cascade id, with no removal id.
            DBStatementInsert stmt = IndexRequest.buildInsertStatement(dbcon,
                                ri.getObjectId(), osc, toCI.getClassId(), 
                                0, cascadeId, 
                                null, -1, null, indexJobId, indexAreaId, 
                                Constants.Class_CmTextSearchIndexRequest);    
            stmtList.addStatement(stmt);            
            numOpStmts++;
            numStmts++;
            return;
        }
        
        //
        // Look up index id from indexation id.
        //
        if (indexationId != null && CSEIndexAreaCache.indexPairsExist(osc.getObjectStoreId()))
        {
            // The indexationId on the object may be a dual id or a cascade id.  
            // To simplify the logic that follows, convert it to a cascade id if 
            // the verity id has been mapped to a dual id. 
            IndexPairsCache ipc = IndexPairsCache.getCacheForObjectStore(osc.getObjectStoreId());
            // Converting a dual id to its cascade id lets the index and index-area lookups below
            // use one kind of id.
            IndexPairsCache.Entry entry = ipc.getEntry(indexationId);
            if (entry != null)
            {
                if (logger.isDetailTraceEnabled()) 
                    logger.traceDetail("Found text search indexationId " + entry.mCascadeId + " for dualId " + indexationId);
                indexationId = entry.mCascadeId;
            }
        }
        
        //
        // An object with no CBR enabled string property and no content elements
        // is turned into a delete request.
        //
        if (this.cbrOperationType != 2 && 
            this.updateType != 4) 
        {
            // Check whether any CBR enabled property is a string
            boolean hasCBRStringProperty = false;
            // Any single CBR-enabled property of data type 8 is enough to keep the request from
            // becoming a delete.
            for (int i = 0; i < toCI.getNumCBREnabledProperties(); i++)
            {
                PropertyInfo pi = toCI.getCBREnabledPropertyInfo(i);
                if (pi.getDataType() == TypeID.STRING_AS_INT)
                {
                    hasCBRStringProperty = true;
                    break;
                }
            }
            
            // get the new content elements from the properties
            ContentElementList newCel = null;
            if (newEngObj.getProperties().isPropertyPresent("ContentElements"))
                newCel = (ContentElementList) newEngObj.getProperties().getDependentObjectListValue("ContentElements");
            
            // This applies only when ContentElements is present and empty. An absent
            // ContentElements property leaves newCel null and does not turn the request into a
            // delete.
            if (!hasCBRStringProperty && (newCel != null) && newCel.size() < 1)
            {
                if (indexationId == null)
                {
                    if (logger.isDetailTraceEnabled()) 
                        logger.traceDetail("Delete request for object that has nothing to index:" + ri + " skipped; no indexationId");
                    return;
                }
                // From here on the request is handled as operation type 2.
                cbrOperationType = 2;
            }
        }
        
        //
        // block an index request if the original index is REPLACING
        //
        CmTextSearchIndex tsIndex = null;
        // tsIndex is looked up only for a known indexation id; the later uses of tsIndex are all
        // inside branches that require indexationId to be non-null.
        if (indexationId != null)
        {
            tsIndex = CSEIndexAreaCache.getTextSearchIndex(osc.getObjectStoreId(), indexationId);
        }
        
        if (cbrOperationType == 2)
        {
            if (indexationId == null)
            {
                if (logger.isDetailTraceEnabled()) 
                    logger.traceDetail("Delete request for object:" + ri + " skipped; no indexationId");
                return;
            }
            // Generate a delete request
            if((tsIndex.get_IndexingStatus() != IndexingStatus.REPLACING) &&
                    (tsIndex.get_ResourceStatus() != ResourceStatus.UNAVAILABLE))
            {
                // The delete row is written only while the index is neither REPLACING nor
                // UNAVAILABLE. IndexationId is cleared on the object in every case, so a skipped
                // delete still detaches the object from that index.
                DBStatementInsert stmt = IndexRequest.buildInsertStatement(dbcon,
                                ri.getObjectId(), osc, toCI.getClassId(), 
                                2, indexationId, 
                                null, -1, null, indexJobId,CSEIndexAreaCache.getIndexAreaIdFromIndexationId(osc.getObjectStoreId(), 
                                        indexationId), Constants.Class_CmTextSearchIndexRequest);    
                stmtList.addStatement(stmt);
                numDeleteStmts++;
                numStmts++;
            }
            else if(logger.isDetailTraceEnabled())
            {
                if (tsIndex.get_IndexingStatus() == IndexingStatus.REPLACING)
                    logger.traceDetail("Delete request for object:" + ri + " skipped; index is REPLACING");
                else
                    logger.traceDetail("Delete request for object:" + ri + " skipped; index is UNAVAILABLE");
            }
            // clear the indexationId
            newEngObj.getProperties().putValue("IndexationId", (Id) null);
            return;
        }
        
        Id removalIndexationId = null;
        // Only operation types 0 and 1 check the status of the current index; other types keep the
        // id they have.
        if (indexationId != null &&
            (cbrOperationType == 1 ||
             cbrOperationType == 0))
        {
            // Check the status indicator of the index area
            if(tsIndex.get_IndexingStatus() == IndexingStatus.REPLACING)
            {
                if (logger.isDetailTraceEnabled()) 
                    logger.traceDetail("The original index [" + indexationId + "] for object [" + newEngObj.getObjectId() + "] is REPLACING. Request will be on a different index.");
                // The old index is carried as the removal id while a new index is assigned below.
                removalIndexationId = indexationId;
                indexationId = null;
            }
            else if(tsIndex.get_ResourceStatus() == ResourceStatus.UNAVAILABLE)
            {
                if (logger.isDetailTraceEnabled()) 
                    logger.traceDetail("The original index [" + indexationId + "] for object [" + newEngObj.getObjectId() + "] is UNAVAILABLE. Request will be on a different index.");
                removalIndexationId = indexationId;
                indexationId = null;
            }
            else if (updateType == 1 || this.partitioningPropValChanged)
            {
                // Make sure a valid index area is being used for the object
                // according to the current partitions.
                CSEIndexAreaCache iac = CSEIndexAreaCache.getCSEIndexAreaCacheForObjectStore(this.osc.getObjectStoreId());
                // The partition check runs only for updateType 1 or when a partitioning property
                // value changed.
                if (!iac.checkIndexForEO(osc, toCI, newEngObj, tsIndex))
                {
                    // Only operation type 1 removes the object from the old index; type 0 leaves
                    // it there. Both clear the id.
                    if (cbrOperationType == 1)
                    {
                        // Set the removalIndexationId, so that the object will be 
                        // removed from the original index before being indexed in its new index.
                        if (logger.isDetailTraceEnabled()) 
                            logger.traceDetail("The original index [" + indexationId + "] for object [" + newEngObj.getObjectId() + 
                                    "] does not satisfy the current object store index partitions. Adding removal indexation id to move it from original index before reindexing.");
                        removalIndexationId = indexationId;
                    }
                    else 
                    {
                        // The removalIndexationId stays null, so the object is 
                        // NOT deleted from the original index.
                        if (logger.isDetailTraceEnabled()) 
                            logger.traceDetail("The original index [" + indexationId + "] for object [" + newEngObj.getObjectId() + 
                                    "] does not satisfy the current object store index partitions. Request will be on a different index.");
                    }
                    // In both cases, new index must be assigned, so clear the indexation id.
                    indexationId = null; 
                }
            }
        }
            
        if(indexationId == null)
        {
            // A newly assigned id always turns the request into operation type 0, even if it
            // started as type 1.
            indexationId = CSEIndexAreaCache.assignIndexationId(toCI, newEngObj, osc);
            newEngObj.getProperties().putValue("IndexationId", indexationId);  

            // Now that a new indexation Id is assigned, it is necessary
            // to issue a CREATE request.
            cbrOperationType = 0;
        }
        //       
        // Generate an index request.
        //
        DBStatementInsert stmt = IndexRequest.buildInsertStatement(dbcon,
                                ri.getObjectId(), osc, toCI.getClassId(), 
                                cbrOperationType, indexationId, 
                                removalIndexationId, -1, null, indexJobId,
                                CSEIndexAreaCache.getIndexAreaIdFromIndexationId(osc.getObjectStoreId(), 
                                    indexationId),
                                Constants.Class_CmTextSearchIndexRequest);
        stmtList.addStatement(stmt);
        numOpStmts++;
        numStmts++;
        return; 
    }

    /**
     * Process a resync delete request,
     * Create an insert statement and add it to the statement list. 
     */
    public void submitResyncDeleteRequest(ObjectStoreCache objStoreCache, Id classId, Id indexJobId, Id indexationId, Id objectId)
    {
        // This uses the given store cache instead of a current object, so it sets osc itself
        // before building the statement.
        this.osc = objStoreCache;
        numOpStmts = 0;
        numDeleteStmts = 0;
        DBContext dbcon = CallState.getCallContext().getDBContext(osc.getObjectStoreId());
            
        DBStatementInsert stmt = IndexRequest.buildInsertStatement(dbcon,
                                objectId, osc, classId, 
                                2, indexationId, 
                                null, -1, null, indexJobId,
                                CSEIndexAreaCache.getIndexAreaIdFromIndexationId(osc.getObjectStoreId(), 
                                        indexationId),
                                Constants.Class_CmTextSearchIndexRequest);
        stmtList.addStatement(stmt);
        // The per-request counters are set to exactly one delete statement, while numStmts still
        // accumulates.
        numOpStmts = 1;
        numDeleteStmts = 1;
        numStmts++;
    }    
}
