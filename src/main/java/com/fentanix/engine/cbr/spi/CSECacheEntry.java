package com.fentanix.engine.cbr.spi;

/**
 * Object maintained in the CSE cache. Contains a reference to the CSE object
 * and timer to help make cache decisions.
 *
 */

public class CSECacheEntry
{
	private Object cseObject;
	private long lastTimeUsed;
	
	public CSECacheEntry(Object cseObject, long timeCreated)
	{
		this.cseObject = cseObject;
		// An entry never touched again ages from its creation time.
		this.lastTimeUsed = timeCreated;
	}
	
	public long getLastTimeUsed()
	{
		return lastTimeUsed;
	}
	
	public void setLastTimeUsed(long lastTimeUsed)
	{
		this.lastTimeUsed = lastTimeUsed;
	}
	
	public Object getCSEObject()
	{
		return cseObject;
	}
}
