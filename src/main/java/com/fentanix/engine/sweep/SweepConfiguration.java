/*
 * Holds the sweep framework's tunable settings in fields that start at built-in defaults and are
 * replaced when refreshConfiguration runs. A refresh first loads the sweep configuration object
 * from the GCD and, if one is held, copies its delay, batch, lease and timeslot values under
 * classLock. It then reads a second group of settings through ConfigValueLookup outside the lock
 * and publishes them all in one synchronized block. Getters copy fields under the same lock, and
 * getParameters builds a new Parameters snapshot so a caller works from values taken at one
 * moment.
 */
package com.fentanix.engine.sweep;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.gcd.ServerConfigHelper;
import com.fentanix.engine.util.Logger;

import java.util.List;

/**
 * Class to hold and manage the Content Engine Sweep Framework configuration
 * parameters. The configuration information is obtained from the GCD and
 * from configuration value lookups.
 * This class also provides {@link #refreshConfiguration()} which may be used
 * to reload the configuration settings.
 * <p>
 * Note that this class only records settings that are read from the
 * various places; no update action is taken when new values are read.
 */
public class SweepConfiguration
{
    static private Logger logger = Logger.getLogger(SweepConfiguration.class,
            SubSystem.SweepFramework);
    
    /**
     * Internally all code using a configuration value should execute
     * within a block synchronized on this lock
     */
    private String classLock = "$SweepConfigurationLock";
    
    /**
     * Last object loaded from the GCD. A failed load leaves the previous object in place. Until a
     * load succeeds this stays null, and the GCD-backed fields keep their initial values.
     */
    private GCDObject sweepConfig = null;
    
    // global values
    private long defaultDispatcherDelay = 300;
    private int policySweepBatchSize = 2000;
    /**
     * In this group the ...Delay fields are milliseconds and the ...Seconds fields are seconds,
     * matching the units printed by the trace in refreshConfiguration; defaultDispatcherDelay is
     * seconds too.
     */
    private long waitForWorkersDelay = 3000;
    private long waitForWorkersShortDelay = 500;
    private long waitForQueueActivityDelay = 60000;
    private long jobLeaseDurationSeconds = 420;
    private long queueLeaseDurationSeconds = 420;
    private long backgroundSearchLeaseDurationSeconds = 420;
    /**
     * Children of the first timeslots collection under sweepConfig, or null when there is none.
     * getTimeslotList hands out this same reference.
     */
    private List timeslotList = null;
    private long interBatchDelay = 0;
    
    /**
     * This field and the ones below it, through nullSweepHandlerPermits, come from
     * ConfigValueLookup keys prefixed "SweepFramework.", not from the GCD object.
     */
    private int maxValuesAndClause = 120;
    private long jobRetryWaitMax = 64L;
    private long queueRetryWaitMax = 64L;
    private long dbConnectErrorSleep = 1000L;
    private int dbConnectRetryCount = 10;
    private long maxZeroResultQueries = 2L;
    private int queueTableSerializationLevel = 2;
    private long rowsAddedDelayMilliseconds = 1750L;
    private int maxIsClassClausesInQuery = 12;
    private long minimumWorkerExecutionMs = 500L;
    private long endSweepReportingDelayMs = 120000L;
    private int queueQueryScheme = -1;
    private int maxInClausesInQueueQuery = 250;
    private int failureRecordsInsertBatchSize = 50;
    private int failureRecordRetryCount = 3;
    private long failureRecordRetryDelayMs = 500;
    private boolean disableFailureRecordPurge = false;
    private boolean alwaysFallbackOnPushdownError = true;
    private boolean traceObjectsObtained = false;
    private boolean traceObjectStatus = false;
    private boolean traceSuppressErrors = false;
    private boolean enableSmokeTestMode = false;
    private int nullSweepHandlerPermits = -1;
    
    /**
     * getParameters fills and returns a new instance on each call rather than this one.
     */
    private Parameters parameters = new Parameters();
    
    /**
     * Method that refreshes the Sweep Framework configuration settings
     * from the GCD and the configuration value lookups. The only values that
     * actually get refreshed are the subset that are cached by the class.
     */
    public void refreshConfiguration()
    {
        // First load the object from the GCD
        loadConfigFromGCD(false);
        
        // If no GCD object has ever loaded, this whole block is skipped and only the lookup-based
        // settings below are refreshed.
        if (sweepConfig != null)
        {
            synchronized (classLock)
            {
                // Load the parameters from the GCD Configuration collection
                defaultDispatcherDelay = sweepConfig.getLongValue(GCDAttributeId.SWEEP_DEFAULT_DISPATCHER_DELAY, 0, defaultDispatcherDelay);
                // Each read passes index 0 and the field's current value. defaultDispatcherDelay
                // is read as seconds and converted to milliseconds only by its getter.
                policySweepBatchSize = sweepConfig.getIntegerValue(GCDAttributeId.SWEEP_POLICY_CONTROLLED_SWEEP_BATCH_SIZE, 0, policySweepBatchSize);
                waitForWorkersDelay = sweepConfig.getLongValue(GCDAttributeId.SWEEP_WAIT_FOR_WORKERS_DELAY, 0, waitForWorkersDelay);
                waitForWorkersShortDelay = sweepConfig.getLongValue(GCDAttributeId.SWEEP_WAIT_FOR_WORKERS_SHORT_DELAY, 0, waitForWorkersShortDelay);
                waitForQueueActivityDelay = sweepConfig.getLongValue(GCDAttributeId.SWEEP_WAIT_FOR_QUEUE_ACTIVITY_DELAY, 0, waitForQueueActivityDelay);
                jobLeaseDurationSeconds = sweepConfig.getLongValue(GCDAttributeId.SWEEP_JOB_LEASE_DURATION, 0, jobLeaseDurationSeconds);
                queueLeaseDurationSeconds = sweepConfig.getLongValue(GCDAttributeId.SWEEP_QUEUE_SWEEP_LEASE_DURATION, 0, queueLeaseDurationSeconds);
                backgroundSearchLeaseDurationSeconds = sweepConfig.getLongValue(GCDAttributeId.SWEEP_BACKGROUND_SEARCH_LEASE_DURATION, 0, backgroundSearchLeaseDurationSeconds);
                interBatchDelay = sweepConfig.getLongValue(GCDAttributeId.SWEEP_INTER_BATCH_DELAY, 0, interBatchDelay);
                
                // Only the first child of type TIMESLOTS_COLLECTION is used, and its children
                // become timeslotList. A null or empty result sets the list to null rather than
                // keeping the old one.
                List tsList = sweepConfig.getChildren(
                        false, false, false, GCDObjectType.TIMESLOTS_COLLECTION);
                if ((tsList != null) && (tsList.size() > 0))
                {
                    GCDObject tc = (GCDObject)(tsList.get(0));
                    timeslotList = tc.getChildren();
                }
                else
                    timeslotList = null;
            }
        }
        
        // The long trace string is built only when detail tracing is on, so a normal refresh does
        // no concatenation.
        if (logger.isDetailTraceEnabled())
        {
            logger.traceDetail(
                    "defaultDispatcherDelay=" + defaultDispatcherDelay + " seconds" +
                    ", policySweepBatchSize=" + policySweepBatchSize +
                    ", waitForWorkersDelay=" + waitForWorkersDelay  + " ms" +
                    ", waitForWorkersShortDelay=" + waitForWorkersShortDelay + " ms" +
                    ", waitForQueueActivityDelay=" + waitForQueueActivityDelay + " ms" +
                    ", jobLeaseDurationSeconds=" + jobLeaseDurationSeconds + " seconds" +
                    ", queueLeaseDurationSeconds=" + queueLeaseDurationSeconds + " seconds" +
                    ", backgroundSearchLeaseDurationSeconds=" + backgroundSearchLeaseDurationSeconds + " seconds" +
                    ", interBatchDelay=" + interBatchDelay + " ms" +
                    ", timeslotList=" + (timeslotList == null ? "null" : (Integer.valueOf(timeslotList.size()))));
        }
        
        /*
         * Now load the various values into local arrays first, then
         * publish them all together under the lock.
         */
        long[] ival  = new long[16];
        // All 16 numeric settings share one long array, so int results are widened here and
        // narrowed back with casts when published; for an int such as 120 the round trip loses
        // nothing. Slot order must match the publish block below: slot 9 is the insert batch size
        // and slot 10 the minimum worker time, which is not the order the fields are declared in.
        boolean[] bval = new boolean[5];
        // These lookups run outside classLock, so readers are not held up while values are
        // fetched. Each lookup gets the field's current value as its second argument.
        ival[0] = ConfigValueLookup.getValueAsInt(
                "SweepFramework.MaximumValuesAndClause", this.maxValuesAndClause);
        ival[1] = ConfigValueLookup.getValueAsLong(
                "SweepFramework.JobRetryWaitMax", this.jobRetryWaitMax);
        ival[2] = ConfigValueLookup.getValueAsLong(
                "SweepFramework.QueueRetryWaitMax", this.queueRetryWaitMax);
        ival[3] = ConfigValueLookup.getValueAsLong(
                "SweepFramework.DBConnectErrorSleep", this.dbConnectErrorSleep);
        ival[4] = ConfigValueLookup.getValueAsInt(
                "SweepFramework.DBConnectRetryCount", this.dbConnectRetryCount);
        ival[5] = ConfigValueLookup.getValueAsLong(
                "SweepFramework.MaxZeroResultQueries", this.maxZeroResultQueries);
        ival[6] = ConfigValueLookup.getValueAsInt(
                "SweepFramework.QueueTableSerializationLevel", this.queueTableSerializationLevel);
        ival[7] = ConfigValueLookup.getValueAsLong(
                "SweepFramework.RowsAddedDelayMilliseconds", this.rowsAddedDelayMilliseconds);
        ival[8] = ConfigValueLookup.getValueAsInt(
                "SweepFramework.MaxISCLASSClausesInQuery", this.maxIsClassClausesInQuery);
        ival[9] = ConfigValueLookup.getValueAsInt(
                "SweepFramework.FailureRecordsInsertBatchSize", this.failureRecordsInsertBatchSize);
        ival[10] = ConfigValueLookup.getValueAsLong(
                "SweepFramework.MinimumWorkerExecutionTime", this.minimumWorkerExecutionMs);
        ival[11] = ConfigValueLookup.getValueAsLong(
                "SweepFramework.EndSweepReportingDelay", this.endSweepReportingDelayMs);
        ival[12] = ConfigValueLookup.getValueAsInt(
                "SweepFramework.QueueQueryScheme", this.queueQueryScheme);
        ival[13] = ConfigValueLookup.getValueAsInt(
                "SweepFramework.MaxInClausesInQueueQuery", this.maxInClausesInQueueQuery);
        ival[14] = ConfigValueLookup.getValueAsInt(
                "SweepFramework.FailureRecordsRetryCount", this.failureRecordRetryCount);
        ival[15] = ConfigValueLookup.getValueAsLong(
                "SweepFramework.FailureRecordsRetryWait", this.failureRecordRetryDelayMs);
        
        bval[0] = ConfigValueLookup.getValueAsBoolean(
                "SweepFramework.TraceObjectsObtained", this.traceObjectsObtained);
        bval[1] = ConfigValueLookup.getValueAsBoolean(
                "SweepFramework.TraceObjectStatus", this.traceObjectStatus);
        bval[2] = ConfigValueLookup.getValueAsBoolean(
                "SweepFramework.SuppressErrorTrace", this.traceSuppressErrors);
        bval[3] = ConfigValueLookup.getValueAsBoolean(
                "SweepFramework.DisableFailureRecordPurge", this.disableFailureRecordPurge);
        bval[4] = ConfigValueLookup.getValueAsBoolean(
                "SweepFramework.PushdownAlwaysFallback", this.alwaysFallbackOnPushdownError);

        // Smoke test mode and the handler permit count use their own locals but are published in
        // the same block. The permit count is exposed only through getNullSweepHandlerPermits, not
        // through Parameters.
        boolean enSmoke = ConfigValueLookup.getValueAsBoolean(
                "SweepFramework.EnableSmokeTestMode", this.enableSmokeTestMode);
        int nshPermits = 
            ConfigValueLookup.getValueAsInt(
                    "SweepFramework.NullSweepHandlerPermits", 
                    this.nullSweepHandlerPermits);

        // Now lock the class and update all the values.
        synchronized (classLock)
        {
            // Every lookup value is assigned inside one synchronized block, so any reader that
            // copies under classLock, such as getParameters, never sees part of this group updated
            // and part not.
            this.maxValuesAndClause = (int)ival[0];
            this.jobRetryWaitMax = ival[1];
            this.queueRetryWaitMax = ival[2];
            this.dbConnectErrorSleep = ival[3];
            this.dbConnectRetryCount = (int)ival[4];
            this.maxZeroResultQueries = ival[5];
            this.queueTableSerializationLevel = (int)ival[6];
            this.rowsAddedDelayMilliseconds = ival[7];
            this.maxIsClassClausesInQuery = (int)ival[8];
            this.failureRecordsInsertBatchSize = (int)ival[9];
            this.minimumWorkerExecutionMs = ival[10];
            this.endSweepReportingDelayMs = ival[11];
            this.queueQueryScheme = (int)ival[12];
            this.maxInClausesInQueueQuery = (int)ival[13];
            this.failureRecordRetryCount = (int)ival[14];
            this.failureRecordRetryDelayMs = ival[15];
            
            this.traceObjectsObtained = bval[0];
            this.traceObjectStatus = bval[1];
            this.traceSuppressErrors = bval[2];
            this.disableFailureRecordPurge = bval[3];
            this.alwaysFallbackOnPushdownError = bval[4];

            this.enableSmokeTestMode = enSmoke;
            
            this.nullSweepHandlerPermits = nshPermits;
        }

        // This trace runs after the publish block, so it prints the values now in effect.
        if (logger.isDetailTraceEnabled())
        {
            logger.traceDetail(
                "maxValuesAndClause=" + this.maxValuesAndClause +
                ", jobRetryWaitMax=" + this.jobRetryWaitMax +
                ", queueRetryWaitMax=" + this.queueRetryWaitMax +
                ", dbConnectErrorSleep=" + this.dbConnectErrorSleep +
                ", dbConnectRetryCount=" + this.dbConnectRetryCount +
                ", maxZeroResultQueries=" + this.maxZeroResultQueries +
                ", queueTableSerializationLevel=" + this.queueTableSerializationLevel +
                ", rowsAddedDelayMilliseconds=" + this.rowsAddedDelayMilliseconds +
                ", maxIsClassClausesInQuery=" + this.maxIsClassClausesInQuery +
                ", minimumWorkerExecutionMs=" + this.minimumWorkerExecutionMs +
                ", endSweepReportingDelayMs=" + this.endSweepReportingDelayMs +
                ", queueQueryScheme=" + this.queueQueryScheme + 
                ", maxInClausesInQueueQuery=" + this.maxInClausesInQueueQuery +
                ", failureRecordsInsertBatchSize=" + this.failureRecordsInsertBatchSize +
                ", failureRecordRetryCount=" + this.failureRecordRetryCount +
                ", failureRecordRetryDelayMs=" + this.failureRecordRetryDelayMs +
                ", traceObjectsObtained=" + this.traceObjectsObtained +
                ", traceObjectStatus=" + this.traceObjectStatus +
                ", traceSuppressErrors=" + this.traceSuppressErrors +
                ", disableFailureRecordPurge=" + this.disableFailureRecordPurge + 
                ", alwaysFallbackOnPushdownError=" + this.alwaysFallbackOnPushdownError +
                ", enableSmokeTestMode=" + this.enableSmokeTestMode +
                ", nullSweepHandlerPermits=" + this.nullSweepHandlerPermits);
        }
}
    
    /**
     * Method to get the default dispatcher delay time in milliseconds,
     * stored as seconds in the GCD.
     * 
     * @return long
     */
    public long getDefaultDispatcherDelay()
    {
        long val = 0;
        // The field is read under classLock so that it pairs with the writes in
        // refreshConfiguration and the latest published value is seen.
        synchronized (classLock)
        {
            val = this.defaultDispatcherDelay;
        }
        // The field is held in seconds, so the default of 300 is returned as 300000. The
        // multiplication uses the copy taken under the lock.
        return (val * 1000L);
    }
    
    /**
     * Method to get the list of Timeslot objects from the GCD configuration.
     * Returns null if no timeslots collection was found.
     */
    public List getTimeslotList()
    {
        List val = null;
        synchronized (classLock)
        {
            // The held reference is returned directly. It is also null before any GCD object has
            // loaded.
            val = this.timeslotList;
        }
        return val;
    }
    
    /**
     * Method to access the maximum number of values to use in an IN or OR
     * clause in the database.
     */
    public int getMaxValuesAndClause()
    {
        int val = 0;
        synchronized (classLock)
        {
            // This field is one of the lookup group, read from
            // SweepFramework.MaximumValuesAndClause as an int.
            val = this.maxValuesAndClause;
        }
        return val;
    }

    /**
     * Get the size to initialize the NullSweepHandler number of permits.
     */
    public int getNullSweepHandlerPermits()
    {
        int val = -1;
        synchronized (classLock)
        {
            // The -1 initializer is always overwritten here, so the result is exactly the stored
            // field, which itself starts at -1 until a lookup supplies another value.
            val = this.nullSweepHandlerPermits;
        }
        return val;
    }
    
    /**
     * Returns a kind of structure with the queue processing parameters.
     * All the values are copied under the lock so that they all have
     * the same "snapshot" time.
     * 
     * @return Parameter object
     */
    public Parameters getParameters()
    {
        // This local shadows the parameters field of the same name, so that field is never read or
        // changed by this method.
        Parameters parameters = new Parameters();
        synchronized (classLock)
        {
            // The snapshot leaves out defaultDispatcherDelay, timeslotList, maxValuesAndClause and
            // nullSweepHandlerPermits; those are read through their own getters.
            parameters.waitForWorkersDelay = this.waitForWorkersDelay;
            parameters.waitForWorkersShortDelay = this.waitForWorkersShortDelay;
            parameters.waitForQueueActivityDelay = this.waitForQueueActivityDelay;
            parameters.policySweepBatchSize = this.policySweepBatchSize;
            parameters.jobLeaseDurationSeconds = this.jobLeaseDurationSeconds;
            parameters.queueLeaseDurationSeconds = this.queueLeaseDurationSeconds;
            parameters.backgroundSearchLeaseDurationSeconds = this.backgroundSearchLeaseDurationSeconds;
            parameters.interBatchDelay = this.interBatchDelay;
            parameters.jobRetryWaitMax = this.jobRetryWaitMax;
            parameters.queueRetryWaitMax = this.queueRetryWaitMax;
            parameters.dbConnectErrorSleep = this.dbConnectErrorSleep;
            parameters.dbConnectRetryCount = this.dbConnectRetryCount;
            parameters.maxZeroResultQueries = this.maxZeroResultQueries;
            parameters.queueTableSerializationLevel = this.queueTableSerializationLevel;
            parameters.rowsAddedDelayMilliseconds = this.rowsAddedDelayMilliseconds;
            parameters.maxIsClassClausesInQuery = this.maxIsClassClausesInQuery;
            parameters.minimumWorkerExecutionMs = this.minimumWorkerExecutionMs;
            parameters.endSweepReportingDelayMs = this.endSweepReportingDelayMs;
            parameters.queueQueryScheme = this.queueQueryScheme;
            parameters.maxInClausesInQueueQuery = this.maxInClausesInQueueQuery;
            parameters.failureRecordsInsertBatchSize = this.failureRecordsInsertBatchSize;
            parameters.failureRecordRetryCount = this.failureRecordRetryCount;
            parameters.failureRecordRetryDelayMs = this.failureRecordRetryDelayMs;
            parameters.disableFailureRecordPurge = this.disableFailureRecordPurge;
            parameters.alwaysFallbackOnPushdownError = this.alwaysFallbackOnPushdownError;
            parameters.traceObjectsObtained = this.traceObjectsObtained;
            parameters.traceObjectStatus = this.traceObjectStatus;
            parameters.traceSuppressErrors = this.traceSuppressErrors;
            parameters.enableSmokeTestMode = this.enableSmokeTestMode;
        }
        // Each call returns a new instance, so a later call does not rewrite these fields.
        return parameters;
    }
    
    /**
     * Method to load the Sweep Configuration object from the GCD. The object
     * is stored internally.
     * <p>
     * If the object cannot be loaded and the throwOnFailure parameter
     * is <code>false</code> then an error is logged but
     * no exception is thrown.
     * 
     * @param throwOnFailure : boolean to indicate whether an exception should
     *      be thrown if a problem is encountered.
     */
    private void loadConfigFromGCD(boolean throwOnFailure)
    {
        GCDObject obj = null;
        try
        {
            // Any Exception from this fetch, including one from the trace below, lands in the
            // catch and is wrapped with the content-config-failed context.
            obj = ServerConfigHelper.getConfigObject(GCDObjectType.SWEEP_CONFIGURATION);
            if (logger.isDetailTraceEnabled())
            {
                logger.traceDetail("loaded SWEEP_CONFIGURATION from GCD=" + obj.toString());
            }
        }
        catch (Exception e)
        {
            EngineRuntimeException ex = new EngineRuntimeException(e,
                    ExceptionCode.E_UNEXPECTED_EXCEPTION,
                    null,
                    ExceptionContext.CONTENT_LOAD_CONTENT_CONFIG_FAILED,
                    null);
            // refreshConfiguration passes false, so there a failure is logged and the method
            // returns before the assignment, leaving the earlier sweepConfig unchanged.
            if (throwOnFailure)
                throw ex;
            else
            {
                logger.logError(ex);
                return;
            }
        }
            
        // Only a successful load reaches this point, and the new object replaces the old one under
        // the same lock as the other settings.
        synchronized (classLock)
        {
            this.sweepConfig = obj;
        }
    }
    
    /**
     * Protected class used to return a "snapshot" of the
     * configuration settings.
     */
    protected class Parameters
    {
        /**
         * Instances are filled only by getParameters, under classLock, and are not guarded after
         * that, so each one belongs to the caller that received it. Being an inner class, each
         * instance also holds a reference to the SweepConfiguration that built it.
         */
        protected long waitForWorkersDelay;
        protected long waitForWorkersShortDelay;
        protected long waitForQueueActivityDelay;
        protected int policySweepBatchSize;
        protected long jobLeaseDurationSeconds;
        protected long queueLeaseDurationSeconds;
        protected long backgroundSearchLeaseDurationSeconds;
        protected long interBatchDelay;
        
        /**
         * The fields from here on mirror the ConfigValueLookup group, except maxValuesAndClause
         * and nullSweepHandlerPermits.
         */
        protected long jobRetryWaitMax;
        protected long queueRetryWaitMax;
        protected long dbConnectErrorSleep;
        protected int dbConnectRetryCount;
        protected long maxZeroResultQueries;
        protected int queueTableSerializationLevel;
        protected long rowsAddedDelayMilliseconds;
        protected int maxIsClassClausesInQuery;
        protected long minimumWorkerExecutionMs;
        protected long endSweepReportingDelayMs;
        protected int queueQueryScheme;
        protected int maxInClausesInQueueQuery;
        protected int failureRecordsInsertBatchSize;
        protected int failureRecordRetryCount;
        protected long failureRecordRetryDelayMs;
        protected boolean disableFailureRecordPurge;
        protected boolean alwaysFallbackOnPushdownError;
        protected boolean traceObjectsObtained;
        protected boolean traceObjectStatus;
        protected boolean traceSuppressErrors;
        protected boolean enableSmokeTestMode;
    }
}
