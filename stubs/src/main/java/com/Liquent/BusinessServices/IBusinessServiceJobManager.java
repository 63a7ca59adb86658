/*
 * Stand-in for the rendition business services client's job manager interface. Part of a plain stand-in that lets
 * the callers run (see RepositoryFactory): there is no rendition server, so every workflow job
 * ends failed and says why.
 */
package com.Liquent.BusinessServices;

/**
 * The manager of a repository's jobs; the callers only keep it.
 */
public interface IBusinessServiceJobManager {
}
