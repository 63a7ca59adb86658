package com.fentanix.engine.security;

import com.fentanix.api.engine.DirectoryServiceProvider;
import com.fentanix.api.engine.RealmInfo;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.DomainContext;
import com.fentanix.engine.gcd.GCD;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDListener;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.util.Logger;

import java.util.List;
import java.util.Map;

/**
 * The content is constructed in a lazy manner.
 * The content would be flushed and reconstructed when the
 * directory configuration in the GCD is changed.
 */
public class DirectoryServiceContext implements GCDListener {

	protected static final Logger logger = 
		Logger.getLogger(DirectoryServiceContext.class, SubSystem.Security);

	/**
	 * These fields are volatile for the double-checked lazy creation in the getters and for reads
	 * outside the lock.
	 */
	private volatile DomainContext domainContext;
	private volatile ProviderCache providerCache;
	private volatile DirectoryServiceContextHelper inner;
	private volatile long lastDCEpoch;


	public DirectoryServiceContext(DomainContext domCtx) {
		// Registration happens only after the starting epoch is recorded. The protected
		// constructor skips it.
		this(domCtx, false);
		GCDHelper.addListener(this);
	}
	
	/*
	 * Same initialization as the public constructor, but without registering
	 * this instance as a GCDListener.
	 */
	protected DirectoryServiceContext(DomainContext domCtx, boolean dummy) {
		this.domainContext = domCtx;
		try {
			// -1 means no epoch has been seen. The first configuration object found then always
			// reports a change.
			this.lastDCEpoch = -1;
			if (GCD.domainExists() == true) {
				checkDCSettings();		// update our local epoch value
			}
	    } catch (Exception ex) {
	    	if (logger.isDetailTraceEnabled()) {
	    		logger.traceDetail(ex.toString());
	    	}
	    	// ignore exception.
	    }
	}

	public DomainContext  getDomainContext() {
		return this.domainContext;
	}
	
	public ProviderCache getProviderCache() {
		// The local copy is read once, so the method returns a non-null cache even if flush clears
		// the field at the same moment.
		ProviderCache result = this.providerCache;
		if (result == null) {
			synchronized(this) {
				result = this.providerCache;
				if (result == null) {
					this.providerCache = result = 
						new ProviderCache(this.domainContext.getSymbolicName());
				}
			}
		}
		return result;
	}
	
	public List<DirectoryServiceProvider> getDirectoryProviders() {
		return getInner().directoryProviders;
	}
	
	public Map<Class, DirectoryServiceProvider> getDirectoryProviderMap() {
		return getInner().directoryProviderMap;		
	}
	
	public List<RealmInfo> getRealmInfos(){	
		return getInner().realmInfos;
	}
	
	public Map<String,RealmInfo> getRealmInfoMap() {
		return getInner().realmInfoMap;		
	}
	
	private DirectoryServiceContextHelper getInner() {
		DirectoryServiceContextHelper result = this.inner;
		if (result == null) {
			synchronized(this) {
				result = this.inner;
				if (result == null) {
					this.inner = result = 
						DirectoryServiceContextHelper.getInstance(this.domainContext, true);							
				}
			}
		}
		return result;		
	}
	

	/**
	 * Both caches are cleared under the same lock used to build them. The next getter rebuilds
	 * them. Lists and maps already handed out keep their old contents.
	 */
	protected void flush() {
		synchronized(this) {
			this.inner = null;
			this.providerCache = null;
		}
		if (logger.isSummaryTraceEnabled()) {
			String s = String.format(
				"Flushed DirectoryConfiguration settings in DirectoryServiceContext for Domain [%s].",
				getDomainContext().getSymbolicName());
			logger.traceSummary(s);
		}
	}


	/**
	   Call back for the GCD listener. Flushes the cached settings when the
	   directory configuration has changed; they are rebuilt on next use.
	   @see com.fentanix.engine.gcd.GCDListener#gcdUpdated()
	*/
	public void gcdUpdated() {
	    boolean update = checkDCSettings();
		
	    if (update == true) {
	        flush();
	    }
	}
	
	/**
	 *  Checks contents of the "DirectoryConfiguration" folder within the Domain 
	 *  to see if any changes have been made to its contents since the last
	 *  time we checked.
	 *  <p>
	 *  All we care about is that the contents have "changed". We don't want to
	 *  do any "diff's" and sort out which contents have changed and/or been 
	 *  deleted, etc.
	 *  <p>
	 *  For our purposes the <code>GCDObject.epoch</code> attribute for the 
	 *  'DirectoryConfiguration' object will change when the folder contents is
	 *  changed in any way.
	 *
	 * @return Returns <code>true</code> if the directory configuration
	 *  has been changed. 
	 */
	protected boolean checkDCSettings() 
	{
		
		GCDObject domain = GCDHelper.getDomain();
		
		List children = domain.getChildren(
								false,    //   deepScan
								false,    //   includeDeleted
								false,    //   includeDeleting
								GCDObjectType.DIRECTORY_CONFIGURATIONS);  
		
		// When there is no configuration object, or more than one, no change is reported and the
		// stored epoch is left as it is.
		if (children.size() != 1) {
			return false;
		}
		
		boolean flushable = false;
		GCDObject gcdObj = (GCDObject)children.get(0);
		// Any difference in the epoch counts as a change, not only an increase.
		if (gcdObj.getEpoch() != this.lastDCEpoch) {
			this.lastDCEpoch = gcdObj.getEpoch();
			flushable = true;			
		}
		
		return flushable;
	}


}
