/*
 * Stand-in for the rendition business services client's service interface. Part of a plain stand-in that lets
 * the callers run (see RepositoryFactory): there is no rendition server, so every workflow job
 * ends failed and says why.
 */
package com.Liquent.BusinessServices;

/**
 * A business service that runs requests as jobs.
 */
public interface IBusinessService {
    IBusinessServiceJob execute(String request) throws CBusinessServiceException;
}
