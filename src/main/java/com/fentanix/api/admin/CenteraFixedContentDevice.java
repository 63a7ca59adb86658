/*
 * Fixed content device subtype exposing read-only tuning settings on top of the base device
 * getters. The many FP-prefixed values are plain Integers or Booleans with no enums or ranges
 * declared here, so callers must interpret the raw numbers themselves.
 */
package com.fentanix.api.admin;

import com.fentanix.api.collection.SiteSettingsList;

public interface CenteraFixedContentDevice extends FixedContentDevice {

    String get_AuditedDeletePrefix();

    Integer get_BlobReadAheadSize();

    /**
     * Returns an Integer despite the flag name, so it cannot be tested as true or false.
     */
    Integer get_BlobWriteCollisionsAvoidanceFlag();

    Integer get_ConcurrentReaders();

    Boolean get_DefaultRetentionPassThrough();

    Integer get_EmbeddedDataThreshold();

    String get_FPLogConfigFile();

    Boolean get_FPLogEnabled();

    Integer get_FPOpenStrategy();

    Integer get_FPPoolBufferSize();

    Integer get_FPPoolClusterNonAvailTime();

    Boolean get_FPPoolDefaultCollisionAvoidance();

    Boolean get_FPPoolEnableMulticlusterFailover();

    Integer get_FPPoolMaxConnections();

    /**
     * These five strategy getters return raw Integer codes, and no enum limits their values.
     */
    Integer get_FPPoolMulticlusterDeleteStrategy();

    Integer get_FPPoolMulticlusterExistsStrategy();

    Integer get_FPPoolMulticlusterQueryStrategy();

    Integer get_FPPoolMulticlusterReadStrategy();

    Integer get_FPPoolMulticlusterWriteStrategy();

    Integer get_FPPoolPrefetchSize();

    Integer get_FPPoolRetryCount();

    Integer get_FPPoolRetrySleep();

    Integer get_FPPoolTimeout();

    Integer get_MaxReaderSemaphoreWaitTime();

    Boolean get_NeverDeleteClipsOrContent();

    String get_PoolAddress();

    /**
     * Same signature as the inherited getter, so implementations provide one method for both.
     */
    SiteSettingsList get_SiteSettings();
}
