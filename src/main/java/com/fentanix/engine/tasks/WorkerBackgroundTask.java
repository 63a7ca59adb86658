package com.fentanix.engine.tasks;

import com.fentanix.pch.Duration;

/**
 * TaskManager sends tasks of this type to WorkerPoolExecutor.scheduleWork. The counter stays null
 * until set.
 */
abstract public class WorkerBackgroundTask extends BackgroundTask
{
    Duration pchDurationCounter = null;

    /**
     * Get the performance capture timer object.
     *
     */
    public Duration getPchDurationCounter()
    {
        return pchDurationCounter;
    }

    /**
     * Set the performance capture timer object.
     *
     */
    public void setPchDurationCounter(Duration pchDurationCounter)
    {
        this.pchDurationCounter = pchDurationCounter;
    }

}
