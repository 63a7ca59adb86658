package com.fentanix.engine.context;

import com.fentanix.engine.security.SecurityServer;

import java.security.PrivilegedExceptionAction;

/**
 * Refreshes the membership cache of SecurityServer from inside
 * a PrivilegedAction sequence.
 */
public class MSCacheRefreshAction implements PrivilegedExceptionAction {

	/**
	 * Returns null; the action exists only to refresh the cache.
	 */
	public Object run() {
		SecurityServer.setupMSCache(true);
		return null;
	}
}
