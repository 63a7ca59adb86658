package com.fentanix.engine.cbr.spi;

import com.fentanix.api.admin.CmTextSearchIndexArea;
import com.fentanix.api.constants.TextSearchServerMode;
import com.fentanix.api.constants.TextSearchServerStatus;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.cbrspi.CSECollection;
import com.fentanix.engine.util.Logger;

import java.util.Date;

/**
 * Selects the text search server for an index and decides whether indexing has to be deferred:
 * either the original server holding the lease is kept, or indexing is deferred with a fresh lease.
 */
public class TextSearchServerSelector 
{
	protected static final Logger logger = Logger.getLogger(TextSearchServerSelector.class, SubSystem.CBR);
	/**
	 * This is read once at class load and defaults to 2 lease intervals.
	 */
	private static final int writeLockCheckFactor = ConfigValueLookup.getValueAsInt("CBR.TS.IndexWriteLockIntervalFactor", 2);
	private CSEIndexAreaCache iac;
	private Id origIndexServerId; // the index server id known before any server was selected
	private Date origLeaseExpiry;
	private Id affinityGroupIdOfIA;
	private Id indexId;
	private Id objectStoreId;
	private boolean hasServerModeChanged = false;
	private boolean hasServerAffinityGroupChanged = false;
	private boolean hasServerFailed = false;
	private boolean hasServerDisabled = false;
	private boolean hasServerSiteChanged = false;
	private TextSearchServerData origServerData = null;

    // the decisions and the data set while selecting a server
    private Id selectedServerId = null;
	private Date selectedLeaseExpiry = null;
	private TextSearchServerData selectedIndexServer = null;
	private boolean deferIndexing = false;
	private String deferIndexingReason = "";
	private Integer indexingStatus = null;
	private boolean isServerAvailable = true;


	public TextSearchServerSelector(Id osId, Id indexAreaId, Id indexationId, Id indexServerId, Date leaseExpiryDate) {
		origIndexServerId = indexServerId;
		indexId = indexationId;
		origLeaseExpiry = leaseExpiryDate;
		iac = CSEIndexAreaCache.getCSEIndexAreaCacheForObjectStore(osId);
		objectStoreId = osId;
	}


	/**
     * Constructor for text search server selection.
	 * @param indexServerId -- Id of the search server that was holding the lease last time. This may be null.
	 * @param checkStatus -- If true, check the status of the current search server.
	 * @param serverData -- the search server data corresponding to indexServerId; may be null.
	 */
	public TextSearchServerSelector(Id osId, Id indexAreaId, Id indexationId, Id indexServerId, boolean checkStatus, TextSearchServerData serverData) {
		// Order matters here. The status check loads the cached server data and sets the has*
		// flags. A non-null serverData then replaces that data, but the flags still describe the
		// cached copy. With checkStatus false every flag stays false, so a non-null serverData
		// always ends in the usable branch.
		origIndexServerId = indexServerId;
		indexId = indexationId;
		iac = CSEIndexAreaCache.getCSEIndexAreaCacheForObjectStore(osId);
		objectStoreId = osId;

		// First, check if the original server if present has a problem. In case this was not checked already:
		if (checkStatus)
			checkStatusOfOriginalServer();
		if (serverData != null)
			origServerData = serverData;

		// No original server: set up a fresh lease and defer indexing.
		if (origIndexServerId == null) {
			// Only this branch reports no server available, and selectedServerId and
			// selectedIndexServer stay null. Indexing status 2 goes with every deferred outcome,
			// and 0 goes only with the usable one.
			isServerAvailable = false;
			this.selectedLeaseExpiry = new Date(System.currentTimeMillis() + CSEIndexAreaCache.getLeaseExpiryTimeInterval());
			indexingStatus = 2;
			deferIndexing = true;
			deferIndexingReason = ExceptionContext.CBR_TS_NO_AVAILABLE_INDEX_SERVERS.toString((Object[])null);
		} else if (origServerData != null && !hasServerFailed) {
			// The original server exists and hasn't failed: keep it, but defer indexing if its site, mode,
			// status or affinity group changed.
			
			if (hasServerSiteChanged) {
				// Handle server changing sites.
				this.selectedIndexServer = origServerData;
				// The checks run in a fixed order: site, mode, disabled, affinity group. Only the
				// first that applies supplies the defer reason, and every branch keeps the
				// original server with a fresh lease.
				this.selectedServerId = origIndexServerId;
				this.selectedLeaseExpiry = new Date(System.currentTimeMillis() + CSEIndexAreaCache.getLeaseExpiryTimeInterval());
				indexingStatus = 2;
				deferIndexing = true;
				deferIndexingReason = ExceptionContext.CBR_TS_LEASE_NOT_EXPIRED_FOR_SERVER_CHANGED_SITE.toString(String.valueOf(origIndexServerId));
			}
			else if (hasServerModeChanged) {
				// Keep the original server with a fresh lease and defer indexing.
				this.selectedIndexServer = origServerData;
				this.selectedServerId = origIndexServerId;
				this.selectedLeaseExpiry = new Date(System.currentTimeMillis() + CSEIndexAreaCache.getLeaseExpiryTimeInterval());
				indexingStatus = 2;
				deferIndexing = true;
				deferIndexingReason = ExceptionContext.CBR_TS_LEASE_NOT_EXPIRED_FOR_SERVER_CHANGED_MODE.toString(String.valueOf(origIndexServerId));
			}
			else if (hasServerDisabled) {
				this.selectedIndexServer = origServerData;
				this.selectedServerId = origIndexServerId;
				this.selectedLeaseExpiry = new Date(System.currentTimeMillis() + CSEIndexAreaCache.getLeaseExpiryTimeInterval());
				indexingStatus = 2;
				deferIndexing = true;
				deferIndexingReason = ExceptionContext.CBR_TS_LEASE_NOT_EXPIRED_FOR_SERVER_CHANGED_STATUS.toString(String.valueOf(origIndexServerId));
			} else if (hasServerAffinityGroupChanged) {
				// Keep the original server with a fresh lease and defer indexing.
				this.selectedIndexServer = origServerData;
				this.selectedServerId = origIndexServerId;
				this.selectedLeaseExpiry = new Date(System.currentTimeMillis() + CSEIndexAreaCache.getLeaseExpiryTimeInterval());
				indexingStatus = 2;
				deferIndexing = true;
				deferIndexingReason = ExceptionContext.CBR_TS_LEASE_NOT_EXPIRED_FOR_SERVER_CHANGED_AG.toString(String.valueOf(origIndexServerId));
			} else {
				// The original server is usable: select it.
				this.selectedIndexServer = origServerData;
				this.selectedServerId = origIndexServerId;
				this.selectedLeaseExpiry = new Date(System.currentTimeMillis() + CSEIndexAreaCache.getLeaseExpiryTimeInterval());
				// This is the only outcome that leaves deferIndexing false.
				indexingStatus = 0;
			}
		} else {
			// The original server is unknown or has failed: keep it with a fresh lease and defer indexing.
			this.selectedIndexServer = origServerData;
			this.selectedServerId = origIndexServerId;
			this.selectedLeaseExpiry = new Date(System.currentTimeMillis() + CSEIndexAreaCache.getLeaseExpiryTimeInterval());
			indexingStatus = 2;
			deferIndexing = true;
			deferIndexingReason = ExceptionContext.CBR_TS_LEASE_NOT_EXPIRED_FOR_FAILED_SERVER.toString(String.valueOf(origIndexServerId));
		}
	}

	public void resetForDefering() {
		// The selected server is kept and only the lease and status are renewed. String
		// concatenation prints "null" when no server was selected.
		this.selectedLeaseExpiry = new Date(System.currentTimeMillis() + CSEIndexAreaCache.getLeaseExpiryTimeInterval());
		indexingStatus = 2;
		deferIndexing = true;
		deferIndexingReason = "The IBM Content Search Services server "+selectedIndexServer+" could not get write access to index " + indexId + ". Because reindexing will resume at a later time, no action is required.";
	}
	
	private void checkStatusOfOriginalServer() {
		if (origIndexServerId != null) {
			origServerData = TextSearchServerCache.getTextSearchServerAsIs(origIndexServerId);
			if (origServerData != null) {
				this.hasServerFailed = !TextSearchServerCache.isServerUp(origServerData);
				// This flag is true whenever the server's mode is SEARCH.
				this.hasServerModeChanged = origServerData.getMode().equals(TextSearchServerMode.SEARCH);
				CmTextSearchIndexArea ia = CSEIndexAreaCache.getIndexAreaByIndexationId(objectStoreId, indexId);
				if (ia.get_AffinityGroup() != null)
					affinityGroupIdOfIA = ia.get_AffinityGroup().get_Id();
				this.hasServerAffinityGroupChanged = !CSEIndexAreaCache.canAssignServerToIndex(origServerData.affinityGroupId, affinityGroupIdOfIA);
				hasServerDisabled = TextSearchServerStatus.DISABLED.equals(origServerData.getStatus());
				hasServerSiteChanged = !origServerData.siteId.equals(iac.getSiteId());
			}
		}
	}
	
	private boolean shouldWaitForWriteLockToRelease() {
		boolean flag = true;
		// The wait window ends writeLockCheckFactor lease intervals after the original lease
		// expiry. With the default factor 2 and an interval of 300000 ms, the window closes 600000
		// ms (10 minutes) after origLeaseExpiry.
		Date timeToWait = new Date(origLeaseExpiry.getTime() + writeLockCheckFactor * CSEIndexAreaCache.getLeaseExpiryTimeInterval());
		if (new Date().after(timeToWait)) {
			logger.info("The CSS server " + origServerData.toString()+" is still holding write lock on index " + indexId + " after waiting for " + writeLockCheckFactor * CSEIndexAreaCache.getLeaseExpiryTimeInterval()/1000 + " seconds.");
			flag = false;
		}
		
		return flag;
	}
	
	public boolean isIndexWriteLockReleased() {
		// This refreshes the cached server data and the flags on every call, so a server that went
		// down after construction counts as released.
		checkStatusOfOriginalServer();
		boolean released = false;
		// A server missing from the cache, or one reported down, is treated as not holding the
		// lock, and the collection is not asked.
		if (origServerData == null || hasServerFailed)
			released = true;
		else {
			CSECollection cseColl = CSEManager.getCollection(origServerData, iac.getObjectStoreId(), indexId);
			released = !cseColl.isOpenForWriting();
		}
		return released;
	}

	/**
	 * Returns true if the original server still holds the write lock on the index and the wait time
	 * has not yet run out, otherwise false.
	 */
	boolean shouldSkipIndexing() {
		boolean shouldSkip = true;
		// Indexing is skipped only while the lock is held and the wait window is still open. Once
		// the window has passed, the held lock is logged and indexing goes ahead anyway.
		if (isIndexWriteLockReleased() == true) {
			// The original server is no longer holding write lock on the index
			shouldSkip = false;
		} else {
			// do other checks
			if (shouldWaitForWriteLockToRelease()) {
				// Still within the wait time for the write lock
				shouldSkip = true;
			}
			else {
				shouldSkip = false;
			}
		}
		
		return shouldSkip;
	}
	
/**
 * After you have selected a server using the logic of this class, you use the following methods to set the server related data on the indexation table.
 */
	
	Id getSelectedServerId() {
		return this.selectedServerId;
	}
	void setSelectedServerId(Id serverId) {
		this.selectedServerId = serverId;
	}
	Id getOriginalServerId() {
		return this.origIndexServerId;
	}
	Date getSelectedLeaseExpiry() {
		return this.selectedLeaseExpiry;
	}
	boolean shouldDeferIndexing() {
		return this.deferIndexing;
	}
	boolean isServerAvailable() {
		return this.isServerAvailable;
	}
	String getDeferIndexingReason() {
		return deferIndexingReason;
	}

	TextSearchServerData getSelectedIndexServer() {
		return this.selectedIndexServer;
	}
	void setSelectedIndexServer(TextSearchServerData serverData) {
		this.selectedIndexServer = serverData;
	}

    TextSearchServerData getOriginalIndexServer() {
		return this.origServerData;
	}

	Integer getIndexingStatus() {
		return this.indexingStatus;
	}
}
