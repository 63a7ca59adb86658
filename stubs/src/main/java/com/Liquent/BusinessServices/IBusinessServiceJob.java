/*
 * Stand-in for the rendition business services client's job interface. Part of a plain stand-in that lets
 * the callers run (see RepositoryFactory): there is no rendition server, so every workflow job
 * ends failed and says why.
 */
package com.Liquent.BusinessServices;

/**
 * A job that a service runs.
 */
public interface IBusinessServiceJob {
    String id();

    /**
     * Waits up to the given milliseconds; a job still running afterwards makes it throw
     * "Wait for job '<id>' timed out.".
     */
    void waitUntilDone(int millis) throws CBusinessServiceException;

    boolean isDone() throws CBusinessServiceException;

    boolean failed() throws CBusinessServiceException;

    String getStatus() throws CBusinessServiceException;

    String getStatusDescription() throws CBusinessServiceException;

    String getResults() throws CBusinessServiceException;
}
