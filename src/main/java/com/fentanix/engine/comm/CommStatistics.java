package com.fentanix.engine.comm;

import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.content.replication.IdToNameCache;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.util.Logger;
import com.fentanix.pch.Container;
import com.fentanix.pch.Meter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.math.stat.descriptive.SummaryStatistics;

/**
 * This class keeps track of clock skew and transmission time between each source server
 * and all destination sites/servers that it communicates with.  Each destination server
 * has its own individual statistics keeper class.
 *
 */
public class CommStatistics {

    private final static Logger logger = Logger.getLogger(CommStatistics.class, SubSystem.ServerCommunication);

    // <siteId, <serverId, stats> >
    private static Map<Id, Map<Id, CommServerStatistics>> siteServers = Collections.synchronizedMap(new HashMap<Id, Map<Id, CommServerStatistics>>());





    /**
     * Update the stats for a particular server within a site.
     *
     * @param objectStoreId
     * @param siteId
     * @param serverId
     * @param clockSkew
     * @param transmissionTime
     */
    public static void updateStats(Id objectStoreId, Id siteId, Id serverId, long clockSkew, long transmissionTime) {
        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail("CommStatistics.updateStats:"
                    + " site=" + IdToNameCache.getSiteName(siteId)
                    + "; serverId=" + serverId
                    + "; clockSkew=" + clockSkew + "(ms)"
                    + "; roundTrip=" + transmissionTime + "(ms)");
        }
        // The holder for this site and server is created on its first report.
        CommServerStatistics serverStat = getServerStatistics(siteId, serverId);
        serverStat.updateClockSkew(clockSkew);
        serverStat.updateTransmissionTime(transmissionTime);
        // Meters are updated only while PCH is running and an object store is given.
        if (PCH.isRunning && objectStoreId != null) {
            ObjectStoreCache osc = ObjectStoreCache.getObjectStoreCache(objectStoreId);
            String objectStoreName = osc.getObjectStoreName();
            Container c = PCH.lookupChildContainerByObjectStore(objectStoreName, "Server Communication", IdToNameCache.getSiteName(siteId));
            Meter clockSkewMeter = c.lookupMeter("Clock Skew");
            // The meter receives the magnitude, so the sign showing which clock is ahead is lost.
            clockSkewMeter.setValue( Math.abs(clockSkew) );
            Meter transmissionTimeMeter = c.lookupMeter("Transmission Time");
            transmissionTimeMeter.setValue(transmissionTime);
        }
    }

    /**
     * Update the clock skew for a particular server within a site.
     *
     * @param objectStoreId
     * @param siteId
     * @param serverId
     * @param clockSkew
     */
    public static void updateClockSkew(Id objectStoreId, Id siteId, Id serverId, long clockSkew) {
        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail("CommStatistics.updateClockSkew:"
                    + " site=" + IdToNameCache.getSiteName(siteId)
                    + "; serverId=" + serverId
                    + "; clockSkew=" + clockSkew + "(ms)");
        }
        CommServerStatistics serverStat = getServerStatistics(siteId, serverId);
        serverStat.updateClockSkew(clockSkew);
        if (PCH.isRunning) {
            ObjectStoreCache osc = ObjectStoreCache.getObjectStoreCache(objectStoreId);
            String objectStoreName = osc.getObjectStoreName();
            Container c = PCH.lookupChildContainerByObjectStore(objectStoreName, "Server Communication", IdToNameCache.getSiteName(siteId));
            Meter clockSkewMeter = c.lookupMeter("Clock Skew");
            clockSkewMeter.setValue( Math.abs(clockSkew) );
        }
    }

    /**
     * Get a CommServerStatistics object for a particular server in a site.  Useful for
     * any option one might set for different servers in different sites.
     *
     * @param siteId
     * @param serverId
     * @return
     */
    public static CommServerStatistics getServerStatistics(Id siteId, Id serverId) {
        // Double-checked creation: an unlocked read first, then a re-read under the map's lock.
        // Two threads therefore never install separate maps for one site, which would lose the
        // samples recorded in one of them. The same pattern applies per server below.
        Map<Id, CommServerStatistics> serverStatMap = siteServers.get(siteId);
        if (serverStatMap == null) {
            synchronized (siteServers) {
                serverStatMap = siteServers.get(siteId);
                if (serverStatMap == null) {
                    serverStatMap = Collections.synchronizedMap(new HashMap<Id, CommServerStatistics>());
                    siteServers.put(siteId, serverStatMap);
                }
            }
        }
        CommServerStatistics serverStat = serverStatMap.get(serverId);
        if (serverStat == null) {
            synchronized (serverStatMap) {
                serverStat = serverStatMap.get(serverId);
                if (serverStat == null) {
                    serverStat = new CommServerStatistics(serverId);
                    serverStatMap.put(serverId, serverStat);
                }
            }
        }
        return serverStat;
    }

    /**
     * get the clock skew to use for a given site.  This is found by taking the mean of the avg clockSkew from
     * all of the servers in a site.  Note that if there is a large variance/stdDev between the avg clockSkew
     * values for the servers in a site, 0 will be returned and a warning logged.
     *
     * @param siteId
     * @return
     */
    public static long getClockSkewForSite(Id siteId) {
        // No servers gives 0, and one server gives its own mean. For several servers, the result
        // is the mean of the per-server means, or 0 with a warning if their standard deviation
        // exceeds the token TTL. For example, means of 100 and 300 ms have a sample deviation of
        // about 141, which is under 60000, so the result is 200. Means of 0 and 100000 ms have a
        // deviation of about 70711, so the result is 0.
        Map<Id, CommServerStatistics> serverStatMap = siteServers.get(siteId);
        if (serverStatMap == null || serverStatMap.size() == 0) {
            // no servers in site - so no info - return 0
            return 0;
        } else {
            SummaryStatistics siteStats = null;
            synchronized (serverStatMap) {
            Set<Id> serverIds = serverStatMap.keySet();
            for (Id serverId : serverIds) {
                // The single-server case returns during the first iteration.
                if (serverIds.size() == 1) {
                    // only one server - use as is
                    CommServerStatistics serverStats = serverStatMap.get(serverId);
                    // The cast truncates toward zero, and a NaN mean from a holder with no samples
                    // becomes 0.
                    return (long) (serverStats.getAvgClockSkew());
                } else {
                    // get the skew and add to stats
                    if (siteStats == null) {
                        siteStats = new SummaryStatistics();
                    }
                    CommServerStatistics serverStats = serverStatMap.get(serverId);
                    siteStats.addValue(serverStats.getAvgClockSkew());
                }
            }
            }

            // Reached only if no key was iterated.
            if (siteStats == null) {
                return 0l;
            }

            // The deviation is truncated to whole milliseconds before it is compared with the TTL.
            long stddev = (long) siteStats.getStandardDeviation();
            long ttl = CommSecurity.getCommAuthTokenTTL();
            if (stddev > ttl) {
                logger.warn("Large clock skew differences ["+stddev+"(ms)] detected among the servers in site "
                        + IdToNameCache.getSiteName(siteId)+".  Please synchronize server clocks.");
                return 0l;
            }
            // get the mean for clock skew
            return (long) (siteStats.getMean());
        }
    }

    /**
     * Same aggregation as getClockSkewForSite but with no spread check. Returns null when there is
     * no data, and the mean otherwise; that mean can be NaN for a holder with no samples.
     */
    public static Double getAvgTransmissionTimeForSite(Id siteId) {
        Map<Id, CommServerStatistics> serverStatMap = siteServers.get(siteId);
        if (serverStatMap == null || serverStatMap.size() == 0) {
            // no servers in site - so no info - return null
            return null;
        } else {
            SummaryStatistics siteStats = null;
            synchronized (serverStatMap) {
            Set<Id> serverIds = serverStatMap.keySet();
            for (Id serverId : serverIds) {
                if (serverIds.size() == 1) {
                    // only one server - use as is
                    CommServerStatistics serverStats = serverStatMap.get(serverId);
                    return serverStats.getAvgTransmissionTime();
                } else {
                    // get the transmission time and add to stats
                    if (siteStats == null) {
                        siteStats = new SummaryStatistics();
                    }
                    CommServerStatistics serverStats = serverStatMap.get(serverId);
                    siteStats.addValue(serverStats.getAvgTransmissionTime());
                }
            }
            }

            if (siteStats == null) {
                return null;
            }

            // get the mean for transmission time
            return siteStats.getMean();
        }
    }
}
