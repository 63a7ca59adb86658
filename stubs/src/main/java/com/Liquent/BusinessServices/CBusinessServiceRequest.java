/*
 * Stand-in for the rendition business services client's request helper. Part of a plain stand-in that lets
 * the callers run (see RepositoryFactory): there is no rendition server, so every workflow job
 * ends failed and says why.
 */
package com.Liquent.BusinessServices;

/**
 * Helpers for building requests.
 */
public class CBusinessServiceRequest {
    /**
     * Encrypts a value for the rendition server, which alone holds the key. Without that server
     * nothing can be encrypted for it, so this always fails.
     */
    public static String encrypt(String value) throws CBusinessServiceException {
        throw new CBusinessServiceException("cannot encrypt: no rendition server is configured in this stand-in");
    }
}
