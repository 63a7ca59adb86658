/*
 * Runs a list of text-index requests for one index area. It first sends requests whose index can
 * no longer take them to another index, writing those moves in JDBC batches. It then groups the
 * remaining requests by index and builds content, or preprocessor output, for each one. It submits
 * the creates, updates and deletes to that index's processor and ends each batch on a worker task,
 * which is polled so that a hung call can be timed out against the lease. After each batch it
 * writes the index size and object count to the database and marks an index or index area FULL
 * when it reaches its limits. Timings and counts build up in instance fields and are reported
 * once, to meters, the perf log and a summary trace, when indexRequests finishes.
 */
package com.fentanix.engine.cbr.spi;

import com.fentanix.api.admin.CmTextIndexingPreprocessorAction;
import com.fentanix.api.admin.CmTextSearchIndex;
import com.fentanix.api.admin.CmTextSearchIndexArea;
import com.fentanix.api.collection.StringList;
import com.fentanix.api.constants.IndexingFailureCode;
import com.fentanix.api.constants.ResourceStatus;
import com.fentanix.api.engine.TextIndexingPreprocessorServices;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Properties;
import com.fentanix.api.property.Property;
import com.fentanix.api.property.PropertyString;
import com.fentanix.api.property.PropertyStringList;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.IndependentlyPersistableObjectImpl;
import com.fentanix.apiimpl.exception.Exceptions;
import com.fentanix.apiimpl.perflog.Perflog;
import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.apiimpl.smm.PerformanceTimer;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.engine.cbr.CBRDispatcherBatch;
import com.fentanix.engine.cbr.CBRExecutor;
import com.fentanix.engine.cbr.IndexRequest;
import com.fentanix.engine.cbr.preprocessor.AsyncQueueEntry;
import com.fentanix.engine.cbr.preprocessor.AsyncQueueManager;
import com.fentanix.engine.cbr.preprocessor.IndexPreprocessorUtil;
import com.fentanix.engine.cbr.preprocessor.PreprocessorStream;
import com.fentanix.engine.cbr.preprocessor.TextIndexingPreprocessingQueueEntry;
import com.fentanix.engine.cbr.preprocessor.TextIndexingPreprocessorServicesImpl;
import com.fentanix.engine.cbrspi.CSEIndexProcessing;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.context.ExecutionValues;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.dbpersist.DBStatementList;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.metadatacache.PropertyInfo;
import com.fentanix.engine.metadatacache.TextPreprocessorDefinition;
import com.fentanix.engine.retrieve.IndependentClassRetriever;
import com.fentanix.engine.tasks.TaskManager;
import com.fentanix.engine.tasks.WorkerBackgroundTask;
import com.fentanix.engine.util.ActionCache;
import com.fentanix.engine.util.Logger;
import com.fentanix.pch.AveragingMeter;
import com.fentanix.pch.Container;
import com.fentanix.pch.Meter;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Executor for one request list, entered through indexRequests. The totals and counters in its
 * instance fields are never reset, so they add up everything this instance processes.
 */
public class CSEIndexProcessor extends CBRExecutor
{

	/**
	 * Fallback chunk size, used when INDEX_DATA_CHUNK_SIZE is configured as zero or negative.
	 */
	static final int defaultIndexDataChunkSize = 65536;
	private static Perflog perfLogger = Perflog.Instance();
	/**
	 * Bytes sent per chunk with a content stream to the index processor. It is read once, at class
	 * load.
	 */
	public static final int INDEX_DATA_CHUNK_SIZE = ConfigValueLookup.getValueAsInt("com.fentanix.cbr.indexDataChunkSize", 65536);

	/**
	 * When false, an index area that becomes full causes updateIndexStatistics to open a STANDBY
	 * area if one is available.
	 */
	private static final boolean legacyStandbyActivationPolicy = ConfigValueLookup.getValueAsBoolean("com.fentanix.engine.cbr.LegacyStandbyActivationPolicy", false);


	static final int defaultMaxTimeoutRetry = 5;
	/**
	 * Configurable retry limit visible to subclasses. The default is 5.
	 */
	protected static final int MAX_TIMEOUT_RETRY = ConfigValueLookup.getValueAsInt("com.fentanix.cbr.maxTimeoutRetry", 5);

	/**
	 * How long runBatch waits on its lock in each poll before it checks completion, the lease and
	 * the timeout again. The default is 15000 ms.
	 */
	protected static final int maxIndexingWaitTimeForTimeoutInMs = ConfigValueLookup.getValueAsInt("com.fentanix.cbr.maxIndexingWaitTimeForTimeoutInMs", 15000);

	/**
	 * Configured text limit. A value below 1 makes submitRequestsForOneIndex take the collection's
	 * plain-text maximum instead.
	 */
	protected static final int defaultTextTruncationSizeInBytes = ConfigValueLookup.getValueAsInt("com.fentanix.cbr.textTruncationSizeInBytes", 0);

	/**
	 * Interval between warnings about a long wait, in ms. The default of 2400000 is 40 minutes.
	 */
	protected static final int TIME_OUT_WARNING_INTERVAL = ConfigValueLookup.getValueAsInt("com.fentanix.cbr.timeoutWarningInterval", 2400000);

	/**
	 * Period of each latch poll in the two wait loops. The default of 120000 ms is 2 minutes.
	 */
	protected static final int WAIT_CHECK_INTERVAL = ConfigValueLookup.getValueAsInt("com.fentanix.cbr.waitCheckInterval", 120000);

	/**
	 * Copy of the text limit for this instance. When the configured value is below 1, the first
	 * batch fills it from the collection, and later batches keep that value.
	 */
	private int textTruncationSizeInBytes = defaultTextTruncationSizeInBytes;
	protected static final int defaultMaxXMLSizeInBytes = ConfigValueLookup.getValueAsInt("com.fentanix.cbr.maxXMLSizeInBytes", 0);
	/**
	 * Decides which summary mode is switched on for an index handle that has a constructor.
	 */
	protected static final boolean enableDynamicSummaryConstructor = ConfigValueLookup.getValueAsBoolean("com.fentanix.cbr.EnableDynamicSummaryForConstructor", false);

	/**
	 * Largest number of requests per move batch and per lease-renewal commit. With the default of
	 * 500, 1200 requests are split into 500, 500 and 200.
	 */
	private final int maxJDBCBatchSize = ConfigValueLookup.getValueAsInt("CBR.TS.ReissueIndexBatchSize", 500);
	private int maxXMLSizeInBytes = defaultMaxXMLSizeInBytes;

	/**
	 * A value below 1 means the batch timeout is derived as 90% of the lease time.
	 */
	protected static final int indexBatchTimeOut = ConfigValueLookup.getValueAsInt("com.fentanix.cbr.indexBatchTimeout", -1);

	/**
	 * When true, the source object for preprocessing is fetched through IndexHandle with only its
	 * indexable properties.
	 */
	protected static final boolean applyPreprocessorPropertyFilter = ConfigValueLookup.getValueAsBoolean("com.fentanix.cbr.applyPreprocessorPropertyFilter", true);

	/**
	 * Languages passed to the index processor. Element 0 is sent as the primary language wherever
	 * no preprocessor locale replaces the list.
	 */
	private String indexingLanguages[];
	/**
	 * Running totals across all batches of this processor. indexLogWorkDone reads them for the
	 * meters, the perf log and the summary trace.
	 */
	private long batchSizeBytes = 0;
	private long textProcessingTime = 0;
	private long textConversions = 0;
	private long constructorTime = 0;
	private long objectFetchTime = 0;
	private long cssBatchPrepTime = 0;
	private long contentFileOpenTime = 0;
	private long contentFileOpenExistsTime = 0;
	private long contentFileOpenLengthTime = 0;
	/**
	 * These two totals are public and volatile, unlike the others. createIndexHandle adds each
	 * handle's timing to them.
	 */
	public volatile long retrieveFromStorageTime = 0;
	public volatile long binaryRecognizerTime = 0;
	private long moveDuration = 0;
	private long totalFileReadTime = 0;
	private long preprocessorWaitTime = 0;
	private long numPreprocessors = 0;
	private long numPreprocessorsOptOut = 0;	
	/**
	 * Default lease in seconds, replaced by the constructor's value.
	 */
	private int leaseTimeInSeconds = 240;
	private Id indexAreaId;
	
	/**
	 * Counts of operations actually sent to the index processor. runBatch returns at once when
	 * creates, deletes and updates are all zero.
	 */
	private int actualCreates = 0;
	private int actualDeletes = 0;
	private int actualUpdates = 0;
	private int actualSkips = 0;
	/**
	 * Counts of submitted operations per index job, keyed by job id. pchRecordIndexJobCounters
	 * pushes them to the Index Job meters.
	 */
	private HashMap<Id, Integer> jobCounterCreate = new HashMap<Id, Integer>();
	private HashMap<Id, Integer> jobCounterDelete = new HashMap<Id, Integer>();
	private HashMap<Id, Integer> jobCounterUpdate = new HashMap<Id, Integer>();

	/**
	 * Meters in the object store's CBR Indexing Batch container. Each one stays null unless
	 * initialize runs while PCH.isRunning, which is why every use checks for null.
	 */
	protected AveragingMeter objectsIndexedPerMinuteMeter = null;
	protected AveragingMeter clearOrUpdateDurationMeter = null;
	protected AveragingMeter batchSizeMeter = null;
	protected AveragingMeter batchDurationMeter = null;
	protected AveragingMeter kBytesPerMinutesMeter = null;
	protected AveragingMeter actualCreatesMeter = null; 
	protected AveragingMeter actualDeletesMeter = null;
	protected AveragingMeter actualUpdatesMeter = null;
	protected AveragingMeter indexingCompletionMeter = null;
	protected AveragingMeter objectRetrievalMeter = null;
	protected AveragingMeter indexingDurationMeter = null;
	protected AveragingMeter indexingBatchWaitDurationMeter = null;
	protected AveragingMeter textExtractionDurationMeter = null;
	protected AveragingMeter textFileOpenDurationMeter = null;
	protected AveragingMeter textindexCountUpdateMeter = null;
	protected AveragingMeter contentStorageRetrievalMeter = null;
	protected AveragingMeter fileRecognitionMeter = null;
	protected AveragingMeter objectIndexingFailureCodeMeter = null;
	protected AveragingMeter moveDurationMeter = null;
	protected AveragingMeter indexServerSelectionMeter = null;
	protected AveragingMeter cssBatchPrepMeter = null;
	protected AveragingMeter cssUploadTextMeter = null;
	protected Meter batchFailureMeter = null;
	protected Meter indexRequestRetryMeter = null;
	/**
	 * The same meters in the child container named after this index area, so each value is
	 * recorded at both levels.
	 */
	protected AveragingMeter objectsIndexedPerMinuteMeterIA = null;
	protected AveragingMeter clearOrUpdateDurationMeterIA = null;
	protected AveragingMeter batchSizeMeterIA = null;
	protected AveragingMeter batchDurationMeterIA = null;
	protected AveragingMeter kBytesPerMinutesMeterIA = null;
	protected AveragingMeter actualCreatesMeterIA = null; 
	protected AveragingMeter actualDeletesMeterIA = null;
	protected AveragingMeter actualUpdatesMeterIA = null;
	protected AveragingMeter indexingCompletionMeterIA = null;
	protected AveragingMeter objectRetrievalMeterIA = null;
	protected AveragingMeter indexingDurationMeterIA = null;
	protected AveragingMeter indexingBatchWaitDurationMeterIA = null;
	protected AveragingMeter textExtractionDurationMeterIA = null;
	protected AveragingMeter textFileOpenDurationMeterIA = null;
	protected AveragingMeter textindexCountUpdateMeterIA = null;
	protected AveragingMeter contentStorageRetrievalMeterIA = null;
	protected AveragingMeter fileRecognitionMeterIA = null;
	protected AveragingMeter objectIndexingFailureCodeMeterIA = null;
	protected AveragingMeter moveDurationMeterIA = null;
	protected AveragingMeter indexServerSelectionMeterIA = null;
	protected AveragingMeter cssBatchPrepMeterIA = null;
	protected AveragingMeter cssUploadTextMeterIA = null;
	protected Meter batchFailureMeterIA = null;
	protected Meter indexRequestRetryMeterIA = null;

	/**
	 * Map from target id to request, rebuilt over every request each time getBatches runs.
	 */
	HashMap<Id,IndexRequest> irLookup = new HashMap<Id,IndexRequest>();
	/**
	 * Indexing handles by indexation id. getIndexingHandle fills this map, checkLeaseExpiry walks
	 * it, and closeIndexingHandles closes and clears it at the end of indexRequests.
	 */
	private HashMap<Id, CSSIndexingHandle> mapIndexInfo = new HashMap<Id, CSSIndexingHandle>();
	/**
	 * Indexation id of the first request, treated as the index the whole list was issued against.
	 */
	private Id originalIndexationId = null;
	/**
	 * Move batches, rebuilt by getMoveRequestBatches and then run by moveIndexRequests.
	 */
	private List<ReissueIndexBatch> moveRequestBatches = null;
	private ObjectStoreCache osc = null;
	private CSEIndexAreaCache iac = null;
	/**
	 * Pairs cache. It stays null unless the object store has index pairs.
	 */
	private IndexPairsCache ipc = null;
	/**
	 * Streams opened by the map form of submitBatch. closePreprocessors drains and clears this
	 * list after every batch.
	 */
	private ArrayList<PreprocessorStream> preprocessingStreams = new ArrayList<PreprocessorStream>();
	private long sumBatchDuration = 0;
	private long sumIndexingDuration = 0;
	private long sumIndexingBatchWaitDuration = 0;
	private long sumLeaseProcessingTime = 0;
	/**
	 * Last positive object count seen for each index, shown in the summary trace.
	 */
	private HashMap<Id,Long> sumIndexedObjectCount = new HashMap<Id,Long>();

	/**
	 * Set when a preprocessor wait, a failed lease renewal, an unrecoverable batch error or a
	 * batch-end timeout ends a wait.
	 */
	public AtomicBoolean hasIndexTimedOut = new AtomicBoolean(false);
	/**
	 * The field initializer sees the default lease of 240 and gives 216 seconds. The constructor
	 * recomputes the value from the real lease.
	 */
	public int expireTimeoutSeconds = (indexBatchTimeOut < 1) ? ((int) (0.90 * this.leaseTimeInSeconds)) : indexBatchTimeOut;

	/**
	 * Keeps the languages, the lease and the index area. The list must not be empty, because the
	 * first request's indexation id becomes originalIndexationId. With a lease of 300 and no batch
	 * timeout configured, expireTimeoutSeconds becomes 270.
	 */
	public CSEIndexProcessor(List<IndexRequest> indexRequestList, String[] indexingLanguages,
			int maxDelay, int leaseTimeInSeconds, Id indexAreaId)
	{
		super(indexRequestList, maxDelay);

		this.indexingLanguages = indexingLanguages;
		this.leaseTimeInSeconds = leaseTimeInSeconds;
		this.indexAreaId = indexAreaId;
		originalIndexationId = indexRequestList.get(0).getIndexationId();

		expireTimeoutSeconds = (indexBatchTimeOut < 1) ? ((int) (0.90 * leaseTimeInSeconds)) : indexBatchTimeOut;
	}

	public Id getOriginalIndexationId()
	{
		return originalIndexationId;
	}

	public Id getIndexAreaId()
	{
		return indexAreaId;
	}

	@Override
	public Id getObjectStoreId()
	{
		return objectStoreId;
	}

	@Override
	public String getObjectStoreName()
	{
		return objectStoreName;
	}

	/**
	 * Records the failure count before the base class clears or updates the requests, then records
	 * how long the base work took, at both store and area level.
	 */
	@Override
	protected void clearOrUpdateRequests()
	{
		if(PCH.isRunning)
		{
			if(objectIndexingFailureCodeMeter != null)
			{
				objectIndexingFailureCodeMeter.recordValue(getNumObjectsWithFailureCode());
			}
			if(objectIndexingFailureCodeMeterIA != null)
			{
				objectIndexingFailureCodeMeterIA.recordValue(getNumObjectsWithFailureCode());
			}
		}

		// The timer starts right before the base call, so only the base work is measured.
		PerformanceTimer pt = new PerformanceTimer(true);
		super.clearOrUpdateRequests();
		if(PCH.isRunning)
		{
			long dur = (long) pt.getElapsedTime(true);
			if(clearOrUpdateDurationMeter != null)
			{
				clearOrUpdateDurationMeter.recordValue(dur);
			}
			if(clearOrUpdateDurationMeterIA != null)
			{
				clearOrUpdateDurationMeterIA.recordValue(dur);
			}
		}
	}

	/**
	 * Locks on the index area id, not on the object store.
	 */
	@Override
	protected Id getIdUsedForLock()
	{
		return indexAreaId;
	}

	/**
	 * Builds a task name of the form "CSEExecutor - name - id".
	 */
	@Override
	protected String getName(Id id, String name)
	{
		return "CSEExecutor" + " - " + name + " - " + id;
	}

	/**
	 * After base initialization, and only while PCH is running, looks up every meter twice: once
	 * in the store's CBR "Indexing Batch" container and once in its child named after this index
	 * area.
	 */
	@Override
	protected void initialize(Id objStoreId) 
	{
		super.initialize(objStoreId);
		if(PCH.isRunning)
		{
			// Store-level container. Its child containers are named after index areas.
			Container ibc = PCH.lookupChildContainerByObjectStore(objectStoreName, "CBR", "Indexing Batch");

			objectsIndexedPerMinuteMeter = PCH.lookupAveragingMeterByContainer(ibc, "Objects Indexed Per-Minute", AveragingMeter.MeterType.ROP, 0L);
			clearOrUpdateDurationMeter = PCH.lookupAveragingMeterByContainer(ibc, "Clear or Update Duration Avg ms", AveragingMeter.MeterType.SMA, 0L);
			batchSizeMeter = PCH.lookupAveragingMeterByContainer(ibc, "Batch Size Avg", AveragingMeter.MeterType.SMA, 0L);
			batchDurationMeter = PCH.lookupAveragingMeterByContainer(ibc, "Batch Duration Avg ms", AveragingMeter.MeterType.SMA, 0L);
			kBytesPerMinutesMeter = PCH.lookupAveragingMeterByContainer(ibc, "K-Bytes Per-Minute Avg", AveragingMeter.MeterType.ROP, 0L);
			actualCreatesMeter = PCH.lookupAveragingMeterByContainer(ibc, "Actual Creates Avg", AveragingMeter.MeterType.SMA, 0L);
			actualDeletesMeter = PCH.lookupAveragingMeterByContainer(ibc, "Actual Deletes Avg", AveragingMeter.MeterType.SMA, 0L);
			actualUpdatesMeter = PCH.lookupAveragingMeterByContainer(ibc, "Actual Updates Avg", AveragingMeter.MeterType.SMA, 0L);
			indexingCompletionMeter = PCH.lookupAveragingMeterByContainer(ibc, "Index Completion Time Avg Sec", AveragingMeter.MeterType.SMA, 0L);
			objectRetrievalMeter = PCH.lookupAveragingMeterByContainer(ibc, "Object Retrieval Duration Avg ms", AveragingMeter.MeterType.SMA, 0L);
			indexingDurationMeter = PCH.lookupAveragingMeterByContainer(ibc, "Indexing Duration Avg ms", AveragingMeter.MeterType.SMA, 0L);
			indexingBatchWaitDurationMeter = PCH.lookupAveragingMeterByContainer(ibc, "Indexing Wait Duration Avg ms", AveragingMeter.MeterType.SMA, 0L);
			textExtractionDurationMeter = PCH.lookupAveragingMeterByContainer(ibc, "Text Extraction Duration Avg ms", AveragingMeter.MeterType.SMA, 0L);
			textFileOpenDurationMeter = PCH.lookupAveragingMeterByContainer(ibc, "Total Text File Open Duration Avg ms", AveragingMeter.MeterType.SMA, 0L);
			textindexCountUpdateMeter = PCH.lookupAveragingMeterByContainer(ibc, "Text Index Counter Update Avg ms", AveragingMeter.MeterType.SMA, 0L);
			contentStorageRetrievalMeter = PCH.lookupAveragingMeterByContainer(ibc, "Content Storage Retrieval Avg ms", AveragingMeter.MeterType.SMA, 0L);
			fileRecognitionMeter = PCH.lookupAveragingMeterByContainer(ibc, "File Recognition Duration Avg  ms", AveragingMeter.MeterType.SMA, 0L);
			objectIndexingFailureCodeMeter = PCH.lookupAveragingMeterByContainer(ibc, "Object Indexing Failures Avg", AveragingMeter.MeterType.SMA, 0L);
			moveDurationMeter = PCH.lookupAveragingMeterByContainer(ibc, "Move Duration Avg", AveragingMeter.MeterType.SMA, 0L);
			indexServerSelectionMeter = PCH.lookupAveragingMeterByContainer(ibc, "Index Server Selection Duration Avg ms", AveragingMeter.MeterType.SMA, 0L);
			cssBatchPrepMeter = PCH.lookupAveragingMeterByContainer(ibc, "CSS Batch-Prep Duration Avg ms", AveragingMeter.MeterType.SMA, 0L);
			cssUploadTextMeter = PCH.lookupAveragingMeterByContainer(ibc, "CSS Upload Text Duration Avg ms", AveragingMeter.MeterType.SMA, 0L);
			batchFailureMeter = ibc.lookupMeter("Batch Exceptions");
			indexRequestRetryMeter = ibc.lookupMeter("Retries");

			// The index area cache is assigned here, inside the PCH branch. The area's name
			// selects the sub-container.
			iac = CSEIndexAreaCache.getCSEIndexAreaCacheForObjectStore(objStoreId);
			CmTextSearchIndexArea ia = iac.getIndexArea(indexAreaId);	
			Container sub = ibc.lookupContainer(ia.get_Name());

			objectsIndexedPerMinuteMeterIA = PCH.lookupAveragingMeterByContainer(sub, "Objects Indexed Per-Minute", AveragingMeter.MeterType.ROP, 0L);
			clearOrUpdateDurationMeterIA = PCH.lookupAveragingMeterByContainer(sub, "Clear or Update Duration Avg ms", AveragingMeter.MeterType.SMA, 0L);
			batchSizeMeterIA = PCH.lookupAveragingMeterByContainer(sub, "Batch Size Avg", AveragingMeter.MeterType.SMA, 0L);
			batchDurationMeterIA = PCH.lookupAveragingMeterByContainer(sub, "Batch Duration Avg ms", AveragingMeter.MeterType.SMA, 0L);
			kBytesPerMinutesMeterIA = PCH.lookupAveragingMeterByContainer(sub, "K-Bytes Per-Minute Avg", AveragingMeter.MeterType.ROP, 0L);
			actualCreatesMeterIA = PCH.lookupAveragingMeterByContainer(sub, "Actual Creates Avg", AveragingMeter.MeterType.SMA, 0L);
			actualDeletesMeterIA = PCH.lookupAveragingMeterByContainer(sub, "Actual Deletes Avg", AveragingMeter.MeterType.SMA, 0L);
			actualUpdatesMeterIA = PCH.lookupAveragingMeterByContainer(sub, "Actual Updates Avg", AveragingMeter.MeterType.SMA, 0L);
			indexingCompletionMeterIA = PCH.lookupAveragingMeterByContainer(sub, "Index Completion Time Avg Sec", AveragingMeter.MeterType.SMA, 0L);
			objectRetrievalMeterIA = PCH.lookupAveragingMeterByContainer(sub, "Object Retrieval Duration Avg ms", AveragingMeter.MeterType.SMA, 0L);
			indexingDurationMeterIA = PCH.lookupAveragingMeterByContainer(sub, "Indexing Duration Avg ms", AveragingMeter.MeterType.SMA, 0L);
			indexingBatchWaitDurationMeterIA = PCH.lookupAveragingMeterByContainer(sub, "Indexing Wait Duration Avg ms", AveragingMeter.MeterType.SMA, 0L);
			textExtractionDurationMeterIA = PCH.lookupAveragingMeterByContainer(sub, "Text Extraction Duration Avg ms", AveragingMeter.MeterType.SMA, 0L);
			textFileOpenDurationMeterIA = PCH.lookupAveragingMeterByContainer(sub, "Total Text File Open Duration Avg ms", AveragingMeter.MeterType.SMA, 0L);
			textindexCountUpdateMeterIA = PCH.lookupAveragingMeterByContainer(sub, "Text Index Counter Update Avg ms", AveragingMeter.MeterType.SMA, 0L);
			contentStorageRetrievalMeterIA = PCH.lookupAveragingMeterByContainer(sub, "Content Storage Retrieval Avg ms", AveragingMeter.MeterType.SMA, 0L);
			fileRecognitionMeterIA = PCH.lookupAveragingMeterByContainer(sub, "File Recognition Duration Avg  ms", AveragingMeter.MeterType.SMA, 0L);
			objectIndexingFailureCodeMeterIA = PCH.lookupAveragingMeterByContainer(sub, "Object Indexing Failures Avg", AveragingMeter.MeterType.SMA, 0L);
			moveDurationMeterIA = PCH.lookupAveragingMeterByContainer(sub, "Move Duration Avg", AveragingMeter.MeterType.SMA, 0L);
			indexServerSelectionMeterIA = PCH.lookupAveragingMeterByContainer(sub, "Index Server Selection Duration Avg ms", AveragingMeter.MeterType.SMA, 0L);
			cssBatchPrepMeterIA = PCH.lookupAveragingMeterByContainer(sub, "CSS Batch-Prep Duration Avg ms", AveragingMeter.MeterType.SMA, 0L);
			cssUploadTextMeterIA = PCH.lookupAveragingMeterByContainer(sub, "CSS Upload Text Duration Avg ms", AveragingMeter.MeterType.SMA, 0L);
			batchFailureMeterIA = sub.lookupMeter("Batch Exceptions");
			indexRequestRetryMeterIA = sub.lookupMeter("Retries");
		}
	}

	/**
	 * Records the completion time in seconds at both store and area level.
	 */
	@Override
	protected void pchRecordCompletionTime(long seconds) 
	{
		if(PCH.isRunning)
		{
			if(indexingCompletionMeter != null)
			{
				indexingCompletionMeter.recordValue(seconds);
			}
			if(indexingCompletionMeterIA != null)
			{
				indexingCompletionMeterIA.recordValue(seconds);
			}
		}
	}

	/**
	 * Counts one batch exception at both store and area level.
	 */
	@Override
	protected void pchRecordBatchFailure()
	{
		if(PCH.isRunning)
		{
			if(batchFailureMeter != null)
			{
				batchFailureMeter.incrementValue();
			}
			if(batchFailureMeterIA != null)
			{
				batchFailureMeterIA.incrementValue();
			}
		}
	}

	/**
	 * Counts one retry at store and area level, and also at index job level when the request has a
	 * job.
	 */
	@Override
	protected void pchRecordIndexRequestRetry(IndexRequest ir)
	{
		if(PCH.isRunning)
		{
			if(indexRequestRetryMeter != null)
			{
				indexRequestRetryMeter.incrementValue();
			}
			if(indexRequestRetryMeterIA != null)
			{
				indexRequestRetryMeterIA.incrementValue();
			}
			// A request that belongs to an index job also adds to the Index Job container's
			// Retries and to the child container named by the job id.
			Id indexJobId = ir.getIndexJobId();
			if(indexJobId != null)
			{
				Container ijc = PCH.lookupChildContainerByObjectStore(objectStoreName, "CBR", "Index Job");
				Meter indexRequestForIJRetryMeter = ijc.lookupMeter("Retries");
				if(indexRequestForIJRetryMeter != null)
				{
					indexRequestForIJRetryMeter.incrementValue();
				}
				Container childC = ijc.lookupContainer(indexJobId.toString());
				indexRequestForIJRetryMeter = childC.lookupMeter("Retries");
				if(indexRequestForIJRetryMeter != null)
				{
					indexRequestForIJRetryMeter.incrementValue();
				}
			}
		}
	}

	/**
	 * No extra work runs before a batch in this executor.
	 */
	@Override
	protected void preProcessBatch()
	{
	}

	/**
	 * No extra work runs after a batch in this executor.
	 */
	@Override
	protected void postProcessBatch(int numUpdatesSubmitted)
	{
	}

	/**
	 * Returns the same area id as getIdUsedForLock.
	 */
	protected Id getIdUserForLock()
	{
		return indexAreaId;
	}

	/**
	 * The order matters. Moves run first, so that batches see the reassigned indexation ids. The
	 * first batch pass then marks some requests Moved, and completeMovedRequests finishes those; a
	 * second pass runs only if it produced move batches. Returns the size of the whole list, not
	 * the number that succeeded.
	 */
	@Override
	protected int indexRequests() throws Exception
	{
		// The cache must be set first, because every helper below reads osc.
		osc = ObjectStoreCache.getObjectStoreCache(objectStoreId);
		Integer batchNum = 0;
		generateMoveRequests();
		// batchNum is a boxed value passed by value, so each call numbers its batches from 1 in
		// its trace.
		getAndProcessBatches(batchNum);
		// The second pass runs only when completeMovedRequests built move batches that reset
		// requests to NotAttempted.
		if(completeMovedRequests())
		{
			getAndProcessBatches(batchNum);
		}
		// A failure while logging is caught, so it cannot fail a run whose indexing has already
		// finished.
		try{
			indexLogWorkDone(indexRequestList);
		}
		catch(Exception e)
		{
			logger.error("Failed to log indexing summary statistics:", e);
		}
		closeIndexingHandles();
		return indexRequestList.size();
	}

	/**
	 * Detects index requests that should now be applied to an index other than the one
	 * they were issued for (for example because that index is no longer open), assigns
	 * them a new index and moves them.
	 * @throws Exception
	 */
	private void generateMoveRequests() throws Exception
	{
		long fetchObjDur = 0;
		// Requests that their index can no longer take, keyed by target id. When this map is
		// empty, move batches are still rebuilt below from requests already marked as changed.
		Map<Id, IndexRequest> indexRequestsToMove = getRequestsToMove();
		if(!indexRequestsToMove.isEmpty())
		{
			if(logger.isDetailTraceEnabled())
			{
				logger.traceDetail("Reissuing index requests for indexationId " + originalIndexationId);
			}
			// The first request's class is used as the base class for fetching every object to be
			// moved.
			ClassInfo baseClass = indexRequestList.get(0).getClassInfo(osc);
			PerformanceTimer fetchTimer = new PerformanceTimer(true);
			// Returns the requests with their objects loaded. The fetch time is passed on to
			// moveIndexRequests for its summary.
			List<IndexRequest> indexRequests = ReissueIndexBatch.fetchObjects(osc, baseClass, indexRequestsToMove);
			fetchObjDur = (long) fetchTimer.getElapsedTime(true);

			// When pairs exist, checkReindexAlreadyDone needs the pairs cache to tell a pair's
			// cascade index apart from a real reissue.
			boolean isDualIndexing = CSEIndexAreaCache.indexPairsExist(osc.getObjectStoreId());
			if(isDualIndexing)
			{
				ipc = IndexPairsCache.getCacheForObjectStore(objectStoreId);
			}

			// The last removal id, its handle and its index are kept across the loop, so
			// consecutive requests that revert to the same index reuse them.
			Id lastRemovalIndexationId = null;
			CmTextSearchIndex tsIndex = null;
			CSSIndexingHandle infoRemovalIndex = null;

			CmTextSearchIndexArea tsIndexArea = iac.getIndexArea(indexAreaId);
			CSSIndexingHandle info = getIndexingHandle(originalIndexationId);
			for(IndexRequest ir: indexRequests)
			{
				checkReindexAlreadyDone(ir); // if already done, IR result is set to successful
				// Check IR for revert to original index 
				Id removalIndexationId = ir.getRemovalIndexationId();
				// A request with a removal indexation id can go back to that index, if it still
				// takes updates and accepts the object.
				if(removalIndexationId != null)
				{
					if(removalIndexationId.equals(lastRemovalIndexationId))
					{
						tsIndex = checkExistingMoveRequest(ir, removalIndexationId, infoRemovalIndex, tsIndex);
					}
					else
					{
						infoRemovalIndex = getIndexingHandle(removalIndexationId);
						tsIndex = checkExistingMoveRequest(ir, removalIndexationId, infoRemovalIndex, null);
						lastRemovalIndexationId = removalIndexationId;
					}
				}

				// A request that is already done, or already sent to another index, needs no new
				// index.
				if(ir.getResult() == IndexRequest.ResultSucceeded || ir.getIndexationIdsChanged())
				{
					continue;
				}

				// A new index is assigned only while the original index is not OPEN. Its status
				// decides which rule getNewIndexationId applies.
				if(!ResourceStatus.OPEN.equals(info.getResourceStatus()))
				{
					ir.setIndexationId(getNewIndexationId(ir, tsIndexArea, info.getResourceStatus()));
					if(info.isDeleted() || info.isReplacing() || info.isUnavailable()) // target index is locked, so don't index requests against it
					{
						ir.clearRemovalIndexationId(); // clear it so the request is not reverted to this index
					}
					continue;
				}
			}
		}

		// Now actually move the requests for which the IndexationId was changed.
		getMoveRequestBatches(false); // false--get the requests whose indexationId changed
		// Runs the batches built from NotAttempted requests whose indexation id changed in the
		// loop above.
		moveIndexRequests(fetchObjDur);
	}

	/**
	 * Picks the requests to move, keyed by target id, so a later request for the same target
	 * replaces an earlier one. A create moves when the index is not OPEN, or when it has a removal
	 * id but no index job. An update moves when the index cannot take updates. Deletes and all
	 * other operations stay.
	 */
	private Map<Id, IndexRequest> getRequestsToMove()
	{
		CSSIndexingHandle info = getIndexingHandle(originalIndexationId);

		// The extra index lookup runs only under moderate trace, because it only feeds the
		// message.
		if(logger.isModerateTraceEnabled())
		{
			if(info.isFull())
			{
				CmTextSearchIndex tsIndex = CSEIndexAreaCache.getTextSearchIndex(objectStoreId, originalIndexationId);
				logger.traceModerate("Checking requests for index: " + originalIndexationId + 
						"; ResourceStatus: " + info.getResourceStatus() + 
						"; Replacing: " + info.isReplacing() + 
						"; IndexSize(KB): " + tsIndex.get_IndexSizeKbytes() + 
						"; ObjectCount: " + tsIndex.get_IndexedObjectCount());
			}
			else if(info.isDeleted())
			{
				logger.traceModerate("Checking requests for index: " + originalIndexationId + "; Index has been deleted");
			}
			else
			{
				logger.traceModerate("Checking requests for index: " + originalIndexationId +
						"; ResourceStatus: " + info.getResourceStatus() + "; Replacing: " + info.isReplacing());
			}
		}

		Map<Id, IndexRequest> newMoveRequests = new HashMap<Id, IndexRequest>();
		for(IndexRequest ir: indexRequestList)
		{
			switch(ir.getOperation())
			{
			case IndexRequest.OperationCreate:
				if(!ResourceStatus.OPEN.equals(info.getResourceStatus()) || ((ir.getRemovalIndexationId() != null) && (ir.getIndexJobId() == null)))
				{
					break;
				}
				continue;

			case IndexRequest.OperationUpdate:
				if(!info.canSubmitUpdate())
				{
					break;
				}
				continue;

				// ignore other operations now

			default:
				continue;
			}

			// Reached only through a break in the switch above; a continue in any case skips this
			// put.
			newMoveRequests.put(ir.getTargetId(), ir);
		}

		return newMoveRequests;
	}

	/**
	 * Sends ir back to its removal index when that index takes updates, lies in the request's
	 * index area, and checkIndexForEO accepts the object. The text search index is looked up only
	 * when null and is returned, so the caller can pass it in again for the next request with the
	 * same removal id.
	 */
	private CmTextSearchIndex checkExistingMoveRequest(IndexRequest ir, Id removalIndexationId, CSSIndexingHandle infoRemovalIndex, CmTextSearchIndex tsIndex)
	{
		if(infoRemovalIndex.canSubmitUpdate() && ir.getIndexAreaId().equals(infoRemovalIndex.getIndexAreaId()))
		{
			if(tsIndex == null)
			{
				tsIndex = CSEIndexAreaCache.getTextSearchIndex(objectStoreId, removalIndexationId);
			}

			if(iac.checkIndexForEO(osc, ir.getClassInfo(osc), ir.getEo(), tsIndex))
			{
				if(logger.isDetailTraceEnabled())
				{
					logger.traceDetail("Move request to index: " + originalIndexationId + " reverting to original index: " + removalIndexationId);
				}
				ir.setIndexationId(removalIndexationId);
			}
		}	

		return tsIndex;
	}

	/**
	 * Treats a request as already reissued when the IndexationId stored on the object differs from
	 * the request's id, and marks it succeeded. One exception: if the object's index has a pair
	 * entry whose cascade id equals the request's index, the mismatch is expected and the request
	 * is kept. Example: object on A and request on A, kept; object on B and request on A,
	 * succeeded unless B's cascade is A.
	 */
	private boolean checkReindexAlreadyDone(IndexRequest ir)
	{
		boolean reindexAlreadyDone = false;
		Id indexationId = ir.getIndexationId();
		Id eoIndexationId = ir.getEo().getProperties().getIdValue("IndexationId");
		if(!indexationId.equals(eoIndexationId))
		{
			reindexAlreadyDone = true;

			// guard against a construction that indexes into primary and secondary
			if(eoIndexationId != null && ipc != null)
			{
				IndexPairsCache.Entry dualIdEntry = ipc.getEntry(eoIndexationId);
				if(dualIdEntry != null && indexationId.equals(dualIdEntry.mCascadeId))
				{		
					reindexAlreadyDone = false;
				}
			}

			if(reindexAlreadyDone)
			{
				if(logger.isDetailTraceEnabled())
				{
					logger.traceDetail("Current indexationId of object ["+ eoIndexationId + "] does not match IndexRequest getIndexationId() [" + 
							indexationId + "]. A new IndexRequest has already been issued for object Id=" + ir.getTargetId());
				}
				ir.setNote("IndexationId of request != IndexationId of object, Request already reissued");
				ir.setResult(IndexRequest.ResultSucceeded);
			}
		}

		return reindexAlreadyDone;
	}

	/**
	 * Picks a new index for the request's object. If the old index is not CLOSED, it tries the
	 * given area first. When the old index is CLOSED, or that area reports it cannot create an
	 * index, it assigns from any area and records the new area on the request. Any other engine
	 * error is rethrown.
	 */
	private Id getNewIndexationId(IndexRequest ir, CmTextSearchIndexArea tsIndexArea, ResourceStatus indexResourceStatus)
	{
		Id newIndexationId = null;

		ClassInfo ci = osc.getClassInfoNoError(ir.getEo().getClassName());
		try
		{
			if(indexResourceStatus != ResourceStatus.CLOSED)
			{
				newIndexationId = CSEIndexAreaCache.assignIndexationIdForIndexArea(ci, ir.getEo(), osc, tsIndexArea);
			}
			else
			{
				newIndexationId = CSEIndexAreaCache.assignIndexationId(ci, ir.getEo(), osc);
				Id newIndexAreaId = CSEIndexAreaCache.getIndexAreaIdFromIndexationId(objectStoreId, newIndexationId);
				ir.setIndexAreaId(newIndexAreaId);
			}
		}
		catch(EngineRuntimeException ert)
		{
			if(ert.getExceptionCode() == ExceptionCode.CBR_TS_CANNOT_CREATE_INDEX_IN_INDEX_AREA)
			{
				if(logger.isDetailTraceEnabled())
				{
					logger.traceDetail("Could not get index in original index area " + tsIndexArea.get_DisplayName() +
							".  Trying to get an index in an alternate index area for object Id=" + ir.getTargetId());
				}
			}
			else
			{
				throw ert;
			}
			newIndexationId = CSEIndexAreaCache.assignIndexationId(ci, ir.getEo(), osc);
			Id newIndexAreaId = CSEIndexAreaCache.getIndexAreaIdFromIndexationId(objectStoreId, newIndexationId);
			ir.setIndexAreaId(newIndexAreaId);
		}

		return newIndexationId;
	}

	/**
	 * Groups pending requests by indexation id and submits each group as one batch. A group on a
	 * deleted, REPLACING or UNAVAILABLE index is not submitted: its deletes succeed as no-ops and
	 * every other operation is set to be retried.
	 */
	private void getAndProcessBatches(Integer batchNum) throws Exception
	{
		Map<Id, ArrayList<IndexRequest>> batches = getBatches(indexRequestList);
		for(Map.Entry<Id, ArrayList<IndexRequest>> entry: batches.entrySet()) 
		{  
			// Checked before each batch, so a stop request ends the run between batches with a
			// termination error.
			if(shouldStop())
			{
				throw new EngineRuntimeException(ExceptionCode.E_BACKGROUND_TASK_TERMINATED, getLoggingName());
			}
			batchNum++;
			Id indexationId = entry.getKey();
			CSSIndexingHandle collInfo = getIndexingHandle(indexationId);
			List<IndexRequest> indexRequests = (List<IndexRequest>) entry.getValue();
			// Only delete requests should reach a locked index at this point, so anything else is
			// a retryable failure recorded as OTHER.
			if(collInfo.isDeleted() || collInfo.isReplacing() || collInfo.isUnavailable())
			{
				for(IndexRequest ir: indexRequests)
				{
					if(ir.getOperation() != IndexRequest.OperationDelete)
					{	
						ir.setNote("After filtering only delete requests should exist on a REPLACING index.");
						ir.setResult(IndexRequest.ResultMustBeRetried);
						recordFailure(ir.getTargetId(), ir.getTargetIdClass(), IndexingFailureCode.OTHER);
					}
					else
					{
						if(logger.isDetailTraceEnabled())
						{
							String status;
							if(collInfo.isDeleted())
							{
								status = "deleted";
							}
							else if(collInfo.isReplacing())
							{
								status = "REPLACING";
							}
							else
							{
								status = "UNAVAILABLE";
							}

							logger.traceDetail("Delete index request for target '" + ir.getTargetId() + "' on " + status + 
									" index '" + indexationId + "' is ignored.");
						}
						ir.setResult(IndexRequest.ResultSucceeded); // mark successful because it wasn't really applied
					}
				}

				continue;
			}
			if(logger.isDetailTraceEnabled())
			{
				logger.traceDetail("CSEIndexProcessor: Begin indexing batch " + batchNum + " with " + indexRequests.size() + " requests for index " + indexationId);
			}

			// Submit index requests for one index
			try
			{
				submitRequestsForOneIndex(indexationId, collInfo, indexRequests);
			}
			finally
			{
				// Index work often takes some time and all resources should be closed and reopened - as needed
				ExecutionValues ev = CallState.getCallContext().getExecutionValues();
				// The execution values are read just before this close and put back after it, so
				// the next batch still has them.
				CallState.getCallContext().close();
				CallState.getCallContext().setExecutionValues(ev);

				if(logger.isDetailTraceEnabled())
				{
					logger.traceDetail("CSEIndexProcessor: End indexing batch " + batchNum + " with " + indexRequests.size() + " requests for index " + indexationId);
				}
			}
		}
	}

	/**
	 * Finishes requests left Moved by the first batch pass. A delete or skip whose index is
	 * REPLACING or UNAVAILABLE simply succeeds. The rest are grouped by index: a group whose area
	 * lookup finds no area succeeds as a no-op, and a group in another area gets that area's id.
	 * Returns true when move batches were built, which tells indexRequests to run the batches
	 * again.
	 */
	private boolean completeMovedRequests() throws Exception
	{
		HashMap<Id, ArrayList<IndexRequest>> batches = new HashMap<Id, ArrayList<IndexRequest>>();

		CSSIndexingHandle collInfo = null;
		for(IndexRequest ir: indexRequestList)
		{
			if(ir.getResult() != IndexRequest.ResultMoved)
			{
				continue;
			}

			Id indexationId = ir.getIndexationId();
			if(ir.getOperation() == IndexRequest.OperationDelete || ir.getOperation() == IndexRequest.OperationSkip)
			{
				// The handle is reused while consecutive requests share an index.
				if(collInfo == null || !collInfo.getIndexationId().equals(indexationId))
				{
					collInfo = getIndexingHandle(indexationId);
				}

				if(collInfo.isReplacing() || collInfo.isUnavailable())
				{
					ir.setResult(IndexRequest.ResultSucceeded); // no-op now because a replacing or unavailable index is not a valid move target
					continue;
				}
			}

			// Index areas could have been deleted since we issued IR's for apply; so we need to do a sanity check to see if they still exist
			//         and bail out now if not.
			ArrayList<IndexRequest> bucket = batches.get(indexationId);
			if(bucket == null)
			{
				bucket = new ArrayList<IndexRequest>();
				batches.put(indexationId, bucket);
			}
			bucket.add(ir);
		}

		for(Map.Entry<Id, ArrayList<IndexRequest>> entry: batches.entrySet()) 
		{  
			if(shouldStop())
			{
				throw new EngineRuntimeException(ExceptionCode.E_BACKGROUND_TASK_TERMINATED, getLoggingName());
			}
			Id indexationId = entry.getKey();

			// Check to see if the index area has been deleted. Note that we
			// first check a valid indexation id (not null) and no runtime
			// exception is thrown for this index area.
			Id requestIndexAreaId = null;
			// Only the "no index area found" error is swallowed, which leaves the area id null.
			// Any other error ends the run.
			try
			{
				requestIndexAreaId = CSEIndexAreaCache.getIndexAreaIdFromIndexationId(osc.getObjectStoreId(), indexationId);
			}
			catch(EngineRuntimeException ere)
			{
				if(ere.getExceptionCode() != ExceptionCode.CBR_TS_NO_INDEX_AREA_FOUND_FOR_INDEXATION_ID)
				{
					throw ere;
				}
			}
			if(requestIndexAreaId != null)
			{
				if(!indexAreaId.equals(requestIndexAreaId))
				{
					for(IndexRequest ir: entry.getValue())
					{
						ir.setIndexAreaId(requestIndexAreaId);
					}
				}
			}
			else
			{
				for(IndexRequest ir: entry.getValue())
				{
					ir.setResult(IndexRequest.ResultSucceeded); // no-op now because a deleted index area is not a valid move target
				}
			}
		}

		// Now actually move the requests gathered by generateMoveRequests whose move is still pending.
		getMoveRequestBatches(true); // true--only include requests whose move is still pending
		if(logger.isDetailTraceEnabled() && !moveRequestBatches.isEmpty())
		{
			logger.traceDetail("Completing moved index requests for indexationId " + originalIndexationId);
		}
		// No objects were fetched in this step, so the fetch time passed for the summary is 0.
		moveIndexRequests(0);

		// True means requests were reset to NotAttempted and need another batch pass.
		return !moveRequestBatches.isEmpty();
	}

	/**
	 * Runs each non-empty move batch in its own transaction and times it. moveDuration adds up
	 * across both calls made from indexRequests. The summary trace regroups all requests by index
	 * and counts the operations for each index.
	 */
	private void moveIndexRequests(long fetchObjDur) throws Exception
	{
		if(moveRequestBatches.isEmpty())
		{
			return;
		}

		long totalMoveBatchDur = 0;
		PerformanceTimer startTimer = new PerformanceTimer(true);
		for(ReissueIndexBatch moveRequestBatch: moveRequestBatches)
		{
			if(!(moveRequestBatch.getMoveRequestList()).isEmpty())
			{
				PerformanceTimer pt = new PerformanceTimer(true);	
				doMoveRequestBatch(moveRequestBatch);
				long moveBatchDur = (long)pt.getElapsedTime(true);
				totalMoveBatchDur += moveBatchDur;
				moveRequestBatch.setBatchDuration(moveBatchDur);

				if(logger.isSummaryTraceEnabled())
				{
					logger.traceSummary(moveRequestBatch.getMoveRequestBatchSummary() + ".  Update duration for batch: " + moveBatchDur + " ms.");
				}
			}
		}
		moveDuration += (long)startTimer.getElapsedTime(true);

		if(logger.isSummaryTraceEnabled())
		{
			// Only under summary trace; this getBatches call also rebuilds irLookup.
			HashMap<Id, ArrayList<IndexRequest>> batches = getBatches(indexRequestList);
			Set<Map.Entry<Id, ArrayList<IndexRequest>>> entries = batches.entrySet();
			int numIndexes = entries.size();
			StringBuffer moveSummary = new StringBuffer("Processed move index requests for indexationId " + originalIndexationId + 
			                                            " in " + moveRequestBatches.size() + " batches.  Requests reindexed into " + numIndexes + " indexes");
			Iterator<Map.Entry<Id, ArrayList<IndexRequest>>> it = entries.iterator();
			boolean first = true;
			while( it.hasNext() )
			{
				Map.Entry<Id, ArrayList<IndexRequest>> ent = it.next();
				Id indexationId = ent.getKey();
				ArrayList<IndexRequest> requestsForIndex = ent.getValue();

				int numCreate = 0;
				int numDelete = 0;
				int numUpdate = 0;
				int numNoop = 0;
				for(IndexRequest ir: requestsForIndex)
				{
					switch(ir.getOperation())
					{
					case IndexRequest.OperationCreate:
						numCreate++;
						break;
					case IndexRequest.OperationDelete:
						numDelete++;
						break;
					case IndexRequest.OperationUpdate:
						numUpdate++;
						break;
					default:
						numNoop++;
					}
				}

				if(first)
				{
					moveSummary.append(". ");
					first = false;
				}
				else
				{
					moveSummary.append("; ");
				}
				moveSummary.append(" indexationId: ");
				moveSummary.append(indexationId.toString());
				moveSummary.append(" creates=" + numCreate);
				moveSummary.append(" deletes=" + numDelete);
				moveSummary.append(" updates=" + numUpdate);
				moveSummary.append(" noop=" + numNoop);
			}
			moveSummary.append(". Original index request count=");
			moveSummary.append(indexRequestList.size());
			moveSummary.append(". Moved index request count=");
			moveSummary.append(indexRequestList.size());
			moveSummary.append(". Fetch object duration: ");
			moveSummary.append(fetchObjDur);
			moveSummary.append(" ms. Move batch update duration: ");
			moveSummary.append(totalMoveBatchDur);
			moveSummary.append(" ms. Total move batches duration: ");
			moveSummary.append(moveDuration);
			moveSummary.append(" ms.");
			logger.traceSummary(moveSummary);
		}
	}

	/**
	 * Rebuilds moveRequestBatches in list order and starts a new batch every maxJDBCBatchSize
	 * requests. With the default of 500, 1200 eligible requests give batches 0, 1 and 2, holding
	 * 500, 500 and 200. Each batch takes the area id of its first request. With true, it takes
	 * Moved requests and resets them to NotAttempted; with false, it takes NotAttempted requests
	 * whose indexation ids changed.
	 */
	private void getMoveRequestBatches(boolean completeMoveRequests)
	{
		moveRequestBatches = new ArrayList<ReissueIndexBatch>();
		ReissueIndexBatch moveRequestBucket = null;
		int numInBatch = 0;
		int batchNum = 0;
		for(IndexRequest ir: indexRequestList)
		{
			boolean addToBatch = false;
			if(completeMoveRequests)
			{
				if(ir.getResult() == IndexRequest.ResultMoved)
				{
					// Reset result; don't want to cause log messages that request not complete 
					// if it is submitted again before having a chance to complete successfully.
					ir.setResult(IndexRequest.ResultNotAttempted);
					addToBatch = true;
				}
			}
			else if(ir.getResult() == IndexRequest.ResultNotAttempted && ir.getIndexationIdsChanged())
			{
				addToBatch = true;
			}
			if(addToBatch)
			{
				if(numInBatch == 0)
				{
					moveRequestBucket = new ReissueIndexBatch(originalIndexationId, ir.getIndexAreaId(), batchNum++);
					moveRequestBatches.add(moveRequestBucket);
				}
				moveRequestBucket.addToMoveRequestList(ir);
				// Resetting the count makes the next eligible request open a new batch.
				if(++numInBatch >= maxJDBCBatchSize)
				{
					numInBatch = 0;
				}
			}
		}
	}

	/**
	 * Writes one move batch in a transaction and tries again after a failure.
	 * handleTransactionError decides what happens: if it returns, the loop runs again. If it
	 * throws the reissue-failed code, one more attempt is allowed. The first failure passes 0 and
	 * leaves retries at 1, which is below 2; the second leaves 2, and the error is thrown. Prepare
	 * and commit times add up across attempts.
	 */
	private void doMoveRequestBatch(ReissueIndexBatch moveRequestBatch)
	{
		DBContext dbcntx;
		int retries = 0;
		while(true)
		{
			try
			{
				dbcntx = beginBestTransaction(osc.getObjectStoreId());
				moveRequestBatch.setDBContext(dbcntx);	
				PerformanceTimer pt = new PerformanceTimer(true);
				addStmtsForMoveRequestBatch(moveRequestBatch);
				moveRequestBatch.setPrepareJdbcBatchDuration(moveRequestBatch.getPrepareJdbcBatchDuration() + (long)pt.getElapsedTime(true));
				pt = new PerformanceTimer(true);
				moveRequestBatch.executeStmtBatch();
				// Statements are closed before the commit on success, and in the catch block on
				// failure.
				moveRequestBatch.closeStmtBatch();	
				commitBestTransaction();
				moveRequestBatch.setCommitJdbcBatchDuration(moveRequestBatch.getCommitJdbcBatchDuration() + (long)pt.getElapsedTime(true));
				// Records how many attempts failed before this one succeeded.
				moveRequestBatch.setJdbcBatchCommitAttempts(retries);
				if(logger.isDetailTraceEnabled())
				{
					logger.traceDetail("doMoveRequestBatch: Move index request transaction  succeeded after " + retries + " retries for: " + moveRequestBatch.getMoveRequestListIds());
				}
				break;
			}
			catch(Throwable t)
			{
				logger.error("doMoveRequestBatch: Move index request FAILED for batch. previous index="+originalIndexationId, t);
				moveRequestBatch.closeStmtBatch();
				try	{
					handleTransactionError(t, retries++, "CBR: Move index request batch");
				}
				catch(EngineRuntimeException ert)
				{
					if((ert.getExceptionCode() == ExceptionCode.CBR_TS_REISSUE_INDEX_REQUEST_FAILED) && retries < 2)
					{
						if(logger.isDetailTraceEnabled())
						{
							logger.traceDetail("Retrying a failed move batch in case failure caused by IndexJob updating same EOs.");
						}
						continue;
					}
					throw ert;
				}
			}
		}
	}

	/**
	 * Adds statements only for requests still NotAttempted or Moved. A request whose indexation
	 * ids changed gets an index-request update. A create or update also gets an update of the
	 * object's IndexationId in its class's table, with the pairs cache passed along. A request
	 * with no change adds no statement, only a trace.
	 */
	private void addStmtsForMoveRequestBatch(ReissueIndexBatch moveRequestBatch)
	{
		for(IndexRequest ir: moveRequestBatch.getMoveRequestList())
		{
			EngineObjectImpl eo = ir.getEo();

			if(ir.getResult() != IndexRequest.ResultNotAttempted && ir.getResult() != IndexRequest.ResultMoved)
			{
				if(logger.isDetailTraceEnabled())
				{
					logger.traceDetail("addStmtsForMoveRequestBatch: Skipping index request that has already been processed for object "
							+ eo.getObjectId() + " with result= " + ir.getResultName());
				}
			}
			else
			{
				if(ir.getIndexationIdsChanged())
				{
					moveRequestBatch.addStmtUpdateIndexRequest(ir);
					if(ir.getOperation() == IndexRequest.OperationCreate || ir.getOperation() == IndexRequest.OperationUpdate)
					{
						moveRequestBatch.addStmtUpdateEOIndexationId(ir.getClassInfo(osc).getTableName(), ir, ipc);
					}
				}

				if(logger.isDetailTraceEnabled())
				{
					StringBuffer buf = new StringBuffer("addStmtsForMoveRequestBatch: Index Request operations for "
							+ eo.getObjectId() + ": ");
					switch(ir.getOperation())
					{
					case IndexRequest.OperationCreate:
						buf.append("CREATE");
						break;
					case IndexRequest.OperationUpdate:
						buf.append("UPDATE");
						break;
					case IndexRequest.OperationDelete:
						buf.append("DELETE");
						break;
					}
					if(ir.getIndexJobId() != null)
					{
						buf.append("(IndexJob: " + ir.getIndexJobId() + ")");
					}
					buf.append(" Previous index: ");
					buf.append(originalIndexationId);
					buf.append(" New index: ");
					buf.append(ir.getIndexationId());
					logger.traceDetail(buf);
				}
			}
		}
	}

	/**
	 * Runs one batch against one index. It sets the limits and batch status, begins the batch and
	 * submits every request. Its finally block then ends the batch under the server's indexing
	 * semaphore, updates the index statistics, closes handles and streams, and rethrows the first
	 * recorded exception. Later errors are logged; they do not replace the first.
	 */
	private void submitRequestsForOneIndex(Id indexationId, CSSIndexingHandle collInfo, List<IndexRequest> indexRequests)
	throws Exception
	{
		boolean hasBatchFailed = false;
		PerformanceTimer batchStartTimer = new PerformanceTimer(true);
		// Two timers: one for the whole batch, and one for setup only, reported in the setup
		// trace.
		PerformanceTimer batchSetupTimer = new PerformanceTimer(true);
		Exception excep = null;
		CSEIndexBatchStatusImpl batchStatus = null;
		ArrayList<IndexHandle> indexHandles = null;
		ArrayList<AsyncQueueEntry> preprocessors = null;
		boolean deadlock = false;
		try
		{
			indexHandles = new ArrayList<IndexHandle>(indexRequests.size());
			preprocessors = new ArrayList<AsyncQueueEntry>();
			Exception ex = null;
			// Setup is retried only on deadlock errors, while getServerRetries stays positive,
			// with a 5-second sleep before each retry. Any other error, or a deadlock once no
			// retries are left, is thrown to the outer catch.
			while(true)
			{
				try
				{
					// A limit below 1 is replaced by the collection's maximum for that type, and
					// the value is then kept for later batches.
					if(textTruncationSizeInBytes < 1)
					{
						textTruncationSizeInBytes = collInfo.getCollection().getMaxExtractedDocumentSize(CSEIndexProcessing.CSEContentType.PLAINTEXT);
					}

					if(maxXMLSizeInBytes < 1)
					{
						maxXMLSizeInBytes = collInfo.getCollection().getMaxExtractedDocumentSize(CSEIndexProcessing.CSEContentType.XML);
					}
					
					batchStatus = new CSEIndexBatchStatusImpl(this, collInfo.getCollection(), indexRequests.size(), leaseTimeInSeconds);

					// BEGIN BATCH
					if(logger.isSummaryTraceEnabled())
					{
						logger.traceSummary("Batch index setup, get connection and collection, executed in: " + (long)batchSetupTimer.getElapsedTime(true) + " ms");
					}

					deadlock = false;
					ex = null;
					break;
				}
				catch(Exception e)
				{
					ex = e;
					if(isDeadLockError(e))
					{
						deadlock = true;
						if(collInfo.getServerRetries > 0)
						{
							logger.warn("A problem occurred during a batch index setup, it is being retired. ", e);
							sleepMsecs(5000);
						}
					}
				}
				// Post-decrement: with getServerRetries at 2, two retries run and the third
				// deadlock is thrown.
				if(deadlock && collInfo.getServerRetries-- > 0)
				{
					continue;
				}
				if(ex != null)
				{
					throw ex; // nothing else to do here except throw the exception caught retrieving the index data
				}
			}

			// The batch begins only after setup succeeds. processRequestList then sends each
			// request's operation to the same processor.
			collInfo.getIndexProcessor().beginBatch(indexRequests.size(), batchStatus);
			hasBatchFailed = processRequestList(collInfo, indexRequests, indexHandles, preprocessors);
			// An unrecoverable error set on the batch status during submission fails the batch. A
			// rebalancing deferral also starts rebalancing on the handle.
			if(batchStatus.getUnrecoverableError() != null)
			{
				hasBatchFailed = true;
				EngineRuntimeException ere = batchStatus.getUnrecoverableError();
				if( ere.getExceptionCode().equals( ExceptionCode.CBR_TS_DEFER_INDEXING_REBALANCING ) )
				{
					collInfo.triggerRebalancing();
				}
				throw ere;
			}
		}
		catch(Exception e)
		{	
			// The exception is kept rather than thrown, so the finally block can still end the
			// batch and clean up before rethrowing it.
			hasBatchFailed = true;
			excep = e;
		}
		finally
		{
			if(logger.isModerateTraceEnabled())
			{
				logger.traceModerate("Batch prepared creates=" + actualCreates + " deletes=" + actualDeletes + " updates=" + actualUpdates);
			}
			long totalBatchDuration = 0;
			long cssIndexingDuration = 0;
			long cssConcurrentBatchWaitDuration = 0;
			try
			{
				// A stop request fails the batch even if submission succeeded. It becomes the
				// thrown error only when no other error was recorded.
				if(shouldStop())
				{
					EngineRuntimeException ere = new EngineRuntimeException(ExceptionCode.E_BACKGROUND_TASK_TERMINATED, getLoggingName());
					if(excep == null)
					{
						excep = ere;
					}
					else
					{
						logger.error("Indexing batch failed." , ere);
					}
					hasBatchFailed = true;
				}

				// After a deadlock the batch never began, so the batch end and the statistics
				// update are skipped.
				if(!deadlock && (collInfo.getIndexProcessor() != null) && (collInfo.getServer() != null))
				{
					// The batch end runs while this server's indexing semaphore is held, and the
					// finally block releases it even if runBatch throws. Time spent acquiring it
					// is recorded as wait time.
					IndexingSemaphore is = IndexingSemaphore.getIndexingSemaphore( collInfo.getServer().getObjectId(), this);
					try
					{
						PerformanceTimer concurrentWaitTimer = new PerformanceTimer(true);
						is.aquire();
						cssConcurrentBatchWaitDuration = (long)concurrentWaitTimer.getElapsedTime(true);
						PerformanceTimer cssDur = new PerformanceTimer(true);

						// END BATCH
						runBatch(collInfo, hasBatchFailed, batchStatus);
						cssIndexingDuration = (long)cssDur.getElapsedTime(true);
					}
					finally
					{
						if(is != null)
						{
							is.release();
						}
					}
					// Server statistics are recorded only when runBatch returns normally.
					collInfo.getServer().recordIndexingBatchValue(indexRequests.size(), cssIndexingDuration, cssConcurrentBatchWaitDuration, actualCreates, actualDeletes, actualUpdates);
					if(batchStatus != null)
					{
						collInfo.getServer().recordIndexingFailuesValue(batchStatus.getFailureReportCount());
					}
				}

				// An error reported through the batch status becomes the thrown error when none
				// was recorded. A server failure also marks the server unavailable.
				if(batchStatus != null && batchStatus.getUnrecoverableError() != null)
				{
					if(excep == null)
					{
						EngineRuntimeException ere = batchStatus.getUnrecoverableError();
						if( ere.getExceptionCode().equals( ExceptionCode.CBR_TS_DEFER_INDEXING_REBALANCING ) )
						{
							collInfo.triggerRebalancing();
						}
						if( batchStatus.isServerFailure() )
						{
							TextSearchServerCache.markServerUnavailable(collInfo.getServer(), true);
						}
						excep = ere;
					}
					else
					{
						logger.error("Indexing batch failed." , batchStatus.getUnrecoverableError());
					}
				}

				totalBatchDuration = (long)batchStartTimer.getElapsedTime(true);

				// update statistics immediately after batches complete so information is correct
				if(!deadlock && collInfo.getCollection() != null)
				{
					// Statistics are updated after a failed batch too; in that case
					// updateIndexStatistics closes the handle first.
					updateIndexStatistics(osc, indexationId, collInfo, hasBatchFailed, indexRequests.size(), cssIndexingDuration);
				}
			}
			catch(Exception e1)
			{
				// Errors from the batch end or from the statistics update are logged when an
				// earlier error is already kept, except rebalancing deferrals, which are not
				// logged.
				if(excep == null)
				{
					excep = e1;
				}
				else
				{
					boolean logError = true;
					if( (e1 instanceof EngineRuntimeException) && 
						((EngineRuntimeException)e1).getExceptionCode().equals( ExceptionCode.CBR_TS_DEFER_INDEXING_REBALANCING ) )
					{
						logError = false;
					}
					if(logError)
					{
						logger.error("Indexing batch failed." , e1);
					}
				}
			}
			finally
			{
				// A connection failure to the text search server marks that server unavailable in
				// the server cache.
				if(excep != null && (excep instanceof EngineRuntimeException) &&
						TextSearchServerCache.isTextSearchServerConnectFailure((EngineRuntimeException) excep) &&
						collInfo.getServer() != null)
				{
					TextSearchServerCache.markServerAsUnavailable(collInfo.getServer());
				}

				// Totals are added for every batch, failed ones included.
				sumAtBatchEnd(totalBatchDuration, cssIndexingDuration, cssConcurrentBatchWaitDuration, collInfo.getCurrentObjCount(), indexationId, collInfo.getTotalLeaseProcessingTime());
				if(indexHandles != null)
				{
					closeIndexHandles(indexHandles);
				}

				if(preprocessors != null)
				{
					// closePreprocessors works on the list of streams for this instance, not on
					// the preprocessors list passed to this method.
					closePreprocessors();
				}

				if(excep != null)
				{
					throw excep;
				}
			}
		}
	}

	public boolean shouldStop()
	{
		return super.shouldStop();
	}

	/**
	 * Adds each handle's read time to totalFileReadTime before closing it.
	 */
	private void closeIndexHandles(ArrayList<IndexHandle> indexHandles)
	{
		Iterator<IndexHandle> iter = indexHandles.iterator();
		while(iter.hasNext())
		{
			IndexHandle ih = iter.next();
			totalFileReadTime += ih.getTotalFileReadTime();
			ih.close();
		}
	}

	/**
	 * Closes every stream opened for this batch and adds its bytes and read time to the totals. A
	 * stream that truncated its content records a TRUNCATED failure and a warning. An error
	 * closing one stream is logged, the rest are still closed, and the list is cleared at the end.
	 */
	private void closePreprocessors()
	{
		Iterator<PreprocessorStream> iter = preprocessingStreams.iterator();
		while(iter.hasNext())
		{
			PreprocessorStream s = iter.next();
			try
			{
				s.close();
				batchSizeBytes += s.getTotalBytesRead();
				totalFileReadTime += s.getTotalReadDuration();
				if(s.hasTruncated())
				{
					IndexRequest ir = s.getIndexRequest();
					recordFailure(ir.getTargetId(), ir.getTargetIdClass(), IndexingFailureCode.TRUNCATED);
					logger.warn("Content from object:" + ir.getTargetId() + " class:" + ir.getTargetIdClass() + 
							" will be truncated because the current limit for text is:" + 
							textTruncationSizeInBytes + " and this objects text size is:" + 
							s.getTotalBytesRead());
				}
			}
			catch(Exception e)
			{
				logger.error("A failure occured when closing a text preprocessing stream ", e);
			}
		}
		preprocessingStreams.clear();
	}

	/**
	 * Adds only positive durations. The object count for an index is overwritten rather than
	 * added, so the map keeps the last positive count seen for each index.
	 */
	private void sumAtBatchEnd(long totalBatchDuration, long indexingDuration, long indexingBatchWaitDuration, long indexedObjectCount, Id indexationId, long totalLeaseProcessingTime)
	{
		if(totalBatchDuration > 0)
		{
			sumBatchDuration += totalBatchDuration;
		}
		if(indexingDuration > 0)
		{
			sumIndexingDuration += indexingDuration;
		}
		if(indexingBatchWaitDuration > 0)
		{
			sumIndexingBatchWaitDuration += indexingBatchWaitDuration;
		}
		if(indexedObjectCount > 0)
		{
			sumIndexedObjectCount.put(indexationId, indexedObjectCount);
		}
		if(totalLeaseProcessingTime > 0)
		{
			sumLeaseProcessingTime += totalLeaseProcessingTime;
		}
	}

	/**
	 * Reports the run's totals once. Indexing duration is the indexing time minus lease processing
	 * time; if that is negative, the raw sum is used, or 0. Throughput is total bytes divided by
	 * total batch milliseconds: 5,000,000 bytes over 2,500 ms gives 2000 bytes per ms, which is
	 * about 2000 kilobytes per second. Success and failure counts are computed only under summary
	 * trace.
	 */
	private void indexLogWorkDone(List<IndexRequest> indexRequests)
	{
		int failures = 0;
		int success = 0;
		long indexingDuration = (sumIndexingDuration - sumLeaseProcessingTime);
		long kbytesPerSec = 0;

		long indexServerSelectionDuration = getIndexServerSelectionDuration();

		int batchSize = indexRequests.size();

		if(indexingDuration < 0)
		{
			if(sumIndexingDuration > 0)
			{
				indexingDuration = sumIndexingDuration;
			}
			else
			{
				indexingDuration = 0;
			}
		}
		if(sumBatchDuration > 0)
		{
			// The guard avoids dividing by zero when no batch time was recorded.
			kbytesPerSec = batchSizeBytes/sumBatchDuration;
		}

		if(PCH.isRunning)
		{
			// Skips are not part of the per-minute object count.
			long numOfObjects = actualDeletes + actualCreates + actualUpdates;
			if(objectsIndexedPerMinuteMeter != null)
			{
				objectsIndexedPerMinuteMeter.recordValue(numOfObjects);
			}
			if(objectsIndexedPerMinuteMeterIA != null)
			{
				objectsIndexedPerMinuteMeterIA.recordValue(numOfObjects);
			}
			if(kBytesPerMinutesMeter != null && kbytesPerSec > 0)
			{
				kBytesPerMinutesMeter.recordValue(kbytesPerSec);
			}
			if(kBytesPerMinutesMeterIA != null && kbytesPerSec > 0)
			{
				kBytesPerMinutesMeterIA.recordValue(kbytesPerSec);
			}
			if(actualCreatesMeter != null)
			{
				actualCreatesMeter.recordValue(actualCreates);
			}
			if(actualCreatesMeterIA != null)
			{
				actualCreatesMeterIA.recordValue(actualCreates);
			}
			if(actualDeletesMeter != null)
			{
				actualDeletesMeter.recordValue(actualDeletes);
			}
			if(actualDeletesMeterIA != null)
			{
				actualDeletesMeterIA.recordValue(actualDeletes);
			}
			if(actualUpdatesMeter != null)
			{
				actualUpdatesMeter.recordValue(actualUpdates);
			}
			if(actualUpdatesMeterIA != null)
			{
				actualUpdatesMeterIA.recordValue(actualUpdates);
			}
			if(objectRetrievalMeter != null)
			{
				objectRetrievalMeter.recordValue(objectFetchTime);
			}
			if(objectRetrievalMeterIA != null)
			{
				objectRetrievalMeterIA.recordValue(objectFetchTime);
			}
			if(indexingDurationMeter != null)
			{
				indexingDurationMeter.recordValue(indexingDuration);
			}
			if(indexingDurationMeterIA != null)
			{
				indexingDurationMeterIA.recordValue(indexingDuration);
			}
			if(indexingBatchWaitDurationMeter != null)
			{
				indexingBatchWaitDurationMeter.recordValue(sumIndexingBatchWaitDuration);
			}
			if(indexingBatchWaitDurationMeterIA != null)
			{
				indexingBatchWaitDurationMeterIA.recordValue(sumIndexingBatchWaitDuration);
			}
			if(textExtractionDurationMeter != null)
			{
				textExtractionDurationMeter.recordValue(textProcessingTime);
			}
			if(textExtractionDurationMeterIA != null)
			{
				textExtractionDurationMeterIA.recordValue(textProcessingTime);
			}
			if(textFileOpenDurationMeter != null)
			{
				textFileOpenDurationMeter.recordValue(contentFileOpenExistsTime);
			}
			if(textFileOpenDurationMeterIA != null)
			{
				textFileOpenDurationMeterIA.recordValue(contentFileOpenExistsTime);
			}
			if(contentStorageRetrievalMeter != null)
			{
				contentStorageRetrievalMeter.recordValue(retrieveFromStorageTime);
			}
			if(contentStorageRetrievalMeterIA != null)
			{
				contentStorageRetrievalMeterIA.recordValue(retrieveFromStorageTime);
			}
			if(fileRecognitionMeter != null)
			{
				fileRecognitionMeter.recordValue(binaryRecognizerTime);
			}
			if(fileRecognitionMeterIA != null)
			{
				fileRecognitionMeterIA.recordValue(binaryRecognizerTime);
			}
			if(indexServerSelectionMeter != null)
			{
				indexServerSelectionMeter.recordValue(indexServerSelectionDuration);
			}
			if(indexServerSelectionMeterIA != null)
			{
				indexServerSelectionMeterIA.recordValue(indexServerSelectionDuration);
			}
			if(moveDurationMeter != null)
			{
				moveDurationMeter.recordValue(moveDuration);
			}
			if(moveDurationMeterIA != null)
			{
				moveDurationMeterIA.recordValue(moveDuration);
			}
			if(batchDurationMeter != null)
			{
				batchDurationMeter.recordValue(sumBatchDuration);
			}
			if(batchDurationMeterIA != null)
			{
				batchDurationMeterIA.recordValue(sumBatchDuration);
			}
			if(batchSizeMeter != null)
			{
				batchSizeMeter.recordValue(batchSize);
			}
			if(batchSizeMeterIA != null)
			{
				batchSizeMeterIA.recordValue(batchSize);
			}
			if(cssBatchPrepMeter != null)
			{
				cssBatchPrepMeter.recordValue(cssBatchPrepTime);
			}
			if(cssBatchPrepMeterIA != null)
			{
				cssBatchPrepMeterIA.recordValue(cssBatchPrepTime);
			}
			if(cssUploadTextMeter != null)
			{
				cssUploadTextMeter.recordValue(totalFileReadTime);
			}
			if(cssUploadTextMeterIA != null)
			{
				cssUploadTextMeterIA.recordValue(totalFileReadTime);
			}

			// Index job counters are pushed only while PCH is running.
			pchRecordIndexJobCounters();
		}

		// Perf log entries are written whether or not PCH is running.
		perfLogger.countIn(" CBR Total Batch Duration",sumBatchDuration,true);
		perfLogger.countIn(" CBR Indexing Duration", (sumIndexingDuration - sumLeaseProcessingTime), true);
		perfLogger.countIn(" CBR prep-time",cssBatchPrepTime,true);
		perfLogger.countIn(" CBR Text Conversion Duration",textProcessingTime,true);
		perfLogger.countIn(" CBR Object Fetch time",objectFetchTime,true);
		perfLogger.countIn(" CBR File Recognition Duration", binaryRecognizerTime, true);
		perfLogger.countIn(" CBR Content Storage Retrieval Duration", retrieveFromStorageTime, true);
		perfLogger.countIn(" CBR Move Duration", moveDuration, true);

		if(logger.isSummaryTraceEnabled())
		{
			for(int i=0; i< indexRequests.size(); i++)
			{
				IndexRequest ir = indexRequests.get(i);
				if(logger.isDetailTraceEnabled())
				{
					logger.traceDetail("CBR index request #" +(i+1)+ " completed, operation=" + ir.getOpName() +  ", targetId=" + ir.getTargetId() +  
							", elem seq#=" + ir.getElementSequenceNumber() + ", indexationId=" + ir.getIndexationId() +", seqnumIdentity=" + ir.getSeqnumIdentity() +
							", note='" + ir.getNote() + "', result=" + ir.getResultName() + ", status=" + ir.getStatusName());
				}
				if(ir.getResult() == IndexRequest.ResultSucceeded)
				{
					success++;
				}
				else
				{
					failures++;
				}
			}

			if(logger.isSummaryTraceEnabled())
			{
				logger.traceSummary(new StringBuilder()
				.append("Text search indexing batch executed  BatchSize ")
				.append(batchSize)
				.append(" TotalDuration ")
				.append(sumBatchDuration)
				.append(" ms")
				.append(" CSSIndexingDuration ")
				.append(indexingDuration)
				.append(" ms")
				.append(" IndexingWaitDuration ")
				.append(sumIndexingBatchWaitDuration)
				.append(" ms")
				.append(" CSSBatchPrepTime ")
				.append(cssBatchPrepTime)
				.append(" ms")
				.append(" CSSUploadTextDuration ")
				.append(totalFileReadTime)
				.append(" ms")
				.append(" Creates ")
				.append(actualCreates)
				.append(" Updates ")
				.append(actualUpdates)
				.append(" Deletes ")
				.append(actualDeletes)
				.append(" Skips ")
				.append(actualSkips)
				.append(" Failures ")
				.append(failures)
				.append(" Success ")
				.append(success)
				.append(" TotalBytes ")
				.append(batchSizeBytes)
				.append(" Total(Kbytes/Sec) ")
				.append(kbytesPerSec)
				.append(" TotalTextConversions ")
				.append(textConversions)
				.append(" TotalTextConversionDuration ")
				.append(textProcessingTime)
				.append(" ms")
				.append(" TotalLeaseProcessingTime ")
				.append(sumLeaseProcessingTime)
				.append(" ms")
				.append(" TotalObjectFetchTime ")
				.append(objectFetchTime)
				.append(" ms")
				.append(" TotalContentFileOpenTime ")
				.append(contentFileOpenTime)
				.append(" ms")
				.append(" ContentFileOpenTimeForExists ")
				.append(contentFileOpenExistsTime)
				.append(" ms")
				.append(" ContentFileOpenTimeForLength ")
				.append(contentFileOpenLengthTime)
				.append(" ms")
				.append(" ContentStorageRetrievalDuration ")
				.append(retrieveFromStorageTime)
				.append(" ms")
				.append(" FileRecognitionDuration ")
				.append(binaryRecognizerTime)
				.append(" ms")
				.append(" NumberOfPreprocessorsInBatch ")
				.append(numPreprocessors)
				.append(" NumberOfPreprocessorsOptOut ")
				.append(numPreprocessorsOptOut)
				.append(" PreprocessorWaitTime ")
				.append(preprocessorWaitTime)
				.append(" ms")
				.append(" MoveDuration ")
				.append(moveDuration)
				.append(" ms")
				.append(" TotalConstructorTime ")
				.append(constructorTime)
				.append(" ms")
				.append(" IndexServerSelectionDuration ")
				.append(indexServerSelectionDuration)
				.append(" ms")
				.append(getIndexCountTrace()).toString());
			}
		}

	}

	/**
	 * Adds up server selection time over every indexing handle opened in this run.
	 */
	private long getIndexServerSelectionDuration() 
	{
		long indexServerSelDur = 0;

		Iterator iter = mapIndexInfo.values().iterator();
		while( iter.hasNext() )
		{
			CSSIndexingHandle ih = (CSSIndexingHandle) iter.next();
			indexServerSelDur += ih.getIndexServerSelectionDuration();
		}

		return indexServerSelDur;
	}

	/**
	 * Pushes the per-job create, update and delete counts. Their sum is recorded in the Index Job
	 * objects-per-minute meter when it is positive.
	 */
	private void pchRecordIndexJobCounters()
	{
		int totalObj = pchIndexJobCounter(jobCounterCreate, "Actual Create Index Request Processed");
		totalObj += pchIndexJobCounter(jobCounterUpdate, "Actual Update Index Request Processed");
		totalObj += pchIndexJobCounter(jobCounterDelete, "Actual Delete Index Request Processed");
		if(totalObj > 0)
		{
			AveragingMeter opm = PCH.lookupAveragingMeterByObjectStore(objectStoreName, "CBR", "Index Job", "Objects Indexed Per-Minute", AveragingMeter.MeterType.ROP, 0L);
			opm.recordValue(totalObj);
		}
	}

	/**
	 * Adds each job's count to the store-level counter, to the same counter in the job's child
	 * container, and to that container's objects-per-minute meter. Returns the sum over all jobs.
	 */
	private int pchIndexJobCounter(HashMap<Id, Integer> counts, String counter)
	{
		Container ijc = PCH.lookupChildContainerByObjectStore(objectStoreName, "CBR", "Index Job");
		Meter subMeter = PCH.lookupMeterByObjectStore(objectStoreName, "CBR", "Index Job", counter);
		Set<Map.Entry<Id,Integer>> sv = counts.entrySet();
		Iterator<Map.Entry<Id,Integer>> iter = sv.iterator();
		int totalObj = 0;
		while(iter.hasNext())
		{
			Map.Entry<Id,Integer> ent = iter.next();
			subMeter.incrementValue(ent.getValue());
			totalObj += ent.getValue();
			Container childC = ijc.lookupContainer(ent.getKey().toString());
			Meter jobIdMeter = childC.lookupMeter(counter);
			jobIdMeter.incrementValue(ent.getValue());
			AveragingMeter am = PCH.lookupAveragingMeterByContainer(childC, "Objects Indexed Per-Minute", AveragingMeter.MeterType.ROP, 0L);
			am.recordValue(ent.getValue());
		}

		return totalObj;
	}

	/**
	 * For each index with a recorded count, appends its id, its count and its server's display
	 * name. getIndexingHandle creates a handle if none is cached.
	 */
	private String getIndexCountTrace()
	{
		StringBuffer sb = new StringBuffer();
		Set<Map.Entry<Id, Long>> entries = sumIndexedObjectCount.entrySet();
		Iterator<Map.Entry<Id, Long>> iter = entries.iterator();
		while(iter.hasNext())
		{
			Map.Entry<Id,Long> ent = iter.next();
			Id indexId = ent.getKey();
			sb.append(" Index ");
			sb.append(indexId);
			sb.append(" NumberOfObjects(Size) ");
			sb.append(ent.getValue());
			CSSIndexingHandle inHan = getIndexingHandle(indexId);
			sb.append(" IndexingServerUsed " + inHan.getServer().displayName);
		}
		return sb.toString();
	}

	/**
	 * Sends a batch down two paths. Non-delete requests whose class has preprocessor definitions
	 * become queue entries and run on the preprocessing queue. Every other request, and any entry
	 * whose preprocessors return no true result, gets an index handle. Text is then extracted for
	 * the handles, the handles are submitted, and the preprocessor output is submitted last.
	 * Returns the failure flag from the handle submission.
	 */
	private boolean processRequestList(CSSIndexingHandle collInfo, List<IndexRequest> indexRequests, ArrayList<IndexHandle> indexHandles, ArrayList<AsyncQueueEntry> preprocessors)
	{
		TextIndexingPreprocessorServicesImpl pServices = new TextIndexingPreprocessorServicesImpl(this);
		//		CSE Use case Phase1-Step2: i)Prepare mapping between TextIndexingPreprocessingQueueEntry and IndexRequest
		// ii)Check if IndexRequest.operation is delete 
		// -If yes,create IndexHandle
		// -If no,continue
		// iii)Check if we have preprocessor definitions for a given IndexRequest
		// -If no, create IndexHandle
		// -If yes.
		//  	-get TextIndexingPreprocessingQueueEntry
		//		-Save mapping between (TextIndexingPreprocessingQueueEntry,IndexRequest)
		Iterator<IndexRequest> iter = indexRequests.iterator();
		// Maps each queue entry back to its request. Entries are removed when they fail or opt
		// out, so whatever is still mapped is submitted in the final step.
		HashMap<TextIndexingPreprocessingQueueEntry,IndexRequest> reverseLookup = new HashMap<TextIndexingPreprocessingQueueEntry,IndexRequest>();
		boolean ret = false;

		try
		{
			while(iter.hasNext())
			{
				IndexRequest ir = iter.next();
				// Requests that are deletes for this index never go through preprocessors.
				if(ir.getOperationForIndex(collInfo.getIndexationId()) != IndexRequest.OperationDelete)
				{
					TextIndexingPreprocessingQueueEntry tiPQ = getIndexPreprocessorHandle(ir, pServices);
					if(tiPQ != null)
					{
						preprocessors.add(tiPQ);	
						reverseLookup.put(tiPQ, ir);
						continue;
					}
				}
				createIndexHandle(ir, collInfo, indexHandles);
			}

			//CSE Use case Phase1-Step3: 
			// i)If TextIndexingPreprocessingQueueEntry collection is not empty,
			// ii)Pass the list of preprocessors to AsyncQueueManager.submitWork
			if(!preprocessors.isEmpty())
			{
				// The latch starts at one per entry, and waitOnPreprocessors waits for it to reach
				// zero or for the timeout.
				CountDownLatch indexingLatch = new CountDownLatch(preprocessors.size());	
				AsyncQueueManager aqm = CSEManager.getPreprocessingQueue();
				aqm.submitWork(preprocessors, indexingLatch);
				numPreprocessors += preprocessors.size();
				waitOnPreprocessors(indexingLatch, reverseLookup);

				// Process results and create IndexHandle
				Iterator<AsyncQueueEntry> aiter = preprocessors.iterator();
				while(aiter.hasNext())
				{
					TextIndexingPreprocessingQueueEntry tipq = (TextIndexingPreprocessingQueueEntry)aiter.next();
					IndexRequest ir = reverseLookup.get(tipq);
					// A preprocessor error, including the timeout set by failAllPreprocessors,
					// makes the request retryable and closes the entry's streams.
					if(tipq.getException() != null)
					{
						ir.setResult(IndexRequest.ResultMustBeRetried);
						ir.setNote(Exceptions.printStackTrace(tipq.getException()));
						recordFailure(ir.getTargetId(), ir.getTargetIdClass(), IndexingFailureCode.OTHER);
						aiter.remove();
						reverseLookup.remove(tipq);
						closePreprocessorEntry(tipq);
						continue;
					}
					// An entry with no method results stays mapped and is submitted with only its
					// properties.
					boolean[] results = tipq.getMethodResults();
					if(results == null || results.length < 1)
					{
						continue;	
					}	
					int validResults = 0;
					// Each true result counts as valid, and every non-zero extraction status is
					// recorded as a failure for the request.
					for(int lp=0; lp<results.length; lp++)
					{
						if(results[lp])
						{
							validResults++;	
							// Record a failure
							TextIndexingPreprocessorServicesImpl.TextExtractionResultImpl[] res = tipq.getTextExtractResults();
							for(int lp2=0; res != null && lp2<res.length; lp2++)
							{
								int status = res[lp2].getExtractionStatus();
								if(status != 0)
								{
									recordFailure(ir.getTargetId(), ir.getTargetIdClass(), status);
								}
							}
						}
					}				
					// For entries without valid results, create IndexHandle and add to list
					if(validResults == 0)
					{
						// No true result means the preprocessors opted out, so the request falls
						// back to normal content handling.
						closePreprocessorEntry(tipq);
						numPreprocessorsOptOut++;
						aiter.remove();
						reverseLookup.remove(tipq);
						createIndexHandle(ir, collInfo, indexHandles);
					}
				}
			}	
			// The call context is closed before text extraction, and again before submission.
			CallState.getCallContext().close();
			establishContentForIndexHandles(indexHandles);


			// Free as many resources as possible before opening IndexServer connections
			CallState.getCallContext().close();
			// The timer covers only the two submissions and feeds cssBatchPrepTime.
			PerformanceTimer pt = new PerformanceTimer(true);


			//CSE Use case Phase1-Step4: submitBatch(list of IndexHandle, CSSIndexingHandle)
			ret = submitBatch(indexHandles,collInfo);

			//CSE Use case Phase1-Step5: submitBatch(IR mappings, CSSIndexingHandle)
			// Pass mapping list and add create/update events
			submitBatch(reverseLookup,collInfo);
			// Clearing the map marks the entries as handed over; otherwise the finally block would
			// close their streams.
			reverseLookup.clear();

			cssBatchPrepTime = (long) (cssBatchPrepTime + pt.getElapsedTime(true));
		}
		finally
		{
			// When an exception comes before hand-over, the streams of entries still mapped are
			// closed here.
			if(!reverseLookup.isEmpty())
			{
				Iterator<TextIndexingPreprocessingQueueEntry> iterRL = reverseLookup.keySet().iterator();
				while(iterRL.hasNext())
				{
					TextIndexingPreprocessingQueueEntry ent = iterRL.next();
					closePreprocessorEntry(ent);
				}
			}
		}


		return ret;
	}

	/**
	 * Closes every non-null stream among the entry's extraction results. A close failure is only
	 * traced.
	 */
	private void closePreprocessorEntry(TextIndexingPreprocessingQueueEntry ent)
	{
		TextIndexingPreprocessorServicesImpl.TextExtractionResultImpl[] res = ent.getTextExtractResults();
		for(int lp2=0; res != null && lp2<res.length; lp2++)
		{
			if(res[lp2] != null && res[lp2].getStream() != null)
			{
				try
				{
					res[lp2].getStream().close();
				}
				catch(Exception e)
				{
					if(logger.isSummaryTraceEnabled())
					{
						logger.traceSummary("Failed to close preprocessing stream " + Exceptions.printStackTrace(e));
					}
				}
			}
		}
	}

	/**
	 * Polls the latch every WAIT_CHECK_INTERVAL and checks leases between polls. Once the total
	 * wait passes expireTimeoutSeconds, it logs, sets hasIndexTimedOut, puts a timeout error on
	 * every pending entry and stops waiting. With the defaults, a 240 s lease gives 216 s, so the
	 * second 2-minute poll, at about 240000 ms, times out long before the 40-minute warning.
	 */
	private void waitOnPreprocessors(CountDownLatch indexingLatch, HashMap<TextIndexingPreprocessingQueueEntry,IndexRequest> reverseLookup)
	{
		long expireTimeoutMS = expireTimeoutSeconds*1000;
		int timeoutWarnings = 1;
		boolean hasFinished = false;
		long waitTime = 0;
		while(!hasFinished)
		{
			PerformanceTimer pt = new PerformanceTimer(true);
			try
			{
				hasFinished = indexingLatch.await(WAIT_CHECK_INTERVAL, TimeUnit.MILLISECONDS);
				waitTime += (long) pt.getElapsedTime(true);

				if(!hasFinished)
				{
					if(waitTime > expireTimeoutMS)
					{
						logger.error("Indexing preprocessors have been executing for " + (waitTime/1000) + 
								" seconds and timed out after " + expireTimeoutSeconds + " seconds details are "+ 
								preprocessorDump(reverseLookup));
						hasIndexTimedOut.set(true);
						EngineRuntimeException timeoutException = new EngineRuntimeException(ExceptionCode.CBR_TS_PREPROCESSOR_TIMEOUT,
								new Object[]{((waitTime/1000))});
						failAllPreprocessors(timeoutException, reverseLookup);
						break;
					}
					else if (waitTime > 0 && waitTime > timeoutWarnings*TIME_OUT_WARNING_INTERVAL)
					{
						// Warnings repeat each time the wait passes another multiple of
						// TIME_OUT_WARNING_INTERVAL.
						timeoutWarnings++;
						logger.warn("Indexing preprocessors have been executing for " + (waitTime/1000) + 
								" seconds and will time out after " + expireTimeoutSeconds + " seconds details are "+ 
								preprocessorDump(reverseLookup));
					}
				}
			}
			catch(InterruptedException ie)
			{
				throw new EngineRuntimeException(ie, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
			}

			checkLeaseExpiry();
		}

		preprocessorWaitTime += waitTime;
	}

	/**
	 * Puts the same error on every pending entry, so the result loop in processRequestList makes
	 * each of their requests retryable.
	 */
	private void failAllPreprocessors(EngineRuntimeException ere,
			HashMap<TextIndexingPreprocessingQueueEntry, IndexRequest> reverseLookup) {
		Iterator<TextIndexingPreprocessingQueueEntry> iter = reverseLookup.keySet().iterator();

		while(iter.hasNext())
		{
			TextIndexingPreprocessingQueueEntry pqe = iter.next();
			pqe.setException(ere);
		}
		
	}

	private String preprocessorDump(
			HashMap<TextIndexingPreprocessingQueueEntry, IndexRequest> reverseLookup) {
		Iterator<TextIndexingPreprocessingQueueEntry> iter = reverseLookup.keySet().iterator();
		StringBuffer sb = new StringBuffer();
		while(iter.hasNext())
		{
			TextIndexingPreprocessingQueueEntry pqe = iter.next();
			IndexRequest ir = reverseLookup.get(pqe);
			sb.append("\n IndexRequest:");
			sb.append(ir.toString());
			sb.append(" Associated actions:");

			ArrayList<CmTextIndexingPreprocessorAction> actionList = pqe.getActionList();
			int numPreprocessors = actionList.size();
			for(int lp=0; lp<numPreprocessors;lp++)
			{
				CmTextIndexingPreprocessorAction action = actionList.get(lp);
				Properties props = action.getProperties();
				Id actionId = (props.isPropertyPresent("Id") ? action.get_Id() : Id.ZERO_ID);
				String actionName = (props.isPropertyPresent("DisplayName") ? action.get_DisplayName() : "None");
				String className = (props.isPropertyPresent("ProgId") ? action.get_ProgId() : "None");
				sb.append("\t # ");
				sb.append(lp);
				sb.append(" id:");
				sb.append(actionId);
				sb.append(" displayName:");
				sb.append(actionName);
				sb.append(" progId:");
				sb.append(className);
			}
			if(numPreprocessors < 1)
			{
				sb.append("<none>");
			}
		}

		return sb.toString();
	}

	/**
	 * Building the handle may load the object and its content; its timings are added to the
	 * totals. The handle is kept for submission only while its request is still NotAttempted, but
	 * it is returned either way.
	 */
	private IndexHandle createIndexHandle(IndexRequest ir, CSSIndexingHandle collInfo, ArrayList<IndexHandle> indexHandles)
	{
		IndexHandle indexHandle = new IndexHandle(this, osc, ir, collInfo.getIndexationId(), collInfo.getAdmin());

		// for processing stats
		objectFetchTime += indexHandle.getObjectFetchTime();
		constructorTime += indexHandle.getConstructorTime();
		retrieveFromStorageTime += indexHandle.getRetrieveFromStorageTime();
		binaryRecognizerTime += indexHandle.getBinaryRecognizerTime();
		if(ir.getResult() == IndexRequest.ResultNotAttempted)
		{
			indexHandles.add(indexHandle); 
		}

		return indexHandle;
	}

	/**
	 * Returns null when the target class is unknown or has no preprocessor definitions. Otherwise
	 * it resolves each definition's action from the action cache, fetches the object, collects its
	 * CBR-enabled text fields and wraps them all in a queue entry.
	 */
	private TextIndexingPreprocessingQueueEntry getIndexPreprocessorHandle(IndexRequest ir, TextIndexingPreprocessorServicesImpl tiServices)
	{
		ClassInfo ci = osc.getClassInfoNoError(ir.getTargetIdClass());
		int numPreprocessorDefinitions = ((ci != null) ? ci.getNumTextPreprocessorDefinitions() : 0);
		if(numPreprocessorDefinitions < 1)
		{
			if(logger.isDetailTraceEnabled())
			{
				logger.traceDetail("No TextIndexingPreprocessor attached to: " + ir);	
			}
			return null;
		}

		ArrayList<CmTextIndexingPreprocessorAction> actionList = new ArrayList<CmTextIndexingPreprocessorAction>();
		for(int lp=0; lp<numPreprocessorDefinitions;lp++)
		{
			TextPreprocessorDefinition tpd = ci.getTextPreprocessorDefinition(lp);
			CmTextIndexingPreprocessorAction tpa = (CmTextIndexingPreprocessorAction)
			ActionCache.getAction(getObjectStoreId(), tpd.getActionId());
			actionList.add(tpa);
		}

		PerformanceTimer pt = new PerformanceTimer(true);
		IndependentlyPersistableObjectImpl sourceObject = fetchObjectForTextPreprocessing(ir, osc, ci);
		objectFetchTime = (long) (objectFetchTime + pt.getElapsedTime(true));

		// add text fields
		Map<String, Set<String>> fields = new HashMap<String, Set<String>>();	
		addFieldsForTextPreprocessing(sourceObject, osc, ci, fields, tiServices);

		TextIndexingPreprocessingQueueEntry tiq = new TextIndexingPreprocessingQueueEntry(tiServices,
				getObjectStoreId(), actionList,
				sourceObject, fields);
		return tiq;
	}

	/**
	 * Adds one field for each CBR-enabled property that has a value. A string is added as is; a
	 * string list is joined with a space after each element, so [a, b] becomes "a b ". Null or
	 * empty lists are skipped, and any other property type adds an empty string.
	 */
	private void addFieldsForTextPreprocessing(IndependentlyPersistableObjectImpl obj, ObjectStoreCache osc, ClassInfo ci, Map<String,Set<String>> fields, TextIndexingPreprocessorServices tiServices)
	{
		for(int j = 0; j < ci.getNumCBREnabledProperties(); j++)
		{
			PropertyInfo pi = ci.getCBREnabledPropertyInfo(j);
			Property prop = obj.getPropertyWithValueSet(pi.getSymbolicPropertyName());
			if(prop != null)
			{
				String fieldValue = "";		
				if(prop instanceof PropertyString)
				{
					fieldValue = prop.getStringValue();
				}
				else if(prop instanceof PropertyStringList)
				{
					StringList val = ((PropertyStringList) prop).getStringListValue();
					if((val == null) || (val.isEmpty())) 
					{
						continue;
					}
					StringBuffer sb = new StringBuffer();
					Iterator iter = val.iterator();
					while(iter.hasNext())
					{
						sb.append((String)iter.next());
						sb.append(" ");
					}
					fieldValue = sb.toString();
				}
				tiServices.addFieldValue(pi.getSymbolicPropertyName(), fieldValue, fields);
			}
		}
	}

	/**
	 * Either fetches only the indexable properties, or loads the full object inside an object
	 * cache mark that is always released.
	 */
	private IndependentlyPersistableObjectImpl fetchObjectForTextPreprocessing(IndexRequest ir, ObjectStoreCache osc, ClassInfo ci)
	{
		if(applyPreprocessorPropertyFilter)
		{
			return IndexHandle.fetchObjectWithIndexableProperties(ir, osc, ci);
		}

		else
		{
			IndependentlyPersistableObjectImpl eo = null;
			CallState.getCallContext().objectCacheMark(true);
			try
			{
				eo = (IndependentlyPersistableObjectImpl) IndependentClassRetriever.getObjectById(osc, ci, ir.getTargetId(), null, null, true, false);
			}
			finally
			{
				CallState.getCallContext().objectCacheRelease();
			}
			return eo;
		}
	}

	/**
	 * Collects the content handles that need filtering from every handle that is not a skip, hands
	 * them to the text extraction queue and waits. An empty list gives a latch already at zero.
	 */
	private void establishContentForIndexHandles(ArrayList<IndexHandle> indexHandles)
	{
		ArrayList<IndexHandle.ContentHandle> work = new ArrayList<IndexHandle.ContentHandle>();
		for(int lp=0; lp<indexHandles.size(); lp++)
		{
			IndexHandle ih = indexHandles.get(lp);
			if(ih.getIndexRequest().getOperation() == IndexRequest.OperationSkip)
			{
				continue;
			}
			Iterator<IndexHandle.ContentHandle> iter = ih.getContentHandles().iterator();
			while(iter.hasNext())
			{
				IndexHandle.ContentHandle ch = iter.next();
				if(ch.requiresFiltering())
				{
					work.add(ch);
				}
			}
		}
		CountDownLatch cdl = new CountDownLatch(work.size());

		PerformanceTimer pt = new PerformanceTimer(true);
		TextExtractQueueManager.submitWork(work, this, cdl);
		waitOnTextConversions(cdl, work);
		textConversions += work.size();

		textProcessingTime = (long)(textProcessingTime + pt.getElapsedTime(true));
	}

	/**
	 * Unlike the preprocessor wait, passing expireTimeoutSeconds here renews the lease on every
	 * request and starts the timeout over; the wait fails only when renewal fails. totalWaitTime
	 * keeps the whole duration for messages, while waitTime and the warning count reset after each
	 * renewal.
	 */
	public void waitOnTextConversions(CountDownLatch indexingLatch, ArrayList work)
	{
		long expireTimeoutMS = expireTimeoutSeconds*1000;
		int timeoutWarnings = 1;
		boolean hasFinished = false;
		long waitTime = 0;
		long totalWaitTime = 0;
		while(!hasFinished)
		{
			PerformanceTimer pt = new PerformanceTimer(true);
			try
			{
				hasFinished = indexingLatch.await(WAIT_CHECK_INTERVAL, TimeUnit.MILLISECONDS);
				long wt = (long)pt.getElapsedTime(true);
				waitTime += wt;
				totalWaitTime += wt;

				if(!hasFinished)
				{
					if(waitTime > expireTimeoutMS)
					{
						EngineRuntimeException le = renewIndexRequestLease();
						if(le != null)
						{
							hasIndexTimedOut.set(true);
							throw le;
						}
						waitTime = 0;
						timeoutWarnings = 1;
						logger.warn("Text extraction has been executing for " + (totalWaitTime/1000) + " seconds and the index request lease has been renewed; details are "+ 
								textExtractDump(work));
						continue;
					}
					else if (waitTime > 0 && waitTime > timeoutWarnings*TIME_OUT_WARNING_INTERVAL)
					{
						timeoutWarnings++;
						logger.warn("Text extraction has been executing for " + (totalWaitTime/1000) + " seconds details are "+ 
								textExtractDump(work));
					}
				}
			}
			catch(InterruptedException ie)
			{
				throw new EngineRuntimeException(ie, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
			}

			checkLeaseExpiry();
		}
	}

	/**
	 * Updates every request through CBRDispatcherBatch and commits every maxJDBCBatchSize
	 * statements, each in a new local transaction. Errors are returned rather than thrown, after
	 * the open transaction is rolled back, and any Throwable is wrapped. Returns null on success.
	 */
	private EngineRuntimeException renewIndexRequestLease()
	{
		DBContext dbContext = null;
		EngineRuntimeException lastError = null;
		CBRDispatcherBatch batch = null;
		try
		{
			int numInBatch = 0;
			int batchNum = 1;
			for(IndexRequest ir: indexRequestList)
			{
				if(dbContext == null)
				{
					dbContext = beginLocalTransaction(objectStoreId);
				}

				if(batch == null)
				{
					batch = new CBRDispatcherBatch(dbContext, ++batchNum);
				}

				batch.addStmtUpdateIndexRequest(ir.getSeqnumIdentity());
				if(++numInBatch >= maxJDBCBatchSize)
				{
					batch.executeStmtBatch();	
					batch.closeStmtBatch();		
					commitLocalTransaction();
					dbContext = null;
					batch = null;
					numInBatch = 0;
				}
			}
			
			// Flushes the last partial batch, for example the final 200 of 1200.
			if(numInBatch > 0)
			{
				batch.executeStmtBatch();	
				batch.closeStmtBatch();		
				commitLocalTransaction();
				dbContext = null;
				batch = null;
				numInBatch = 0;
			}
		}
		catch(EngineRuntimeException ere)
		{
			lastError = ere;
		}
		catch(Throwable t)
		{
			lastError = new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
		}
		finally
		{
			// On success, a context still open is committed. After the flush above it is null.
			if(lastError == null)
			{
				if(dbContext != null)
				{
					commitLocalTransaction();
				}
			}
			else
			{
				if(batch != null)
				{
					batch.closeStmtBatch();
				}
				rollbackLocalTransaction();
			}
		}
		
		return lastError;
	}

	/**
	 * Joins each work item's toString with no separator.
	 */
	private static String textExtractDump(ArrayList work)
	{
		StringBuffer b = new StringBuffer();
		Iterator iter = work.iterator();
		while(iter.hasNext())
		{
			b.append(iter.next().toString());
		}
		return b.toString();
	}

	/**
	 * Submits each NotAttempted handle to the index processor. When the store's summary type is 2,
	 * the mode follows the content type: XML switches to static; plain text switches to dynamic;
	 * constructor handles switch to dynamic when dynamic summary for constructors is enabled and
	 * to static otherwise. staticEnabled prevents repeated switches. An engine error fails or
	 * retries only its own request and the loop goes on. Any other Throwable also marks every
	 * other handle retryable and stops the loop with true.
	 */
	private boolean submitBatch(ArrayList<IndexHandle> indexHandles, CSSIndexingHandle collInfo)
	{
		boolean hasBatchFailed = false;
		Iterator<IndexHandle> iter = indexHandles.iterator();
		int dataChunkSize = (INDEX_DATA_CHUNK_SIZE > 0 ? INDEX_DATA_CHUNK_SIZE : defaultIndexDataChunkSize);	
		boolean staticEnabled = false;
		GCDObject objectStore = GCDHelper.getObject(objectStoreId);
		int summaryType = objectStore.getIntegerValue(GCDAttributeId.CBR_SUMMARY_TYPE, 0, 1);

		while(iter.hasNext())
		{
			IndexHandle indexHandle = iter.next();
			IndexRequest ir = indexHandle.getIndexRequest();
			if(ir.getResult() != IndexRequest.ResultNotAttempted)
			{
				continue;
			}
			try
			{
				CSEInputStreamImpl contentStream = indexHandle.getContentStream();

				contentFileOpenTime = contentFileOpenTime + indexHandle.getContentFileOpenTime();
				contentFileOpenExistsTime = contentFileOpenExistsTime + indexHandle.getContentFileOpenExistsTime();
				contentFileOpenLengthTime = contentFileOpenLengthTime + indexHandle.getContentFileOpenLengthTime();

				Property[] props = indexHandle.getindexableProperties();
				// available() gives the stream size; a null stream counts as 0.
				int streamSize = ((contentStream != null) ? contentStream.available() : 0);

				if(indexHandle.hasConstructor() )
				{
					if(enableDynamicSummaryConstructor)
					{
						if(summaryType == 2 && staticEnabled)
						{
							CSEManager.enableDynamicSummary(collInfo.getIndexProcessor(), objectStoreId, objectStore);
							staticEnabled = false;
						}
					}
					else
					{
						if(summaryType == 2 && !staticEnabled)
						{
							CSEManager.enableStaticSummary(collInfo.getIndexProcessor(), objectStoreId, objectStore);
							staticEnabled = true;
						}
					}
				}
				else if((ir.getOperation() == IndexRequest.OperationCreate)
						|| (ir.getOperation() == IndexRequest.OperationUpdate))
				{

					if(indexHandle.getContentType() == CSEIndexProcessing.CSEContentType.PLAINTEXT)
					{
						// Plain text may be shortened so that text plus property text fits within
						// textTruncationSizeInBytes.
						int newStreamSize = computeTextStreamSize(ir, streamSize, props);
						if(newStreamSize != streamSize)
						{
							streamSize = newStreamSize;
						}

						if(summaryType == 2 && staticEnabled)
						{
							CSEManager.enableDynamicSummary(collInfo.getIndexProcessor(), objectStoreId, objectStore);
							staticEnabled = false;
						}
					}
					else if(indexHandle.getContentType() == CSEIndexProcessing.CSEContentType.XML)
					{
						// XML over maxXMLSizeInBytes is not truncated; its content is dropped,
						// leaving properties only.
						if(!canIndexXMLBasedOnSize(ir, streamSize, props))
						{
							streamSize = 0;
						}

						if(summaryType == 2 && !staticEnabled)
						{
							CSEManager.enableStaticSummary(collInfo.getIndexProcessor(), objectStoreId, objectStore);
							staticEnabled = true;
						}
					}

					// With no content and no properties, a create succeeds without being sent, and
					// an update becomes a delete, so the object is removed from the index.
					if(streamSize < 1 && (props == null || props.length < 1))
					{	
						// The warning and the OTHER failure are recorded only when no failure was
						// already recorded for the object; otherwise there is only a moderate
						// trace.
						if(hasFailure(ir.getTargetId(), ir.getTargetIdClass()) == null)
						{
							logger.warn("Content from object:" + ir.getTargetId() + " class:" + ir.getTargetIdClass() +
							" will not be indexed because no text or CBR enabled properties were found to place in the full text index");
							recordFailure(ir.getTargetId(), ir.getTargetIdClass(), IndexingFailureCode.OTHER);
						}
						else if(logger.isModerateTraceEnabled())
						{
							logger.traceModerate("Content from object:" + ir.getTargetId() + " class:" + ir.getTargetIdClass() +
							" will not be indexed because no text or CBR enabled properties were found to place in the full text index");
						}

						if(ir.getOperationForIndex(collInfo.getIndexationId()) == IndexRequest.OperationCreate)
						{
							indexHandle.getIndexRequest().setResult(IndexRequest.ResultSucceeded);
							continue;
						}
						else if(ir.getOperationForIndex(collInfo.getIndexationId()) == IndexRequest.OperationUpdate)
						{
							ir.setOperation(IndexRequest.OperationDelete);
						}
					}

				}

				// The byte total uses the size after any reduction.
				batchSizeBytes += streamSize;
				if(ir.getOperationForIndex(collInfo.getIndexationId()) == IndexRequest.OperationCreate)
				{
					actualCreates++;
					// The content stream and chunk size are passed only when streamSize is
					// positive.
					collInfo.getIndexProcessor().indexObjectCreate(
							ir.getTargetId(), objectStoreId, osc.getObjectStoreName(), indexHandle.getSymbolicClassName(),
							((streamSize > 0) ? contentStream : null), indexHandle.getContentType(),
							streamSize, props, indexingLanguages[0], indexingLanguages,
							((streamSize > 0) ? dataChunkSize : 0),
							indexHandle.getIndexStreamEncoding());
					incActualCounterByJob(ir.getIndexJobId(), IndexRequest.OperationCreate);
				}
				else if(ir.getOperationForIndex(collInfo.getIndexationId()) == IndexRequest.OperationUpdate)
				{
					actualUpdates++;
					collInfo.getIndexProcessor().indexObjectUpdate(
							ir.getTargetId(), objectStoreId, osc.getObjectStoreName(), indexHandle.getSymbolicClassName(),
							((streamSize > 0) ? contentStream : null), indexHandle.getContentType(),
							streamSize, props, indexingLanguages[0], indexingLanguages,
							((streamSize > 0) ? dataChunkSize : 0),
									indexHandle.getIndexStreamEncoding());
					incActualCounterByJob(ir.getIndexJobId(), IndexRequest.OperationUpdate);
				}
				else if(ir.getOperationForIndex(collInfo.getIndexationId()) == IndexRequest.OperationDelete)
				{
					actualDeletes++;
					collInfo.getIndexProcessor().indexObjectDelete(
							ir.getTargetId(), objectStoreId, osc.getObjectStoreName(), indexHandle.getSymbolicClassName());
					incActualCounterByJob(ir.getIndexJobId(), IndexRequest.OperationDelete);
				}

				if(ir.getOperation() == IndexRequest.OperationSkip)
				{
					actualDeletes--;
					actualSkips++;
					if(logger.isDetailTraceEnabled())
					{
						logger.traceDetail("SKIPping the Index Request -targetId=" + ir.getTargetId());
					}
					recordFailure(ir.getTargetId(), ir.getTargetIdClass(), IndexingFailureCode.MARKED_AS_SKIPPED);
				}
				indexHandle.getIndexRequest().setResult(IndexRequest.ResultSucceeded);
				continue;
			}
			catch(EngineRuntimeException ere)
			{
				// A missing content file is a permanent failure; other engine errors are retried.
				// In both cases the loop moves on to the next handle.
				if(ere.getExceptionCode().equals(ExceptionCode.CONTENT_FCA_FILE_DOES_NOT_EXIST))
				{
					recordFailure(ir.getTargetId(), ir.getTargetIdClass(), IndexingFailureCode.CONTENT_NOT_FOUND);
					ir.setNote(Exceptions.printStackTrace(ere));
					ir.setResult(IndexRequest.ResultFailed);
				}
				else
				{
					recordFailure(ir.getTargetId(), ir.getTargetIdClass(), IndexingFailureCode.OTHER);
					ir.setNote(Exceptions.printStackTrace(ere));
					ir.setResult(IndexRequest.ResultMustBeRetried);
				}
				continue;
			}
			catch(Throwable e)
			{
				ir.setNote(Exceptions.printStackTrace(e));
				ir.setResult(IndexRequest.ResultMustBeRetried);
				recordFailure(ir.getTargetId(), ir.getTargetIdClass(), IndexingFailureCode.OTHER);
				logger.error("indexObject Create or Update has thrown an exception ", e);
			}

			// Reached only from the Throwable catch; the other paths end with continue.
			hasBatchFailed = true;

			for(int lp=0; lp<indexHandles.size(); lp++)
			{
				IndexHandle ih = indexHandles.get(lp);
				if(ih != indexHandle)
				{
					String obj =  indexHandle.getIndexRequest().getTargetId().toString();
					ih.getIndexRequest().setNote("The failure of an index request for object " + obj +
							" has caused the batch, and consequently this item, to also fail - " +
							indexHandle.getIndexRequest().getNote());
					ih.getIndexRequest().setResult(IndexRequest.ResultMustBeRetried);
					recordFailure(ih.getIndexRequest().getTargetId(), ih.getIndexRequest().getTargetIdClass(), 
							IndexingFailureCode.OTHER);
				}
			}
			break;
		}

		return hasBatchFailed;
	}

	/**
	 * Submits each preprocessor result whose request is still NotAttempted. Streams from true
	 * results are joined in order into one PreprocessorStream, capped at the text or XML limit for
	 * the output type. Non-empty locales replace indexingLanguages, the first one as primary. The
	 * length is passed as -1 whenever a stream exists.
	 */
	private boolean submitBatch(HashMap<TextIndexingPreprocessingQueueEntry,IndexRequest> reverseLookup, CSSIndexingHandle collInfo)
	{
		boolean hasBatchFailed = false;
		Iterator<TextIndexingPreprocessingQueueEntry> iter = reverseLookup.keySet().iterator();
		int dataChunkSize = (INDEX_DATA_CHUNK_SIZE > 0 ? INDEX_DATA_CHUNK_SIZE : defaultIndexDataChunkSize);	
		boolean staticEnabled = false;
		GCDObject objectStore = GCDHelper.getObject(objectStoreId);
		int summaryType = objectStore.getIntegerValue(GCDAttributeId.CBR_SUMMARY_TYPE, 0, 1);

		while(iter.hasNext())
		{
			TextIndexingPreprocessingQueueEntry pqe = iter.next();
			IndexRequest ir = reverseLookup.get(pqe);
			ClassInfo ci = osc.getClassInfoNoError(ir.getTargetIdClass());

			if(ir.getResult() != IndexRequest.ResultNotAttempted)
			{
				continue;
			}

			PreprocessorStream contentStream = null;
			boolean[] results = pqe.getMethodResults();
			TextIndexingPreprocessorServicesImpl.TextExtractionResultImpl[] tr = pqe.getTextExtractResults();
			// Vector supplies the Enumeration that PreprocessorStream takes.
			Vector<InputStream> vStreams = new Vector<InputStream>();
			ArrayList<String> locales = new ArrayList<String>();
			for(int lp=0; results != null && lp<results.length;lp++)
			{
				if(results[lp])
				{
					if(tr[lp].getStream() != null)
					{
						// The separator goes only between streams: two streams give A, " . ", B.
						if(vStreams.size() > 0)
						{
							try
							{
								vStreams.add(new ByteArrayInputStream(" . ".getBytes("UTF-8")));
							}
							catch(Exception e)
							{
								logger.error("Unable to use UTF-8 encoding ", e);
							}
						}
						vStreams.add(tr[lp].getStream());
					}
					String locale = tr[lp].getLocale();
					if(locale != null && locale.length() > 0)
					{
						locales.add(locale);
					}

					if(tr[lp].getExtractionStatus() != 0)
					{
						recordFailure(ir.getTargetId(), ir.getTargetIdClass(), tr[lp].getExtractionStatus());
					}
				}
			}

			Property[] props = pqe.getIndexableProperties();
			String[] preprocessorLocales = (locales.isEmpty() ? null : locales.toArray(new String[0]));
			if(!vStreams.isEmpty())
			{
				Enumeration<InputStream> enu = vStreams.elements();
				contentStream = new PreprocessorStream(enu, ir);
				// Registered so that closePreprocessors closes the stream and checks it for
				// truncation.
				preprocessingStreams.add(contentStream);
			}

			CSEIndexProcessing.CSEContentType contentType = IndexPreprocessorUtil.getIndexingContentType(pqe.getOutputType());
			if(ir.getOperation() == IndexRequest.OperationCreate
					|| ir.getOperation() == IndexRequest.OperationUpdate)
			{
				if(contentType == CSEIndexProcessing.CSEContentType.PLAINTEXT)
				{
					if(summaryType == 2 && staticEnabled)
					{
						CSEManager.enableDynamicSummary(collInfo.getIndexProcessor(), objectStoreId, objectStore);
						staticEnabled = false;
					}
					if(contentStream != null)
					{
						// For preprocessor output, the text limit is applied by the stream cap,
						// not by a computed size.
						contentStream.setMaximumBytes(textTruncationSizeInBytes);
					}
				}
				else if(contentType == CSEIndexProcessing.CSEContentType.XML)
				{
					if(summaryType == 2 && !staticEnabled)
					{
						CSEManager.enableStaticSummary(collInfo.getIndexProcessor(), objectStoreId, objectStore);
						staticEnabled = true;
					}

					if(contentStream != null)
					{
						contentStream.setMaximumBytes(maxXMLSizeInBytes);
					}
				}

				// Same rule as for handles: no content and no properties means a create succeeds
				// without being sent and an update becomes a delete.
				if(vStreams.isEmpty() && (props == null || props.length < 1))
				{
					if(hasFailure(ir.getTargetId(), ir.getTargetIdClass()) == null)
					{
						logger.warn("Content from object:" + ir.getTargetId() + " class:" + ir.getTargetIdClass() +
								" will not be indexed because no text or CBR enabled properties were found to place in the full text index");
						recordFailure(ir.getTargetId(), ir.getTargetIdClass(), IndexingFailureCode.OTHER);
					}
					else if(logger.isModerateTraceEnabled())
					{
						logger.traceModerate("Content from object:" + ir.getTargetId() + " class:" + ir.getTargetIdClass() +
								" will not be indexed because no text or CBR enabled properties were found to place in the full text index");
					}

					if(ir.getOperationForIndex(collInfo.getIndexationId()) == IndexRequest.OperationCreate)
					{
						ir.setResult(IndexRequest.ResultSucceeded);
						continue;
					}
					else if(ir.getOperationForIndex(collInfo.getIndexationId()) == IndexRequest.OperationUpdate)
					{
						ir.setOperation(IndexRequest.OperationDelete);
					}
				}
			}

			if(ir.getOperationForIndex(collInfo.getIndexationId()) == IndexRequest.OperationCreate)
			{
				actualCreates++;
				collInfo.getIndexProcessor().indexObjectCreate(
						ir.getTargetId(), objectStoreId, osc.getObjectStoreName(), (ci != null ? ci.getSymbolicClassName() : ""),
						contentStream, contentType,
						(contentStream != null ? -1 : 0), props, (preprocessorLocales == null ? indexingLanguages[0] : preprocessorLocales[0]),
						(preprocessorLocales == null ? indexingLanguages : preprocessorLocales),
						(contentStream != null ? dataChunkSize : 0), null); // null encoding, content type tell CSE how to interpret the data
				incActualCounterByJob(ir.getIndexJobId(), IndexRequest.OperationCreate);
			}
			else if(ir.getOperationForIndex(collInfo.getIndexationId()) == IndexRequest.OperationUpdate)
			{
				actualUpdates++;
				collInfo.getIndexProcessor().indexObjectUpdate(
						ir.getTargetId(), objectStoreId, osc.getObjectStoreName(), (ci != null ? ci.getSymbolicClassName() : ""),
						contentStream, contentType,
						(contentStream != null ? -1 : 0), props, (preprocessorLocales == null ? indexingLanguages[0] : preprocessorLocales[0]),
						(preprocessorLocales == null ? indexingLanguages : preprocessorLocales),
						(contentStream != null ? dataChunkSize : 0), null); // null encoding, content type tell CSE how to interpret the data
				incActualCounterByJob(ir.getIndexJobId(), IndexRequest.OperationUpdate);
			}
			else if(ir.getOperationForIndex(collInfo.getIndexationId()) == IndexRequest.OperationDelete)
			{
				actualDeletes++;
				collInfo.getIndexProcessor().indexObjectDelete(
						ir.getTargetId(), objectStoreId, osc.getObjectStoreName(), (ci != null ? ci.getSymbolicClassName() : ""));
				incActualCounterByJob(ir.getIndexJobId(), IndexRequest.OperationDelete);
			}

			if(ir.getOperation() == IndexRequest.OperationSkip)
			{
				actualDeletes--;
				actualSkips++;
				if(logger.isDetailTraceEnabled())
				{
					logger.traceDetail("SKIPping the Index Request -targetId=" + ir.getTargetId());
				}
				recordFailure(ir.getTargetId(), ir.getTargetIdClass(), IndexingFailureCode.MARKED_AS_SKIPPED);
			}

			ir.setResult(IndexRequest.ResultSucceeded);
		}

		return hasBatchFailed;
	}

	/**
	 * Increments the per-job counter for a create, delete or update. A request with no job, or any
	 * other operation, is ignored.
	 */
	private void incActualCounterByJob(Id indexJobId, int operation)
	{
		if(indexJobId != null)
		{
			HashMap<Id, Integer> jobCounter;
			switch(operation)
			{
			case IndexRequest.OperationCreate:
				jobCounter = jobCounterCreate;
				break;
			case IndexRequest.OperationDelete:
				jobCounter = jobCounterDelete;
				break;
			case IndexRequest.OperationUpdate:
				jobCounter = jobCounterUpdate;
				break;
			default:
				return;
			}
			Integer preVal = jobCounter.get(indexJobId);
			if(preVal != null)
			{
				jobCounter.put(indexJobId, preVal + 1);
			}
			else
			{
				jobCounter.put(indexJobId, 1);
			}
		}
	}

	/**
	 * Returns the stream size reduced so that stream plus property text fits the text limit, and
	 * records TRUNCATED when it cuts. Example: a stream of 100000 with 500 of properties against
	 * 65536 gives 65036. Sizes below 1 are returned unchanged. The sum is taken as a long so that
	 * it cannot overflow an int.
	 */
	private int computeTextStreamSize(IndexRequest ir, int streamSize, Property[] props)
	{
		if(streamSize < 1)
		{
			return streamSize;
		}	

		int propSize = getPropertyStreamSize(props);

		long totalSize = ((long)streamSize) +propSize;
		if(totalSize > textTruncationSizeInBytes)
		{

			logger.warn("Content from object:" + ir.getTargetId() + " class:" + ir.getTargetIdClass() + 
					" will be truncated because the current limit for text is:" + 
					textTruncationSizeInBytes + " and this objects text size is:" + streamSize +
					" indexable property size is:" + propSize);

			streamSize = textTruncationSizeInBytes - propSize;
			recordFailure(ir.getTargetId(), ir.getTargetIdClass(), IndexingFailureCode.TRUNCATED);
		}

		return streamSize;
	}

	/**
	 * Returns false, recording SIZE_LIMIT_EXCEEDED, when stream plus property text is over
	 * maxXMLSizeInBytes; for example, 900 plus 200 against 1000 fails. An empty stream always
	 * passes.
	 */
	private boolean canIndexXMLBasedOnSize(IndexRequest ir, int streamSize, Property[] props)
	{
		if(streamSize < 1)
		{
			return true;
		}	

		int propSize = getPropertyStreamSize(props);

		long totalSize = ((long)streamSize) +propSize;
		if(totalSize > maxXMLSizeInBytes)
		{
			logger.error("Content from object:" + ir.getTargetId() + " class:" + ir.getTargetIdClass() + 
					" will not be indexed because the size limitation has been reached:" + 
					maxXMLSizeInBytes + " and this objects text size is:" + streamSize +
					" indexable property size is:" + propSize);
			recordFailure(ir.getTargetId(), ir.getTargetIdClass(), IndexingFailureCode.SIZE_LIMIT_EXCEEDED);
			return false;
		}

		return true;
	}

	/**
	 * Estimates property text length in characters. A string adds its length, and each string-list
	 * element adds its length plus 3. Example: "hello" and the list [ab, cde] give 5 + 5 + 6 = 16.
	 * Other property types add nothing.
	 */
	private int getPropertyStreamSize(Property[] props)
	{
		int ret=0;
		if(props == null || props.length < 1)
		{
			return ret;	
		}

		for(int lp=0; lp<props.length; lp++)
		{
			Property prop = props[lp];
			if(prop instanceof PropertyString)
			{
				String v= prop.getStringValue();
				if(v != null)
				{
					ret += v.length();
				}
			}
			else if(prop instanceof PropertyStringList)
			{
				StringList sl = prop.getStringListValue();
				Iterator iter = sl.iterator();
				while(iter.hasNext())
				{
					String v = (String)iter.next();
					if(v != null)
					{
						ret += (v.length() + 3);
					}
				}
			}

		}

		return ret;
	}

	public String toString()
	{
		return "CBRExecutor " + objectStoreName;
	}

	/**
	 * Groups requests that are NotAttempted or Moved and still have their original index area,
	 * keyed by indexation id, keeping list order within each group. HashMap iteration leaves the
	 * order of the groups unspecified.
	 */
	private HashMap<Id,ArrayList<IndexRequest>> getBatches(List<IndexRequest> indexRequests)
	{
		irLookup.clear();
		HashMap<Id, ArrayList<IndexRequest>> ret = new HashMap<Id, ArrayList<IndexRequest>>();
		for(IndexRequest ir: indexRequests)
		{
			irLookup.put(ir.getTargetId(), ir);
			if((ir.getResult() == IndexRequest.ResultNotAttempted || ir.getResult() == IndexRequest.ResultMoved) && ir.getHasOriginalIndexArea())
			{
				Id indexationId = ir.getIndexationId();
				ArrayList<IndexRequest> bucket = ret.get(indexationId);
				if(bucket == null)
				{
					bucket = new ArrayList<IndexRequest>();
					ret.put(indexationId, bucket);
				}
				bucket.add(ir);
			}
		}
		return ret;
	}

	/**
	 * Creates and caches a handle on first use. Later calls in the run share it, including its
	 * state and retry count.
	 */
	private CSSIndexingHandle getIndexingHandle(Id indexId)
	{
		CSSIndexingHandle indexInfo = mapIndexInfo.get(indexId);
		if( indexInfo == null )
		{
			indexInfo = new CSSIndexingHandle(osc, indexId);
			mapIndexInfo.put(indexId, indexInfo);
		}
		return indexInfo;
	}

	/**
	 * A close failure is logged for its handle, so every handle is still tried, and the cache is
	 * emptied afterwards.
	 */
	private void closeIndexingHandles()
	{
		Iterator iter = mapIndexInfo.values().iterator();
		while( iter.hasNext() )
		{
			CSSIndexingHandle ih = (CSSIndexingHandle) iter.next();
			try
			{
				ih.close();
			}
			catch(Exception e)
			{
				logger.error("Failed to close indexing handle ", e);
			}
		}

		mapIndexInfo.clear();
	}

	/**
	 * Synchronized, so concurrent calls check the handles one at a time. Only handles whose
	 * indexing has started are checked.
	 */
	public synchronized void checkLeaseExpiry()
	{
		Iterator iter = mapIndexInfo.values().iterator();
		while( iter.hasNext() )
		{
			CSSIndexingHandle ih = (CSSIndexingHandle) iter.next();
			if( ih.hasIndexingStarted() )
			{
				ih.checkLeaseExpiry();
			}
		}
	}

	/**
	 * After a batch, reads the index's size and object count and decides whether the index is FULL
	 * by its area's size or object limit, and whether the area is FULL. It then writes all of this
	 * in one local transaction. On a clean batch it also adds the request count and the duration
	 * in minutes to the recent ops columns and to the handle's cache; 90000 ms adds 1.5. Any error
	 * is only logged as a warning.
	 */
	private void updateIndexStatistics(ObjectStoreCache osc, Id indexationId, CSSIndexingHandle collInfo, boolean hasBatchFailed,
			int numIRProcessed, long indexingDuration)
	{
		PerformanceTimer pt = new PerformanceTimer(true);
		try
		{
			if(hasBatchFailed)
			{
				// this could be causing the failure; refresh it to make sure status is correct
				collInfo.close();
			}

			// Determine if indexing collection has become full. Do this now instead of
			// suggesting it after batch completes since we check for boundaries like max size and max objects.
			double currentSize = collInfo.checkCurrentSize();
			double currentObjCount = collInfo.fetchCurrentObjCount();

			// Save off indexed object count
			TextSearchIndexData indexData = CSEIndexAreaCache.getTextSearchIndexData(objectStoreId, indexationId);
			indexData.setIndexedObjectCount(currentObjCount);

			// determine if the index is full; if so set boolean isIndexFull to true
			CmTextSearchIndexArea ia = CSEIndexAreaCache.getIndexAreaByIndexationId(objectStoreId, indexationId);
			Double maxSizeKB = ia.get_MaxSizePerIndexKbytes();
			Double maxIndexedObjects = ia.get_MaxObjectsPerIndex();
			boolean isIndexFull = false;

			// A null or negative limit turns that check off, and reaching a limit exactly counts
			// as full.
			if(maxSizeKB != null && maxSizeKB >= 0 && currentSize >= maxSizeKB)
			{
				if(logger.isSummaryTraceEnabled())
				{
					logger.traceSummary("Transitioning index [" + indexData.getTsIndex().get_IndexName() + "] on "
							+ ia.get_RootDirectoryPath() + " to FULL since current size of index exceeds "
							+ "the maximum specified on index area [" + ia.get_DisplayName() + "]; MaxSizePerIndexKbytes="
							+ String.format("%1$,f", maxSizeKB) + " KB; current index size="
							+ String.format("%1$,f", Double.valueOf(currentSize)) + " KB");
				}
				isIndexFull = true;
			}

			// The object limit is checked only when the size check did not already mark the index
			// full.
			if(!isIndexFull && maxIndexedObjects != null && maxIndexedObjects >= 0 && currentObjCount >= maxIndexedObjects)
			{
				if(logger.isSummaryTraceEnabled())
				{
					logger.traceSummary("Transitioning index [" + indexData.getTsIndex().get_IndexName() + "] on "
							+ ia.get_RootDirectoryPath() + " to FULL since current number of indexed objects exceeds "
							+ "the maximum specified on index area [" + ia.get_DisplayName()
							+ "; MaxObjectsPerIndex=" + String.format("%1$,.0f", maxIndexedObjects)
							+ "; current indexed objects=" + String.format("%1$,.0f", Double.valueOf(currentObjCount)));
				}
				isIndexFull = true;
			}

			if(isIndexFull)
			{
				CmTextSearchIndex tsIndex = CSEIndexAreaCache.getTextSearchIndex(objectStoreId, indexationId);
				// Sets the status on the cached index object; the database row is updated below.
				tsIndex.set_ResourceStatus(ResourceStatus.FULL);
			}

			// if index area is full then mark it as so
			boolean isIndexAreaFull = false;
			if(CSEIndexAreaCache.isIndexAreaFull(ia))
			{
				if(logger.isSummaryTraceEnabled())
				{
					logger.traceSummary("Transitioning IndexArea [" + ia.get_DisplayName() + "] to FULL since "
							+ "MaxIndexes has been reached and no indexes are still open.");
				}
				isIndexAreaFull = true;
			}

			// write to database, marking TextIndex as full if appropriate
			DBContext dbContext = CallState.getCallContext().beginLocalTransaction(getObjectStoreId());
			DBStatementList stmtList = new DBStatementList(dbContext);
			int numStmts = 0;
			boolean rollback = true;
			try
			{
				// The SQL gains optional clauses, so the bindings must follow the same order:
				// count, size, status when full, then the id.
				String textIndexSQL = "UPDATE " + dbContext.getQualifiedDBObjectName("TextIndex")
						+ " SET index_object_count=?"
						+ " , index_size_kb=?";
				if(!hasBatchFailed)
				{
					double indexingTime = ((double)indexingDuration) / 60000.0;
					textIndexSQL += " , recent_ops_submitted = COALESCE(recent_ops_submitted,0) + " + numIRProcessed
							+ " , recent_ops_duration = COALESCE(recent_ops_duration,0.0) + " + indexingTime;

					CSSIndexingHandle collectionInfo = getIndexingHandle(indexationId);
					if(!collectionInfo.isDeleted())
					{
						TextSearchIndexCache tsCache = collectionInfo.getTsIndexCache();
						tsCache.opsSubmitted += numIRProcessed;
						tsCache.opsDuration += indexingTime;
					}
				}
				if(isIndexFull)
				{
					textIndexSQL += " , status=?";
				}
				textIndexSQL += " WHERE object_id=?";

				DBStatement updateStmt = stmtList.createStatement();
				updateStmt.addSQL(textIndexSQL);
				updateStmt.addInBinding(Double.valueOf(currentObjCount));
				updateStmt.addInBinding(Double.valueOf(currentSize));
				if(isIndexFull)
				{
					// Writes 3 as the status, the same value the index area update below marks as
					// "set full".
					updateStmt.addInBinding(Integer.valueOf(3));
				}
				updateStmt.addInBinding(indexationId);
				++numStmts;

				// If the index area is full, then update that too
				if(isIndexAreaFull)
				{
					String indexAreaSQL = "UPDATE " + dbContext.getQualifiedDBObjectName("IndexArea")
							+ " SET area_status=?"
							+ " WHERE object_id=?";
					updateStmt = stmtList.createStatement();
					updateStmt.addSQL(indexAreaSQL);
					updateStmt.addInBinding(Integer.valueOf(3)); // set full
					updateStmt.addInBinding(ia.get_Id());
					++numStmts;			

					if(logger.isDetailTraceEnabled())
					{
						logger.traceDetail("Marking the index area to Full  " + updateStmt + "  ResourceStatus= " + ia.get_ResourceStatus());
					}
				}

				// If the index area is full and the legacy standby activation policy is off, open a standby index area if one is available
				if(isIndexAreaFull && !legacyStandbyActivationPolicy && !ia.get_ResourceStatus().equals(ResourceStatus.FULL))
				{
					// A standby area is opened only when this area became full, the legacy policy
					// is off, and the area's cached status is not already FULL.
					CmTextSearchIndexArea cmIa = CSEIndexAreaCache.getStandByIndexAreaForActivation(objectStoreId);
					if(cmIa != null && cmIa.get_Id() != null)
					{
						String indexAreaSQL = "UPDATE " + dbContext.getQualifiedDBObjectName("IndexArea") + " SET area_status = ? " + " WHERE object_id = ?";
						updateStmt = stmtList.createStatement();
						updateStmt.addSQL(indexAreaSQL);
						updateStmt.addInBinding(Integer.valueOf(0));
						updateStmt.addInBinding(cmIa.get_Id());
						++numStmts;

						if(logger.isDetailTraceEnabled())
						{
							logger.traceDetail("StandByIndexAreaForActivation in CSEIndexProcessor - Opening the STANDBY index area  " + updateStmt);
						}
					}
					else
					{
						logger.warn("StandBy IndexArea Activation - IndexArea [" + ia.get_DisplayName() + 
								"] is FULL . There are no STANDBY index areas available for OPENing. Please create IndexAreas in STANDBY or OPEN status");
					}
				}
				if(isIndexFull || isIndexAreaFull)
				{
					// emulate a DB trigger to increment the index_area_epoch
					updateStmt = stmtList.createStatement();
					updateStmt.addSQL("UPDATE " + updateStmt.getQualifiedDBObjectName("DDState") + " set index_area_epoch = index_area_epoch + 1");
					++numStmts;
				}
				// One result is read for each statement added.
				if(numStmts > 0)
				{
					for(int i = 0; i < numStmts; ++i)
					{
						stmtList.getNextResult();
					}
				}
				stmtList.close();
				stmtList = null;
				// rollback stays true until the commit succeeds, so any earlier failure is rolled
				// back in the finally block. After the commit, the whole area cache is flushed
				// whenever an index or area became full.
				dbContext.commitConnection();
				rollback = false;

				// now mark any index cache full as well
				if(isIndexFull || isIndexAreaFull)
				{
					// Flush the whole cache
					CSEIndexAreaCache.flushCache(objectStoreId, -1);
				}

				if(logger.isDetailTraceEnabled())
				{
					logger.traceDetail("updateIndexStatistics: updated TextIndex index_size_kb [" + currentSize + " KB]; index_object_count [" + currentObjCount + "] for indexId: " + indexationId);
					if(isIndexFull)
					{
						logger.traceDetail("updateIndexStatistics: updated Index status to [" + ResourceStatus.FULL + " ] for indexId=" + indexationId);
					}
					if(isIndexAreaFull)
					{
						logger.traceDetail("updateIndexStatistics: updated IndexArea status to [" + ResourceStatus.FULL + " ] for indexAreaId=" + ia.get_Id());
					}
				}
			}
			finally
			{
				if(stmtList != null)
				{
					try
					{
						stmtList.close();
					}
					catch(Throwable t1)
					{
						logger.error("Statement list cleanup failed ", t1);
					}
				}
				if(rollback)
				{
					dbContext.rollbackConnection();
				}
				dbContext.close();

				if(PCH.isRunning)
				{
					long dur = (long) pt.getElapsedTime(true);
					if(textindexCountUpdateMeter != null)
					{
						textindexCountUpdateMeter.recordValue(dur);
					}
					if(textindexCountUpdateMeterIA != null)
					{
						textindexCountUpdateMeterIA.recordValue(dur);
					}
				}
			}
		}
		catch(Exception e)
		{
			// The warning includes the index status when it can be read.
			try
			{
				String collStatus = collInfo.checkResourceStatus().toString();
				logger.warn("CSEIndexProcessor could not update statistics for index: " + indexationId + "; indexStatus=" + collStatus, e);
			}
			catch(Exception e1)
			{
				logger.warn("CSEIndexProcessor could not get status for index: " + indexationId, e1);
				logger.warn("CSEIndexProcessor could not update statistics for index: " + indexationId, e);
			}
		}
	}

	@Override
	protected boolean canResetFailure() 
	{
		return true;
	}

	/**
	 * Ends the batch on a worker task and waits for it. Nothing runs when no operation was
	 * submitted, or when the batch failed or a stop was requested. The wait polls the lock every
	 * maxIndexingWaitTimeForTimeoutInMs. Between polls it stops early on an unrecoverable batch
	 * error, checks leases, and throws a timeout once elapsed time passes the batch timeout. An
	 * index failure from the end call is rethrown as a rebalancing deferral; a server failure
	 * marks the server unavailable.
	 */
	private void runBatch(CSSIndexingHandle CSSHandle, boolean hasFailed, CSEIndexBatchStatusImpl batchStatus)
	{
		if(actualCreates == 0 && actualUpdates == 0 && actualDeletes == 0)
		{
			return;
		}

		if(hasFailed || shouldStop())
		{
			return;
		}

		// Dispatch to a WorkerBackgroundTask only to get a thread, then check periodically whether
		// the indexing call is still running in order to detect a hung indexing thread.
		Object lock = new Object();
		boolean isDone = false;

		Id origServerId = CSSHandle.getServer().getObjectId();
		String cssServerName = CSSHandle.getServer().getDisplayName();
		Id textIndexId = CSSHandle.getTsIndexData().getIndexationId();
		String path = CSSHandle.getCollection().getPhysicalPath();
		BatchExecutor be = new BatchExecutor(lock, CSSHandle, hasFailed);
		TaskManager.runTask(be, null, null);

		long startTimems = System.currentTimeMillis();
		// Same rule as expireTimeoutSeconds: a 240-second lease with no configured timeout gives
		// 216 seconds.
		int timeoutSeconds = indexBatchTimeOut < 1 ? (int) (0.9 * leaseTimeInSeconds) : indexBatchTimeOut;
		if(logger.isModerateTraceEnabled())
		{
			logger.traceModerate("Batch timing started id:"+System.identityHashCode(this)+" startTimems:"+startTimems); 
		}
		while(!isDone && !shouldStop())
		{
			// isDone is read after every wait, so a notify that came before the wait is caught at
			// the next wait timeout at the latest.
			synchronized(lock)
			{
				try
				{
					lock.wait(maxIndexingWaitTimeForTimeoutInMs);
				}
				catch(Exception e)
				{
					if(logger.isDetailTraceEnabled())
					{
						logger.traceDetail(Exceptions.printStackTrace(e));
					}
				}
				isDone = be.isDone();
			}
			if(isDone)
			{
				break;
			}

			if(batchStatus != null && batchStatus.getUnrecoverableError() != null)
			{
				// The task is released rather than awaited; any exception it has set is still read
				// below.
				hasIndexTimedOut.set(true);
				be.release();
				break;
			}
			checkLeaseExpiry();
			if(hasTimedOut(startTimems, timeoutSeconds, cssServerName, origServerId, path, textIndexId, be))
			{
				hasIndexTimedOut.set(true);
				throw new EngineRuntimeException(ExceptionCode.CBR_TS_INDEXING_TIMEOUT, new Object[]{textIndexId, path, Long.valueOf(timeoutSeconds)});
			}
		}
		// If the loop ended because of a stop, the end call may still be running and no exception
		// may be set yet.
		EngineRuntimeException ere = be.getLastException();
		if(ere != null)
		{
			if(ere.getExceptionCode().equals( ExceptionCode.CBR_TS_INDEXING_FAILED_EXCEPTION))
			{
				if(isCSSErrorAnIndexFailure(ere))
				{
					ere = new EngineRuntimeException(ere,
							ExceptionCode.CBR_TS_DEFER_INDEXING_REBALANCING, new Object[] {
							CSSHandle.getTsIndexData().getTsIndex().get_IndexName(),
							CSSHandle.getTsIndexData().getTsIndexArea().get_DisplayName(),
							objectStoreName, path});
					CSSHandle.triggerRebalancing();
				}
				
				if(isCSSErrorAServerFailure(ere))
				{
					TextSearchServerCache.markServerUnavailable(CSSHandle.getServer(), true);
				}
			}
			
			throw ere;
		}
	}

	/**
	 * Number of warnings already issued. It belongs to the instance, so it carries over between
	 * batches.
	 */
	int warningsReported = 1;
	/**
	 * Returns true once elapsed time passes timeoutSeconds, logging the task's stack. Otherwise it
	 * warns each time another TIME_OUT_WARNING_INTERVAL passes.
	 */
	public boolean hasTimedOut(long startTimems, int timeoutSeconds, String cssServerName, Id cssServerId, String collectionPath, Id collectionId, BatchExecutor be)
	{
		long endTime = System.currentTimeMillis();
		long duration = endTime - startTimems;
		long timeoutVal = timeoutSeconds * 1000;
		if(duration > timeoutVal)
		{
			if(logger.isModerateTraceEnabled())
			{	
			   logger.traceModerate("indexing batch has timed out id:"+System.identityHashCode(this)+" duration:"+duration+" timeoutVal:"+timeoutVal+" timeoutSeconds:"+timeoutSeconds+" startTimems:"+startTimems+" endTime:"+endTime); 
			}
			logger.warn("indexing batch / indexing thread has been executing for " +
					(duration/1000) + " seconds and timed out after " + timeoutSeconds + " seconds; CSS Server Name: " + 
					cssServerName + " CSS server Id: " + cssServerId + " index id: " + collectionId + " index path: " +
					collectionPath + " Stack: " + getStackOfTask(be));
			return true;
		}
		
		if(duration > 0 && duration > (warningsReported * TIME_OUT_WARNING_INTERVAL))
		{
			warningsReported++;
			logger.warn("indexing batch / indexing thread has been executing for " + (duration/1000) + 
					" seconds and will timeout when it reaches " +
					timeoutSeconds + " seconds; CSS Server Name: " + 
					cssServerName + " CSS server Id: " + cssServerId + " index id: " + collectionId + " index path: " +
					collectionPath + " Stack: "+getStackOfTask(be));
		}
		
		return false;
	}

	/**
	 * The stack comes from the task's thread. That thread is unset until execute starts, and then
	 * "not available" is returned.
	 */
	private String getStackOfTask(BatchExecutor be)
	{
		Thread taskThread = be.currentThread();
		if(taskThread == null)
		{
			return "not available";
		}
		
		StringBuffer ret = new StringBuffer();
		ret.append("name:");
		ret.append(taskThread.getName());
		ret.append(" id:");
		ret.append(taskThread.getId());
		ret.append(" state:");
		ret.append(taskThread.getState());
		ret.append("\n");
		StackTraceElement[] els = taskThread.getStackTrace();
		for(StackTraceElement el : els)
		{
			ret.append(el.toString());
			ret.append("\n");
		}
		
		return ret.toString();
	}

	/**
	 * Only an engine exception with E_DEADLOCK_ERROR counts as a deadlock.
	 */
	private boolean isDeadLockError(Exception excep)
	{
		boolean deadlock = false;
		if(excep instanceof EngineRuntimeException)
		{
			if(((EngineRuntimeException)excep).getExceptionCode() == ExceptionCode.E_DEADLOCK_ERROR)
			{
				deadlock = true;
			}
		}
		return deadlock;
	}

	/**
	 * Worker task that calls endBatch once, then sets isDone and notifies the lock whether the
	 * call threw or not. An exception is kept as an EngineRuntimeException for runBatch to read.
	 */
	public static class BatchExecutor extends WorkerBackgroundTask
	{
		CSSIndexingHandle CSSHandle;
		Object lock;
		boolean hasFailed;
		volatile boolean isDone = false;
		EngineRuntimeException lastException = null;
		Thread currentThread = null;

		public BatchExecutor(Object lock, CSSIndexingHandle CSSHandle, boolean hasFailed)
		{
			this.CSSHandle = CSSHandle;
			this.lock = lock;
			this.hasFailed = hasFailed;
		}

		@Override
		protected final void execute(Id id, String name)
		{
			try
			{
				// The thread is stored so that hasTimedOut can report its stack.
				currentThread = Thread.currentThread();
				CSSHandle.getIndexProcessor().endBatch(hasFailed);
			}
			catch(EngineRuntimeException ere)
			{
				lastException = ere;
			}
			catch(Exception e)
			{
				lastException = new EngineRuntimeException(e, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
			}

			// The flag is set under the lock the waiting thread uses, so the waiter sees it when
			// its wait returns.
			synchronized(lock)
			{
				isDone = true;
				lock.notify();
			}
		}

		EngineRuntimeException getLastException()
		{
			return lastException;
		}

		Thread currentThread()
		{
			return currentThread;
		}

		boolean isDone()
		{
			return isDone;
		}

		protected String getName(Id id, String name)
		{
			return this.taskName;
		}

		@Override
		protected Logger getLogger()
		{
			return CSEIndexProcessor.logger;
		}
	}

	/**
	 * Message ids that mark an index failure when found in a message. SERVER_TASK_ERROR also marks
	 * a server failure.
	 */
	private static final String INDEX_FAILURE_IQQI0061E = "IQQI0061E";
	private static final String INDEX_FAILURE_IQQD0100E = "IQQD0100E";
	private static final String INDEX_FAILURE_IQQI0062E = "IQQI0062E";
	private static final String INDEX_FAILURE_IQQI0013E = "IQQI0013E";
	private static final String INDEX_FAILURE_IQQI0063E = "IQQI0063E";
	private static final String INDEX_FAILURE_IQQI0006E = "IQQI0006E";
	private static final String INDEX_FAILURE_BATCH_TERMINATION = "TERMINATE-BATCH";
	private static final String INDEX_FAILURE_IQQI0003E = "IQQI0003E";
	private static final String INDEX_FAILURE_IQQG0188E = "IQQG0188E";
	private static final String INDEX_TASK_ERROR = "IQQI0070E";
	private static final String TEMP_INDEX_TASK_ERROR = "IQQI0071E";
	private static final String SERVER_TASK_ERROR = "IQQI0072E";

	/**
	 * Filled once, at class load, with the fixed ids plus a configured extra id when one is set.
	 */
	private static HashSet<String> indexingFailureIds = new HashSet<String>();

	static
	{
		String extraCode = ConfigValueLookup.getValue("com.fentanix.cbr.indexingFailureId", null);
		if(extraCode != null)
		{
			indexingFailureIds.add(extraCode);
		}
		indexingFailureIds.add(INDEX_FAILURE_IQQI0061E);
		indexingFailureIds.add(INDEX_FAILURE_IQQD0100E);
		indexingFailureIds.add(INDEX_FAILURE_IQQI0062E);
		indexingFailureIds.add(INDEX_FAILURE_IQQI0013E);
		indexingFailureIds.add(INDEX_FAILURE_IQQI0063E);
		indexingFailureIds.add(INDEX_FAILURE_IQQI0006E);
		indexingFailureIds.add(INDEX_FAILURE_BATCH_TERMINATION);
		indexingFailureIds.add(INDEX_FAILURE_IQQI0003E);
		indexingFailureIds.add(INDEX_FAILURE_IQQG0188E);
		indexingFailureIds.add(INDEX_TASK_ERROR);
		indexingFailureIds.add(TEMP_INDEX_TASK_ERROR);
		indexingFailureIds.add(SERVER_TASK_ERROR);
	}

	// indexing failures signaled by CSS msgId string
	public static boolean isCSSErrorAnIndexFailure(String msgId)
	{
		// Exact match against the set; null never counts as a failure.
		if(msgId == null)
		{
			return false;
		}

		return indexingFailureIds.contains(msgId);
	}

	// indexing failures signaled by EngineRuntimeException
	// exception described to include failure code in message
	public static boolean isCSSErrorAnIndexFailure(EngineRuntimeException ere)
	{
		// Substring match against every id, so an id anywhere in the message counts.
		String msg = ere.getMessage();
		if(msg == null)
		{
			return false;
		}

		Iterator<String> iter = indexingFailureIds.iterator();
		while(iter.hasNext())
		{
			String id = iter.next();
			if(msg.contains(id))
			{
				return true;
			}
		}

		return false;
	}

	public static boolean isCSSErrorAServerFailure(String msgId)
	{
		if(msgId == null)
		{
			return false;
		}

		// Only SERVER_TASK_ERROR counts, with case ignored.
		return msgId.equalsIgnoreCase(SERVER_TASK_ERROR);
	}
	
	public static boolean isCSSErrorAServerFailure(EngineRuntimeException ere)
	{
		String msg = ere.getMessage();
		if(msg == null)
		{
			return false;
		}

		// Case-sensitive substring match, unlike the string form above.
		if(msg.contains(SERVER_TASK_ERROR))
		{
			return true;
		}

		return false;
	}

}
