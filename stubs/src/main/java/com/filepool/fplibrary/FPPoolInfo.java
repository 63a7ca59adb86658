/*
 * Stand-in for the content-addressed store client library's pool information. Part of the small
 * working replacement in this package (see FPPool for the store folder and its setting).
 */
package com.filepool.fplibrary;

/**
 * What a pool tells about its cluster: the ids from cluster.properties and the space of the disk
 * that holds the cluster folder.
 */
public class FPPoolInfo {
    private final String clusterID;
    private final String clusterName;
    private final long capacity;
    private final long freeSpace;
    private final String replicaAddress;
    private final String version;

    FPPoolInfo(String clusterID, String clusterName, long capacity, long freeSpace, String replicaAddress, String version) {
        this.clusterID = clusterID;
        this.clusterName = clusterName;
        this.capacity = capacity;
        this.freeSpace = freeSpace;
        this.replicaAddress = replicaAddress;
        this.version = version;
    }

    public String getClusterID() {
        return clusterID;
    }

    public String getClusterName() {
        return clusterName;
    }

    public long getCapacity() {
        return capacity;
    }

    public long getFreeSpace() {
        return freeSpace;
    }

    public String getReplicaAddress() {
        return replicaAddress;
    }

    public String getVersion() {
        return version;
    }
}
