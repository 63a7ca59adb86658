/*
 * Times one Atmos operation with a PCH Duration and, when asked, counts it as an active thread on
 * a Meter while the operation runs. The three factories look up the Duration under the "Atmos FCD"
 * category and differ only in the thread meter name. They return null when PCH is not running or
 * timing is disabled, so callers must check for null. The constructor starts the timer and raises
 * the meter by one, and stop lowers the meter and stops the timer, once.
 */
package com.fentanix.engine.content.fcprovider.handlers.atmos;

import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.pch.Duration;
import com.fentanix.pch.Meter;

public class AtmosPCHDuration
{
    private Duration             pchdr             = null;
    private String               pchGroupName      = null;

    private boolean              trackThreads      = false;
    private String               threadMeterName   = null;

    /**
     * Makes stop act only once, so the meter is lowered once for its single increment.
     */
    private boolean              counterStopped    = false;

    public AtmosPCHDuration(
        Duration pchdr,
        String pchGroupName,
        String eventName,
        String threadMeterName,
        boolean trackThreads)
    {
        construct(pchdr, pchGroupName, eventName, threadMeterName, trackThreads);
    }

    /**
     * Returns the result of the Duration's stop on the first call and 0 on any later call.
     */
    public long stop()
    {
        if (counterStopped)
        {
            return 0L;
        }
        counterStopped = true;

        if (this.trackThreads)
        {
            threadMeter(-1);
        }

        return pchdr.stop(true);
    }

    private void construct(
        Duration pchdr,
        String pchGroupName,
        String eventName,
        String threadMeterName,
        boolean trackThreads)
    {
        this.pchdr = pchdr;
        this.pchGroupName = pchGroupName;
        this.threadMeterName = threadMeterName;
        this.trackThreads = trackThreads;

        // The timer starts inside the constructor, so an instance is already running when a
        // factory returns it.
        this.pchdr.start();

        if (this.trackThreads)
        {
            threadMeter(1);
        }
    }

    private void threadMeter(
        int val)
    {
        // The meter is looked up again on each change, using the same stored group and meter name
        // for both the increment and the decrement.
        Meter meter = PCH.lookupMeterByServerCategory("Atmos FCD",
                pchGroupName, threadMeterName);
        meter.incrementValue(val);
    }

    protected static AtmosPCHDuration newFileInstance(
        boolean pchEnabled,
        boolean threadTracking,
        String pchGroupName,
        String eventName)
    {
        // Both PCH.isRunning and the caller's flag must be true; otherwise no timer is looked up
        // or started.
        if (PCH.isRunning && pchEnabled)
        {
            Duration elp = PCH.lookupDurationByServerCategory("Atmos FCD",
                    pchGroupName, eventName, "Duration");
            AtmosPCHDuration dur = new AtmosPCHDuration(elp, pchGroupName,
                    eventName, "Threads - File", threadTracking);
            return dur;
        }

        return null;
    }

    protected static AtmosPCHDuration newHTTPInstance(
        boolean pchEnabled,
        boolean threadTracking,
        String pchGroupName,
        String eventName)
    {
        if (PCH.isRunning && pchEnabled)
        {
            Duration elp = PCH.lookupDurationByServerCategory("Atmos FCD",
                    pchGroupName, eventName, "Duration");
            AtmosPCHDuration dur = new AtmosPCHDuration(elp, pchGroupName,
                    eventName, "Threads - HTTP", threadTracking);
            return dur;
        }

        return null;
    }

    protected static AtmosPCHDuration newStreamInstance(
        boolean pchEnabled,
        boolean threadTracking,
        String pchGroupName,
        String eventName)
    {
        if (PCH.isRunning && pchEnabled)
        {
            Duration elp = PCH.lookupDurationByServerCategory("Atmos FCD",
                    pchGroupName, eventName, "Duration");
            AtmosPCHDuration dur = new AtmosPCHDuration(elp, pchGroupName,
                    eventName, "Threads - Stream", threadTracking);
            return dur;
        }

        return null;
    }
}
