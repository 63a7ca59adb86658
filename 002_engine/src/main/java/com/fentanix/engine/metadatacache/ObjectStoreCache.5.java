package com.fentanix.engine.metadatacache;
import com.fentanix.api.constants.DatabaseType;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.apiimpl.util.CaseInsensitiveMap;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.context.ExecutionValues;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatementSelect;
import com.fentanix.engine.schema.MetadataRoot;
import com.fentanix.engine.upgrade.UpgraderRegistry;
import com.fentanix.engine.util.Logger;
import com.fentanix.pch.AveragingMeter;
import com.fentanix.pch.Container;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Metadata cache for one object store. Caches that finish loading are shared through the static
 * objectStores map keyed by store id, or held for a single call in ExecutionValues.
 */
public class ObjectStoreCache extends MetadataCacheBase
{
    private static final Logger logger = Logger.getLogger(ObjectStoreCache.class, SubSystem.MetaDataCache);

    /**
     * Process-wide flag. Once the first failed load has been dumped, later failures skip the dump.
     */
    private static boolean cacheDumped = false;
    protected ArrayList       classInfoArray       = new ArrayList();    // keeps reference to all ClassInfo's

    /**
     * Alias epoch used whenever DDState.external_md_epoch is null.
     */
    private static Id initialExternalAliasEpoch = new Id("9bb58d5e-1b18-46ba-ac28-9cfda8db5188");

    private Id objectStoreId = null;
    /**
     * Keeps this value unless buildNewObjectStoreCache assigns the store's name.
     */
    private String objectStoreName = "*Static*";
    /**
     * Holds at most 2 root classes, and numRootClasses counts the filled slots.
     */
    protected ClassInfo[] rootClassInfo = new ClassInfo[2];
    protected int numRootClasses = 0;

    private boolean isCaseSensitive = false;
    private boolean requireEarlyMDCacheLoad = false;

    private String schemaRevisionDB = null;

    /**
     * The lookup maps from here down are used while loading and set to null once the cache is
     * stored.
     */
    private HashMap symbolicNameById = new HashMap();

    private transient CaseInsensitiveMap idBySymbolicName = new CaseInsensitiveMap();     
    private HashMap idToAliasId = new HashMap();

    private HashSet badConstantSet = new HashSet();
    private HashSet badPropsSet = new HashSet();

    private HashMap idToDisplayNames = new HashMap();
    private HashMap idToDescText = new HashMap();

    /**
     * Checked after a load whose epochs matched. When true, the cache is rejected with
     * METADATA_OS_CACHE_LOAD_ERROR.
     */
    private boolean cacheLoadError = false;

    private int asyncUpgradeState = 0;
    private Id externalAliasEpochId = null;

    /**
     * Global caches keyed by object store id. Per-call caches are kept in ExecutionValues instead.
     */
    private static ConcurrentHashMap<Id, ObjectStoreCache> objectStores = new ConcurrentHashMap<Id, ObjectStoreCache>();

    /* MDR schema objects */
    private static MetadataRoot mdr = null;
    private static String schemaRevision;

    private DatabaseType dbType = null;

    /**
     * Reads the full metadata of one object store into a new cache and stores it either globally
     * or for the current call. It needs a call context with database access to the store. It
     * throws METADATA_NO_DDSTATE when DDState has no row and METADATA_OS_CACHE_LOAD_ERROR when the
     * load recorded errors.
     */
    private static ObjectStoreCache buildNewObjectStoreCache(Id objectStoreId)
    {
        ObjectStoreCache osc = null;

        // Each pass loads the whole cache, and the result is kept only if the DDState epoch id
        // read before the load equals the one read after it. Otherwise the pass is thrown away and
        // repeated. There is no retry cap, so the loop ends only at the break below or when an
        // exception is thrown.
        for (;;)
        {
            // The DB context is fetched again from the current call context on every pass.
            DBContext dbContext = CallState.getCallContext().getDBContext(objectStoreId);

            long t0 = System.currentTimeMillis();
            DBStatementSelect stmt = new DBStatementSelect(dbContext);
    
            Id startMetadataEpochId;

            String schemaRevisionDB = null;

            try
            {
                stmt.addToSelectList("id");
                stmt.addToSelectList("schema_revision_string");
    
                stmt.setFromClause(stmt.getQualifiedDBObjectName("DDState"));          
    
                DBResult res = stmt.execute();
                // An empty DDState fails the load with METADATA_NO_DDSTATE instead of triggering a
                // retry.
                if (!res.nextRow())
                {
                    throw new EngineRuntimeException(ExceptionCode.METADATA_NO_DDSTATE);
                }
    
                // This is the epoch at the start of the load. It is compared with
                // finishMetadataEpochId after every table has been read, to detect changes made
                // during the load.
                startMetadataEpochId = res.getId(0);
                schemaRevisionDB = res.getString(1);
            }
            finally
            {
                stmt.close();
            }

            long t1 = System.currentTimeMillis();

            // This is called on every pass, so a retry starts again from the static metadata in
            // mdr rather than from the discarded pass's cache.
            osc = buildNewStaticObjectStoreCache(mdr, true);
            // The returned string becomes the store name used in the trace output, on the cache,
            // and as the key for every counter lookup below. It compares the static schemaRevision
            // with the revision just read from DDState.
            String objectStoreName = compareSchemaRevision(objectStoreId, schemaRevision, schemaRevisionDB);

            if (logger.isDetailTraceEnabled())
                logger.traceDetail("============ Loading object store: " + objectStoreName);

            osc.objectStoreName = objectStoreName;
            osc.objectStoreId = objectStoreId;
            osc.schemaRevisionDB = schemaRevisionDB;
            osc.loadMasterKey(dbContext);
            osc.dbType = dbContext.getDBType();

            // Set when the store's schema revision is in the upgrader's post-load phase.
            if (UpgraderRegistry.isPostLoadPhase(schemaRevisionDB))
            {
                osc.requireEarlyMDCacheLoad = true;
            }
    
            long t2 = System.currentTimeMillis();
    
            // Static definitions are remodeled before any per-store alias, CVL, add-on,
            // localized-string, class or property rows are read.
            osc.remodelStaticData();
        
            long t3 = System.currentTimeMillis();

            osc.loadDBAliases(dbContext);

            osc.loadDBCvlInfo(dbContext);
    
            osc.loadDBAddOnRecords(dbContext);

            // A row matches 'a' = 'A' only when the database compares case-insensitively.
            DBResult res = null;
            try
            {
                stmt.addToSelectList("1");
                stmt.setFromClause(stmt.getQualifiedDBObjectName("DDState"));
                stmt.appendWhere("'a' = 'A'"); 
                res = stmt.execute();

                // The first query already required DDState to have at least one row. An empty
                // result here therefore means the comparison was false, so the database compares
                // case-sensitively.
                if (res.nextRow())
                {
                    osc.isCaseSensitive = false;
                }
                else
                {
                    osc.isCaseSensitive = true;
                }
            }
            finally
            {
                if (stmt != null)
                    stmt.close();
            }
    
            long t4 = System.currentTimeMillis();
    
            osc.loadDBLocalizedStrings(dbContext);
    
            long t5 = System.currentTimeMillis();
    
            osc.loadDBClassAndPropertyInfo(dbContext);
    
            long t6 = System.currentTimeMillis();
    
            osc.setPersistersAndRetrievers();
    
            // Cross-reference all the super and subclasses, and link all property descriptions to their
            // corresponding property info and update base property descriptions.
    
            osc.crossReferenceClasses(osc.classInfoArray, false, dbContext);
    
            // Only the first numRootClasses entries of rootClassInfo are used, and the array holds
            // at most 2. Each root is walked in turn with a null parent and depth 0, then marked
            // complete and given translatable info.
            for (int i = 0; i < osc.numRootClasses; i++)
            {
                osc.propagateInheritance(osc.rootClassInfo[i], null, 0, null, dbContext);
                osc.setClassesComplete(osc.rootClassInfo[i], true);
                osc.addTranslatableInfo(osc.rootClassInfo[i], null);
            }

            // This runs only after every root has been processed.
            osc.checkForOrphans();
    
            Id finishMetadataEpochId;
            int finishAsyncUpgradeState;
            Id finishExternalAliasEpochId;

            // This is the second DDState read, taken only after all metadata tables, inheritance
            // and orphan checks are done. One round trip returns the closing epoch, the upgrade
            // state, the alias epoch and the database clock.
            try
            {
                stmt.addToSelectList("id");            
                stmt.addToSelectList("async_upgrade_state");
                stmt.addToSelectList("external_md_epoch");
                stmt.addToSelectList(dbContext.getCurrentUTCDateFunction());          
    
                stmt.setFromClause(stmt.getQualifiedDBObjectName("DDState"));          
    
                res = stmt.execute();
                if (!res.nextRow())
                {
                    throw new EngineRuntimeException(ExceptionCode.METADATA_NO_DDSTATE);
                }
    
                finishMetadataEpochId = res.getId(0);
    
                // A null async_upgrade_state column is read as 7.
                if (res.isNull(1))            
                    finishAsyncUpgradeState = 7;
                else
                    finishAsyncUpgradeState = res.getInt(1);

                // Set the current time skew because we now know the DB time.
                osc.updateTimeSkew(res.getDate(3));
                
                // A null external_md_epoch column is replaced by the fixed
                // initialExternalAliasEpoch, so a null column still yields a definite alias epoch.
                if (res.isNull(2))
                    finishExternalAliasEpochId = initialExternalAliasEpoch;
                else
                    finishExternalAliasEpochId = res.getId(2);
            }
            finally
            {
                stmt.close();
            }
    
            long t7 = System.currentTimeMillis();
    
            if (logger.isTimerTraceEnabled())
            {
                // The t1 to t2 interval also includes the schema revision comparison, the master
                // key load and the DB type lookup, not only the static copy.
                logger.traceTimer(objectStoreName + ": Static metadata copy      = ", t1, t2);
                logger.traceTimer(objectStoreName + ": Remodel static metadata   = ", t2, t3);
                // The t3 to t4 interval also covers the add-on records and the case-sensitivity
                // probe, not only aliases and CVLs.
                logger.traceTimer(objectStoreName + ": Read alias and CVL        = ", t3, t4);
                logger.traceTimer(objectStoreName + ": Read display names        = ", t4, t5);
                logger.traceTimer(objectStoreName + ": Read class and properties = ", t5, t6);
                logger.traceTimer(objectStoreName + ": Read epoch ID             = ", t1-t0, t7-t6);
                logger.traceTimer(objectStoreName + ": Total                     = ", t0, t7);
            }
    
            // Matching epochs mean DDState recorded no metadata change while this pass read the
            // tables, so everything loaded belongs to one snapshot. A mismatch falls through to
            // the warning, and the next pass builds a new cache object from scratch.
            if (startMetadataEpochId.equals(finishMetadataEpochId))
            {
                // A load that flagged errors is rejected even though its epochs matched. It is
                // never published and no retry is attempted.
                if (osc.cacheLoadError)
                {
                    EngineRuntimeException e = new EngineRuntimeException(
                        ExceptionCode.METADATA_OS_CACHE_LOAD_ERROR,
                        osc.objectStoreName);
    
                    // cacheDumped is static, so only the first failed load in the process writes
                    // the full XML dump. Later failures only throw.
                    if (!cacheDumped)
                    {
                        cacheDumped = true;
                        StringBuffer sb = osc.dumpCacheXML(true); // dump all, not just modified
                        logger.error(sb.toString(), e);
                    }
    
                    throw e;
                }
    
                if (logger.isDetailTraceEnabled())
                {
                    StringBuffer sb = osc.dumpCacheXML(true); // dump all, not just modified
                    logger.traceDetail(sb.toString());
                }
                else if (logger.isModerateTraceEnabled())
                {
                    // Just dump whats modified from the built-in definitions.
                    StringBuffer sb = osc.dumpCacheXML(false); 
                    logger.traceModerate(sb.toString());
                }
    
                // Epoch, upgrade state and alias epoch are copied onto the cache only after the
                // epoch check passes. They therefore describe the snapshot actually loaded, and
                // values from a discarded pass are never kept.
                osc.epochId = finishMetadataEpochId;
                osc.asyncUpgradeState = finishAsyncUpgradeState;
                osc.externalAliasEpochId = finishExternalAliasEpochId;

                ExecutionValues ev = CallState.getCallContext().getExecutionValues();
                // The cache goes into the shared objectStores map only when this call holds no
                // per-call cache for the store and is not inside a user-initiated transaction. In
                // every other case it is stored in the call's ExecutionValues, replacing any
                // per-call cache already there, and other callers keep using the global one.
                if (ev.getObjectStoreCache(objectStoreId) == null && !CallState.getCallContext().isInUserInitiatedTrans())
                {
                    if (logger.isDetailTraceEnabled())
                        logger.traceDetail("buildNewObjectStoreCache: Setting global cache osc (" +  osc + ")...");
                    // ConcurrentHashMap.put overwrites any cache another thread published for the
                    // same id in the meantime, so the last load to finish wins.
                    objectStores.put(objectStoreId, osc);
                }
                else
                {
                    if (logger.isDetailTraceEnabled())
                    {
                        ObjectStoreCache replacedOsc = ev.getObjectStoreCache(objectStoreId);
                        if (replacedOsc != null)
                        {
                            logger.traceDetail("buildNewObjectStoreCache: Replacing transient osc (" + 
                                               replacedOsc + ") with new osc (" +  osc + 
                                               "), isInUserTransaction=" +
                                               CallState.getCallContext().isInUserInitiatedTrans());
                        }
                        else                    
                        {
                            logger.traceDetail("buildNewObjectStoreCache: Setting transient cache osc (" +  osc + 
                                               "), isInUserTransaction=" +
                                               CallState.getCallContext().isInUserInitiatedTrans());
                        }
                    }

                    ev.putObjectStoreCache(objectStoreId, osc);
                }
                // Set some unused data structures to null make them eligible for GC.
                osc.idBySymbolicName = null; 
                osc.symbolicNameById = null;
                osc.idToAliasId = null;
                osc.badConstantSet = null;
                osc.badPropsSet = null;
                osc.idToDisplayNames = null;
                osc.idToDescText = null;
                // These counter lookups run once per successful load and are keyed by
                // osc.objectStoreName. A cache rebuilt later for the same store repeats them with
                // the same keys. Group, container and counter names are literal strings and must
                // match exactly wherever they are looked up again.
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Annotation", "Loads");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Annotation", "Creates");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Annotation", "Updates");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Annotation", "Deletes");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "ClassDefinition", "Loads");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "ClassDefinition", "Creates");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "ClassDefinition", "Updates");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "ClassDefinition", "Deletes");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "ContentElement", "Loads");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "ContentElement", "Inserts");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "ContentElement", "Updates");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "ContentElement", "Deletes");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "ContentElement", "Moves");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Document", "Loads");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Document", "Creates");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Document", "Updates");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Document", "Deletes");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Folder", "Loads");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Folder", "Creates");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Folder", "Updates");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Folder", "Deletes");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "RCR", "Loads");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "RCR", "Creates");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "RCR", "Updates");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "RCR", "Deletes");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Ad Hoc Query", "Queries");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Ad Hoc Query", "Query Continuations");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Ad Hoc Query", "Query Result Rows");
                PCH.lookupMeterByObjectStore(osc.objectStoreName, "Ad Hoc Query",  "Queries In Progress");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Ad Hoc Query", "CBR Queries");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Ad Hoc Query", "CBR Queries Database First"); 
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Changes", "Changes Succeeded");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Changes", "Changes Failed");
                PCH.lookupMeterByObjectStore(osc.objectStoreName, "Changes", "Changes In Progress");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "CustomObject", "Loads");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "CustomObject", "Creates");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "CustomObject", "Updates");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "CustomObject", "Deletes");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "PropertyTemplate", "Loads");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "PropertyTemplate", "Creates");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "PropertyTemplate", "Updates");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "PropertyTemplate", "Deletes");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Repository Objects", "Objects Created");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Repository Objects", "Objects Deleted");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Repository Objects", "Objects Loaded");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Repository Objects", "Objects Updated");       
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Security Descriptor Cache", "Cache Attempt Count");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Security Descriptor Cache", "Cache Hit Count");   
                PCH.lookupMeterByObjectStore(osc.objectStoreName, "Security Descriptor Cache", "Cache Entries");    
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Security Proxy Cache", "Cache Attempt Count");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Security Proxy Cache", "Cache Hit Count");   
                PCH.lookupMeterByObjectStore(osc.objectStoreName, "Security Proxy Cache", "Cache Entries");    
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Marking Set Cache", "Cache Attempt Count");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Marking Set Cache", "Cache Hit Count");   
                PCH.lookupMeterByObjectStore(osc.objectStoreName, "Marking Set Cache", "Cache Entries");    
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Folder Cache", "Cache Attempt Count");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Folder Cache", "Cache Hit Count");   
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Folder Cache", "Cache Miss Count");   
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Folder Cache", "Cache Flush Count");   
                PCH.lookupMeterByObjectStore(osc.objectStoreName, "Folder Cache", "Cache Entries");            
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Queue Items", "Items Process-Succeeded");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Queue Items", "Items Inserted");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Queue Items", "Items Process-Failed");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Queue Items", "Items Poison");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Publish Requests", "Items Process-Succeeded");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Publish Requests", "Items Inserted");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Publish Requests", "Items Process-Failed");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Publish Requests", "Items Poison");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Others", "Enumerations");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Others", "Enumeration Continuations");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Others", "Synchronous Events Fired");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Others", "Asynchronous Events Fired");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Others", "Document Classifications Requested");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Roll Forward Dispatcher", "Batch Update and Selection");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Roll Forward Dispatcher", "Batch Update and Selection Row");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Roll Forward Dispatcher", "Batch Update Failures");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Roll Forward Dispatcher", "Batch Selection Failures");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Roll Forward Dispatcher", "Expired Batch Updates");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Roll Forward Dispatcher", "Expired Batch Update Rows");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Roll Forward Dispatcher", "Expired Batch Update Failures"); 
                PCH.lookupMeterByObjectStore(osc.objectStoreName, "Roll Forward Dispatcher", "Pending Batches");
                PCH.lookupMeterByObjectStore(osc.objectStoreName, "Roll Forward Dispatcher", "Resolution Pending Batches");       
                PCH.lookupMeterByObjectStore(osc.objectStoreName, "Roll Forward Dispatcher", "Active Worker Threads");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Roll Forward Dispatcher", "Batches Added To Queue");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Roll Forward Dispatcher", "Batches Resolved");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Roll Forward Dispatcher", "Requests Added To Queue");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Roll Forward Dispatcher", "Requests Resolved");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Roll Forward Dispatcher", "Requests Re-queued for Retry");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Roll Forward Dispatcher", "Requests For Deleted Area Purged");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Roll Forward Dispatcher", "Worker Thread Startup");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Roll Forward Dispatcher", "Worker Thread Completion");
                PCH.lookupMeterByObjectStore(osc.objectStoreName, "Roll Forward Dispatcher", "Expired Queue Current Items");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Roll Forward Dispatcher", "Expired Queue Items Added");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Roll Forward Dispatcher", "Expired Queue Items Processed");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Roll Forward Dispatcher", "Expired Queue Items Pruned");
                PCH.lookupMeterByObjectStore(osc.objectStoreName, "Roll Forward Dispatcher", "Expired Queue Dispatcher");
                // Only this averaging meter passes PCH.shortAveragingMeterDefaultInterval. Every
                // other averaging meter below passes 0L.
                PCH.lookupAveragingMeterByObjectStore(osc.objectStoreName,
                                                      "CBR",  
                                                      "Indexing Batch",  
                                                      "Dispatch Wait Time Avg ms",
                                                      AveragingMeter.MeterType.SMA,
                                                      PCH.shortAveragingMeterDefaultInterval);
                PCH.lookupAveragingMeterByObjectStore(osc.objectStoreName,
                                                      "CBR",  
                                                      "Indexing Batch",  
                                                      "Dispatch Duration Avg ms",
                                                      AveragingMeter.MeterType.SMA,
                                                      0L);
                PCH.lookupAveragingMeterByObjectStore(osc.objectStoreName,
                                                      "CBR",  
                                                      "Indexing Batch",  
                                                      "Lease Update Duration Avg ms",
                                                      AveragingMeter.MeterType.SMA,
                                                      0L);
                PCH.lookupAveragingMeterByObjectStore(osc.objectStoreName,
                                                      "CBR",  
                                                      "Indexing Batch",  
                                                      "Clear or Update Duration Avg ms",
                                                      AveragingMeter.MeterType.SMA,
                                                      0L);            
                PCH.lookupAveragingMeterByObjectStore(osc.objectStoreName,
                                                      "CBR",  
                                                      "Indexing Batch",  
                                                      "Batch Size Avg",
                                                      AveragingMeter.MeterType.SMA,
                                                      0L);
                PCH.lookupAveragingMeterByObjectStore(osc.objectStoreName,
                                                      "CBR",  
                                                      "Indexing Batch",  
                                                      "Batch Duration Avg ms",
                                                      AveragingMeter.MeterType.SMA,
                                                      0L);                     
                PCH.lookupAveragingMeterByObjectStore(osc.objectStoreName,
                                                      "CBR",  
                                                      "Indexing Batch",  
                                                      "Dispatch Checks Avg",
                                                      AveragingMeter.MeterType.SMA,
                                                      0L);       
                PCH.lookupAveragingMeterByObjectStore(osc.objectStoreName,
                                                      "CBR",  
                                                      "Indexing Batch",  
                                                      "Active Indexing Workers Avg",
                                                      AveragingMeter.MeterType.SMA,
                                                      0L);           
                // Per-minute meters use MeterType.ROP, while the duration, size and count averages
                // use SMA.
                PCH.lookupAveragingMeterByObjectStore(osc.objectStoreName,
                                                      "CBR",  
                                                      "Indexing Batch",  
                                                      "K-Bytes Per-Minute Avg",
                                                      AveragingMeter.MeterType.ROP,
                                                      0L);    
                PCH.lookupAveragingMeterByObjectStore(osc.objectStoreName,
                                                      "CBR",  
                                                      "Indexing Batch",  
                                                      "Actual Creates Avg",
                                                      AveragingMeter.MeterType.SMA,
                                                      0L);
                PCH.lookupAveragingMeterByObjectStore(osc.objectStoreName,
                                                      "CBR",  
                                                      "Indexing Batch",  
                                                      "Actual Deletes Avg",
                                                      AveragingMeter.MeterType.SMA,
                                                      0L); 
                PCH.lookupAveragingMeterByObjectStore(osc.objectStoreName,
                                                      "CBR",  
                                                      "Indexing Batch",  
                                                      "Actual Updates Avg",
                                                      AveragingMeter.MeterType.SMA,
                                                      0L);
                PCH.lookupAveragingMeterByObjectStore(osc.objectStoreName,
                                                      "CBR",  
                                                      "Indexing Batch",  
                                                      "Index Completion Time Avg Sec",
                                                      AveragingMeter.MeterType.SMA,
                                                      0L);                   
                
                // Text Extraction Additions
                PCH.lookupAveragingMeterByObjectStore(osc.objectStoreName,
                                                      "CBR",  
                                                      "Indexing Batch",  
                                                      "Object Retrieval Duration Avg ms",
                                                      AveragingMeter.MeterType.SMA,
                                                      0L);
                PCH.lookupAveragingMeterByObjectStore(osc.objectStoreName,
                                                      "CBR",  
                                                      "Indexing Batch",  
                                                      "Indexing Duration Avg ms",
                                                      AveragingMeter.MeterType.SMA,
                                                      0L);
                PCH.lookupAveragingMeterByObjectStore(osc.objectStoreName,
                                                      "CBR",  
                                                      "Indexing Batch",  
                                                      "Indexing Wait Duration Avg ms",
                                                      AveragingMeter.MeterType.SMA,
                                                      0L);
                PCH.lookupAveragingMeterByObjectStore(osc.objectStoreName,
                                                      "CBR",  
                                                      "Indexing Batch",  
                                                      "Text Extraction Duration Avg ms",
                                                      AveragingMeter.MeterType.SMA,
                                                      0L);
                PCH.lookupAveragingMeterByObjectStore(osc.objectStoreName,
                                                      "CBR",  
                                                      "Indexing Batch",  
                                                      "Total Text File Open Duration Avg ms",
                                                      AveragingMeter.MeterType.SMA,
                                                      0L);
                PCH.lookupAveragingMeterByObjectStore(osc.objectStoreName,
                                                      "CBR",  
                                                      "Indexing Batch",  
                                                      "Text Index Counter Update Avg ms",
                                                      AveragingMeter.MeterType.SMA,
                                                      0L);
                PCH.lookupAveragingMeterByObjectStore(osc.objectStoreName,
                                                      "CBR",  
                                                      "Indexing Batch",  
                                                      "Content Storage Retrieval Avg ms",
                                                      AveragingMeter.MeterType.SMA,
                                                      0L);
                PCH.lookupAveragingMeterByObjectStore(osc.objectStoreName,
                                                      "CBR",  
                                                      "Indexing Batch",  
                                                      "File Recognition Duration Avg  ms",
                                                      AveragingMeter.MeterType.SMA,
                                                      0L);
                PCH.lookupAveragingMeterByObjectStore(osc.objectStoreName,
                                                      "CBR",  
                                                      "Indexing Batch",  
                                                      "Object Indexing Failures Avg",
                                                      AveragingMeter.MeterType.SMA,
                                                      0L);
                PCH.lookupAveragingMeterByObjectStore(osc.objectStoreName,
                                                      "CBR",  
                                                      "Indexing Batch",  
                                                      "Duplicate Count Avg",
                                                      AveragingMeter.MeterType.SMA,
                                                      0L);
                PCH.lookupAveragingMeterByObjectStore(osc.objectStoreName,
                                                      "CBR",  
                                                      "Indexing Batch",  
                                                      "Duplicate Duration Avg ms",
                                                      AveragingMeter.MeterType.SMA,
                                                      0L);
                PCH.lookupAveragingMeterByObjectStore(osc.objectStoreName,
                                                      "CBR",  
                                                      "Indexing Batch",  
                                                      "Move Duration Avg",
                                                      AveragingMeter.MeterType.SMA,
                                                      0L);         
                PCH.lookupAveragingMeterByObjectStore(osc.objectStoreName,
                                                      "CBR",  
                                                      "Indexing Batch",  
                                                      "Index Server Selection Duration Avg ms",
                                                      AveragingMeter.MeterType.SMA,
                                                      0L);  
                PCH.lookupAveragingMeterByObjectStore(osc.objectStoreName,
                                                          "CBR",  
                                                          "Indexing Batch",  
                                                          "CSS Batch-Prep Duration Avg ms",
                                                          AveragingMeter.MeterType.SMA,
                                                          0L);            
                PCH.lookupAveragingMeterByObjectStore(osc.objectStoreName,
                                                          "CBR",  
                                                          "Indexing Batch",  
                                                          "CSS Upload Text Duration Avg ms",
                                                          AveragingMeter.MeterType.SMA,
                                                          0L);      
                PCH.lookupAveragingMeterByObjectStore(osc.objectStoreName,
                                                      "CBR",  
                                                      "Index Job",  
                                                      "Job Execution Duration Avg ms",
                                                      AveragingMeter.MeterType.SMA,
                                                      0L);
                PCH.lookupAveragingMeterByObjectStore(osc.objectStoreName,
                                                      "CBR",  
                                                      "Index Job",  
                                                      "Object Query Time Avg ms",
                                                      AveragingMeter.MeterType.SMA,
                                                      0L);
                PCH.lookupAveragingMeterByObjectStore(osc.objectStoreName,
                                                      "CBR",  
                                                      "Index Job",  
                                                      "Object Retrieval Time Avg ms",
                                                      AveragingMeter.MeterType.SMA,
                                                      0L);
                PCH.lookupAveragingMeterByObjectStore(osc.objectStoreName,
                                                      "CBR",  
                                                      "Text Extraction",  
                                                      "Batch Duration Avg ms",
                                                      AveragingMeter.MeterType.SMA,
                                                      0L);
                PCH.lookupAveragingMeterByObjectStore(osc.objectStoreName,
                                                      "CBR",  
                                                      "Text Extraction",  
                                                      "Wait Time Avg ms",
                                                      AveragingMeter.MeterType.SMA,
                                                      0L);
                PCH.lookupAveragingMeterByObjectStore(osc.objectStoreName,
                                                      "CBR",  
                                                      "Text Extraction",  
                                                      "Batch Size Avg",
                                                      AveragingMeter.MeterType.SMA,
                                                      0L);
                PCH.lookupAveragingMeterByObjectStore(osc.objectStoreName,
                                                      "CBR",  
                                                      "Text Extraction",  
                                                      "Text Extractions Per-Minute Avg",
                                                      AveragingMeter.MeterType.ROP,
                                                      0L);
                PCH.lookupAveragingMeterByObjectStore(osc.objectStoreName,
                                                      "CBR",  
                                                      "Indexing Batch",  
                                                      "Objects Indexed Per-Minute",
                                                      AveragingMeter.MeterType.ROP,
                                                      0L);
                PCH.lookupAveragingMeterByObjectStore(osc.objectStoreName,
                                                      "CBR",  
                                                      "Index Job",  
                                                      "Objects Indexed Per-Minute",
                                                      AveragingMeter.MeterType.ROP,
                                                      0L);
                // Text Extraction Additions end
                PCH.lookupMeterByObjectStore(osc.objectStoreName,
                                             "CBR",  
                                             "Text Extraction",  
                                             "Time outs");
                PCH.lookupMeterByObjectStore(osc.objectStoreName,
                                             "CBR",  
                                             "Text Extraction",  
                                             "Unexpected Results");
                PCH.lookupMeterByObjectStore(osc.objectStoreName,
                                             "CBR",  
                                             "Indexing Batch",  
                                             "Batch Exceptions");
                PCH.lookupMeterByObjectStore(osc.objectStoreName,
                                             "CBR",  
                                             "Indexing Batch",  
                                             "Retries");
                PCH.lookupMeterByObjectStore(osc.objectStoreName,
                                             "CBR",  
                                             "Index Job",  
                                             "Index Request Submitted");
                PCH.lookupMeterByObjectStore(osc.objectStoreName,
                                             "CBR",  
                                             "Index Job",  
                                             "Actual Create Index Request Processed");
                PCH.lookupMeterByObjectStore(osc.objectStoreName,
                                             "CBR",  
                                             "Index Job",  
                                             "Actual Update Index Request Processed");
                PCH.lookupMeterByObjectStore(osc.objectStoreName,
                                             "CBR",  
                                             "Index Job",  
                                             "Actual Delete Index Request Processed");
                PCH.lookupMeterByObjectStore(osc.objectStoreName,
                                             "CBR",  
                                             "Index Job",  
                                             "Retries");                
                PCH.lookupAccumulatorByObjectStore(osc.objectStoreName,
                                                   "CBR",
                                                   "Search",
                                                   "Total Search Duration ms");
                PCH.lookupAccumulatorByObjectStore(osc.objectStoreName,
                                                   "CBR",
                                                   "Search",
                                                   "Merge Duration ms");
                PCH.lookupAccumulatorByObjectStore(osc.objectStoreName,
                                                   "CBR",
                                                   "Search",
                                                   "Search Workers Per-Request");
                PCH.lookupAccumulatorByObjectStore(osc.objectStoreName,
                                                   "CBR",
                                                   "Search",
                                                   "Index Count");
                PCH.lookupAccumulatorByObjectStore(osc.objectStoreName,
                                                   "CBR",
                                                   "Search",
                                                   "Result Count");
                // These events take only a group and a name, with no sub-container, unlike the
                // other CBR counters above.
                PCH.lookupEventByObjectStore(osc.objectStoreName,
                                             "CBR",
                                             "Index Creates Submitted");
                PCH.lookupEventByObjectStore(osc.objectStoreName,
                                             "CBR",
                                             "Index Updates Submitted");
                PCH.lookupEventByObjectStore(osc.objectStoreName,
                                             "CBR",
                                             "Index Deletes Submitted");

                // Index Job Interval Rates
                Container ijc = PCH.lookupChildContainerByObjectStore(osc.objectStoreName,
                                                                      "CBR",
                                                                      "Index Job");
                PCH.lookupEventByContainer(ijc, "Index Request Submitted Rate");

                
                // Content Conversion Service PCH instrumentation.
                PCH.lookupEventByObjectStore(osc.objectStoreName,
                                             "Content Conversion",
                                             "Content Conversion Cache Hits");
                PCH.lookupEventByObjectStore(osc.objectStoreName,
                                             "Content Conversion",
                                             "Content Conversion Cache Misses");

               // Content Conversion Service Duration Accumulators 
               PCH.lookupAccumulatorByObjectStore(osc.objectStoreName,
                                                  "Content Conversion",
                                                  "Conversion Durations",
                                                  "Conversion Duration ms");
               PCH.lookupAccumulatorByObjectStore(osc.objectStoreName,
                                                  "Content Conversion",
                                                  "Conversion Durations",
                                                  "Content Retrieval Duration ms");
               PCH.lookupAccumulatorByObjectStore(osc.objectStoreName,
                                                  "Content Conversion",
                                                  "Conversion Durations",
                                                  "Content Copy Duration ms");
               
               // Content Conversion Service Average Meter on Container
               Container gc = PCH.lookupGroupContainerByObjectStore(osc.objectStoreName,
                                                                    "Content Conversion");
               PCH.lookupAveragingMeterByContainer(gc, 
                                                   "Conversions Executed", 
                                                   AveragingMeter.MeterType.ROP, 0L);
    
                // This is the only normal exit from the loop, and it is reached only after the
                // epoch check passed and the cache was stored.
                break;
            }

            else
            {
                // A warning is logged on every retry, so repeated concurrent metadata changes show
                // up as repeated warnings for the same store.
                logger.warn("Object store cache modified during load.  Retrying: " + objectStoreName);
            }
        }
        // Reached only through the break, so osc is always the cache that passed the epoch check
        // and was stored either globally or for this call.
        return osc;
    }

}
