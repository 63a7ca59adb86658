package com.fentanix.engine.content.cache;

/**
 * An approach for changing so the calling thread is not blocked by a population.
 * A  population task should implement this.
 * 
 */
public interface PopulationBackgroundTask
{
    /**
     * Set the bridge object between the population background task and the application thread
     * that initiated the task.
     * 
     * If this is done by the background task, then it needs to be done in a synchronized(this) block
     * and there needs to be a double-check with a short timed wait to make sure the caller
     * receives it.
     */
    void setBridge(PopulationBridge bridge);
    
    /**
     * Get the bridge object between the population background task and the application thread
     * that initiated the task.  Could return null
     */
    PopulationBridge getBridge();
    
    /**
     * Let the task know that some progress has been made waiting for the task to finish.
     */
    void progress();
    
    /**
     * Let the task know that it should end either because of theadpool shutting down or some
     * catastrophic event.  Should also release population task.
     */
    void releaseTask();
    
    /**
     * Check to see if the background task needs to be ended or not.
     */
    boolean shouldEndTask();
    
    /**
     * Have the calling thread wait until the task has completed.
     */
    void waitTaskCompletion();
}
