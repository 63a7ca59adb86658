/*
 * Keeps rolling statistics for one remote server: clock-skew and transmission-time samples, each
 * held in a synchronized sliding window whose size comes from configuration. Each update adds a
 * sample and, with detail tracing on, logs mean, standard deviation and variance with up to three
 * decimals. Readers get the window mean, and the standard deviation for skew.
 */
package com.fentanix.engine.comm;

import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.content.replication.IdToNameCache;
import com.fentanix.engine.util.Logger;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import org.apache.commons.math.stat.descriptive.SynchronizedDescriptiveStatistics;

public class CommServerStatistics {

    private final static Logger logger = Logger.getLogger(CommServerStatistics.class, SubSystem.ServerCommunication);
    
    
    // the id of the server instance
    private Id serverId;
    
    // stats
    private SynchronizedDescriptiveStatistics clockSkew = new SynchronizedDescriptiveStatistics();
    private SynchronizedDescriptiveStatistics transmissionTime = new SynchronizedDescriptiveStatistics();
    
    CommServerStatistics(Id serverId) {
        this.serverId = serverId;
        // With the default window of 5, adding a sixth skew sample drops the oldest, so the mean
        // follows only recent measurements.
        clockSkew.setWindowSize(ConfigValueLookup.getValueAsInt("ServerComm.ClockSkewSampleSize", 5));
        transmissionTime.setWindowSize(ConfigValueLookup.getValueAsInt("ServerComm.TransmissionTimeSampleSize", 100));
    }
    
    public Id getServerId() {
        return serverId;
    }
    
    public void updateClockSkew(long clockSkewVal) {
        // The synchronized statistics object lets several threads add samples to this one
        // instance.
        clockSkew.addValue(clockSkewVal);
        if (logger.isDetailTraceEnabled()) {
            NumberFormat doubleFormatter = new DecimalFormat();
            doubleFormatter.setMaximumFractionDigits(3);
            doubleFormatter.setMinimumFractionDigits(0);
            logger.traceDetail("Clock skew for server " + IdToNameCache.getServerName(serverId)
                    + ": mean=" + doubleFormatter.format(clockSkew.getMean()) + "; stdDev="
                    + doubleFormatter.format(clockSkew.getStandardDeviation()) +"; variance="
                    + doubleFormatter.format(clockSkew.getVariance()));
        }
    }
    
    /**
     * Mean over the samples now in the window, e.g. 10, 20 and 30 give 20.0; it is NaN before any
     * sample is added.
     */
    public double getAvgClockSkew() {
        return clockSkew.getMean();
    }
    /**
     * Standard deviation over the window; a single sample gives 0.
     */
    public double getClockSkewStdDev() {
        return clockSkew.getStandardDeviation();
    }
    
    public void updateTransmissionTime(long transTime) {
        transmissionTime.addValue(transTime);
        if (logger.isDetailTraceEnabled()) {
            NumberFormat doubleFormatter = new DecimalFormat();
            doubleFormatter.setMaximumFractionDigits(3);
            doubleFormatter.setMinimumFractionDigits(0);
            logger.traceDetail("Transmission time for server " + IdToNameCache.getServerName(serverId)
                    + ": mean=" + doubleFormatter.format(transmissionTime.getMean()) + "; stdDev="
                    + doubleFormatter.format(transmissionTime.getStandardDeviation()) +"; variance="
                    + doubleFormatter.format(transmissionTime.getVariance()));
        }
    }
    
    /**
     * By default this averages up to the last 100 transmission samples, NaN if none were added.
     */
    public double getAvgTransmissionTime() {
        return transmissionTime.getMean();
    }
}
