package com.fentanix.engine.cbr.indexjob;

import com.fentanix.api.admin.IndexJobItem;
import com.fentanix.api.admin.IndexJobSingleItem;
import com.fentanix.api.collection.IndependentObjectSet;
import com.fentanix.api.core.Annotation;
import com.fentanix.api.core.CustomObject;
import com.fentanix.api.core.Document;
import com.fentanix.api.core.Folder;
import com.fentanix.api.core.ObjectReference;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Properties;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.RepositoryIdentity;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.apiimpl.smm.PerformanceTimer;
import com.fentanix.apiimpl.util.BinaryInputStream;
import com.fentanix.apiimpl.util.BinaryOutputStream;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.cbr.CBRConfiguration;
import com.fentanix.engine.cbr.CBRDualIndexer;
import com.fentanix.engine.cbr.CBREngineIndexer;
import com.fentanix.engine.cbr.CBRIndexer;
import com.fentanix.engine.cbr.VerityTextSearchIndexer;
import com.fentanix.engine.cbr.spi.CSEIndexRequester;
import com.fentanix.engine.cbr.spi.IndexPairsCache;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBInBindingList;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.dbpersist.DBStatementList;
import com.fentanix.engine.dbpersist.DBStatementSelect;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.retrieve.AdHocClassRetriever;
import com.fentanix.engine.retrieve.IndependentClassRetriever;
import com.fentanix.engine.util.Logger;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Has common data and methods shared by any index or re-index job item.<br>
 */
public abstract class IndexJobBaseClassInfo
{
    ////////////////////////////////////////////////////////////////////////////
    // Class variables and static methods
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Determine if text search indexing is enabled for an ObjectStore.
     * @param osId The object store id.
     * @return true if text search indexing is enabled.
     */
    protected static boolean isTextSearchEnabled(Id osId)
    {
        //get object store
        GCDObject objectStore = GCDHelper.getObject(osId);
        Boolean prop = objectStore.getBooleanValue(GCDAttributeId.TEXT_SEARCH_ENABLED, 0);

        // A missing value counts as disabled.
        return Boolean.TRUE.equals(prop);
    }

    ////////////////////////////////////////////////////////////////////////////
    // Instance Variables
    ////////////////////////////////////////////////////////////////////////////

    /**
     * The base class id, controlled by the sub-classes.
     */
    protected Id baseClassId = null;

    /**
     * The base class symbolic name, retrievable from baseClassId.
     */
    protected String baseClassName = null;

    /**
     * The symbolic name of the class whose objects will be fetched to requested for indexing.
     */
    protected String className = null;

    /**
     * The database table name of the class whose objects will be fetched to requested for indexing.
     */
    protected String tableName = null;

    /**
     * The CBRIndexer which is doing the index job.
     */
    protected CBRIndexer indexer = null;

    /**
     * If true, the base class is specified WITH INCLUDESUBCLASSES modifier. Controlled by the sub-classes.
     */
    protected boolean baseClassWithSubClasses = true;

    /**
     * The last object Id submitted for indexing or re-indexing.
     */
    protected Id lastObjectIdSubmitted = null;

    /**
     * The last object Id fetched for indexing or re-indexing.
     */
    private Id lastObjectIdFetched = null;

    /**
     * Flag indicating if there are (or might be) more objects to fetch.
     */
    protected boolean hasMoreResults = true;

    /**
     * The query for fetchEngineObjects.
     */
    protected String fetchEngineObjectsQuery = null;

    /**
     * A map of the objects to re-index, where the key is the object Id.
     * A LinkedHashMap, so order is retained and there is just one copy of an object in the map.<br>
     * The preferred way to access this traversing all the object Ids in the order they were fetched is using getEngineObjectIds.
     */
    private LinkedHashMap<Id, EngineObjectImpl> eoMap;

    /**
     * The statement list of the submit attempt in progress, closed on error.
     */
    private DBStatementList submitStmtList = null;

    /**
     * The Logger object used by this class
     */
    protected static final Logger logger = Logger.getLogger(CBRIndexer.class, SubSystem.CBR);

    /**
     * A String reused in many log messages to identify the job item specifics.
     */
    protected String indexJobLogInfo = null;

    /**
     * Serialization version number for objects of this class.
     */
    protected short serializationVersion = 0;

    ////////////////////////////////////////////////////////////////////////////
    // Constructor
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Constructor, empty, the fields initialization is done by the sub-classes.
     */
    IndexJobBaseClassInfo()
    {
    }

    ////////////////////////////////////////////////////////////////////////////
    // Methods
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Initialize this object.<br>
     * @param indexer The CBRIndexer.
     * @param classId The baseClassId.
     */
    protected void init(CBRIndexer indexer, Id classId)
    {
        this.indexer = indexer;

        ObjectStoreCache osc = ObjectStoreCache.getObjectStoreCache(indexer.getObjectStoreId());
        // The default getClassInfo reads baseClassId, so a subclass must set it before calling
        // init.
        ClassInfo ci = getClassInfo(osc);

        // get the baseclass info
        ClassInfo baseClassInfo = osc.getTableRootClass(ci);
        // The base class is the table root, so tableName is that class's table even when className
        // names a subclass.
        baseClassId = baseClassInfo.getClassId();
        baseClassName = baseClassInfo.getSymbolicClassName();

        // assign some calculated fields
        tableName = baseClassInfo.getTableName();
        className = ci.getSymbolicClassName();
    }

    /**
     * Build the query to get the engine objects.
     * @param nToFetch The number of objects to fetch.
     * @return The query string.
     */
    protected abstract String buildEngineObjectsQuery(int nToFetch);

    protected boolean skipFetchEngineObjectsResult(EngineObjectImpl eo)
    {
        return false;
    }

    protected boolean skipFetchObjectIdsResult(DBResult res)
    {
        return false;
    }

    protected abstract DBInBindingList getInBindings();

    /**
     * Add fields to select list.
     * @param stmt The statement.
     */
    protected abstract void addToSelectList(DBStatementSelect stmt);

    /**
     * Set the order by clause.<br>
     * This method is called from runFetchObjectIdsQuery.
     * @param stmt The statement.
     */
    protected abstract void setOrderBy(DBStatementSelect stmt);

    /**
     * If this is a resync job, return true if the object will not have the old collection deleted because it was just created.<br>
     * The default implementation returns false.
     * @param objectId the object Id to check for being a resync create
     * @return true if create resync job, can be overridden
     */
    protected boolean isResyncCreate(Id objectId)
    {
        return false;
    }

    /**
     * Generate the index requests for a job item.
     * @return true when generateIndexRequests is complete, or there was an exception.
     */
    public abstract boolean generateIndexRequests();

    /**
     * Return the job item Id.
     * @return The job item Id.
     */
    public abstract Id getJobItemId();

    /**
     * If there are no more objects to fetch and no last submitted object Id is pending, the job item is complete.
     * @return true if the job item is complete.
     */
    public boolean isComplete()
    {
        // Both conditions are needed. An object Id still pending submission keeps the item open
        // even after the last fetch.
        return (!hasMoreResults && lastObjectIdSubmitted == null);
    }

    /**
     * Fetch up to nToFetch inbound engine objects into eoMap.
     * When fewer than nToFetch objects are found, set hasMoreResults to false.
     * @param nToFetch The max number of objects to fetch.
     */
    protected void fetchEngineObjects(int nToFetch)
    {
        // Define the property filter
        PropertyFilter pfWithDependents = new PropertyFilter();
        pfWithDependents.setLevelDependents(true);
        PerformanceTimer pt = new PerformanceTimer(true);
        // Send the query and process the result
        IndependentObjectSet ios = AdHocClassRetriever.fetchObjects(
            indexer.getObjectStoreId(),
            buildEngineObjectsQuery(nToFetch),
            pfWithDependents,
            nToFetch,
            false,
            true,
            false);
        indexer.pchRecordObjectRetieval((long) pt.getElapsedTime(true));
        EngineObjectImpl eo;
        Id lastObjectId = null;
        // A load factor of 1.0 with capacity nToFetch lets a full page fit without resizing.
        eoMap = new LinkedHashMap<Id, EngineObjectImpl>(nToFetch, 1.0f);
        for (Iterator it = ios.iterator(); it.hasNext() && nToFetch > 0; --nToFetch)
        {
            eo = (EngineObjectImpl)it.next();
            // The Id is taken before the skip check, so a skipped object still moves the resume
            // point past itself.
            lastObjectId = eo.getObjectId();
            if (skipFetchEngineObjectsResult(eo))
            {
                continue;
            }
            eoMap.put(lastObjectId, eo);
        }
        // A short page means there is nothing more to fetch.
        lastObjectIdFetched = lastObjectId;
        // The loop decrements nToFetch for every row read, skipped ones included, so only a short
        // page leaves it above zero. For example, with nToFetch 100 and 100 rows of which 3 are
        // skipped, nToFetch ends at 0, hasMoreResults stays true and eoMap holds 97. With only 40
        // rows, nToFetch ends at 60 and hasMoreResults becomes false.
        hasMoreResults = (nToFetch == 0);
        if (hasMoreResults == false)
        {
            indexer.logInfoMsg(indexJobLogInfo + "All the objects have been found.");
        }
    }

    /**
     * Fetch up to one inbound engine object from a job item into eoMap.
     * The object is identified by the item's SingleItem property.
     * @param item The index job item, with an IndexJobSingleItem.
     * @param itemNum The item's array number in the IndexJob set.
     */
    protected void fetchEngineObject(IndexJobItem item, int itemNum)
    {
        // Check this is supposed to be a single-item job
        if (!(item instanceof IndexJobSingleItem))
        {
            // Items that are not single items are ignored, and eoMap is not touched.
            return;
        }
        
        // Make sure the item makes sense
        Id objectStoreId = indexer.getObjectStoreId();
        IndexJobSingleItem singleItem = (IndexJobSingleItem)item;
        PropertyImpl prop = (PropertyImpl)(singleItem.getProperties().get("SingleItem"));
        ObjectReference or = prop.getObjectReference();
        if (!(or instanceof RepositoryIdentity))
        {
            throw new EngineRuntimeException(ExceptionCode.CBR_INDEX_NON_REPOSITORY_OBJECT, itemNum);
        }
        RepositoryIdentity ri = (RepositoryIdentity)or;
        // A reference with no object store, or to another store, is rejected.
        if (ri.getObjectStoreReference() == null || !(indexer.getObjectStoreId().equals(ri.getObjectStoreReference().getObjectId())))
        {
            throw new EngineRuntimeException(ExceptionCode.CBR_INDEX_BAD_OBJECT_STORE, itemNum);
        }

        // Initialize
        className = ri.getClassIdentity();
        Id objectId = ri.getObjectId();
        ObjectStoreCache osc = ObjectStoreCache.getObjectStoreCache(objectStoreId);
        PropertyFilter pfWithDependents = new PropertyFilter();
        pfWithDependents.setLevelDependents(true);
        PerformanceTimer pt = new PerformanceTimer(true);
        
        // Send the query and process the result
        EngineObjectImpl eo = (EngineObjectImpl)IndependentClassRetriever.getObjectById(
            osc,
            osc.getClassInfo(className),
            objectId,
            pfWithDependents,
            pfWithDependents,
            true,
            false);
        indexer.pchRecordObjectRetieval((long) pt.getElapsedTime(true));
        eoMap = new LinkedHashMap<Id, EngineObjectImpl>(1, 1.0f);
        // When the object is not found, eoMap stays empty and lastObjectIdFetched keeps its
        // previous value.
        if (eo != null)
        {
            eoMap.put(objectId, eo);
            lastObjectIdFetched = objectId;
        }
        else
        {
            logger.warn(indexJobLogInfo + "Item with array element # " + itemNum + " not found (skipping).");
        }
    }

    /**
     * Run the query to fetch object Ids requested for indexing or re-indexing.<br>
     * @param objectIds The objects to indexed or re-index.
     * @param inBindings The bindings for the WHERE clause.
     * @param whereClause The WHERE clause, without the lastObjectIdSubmitted condition.
     * @return The number of objects found.
     */
    protected int runFetchObjectIdsQuery(
        LinkedHashSet<Id> objectIds,
        DBInBindingList inBindings,
        String whereClause)
    {
        // Build the statement
        DBStatementSelect stmt = null;
        int retries = 0;
        PerformanceTimer pt = new PerformanceTimer(true);

        // The loop only leaves by returning or by an exception escaping the catch.
        while (true)
        {
            try
            {
                DBContext dbcon = CallState.getCallContext().getDBContext(indexer.getObjectStoreId());
                stmt = new DBStatementSelect(dbcon);

                // These three columns come first and in this order. res.getId(0) reads object_id,
                // and columns added by subclasses start at index 3.
                stmt.addToSelectList("object_id, index_failure_code, indexation_id");

                addToSelectList(stmt);

                stmt.setFromClause(stmt.getQualifiedDBObjectName(tableName));

                // set WHERE clause
                if (whereClause != null)
                {
                    stmt.setWhereClauseWithBindings(whereClause, inBindings);
                }

                // Rows at or below the last submitted Id are excluded, so a restarted query
                // resumes after it.
                if (lastObjectIdSubmitted != null)
                {
                    stmt.appendWhereClauseWithBinding(
                        "object_id > ?",
                        lastObjectIdSubmitted);
                }

                // set ORDER BY clause
                setOrderBy(stmt);

                // Execute and process the results
                if (logger.isDetailTraceEnabled())
                {
                    logger.traceDetail(indexJobLogInfo + "Executing DB statement: " + stmt.toString());
                }

                int nResults = 0;
                DBResult res = stmt.execute();
                while (res.nextRow())
                {
                    // nResults counts skipped rows too, so the return value is the number of rows
                    // read, not the number added. objectIds is a set, so Ids already added by a
                    // failed attempt are not duplicated on retry.
                    nResults++;

                    if (skipFetchObjectIdsResult(res))
                    {
                        continue;
                    }

                    objectIds.add(res.getId(0));
                }

                stmt.close();
                stmt = null;

                // Record metrics on the query
                long dur = (long) pt.getElapsedTime(true);
                indexer.pchRecordObjectQuery(dur);

                if (logger.isDetailTraceEnabled())
                {
                    logger.traceDetail(indexJobLogInfo + "Executing DB statement in " + dur + " ms");
                }

                return nResults;
            }
            catch (Throwable t)
            {
                // Errors while closing or tracing are swallowed, so the original error is the one
                // passed to handleTransactionError.
                try
                {
                    if (stmt != null)
                    {
                        stmt.close();
                    }

                    retries++;

                    if (logger.isDetailTraceEnabled())
                    {
                        StringWriter sw = new StringWriter();
                        PrintWriter p = null;

                        try
                        {
                            p = new PrintWriter(sw, true);
                            t.printStackTrace(p);
                            sw.flush();
                            sw.close();
                        }
                        catch (Throwable ie)
                        {
                            ie.printStackTrace();
                        }

                        logger.traceDetail(indexJobLogInfo +
                                           "Read objects to re-index: " +
                                           "retries=" + retries +
                                           "; error=" +
                                           sw.toString());
                    }
                }
                catch (Throwable e)
                {
                    // Nothing to do
                }

                indexer.handleTransactionError(t, retries, indexJobLogInfo + "Read objects to re-index failed. ObjectStore: '" + indexer.getObjectStoreName() + "'");
            }
        }
    }

    /**
     * Return true if the object should not be indexed when it is a resync job
     * or re-index job because it is marked with the skip flag.
     * @param objectId The object identifier.
     * @param indexingFailureCode The indexing failure code.
     * @return true if the object is marked as skipped.
     */
    protected boolean skipResult(
        Id objectId,
        Integer indexingFailureCode)
    {
        // If the object is marked as skipped, don't index it.
        if (indexingFailureCode != null &&
            ((indexingFailureCode.intValue() & 0x4000)) == 16384)
        {
            if (logger.isDetailTraceEnabled())
            {
                logger.traceDetail(indexJobLogInfo +
                                   "Not indexing object (" + objectId + ") marked as skipped");
            }
            // Only the 0x4000 (16384) bit matters. A code of 16385 is skipped, and a code of 1 is
            // not.
            return true;
        }
        return false;
    }

    /**
     * Get the ClassInfo for the query to fetch objects. By default the base class but it can be overridden by
     * sub-classes.
     * @param osc The object store cache.
     * @return The ClassInfo to use to fetch objects.
     */
    protected ClassInfo getClassInfo(ObjectStoreCache osc)
    {
        return osc.getClassInfo(baseClassId);
    }

    protected boolean deleteOldIndexes()
    {
        return (! indexer.getIsMigrationJob());
    }

    // Overridden by sub-classes that add indexes to delete.
    public void addIndexesToDelete(ArrayList<IndexJobIndexToReindex> indexesToDelete)
    {
    }
    
    public void setLastObjectIds(Id objectId)
    {
        lastObjectIdSubmitted = objectId;
        // Both Ids are set to the same value, so fetching and submitting resume after the given
        // object.
        lastObjectIdFetched = objectId;
    }
    
    protected void buildQueryData(boolean resync, Date resyncDate)
    {
        ClassInfo ci = getClassInfo(ObjectStoreCache.getObjectStoreCache(indexer.getObjectStoreId()));

        // The string holds the select list and FROM clause only. No SELECT keyword or WHERE clause
        // is added here.
        StringBuilder sb = new StringBuilder("Id");
        sb.append(", ");
        sb.append("IndexationId");
        // skip check if doc should be indexed during resync
        sb.append(", ");
        sb.append("CmIndexingFailureCode");

        if (resync)
        {
            sb.append(", ");
            sb.append("DateCreated");
            if (resyncDate != null)
            {
                sb.append(", ");
                sb.append("DateLastModified");
            }
        }

        // if contentElements prop is present or inherited then include it
        if (ci.getPropertyInfoNoError(Constants.Prop_ContentElements) != null ||
            ci.getSubClassProperty(Constants.Prop_ContentElements) != null)
        {
            sb.append(", ");
            sb.append("ContentElements");
            sb.append(", ");
            sb.append("StorageArea");
        }

        addPartitioningProp(indexer.getVerityPartitioningPropName(), sb, ci);
        addPartitioningProp(indexer.getTsDatePartitioningPropName(), sb, ci);
        addPartitioningProp(indexer.getTsStringPartitioningPropName(), sb, ci);

        sb.append(" FROM ");
        // Without subclasses, the query names the class itself and excludes its subclasses.
        if (baseClassWithSubClasses)
        {
            sb.append(baseClassName);
        }
        else
        {
            // index the baseclass only. Assume the user has specified 'class' WITH EXCLUDESUBCLASSES
            sb.append(className);
            sb.append(" WITH EXCLUDESUBCLASSES");
        }
        fetchEngineObjectsQuery = sb.toString();
    }

    private void addPartitioningProp(String propName, StringBuilder sb, ClassInfo ci)
    {
        // A property found only on a subclass is used only when subclasses are included in the
        // query.
        if (propName != null &&
            (ci.getPropertyInfoNoError(propName) != null ||
             (baseClassWithSubClasses && ci.getSubClassProperty(propName) != null)))
        {
            sb.append(", ");
            sb.append(propName);
        }
    }

    protected Set<Id> getEngineObjectIds()
    {
        // This is a live key view, so removals from eoMap show up in it.
        return eoMap.keySet();
    }
    
    /**
     * Insert all index requests for the fetched objects, retrying on errors.
     * @return The number of index requests submitted.
     */
    protected int insertIndexRequests()
    {
        // eoMap is null until a fetch method has run.
        if (eoMap == null)
        {
            return 0;
        }
        
        DBStatementList stmtList = null;
        LinkedHashMap<String, DBStatement> statements = new LinkedHashMap<String, DBStatement>();
        int retries = 0;
        int countSubmitted = 0;
        
        // On failure eoMap is left as it was, so the whole remaining batch is tried again. The
        // loop only leaves when eoMap is empty or when an exception escapes the catch.
        while (! eoMap.isEmpty())
        {
            try
            {
                // Execute the transaction
                if (retries > 0 && logger.isDetailTraceEnabled())
                {
                    logger.traceDetail(indexJobLogInfo + "Retries=" + retries);
                }
                int nSubmitted = submitRequests(stmtList, statements);
                countSubmitted += nSubmitted;
                // On success, reset the retry count
                retries = 0;
            }
            catch (Throwable e)
            {
                // On error, clean up and let the indexer handle it
                catchSubmitRequestsException(e, submitStmtList, statements, retries);
                submitStmtList = null;
                retries++;
            }
        }

        // Set the last object IDs submitted or fetched
        if (hasMoreResults || (! eoMap.isEmpty()))
        {
            // More may remain, so the next query resumes after the last fetched Id through the
            // "object_id > ?" condition. Otherwise both Ids are cleared, which lets isComplete
            // return true.
            lastObjectIdSubmitted = lastObjectIdFetched;
        }
        else
        {
            lastObjectIdFetched = null;
            lastObjectIdSubmitted = null;
        }

        return countSubmitted;
    }

    private int submitRequests(DBStatementList stmtList,
                               LinkedHashMap<String, DBStatement> statements) throws Exception
    {
        // Create DBStatements object and start the transaction
        Id objectStoreId = indexer.getObjectStoreId();
        ObjectStoreCache osc = ObjectStoreCache.getObjectStoreCache(objectStoreId);
        DBContext dbcon = indexer.beginBestTransaction(objectStoreId);
        stmtList = new DBStatementList(dbcon);
        submitStmtList = stmtList;

            // Get the proper CBRIndexer
        boolean textSearchEnabled = isTextSearchEnabled(objectStoreId);
        CBREngineIndexer cbrIndexer = CBRConfiguration.getCBREngineIndexer(osc, stmtList, false);
        boolean bPartitioningEnabled = false;

        // Check Verity partitioning, text search partitioning, or both for dual indexing.
        if (cbrIndexer instanceof VerityTextSearchIndexer)
        {
            bPartitioningEnabled = CBRIndexer.isPartitioningEnabled(osc);
        }
        else
            if (cbrIndexer instanceof CSEIndexRequester)
            {
                bPartitioningEnabled = CBRIndexer.isPartitioningEnabledForTextSearch(objectStoreId);
            }
            // dual index
            else
            {
                bPartitioningEnabled = CBRIndexer.isPartitioningEnabled(osc) || CBRIndexer.isPartitioningEnabledForTextSearch(objectStoreId);
            }

        ArrayList<Id> objectsSubmitted = new ArrayList<Id>(eoMap.size()); // list of objects submitted.
        Id objectIdSubmitted = null;

        // Create index requests for objects/indexes found
        int nRequests = 0;
        for (EngineObjectImpl eo : eoMap.values())
        {
            objectIdSubmitted = eo.getObjectId();
            if (logger.isDetailTraceEnabled())
            {
                logger.traceDetail(indexJobLogInfo + "Submitting object with Id:" + objectIdSubmitted +
                                   " for reindexing. ClassName: " + className);
            }

            if (bPartitioningEnabled)
            {
                // The flag is reset before each object, so the check after submitRequest sees only
                // what this object's request did.
                CBRIndexer.resetCreateCollectionFlag();
            }

            if (submitRequest(eo, osc, cbrIndexer, dbcon, textSearchEnabled, statements))
            {
                ++nRequests;
            }
            // The object is recorded even when submitRequest returned false, so objects that need
            // no request are dropped from eoMap and not retried.
            objectsSubmitted.add(objectIdSubmitted);
            // A new collection is being created; stop this batch here.
            if (bPartitioningEnabled && CBRIndexer.getCreateCollectionFlag())
            {
                break;
            }
        }

        completeSubmitRequests(nRequests, cbrIndexer, stmtList, statements);

        // Clear the map
        if (objectsSubmitted.size() == eoMap.size())
        {
            eoMap.clear();
        }
        else
        {
            // The break left some objects unsubmitted. They stay in eoMap, in order, for the next
            // transaction.
            eoMap.keySet().removeAll(objectsSubmitted);
        }
        return nRequests;
    }

    protected void completeSubmitRequests(int nRequests,
                                          CBREngineIndexer cbrIndexer,
                                          DBStatementList stmtList,
                                          LinkedHashMap<String, DBStatement> statements) throws Exception
    {
        if (nRequests > 0)
        {
            // Insert the requests into the IndexRequest table
            stmtList.execute();
            cbrIndexer.processSubmittedRequest();
            stmtList.close();
            stmtList = null;
            submitStmtList = null;
            if (statements != null)
            {
                executeBatchStatements(statements);
            }
        }
        else
        {
            stmtList.close();
            stmtList = null;
            submitStmtList = null;
        }
        // The commit runs even with no requests, so the transaction begun in submitRequests is
        // always ended here on success.
        indexer.commitBestTransaction();

        if ((nRequests > 0) && (logger.isModerateTraceEnabled()))
        {
            logger.traceModerate(indexJobLogInfo + "Inserted " + nRequests
                               + " IndexRequest rows.");
        }
}

    protected void catchSubmitRequestsException(Throwable e,
                                                DBStatementList stmtList,
                                                LinkedHashMap<String, DBStatement> statements,
                                                int retries)
    {
        try
        {
            if (stmtList != null)
            {
                stmtList.close();
            }

            if (statements != null)
            {
                closeBatchStatements(statements);
            }

            if (logger.isDetailTraceEnabled())
            {
                StringWriter sw = new StringWriter();
                PrintWriter p = null;
                try
                {
                    p = new PrintWriter(sw, true);
                    e.printStackTrace(p);
                    sw.flush();
                    sw.close();
                }
                catch (Throwable ie)
                {
                    ie.printStackTrace();
                }
                logger.traceDetail(indexJobLogInfo + "Retries=" + retries + "; error=" + sw.toString());
            }
        }
        catch (Throwable t)
        {
            ;
        }
        // The retry count is passed to the indexer, which handles the error for this attempt.
        indexer.handleTransactionError(e, retries, indexJobLogInfo
                                       + "Insert index requests attempt failed. ObjectStore: '"
                                       + indexer.getObjectStoreName() + "'");
    }

    private boolean submitRequest(EngineObjectImpl eo,
                               ObjectStoreCache osc,
                               CBREngineIndexer cbrIndexer,
                               DBContext dbcon,
                               boolean isTextSearchEnabled,
                               HashMap<String, DBStatement> statements)
    {
        Properties props = eo.getProperties();
        ClassInfo ci = osc.getClassInfo(eo.getClassName());
        boolean resyncCreate = isResyncCreate(eo.getObjectId());
        // Always false for migration jobs.
        boolean oldCollectionWillBeDeleted = deleteOldIndexes(); // If true, also remove IndexationId

        // If the object is not indexed, there is no index to delete, so optimize a bit
        Id origIndexationId = props.getIdValue("IndexationId");
        // An object with no indexation Id has no old index to delete.
        if (origIndexationId == null)
        {
            oldCollectionWillBeDeleted = false;
        }
        
        if (oldCollectionWillBeDeleted)
        {
            if (ci.isCBREnabled())
            {
                cbrIndexer.submitRequest(null, // Property clones for old object
                                         eo, // New object, event details
                                         osc,
                                         ci,
                                         0,
                                         indexer.getIndexJobId(),
                                         2);
            }
            else
            {
                // The indexation Id is dropped from the cached properties so the row update writes
                // null.
                props.removeFromCache("IndexationId");
            }
        }
        else 
        if (indexer.getIsMigrationJob())
        {
            // Must already have been indexed
            if (! (ci.isCBREnabled() && origIndexationId != null))
            {
                // Migration only re-submits objects that are CBR-enabled and already indexed.
                // Returning false means no request is counted and no row is updated.
                return false;
            }
            cbrIndexer.submitRequest(null, // Property clones for old object
                                     eo, // New object, event details
                                     osc,
                                     ci,
                                     0,
                                     indexer.getIndexJobId(),
                                     3);
        }
        else
        {
            // CBR not enabled
            if (! ci.isCBREnabled())
            {
                // Do not try to index or delete
                if (resyncCreate)
                {
                    // A just-created object with CBR disabled has nothing to delete and nothing to
                    // index.
                    return false;
                }
                cbrIndexer.submitRequest(eo,    // Old object
                                         eo, // Event details, existing object
                                         osc,
                                         ci,
                                         2,
                                         indexer.getIndexJobId(),
                                         1);
            }

            // Otherwise, index. Do not delete old collection -- resync
            else
            {
                if (resyncCreate)
                {
                    cbrIndexer.submitRequest(eo,    // Old object
                                             eo, // Event details, existing object
                                             osc,
                                             ci,
                                             0,  // opCode
                                             indexer.getIndexJobId(),
                                             1);
                }
                else
                {
                    cbrIndexer.submitRequest(eo,    // Old object
                                             eo, // Event details, existing object
                                             osc,
                                             ci,
                                             1,  // opCode
                                             indexer.getIndexJobId(),
                                             1);
                }
            }

            if (! ci.isCBREnabled())
            {
                props.removeFromCache("IndexationId");
            }
        }

        // Get the new indexation Id
        Id newIndexationId = null;
        // After removeFromCache the property is absent, newIndexationId stays null and the column
        // is set to null.
        if (props.isPropertyPresent("IndexationId"))
        {
            newIndexationId = props.getIdValue("IndexationId");
        }
        
        // Dual indexing
        if (indexer.getIsDualIndexing() &&
            (! (cbrIndexer instanceof CBRDualIndexer)) &&
            (! indexer.getIsMigrationJob()) &&
            origIndexationId != null &&
            newIndexationId != null)
        {
            IndexPairsCache ipc = IndexPairsCache.getCacheForObjectStore(indexer.getObjectStoreId());
            IndexPairsCache.Entry origEntry = ipc.getEntry(origIndexationId);
            if (origEntry != null)
            {
                Id dualId = null;
                if (cbrIndexer instanceof CSEIndexRequester)
                {
                    dualId = ipc.getDualId(origEntry.mVerityId, newIndexationId);
                }
                else
                {
                    dualId = ipc.getDualId(newIndexationId, origEntry.mCascadeId);
                }
                newIndexationId = dualId;
            }
        }
        
        // Update the object
        updateEOIndexationId(eo, origIndexationId, newIndexationId, ci, dbcon, isTextSearchEnabled, statements);
        return true;
    }

    /**
     * Add a batched update of the object's indexation Id.
     * @param eo The Engine Object
     */
    private void updateEOIndexationId(
        EngineObjectImpl eo,
        Id origIndexationId,
        Id newIndexationId,
        ClassInfo ci,
        DBContext dbcon,
        boolean isTextSearchEnabled,
        HashMap<String, DBStatement> statements)
    {
        if (origIndexationId != newIndexationId)
        {
            DBStatement stmt;
            Integer failureCode = eo.getProperties().getInteger32Value("CmIndexingFailureCode");
            // The failure code is cleared only when text search is disabled, a failure code is
            // present and the object is a Document, Folder, Annotation or CustomObject.
            boolean isForVerity = !isTextSearchEnabled && failureCode != null && (eo instanceof Document || eo instanceof Folder || eo instanceof Annotation || eo instanceof CustomObject);            
            // The SQL text depends on the table and on these three flags, so rows of the same
            // shape share one batched statement. For table T with a new Id, no original Id and no
            // Verity clearing, the key is "Tfalsetruefalse".
            String key = String.format("%s%s%s%s", ci.getTableName(),newIndexationId == null,origIndexationId == null,isForVerity);
            stmt = statements.get(key);          
            if (stmt == null)
            {
                stmt = new DBStatement(dbcon);
                statements.put(key, stmt);
                StringBuilder sb = new StringBuilder("update ");
                sb.append(stmt.getQualifiedTableName(ci));

                if (newIndexationId == null)
                {
                    sb.append(" set indexation_id = null");
                }
                else
                {
                    sb.append(" set indexation_id = ?");
                }
                
                if (isForVerity)
                {
                    sb.append(", index_failure_code = null where object_id = ? and indexation_id ");
                }
                else
                {
                    sb.append(" where object_id = ? and indexation_id ");
                }
                // The original indexation_id is part of the WHERE clause, so the row is only
                // updated if its value has not changed since the object was fetched.
                if (origIndexationId == null)
                {
                    sb.append("is null");
                }
                else
                {
                    sb.append("= ?");
                }
                stmt.addSQL(sb.toString());
            }
            // Bindings must follow the placeholder order: the new indexation_id, then object_id,
            // then the original indexation_id. The first and last are only bound when the SQL has
            // a "?" for them.
            if (newIndexationId != null)
            {
                stmt.addInBinding(newIndexationId);
            }
            stmt.addInBinding(eo.getObjectId());
            
            if (origIndexationId != null)
            {
                stmt.addInBinding(origIndexationId);
            }
            stmt.addBatch();
        }
    }

    private void executeBatchStatements(HashMap<String, DBStatement> statements)
    {
        if (statements == null || statements.isEmpty())
        {
            return;
        }
        Collection<DBStatement> stmts = statements.values();
        for(Iterator<DBStatement> iter = stmts.iterator(); iter.hasNext(); )
        {
            DBStatement stmt = iter.next();
            stmt.executeBatch();
        }
        // The map is cleared after closing, so the next batch creates its statements afresh.
        closeBatchStatements(statements);
    }

    private void closeBatchStatements(HashMap<String, DBStatement> statements)
    {
        if (statements == null || statements.isEmpty())
        {
            return;
        }
        Collection<DBStatement> stmts = statements.values();
        for(Iterator<DBStatement> iter = stmts.iterator(); iter.hasNext(); )
        {
            DBStatement stmt = iter.next();
            try
            {
                stmt.close();
            }
            catch (Throwable t)
            {
            }
        }
        // Clearing here means a later close or execute call on the same map does nothing.
        statements.clear();
    }
    
    public String getTableName()
    {
        return tableName;
    }

    /**
     * Read the serialization header and delegate to the read method of the serialized sub-class.
     * @param indexer The current CBRIndexer.
     * @param tis The input stream.
     * @return The deserialized object, or null if the class is not known.
     * @throws IOException
     * @throws ClassNotFoundException
     */
    public static IndexJobBaseClassInfo read(CBRIndexer indexer, BinaryInputStream tis) throws IOException,
    ClassNotFoundException
    {
        // The header must be consumed here, before the subclass read method continues from the
        // same stream.
        short serializationP8Version = tis.readShort();
        short serializationVersion = tis.readShort();

        //find out what we are deserializing and delegate to it.
        String classSimpleName = (String)tis.readObject();
        if (logger.isDetailTraceEnabled())
        {
            logger.traceDetail("CBRIndexer.deserializeIndexJobBlob deserializing one " + classSimpleName + ". "
                               + "serializationP8Version=" + serializationP8Version
                               + ", serializationVersion=" + serializationVersion);
        }

        // Dispatch uses the simple class name written by write, so renaming a subclass makes older
        // streams unreadable. An unknown name returns null.
        if (classSimpleName.equals(IndexJobIndexToReindex.class.getSimpleName()))
        {
            return IndexJobIndexToReindex.read(indexer, tis);
        }
        if (classSimpleName.equals(IndexJobIndexToResync.class.getSimpleName()))
        {
            return IndexJobIndexToResync.read(indexer, tis);
        }
        if (classSimpleName.equals(IndexJobClassToReindex.class.getSimpleName()))
        {
            return IndexJobClassToReindex.read(indexer, tis);
        }
        if (classSimpleName.equals(IndexJobSingleItemToIndex.class.getSimpleName()))
        {
            return IndexJobSingleItemToIndex.read(indexer, tis);
        }
        return null;
    }

    /**
     * Write the serialization header and the fields specific to this object; invoked by the sub-class write methods.
     * @param tos the stream.
     * @throws IOException
     */
    public void write(BinaryOutputStream tos)
    throws IOException
    {
        // These two shorts are read back by the static read as serializationP8Version and
        // serializationVersion. The field order below must match the protected read method.
        tos.writeShort(15);
        tos.writeShort(3);
        tos.writeObject(getClass().getSimpleName());
        tos.writeBoolean(hasMoreResults);
        tos.putId(lastObjectIdSubmitted);
        tos.writeBoolean(baseClassWithSubClasses);
        tos.putId(baseClassId);
    }

    protected void read(BinaryInputStream tis) throws IOException, ClassNotFoundException
    {
        hasMoreResults = tis.readBoolean();
        // Both Ids are restored to the same value, so after reading, the next fetch and the next
        // submit resume from the same point.
        lastObjectIdFetched = lastObjectIdSubmitted = tis.getId();
        baseClassWithSubClasses = tis.readBoolean();
        baseClassId = tis.getId();
    }
}
