package com.fentanix.engine.replication;

/**
 * The provider sessions of a domain, as seen by DomainContext, which flushes them when the
 * domain shuts down. The sessions themselves are cached by ProviderSession.
 */
public class ProviderSessionContext
{
    /**
     * Releases the cache's reference to every provider session; a provider is closed once no
     * caller holds its session any more.
     */
    public void flushAllSessions()
    {
        ProviderSession.flushAllSessions();
    }
}
