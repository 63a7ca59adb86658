/*
 * Stand-in for the repository bridge client's user session. Part of a plain in-memory stand-in of the
 * bridge client (see Repository): no bridge server is reached.
 */
package com.venetica.vbr.client;

import java.util.HashMap;
import java.util.Map;

/**
 * A user session, which reaches repositories by name once initialized.
 */
public class User {
    private boolean initialized = false;
    private final Map<String, Repository> repositories = new HashMap<String, Repository>();

    public void initialize() throws VeniceBridgeException {
        if (initialized) {
            throw new VeniceBridgeException("the user session is already initialized");
        }
        initialized = true;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Ends the session; its repositories are logged off.
     */
    public void freeInstance() {
        synchronized (repositories) {
            for (Repository r : repositories.values()) {
                r.logoff();
            }
            repositories.clear();
        }
        initialized = false;
    }

    public Repository getRepositoryByID(String repositoryName) throws VeniceBridgeException {
        if (!initialized) {
            throw new VeniceBridgeException("the user session is not initialized");
        }
        if (repositoryName == null || repositoryName.length() == 0) {
            throw new VeniceBridgeException("no repository name given");
        }
        synchronized (repositories) {
            Repository r = repositories.get(repositoryName);
            if (r == null) {
                r = new Repository(this, repositoryName);
                repositories.put(repositoryName, r);
            }
            return r;
        }
    }
}
