/*
 * Keeps one text search index's settings and runtime state in plain fields, read from a
 * CmTextSearchIndex and its area when the object is built. The main constructor copies ids, lease,
 * status, count and size from the index and flattens its date and string partition constraints
 * into name and value fields. The copy constructor duplicates every field by reference.
 * Package-private getters expose the values, and setters let same-package code update the lease
 * holder, search server, lease expiry, last search time, status, object count and indexing status.
 * toString prints ids and any partition criteria.
 */
package com.fentanix.engine.cbr.spi;

import com.fentanix.api.admin.CmIndexPartitionConstraint;
import com.fentanix.api.admin.CmIndexPartitionConstraintDate;
import com.fentanix.api.admin.CmIndexPartitionConstraintString;
import com.fentanix.api.admin.CmTextSearchIndex;
import com.fentanix.api.admin.CmTextSearchIndexArea;
import com.fentanix.api.collection.CmIndexPartitionConstraintList;
import com.fentanix.api.constants.IndexingStatus;
import com.fentanix.api.constants.ResourceStatus;
import com.fentanix.api.util.Id;
import com.fentanix.engine.cbrspi.CSEConnection;

import java.util.Date;
import java.util.Iterator;

/**
 *
 * Internal to Search Engine.
 * A cheap data structure for cacheing text search related info.
 *
 */
public class TextSearchIndexData {

    /**
     * id of the object store
     */
    private Id objectStoreId = null;

    /**
     * The CmTextSearchIndexArea underlying tsIndexData. Provided for fast access.
     */
    private CmTextSearchIndexArea tsIndexArea;

    /**
     * The CmTextSearchIndex underlying tsIndexData. Provided for fast access.
     */
    private CmTextSearchIndex tsIndex;

    /**
     * id of the CmTextSearchIndex object.
     */
    private Id indexationId = null;

    /**
     * Connection for CSE calls.
     */
    private CSEConnection cseConnection = null;

    /**
     * partition by date.
     */
    private CmIndexPartitionConstraintDate tsDatePartition = null;
    /**
     * partition by string.
     */
    private CmIndexPartitionConstraintString tsStringPartition = null;

    /* These fields describe the partition criteria:
     *   date only, string only, or both date and string depending on what attribute(s) are partitioned.
     * datePartitionName is the name of the date property the index is partitioned on.
     * startDate: start date for the date partition
     * endDate: end date for the date partition
     *
     * stringPartitionName is the name of the string property the index is partitioned on.
     * stringPartitionValue is the value for the stringPartitionName property.
     */
    private String datePartitionName = null;
    /**
     * Stays null unless the index has a date partition constraint; set together with endDate from
     * the same constraint.
     */
    private Date startDate = null;
    private Date endDate = null;
    /**
     * Stays null unless the index has a string partition constraint.
     */
    private String stringPartitionName = null;
    private String stringPartitionValue = null;

    /*
     * the index server that currently holds the lease for the index.
     */
    private Id currentIndexServer = null;

    // search server currently used for the index
    private volatile Id currentSearchServer = null;

    /*
     * the time when the current lease expires.
     */
    private Date leaseExpiryTime = null;

    /*
     * last search time of the index.
     */
    private volatile Date lastSearched = null;

    /*
     * Status of the index.
     */
    private ResourceStatus resourceStatus = null;

    /*
     * indexed doc count.
     */
    private Double indexedObjectCount = 0.0;

    /*
     * index size in KB
     */
    private Double indexSize = 0.0;

    /**
     * Read from the index at construction and replaced only through setIndexingStatus.
     */
    private IndexingStatus indexingStatus = null;

    /**
     * Shallow copy: each field is assigned by reference, so both objects share the same
     * CmTextSearchIndex, constraint and Date instances, but a later setter call changes only the
     * object it is called on. A null argument throws NullPointerException at the first field read.
     */
    public TextSearchIndexData(
            TextSearchIndexData tsIndexData) {

        this.objectStoreId = tsIndexData.objectStoreId;
        this.tsIndexArea = tsIndexData.tsIndexArea;
        this.tsIndex = tsIndexData.tsIndex;
        this.indexationId = tsIndexData.indexationId;
        this.cseConnection = tsIndexData.cseConnection;
        this.tsDatePartition = tsIndexData.tsDatePartition;
        this.tsStringPartition = tsIndexData.tsStringPartition;
        this.datePartitionName = tsIndexData.datePartitionName;
        this.startDate = tsIndexData.startDate;
        this.endDate = tsIndexData.endDate;
        this.stringPartitionName = tsIndexData.stringPartitionName;
        this.stringPartitionValue = tsIndexData.stringPartitionValue;
        this.currentIndexServer = tsIndexData.currentIndexServer;
        // currentSearchServer and lastSearched are volatile, so each is read once here and may
        // differ from the source if another thread sets it meanwhile.
        this.currentSearchServer = tsIndexData.currentSearchServer;
        this.leaseExpiryTime = tsIndexData.leaseExpiryTime;
        this.lastSearched = tsIndexData.lastSearched;
        this.resourceStatus = tsIndexData.resourceStatus;
        this.indexedObjectCount = tsIndexData.indexedObjectCount;
        this.indexSize = tsIndexData.indexSize;
        this.indexingStatus = tsIndexData.indexingStatus;
    }

    /**
     * tsIndex must be non-null because it is dereferenced right away. tsIndexArea is only stored
     * here, but toString dereferences it. cseConnection is not set by this constructor and stays
     * null.
     */
    public TextSearchIndexData(
            Id objectStoreId,
            CmTextSearchIndexArea tsIndexArea,
            CmTextSearchIndex tsIndex) {

        this.objectStoreId = objectStoreId;
        this.tsIndexArea = tsIndexArea;
        this.tsIndex = tsIndex;
        this.currentIndexServer = tsIndex.get_CurrentIndexServer();
        this.leaseExpiryTime = tsIndex.get_LeaseExpiryTime();
        this.indexationId = tsIndex.get_Id();
        this.resourceStatus = tsIndex.get_ResourceStatus();
        // Replaces the 0.0 default with whatever the index returns, so the getter can return null
        // if the index reports none.
        this.indexedObjectCount = tsIndex.get_IndexedObjectCount();
        this.indexSize = tsIndex.get_IndexSizeKbytes();
        this.indexingStatus = tsIndex.get_IndexingStatus();

        // A null list leaves all partition fields null. Constraints are read in list order, so
        // with a list of date A, string S and date B, the date fields end up from B and the string
        // fields from S. Constraints of any other type are skipped.
        CmIndexPartitionConstraintList partConstraints = tsIndex.get_IndexPartitionConstraints();
        if (partConstraints != null) {
            // Raw Iterator, so each element needs the cast below.
            Iterator partIter = partConstraints.iterator();
            while (partIter.hasNext()) {
                CmIndexPartitionConstraint partition = (CmIndexPartitionConstraint)partIter.next();
                if (partition instanceof CmIndexPartitionConstraintDate) {
                    // The constraint object is kept as well as its values; toString tests this
                    // reference, not the name fields, to decide whether to print the date part.
                    tsDatePartition = (CmIndexPartitionConstraintDate)partition;
                    datePartitionName = tsDatePartition.get_PartitionPropertyName();
                    startDate = tsDatePartition.get_StartDate();
                    endDate = tsDatePartition.get_EndDate();
                }
                else if (partition instanceof CmIndexPartitionConstraintString) {
                    tsStringPartition = (CmIndexPartitionConstraintString)partition;
                    stringPartitionName = tsStringPartition.get_PartitionPropertyName();
                    stringPartitionValue = tsStringPartition.get_PartitionStringValue();
                }
            }
        }
    }

    Id getObjectStoreId() {
        return objectStoreId;
    }

    Id getIndexationId() {
        return indexationId;
    }

    CmTextSearchIndexArea getTsIndexArea() {
        return tsIndexArea;
    }

    CmTextSearchIndex getTsIndex() {
        return tsIndex;
    }

    CSEConnection getCseConnection() {
        return cseConnection;
    }

    CmIndexPartitionConstraintString getTsStringPartition() {
        return tsStringPartition;
    }

    String getDatePartitionName() {
        return datePartitionName;
    }

    Date getStartDate() {
        return startDate;
    }

    Date getEndDate() {
        return endDate;
    }

    String getStringPartitionName() {
        return stringPartitionName;
    }

    String getStringPartitionValue() {
        return stringPartitionValue;
    }

    Id getCurrentIndexServer() {
        return currentIndexServer;
    }

    /**
     * Only this instance changes; copies made earlier keep their old lease holder.
     */
    void setCurrentIndexServer(Id currentIndexServer) {
        this.currentIndexServer = currentIndexServer;
    }

    Id getCurrentSearchServer() {
        return currentSearchServer;
    }

    /**
     * The write is volatile, so other threads see the new search server without extra locking. The
     * other setters, apart from setLastSearched, have no such visibility guarantee.
     */
    void setCurrentSearchServer(Id currentSearchServer) {
        this.currentSearchServer = currentSearchServer;
    }

    Date getLeaseExpiryTime() {
        return leaseExpiryTime;
    }

    void setLeaseExpiryTime(Date leaseExpiryTime) {
        this.leaseExpiryTime = leaseExpiryTime;
    }

    Date getLastSearched() {
        return lastSearched;
    }

    /**
     * Volatile like currentSearchServer, so a search time set by one thread is visible to readers
     * on others.
     */
    void setLastSearched(Date lastSearched) {
        this.lastSearched = lastSearched;
    }

    ResourceStatus getResourceStatus() {
        return resourceStatus;
    }

    void setResourceStatus(ResourceStatus resourceStatus) {
        this.resourceStatus = resourceStatus;
    }

    Double getIndexedObjectCount() {
        return indexedObjectCount;
    }

    void setIndexedObjectCount(Double indexedObjectCount) {
        this.indexedObjectCount = indexedObjectCount;
    }

    /**
     * The value is in kilobytes, and with no setter it keeps the size read from the index at
     * construction.
     */
    Double getIndexSizeKB() {
        return indexSize;
    }

    void setIndexingStatus(IndexingStatus status) {
        this.indexingStatus = status;
    }

    IndexingStatus getIndexingStatus() {
        return this.indexingStatus;
    }

    /**
     * Requires non-null tsIndexArea and tsIndex. The string part always comes before the date
     * part, whatever order the constraints had, for example "tsIndexAreaId=A; tsIndexId=I;
     * tsStringPartitionName=N; tsStringPartitionValue=V; tsDatePartitionName=D; startDate=…;
     * endDate=…".
     */
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("tsIndexAreaId=" + tsIndexArea.get_Id());
        buf.append("; tsIndexId=" + tsIndex.get_Id());
        if (tsStringPartition != null) {
            buf.append("; tsStringPartitionName=" + stringPartitionName);
            buf.append("; tsStringPartitionValue=" + stringPartitionValue);
        }
        if (tsDatePartition != null) {
            buf.append("; tsDatePartitionName=" + datePartitionName);
            // Dates go through the shared formatter of CSEIndexAreaCache, so their printed form
            // matches that class.
            buf.append("; startDate=" + CSEIndexAreaCache.dateFormatter.format(startDate));
            buf.append("; endDate=" + CSEIndexAreaCache.dateFormatter.format(endDate));
        }
        return buf.toString();
    }
}
