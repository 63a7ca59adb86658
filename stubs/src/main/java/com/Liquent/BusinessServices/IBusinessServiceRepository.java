/*
 * Stand-in for the rendition business services client's repository interface. Part of a plain stand-in that lets
 * the callers run (see RepositoryFactory): there is no rendition server, so every workflow job
 * ends failed and says why.
 */
package com.Liquent.BusinessServices;

/**
 * A connection to the business services.
 */
public interface IBusinessServiceRepository {
    /**
     * The port of the server's file transfer service.
     */
    int fileTransferPort() throws CBusinessServiceException;

    IBusinessServiceJobManager getJobManager() throws CBusinessServiceException;

    IBusinessService getService(String name) throws CBusinessServiceException;
}
