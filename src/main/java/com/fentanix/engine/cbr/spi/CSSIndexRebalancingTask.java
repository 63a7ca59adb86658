/*
 * Picks indexes for rebalancing across the text-search servers of this site and marks each one in
 * the TextIndex table with indexing status 2, the value this class counts as rebalancing. Each run
 * first tries to claim a shared DDState row with a conditional timestamp update in one
 * coordinating object store, and it does work only when that update changes a row. It then reads
 * per-server statistics from CSSActiveIndexingCache and splits servers into idle ones and ones
 * with more than one active index. Indexes are taken first from busy servers that share an
 * affinity group with an idle server, then from servers whose average response time exceeds their
 * group average by the overload ratio. The instance fields numIndexesRebalancing and
 * averResTimePerReqSers carry state between the helper calls of one run.
 */
package com.fentanix.engine.cbr.spi;

import com.fentanix.api.constants.IndexingStatus;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.context.DomainContext;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBStatementUpdate;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.gcd.ServerConfigHelper;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.tasks.ScheduledBackgroundTask;
import com.fentanix.engine.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class CSSIndexRebalancingTask extends ScheduledBackgroundTask
{

    /**
     * Uses the CBR subsystem logger; trace calls are guarded by level checks so that message
     * strings are built only when the level is enabled.
     */
    private static final Logger logger = Logger
            .getLogger(CSSIndexRebalancingTask.class, SubSystem.CBR);

    /**
     * Delay between runs in seconds; unitOfWork multiplies it by 1000 and returns it on every
     * path.
     */
    private static final int defaultWaitInSeconds =
            ConfigValueLookup.getValueAsInt("com.fentanix.cbr.RebalancingTask.defaultWaitInSeconds", 120);
    /**
     * Length in seconds of the window that a successful DDState update claims; it is also exposed
     * through getRebalancingWaitInterval.
     */
    private static final int defaultRebelancingWaitInSeconds =
            ConfigValueLookup.getValueAsInt("com.fentanix.cbr.IndexingRebalancing.defaultWaitInSeconds", 300);

    /**
     * Percentage by which a server's average response time must exceed its group average to count
     * as overloaded; with 15 and a group average of 2.0, the server needs more than 2.3.
     */
    private static final int defaultOverloadRatio =
            ConfigValueLookup.getValueAsInt("CBR.TS.ServerDetectOverloadRatio", 15);

    /**
     * A server that already has a rebalancing index must keep at least this many other active
     * indexes before another one is taken from it toward an idle server.
     */
    private static final int minNumIndexesToRebalance =
            ConfigValueLookup.getValueAsInt("com.fentanix.cbr.MinIndexesForRebalance", 2);

    /**
     * Cap on indexes in status 2 at once, which includes those already found in the cache at the
     * start of the run.
     */
    private static final int maxConcurrentRebalancing =
            ConfigValueLookup.getValueAsInt("com.fentanix.engine.cbr.maxConcurrentRebalancing", 2);

    /**
     * Multiplied by the configured MAX_BATCH_SIZE to give the minimum number of submitted ops;
     * with a batch size of 500 and a value of 2, a server needs at least 1000 ops before it can be
     * judged overloaded.
     */
    private static final int minNumBatchesToRebalance =
            ConfigValueLookup.getValueAsInt("com.fentanix.cbr.MinBatchesToRebalance", 2);

    /**
     * Set to the number of status-2 entries found by shouldRebalance, then raised by
     * rebalanceServer; the loops in unitOfWork stop once it reaches maxConcurrentRebalancing.
     */
    private int numIndexesRebalancing     = 0;
    /**
     * Group average last computed by canRebalanceToActive or canRebalanceToInActive;
     * findIndexToRebalance reads it, so one of those methods must run for the same server just
     * before rebalanceServer.
     */
    private double averResTimePerReqSers  = 0.0;
    /**
     * Static and shared by all instances: object stores whose schema revision once matched are
     * added here and never removed, which skips the check on later runs.
     */
    private static ArrayList<Id> availableOSes = new ArrayList<Id>();

    public CSSIndexRebalancingTask()
    {
        // Ties the task's enabled check to the DISPATCHER_ENABLED attribute of the text search
        // configuration object.
        setGCDParameterForEnabledCheck(GCDObjectType.TEXT_SEARCH_CONFIGURATION, GCDAttributeId.DISPATCHER_ENABLED);
    }
    
    @Override
    public long unitOfWork(Id id, GCDObject subsystemConfig)
    {
        if (logger.isModerateTraceEnabled())
            logger.traceModerate(getName(null, null) + ":" + getTaskName() + " is resuming");

        // Attempt to acquire the lock on DDState for this interval.
        int updateCount = lockDDStateForRebalancing();
        // Zero means that no coordinating store was found, that it was not usable, or that its
        // balancing time is still in the future; the run then does nothing but schedule the next
        // one.
        if (updateCount > 0)
        {
            Id thisSiteId = GCDHelper.getServerSiteId();

            // Get all available TextSearch servers in this site.
            List<TextSearchServerData> tsServers = TextSearchServerCache.getAvailableIndexServers(thisSiteId);

            // Stores all indexes for each server
            HashMap<Id, ArrayList<Id>> serverIndexes = new HashMap<Id, ArrayList<Id>>();

            List<TextSearchServerData> inActive = new ArrayList<TextSearchServerData>();
            List<TextSearchServerData> activeWithMoreThanOne = new ArrayList<TextSearchServerData>();

            // shouldRebalance fills inActive, activeWithMoreThanOne and serverIndexes as a side
            // effect, so these collections are valid only after this call.
            if (shouldRebalance(tsServers, inActive, activeWithMoreThanOne, serverIndexes))
            {
                // Slowest servers come first, so both passes below look at the busiest servers
                // first; servers with a zero average, which means no stats, sort to the end.
                Collections.sort(activeWithMoreThanOne, new Comparator<TextSearchServerData>() {
                    public int compare(TextSearchServerData server1, TextSearchServerData server2) {
                        Double response1 = server1.getAverageResponseTime();
                        Double response2 = server2.getAverageResponseTime();
                        return response2.compareTo(response1); // descending order
                    }
                });

                // First pass: take indexes from busy servers that share a group with a server that
                // has no active index.
                if (!inActive.isEmpty())
                {
                    if (logger.isModerateTraceEnabled())
                        logger.traceModerate("Found the following server(s) with no active workload: " + inActive);

                    // Pass 0 skips servers that already have a rebalancing index or an active
                    // index with no stats, and later passes include them; passes end once the cap
                    // is reached or a later pass marks nothing.
                    for (int i=0; i<=maxConcurrentRebalancing && numIndexesRebalancing<maxConcurrentRebalancing; i++)
                    {
                        // Snapshot of the counter so that the end of the pass can tell whether
                        // anything was marked.
                        int preNumIndexesRebalancing = numIndexesRebalancing;

                        Iterator<TextSearchServerData> iter = activeWithMoreThanOne.iterator();
                        while (iter.hasNext() && numIndexesRebalancing<maxConcurrentRebalancing)
                        {
                            TextSearchServerData tsData = iter.next();

                            if (i == 0 && (tsData.hasRebalancingIndex || tsData.hasActiveIndexWithNoStats))
                                continue;

                            Id serverId = tsData.getObjectId();
                            ArrayList<Id> indexes = serverIndexes.get(serverId);
                            // Besides deciding, this call sets averResTimePerReqSers, which
                            // rebalanceServer then uses to choose the index.
                            if (canRebalanceToInActive(tsData, inActive, tsServers))
                                rebalanceServer(tsData, indexes);
                        }
                        // Pass 0 is exempt from the no-progress stop because it skipped some
                        // servers that later passes may still use.
                        if (i > 0 && numIndexesRebalancing == preNumIndexesRebalancing)
                            break;
                    }
                }

                // Second pass: take indexes from servers that are overloaded against their own
                // affinity group, again slowest first and under the same cap.
                Iterator<TextSearchServerData> iter = activeWithMoreThanOne.iterator();
                while (iter.hasNext() && numIndexesRebalancing<maxConcurrentRebalancing)
                {
                    TextSearchServerData tsData = iter.next();
                    // Because the list is sorted slowest first, once a server with a zero or lower
                    // average is reached, every server after it also has one, so the pass stops.
                    if (tsData.getAverageResponseTime() <= 0.0)
                    {
                        if (logger.isModerateTraceEnabled())
                            logger.traceModerate("Found " + tsData + " with no stats on it, " +
                                    "indexing rebalancing task will resume at a later time");

                        break;
                    }
                    else
                    {
                        Id serverId = tsData.getObjectId();
                        ArrayList<Id> indexes = serverIndexes.get(serverId);
                        if (canRebalanceToActive(tsData, tsServers))
                            rebalanceServer(tsData, indexes);
                    }
                }
            }
        }

        // With the default of 120 seconds this returns 120000 milliseconds, whether or not the
        // lock was taken.
        return defaultWaitInSeconds * 1000;
    }

    /**
     * Ignores both arguments and always returns the class's simple name, which is used in the
     * trace prefix.
     */
    protected String getName(Id id, String name)
    {
        return "CSSIndexRebalancingTask";
    }

    @Override
    protected Logger getLogger()
    {
        return logger;
    }

    /**
     * Lets other code read the DDState window length in seconds.
     */
    public static int getRebalancingWaitInterval()
    {
        return defaultRebelancingWaitInSeconds;
    }

    // Pairs an ObjectStore id with the domain context it belongs to.
    private static class OSPair {
        /**
         * Set only by the constructor; the coordinating store and the domain context that must be
         * current to reach it.
         */
        Id objectStore;
        DomainContext ctx;

        OSPair(Id os, DomainContext c) {
            objectStore = os;
            ctx = c;
        }
    }

    // use ObjectStore with lowest objectId for coordination
    private static OSPair pickAnObjectStoreForCoordination()
    {
        // Each candidate store must be in the same site as this server.
        Id thisSiteId = GCDHelper.getServerSiteId();

        // Get the current context, we will set it back after we are done with our work.
        DomainContext orig = DomainContext.getCurrent();
        // Every domain context is visited, and each is made current, because the GCDHelper calls
        // below read from the current domain.
        Iterator<DomainContext> iter = DomainContext.iterator();
        // The list of TextSearch enabled ObjectStore(s).
        List<OSPair> gcdObjectStoresInSite = new ArrayList<OSPair>();
        try
        {
            // Collect the TextSearch enabled object stores of this site across all domains.
            while (iter.hasNext())
            {
                DomainContext ctx = iter.next();
                DomainContext.setCurrent(ctx);
                List<GCDObject> objectStores = GCDHelper.getRawObjectStores();
                for (GCDObject objStore : objectStores)
                {
                    Id osSiteId = GCDHelper.getObjectSiteId(objStore);
                    Id osId = objStore.getId();
                    // Only stores in this site that CSEManager reports as text-search enabled are
                    // kept.
                    if ( thisSiteId.equals(osSiteId) && CSEManager.isObjectStoreEnabled(osId) )
                    {
                        gcdObjectStoresInSite.add(new OSPair(objStore.getId(), ctx));
                    }
                }
            }
        }
        finally
        {
            // Reset the context before we go out.
            DomainContext.setCurrent(orig);
        }

        // Callers treat null as "retry later".
        if (gcdObjectStoresInSite.isEmpty()) {
            return null;
        }

        // Sorting by Id and taking the lowest means that instances which see the same
        // configuration choose the same store and so contend on the same DDState row.
        Collections.sort(gcdObjectStoresInSite, new Comparator<OSPair>() {
            public int compare(OSPair object1, OSPair object2) {
                return object1.objectStore.compareTo(object2.objectStore); // ascending order
            }
        });

        return gcdObjectStoresInSite.get(0);
    }

    /**
     * Update DDState
     */
    public static int updateDDState(boolean force)
    {
        // Returns the number of DDState rows updated; a value above zero means the caller holds
        // the rebalancing window until the new balancing time.
        OSPair pair = pickAnObjectStoreForCoordination();
        int updateCount = 0;

        // Get the current context, we will set it back after we are done with our work.
        DomainContext orig = DomainContext.getCurrent();
        
        // No enabled store in this site means nothing can be coordinated, so 0 is returned without
        // touching the context.
        if ( pair == null ) {
            if ( logger.isSummaryTraceEnabled() ) {
                logger.traceSummary("updateDDState did not find an ObjectStore to use for coordination, will retry later.");
            }
            return 0;
        }

        // The outer finally restores the caller's domain context on every path, including
        // exceptions from the transaction.
        try {
            // Set to the domain context for the selected ObjectStore; the DDState
            // table is accessed through that ObjectStore.
            DomainContext.setCurrent(pair.ctx);

            // Check upgrade status of the coordinating OS.
            if (isObjectStoreAvailable(pair.objectStore))
            {
                DBContext dbContext = null;
                DBStatementUpdate updateStmt = null;
                boolean rollback = true;
                try
                {
                    // A local transaction on the coordinating store; it is committed below or
                    // rolled back in the finally block.
                    dbContext = CallState.getCallContext().beginLocalTransaction(pair.objectStore);
                    updateStmt = new DBStatementUpdate(dbContext);
                    updateStmt.setTableName("DDState");
                    // With the default of 300 seconds this is 300000 ms, so the stored time
                    // becomes now plus five minutes.
                    int rebalancingIntervalInMilis = defaultRebelancingWaitInSeconds * 1000;
                    Date updatedBalancingTime = new Date(System.currentTimeMillis() + rebalancingIntervalInMilis);
                    updateStmt.addInsertOrUpdateValue("indexing_balancing_time", updatedBalancingTime);
                 // The first server in the site to come up will see a null value in the DDState.
                    if (!force)
                    {
                        // The unforced update matches only when no time is set yet or the stored
                        // time has passed, so once one caller commits a future time, others in the
                        // same window update nothing; force drops the condition.
                        updateStmt.appendWhere("indexing_balancing_time IS NULL OR indexing_balancing_time < ? ");
                        updateStmt.addWhereInBinding(new Date());
                    }
                    // The count is the row count that the caller interprets as lock acquired or
                    // not.
                    updateCount = updateStmt.executeCount();
                    updateStmt.close();
                    updateStmt = null;
                    // Commit comes before rollback is cleared, so the finally block rolls back
                    // only when something above threw.
                    dbContext.commitConnection();
                    rollback = false;
                }
                finally
                {
                    // The statement is nulled after a normal close, so this closes it only on the
                    // exception path.
                    if (updateStmt != null)
                        updateStmt.close();
                    if (dbContext != null)
                    {
                        if (rollback)
                            dbContext.rollbackConnection();
                        dbContext.close();
                    }
                }

                if ( updateCount > 0 && logger.isModerateTraceEnabled()) {
                    logger.traceModerate("Acquired lock on DDState in object store " + pair.objectStore + " force flag:" + force);
                }
            }
            return updateCount;
        } finally {
            // Reset the context before we go out.
            DomainContext.setCurrent(orig);
        }
    }

    /**
     * Unforced form used by unitOfWork, so the update only succeeds once the previous window has
     * expired.
     */
    private static int lockDDStateForRebalancing()
    {
        return updateDDState(false);
    }

    /*
     * Collects the per-server statistics and fills the inactive and busy server lists.
     * Returns true if
     *  - there is more than one TS server
     *  - there are TS server(s) with more than one active index on them
     *  - fewer than the maximum number of indexes are already being rebalanced
     */
    private boolean shouldRebalance(List<TextSearchServerData> availableServers, List<TextSearchServerData> inActive,
            List<TextSearchServerData> activeWithMoreThanOne, HashMap<Id, ArrayList<Id>> serverIndexes)
    {
        // With one server or none there is nowhere to move work, so the lists stay empty.
        if (availableServers.size() <= 1)
            return false;

        // Recounted from the cache on every run instead of being carried over from the previous
        // one.
        numIndexesRebalancing = 0;

        Iterator<TextSearchServerData> iter = availableServers.iterator();
        while (iter.hasNext())
        {
            TextSearchServerData server = iter.next();
            Id serverId = server.getObjectId();
            ArrayList<TextSearchIndexCache> indexes = CSSActiveIndexingCache.getCacheEntriesForServer(serverId);
            int activeCacheSize = 0;
            int opsSubmitted = 0;
            double opsDuration = 0.0;
            double averageResponseTime = 0.0;

            Iterator<TextSearchIndexCache> iter1 = indexes.iterator();
            while (iter1.hasNext())
            {
                TextSearchIndexCache cache = iter1.next();
                // Status-2 entries count toward the cap whether or not their lease is still
                // current.
                if (cache.getIndexingStatus() == 2)
                {
                    numIndexesRebalancing++;
                    server.hasRebalancingIndex = true;
                    server.numRebalancingIndexes++;
                }
                // Ops and durations are summed over all entries for the server, including those
                // whose lease has expired.
                opsSubmitted += cache.getOpsSubmitted();
                opsDuration += cache.getOpsDuration();
                // An entry counts as active only while its lease expiry is in the future; only
                // active entries go into serverIndexes.
                if (cache.getLeaseExpiryTime().after(new Date()))
                {
                    activeCacheSize++;
                    ArrayList<Id> cacheIds = serverIndexes.get(serverId);
                    if (cacheIds == null)
                    {
                        cacheIds = new ArrayList<Id>();
                        cacheIds.add(cache.getIndexId());
                        serverIndexes.put(serverId, cacheIds);
                    }
                    else
                    {
                        cacheIds.add(cache.getIndexId());
                    }
                    // An active entry with no submitted ops marks the server, so pass 0 and
                    // canRebalanceToActive skip it.
                    if (cache.opsSubmitted == 0)
                        server.hasActiveIndexWithNoStats = true;
                }
            }

            // For example, 12.0 of duration over 3 ops gives 4.0; with zero ops the average stays
            // 0.0, which later code reads as "no stats".
            if (opsSubmitted > 0)
                averageResponseTime = opsDuration/opsSubmitted;

            server.setTotalOpsSubmitted(opsSubmitted);
            server.setTotalOpsDuration(opsDuration);
            server.setAverageResponseTime(averageResponseTime);
            // numIndexes counts every cache entry, while numActiveIndexes counts only entries with
            // a live lease.
            server.setNumIndexes(indexes.size());
            server.setNumActiveIndexes(activeCacheSize);

            // A server with exactly one active index joins neither list and is never a source or
            // target.
            if (activeCacheSize == 0)
            {
                inActive.add(server);
            } 
            else if (activeCacheSize > 1)
            {
                activeWithMoreThanOne.add(server);
            }
        }

        // Rebalancing goes ahead only when some server has at least two active indexes and the cap
        // is not already reached.
        return !activeWithMoreThanOne.isEmpty() && numIndexesRebalancing<maxConcurrentRebalancing;
    }

    /**
     * Returns true only for a server with no rebalancing or statless index, enough submitted ops,
     * and an average more than the overload ratio above the mean of its group's servers that have
     * stats.
     */
    private boolean canRebalanceToActive(TextSearchServerData tsServer, List<TextSearchServerData> availableServers)
    {
        if (!tsServer.hasRebalancingIndex && !tsServer.hasActiveIndexWithNoStats)
        {
            GCDObject cmTextSearchConfig = ServerConfigHelper.getConfigObject(GCDObjectType.TEXT_SEARCH_CONFIGURATION);
            int maxBatchSize = cmTextSearchConfig.getIntegerValue(GCDAttributeId.MAX_BATCH_SIZE,
                    0, 1000);

            // Too few ops make the average unreliable, so such a server is never treated as
            // overloaded.
            if (tsServer.totalOpsSubmitted < (maxBatchSize*minNumBatchesToRebalance))
                return false;

            double averageResponseTime = 0.0;
            int totalServers = 0;
            Iterator<TextSearchServerData> iter = availableServers.iterator();
            while (iter.hasNext())
            {
                TextSearchServerData server = iter.next();
                // Servers with a zero average are left out of the group mean.
                if (server.getAverageResponseTime() > 0.0)
                {
                    // affinity group match
                    if (server.getObjectId().equals(tsServer.getObjectId()) || areServersBelongToSameGroup(tsServer, server))
                    {
                        averageResponseTime += server.getAverageResponseTime();
                        totalServers++;
                    }
                }
            }

            // Less than two servers in the affinity group
            if (totalServers < 2)
                return false;

            // The mean includes tsServer itself; it is stored in the field because
            // findIndexToRebalance reads it next.
            averResTimePerReqSers = averageResponseTime/totalServers;
            double averResTimePerReqSer = tsServer.getAverageResponseTime();
            int activeIndexes = tsServer.getNumActiveIndexes();
            int totalIndexes = tsServer.getNumIndexes();

            // For example, a server average of 2.6 against a group mean of 2.0 gives 30 percent,
            // which is above 15, so the method returns true.
            double PercentageDiff = ((averResTimePerReqSer - averResTimePerReqSers)/averResTimePerReqSers) * 100;
            if (PercentageDiff > defaultOverloadRatio)
            {
                if (logger.isSummaryTraceEnabled())
                    logger.traceSummary("Found overloaded " + tsServer.toString() + " with an average " +
                            "response time of " + averResTimePerReqSer + " min(s)" + ", " + activeIndexes +
                            " active indexes and " + totalIndexes + " total indexes. These active indexes " +
                            "will be rebalanced.");

                return true;
            }
        }

        return false;
    }

    /**
     * Returns true when any idle server shares tsServer's affinity group; it also stores the group
     * mean for findIndexToRebalance.
     */
    private boolean canRebalanceToInActive(TextSearchServerData tsServer,
            List<TextSearchServerData> inActive,
            List<TextSearchServerData> availableServers)
    {
        // For example, 3 active indexes of which 2 are rebalancing leaves 1, which is below the
        // default of 2, so nothing more is taken.
        if ((tsServer.hasRebalancingIndex()) &&
                ((tsServer.getNumActiveIndexes() - tsServer.getNumRebalancingIndexes()) < minNumIndexesToRebalance))
            return false;

        // Same group-mean computation as in canRebalanceToActive, but with no minimum on the
        // number of servers.
        double averageResponseTime = 0.0;
        int totalServers = 0;
        Iterator<TextSearchServerData> iter = availableServers.iterator();
        while (iter.hasNext())
        {
            TextSearchServerData server = iter.next();
            if (server.getAverageResponseTime() > 0.0)
            {
                // affinity group match
                if (server.getObjectId().equals(tsServer.getObjectId()) || areServersBelongToSameGroup(tsServer, server))
               {
                    averageResponseTime += server.getAverageResponseTime();
                    totalServers++;
                }
            }
        }

        averResTimePerReqSers = averageResponseTime/totalServers;

        boolean canRebalance = false;
        double averResTimePerReqSer = tsServer.getAverageResponseTime();
        int activeIndexes = tsServer.getNumActiveIndexes();
        int totalIndexes = tsServer.getNumIndexes();

        // The first matching idle server is used only for the log message; the marked index is not
        // assigned to it here.
        iter = inActive.iterator();
        while (iter.hasNext())
        {
            TextSearchServerData inActiveServer = iter.next();
            // affinity group match
            if (areServersBelongToSameGroup(tsServer, inActiveServer))
            {
                if (logger.isSummaryTraceEnabled())
                    logger.traceSummary(new StringBuilder()
                    .append("Found ")
                    .append(inActiveServer)
                    .append(" with no active workload, an average response time of ")
                    .append(inActiveServer.averageResponseTime)
                    .append(" min(s), ")
                    .append(inActiveServer.numActiveIndexes)
                    .append(" active indexes and ")
                    .append(inActiveServer.numIndexes)
                    .append(" total indexes. ")
                    .append("Active indexes will be rebalanced on ")
                    .append(tsServer)
                    .append(" with an average response time of ")
                    .append(averResTimePerReqSer)
                    .append(" min(s), ")
                    .append(activeIndexes)
                    .append(" active indexes and ")
                    .append(totalIndexes)
                    .append(" total indexes.").toString());
                return true;
            }
        }

        return canRebalance;
    }

    /**
     * Check if both TS servers are in the same affinity groups
     */
    private static boolean areServersBelongToSameGroup(TextSearchServerData serverFrom, TextSearchServerData serverTo) {
        // Two servers with no affinity group count as one group; if only one of them has a group,
        // they never match.
        Id afGroupIdFrom = serverFrom.getAffinityGroupId();
        Id afGroupIdTo = serverTo.getAffinityGroupId();

        if (afGroupIdFrom == null && afGroupIdTo == null)
          return true;
        else if ((afGroupIdFrom != null && afGroupIdTo != null) && (afGroupIdFrom.equals(afGroupIdTo)))
          return true;

        return false;
    }

    // Picks the index whose removal brings the server's average response time
    // closest to the average response time of its affinity group.
    private TextSearchIndexCache findIndexToRebalance(TextSearchServerData tsServer, ArrayList<Id> indexes,
            ArrayList<Id> excludedIndexes)
    {
        // 0.0 serves as "nothing chosen yet", so the first candidate is always taken.
        double smallestDiffAT = 0.0;
        TextSearchIndexCache indexToReturn = null;

        Iterator<Id> iter = indexes.iterator();
        while (iter.hasNext())
        {
            TextSearchIndexCache cache = CSSActiveIndexingCache.getTextSearchIndexCache(tsServer.getObjectId(), iter.next());

            // Skips indexes already tried in this call, indexes already in status 2, and indexes
            // with no submitted ops.
            if (cache != null &&
                    !excludedIndexes.contains(cache.indexId) &&
                    cache.getIndexingStatus() != 2 &&
                    cache.opsSubmitted != 0)
            {
                // Estimates the server average if this index's ops were gone: duration times
                // remaining ops over total ops squared. For example, 400 of duration over 100 ops
                // with 25 from this index gives 400*75/10000 = 3.0.
                double atAfterIndexRemoved =
                        (tsServer.getTotalOpsDuration() * (tsServer.getTotalOpsSubmitted()-cache.getOpsSubmitted()))/Math.pow(tsServer.getTotalOpsSubmitted(), 2);
                // Distance from the group mean; with a mean of 2.5 the example above gives 0.5,
                // and the smallest distance wins.
                double diffAT = Math.abs(averResTimePerReqSers-atAfterIndexRemoved);

                if (smallestDiffAT == 0.0 || (diffAT < smallestDiffAT))
                {
                    indexToReturn = cache;
                    smallestDiffAT = diffAT;
                }
            }
        }

        return indexToReturn;
    }

    /**
     * Tries candidate indexes from most to least fitting until one conditional update succeeds or
     * the candidates run out.
     */
    private void rebalanceServer(TextSearchServerData tsServer, ArrayList<Id> indexes)
    {
        boolean rebalanced = false;
        // Bounds the retry loop by the number of the server's active indexes.
        int maxFailoverRetries = indexes.size();
        int numRetries = 0;
        ArrayList<Id> excludedIndexes = new ArrayList<Id>();
        TextSearchIndexCache cacheEntry = null;

        do
        {
            cacheEntry = findIndexToRebalance(tsServer, indexes, excludedIndexes);

            // No candidate is left, so the loop ends without marking anything.
            if (cacheEntry == null)
                break;

            Id indexId = (Id) cacheEntry.getId();
            Id osId = cacheEntry.getObjectStoreId();
            // The index is excluded before the update, so a failed attempt moves on to the next
            // candidate.
            excludedIndexes.add(indexId);

            DBContext dbContext = null;
            DBStatementUpdate updateStmt = null;
            boolean rollback = true;

            int updateCount = 0;
            Date updatedLease = null;

            try
            {
                // The TextIndex row lives in the index's own object store, not in the coordinating
                // one.
                dbContext = CallState.getCallContext().beginLocalTransaction(osId);

                // Extends the lease from now by the configured lease interval.
                updatedLease = new Date(System.currentTimeMillis() + CSEIndexAreaCache.getLeaseExpiryTimeInterval());
                updateStmt = new DBStatementUpdate(dbContext);
                updateStmt.setTableName("TextIndex");
                updateStmt.addInsertOrUpdateValue("indexing_status", Integer.valueOf(2));
                updateStmt.addInsertOrUpdateValue("lease_expiry_time", updatedLease);

                // add condition in where clause to remove the race condition between various
                // instances of indexing task while trying to acquire the lock on an index to
                // start indexing.
                updateStmt.appendWhere("object_id = ? AND current_index_server = ? AND lease_expiry_time > ? ");
                // The bindings follow the placeholders in order: index id, owning server, then the
                // current time.
                updateStmt.addWhereInBinding(indexId);
                updateStmt.addWhereInBinding(tsServer.getObjectId());
                // Make sure that the lease has not expired, so a repeated attempt
                // to perform the update fails.
                updateStmt.addWhereInBinding(new Date());
                // Zero rows means the index moved to another server or its lease ran out since the
                // cache was read, and the next candidate is tried.
                updateCount = updateStmt.executeCount();
                updateStmt.close();
                updateStmt = null;
                dbContext.commitConnection();
                rollback = false;
            }
            finally
            {
                if (updateStmt != null)
                    updateStmt.close();

                if (dbContext != null)
                {
                    if (rollback)
                        dbContext.rollbackConnection();
                    dbContext.close();
                }
            }


            // Mirrors the database change in the local cache entry so that the same run and later
            // runs count this index as rebalancing.
            if (updateCount > 0)
            {
                rebalanced = true;
                cacheEntry.setIndexingStatus(2);
                cacheEntry.setLeaseExpiryTime(updatedLease);

                // Raising the counter here is what lets the caller loops in unitOfWork stop at the
                // cap.
                numIndexesRebalancing++;
                tsServer.hasRebalancingIndex = true;
                tsServer.numRebalancingIndexes++;

                if (logger.isSummaryTraceEnabled())
                    logger.traceSummary("Rebalanced " + cacheEntry.toString() + " on " + tsServer.toString());

                try
                {
                    // Update the cache as well.
                    TextSearchIndexData tsIndexDataFromCache = CSEIndexAreaCache.getTextSearchIndexData(osId, indexId);
                    // Also marks the index data in the index-area cache with
                    // IndexingStatus.REBALANCING.
                    tsIndexDataFromCache.setIndexingStatus(IndexingStatus.REBALANCING);
                }
                catch(EngineRuntimeException ere)
                {
                    // Only the "no index found" code is tolerated, because the database update has
                    // already succeeded; any other error propagates.
                    if (!ere.getExceptionCode().equals(ExceptionCode.CBR_TS_NO_INDEX_FOUND_FOR_INDEXATION_ID)) {
                        throw ere;
                    }
                    // ignore if the index is no longer in the metadata cache
                }
            }
        } while (!rebalanced && numRetries++ < maxFailoverRetries);

        // The loop ends without success either when every candidate failed or when none was left.
        if (!rebalanced && logger.isSummaryTraceEnabled())
            logger.traceSummary("Could not find index to rebalance on " + tsServer);
    }

    /**
     * Returns true once the store's schema revision matches the expected one; a success is kept in
     * availableOSes, and any failure returns false, so the next run checks again.
     */
    private static boolean isObjectStoreAvailable(Id osId)
    {
        // No coordinating ObjectStore, return false
        if (osId == null)
        {
            if (logger.isSummaryTraceEnabled()) {
                logger.traceSummary("CSSIndexRebalancingTask did not find TextSearch enabled ObjectStore to " +
                        "co-ordinate rebalancing, will retry later.");
            }
            return false;
        }

        // Check static cache to leverage previous check.
        if (availableOSes.contains(osId))
            return true;

        // Stays false unless the whole try block completes.
        boolean objectStoreAvailable = false;
        String osName = null;

        try
        {
            ObjectStoreCache osc = ObjectStoreCache.getObjectStoreCache(osId);
            osName = osc.getObjectStoreName();

            // The expected revision comes from ObjectStoreCache and is compared with the one
            // recorded in the store's database.
            String schemaRevision = ObjectStoreCache.getObjectStoreSchemaRevision();
            String schemaRevisionDB = osc.getDatabaseSchemaRevision();

            // A mismatch is thrown into this method's own catch so that it shares the logging path
            // below.
            if (!schemaRevision.equals(schemaRevisionDB)) {
                throw new EngineRuntimeException(ExceptionCode.E_UPGRADE_REQUIRED,
                        new Object[]{osName, schemaRevision, schemaRevisionDB});
            }

            objectStoreAvailable = true;

            // Add available Objectstore into the cache
            availableOSes.add(osId);
        }
        catch (Throwable t) {
            // A pending upgrade is logged only at summary trace level; any other failure is logged
            // as a warning with its stack trace.
            if (t instanceof EngineRuntimeException  &&
                    ((EngineRuntimeException) t).getExceptionCode().equals(ExceptionCode.E_UPGRADE_REQUIRED)) {
                if ( logger.isSummaryTraceEnabled() ) {
                    if ( osName == null )
                        osName = getOSName(osId);
                    logger.traceSummary("CSSIndexRebalancingTask is waiting for automatic upgrade of ObjectStore " +
                            osName + " to complete, will retry later.");
                }
            }
            else {
                if ( osName == null ) {
                    osName = getOSName(osId);
                }
                logger.warn("CSSIndexRebalancingTask could not use ObjectStore " + osName +
                        " to co-ordinate rebalancing, will retry later.", t);
            }
        }

        return objectStoreAvailable;
    }

    /**
     * Falls back to the id's string form when the GCD object or its symbolic name cannot be found.
     */
    private static String getOSName(Id osId) {
        String osName = null;
        GCDObject gcdObj = GCDHelper.getObjectNoError(osId);
        if ( gcdObj != null ) {
            osName = gcdObj.getStringValue(GCDAttributeId.SYMBOLIC_NAME, 0);
        }
        if ( osName == null ) {
            // fall back to the ID
            osName = osId.toString();
        }
        return osName;
    }

}
