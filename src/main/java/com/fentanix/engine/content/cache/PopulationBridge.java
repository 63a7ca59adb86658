package com.fentanix.engine.content.cache;

/**
 * An approach for changing so the calling thread is not blocked by a population.
 * The thread that launches the background population should implement this and register it
 * with the background population task.
 * 
 */
public interface PopulationBridge
{
    /**
     * Let the bridge know that the background task has ended.
     * Be careful about multiple threads accessing the bridge.
     */
    void taskReleased();
    
    /**
     * Execute the cache population.
     */
    void executePopulation();
}
