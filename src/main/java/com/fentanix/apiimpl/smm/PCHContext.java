package com.fentanix.apiimpl.smm;

import com.fentanix.pch.Meter;

/**
 * Performance counters kept per domain (tenant), for the request log: the database time and the
 * content sizes moved by the current requests.
 */
public class PCHContext {

    private final String name;
    private final Meter databaseMeter;
    private final Meter downloadContentSizeMeter;
    private final Meter uploadContentSizeMeter;

    /**
     * @param name the name of the domain the counters belong to
     */
    public PCHContext(String name) {
        this.name = name;
        this.databaseMeter = new Meter(name + ": Database Time ms");
        this.downloadContentSizeMeter = new Meter(name + ": Content Download KB");
        this.uploadContentSizeMeter = new Meter(name + ": Content Upload KB");
    }

    public Meter getDatabaseMeter() {
        return databaseMeter;
    }

    public Meter getDownloadContentSizeMeter() {
        return downloadContentSizeMeter;
    }

    public Meter getUploadContentSizeMeter() {
        return uploadContentSizeMeter;
    }

    public String toString() {
        return "PCHContext[" + name + "]";
    }
}
