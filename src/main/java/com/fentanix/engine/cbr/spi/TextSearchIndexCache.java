/*
 * Caches the state of one text search index: its index, index area and object store ids, plus
 * indexing status, current index server, lease expiry and operation statistics held in volatile
 * fields so other threads see updates. The entry is identified by its index id and holds no
 * separate value. The names are optional and appear only in toString.
 */
package com.fentanix.engine.cbr.spi;

import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.util.CacheEntry;

import java.util.Date;

public class TextSearchIndexCache extends CacheEntry {
	Id indexId = null;
	Id indexAreaId = null;
	Id osId = null;
	
	/**
	 * -1 means not yet set, and toString leaves out any negative status.
	 */
	volatile int indexingStatus = -1;
	volatile Id currentIndexServer = null;
	volatile Date leaseExpiryTime = null;
	/**
	 * Both statistics are replaced whole through their setters, not incremented here.
	 */
	volatile int opsSubmitted = 0; //statistics
	volatile double opsDuration = 0; //statistics
		
	String indexName = null;
	String osName = null;
	String iaName = null;
	
	public TextSearchIndexCache(Id indexId, Id indexAreaId, Id osId) {
		this.indexId = indexId;
		this.indexAreaId = indexAreaId;
		this.osId = osId;
	}
	
	Id getObjectStoreId() {
		return osId;
	}
	
	int getIndexingStatus() {
		return indexingStatus;
	}
	void setIndexingStatus(int indexingStatus) {
		this.indexingStatus = indexingStatus;
	}
	Id getCurrentIndexServer() {
		return currentIndexServer;
	}
	void setCurrentIndexServer(Id currentIndexServer) {
		this.currentIndexServer = currentIndexServer;
	}
	Date getLeaseExpiryTime() {
		return leaseExpiryTime;
	}
	void setLeaseExpiryTime(Date leaseExpiryTime) {
		this.leaseExpiryTime = leaseExpiryTime;
	}
	int getOpsSubmitted() {
		return opsSubmitted;
	}
	void setOpsSubmitted(int opsSubmitted) {
		this.opsSubmitted = opsSubmitted;
	}
	Id getIndexId() {
		return indexId;
	}
	Id getIndexAreaId() {
		return indexAreaId;
	}
	void setIndexName(String indexName) {
		this.indexName = indexName;
	}
	String getIndexName() {
		return this.indexName;
	}
	double getOpsDuration() {
		return opsDuration;
	}
	void setOpsDuration(double opsDuration) {
		this.opsDuration = opsDuration;
	}
	void setOSName(String osName){
		 this.osName = osName;
	 }

	 void setIndexAreaName(String iaName){
		 this.iaName = iaName;
	 }
	
	public Object getId() {
		return indexId;
	}

	@Override
	public Object getValue() {
		// Always null; the cached data is held in this entry's fields.
		return null;
	}

	
	@Override
	public String toString() {
		
		// Ids are always printed, while names, status and lease are added only when set, giving
		// for example "TextSearchIndex Id=... IndexArea Id=... ObjectStore Id=..." when nothing
		// optional has been set.
		StringBuffer buf = new StringBuffer();
		
		 buf.append("TextSearchIndex Id=" + indexId);
		 
		 if(indexName != null) buf.append("; Name=" + indexName);

		 buf.append(" IndexArea Id=" + indexAreaId);
		 
		 if(iaName != null) buf.append("; Name=" + iaName);
		 
		 buf.append(" ObjectStore Id=" + osId);
		 
		 if(osName != null) buf.append("; Name=" + osName);
		 
		 if (indexingStatus >= 0) buf.append(" IndexingStatus=" + indexingStatus);
		 if (leaseExpiryTime != null) buf.append(" LeaseExpiry=" + leaseExpiryTime);
		 
		 return buf.toString();
	}


}
