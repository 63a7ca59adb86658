package com.fentanix.engine.cbr.spi;

import com.fentanix.api.admin.CmTextSearchIndex;
import com.fentanix.api.admin.CmTextSearchIndexArea;
import com.fentanix.api.admin.ServerInstance;
import com.fentanix.api.core.Factory;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Property;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.exception.Exceptions;
import com.fentanix.apiimpl.property.PropertyStringImpl;
import com.fentanix.apiimpl.smm.PerformanceTimer;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.cbr.INSODeployment;
import com.fentanix.engine.cbr.StellentFilter;
import com.fentanix.engine.cbr.preprocessor.AsyncQueueManager;
import com.fentanix.engine.cbrspi.CSEAdmin;
import com.fentanix.engine.cbrspi.CSECollection;
import com.fentanix.engine.cbrspi.CSEConnection;
import com.fentanix.engine.cbrspi.CSEFactory;
import com.fentanix.engine.cbrspi.CSEIndexProcessing;
import com.fentanix.engine.cbrspi.CSEQuery;
import com.fentanix.engine.cbrspi.CSEQueryResultSet;
import com.fentanix.engine.cbrspi.CSEStartStop;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.gcd.ServerConfigHelper;
import com.fentanix.engine.util.Logger;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Proxy class used to interact with CSEIndexingFactory providers. It must be
 * able to handle the case where none are installed.
 */
public class CSEManager {

    private static Logger logger = Logger.getLogger(CSEManager.class,
            SubSystem.CBR);

    private static CSELoggerForSPI cseLogger = new CSELoggerForSPI( );

    /**
     * A null factory means no provider is available. It is also nulled when starting or stopping
     * the provider fails, after which hasSPIInstalled reports false.
     */
    private static CSEFactory cseFactory = null;
    private static CSEStartStop cseStartStop = null;

	// Configuration property naming the CSE provider factory class
	private static final String CSE_PROPERTY_FACTORY_NAME = "com.fentanix.engine.csespi.CSEIndexingFactory";
    private static final String CSE_DEFAULT_FACTORY = "com.fentanix.engine.cbrspi.cssimpl.CSECascadeFactory";
    /**
     * The factory class name is read once at class load, so changing the setting takes effect only
     * on a restart.
     */
    private static final String CSE_FACTORY = ConfigValueLookup.getValue( CSE_PROPERTY_FACTORY_NAME, CSE_DEFAULT_FACTORY );

    // Field name of the content elements in indexed documents
    private static final String CONTENT_ELEMENT_FIELD_NAME = "ContentElements";

    // Property value in summary tree which defines the partition date field.
    protected static final String datePartitionPropName = "cemp_partition_date";

    /**
     * Partition values are formatted in GMT so that the same instant gives the same value on
     * servers in different time zones.
     */
    private static final TimeZone GMT_TIME_ZONE = TimeZone.getTimeZone("GMT");

    // Output format of text search partition date values.
    private static final String DF_OUTPUT = "yyyyMMddHH";

    //---------------------------------------------------------
    // Summary size settings and constants
    //

    public static final int defaultStaticSummarySize = 512;
    public static final int defaultDynamicSummarySize = 10000;

    public static final int maxDynamicSummaryIndexingSize = Integer.MAX_VALUE;
    public static final int maxStaticSummaryIndexingSize = 65000;
    public static final int maxSummaryResultSize = 1024;
    public static final int minSummarySize = 64;

    /**
     * Extract a summary string from a query result
     *
     * @param summarySize  maximum length of the summary to extract
     * @return the Summary string; empty if none
     */
    public static String getSummary(CSEQueryResultSet rs, int summarySize) {
        // Get fragments with highlights if those fragments exist
        String sum = rs.getTextFragment();
        // The highlighted fragment is preferred, and the static summary is used only when the
        // fragment is null. An empty fragment is kept as it is.
        if (sum == null) {
            // Get static summary - the first x number of characters as specified by summarySize
            sum = rs.getSummary();
        }
        // The result is never null, and it is cut to at most summarySize characters.
        return getTrimSummary(sum, summarySize);
    }


    /**
     * Get a summary string trimmed to the summary size limit.
     *
     * @param summary  original summary string
     * @param summarySize  max size in chars
     * @return the trimmed summary string
     */
    private static String getTrimSummary(String summary, int summarySize) {

        // Get a summary string
        // Defend against null from CSSEngine
        if ( summary == null ) {
            summary = "";
        }
        else if (summary.length() > summarySize) {
            // The cut is by char count. A 1500-char summary with summarySize 1024 keeps chars 0 to
            // 1023. A negative summarySize makes substring throw.
            summary = summary.substring(0, summarySize);
        }
        return summary;
    }

    /**
     * If there is an implementation of CSEFactory installed, start up
     * its associated search server, otherwise deploy the OutsideIn SDK.
     */
    public static void start() {
        // The factory load is attempted only once per process. If it failed, start takes the
        // OutsideIn branch below.
        if (getCSEFactory()) {

        	// Clean up leftover Stellent temporary files
        	try {
        		// Leftover temp files must not block startup, so every throwable is swallowed
        		// here.
        		IndexHandle.deleteStellentTmpfiles();
        	}
        	catch (Throwable t) {
        		// Failures are ignored
        	}

        	// A failed filter init is logged and startup continues. A missing binary is only
        	// logged at info level because the filter may not be needed.
        	try {
        	    StellentFilter sf = new StellentFilter();
        		sf.initialize();
        	} catch (EngineRuntimeException ere){
                // Log message level as info if the server install is not configured to use INSO 
                if (ere.getExceptionCode() == ExceptionCode.CBR_INSO_INSTALL_BINARY_NOT_FOUND) {
                    logger.info ("Unable to initialize INSO filter because it is not configured correctly. This is only a problem if the IBM Text search or Thumbnail Generation component will be used ");
                    if (logger.isSummaryTraceEnabled()){
                        logger.traceSummary(Exceptions.printStackTrace(ere));
                    }
                }
                else {
        	        logger.error("Unable to initialize INSO filter", ere);
                }
        	} catch (Exception e) {
        		logger.error("Unable to initialize INSO filter", e);
        	}

        	// Start with a placeholder ServerInstance, then fetch this server's instance from the GCD.
			ServerInstance serverInstance = Factory.ServerInstance.getInstance( CallState.getCallContext().getDomain(), Id.ZERO_ID); //A default Server Instance ID

			// If this lookup fails, the placeholder instance with the zero id is what gets passed
			// to getStartStop.
			try {
				GCDObject siObj = GCDHelper.getServerInstance();
				serverInstance = Factory.ServerInstance.fetchInstance(CallState.getCallContext().getDomain(), siObj.getId(), null);
			}
			catch ( Exception ex ) {
				logger.error("Failed to get the ServerInstance ",ex);
			}

        	// Now get the CSE start stop interface
        	try {
        		// On failure the factory is cleared, and hasCheckedForFactory stays true. The
        		// provider is then treated as not installed for the rest of the process.
        		cseStartStop = cseFactory.getStartStop(serverInstance, cseLogger);
        	} catch (Exception e){
        		logger.error("Failed to get the CSEStartStop interface from " + cseFactory.getClass().getName(), e);
        		cseFactory = null;
        	}

        	try {
        		if(cseStartStop != null) {
        			cseStartStop.start();
        		}
        	} catch (Exception e){
    			// The message is built before cseFactory is nulled because it reads the factory's
    			// class name. cseFactory is non-null here because start only runs when
    			// getStartStop succeeded.
    			logger.error("Call to start on CSEStartStop failed " + cseFactory.getClass().getName(), e);
        		cseFactory = null;
        		cseStartStop = null;
    		}

        	// The server cache is loaded even when the provider failed to start.
        	initPCHCountersByCSSServer();
        }
        else {
        	// Without a CSE provider, deploy the OutsideIn SDK for thumbnail generation.
        	logger.traceDetail("Start OutsideIn SDK Deployment for Thumbnail Generation." );
        	try {
        		// A false return is turned into E_UNEXPECTED so that it is logged as an error by
        		// the catch below. It is not propagated out of start.
        		if ( !INSODeployment.deployINSO() ){
        			throw new EngineRuntimeException( ExceptionCode.E_UNEXPECTED );
        		}
        	} catch (EngineRuntimeException ere){
        		if (ere.getExceptionCode() == ExceptionCode.CBR_INSO_INSTALL_BINARY_NOT_FOUND){
        			logger.warn ("Unable to deploy OutsideIn SDK because it is not configured correctly. This is only a problem if Thumbnail Generation component will be used ");
        			if (logger.isSummaryTraceEnabled()){
        				logger.traceSummary(Exceptions.printStackTrace(ere));
        			}
        		}else {
        			logger.error("Unable to deploy OutsideIn SDK", ere);
        		}
        	} catch (Exception e){
        		logger.error("Unable to deploy OutsideIn SDK", e);
        	}
        }
    }

    private static void initPCHCountersByCSSServer (){
    	
    	// Load the text search server cache for all servers in the current site.
    	TextSearchServerCache.getAllServersInCurrentSite();
		
    }
    

    /**
     * Once set, a failed load is not retried. getCSEFactory then returns false until the factory
     * is set again.
     */
    private static boolean hasCheckedForFactory = false;

    private static boolean getCSEFactory(){

        if (cseFactory != null){
            return true;
        } else if (hasCheckedForFactory ){
            return false;
        }

        try {
        	// Load the provider factory with the class loader of the SPI interfaces.
            hasCheckedForFactory = true;
            // The provider class must be visible to the class loader that loaded the SPI
            // interfaces and must have a public no-arg constructor.
            Class factoryClass = CSEFactory.class.getClassLoader().loadClass(CSE_FACTORY);
            cseFactory = (CSEFactory) factoryClass.newInstance();
        }catch (Exception e){
        	logger.error( "Failed to load CSEFactory " + CSE_FACTORY + " " + e.getMessage() , e );
        }

        return cseFactory != null;
	}

    /**
     * Stop the CSE provider's search server
     */
    public static void stop() {
        // Both fields are cleared whatever stop does. Because hasCheckedForFactory stays true,
        // hasSPIInstalled then reports false until the process restarts.
        try {
    		if(cseStartStop != null) {
    			cseStartStop.stop();
    		}
        } catch (Exception e){
        	// cseFactory may already be null if starting failed.
        	String cseFactName = (cseFactory != null) ? cseFactory.getClass().getName() : "";
        	logger.error("Call to stop on CSEStartStop failed " + cseFactName , e);
        	cseFactory = null;
		}
        cseStartStop = null;
        cseFactory = null;
    }

    /**
     * Helper method to quickly determine if CSE software is present
     */
    public static boolean hasSPIInstalled() {
    	// This triggers the one-time factory load on first use.
    	getCSEFactory();
        return cseFactory != null;
    }

    /**
     * Get the version of the Content Search Engine SW, if any
     * @return the version string, or some default
     */
    public static String getVersion() {
        String retval = "Not installed";
        if (hasSPIInstalled()) {
            retval = cseFactory.getVersion(cseLogger);
        }
        return retval;
    }

    /**
     * Helper method to determine if an object store has text
     * search enabled, based on its GCD record. Returns false
     * when no CSE provider is installed.
     */
    public static boolean isObjectStoreEnabled(Id objectStoreId) {
        if (!hasSPIInstalled()) {
            return false;
        }

        GCDObject objectStore = GCDHelper.getObject(objectStoreId);
        // A missing attribute gives null, which is treated as disabled.
        Boolean isTextSearchEnabled = objectStore.getBooleanValue(GCDAttributeId.TEXT_SEARCH_ENABLED, 0);
        return (isTextSearchEnabled != null) ? isTextSearchEnabled : false;
    }

    /**
     * cseFactory is dereferenced without an installed check, so callers must ensure a provider is
     * present. The result is null when text search is off for the store or the provider returns
     * none.
     */
    public static CSEIndexProcessing getIndexProcessor(CSEConnection conn, Id objectStoreId, CSECollection cseCollection) {

    	CSEIndexProcessing ret = null;

        PerformanceTimer startTime = new PerformanceTimer(true);

        GCDObject objectStore = GCDHelper.getObject(objectStoreId);
        Boolean isTextSearchEnabled = objectStore.getBooleanValue(GCDAttributeId.TEXT_SEARCH_ENABLED, 0);

        if (isTextSearchEnabled != null && isTextSearchEnabled) {
            ret = cseFactory.getIndexProcessing(conn, cseCollection, getContentElementsFieldName(), cseLogger);

            if (ret != null) {
                // Retrieve Dynamic Summary settings from object store GCD record
                //
                int summaryType = objectStore.getIntegerValue(GCDAttributeId.CBR_SUMMARY_TYPE, 0, 1);

                // 2 means dynamic and 1 means static, with 1 passed as the fallback value. 0
                // disables summaries. Any other value leaves the processor's summary settings as
                // the provider created them.
                if (summaryType == 2) {
                    enableDynamicSummary(ret, objectStoreId, objectStore);
                } else if (summaryType == 1) {
                    enableStaticSummary(ret, objectStoreId, objectStore);
                } else if (summaryType == 0) {
                    disableSummary(ret);
                }
            }
        }

        if (logger.isModerateTraceEnabled()) {
            logger.traceModerate("Get index processor took " + (long) startTime.getElapsedTime(true) + " ms to retrieve");
        }

        return ret;
    }
    
    /**
     * This method is able to enable the dynamic summary on the indexProcessing object.
     *
     * @param indexProcessing the index processor to configure
     */
    public static void enableDynamicSummary(CSEIndexProcessing indexProcessing, Id objectStoreId, GCDObject objectStore) {

        GCDObject os = null;

        // When no GCD record is given, it is fetched by id, so callers that already hold it save a
        // lookup.
        if (objectStore == null) {
            os = GCDHelper.getObject(objectStoreId);
        } else {
            os = objectStore;
        }
        final int summaryIndexingSize = os.getIntegerValue(GCDAttributeId.CBR_SUMMARY_INDEXING_SIZE, 0, defaultDynamicSummarySize);
        // A dynamic summary means no stored static summary (length 0) and highlighting over the
        // first summaryIndexingSize chars, 10000 by default.
        indexProcessing.setSummaryLength(0);
        indexProcessing.setHighlightingSupported(true);
        indexProcessing.setNumOfCharactersForHighlighting(summaryIndexingSize);
    }

    public static void enableStaticSummary(CSEIndexProcessing indexProcessing, Id objectStoreId, GCDObject objectStore) {

        GCDObject os = null;

        if (objectStore == null) {
            os = GCDHelper.getObject(objectStoreId);
        } else {
            os = objectStore;
        }
        final int summaryIndexingSize = os.getIntegerValue(GCDAttributeId.CBR_SUMMARY_INDEXING_SIZE, 0, defaultStaticSummarySize);
        // A static summary means highlighting is off and summaryIndexingSize chars are stored, 512
        // by default.
        indexProcessing.setHighlightingSupported(false);
        indexProcessing.setSummaryLength (summaryIndexingSize);
    }

    public static void disableSummary(CSEIndexProcessing indexProcessing) {

        indexProcessing.setHighlightingSupported(false);
        indexProcessing.setSummaryLength(0);
    }

    public static CSEQuery getCSEQuery(CSEConnection conn, Id objectStoreId, Id indexationId) {
        if (isObjectStoreEnabled(objectStoreId)){
            // The index area's root directory path is passed for both path arguments. The result
            // is null when no provider is installed or text search is off for the store.
            CmTextSearchIndexArea ia = CSEIndexAreaCache.getIndexAreaByIndexationId(objectStoreId, indexationId);
            CmTextSearchIndex index = CSEIndexAreaCache.getTextSearchIndex(objectStoreId, indexationId);
            String indexName = index.get_IndexName();
            CSEQuery query = cseFactory.getQuery(conn,
                    indexName,
                    ia.get_RootDirectoryPath(),
                    ia.get_RootDirectoryPath(),
                    cseLogger);
            // Synonym use is always switched on for every query handed out.
            if (query != null && !query.isUseSynonym()){
                query.setUseSynonym(true);
            }
            return query;
        }
        return null;
    }

    public static void returnQuery(CSEConnection conn, Id indexationId, CSEQuery query) {
        // The query must be non-null. Only the query is closed.
        query.close();
    }

    public static CSECollection getCollection(TextSearchServerData tssData, Id objectStoreId, Id indexationId) {
        PerformanceTimer startTime = new PerformanceTimer(true);

        CSECollection ret = null;
        if (hasSPIInstalled()) {
            CmTextSearchIndexArea ia = CSEIndexAreaCache.getIndexAreaByIndexationId(objectStoreId, indexationId);
            CmTextSearchIndex index = CSEIndexAreaCache.getTextSearchIndex(objectStoreId, indexationId);
            if (logger.isModerateTraceEnabled()) {
                logger.traceModerate("CSEManager getCollection cache access took " + (long) startTime.getElapsedTime(true) + " ms");
            }

            // The timer is restarted so that the second trace measures only connection and
            // provider time, not the cache lookups.
            startTime = new PerformanceTimer(true);

            String indexName = index.get_IndexName();
            String configPath = ia.get_RootDirectoryPath();
            String physicalPath = ia.get_RootDirectoryPath();

            CSEConnection conn = null;
            try {
                conn = tssData.getCSEConnection();
                ret = cseFactory.getCollection (conn, indexName, physicalPath, configPath, cseLogger);
            } catch (EngineRuntimeException ere) {
                // Add information for CBR_TS_ACCESSING_INDEX_FAILED.
                if (ere.getExceptionCode() == ExceptionCode.CBR_TS_ACCESSING_INDEX_FAILED) {
                    // Only this code is rewrapped, adding host:port, store id, area name and full
                    // path. Index "abc" under "/idx" on Unix gives "/idx/abc". All other codes are
                    // rethrown unchanged.
                    throw new EngineRuntimeException(ere, ExceptionCode.CBR_TS_ACCESSING_COLLECTION_FAILED,
                            new Object[] { tssData.getHost() + ":" + tssData.getPort(), objectStoreId, ia.get_Name(), physicalPath + File.separator + indexName });
                }
                else {
                    throw ere;
                }
            } 
            
            // A null collection from the provider is reported with the same code as an access
            // failure, so callers never see null while a provider is installed.
            if ( ret == null )
                throw new EngineRuntimeException(ExceptionCode.CBR_TS_ACCESSING_COLLECTION_FAILED,
                        new Object[]{ tssData.getHost() + ":" + tssData.getPort(), objectStoreId, ia.get_Name(), physicalPath + File.separator + indexName });

            if (logger.isModerateTraceEnabled()) {
                logger.traceModerate("CSEManager getCollection took " + (long) startTime.getElapsedTime(true)
                    + " ms to retrieve"
                    + " Host="+ conn.getHost() +":" + conn.getPort()
                    + " indexName=" + indexName
                    + "  physicalPath=" + physicalPath
                    + "  RETURNED=" + ret);
            }
        }

        return ret;
    }

    /**
     * The result is null when no provider is installed. A null from the provider is returned as
     * is.
     */
    public static CSECollection getCollection(CSEConnection conn,
            String indexName, String configPath, String physicalPath) {
        PerformanceTimer startTime = new PerformanceTimer(true);

        CSECollection ret = null;
        if (hasSPIInstalled()) {
            ret = cseFactory.getCollection(conn, indexName, physicalPath,
                    configPath, cseLogger);

            if (logger.isModerateTraceEnabled()) {
                logger.traceModerate("CSEManager getCollection took "
                        + (long) startTime.getElapsedTime(true) + " ms to retrieve"
                        + " Host="+ conn.getHost() +":" + conn.getPort()
                        + " indexName= " + indexName
                        + "  physicalPath= " + physicalPath
                        + "  RETURNED= " + ret);
            }
        }

        return ret;
    }

    public static void returnCollection(CSEConnection conn, Id indexationId, CSECollection collection) {
        collection.close();
    }

    public static void closeConnection(Object object) {
        // Objects that are neither collections nor queries are ignored. Close failures are logged
        // and not propagated.
        try {
            if (object instanceof CSECollection) {
                ((CSECollection)object).close();
            }
            else if (object instanceof CSEQuery) {
                ((CSEQuery)object).close();
            }
        } catch (Exception e) {
            logger.exception(e);
        }
    }

    public static CSEAdmin getAdmin(CSEConnection conn) {
        PerformanceTimer startTime = new PerformanceTimer(true);

        CSEAdmin ret = null;
        if (hasSPIInstalled()) {
            ret = cseFactory.getAdmin(conn, cseLogger);
        }
        if (logger.isModerateTraceEnabled()) {
            logger.traceModerate("Get CSEAdmin took " + (long) startTime.getElapsedTime(true) + " ms to retrieve");
        }

        return ret;
    }

    /**
     * Get the field name used in doc for the content elements to be indexed.
     *
     * @return the content elements field name
     */
    public static String getContentElementsFieldName() {
        return CONTENT_ELEMENT_FIELD_NAME;
    }

    /**
     * Create a simple cemp_partition_date property from a java Date.
     *
     * @param value a declared date property value
     * @return the date encoded as an indexable partition date
     */
    public static Property createDummyDateProperty( Date value) {
        String date = convertToTextSearchPartitionDateValue ( value );
        return new PropertyStringImpl (datePartitionPropName, date, (byte)7);
    }

    /**
     * Format a date-time from a date object, using the format expected by text search partition processing.
     * 
     * @return a String containing the formatted date value
     */
    public static String convertToTextSearchPartitionDateValue(Date partitionValue) {

        // A new formatter is made on every call because SimpleDateFormat is not thread-safe. The
        // output is ten digits (year, month, day, hour), so all times within one GMT hour give the
        // same value.
        SimpleDateFormat sdf = new SimpleDateFormat(DF_OUTPUT);
        sdf.setTimeZone(GMT_TIME_ZONE);

        return sdf.format ( partitionValue );
    }

    private static Object sync = new Object();
    private static volatile AsyncQueueManager preprocessingQueue = null;
    
    /**
     * Get index preprocessing queue for this site.
     *
     * @return The async queue manager for the index preprocessing.
     */
    public static AsyncQueueManager getPreprocessingQueue() {

    	// The queue is created at most once per process, under sync. After that the reference is
    	// only read.
    	if ( preprocessingQueue == null ) {
    		synchronized( sync ) {
	    		if ( preprocessingQueue == null ) {

	                // Max number of worker, capacity, and idle timeout in seconds
	                int maxWorkers = 8;
	                // These match the defaults in checkPreprocessorQueueConfig, which immediately
	                // applies any GCD values.
	                int capacity = 8000;
	                int idleTimeoutSeconds = 300;

	                preprocessingQueue = new AsyncQueueManager("Text Indexing Preprocessor Queue",
	                		"Text Indexing Preprocessor Queue", capacity, maxWorkers, idleTimeoutSeconds);
	    		}
    		}
    	}

    	// Gets the last full-text configuration and makes any changes to attributes 
    	//
    	checkPreprocessorQueueConfig();
    	
        // Each call first re-reads the GCD configuration, so an existing queue picks up changed
        // settings without being recreated.
        return preprocessingQueue;
    }
    
    /**
     * Checks the fulltext queue configuration in the GCD and makes a change if any
     * parameter is different to reflect the latest configuration.  Note that the change
     * does not cycle any thread nor allocate a new queue.
     *
     */
    public static void checkPreprocessorQueueConfig(){
        // preprocessingQueue is dereferenced without a check, so this must only run after
        // getPreprocessingQueue has created it.
        GCDObject cmTextSearchConfig;

        // Max number of worker, capacity, and idle timeout in seconds
        int newMaxWorkers = 8;
        int newCapacity = 8000;
        int newIdleTimeout = 300;

        // Get the current configuration values to validate the queue has uptodate 
        cmTextSearchConfig = ServerConfigHelper.getConfigObject(GCDObjectType.TEXT_SEARCH_CONFIGURATION);

        // Without a configuration object, the defaults 8, 8000 and 300 are applied, which
        // overrides any earlier values taken from the GCD.
        if (cmTextSearchConfig != null) {
        	newMaxWorkers = cmTextSearchConfig.getIntegerValue(GCDAttributeId.MAX_WORKER_THREADS, 0, 8);
        	newCapacity = cmTextSearchConfig.getIntegerValue(GCDAttributeId.PREPROCESSING_QUEUE_MAX_SIZE, 0, 8000);
        	newIdleTimeout = cmTextSearchConfig.getIntegerValue(GCDAttributeId.WORKER_THREAD_TIMEOUT, 0, 300);
        }

        // These values are captured before any change so that the comparison and the log show the
        // state before this call.
        boolean isWaitingForQueueSizeChange = preprocessingQueue.isWaitingForQueueSizeChange();
        int prevMaxWorkers = preprocessingQueue.getMaximumWorkers();
        int prevCapacity = preprocessingQueue.getCurrentCapacity();
        int prevIdleTimeSec = preprocessingQueue.getIdleTimeSeconds();

        // Reconfigure the queue with any changed settings
        //
        if (prevMaxWorkers != newMaxWorkers){
        	preprocessingQueue.setMaximumWorkers(newMaxWorkers);
        }

        if (prevCapacity != newCapacity){
        	// The capacity is scheduled through setNextCapacity rather than set at once. While a
        	// resize is pending, the current capacity can still differ on every call, so the info
        	// message below is suppressed then.
        	preprocessingQueue.setNextCapacity(newCapacity);
    	}

        if (prevIdleTimeSec != newIdleTimeout){
        	preprocessingQueue.setIdleTimeSeconds(newIdleTimeout);
        }

        // Log the changed parameters for information 
        //
        if (!isWaitingForQueueSizeChange && (prevMaxWorkers != newMaxWorkers || prevCapacity != newCapacity || prevIdleTimeSec != newIdleTimeout )) {
            logger.info("Index preprocessing queue configuration changed; "
            		+ "prevMaxWorkers=" + prevMaxWorkers + " newMaxWorkers=" + newMaxWorkers
                    + " prevCapacity=" +  prevCapacity + " newCapacity=" + newCapacity
                    + " prevIdleTimeSec=" +  prevIdleTimeSec + " newIdleTimeout=" + newIdleTimeout);
        }
        
    }
    
}
