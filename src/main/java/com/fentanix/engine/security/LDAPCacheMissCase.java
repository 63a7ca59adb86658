/*
 * Enumerates cache-miss reasons; NotSet is the wrapper's starting value.
 */
package com.fentanix.engine.security;

public enum LDAPCacheMissCase 
{
	CacheDisabled,
	NotInPositiveCache,
	MissingProperties,
	NegativeCacheEntry,
	Unknown,
	NotSet
}
