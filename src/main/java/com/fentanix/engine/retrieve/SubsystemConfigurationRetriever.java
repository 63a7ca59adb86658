/*
 * Maps the symbolic property names of subsystem configuration objects to attributes stored in the
 * GCD, and supplies that table, the object type and the parent checks to the retrieval logic
 * inherited from DependentGCDRetriever. The table is static: it is filled once at class load, and
 * getGCDPropertyMap returns it to every instance. When a property is converted, a name that
 * TimeslotRetriever accepts as timeslots for the object's actual GCD type is either fetched as a
 * dependent collection through a new TimeslotRetriever or left unevaluated, as the filter decides.
 * Every other property goes to the inherited conversion. validateParentObject accepts only four
 * parent type names.
 */
package com.fentanix.engine.retrieve;

import com.fentanix.api.admin.SubsystemConfiguration;
import com.fentanix.api.collection.EngineCollection;
import com.fentanix.api.collection.StringList;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.gcd.GCDSchema;
import com.fentanix.engine.metadatacache.ObjectStoreCache;

import java.util.HashMap;
import java.util.Map;

/**
 * One retriever serves configuration objects under several parent types, so convertToProperty
 * reads the concrete type from each GCD object at run time instead of fixing it per class.
 */
public class SubsystemConfigurationRetriever
  extends DependentGCDRetriever
{
    /**
     * Keys are symbolic property names as Strings and values are GCDHelper.GCDProperty instances.
     * It is a raw Map, so readers must cast the values. Only the static initializer below writes
     * to it, and every instance shares it.
     */
    public final static Map GCDProperties = new HashMap();
    
    /**
     * Runs once when the class loads, before any instance exists. Several names reuse one
     * attribute id. ProcessEngineEnabled and DispatcherEnabled both read DISPATCHER_ENABLED.
     * MaxWorkerThreads, MaximumPreprocessingWorkers and MaximumConversionWorkers all read
     * MAX_WORKER_THREADS. Changing one attribute id can therefore affect several names. Some keys
     * are put more than once. HashMap.put keeps only the last value for a key, and each repeat
     * here uses the same attribute id and type as the first put.
     */
    static 
    {
        // Common properties
        GCDProperties.put("Id", new GCDHelper.GCDProperty(GCDAttributeId.OBJECT_ID, Id.class));

        // CBR properties
        GCDProperties.put("DispatcherWaitInterval", new GCDHelper.GCDProperty(GCDAttributeId.DISPATCHER_WAIT_INTERVAL, Integer.class));
        // The second constructor argument is a Class. Across this table it is Id, Integer,
        // Boolean, String, StringList, byte[] or null.
        GCDProperties.put("DispatcherEnabled", new GCDHelper.GCDProperty(GCDAttributeId.DISPATCHER_ENABLED, Boolean.class));
        GCDProperties.put("QueueItemDatabaseTimeout", new GCDHelper.GCDProperty(GCDAttributeId.QUEUEITEM_DATABASE_TIMEOUT, Integer.class));
        GCDProperties.put("QueueItemMaxDispatchers", new GCDHelper.GCDProperty(GCDAttributeId.QUEUEITEM_MAX_DISPATCHERS, Integer.class));
        GCDProperties.put("QueueItemRetryCount", new GCDHelper.GCDProperty(GCDAttributeId.QUEUEITEM_RETRY_COUNT, Integer.class));
        GCDProperties.put("MaxBatchSize", new GCDHelper.GCDProperty(GCDAttributeId.MAX_BATCH_SIZE, Integer.class));

        // Commonstore properties
        GCDProperties.put("RenditionEngineConnection", new GCDHelper.GCDProperty(GCDAttributeId.RENDITION_ENGINE_CONNECTION, null));
        // The connection and cache-area entries pass null for the Class, unlike the scalar entries
        // that follow them.
        GCDProperties.put("DITARenditionEngineConnection", new GCDHelper.GCDProperty(GCDAttributeId.DITA_RENDITION_ENGINE_CONNECTION, null));
        GCDProperties.put("ContentCacheArea", new GCDHelper.GCDProperty(GCDAttributeId.CONTENT_CACHE_AREA, null));
        GCDProperties.put("MaxInMemoryElementState", new GCDHelper.GCDProperty(GCDAttributeId.MAX_IN_MEMORY_ELEMENT_STATE, Integer.class));
        GCDProperties.put("ContentQueueMaxWorkerThreads", new GCDHelper.GCDProperty(GCDAttributeId.CONTENT_QUEUE_NUM_WORKERS, Integer.class));
        GCDProperties.put("DatabaseContentUploadBufferSize", new GCDHelper.GCDProperty(GCDAttributeId.DATABASE_CONTENT_UPLOAD_BUFFER_SIZE, Integer.class));
        GCDProperties.put("InlineContentRetrievalLimit", new GCDHelper.GCDProperty(GCDAttributeId.INLINE_CONTENT_RETRIEVAL_LIMIT, Integer.class));
        GCDProperties.put("ContentTempDirectoryRoot", new GCDHelper.GCDProperty(GCDAttributeId.CONTENT_TEMP_DIRECTORY_ROOT, String.class));
        GCDProperties.put("ExpiredBatchSelectionSize", new GCDHelper.GCDProperty(GCDAttributeId.EXPIRED_BATCH_SELECTION_SIZE, Integer.class));
        GCDProperties.put("MaxInMemoryQueueItems", new GCDHelper.GCDProperty(GCDAttributeId.MAX_IN_MEMORY_QUEUE_ITEMS, Integer.class));
        GCDProperties.put("RollFwdBatchRetryAttempts", new GCDHelper.GCDProperty(GCDAttributeId.ROLL_FWD_BATCH_RETRY_ATTEMPTS, Integer.class));
        GCDProperties.put("MaxResolutionBatchSize", new GCDHelper.GCDProperty(GCDAttributeId.MAX_RESOLUTION_BATCH_SIZE, Integer.class));
        GCDProperties.put("PartialResolutionChunkSize", new GCDHelper.GCDProperty(GCDAttributeId.PARTIAL_RESOLUTION_CHUNK_SIZE, Integer.class));
        GCDProperties.put("RetrievalRetryAttempts", new GCDHelper.GCDProperty(GCDAttributeId.RETRIEVAL_RETRY_ATTEMPTS, Integer.class));
        GCDProperties.put("RenameFileRetryAttempts", new GCDHelper.GCDProperty(GCDAttributeId.RENAME_FILE_RETRY_ATTEMPTS, Integer.class));
        GCDProperties.put("LeaseDuration", new GCDHelper.GCDProperty(GCDAttributeId.LEASE_DURATION, Integer.class));
        GCDProperties.put("InboundFileNameCacheMaxEntries", new GCDHelper.GCDProperty(GCDAttributeId.INBOUND_FILE_NAME_CACHE_MAX_ENTRIES, Integer.class));
        GCDProperties.put("AbandonedContentCleanupInterval", new GCDHelper.GCDProperty(GCDAttributeId.ABANDONED_CONTENT_CLEANUP_INTERVAL, Integer.class));
        GCDProperties.put("TempFileLifetime", new GCDHelper.GCDProperty(GCDAttributeId.TEMP_FILE_LIFETIME, Integer.class));
        GCDProperties.put("AbandonedDBContentCleanupInterval", new GCDHelper.GCDProperty(GCDAttributeId.ABANDONED_DBCONTENT_CLEANUP_INTERVAL, Integer.class));
        GCDProperties.put("TempDBContentLifetime", new GCDHelper.GCDProperty(GCDAttributeId.TEMP_DBCONTENT_LIFETIME, Integer.class));
        GCDProperties.put("CompressionBlockSize", new GCDHelper.GCDProperty(GCDAttributeId.COMPRESSION_BLOCK_SIZE, Integer.class));
        GCDProperties.put("ThumbnailGenerationBatchSize", new GCDHelper.GCDProperty(GCDAttributeId.THUMBNAIL_GENERATION_BATCH_SIZE, Integer.class));
        GCDProperties.put("MaxThumbnailGenerationProcesses", new GCDHelper.GCDProperty(GCDAttributeId.MAX_THUMBNAIL_GENERATION_PROCESSES, Integer.class));
        GCDProperties.put("ThumbnailGenerationProcessTimeOut", new GCDHelper.GCDProperty(GCDAttributeId.THUMBNAIL_GENERATION_PROCESS_TIME_OUT, Integer.class));
        GCDProperties.put("ThumbnailGenerationTempDir", new GCDHelper.GCDProperty(GCDAttributeId.THUMBNAIL_GENERATION_TEMP_DIR, String.class));
        GCDProperties.put("AbandonedThumbnailCleanupInterval", new GCDHelper.GCDProperty(GCDAttributeId.ABANDONED_THUMBNAIL_CLEANUP_INTERVAL, Integer.class));
        GCDProperties.put("ThumbnailTempFileLifeTime", new GCDHelper.GCDProperty(GCDAttributeId.THUMBNAIL_TEMP_FILE_LIFE_TIME, Integer.class));
        GCDProperties.put("ThumbnailGenerationDelay", new GCDHelper.GCDProperty(GCDAttributeId.THUMBNAIL_GENERATION_DELAY, Integer.class));

        // These two upload settings sit in the content group but have their own attribute ids,
        // separate from DatabaseContentUploadBufferSize above.
        GCDProperties.put("MaximumUploadBufferSize", new GCDHelper.GCDProperty(GCDAttributeId.MAXIMUM_UPLOAD_BUFFER_SIZE, Integer.class));
        GCDProperties.put("ContentUploadTimeout", new GCDHelper.GCDProperty(GCDAttributeId.CONTENT_UPLOAD_TIMEOUT, Integer.class));

        // CFSImportAgent properties
        GCDProperties.put("NoWorkDelay", new GCDHelper.GCDProperty(GCDAttributeId.NO_WORK_DELAY, Integer.class));
        GCDProperties.put("BatchDelay", new GCDHelper.GCDProperty(GCDAttributeId.BATCH_DELAY, Integer.class));
        GCDProperties.put("DocumentsPerBatch", new GCDHelper.GCDProperty(GCDAttributeId.DOCUMENTS_PER_BATCH, Integer.class));
        GCDProperties.put("NumImportAgents", new GCDHelper.GCDProperty(GCDAttributeId.NUM_IMPORT_AGENTS, Integer.class));
        // ImportAgentRetryCount reads the plain RETRY_COUNT attribute id, so the key name and the
        // attribute name differ here.
        GCDProperties.put("ImportAgentRetryCount", new GCDHelper.GCDProperty(GCDAttributeId.RETRY_COUNT, Integer.class));

        // ContentCache Maintenance properties
        GCDProperties.put("MoveContentLeaseThreshold", new GCDHelper.GCDProperty(GCDAttributeId.MOVE_CONTENT_LEASE_THRESHOLD, Integer.class));
        // GCDCacheTTL reads GCD_CACHE_TIMEOUT. Keys and attribute ids need not share wording, so
        // always look an entry up by its key.
        GCDProperties.put("GCDCacheTTL", new GCDHelper.GCDProperty(GCDAttributeId.GCD_CACHE_TIMEOUT, Integer.class));

        // Code Module Cache properties
        GCDProperties.put("CodeModuleCacheEntryTTL", new GCDHelper.GCDProperty(GCDAttributeId.CODE_MODULE_CACHE_ENTRY_TTL, Integer.class));
        GCDProperties.put("CodeModuleCacheMaxMemory", new GCDHelper.GCDProperty(GCDAttributeId.CODE_MODULE_CACHE_MAX_MEMORY, Integer.class));
        GCDProperties.put("CodeModuleCacheMaxFileSpace", new GCDHelper.GCDProperty(GCDAttributeId.CODE_MODULE_CACHE_MAX_FILE_SPACE, Integer.class));
        GCDProperties.put("MarkingSetCacheMaxEntries", new GCDHelper.GCDProperty(GCDAttributeId.MARKING_SET_CACHE_MAX_ENTRIES, Integer.class));
        GCDProperties.put("MarkingSetCacheEntryTTL", new GCDHelper.GCDProperty(GCDAttributeId.MARKING_SET_CACHE_ENTRY_TTL, Integer.class));
        GCDProperties.put("UserTokenCacheMaxEntries", new GCDHelper.GCDProperty(GCDAttributeId.USER_TOKEN_CACHE_MAX_ENTRIES, Integer.class));
        GCDProperties.put("UserTokenCacheEntryTTL", new GCDHelper.GCDProperty(GCDAttributeId.USER_TOKEN_CACHE_ENTRY_TTL, Integer.class));
        GCDProperties.put("SubjectCacheMaxEntries", new GCDHelper.GCDProperty(GCDAttributeId.SUBJECT_CACHE_MAX_ENTRIES, Integer.class));
        GCDProperties.put("SubjectCacheEntryTTL", new GCDHelper.GCDProperty(GCDAttributeId.SUBJECT_CACHE_ENTRY_TTL, Integer.class));
        GCDProperties.put("MetadataMergedScopeCacheMaxEntries", new GCDHelper.GCDProperty(GCDAttributeId.METADATA_MERGED_SCOPE_CACHE_MAX_ENTRIES, Integer.class));
        GCDProperties.put("QueryPageMaxSize", new GCDHelper.GCDProperty(GCDAttributeId.QUERY_PAGE_MAX_SIZE, Integer.class));
        GCDProperties.put("QueryPageDefaultSize", new GCDHelper.GCDProperty(GCDAttributeId.QUERY_PAGE_DEFAULT_SIZE, Integer.class));
        GCDProperties.put("NonPagedQueryMaxSize", new GCDHelper.GCDProperty(GCDAttributeId.NON_PAGED_QUERY_MAX_SIZE, Integer.class));
        GCDProperties.put("PrincipalCacheMaxEntries", new GCDHelper.GCDProperty(GCDAttributeId.PRINCIPAL_CACHE_MAX_ENTRIES, Integer.class));
        GCDProperties.put("PrincipalCacheEntryTTL", new GCDHelper.GCDProperty(GCDAttributeId.PRINCIPAL_CACHE_ENTRY_TTL, Integer.class));
        // QueryCountMaxSize reads QUERY_MAX_RESULT_COUNT, and QueryCountDefaultSize on the next
        // line reads QUERY_DEFAULT_RESULT_COUNT. Here too the key differs from the attribute name.
        GCDProperties.put("QueryCountMaxSize", new GCDHelper.GCDProperty(GCDAttributeId.QUERY_MAX_RESULT_COUNT, Integer.class));
        GCDProperties.put("QueryCountDefaultSize", new GCDHelper.GCDProperty(GCDAttributeId.QUERY_DEFAULT_RESULT_COUNT, Integer.class));

        // Tracing
        GCDProperties.put("TraceLoggingEnabled", new GCDHelper.GCDProperty(GCDAttributeId.TRACE_LOGGING_ENABLED, Boolean.class));
        // AppenderNames is typed String, not StringList. VerityBrokerNames in the full-text group
        // is the StringList-typed entry.
        GCDProperties.put("AppenderNames", new GCDHelper.GCDProperty(GCDAttributeId.APPENDER_NAMES, String.class));
        GCDProperties.put("OutputLocation", new GCDHelper.GCDProperty(GCDAttributeId.OUTPUT_LOCATION, String.class));
        // All 28 trace-flag names share the TRACE_FLAGS attribute. The third argument runs from 0
        // to 27 without gaps, one number per name, each paired with a SubSystem constant. These
        // arguments are what tell the names apart, so a new trace-flag entry needs a number of its
        // own.
        GCDProperties.put("APITraceFlags", new GCDHelper.GCDProperty(GCDAttributeId.TRACE_FLAGS, Integer.class, 0, SubSystem.API));
        GCDProperties.put("CBRTraceFlags", new GCDHelper.GCDProperty(GCDAttributeId.TRACE_FLAGS, Integer.class, 1, SubSystem.CBR));
        GCDProperties.put("DatabaseTraceFlags", new GCDHelper.GCDProperty(GCDAttributeId.TRACE_FLAGS, Integer.class, 2, SubSystem.Database));
        GCDProperties.put("GCDTraceFlags", new GCDHelper.GCDProperty(GCDAttributeId.TRACE_FLAGS, Integer.class, 3, SubSystem.GCD));
        GCDProperties.put("MetadataTraceFlags", new GCDHelper.GCDProperty(GCDAttributeId.TRACE_FLAGS, Integer.class, 4, SubSystem.MetaDataCache));
        GCDProperties.put("PublishTraceFlags", new GCDHelper.GCDProperty(GCDAttributeId.TRACE_FLAGS, Integer.class, 5, SubSystem.Publish));
        GCDProperties.put("WSITraceFlags", new GCDHelper.GCDProperty(GCDAttributeId.TRACE_FLAGS, Integer.class, 6, SubSystem.WSI));
        GCDProperties.put("EJBTraceFlags", new GCDHelper.GCDProperty(GCDAttributeId.TRACE_FLAGS, Integer.class, 7, SubSystem.EJB));
        GCDProperties.put("EngineTraceFlags", new GCDHelper.GCDProperty(GCDAttributeId.TRACE_FLAGS, Integer.class, 8, SubSystem.Engine));
        GCDProperties.put("ContentStorageTraceFlags", new GCDHelper.GCDProperty(GCDAttributeId.TRACE_FLAGS, Integer.class, 9, SubSystem.ContentStorage));
        GCDProperties.put("SecurityTraceFlags", new GCDHelper.GCDProperty(GCDAttributeId.TRACE_FLAGS, Integer.class, 10, SubSystem.Security));
        GCDProperties.put("EventsTraceFlags", new GCDHelper.GCDProperty(GCDAttributeId.TRACE_FLAGS, Integer.class, 11, SubSystem.Events));
        GCDProperties.put("ContentCacheTraceFlags", new GCDHelper.GCDProperty(GCDAttributeId.TRACE_FLAGS, Integer.class, 12, SubSystem.ContentCache));
        GCDProperties.put("FixedContentProviderTraceFlags", new GCDHelper.GCDProperty(GCDAttributeId.TRACE_FLAGS, Integer.class, 13, SubSystem.FixedContentProvider));
        GCDProperties.put("AsynchronousProcessingTraceFlags", new GCDHelper.GCDProperty(GCDAttributeId.TRACE_FLAGS, Integer.class, 14, SubSystem.AsynchronousProcessing));
        GCDProperties.put("CFSDaemonTraceFlags", new GCDHelper.GCDProperty(GCDAttributeId.TRACE_FLAGS, Integer.class, 15, SubSystem.CFSDaemon));
        GCDProperties.put("SSITraceFlags", new GCDHelper.GCDProperty(GCDAttributeId.TRACE_FLAGS, Integer.class, 16, SubSystem.SSI));
        GCDProperties.put("SearchTraceFlags", new GCDHelper.GCDProperty(GCDAttributeId.TRACE_FLAGS, Integer.class, 17, SubSystem.Search));
        GCDProperties.put("CodeModuleTraceFlags", new GCDHelper.GCDProperty(GCDAttributeId.TRACE_FLAGS, Integer.class, 18, SubSystem.CodeModule));
        GCDProperties.put("ErrorTraceFlags", new GCDHelper.GCDProperty(GCDAttributeId.TRACE_FLAGS, Integer.class, 19, SubSystem.Error));
        GCDProperties.put("CFSImportAgentTraceFlags", new GCDHelper.GCDProperty(GCDAttributeId.TRACE_FLAGS, Integer.class, 20, SubSystem.CFSImportAgent));
        GCDProperties.put("ReplicationTraceFlags", new GCDHelper.GCDProperty(GCDAttributeId.TRACE_FLAGS, Integer.class, 21, SubSystem.Replication));
        GCDProperties.put("SweepTraceFlags", new GCDHelper.GCDProperty(GCDAttributeId.TRACE_FLAGS, Integer.class, 22, SubSystem.SweepFramework));
        GCDProperties.put("HandlerTraceFlags", new GCDHelper.GCDProperty(GCDAttributeId.TRACE_FLAGS, Integer.class, 23, SubSystem.Handlers));
        GCDProperties.put("ThumbnailGenerationTraceFlags", new GCDHelper.GCDProperty(GCDAttributeId.TRACE_FLAGS, Integer.class, 24, SubSystem.ThumbnailGeneration));
        GCDProperties.put("AuditDispositionTraceFlags", new GCDHelper.GCDProperty(GCDAttributeId.TRACE_FLAGS, Integer.class, 25, SubSystem.AuditDisposition));
        GCDProperties.put("ServerCommunicationTraceFlags", new GCDHelper.GCDProperty(GCDAttributeId.TRACE_FLAGS, Integer.class, 26, SubSystem.ServerCommunication));
        GCDProperties.put("ContentConversionTraceFlags", new GCDHelper.GCDProperty(GCDAttributeId.TRACE_FLAGS, Integer.class, 27, SubSystem.ContentConversion));

        // FullText Settings
        GCDProperties.put("ThreadCount", new GCDHelper.GCDProperty(GCDAttributeId.THREAD_COUNT, Integer.class));
        // This is the second put for MaxBatchSize, with the same MAX_BATCH_SIZE id and Integer
        // type as the CBR entry, so the mapping for this key is unchanged.
        GCDProperties.put("MaxBatchSize", new GCDHelper.GCDProperty(GCDAttributeId.MAX_BATCH_SIZE, Integer.class));
        // LeaseDuration is put here, again seven lines down, and once before in the content group,
        // each time with LEASE_DURATION and Integer. Only the last put remains in the map.
        GCDProperties.put("LeaseDuration", new GCDHelper.GCDProperty(GCDAttributeId.LEASE_DURATION, Integer.class));
        GCDProperties.put("MaxObjectsPerCollection", new GCDHelper.GCDProperty(GCDAttributeId.MAX_OBJECTS_PER_COLLECTION, Integer.class));
        // VerityBrokerNames and its repeat a few lines below are the only StringList-typed puts in
        // the table.
        GCDProperties.put("VerityBrokerNames", new GCDHelper.GCDProperty(GCDAttributeId.VERITY_BROKER_NAMES, StringList.class));
        GCDProperties.put("OptimizationInterval", new GCDHelper.GCDProperty(GCDAttributeId.OPTIMIZATION_INTERVAL, Integer.class));
        GCDProperties.put("MaxInMemoryItems", new GCDHelper.GCDProperty(GCDAttributeId.MAX_IN_MEMORY_ITEMS, Integer.class));
        GCDProperties.put("MaxWorkerThreads", new GCDHelper.GCDProperty(GCDAttributeId.MAX_WORKER_THREADS, Integer.class));
        GCDProperties.put("BatchSelectionSize", new GCDHelper.GCDProperty(GCDAttributeId.BATCH_SELECTION_SIZE, Integer.class));
        GCDProperties.put("LeaseDuration", new GCDHelper.GCDProperty(GCDAttributeId.LEASE_DURATION, Integer.class));
        GCDProperties.put("VerityBrokerNames", new GCDHelper.GCDProperty(GCDAttributeId.VERITY_BROKER_NAMES, StringList.class));
        // DispatcherWaitInterval and DispatcherEnabled repeat the CBR entries with the same ids
        // and types, so the last-put values match the first.
        GCDProperties.put("DispatcherWaitInterval", new GCDHelper.GCDProperty(GCDAttributeId.DISPATCHER_WAIT_INTERVAL, Integer.class));
        GCDProperties.put("DispatcherEnabled", new GCDHelper.GCDProperty(GCDAttributeId.DISPATCHER_ENABLED, Boolean.class));

        // The outbound and inbound settings form matching sets of enabled flag, idle wait, busy
        // wait, batch size and worker cap, and each setting has its own attribute id.
        GCDProperties.put("OutboundDispatcherEnabled", new GCDHelper.GCDProperty(GCDAttributeId.OUTBOUND_DISPATCHER_ENABLED, Boolean.class));
        GCDProperties.put("OutboundIdleWaitInterval", new GCDHelper.GCDProperty(GCDAttributeId.OUTBOUND_IDLE_WAIT, Integer.class));
        GCDProperties.put("OutboundBusyWaitInterval", new GCDHelper.GCDProperty(GCDAttributeId.OUTBOUND_BUSY_WAIT, Integer.class));
        GCDProperties.put("OutboundBatchSize", new GCDHelper.GCDProperty(GCDAttributeId.OUTBOUND_BATCH_SIZE, Integer.class));
        GCDProperties.put("MaxOutboundWorkers", new GCDHelper.GCDProperty(GCDAttributeId.MAX_OUTBOUND_WORKERS, Integer.class));
        GCDProperties.put("InboundDispatcherEnabled", new GCDHelper.GCDProperty(GCDAttributeId.INBOUND_DISPATCHER_ENABLED, Boolean.class));
        GCDProperties.put("InboundIdleWaitInterval", new GCDHelper.GCDProperty(GCDAttributeId.INBOUND_IDLE_WAIT, Integer.class));
        GCDProperties.put("InboundBusyWaitInterval", new GCDHelper.GCDProperty(GCDAttributeId.INBOUND_BUSY_WAIT, Integer.class));
        GCDProperties.put("InboundBatchSize", new GCDHelper.GCDProperty(GCDAttributeId.INBOUND_BATCH_SIZE, Integer.class));
        GCDProperties.put("MaxInboundWorkers", new GCDHelper.GCDProperty(GCDAttributeId.MAX_INBOUND_WORKERS, Integer.class));
        
        GCDProperties.put("TextSearchThreadCount", new GCDHelper.GCDProperty(GCDAttributeId.TEXT_SEARCH_THREAD_COUNT, Integer.class));
        // This entry has neither an attribute id nor a type, so no GCD attribute backs it. Its
        // value can come instead from the timeslots branch of convertToProperty, which runs before
        // the inherited conversion whenever TimeslotRetriever accepts the name.
        GCDProperties.put("IndexingJobTimeslots", new GCDHelper.GCDProperty(null, null));
        GCDProperties.put("MaxTextFiltersPerBatch", new GCDHelper.GCDProperty(GCDAttributeId.MAX_TEXT_FILTERS_PER_BATCH, Integer.class));
        GCDProperties.put("TotalTextFiltersAllowed", new GCDHelper.GCDProperty(GCDAttributeId.TOTAL_TEXT_FILTERS_ALLOWED, Integer.class));
        GCDProperties.put("TextFilterTimeout", new GCDHelper.GCDProperty(GCDAttributeId.TEXT_FILTER_TIMEOUT, Integer.class));
        GCDProperties.put("TempDirectoryPath", new GCDHelper.GCDProperty(GCDAttributeId.TEXT_SEARCH_TEMP_DIR_PATH, String.class));
        // This name shares MAX_WORKER_THREADS with MaxWorkerThreads above and
        // MaximumConversionWorkers below. PreprocessingWorkerIdleTimeout on the next line shares
        // WORKER_THREAD_TIMEOUT with the sweep and conversion idle timeouts.
        GCDProperties.put("MaximumPreprocessingWorkers", new GCDHelper.GCDProperty(GCDAttributeId.MAX_WORKER_THREADS, Integer.class));
        GCDProperties.put("PreprocessingWorkerIdleTimeout", new GCDHelper.GCDProperty(GCDAttributeId.WORKER_THREAD_TIMEOUT, Integer.class));
        GCDProperties.put("MaximumPreprocessingQueueSize", new GCDHelper.GCDProperty(GCDAttributeId.PREPROCESSING_QUEUE_MAX_SIZE, Integer.class));

        // AuditDisposition properties
        GCDProperties.put("AuditDispositionWaitInterval", new GCDHelper.GCDProperty(GCDAttributeId.AUDIT_DISPOSITION_WAIT_INTERVAL, Integer.class));
        // Audit disposition pairs a Boolean enable flag with Integer interval and size settings.
        GCDProperties.put("AuditDispositionEnabled", new GCDHelper.GCDProperty(GCDAttributeId.AUDIT_DISPOSITION_ENABLED, Boolean.class));
        GCDProperties.put("AuditDispositionQuerySize", new GCDHelper.GCDProperty(GCDAttributeId.AUDIT_DISPOSITION_QUERY_SIZE, Integer.class));
        GCDProperties.put("AuditDispositionBatchSize", new GCDHelper.GCDProperty(GCDAttributeId.AUDIT_DISPOSITION_BATCH_SIZE, Integer.class));
        // This entry uses the same null id and type pattern as IndexingJobTimeslots, leaving the
        // value to the timeslots branch of convertToProperty.
        GCDProperties.put("AuditDispositionTimeslots", new GCDHelper.GCDProperty(null, null));

        // Sweep properties
        GCDProperties.put("MaxDispatcherThreads", new GCDHelper.GCDProperty(GCDAttributeId.MAX_DISPATCHER_THREADS, Integer.class));
        GCDProperties.put("DispatcherThreadIdleTimeout", new GCDHelper.GCDProperty(GCDAttributeId.DISPATCHER_THREAD_TIMEOUT, Integer.class));
        GCDProperties.put("WorkerThreadIdleTimeout", new GCDHelper.GCDProperty(GCDAttributeId.WORKER_THREAD_TIMEOUT, Integer.class));
        // SweepTimeslots is the third timeslots entry with a null id and type.
        GCDProperties.put("SweepTimeslots", new GCDHelper.GCDProperty(null, null));
        GCDProperties.put("DefaultDispatcherDelay", new GCDHelper.GCDProperty(GCDAttributeId.SWEEP_DEFAULT_DISPATCHER_DELAY, Integer.class));
        GCDProperties.put("PolicyControlledSweepBatchSize", new GCDHelper.GCDProperty(GCDAttributeId.SWEEP_POLICY_CONTROLLED_SWEEP_BATCH_SIZE, Integer.class));
        GCDProperties.put("WaitForWorkersDelay", new GCDHelper.GCDProperty(GCDAttributeId.SWEEP_WAIT_FOR_WORKERS_DELAY, Integer.class));
        GCDProperties.put("WaitForWorkersShortDelay", new GCDHelper.GCDProperty(GCDAttributeId.SWEEP_WAIT_FOR_WORKERS_SHORT_DELAY, Integer.class));
        GCDProperties.put("WaitForQueueActivityDelay", new GCDHelper.GCDProperty(GCDAttributeId.SWEEP_WAIT_FOR_QUEUE_ACTIVITY_DELAY, Integer.class));
        GCDProperties.put("SweepJobLeaseDuration", new GCDHelper.GCDProperty(GCDAttributeId.SWEEP_JOB_LEASE_DURATION, Integer.class));
        GCDProperties.put("QueueSweepLeaseDuration", new GCDHelper.GCDProperty(GCDAttributeId.SWEEP_QUEUE_SWEEP_LEASE_DURATION, Integer.class));
        GCDProperties.put("BackgroundSearchLeaseDuration", new GCDHelper.GCDProperty(GCDAttributeId.SWEEP_BACKGROUND_SEARCH_LEASE_DURATION, Integer.class));
        GCDProperties.put("InterBatchDelay", new GCDHelper.GCDProperty(GCDAttributeId.SWEEP_INTER_BATCH_DELAY, Integer.class));
        
        // Notification properties
        GCDProperties.put("ProcessEngineEnabled", new GCDHelper.GCDProperty(GCDAttributeId.DISPATCHER_ENABLED, Boolean.class));
        // ProcessEngineEnabled, put just above, reads DISPATCHER_ENABLED, the same attribute that
        // DispatcherEnabled reads.
        GCDProperties.put("MaxPrimaryThreads", new GCDHelper.GCDProperty(GCDAttributeId.MAX_PRIMARY_THREADS, Integer.class));
        GCDProperties.put("MaxSecondaryThreads", new GCDHelper.GCDProperty(GCDAttributeId.MAX_SECONDARY_THREADS, Integer.class));
        GCDProperties.put("MaxHeartbeatThreads", new GCDHelper.GCDProperty(GCDAttributeId.MAX_HEARTBEAT_THREADS, Integer.class));
        GCDProperties.put("InternalPortNumber", new GCDHelper.GCDProperty(GCDAttributeId.INTERNAL_PORT_NUMBER, Integer.class));
        
        // SubsystemConfiguration properties on ServerInstance object
        GCDProperties.put("AnalysisExporterEnabled", new GCDHelper.GCDProperty(GCDAttributeId.ANALYSIS_EXPORTER_ENABLED, Boolean.class));
        GCDProperties.put("HistoryExporterEnabled", new GCDHelper.GCDProperty(GCDAttributeId.HISTORY_EXPORTER_ENABLED, Boolean.class));
        GCDProperties.put("EventExporterLeaseWaitInterval", new GCDHelper.GCDProperty(GCDAttributeId.EVENT_EXPORTER_LEASE_WAIT_INTERVAL, Integer.class));
        GCDProperties.put("AnalysisExporterDimensionCacheSize", new GCDHelper.GCDProperty(GCDAttributeId.ANALYSIS_EXPORTER_DIMENSION_CACHE_SIZE, Integer.class));
        GCDProperties.put("AnalysisExporterFactCacheSize", new GCDHelper.GCDProperty(GCDAttributeId.ANALYSIS_EXPORTER_FACT_CACHE_SIZE, Integer.class));
        GCDProperties.put("MaxEventCollectorThreads", new GCDHelper.GCDProperty(GCDAttributeId.MAX_EVENT_COLLECTOR_THREADS, Integer.class));
        GCDProperties.put("MaxEventExporterThreads", new GCDHelper.GCDProperty(GCDAttributeId.MAX_EVENT_EXPORTER_THREADS, Integer.class));
        GCDProperties.put("HistoryExporterUpdateCacheSize", new GCDHelper.GCDProperty(GCDAttributeId.HISTORY_EXPORTER_UPDATE_CACHE_SIZE, Integer.class));
        GCDProperties.put("EventExporterAccountingInterval", new GCDHelper.GCDProperty(GCDAttributeId.EVENT_EXPORTER_ACCOUNTING_INTERVAL, Integer.class));
        GCDProperties.put("EventExporterSleepDuration", new GCDHelper.GCDProperty(GCDAttributeId.EVENT_EXPORTER_SLEEP_DURATION, Integer.class));
        
        // Email Services properties
        GCDProperties.put("EmailServicesEnabled", new GCDHelper.GCDProperty(GCDAttributeId.EMAIL_SERVICES_ENABLED, Boolean.class));
        GCDProperties.put("SMTPHostName", new GCDHelper.GCDProperty(GCDAttributeId.SMTP_HOST_NAME, String.class));
        GCDProperties.put("SMTPPort", new GCDHelper.GCDProperty(GCDAttributeId.SMTP_PORT, Integer.class));
        GCDProperties.put("DefaultFromName", new GCDHelper.GCDProperty(GCDAttributeId.DEFAULT_FROM_NAME, String.class));
        GCDProperties.put("DefaultReplyToName", new GCDHelper.GCDProperty(GCDAttributeId.DEFAULT_REPLY_TO_NAME, String.class));
        GCDProperties.put("SMTPServerLoginID", new GCDHelper.GCDProperty(GCDAttributeId.SMTP_SERVER_LOGIN_ID, String.class));
        // The password is the only byte[]-typed entry, while the login id beside it is a String.
        GCDProperties.put("SMTPServerLoginPassword", new GCDHelper.GCDProperty(GCDAttributeId.SMTP_SERVER_LOGIN_PASSWORD, byte[].class));
        GCDProperties.put("IsSSLEnabled", new GCDHelper.GCDProperty(GCDAttributeId.IS_SSL_ENABLED, Boolean.class));
        GCDProperties.put("ValidateCertificateHost", new GCDHelper.GCDProperty(GCDAttributeId.VALIDATE_CERTIFICATE_HOST, Boolean.class));
        GCDProperties.put("ValidateServerCertificate", new GCDHelper.GCDProperty(GCDAttributeId.VALIDATE_SERVER_CERTIFICATE, Boolean.class));
        
        // Content Conversion properties
        GCDProperties.put("MaximumConversionWorkers", new GCDHelper.GCDProperty(GCDAttributeId.MAX_WORKER_THREADS, Integer.class));
        // ConversionWorkerIdleTimeout shares WORKER_THREAD_TIMEOUT with WorkerThreadIdleTimeout
        // and PreprocessingWorkerIdleTimeout. MaximumConversionWorkers, just above, shares
        // MAX_WORKER_THREADS.
        GCDProperties.put("ConversionWorkerIdleTimeout", new GCDHelper.GCDProperty(GCDAttributeId.WORKER_THREAD_TIMEOUT, Integer.class));
        GCDProperties.put("MaximumConversionQueueSize", new GCDHelper.GCDProperty(GCDAttributeId.CONVERSION_QUEUE_MAX_SIZE, Integer.class));
  }
    
    
    /**
     * Constructor for Retriever class.
     */
    public SubsystemConfigurationRetriever()
    {
        // The class adds no instance fields, and GCDProperties is static, so construction sets up
        // nothing beyond the base class.
        super();
    }
    
    /**
     * Returns the static table itself rather than a copy, so every retriever instance works from
     * the same entries.
     */
    public Map getGCDPropertyMap()
    {
        return GCDProperties;
    }
    
    public GCDObjectType getObjectType()
    {
        // This type is fixed no matter which parent or concrete configuration type is being read.
        // For timeslots, convertToProperty reads the concrete type from the GCD object.
        return GCDObjectType.SUBSYSTEM_CONFIGURATIONS;
    }

    /**
     * A static helper that uses no instance state. It passes the class name to
     * GCDObjectType.lookupByClassName and returns whatever that call yields.
     */
    public static GCDObjectType getObjectType( String className )
    {
        return GCDObjectType.lookupByClassName( className );
    }
    
    /**
     * parentName must be non-null, because equals is called on it. The match is exact and
     * case-sensitive, so "site" is rejected while "Site" passes. objType is only reported in the
     * exception and is not checked itself.
     */
    protected void validateParentObject( final Id objType, final String parentName )
    {
        if ( ! ( parentName.equals( "Domain" ) || parentName.equals( "Site" )
            || parentName.equals( "VirtualServer" ) || parentName.equals( "ServerInstance" ) ) )                
        {
            // Any other parent name ends here. For example, a parent named Folder yields
            // E_INVALID_OBJECT_TYPE with objType attached.
            throw new EngineRuntimeException( ExceptionCode.E_INVALID_OBJECT_TYPE, objType );
        }
    }
    
    protected EngineCollection getDependentList( final ObjectStoreCache osc, final int recLevel, 
                                                 final GCDObject parentObj, PropertyFilter filter )
    {
        // Calls the wider base overload, fixing SubsystemConfiguration as the element class and
        // "SubsystemConfigurations" as the collection name. The cache, recursion level, parent and
        // filter pass through unchanged.
        return super.getDependentList( osc, recLevel, parentObj, filter, SubsystemConfiguration.class, "SubsystemConfigurations" );
    }
    
    /**
     * Converts a selected property into a Property. Timeslots properties that apply to
     *   the object's actual type are retrieved as dependent collections; all other
     *   properties are handled by the base class.
     * 
     * @param recLevel input number of recursions call has been processed
     * @param parent input ObjectReferenceBase
     * @param selProp input SelectedProperty with symbolic Property name and filter
     * @param prop input Object (gcdobj or element of similar collection being searched)
     * @param gcdobj input GCDObject
     * @param filter input PropertyFilter
     * @return Property to be added to property list being constructed
     */
    protected PropertyImpl convertToProperty(int recLevel, ObjectReferenceBase parent, 
                                             SelectedProperty selProp, Object prop, GCDObject gcdobj, PropertyFilter filter )                                                    
    {
        // The symbolic name drives both tests below. For example, a filter that selects
        // SweepTimeslots yields that string here.
        String propName = selProp.propertyInfo.getSymbolicPropertyName();
        // The first test uses the name alone. A name it rejects skips the type lookup and goes
        // straight to the inherited conversion at the end.
        if( TimeslotRetriever.isTimeslotsProperty( propName ) )
        {
          // This class serves several object types, so the timeslots property is
          // checked against the actual object type of the GCD object.
          Id objType = gcdobj.getIdValue( GCDAttributeId.OBJECT_TYPE, 0 );
          // Turns the type id read from the object into a type name, so the second test can match
          // the name against this object's own type.
          String identityName = GCDSchema.getObjectTypeName( objType );
          // The second test needs both the name and the type name. A timeslots name that does not
          // apply to this object's type fails here and falls through to super.convertToProperty
          // like any other property. Example: with propName SweepTimeslots, if the first test
          // passes and this one fails for the object's type name, control reaches the final
          // return.
          if( TimeslotRetriever.isTimeslotsProperty( propName, identityName ) )
          {
            // Chooses between loading the collection now and recording the property as
            // unevaluated, based on the selected property and the filter.
            if( evaluateDependent( recursionLevel, selProp, filter ))
            {
              // A new TimeslotRetriever is made on each call. It gets the object store cache, the
              // GCD object and the filter through getDependentList and keeps no link to this
              // instance.
              TimeslotRetriever ret = new TimeslotRetriever();
              // The child collection's recursion depth comes from getDependentRecursionLevel,
              // using this selected property's filter element. Nested timeslot fetches therefore
              // follow the depth the filter sets for this property.
              EngineCollection eoc = ret.getDependentList( getObjStoreCache(), 
                                      getDependentRecursionLevel( recursionLevel, filter, selProp.filterElement ), 
                                      gcdobj, filter );
              // Stores the collection on the selected property. The return below reads it back
              // through getValue.
              selProp.setValue( eoc );
            }
            else
            {
              // Marks the property unevaluated instead of fetching it. The return below still
              // builds a Property from whatever value that leaves on selProp.
              setUnevaluatedObject( selProp );
            }
            // Set in both branches before returning, so the property is flagged as processed
            // whether it was fetched or left unevaluated.
            selProp.setColumnStatus( SelectedProperty.PROCESSED_PROPERTY );
            // This early return means the inherited conversion never sees a timeslots property
            // that matched this object's type.
            return createPropertyWithValue( selProp.propertyInfo, selProp.getSettability(), selProp.getValue() );
          }
        }
        // Every other case, including timeslots names that do not apply to this object's type,
        // goes to the inherited conversion with the original arguments.
        return super.convertToProperty( recLevel, parent, selProp, prop, gcdobj, filter );        
    }
}
