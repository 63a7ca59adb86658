/*
 * Stand-in for the rendition business services client's exception. Part of a plain stand-in that lets
 * the callers run (see RepositoryFactory): there is no rendition server, so every workflow job
 * ends failed and says why.
 */
package com.Liquent.BusinessServices;

/**
 * A failed business services call.
 */
public class CBusinessServiceException extends Exception {
    private static final long serialVersionUID = 1L;

    public CBusinessServiceException(String message) {
        super(message);
    }
}
