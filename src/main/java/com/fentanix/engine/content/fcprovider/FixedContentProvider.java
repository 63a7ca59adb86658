package com.fentanix.engine.content.fcprovider;

import com.fentanix.api.admin.FixedContentDevice;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.engine.gcd.GCDObject;

import java.io.File;
import java.util.Date;

/**
 * Interface for fixed content access - implemented by providers
 * to communicate with fixed content devices
 */
public interface FixedContentProvider
{

    // constants for retention periods and dates

    public static final int RETENTION_PERIOD_ZERO = 0;
    /**
     * Negative retention periods are sentinel codes, not durations, and ZERO is an explicit zero
     * period. Each code must stay distinct from the others and from non-negative values. They are
     * ints, but they widen unchanged to the long retention parameters, so -1 still compares equal
     * there.
     */
    public static final int RETENTION_PERIOD_INFINITE = -1;
    public static final int RETENTION_PERIOD_DEFAULT = -2;
    /**
     * A separate block of codes starting at -101, kept apart from INFINITE and DEFAULT.
     */
    public static final int RETENTION_PERIOD_UNDEFINED = -101;
    public static final int RETENTION_PERIOD_NOT_ALLOWED = -102;
    /**
     * A further block starting at -501; a new code must not reuse any value already taken in this
     * group.
     */
    public static final int RETENTION_PERIOD_NOT_ALIGNED = -501;
    public static final int RETENTION_PERIOD_STRICT = -502;

    /**
     * Return values of isRetentionDateAllowed. They start at 1, so 0 matches none of them.
     */
    public static final int RETENTION_DATE_ALLOWED = 1;
    public static final int RETENTION_DATE_REJECTED = 2;
    public static final int RETENTION_DATE_NEEDS_CONNECTION = 3;

    // Following constants are for capability() method

    public static final int CAPABILITY_SUPPORTS_RETENTION = 1000;
    /**
     * Query codes are not listed in numeric order: 1017 sits in the lock-down group, and 1020
     * comes before 1018 and 1019. A new code has to be checked against the whole list, not just
     * the last line.
     */
    public static final int CAPABILITY_SUPPORTS_NEW_CONTENT = 1001;
    public static final int CAPABILITY_SUPPORTS_LOCK_DOWN = 1002;
    public static final int CAPABILITY_SUPPORTS_LOCK_DOWN_TESTPHASE = 1017;
    public static final int CAPABILITY_SUPPORTS_REFERRAL_FROM_URL = 1010;
    public static final int CAPABILITY_SUPPORTS_DELETE = 1011;
    public static final int CAPABILITY_SUPPORTS_DEVICE_QUERY = 1012;
    public static final int CAPABILITY_SUPPORTS_DEVICE_UPDATE = 1013;
    public static final int CAPABILITY_DEPENDS_ON_CONTENT_CONFIGURATION = 1014;

    public static final int CAPABILITY_SUPPORTS_CONNECTION_UPDATE = 1015;
    public static final int CAPABILITY_SUPPORTS_VERSIONING = 1016;

    public static final int CAPABILITY_SUPPORTS_INITIALIZE_DEVICE_ON_AREA_CREATION = 1020;

    public static final int CAPABILITY_SUPPORTS_LOCK_DOWN_INTRANS = 1018;

    public static final int CAPABILITY_SUPPORTS_COMPUTE_RETENTION_WITHOUT_CONNECTION = 1019;

    // Return values for capability(). Use "&" for testing bits

    public static final long CAPABILITY_SUPPORTED = 0x00000001;
    /**
     * Results are bit flags that can be combined; for example 0x5 means supported and requires
     * initialization. NOT_SUPPORTED is 0, so it cannot be tested with &; test (result &
     * CAPABILITY_SUPPORTED) == 0 instead.
     */
    public static final long CAPABILITY_NOT_SUPPORTED = 0x00000000;

    /**
     * Uses its own bit, separate from SUPPORTED, so both can be set together; any new flag needs a
     * new power of two.
     */
    public static final long CAPABILITY_DOWNLEVEL_SERVICE = 0x00000002;

    public static final long CAPABILITY_REQUIRES_INITIALIZATION = 0x00000004; // first-time init req'd

    // Provider-specific operation codes
    public static final int IS_EX_GET_ALL_DOC_CLASSES = 200;
    /**
     * Operation codes are grouped by hundreds per family (200s, 300s, 400s, 500s, 700). Values are
     * unique across all groups, so a new code must not fall into another family's range.
     */
    public static final int IS_EX_GET_DOC_CLASS_PROPERTIES = 201;
    public static final int IS_EX_CONFIG_IM_TO_CE_DOC_CLASSES = 202;

    public static final int FSB_CREATE_DIRECTORY_STRUCTURE = 301;
    public static final int FSB_QUERY_DIRECTORY_STRUCTURE = 302;
    public static final int FSB_RETENTION_DEFAULTS = 303;

    public static final int FCP_BEGIN_TEMP_SESSION = 700;

    public static final int CMOD_EX_GET_ALL_APP_GROUPS = 400;
    public static final int CMOD_EX_GET_CANDIDATE_APP_GROUPS = 401;
    public static final int CMOD_EX_GET_APP_GROUP = 402;
    public static final int CMOD_EX_GET_APP_GROUP_FIELDS = 403;
    public static final int CMOD_EX_GET_FEDDB_JNDI_NAMES = 404;

    public static final int TSM_EX_GET_ALL_MANAGEMENT_CLASSES = 500;
    public static final int TSM_EX_GET_MANAGEMENT_CLASS = 501;
    public static final int TSM_EX_UPDATE_OPTIONS_FILE_FSA = 502;

    // value for flags in processShutdown()
    public static final int FCP_SHUTDOWN_FLAG_ALL = 0;
    /**
     * These flags are plain values, not bits. ALL is 0, so it cannot be combined with | or
     * detected with &; compare with == instead.
     */
    public static final int FCP_SHUTDOWN_FLAG_INDIVIDUAL = 1;
    public static final int FCP_SHUTDOWN_FLAG_CONNECTION = 2;

    /**
     * Negative, so it cannot be mistaken for a real size.
     */
    public static final int FCP_SIZE_NOT_AVAIL_ON_OPEN = -2;

    // Prefix for the content reference.
    public static final String FIXEDCONTENT_REFERENCE_PREFIX = "x-FileNetFCS:";

    /**
     * Initialize the provider
     *
     * @param fcdObj The fixed content device to access
     * @param siteId Id of the site
     */
    public void initialize(FixedContentDevice fcdObj, Id siteId);

    /**
     * Return the FixedContentDevice of this provider
     */
    public FixedContentDevice getFixedContentDevice();

    /**
     * Connect to the fixed content device.
     */
    public void connect();

    /**
     * Create an administrative connection to the fixed content device.
     */
    public void adminConnect(FixedContentDevice fcdObj, Id siteId);

    /**
     * Connect to the fixed content device when the device is being updated.
     */
    public void updateConnect(FixedContentDevice fcdObj, Id siteId);

    /**
     * Update the connection information of the provider.
     */
    public void updateConnectionInfo();

    /**
     * @return A copy of this provider
     */
    public FixedContentProvider cloneProvider();

    /**
     * Compute a retention date for the requested retention period.
     *
     * @param retentionPeriodRequested The requested retention period
     * @return Retention date to set for content
     */
    public Date computeRetentionDate(long retentionPeriodRequested);

    /**
     * Stores content elements on the fixed content device.
     *
     * @param source One File per element
     * @param name Name of the stored document
     * @param contentId Id of the object that owns the content
     * @param seqNumbers sequence number of each element
     * @param retentionPeriod Retention period
     * @param migrationId Migration id
     * @param resourceString Resource string of the storage area
     * @return Content Engine referral structure
     */
    public byte[] createMultipart(
        File[] source,
        String name,
        Id contentId,
        int[] seqNumbers,
        long retentionPeriod,
        Id migrationId,
        String resourceString);

    /**
     * Variant of createMultipart that also takes a retention date.
     *
     * @return Referral structure together with retention information
     */
    public FCPRetentionResult createMultipart2(
        File[] source,
        String name,
        Id contentId,
        int[] seqNumbers,
        long retentionPeriod,
        Id migrationId,
        String resourceString,
        Date cmRetentionDate);

    /**
     * Deletes a specified element.
     *
     * @param secureDelete Delete method
     * @param osId Id of owning object store
     * @param referralBlob Content Engine referral structure
     * @param processAttempts Number of attempts made to process the delete
     */
    public void delete(
        int secureDelete,
        Id osId,
        byte[] referralBlob,
        int processAttempts);

    /**
     * Opens a referral.
     *
     * @param referralBlob Content Engine referral structure
     * @param seqNumber Sequence number of the element
     * @return A reference to the underlying state of the provider
     */
    public long open(
        byte[] referralBlob,
        int seqNumber,
        String[] providerContentName);

    /**
     * Return the size of the content element of the referral.
     *
     * @param referral The set of bytes representing the referral
     * @param seqNumber The sequence number of the element
     * @return The size of the element
     */
    public long size(byte[] referral, int seqNumber);

    /**
     * Opens the specified element of the opened referral.
     *
     * @param contentElementSequenceNumber Element sequence number
     * @return A reference to the underlying state of this element
     */
    public long openElement(int contentElementSequenceNumber);

    /**
     * Releases the state associated with the opened referral and element.
     */
    public void close();

    /**
     * @return Retention period data
     */
    public RetentionPeriodData getRetentionPeriod();

    /**
     * @return Retention period data for the given object store
     */
    public RetentionPeriodData getRetentionPeriod(Id osId);

    /**
     * Sets the retention period of the content and returns the updated referral.
     *
     * @param retentionPeriodSeconds Retention period in seconds
     * @param referralBlob Content Engine referral structure
     * @return The updated referral
     */
    public byte[] setRetentionPeriod(
        long retentionPeriodSeconds,
        byte[] referralBlob);

    /**
     * Read data; buffer length determines the amount of data returned.
     *
     * @param buffer Buffer for data retrieved
     * @return Count of bytes read and placed in the buffer
     */
    public int read(byte[] buffer);

    /**
     * Seek within the data.
     *
     * @param offset The offset to seek to
     * @param whence One of SeekEnum
     * @return The new position
     */
    long seek(long offset, SeekEnum whence);

    /**
     * @return Instance representing this referral
     */
    public ReferralData getReferralData(byte[] referral);

    /**
     * @param docId Id of the document
     * @param seqNumbers Element sequence numbers
     * @param additionalReferrals Additional referral information
     * @return Instance representing the referral
     */
    ReferralData getReferralData(Id docId, int[] seqNumbers, String[] additionalReferrals);

    /**
     * Checks whether the specified item exists in the fixed content device.
     *
     * @param referral The set of bytes representing the referral
     * @return Boolean indicating whether the item exists
     */
    public boolean exists(byte[] referral);

    /**
     * Queries a capability of the provider.
     *
     * @param capabilityQueried One of the CAPABILITY_ constants
     * @return Capability flags
     */
    public long capability(int capabilityQueried);

    /**
     * True if content is cached, false if not cached
     */
    public boolean isContentCached();

    /**
     * Locks down the content on the fixed content device.
     *
     * @param referral The set of bytes representing the referral
     * @return A lock token
     */
    public Object contentLockdown(byte[] referral);

    /**
     * Unlocks content previously locked down.
     *
     * @param referral The set of bytes representing the referral
     * @param lockToken The lock token from the prior lockdown
     */
    public void contentUnlock(byte[] referral, Object lockToken);

    /**
     * Freezes the content.
     *
     * @param referral The set of bytes representing the referral
     */
    public void contentFreeze(byte[] referral);

    /**
     * Tests whether an operation succeeded.
     *
     * @param operationType The operation
     * @param referralBlob The set of bytes representing the referral
     * @return true if the operation succeeded
     */
    public boolean testOperationSuccess(
        int operationType,
        byte[] referralBlob);

    /**
     * Shut down the provider.
     * flags values are FCP_SHUTDOWN_FLAG_ALL, FCP_SHUTDOWN_FLAG_INDIVIDUAL, FCP_SHUTDOWN_FLAG_CONNECTION
     *
     * @param flags Kind of shutdown to do
     */
    public void processShutdown(int flags);

    /**
     * @return The maximum element size.
     */
    public double getMaximumElementSize();

    /**
     * Queries the device.
     *
     * @return The query result
     */
    GCDObject deviceQuery(
        int queryType,
        int paramType,
        GCDObject paramList);

    /**
     * Updates the device.
     */
    void deviceUpdate(
        int paramType,
        int updateType,
        GCDObject paramList);

    /**
     * Initializes the device.
     *
     * @param objectStoreId Id of the object store
     * @param storageAreaId Id of the storage area
     */
    public void initializeDevice(
        Id objectStoreId,
        Id storageAreaId);

    /**
     * @return True if the content must be closed at end of read
     */
    public boolean checkMustCloseAtEndOfRead();

    /**
     * @return Whether the provider supports new content
     */
    public long supportsNewContent();

    /**
     * @return Whether the provider supports new content for the given device
     */
    public long supportsNewContent2(Id fcdId);

    /**
     * @return Whether the provider supports retention
     */
    public long supportsRetention();

    /**
     * @return Whether retention can be computed without a connection
     */
    public long supportsComputeRetentionWithoutConnection();

    /**
     * @return whether retention holds are supported or not
     */
    public long supportsRetentionHold();

    /**
     * @return The retrieval timeout
     */
    public long getRetrievalTimeout();

    /**
     * @return Exception context for a retrieval timeout
     */
    public ExceptionContext getRetrievalTimeoutContext();

    /**
     * Checks whether a retention date is allowed.
     *
     * @return One of the RETENTION_DATE_ constants
     */
    public int isRetentionDateAllowed(
            byte[] referralBlob,        
            java.util.Date previousRd,     
            java.util.Date newRd,          
            String resourceString);
   
    
    /**
     * Changes the mode of the referral.
     *
     * @param referral Old referral
     * @param referralType New referral mode
     * @return The updated referral
     */
    
    public byte[] changeReferralMode(
        byte[] referral,
        short referralType);

    /**
     * Alters the retention of the content.
     *
     * @param referral an existing referral
     * @return Retention result
     */
    public FCPRetentionResult alterRetentionPeriod(
        byte[] referral,
        java.util.Date previousRd,
        java.util.Date newRd,
        String resourceString);

    /**
     * Sets or clears a retention hold on the content.
     *
     * @param referral The set of bytes representing the referral
     * @param isHold true to set the hold, false to clear it
     */
    public void retentionHold(
        byte[] referral,
        boolean isHold);

    /**
     * @return a boolean indicating the validity of the resource string.
     */
    public boolean validateResourceString(
        java.lang.String resourceString);

}
