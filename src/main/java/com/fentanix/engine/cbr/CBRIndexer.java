/*
 * Runs full-text index jobs for one object store as a scheduled background task. Each call to
 * unitOfWork claims the oldest qualifying IndexJob row under a database lock, taking an
 * in-progress or resumable job before a pending one. It stamps the row with this server's identity
 * and hands the job to processJob. processJob builds the job's work once in initOK and stores it
 * as a binary blob, then drives the items through processItemsToIndex until they finish or
 * canRunJobNow, through mustExit, reports a pause, abort, takeover, shutdown, throttle or schedule
 * stop. mustExit also works as a heartbeat that writes progress back to the row, so a restart
 * resumes from the blob. When no requests remain, old Verity collections and text search indexes
 * are removed from metadata and then from their engines, and the job is marked terminated.
 */
package com.fentanix.engine.cbr;

import com.fentanix.api.admin.CmIndexJobResyncItem;
import com.fentanix.api.admin.CmTextSearchIndex;
import com.fentanix.api.admin.CmTextSearchIndexArea;
import com.fentanix.api.admin.IndexArea;
import com.fentanix.api.admin.IndexJob;
import com.fentanix.api.admin.IndexJobClassItem;
import com.fentanix.api.admin.IndexJobCollectionItem;
import com.fentanix.api.admin.IndexJobItem;
import com.fentanix.api.admin.IndexJobSingleItem;
import com.fentanix.api.admin.VerityCollection;
import com.fentanix.api.admin.VerityIndexArea;
import com.fentanix.api.collection.CmTextSearchIndexList;
import com.fentanix.api.collection.IndependentObjectSet;
import com.fentanix.api.collection.IndexJobItemList;
import com.fentanix.api.collection.VerityCollectionList;
import com.fentanix.api.constants.CBRSearchType;
import com.fentanix.api.constants.DatabaseType;
import com.fentanix.api.constants.FilteredPropertyType;
import com.fentanix.api.constants.IndexJobStatus;
import com.fentanix.api.constants.IndexingStatus;
import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.constants.ResourceStatus;
import com.fentanix.api.constants.TextSearchServerMode;
import com.fentanix.api.core.Connection;
import com.fentanix.api.core.ObjectReference;
import com.fentanix.api.core.RepositoryObject;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.core.CmTextSearchIndexImpl;
import com.fentanix.apiimpl.core.RepositoryIdentity;
import com.fentanix.apiimpl.exception.Exceptions;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.apiimpl.smm.PerformanceTimer;
import com.fentanix.apiimpl.util.BinaryInputStream;
import com.fentanix.apiimpl.util.BinaryOutputStream;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.cbr.indexjob.IndexJobBaseClassInfo;
import com.fentanix.engine.cbr.indexjob.IndexJobClassToReindex;
import com.fentanix.engine.cbr.indexjob.IndexJobIndexToReindex;
import com.fentanix.engine.cbr.indexjob.IndexJobIndexToResync;
import com.fentanix.engine.cbr.indexjob.IndexJobSingleItemToIndex;
import com.fentanix.engine.cbr.spi.CSEIndexAreaCache;
import com.fentanix.engine.cbr.spi.CSEManager;
import com.fentanix.engine.cbr.spi.IndexPairsCache;
import com.fentanix.engine.cbr.spi.TextSearchServerCache;
import com.fentanix.engine.cbr.spi.TextSearchServerData;
import com.fentanix.engine.cbr.spi.TextSearchServerSelector;
import com.fentanix.engine.cbrspi.CSEAdmin;
import com.fentanix.engine.cbrspi.CSECollection;
import com.fentanix.engine.cbrspi.CSEConnection;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.dbpersist.DBStatementSelect;
import com.fentanix.engine.dbpersist.DatabaseModel;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.metadatacache.CacheUpdateDispatcher;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.metadatacache.PropertyInfo;
import com.fentanix.engine.persist.PersisterBase;
import com.fentanix.engine.retrieve.AdHocClassRetriever;
import com.fentanix.engine.retrieve.IndependentClassRetriever;
import com.fentanix.engine.tasks.BackgroundTask;
import com.fentanix.engine.tasks.ScheduledObjectStoreTask;
import com.fentanix.engine.tasks.TaskManager;
import com.fentanix.engine.tasks.TimeslotsInfo;
import com.fentanix.engine.util.Logger;
import com.fentanix.pch.AveragingMeter;
import com.fentanix.pch.Container;
import com.verity.api.administration.AdminServiceConfiguration;
import com.verity.api.administration.CollectionConfiguration;
import com.verity.api.administration.ServerServiceConfiguration;
import com.verity.api.administration.VAdministration;
import com.verity.api.administration.support.ServerIndex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * notifyDispatcher looks the task up per object store, and each instance handles one job at a
 * time. The instance fields below describe that job and are reset in the finally block of
 * unitOfWork, so they do not carry over between runs. The schedule cache fields declared near
 * isScheduleOk are the exception.
 */
public class CBRIndexer extends ScheduledObjectStoreTask {

    /**
     * Creates CollectionEntry object for both Verity and TextSearch Indexes.
     */
    private static class Entry {

        /**
         * Decides how deleteOldCollections removes the entry from the engine: VERITY goes through
         * deletedVerityCollection, and any other type through deleteTextSearchIndex.
         * mCollectionName is the engine-side name in both paths and in the failure report.
         */
        public CBRSearchType mCBRType;
        public String mCollectionName;
        // Index config and physical path of a CM TextSearchIndex
        public String mConfigPath;
        /**
         * Used when deletion fails, to print the directory an administrator would remove. For text
         * search entries it equals mConfigPath, since both come from the index area root
         * directory.
         */
        public String mPhysicalPath;
        /**
         * Set only for text search entries, and used only in the trace written before the delete
         * attempt on the primary server.
         */
        public Id mCollectionId;
        /**
         * Server the cache reports as holding the index. It may be null, in which case
         * deleteTextSearchIndex skips the primary attempt and goes straight to the other servers
         * of the area.
         */
        public TextSearchServerData mIndexServer;

        /**
         * Creates an entry for the given engine type and collection name.
         */
        private Entry(CBRSearchType cbrType, String collName) {
            mCBRType = cbrType;
            mCollectionName = collName;
        }

        /**
         * Collection entry for all Verity Indexes.
         */
        public static Entry createInstanceForVerity(String verityCollectionName) {
            return (new Entry(CBRSearchType.VERITY, verityCollectionName));
        }

        /**
         * Collection entry for all Cascade Indexes.
         */
        public static Entry createInstanceForCascade(
                Id objectStoreId, CmTextSearchIndexArea ia, CmTextSearchIndex index) {
            // The entry takes the index name, and both paths take the area root directory, so each
            // server looks up the collection with the same directory for configuration and data.
            Entry entry = new Entry(CBRSearchType.TEXT_SEARCH, index.get_IndexName());
            entry.mConfigPath = ia.get_RootDirectoryPath();
            entry.mPhysicalPath = ia.get_RootDirectoryPath();
            entry.mCollectionId = index.get_Id();
            // Looked up by index id and object store, with no check here; a null result is handled
            // later by deleteTextSearchIndex.
            entry.mIndexServer = CSEIndexAreaCache.getCacheIndexServer(
                    index.get_Id(), objectStoreId);
            return (entry);
        }

    }

    /**
     * Engine kind attached to each index job item. NONE is the starting value in initOK. It is
     * also kept for legacy collections whose engine cannot be told from the stored data in
     * deserializeIndexJobBlob.
     */
    public enum CBREngineType {
        /**
         * Enum Constant indicating that a CBR Engine is not determined (yet).
         */
        NONE,
        /**
         * Enum Constant representing Verity.
         */
        VERITY,
        /**
         * Enum Constant representing Cascade.
         */
        CASCADE
    }

    // time to wait after an index job failure before retrying
    protected static final int maxIndexJobFailureWaitTimeInMs = 
        ConfigValueLookup.getValueAsInt("com.fentanix.cbr.maxIndexJobFailureWaitTimeInMs", 180000);
    
    /**
     * Written right after the stream version by serializeIndexJobBlob. The current-format reader
     * only traces the value it reads back, while the legacy reader rejects values above 2.
     */
    public static final int INDEX_JOB_VERSION = 3;

    private static Logger logger = Logger.getLogger(CBRIndexer.class, SubSystem.CBR);

    private Id objectStoreId;
    private String objectStoreName;
    private PropertyFilter pfWithDependents = null;
    private boolean shouldExit = false;
    /**
     * Id of the job claimed by unitOfWork, and null while no job is claimed. Every update in this
     * class is keyed on it. recordPchJobDuration and the pch recorders call toString on it, so
     * they rely on a claimed job.
     */
    private Id indexJobId = null;
    /**
     * Job object loaded by initOK. logErrMsg reads its descriptive text and getIndexJobItemList
     * reads its items, and both accept null.
     */
    private IndexJob indexJob = null;
    /**
     * Requests submitted in earlier runs, loaded from SubmittedCount on resume. mustExit stores
     * submittedCount plus submittedCountThisIteration as submitted_count, so the column keeps
     * growing across restarts.
     */
    private int submittedCount = 0;
    /**
     * Resync stage-two count restored from the blob; serializeIndexJobBlob writes it back with
     * this run's submissions added.
     */
    private int submittedCountResyncStage2 = 0;
    /**
     * Requests generated during the current processJob call, raised by addAndLogCountSubmitted. It
     * feeds throttling, the count stored by the heartbeat, and the test in processJob that keeps a
     * job waiting when this run has just submitted work.
     */
    private int submittedCountThisIteration = 0;
    /**
     * Non-null once submission has finished. mustExit then also writes it to time_all_submitted.
     * While it is set, processJob skips submission and shouldThrottleJob never throttles.
     */
    private Date timeAllSubmitted = null;
    /**
     * Host name plus server instance name. mustExit compares it with the active_server column to
     * find out whether another server has taken over the job.
     */
    private String activeServer = null;
    /**
     * Outstanding requests of the job, from countIndexJobRequests. -1 means the count failed, and
     * shouldThrottleJob treats it as zero; a job just started from pending is set to 0.
     */
    private long indexJobRequestsCount = -1;
    /**
     * Time of the last database check or progress log. canRunJobNow calls mustExit once this is
     * older than maxChkWaitTime, and addAndLogCountSubmitted moves it forward.
     */
    private long lastCheckTime = 0;
    /**
     * Upper bound on outstanding plus newly submitted requests, taken from the job's
     * MaxRequestQueueSize or its class default. -1 turns throttling off.
     */
    private int maxQueueSize = 0;
    private boolean isMigrationJob = false;
    private Date indexJobDateCreated = null;
    /**
     * Set by saveIndexAreaChanges when it saved at least one index area. unitOfWork then waits 1.5
     * cache update intervals before the next run.
     */
    private boolean indexAreaModified = false;

    // These fields are initialized in initOK, and subsequently maintained in mustExit,
    // and persisted in serializeIndexJobBlob
    private Id priorObjectId = null;
    /**
     * The allocated work: class items, reindex or resync index items, or one single-item entry.
     * Null means there is nothing to process, and getIndexesToDelete, processItemsToIndex and
     * setIndexStatusForResync all do nothing in that case.
     */
    private ArrayList<IndexJobBaseClassInfo> indexJobItems = null;

    /**
     * Milliseconds between database checks in canRunJobNow and between progress logs. unitOfWork
     * also derives the takeover window from it: with the default, 30000 * 30 / 1000 gives 900
     * seconds, after which another server may claim a job whose heartbeat has stopped.
     */
    private int maxChkWaitTime =
        ConfigValueLookup.getValueAsInt("CBRMaxChkWaitTime", 30000);
    /**
     * Retry limit read by checkIfRetry: -1 retries without limit, 0 never retries, and a positive
     * value allows that many retries.
     */
    private int maxRetries =
        ConfigValueLookup.getValueAsInt("CBRMaxRetries", -1);
    // by default check for work every 2 minutes unless notifyDispatcher is called to
    // tell us to recheck before then, or, of course, we finish a job and
    // have time to check immediately
    private static final int INACTIVE_WAIT =
        ConfigValueLookup.getValueAsInt("CBRInactiveWait", 120000);

    /**
     * The partitioning property names are captured once per job in initOK and read through the
     * public getters.
     */
    private String verityPartitioningPropName = null;
    private String tsDatePartitioningPropName = null;
    private String tsStringPartitioningPropName = null;
    /**
     * Read from the object store configuration in initOK. When true, indexPairsTableExists is set
     * to true without asking the database.
     */
    private boolean isDualIndexing = false;
    /**
     * When true, addIndexToReindex also queues the dual counterparts found in IndexPairsCache, for
     * non-migration jobs only.
     */
    private boolean indexPairsTableExists = false;

    /**
     * Legacy per-class work record. It is built only by deserializeIndexJobBlob from blobs of
     * stream versions below 15 and then turned into IndexJobClassToReindex items;
     * serializeIndexJobBlob does not write it.
     */
    private static class ClassToIndex implements Serializable {
        /**
         * serial version
         */
        private static final long serialVersionUID = 2113173612692091459L;
        /**
         * The base class id to reindex
         */
        public Id baseClassId;
        /**
         * The class id's we must reindex. If hasAllSubClasses is true,
         * the classId will equal the baseClassId.
         */
        public Id classId;
        /**
         * The indicator of whether we must reindex the entire subclass tree
         */
        public boolean hasAllSubClasses;
        public boolean atLeastOneClassEnabled;
        /**
         * subclass ids
         */
        public HashSet<Id> subClassIds;
        /**
         * The collections to remove from the base class
         */
        public HashSet<Id> collectionsToRemove;
    }

    /**
     * Wrapper read from stream versions 2 to 14, where each index to reindex was stored as a
     * serialized object. The custom readObject fills itr, so the reader can rebuild items through
     * addIndexToReindex.
     */
    private static class IndexToReindex implements Serializable {
        /**
         * serial ver
         */
        private static final long serialVersionUID = -1729883497704387526L;
        /**
         * The index job item for this index (transient because we are doing
         * custom serialization for it)
         */
        transient IndexJobIndexToReindex itr = null;

        /**
         * Custom Serialization read to handle transient fields
         */
        private void readObject(java.io.ObjectInputStream s) throws java.io.IOException,
            ClassNotFoundException {
            // Replaces default field reading, so the stream only needs to hold what
            // IndexJobIndexToReindex.read consumes.
            this.itr = IndexJobIndexToReindex.read(s);
        }
    }

    /**
     * Per-thread flag that starts false on every thread, so a value set on one thread is not seen
     * on another. The reset method restores the starting value.
     */
    private static ThreadLocal<Boolean> createCollectionFlag = new ThreadLocal<Boolean>() {
        protected synchronized Boolean initialValue() {
            return new Boolean(false);
        }
    };

    public static boolean getCreateCollectionFlag() {
        return (createCollectionFlag.get().booleanValue());
    }

    public static void setCreateCollectionFlag(boolean newFlag) {
        createCollectionFlag.set(new Boolean(newFlag));
    }

    public static void resetCreateCollectionFlag() {
        createCollectionFlag.set(new Boolean(false));
    }

    public CBRIndexer() {
        // Filter with dependents turned on. It is reused for every index area fetch, so the nested
        // collection and text search index lists come back with the area.
        pfWithDependents = new PropertyFilter();
        pfWithDependents.setLevelDependents(true);
        if (logger.isSummaryTraceEnabled()) {
            logger.traceSummary("CBRMaxRetries is: " + maxRetries);
        }
    }

    // Can be called to alert the dispatcher that a queueItem has been added
    public static void notifyDispatcher(Id objectStoreId) {
        // Looks up the indexer registered for the store. If none is registered the call does
        // nothing; otherwise the task manager runs it at once instead of after its current wait.
        CBRIndexer indexer = (CBRIndexer)
            TaskManager.getObjectStoreTask(objectStoreId, CBRIndexer.class);
        if (null != indexer) {
            TaskManager.runTaskNow(indexer);
        }
    }

    /**
     * This method is the main interface into CBR Indexer. It is executed on a scheduled basis, on
     * an ObjectStore-by-ObjectStore basis. The method looks for index jobs that are in progress,
     * or paused with a pending pause or abort request, and processes them. If none is found,
     * a pending job is started instead.
     */
    public long unitOfWork(Id osId,
        GCDObject auditServerConfig) {
        // The return value is the delay before the next call. It is 0 to run again at once after
        // progress, and INACTIVE_WAIT when idle, waiting or throttled. It is four times that
        // outside the schedule, a cache-based wait after index areas changed, and 60000 after an
        // unexpected failure.
        objectStoreId = osId;
        GCDObject gcdObjectStore = GCDHelper.getObject(osId);
        objectStoreName = gcdObjectStore.getStringValue(GCDAttributeId.SYMBOLIC_NAME, 0);
        if (logger.isModerateTraceEnabled()) {
            logger.traceModerate("CBRIndexer.unitOfWork: processing index jobs in object store: " + objectStoreName);
        }
        DBStatementSelect selStmt = null;
        DBStatement stmt = null;

        // This identity is written to active_server when a job is claimed and checked by mustExit.
        // It is computed before the try block, so a host lookup failure propagates to the caller.
        activeServer = (getLocalHost() + "." + GCDHelper.getServerInstanceName());
        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail("CBRIndexer.unitOfWork: " +
                "activeServer:" + activeServer + " ObjectStore: '" + objectStoreName + "'");
        }
        // Example: a 130-character identity is cut to 120 characters and gets the current
        // milliseconds modulo 1000000 appended, giving at most 126. The suffix differs on every
        // run, so after a restart this server no longer matches its own earlier active_server and
        // has to wait out the takeover window.
        if (activeServer.length() > 120) {
            activeServer = activeServer.substring(0, 120) + System.currentTimeMillis() % 1000000;
            logger.warn("Application server instance name + local host name longer than 120 chars, " +
                "in progress CBR index jobs won't restart immediately after reboot. " +
                "ObjectStore: '" + objectStoreName + "'");
        }
        // disable security checks, property access checks and auditing while processing jobs
        CallState.getCallContext().setSecurityCheckingDisabled(true);
        CallState.getCallContext().getExecutionValues().setPropertyAccessCheckDisabled(true);
        CallState.getCallContext().getExecutionValues().setBypassAuditing(true);
        Date timeLastProcessed = null;
        try {
            timeLastProcessed = null;
            long t = System.currentTimeMillis();
            // Outside the scheduled timeslots nothing is claimed. With the default INACTIVE_WAIT
            // of 120000 ms, the next check comes 480000 ms later.
            if (!isScheduleOk(t)) {
                if (logger.isDetailTraceEnabled()) {
                    logger.traceDetail("CBRIndexer.unitOfWork: IndexJobs are not scheduled to execute at this time. Will check again in " +
                        ((INACTIVE_WAIT*4)/1000) + " seconds.");
                }
                return (INACTIVE_WAIT*4);
            }
            // check for in progress jobs that are not currently being processed
            if (logger.isDetailTraceEnabled()) {
                logger.traceDetail("CBRIndexer.unitOfWork: Start processing IN_PROGRESS job");
            }
            // First short transaction: find and claim a job already in progress, or a paused job
            // with a resume or abort pending, before pending jobs are considered.
            DBContext dbcon = beginLocalTransaction(objectStoreId);
            selStmt = new DBStatementSelect(dbcon);
            // Only one row is taken, ordered by create_date, so the oldest qualifying job comes
            // first.
            selStmt.setTopN(1);
            // Select one index job from the list of index jobs that qualify.
            // A qualified index job will meet the following conditions:
            // 1) the job status equals 'in progress', or the job status equals 'paused'
            // and either or both the job pause requested or job abort requested
            // flag has been turned on, AND
            // 2) the job was last processed longer ago than the wait time before
            // another server can take it over, or this server is the active server
            selStmt.addToSelectList("object_id, time_last_processed, time_all_submitted");
            selStmt.setFromClause(selStmt.getQualifiedDBObjectName("IndexJob"));
            // From the bindings below, a row qualifies with status 1, or with status 5 and either
            // the pause flag at 0 or the abort flag at 1. It must also have a heartbeat older than
            // the takeover window, or an active_server equal to this server. With the default
            // maxChkWaitTime of 30000, that window is 900 seconds.
            selStmt.appendWhere("(job_status = ? or (job_status = ? and (job_pause_requested = ? or job_abort_requested = ?)))"
                + " and (time_last_processed < " + dbcon.getCurrentUTCDateFunction()
                + " - " + dbcon.getTimeSpan(maxChkWaitTime * 30/ 1000)
                + " or active_server = ?"
                + ")");
            // Bindings follow the placeholder order: 1 and 5 for the two statuses, 0 for
            // job_pause_requested, 1 for job_abort_requested, then this server's identity.
            selStmt.addWhereInBinding(1);
            selStmt.addWhereInBinding(5);
            selStmt.addWhereInBinding(0);
            selStmt.addWhereInBinding(1);
            selStmt.addWhereInBinding(activeServer);
            selStmt.appendOrderBy("create_date");
            DBResult res = selStmt.execute();
            indexJobId = null;
            if (res.nextRow()) {
                // save the index job id and the last processed time to restart the job
                indexJobId = res.getId(0);
                timeLastProcessed = res.getDate(1);
                timeAllSubmitted = res.getDate(2);
                if (logger.isDetailTraceEnabled()) {
                    logger.traceDetail("CBRIndexer.unitOfWork: Found IN_PROGRESS index job. JobId="+indexJobId);
                }
            }
            selStmt.close();
            selStmt = null;
            res = null;
            // The second step re-reads the candidate by id with the same predicate under an update
            // lock. If another server claimed or changed the row between the two queries, it no
            // longer qualifies and nothing comes back. indexJobId then becomes null and the job is
            // not claimed.
            if (null != indexJobId) {
                // Lock the job record if it corresponds to the job which was selected above
                selStmt = new DBStatementSelect(dbcon);
                selStmt.addToSelectList("object_id, job_status");
                selStmt.setFromClause(selStmt.getQualifiedDBObjectName("IndexJob"));
                selStmt.appendWhere("object_id = ?"
                    + " and (job_status = ? or (job_status = ? and (job_pause_requested = ? or job_abort_requested = ?)))"
                    + " and (time_last_processed < " + dbcon.getCurrentUTCDateFunction()
                    + " - " + dbcon.getTimeSpan(maxChkWaitTime * 30/ 1000)
                    + " or active_server = ?"
                    + ")");
                selStmt.addWhereInBinding(indexJobId);
                selStmt.addWhereInBinding(1);
                selStmt.addWhereInBinding(5);
                selStmt.addWhereInBinding(0);
                selStmt.addWhereInBinding(1);
                selStmt.addWhereInBinding(activeServer);
                selStmt.setUseUpdateLock(true);
                res = selStmt.execute();
                indexJobId = null;
                int jobStatus = -1;
                if (res.nextRow()) {
                    indexJobId = res.getId(0);
                    jobStatus = res.getInt(1);
                    if (logger.isDetailTraceEnabled()) {
                        logger.traceDetail("CBRIndexer.unitOfWork: Found IN_PROGRESS index job with lock. JobId="+indexJobId + "; TimeLastProcessed="+timeLastProcessed);
                    }
                }
                selStmt.close();
                selStmt = null;
                res = null;
                // if we were able to lock the job record, then update the
                // activeServer and the timeLastProcessed fields
                if (null != indexJobId) {
                    stmt = new DBStatement(dbcon);

                    StringBuilder buf = new StringBuilder("update ");
                    buf.append(stmt.getQualifiedDBObjectName("IndexJob"));
                    buf.append(" set");
                    // A paused job (status 5) keeps its status here; mustExit acts on its pause or
                    // abort request later. Every other qualifying job is set to 1. The binding
                    // below follows the same condition, so the placeholders line up.
                    if (jobStatus != 5) {
                        buf.append(" job_status = ?,");
                    }
                    buf.append(" active_server = ?, time_last_processed = ");
                    buf.append(dbcon.getCurrentUTCDateFunction());
                    buf.append(" where object_id = ?");
                    stmt.addSQL(buf.toString());

                    if (jobStatus != 5) {
                        stmt.addInBinding(Integer.valueOf(1));
                    }
                    stmt.addInBinding(activeServer);
                    stmt.addInBinding(indexJobId);
                    stmt.executeCount();
                    stmt.close();
                    stmt = null;
                    // get the last processed time
                    stmt = new DBStatement(dbcon);
                    stmt.addSQL("select time_last_processed from " +
                        stmt.getQualifiedDBObjectName("IndexJob") + " where object_id = ?");
                    stmt.addInBinding(indexJobId);
                    res = stmt.execute();
                    if (res.nextRow())
                        timeLastProcessed = res.getDate(0);
                    stmt.close();
                    stmt = null;
                    res = null;
                }
            }
            // The commit releases the row lock. From here on, ownership rests on active_server and
            // time_last_processed.
            commitLocalTransaction();
            dbcon = null;
            // if an in progress job was found, then start processing it
            if (null != indexJobId) {
                if (logger.isModerateTraceEnabled()) {
                    logger.traceModerate("CBRIndexer.unitOfWork: Located an IN_PROGRESS job and processing it. JobId="+indexJobId);
                }
                // A resumed job may already have requests outstanding. This count decides
                // throttling and whether the job is still waiting for its requests.
                indexJobRequestsCount = countIndexJobRequests();
                processJob(timeLastProcessed);
                if (indexAreaModified) {
                    // Waits one and a half cache update intervals, so servers that read cached
                    // index areas see the changes saved by this run.
                    double waitTime = CacheUpdateDispatcher.cacheUpdateIntervalSecs*1.5;
                    if (logger.isDetailTraceEnabled()) {
                        logger.traceDetail("CBRIndexer.unitOfWork: Waiting for index area cache timeout: " + (int) waitTime);
                    }
                    return ((int) waitTime);

                }
                // Still throttled after processing, so back off for INACTIVE_WAIT instead of
                // running again at once.
                if (shouldThrottleJob()) {
                    return (INACTIVE_WAIT);
                }

                // Submission finished in an earlier run, requests remain (or the count is -1) and
                // this run submitted nothing. The job is only waiting for its requests, so back
                // off.
                if (null != timeAllSubmitted && indexJobRequestsCount != 0
                    && submittedCountThisIteration == 0) {
                    return (INACTIVE_WAIT);
                }
            }

            if (shouldStop()) {
                // Server is going down, stop processing.
                return(INACTIVE_WAIT);
            }
            // an IN_PROGRESS job was processed, check again right away
            if (null != indexJobId) {
                // The claimed in-progress job made progress, so return 0 to run again at once.
                // Pending jobs are looked at only when no in-progress job qualified.
                return 0;
            }
            // complete the scenario where no IN_PROGRESS job could be found to process
            if (logger.isModerateTraceEnabled()) {
                logger.traceModerate("CBRIndexer.unitOfWork: Didn't find any IN_PROGRESS job to process.");
            }
            timeLastProcessed = null;
            // ensure that the time all submitted is cleared for later
            timeAllSubmitted = null;
            if (logger.isDetailTraceEnabled()) {
                logger.traceDetail("CBRIndexer.unitOfWork: Start processing PENDING job");
            }
            // Second transaction: the same two-step select and locked update, applied to the
            // oldest job with status 0.
            dbcon = beginLocalTransaction(objectStoreId);
            selStmt = new DBStatementSelect(dbcon);
            selStmt.setTopN(1);
            selStmt.addToSelectList("object_id");
            selStmt.setFromClause(selStmt.getQualifiedDBObjectName("IndexJob"));
            // IndexJob.JobStatus = IndexJobStatus.PENDING
            selStmt.appendWhere("job_status = ?");
            selStmt.addWhereInBinding(0);
            // order by create date
            selStmt.appendOrderBy("create_date");
            res = selStmt.execute();
            indexJobId = null;
            if (res.nextRow()) {
                // save the index job id
                indexJobId = res.getId(0);
                if (logger.isDetailTraceEnabled()) {
                    logger.traceDetail("CBRIndexer.unitOfWork: Found PENDING index job. JobId="+indexJobId);
                }
            }
            selStmt.close();
            selStmt = null;
            res = null;
            if(null != indexJobId) {
                // Lock the job record if it corresponds to the one selected above
                selStmt = new DBStatementSelect(dbcon);
                selStmt.addToSelectList("object_id");
                selStmt.setFromClause(selStmt.getQualifiedDBObjectName("IndexJob"));
                // IndexJob.JobStatus = IndexJobStatus.PENDING
                selStmt.appendWhere("object_id = ? and job_status = ?");
                selStmt.addWhereInBinding(indexJobId);
                selStmt.addWhereInBinding(0);
                // The locked re-check requires status 0, so a job another server has claimed since
                // the first query is skipped.
                selStmt.setUseUpdateLock(true);
                res = selStmt.execute();
                indexJobId = null;
                if (res.nextRow()) {
                    indexJobId = res.getId(0);
                    if (logger.isDetailTraceEnabled()) {
                        logger.traceDetail("CBRIndexer.unitOfWork: Found PENDING index job with lock. JobId=" + indexJobId);
                    }
                }
                selStmt.close();
                selStmt = null;
                res = null;
                // if we were able to lock the job record, then update the
                // activeServer and the timeLastProcessed fields, and set the
                // index job status to in progress
                if (null!= indexJobId) {
                    stmt = new DBStatement(dbcon);
                    stmt.addSQL("update " +
                        stmt.getQualifiedDBObjectName("IndexJob") +
                        " set job_status = ?, active_server = ?, " +
                        "time_last_processed = " +
                        dbcon.getCurrentUTCDateFunction() + " where object_id = ?");
                    // Status 1 is the value the first query looks for, so on the next run this job
                    // is found there.
                    stmt.addInBinding(Integer.valueOf(1));
                    stmt.addInBinding(activeServer);
                    stmt.addInBinding(indexJobId);
                    stmt.executeCount();
                    stmt.close();
                    stmt = null;
                    stmt = new DBStatement(dbcon);
                    stmt.addSQL("select time_last_processed from " +
                        stmt.getQualifiedDBObjectName("IndexJob") + " where object_id = ?");
                    stmt.addInBinding(indexJobId);
                    res = stmt.execute();
                    if (res.nextRow()) {
                        timeLastProcessed = res.getDate(0);
                    }
                    stmt.close();
                    stmt = null;
                    res = null;
                }
            }
            commitLocalTransaction();
            dbcon = null;

            // if a pending job was found, then start processing it
            if (null != indexJobId) {
                if (logger.isModerateTraceEnabled()) {
                    logger.traceModerate("CBRIndexer.unitOfWork: Located a PENDING job and processing it. JobId="+indexJobId);
                }
                // A job just taken from pending has no requests yet, so no count query is run.
                indexJobRequestsCount = 0;
                processJob(timeLastProcessed);
                if (indexAreaModified) {
                    double waitTime = CacheUpdateDispatcher.cacheUpdateIntervalSecs*1.5;
                    if (logger.isDetailTraceEnabled()) {
                        logger.traceDetail("CBRIndexer.unitOfWork: Waiting for index area cache timeout: " + (int) waitTime);
                    }
                    return ((int) waitTime);

                }
            } else {
                if (logger.isModerateTraceEnabled()) {
                    logger.traceModerate("CBRIndexer.unitOfWork: Didn't find any PENDING job to process.");
                }
            }

            if (logger.isDetailTraceEnabled()) {
                logger.traceDetail("CBRIndexer.unitOfWork: End of PENDING job processing!");
            }

            // Back off when the job asked to exit, no job was found, submission is complete but
            // requests remain, or the queue limit is reached; otherwise run again at once.
            // shouldExit is read here, before the finally block resets it.
            if(shouldExit || (null == indexJobId
                              || (null != timeAllSubmitted && indexJobRequestsCount != 0))
               || (shouldThrottleJob())) {
                return(INACTIVE_WAIT);
            }
            // we do not wait between consecutive iterations if any jobs have been processed
            return 0;
        } catch (Throwable t) {
            // catch and ignore all exceptions for job processing
            try {
                // Every failure is absorbed here. Statements left open by the failing step are
                // closed, and a failure to close is only logged, so the task keeps running.
                logErrMsg("ObjectStore: '" + objectStoreName + "'. CBR Index Job failed", t);
                if (null != selStmt) {
                    try {
                        selStmt.close();
                    } catch (Throwable ite) {
                        logErrMsg("ObjectStore: '"
                            + objectStoreName
                            + "'. Can't close db selStmt", ite);
                    }
                }
                if (null != stmt) {
                    try {
                        stmt.close();
                    } catch (Throwable ite) {
                        logErrMsg("ObjectStore: '"
                            + objectStoreName
                            + "'. Can't close db stmt", ite);
                    }
                }
            } catch (Throwable t1) {

            }
            // The error is analyzed with a retry count of 0, and any exception from that analysis
            // is swallowed.
            try {
                // analyze the transaction error without rethrowing it
                analyzeTransactionError(t, 0, "ObjectStore: '" + objectStoreName + "'. Can't startup index job");
            } catch (Throwable t1) {

            }
            // A deadlock returns INACTIVE_WAIT. Every other failure falls through to the 60000 ms
            // wait after the finally block.
            try {
                // on a deadlock, check again after the inactive wait
                if (t instanceof EngineRuntimeException
                    && ((EngineRuntimeException) t).getExceptionCode() == ExceptionCode.E_DEADLOCK_ERROR) {
                    return (INACTIVE_WAIT);
                }
            } catch (Throwable t1) {
                return (INACTIVE_WAIT);
            }
        } finally {
            // make sure all resources are cleaned
            indexJobId = null;
            // Clearing the per-job fields matters because the same task object serves later runs.
            // A leftover indexJobItems or priorObjectId would otherwise leak into the next job's
            // initOK or serialization.
            indexJob = null;
            submittedCount = 0;
            submittedCountThisIteration = 0;
            submittedCountResyncStage2 = 0;
            timeAllSubmitted = null;
            // cleared in initOK, but clear here for error situations
            priorObjectId = null;
            indexJobItems = null;
            shouldExit = false;
            indexAreaModified = false;
            
            // restore security check, property check and auditing
            CallState.getCallContext().setSecurityCheckingDisabled(false);
            CallState.getCallContext().getExecutionValues().setPropertyAccessCheckDisabled(false);
            CallState.getCallContext().getExecutionValues().setBypassAuditing(false);
        }
        // wait one minute after any other failure
        return 60000L;
    }

    /**
     * Process the job. Includes pre-allocation of classes and indexes to process, and persists them.
     * 
     * @param timeLastProcessed  time this job was last processed
     */
    protected void processJob(Date timeLastProcessed) {
     // Collect metric for job execution duration
        PerformanceTimer pt = new PerformanceTimer(true);
        // Stages run in order. initOK loads or builds the work, and the legacy engine check may
        // end the job. mustExit and the throttle may stop early, and the items submit their
        // requests once. Old indexes are deleted and the job is marked terminated only when no
        // requests remain.
        try
        {
            // initOK returns false when the job is gone, changed status or owner, or has no items.
            // indexJob is cleared in that case unless index areas were saved.
            if (!initOK(timeLastProcessed))
            {
                // did not find an index job to process. return
                if (!indexAreaModified) {
                    // keep indexJob if index areas were modified
                    indexJob = null;
                }
                return;
            }

            // With an invalid legacy engine configuration, the job ends as TERMINATED_NORMALLY
            // with the reason stored as its last failure, instead of being retried.
            if (CBRConfiguration.isInvalidLCSEConfiguration(objectStoreId)) {
                setJobStatus(IndexJobStatus.TERMINATED_NORMALLY);

                String msg = null;
                if (isMigrationJob) {
                    msg = String.format("Legacy Content Engine (LCSE) not supported in this release, " +
                        "migration index jobs are no longer valid. " +
                        "Index job terminated normally in object store [%s].", objectStoreName);
                } else {
                    msg = String.format("Legacy Content Engine (LCSE) not supported in this release. " +
                        "Index job terminated normally in object store [%s].", objectStoreName);
                }
                setIndexJobLastFailure(indexJobId, msg);
                if (logger.isSummaryTraceEnabled()) {
                    logger.traceSummary(msg);
                }
                return;
            }

            // First database check of the run. It handles a pause, abort or takeover before any
            // request is generated and writes the heartbeat.
            if (mustExit()) {
                return;
            }

            // When queued plus new requests already reach maxQueueSize, submission is left for a
            // later run and the job stays in progress.
            if (shouldThrottleJob()) {
                if (logger.isModerateTraceEnabled()) {
                    logger.traceModerate("CBRIndexer.unitOfWork: Index job is throttled. Creation of index requests " +
                        "will resume when the count for this job drops below the threshold. " +
                        "JobId=" + indexJobId + " Threshold=" + maxQueueSize);
                }
                return;
            }

            // Starts the interval used by canRunJobNow and addAndLogCountSubmitted, and resets the
            // per-run count that throttling and the wait test rely on.
            lastCheckTime = System.currentTimeMillis();
            submittedCountThisIteration = 0;
            // Submission runs once per job. unitOfWork restores timeAllSubmitted from
            // time_all_submitted when resuming, so a job that already finished submitting goes
            // straight to waiting.
            if (timeAllSubmitted == null) {
                processItemsToIndex();

                timeAllSubmitted = new Date();
                // An item stopped by canRunJobNow leaves shouldExit set, so the run ends here,
                // before the completion message.
                if (shouldExit) {
                    return;
                }

                if (logger.isSummaryTraceEnabled()) {
                    String msg = String.format("Index job [%s] has finished submitting all index requests " +
                        "in object store [%s], and is waiting for them to be processed.",
                        indexJobId, objectStoreName);
                    logger.traceSummary(msg);
                }
            }

            // This call stores time_all_submitted and the final serialized progress, and catches a
            // pause or abort that arrived during submission.
            if (mustExit()) {
                return;
            }

            // make sure all requests have been processed
            try {
                // The job finishes only when the count taken at the start of the run was zero and
                // this run submitted nothing. Example: 0 outstanding and 0 submitted goes on; 0
                // outstanding but 250 just submitted returns and waits. A count of -1 also waits.
                if (indexJobRequestsCount != 0 || submittedCountThisIteration != 0) {
                    if (logger.isSummaryTraceEnabled()) {
                        logger.traceSummary("Index Job waiting for index requests to finish, " +
                            "outstanding # requests = " +
                            (indexJobRequestsCount == -1 ? "unknown" : (Long.valueOf(indexJobRequestsCount + submittedCountThisIteration))));
                    }
                    return;
                }

                // Migration jobs skip deletion. For other jobs, false means requests still refer
                // to an old index or a text search index could not be write-locked. The job then
                // stays in progress and tries again on a later run.
                if (!isMigrationJob) {
                    // Determine if old collections need to be deleted
                    if(!deleteOldCollections()) {
                        return;
                    }
                }

                // Once all requests are processed, resynced indexes return to NORMAL indexing
                // status.
                setIndexStatusForResync();

                if (shouldExit) {
                    return;
                }
            } catch (Throwable t) {
                // This shouldn't normally happen
                try {
                    // Errors in this final stage are logged and stored on the job. The job still
                    // ends TERMINATED_NORMALLY below, since all its requests were submitted.
                    logErrMsg("Index job encountered error." +
                        " This index job is treated as successful because it has submitted all index requests.", t);
                    setJobError(indexJobId, t);
                } catch (Throwable t2) {
                    // catch any error
                }
            }
            setJobStatus(IndexJobStatus.TERMINATED_NORMALLY);
            if (logger.isSummaryTraceEnabled()) {
                String msg = String.format("Index job [%s] terminated normally in object store [%s].",
                    indexJobId, objectStoreName);
                logger.traceSummary(msg);
            }
        } catch(Throwable t) {
            try {
                logErrMsg("Execution of CBR index job failed. ObjectStore: '" + objectStoreName + "'", t);
            } catch (Throwable t2) {}
            try {
                // Only a java.lang.Error ends the job abnormally. For exceptions the status is
                // left unchanged and the error is stored as the last failure, so a later run can
                // pick the job up again.
                if (t instanceof Error)
                {
                    setJobStatus(IndexJobStatus.TERMINATED_ABNORMALLY);
                    try {
                        if (logger.isSummaryTraceEnabled()) {
                            String msg = String.format("Index job [%s] terminated ABNORMALLY in object store [%s].",
                                indexJobId, objectStoreName);
                            logger.traceSummary(msg);
                        }
                    } catch (Exception e) {}
                }
                setJobError(indexJobId, t);    
            } catch (Throwable e1) {
                try {
                    logErrMsg("Can't update job as terminated. ObjectStore: '" + objectStoreName + "'", e1);
                } catch (Exception e) {      
                }
            }
        } finally {
            try {
                // The duration is recorded even when the job returned early or failed; a failure
                // while recording is only traced.
                recordPchJobDuration((long) pt.getElapsedTime(true));                 
            } catch(Exception e) {
            	if(logger.isSummaryTraceEnabled())
            		logger.traceSummary(Exceptions.printStackTrace(e));             
            }            
        }
    }
    
    /**
     * Records one run's duration twice: in the store-wide CBR Index Job meter and in a child
     * container named by the job id. This gives averages per store and per job. Does nothing while
     * PCH is not running.
     */
    private void recordPchJobDuration(long dur) {
    	if(PCH.isRunning == false)
    		return;
    	
    	AveragingMeter am=PCH.lookupAveragingMeterByObjectStore(objectStoreName, "CBR", "Index Job", "Job Execution Duration Avg ms",
    			AveragingMeter.MeterType.SMA, 0L);
    	am.recordValue(dur);

    	Container ijc=PCH.lookupChildContainerByObjectStore(objectStoreName, "CBR", "Index Job");
    	
    	//new container for object store/job id combination
    	Container childC=ijc.lookupContainer(indexJobId.toString());
    	am=PCH.lookupAveragingMeterByContainer(childC, "Job Execution Duration Avg ms",
    			AveragingMeter.MeterType.SMA, 0L);
    	am.recordValue(dur);
    }
    
    /**
     * Initialize local state variables related to the job and the environment.<br>
     * Retrieve information about the job. Index operation intent does not surface in public API,
     * therefore, allocate from current state and save in IndexJob.<br>
     * The allocation consists of enumerating all classes to index as well as index(es) that
     * need to be replaced or need a backfill.
     * 
     * @param timeLastProcessed  time this job was last processed
     * @return true if we need to process this job
     */
    private boolean initOK(Date timeLastProcessed) {
        // Loops until one pass succeeds. Each failure closes the statement and goes to
        // handleTransactionError with a growing retry count; if that call returns, the whole
        // allocation starts again in a new transaction.
        int retries = 0;
        DBStatement stmt = null;
        for (;;) try {
            // need user transaction in order to use cache (required by getClassInfo)
            beginUserTransaction();
            
            DBContext dbcon = CallState.getCallContext().getDBContext(objectStoreId);

            ObjectStoreCache.checkCache(objectStoreId);
            
            isDualIndexing = CBRConfiguration.inDualIndexingMode(objectStoreId);
            
            // Even if not in dual indexing mode, IndexPairs may still exist from a previous configuration
            // and must be considered.
            if (isDualIndexing)
                indexPairsTableExists = true;
            else
                indexPairsTableExists = PersisterBase.tableExists(dbcon, "IndexPairs");
            
            // Setting the skipCacheCheck system property read here to true skips the wait for
            // recent class changes.
            String skipCacheCheck = System.getProperty("com.fentanix.engine.cbr.skipCacheCheck");
            if (!"true".equalsIgnoreCase(skipCacheCheck)) {
                // detect recent schema updates and wait for them to get in the cache before processing items to index
                int maxloops = CacheUpdateDispatcher.cacheUpdateIntervalSecs/30 + ObjectStoreCache.mdcacheLoadWaitTime/1000/30 + 1;
                int loops = 0;                
                
                // Each pass looks for a class definition created or modified within the cache
                // interval plus the load wait. While one exists, it commits, sleeps 30 seconds and
                // starts a new transaction. Example: a 60-second interval and a 30000 ms load wait
                // give 60/30 + 30000/1000/30 + 1 = 4 passes, so it waits at most about two minutes
                // before going on anyway.
                for (; loops < maxloops; loops++) {                
                    stmt = new DBStatement(dbcon);
                    stmt.addSQL("select symbolic_name from " + stmt.getQualifiedDBObjectName("ClassDefinition") +
                        " where modify_date > " + dbcon.getCurrentUTCDateFunction() + 
                        " - " + dbcon.getTimeSpan(CacheUpdateDispatcher.cacheUpdateIntervalSecs+ObjectStoreCache.mdcacheLoadWaitTime/1000) + 
                        " or create_date > " + dbcon.getCurrentUTCDateFunction() +
                        " - " + dbcon.getTimeSpan(CacheUpdateDispatcher.cacheUpdateIntervalSecs+ObjectStoreCache.mdcacheLoadWaitTime/1000));
                    DBResult res = stmt.execute();
                    if (!res.nextRow()) {
                        stmt.close();
                        break;                    
                    }
                    if (logger.isSummaryTraceEnabled()) {
                        String className = res.getString(0);
                        logger.traceSummary("Waiting for cache flush due to recently updated class: " + className);
                    }
                    stmt.close();
                    // The transaction is committed before sleeping, so no database context is held
                    // for the 30 seconds. A new transaction is begun afterwards and its context
                    // fetched again.
                    commitUserTransaction();
                    sleepMsecs(30000);
                    // now set a new transaction
                    beginUserTransaction();
                    dbcon = CallState.getCallContext().getDBContext(objectStoreId);                
                }
            }
            
            stmt = null;
            ObjectStoreCache osc = ObjectStoreCache.getObjectStoreCache(objectStoreId);
            ClassInfo indexJobCI = osc.getClassInfo(Constants.Class_IndexJob);
            verityPartitioningPropName = IndexAreaCache.getPartitioningPropName(osc);
            tsDatePartitioningPropName = CSEIndexAreaCache.getTextSearchPartitionDateProperty(objectStoreId);
            tsStringPartitioningPropName = CSEIndexAreaCache.getTextSearchPartitionStringProperty(objectStoreId);
            // The filter loads the job's own non-object properties, its IndexItems, and the
            // IndexArea and ClassDefinition references of those items. The allocation loop below
            // reads those references through getObjectReference.
            PropertyFilter pf = new PropertyFilter();
            pf.setLevelDependents(true);
            pf.addIncludeType(4,
                              null,
                              null,
                              FilteredPropertyType.ANY_NON_OBJECT,
                              null);
            pf.addIncludeProperty(0,
                                  null,
                                  null,
                                  "IndexArea",
                                  null);
            pf.addIncludeProperty(0,
                                  null,
                                  null,
                                  "ClassDefinition",
                                  null);
            pf.addIncludeProperty(4,
                                  null,
                                  null,
                                  "IndexItems",
                                  null);
            // Null means the job row is gone. This and the other early returns below commit the
            // user transaction first, so it is not left open.
            indexJob =
              (IndexJob) IndependentClassRetriever.getObjectById(osc,
                                                                 indexJobCI,
                                                                 indexJobId,
                                                                 pf,
                                                                 pf,
                                                                 true,
                                                                 true);
            // return false, if the job id record has been deleted or if its status has changed
            if (indexJob == null) {
                commitUserTransaction();
                return false;
            }
            
            isMigrationJob = indexJob.get_IsMigrationJob();
            indexJobDateCreated = indexJob.get_DateCreated();
            
            IndexJobStatus js = indexJob.get_JobStatus();
            // Gives up the job when its status is neither IN_PROGRESS nor PAUSED. It also gives up
            // when IN_PROGRESS but the stored TimeLastProcessed differs from the stamp unitOfWork
            // read back, or when PAUSED without a lifted pause flag or an abort request.
            if (!((js == IndexJobStatus.IN_PROGRESS) || (js == IndexJobStatus.PAUSED))
                || (js == IndexJobStatus.IN_PROGRESS) && ((null == timeLastProcessed)
                                                          || !timeLastProcessed.equals(indexJob.get_TimeLastProcessed()))
                || (js == IndexJobStatus.PAUSED)
                && !Boolean.FALSE.equals(indexJob.get_JobPauseRequested())
                && !Boolean.TRUE.equals(indexJob.get_JobAbortRequested())) {
                commitUserTransaction();
                return false;
            }

            // A null MaxRequestQueueSize falls back to the property's default value from class
            // metadata.
            Integer propMaxRequestQueueSize = indexJob.get_MaxRequestQueueSize();
            if (null == propMaxRequestQueueSize) {
                PropertyInfo maxQueueSizePI = indexJobCI.getPropertyInfo("MaxRequestQueueSize");
                maxQueueSize = (Integer) maxQueueSizePI.getDefaultValue();
            }
            else {
                 maxQueueSize = propMaxRequestQueueSize;
            }
            
            indexJob.fetchProperty("IndexItems", null);
            IndexJobItemList itemList = indexJob.get_IndexItems();
            // return false, if the job id record does not contain any items to index
            if (itemList.size() == 0) {
                commitUserTransaction();
                setJobStatus(IndexJobStatus.TERMINATED_NORMALLY);
                return false;
            }
            
            // Serialized data exists only after an earlier run built the work, so its presence
            // selects the resume path. Position, submitted count and items are restored, and the
            // allocation below is skipped.
            byte[] serializedData = indexJob.getProperties().getBinaryValue("@serialized_data");
            if (null != serializedData) {
                priorObjectId = indexJob.getProperties().getIdValue("@prior_object_id");
                
                Integer tmpInt = indexJob.get_SubmittedCount();
                if (null != tmpInt)
                    submittedCount = tmpInt.intValue();
                
                // Reset before deserializing, which may set it again from the blob.
                submittedCountResyncStage2 = 0;
                            
                deserializeIndexJobBlob(serializedData);
                commitUserTransaction();
                if (logger.isSummaryTraceEnabled()) {
                    logger.traceSummary("Index Job already initialized.");
                }
                return true;
            }
            
            // this code will only run once, as the first step in processing the job

            Map<Id, IndexArea> indexAreas = new HashMap<Id, IndexArea>();
            ClassInfo indexAreaCI = osc.getClassInfo(Constants.Class_IndexArea);
            // enumerate the index items on the index job and persist the list
            // first create set of collection ids for Verity and TextSearch
            int itemListSize = itemList.size();
            // Tracks dual index ids already queued, with their engine type, so a counterpart
            // shared by several collection or resync items is added only once.
            Map<Id, CBREngineType> dualIds = null;
            for ( int i = 0; i < itemListSize; i++) {
                IndexJobItem item = (IndexJobItem) itemList.get(i);
                // Collection item: reindex one Verity collection or text search index, and close
                // it to indexing unless this is a migration job.
                if (item instanceof IndexJobCollectionItem) {
                    if (dualIds == null)
                        dualIds = new HashMap<Id, CBREngineType>();
                    IndexJobCollectionItem colItem = (IndexJobCollectionItem) item;
                    PropertyImpl prop = (PropertyImpl) colItem.getProperties().get("IndexArea");
                    ObjectReference or = prop.getObjectReference();
                    // An item without an IndexArea reference is skipped with a warning, and the
                    // rest of the job goes on.
                    if (or == null) {
                        logger.warn("Index Job submitted for an IndexArea that contains no Indexes - the Index Job will be ignored.");
                        continue;
                    }
                    else {
                        Id indexAreaId = ((RepositoryIdentity)or).getObjectId();
                        IndexArea savedia = indexAreas.get(indexAreaId);
                        // Each index area is fetched once and kept in indexAreas. Every status
                        // change on that area then lands on the same object and is saved once by
                        // saveIndexAreaChanges.
                        if (null == savedia) {
                            savedia = (IndexArea)
                                IndependentClassRetriever.getObjectById(osc,
                                                                        indexAreaCI, indexAreaId,
                                                                        pfWithDependents,
                                                                        pfWithDependents,
                                                                        false, true);
                            indexAreas.put(savedia.get_Id(), savedia);
                        }
                        Id colId = colItem.get_IndexationId();
                        if (savedia instanceof VerityIndexArea) {
                            VerityCollectionList vcl =
                                ((VerityIndexArea)savedia).get_VerityCollections();
                            VerityCollection vc = null;
                            int k;
                            for (k=0; k<vcl.size(); k++) {
                                vc = (VerityCollection)vcl.get(k);
                                if (vc.get_Id().equals(colId)) {
                                    break;
                                }
                            }
                            // The search leaves k equal to the list size when no collection has
                            // the requested id, and such items are skipped without a message.
                            if (k >= vcl.size()) {
                                continue;
                            }
                            if (!isMigrationJob) {
                                // Set ResourceStatus to CLOSED while indexing takes place
                                vc.set_ResourceStatus(ResourceStatus.CLOSED);
                            }
                            // The first base class id of the collection becomes the base class of
                            // the item.
                            addIndexToReindex(CBREngineType.VERITY, dualIds, indexAreaId, vc.get_Id(), (Id)vc.get_BaseClassIds().get(0), null, false);
                        }
                        else if (savedia instanceof CmTextSearchIndexArea) {
                            CmTextSearchIndexList tsiList = ((CmTextSearchIndexArea)savedia).get_TextSearchIndexes();
                            CmTextSearchIndex tsi = null;
                            int k;
                            for (k=0; k<tsiList.size(); k++) {
                                tsi = (CmTextSearchIndex)tsiList.get(k);
                                if (tsi.get_Id().equals(colId)) {
                                    break;
                                }
                            }
                            if (k < tsiList.size()) {
                                if (!isMigrationJob) {
                                    // An UNAVAILABLE index keeps that status and any other index
                                    // is CLOSED. Every matched index is marked REPLACING, the
                                    // status that cancelIndexJob later resets.
                                    if (!tsi.get_ResourceStatus().equals(ResourceStatus.UNAVAILABLE)) {
                                        // Set ResourceStatus to CLOSED while indexing takes place
                                        tsi.set_ResourceStatus(ResourceStatus.CLOSED);
                                    }
                                    // Set indexing status to reflect we are indexing the index
                                    CmTextSearchIndexImpl tsiImpl = (CmTextSearchIndexImpl)tsi;
                                    tsiImpl.set_IndexingStatus(IndexingStatus.REPLACING);
                                }
                                addIndexToReindex(CBREngineType.CASCADE, dualIds, indexAreaId, tsi.get_Id(), (Id)tsi.get_BaseClassIds().get(0), null, false);
                            }
                        }
                    }
                }
                else if (item instanceof CmIndexJobResyncItem) {
                    // Resync item: queues the text search index as a resync item carrying the
                    // ResyncModificationDate value read above.
                    if (dualIds == null)
                        dualIds = new HashMap<Id, CBREngineType>();
                    CmIndexJobResyncItem resyncItem = (CmIndexJobResyncItem) item;
                    Date resyncModificationDate = resyncItem.getProperties().getDateTimeValue("ResyncModificationDate");
                    PropertyImpl prop = (PropertyImpl) resyncItem.getProperties().get("IndexArea");
                    ObjectReference or = prop.getObjectReference();
                    if (or == null) {
                        logger.warn("Index Job submitted for an IndexArea that contains no Indexes - the Index Job will be ignored.");
                        continue;
                    }
                    else {
                        Id indexAreaId = ((RepositoryIdentity)or).getObjectId();
                        IndexArea savedia = indexAreas.get(indexAreaId);
                        if (null == savedia) {
                            savedia = (IndexArea)
                                IndependentClassRetriever.getObjectById(osc,
                                                                        indexAreaCI, indexAreaId,
                                                                        pfWithDependents,
                                                                        pfWithDependents,
                                                                        false, true);
                        }
                        Id colId = resyncItem.get_IndexationId();
                        CmTextSearchIndexList tsiList = ((CmTextSearchIndexArea)savedia).get_TextSearchIndexes();
                        CmTextSearchIndex tsi = null;
                        int k;
                        for (k=0; k<tsiList.size(); k++) {
                            tsi = (CmTextSearchIndex)tsiList.get(k);
                            if (tsi.get_Id().equals(colId)) {
                                break;
                            }
                        }
                        if (k < tsiList.size()) {
                            CmTextSearchIndexImpl tsiImpl = (CmTextSearchIndexImpl) tsi;
                            // An index already REPLACING is not queued. A REBALANCING index keeps
                            // its status but is still queued; any other index becomes RESYNCHING.
                            // In both queued cases an UNAVAILABLE index is reopened.
                            if (tsiImpl.get_IndexingStatus() != IndexingStatus.REPLACING) {
                                if (tsiImpl.get_IndexingStatus() != IndexingStatus.REBALANCING) {
                                    // set indexing status to resyncing if not already replacing
                                    tsiImpl.set_IndexingStatus(IndexingStatus.RESYNCHING);
                                    indexAreas.put(savedia.get_Id(), savedia);
                                }
                                if (tsiImpl.get_ResourceStatus() == ResourceStatus.UNAVAILABLE) {
                                    // If index was unavailable, set it open now
                                    tsiImpl.set_ResourceStatus(ResourceStatus.OPEN);
                                }
                                addIndexToReindex(CBREngineType.CASCADE, dualIds, indexAreaId, tsi.get_Id(), (Id)tsi.get_BaseClassIds().get(0), resyncModificationDate, true);
                            }
                        }
                    }                        
                }
                else if (item instanceof IndexJobClassItem) {
                    // Class item: adds the class, and its subtree when subclasses were requested,
                    // through addClassesToIndex. i is passed so a not-indexable error can name the
                    // item's position.
                    addClassesToIndex(osc, (IndexJobClassItem) item, i);
                }                
                else if(item instanceof IndexJobSingleItem) {
                	// All single-item requests share one IndexJobSingleItemToIndex entry, created
                	// for the first of them; later single items add nothing here.
                	if (null == indexJobItems)
                    {
                        indexJobItems = new ArrayList<IndexJobBaseClassInfo>(1);
                        indexJobItems.add(new IndexJobSingleItemToIndex(this));
                    }                    
                }
                else {
                    // Any other item type fails the allocation and goes through the retry handling
                    // in the catch block.
                    throw new EngineRuntimeException(ExceptionCode.E_NOT_SUPPORTED);
                }
            }            
            // For whole class families, every existing collection or index whose base class is the
            // family's base class is closed and recorded on the class item for later deletion.
            // Text search indexes are also marked REPLACING. Migration jobs skip this.
            if (null != indexJobItems && !isMigrationJob) {
                IndexPairsCache ipc = null;
                CBREngineType cbrEngineType = CBREngineType.NONE;
                // Fetches every index area of the store with its dependents, so each Verity
                // collection and text search index can be checked against the reindexed base
                // classes.
                IndependentObjectSet ios = AdHocClassRetriever.fetchObjects(objectStoreId, "select * from IndexArea", pfWithDependents, 0, false, false, true);

                // Now enumerate over the index job items
                for (IndexJobBaseClassInfo ibc : indexJobItems) {
                    // only handle IndexJobClassToReindex here
                    if (!(ibc instanceof IndexJobClassToReindex)) {
                        continue;
                    }
                    IndexJobClassToReindex cti = (IndexJobClassToReindex)ibc;

                    // enumerate each index area in the object store
                    if (cti.reindexBaseClassWithSubclasses()) {
                        Iterator iterIndexAreas = ios.iterator();
                        while (iterIndexAreas.hasNext()) {
                            // Process an index area
                            IndexArea ia = (IndexArea) iterIndexAreas.next();
                            // An area already loaded above is reused, so changes made by earlier
                            // items and here build up on one instance.
                            IndexArea ia2 = indexAreas.get(ia.get_Id()); 
                            if (ia2 == null) {
                                indexAreas.put(ia.get_Id(), ia);
                            }
                            else {
                                ia = ia2;
                            }
                            if (ia instanceof VerityIndexArea) {
                                // enumerate the Verity collections in the index area
                                cbrEngineType = CBREngineType.VERITY;
                                GCDObject vdc = GCDHelper.getVerityDomainConfiguration(objectStoreId);
                                // Without a Verity domain configuration, Verity areas are not
                                // examined.
                                if (null != vdc) {
                                    VerityIndexArea via = (VerityIndexArea) ia;
                                    VerityCollectionList vcList = via.get_VerityCollections();

                                    // mark the Verity collections to be removed.
                                    for (int m = 0; m < vcList.size(); m++) {
                                        VerityCollection vc = (VerityCollection)
                                            vcList.get(m);
                                        // if it's a collection on the specified class let's mark it to get removed
                                        if (cti.getBaseClassId().equals(vc.get_BaseClassIds().get(0))) {
                                            // Collections already CLOSED or UNAVAILABLE keep their
                                            // status; all others are closed.
                                            if (vc.get_ResourceStatus() != ResourceStatus.CLOSED
                                                && vc.get_ResourceStatus() != ResourceStatus.UNAVAILABLE) {
                                                // Close this collection so indexing cannot occur while family is rebalanced
                                                vc.set_ResourceStatus(ResourceStatus.CLOSED);
                                            }
                                            // this collection needs to be removed
                                            cti.addIndexToDelete(cbrEngineType, ia.get_Id(), vc.get_Id());
                                        }
                                    }
                                }
                            }
                            else if (ia instanceof CmTextSearchIndexArea) {
                                cbrEngineType = CBREngineType.CASCADE;
                                // enumerate the TextSearch indexes in the index area
                                CmTextSearchIndexArea tsIa = (CmTextSearchIndexArea) ia;
                                CmTextSearchIndexList tsiList = tsIa.get_TextSearchIndexes();

                                // mark the text search indexes to be removed
                                for (int m = 0; m < tsiList.size(); m++) {
                                    CmTextSearchIndex tsi = (CmTextSearchIndex) tsiList.get(m);
                                    // if it's a collection on the specified class let's mark it to get removed
                                    if (cti.getBaseClassId().equals(tsi.get_BaseClassIds().get(0))) {
                                        // Indexes already REPLACING keep their statuses but are
                                        // still recorded for deletion.
                                        if (tsi.get_IndexingStatus() != IndexingStatus.REPLACING) {
                                            if (!tsi.get_ResourceStatus().equals(ResourceStatus.UNAVAILABLE)) {
                                                // Close this index so indexing cannot occur while it is rebalanced
                                                tsi.set_ResourceStatus(ResourceStatus.CLOSED);                                                
                                            }
                                            // Mark index with replacing status so we can get rid of it later
                                            CmTextSearchIndexImpl tsiImpl = (CmTextSearchIndexImpl)tsi;
                                            tsiImpl.set_IndexingStatus(IndexingStatus.REPLACING);
                                        }
                                        // this collection needs to be removed
                                        cti.addIndexToDelete(cbrEngineType, ia.get_Id(), tsi.get_Id());
                                    }
                                }
                            }                                       
                        }
                    }
                }
            }

            // Only areas whose objects changed are saved, and the save also updates
            // indexAreaModified.
            saveIndexAreaChanges(indexAreas.values());

            // The new items are written in the same transaction as the area changes, so a restart
            // after this commit takes the resume path.
            serializeAndUpdate(dbcon);
            commitUserTransaction();
 
            return true;
        } catch (Throwable e) {
            try {
                if (null != stmt) {
                    try { stmt.close(); } catch (Throwable t2) {}
                    stmt = null;
                }
                // The retry count grows only here. If handleTransactionError returns, the outer
                // loop repeats the whole allocation from the start; if it throws, the error
                // reaches processJob.
                retries++;
                if (logger.isDetailTraceEnabled()) {
                    // dump the error stack trace
                    StringWriter sw = new StringWriter();
                    try {
                        e.printStackTrace(new PrintWriter(sw, true));
                        sw.flush();
                        sw.close();
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                    logger.traceDetail("initOK: retries=" + retries + "; error=" + sw.toString());
                }
            } catch (Throwable t) {

            }

            handleTransactionError(e, retries, "Update IndexAreas for IndexJob failed. ObjectStore: '" + objectStoreName + "'");
        }
    }

    /**
     * Stores the allocation in serialized_data and stamps time_last_processed. It runs inside the
     * caller's user transaction and does not commit.
     */
    private void serializeAndUpdate(DBContext dbcon) {
      // Serialize indexJobItems and submittedCountResyncStage2 into serialized data blob,
      // and update last processed time.
      DBStatement stmt = new DBStatement(dbcon);
      stmt.addSQL("update " +
          stmt.getQualifiedDBObjectName("IndexJob") +
          " set serialized_data = ?, time_last_processed = " +
          dbcon.getCurrentUTCDateFunction() + " where object_id = ?");
      stmt.addInBinding(serializeIndexJobBlob());
      stmt.addInBinding(indexJobId);
      stmt.executeCount();
      stmt.close();
    }

    /**
     * Resolves the ClassDefinition reference of a class item. A class without an IndexationId
     * property throws CBR_NOT_INDEXABLE with the item's position i. The class counts as a base
     * class when it is the root class of its table.
     */
    private void addClassesToIndex(ObjectStoreCache osc, IndexJobClassItem item, int i) {
        PropertyImpl prop = (PropertyImpl) item.getProperties().get("ClassDefinition");
        ObjectReference or = prop.getObjectReference();
        Id classId = ((RepositoryIdentity)or).getObjectId();
        ClassInfo ci = osc.getClassInfo(classId);

        // the class must have an IndexationId property to be indexable
        if (null == ci.getPropertyInfoNoError("IndexationId")) {
            throw new EngineRuntimeException(ExceptionCode.CBR_NOT_INDEXABLE, Integer.valueOf(i));
        }
        addClassesToIndex(osc, classId, classId.equals(osc.getTableRootClass(ci).getClassId()),
                item.get_IncludeSubclassesRequested().booleanValue());
    }

    /**
     * Adds one class item and merges it with the existing ones by getBaseClassId. A new family
     * item removes existing items with the same base class. A non-family item is dropped when an
     * existing item with that base covers the whole family, or when the same class is already
     * queued. A non-family request with subclasses recurses into each subclass with isBaseClass
     * false.
     */
    private void addClassesToIndex(ObjectStoreCache osc, Id classId, boolean isBaseClass, boolean withSubclasses) {
        boolean baseClassWithSubclasses = isBaseClass && withSubclasses;

        // create a new index job item
        IndexJobClassToReindex newCti = new IndexJobClassToReindex(this, classId, baseClassWithSubclasses);

        if (null == indexJobItems) {
            indexJobItems = new ArrayList<IndexJobBaseClassInfo>();
        } else {
            // make sure we should be adding this entry
            for (Iterator<IndexJobBaseClassInfo> iterIbc = indexJobItems.iterator(); iterIbc.hasNext();) {
                IndexJobClassToReindex cti = (IndexJobClassToReindex)iterIbc.next();

                // check both directions -- either the new or the existing item may
                // already cover the other one
                if (newCti.getBaseClassId().equals(cti.getBaseClassId())) {
                
                    if(newCti.reindexBaseClassWithSubclasses()) {
                        // remove the previous class and its subclasses, because the new class item includes
                        // both current base class and the subclasses
                        iterIbc.remove();
                        continue;
                    }
                    else if (cti.reindexBaseClassWithSubclasses()) {
                        // we are already indexing something that indexes the entire tree
                        return;
                    }
                }
                
                // The same class is already queued.
                if (cti.getClassId().equals(classId)) {
                    // the class is already being indexed
                    return;
                }
            }
        }
        // Added before recursing, so a subclass reached again later is caught by the class id
        // check.
        indexJobItems.add(newCti);

        // If we're not indexing an entire class family, then add the subclasses individually
        if (!baseClassWithSubclasses && withSubclasses) {
            ClassInfo ci = osc.getClassInfo(classId);
            for (int j = 0; j < ci.getNumSubClasses(); j++) {
                addClassesToIndex(osc, ci.getSubClassId(j), false, true);
            }
        }
    }

    /**
     * This will call createIndexToReindex, and additionally call it for the dual index counterparts
     * if the IndexPairs table exists.
     * 
     * @param engineType
     * @param dualIds  dual index ids already added, with their engine type
     * @param indexAreaId
     * @param indexId
     * @param baseClassId
     * @param resyncDate
     * @param resync  Indicates whether this is for a resync operation
     */
    private void addIndexToReindex(CBREngineType engineType, Map<Id, CBREngineType> dualIds, Id indexAreaId, Id indexId, Id baseClassId, Date resyncDate, boolean resync) {
        // The index itself is queued with its area id, subject to the duplicate checks. Its
        // counterparts from IndexPairsCache are queued with a null area id, skipping any already
        // queued for the same engine type.
        createIndexToReindex(engineType, indexAreaId, indexId, baseClassId, resyncDate, resync);
        // If index pair is support by database, and not in migration mode,
        // attempt to locate the dual index, and also create items for reindex
        if (indexPairsTableExists && ! isMigrationJob) {
            IndexPairsCache ipc = IndexPairsCache.getCacheForObjectStore(objectStoreId);
            for (Id dualId : ipc.searchDualIds(indexId, true)) {
                if (dualIds.containsKey(dualId) && dualIds.get(dualId) == engineType)
                    continue;
                // dual indexes are added without an index area id
                createIndexToReindex(engineType, null, dualId, baseClassId, resyncDate, resync);
                dualIds.put(dualId, engineType);
            }
        }
    }

    /**
     * Creates the list on first use. It skips an index already queued: for a reindex, any item
     * with the same index id; for a resync, only one whose resync date also matches.
     */
    private void createIndexToReindex(CBREngineType engineType, Id indexAreaId, Id indexId, Id baseClassId, Date resyncDate, boolean resync) {
        if (null == indexJobItems) {
            indexJobItems = new ArrayList<IndexJobBaseClassInfo>();
        } else {
            for (IndexJobBaseClassInfo ibc : indexJobItems) {
                if (((IndexJobIndexToReindex)ibc).getIndexId().equals(indexId)) {
                    if (!resync) {
                        return;
                    }
                    // a resync item is only a duplicate if it has the same resync date
                    if (((IndexJobIndexToResync)ibc).getResyncDate() == resyncDate) {
                        return;
                    }
                }
            }
        }
        if (resync)
            indexJobItems.add(new IndexJobIndexToResync(this, engineType, indexAreaId, indexId, baseClassId, resyncDate));
        else
            indexJobItems.add(new IndexJobIndexToReindex(this, engineType, indexAreaId, indexId, baseClassId));
    }

    /**
     * Collects the old indexes from every item. The result is never null but may be empty, and is
     * empty when indexJobItems is null.
     */
    private List<IndexJobIndexToReindex> getIndexesToDelete() {
        ArrayList<IndexJobIndexToReindex> indexesToDelete = new ArrayList<IndexJobIndexToReindex>();
        if (null == indexJobItems) {
            return (indexesToDelete);
        }
        for (IndexJobBaseClassInfo ibc : indexJobItems) {
            // Each item adds its own old indexes. Class family items add the ones recorded in
            // initOK, and index items add whatever addIndexesToDelete yields for them.
            ibc.addIndexesToDelete(indexesToDelete);
        }
        return (indexesToDelete);
    }

    /**
     * Check with the database if the index job should exit, and handle abort, pause and
     * resume requests.
     * 
     * @return true if the current unit of work should terminate
     */
    private boolean mustExit() {
        // Once set, shouldExit stays set until unitOfWork resets it, so later calls return true
        // without touching the database.
        if (shouldExit)
            return true;

        DBStatement stmt = null;
        DBStatementSelect selStmt = null;
        int jobStatus = -1;

        int retries = 0;
        for (;;) {
            try {
                DBContext dbcon = beginLocalTransaction(objectStoreId);

                boolean abort = false;
                Boolean jobPauseRequested = null;

                // select job locked for update
                selStmt = new DBStatementSelect(dbcon);
                // The row is read under an update lock, so the decision and the heartbeat update
                // below see the same row state.
                selStmt.addToSelectList("job_abort_requested");
                selStmt.addToSelectList("job_pause_requested");
                selStmt.addToSelectList("active_server");
                selStmt.addToSelectList("job_status");
                selStmt.setFromClause(selStmt.getQualifiedDBObjectName("IndexJob"));
                selStmt.appendWhereClauseWithBinding("object_id = ?", indexJobId);
                selStmt.setUseUpdateLock(true);
                DBResult res = selStmt.execute();
                // Checked in this order: a missing row, an abort request, another owner, then
                // server shutdown. The heartbeat is written only when none of them applies.
                if (!res.nextRow()) {
                    // IndexJob no longer exists, so we should exit
                    shouldExit = true;        
                    // A missing row sets shouldExit without any abort cleanup.
                    logInfoMsg("IndexJob: " + indexJobId + " aborted due to IndexJob no longer existing in database");                
                } else if (res.getInt(0) != 0) {
                    // job abort requested = true, we should abort, not just exit
                    shouldExit = true;
                    // abort makes cancelIndexJob run after the commit.
                    abort = true;
                    logInfoMsg("Job aborted by user request");
                } else if (!activeServer.equals(res.getString(2))) {
                    // job abandoned by this server
                    shouldExit = true;
                    logInfoMsg("Job abandoned due to another server taking over");
                } else if (shouldStop()) {
                    // server is shutting down
                    shouldExit = true;
                    logInfoMsg("Job processing stopped due to server shutdown");
                } else {
                    // Status and pause flag are read only when the pause column is not null.
                    // Otherwise jobPauseRequested stays null and no pause or resume happens.
                    if (res.getInteger(1) != null) {
                        jobStatus = res.getInteger(3);
                        // job pause requested != 0 means true
                        if (res.getInteger(1) != 0) {
                            jobPauseRequested = Boolean.TRUE;
                        } else {
                          jobPauseRequested = Boolean.FALSE;
                        }
                    }
                    
                    // The heartbeat saves the current serialized items and position, so a restart
                    // after a crash resumes from the last check.
                    stmt = new DBStatement(dbcon);
                    
                    // always update serialized data to minimize error on restart,
                    // set time last processed based on current time at server,
                    // and set the count of requests submitted so far on the job.
                    stmt.addSQL("update " +
                        stmt.getQualifiedDBObjectName("IndexJob") +
                        " set time_last_processed = " + dbcon.getCurrentUTCDateFunction() + ", " +
                        ((null == timeAllSubmitted) ? "" : "time_all_submitted = ?, ") +
                        "serialized_data = ?, " +
                        "submitted_count = ?, " +
                        "prior_object_id = " + ((null == priorObjectId) ? "null " : "? ") +                        
                        "where object_id = ?");
                    
                    // Bindings follow the optional placeholders in order. time_all_submitted comes
                    // first, only when set. Then come the blob, the submitted total, and
                    // prior_object_id, which is bound only when non-null and written as SQL null
                    // otherwise. The job id comes last.
                    if(null != timeAllSubmitted){
                    	stmt.addInBinding(timeAllSubmitted);
                    }
                    
                    stmt.addInBinding(serializeIndexJobBlob());
                    stmt.addInBinding(Integer.valueOf((submittedCount + submittedCountThisIteration)));
                    if (priorObjectId != null) {
                        stmt.addInBinding(priorObjectId);
                    }
                    stmt.addInBinding(indexJobId);
                    
                    stmt.executeCount();
                    stmt.close();
                    stmt = null;
                }

                selStmt.close();
                selStmt = null;
                // Abort and pause handling run after the commit, in their own transactions, so the
                // row lock is not held during cleanup.
                commitLocalTransaction();

                if (abort) {
                    cancelIndexJob();
                } else if ((null != jobPauseRequested)) {
                    // A pause applies only to status 1 and a resume only to status 5. Both end
                    // this run, and a later run claims the job again under its new status.
                    if ((jobPauseRequested == Boolean.TRUE) && (jobStatus == 1)) {
                        if (logger.isSummaryTraceEnabled()) {
                            logger.traceSummary("Pausing index job " + indexJobId);
                        }
                        shouldExit = true;
                        doPauseProcessing(IndexJobStatus.PAUSED);
                    } else if ((jobPauseRequested == Boolean.FALSE) && (jobStatus == 5)) {
                        if (logger.isSummaryTraceEnabled()) {
                            logger.traceSummary("Resuming index job " + indexJobId);
                        }
                        shouldExit = true;
                        doPauseProcessing(IndexJobStatus.IN_PROGRESS);
                    }
                }

                return shouldExit;
            } catch (EngineRuntimeException e) {
                try {
                    if (null != stmt) stmt.close();
                    if (null != selStmt) selStmt.close();

                    // Only engine exceptions are retried here; other throwables reach the caller.
                    retries++;
                    if (logger.isDetailTraceEnabled()) {
                        // dump the error stack trace
                        StringWriter sw = new StringWriter();
                        try {
                            e.printStackTrace(new PrintWriter(sw, true));
                            sw.flush();
                            sw.close();
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                        logger.traceDetail("mustExit: retries=" + retries + "; error=" + sw.toString());
                    }
                } catch (Throwable t) {

                }
                handleTransactionError(e, retries, "Update IndexJob failed. ObjectStore: '" + objectStoreName + "'");
            }
        }
    }

    /**
     * Aborts the Index Job. Performs a list of cleanup functions when the job is aborted. This
     * method is called when IndexJob.JobAbortRequested flag is set to on.
     * 
     */
    private void cancelIndexJob() {
        // Runs when an abort is requested. It removes the job's unprocessed requests in two
        // phases, resets indexing statuses, resets resync statuses and sets the job CANCELED. Any
        // failure is logged and the method returns normally.
        if (logger.isSummaryTraceEnabled()) {
            logger.traceSummary("Index Job cancelling pending index requests. Index request count for the index job is " +
                (submittedCount + submittedCountThisIteration));
        }
        try {

            int retries = 0;
            int deletedCount = 0;
            
            DBContext dbcon = null;
            DBStatementSelect stmtSelect = null;
            DBStatement stmtUpdate = null;
            DBStatement stmtDelete = null;
            
            ConfigValueLookup.getValueAsInt("CBRMaxInBindings", 50);
            int maxJDBCBatchSize =
                ConfigValueLookup.getValueAsInt("CBRMaxJDBCBatchSize", 500);
            int maxBatchQueryRows =
                ConfigValueLookup.getValueAsInt("CBRMaxBatchQueryRows", 200);    
            // Rows fetched per select are the smaller of the batch size and query row limits: 200
            // with the defaults of 500 and 200.
            int nToFetch = Math.min(maxJDBCBatchSize,maxBatchQueryRows);               
            // Holds one data table per item other than single items. The set drops tables shared
            // by several items.
            HashSet<String> tableNames = new HashSet<String>();
            for (Iterator iterIndexBaseItems = indexJobItems.iterator();iterIndexBaseItems.hasNext(); ) {
                IndexJobBaseClassInfo bci = (IndexJobBaseClassInfo) iterIndexBaseItems.next();
                // Single-item entries have no table of their own and are left out.
                if (!(bci instanceof IndexJobSingleItemToIndex)) { 
                    String tableName = bci.getTableName();
                    tableNames.add(tableName);
                }                
            }

            // Repeats passes over all tables until a whole pass deletes nothing. Each table
            // contributes at most one batch per pass.
            boolean hasMoreResults = true;                
            // do this until we get no results back at all
            while (hasMoreResults && tableNames.size() > 0) {
                hasMoreResults = false;                
                for (String tableName : tableNames) {
                    long lastCheckTime = System.currentTimeMillis();
                    long tmpCnt = 0;
                    // Delete the pending requests of this job for objects that have no requests
                    // from other jobs, and restore the previous indexation id where needed.
                    for(; ;)
                    {
                        try
                        {
                            dbcon=beginLocalTransaction(objectStoreId);

                            stmtSelect=new DBStatementSelect(dbcon);
                            stmtSelect.setTopN(nToFetch);
                            String qualifedIRTableName=stmtSelect.getQualifiedDBObjectName("IndexRequests");
                            // Columns by position: 0 the object id, 1 its current indexation id, 2
                            // and 3 the request's indexation and removal indexation ids, 4 the
                            // request id.
                            stmtSelect.addToSelectList("d.object_id, d.indexation_id, ir1.indexation_id, ir1.removal_indexation_id, ir1.object_id");
                            stmtSelect.setFromClause(stmtSelect.getQualifiedDBObjectName(tableName)+" d INNER JOIN "+qualifedIRTableName
                                +" ir1 on d.object_id = ir1.target_id");
                            // Selects pending requests (status 0) of this job whose target is
                            // referenced by no request from another job or from no job.
                            stmtSelect.appendWhereClauseWithBinding(" ir1.index_job_id = ? AND ir1.status = 0 AND NOT EXISTS (SELECT ir2.target_id FROM "
                                    + qualifedIRTableName
                                    + " ir2 WHERE ir1.target_id = ir2.target_id AND (ir1.index_job_id <> ir2.index_job_id OR ir2.index_job_id IS NULL))",
                                indexJobId);
                            DBResult res=stmtSelect.execute();
                            int nUpdates=0;
                            int nDeletes=0;
                            // Stops once deletes plus updates reach maxJDBCBatchSize; rows left
                            // over are picked up on the next pass.
                            while(res != null && res.nextRow() && (nDeletes + nUpdates < maxJDBCBatchSize))
                            {
                                if(stmtDelete==null)
                                {
                                    stmtDelete=new DBStatement(dbcon);
                                    stmtDelete.addSQL("DELETE FROM "
                                        +dbcon.getQualifiedDBObjectName("IndexRequests")+" WHERE object_id = ?");
                                }
                                // Every selected request is deleted, whether or not the object's
                                // indexation id is restored.
                                stmtDelete.addInBinding(res.getId(4));
                                stmtDelete.addBatch();
                                nDeletes++;
                                // The object's indexation id is restored only when it still equals
                                // the one this request set and a removal indexation id exists. The
                                // UPDATE repeats the equality as a condition, so a change made in
                                // between is not overwritten. Example: an object at X whose
                                // request has removal id W gets W back.
                                if(!res.getId(2).equals(res.getId(1))||
                                    res.getId(3) == null)
                                    continue;
                                if(stmtUpdate == null)
                                {
                                    stmtUpdate = new DBStatement(dbcon);
                                    stmtUpdate.addSQL("UPDATE " + dbcon.getQualifiedDBObjectName(tableName) +
                                        " SET indexation_id = ? WHERE object_id = ? AND indexation_id = ?");
                                }
                                stmtUpdate.addInBinding(res.getId(3));
                                stmtUpdate.addInBinding(res.getId(0));
                                stmtUpdate.addInBinding(res.getId(2));
                                stmtUpdate.addBatch();
                                nUpdates++;
                            }
                            stmtSelect.close();
                            stmtSelect=null;
                            // Deletes and updates for one table and batch commit together.
                            if(nDeletes>0)
                            {
                                stmtDelete.executeBatch();
                                stmtDelete.close();
                                stmtDelete = null;                        
                            }                              
                            if (nUpdates > 0) {
                                stmtUpdate.executeBatch();
                                stmtUpdate.close();
                                stmtUpdate = null;                        
                            }                        
                            commitLocalTransaction();
                            // Only deletes mark progress for the pass; updates are not counted.
                            tmpCnt=nDeletes;
                            break;
                        }
                        catch(EngineRuntimeException e){
                            if (null != stmtSelect) {
                                try { stmtSelect.close(); } catch (Throwable t) {}
                                stmtSelect = null;
                            }
                            if (null != stmtDelete) {
                                try { stmtDelete.close(); } catch (Throwable t) {}
                                stmtDelete = null;
                            }                                
                            if (null != stmtUpdate) {
                                try { stmtUpdate.close(); } catch (Throwable t) {}
                                stmtUpdate = null;
                            }
                            retries++;
                            if (logger.isDetailTraceEnabled()) {
                                // dump the error stack trace
                                StringWriter sw = new StringWriter();
                                try {
                                    e.printStackTrace(new PrintWriter(sw, true));
                                    sw.flush();
                                    sw.close();
                                } catch (Throwable t) {
                                    t.printStackTrace();
                                }
                                logger.traceDetail("doAbortProcessing2: retries=" + retries + "; error=" + sw.toString());
                            }
                            // On failure all statements are closed. If handleTransactionError
                            // returns, the same batch is tried again.
                            handleTransactionError(e, retries, "Delete IndexRequests failed. ObjectStore: '" + objectStoreName + "'");
                            continue;
                        }
                    }                        
                    deletedCount += tmpCnt;
                    if (tmpCnt > 0)
                        hasMoreResults = true;
                    if (logger.isSummaryTraceEnabled() && (System.currentTimeMillis() - lastCheckTime) > 10000) {
                        lastCheckTime = System.currentTimeMillis();
                        logger.traceSummary("Index Job deleting requests on cancel, " + deletedCount + " # recs deleted");
                    }
                }
            }
            // Now delete all remaining pending index requests of this job
            int deleteSize = 500;    
            DBStatement stmt = null;
           
            for(; ;)
            {
                long lastCheckTime = System.currentTimeMillis();
                long tmpCnt = 0;
                try
                {      
                    dbcon = beginLocalTransaction(objectStoreId);
                    stmt=new DBStatement(dbcon);
                    String qualifedIRTableName=stmt.getQualifiedDBObjectName("IndexRequests");
                   
                    // Each branch deletes at most deleteSize (500) pending requests of the job in
                    // one statement, using TOP, ROWNUM or a FETCH FIRST subquery depending on the
                    // database type. Any other type fails.
                    switch(dbcon.getDBType().getValue())  //1 MSSQL, 2 ORACLE, 3 DB2
                    {
                        case 1:  //Microsoft SQL Server
                            stmt.addSQL("delete top(" + deleteSize + ") from " + qualifedIRTableName + " where index_job_id = ? and status = " + 0); 
                            break;
                        case 2://Oracle
                            stmt.addSQL("delete from " + qualifedIRTableName + " where rownum <= " + deleteSize + " and index_job_id = ? and status = " + 0); 
                            break;
                        case 3://IBM DB2 
                            stmt.addSQL("delete from " + qualifedIRTableName + " where object_id in (select object_id from " + qualifedIRTableName + " where index_job_id = ? and status = " + 0 + " fetch first " + deleteSize + " rows only)");
                            break;              
                        default:
                            throw new EngineRuntimeException(ExceptionCode.DB_BAD_DATABASE_VENDOR);
                    }     
                    stmt.addInBinding(indexJobId);
                    tmpCnt = stmt.executeCount();
                    stmt.close();
                    stmt = null;
                    commitLocalTransaction();
                }
                catch (EngineRuntimeException e) {
                    if (null != stmt) {
                        try { stmt.close(); } catch (Throwable t) {}
                        stmt = null;
                    }
                    retries++;
                    if (logger.isDetailTraceEnabled()) {
                        // dump the error stack trace
                        StringWriter sw = new StringWriter();
                        try {
                            e.printStackTrace(new PrintWriter(sw, true));
                            sw.flush();
                            sw.close();
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                        logger.traceDetail("doAbortProcessing2: retries=" + retries + "; error=" + sw.toString());
                    }
                    handleTransactionError(e, retries, "Delete IndexRequests failed. ObjectStore: '" + objectStoreName + "'");
                    continue;
                }
                // Loops until a delete removes no rows. This also clears pending requests whose
                // targets had requests from other jobs, which phase one left alone.
                if (0 == tmpCnt) {
                    // no deletions occurred, so we must be done
                    break;
                }
                deletedCount += tmpCnt;
                if (logger.isSummaryTraceEnabled() && (System.currentTimeMillis() - lastCheckTime) > 10000) {
                    lastCheckTime = System.currentTimeMillis();
                    logger.traceSummary("Index Job deleting requests on abort, " + deletedCount + " # recs deleted");
                }
            }             

            // Old indexes are kept on cancel. Those in text search areas get NORMAL indexing
            // status, and a warning lists them as needing a new reindex job.
            List<IndexJobIndexToReindex> indexesToModify = getIndexesToDelete();
            if (null != indexesToModify) {
                try {
                    beginUserTransaction();

                    ObjectStoreCache osc = ObjectStoreCache.getObjectStoreCache(objectStoreId);
                    ClassInfo indexAreaCI = osc.getClassInfo(Constants.Class_IndexArea);

                    HashMap<Id, IndexArea> indexAreas = new HashMap<Id, IndexArea>();

                    StringBuilder msgIndexesToReindex = null;
                    for (IndexJobIndexToReindex index : indexesToModify) {
                        IndexArea savedia = indexAreas.get(index.getIndexAreaId());
                        if (null == savedia) {
                            savedia = (IndexArea)
                                IndependentClassRetriever.getObjectById(osc,
                                                                        indexAreaCI, index.getIndexAreaId(),
                                                                        pfWithDependents,
                                                                        pfWithDependents,
                                                                        false, true);
                            indexAreas.put(savedia.get_Id(), savedia);
                        }
                        if (savedia instanceof CmTextSearchIndexArea) {
                            CmTextSearchIndexList tsiList = ((CmTextSearchIndexArea)savedia).get_TextSearchIndexes();
                            CmTextSearchIndex tsi = null;
                            int k;
                            for (k=0; k<tsiList.size(); k++) {
                                tsi = (CmTextSearchIndex)tsiList.get(k);
                                if (tsi.get_Id().equals(index.getIndexId())) {
                                    break;
                                }
                            }
                            if (k < tsiList.size()) {
                                if (!isMigrationJob) {
                                    // Do not delete any indexes on cancel, just set IndexingStatus = Normal
                                    CmTextSearchIndexImpl tsiImpl = (CmTextSearchIndexImpl) tsi;
                                    tsiImpl.set_IndexingStatus(IndexingStatus.NORMAL);

                                    if (msgIndexesToReindex == null) {
                                        msgIndexesToReindex = new StringBuilder("An index job was cancelled on Object Store '");
                                        msgIndexesToReindex.append(objectStoreName);
                                        msgIndexesToReindex.append("'. The following full-text indexes will need to be replaced by running full-text index reindex job(s) or base class with subclasses index job(s):\n");
                                    }
                                    msgIndexesToReindex.append("\tFull-text index name: '");
                                    msgIndexesToReindex.append(tsi.get_IndexName());
                                    msgIndexesToReindex.append("' in Index Area: '");
                                    msgIndexesToReindex.append(savedia.get_DisplayName());
                                    msgIndexesToReindex.append("'\n");
                                }
                            }
                        }
                    }
                    saveIndexAreaChanges(indexAreas.values());
                    commitUserTransaction();
                    
                    if (null != msgIndexesToReindex) {
                        logger.warn(msgIndexesToReindex);
                    }
                } catch (Throwable e) {
                    if (logger.isDetailTraceEnabled()) {
                        // dump the error stack trace
                        StringWriter sw = new StringWriter();
                        try {
                            e.printStackTrace(new PrintWriter(sw, true));
                            sw.flush();
                            sw.close();
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                        logger.traceDetail("cancelIndexJob: error=" + sw.toString());
                    }
                    // Uses the retry count built up by the delete phases.
                    handleTransactionError(e, retries, "Update IndexAreas to remove REPLACING status for canceled IndexJob failed. ObjectStore: '"
                        + objectStoreName + "'");
                }
            }
            // Resync statuses are reset as well before the job is set CANCELED.
            setIndexStatusForResync();
            // mark the IndexJob as canceled
            setJobStatus(IndexJobStatus.CANCELED);
            // clear timeAllSubmitted so we don't do this all over again on restart
            timeAllSubmitted = null;
        } catch (Throwable t) {
            logErrMsg("Abort processing failed to delete outstanding requests "
                + "or set status. ObjectStore: '"
                + objectStoreName + "'", t);
        }
    }
    
    /**
     * Reset the IndexingStatus of the indexes resynced by this job from RESYNCHING to NORMAL.
     * The indexes are located through the IndexJobIndexToResync items in indexJobItems,
     * which also identify the index area the index resides in.
     */    
    private void setIndexStatusForResync() {
        
        // Return immediately if there are no index job items
        if (null == indexJobItems) {
            return;
        }
        
        int retries = 0;
        for (;;) try {
            beginUserTransaction();

            IndexArea savedia;
            CmTextSearchIndex tsi;
            
            ObjectStoreCache osc = ObjectStoreCache.getObjectStoreCache(objectStoreId);
            ClassInfo indexAreaCI = osc.getClassInfo(Constants.Class_IndexArea);

            HashMap<Id, IndexArea> indexAreas = new HashMap<Id, IndexArea>();

            for (IndexJobBaseClassInfo ibc : indexJobItems) {
                if (ibc instanceof IndexJobIndexToResync) {
                    IndexJobIndexToResync itr = (IndexJobIndexToResync)ibc;
                    // Dual counterparts were queued without an index area id, so they are skipped
                    // here.
                    if (itr.isDualIndexId())
                        continue;
                    
                    savedia = indexAreas.get(itr.getIndexAreaId());
                    if (savedia == null) {
                        savedia = (IndexArea) IndependentClassRetriever.getObjectById(osc, indexAreaCI, itr.getIndexAreaId(),
                                pfWithDependents, pfWithDependents, false, true);
                        indexAreas.put(savedia.get_Id(), savedia);
                    }
                    
                    // The search stops at the matching id whether or not its status was
                    // RESYNCHING, so REPLACING or REBALANCING indexes keep their status.
                    CmTextSearchIndexList tsiList = ((CmTextSearchIndexArea)savedia).get_TextSearchIndexes();
                    tsi = null;
                    int k;
                    for (k = 0; k < tsiList.size(); k++) {
                        tsi = (CmTextSearchIndex) tsiList.get(k);
                        // Can only remove resyncing status from a TextSearchIndex identified by the current itr
                        if (tsi.get_Id().equals(itr.getIndexId())) {
                            if (tsi.get_IndexingStatus() == IndexingStatus.RESYNCHING) {
                                CmTextSearchIndexImpl tsiImpl = (CmTextSearchIndexImpl) tsi;
                                tsiImpl.set_IndexingStatus(IndexingStatus.NORMAL);                                
                            }
                            break;
                        }
                    }
                }
            }
            // Only changed areas are saved. A failure repeats the whole pass after
            // handleTransactionError.
            saveIndexAreaChanges(indexAreas.values());
            commitUserTransaction();

            return;
        }
        catch (Throwable e) {
            retries++;
            if (logger.isDetailTraceEnabled()) {
                // dump the error stack trace
                StringWriter sw = new StringWriter();
                try {
                    e.printStackTrace(new PrintWriter(sw, true));
                    sw.flush();
                    sw.close();
                }
                catch (Throwable t) {
                    t.printStackTrace();
                }
                logger.traceDetail("cancelIndexJob: error=" + sw.toString());
            }
            handleTransactionError(e, retries, "Update IndexAreas to remove UNAVAILABLE status for resync IndexJob failed. ObjectStore: '"
                + objectStoreName + "'");
        }
    }    

    /*
     * Sets the job status for a pause or resume request.
     */
    private void doPauseProcessing(IndexJobStatus jobStatus) {
        try {
            // A failure to change the status is only logged, and the job keeps its earlier status.
            setJobStatus(jobStatus);            
        } catch (Throwable t) {
            logErrMsg("Pause processing failed to set status. ObjectStore: '" + objectStoreName + "'", t);
        }
    }

    /**
     * Set the job status of the index job in the database.
     */
    private void setJobStatus(IndexJobStatus status) {
        // Updates the status in its own local transaction, retried through handleTransactionError.
        // The value written is status.getValue().
        int retries = 0;
        DBStatement stmt = null;

        for (;;) {
            try {
                DBContext dbcon = beginLocalTransaction(objectStoreId);

                stmt = new DBStatement(dbcon);
                stmt.addSQL("update " +
                    stmt.getQualifiedDBObjectName("IndexJob") + " set job_status = ? where object_id = ?");
                stmt.addInBinding(Integer.valueOf(status.getValue()));
                stmt.addInBinding(indexJobId);
                stmt.executeCount();
                stmt.close();
                stmt = null;
                commitLocalTransaction();
                return;
            } catch (EngineRuntimeException e) {
                try {
                    if (null != stmt) stmt.close();
                    
                    retries++;
                    if (logger.isDetailTraceEnabled()) {
                        // dump the error stack trace
                        StringWriter sw = new StringWriter();
                        try {
                            e.printStackTrace(new PrintWriter(sw, true));
                            sw.flush();
                            sw.close();
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                        logger.traceDetail("setJobStatus: retries=" + retries + "; error=" + sw.toString());
                    }
                } catch (Throwable t) {

                }
                handleTransactionError(e,
                    retries,
                    "Update IndexJob status failed. ObjectStore: '" + objectStoreName + "'");
            }
        }
    }
    
    /**
     * Checks whether the index job may keep generating index requests now.
     * Returns false if the job must exit, is throttled, or is outside its schedule.
     */
    public boolean canRunJobNow(String indexJobLogInfo) {
        // check the database for exit conditions at most once per check interval
        if ((System.currentTimeMillis() - lastCheckTime) > maxChkWaitTime) {
            // mustExit does not move lastCheckTime; addAndLogCountSubmitted does. Until it runs,
            // each call past the interval queries the database.
            if (mustExit()) {
                return false;
            }
        }
        // Throttling is checked only after this run has submitted something. mustExit runs first,
        // so a pending abort or pause takes precedence over the hold.
        if (submittedCountThisIteration > 0) {
            if (shouldThrottleJob()) {
                if (mustExit()) {
                    return false;
                }
                logger.traceDetail(indexJobLogInfo + "On hold due to throttle constraint");
                shouldExit = true;
                return false;
            }
        }
        // Leaving the timeslot also ends the run, after a final mustExit. The job stays in
        // progress and continues in the next slot.
        if (!isScheduleOk(System.currentTimeMillis())) {
            if (mustExit()) {
                return false;
            }
            logger.traceDetail(indexJobLogInfo + "Stopped due to timeslot constraint");
            shouldExit = true;
            return false;
        }
        return true;
    }

    /**
     * Adds a batch to the per-run count. At most once per maxChkWaitTime it logs the cumulative
     * total and a rate. Example: 6000 this run over a 30000 ms gap gives 6000 * 1000 / 30000 = 200
     * records per second.
     */
    public void addAndLogCountSubmitted(String indexJobLogInfo, int countSubmitted, boolean isResyncStage2) {
        submittedCountThisIteration += countSubmitted;
        if ((System.currentTimeMillis() - lastCheckTime) > maxChkWaitTime) {
            long oldCheckTime = lastCheckTime;
            lastCheckTime = System.currentTimeMillis();
            if (logger.isSummaryTraceEnabled()) {
                StringBuilder sb = new StringBuilder(indexJobLogInfo);
                if (isResyncStage2) 
                    sb.append("Stage 2. ");
                sb.append("Inserting requests. Total cumulative records submitted so far: ");
                sb.append((submittedCount + submittedCountThisIteration));
                sb.append(", #recs: ");
                sb.append(submittedCountThisIteration);
                sb.append(", #msecs: ");
                sb.append((lastCheckTime - oldCheckTime));
                sb.append(", #recs/second: ");
                sb.append((submittedCountThisIteration * 1000)/(lastCheckTime - oldCheckTime));
                logger.traceSummary(sb);
            }
        }
    }
    
    /**
     * Resumes after a restart. Items before the one whose id equals priorObjectId are skipped on
     * the first pass, and the matching item itself is processed. Later passes visit every item
     * until all report complete. An item that returns false from generateIndexRequests is simply
     * visited again, so every item must eventually complete or set shouldExit through
     * canRunJobNow. If priorObjectId matches no item, the first pass does nothing and the second
     * processes all. Does nothing when indexJobItems is null.
     */
    private void processItemsToIndex() {
        if (null == indexJobItems) {
            return;
        }
        // With no saved position, every item is eligible from the start.
        boolean foundLastItem = (priorObjectId == null);
        int countCompleted = 0;
        // loop until all index job items are complete, resuming after the last processed item
        while (countCompleted < indexJobItems.size()) {
            countCompleted = 0;
            for (IndexJobBaseClassInfo ibc : indexJobItems) {
                if (!foundLastItem) {
                    // In the first pass, the item whose id matches priorObjectId and every later
                    // item are eligible.
                    foundLastItem = ibc.getJobItemId().equals(priorObjectId);
                }
                if (ibc.isComplete()) {
                    ++countCompleted;
                } else if (foundLastItem) {
                    // Recorded before generating, so the heartbeat saves this item as the point to
                    // resume from.
                    priorObjectId = ibc.getJobItemId();
                    if (ibc.generateIndexRequests()) {
                        ++countCompleted;
                    }
                    // Check for the running availability of the index job inside the generateIndexRequests.
                    if (shouldExit) {
                        return;
                    }
                }
            }
            // After the first pass all incomplete items are eligible. The outer loop ends when one
            // full pass counts every item complete.
            foundLastItem = true;
        }
    }

    /**
     * Same two-level recording as recordPchJobDuration, here for object retrieval time.
     */
    public void pchRecordObjectRetieval(long dur) {
    	if(PCH.isRunning == false)
        	return;
    	
    	AveragingMeter retMeter=PCH.lookupAveragingMeterByObjectStore(objectStoreName, "CBR", "Index Job",
    			"Object Retrieval Time Avg ms", AveragingMeter.MeterType.SMA, 0L);
    	retMeter.recordValue(dur);
    	
        Container ijc=PCH.lookupChildContainerByObjectStore(objectStoreName, "CBR", "Index Job");
        ijc=ijc.lookupContainer(indexJobId.toString());
        AveragingMeter am=PCH.lookupAveragingMeterByContainer(ijc, "Object Retrieval Time Avg ms",
            AveragingMeter.MeterType.SMA, 0L);
        am.recordValue(dur);
    }
    
    /**
     * Same two-level recording, here for object query time.
     */
    public void pchRecordObjectQuery(long dur) {
    	if(PCH.isRunning == false)
        	return;
    	
    	AveragingMeter objQueryTimeMeter = PCH.lookupAveragingMeterByObjectStore(objectStoreName, "CBR", "Index Job",
    			"Object Query Time Avg ms", AveragingMeter.MeterType.SMA, 0L);
    	objQueryTimeMeter.recordValue(dur);

    	Container ijc=PCH.lookupChildContainerByObjectStore(objectStoreName, "CBR", "Index Job");
    	ijc=ijc.lookupContainer(indexJobId.toString());
    	AveragingMeter am=PCH.lookupAveragingMeterByContainer(ijc, "Object Query Time Avg ms",
    			AveragingMeter.MeterType.SMA, 0L);
    	am.recordValue(dur);
    }

    /**
     * Verity partitioning counts as enabled only with a positive interval and a property name. Any
     * failure while reading them yields false.
     */
    public static boolean isPartitioningEnabled(ObjectStoreCache osc) {
        try {
            return (IndexAreaCache.getPartitioningInterval(osc) > 0 &&
                IndexAreaCache.getPartitioningPropName(osc) != null);
        }
        catch (Throwable t) {
            return (false);
        }
    }

    /**
     * Text search partitioning counts as enabled when either a date or a string partition property
     * is configured.
     */
    public static boolean isPartitioningEnabledForTextSearch(Id objectStoreId) {
        GCDObject gcdDateProp = GCDHelper.getTextSearchPartitionDateProperty(objectStoreId);
        GCDObject gcdStringProp = GCDHelper.getTextSearchPartitionStringProperty(objectStoreId);
        return gcdDateProp != null || gcdStringProp != null;
    }


    /**
     * An unresolvable local host becomes RETRIEVE_CANT_GET_LOCAL_HOST, thrown to the caller.
     */
    public static String getLocalHost() {
        try {
            InetAddress localMachine = InetAddress.getLocalHost();
            String hostName = localMachine.getHostName();
            return hostName;
        }
        catch (UnknownHostException uhe) {
            throw new EngineRuntimeException(uhe, ExceptionCode.RETRIEVE_CANT_GET_LOCAL_HOST, null);
        }
    }
    
    /**
     * Counts every request of the job, whatever its status, with a 300-second timeout. A failed
     * count is logged and reported as -1, meaning unknown.
     */
    private long countIndexJobRequests() {
        DBStatement stmt = null;
        long nRequests = 0;
        try {
            PerformanceTimer t1 = null;            
            if (logger.isDetailTraceEnabled()) {
                t1 = new PerformanceTimer(true);
            }

            // Uses the database context the call context already holds, without starting a
            // transaction of its own.
            DBContext dbContext = CallState.getCallContext().getDBContext(objectStoreId);
            stmt = new DBStatement(dbContext);
            stmt.setTimeout(300);
            stmt.addSQL("SELECT COUNT(index_job_id) FROM " + stmt.getQualifiedDBObjectName("IndexRequests") + " WHERE index_job_id = ?");
            stmt.addInBinding(indexJobId);
            DBResult res = stmt.execute();
            if (logger.isDetailTraceEnabled()) {
                logger.traceDetail("IndexRequests COUNT query completed in " + t1.getElapsedTime(true) + " msecs");
            }
            if (res.nextRow()) {
                nRequests = res.getLong(0);
            }
            if (logger.isSummaryTraceEnabled()) {
                logger.traceSummary("Object Store: "
                    + objectStoreName
                    + " IndexJob: "
                    + indexJobId
                    + " IndexRequests count: "
                    + nRequests);                
            }
        }
        catch (Throwable e) {
            nRequests = -1;
            logger.error("Can't determine IndexRequest job counts for object store: " + objectStoreName +
                " with IndexJob: " + indexJobId, e);
        }
        finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            }
            catch (Throwable t) {
                logger.error("Failed to close COUNT query", t);
            }
        }
        return (nRequests);
    }    

    private boolean shouldThrottleJob() {
        // Do not throttle the job once all requests have been submitted
        if (timeAllSubmitted != null) {
            return false;
        }
        // Example: maxQueueSize 1000, 800 outstanding and 200 submitted this run gives 1000 >=
        // 1000, so the job is throttled. An unknown count of -1 counts as 0.
        long countRequests = (indexJobRequestsCount == -1) ?
            0 : indexJobRequestsCount;
        return (maxQueueSize != -1 && (countRequests + submittedCountThisIteration) >= maxQueueSize);
    }
    
    /**
     * Works in two stages. A user transaction first removes the old collections and indexes from
     * their index areas. Each removed one is then deleted from its engine in its own local
     * transaction. Returns false, leaving the job in progress, while requests still use an old
     * index or a text search index cannot be write-locked.
     */
    private boolean deleteOldCollections() {        
        // Get old collections and text search indexes from job 
        List<IndexJobIndexToReindex> indexesToDelete = getIndexesToDelete();
        // No old indexes means nothing to delete, so the job can finish.
        if (indexesToDelete == null || indexesToDelete.size() == 0) {
            return true;
        }
        
        int retries = 0;                     
        ObjectStoreCache osc = ObjectStoreCache.getObjectStoreCache(objectStoreId);
        ClassInfo indexAreaCI = osc.getClassInfo(Constants.Class_IndexArea);
        ArrayList<Entry> colsToRemove = null;
        ArrayList<Id> indexAreaIds = null;

        // Check that no requests for this old collection exist in the table
        boolean canDeleteAllCSSIndexes = true;
        // No metadata changes while any old index still has IndexRequests rows.
        if (!canDeleteIndexes(osc, indexAreaCI, indexesToDelete))
            return false;
        
        // Remove the indexes from the index areas
        for (;;) try {
                // get lists of collections and indexes to remove
                beginUserTransaction();

                // Rebuilt on every attempt, so a retried transaction does not carry entries from a
                // failed one.
                colsToRemove = new ArrayList<Entry>();
                indexAreaIds = new ArrayList<Id>();

                HashMap<Id, IndexArea> indexAreas = new HashMap<Id, IndexArea>();
                for (IndexJobIndexToReindex index : indexesToDelete) {
                    IndexArea savedia = indexAreas.get(index.getIndexAreaId());
                    if (null == savedia) {
                        savedia = (IndexArea)
                            IndependentClassRetriever.getObjectById(osc,
                                                                    indexAreaCI, index.getIndexAreaId(),
                                                                    pfWithDependents,
                                                                    pfWithDependents,
                                                                    false, true);
                        indexAreas.put(savedia.get_Id(), savedia);
                    }
                    if (savedia instanceof VerityIndexArea) {
                        VerityCollection vc = null;
                        VerityCollectionList vcl = ((VerityIndexArea)savedia).get_VerityCollections();
                        int k;
                        for (k=0; k<vcl.size(); k++) {
                            vc = (VerityCollection)vcl.get(k);
                            if (vc.get_Id().equals(index.getIndexId())) {
                                break;
                            }
                        }
                        // A collection that is no longer in its area is skipped.
                        if (k >= vcl.size()) {
                            continue;
                        }
                        if (logger.isSummaryTraceEnabled()) {
                            logger.traceSummary("Deleted VerityCollection with name '" + vc.get_CollectionName() +
                                "' from ObjectStore database " + objectStoreName);
                        }
                        // Removed from the area's list at once; the area change is saved below.
                        // The entry is queued for engine deletion, with its area id at the same
                        // position in indexAreaIds.
                        vcl.remove(k);
                        Entry entry = Entry.createInstanceForVerity(vc.get_CollectionName());
                        colsToRemove.add(entry);
                        indexAreaIds.add(index.getIndexAreaId());
                    } else if (savedia instanceof CmTextSearchIndexArea)  {
                        CmTextSearchIndex tsi = null;
                        CmTextSearchIndexList tsiList = ((CmTextSearchIndexArea)savedia).get_TextSearchIndexes();
                        int k;
                        for (k=0; k<tsiList.size(); k++) {
                            tsi = (CmTextSearchIndex)tsiList.get(k);
                            if (tsi.get_Id().equals(index.getIndexId())) {
                                break;
                            }
                        }
                        if (k < tsiList.size()) {
                            if (logger.isDetailTraceEnabled()) {
                                logger.traceDetail("Checking for write access to TextIndex with name '" +
                                    tsi.get_IndexName() + "' from CSS server " + tsi.get_CurrentIndexServer());
                            }
                            // Starts as true, so an error while checking the write lock is logged
                            // and deletion goes ahead.
                            boolean canGetWriteAccess = true;
                            try { 
                                canGetWriteAccess = canGetWriteAccessToIndex(index.getIndexAreaId(), tsi);
                            }
                            catch (EngineRuntimeException ere) {
                                logErrMsg("Unable to check write access to TextIndex '" + tsi.get_IndexName() +
                                    "' in ObjectStore " + objectStoreName, ere);
                            }
                            if (canGetWriteAccess) {
                                Entry entry = Entry.createInstanceForCascade(objectStoreId, (CmTextSearchIndexArea) savedia, tsi);
                                colsToRemove.add(entry);
                                indexAreaIds.add(index.getIndexAreaId());
                                if (logger.isSummaryTraceEnabled()) {
                                    logger.traceSummary("Preparing delete of TextIndex with name '" +
                                        tsi.get_IndexName() +
                                        "' from ObjectStore database " + objectStoreName);
                                }
                                tsiList.remove(k);                                
                            }
                            else {
                                if (logger.isSummaryTraceEnabled()) {
                                    logger.traceSummary("Can not delete TextIndex with name '" +
                                        tsi.get_IndexName() +
                                        "' from CSS server. Write access is not available now. Will retry later.");
                                }
                                // Do not save the changes, the old index is still in use
                                canDeleteAllCSSIndexes = false;
                                // One locked index stops the scan, and no area changes are saved.
                                // The commit still runs and the method returns false, so the whole
                                // deletion is tried again on a later run.
                                break;
                            }
                        }
                    }
                }
                // if here, perform changes in db
                if (canDeleteAllCSSIndexes)
                    saveIndexAreaChanges(indexAreas.values());
                commitUserTransaction();
                break;
            } catch (Throwable e) {
                try {
                    retries++;
                    if (logger.isDetailTraceEnabled()) {
                        // dump the error stack trace
                        StringWriter sw = new StringWriter();
                        try {
                            e.printStackTrace(new PrintWriter(sw, true));
                            sw.flush();
                            sw.close();
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                        logger.traceDetail("deleteOrModifyOldCollections: retries=" + retries + "; error=" + sw.toString());
                    }
                } catch (Throwable t) {

                }
                handleTransactionError(e, retries, "Update IndexAreas to delete obsolete " + 
                    "collections for IndexJob failed. ObjectStore: '" + objectStoreName + "'");
            }
        // only if the previous transaction is successful, the following will be allowed to proceed.
        if (!canDeleteAllCSSIndexes)
            return false;
        else {
            // now that indexes are gone from metadata, delete them from the CBR engine
            EngineRuntimeException indexDeletionException = null;
            List<Entry> indexesFailedDeletion = null;
            // i advances only after an entry is deleted or given up, so retries stay on the same
            // entry and indexAreaIds.get(i) keeps matching colsToRemove.
            for  (int i = 0; i < colsToRemove.size();) { 
                retries = 0;
                Entry entry = colsToRemove.get(i);
                for (;;) try {                        
                        // The area is reloaded to get the name used for text search deletion.
                        beginLocalTransaction(objectStoreId);
                        Id indexAreaId = indexAreaIds.get(i);
                        IndexArea ia = (IndexArea)IndependentClassRetriever.getObjectById(osc,
                            indexAreaCI, indexAreaId, null, null, false, true);

                        if (entry.mCBRType == CBRSearchType.VERITY) {
                            deletedVerityCollection(entry.mCollectionName);
                        } else {
                            deleteTextSearchIndex(osc, entry, indexAreaId, ia.get_Name());
                        }
                        if (retries > 0) {
                            logger.info("Successfully deleted collection '" + entry.mCollectionName + "' after retries");
                        }
                        commitLocalTransaction();
                        break;
                    } catch (Exception e) {
                        try {
                            retries++;
                            if (logger.isDetailTraceEnabled()) {
                                // dump the error stack trace
                                StringWriter sw = new StringWriter();
                                try {
                                    e.printStackTrace(new PrintWriter(sw, true));
                                    sw.flush();
                                    sw.close();
                                } catch (Throwable t) {
                                    t.printStackTrace();
                                }
                                logger.traceDetail("deleteOrModifyOldCollections2: retries=" + retries + "; error=" + sw.toString());
                            }
                        } catch (Throwable t) { }
                        // If handleTransactionError throws, the method ends at once with
                        // CBR_TS_INDEX_DATA_DELETE_FAILED for this entry.
                        try {
                            handleTransactionError(e, retries, "Can't delete collection '"
                                    + colsToRemove.get(i).mCollectionName + "' from CBR engine. ObjectStore: '" + objectStoreName + "'");
                            }
                        catch (EngineRuntimeException ere) {
                            // We cannot delete this index, so record the deletion failure.
                            throw new EngineRuntimeException(ere, ExceptionCode.CBR_TS_INDEX_DATA_DELETE_FAILED, new Object[]{entry.mCollectionName});
                        }
                        // Otherwise the first four failures each wait
                        // CBRIndexFileDeleteIntervalSecs (180 by default) and retry. The fifth
                        // records the entry as failed and moves on. Example: five failed attempts
                        // spend about 12 minutes in these sleeps.
                        if (retries <= 4) {
                            // wait for 3 minutes by default
                            int indexFileDeleteInterval = ConfigValueLookup.getValueAsInt("CBRIndexFileDeleteIntervalSecs", 180);
                            if (logger.isDetailTraceEnabled()) {
                                String msg = String.format("CBRIndexer is going to sleep for %d seconds.",
                                    indexFileDeleteInterval);
                                logger.traceDetail(msg);
                            }
                            sleepMsecs(indexFileDeleteInterval * 1000);
                            if (logger.isDetailTraceEnabled()) {
                                logger.traceDetail("CBRIndexer woke up from sleep.");
                            }
                            continue;
                        }
                        else {
                            // accumulate indexes that we could not delete and continue on.
                            if (indexDeletionException == null) {
                                indexDeletionException = 
                                    new EngineRuntimeException(ExceptionCode.CBR_TS_INDEX_DATA_DELETE_FAILED, new Object[]{entry.mCollectionName});
                                indexesFailedDeletion = new ArrayList<Entry>();
                            }
                            indexesFailedDeletion.add(entry);
                            break;
                        }
                    }
                i++;  
            }
            // Failed entries are reported together with the directories to remove: root path plus
            // collection name.
            if (indexesFailedDeletion != null) {
                // Log the collections that could not be deleted
                StringBuilder msgIndexesToDelete = new StringBuilder("Unable to delete text search collection(s):\n");
                for (Entry entry : indexesFailedDeletion) {
                    msgIndexesToDelete.append("\t'");
                    msgIndexesToDelete.append(entry.mCollectionName);
                    msgIndexesToDelete.append("'\n");
                }
                msgIndexesToDelete.append("An administrator should manually delete the collection files by deleting the directories and their contents at:\n");
                for (Entry entry : indexesFailedDeletion) {
                    msgIndexesToDelete.append("\t'");
                    msgIndexesToDelete.append(entry.mPhysicalPath);
                    msgIndexesToDelete.append(File.separator);
                    msgIndexesToDelete.append(entry.mCollectionName);
                    msgIndexesToDelete.append("'\n");
                }                    
                logger.error(msgIndexesToDelete);                    
            }
            // After the report, one exception naming the first failed collection is thrown.
            // processJob's final-stage catch logs it and still ends the job normally.
            if (indexDeletionException != null) {
                throw indexDeletionException;
            }
            return true;
        }        
    }
    
    /**
     * Returns false as soon as one index still has requests, loading each area once into the map
     * as it is met.
     */
    private boolean canDeleteIndexes(ObjectStoreCache osc, ClassInfo indexAreaCI, List<IndexJobIndexToReindex> indexesToDelete) {
        if (indexesToDelete != null) {
            HashMap<Id, IndexArea> indexAreas = new HashMap<Id, IndexArea>();
            for (IndexJobIndexToReindex index : indexesToDelete) {
                IndexArea savedia = indexAreas.get(index.getIndexAreaId());
                if (null == savedia) {
                    savedia = (IndexArea)
                        IndependentClassRetriever.getObjectById(osc, indexAreaCI, index.getIndexAreaId(), pfWithDependents,
                            pfWithDependents, false, true);
                    indexAreas.put(savedia.get_Id(), savedia);
                }
                if (indexRequestsExistForIndex(index.getIndexAreaId(), index.getIndexId())) {
                    return false;
                }
            }
        }
        return true; 
    }
    
    /**
     * Asks for one matching request id with a 60-second timeout. The hints point the query at
     * index I_IndexRequests94 on the two database kinds that take them here.
     */
    private boolean indexRequestsExistForIndex(Id indexAreaId, Id indexationId) { 
        DBContext dbContext = CallState.getCallContext().getDBContext(objectStoreId);
         DBStatementSelect stmt = new DBStatementSelect(dbContext);
         stmt.addToSelectList("object_id");
         stmt.appendFromClause(stmt.getQualifiedDBObjectName("IndexRequests") + " ir");
         stmt.appendWhere(" index_area_id = ? AND indexation_id = ?");          
         stmt.setTopN(1);
         stmt.setTimeout(60);
         stmt.addWhereInBinding(indexAreaId);
         stmt.addWhereInBinding(indexationId);
         // Hint use of index I_IndexRequests94 on DB2 and MSSQL
         if (dbContext.getDBModel() == DatabaseModel.DB2LUW) {
             String hint = "/*<OPTGUIDELINES><IXSCAN TABLE='ir' INDEX='I_IndexRequests94'/></OPTGUIDELINES>*/";
             stmt.setIndexHint(hint);
         }
         else if (dbContext.getDBType() == DatabaseType.MSSQL) {
             stmt.setIndexHint("I_IndexRequests94");
         }
         try {
             DBResult result = stmt.execute();
             return result.nextRow();
         }
         finally {
             stmt.close();
         }
    }
    
    private boolean canGetWriteAccessToIndex(Id indexAreaId, CmTextSearchIndex tsIndex) {
        // Check to see that index can be locked for write. If YES, then text cbr-helper will probably
        // accept a delete request.
        TextSearchServerSelector tsSelector = new TextSearchServerSelector(objectStoreId, indexAreaId, tsIndex.get_Id(),
            tsIndex.get_CurrentIndexServer(), null);
        return tsSelector.isIndexWriteLockReleased();        
    }
    
    /**
     * Deletes one text search index in three steps. First it releases the indexer or searcher on
     * every server of the area, then tries the cached index server, then tries the remaining
     * servers until one deletes it. Servers that fail to connect are marked unavailable and
     * excluded. Throws CBR_TS_INDEX_DATA_DELETE_FAILED when no server deleted it.
     */
    private void deleteTextSearchIndex(ObjectStoreCache osc, Entry entry, Id indexAreaId, String indexAreaName) throws Exception {
        CSECollection cseColl = null;
        
        List<Id> excludedServers = new ArrayList<Id>();
        
        TextSearchServerData tsServer = null;

        // release searcher or indexer of the collection on each text search server of the index area
        List<TextSearchServerData> tsServers =
            TextSearchServerCache.getTextSearchServersByIndexArea(osc.getObjectStoreId(), indexAreaId);
        
        try
        {
            // An exception leaves this loop, so servers after the failing one are not released.
            // Only a connection failure marks the server and excludes it from the delete attempts.
            for (Iterator<TextSearchServerData> iterator = tsServers.iterator(); iterator.hasNext();)
            {
                tsServer = iterator.next();
                CSEConnection conn = tsServer.getCSEConnection();
                cseColl = CSEManager.getCollection(conn, entry.mCollectionName, entry.mConfigPath, entry.mPhysicalPath);
    
                // If a collection exists, then release the index writer/searcher
                if (null != cseColl)
                {
                    // What is released depends on the server mode: both for index-and-search
                    // servers, the indexer for index servers, and the searcher otherwise.
                    TextSearchServerMode mode = tsServer.getMode();
                    if (TextSearchServerMode.INDEX_AND_SEARCH.equals(mode))
                    {
                        cseColl.releaseIndexer();
                        cseColl.releaseSearcher();
                    }
                    else if (TextSearchServerMode.INDEX.equals(mode))
                    {
                        cseColl.releaseIndexer();
                    }
                    else
                    {
                        cseColl.releaseSearcher();
                    }
                    CSEManager.closeConnection(cseColl);
                    cseColl = null;
                }
            }
        }
        catch (Exception e)
        {
            if (e instanceof EngineRuntimeException && TextSearchServerCache.isTextSearchServerConnectFailure((EngineRuntimeException) e))
            {
                logger.warn("A problem occurred trying to release searcher/indexer on index " + entry.mCollectionName
                        + " using text search server " + tsServer + ". An alternate text search server will be tried.", e);
                // Mark the server as unavailable and remember that we attempted to use it, even though the attempt failed.
                TextSearchServerCache.markServerAsUnavailable(tsServer);
                excludedServers.add(tsServer.getObjectId());
            }
        }
        finally
        {
            if (null != cseColl)
            {
                CSEManager.closeConnection(cseColl);
                cseColl = null;
            }
        }
        
        boolean deleteSucceeded = false;
        try {
            // The primary server is tried first unless it failed above. It is added to the
            // excluded list either way, so the fallback loop does not try it again.
            if (entry.mIndexServer != null && !excludedServers.contains(entry.mIndexServer.getObjectId())) {
                excludedServers.add(entry.mIndexServer.getObjectId());
                CSEConnection conn = entry.mIndexServer.getCSEConnection();
                cseColl = CSEManager.getCollection(conn, entry.mCollectionName, entry.mConfigPath, entry.mPhysicalPath);
                // A missing collection is not an error; the fallback loop below tries the other
                // servers.
                if (null == cseColl) {
                    // the collection was not found on the index server, try the other servers
                }
                else {                    
                    if (logger.isDetailTraceEnabled()) {
                        logger.traceDetail("Attempting delete of text search collection " + entry.mCollectionId +
                            " using CSS server " + entry.mIndexServer.getObjectId());                            
                    }
                    CSEAdmin admin = CSEManager.getAdmin(conn);
                    admin.deleteCollection(cseColl);
                    deleteSucceeded = true;
                    if (logger.isInfoEnabled()) {
                        String msg = String.format("Deleted text search collection (%s) from CBR engine.",
                            entry.mCollectionName);
                        logger.info(msg);
                    }
                }
            }
        }
        catch (Exception e) {
          // Any exception is swallowed here. A connection failure also marks the server
          // unavailable, and the fallback loop handles the rest.
          if (e instanceof EngineRuntimeException && TextSearchServerCache.isTextSearchServerConnectFailure((EngineRuntimeException) e)) {
              logger.warn("A problem occurred trying to delete index " + entry.mCollectionName +
                  " using text search server " + entry.mIndexServer +
                  ".  An alternate text search server will be tried.", e);
              // Mark the server as unavailable and remember that we attempted to use it, even though the attempt failed.
              TextSearchServerCache.markServerAsUnavailable(entry.mIndexServer);
          }
        }
        finally {
            if(cseColl != null)
                CSEManager.closeConnection(cseColl);
        }
        // Exit immediately if primary server successfully deleted index
        if (deleteSucceeded)
            return;
        
        // The primary server was not able to delete the index, so loop over all remaining
        // servers and delete the collection blindly.
        
        Exception lastException = null;
        cseColl = null;
        tsServer = null;

        Iterator<TextSearchServerData> iter = tsServers.iterator();

        while (iter.hasNext()) {
            try {
                tsServer = iter.next();
                // Each server is tried at most once in the whole method.
                if (excludedServers.contains(tsServer.getObjectId())) {
                     continue;
                }
                excludedServers.add(tsServer.getObjectId());

                CSEConnection conn = tsServer.getCSEConnection();
                CSEAdmin admin = CSEManager.getAdmin(conn);
                
                // Get the collection.
                //
                cseColl =
                    CSEManager.getCollection(conn, entry.mCollectionName, entry.mConfigPath,
                        entry.mPhysicalPath);
    
                // If the collection is null then there's no index on this server to delete.
                //
                if (null == cseColl) {
                    // A server without the collection is skipped without recording an error.
                    continue;
                }
    
                // Delete the collection.
                //
                admin.deleteCollection(cseColl);
                deleteSucceeded = true;
                
                // Again, only print message if delete succeeds
                if (logger.isInfoEnabled()) {
                    String msg = String.format("Deleted text search collection (%s) from CBR engine.",
                        entry.mCollectionName);
                    logger.info(msg);
                }
            }
            catch (Exception e) {
              if (e instanceof EngineRuntimeException && TextSearchServerCache.isTextSearchServerConnectFailure((EngineRuntimeException) e)) {
                  logger.warn("A problem occurred trying to delete index " + entry.mCollectionName +
                      " using text search server " + tsServer +
                      ".  An alternate text search server will be tried.", e);
                  // Mark the server as unavailable and remember that we attempted to use it, even though the attempt failed.
                  TextSearchServerCache.markServerAsUnavailable(tsServer);
              }
              // Every exception is kept as lastException and the loop goes on to the next server.
              lastException = e;
            }
            finally {
                if(cseColl != null)
                    CSEManager.closeConnection(cseColl);
            }

            if (deleteSucceeded) {
                // All is well. We successfully deleted the collection (index) from the server.
                return;
            }   
        }
                 
        // With lastException set, the failure carries it as its cause. Otherwise no remaining
        // server held the collection.
        if (lastException != null)
            throw new EngineRuntimeException(lastException, ExceptionCode.CBR_TS_INDEX_DATA_DELETE_FAILED, new Object[]{entry.mCollectionName});
        
        throw new EngineRuntimeException(ExceptionCode.CBR_TS_INDEX_DATA_DELETE_FAILED, new Object[]{entry.mCollectionName});   
    }
    
    /**
     * Removes a Verity collection in two passes over the admin servers. The first detaches it from
     * every search server that lists it and restarts that server. The second deletes the
     * collection wherever it is configured. A failure is logged with the server names and
     * rethrown, and the admin connection is closed in finally.
     */
    private void deletedVerityCollection(String colName) throws Exception
    {
        // First detach the collection from all search servers, then delete
        // the collection on each admin server that has it.
        VAdministration vadmin = getAdmin(colName,null);   
        
        try {
        // names of the admin servers
        String[] adminServerNames = vadmin.getAdminAliasList();
        
        if (logger.isInfoEnabled())
        {
            String msg = String.format("Deleting verity collection (%s) from CBR engine.",
                colName);
            logger.info(msg);
        }
        
        // detach the collection from the search servers
        for (int i = 0; i < adminServerNames.length; i++)
        {
            String[] searchServerNames = (String[]) null;
            int j = -1;
            
            try
            {
                AdminServiceConfiguration asc =
                    AdminServiceConfiguration.getConfiguration(vadmin, adminServerNames[i]);
    
                // names of the search servers
                searchServerNames = asc.getServerAliasList();
                
                // restart servers after collection deletion
                for (j = 0; j < searchServerNames.length; j++)
                {
                    ServerServiceConfiguration svr =
                        ServerServiceConfiguration.getConfiguration(vadmin, searchServerNames[j]);
                    ServerIndex[] oldSI = svr.getCollectionList();
                    if (oldSI.length > 0)
                    {
                        // Builds a list one shorter, without the first entry whose alias is
                        // colName. Example: [A, X, B] with colName X. A is copied and k becomes 1;
                        // X is written at slot 1 but k stays 1; B overwrites slot 1 and k becomes
                        // 2. Ending with k=2 below l=3, [A, B] is saved. With no match, k ends
                        // equal to l.
                        ServerIndex[] newSI = new ServerIndex[oldSI.length - 1];
                        int k = 0;
                        int l = 0;
                        for (l = 0; l < oldSI.length; l++)
                        {
                            if (k < newSI.length)
                            {
                                newSI[k] = oldSI[l];
                            }
                            // skip the collection being deleted
                            if (!(k == l && oldSI[l].getAlias().equals(colName)))
                            {
                                k++;
                            }
                        }
                        // if both are the same size, then the collection is not attached
                        // to this server and there is nothing to restart
                        if (k < l)
                        {
                            // Only servers that listed the collection are saved and restarted.
                            svr.setCollectionList(newSI);
                            svr.save();
                            svr.restart(true); 
                        }
                    }
                }
            }
            catch (Exception e)
            {
                // j is -1 until the search server list was read, so the message names a search
                // server only when the failure happened inside that loop.
                logger.error("Failed collection detach on admin server: " + adminServerNames[i]
                    + ((j >= 0) ? (", search server: " + searchServerNames[j]) : ""));
                throw e;
            }
        }

        // delete the collection data from each server
        for (int i = 0; i < adminServerNames.length; i++)
        {
            try
            {
                AdminServiceConfiguration asc =
                    AdminServiceConfiguration.getConfiguration(vadmin, adminServerNames[i]);

                // names of the collections on this admin server
                String[] collectionNames = asc.getCollectionAliasList();
                
                int j;
                // Linear search for the alias. j equal to the length means this admin server does
                // not hold the collection.
                for (j = 0; j < collectionNames.length && !colName.equals(collectionNames[j]); j++)
                    ;
                
                if (j < collectionNames.length)
                {
                    CollectionConfiguration index =
                        CollectionConfiguration.getConfiguration(vadmin, adminServerNames[i], colName);
                    index.delete(true); 
                    index.save();

                    if (logger.isSummaryTraceEnabled())
                    {
                        logger.traceSummary("Deleted collection '" + colName
                            + "' from Verity filesystem on server " + adminServerNames[i]);
                    }
                }
            } catch (Exception e) {
                logger.error("Failed collection delete on admin server: " + adminServerNames[i]);
                throw e;
            }
        }
        } finally {
            VerityLogonManager.adminDisconnect(vadmin);
        }
    }
    
    /**
     * Disconnects any connection passed in and opens a new admin connection for the object store.
     * The only call here passes null.
     */
    private VAdministration getAdmin(String colName, VAdministration vadmin) throws Exception {
        // disconnect if we already have a connection
        if (vadmin != null) {
            VerityLogonManager.adminDisconnect(vadmin);
        }
        vadmin = null;
        // create a connection to verity
        vadmin = VerityLogonManager.adminConnect(objectStoreId, true);
        return vadmin;
    }

    /**
     * Every local transaction begun through this task turns property access checks and auditing
     * off again, matching the state unitOfWork sets up.
     */
    public DBContext beginLocalTransaction(Id objectStoreId) {
    	DBContext ctx=super.beginLocalTransaction(objectStoreId);

        CallState.getCallContext().getExecutionValues().setPropertyAccessCheckDisabled(true);
        CallState.getCallContext().getExecutionValues().setBypassAuditing(true);
        return ctx;
    }

    /**
     * Same for user transactions.
     */
    public void beginUserTransaction() throws Exception {       
        super.beginUserTransaction();
        
        CallState.getCallContext().getExecutionValues().setPropertyAccessCheckDisabled(true);
        CallState.getCallContext().getExecutionValues().setBypassAuditing(true);
    }

    /**
     * Blob layout: stream version 15 as a raw int, then, through BinaryOutputStream version 15,
     * INDEX_JOB_VERSION, the item count, each item's own write, and the resync stage-two count.
     * The current-format branch of deserializeIndexJobBlob reads exactly this order, so the two
     * must change together.
     */
    public byte[] serializeIndexJobBlob() {
        ByteArrayOutputStream ba = new ByteArrayOutputStream();
        try {
            ObjectOutputStream s = new ObjectOutputStream(ba);
            s.writeInt(15);
            BinaryOutputStream tos = BinaryOutputStream.getInstance((short)15, s);
            tos.writeInt(INDEX_JOB_VERSION);
            if (null == indexJobItems) {
                tos.writeInt(0);
            }
            else {
                tos.writeInt(indexJobItems.size());
                for (IndexJobBaseClassInfo index : indexJobItems) {
                  index.write(tos);
                }
            }
            // This run's submissions are added to the stored stage-two count, which a later resume
            // reads back into submittedCountResyncStage2.
            tos.writeInt(submittedCountResyncStage2 + submittedCountThisIteration);
            tos.flush();
            tos.close();
        } catch (IOException e) {
            throw new EngineRuntimeException(e, ExceptionCode.E_UTIL_EXCEPTION_WRITING_OBJECT, new String[]{"CBRIndexJob"});
        }
        return ba.toByteArray();
    }
    
    public static class CBRIndexJobInputStream extends BinaryInputStream
    {
        public CBRIndexJobInputStream(
                ObjectInputStream stream,
                Connection conn)
                throws IOException
        {
            // Reader for the legacy layout, built with stream version 10. readObject calls go
            // straight to the wrapped ObjectInputStream.
            super((short)10, stream, conn);
        }
        
        protected Object readObjectOverride()
        throws IOException, ClassNotFoundException
        {
            return delegated.readObject();
        }   
    }
    
    /**
     * Restores indexJobItems from the blob based on its leading stream version. Values below 1 or
     * above 15 are rejected. 1 and 2 to 14 are legacy layouts turned into current items. 15 is the
     * layout written by serializeIndexJobBlob.
     */
    private void deserializeIndexJobBlob(byte[] serializedData) {
        boolean isCurrentVersion = false;
        ClassToIndex[] _classesToIndex = null;
        ArrayList<IndexJobItem> _colsToDelete = null;
        int version = -1;
        Id lastObjectId = null;

        ByteArrayInputStream bi = new ByteArrayInputStream(serializedData);
        try {
            ObjectInputStream in = new ObjectInputStream(bi);
            version = in.readInt();
            if (version < 1 || version > 15) {
                throw new EngineRuntimeException(ExceptionCode.E_UNSUPPORTED_STREAM, new Object[]{Integer.valueOf(version), "CBRIndexJob"});
            } else if (version < 2) {
                // Version 1 data is converted into index job items, resuming after the last processed object.
                lastObjectId = priorObjectId;
                if (logger.isDetailTraceEnabled()) {
                    logger.traceDetail("CBRIndexer.deserializeIndexJobBlob serialized with version " + version);
                }                
                
                if (logger.isDetailTraceEnabled()) {
                    logger.traceDetail("CBRIndexer.deserializeIndexJobBlob starting collectionsByBaseClass = (HashMap<Id, ArrayList<RepositoryObject>>)in.readObject();");
                }
                // Legacy reindex entries go through addIndexToReindex, so duplicates and dual
                // counterparts are handled as in a fresh allocation. Area ids come from the
                // caches.
                HashMap<Id, CBREngineType> dualIds = new HashMap<Id, CBREngineType>();
                HashMap<Id, ArrayList<RepositoryObject>> roMap = 
                    (HashMap<Id, ArrayList<RepositoryObject>>) in.readObject();
                indexJobItems = null;
                for (Map.Entry<Id, ArrayList<RepositoryObject>> entry : roMap.entrySet()) {
                    for (RepositoryObject ro : entry.getValue()) {
                        if (ro instanceof CmTextSearchIndex) {
                            CmTextSearchIndex tsi = (CmTextSearchIndex)ro;
                            addIndexToReindex(CBREngineType.CASCADE, dualIds, CSEIndexAreaCache.getIndexAreaIdFromIndexationId(objectStoreId, tsi.get_Id()), tsi.get_Id(), (Id)tsi.get_BaseClassIds().get(0), null, false);
                        }
                        else if (ro instanceof VerityCollection) {
                            VerityCollection vc = (VerityCollection) ro;
                            addIndexToReindex(CBREngineType.VERITY, dualIds, IndexAreaCache.getIndexAreaId(vc), vc.get_Id(), (Id)vc.get_BaseClassIds().get(0), null, false);
                        }
                    }
                }
                if (logger.isDetailTraceEnabled()) {
                    logger.traceDetail("CBRIndexer.deserializeIndexJobBlob starting collectionBaseClassIds");
                }
                // Unused legacy fields are read and dropped to move the stream forward.
                in.readObject();    // collectionBaseClassIds
                if (logger.isDetailTraceEnabled()) {
                    logger.traceDetail("CBRIndexer.deserializeIndexJobBlob starting classesByBaseClass");
                }
                in.readObject();    // classesByBaseClass
                if (logger.isDetailTraceEnabled()) {
                    logger.traceDetail("CBRIndexer.deserializeIndexJobBlob starting classesToIndex");
                }
                _classesToIndex = (ClassToIndex[]) in.readObject();
                if (logger.isDetailTraceEnabled()) {
                    logger.traceDetail("CBRIndexer.deserializeIndexJobBlob starting colsToDelete");
                }
                _colsToDelete = (ArrayList<IndexJobItem>) in.readObject();
                if (logger.isDetailTraceEnabled()) {
                    logger.traceDetail("CBRIndexer.deserializeIndexJobBlob starting in.close();");
                }
                // Now update location in job if this version is resuming part way through
                lastObjectId = priorObjectId;
                // For legacy layouts the saved position moves from priorObjectId into each item
                // through setLastObjectIds below. Clearing priorObjectId makes processItemsToIndex
                // start at the first item.
                priorObjectId = null;
                in.close();
            } else if (version < 15) {
                CBRIndexer.CBRIndexJobInputStream tis = new CBRIndexJobInputStream(in, CallState.getCallContext().getConnection());
                int indexJobVersion = tis.readInt();
                if (logger.isDetailTraceEnabled()) {
                    logger.traceDetail("CBRIndexer.deserializeIndexJobBlob serialized with index job version " + indexJobVersion);
                }
                // This layout accepts index job versions up to 2 only.
                if (indexJobVersion > 2) {
                    throw new EngineRuntimeException(ExceptionCode.E_UNSUPPORTED_STREAM, new Object[]{Integer.valueOf(indexJobVersion), "CBRIndexJob"});
                }
                if (logger.isDetailTraceEnabled()) {
                    logger.traceDetail("CBRIndexer.deserializeIndexJobBlob starting collectionsByBaseClass = (HashMap<Id, ArrayList<RepositoryObject>>)in.readObject();");
                }
                HashMap<Id, CBREngineType> dualIds = new HashMap<Id, CBREngineType>();
                int nEntries = tis.readInt();
                for (; nEntries-- > 0;) {
                    Id baseClassId = tis.getId();
                    int nIndexes = tis.readInt();
                    if (nIndexes > 0) {
                        for (; nIndexes-- > 0;) {
                            if (logger.isDetailTraceEnabled()) {
                                logger.traceDetail("CBRIndexer.deserializeIndexJobBlob reading one HashMap<Id, ArrayList<RepositoryObject>>");
                            }
                            IndexToReindex index = (IndexToReindex) tis.readObject();                            
                            // Resync entries keep their resync date; reindex entries pass null.
                            boolean resync = index.itr instanceof IndexJobIndexToResync;
                            addIndexToReindex(index.itr.getCBREngineType(), dualIds, index.itr.getIndexAreaId(),
                                index.itr.getIndexId(), baseClassId,
                                resync ? ((IndexJobIndexToResync)index.itr).getResyncDate() : null, resync);
                        }
                        // Read once per base class that had indexes, so the value read for the
                        // last such base class is kept.
                        submittedCountResyncStage2 = tis.readInt();
                    }
                }
                if (logger.isDetailTraceEnabled()) {
                    logger.traceDetail("CBRIndexer.deserializeIndexJobBlob starting collectionBaseClassIds");
                }
                // read set of collectionBaseClassIds, but discard
                int nCollectionBaseClassIds = tis.readInt();
                // The ids are read only to move past them.
                for (int i = 0; i < nCollectionBaseClassIds; i++)
                    tis.getId();
                
                if (logger.isDetailTraceEnabled()) {
                    logger.traceDetail("CBRIndexer.deserializeIndexJobBlob starting classesByBaseClass");
                }
                // read set of classesByBaseClass, but discard
                int nClassBaseClassIds = tis.readInt();
                for (; nClassBaseClassIds-- > 0;) {
                    tis.getId(); // classId
                    int nClasses = tis.readInt();
                    for (; nClasses-- > 0;)
                        tis.getId();
                }
                
                if (logger.isDetailTraceEnabled()) {
                    logger.traceDetail("CBRIndexer.deserializeIndexJobBlob starting classesToIndex");
                }
                int nClassesToIndex = tis.readInt();
                if (nClassesToIndex > 0)
                    _classesToIndex = new ClassToIndex[nClassesToIndex];
                for (; --nClassesToIndex >= 0;) {
                    // read instances of ClassToIndex
                    if (logger.isDetailTraceEnabled()) {
                        logger.traceDetail("CBRIndexer.deserializeIndexJobBlob reading one (legacy) ClassToIndex");
                    }
                    ClassToIndex cti = new ClassToIndex();
                    // Entries fill the array from its end, so it holds them in reverse stream
                    // order.
                    _classesToIndex[nClassesToIndex] = cti;
                    cti.baseClassId = tis.getId();
                    cti.hasAllSubClasses = tis.readBoolean();
                    int nCollectionsToRemove = tis.readInt();
                    if (nCollectionsToRemove > 0)
                        cti.collectionsToRemove = new HashSet<Id>(nCollectionsToRemove);
                    for (; nCollectionsToRemove-- > 0;)
                        cti.collectionsToRemove.add(tis.getId());
                    int nSubClassIds = tis.readInt();
                    if (nSubClassIds > 0)
                        cti.subClassIds = new HashSet<Id>(nSubClassIds);
                    for (; nSubClassIds-- > 0;)
                        cti.subClassIds.add(tis.getId());
                }
                
                if (logger.isDetailTraceEnabled()) {
                    logger.traceDetail("CBRIndexer.deserializeIndexJobBlob starting colsToDelete");
                }
                int nColsToDelete = tis.readInt();
                if (nColsToDelete > 0) {
                    // Migration jobs read the collections to delete but drop them.
                    if (!isMigrationJob)
                        _colsToDelete = new ArrayList<IndexJobItem>(nColsToDelete);
                    for (; nColsToDelete-- > 0;) {
                        if (logger.isDetailTraceEnabled()) {
                            logger.traceDetail("CBRIndexer.deserializeIndexJobBlob reading one IndexJobItem");
                        }
                        IndexJobItem item = (IndexJobItem) tis.getEngineObject();
                        if (!isMigrationJob)
                            _colsToDelete.add(item);
                    }
                }
                // Now update location in job if this version is resuming part way through
                lastObjectId = priorObjectId;
                priorObjectId = null;
                if (logger.isDetailTraceEnabled()) {
                    logger.traceDetail("CBRIndexer.deserializeIndexJobBlob starting tis.close();");
                }
                tis.close();
            } else {
                // Read using the same format as written by serializeIndexJobBlob
                isCurrentVersion = true;
                // Current layout: the item count and the items, each read by
                // IndexJobBaseClassInfo.read, then the stage-two count. A count of 0 leaves
                // indexJobItems as it was.
                BinaryInputStream tis = BinaryInputStream.getInstance((short)version, in, CallState.getCallContext().getConnection());
                int indexJobVersion = tis.readInt();
                if (logger.isDetailTraceEnabled()) {
                    logger.traceDetail("CBRIndexer.deserializeIndexJobBlob serialized with index job version " + indexJobVersion);
                }
                if (logger.isDetailTraceEnabled()) {
                    logger.traceDetail("CBRIndexer.deserializeIndexJobBlob starting set of index job item data");
                }
                
                int nIndexJobDataItems = tis.readInt();
                if (nIndexJobDataItems > 0) {
                    indexJobItems = new ArrayList<IndexJobBaseClassInfo>(nIndexJobDataItems);
                    for (; nIndexJobDataItems-- > 0;) {
                        IndexJobBaseClassInfo index = IndexJobBaseClassInfo.read(this, tis);
                        indexJobItems.add(index);
                    }
                }
                if (logger.isDetailTraceEnabled()) {
                    logger.traceDetail("CBRIndexer.deserializeIndexJobBlob starting submittedCountResyncStage2");
                }
                submittedCountResyncStage2 = tis.readInt();
                if (logger.isDetailTraceEnabled()) {
                    logger.traceDetail("CBRIndexer.deserializeIndexJobBlob starting tis.close();");
                }
                tis.close();
            }
        } catch (Throwable e) {
            // Engine exceptions pass through. Any other failure becomes E_UNSUPPORTED_STREAM with
            // the version read, or -1 if none was read.
            if (e instanceof EngineRuntimeException) {
                throw ((EngineRuntimeException)e);
            }
            throw new EngineRuntimeException(e, ExceptionCode.E_UNSUPPORTED_STREAM, new Object[]{Integer.valueOf(version), "CBRIndexJob"});
        }

        // Legacy class records become class items in a newly created list. A full-family record
        // becomes one family item; otherwise each recorded subclass becomes its own item with
        // hasAllSubClasses false.
        if (!isCurrentVersion && (_classesToIndex != null) && (_classesToIndex.length > 0)) {
            HashMap<Id, IndexJobCollectionItem> colsToDelete = null;
            if ((_colsToDelete != null) && (_colsToDelete.size() > 0)) {
                colsToDelete = new HashMap<Id, IndexJobCollectionItem>(_colsToDelete.size());
                for (IndexJobItem item : _colsToDelete) {
                    colsToDelete.put(((IndexJobCollectionItem)item).get_IndexationId(), (IndexJobCollectionItem)item);
                }
            }
            // create the new-style array of index job items
            indexJobItems = new ArrayList<IndexJobBaseClassInfo>(_classesToIndex.length);
            for (ClassToIndex cti : _classesToIndex) {
                IndexJobClassToReindex newCti =
                    new IndexJobClassToReindex(this, cti.baseClassId,  cti.hasAllSubClasses);

                if (cti.hasAllSubClasses) {
                    indexJobItems.add(newCti);
                }
                else {
                    for (Id classId : cti.subClassIds) {
                        indexJobItems.add(new IndexJobClassToReindex(this, classId, false));
                    }
                }
                if (cti.collectionsToRemove != null) {
                    for (Id indexId : cti.collectionsToRemove) {
                        // the index area is unknown for legacy jobs
                        Id indexAreaId = null;
                        
                        // determine engine type if possible
                        CBREngineType cbrEngineType = CBREngineType.NONE;
                        // The engine type comes from the saved collection item's area when there
                        // is one, and otherwise stays NONE. The area id is null for all these
                        // entries.
                        IndexJobCollectionItem item = (colsToDelete == null) ? null : colsToDelete.get(indexId);
                        if (item != null) {
                            IndexArea ia = item.get_IndexArea();
                            if (ia instanceof CmTextSearchIndexArea) {
                                cbrEngineType = CBREngineType.CASCADE;
                            } else {
                                cbrEngineType = CBREngineType.VERITY;
                            }
                        }
                        newCti.addIndexToDelete(cbrEngineType, indexAreaId, indexId);
                    }
                }
            }
        }
        
        // Only legacy layouts set lastObjectId, and each item then resumes after that object.
        if ((lastObjectId != null) && (indexJobItems != null)) {
            for (IndexJobBaseClassInfo ibc : indexJobItems) {
                ibc.setLastObjectIds(lastObjectId);
            }
        }

    }

    /**
     * Task name made from the store name and the id.
     */
    protected String getName(Id id, String name) {
        return "CBRIndexer: " + name + " - " + id;
    }

    protected Logger getLogger() {
        return logger;
    }

    /**
     * Write an info message, checking for the appropriate log level for the
     * Info and Summary Trace level values.
     */
    public void logInfoMsg(String msg) {
        // Info level takes precedence. At summary trace the same text goes to the trace instead;
        // otherwise nothing is written.
        if (logger.isInfoEnabled()) {
            logger.info(msg);
        } else if (logger.isSummaryTraceEnabled()) {
            logger.traceSummary(msg);
        }
    }

    private void logErrMsg(String msg, Throwable t) {
        // Prefixes every error with the job id and its descriptive text, or with (no description)
        // when no job is loaded or it has none.
        String desc = indexJob != null ? indexJob.get_DescriptiveText() : null;
        if (desc == null) {
            desc = "(no description)";
        }
        // The msg parameter above typically includes the object store name.
        logger.error("IndexJob: " + indexJobId + " - " + desc + ": " + msg, t);
    }
    
    /**
     * Schedule cache: when the schedule must next be recomputed, the time of the previous call,
     * the configuration epoch used, and the last answer. These fields live on the task object and
     * are not touched by the per-job reset in unitOfWork.
     */
    private long scheduleRecheckTime = 0L;
    private long lastScheduleOkCall = 0L;
    private long scheduleEpoch = -1;
    private boolean isOkToRun = false;
    private TimeslotsInfo oldTsi = null;

    /**
     * Check the scheduling for the background task. The schedule is recalculated when the
     * epoch changes, the recheck time is reached, the clock went backwards, or more than
     * 3 minutes passed since the last call.
     * 
     * @return true if the IndexJobs are supposed to be running now
     */
    private boolean isScheduleOk(long t) {
        // Recomputes the schedule only when needed; otherwise it returns the cached answer.
        // Example: secs 600 means run and recheck in 600000 ms. secs -300 means stop and recheck
        // in 300000 ms. secs 0 means run, with a recheck Integer.MAX_VALUE seconds away.
        long currentEpoch = GCDHelper.getEpoch();
        boolean isEpochChanged = (currentEpoch != scheduleEpoch);
        boolean isRecheckTime = (t >= scheduleRecheckTime);
        // Treat a clock going backwards or a long gap between calls as a change in time,
        // and check the schedule again.
        boolean isLessThan = (t < lastScheduleOkCall);
        // More than 180000 ms since the previous call also forces a recompute.
        boolean isGreaterThan = (t - lastScheduleOkCall > (3*60*1000L));
        lastScheduleOkCall = t;

        if (isEpochChanged || isRecheckTime || isLessThan || isGreaterThan) {
            scheduleEpoch = currentEpoch;
            // Created when needed, so scheduling changes are picked up
            TimeslotsInfo tsi = new TimeslotsInfo(GCDObjectType.TEXT_SEARCH_CONFIGURATION,
                    GCDObjectType.TIMESLOTS_COLLECTION);
            // Non-negative if the schedule allows running now, negative seconds until the next run otherwise
            int secs = BackgroundTask.calculateCurrentScheduledSeconds(tsi);
            
            if (logger.isDetailTraceEnabled()) {
                logger.traceDetail("Indexing jobs -- background task scheduling checked; seconds returned: "
                        + secs + "; reason for calc: "
                        + (isEpochChanged ? "epoch changed" : (isRecheckTime ? "time to recheck"
                                : (isLessThan ? "apparent time change" : "more than 3 minutes"))));
                if (isEpochChanged) {
                    if (tsi.equals(oldTsi)) {
                        logger.traceDetail("Timeslots info has not changed");
                    } else {
                        logger.traceDetail(tsi.dump("\n"));
                    }
                }
                // The previous timeslots object is kept only while detail tracing is on, for the
                // schedule-unchanged message.
                oldTsi = tsi;
            }
            else {
                // Don't waste memory keeping this instance
                oldTsi = null;
            }
            
            // Switches between running and paused are logged at summary trace.
            if (secs >= 0) {
                // schedule says we should run now
                if (!isOkToRun) {
                    // We weren't running before; log schedule change
                    logger.traceSummary("Indexing jobs -- restarting background task, which is scheduled to run for the next " + secs + " seconds");
                }
                isOkToRun = true;
                if (secs == 0) {
                    secs = Integer.MAX_VALUE; // 0 means no end of the run
                }
                scheduleRecheckTime = t + 1000L * secs;
            }
            else {
                // negative value means we should wait this many seconds before running
                if (isOkToRun) {
                    // We were running before; log schedule change
                    logger.traceSummary("Indexing jobs -- pausing background task, "
                            + "next scheduled run is in " + (-secs) + " seconds");
                }
                isOkToRun = false;
                scheduleRecheckTime = t + 1000L * -secs;
            }
        }
        return (isOkToRun);
    }

    /**
     * Set the last failure description on the IndexJob object.
     */
    private void setJobError(Id idxJobId, Throwable t) {
        // Stores the full stack trace text as the job's last failure. A null job id does nothing,
        // and a failure while building the text is rethrown as RuntimeException.
        if (idxJobId == null) {
            return;
        }
        String errMsg = null;
        
        // write the stack trace and exception msg to a string writer
        try {
            StringWriter errStrWriter = new StringWriter();
            t.printStackTrace(new PrintWriter(errStrWriter, true));
            errStrWriter.flush();
            errStrWriter.close();
            errMsg = errStrWriter.toString();
        }
        catch(Exception ex) {
            // but pass any failure exception to the caller
            throw new RuntimeException(ex);
        }

        // check if error message is present
        if (null == errMsg || 0 == errMsg.length()) {
            return;
        }

        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail("CBRIndexer.setJobError: updating Indexb.last_failure_desc column.");
        }
        
        setIndexJobLastFailure(idxJobId, errMsg);
    }

    /**
     * Set the last failure description on the IndexJob object in the database.
     */
    private void setIndexJobLastFailure(Id idxJobId, String errMsg) {
        DBStatement stmt = null;
        // validate the parameters
        if (null == idxJobId || null == errMsg || 0 == errMsg.length())
            return;

        try {
            DBContext dbcon = null;
            // update failure description in a transaction
            boolean inLocalTrans = CallState.getCallContext().isInLocalTransaction(objectStoreId);
            // Reuses an open local transaction and leaves it uncommitted; otherwise it begins its
            // own and commits it here.
            if (inLocalTrans) {
                dbcon = CallState.getCallContext().getDBContext(objectStoreId);
            }
            else {
                dbcon = beginLocalTransaction(objectStoreId);
            }
            stmt = new DBStatement(dbcon);
            stmt.addSQL("update "
                + stmt.getQualifiedDBObjectName("IndexJob")
                + " set last_failure_desc = ? where object_id = ?");
            stmt.addInBinding(errMsg);
            stmt.addInBinding(idxJobId);
            stmt.executeCount();
            stmt.close();
            stmt = null;
            if (!inLocalTrans) {
                commitLocalTransaction();
            }
        }
        catch (Exception e) {
            if (logger.isErrorEnabled()) {
                logger.error("CBRIndexer.setJobError: failed updating IndexJob.last_failure_desc column", e);
            }
            try {
                if (null != stmt)
                    stmt.close();
                // On failure the local transaction is rolled back, including one the caller had
                // open. Errors are logged and not rethrown, so recording a failure does not fail
                // the caller.
                rollbackLocalTransaction();
            }
            catch (Exception e1) {
                if (logger.isErrorEnabled()) {
                    logger.error("CBRIndexer.setJobError: failed closing DB connection. ", e1);
                }            
            }
        }
    }


    /**
     * Indicates whether failure should be retried, after sleeping, and writes the last
     * error to the job when it is retried.
     * 
     * @see com.fentanix.engine.tasks.ScheduledObjectStoreTask#checkIfRetry(int, java.lang.Throwable,
     *      com.fentanix.api.exception.ExceptionCode, java.lang.String)
     */
    protected boolean checkIfRetry(int retries, Throwable t, ExceptionCode ec, String msg) {

        // Always sleeps maxIndexJobFailureWaitTimeInMs first (180000 ms by default), even when it
        // then declines the retry. Errors and maxRetries 0 never retry. With maxRetries 3, retries
        // 1 to 3 go ahead and the 4th does not. Each accepted retry logs the error and stores it
        // on the job.
        sleepMsecs(maxIndexJobFailureWaitTimeInMs);

        // the ExceptionCode is not considered
        
        if ((t instanceof Error) || maxRetries == 0) {
                return (false);
        }
        if (maxRetries !=  -1 && retries > maxRetries) {
            return (false);
        }
        logger.error(msg + "; attempt #" + retries, t);
        setJobError(indexJobId, t);
        return (true);    
    }

    /**
     * Saves only areas that changed (isCurrent false). During each save the
     * text-search-index-created flag is set to true, then restored afterwards. indexAreaModified
     * reflects only this call, since it is reset first.
     */
    private void saveIndexAreaChanges(Collection<IndexArea> indexAreas) {
        indexAreaModified = false;
        for (IndexArea ia : indexAreas) {
            if (ia.isCurrent() == false) {                
                boolean isTSIndexCreateOld = CallState.getCallContext().getExecutionValues().isTextSearchIndexCreated();
                CallState.getCallContext().getExecutionValues().setTextSearchIndexCreated(true);
                try {
                    ia.save(RefreshMode.NO_REFRESH);
                    indexAreaModified = true;
                }
                finally {
                   CallState.getCallContext().getExecutionValues().setTextSearchIndexCreated(isTSIndexCreateOld);
               }
            }      
        }
    }

    public boolean getIsMigrationJob() {
        return isMigrationJob;
    }

    public String getTsDatePartitioningPropName() {
        return tsDatePartitioningPropName;
    }

    public String getTsStringPartitioningPropName() {
        return tsStringPartitioningPropName;
    }

    public String getVerityPartitioningPropName() {
        return verityPartitioningPropName;
    }

    /**
     * Indicates whether object store is configured for dual indexing. 
     * 
     * @return true if the object store is in dual indexing mode
     */
    public boolean getIsDualIndexing() {
        return isDualIndexing;
    }
    
    public Id getIndexJobId() {
        return indexJobId;
    }

    public Id getObjectStoreId() {
        return objectStoreId;
    }

    public String getObjectStoreName() {
        return objectStoreName;
    }

    public Date getIndexJobDateCreated() {
        return indexJobDateCreated;
    }

    /**
     * Returns null until initOK has loaded a job.
     */
    public IndexJobItemList getIndexJobItemList() {
        if (indexJob == null) {
            return null;
        }
        return indexJob.get_IndexItems();
    }

    /**
     * Lookup an IndexJob where IndexJobItem.IndexId matches indexationId.
     * 
     * Returns list of running resync jobs for the indexation Id.
     * 
     */
    public static ArrayList<Id> queryForResyncJob(Id objectStoreId, Id indexationId) {
        // Returns ids of jobs with status 1 or 5 that hold a resync item for the given indexation
        // id; unitOfWork selects those two values as in progress and paused. Query errors are
        // logged, and the ids read up to that point are returned, possibly none.
        ArrayList<Id> listResults = new ArrayList<Id>(1);
        DBContext dbcon = CallState.getCallContext().getDBContext(objectStoreId);
        
        DBStatementSelect stmt = new DBStatementSelect(dbcon);
        stmt.addToSelectList("job.object_id");
        stmt.setFromClause(stmt.getQualifiedDBObjectName("IndexJob") + " job INNER JOIN "
                + stmt.getQualifiedDBObjectName("IndexJobItem") + " item ON job.object_id = item.parent_id");
        stmt.appendWhere("item.object_class_id = ? AND item.indexation_id = ? AND (job.job_status = 1 OR job.job_status = 5)");
        stmt.addWhereInBinding(Constants.Class_CmIndexJobResyncItem);
        stmt.addWhereInBinding(indexationId);
        try {

            try {
                DBResult res = stmt.execute();
                while (res.nextRow()) {
                    listResults.add(res.getId(0));
                }
            }
            catch (Throwable e) {
                logger.error("Failed to query for in progress resync index job item", e);
            }
        }
        finally {
            try {
                if (stmt != null)
                    stmt.close();
            }
            catch (Throwable t) {
                logger.error("Failed to close resync index job item query", t);
            }
        }
        return listResults;
    }
}
