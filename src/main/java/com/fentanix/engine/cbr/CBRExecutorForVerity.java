package com.fentanix.engine.cbr;

import com.fentanix.api.admin.FileStorageArea;
import com.fentanix.api.admin.IndexArea;
import com.fentanix.api.admin.VerityCollection;
import com.fentanix.api.admin.VerityIndexArea;
import com.fentanix.api.collection.DependentObjectList;
import com.fentanix.api.collection.IdList;
import com.fentanix.api.collection.StringList;
import com.fentanix.api.collection.VerityCollectionList;
import com.fentanix.api.constants.Cardinality;
import com.fentanix.api.constants.IndexingFailureCode;
import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.constants.ResourceStatus;
import com.fentanix.api.constants.TypeID;
import com.fentanix.api.core.ContentElement;
import com.fentanix.api.core.ContentTransfer;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.Factory;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.FilterElement;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Charsets;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.core.DependentIdentity;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.IndependentlyPersistableObjectImpl;
import com.fentanix.apiimpl.core.ObjectFactory;
import com.fentanix.apiimpl.core.StorageAreaImpl;
import com.fentanix.apiimpl.core.VerityCollectionImpl;
import com.fentanix.apiimpl.core.VerityIndexAreaImpl;
import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.apiimpl.smm.TimerMeasurement;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.engine.cbr.spi.IndexPairsCache;
import com.fentanix.engine.content.BaseContentArea;
import com.fentanix.engine.content.ContentElementInfo;
import com.fentanix.engine.content.ContentOperations;
import com.fentanix.engine.content.ContentStorage;
import com.fentanix.engine.content.DatabaseContentArea;
import com.fentanix.engine.content.FileContentArea;
import com.fentanix.engine.content.GetFilenamesResult;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.context.DomainContext;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.dbpersist.DBStatementList;
import com.fentanix.engine.dbpersist.DBStatementSelect;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.metadatacache.PropertyInfo;
import com.fentanix.engine.retrieve.IndependentClassRetriever;
import com.fentanix.engine.util.Semaphore;
import com.fentanix.pch.Duration;
import com.verity.api.administration.AdminServiceConfiguration;
import com.verity.api.administration.CollectionConfiguration;
import com.verity.api.administration.CollectionSecurity;
import com.verity.api.administration.IndexServiceConfiguration;
import com.verity.api.administration.ServerServiceConfiguration;
import com.verity.api.administration.TicketServiceConfiguration;
import com.verity.api.administration.VAdministration;
import com.verity.api.administration.support.CollectionStatistics;
import com.verity.api.administration.support.ServerIndex;
import com.verity.api.administration.support.VdkSettings;

import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * This class supports INDEXING BIF files via Verity-supported VDKCollection objects.
 * In Verity terminology,
 * - a collection is a unit of indexed documents (containing documents or "document batches");
 * - a bulk file is the unit of work through which a collection is populated;
 * - a document batch allows submitting individual files under programmatic control
 */
public class CBRExecutorForVerity extends CBRExecutor
{
    // The following configuration option sets the maximum size allowed for a content element
    // that will be submitted to Verity for indexing.  Files larger than this are not indexed.
    protected static int CBRMaxFileSizeMbytes = 
            ConfigValueLookup.getValueAsInt("CBRMaxFileSizeMbytes", 500);

    // This is a value used to compute how often to check number of docs in collection.  This
    // value can be set for testing.  The default value is computed from maxObjectsPerCollection.
    private static int CBRSizeCheckCount =
            ConfigValueLookup.getValueAsInt("CBRSizeCheckCount", -1);

    // This is a configuration attribute set to leave temp files in place rather than to delete
    // them after use.  It is useful for debugging.
    private static boolean CBRLeaveTempFiles = ConfigValueLookup.getValueAsBoolean("CBRLeaveTempFiles", false);
    
    // Optimization options: normal, or without span word optimization
    private static final int optimizeNormal = 0;
    /**
     * When CBROptimizeOption equals this value, optimization drops the SpanWord bit, so the option
     * mask goes from 13 (MaxMerge, VdbOpt, SpanWord) to 5 (MaxMerge, VdbOpt); see
     * indexCheckOptimization.
     */
    private static final int optimizeNoSpanWord = 1;
    /**
     * Read once when the class loads; any value other than optimizeNoSpanWord keeps the normal
     * mask.
     */
    private static int CBROptimizeOption = ConfigValueLookup.getValueAsInt("CBROptimizeOption", optimizeNormal);
   
    // put a limit on the number of loops to avoid indefinite repetition in the event
    // some content errors are encountered
    private static final int CBRMaxLoopCount = 4;

    // used to randomize the first collection size check
    private static Random randomNumGenerator = new Random();

    /**
     * Live document count at or above which checkNumObjectsInCollection marks the collection FULL.
     * A tenth of it, capped at 10000, is also the default number of written objects between two
     * size checks.
     */
    private int maxObjectsPerCollection = 0;
    
    /**
     * In seconds; compared with the elapsed seconds of each bulk submit so that a configuration
     * error is logged when indexing takes more than half of it.
     */
    private int leaseDuration = 0; 

    /**
     * Static across all executors in the process: it holds the ids of index areas whose temp
     * directory initialize has already emptied, so that cleanup runs once per index area per
     * process.
     */
    private static HashSet indexAreasSeen = new HashSet();
    
    /**
     * Prefix of each key built by get4xVDKKey; getIdFromVDKKEY and getSeqNumFromVDKKEY recognise
     * 4.x keys by it.
     */
    private static final String KeyPrefix4x     = "IZ";
    private static final String KeyPrefixOld    = "IX";
    
    /**
     * Zero-length file in the temp directory. Property-only documents point DOC_FN at it, so the
     * bulk file entry has a content file while the text comes from the token map file.
     */
    private static final String EmptyFileName   = "EmptyFile";
    /**
     * Prefix placed in front of pre filter output file names; see getStellentOutputFileName.
     */
    private static final String CBRPreFilterID  = "ST";

    public static final String CBRPreFilterConfigFileName = "sx.cfg";
    
    /**
     * Compared case-insensitively with an element's content type; elements of this type bypass the
     * pre filter and are indexed from the file the content area returned.
     */
    public static final String MimeTypeIccXit = "application/iccxit";
    
    /**
     * In seconds as configured; the value is multiplied by 1000 after lookup, so
     * CBRPreFilterInitialTimeout holds milliseconds from then on.
     */
    private static final int CBRPreFilterInitialTimeoutDefault = 60;
    private static final int CBRPreFilterMaxRetryCountDefault  = 3;
    
    /**
     * Static pre filter state shared by all executors. The first insert pass that finds the filter
     * enabled reads the timeout and retry settings and resolves the binary path, then sets this
     * flag so that later passes skip that work.
     */
    private static boolean  CBRPreFilterDeployed        = false;
    public static String CBRPreFilterBinPath          = null;
    private static int      CBRPreFilterInitialTimeout  = 0;
    private static int      CBRPreFilterMaxRetryCount   = 0;

    /**
     * Name of the bulk file field that carries a partitioned collection's hour value produced by
     * convertToVarityPartitionDateValue.
     */
    public static final String FieldNamePartitionValue = "cemp_partition_date";

    // constructors
    public CBRExecutorForVerity(List indexRequestList, int maxDelay, int maxObjectsPerCollection, int leaseDuration) {
        // The base class keeps the request list and the delay. The two values kept here drive the
        // overflow checks and the lease-time warnings.
        super(indexRequestList, maxDelay);
        this.maxObjectsPerCollection = maxObjectsPerCollection;
        this.leaseDuration = leaseDuration;
    }

    @Override
    protected String getName(Id objectStoreId, String st) {
        return "CBRExecutorForVerity - " + st + " - " + objectStoreId;
    }

    static protected int getCbrmaxloopcount() {
        // Exposes the limit on retry passes that indexRequests uses (four) to subclasses and to
        // the package.
        return CBRMaxLoopCount;
    }

    /** Gets called when a CBRExecutor is initiated, before calling indexRequests(), 
     *  Can be used to set up or clean up work, by object store Id.  Throws no exceptions.
     * 
     * Cleans up the working directory only once per IndexArea.
     */
    @Override
    protected void initialize(Id objStoreId) {
        super.initialize(objStoreId);
        GCDObject gcdOS = GCDHelper.getObject(objStoreId);
        if (gcdOS.getBooleanValue(GCDAttributeId.TEXT_SEARCH_ENABLED, 0, false) == true) {
            // setting indexingFailureRecordingLevel to 0 turns off the recording of failures
            indexingFailureRecordingLevel = 0;
        }
        
        // Only the first request is consulted; its indexation id names the collection whose index
        // area is set up.
        IndexRequest ir = indexRequestList.get(0);
        
        Id indexAreaId = null;
        // CollectionCounts entries are shared between executors. seenOnIndex is set before the
        // work below, so the rest of this method runs once per collection and object store, even
        // if the setup then fails.
        CollectionCounts colInfo = getCollectionCounts( ir.getIndexationId(), objStoreId );        
        if( colInfo.seenOnIndex ) {
            // already seen
            return;
        }
        colInfo.seenOnIndex = true;
        
        try {
            // Resolves the index area that owns the collection through the object store's index
            // area cache; a failure here is caught and logged below.
            IndexAreaCache iac = IndexAreaCache.getIndexAreaCacheForObjectStore( objStoreId );
            VerityIndexArea via = iac.getVerityIndexAreaForVerityCollection( ir.getIndexationId() );
            indexAreaId = via.get_Id();
            
            // A second collection on an index area already seen skips the cleanup, so the
            // directory is emptied once per index area per process.
            if( ! indexAreasSeen.contains(indexAreaId) ) {
                // first time seeing index area
                indexAreasSeen.add(indexAreaId);
                
                String pathName = getTempPathNameForIndexArea( via );
                File tmpFilePath = new File( pathName );
                
                if( tmpFilePath.exists() ) {
                    // clean up existing files before starting work
                    File[] files = tmpFilePath.listFiles();
                    // Only the direct entries of the directory are deleted. File.delete reports a
                    // failure by returning false, so the catch only covers runtime errors such as
                    // a security denial, and cleaning stops at the first one.
                    for( int i=0; i<files.length; ++i ) {
                        try {
                            files[i].delete();
                        }
                        catch(Exception e1) {
                            logger.error("Can't cleanup CBR working directory '" + pathName + "' for IndexArea " + via.get_DisplayName() + " on object store " + objectStoreName);
                            break;
                        }
                    }                    
                }
                else {
                    // this is a first time startup, create temp file directory
                    tmpFilePath.mkdirs();
                }
                
                // ensure that the empty file exists, it is used as the dummy content file
                // of documents that only carry properties
                createEmptyFile( tmpFilePath );
            }
        }
        catch(EngineRuntimeException e) {
            // log the error and go on, initialization is retried with later batches
            logger.error("Can't initialize for indexation Id: " + ir.getIndexationId() + ", index area id: " + indexAreaId + " object store " + objectStoreName, e); 
        }        
    }
    
    /**
     * Opening a FileOutputStream creates the file or truncates an existing one to zero length, so
     * closing it at once leaves an empty file. Failures are only logged, so callers carry on
     * without the file.
     */
    private void createEmptyFile( File tmpFilePath ) {
        try {
            File empFile = new File(tmpFilePath, EmptyFileName);
            Writer fw = new java.io.OutputStreamWriter(new java.io.FileOutputStream(empFile), Charsets.CHARSET_UTF_8);
            fw.close();
        }
        catch(Exception e) {
            logger.error("Can't create empty file in path: " + tmpFilePath.getPath() + " due to error: " + e.getMessage(), e);
        }
    }

    /**
     * Left-pads with zeros to at least the given number of digits and never truncates:
     * formatNum(7, 2) gives "07", formatNum(12, 2) gives "12" and formatNum(123, 2) gives "123".
     */
    private static String formatNum(int num, int digits) 
    {
        String numStr = "" + num;
        StringBuffer sb = new StringBuffer();
        for (int i = numStr.length(); i < digits; i++) {
            sb.append("0");
        }
        sb.append(numStr);
        return sb.toString();
    }

    /**
     * Cuts inputStr to at most len characters: truncate("ObjectStore", 6) gives "Object", while a
     * string of len characters or fewer comes back unchanged.
     */
    private static String truncate(String inputStr, int len) {
        if (inputStr.length() <= len) {
            return inputStr;
        }
        return inputStr.substring(0, len);
    }
    
    // Looks up the most appropriate open verity collection for the given engine object, creating
    // a collection on the best index area as needed.
    protected static VerityCollectionImpl getVerityCollectionForEngineObject(ObjectStoreCache osc, ClassInfo ci, EngineObject eo) 
    {
        // must request an index area to get one back that knows its Id...
        Id storageAreaId = null;
        
        // Without a StorageArea value, null is passed to pickBestIndexArea.
        if( eo.getProperties().isPropertyPresent("StorageArea") ) {
            storageAreaId = eo.getProperties().getIdValue("StorageArea");
        }
        
        // Security checks stay off for the whole lookup, including the DDState lock, the index
        // area refetch and any save, and the previous setting is restored in the finally block.
        boolean oldState = CallState.getCallContext().setSecurityCheckingDisabled(true);
        try {
            // Loops until a collection is found or no index area is left. When the chosen area has
            // reached MaxCollections, getVerityCollectionForIndexArea marks it FULL and returns
            // null, and the next round asks for the best area again.
            while( true ) {
                IndexArea cachedIa = IndexAreaCache.pickBestIndexArea(osc, storageAreaId);

                if( cachedIa == null ) {
                    throw new EngineRuntimeException(ExceptionCode.CBR_NO_INDEX_AREA_AVAILABLE, osc.getObjectStoreName());
                }           

                // First attempt without any lock: an open collection from the cached index area is
                // returned at once.
                VerityCollectionImpl vc = (VerityCollectionImpl)IndexAreaCache.pickBestCollectionForIndexArea(cachedIa, osc, ci, eo, ResourceStatus.OPEN);
                if (vc != null) {
                    return vc;
                }
                
                // serialize in case two threads add to the collection list
                DBContext dbContext = CallState.getCallContext().getDBContext(osc.getObjectStoreId());
                // Selecting the DDState row with an update lock makes threads that all found no
                // open collection wait for one another, so they do not each open or create a
                // collection at the same time.
                DBStatementSelect stmt = new DBStatementSelect(dbContext);
                try {
                    stmt.addToSelectList("*");
                    final String DDStateTableName = "DDState";        
                    stmt.appendFromClause(stmt.getQualifiedDBObjectName(DDStateTableName));        
                    stmt.setUseUpdateLock(true);
                    DBResult res = stmt.execute();
                    // An empty DDState table means there is no row to lock, and that is treated as
                    // an error.
                    if (!res.nextRow()) {
                        throw new EngineRuntimeException(ExceptionCode.DB_NO_RESULT);
                    }
                }
                finally {
                    stmt.close();
                }

                // refetch the index area to see changes made by other threads
                PropertyFilter iaFilter = IndexAreaCache.getIndexAreaFilter();        
                // Reads the index area again from the database instead of the cache, so
                // collections added or reopened by a thread that held the lock earlier are
                // visible.
                VerityIndexAreaImpl ia = (VerityIndexAreaImpl)IndependentClassRetriever.getObjectById(osc, osc.getClassInfo(Constants.Class_IndexArea), cachedIa.get_Id(), iaFilter, iaFilter, false, true);        
                vc = getVerityCollectionForIndexArea( ia, osc, ci, eo, true );
                if( vc != null ) {
                    // stuff into the collection object the id of the real index area object
                    vc.getInternalMembers().put( "@collectionparentid", cachedIa.get_Id() );
                    return vc;
                }
            }
        }
        finally {
            CallState.getCallContext().setSecurityCheckingDisabled(oldState);
        }
    }   

    
    // get the best verity collection, opening a standby collection or creating a new one as needed
    protected static VerityCollectionImpl getVerityCollectionForIndexArea( VerityIndexArea ia, ObjectStoreCache osc, ClassInfo ci, EngineObject eo, boolean flushCache ) {
        
        // Tries an OPEN collection that fits the class and object, then a STANDBY one, and
        // otherwise creates a new one unless the area has reached MaxCollections.
        VerityCollectionImpl vc = (VerityCollectionImpl)IndexAreaCache.pickBestCollectionForIndexArea(ia, osc, ci, eo, ResourceStatus.OPEN);
        
        if( vc != null ) { 
            if( flushCache ) {
                // Drops the object store's cached index areas so that other lookups see the
                // collection state that was just read.
                IndexAreaCache.flushCache(osc.getObjectStoreId(), -1);
            }
        }
        else {
            // Reopening or creating a collection changes the index area record, and that requires
            // a distributed transaction; without one the call fails with
            // E_NOT_IN_USER_TRANSACTION.
            if( ! CallState.getCallContext().isInDistributedTransaction() ) {
                throw new EngineRuntimeException(ExceptionCode.E_NOT_IN_USER_TRANSACTION);
            }

            vc = (VerityCollectionImpl)IndexAreaCache.pickBestCollectionForIndexArea(ia, osc, ci, eo, ResourceStatus.STANDBY);

            if( vc != null ) {
                // A standby collection is reused by switching it to OPEN; the change is persisted
                // by the index area save below.
                vc.set_ResourceStatus(ResourceStatus.OPEN);                
                if( logger.isDetailTraceEnabled() ) {
                    logger.traceDetail("Setting status to open for collection " + vc.get_Id() + " for class " + ci.getSymbolicClassName() + " on object store " + osc.getObjectStoreName());
                }
            }
            else {
                // need to create Verity collection for index area record
                
                // first, if the index area is full, don't create another collection, return null
                Integer maxCol = ia.get_MaxCollections();
                // Example: MaxCollections 5 with 5 collections listed marks the area FULL and
                // returns null so that the caller picks another area. A null MaxCollections never
                // limits the count.
                int curCol = ia.get_VerityCollections().size();
                if( maxCol != null && curCol >= maxCol.intValue() ) {
                    ia.set_ResourceStatus(ResourceStatus.FULL);
                    IndexAreaCache.flushCache(osc.getObjectStoreId(), -1);
                    // Both the shared index area cache and the call's execution-level cache are
                    // flushed, so later lookups in this call see the FULL status.
                    CallState.getCallContext().getExecutionValues().flushIndexAreaCacheForObjectStore(osc.getObjectStoreId());
                    vc = null;
                }
                else {
                
                    vc = createNewVerityCollection( ia, osc, ci, eo );
                }
            }
                
            // The save below runs with security checks, property access checks and collection
            // validation switched off, and all three previous settings are restored even when the
            // save throws.
            boolean secDis = CallState.getCallContext().isSecurityCheckingDisabled();
            boolean propDis = CallState.getCallContext().getExecutionValues().isPropertyAccessCheckDisabled();
            boolean shouldVal = CallState.getCallContext().getExecutionValues().shouldValidateVerityCollections();
            CallState.getCallContext().setSecurityCheckingDisabled(true);
            CallState.getCallContext().getExecutionValues().setPropertyAccessCheckDisabled(true);
            CallState.getCallContext().getExecutionValues().setShouldValidateVerityCollections(false);
            try {
                // Persists the area together with the change made above: a reopened or newly added
                // collection, or the FULL status of the area.
                ia.save(RefreshMode.NO_REFRESH);
            }
            finally {
                CallState.getCallContext().setSecurityCheckingDisabled(secDis);
                CallState.getCallContext().getExecutionValues().setPropertyAccessCheckDisabled(propDis);
                CallState.getCallContext().getExecutionValues().setShouldValidateVerityCollections(shouldVal);
            }
        }

        return vc;
    }

    
    // creates a new verity collection.  Caller must  call ia.save();
    protected static VerityCollectionImpl createNewVerityCollection(VerityIndexArea ia, ObjectStoreCache osc, ClassInfo ci, EngineObject eo) 
    {
        // Creates an unsaved dependent VerityCollection; it is persisted only when the caller
        // saves the index area it is added to.
        VerityCollectionImpl vc = (VerityCollectionImpl)ObjectFactory.getInstance(new DependentIdentity("VerityCollection"), null, null);
        
        IdList baseClassIds = Factory.IdList.createList();
        // The collection records the id of the root class of ci's table, not the id of ci itself.
        ClassInfo baseClass = osc.getTableRootClass(ci);
        baseClassIds.add(baseClass.getClassId());
        vc.set_BaseClassIds( baseClassIds );
        
        Id collectionId = Id.createId();
        String idStr = collectionId.toString();
        Calendar c = new GregorianCalendar();
        c.setTime(new Date());
        // Builds a timestamp as year, month, day, hour, minute and second, each after the year
        // padded to two digits; for example 2:05:09 PM on the 3rd day of the 7th month gives the
        // year followed by "0703140509".
        String dateStr = c.get(Calendar.YEAR) + formatNum(c.get(Calendar.MONTH) + 1, 2) + formatNum(c.get(Calendar.DAY_OF_MONTH), 2)
                        + formatNum(c.get(Calendar.HOUR_OF_DAY), 2) + formatNum(c.get(Calendar.MINUTE), 2) + formatNum(c.get(Calendar.SECOND), 2);
        // Name layout: object store name and root class name, each cut to 24 characters, then the
        // timestamp and the 32 hex digits of the new id with the first and last characters and the
        // hyphens removed, all joined by underscores, for example OS1_Document_<timestamp>_<32 hex
        // digits>.
        vc.set_CollectionName( // must be alphanumeric
                truncate(osc.getObjectStoreName(), 24) + "_"
                        + truncate(baseClass.getSymbolicClassName(), 24) + "_"
                        + dateStr + "_"
                        + idStr.substring(1, idStr.length() - 1).replaceAll("-", ""));

        // The same new id is used both as the object id and as the Id property.
        vc.setObjectId(collectionId);
        vc.set_Id(collectionId);
        vc.set_ResourceStatus(ResourceStatus.OPEN);
        
        // A partition value yields a date range only when partitioning has a positive interval.
        // getFromtoDate fills startDate and endDate in place, and the range text appears only in
        // the summary trace.
        Date partitionValue = IndexAreaCache.getPartitionValueFromEngineObject(osc, ci, eo);
        String partitionValueStr = "";
        if( partitionValue != null ) {
            int interval = IndexAreaCache.getPartitioningInterval(osc);
            if( interval > 0 ) {
                // partition ranges are working, calculate range date based on partition value.
                Date startDate = new Date();
                Date endDate = new Date();
                CBRConfiguration.getFromtoDate(interval, partitionValue, startDate, endDate);
                vc.set_StartDate( startDate );
                vc.set_EndDate( endDate );
                
                SimpleDateFormat df = new SimpleDateFormat();
                partitionValueStr = " Start date: " + df.format(startDate) + "; End dare: " + df.format(endDate); 
            }
        }
        
        // Adding the collection to the area's list is what links it to the area; nothing is
        // persisted until the caller saves the area.
        ia.get_VerityCollections().add(vc);

        // at least one search server is required
        StringList searchServers = ia.get_VeritySearchServers();
        if ((searchServers == null) || (searchServers.size() == 0)) {
            throw new EngineRuntimeException(ExceptionCode.RETRIEVE_NEED_SEARCH_SERVER, ia.get_DisplayName());
        }

        // Now create the collection on all of the verity admin servers
        // for the given index area.
        String osIdent = ia.getObjectReference().getObjectStoreIdentity();
        Id objectStoreId = new Id(osIdent);
        VAdministration admin = VerityLogonManager.adminConnect(objectStoreId);
        try {
            long t1 = TimerMeasurement.getMillis();
            
            // Each distinct admin host of the area's index and search servers gets the collection.
            // The order comes from a HashSet, so which admin server comes first, and receives
            // true, is not fixed.
            String[] adminServers = getVerityAdminServersForIndexArea(admin, ia);
            
            for (int i = 0; i < adminServers.length; ++i) {
                // pass true only on the first server
                createVerityCollection(admin, vc, ia, adminServers[i], (i == 0));
            }
            
            if( logger.isSummaryTraceEnabled() ) {
                logger.traceSummary("Created collection in " + (TimerMeasurement.getMillis()-t1) + " msecs: " + 
                                     vc.get_CollectionName() + " for Index Area: " + ia.get_DisplayName() +" on " + adminServers.length + " admin servers" + partitionValueStr); 
            }

            //Attach the new collection to one or more search servers
            int numServersToAttach = searchServers.size();
            if (ia.get_SearchServersToAttach() != null)
                numServersToAttach = ia.get_SearchServersToAttach().intValue();
            attachSearchServers(vc.get_CollectionName(), searchServers, numServersToAttach, admin);
        } finally {
            // The admin connection is released even when creating or attaching throws.
            VerityLogonManager.adminDisconnect(admin);            
        }
        
        // With partitioning enabled, CBRIndexer is told that a collection was created.
        if(true == CBRIndexer.isPartitioningEnabled(osc)){
        	CBRIndexer.setCreateCollectionFlag(true);
        }
        
        // Flushes the call's cached index areas for the store so that later lookups in this call
        // can find the new collection.
        CallState.getCallContext().getExecutionValues().flushIndexAreaCacheForObjectStore(objectStoreId);
                
        return vc;
    }    


    /**
     * Orders [alias, Integer count] pairs by their count, ascending.
     */
    private static class ServerSorter implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            Integer i1 = (Integer) ((Object[]) o1)[1];
            Integer i2 = (Integer) ((Object[]) o2)[1];
            return i1.compareTo(i2);
        }
        
        @Override
        public boolean equals(Object obj) {
            return obj instanceof ServerSorter;
        }
    }    

    /**
     * Builds one [alias, Integer count] pair per search server by asking each server's
     * configuration for its attached collections, then sorts them in ascending order: counts 5, 2
     * and 9 come back in the order 2, 5, 9. Admin API errors are passed on to the caller.
     */
    public static Object[] sortServerList(StringList searchServers, VAdministration admin) throws Exception { 
            String k2ServerAlias = "";
            int i = -1; 
            //sort servers by number of attached collections
            Object[] svrList = new Object[searchServers.size()];
            for (i = 0; i < searchServers.size(); i++) {
                k2ServerAlias = (String) searchServers.get(i);
                ServerServiceConfiguration svr = ServerServiceConfiguration.getConfiguration(admin, k2ServerAlias);
                Integer cnt = new Integer(svr.getCollectionList().length);
                Object[] svrInfo = new Object[2];
                svrInfo[0] = k2ServerAlias;
                svrInfo[1] = cnt;
                svrList[i] = svrInfo;
            }
            Arrays.sort(svrList, new ServerSorter());
            return svrList;

    }
    /**
     * Attaches the collection to the numServersToAttach least loaded search servers: with counts
     * 2, 5 and 9 and two servers to attach, the servers holding 2 and 5 collections get it. Each
     * server is saved and restarted after its list changes.
     */
    public static void attachSearchServers(String collectionName, StringList searchServers, int numServersToAttach, VAdministration admin) {
        //Attach the new collection to the search servers with the fewest collections
        
        String k2ServerAlias = "";
        int i = -1; 
        try {
            Object[] svrList = sortServerList (searchServers, admin);
                        
            for (i = 0; i < numServersToAttach; i++) {
                if( i >= searchServers.size() ) {
                    // no more search servers to attach
                    break;
                }
                // Element 0 of the pair is the alias; position i in the ascending list is the i-th
                // least loaded server.
                k2ServerAlias = (String) ((Object[]) svrList[i])[0];           
                if( logger.isModerateTraceEnabled() ) {
                    logger.traceModerate("Attaching collection " + collectionName + " to search server " + k2ServerAlias);
                }
                
                ServerIndex svrIndexCol = new ServerIndex();
                svrIndexCol.setAlias(collectionName);
                svrIndexCol.setIndexType("collection");
                svrIndexCol.setState("online");

                // Set the number of threads to a low number
                svrIndexCol.setThreads(new Long(3));

                ServerServiceConfiguration svr = ServerServiceConfiguration.getConfiguration(admin, k2ServerAlias);
                svr.setCollectionList(-1, svrIndexCol);
                svr.save();
                svr.restart(true);
            }
        } catch (Exception e) {
            // The message carries the failing server's alias and loop index, for example "srv2 -
            // #1"; if sorting fails first, the alias is empty and the index is 0.
            throw new EngineRuntimeException(e, ExceptionCode.CBR_CANT_ATTACH_COLLECTION, new Object[] {k2ServerAlias + " - #" + i, e.getMessage()});
        }
    }

    /**
     * Walks the sorted list from its end, so the servers with the most collections are chosen
     * first: with counts 2, 5 and 9 and one server to detach, the server with 9 is chosen whether
     * or not it serves this collection.
     */
    public static void detachSearchServers(String collectionName, StringList searchServers, int numServersToDetach, VAdministration admin) {
        //Detach the collection from the search servers with the most collections
        
        String k2ServerAlias = "";
        int i = -1; 
        try {
            Object[] svrList = sortServerList (searchServers, admin);
                        
            for (i = 0; i < numServersToDetach; i++) {
                if( i >= searchServers.size() ) {
                    // no more search servers to detach
                    break;
                }
                // Position size-i-1 counts down from the most loaded server: with 3 servers, i
                // values 0 and 1 pick positions 2 and 1.
                k2ServerAlias = (String) ((Object[]) svrList[searchServers.size()-i-1])[0];           
                detachSearchServer(admin, k2ServerAlias, collectionName);
            }
        } catch (Exception e) {
            // Errors are reported with CBR_CANT_GET_SEARCH_CONFIG together with the alias and
            // index of the server being processed.
            throw new EngineRuntimeException(e, ExceptionCode.CBR_CANT_GET_SEARCH_CONFIG, new Object[] {k2ServerAlias + " - #" + i, e.getMessage()});
        }
    }

    /**
     * Removes the first entry whose alias equals collectionName from the server's list. When no
     * entry matches, the server is neither saved nor restarted.
     */
    public static void detachSearchServer(VAdministration vadmin, String serverAliasName, String collectionName) throws Exception {
        // Get the collections which are being served by this server
        // and prepare to remove the given collection name.
        ServerServiceConfiguration ssc = ServerServiceConfiguration.getConfiguration(vadmin, serverAliasName);
        ServerIndex[] attachedCollections = ssc.getCollectionList();

        int k = 0;        
        for(; k < attachedCollections.length && ! attachedCollections[k].getAlias().equals(collectionName); ++k ) {
            // skip each until name found
        }
        if( k < attachedCollections.length && attachedCollections[k].getAlias().equals(collectionName)) {
            // found collection name
            if( logger.isModerateTraceEnabled() ) {
                logger.traceModerate("Detaching collection " + collectionName + " from server " + serverAliasName);
            }
            // Copies every other entry, in order, into an array one shorter: removing index 1 from
            // [a, b, c] gives [a, c].
            ServerIndex[] newAttachedCollections = new ServerIndex[attachedCollections.length - 1];
            int y = 0;
            for( int x=0; x<attachedCollections.length; ++x ) {
                if( x != k ) {
                    newAttachedCollections[y] = attachedCollections[x];
                    ++y;
                }
            }
            
            ssc.setCollectionList(newAttachedCollections);
            ssc.save();
            ssc.restart(true);
        }
    }

    /**
     * Creates the collection on one admin server and then grants the object store's admin group
     * access to it. newCollection is handed to the save, and createNewVerityCollection passes true
     * only for the first admin server it loops over.
     */
    public static void createVerityCollection(VAdministration admin, VerityCollection vc, VerityIndexArea ia, 
            String slaveAdminAlias, boolean newCollection) 
    {
        String osIdent = ia.getObjectReference().getObjectStoreIdentity();
        Id objectStoreId = new Id(osIdent);
        String adminUser = VerityLogonManager.getAdminUser(objectStoreId);

        //         styleAlias: the alias for the style attached to the collection
        //    collectionAlias: the alias for the collection
        //     collectionPath: root path where the collection directory will be
        //                     created - directory is created using the alias name
        String styleAlias = ia.get_TemplateType();
        String collectionAlias = vc.get_CollectionName();
        String collectionPath = ia.get_RootDirectoryPath();

        String adminGroup = VerityLogonManager.getAdminGroup(objectStoreId);
        
        // The locale must be given on the VdkSettings object during creation
        GCDObject objectStore = GCDHelper.getObject(objectStoreId);
        // The locale comes from the object store's CBRLOCALE attribute and must be set at
        // creation. The same attribute later chooses the encoding of the bulk and property files.
        String locale = objectStore.getStringValue(GCDAttributeId.CBRLOCALE,0);

        // used in the error message of the security setup
        String ticketServerAlias;
        String ticketServerSpec;
        
        try {
            CollectionConfiguration index = new CollectionConfiguration(admin);
            // The configuration receives the style, alias, directory, locale, hosting admin server
            // and public document access before it is saved.
            index.setInitialCreate(true);
            index.setStyleAlias(styleAlias);
            index.setAlias(collectionAlias);
            // The collection directory is the alias under the area's root path: root /idx and
            // alias OS1_Doc_x give /idx/OS1_Doc_x with a "/" separator.
            index.setPath(collectionPath + File.separator + collectionAlias);
            VdkSettings vdks = new VdkSettings();
            vdks.setLocale(locale);            
            index.setVdkSettings(vdks);
            index.setHostAlias(slaveAdminAlias);
            index.setDocumentAccess("public");
            
            index.save(newCollection);

            // set to null, in case security setup throws an exception
            ticketServerAlias = null;
            ticketServerSpec = null;
        }
        catch (Exception e) {
            
            // get the name for a better error message
            String ianame = "?"; 
            
            // Reading the display name may fail as well; the fallback "?" keeps the original error
            // as the one reported.
            try {
                ianame = ia.get_DisplayName();
            }
            catch (Exception e1) {
                // already handling an exception, skip this one
            }
            
            throw new EngineRuntimeException(e, ExceptionCode.CBR_CANT_CREATE_COLLECTION,
                    new Object[] {collectionAlias, styleAlias, collectionPath + File.separator + collectionAlias, locale,
                            slaveAdminAlias, ianame, newCollection ? "T" : "F", e.getMessage()});
        }

        //******************* Now set security **************************
        
        try {
            // Security is set only when both an admin group and an admin user are configured and
            // non-empty; otherwise only the public document access set above applies.
            if ((adminGroup != null) && (adminGroup.length() > 0) && (adminUser != null) && (adminUser.length() > 0)) {
                // pick a ticket server that is defined for the given admin server
                AdminServiceConfiguration asc = AdminServiceConfiguration.getConfiguration(admin, slaveAdminAlias);
        
                String[] ticketServerAliases = asc.getTicketAliasList();
        
                if ((ticketServerAliases == null) || (ticketServerAliases.length == 0)) {
                    throw new EngineRuntimeException(ExceptionCode.CBR_NO_TICKET_SERVER_FOR_ADMIN_SERVER, slaveAdminAlias);
                }
                
                // Only the first ticket server listed for this admin server is used; its host and
                // port form the spec, so host h and port 1234 give "h:1234".
                ticketServerAlias = ticketServerAliases[0];
        
                TicketServiceConfiguration tsc = TicketServiceConfiguration.getConfiguration(admin, ticketServerAlias);
                ticketServerSpec = tsc.getHostName() + ":" + tsc.getPort();
                
                // grant the admin group access to the new collection
                CollectionSecurity security = new CollectionSecurity(admin, ticketServerSpec);
                String[] addGroups = new String[1];
                addGroups[0] = adminGroup;
                security.setGroupAccessList(collectionAlias, addGroups);
            }
        }
        catch (Exception e) {
            // log what went wrong
            if (logger.isSummaryTraceEnabled()) {
                logger.traceSummary("Attach security to collection failed. Name: " + collectionAlias +
                                    ", Error: " + e.getMessage());
            }

            // An EngineRuntimeException, such as the missing ticket server error above, is
            // rethrown unchanged. Any other error is wrapped with the group, ticket server, spec
            // and collection for the message.
            if( e instanceof EngineRuntimeException )                
                throw (EngineRuntimeException)e;
            
            throw new EngineRuntimeException(e, ExceptionCode.CBR_CANT_SET_GROUP_ON_COLLECTION,
                    new Object[] {adminGroup, ticketServerAlias, ticketServerSpec, collectionAlias, e.getMessage()});
        }
    }

    /**
     * Per-batch state set by preProcessBatch and cleared by postProcessBatch. insertLoops holds
     * the current retry pass of indexRequests and is read by indexInsertIntoVerity.
     */
    IndexAreaCache indexAreaCache = null;
    VerityCollection verityCollection = null;
    VerityIndexArea verityIndexArea = null;
    /**
     * Created lazily by getVerityLogonManager and freed at batch end or around an optimization.
     */
    VerityLogonManager verityLogonManager = null;
    int insertLoops = 1;
    
    @Override
    protected void preProcessBatch() {
        // The collection and index area are taken from the first request's indexation id, and
        // every request of the batch is processed against that collection.
        IndexRequest ir = indexRequestList.get(0);
        indexAreaCache = IndexAreaCache.getIndexAreaCacheForObjectStore(objectStoreId);
        verityCollection = indexAreaCache.getVerityCollection(ir.getIndexationId());
        verityIndexArea = indexAreaCache.getVerityIndexAreaForVerityCollection(ir.getIndexationId());
    }
    
    protected VerityLogonManager getVerityLogonManager() {
        // log on once per batch
        if( verityLogonManager == null ) {
            verityLogonManager = new VerityLogonManager();
            // The batch logon passes false in the position where indexCheckOptimization passes
            // true.
            verityLogonManager.indexLogon(objectStoreId, verityCollection, verityIndexArea, indexRequestList, false, this);
        }
        return verityLogonManager;
    }
    
    @Override
    protected void postProcessBatch( int numUpdatesSubmitted ) {
        try {            
            ObjectStoreCache osc = ObjectStoreCache.getObjectStoreCache(objectStoreId);

            if( verityCollection != null ) {
                // A collection that is marked full in this call is optimized straight away in
                // forced mode, which adds Squeeze to the optimization mask.
                boolean collectionMarkedFull = indexCheckOverflow(numUpdatesSubmitted, osc, verityIndexArea, verityCollection);            
                if( collectionMarkedFull ) {
                    // optimize a collection right after it was marked full
                    indexCheckOptimization( verityCollection, true);
                }
            }
            
            if( verityLogonManager != null ) {
                // freeLogon returns the manager to keep; 0 is passed on the normal path and 2
                // after a failure.
                verityLogonManager = verityLogonManager.freeLogon(0, objectStoreId);
            }
        }
        catch (Throwable t){
            if( verityLogonManager != null ) {
                verityLogonManager = verityLogonManager.freeLogon(2, objectStoreId);
            }
            logger.error("CBR post index processing failed on object store " + objectStoreName, t);
        }
        
        indexAreaCache = null;
        verityCollection = null;
        verityIndexArea = null;        
    }

    // Processes the batch of index requests: removes duplicates, submits deletes and inserts
    // to the Verity collection.  Returns the number of insert/update requests submitted.
    @Override
    protected int indexRequests() throws Exception {
        ObjectStoreCache osc = ObjectStoreCache.getObjectStoreCache(objectStoreId);
        int numUpdatesSubmitted = 0;

        Semaphore theLock = null;
        try {
            // sort the requests in order to look for duplicates
            IndexRequest[] indexReqAry = indexRequestList.toArray(new IndexRequest[indexRequestList.size()]);

            // sort by target id, element sequence number and seqnum identity ascending
            java.util.Arrays.sort(indexReqAry, new IndexRequestSorter());
            
            // Writes the sorted order back into the shared list so that every later pass sees it.
            for (int i = 0; i < indexReqAry.length; i++) {
                indexRequestList.set(i, indexReqAry[i]);
            }
            
            IndexRequest earlierIr = null;
            for (int i = 0; i < indexRequestList.size(); i++) {
                IndexRequest ir =indexRequestList.get(i);
                // Every request starts as not attempted; each later pass selects requests by their
                // result.
                ir.setResult(IndexRequest.ResultNotAttempted);
                
                // look for duplicates
                if( earlierIr != null 
                        && earlierIr.getTargetId().equals(ir.getTargetId())
                        && earlierIr.getElementSequenceNumber() == ir.getElementSequenceNumber()) {
                    // this operation applies to the same element as the earlier operation
                    if (earlierIr.getOperation() == IndexRequest.OperationDelete) {
                        // earlier operation is a delete, only interested if this is a create/update
                        if (ir.getOperation() != IndexRequest.OperationDelete) {
                            earlierIr.setDeleteBeforeCreate(true);
                        }
                    } 
                    else {
                        // earlier operation is a create/update
                        if (ir.getOperation() != IndexRequest.OperationDelete) {
                            if( earlierIr.getTargetIdClass().equals(ir.getTargetIdClass()) ) {
                                earlierIr.setNote("Duplicate request, create/update followed by create/update, skipping 1st create/update");
                                earlierIr.setResult(IndexRequest.ResultSucceeded); // done
                                continue;
                            }
                        } 
                        else {
                            earlierIr.setNote("Duplicate request, create/update followed by delete, skipping 1st create/update");
                            earlierIr.setResult(IndexRequest.ResultSucceeded); // done
                            
                            if( earlierIr.getOperation() == IndexRequest.OperationCreate ) {
                                // a create followed by a delete needs no work at all
                                ir.setNote("Unnecessary request, create (not update or retry) followed by delete");
                                ir.setResult(IndexRequest.ResultSucceeded); // done
                            }
                        }                            
                    } 
                }
                earlierIr = ir;
            }       
            
            // shared lock on the collection, optimization claims it exclusively
            theLock = getCollectionLock(verityCollection.get_Id());
            theLock.claimShared();
            // May optimize the collection before any indexing; see indexCheckOptimization for the
            // interval.
            indexCheckOptimization( verityCollection, false);   
            
            if( logger.isSummaryTraceEnabled() ) {
                logger.traceSummary("Starting indexing on object store " + objectStoreName);
            }
            
            // first delete pass: deletes that must precede a create of the same element
            indexDeleteFromVerity( true, osc, verityIndexArea, verityCollection );
            
            // With queue counts enabled, a FULL collection still takes inserts; any other status
            // that is not OPEN moves the requests to another collection instead.
            if( verityCollection.get_ResourceStatus() == ResourceStatus.OPEN ||
                (CBRDispatcherForVerity.getQueueCounts && verityCollection.get_ResourceStatus() == ResourceStatus.FULL )) {
                // do add
                insertLoops = 1;
                // The first pass handles each create or update that is still not attempted; the
                // retry passes afterwards handle only requests left as must-be-retried.
                numUpdatesSubmitted = indexInsertIntoVerity( osc, indexAreaCache, verityIndexArea, verityCollection, false, 0 );
                insertLoops = 1;
                int numUpdatesSubmitted2;
                // Retry passes run while the previous pass submitted something, with at most
                // CBRMaxLoopCount of them: insertLoops takes the values 1 to 4, and the loop stops
                // once it reaches 5.
                do {
                    // retry failed requests a limited number of times
                    numUpdatesSubmitted2 = indexInsertIntoVerity( osc, indexAreaCache, verityIndexArea, verityCollection, true, insertLoops );
                    numUpdatesSubmitted += numUpdatesSubmitted2;
                    ++insertLoops;
                } while( numUpdatesSubmitted2 > 0 && insertLoops <= CBRMaxLoopCount );
            } else {
                // collection not open, move the requests to another collection
                reissueIndexRequests( osc, indexAreaCache, verityIndexArea );
            }

            // second delete pass
            indexDeleteFromVerity( false, osc, verityIndexArea, verityCollection );

            indexLogWorkDone();
        }
        finally {
            if( theLock != null )
                theLock.releaseShared();
        }  
        
        return numUpdatesSubmitted;
    }
    
       
    /**
     * Picks one target collection for the whole batch, based on the first non-delete request whose
     * object still exists, and then reissues each object's run of requests against it. A missing
     * class info abandons the whole reissue and leaves the requests for a later retry.
     */
    private void reissueIndexRequests( ObjectStoreCache osc, IndexAreaCache iac, VerityIndexArea via ) {
        IndexRequest earlierIr = null;
        IndependentlyPersistableObjectImpl eo = null;
        ContentElement[] contentElementAry = null;
        int contentElementIdx = 0;
        BaseContentArea bca = null;
        int retries = 0;
        int idx = 0;
        
        // find an open collection for the first object that still exists
        Id newIndexationId = null;
        Id oldIndexationId = null;
        boolean isDualIndexing = CBRConfiguration.inDualIndexingMode(objectStoreId);
        long t0 = TimerMeasurement.getMillis();
        // After a failed attempt, handleTransactionError is called with the retry count and the
        // same request is tried again; the loop exits with break once a collection has been found,
        // or when the list ends.
        while(idx < indexRequestList.size()) {
            IndexRequest ir = indexRequestList.get(idx);
            
            // Deletes need no collection, so the search passes over them.
            if( ir.getOperation() == IndexRequest.OperationDelete ) {
                ++idx;
                continue;
            }
            
            ClassInfo ci = osc.getClassInfoNoError(ir.getTargetIdClass());
            if( ci == null ) {
                // skip the whole operation
                ir.setNote("Skipped for retry later since class info not found");
                return;
            }

            try {
                beginUserTransaction();
                eo = (IndependentlyPersistableObjectImpl)IndependentClassRetriever.getObjectById(osc, ci, ir.getTargetId(), null, null, true, false);
                oldIndexationId = ir.getIndexationId();
                // A missing object is treated as deleted: its request is marked done and the next
                // request is tried.
                if( eo == null ) {
                    ir.setNote("Object not found, assumed deleted");
                    ir.setResult(IndexRequest.ResultSucceeded);
                    ++idx;
                    commitUserTransaction();
                    continue;
                }
                
                // May open or create a collection, so it runs inside its own user transaction,
                // which is committed before any reissuing.
                VerityCollectionImpl vc = getVerityCollectionForEngineObject( osc, ci, eo );
                newIndexationId = vc.get_Id();
                commitUserTransaction();
            }
            catch( Throwable t ) {
                ++retries;
                handleTransactionError(t, retries, "CBR: Reissue index requests failed");
                continue;
            }

            break;
        }
        
        // a collection may have been created, make sure it is seen
        IndexAreaCache.flushCache(objectStoreId, -1);

        // When no object of the batch exists, no collection is picked and nothing is reissued.
        if( newIndexationId != null ) {
            idx = 0;
            while( idx < indexRequestList.size() ) {
                // Each call handles one object's run of requests and returns how many it consumed,
                // so idx moves from one group to the next.
                idx += reissueIndexRequest( osc, idx, newIndexationId, isDualIndexing );
            }
        }
        
        if( logger.isSummaryTraceEnabled() ) {
            logger.traceSummary("Reissued " + indexRequestList.size() + " index requests from collection: " + oldIndexationId + " to: " + newIndexationId +
                    " in " + (TimerMeasurement.getMillis() - t0) + " msecs"); 
        }
    }
    
    // Reissues all requests of one target object, starting at startIdx, against the new collection.
    // Returns the number of requests handled.
    private int reissueIndexRequest( ObjectStoreCache osc, int startIdx, Id newIndexationId, boolean isDualIndexing ) 
    {
        // Retrieves the content properties and the IndexationId of the object being moved.
        PropertyFilter pf = new PropertyFilter();
        addContentProps(pf);
        pf.addIncludeProperty(1, null, null, "IndexationId", null);

        IndexRequest ir = indexRequestList.get(startIdx);
        Id targetId = ir.getTargetId();
        Id targetClassId = ir.getTargetIdClass();
        Id reqIndexationId = ir.getIndexationId();
        // Scans forward over the requests with the same target, counting non-delete requests and
        // creates. The scan stops early at a request already marked succeeded and returns the
        // count up to and including it; the next call handles the rest. Example: create, create,
        // delete for one object give endIdx = startIdx + 3, updatesInList 2 and createsInList 2.
        int endIdx = startIdx + 1;
        int updatesInList = 0;
        int createsInList = 0;
        while(true) {
            if( ir.getResult() == IndexRequest.ResultSucceeded ) {
                return endIdx-startIdx;
            }
            
            if( ir.getOperation() != IndexRequest.OperationDelete ) {
            	++updatesInList;
            }
            
            if( ir.getOperation() == IndexRequest.OperationCreate ) {
                ++createsInList;
            }

            if( endIdx >= indexRequestList.size() ) {
                break;
            }

            ir = indexRequestList.get(endIdx);
            
            if( ! ir.getTargetId().equals(targetId) ) {
                break;
            }              
            
            ++endIdx;
        }
        
        // Nothing to move when the run holds only deletes.
        if( updatesInList == 0 ) {
            // there are only deletes...
            return endIdx-startIdx;
        }
        
        int retries = 0;
        boolean didUpdates = false;  // any delete, create pairs for indexation Id change?
        EngineObjectImpl eo = null;
        
        // Repeats until the transaction commits; each failure goes to handleTransactionError with
        // the retry count.
        while(true) {
            
            didUpdates = false;
            DBStatementList stmtList = null;
            
            // Class info is looked up on each attempt. Without it, the last request scanned gets a
            // note and the whole run counts as consumed.
            ClassInfo ci = osc.getClassInfoNoError(targetClassId);
            if( ci == null ) {
                // skip the whole operation
                ir.setNote("Skipped for retry later since class info not found");
                return endIdx-startIdx;
            }            

            try {
                DBContext dbcntx = beginBestTransaction(objectStoreId);

                // Read inside the transaction opened above; the object's IndexationId shows
                // whether it still belongs to the request's collection.
                eo = (EngineObjectImpl)IndependentClassRetriever.getObjectById(osc, ci, targetId, pf, pf, true, true);
                if( eo == null ) {
                    if( logger.isDetailTraceEnabled() ) {
                        logger.traceDetail("Engine object null on reissue request: " + targetId );
                    }
                }
                else {
                    // The object's current indexation id. In dual indexing mode it may be a mapped
                    // id, which the IndexPairsCache entry turns back into the Verity collection id
                    // before the comparison.
                    Id origIndexationId = eo.getProperties().getIdValue("IndexationId");
                    IndexPairsCache.Entry dualIdEntry = null;
		          	if( isDualIndexing ) {
		          		// indexation Id is dual indexing, consider the mapping...
		                IndexPairsCache ipc = IndexPairsCache.getCacheForObjectStore( objectStoreId );
		                dualIdEntry = ipc.getEntry( origIndexationId );
		                if( dualIdEntry != null ) {
			                origIndexationId = dualIdEntry.mVerityId;
		                }
		            }
                    
                    // The object is moved only while it still belongs to the request's collection;
                    // otherwise it has already moved, and its requests are marked done below.
                    if( reqIndexationId.equals(origIndexationId) ) {
                        // move the object to the new collection
                        didUpdates = true;
                        
                        // The move uses one statement list inside the transaction opened above,
                        // shared by the delete of queued rows, the requests submitted through the
                        // indexer and the indexation id update.
                        stmtList = new DBStatementList(dbcntx);                        
                        CBREngineIndexer cbrIndexer = new VerityTextSearchIndexer(stmtList);
                        DBStatement stmt = stmtList.createStatement();                        
                        // Removes the object's queued IndexRequests rows with operation 0 or 1
                        // before the new requests are submitted.
                        stmt.addSQL("delete from " + stmt.getQualifiedDBObjectName("IndexRequests") +
                                     " where target_id = ?" +
                                     " and target_id_class = ?" +
                                     " and operation in (" + 0 +
                                      ", " + 1 + ")");
                                
                        stmt.addInBinding(targetId);
                        stmt.addInBinding(targetClassId);
                        cbrIndexer.incStatementCount();
            
                        // count number of content elements + 1 for non content elements
                        int numCBRRequests = 0;
                        // Example: two ContentTransfer elements and more than one CBR-enabled
                        // property give 3; without content elements, any CBR-enabled property
                        // gives 1.
                        if( eo.getProperties().isPropertyPresent("ContentElements") ) {
                            DependentObjectList dol = eo.getProperties().getDependentObjectListValue("ContentElements");
                            int listSize = dol.size();
                            for( int j=0; j<listSize; ++j ) {
                                Object o = dol.get(j);
                                if( o instanceof ContentTransfer )
                                    ++numCBRRequests;
                            }
                            if( ci.getNumCBREnabledProperties() > 1 ) {
                                ++numCBRRequests;
                            }
                        } 
                        else {
                            if( ci.getNumCBREnabledProperties() > 0 ) {
                                ++numCBRRequests;
                            }
                        }
    
                        // if the requests don't cover the whole object, delete it from the old collection
                        boolean sentDelete = false;
                        // No delete is sent only when the run's creates equal the expected count
                        // and every non-delete request in the run is a create. With 3 expected and
                        // 3 creates nothing is deleted; 3 expected with 2 creates, or with 2
                        // creates and 1 update, sends a delete to the old collection.
                        if( numCBRRequests != createsInList || createsInList != updatesInList ) {
                            sentDelete = true;
                            
                            // DELETE request:  submit based on old collection
                            eo.getProperties().putValue("IndexationId", reqIndexationId );
                            cbrIndexer.submitRequest(eo, eo, osc, ci, 2, null, 0);
                        }
                                                
                        // CREATE request:  submit based on new collection
                        eo.getProperties().putValue("IndexationId", newIndexationId );
                        cbrIndexer.submitRequest(null, eo, osc, ci, 0, null, 0);
                        
                        // change the indexation id of the object
                        stmt = stmtList.createStatement();
                        // In dual indexing mode the stored value is the dual id built from the new
                        // collection id and the entry's cascade id, not the new id itself.
                        if( isDualIndexing && dualIdEntry != null ) {
                            // dual index mapping exists, store the mapped id
		                    IndexPairsCache ipc = IndexPairsCache.getCacheForObjectStore( objectStoreId );
                            Id dualId = ipc.getDualId(newIndexationId, dualIdEntry.mCascadeId);
                            stmt.addSQL("update " + stmt.getQualifiedTableName(ci) + " set indexation_id = ? where object_id = ?");
                            stmt.addInBinding(dualId);
                            stmt.addInBinding(targetId);
                        }
                        else {
                            stmt.addSQL("update " + stmt.getQualifiedTableName(ci) + " set indexation_id = ? where object_id = ?");
                            stmt.addInBinding(newIndexationId);
                            stmt.addInBinding(targetId);
                        }
                        cbrIndexer.incStatementCount();
                        cbrIndexer.processSubmittedRequest();
                        stmtList.close();
                        stmtList = null;
                        
                        if( logger.isDetailTraceEnabled() ) {
                            logger.traceDetail("Deleting index requests for object " + targetId + " class " + targetClassId 
                                + " to move it from collection " + reqIndexationId + " to collection " + newIndexationId 
                                + (sentDelete ? ", with delete" : ", no delete")); 
                        }
                    }
                }
                // Commits after the move, or after finding nothing to move; the retry loop ends
                // only here.
                commitBestTransaction();
                break;
            }
            catch( Throwable t ) {
                // The statement list is closed on failure as well, and a second error is ignored
                // so that the first one reaches handleTransactionError.
                if( stmtList != null ) {
                    try {
                        stmtList.close();
                    }
                    catch( Throwable t1 ) {
                        // exceptions already in progress, ignore any
                    }
                }
                
                ++retries;
                handleTransactionError(t, retries, "CBR: Re-issue index request");
            }
        }
        
        // Result of each non-delete request in the run: moved when the object was moved in this
        // call, done when the object exists but no longer belongs to the request's collection,
        // done when the object is gone. Delete requests keep their result.
        for( int i=startIdx; i<endIdx; ++i ) {
            ir = indexRequestList.get(i);        
            if( ir.getOperation() != IndexRequest.OperationDelete ) {
                if( didUpdates ) {
                    ir.setNote("Collection not open, request reissued");
                    ir.setResult(IndexRequest.LCSEResultMoved);
                } 
                else if (eo != null){
                    ir.setNote("Collection not open, IndexationId of req != IndexationId of object, assume req reissued");
                    ir.setResult(IndexRequest.ResultSucceeded);
                }
                else {
                    ir.setNote("Collection not open, object not found, assume object deleted" );
                    ir.setResult(IndexRequest.ResultSucceeded);
                }
            }
        }
        
        return endIdx-startIdx;        
    }
    
    /**
     * Maps the CBR locale, compared in lower case, to a Java charset name. A null locale or one
     * starting with "uni" (for example "Uni") gives UTF8; japanb gives SJIS, koreab EUC_KR, simpcb
     * EUC_CN and tradcb Big5; anything else gives ISO8859_1.
     */
    private String getCharSetForCBRLocale(String CBRlocale){
    	String charset = null;
    	if (CBRlocale == null)
    		charset = "UTF8";
    	else {
	    	CBRlocale = CBRlocale.toLowerCase();
	    	if (CBRlocale.startsWith("uni"))
	    		charset = "UTF8";
	    	else if(CBRlocale.equals("japanb"))
	    		charset = "SJIS";
	    	else if(CBRlocale.equals("koreab"))
	    		charset = "EUC_KR";
	    	else if(CBRlocale.equals("simpcb"))
	    		charset = "EUC_CN";
	    	else if(CBRlocale.equals("tradcb"))
	    		charset = "Big5";
	    	else
	    		charset = "ISO8859_1";
    	}
    	return charset;
    }
    
    // returns number of objects added
    private int indexInsertIntoVerity( ObjectStoreCache osc, IndexAreaCache iac, VerityIndexArea via, VerityCollection vc, boolean forceContentFlag, int loopNum )
            throws Exception {
        // for performance tuning
        long startupTime = 0;
        // Per-phase millisecond totals for the pass, summed from each written request's t1 to t6
        // marks and reported in the summary trace after the submit.
        long getObjectTime = 0;
        long getContentOverheadTime = 0;
        long getContentTime = 0;
        long getPropertyTime = 0;
        long overhead2Time = 0;
        
        // Stellent Filter time
        long PreFilterStartTime;
		long PreFilterEndTime;
		long PreFilterTotalTime = 0L;
		boolean CBRPreFilterEnabled = false;
        
        // In one pass, each selected create or update becomes an entry in a single bulk input
        // file, which is submitted once at the end. forceContentFlag marks a retry pass over
        // must-be-retried requests, and loopNum sets how often the pre filter timeout is doubled.
        long startTime = TimerMeasurement.getMillis();
        String tmpPathName = getTempPathNameForIndexArea( via );
        File tmpFilePath = new File( tmpPathName );

		// Every temp file made in this pass is collected here and deleted in the outer finally
		// block unless CBRLeaveTempFiles is set.
		ArrayList filesToDelete = new ArrayList(indexRequestList.size());

		StellentFilter sf = null;

        // Only turn on the pre filter if the object store has it enabled
		GCDObject osObj = GCDHelper.getObject(osc.getObjectStoreId());
		CBRPreFilterEnabled = osObj.getBooleanValue( GCDAttributeId.CBR_PRE_FILTER_ENABLED, 0, false );
        if (CBRPreFilterEnabled) {
        	if (logger.isDetailTraceEnabled()) {
        		logger.traceDetail("CBR INSO Filter Enabled = true");
    		}

			try {
    			// Deployment is tried until it succeeds once in the process: success sets the
    			// shared flag, and failure falls back to the CBRPreFilterBinPath configuration
    			// value. With neither, the pass returns 0 before touching any request.
    			if (!CBRPreFilterDeployed) {
        			CBRPreFilterInitialTimeout = ConfigValueLookup.getValueAsInt( "CBRPreFilterInitialTimeout", CBRPreFilterInitialTimeoutDefault );
        			CBRPreFilterMaxRetryCount  = ConfigValueLookup.getValueAsInt( "CBRPreFilterMaxRetryCount", CBRPreFilterMaxRetryCountDefault );
    				// Converts seconds to milliseconds: the default of 60 becomes 60000.
    				CBRPreFilterInitialTimeout *= 1000;

    				if (INSODeployment.deployINSO()) {
    					CBRPreFilterBinPath = INSODeployment.getINSOBinaryPath();
        				CBRPreFilterDeployed = true;
        				logger.info("INSO Filter deployed: binary path = '" + CBRPreFilterBinPath + "'");
    				}
    				else {
    					throw new EngineRuntimeException( ExceptionCode.E_UNEXPECTED );
    				}
    			}
			}
			catch (Exception e) {
				logger.error( " INSO Filter is not deployed.  Please deploy it.", e );
				CBRPreFilterBinPath = ConfigValueLookup.getValue( "CBRPreFilterBinPath", null );
				if (CBRPreFilterBinPath == null) {
					return 0;
				}
				else {
    				logger.info("INSO Filter binary path configured in JVM: path = '" + CBRPreFilterBinPath + "'");
    				CBRPreFilterDeployed = true;
				}
			}

    		if (logger.isDetailTraceEnabled()) {
    			logger.traceDetail("INSO FilterIinitialTimeout = " +
					               CBRPreFilterInitialTimeout / 1000 + (CBRPreFilterInitialTimeout == 0 ? " (no timeout)" : " second(s)") + 
					               ", INSO FilterMaxRetryCount = " + CBRPreFilterMaxRetryCount);
    		}
    		
        	// A new filter instance is created and initialized for each pass that has the pre
        	// filter enabled.
        	sf = new StellentFilter();
        	sf.initialize();
        }
         
        
        // BIF file for all documents of the batch
        File bifFile = null; 
        BufferedWriter bifFileWriter = null;
        
        DataOutputStream contentFileWriter = null;
        
        // property file of one document
        File propFile = null;
        BufferedWriter propFileWriter = null;
        
        int numUpdatesSubmitted = 0;
        
        // Makes only the first request of a retry pass redo the logon.
        boolean firstMustBeRetried = true;
        
        // earlierIr, eo, setContentElements and bca carry the current object's state across its
        // consecutive requests, so an object is retrieved once per run of requests for it.
        IndexRequest earlierIr = null;
        IndependentlyPersistableObjectImpl eo = null;
        Map setContentElements = null;
        BaseContentArea bca = null;
        // One-element arrays reused for each getFilenames call.
        String[] retrievalNames = new String[1];
        ContentElementInfo[] ceis = new ContentElementInfo[1];
        PropertyFilter pf = null;
        GetFilenamesResult[] fileResults = null;
        // Largest content size in the pass, in megabytes rounded up; it sets how many memory
        // permits are held during the submit.
        int biggestFileInBatchInMB = 0;
        long numBytesInBatch = 0;
        // Counts content elements whose size is zero in both sources; any such element makes the
        // trace report the byte figures as n.a.
        int numInvalidElements = 0;
        String charSet = null;

        PCH.CombinedBatchCounter insertDur = null;
		try {
	        if (PCH.isRunning) {
	            insertDur = PCH.startCombinedBatchDurationByServer("CBR Executor for Verity", "Insert Batch");
	        }
	        try {
	        
	            for (int i = 0; i < indexRequestList.size(); ++i) {
                    long t1 = TimerMeasurement.getMillis();
                    long t2 = t1;
                    long t3 = t1;
                    long t4 = t1;
                    long t5 = t1;
                    long timeForContentAccess = 0;

                    IndexRequest ir = indexRequestList.get(i);
                    
                    // Deletes are handled by indexDeleteFromVerity.
                    if( ir.getOperation() == IndexRequest.OperationDelete ) {
                        continue;
                    }

                    // A retry pass takes only requests left as must-be-retried and resets them to
                    // not attempted. The first pass takes only requests still not attempted, so
                    // those finished by the duplicate scan are skipped.
                    if( forceContentFlag ) {
                        // only interested in items to be retried in this pass
                        if( ir.getResult() != IndexRequest.ResultMustBeRetried ) {
                            continue;
                        }
                        // if first item was a retry, redo logon
                        if (firstMustBeRetried) {
                                // The first retried request frees the current logon and logs on
                                // again before any retry work is done.
                                getVerityLogonManager().freeLogon(2, osc.getObjectStoreId());
                                getVerityLogonManager().indexLogon(objectStoreId, vc, via, indexRequestList, false, this);
                            firstMustBeRetried = false;
                        }
                        // retry this one
                        ir.setResult(IndexRequest.ResultNotAttempted);
                    }
                    else { 
                        // on initial pass, look for unprocessed requests
                        if (ir.getResult() != IndexRequest.ResultNotAttempted) {
                            continue;
                        }
                    }
                        
                        // add 
                        ClassInfo ci = osc.getClassInfoNoError(ir.getTargetIdClass());
                        // A request without class info keeps its not-attempted result and only
                        // gets a note.
                        if( ci == null ) {
                            ir.setNote("Skipped for retry later since class info not found");
                        }
                        else {                        
                            t2 = TimerMeasurement.getMillis();
                            t3 = t2;
                            t4 = t2;
                            t5 = t2;
                            timeForContentAccess = 0;
                            // A new object is retrieved only when the target id or class differs
                            // from the last request that got this far; the sorted order keeps an
                            // object's requests together.
                            if( earlierIr == null 
                                    || ! earlierIr.getTargetId().equals(ir.getTargetId())
                                    || ! earlierIr.getTargetIdClass().equals(ir.getTargetIdClass())) {
                                // prepare for retrieve object
                                pf = new PropertyFilter();
                                int numProps = 0;
                                boolean hasContent = false;
                                // Builds the filter from the class's CBR-enabled properties:
                                // ContentElements brings in all content properties, and each other
                                // property is added and counted in numProps.
                                for( int j=0; j<ci.getNumCBREnabledProperties(); ++j ) {
                                    PropertyInfo pi = ci.getCBREnabledPropertyInfo(j);
                                    if( pi.getSymbolicPropertyName().equals("ContentElements") ) {
                                        addContentProps(pf);
                                        hasContent = true;
                                    }
                                    else {
                                        pf.addIncludeProperty(0, null, null, pi.getSymbolicPropertyName(), null);
                                        ++numProps;
                                    }
                                }
                                 
                                // for partitioned verity collections make sure to retrieve 
                                // the partition property 
                                String partitionPropName = IndexAreaCache.getPartitioningPropName(osc);
                                if( partitionPropName != null )
                                    pf.addIncludeProperty(0, null, null, partitionPropName, null);
                                
                                // get CmIndexingFailureCode
                                pf.addIncludeProperty(new FilterElement(Integer.valueOf(0), null, null, "CmIndexingFailureCode", null));

                                // element sequence number 999999999 stands for the properties of the object
                                if ((ir.getElementSequenceNumber() == 999999999 && numProps == 0) ||
                                    (ir.getElementSequenceNumber() != 999999999 && !hasContent)) {
                                    // Reached when there is nothing to index: a properties request
                                    // with no CBR-enabled property other than ContentElements, or
                                    // an element request when ContentElements is not CBR-enabled.
                                    // A create is then done, and an update has its operation
                                    // turned into delete.
                                    if (ir.getOperation() == IndexRequest.OperationCreate) {
                                        ir.setResult(IndexRequest.ResultSucceeded);
                                        ir.setNote("No properties/content to be indexed");
                                        continue;
                                    } 
                                    else if (ir.getOperation() == IndexRequest.OperationUpdate) {
                                        ir.setOperation(IndexRequest.OperationDelete);
                                    }
                                }
                                
                                // Mark the object cache so the retrieved object gets released afterwards
                                CallState.getCallContext().objectCacheMark(true);
                                try {
	                                eo = (IndependentlyPersistableObjectImpl)IndependentClassRetriever.getObjectById(
	                                        osc, ci, ir.getTargetId(), pf, pf, true, false);

	                                if (eo != null) {
	                                    // A request recorded under a class other than the object's
	                                    // own class is marked done, and earlierIr is cleared so
	                                    // that the next request retrieves the object again.
	                                    if (eo.getClassName().equals(ci.getSymbolicClassName())) {
	                                        // populate indexing failure code cache
	                                        Integer indexingFailureCode = eo.getProperties().getInteger32Value("CmIndexingFailureCode");
	                                        // Stores the object's current CmIndexingFailureCode,
	                                        // which may be null, under its id and class.
	                                        setPreviousFailureCode( ir.getTargetId(), ir.getTargetIdClass(), indexingFailureCode );
	                                    } else {
	                                        // this request is for a class that is not the class of the object
	                                        ir.setNote("The object has a different class. This request is invalid.");
	                                        ir.setResult(IndexRequest.ResultSucceeded);
	                                        earlierIr = null;
	                                        continue;
	                                    }
	                                }
                                }
                                finally {
                                    // objectCacheRelease pairs with the mark above and runs even
                                    // when the retrieval throws.
                                    CallState.getCallContext().objectCacheRelease();
                                }
                                            
                                if (eo != null && ir.getElementSequenceNumber() != 999999999) {
                                    if (eo.getProperties().isPropertyPresent("ContentElements")) {
                                        DependentObjectList dol = eo.getProperties().getDependentObjectListValue("ContentElements");
                                        // Sized to the list with load factor 1.0, so the map does
                                        // not grow while it is being filled; the keys are the
                                        // elements' sequence numbers.
                                        setContentElements = new HashMap(dol.size(), 1.0f);
                                        // map content elements by element sequence number
                                        for (Iterator it = dol.iterator(); it.hasNext();) {                                
                                            ContentElement ce = (ContentElement)it.next();
                                            setContentElements.put(ce.get_ElementSequenceNumber(), ce);
                                        }
                                        Id saId = eo.getInternalStorageAreaId();
                                        String storageLocation = eo.getInternalStorageLocation();
                                        try {
                                            // The content area comes from the object's internal
                                            // storage area id and location. When it cannot be
                                            // resolved, the request is retried in a later pass and
                                            // earlierIr stays unchanged, so the next request for
                                            // the object retrieves it again.
                                            bca = ContentStorage.getContentArea(objectStoreId, saId, storageLocation);
                                        }
                                        catch( EngineRuntimeException ere ) {
                                            logger.traceDetail("Error retireving the content Storage ID=" + saId + " storageLocation=" + storageLocation); 
                                            logger.traceDetail(ere);
                                            bca = null;
                                            ir.setNote("Error retireving the content Storage ID=" + saId
                                        	    + " storageLocation=" + storageLocation);
                                            ir.setResult(IndexRequest.ResultMustBeRetried);
                                            continue;
                                        }
                                    } 
                                    else {
                                        setContentElements = null;
                                        bca = null;
                                    }
                                }
                                else {
                                    setContentElements = null;
                                    bca = null;
                                }
                                
                                // Set only after a retrieval that did not end the request early.
                                earlierIr = ir;
                            }
                            
                            t3 = TimerMeasurement.getMillis();
                            
                            // check for errors
                            if (eo == null) {
                                ir.setNote(
                                        "Object not found, request assumed deleted, marked done");
                                // if the object is not found, assume it was deleted
                                ir.setResult(IndexRequest.ResultSucceeded);
                            } 
                            else {
                                boolean callerOwned = false;
                                String fileName = null;
                                boolean skipPreFilter = false;
                                ContentElement ce = null; // used to skip the pre filter when the mime-type is iccxit
                                
                                // Content element path: looks up the element, skips content
                                // references and oversized files, has the content written or found
                                // as a file for the temp directory, and decides whether the pre
                                // filter runs.
                                if( ir.getElementSequenceNumber() != 999999999 ) {
                                	byte[] referralBlob = eo.getInternalReferralBlob();

                                    // setContentElements is null when the object has no
                                    // ContentElements, which leads to the not-found case below.
                                    if (setContentElements != null)
                                        ce = (ContentElement)setContentElements.get(ir.getElementSequenceNumber());

                                    if (ce == null) {
                                    	ir.setNote("Content Element not found, object assumed to be deleted, request marked done");
                                        ir.setResult(IndexRequest.ResultSucceeded);
                                        continue;
                                    } 
                                    else if (!(ce instanceof ContentTransfer)) {
                                        // cannot deal with content references
                                        ir.setResult(IndexRequest.ResultSucceeded);
                                        ir.setNote("Content Element is ContentReference, request marked done");
                                        continue;
                                    } 
                                    else {
                                        // convert content element to file
                                        
                                        ceis[0] = ContentElementInfo.fromContentElement(ce);
                                        // The retrieval name is kept on the request; get3xVDKKey
                                        // reads it back to build file-based keys.
                                        retrievalNames[0] = ((ContentTransfer)ce).get_RetrievalName();
                                        ir.setRetrievalNameExt(retrievalNames[0]);
                                        
                                        // skip content larger than the configured maximum
                                        Double d = ((ContentTransfer)ce).get_ContentSize();
                                        if( d != null ) {
                                            // get number of megabytes of file size                                                                                            
                                            int tmp = (int)((d.doubleValue() + 999999.0) / 1E06);
                                            if( tmp > CBRMaxFileSizeMbytes ) {
                                                // file too big to index, skip this one
                                                ir.setNote("File bigger than maximum allowed size of " + CBRMaxFileSizeMbytes + " MB, skipping");
                                                logger.warn("Skipping CBR indexing of object: " +  ir.getTargetId() + 
                                                            ", class: " + ci.getSymbolicClassName() + ", object store: " +
                                                            objectStoreName + ", sequence# "  + ir.getElementSequenceNumber() +
                                                            " due to size being " + tmp + " MB which is greater than the configured maximum of " + CBRMaxFileSizeMbytes + " MB");
                                                ir.setResult(IndexRequest.ResultSucceeded);
                                                recordFailure(ir.getTargetId(), ir.getTargetIdClass(), IndexingFailureCode.SIZE_LIMIT_EXCEEDED);
                                                continue;
                                            }
                                            if( tmp > biggestFileInBatchInMB ) {
                                                biggestFileInBatchInMB = tmp;
                                            }
                                        }
                                        
                                        long tt1 = TimerMeasurement.getMillis();
                                        
                                        // Asks the content area for a file that holds the element.
                                        // The size limit is passed in bytes (the default of 500
                                        // becomes 500,000,000), and forceContentFlag is passed on
                                        // during retry passes.
                                        fileResults = bca.getFilenames(ir.getTargetId(), 
                                                ir.getTargetIdClass(), 
                                                ContentOperations.isUpgradedObject(eo), 
                                                referralBlob, ceis, 
                                                retrievalNames,
                                                tmpFilePath.getAbsolutePath(), forceContentFlag, CBRMaxFileSizeMbytes * 1000000L);
 
                                        long tt2 = TimerMeasurement.getMillis();
                                        timeForContentAccess = tt2 - tt1;
                                                
                                        // One element was requested, so the first result is the
                                        // only one.
                                        GetFilenamesResult fr = fileResults[0];
                                        fileName = fr.getFilename();
                                        // Only caller-owned files are queued for deletion; any
                                        // other returned file is left in place.
                                        if( fileName != null && fr.getCallerOwned() ) {
                                            // make sure to delete fileName later
                                            filesToDelete.add( new File(fileName) );
                                        }
                                        
                                        long contentSize = fr.getContentSize();
                                        // Falls back to the element's recorded size when the
                                        // result reports none; if both are zero, the element
                                        // counts as invalid.
                                        if( contentSize == 0 ) {
                                            contentSize = ceis[0].getContentSize();
                                            if( contentSize == 0 )
                                                ++numInvalidElements; 
                                        }
                                        numBytesInBatch += contentSize;
                                        
                                        // The same round-up, now from the actual size: 2,000,001
                                        // bytes give 3 MB.
                                        int contentLengthMB = (int)((contentSize + 999999L) / 1000000L);

                                        if( contentLengthMB > biggestFileInBatchInMB ) {
                                            biggestFileInBatchInMB = contentLengthMB;
                                        }
                                        
                                        // Status 0 means a usable file. Status -1 and a deleted
                                        // element are retried in a later pass, and
                                        // CONTENT_NOT_FOUND is recorded for -1 on the last allowed
                                        // pass. Zero-length and oversized content are marked done
                                        // with a failure code, while -2 and unknown statuses end
                                        // the pass with an exception.
                                        if (fr.getStatus() != 0) {
                                            if( fr.getStatus() == -1 ) {
                                                ir.setNote("File not accessible to CE server (BaseContentArea.getFilenames returned status of -1)");
                                                ir.setResult(IndexRequest.ResultMustBeRetried);
                                                // insertLoops reaches CBRMaxLoopCount, which is 4,
                                                // on the last retry pass, so the failure code is
                                                // recorded only when no further pass follows.
                                                if( insertLoops >= CBRMaxLoopCount ) {
                                                    recordFailure(ir.getTargetId(), ir.getTargetIdClass(), IndexingFailureCode.CONTENT_NOT_FOUND);
                                                }
                                                continue;
                                            } 
                                            else if( fr.getStatus() == BaseContentArea.Reason_ContentElementDeleted ) {
                                                ir.setNote("File not found by CE server: Content element deleted (normal condition if retry solves problem)");
                                                ir.setResult(IndexRequest.ResultMustBeRetried);
                                                continue;
                                            } 
                                            else if( fr.getStatus() == BaseContentArea.Reason_ZeroLengthContentElement ) {
                                                // Undoes the invalid count made above, since a
                                                // zero-length element is finished here instead of
                                                // being indexed.
                                                --numInvalidElements;
                                                // skip 0 length content
                                                ir.setNote("Zero length content element -- nothing to index");
                                                ir.setResult(IndexRequest.ResultSucceeded);
                                                recordFailure(ir.getTargetId(), ir.getTargetIdClass(), IndexingFailureCode.NO_TEXT_EXTRACTED);
                                                continue;
                                            } 
                                            else if( fr.getStatus() == BaseContentArea.Reason_ContentSizeExceedsMaximum ) {
                                                // size is greater than limit, skip this one
                                                ir.setNote("File bigger than maximum allowed size of " + CBRMaxFileSizeMbytes + " MB, skipping");
                                                logger.warn("Skipping CBR indexing of object: " +  ir.getTargetId() + 
                                                            ", class: " + ci.getSymbolicClassName() + ", on object store: " +
                                                            objectStoreName + ", sequence# "  + ir.getElementSequenceNumber() +
                                                            " due to size being " + contentLengthMB + " MB which is greater than the configured maximum of " + CBRMaxFileSizeMbytes + " MB");
                                                ir.setResult(IndexRequest.ResultSucceeded);
                                                recordFailure(ir.getTargetId(), ir.getTargetIdClass(), IndexingFailureCode.SIZE_LIMIT_EXCEEDED);
                                                continue;
                                            } 
                                            else if( fr.getStatus() == -2 ) {
                                                throw new EngineRuntimeException(
                                                        ExceptionCode.CBR_CANT_WRITE_CONTENT_FILE, new Object[] {
                                                                new Integer(ceis[0].getElementSeqNo()),
                                                                ir.getTargetId(), ci.getSymbolicClassName(),
                                                                tmpFilePath.getAbsolutePath(), via.get_DisplayName()
                                                        });
                                            }
                                            else {
                                                throw new EngineRuntimeException(
                                                        ExceptionCode.E_INVALID_ARGUMENT,
                                                        "CBR filename status: " + fr.getStatus());
                                            }
                                        }

                                        // Get mime type and check for application/iccxit
                                        // If found, don't call the pre filter on this object
                                        if (CBRPreFilterEnabled) {
                                        	String mimeType = ce.get_ContentType();
                                        	if ((mimeType != null) && (mimeType.compareToIgnoreCase(MimeTypeIccXit) == 0)) {
                                        		if (logger.isDetailTraceEnabled()) {
                                	        		logger.traceDetail("File: '" + fileName + "'.  " + 
                                	        		                   "Content mime type: '" + mimeType + "'.  " +
                                	        		                   "Skip PreFilter.");
                                        		}
                                        		skipPreFilter = true;
                                        	}
                                        }
                                    }
                                }

                                
                                // Call the pre filter, skip the request on error
                                String stellentOutputFileName = null;
                                // The pre filter runs only for content elements, only when it is
                                // enabled, and only when the content type does not bypass it.
                                // loopNum picks the timeout, and a failed conversion marks the
                                // request done without indexing it.
                                if ((ir.getElementSequenceNumber() != 999999999) && CBRPreFilterEnabled && !skipPreFilter) {
                					PreFilterStartTime = TimerMeasurement.getMillis();

                					// The converted output goes to an ST-prefixed file in the temp
                					// directory.
                					stellentOutputFileName = getStellentOutputFileName(fileName, tmpPathName);
                					boolean isGood = submitFileToPreFilter(sf, fileName, stellentOutputFileName, 
                							                               CBRPreFilterInitialTimeout, CBRPreFilterMaxRetryCount, 
                							                               loopNum, ir);
                                	                                	 
                					PreFilterEndTime = TimerMeasurement.getMillis();
                					PreFilterTotalTime += (PreFilterEndTime - PreFilterStartTime);

                                	if (!isGood) {
                                		ir.setNote("PreFilter error.  File skipped.");
                                        ir.setResult(IndexRequest.ResultSucceeded);
                						continue;
                                	}
                                }
                                
                                // The charset is looked up once per pass, on the first request
                                // that reaches the writing stage, and is used for both the bulk
                                // file and the property files.
                                if (charSet == null) {
                                	// Find out charset from object store config
                                	GCDObject objectStore = GCDHelper.getObject(osc.getObjectStoreId());
                                	String locale = objectStore.getStringValue(GCDAttributeId.CBRLOCALE, 0);
                                	charSet = getCharSetForCBRLocale(locale);
                                	if (logger.isDetailTraceEnabled()) {
                                		logger.traceDetail("Encoding BIF and prop files using locale/charset: '" + locale + "/" + charSet + "'");
                                	}
                                }
                                
                                // Key example: element 2 of an object gives IZ, the object id's 32
                                // hex digits and X2; properties requests use 999999999 as the
                                // number.
                                String vdkkey = get4xVDKKey( ir.getTargetId(), ir.getElementSequenceNumber() );
                                
                                // The bulk file is created by the first written request, so a pass
                                // with nothing to write creates no file and submits nothing.
                                if( bifFile == null ) {
                                    // make sure BIF file exists
                                    bifFile = createTempFile("bif", tmpFilePath);
                                    
                                    // add file to list of files to delete
                                    filesToDelete.add( bifFile );
                                    
                                    bifFileWriter = new BufferedWriter(new OutputStreamWriter(
                                                new FileOutputStream(bifFile), charSet));
                                }
                                // Each document entry is a block of "Field: value" lines that ends
                                // with <<EOD>>; the key is written both as the document key and as
                                // its title.
                                bifFileWriter.write("VdkVgwKey: ");
                                bifFileWriter.write(vdkkey);
                                bifFileWriter.write("\n");
                                
                                bifFileWriter.write("Title: ");
                                bifFileWriter.write(vdkkey);
                                bifFileWriter.write("\n");
                                
                                // partitioned verity collections get the partition value as a field
                                Date partitionValue = IndexAreaCache.getPartitionValueFromEngineObject(osc, ci, eo); 
                                // Partitioned collections get the partition value as whole hours
                                // since the epoch; a value 7,200,000 ms after the epoch is written
                                // as 2.
                                if( partitionValue != null ) {
                                    String pv = convertToVarityPartitionDateValue( partitionValue );
                                    bifFileWriter.write( CBRExecutorForVerity.FieldNamePartitionValue );
                                    bifFileWriter.write(": ");
                                    bifFileWriter.write( pv );
                                    bifFileWriter.write("\n");
                                    if( logger.isDetailTraceEnabled() ) {
                                        logger.traceDetail("Adding partitioning field value to verity: " + pv + " Object ID: " + ir.getTargetId());
                                    }
                                }
                                
                                if (ir.getElementSequenceNumber() != 999999999) {
                                    // DOC_FN names the file to index, with backslashes turned into
                                    // forward slashes by getVerityFileName.
                                    bifFileWriter.write("DOC_FN: ");
                                	if (CBRPreFilterEnabled && !skipPreFilter) {
                                		// delete pre filter output file when done
                                		bifFileWriter.write(getVerityFileName(stellentOutputFileName));
                                		filesToDelete.add(new File(stellentOutputFileName));
                                	}
                                	else {
                                		// file names containing spaces must be delimited by double quotes
                                		bifFileWriter.write("\""+getVerityFileName(fileName)+"\"");
                                	}
                                	bifFileWriter.write("\n");

                                    // index DXL and fngwentity files as XML
                                    int fileExtIndex = fileName.lastIndexOf('.');
                                    // The extensions .DXL and .fngwentity are indexed as XML only
                                    // when the element's content type also matches, compared
                                    // without regard to case; a file name without an extension
                                    // gets no mime-type line.
                                    if( fileExtIndex != -1 ) {
                                        if( fileName.substring(fileExtIndex).compareToIgnoreCase(".DXL") == 0 ) {
                                            ContentTransfer ct = (ContentTransfer)ce;
                                            if( ct.get_ContentType().compareToIgnoreCase("application/x-dxlfile") == 0 ) {
                                                bifFileWriter.write("mime-type: text/xml\n");
                                            }
                                        }
                                        else if( fileName.substring(fileExtIndex).compareToIgnoreCase(".fngwentity") == 0 ) {
                                            ContentTransfer ct = (ContentTransfer)ce;
                                            if( ct.get_ContentType().compareToIgnoreCase("application/x-fngwentity") == 0 ) {
                                                bifFileWriter.write("mime-type: text/xml\n");
                                            }
                                        }
                                    }
                                }
                                        
                                t4 = TimerMeasurement.getMillis();

                                // Properties request: every CBR-enabled STRING_AS_INT property is
                                // written to a new property file as an element named after the
                                // property, the value on its own line between the opening and
                                // closing tags; properties of other data types are left out.
                                if (ir.getElementSequenceNumber() == 999999999) {
                                    // write the CBR enabled string properties to a property file,
                                    // values with special characters are wrapped in CDATA sections
                                    propFile = createTempFile("prop" + ir.getTargetId().toString().substring(1,37), tmpFilePath);
                                    
                                    // add file to list of files to delete
                                    filesToDelete.add( propFile );
                                    
                                    propFileWriter = new BufferedWriter(new OutputStreamWriter(
                                                    new FileOutputStream(propFile), charSet));
                                   
                                    for( int j=0; j<ci.getNumCBREnabledProperties(); ++j ) {
                                        PropertyInfo pi = ci.getCBREnabledPropertyInfo(j);
                                        if( pi.getDataType() == TypeID.STRING_AS_INT ) {
                                            Object propValue = null;
                                            if( pi.getCardinality() == Cardinality.LIST ) {
                                                propValue = eo.getProperties().getStringListValue(pi.getSymbolicPropertyName());
                                            }
                                            else {
                                                propValue = eo.getProperties().getStringValue(pi.getSymbolicPropertyName());
                                            }
                                            
                                            String stringPropValue = null;
                                            
                                            // write element name, derived from property name
                                            propFileWriter.write('<');
                                            propFileWriter.write( pi.getSymbolicPropertyName() );
                                            propFileWriter.write( ">\n" );

                                            // collect the value as one string
                                            StringBuffer propStringBuf = null;
                                            // A list value is joined with single spaces and null
                                            // entries are skipped, so ["a", "b"] becomes "a b". A
                                            // null value writes an element with no content.
                                            if( propValue != null ) {
                                                if( pi.getCardinality() == Cardinality.LIST ) {
                                                    // Sizes the buffer to the sum of the entry lengths
                                                    // plus one per entry, enough for the separators.
                                                    int len = 0;
                                                    for( int strNum=0; strNum < ((StringList)propValue).size(); strNum++) {
                                                        stringPropValue = (String)((StringList)propValue).get(strNum);
                                                        len += stringPropValue.length()+1;
                                                    }
                                                    propStringBuf = new StringBuffer(len);
                                                    for( int strNum=0; strNum < ((StringList)propValue).size(); strNum++) {
                                                        stringPropValue = (String)((StringList)propValue).get(strNum);
                                                        if( stringPropValue != null ) {
                                                            if( strNum > 0 ) {
                                                                propStringBuf.append(" ");
                                                            }
                                                            propStringBuf.append(stringPropValue);
                                                        }
                                                    }
                                                    stringPropValue = propStringBuf.toString(); 
                                                }
                                                else {
                                                    stringPropValue = (String)propValue;
                                                }
                                            }
                                            if( stringPropValue != null ) {
                                                // The character counts of property values are added
                                                // to the byte total that the throughput figure uses.
                                                numBytesInBatch += stringPropValue.length();
                                                // check if must escape any characters...
                                                boolean foundSpecChar = false;
                                                // A value that contains any of < > " ' & is wrapped
                                                // in a CDATA section, and every ] in it becomes a
                                                // space, so the value cannot close the section early
                                                // with ]]>.
                                                for( int idx=0; idx<stringPropValue.length(); ++idx ) {
                                                    char c = stringPropValue.charAt(idx);
                                                    if( c == '<' || c == '>' || c == '"' || c == '\'' || c == '&' ) {
                                                        foundSpecChar = true;
                                                        break;
                                                    }
                                                }
                                                if( foundSpecChar ) {
                                                    propFileWriter.write("<![CDATA[\n");
                                                    propFileWriter.write(stringPropValue.replace(']', ' '));
                                                    propFileWriter.write("\n]]>\n");
                                                }
                                                else {
                                                    // just write the value
                                                    propFileWriter.write(stringPropValue);
                                                    propFileWriter.write('\n');
                                                }
                                            }
                                            propFileWriter.write("</");
                                            propFileWriter.write(pi.getSymbolicPropertyName());
                                            propFileWriter.write(">\n");
                                        }
                                    }

                                    // Each properties request gets its own file, closed here
                                    // before the next request; setting the writer to null keeps
                                    // the outer finally block from closing it again.
                                    propFileWriter.close();
                                    propFileWriter = null;
                                        
                                    // DOC_FN points to the empty file, the properties come from the token map file
                                    String contentFile = tmpFilePath.getAbsolutePath() + File.separator + EmptyFileName;

                                    bifFileWriter.write("DOC_FN: ");
                                    bifFileWriter.write( getVerityFileName(contentFile) );
                                    bifFileWriter.write("\n");
                                    bifFileWriter.write("_TOKENMAP_FN: ");
                                    bifFileWriter.write( getVerityFileName(propFile.getAbsolutePath()) );
                                    bifFileWriter.write("\n");
                                }
                                
                                t5 = TimerMeasurement.getMillis();

                                // end document
                                bifFileWriter.write("<<EOD>>\n\n");
                                // Stays in progress until the bulk file has been submitted; only
                                // then are these requests marked succeeded.
                                ir.setResult(IndexRequest.ResultInProgress);
                                
                                ++numUpdatesSubmitted;
                                
                                long t6 = TimerMeasurement.getMillis();
                                if (logger.isDetailTraceEnabled()) {
                                    StringBuffer info = new StringBuffer(500);

                                    info.append("CBR prepare update #").append(i+1).append(":");
                                    if( forceContentFlag )
                                        info.append(" (file not found retry)");
                                    info.append(" targetId=").append(ir.getTargetId());
                                    info.append(", elem seq#=").append(ir.getElementSequenceNumber());
                                    info.append(", status=").append(ir.getStatusName());
                                    info.append(", times(msecs): startup=").append(t2-t1);
                                    info.append(", get object=").append(t3-t2);
                                    info.append(", get content overhead=").append(t4-t3-timeForContentAccess);
                                    info.append(", get content=").append(timeForContentAccess);
                                    info.append(", get property=").append(t5-t4);
                                    info.append(", overhead2=").append(t6-t5);                            
                                    logger.traceDetail( info.toString() ); 
                                }
                                
                                // Adds this request's phase times to the pass totals; requests
                                // that end early with continue are not counted.
                                startupTime += (t2-t1);
                                getObjectTime += (t3-t2);
                                getContentOverheadTime += (t4-t3-timeForContentAccess);
                                getContentTime += timeForContentAccess;
                                getPropertyTime += (t5-t4);
                                overhead2Time += (t6-t5);                            
                            }
                        }
                    }                
	        } finally {
		        if (PCH.isRunning) {
		            PCH.stopCombinedBatchDuration(insertDur, numUpdatesSubmitted);
		        }
	        }
        
            // Closed before the submit so that buffered entries reach the file.
            if( bifFileWriter != null )
                bifFileWriter.close();

            bifFileWriter = null;
            
            // Logs on if no logon exists yet, even when there is nothing to submit.
            VerityLogonManager vlm = getVerityLogonManager();
            
            if (bifFile != null) { 
                try {
                    // t1 to t2 is the time spent waiting for memory permits, and t2 to t3 is the
                    // submit itself.
                    long t1 = TimerMeasurement.getMillis();
                    
                    // reserve memory for at least the biggest file of the batch
                    vlm.getMemUseSem().acquireUninterruptibly(biggestFileInBatchInMB);
                    long t2 = TimerMeasurement.getMillis();
                    
                    PCH.CombinedBatchCounter verityDur = null;
                    if (PCH.isRunning) {
                        verityDur = PCH.startCombinedBatchDurationByServer("CBR Executor for Verity", "Verity Index Batch");
                    }
                    try {
                        vlm.getCollection().submitBulkFile(bifFile, (short) 2);
                    } finally
                    {
                        if (PCH.isRunning) {
                            PCH.stopCombinedBatchDuration(verityDur, numUpdatesSubmitted);
                        }
                    }
                    long t3 = TimerMeasurement.getMillis();
                    
                    // warn if the index operation took longer than (half) the lease duration
                    if ( ((t3-t2)/1000) > leaseDuration ) {
                        // The suggested lease is twice the elapsed seconds plus 600, so a
                        // 1500-second submit suggests 3600. Taking longer than the lease logs the
                        // SEVERE message, and taking more than half of it logs the milder one;
                        // integer division drops fractions, so 1999 ms counts as 1 second.
                        logger.error("SEVERE CBR CONFIGURATION ERROR.  OBSERVED ELAPSED TIME OF INDEX OPERATION WAS GREATER THAN LEASE DURATION.\nObject store = " + objectStoreName + ", VerityDomainConfiguration.LeaseDuration = " + leaseDuration + " seconds is too low.\nIncrease to at least " + (((t3-t2)/500)+600) + " or higher since elapsed time of " + ((t3-t2)/1000) + " seconds was just measured." );
                    }
                    else if ( ((t3-t2)/1000) > (leaseDuration/2) ) {
                        logger.error("CBR configuration error on object store " + objectStoreName + ": VerityDomainConfiguration.LeaseDuration = " + leaseDuration + " seconds is too low. \nIncrease to at least " + (((t3-t2)/500)+600) + " or higher since elapsed time of " + ((t3-t2)/1000) + " seconds was just measured." );
                    }
                    
                    if (logger.isSummaryTraceEnabled()) {
                        logger.traceSummary(
                            "Submitted CBR index batch " + (loopNum > 0 ? "(retry #" + loopNum + ")" : "") + " of " + numUpdatesSubmitted + " requests for collection " +
                            vc.get_CollectionName() + " on object store " + objectStoreName +
                            " to indexer " + getVerityLogonManager().getIndexServerName() + ", times(msecs): startup = " + startupTime +
                            ", memWait = " + (t2-t1) +
                            ", getObject = " + getObjectTime +
                            ", getContentOverhead = " + getContentOverheadTime +
                            ", getContent = " + getContentTime +
                            ", getProperty = " + getPropertyTime +
                            ", overhead2 = " + overhead2Time + 
                            (CBRPreFilterEnabled ?  ", filtering = " + PreFilterTotalTime + ", indexing = " + (t3-t2) : ", indexing = " + (t3-t2)) +
                            ", total = " + (t3-startTime) +
                            (numInvalidElements > 0 ? ", #bytes = n.a." : (", bytes = " + numBytesInBatch + ", kbytes/sec = " + ( (t3-startTime) <= 0 ? "n.a." : Long.valueOf(numBytesInBatch/(t3-startTime))) ) ));
                    }                        

                    // All requests written in this pass become succeeded together once the submit
                    // returns; if the submit throws, they stay in progress.
                    for(int i=0; i<indexRequestList.size(); ++i) {
                        IndexRequest ir = indexRequestList.get(i);
                        if( ir.getResult() == IndexRequest.ResultInProgress ) {
                            ir.setResult(IndexRequest.ResultSucceeded);
                        }
                    }
                }
                finally {
                    // The permits are returned even when the submit throws.
                    vlm.getMemUseSem().release(biggestFileInBatchInMB);
                }
            }
            
        }
        finally {
            // close all open files
            if( bifFileWriter != null ) {
                try {
                    bifFileWriter.close();
                } catch (Exception e) {
                    logger.error("CBR Index: Can't close BIF file", e);
                }
            }
            if( propFileWriter != null ) {
                try {
                    propFileWriter.close();
                } catch (Exception e) {
                    logger.error("CBR Index: Can't close property file", e);
                }
            }
            if( contentFileWriter != null ) {
                try {
                   contentFileWriter.close();
                } catch (Exception e) {
                   logger.error("CBR Index: Can't close content file", e);
                }
            }
            
	        // cleanup files, if needed
	        if( ! CBRLeaveTempFiles ) {
	            // Deletes the bulk file, the property files, the pre filter outputs and the
	            // caller-owned content files of this pass; failures are logged and the remaining
	            // files are still tried.
	            for(int i=0; i<filesToDelete.size(); ++i) {
	                File f = (File)filesToDelete.get(i);
	                try {
	                    f.delete();
	                } catch (Exception e) {
	                    logger.error("CBR Index: Can't delete file " + f.getAbsolutePath(), e);
	                }
	            }
	        }
        }

        return numUpdatesSubmitted;
    }

   

    // Submits the delete requests of the batch to Verity.  The first pass handles deletes that
    // must precede a create of the same element, the second pass the remaining deletes.
    private int indexDeleteFromVerity(boolean firstPass, ObjectStoreCache osc, VerityIndexArea via, VerityCollection vc)
            throws Exception {
        // Sends the pass's deletes as one document batch. A request qualifies when it is a delete,
        // is not yet attempted and its deleteBeforeCreate flag equals firstPass. Returns the
        // number of deletes submitted.
        int numDeletesSubmitted = 0;
        
        PCH.CombinedBatchCounter deleteDur = null;

        try {
            if (PCH.isRunning) {
                deleteDur = PCH.startCombinedBatchDurationByServer("CBR Executor for Verity", "Delete Batch");
            }

            for (int i = 0; i < indexRequestList.size(); ++i) {
                IndexRequest ir = indexRequestList.get(i);

                if( ir.getOperation() == IndexRequest.OperationDelete
                        && ir.getResult() == IndexRequest.ResultNotAttempted
                        && ir.getDeleteBeforeCreate() == firstPass ) {

                	// This check reads the batch's verityCollection field. With an UNAVAILABLE
                	// collection, deletes are marked done without contacting the server.
                	if (verityCollection.get_ResourceStatus() == ResourceStatus.UNAVAILABLE) {
                        logger.traceDetail(" Verity collection " + verityCollection.get_CollectionName() + " is UNAVAILABLE. So Skipping indexDeleteFromVerity");
                		ir.setNote("Skipped due to UNAVAILABLE collection "+verityCollection.get_CollectionName() );
                		ir.setResult(IndexRequest.ResultSucceeded);
                	}
                	else {
                        // a retried delete is skipped if the element still exists in the same collection
                		if(ir.isRetry()){
                            ClassInfo ci = osc.getClassInfoNoError(ir.getTargetIdClass());
                			if( ci != null ) {
                                PropertyFilter pf = new PropertyFilter();
        	                    pf.addIncludeProperty(0, null, null, "IndexationId", null);
        	                    pf.addIncludeProperty(1, null, null, "ContentElements", null);
        	                    pf.addIncludeProperty(1, null, null, "ElementSequenceNumber", null);
        	                    EngineObject eo = IndependentClassRetriever.getObjectById( osc, ci, ir.getTargetId(), pf, pf, false, false );
        	                    if(eo != null){
        	                    	Id idxId = eo.getProperties().getIdValue("IndexationId");
        	                    	if(ir.getIndexationId().equals(idxId)){
        	                    		int numPages = 0;
        	                    		if( eo.getProperties().isPropertyPresent("ContentElements") ) {
	                                        DependentObjectList dol = eo.getProperties().getDependentObjectListValue("ContentElements");
	                                        int j;
	                                        for (j=0; j<dol.size(); ++j){
	                                        	ContentElement ce = (ContentElement) dol.get(j);
	                                        	if(ce instanceof ContentTransfer){
	                                        		if(((ContentTransfer)ce).get_ElementSequenceNumber().intValue() == ir.getElementSequenceNumber()){
	                                        			ir.setResult(IndexRequest.ResultSucceeded);
	                                        			ir.setNote("skipped due to out of order delete");
	                                        			break;
		                                        	}
	                                        	}
	                                        }
	                                        if(j< dol.size())
	                                        	continue;
        	                    		}
        	                    	}
        	                    }
                			}
                		}

                        // The document batch is opened with the first delete that is sent, so a
                        // pass without deletes opens none.
                        if (numDeletesSubmitted == 0) {
                            getVerityLogonManager().getCollection().beginDocumentBatch((short) 3, 0);
                        }

                        // A collection with an OriginalOrdinal uses 3.x keys built from the
                        // content file path of the area's storage area; other collections use the
                        // 4.x key made of id and sequence number.
                        if (vc.get_OriginalOrdinal() != null) {
                            // 3.x style key, based on the content file path
                            StorageAreaImpl sai = ContentStorage.getStorageAreaByIndexAreaId(objectStoreId, via.get_Id());
                            BaseContentArea bca = ContentStorage.getContentArea(objectStoreId, sai.getObjectId());
                            
                            String vdkkey = get3xVDKKey(bca, ir);
                            getVerityLogonManager().getCollection().deleteDocument(vdkkey);
                        } else {
                            String vdkkey = get4xVDKKey( ir.getTargetId(), ir.getElementSequenceNumber() );
                            getVerityLogonManager().getCollection().deleteDocument(vdkkey);                                
                        }

                        if (ir.getOperation() == IndexRequest.OperationSkip) {
                            if (logger.isDetailTraceEnabled()) {
                                logger.traceDetail("SKIPping the Index Request -targetId=" + ir.getTargetId());
                            }
                            recordFailure(ir.getTargetId(), ir.getTargetIdClass(), IndexingFailureCode.MARKED_AS_SKIPPED);
                        }

                        if (logger.isDetailTraceEnabled()) {
                            logger.traceDetail("CBR prepare delete #"+(i+1)+".  TargetId="+ ir.getTargetId() + ", elem seq#=" +
                                    ir.getElementSequenceNumber() + ", status=" + ir.getStatusName() + ", object store " + objectStoreName );
                        }

                        // Stays in progress until the batch has been submitted.
                        ir.setResult(IndexRequest.ResultInProgress);

                        ++numDeletesSubmitted;
                    }
                }
            }            
        } finally {
	        if (PCH.isRunning) {            
	            PCH.stopCombinedBatchDuration(deleteDur, numDeletesSubmitted);
	        }
        }

        long t1 = TimerMeasurement.getMillis();

        // The batch is submitted only when at least one delete was added; every request still in
        // progress then becomes succeeded.
        if (numDeletesSubmitted > 0) {            
            PCH.CombinedBatchCounter verityDeleteDur = null;
            if (PCH.isRunning) {
                verityDeleteDur = PCH.startCombinedBatchDurationByServer("CBR Executor for Verity", "Verity Delete Batch");
            }
            try {
                getVerityLogonManager().getCollection().submitDocumentBatch();
            } finally
            {
            	if (PCH.isRunning) {
            		PCH.stopCombinedBatchDuration(verityDeleteDur, numDeletesSubmitted);
            	}
            }
        
	        if (logger.isSummaryTraceEnabled()) {
	            logger.traceSummary( "Submitted CBR delete batch of " + numDeletesSubmitted + " requests for collection " +
	                                 vc.get_CollectionName() + " on object store " + objectStoreName + " indexer " + 
	                                 getVerityLogonManager().getIndexServerName() + " index area " +
	                                 " in " + (TimerMeasurement.getMillis()-t1) + " msecs");
	        }                        

	        for(int i=0; i<indexRequestList.size(); ++i) {
	            IndexRequest ir = indexRequestList.get(i);
	            if( ir.getResult() == IndexRequest.ResultInProgress ) {
	                ir.setResult(IndexRequest.ResultSucceeded);
	            }
	        }
        
        }

        return numDeletesSubmitted;
    }

    private void indexLogWorkDone() {
        
        if (logger.isDetailTraceEnabled()) {
	        // detailed tracing of each request of the batch
	        for (int i = 0; i < indexRequestList.size(); i++) {
	            IndexRequest ir = indexRequestList.get(i);
	            logger.traceDetail("CBR index request #" + (i+1) + " completed, operation=" + ir.getOpName() +
	                    ", targetId=" + ir.getTargetId() + 
	                    ", elem seq#=" + ir.getElementSequenceNumber() + 
	                    ", note='" + ir.getNote() + "'" +
	                    ", result=" + ir.getResultName() + ", status=" + ir.getStatusName());
	        }
        }
    }
    
    /**
     * Keeps a running count of objects written to the collection and checks the real size only
     * when that count passes the limit. The limit is a tenth of maxObjectsPerCollection, replaced
     * by CBRSizeCheckCount when that is positive, and capped at 10000. Example:
     * maxObjectsPerCollection 50000 gives 5000, so after 4990 objects a batch of 20 brings the
     * count to 5010, which resets it to 0 and triggers a check.
     */
    private boolean indexCheckOverflow( int numUpdatesSubmitted, ObjectStoreCache osc, VerityIndexArea via, VerityCollection vc ) {
        
        boolean collectionMarkedFull = false;
        
        // Batches that wrote nothing leave the counts unchanged and skip the check.
        if (numUpdatesSubmitted <= 0 )
            return collectionMarkedFull;
        
        // count the objects written and only check the collection size every so often
        long cnt = -1;
        // The lock on the shared counts map and the per-collection lock keep executors working on
        // the same collection from losing each other's updates.
        synchronized( collectionCounts ) {
            CollectionCounts colInfo = getCollectionCounts(vc.get_Id(), objectStoreId );            
            synchronized( colInfo ) {
                cnt = colInfo.objectsRecentlyWritten;
                int limit = maxObjectsPerCollection / 10;
                if( CBRSizeCheckCount > 0 ) {
                    limit = CBRSizeCheckCount;
                }
                if( limit > 10000 ) {
                    limit = 10000;
                }
                // A negative count means nothing has been written yet. Starting from a random
                // offset below the limit spreads the first checks of many collections: with limit
                // 5000 and an offset of 3000, a first batch of 100 starts the count at 3100.
                if( cnt < 0 ) {
                    // startup with random so not all collections are checked at once
                    cnt = numUpdatesSubmitted + randomNumGenerator.nextInt(limit);
                }
                else {
                    cnt = numUpdatesSubmitted + cnt;
                }
                if( cnt > limit ) {
                    cnt = 0;
                }
                colInfo.objectsRecentlyWritten = cnt;
                // objectsInCollection is an estimate between checks; checkNumObjectsInCollection
                // replaces it with the live document count.
                colInfo.objectsInCollection += numUpdatesSubmitted;
            }
        }
        // A count reset to 0 signals that the real size should be read; this runs outside the
        // locks because it contacts the admin server.
        if( cnt == 0 ) {
            // check size of collection
            collectionMarkedFull = checkNumObjectsInCollection( vc, via, osc );
        }
        
        return collectionMarkedFull;
    }
    
    /**
     * Returns an admin connection to the admin host of the batch's index server, or null when
     * there is no logon or no domain configuration; the caller must disconnect any non-null
     * result.
     */
    private VAdministration getAdminServerForCollection( VerityCollection vc )
        throws Exception {
        // Open up a verity administration connection to the admin server of the index server
        VAdministration adm = null;
        adm = VerityLogonManager.adminConnect(objectStoreId);
        if (verityLogonManager == null) {
            if (logger.isSummaryTraceEnabled()) {
                logger.traceSummary("Can't check " + vc.get_CollectionName() + " because not logged on" );
            }
            VerityLogonManager.adminDisconnect(adm);
            return null;
        }
        
        IndexServiceConfiguration ssc = IndexServiceConfiguration.getConfiguration(adm, verityLogonManager.getIndexServerName());
        // When the index server's host alias differs from that of the default connection, the
        // default connection is closed and a new one is opened to that host with the domain
        // configuration's user, domain and password, which is decrypted through the domain master.
        String admAlias = ssc.getHostAlias();

        if (!admAlias.equals(adm.getAdminAlias())) {
            // the index server isn't on the default admin host, connect to its admin host
            AdminServiceConfiguration asc = AdminServiceConfiguration.getConfiguration(adm, admAlias);

			// get name/password
            GCDObject verityDomainConfig = GCDHelper.getVerityDomainConfiguration( objectStoreId );
            
            if( verityDomainConfig == null ) {
                if( logger.isSummaryTraceEnabled() ) {
                    logger.traceSummary( "Can't check collection " + vc.get_CollectionName() + " because no domain config" );
                }                    
                VerityLogonManager.adminDisconnect(adm);
                return null;
            }
            
            String username = verityDomainConfig.getStringValue( GCDAttributeId.USER_NAME, 0 );
            byte[] cryptpw = verityDomainConfig.getBinaryValue( GCDAttributeId.USER_PASSWORD, 0 );
            String pswd = DomainContext.getMaster().masterDecryptDecodeString( cryptpw );
            String domain = verityDomainConfig.getStringValue(GCDAttributeId.USER_DOMAIN,0);

            String adminHost = asc.getHostName();
            // -1 is passed when the admin service reports no port.
            int adminPort = -1;
            Long tmp = asc.getPort();
            if( tmp != null ) {
                adminPort = tmp.intValue();
            }
            
            VerityLogonManager.adminDisconnect(adm);
            adm = null;
            adm = VerityLogonManager.adminConnect( adminHost, adminPort, domain, username, pswd, null, true );
       }
       return adm;
    }

    /**
     * Marks the collection FULL in the database while holding the DDState row lock, which
     * serializes changes to an area's collection list. Returns true only when this call changed
     * the status; a collection that is already FULL, or not found in the refetched area, gives
     * false.
     */
    public static boolean markCollectionFull(VerityIndexArea via, VerityCollection vc, ObjectStoreCache osc) {
        // serialize changes to the collection list
        DBContext dbContext = CallState.getCallContext().getDBContext(osc.getObjectStoreId());
        DBStatementSelect stmt = new DBStatementSelect(dbContext);
        try {
            stmt.addToSelectList("*");
            stmt.appendFromClause(stmt.getQualifiedDBObjectName("DDState"));
            stmt.setUseUpdateLock(true);
            DBResult res = stmt.execute();
            if (!res.nextRow()) {
                throw new EngineRuntimeException(ExceptionCode.DB_NO_RESULT);
            }
        }
        finally {
            stmt.close();
        }

        boolean collectionMarkedFull = false;

        // refetch the index area to see the current collection states
        PropertyFilter iaFilter = IndexAreaCache.getIndexAreaFilter();
        // Works on a fresh copy of the index area, so a FULL status set by another thread while
        // this one waited for the lock is visible.
        via = (VerityIndexAreaImpl)IndependentClassRetriever.getObjectById(osc, osc.getClassInfo(Constants.Class_IndexArea), via.get_Id(), iaFilter, iaFilter, false, true);
        VerityCollectionList vcl = via.get_VerityCollections();
        VerityCollection lockedVc = null;
        int i;
        // Finds the collection by id; a loop that runs to the end means the collection is not in
        // the area.
        for( i=0; i<vcl.size(); ++i ) {
            lockedVc = (VerityCollection)vcl.get(i);
            if( lockedVc.get_Id().equals(vc.get_Id()) ) {
                break;
            }
        }

        if( i >= vcl.size() ) {
            logger.error("Can't find collection named " + vc.get_CollectionName() + " to check collection size");
        }
        else if( lockedVc.get_ResourceStatus() != ResourceStatus.FULL ) {
            lockedVc.set_ResourceStatus(ResourceStatus.FULL);
            // Collection validation is switched off for this save and restored afterwards, even if
            // the save throws.
            boolean shouldVal = CallState.getCallContext().getExecutionValues().shouldValidateVerityCollections();
            try {
                CallState.getCallContext().getExecutionValues().setShouldValidateVerityCollections(false);
                via.save(RefreshMode.NO_REFRESH);
            }
            finally {
                CallState.getCallContext().getExecutionValues().setShouldValidateVerityCollections(shouldVal);
            }
            collectionMarkedFull = true;
        }

        return collectionMarkedFull;
    }

    // Reads the number of documents in the collection and marks it full when over the limit
    private boolean checkNumObjectsInCollection( VerityCollection vc, VerityIndexArea via, ObjectStoreCache osc ) {
        // Reads the live document count from the collection's admin server and marks the
        // collection full when the count reaches maxObjectsPerCollection. Any error while getting
        // the statistics is logged and treated as not full.
        long t1 = TimerMeasurement.getMillis();
        boolean collectionMarkedFull = false;
        VAdministration adm = null;
        CollectionStatistics cs = null;
        CollectionConfiguration cc = null;

        // Without a batch logon the collection cannot be checked, and it is left as not full.
        if( verityLogonManager == null ) {
            if( logger.isSummaryTraceEnabled() ) {
                logger.traceSummary("Can't check for overflow of collection " + vc.get_CollectionName() + " because not logged on");
            }
            return collectionMarkedFull;
        }

        String admAlias = null;
        try {
            adm = getAdminServerForCollection(vc);
            if( adm == null ) {
                return false;
            }
            admAlias = adm.getAdminAlias();
            cc = CollectionConfiguration.getConfiguration(adm, admAlias, vc.get_CollectionName());
            cs = cc.getStatistics();
        }
        catch( Throwable e ) {
            logger.error("Can't check collection size for collection named " + vc.get_CollectionName() + " from admin server: " + admAlias, e);
            if( adm != null ) {
                VerityLogonManager.adminDisconnect(adm);
            }
            return collectionMarkedFull;
        }

        // Example: with maxObjectsPerCollection 50000, 50000 live documents are enough to mark the
        // collection full.
        long cnt = cs.getNumberLiveDocuments();
        if( cnt >= maxObjectsPerCollection ) {
            int retries = 0;
            // Marking the collection full runs in its own user transaction and is repeated until
            // it commits; each failure goes to analyzeTransactionError with the retry count.
            while( true ) {
                try {
                    beginUserTransaction();
                    collectionMarkedFull = markCollectionFull(via, vc, osc);
                    commitUserTransaction();
                    break;
                }
                catch( Throwable t ) {
                    ++retries;
                    analyzeTransactionError(t, retries, "CBR: Can't update VerityCollection.ResourceStatus to FULL for collection" + vc.get_CollectionName());
                }
            }
        }

        if( adm != null ) {
            VerityLogonManager.adminDisconnect(adm);
        }

        long t2 = TimerMeasurement.getMillis();

        // The measured count replaces the estimate kept by indexCheckOverflow.
        CollectionCounts colInfo = getCollectionCounts(vc.get_Id(), objectStoreId );
        synchronized( colInfo ) {
            colInfo.objectsInCollection = cnt;
        }

        if( logger.isSummaryTraceEnabled() ) {
            logger.traceSummary("Checked collection size for " + vc.get_CollectionName() + ", "
                    + (collectionMarkedFull ? "Collection set to FULL in " : "Collection not full in ") + (t2-t1)
                    + " msecs, max #object/collection = " + maxObjectsPerCollection + ", #current objects = " + cnt);
        }

        return collectionMarkedFull;
    }


    /**
     * Optimizes the collection once every optimizationInterval calls, or at once when
     * collectionMarkedFull is set. Under the exclusive and single locking strategies it takes an
     * exclusive claim on the collection lock and skips the work while another claim is exclusive;
     * under the concurrent strategy it takes no lock.
     */
    private void indexCheckOptimization( VerityCollection vc, boolean collectionMarkedFull ) 
    {
        // Do this every number of batches, or whenever the collection was marked full

        int optimizationInterval = 3;
        
        // The interval of 3 applies only when there is no domain configuration. With one, a
        // missing OPTIMIZATION_INTERVAL reads as 0, which turns periodic optimization off and
        // leaves only forced runs.
        GCDObject verityDomainConfig = GCDHelper.getVerityDomainConfiguration(objectStoreId);
        if (verityDomainConfig != null) {
            optimizationInterval = verityDomainConfig.getIntegerValue(GCDAttributeId.OPTIMIZATION_INTERVAL, 0, 0);
        }
        
        if( optimizationInterval <= 0 &&
            ! collectionMarkedFull ) {
            return;
        }

        boolean shouldOptimize = false;

        // mark it in a synchronized block
        synchronized( collectionCounts ) {
            CollectionCounts colInfo = getCollectionCounts(vc.get_Id(), objectStoreId );            
            // Example with interval 3: batchCount values 1 and 2 are incremented; at 3 the
            // collection is optimized and the count starts again at 1, so one call in three
            // optimizes.
            if( colInfo.batchCount < optimizationInterval
                    && ! collectionMarkedFull ) {
                ++colInfo.batchCount;
            }
            else {
                colInfo.batchCount = 1;
                shouldOptimize = true;
            }
        }
        
        if( shouldOptimize ) {
            boolean doOptimize = false;
            Semaphore theLock = null;
            try {
                // Locking depends on the dispatcher's strategy: exclusive and single use the
                // per-collection semaphore, concurrent uses none, and any other value neither
                // locks nor optimizes.
                switch (CBRDispatcher.lockingStrategy) {
                case CBRDispatcher.optLockExcl:
                case CBRDispatcher.optLockSingle:
                    // find lock instance
                    theLock = getCollectionLock( vc.get_Id() );
                    // A collection already claimed exclusively is skipped by this call.
                    if( ! theLock.isClaimedExclusive() ) {
                        doOptimize = true;
                    }
                    break;
                    
                case CBRDispatcher.optLockConcurrent:
                    doOptimize = true;
                    break;

                default:
                    break;
                }
                   
                if( ! doOptimize ) {
                    if( logger.isModerateTraceEnabled() ) {
                        logger.traceModerate("Skipping optimization of collection " + vc.get_CollectionName() + " since already in progress"); 
                    }   
                 }
                else {
                    // trade the shared lock for an exclusive one
                    if (theLock != null && ! collectionMarkedFull) {
                        // Only a periodic run, which indexRequests makes while it holds its shared
                        // claim, releases that claim first; a forced run from postProcessBatch
                        // claims exclusively straight away.
                        theLock.releaseShared();
                    }
                    if (theLock != null) {
                        theLock.claim();
                    }

                    if( verityLogonManager != null ) {                        
                        // The batch logon is freed and replaced by one made for optimization,
                        // which passes true where the batch logon passes false.
                        verityLogonManager.freeLogon(0, objectStoreId);
                    }
                    else {                        
                        verityLogonManager = new VerityLogonManager();
                    }
                    
                    verityLogonManager.indexLogon(objectStoreId, vc, verityIndexArea, indexRequestList, true, this);
                        
                    // bits: 1 MaxMerge, 2 Squeeze, 4 VdbOpt, 8 SpanWord, 0x10 MaxClean
                    int optimizeOption = 13;
                    // The default mask of 13 is MaxMerge, VdbOpt and SpanWord, and
                    // optimizeNoSpanWord gives 5 (MaxMerge, VdbOpt). A forced run adds Squeeze,
                    // turning 13 into 15 and 5 into 7.
                    if( CBROptimizeOption == CBRExecutorForVerity.optimizeNoSpanWord) {
                        optimizeOption = 5;                        
                    }
                    if( collectionMarkedFull ) {
                        optimizeOption |= 2;
                    }
                    
                    if( logger.isSummaryTraceEnabled() ) {
                        logger.traceSummary("Starting optimization of collection " + vc.get_CollectionName() + " with optimize types:"
                                + ((optimizeOption & 1) > 0 ? " MaxMerge" : "")
                                + ((optimizeOption & 4) > 0 ? " VdbOpt" : "")
                                + ((optimizeOption & 8) > 0 ? " SpanWord" : "")
                                + ((optimizeOption & 2) > 0 ? " Squeeze" : "")
                                + ((optimizeOption & 0x10) > 0 ? " MaxClean" : ""));                        
                    }

                    long t1 = TimerMeasurement.getMillis();

                    try {
                        // Optimization errors are only logged, so indexing goes on after a failed
                        // optimize.
                        if (getVerityLogonManager().getCollection() != null) {
                            getVerityLogonManager().getCollection().optimize(optimizeOption);
                        }
                    } catch (Exception e) {
                        logger.error("Can't optimize collection " + vc.get_CollectionName(), e);
                    }
                        
                    long t2 = TimerMeasurement.getMillis();

                    Duration pchOptimizationDuration = null;
                    try {
                        if (PCH.isRunning) {
                            pchOptimizationDuration = PCH.lookupDurationByServer("CBR Executor for Verity", "Index Optimization", "Duration");
                            pchOptimizationDuration.start();
                        }

                            // report the collection size, at info level if the optimization took over an hour
                            if (logger.isSummaryTraceEnabled() || (t2-t1) > (60 * 60 * 1000) ) {
                                // Size reporting reconnects to the admin server, and the count is
                                // -1 when the statistics cannot be read. Returning when no
                                // connection is available still runs both finally blocks, so the
                                // timer stops and the locks and logon are released.
                                VAdministration adm = null;
                                CollectionStatistics cs = null;
                                CollectionConfiguration cc = null;
                                String admAlias = null;
                                try {
                                	adm = getAdminServerForCollection(vc);
                                	if( adm == null ) {
                                		return;
                                	}
                                	admAlias = adm.getAdminAlias();
                                    cc = CollectionConfiguration.getConfiguration(adm, admAlias, vc.get_CollectionName());
                                    cs = cc.getStatistics();
                                } catch (Exception e) {
                                    logger.error("Can't check collection size for collection named " + vc.get_CollectionName() + " from admin server: " + admAlias, e);
                                }
                                long cnt = -1;
                                if (cs != null)
                                    cnt = cs.getNumberLiveDocuments();
                                if (adm != null)
                                    VerityLogonManager.adminDisconnect(adm);
                                String s = "Optimized Verity collection: " + vc.get_CollectionName() + " in " + (t2-t1) + " msecs, size = " + cnt + " objects";
                                if( logger.isSummaryTraceEnabled() ) {
                                    logger.traceSummary(s);                        
                                }
                                else {
                                    logger.info(s);
                                }
                            }
                    } finally
                    {
                        if (PCH.isRunning && pchOptimizationDuration != null) {
                            pchOptimizationDuration.stop(true);
                        }
                    }
                }
            }
            finally {                
                // Releases the exclusive claim taken above and, for a periodic run, restores the
                // shared claim that indexRequests still releases in its own finally block.
                switch (CBRDispatcher.lockingStrategy) {
                case CBRDispatcher.optLockExcl:
                case CBRDispatcher.optLockSingle:
                    // release lock
                    if (doOptimize) {
                        theLock.release();                        
                    }
                    // restore the shared claim of the caller
                    if (doOptimize && ! collectionMarkedFull) {
                        theLock.claimShared();
                    }
                    break;

                default:
                    break;
                }

                // The optimization logon is dropped here; the next getVerityLogonManager call logs
                // on again for the batch.
                if( verityLogonManager != null ) {
                    verityLogonManager.freeLogon(0, objectStoreId);
                    verityLogonManager = null;
                }
            }
        }
    }

    /**
     * Collects the distinct admin host aliases of the area's index and search servers, so a host
     * that serves both kinds appears once. A failure looking up any configuration ends the call
     * with an exception that names the server and the area.
     */
    public static String[] getVerityAdminServersForIndexArea(VAdministration vadmin, VerityIndexArea via) {
        HashSet hs = new HashSet();

        // Get verity index server host names
        StringList vis = via.get_VerityIndexServers();
        
        addToAdminSetForIndex(hs, vis, vadmin, via);

        // Get the admin servers of the search servers
        StringList vss = via.get_VeritySearchServers();

        addToAdminSetForSearch(hs, vss, vadmin, via);

        String[] adminServers = new String[hs.size()];
        int i = 0;
        // Copies the set into an array in the set's iteration order.
        for (Iterator it = hs.iterator(); it.hasNext();) {
            adminServers[i++] = (String)it.next();
        }
        return adminServers;
        }
    
    /**
     * Maps each search server alias to the host alias from its server configuration.
     */
    private static void addToAdminSetForSearch(HashSet adminSet, StringList serverList, VAdministration vadmin, VerityIndexArea via) {
        for (int i = 0; i < serverList.size(); i++) {
            try {
                ServerServiceConfiguration ssc = ServerServiceConfiguration.getConfiguration(vadmin, (String) serverList.get(i));
            
                String aliasName = ssc.getHostAlias();

                // add to the list of admin servers
                adminSet.add(aliasName);
            } catch (Exception e) {
                throw new EngineRuntimeException(e, ExceptionCode.CBR_CANT_GET_SEARCH_CONFIG, new Object[] {serverList.get(i), via.get_DisplayName(), e.getMessage()});
            }
        }
    }

    /**
     * Maps each index server alias to the host alias from its index configuration.
     */
    private static void addToAdminSetForIndex(HashSet adminSet, StringList serverList, VAdministration vadmin, VerityIndexArea via) {
        for (int i = 0; i < serverList.size(); i++) {
            try {
                IndexServiceConfiguration ssc = IndexServiceConfiguration.getConfiguration(vadmin, (String) serverList.get(i));
            
                String aliasName = ssc.getHostAlias();

                // add to the list of admin servers
                adminSet.add(aliasName);
            } catch (Exception e) {
                throw new EngineRuntimeException(e, ExceptionCode.CBR_CANT_GET_INDEX_SERVER_CONFIG, new Object[] {serverList.get(i), via.get_DisplayName(), e.getMessage()});
            }
        }
    }
    
    /**
     * Example: C:\tmp\a.doc becomes C:/tmp/a.doc.
     */
    private String getVerityFileName(String fileName) {
        // Verity file names use forward slashes
        return fileName.replace('\\', '/');
    }
    
    // builds the key of a document: prefix, object id without braces and hyphens, "X", element sequence number
    private String get4xVDKKey(Id targetId, int elemSeqNum) {
        // Example: id {12345678-9ABC-DEF0-1234-56789ABCDEF0} with element 3 gives
        // IZ123456789ABCDEF0123456789ABCDEF0X3; substring(1, 37) drops the braces and the hyphens
        // are removed afterwards.
        String idstr = targetId.toString().substring(1,37).replaceAll("-", "");
        String vdkkey = KeyPrefix4x + idstr + "X" + elemSeqNum;
        return vdkkey;
    }

    /**
     * Builds the key format that collections with an OriginalOrdinal use. For file areas it is the
     * content file's path; for database areas it is the path the element would have in the
     * original file store under system, with the first two characters of its file name replaced by
     * FI. Other content area kinds are not supported.
     */
    private String get3xVDKKey(BaseContentArea bca, IndexRequest ir) {
        StorageAreaImpl sai = bca.getStorageArea();
        String vdkkey;
        if( bca instanceof FileContentArea ) {
            // file location, locate the file on disk
            FileContentArea fca = (FileContentArea)bca;
            ContentElementInfo cei = new ContentElementInfo(null, ir.getElementSequenceNumber(), 0, null);
            vdkkey = fca.getPathAndFile(ir.getTargetId(), cei, ir.getRetrievalNameExt()); 
        }
        else if( bca instanceof DatabaseContentArea ) {
            // no location for DB, use the original file store
            Id fsid = sai.getOriginalFilestoreId();
            FileStorageArea fsa = (FileStorageArea)ContentStorage.getStorageArea(objectStoreId, fsid);
            String path = fsa.get_RootDirectoryPath();
            FileContentArea fca = (FileContentArea)ContentStorage.getContentArea(objectStoreId, fsid);
            vdkkey = path+File.separator+"system"+File.separator+"FI"+
                     fca.getFilename(ir.getTargetId(), ir.getElementSequenceNumber(), ir.getRetrievalNameExt()).substring(2);            
        }   
        else
            throw new EngineRuntimeException(ExceptionCode.E_NOT_SUPPORTED);
        
        return vdkkey;
    }
    
    /**
     * Reverses get4xVDKKey for the id: the 32 hex digits after IZ get hyphens after the 8th, 12th,
     * 16th and 20th digit (key positions 9, 13, 17 and 21) and braces around them. Keys without
     * the prefix give null.
     */
    protected static Id getIdFromVDKKEY(String vdkkey) {
        Id objectId = null;
        if (vdkkey.startsWith(KeyPrefix4x)) {
            // 2 char prefix followed by the 32 hex digits of the GUID without braces and hyphens
            StringBuffer sb = new StringBuffer(40);
            sb.append('{');
            for (int i = 2; i < 34; ++i) {
                sb.append(vdkkey.charAt(i));
                switch (i) {
                case 9: case 13: case 17: case 21:
                    sb.append('-');
                }
            }
            sb.append('}');
            objectId = new Id(sb.toString());
        }
        return objectId;
    }    
    
    protected static int getSeqNumFromVDKKEY(String vdkkey) {
        if (vdkkey.startsWith(KeyPrefix4x)) {
            // the sequence number follows the prefix, the 32 hex digits of the GUID and the "X"
            int pos = KeyPrefix4x.length()+32;
            // pos is 34, the end of the hex digits, and +1 skips the X, so a key ending in X3
            // yields 3 and one ending in X999999999 yields 999999999.
            String seqStr = vdkkey.substring(pos+1);
            return Integer.parseInt(seqStr);
        }
        else {
           // 3.x index entry
           throw new EngineRuntimeException(ExceptionCode.CBR_UNSUPPORTED_KEY);
        }
    }
    
    /**
     * Per-server temp directory: the area's temp path, or its root path when none is set, followed
     * by the local host name and the server instance name, for example /idx/tmp/host1/server1.
     */
    protected String getTempPathNameForIndexArea( VerityIndexArea via ) {
        String tdir = via.get_TempDirectoryPath();
        if( tdir == null || tdir.length() == 0 ) {
            tdir = via.get_RootDirectoryPath();
        }
        return tdir + File.separator + CBRIndexer.getLocalHost() + File.separator + GCDHelper.getServerInstanceName();        
    }
    
    // creates a temp file, recreating the directory once if that fails
    private File createTempFile( String prefix, File parentDirectory ) {        
        // Creates a temp file in the directory. On the first failure it recreates the directory
        // and the empty file and tries once more; a second failure throws.
        boolean retried = false;
        File tmpFile=null;
        for(;;) { // retry if failure
            try {
                tmpFile = File.createTempFile(prefix, null, parentDirectory);
                break;
            }
            catch( Exception e ) {
                if( ! retried  ) {
                    try {
                        // the directory may have been deleted
                        parentDirectory.mkdir();
                        createEmptyFile(parentDirectory);
                        retried = true;
                        continue;
                    }
                    catch( Exception e1 ) {
                        logger.error("Can't create temp file directory '" + parentDirectory.getPath() + "'due to error: " + e1.getMessage());
                    }
                }
                
                throw new EngineRuntimeException(e, ExceptionCode.RETRIEVE_CANT_CREATE_SEARCH_TEMP_DIR, 
                        new Object[] {parentDirectory.getPath()});
            }
        }
        return tmpFile;
    }
    
    private String getStellentOutputFileName(String fileName, String tempDirectoryName){
    	// The output name is ST plus the part of the input name that starts at the brace after FN,
    	// so .../FN{ab-cd}.doc gives <temp>/ST{ab-cd}.doc. Otherwise it is ST plus the name after
    	// the last separator, or ST plus the whole name when there is no separator.
    	int inx = fileName.indexOf("FN{");
		String s = null;
		if(inx >= 0){
			s = tempDirectoryName + File.separator + CBRPreFilterID + fileName.substring(inx+2);
		}
		else{
			inx = fileName.lastIndexOf(File.separator);
			if(inx >= 0)
				s = tempDirectoryName + File.separator + CBRPreFilterID + fileName.substring(inx+1);
			else
				s = tempDirectoryName + File.separator + CBRPreFilterID + fileName;
		}
		return s;
    }

    
    /**
     * Converts one file with the pre filter, using a timeout of initialTimeout times 2 to the
     * power of retryCount: with 60000 ms, pass 0 waits 60000 and pass 2 waits 240000. Returns true
     * when the request may go on and false when it is skipped; failures that end the request
     * record a failure code mapped from the filter result.
     */
    private boolean submitFileToPreFilter(
    		StellentFilter sf,
    		String inputFileName, String outputFileName, 
    		long initialTimeout, int maxRetryCount, int retryCount, IndexRequest ir)
    {
		if (retryCount > maxRetryCount) {
			logger.error( "retryCount = " + retryCount + ", maxRetryCount = " + maxRetryCount + ": BugBug - check logic");
			return false;
		}
		
		ExportStatusCode result = null;
		try {
			int timeout = (int)(initialTimeout * Math.pow(2.0, retryCount));
			
			if ((retryCount > 0) && logger.isDetailTraceEnabled()) {
				logger.traceDetail("retryCount = " + retryCount + ", timeout = " + timeout);
			}
			
			result = sf.convert(inputFileName, outputFileName, timeout);
			
			if (result.getCode() == ExportStatusCode.SCCERR_OK) {
				if( retryCount > 0 ) {
					logger.info("INSO Filter timeout retry #" + retryCount + ": " + " file = " + inputFileName + " (Successful)");
				}					
				return true;
			}
			else if (result.getCode() == ExportStatusCode.SCCERR_NOFILE) {
				return true;
			}
			else if (result.getCode() == ExportStatusCode.SCCERR_JAVA_TIMEDOUT) {
				// timeout
				logger.info( "INSO Filter timeout retry #" + retryCount + ": " + " file = " + inputFileName +
						", error message = " + result.getCodeText() +
						", error code = " + result.getCode() +
						", timeout = " + timeout +
						", maxRetryCount = " + maxRetryCount);
				
				// On a timeout at or beyond maxRetryCount the failure is recorded and false is
				// returned. Below it, passes 0 to 3 return true. From pass 4 on, when
				// maxRetryCount is larger, the remaining attempts run here with doubled timeouts,
				// for example passes 5 and 6 when maxRetryCount is 6.
				if (retryCount >= maxRetryCount) {
					logger.error( "maxRetryCount reached.  No longer retry.");
					recordFailure(ir.getTargetId(), ir.getTargetIdClass(), mapInsoFailure(result));
					return false;
				}
				else if (retryCount < 4) {
					// retried by the insert loop
					return true;
				}
				else {
					// Starting retry outside of the looping mechanism
					if (logger.isDetailTraceEnabled()) {
						logger.traceDetail("Starting retry outside of the looping machanism.");
					}
					retryCount++;
					for (; retryCount <= maxRetryCount; retryCount++) {
						timeout = (int)(initialTimeout * Math.pow(2.0, retryCount));
						if (logger.isDetailTraceEnabled()) {
							logger.traceDetail("retryCount = " + retryCount + ", timeout = " + timeout);
						}
						result = sf.convert(inputFileName, outputFileName, timeout);
						
						if (result.getCode() == ExportStatusCode.SCCERR_OK) {
							logger.info("INSO Filter timeout retry #" + retryCount + ": " + " file = " + inputFileName + " (Successful)");
							return true;
						}
						else if (result.getCode() == ExportStatusCode.SCCERR_NOFILE) {
							logger.error("INSO Filter timeout retry #" + retryCount + ": " + " file = " + inputFileName + " (file not found)" +
									", error message = " + result.getCodeText() +
									", error code = " + result.getCode());
						}
						else if (result.getCode() == ExportStatusCode.SCCERR_JAVA_TIMEDOUT) {
							logger.info("INSO Filter timeout retry #" + retryCount + ": " + " file = " + inputFileName +
									", error message = " + result.getCodeText() +
									", error code = " + result.getCode() +
									", timeout = " + timeout +
									", maxRetryCount = " + maxRetryCount);
							if (retryCount >= maxRetryCount) {
								logger.error( "maxRetryCount reached.  No longer retry.");
								recordFailure(ir.getTargetId(), ir.getTargetIdClass(), mapInsoFailure(result));
								return false;
							}
						}
						else {
							logger.error( "INSO Filter timeout retry #" + retryCount + ": " + " file = " + inputFileName +
									", error message = " + result.getCodeText() +
									", error code = " + result.getCode());
							recordFailure(ir.getTargetId(), ir.getTargetIdClass(), mapInsoFailure(result));
							return false;
						}
					}
					return false;
				}
			}
			else {
				logger.error( "INSO Filter error:  file = " + inputFileName + 
						", error message = " + result.getCodeText() +
						", error code = " + result.getCode());

				recordFailure(ir.getTargetId(), ir.getTargetIdClass(), mapInsoFailure(result));
				return false;
			}
		}
		catch (Exception ex) {
			// Any exception skips the request; a failure code is recorded only when a filter
			// result had already been obtained.
			ex.printStackTrace();
			if (result != null) {
				recordFailure(ir.getTargetId(), ir.getTargetIdClass(), mapInsoFailure(result));
			}
			return false;
		}
    }
    
    @Override
    public String toString() {
        return "CBRExecutoryForVerity " + objectStoreName;
    }
    
    /**
     * Adds ContentElements together with the element properties that the insert and reissue code
     * read (type, size, location, retrieval name and sequence number), plus the object's storage
     * policy and storage area.
     */
    private void addContentProps(PropertyFilter pf) {
        pf.addIncludeProperty(1, null, null, "ContentElements", null);
        pf.addIncludeProperty(1, null, null, "ContentType", null);
        pf.addIncludeProperty(1, null, null, "ContentSize", null);
        pf.addIncludeProperty(1, null, null, "ContentLocation", null);
        pf.addIncludeProperty(1, null, null, "RetrievalName", null);
        pf.addIncludeProperty(1, null, null, "ElementSequenceNumber", null);
        pf.addIncludeProperty(0, null, null, "StoragePolicy", null);
        pf.addIncludeProperty(0, null, null, "StorageArea", null);        
    }

    /**
     * Orders requests by target id, then element sequence number, then seqnum identity. The long
     * difference of the identities is reduced to its sign so that it fits the int result.
     */
    private static class IndexRequestSorter implements Comparator  
    {
        public int compare(Object o1, Object o2) {
            IndexRequest ir1 = (IndexRequest)o1;
            IndexRequest ir2 = (IndexRequest)o2;
            
            int cmp = ir1.getTargetId().compareTo(ir2.getTargetId());
            if( cmp != 0 ) {
                return cmp;
            }
            
            cmp = ir1.getElementSequenceNumber() - ir2.getElementSequenceNumber();
            if( cmp != 0 ) {
                return cmp;
            }
            
            long cmpl = ir1.getSeqnumIdentity() - ir2.getSeqnumIdentity();
            return cmpl == 0 ? 0 : (cmpl > 0 ? 1 : -1);
        }

        public boolean equals(Object obj) {
            return obj instanceof IndexRequestSorter;
        }
    };
    
    // maps a Verity error code to an indexing failure code
    protected IndexingFailureCode mapVerityIndexingFailure(int code) {
		// Verity error codes -140, -151, -142 and -26 map to MALFORMED, UNSUPPORTED_TYPE,
		// PASSWORD_PROTECTED and CONTENT_NOT_FOUND; every other code maps to OTHER.
		if (code == -140) {
            return IndexingFailureCode.MALFORMED;
        }
        else if (code == -151) {
            return IndexingFailureCode.UNSUPPORTED_TYPE;
        }
        else if ( code == -142 ) {
            return IndexingFailureCode.PASSWORD_PROTECTED;
        }
        else if ( code == -26 ) {
            return IndexingFailureCode.CONTENT_NOT_FOUND; 
        }
        
        return IndexingFailureCode.OTHER;
    }

    // Partition date value in hours since the Java epoch
    public static String convertToVarityPartitionDateValue( Date partitionValue ) {
        // Whole hours since the epoch, with the remainder dropped: 5,399,999 ms gives "1" and
        // 7,200,000 ms gives "2".
        return new Long( partitionValue.getTime() / (3600 * 1000) ).toString();
    }    
    
    private Semaphore getCollectionLock(Id collectionId) {
        // Executors that look up the same collection and object store get the same
        // CollectionCounts entry and therefore the same Semaphore.
        return getCollectionCounts(collectionId, objectStoreId).colLock;
    }

    @Override
    protected void getCollectionCounts(Id collectionId, int numInsertUpdateOpsCompleted) {
        if (CBRDispatcherForVerity.getQueueCounts) {
            CollectionCounts colInfo = CBRExecutor.getCollectionCounts(collectionId, objectStoreId);
            synchronized (colInfo) {
                colInfo.objectsInQueue -= numInsertUpdateOpsCompleted;
            }
        }
    }
}
