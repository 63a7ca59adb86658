/*
 * Reads a Centera fixed content device's settings: connection pool tuning in the FPPool values,
 * logging, read-ahead and embedding thresholds, retention and deletion flags, and the pool
 * address. Every method is a getter that goes to the property collection by property name, and
 * none of them writes. Integer and Boolean values are returned boxed, as the collection gives
 * them, and no default is applied here.
 */
package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.CenteraFixedContentDevice;
import com.fentanix.api.constants.PropertyNames;

/**
 * Implementation of {@link CenteraFixedContentDevice}: its properties are read and written through the object's
 * property collection.
 */
public class CenteraFixedContentDeviceImpl extends FixedContentDeviceImpl implements CenteraFixedContentDevice {

    // ---- property accessors ----

    public String get_AuditedDeletePrefix() {
        return getProperties().getStringValue(PropertyNames.AuditedDeletePrefix);
    }

    public Integer get_BlobReadAheadSize() {
        // No unit or range is checked here, and the Integer is passed through unchanged.
        return getProperties().getInteger32Value(PropertyNames.BlobReadAheadSize);
    }

    public Integer get_BlobWriteCollisionsAvoidanceFlag() {
        // Despite its Flag name this value is an Integer rather than a Boolean, so it is not
        // limited to two states.
        return getProperties().getInteger32Value(PropertyNames.BlobWriteCollisionsAvoidanceFlag);
    }

    public Integer get_ConcurrentReaders() {
        return getProperties().getInteger32Value(PropertyNames.ConcurrentReaders);
    }

    public Boolean get_DefaultRetentionPassThrough() {
        // The Boolean is returned as read, so callers that unbox it to a primitive should expect
        // that it may not be set.
        return getProperties().getBooleanValue(PropertyNames.DefaultRetentionPassThrough);
    }

    public Integer get_EmbeddedDataThreshold() {
        return getProperties().getInteger32Value(PropertyNames.EmbeddedDataThreshold);
    }

    public String get_FPLogConfigFile() {
        return getProperties().getStringValue(PropertyNames.FPLogConfigFile);
    }

    public Boolean get_FPLogEnabled() {
        // FPLogEnabled and FPLogConfigFile are separate properties, and neither getter consults
        // the other.
        return getProperties().getBooleanValue(PropertyNames.FPLogEnabled);
    }

    public Integer get_FPOpenStrategy() {
        return getProperties().getInteger32Value(PropertyNames.FPOpenStrategy);
    }

    public Integer get_FPPoolBufferSize() {
        return getProperties().getInteger32Value(PropertyNames.FPPoolBufferSize);
    }

    public Integer get_FPPoolClusterNonAvailTime() {
        return getProperties().getInteger32Value(PropertyNames.FPPoolClusterNonAvailTime);
    }

    public Boolean get_FPPoolDefaultCollisionAvoidance() {
        return getProperties().getBooleanValue(PropertyNames.FPPoolDefaultCollisionAvoidance);
    }

    /**
     * Failover is read as a Boolean, separately from the five Integer multicluster strategy values
     * below.
     */
    public Boolean get_FPPoolEnableMulticlusterFailover() {
        return getProperties().getBooleanValue(PropertyNames.FPPoolEnableMulticlusterFailover);
    }

    public Integer get_FPPoolMaxConnections() {
        return getProperties().getInteger32Value(PropertyNames.FPPoolMaxConnections);
    }

    /**
     * The delete, exists, query, read and write strategies are five independent Integer
     * properties, and each is read on its own.
     */
    public Integer get_FPPoolMulticlusterDeleteStrategy() {
        return getProperties().getInteger32Value(PropertyNames.FPPoolMulticlusterDeleteStrategy);
    }

    public Integer get_FPPoolMulticlusterExistsStrategy() {
        return getProperties().getInteger32Value(PropertyNames.FPPoolMulticlusterExistsStrategy);
    }

    public Integer get_FPPoolMulticlusterQueryStrategy() {
        return getProperties().getInteger32Value(PropertyNames.FPPoolMulticlusterQueryStrategy);
    }

    public Integer get_FPPoolMulticlusterReadStrategy() {
        return getProperties().getInteger32Value(PropertyNames.FPPoolMulticlusterReadStrategy);
    }

    public Integer get_FPPoolMulticlusterWriteStrategy() {
        return getProperties().getInteger32Value(PropertyNames.FPPoolMulticlusterWriteStrategy);
    }

    public Integer get_FPPoolPrefetchSize() {
        return getProperties().getInteger32Value(PropertyNames.FPPoolPrefetchSize);
    }

    /**
     * The retry count and retry sleep are separate Integer properties, and nothing here relates
     * one to the other.
     */
    public Integer get_FPPoolRetryCount() {
        return getProperties().getInteger32Value(PropertyNames.FPPoolRetryCount);
    }

    public Integer get_FPPoolRetrySleep() {
        return getProperties().getInteger32Value(PropertyNames.FPPoolRetrySleep);
    }

    /**
     * The timeout comes back as a plain Integer, and no unit is applied or converted here.
     */
    public Integer get_FPPoolTimeout() {
        return getProperties().getInteger32Value(PropertyNames.FPPoolTimeout);
    }

    public Integer get_MaxReaderSemaphoreWaitTime() {
        return getProperties().getInteger32Value(PropertyNames.MaxReaderSemaphoreWaitTime);
    }

    public Boolean get_NeverDeleteClipsOrContent() {
        return getProperties().getBooleanValue(PropertyNames.NeverDeleteClipsOrContent);
    }

    public String get_PoolAddress() {
        // This reads the same PoolAddress property name that the Centera site settings read, but
        // here it comes from the device's own properties.
        return getProperties().getStringValue(PropertyNames.PoolAddress);
    }
}
