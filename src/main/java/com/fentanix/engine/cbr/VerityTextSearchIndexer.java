package com.fentanix.engine.cbr;

import com.fentanix.api.admin.VerityCollection;
import com.fentanix.api.admin.VerityIndexArea;
import com.fentanix.api.constants.ResourceStatus;
import com.fentanix.api.constants.TypeID;
import com.fentanix.api.core.ContentElement;
import com.fentanix.api.core.ContentTransfer;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBStatementInsert;
import com.fentanix.engine.dbpersist.DBStatementList;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.metadatacache.PropertyInfo;

import java.util.List;

import javax.transaction.Synchronization;

/**
 * Creates Verity text search index requests.
 * 
 */
public class VerityTextSearchIndexer
        extends CBREngineIndexer
{
    private CBRExecutor.CollectionCounts colInfo = null;
    private boolean hasCBRStringProperty = false;
    private DBContext dbcon;

    public VerityTextSearchIndexer(DBStatementList stmtList)
    {
        super(stmtList);
    }

    @Override
    public void finishSubmittedRequest()
    {   
        // getNextCount is called once for each statement that insertIndexRequest added, so
        // numStmts must match the statements placed in stmtList.
        for (int i = 0; i < numStmts; i++)
        {
            stmtList.getNextCount();
        }
    }

    @Override
    public void doSubmitRequest()
    {
        // An invalid configuration fails the request before any counter is reset or statement is
        // built.
        if (CBRConfiguration.isInvalidLCSEConfiguration(osc.getObjectStoreId()))
        {
            throw new EngineRuntimeException(ExceptionCode.E_NOT_SUPPORTED, null,
                    ExceptionContext.CBR_VERITY_INDEXING_INVALID, null);
        }
        
        numOpStmts = 0;
        numDeleteStmts = 0;
        // The same context is used to build every insert and to register the transaction listener,
        // tying both to one transaction.
        dbcon = CallState.getCallContext().getDBContext(osc.getObjectStoreId());

        // Look up the collection the object is currently indexed in.

        VerityCollection oldVC = null;

        // A missing or null IndexationId means the object is not currently indexed, so oldVC stays
        // null and a non-remove operation takes the full update path.
        if (newEngObj.getProperties().isPropertyPresent("IndexationId"))
        {
            // Map old id to an object for collection lookup.

            Id indexationId = newEngObj.getProperties().getIdValue("IndexationId");

            if (indexationId != null)
            {
                oldVC = IndexAreaCache.getIndexAreaCacheForObjectStore(osc.getObjectStoreId()).getVerityCollection(
                        indexationId);
            }
        }

        // Operation type 2 is the remove path, and insertIndexRequest counts op 2 as a delete. Any
        // other value indexes the object into newVC.
        if (cbrOperationType != 2)
        {
            // colInfo is cleared so the queue count is only raised when getCollection looked up
            // counts for this request.
            colInfo = null;
            VerityCollection newVC = getCollection(oldVC);

            for (int i = 0; i < toCI.getNumCBREnabledProperties(); i++)
            {
                PropertyInfo pi = toCI.getCBREnabledPropertyInfo(i);

                // String data type
                if (pi.getDataType() == TypeID.STRING_AS_INT)
                {
                    hasCBRStringProperty = true;
                    break;
                }
            }

            // If no old one; full update.

            if (oldVC == null)
            {
                fullUpdate(newVC, false);

                // If any index request got added, the index attribute is set
                
                if ( getCurrentStatementCount() > 0 )
                {
                    newEngObj.getProperties().putValue("IndexationId", newVC.get_Id());
                }
            }
            else
            {
                // Same VC object of same collection?
    
                if (newVC.get_Id().equals(oldVC.get_Id()))
                {
                    // Partial update when there is an old object and no index
                    // job, otherwise a full update.
    
                    if (indexJobId == null && oldEngObj != null)
                    {
                        updateChanged(newVC);
                    }
                    else
                    {
                        // With updateType 1, properties are deleted when there is no CBR-enabled
                        // string property to re-index.
                        fullUpdate(newVC, updateType == 1);
                    }
                }
                else
                {
                    // Different VCs.
    
                    fullDelete(oldVC);
                    // The delete from the old collection is queued before the insert into the new
                    // one.
                    fullUpdate(newVC, false);
                }
    
                // Set or correct IndexationId here
    
                newEngObj.getProperties().putValue("IndexationId", newVC.get_Id());
            }
        }
        else
        {
            // Remove operation.

            if (oldVC != null)
            {
                fullDelete(oldVC);
            }
        }

        // We want the IndexationId attribute updated to null if all deletes
        // were done.
        
        if ( numStmts > 0 && numStmts == numDeleteStmts )
        {
            // This runs after the puts above and overrides them. For example, removing an object
            // with two content transfers queues 2 content deletes plus 1 property delete: 3
            // statements, all deletes, so IndexationId becomes null.
            newEngObj.getProperties().putValue("IndexationId", (Id)null);
        }

        // If CBR operations were submitted, add them to the collection queue
        // count and register a listener that takes them off again if the
        // transaction does not commit.

        if (numOpStmts > 0 && colInfo != null)
        {
            // objectsInQueue is shared with other requests and with the listener's rollback, so
            // both sides lock the same object.
            synchronized (colInfo)
            {
                colInfo.objectsInQueue += numOpStmts;
            }

            // The listener subtracts exactly numOpStmts if the transaction does not commit, so
            // queued counts do not grow for work that never happened.
            TransactionListener tl = new TransactionListener(colInfo, numOpStmts);

            CallState.getCallContext().registerTransactionListener(tl, dbcon);
        }
    }

    private VerityCollection getCollection(VerityCollection oldVC)
    {
        // Return old one if there is one with partitioning property values
        // unchanged and current status is OPEN.

        if (oldVC != null && !partitioningPropValChanged && oldVC.get_ResourceStatus() == ResourceStatus.OPEN)
        {
            // The old collection is reused only when partitioning values are unchanged and it is
            // still OPEN. Otherwise the object is mapped again.
            return oldVC;
        }

        // Get the collection information. This is where the mapping of object
        // to collection happens.

        VerityCollection vc = CBRExecutorForVerity.getVerityCollectionForEngineObject(osc, toCI, newEngObj);

        // If the queue counting has been activated, check if we activate the
        // collection full logic

        if (CBRDispatcherForVerity.getQueueCounts)
        {
            // Default size

            int maxObjectsPerCollection = 8000000;

            // Check for domain configuration object. If we have one, use it to
            // get max size.

            GCDObject verityDomainConfig = GCDHelper.getVerityDomainConfiguration(osc.getObjectStoreId());

            // A domain configuration, if present, replaces the default cap of 8000000.
            if (verityDomainConfig != null)
                maxObjectsPerCollection = verityDomainConfig.getIntegerValue(GCDAttributeId.MAX_OBJECTS_PER_COLLECTION,
                        0, maxObjectsPerCollection);

            // Get collection queue and size info

            colInfo = CBRExecutor.getCollectionCounts(vc.get_Id(), osc.getObjectStoreId());

            // If the collection is over its maximum, mark it full and pick
            // another one

            if (colInfo.objectsInCollection + colInfo.objectsInQueue > maxObjectsPerCollection)
            {
                // With the default cap, 7999990 indexed plus 20 queued gives 8000010, which
                // exceeds 8000000. The collection is then marked full and the lookup is repeated.
                IndexAreaCache iac = IndexAreaCache.getIndexAreaCacheForObjectStore(osc.getObjectStoreId());
                VerityIndexArea via = iac.getVerityIndexArea(IndexAreaCache.getIndexAreaId(vc));
                CBRExecutorForVerity.markCollectionFull(via, vc, osc);
                // The cache is flushed so the second lookup sees the full status instead of
                // returning the same cached collection.
                IndexAreaCache.flushCache(osc.getObjectStoreId(), -1);
                vc = CBRExecutorForVerity.getVerityCollectionForEngineObject(osc, toCI, newEngObj);
            }
        }

        return vc;
    }

    // Adds delete requests for all content elements of the object and for
    // its properties in the given VC.

    // Note:

    // We only need to delete for deletes that are directly caused by a
    // delete event or caused by an update that changes the collection
    // assignment.

    private void fullDelete(VerityCollection vc)
    {
        // If underlying VC is unavailable just skip...

        if (vc.get_ResourceStatus() != ResourceStatus.UNAVAILABLE)
        {
            // The old object is preferred because it carries the elements that were indexed
            // before.
            EngineObjectImpl eo = oldEngObj != null ? oldEngObj : newEngObj;

            updateContentElements(vc, eo, 2);

            // 999999999 is the sequence number that updateProperties also uses for the property
            // entry, separate from any content element's own number.
            insertIndexRequest(vc, eo, 2, 999999999);
        }
    }

    // Full update here means that the VC has either not changed, changed, or
    // not existed before, or a partial update has turned into a full update.
    // In any such case the following happens:
    //
    // * ContentElementList (only if the property is present) is cycled through
    // and an update entry is added per ContentTransfer.
    //
    // * The properties are handled by updateProperties.

    private void fullUpdate(VerityCollection vc, boolean deleteProps)
    {
        updateContentElements(vc, newEngObj, cbrOperationType);
        updateProperties(vc, newEngObj, newEngObj, deleteProps);
    }

    // Partial update:
    //
    // * Properties are either indexed anew (using newEngObj) or, without
    // CBR-enabled string properties, deleted (using oldEngObj).
    //
    // * Any content elements existing on old object but not on new are inserted
    // in index manager as delete actions.
    //
    // * All content elements on the new object are sent down the update
    // pathway.

    private void updateChanged(VerityCollection vc)
    {
        updateChangedContentElements(vc);
        updateProperties(vc, oldEngObj, newEngObj, true);
    }

    private void updateChangedContentElements(VerityCollection vc)
    {
        // indexOf relies on ContentElement equality. An old transfer that is missing from the new
        // list, or is no longer a transfer, gets a delete with its own sequence number.
        List<ContentElement> oldCEL = getContentElementList(oldEngObj);
        List<ContentElement> newCEL = getContentElementList(newEngObj);

        if (oldCEL != null)
        {
            for (ContentElement oldCE : oldCEL)
            {
                if (oldCE instanceof ContentTransfer)
                {
                    // Look for new that is equal to old.

                    ContentElement newCE = null;

                    if (newCEL != null)
                    {
                        int index = newCEL.indexOf(oldCE);

                        if (index != -1)
                        {
                            newCE = newCEL.get(index);

                            // Not Transfer anymore - consider as removal

                            if (!(newCE instanceof ContentTransfer))
                            {
                                newCE = null;
                            }
                        }
                    }

                    if (newCE == null)
                    {
                        // Delete old

                        insertIndexRequest(vc, oldEngObj, 2, oldCE
                                .get_ElementSequenceNumber());
                    }
                }
            }
        }

        // Update new
        //
        // BTW, if there is no newCEL, nothing will be done here...

        if (newCEL != null)
        {
            // Every transfer on the new object is queued with op 0, whether or not it changed.
            updateContentElements(vc, newEngObj, 0);
        }
    }

    private void updateContentElements(VerityCollection vc, EngineObjectImpl eo, int op)
    {
        List<ContentElement> cel = getContentElementList(eo);

        if (cel != null)
        {
            for (ContentElement ce : cel)
            {
                if (ce instanceof ContentTransfer)
                    insertIndexRequest(vc, eo, op, ce.get_ElementSequenceNumber());
            }
        }
    }

    private void updateProperties(VerityCollection vc, EngineObjectImpl oldEO, EngineObjectImpl newEO, boolean deleteProps)
    {
        // If there are CBR-enabled string properties, run the operation with
        // newEO. If not:
        //
        // * We check deleteProps: if true run a delete with oldEO.
        //
        // * If deleteProps is false, we skip both delete and insert.

        if (hasCBRStringProperty)
        {
            insertIndexRequest(vc, newEO, cbrOperationType, 999999999);
        }
        else if (deleteProps)
        {
            insertIndexRequest(vc, oldEO, 2, 999999999);
        }
    }

    private List<ContentElement> getContentElementList(EngineObjectImpl eo)
    {
        // An absent property yields null rather than an empty list, and callers skip content
        // handling for null.
        if (!eo.getProperties().isPropertyPresent("ContentElements"))
        {
            return null;
        }

        return eo.getProperties().getDependentObjectListValue("ContentElements");
    }

    private void insertIndexRequest(VerityCollection vc, EngineObjectImpl eo, int op, int elementSeqNum)
    {
        // Create the insert statement.

        DBStatementInsert stmt = IndexRequest.buildInsertStatement(dbcon, eo.getObjectId(), osc, toCI.getClassId(), op,
                vc.get_Id(), null, elementSeqNum, null, indexJobId, IndexAreaCache.getIndexAreaId(vc),
                Constants.Class_CmVerityIndexRequest);

        // Add the statement.

        stmtList.addStatement(stmt);

        // numStmts counts every statement. Deletes feed the check that nulls IndexationId, and the
        // rest feed the collection queue count.
        numStmts++;

        if (op == 2)
        {
            numDeleteStmts++;
        }
        else
        {
            numOpStmts++;
        }
    }

    // Takes the queued objects off the collection queue count again when
    // the transaction does not commit.

    private static class TransactionListener
            implements Synchronization
    {
        CBRExecutor.CollectionCounts colInfo;
        int numUpdates;

        public TransactionListener(CBRExecutor.CollectionCounts colInfo, int numUpdates)
        {
            this.colInfo = colInfo;
            this.numUpdates = numUpdates;
        }

        public void afterCompletion(int status)
        {
            // 3 is the committed status
            if (status != 3)
            {
                // Any outcome other than commit, including rollback, removes the same count that
                // doSubmitRequest added.
                synchronized (colInfo)
                {
                    colInfo.objectsInQueue -= numUpdates;
                }
            }
        }

        public void beforeCompletion()
        {
        }
    }
}
