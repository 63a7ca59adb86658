package com.fentanix.engine.context;

import com.fentanix.engine.security.CompactObjectId;
import com.fentanix.engine.security.SecurityServer;

import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Purges invalidated object entries from the shared cache of SecurityServer
 * from inside a PrivilegedAction sequence.
 */
public class SOCacheRefreshAction implements PrivilegedExceptionAction 
{
	/**
	 * Keyed by object id, so a later entry with the same object id replaces the earlier one.
	 */
	HashMap invalidations;

	public SOCacheRefreshAction(CompactObjectId coid)
	{
		this.invalidations = new HashMap();
		this.invalidations.put(coid.getObjectId(), coid);
	}
	
	public void invalidateEntry(CompactObjectId coid)
	{
		this.invalidations.put(coid.getObjectId(), coid);
	}
	
	/**
	 * Matches on object id alone, ignoring the store and class.
	 */
	public boolean isInvalidated(CompactObjectId coid)
	{
		return this.invalidations.get(coid.getObjectId()) != null;
	}

	/**
	 * Purges every recorded entry from the shared cache and always returns null.
	 */
	public Object run() 
	{
		Set entries = this.invalidations.entrySet();
		Iterator iter = entries.iterator();
		while(iter.hasNext())
		{
			Map.Entry ent = (Map.Entry)iter.next();
			// take these objects out of the shared cache
			SecurityServer.purgeObjectEntryFromSharedCache((CompactObjectId)ent.getValue());
		}
		return null;
	}
}
