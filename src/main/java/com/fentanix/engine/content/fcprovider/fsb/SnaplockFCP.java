/*
 * Runs a file-system-based fixed content provider whose storage is a SnapLockFixedContentDevice.
 * initialize reads the device's properties, decrypts the login password, builds a
 * SnaplockLocalFileSystemAdaptor and sets the retention bounds. It stores everything in inherited
 * fields (rootDirectory, dirStructure, deviceRootDirectory, fsbAdaptor and the retention periods),
 * which the later methods read, so initialize must run before any retention or shutdown call.
 * isRetentionDateAllowed checks a proposed date against those bounds and a fixed upper date.
 * alterRetentionPeriod resolves each file named by a referral and passes the date to the adaptor
 * through setCERetentionDate.
 */
package com.fentanix.engine.content.fcprovider.fsb;

import com.fentanix.api.admin.FixedContentDevice;
import com.fentanix.api.admin.SnapLockFixedContentDevice;
import com.fentanix.api.constants.DirectoryStructure;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Properties;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.SnapLockFixedContentDeviceImpl;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.content.DirStruct;
import com.fentanix.engine.content.fcprovider.FCPRetentionResult;
import com.fentanix.engine.content.fcprovider.FixedContentProvider;
import com.fentanix.engine.content.fcprovider.RetentionPeriodData;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.context.DomainContext;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.persist.RetentionHelper;
import com.fentanix.engine.util.Logger;

import java.util.Date;

/**
 * SnaplockFCP provides the implementation of the fixed content provider
 * for Filesystem Based with a SnapLock device as the underlying storage
 * system.
 */

public class SnaplockFCP extends FileSystemBasedFCP
{

    ////////////////////////////////////////////////////////////////////////
    /// Class level constants and statics
    ////////////////////////////////////////////////////////////////////////

    private static final Logger logger = Logger.getLogger(SnaplockFCP.class, SubSystem.FixedContentProvider);
    /**
     * Fully qualified class name; getProviderName returns it, so it appears in every error and
     * trace message that names the provider.
     */
    private static final String PROVIDER_NAME = SnaplockFCP.class.getName();

    /**
     * The constructor copies these three values into the instance fields, and getRetentionDefaults
     * writes them into GCD objects. Because the values are not positive, the minimum and maximum
     * checks in isRetentionDateAllowed are skipped until initialize reads a positive configured
     * value.
     */
    private static final int SNAPLOCK_DEFAULT_RETENTION_PERIOD = -101;
    private static final int SNAPLOCK_DEFAULT_RETENTION_PERIOD_MAX = -101;
    private static final int SNAPLOCK_DEFAULT_RETENTION_PERIOD_MIN = -101;

    /**
     * Upper limit on retention dates, applied in isRetentionDateAllowed after the per-volume
     * minimum and maximum checks. It is static and shared by every instance.
     */
    protected static final java.util.Date snapLockMaximumDate = new java.util.Date(3188851200000L);

    ////////////////////////////////////////////////////////////////////////
    /// Constructors and initialization methods
    ////////////////////////////////////////////////////////////////////////

    /**
     * Creates new SnaplockFCP.
     */
    public SnaplockFCP()
    {
        // The inherited retention fields are assigned after super(), so these defaults replace
        // whatever the base constructor set.
        super();

        defaultRetentionPeriod = SNAPLOCK_DEFAULT_RETENTION_PERIOD;
        maxRetentionPeriod = SNAPLOCK_DEFAULT_RETENTION_PERIOD_MAX;
        minRetentionPeriod = SNAPLOCK_DEFAULT_RETENTION_PERIOD_MIN;
    }

    /* (non-Javadoc)
     * @see com.fentanix.engine.content.fcprovider.fsb.FileSystemBasedFCP#initialize(
     *      com.fentanix.api.admin.FixedContentDevice, com.fentanix.api.util.Id)
     */
    public void initialize(FixedContentDevice fcd, Id siteId)
    {
        try
        {
            // Only the first call loads the configuration. Later calls skip to setInitialized and
            // leave the adaptor, paths and retention values unchanged.
            if (!isInitialized())
            {
                // If we're not initialized, do it.  The initialized flag will be
                // set at the end of the try, so one can proceed the second time
                // through and skip the initialization phase to cache the siteId.

                if (false == (fcd instanceof SnapLockFixedContentDevice))
                {
                    // A device of any other type is refused before any property is read or cast.
                    throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_INVALID_CONFIGURATION, null,
                        ExceptionContext.CONTENT_FCP_INVALID_FCD,
                        new Object[] { fcd.get_DisplayName(), getProviderName() });
                }

                SnapLockFixedContentDevice snaplockFcd = (SnapLockFixedContentDevice) fcd;

                Properties props = snaplockFcd.getProperties();

                // Each required property is checked by name first, and the reads below also check
                // for a null value.
                checkRequiredProperty(props, "RootDirectoryPath");
                checkRequiredProperty(props, "DirectoryStructure");
                checkRequiredProperty(props, "SnapLockUserName");
                checkRequiredProperty(props, "DeviceAddress");
                checkRequiredProperty(props, "DeviceRootDirectory");

                // get the required things

                // root directory path
                if (props.isPropertyPresent("RootDirectoryPath"))
                    rootDirectory = snaplockFcd.get_RootDirectoryPath();
                if (rootDirectory == null)
                {
                    throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_INVALID_CONFIGURATION, null,
                        ExceptionContext.E_MISSING_REQUIRED_PARAMETER,
                        new Object[] { GCDAttributeId.ROOT_DIRECTORY_PATH.getName() });
                }

                // directory structure
                DirectoryStructure dirStruct = null;
                if (props.isPropertyPresent("DirectoryStructure"))
                    dirStruct = snaplockFcd.get_DirectoryStructure();
                if (dirStruct == null)
                {
                    throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_INVALID_CONFIGURATION, null,
                        ExceptionContext.E_MISSING_REQUIRED_PARAMETER,
                        new Object[] { GCDAttributeId.PROV_NA_DIRECTORY_STRUCTURE.getName() });
                }
                // Converts the device's DirectoryStructure into the engine's DirStruct. The
                // file-name builders in alterRetentionPeriod use it.
                dirStructure = new DirStruct(dirStruct.getValue());

                // SnapLock CSL user name
                String userName = null;
                if (props.isPropertyPresent("SnapLockUserName"))
                    userName = snaplockFcd.get_SnapLockUserName();
                // SnapLock CSL password
                SnapLockFixedContentDeviceImpl fcdImpl = (SnapLockFixedContentDeviceImpl) snaplockFcd;
                // If a SnapLockPassword value is set but not yet saved, that value is decrypted
                // and used, so a new password can be tried before it is saved. Otherwise the
                // stored internal password is used. Both paths go through
                // masterDecryptDecodeString in the current DomainContext.
                String password = null;
                if (null != fcdImpl.getDirtyProperty("SnapLockPassword"))
                {
                    password = DomainContext.getCurrent().masterDecryptDecodeString(fcdImpl.get_SnapLockPassword());
                }
                else
                {
                    // normal login case - use internal snaplock password
                    password = DomainContext.getCurrent().masterDecryptDecodeString(fcdImpl.getInternalSnapLockPassword());
                }

                // SnapLock device address
                String deviceAddress = null;
                if (props.isPropertyPresent("DeviceAddress"))
                    deviceAddress = snaplockFcd.get_DeviceAddress();
                if (deviceAddress == null)
                {
                    throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_INVALID_CONFIGURATION, null,
                        ExceptionContext.E_MISSING_REQUIRED_PARAMETER,
                        new Object[] { GCDAttributeId.PROV_SNAPLOCK_DEVICE_ADDRESS.getName() });
                }

                // Root directory on SnapLock device
                if (props.isPropertyPresent("DeviceRootDirectory"))
                    deviceRootDirectory = snaplockFcd.get_DeviceRootDirectory();
                if (deviceRootDirectory == null)
                {
                    throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_INVALID_CONFIGURATION, null,
                        ExceptionContext.E_MISSING_REQUIRED_PARAMETER,
                        new Object[] { GCDAttributeId.PROV_SNAPLOCK_DEVICE_ROOT_DIRECTORY.getName() });
                }

                // The adaptor is built only after every required value has passed its null check.
                // A failure in any check before this line leaves fsbAdaptor unset.
                fsbAdaptor = createFSBAdaptor(rootDirectory, userName, password, deviceAddress, deviceRootDirectory);

                // get optional things
                if (props.isPropertyPresent("DefaultRetentionDays"))
                {
                    // Each optional period replaces the constructor default only when it is
                    // present and not null. The values are day counts: isRetentionDateAllowed
                    // multiplies them by 86400 seconds.
                    Integer retPeriod = snaplockFcd.get_DefaultRetentionDays();
                    if (retPeriod != null)
                        defaultRetentionPeriod = retPeriod.intValue();
                }
                if (props.isPropertyPresent("MaximumRetentionDays"))
                {
                    Integer retPeriod = snaplockFcd.get_MaximumRetentionDays();
                    if (retPeriod != null)
                        maxRetentionPeriod = retPeriod.intValue();
                }
                if (props.isPropertyPresent("MinimumRetentionDays"))
                {
                    Integer retPeriod = snaplockFcd.get_MinimumRetentionDays();
                    if (retPeriod != null)
                        minRetentionPeriod = retPeriod.intValue();
                }

                // get a provider ID
                this.providerId = this.getNextProviderId();

                // Passwords and the user name are left out of the trace, which lists only
                // non-secret configuration.
                if (logger.isDetailTraceEnabled())
                {
                    logger.traceDetail("Configuration parameters for: " + getProviderName());
                    logger.traceDetail(GCDAttributeId.ROOT_DIRECTORY_PATH.getName() + " [" + rootDirectory + "]");
                    logger.traceDetail(GCDAttributeId.PROV_IS_FEDERATED_ONLY.getName() + " [" + federatedMode + "]");
                    logger.traceDetail(GCDAttributeId.PROV_ALLOW_FEDERATED_DELETES.getName() + " [" + federatedDeleteAllowed
                        + "]");
                    logger.traceDetail(GCDAttributeId.PROV_NA_DIRECTORY_STRUCTURE.getName() + " [" + dirStruct + "]");
                    logger.traceDetail(GCDAttributeId.PROV_SNAPLOCK_DEVICE_ADDRESS.getName() + " [" + deviceAddress + "]");
                    logger.traceDetail(GCDAttributeId.PROV_SNAPLOCK_DEVICE_ROOT_DIRECTORY.getName() + " [" + deviceRootDirectory
                        + "]");
                    logger.traceDetail(GCDAttributeId.PROV_DEFAULT_RETENTION_DAYS.getName() + " [" + defaultRetentionPeriod
                        + "]");
                    logger.traceDetail(GCDAttributeId.PROV_MAXIMUM_RETENTION_DAYS.getName() + " [" + maxRetentionPeriod + "]");
                    logger.traceDetail(GCDAttributeId.PROV_MINIMUM_RETENTION_DAYS.getName() + " [" + minRetentionPeriod + "]");
                }
            }

            // Runs on both the first and later calls, so it records the device and site even when
            // configuration was skipped.
            setInitialized(fcd, siteId);
            return;
        }
        catch (Exception e)
        {
            // Only E_REQUIRED_VALUE_ABSENT passes through unchanged. Every other exception is
            // wrapped under CONTENT_FCP_OPERATION_FAILED with the original as its cause. This
            // includes the CONTENT_FCP_INVALID_CONFIGURATION errors thrown above and a
            // ClassCastException from the cast to the implementation class.
            if (e instanceof EngineRuntimeException)
            {
                // A missing required value is rethrown unchanged.

                EngineRuntimeException ert = (EngineRuntimeException) e;
                if (ExceptionCode.E_REQUIRED_VALUE_ABSENT.equals(ert.getExceptionCode()))
                    throw ert;
            }

            // If it was any other exception, throw a proper content-ish exception.
            throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_OPERATION_FAILED, new Object[] {
                getProviderName(), "initialize" });
        }
    }

    /* (non-Javadoc)
     * @see com.fentanix.engine.content.fcprovider.FixedContentProvider#cloneProvider()
     */
    public FixedContentProvider cloneProvider()
    {
        try
        {
            // The clone reads its configuration again from this instance's device and site, rather
            // than copying fields, and so gets its own adaptor and provider ID.
            SnaplockFCP fcp = new SnaplockFCP();
            // The clone must be initialized before connect, because connect needs the adaptor that
            // initialize creates.
            fcp.initialize(getFixedContentDevice(), getSiteId());

            // fsb adaptors must connect the adaptor to their provider instances
            fcp.connect();
            return fcp;
        }
        catch (Exception e)
        {
            // Failures from initialize or connect are wrapped again, with cloneProvider as the
            // operation name.
            throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_OPERATION_FAILED, new Object[] {
                getProviderName(), "cloneProvider" });
        }
    }

    ////////////////////////////////////////////////////////////////////////
    /// Public interface methods
    ////////////////////////////////////////////////////////////////////////

    /* (non-Javadoc)
     * @see com.fentanix.engine.content.fcprovider.FixedContentProvider#capability(int)
     */
    /**
     * @see com.fentanix.engine.content.fcprovider.FixedContentProvider#capability(int)
     */
    public long capability(int capabilityId)
    {
        // Starting from NOT_SUPPORTED means the default branch, which covers any unknown ID,
        // reports not supported without setting a value.
        long capabilityValue = CAPABILITY_NOT_SUPPORTED;

        switch (capabilityId)
        {
            // New content, retention and compute-retention-without-connection match the answers of
            // supportsNewContent, supportsRetention and supportsComputeRetentionWithoutConnection
            // further down.
            case CAPABILITY_SUPPORTS_NEW_CONTENT:
                logger.traceDetail("Snaplock supports content creation.");
                capabilityValue = CAPABILITY_SUPPORTED;
                break;

            // All three lock-down variants share one answer.
            case CAPABILITY_SUPPORTS_LOCK_DOWN: // fall through
            case CAPABILITY_SUPPORTS_LOCK_DOWN_TESTPHASE: // fall through
            case CAPABILITY_SUPPORTS_LOCK_DOWN_INTRANS:
                logger.traceDetail("Snaplock does not support content lockdown.");
                capabilityValue = CAPABILITY_NOT_SUPPORTED;
                break;

            case CAPABILITY_SUPPORTS_RETENTION:
                logger.traceDetail("Snaplock supports retention.");
                capabilityValue = CAPABILITY_SUPPORTED;
                break;

            case CAPABILITY_SUPPORTS_COMPUTE_RETENTION_WITHOUT_CONNECTION:
                logger.traceDetail("Snaplock supports retention without connection.");
                capabilityValue = CAPABILITY_SUPPORTED;
                break;

            case CAPABILITY_SUPPORTS_DEVICE_QUERY:
                logger.traceDetail("Snaplock supports device query.");
                capabilityValue = CAPABILITY_SUPPORTED;
                break;

            case CAPABILITY_SUPPORTS_DEVICE_UPDATE:
                logger.traceDetail("Snaplock supports device update.");
                capabilityValue = CAPABILITY_SUPPORTED;
                break;

            case CAPABILITY_DEPENDS_ON_CONTENT_CONFIGURATION:
                logger.traceDetail("Snaplock does not support using content configuration object.");
                capabilityValue = CAPABILITY_NOT_SUPPORTED;
                break;

            case CAPABILITY_SUPPORTS_CONNECTION_UPDATE:
                logger.traceDetail("Snaplock does not support connection update.");
                capabilityValue = CAPABILITY_NOT_SUPPORTED;
                break;

            default:
                logger.traceDetail("Unknown capability id ignored: " + capabilityId);
                break;
        }

        return capabilityValue;
    }

    /**
     * Closes the adaptor created in initialize. It casts fsbAdaptor to
     * SnaplockLocalFileSystemAdaptor, the only adaptor type createFSBAdaptor returns.
     */
    public void processShutdown(int flags)
    {
        ((SnaplockLocalFileSystemAdaptor) fsbAdaptor).close();
    }

    ////////////////////////////////////////////////////////////////////////
    /// Internal methods
    ////////////////////////////////////////////////////////////////////////

    /* (non-Javadoc)
     * @see com.fentanix.engine.content.fcprovider.fsb.FileSystemBasedFCP#getProviderName()
     */
    protected String getProviderName()
    {
        // Returns the class name held in PROVIDER_NAME.
        return PROVIDER_NAME;
    }

    /* (non-Javadoc)
     * @see com.fentanix.engine.content.fcprovider.fsb.FileSystemBasedFCP#createFSBAdaptor(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String)
     */
    protected FileSystemAdaptor createFSBAdaptor(String rootDirectory, String userName, String password,
        String deviceAddress, String deviceRootDir)
    {
        // Called by initialize, which passes in the password it has just decrypted.
        return new SnaplockLocalFileSystemAdaptor(rootDirectory, userName, password, deviceAddress, deviceRootDir);
    }

    /* (non-Javadoc)
     * @see com.fentanix.engine.content.fcprovider.fsb.FileSystemBasedFCP#setCERetentionDate(java.lang.String, java.util.Date, java.lang.String)
     */
    protected void setCERetentionDate(String ceFilename, Date retentionDate, String deviceFileName)
    {
        ((SnaplockLocalFileSystemAdaptor) fsbAdaptor).setRetentionTime(ceFilename, retentionDate.getTime(), deviceFileName);
    }

    /* (non-Javadoc)
     * @see com.fentanix.engine.content.fcprovider.fsb.FileSystemBasedFCP#getRetentionTime()
     */
    protected long getRetentionTime()
    {
        // Returns whatever retention time the adaptor reports.
        long lastAccessTime = ((SnaplockLocalFileSystemAdaptor) fsbAdaptor).getRetentionTime();
        return lastAccessTime;
    }

    /* (non-Javadoc)
     * @see com.fentanix.engine.content.fcprovider.fsb.FileSystemBasedFCP#getRetentionDefaults(com.fentanix.engine.gcd.GCDObject)
     */
    protected void getRetentionDefaults(GCDObject gcdObj)
    {
        // Put the current retention values into the GCD object

        gcdObj.addAttribute(GCDAttributeId.PROV_DEFAULT_RETENTION_DAYS);
        // Writes the class constants, not the configured instance fields, so a GCD object always
        // receives the built-in defaults whatever the device is configured with.
        gcdObj.putIntegerValue(GCDAttributeId.PROV_DEFAULT_RETENTION_DAYS, SNAPLOCK_DEFAULT_RETENTION_PERIOD);

        gcdObj.addAttribute(GCDAttributeId.PROV_MAXIMUM_RETENTION_DAYS);
        gcdObj.putIntegerValue(GCDAttributeId.PROV_MAXIMUM_RETENTION_DAYS, SNAPLOCK_DEFAULT_RETENTION_PERIOD_MAX);

        gcdObj.addAttribute(GCDAttributeId.PROV_MINIMUM_RETENTION_DAYS);
        gcdObj.putIntegerValue(GCDAttributeId.PROV_MINIMUM_RETENTION_DAYS, SNAPLOCK_DEFAULT_RETENTION_PERIOD_MIN);
    }

    /** FixedContentProvider conformance methods */

    /**
     * @see com.fentanix.engine.content.fcprovider.FixedContentProvider#supportsNewContent()
     */
    public long supportsNewContent()
    {
        return CAPABILITY_SUPPORTED;
    }

    /**
     * @see com.fentanix.engine.content.fcprovider.FixedContentProvider#supportsRetention()
     */
    public long supportsRetention()
    {
        return CAPABILITY_SUPPORTED;
    }

    /**
     * @see com.fentanix.engine.content.fcprovider.FixedContentProvider#supportsComputeRetentionWithoutConnection()
     */
    public long supportsComputeRetentionWithoutConnection()
    {
        return CAPABILITY_SUPPORTED;
    }

   /**
    * Checks run in a fixed order, and the first failure returns RETENTION_DATE_REJECTED. A date
    * that passes every check is allowed.
    */
   public int isRetentionDateAllowed(byte[] referralBlob, Date previousRd, Date newRd, String resourceString)
    {
        // An indefinite date is refused whether it is the previous date or the new one. This runs
        // before any other check.
        if (RetentionHelper.isIndefiniteDate(previousRd) || RetentionHelper.isIndefiniteDate(newRd))
        {
            if (logger.isDetailTraceEnabled())
                logger.traceDetail("SnapLock does not support indefinite retention, date rejected");
            return RETENTION_DATE_REJECTED;
        }

        // This test reads the caller's retention-reduction flag from CallState. It applies only
        // when there is a previous date and the new date is missing or earlier than it.
        if (CallState.getCallContext().getRetentionReductionAllowed() && previousRd != null && (newRd == null || newRd.before(previousRd)))
        {
            if (logger.isDetailTraceEnabled())
                logger.traceDetail("isRetentionDateAllowed, new date: " + newRd
                    + " is either null, indefinite, or less than the previous date: " + previousRd);
            return RETENTION_DATE_REJECTED;
        }

        // No-minimum and permanent dates skip the range checks and are always allowed, as the else
        // branch logs.
        if (!RetentionHelper.isNoMinimumDate(newRd) && !RetentionHelper.isPermanentDate(newRd))
        {
            // these retention minimum periods are in days not seconds.
            long secs = 24L * 60L * 60L; // secs = 86400
            // Example: minRetentionPeriod 30 gives 30 × 86400 × 1000 = 2,592,000,000 ms, about 30
            // days from now. Because secs is a long, the product is computed in long arithmetic,
            // so large day counts do not overflow int.
            if (minRetentionPeriod > 0)
            {
                Date minimum = new Date(System.currentTimeMillis() + minRetentionPeriod * secs * 1000);
                if (newRd.before(minimum))
                {
                    if (logger.isDetailTraceEnabled())
                        logger.traceDetail("New retention date (" + newRd.toGMTString()
                            + ") is less than the minimum value allowed (" + minimum.toGMTString() + ") for the volume ["
                            + deviceRootDirectory + "]");
                    return RETENTION_DATE_REJECTED;
                }
            }
    
            // these retention maximum periods are in days not seconds.
            if (maxRetentionPeriod > 0)
            {
                // This works like the minimum check but rejects dates later than now plus
                // maxRetentionPeriod days. Like the minimum, it applies only when the value is
                // positive.
                Date maximum = new Date(System.currentTimeMillis() + maxRetentionPeriod * secs * 1000);
                if (newRd.after(maximum))
                {
                    if (logger.isDetailTraceEnabled())
                        logger.traceDetail("New retention date (" + newRd.toGMTString()
                            + ") is greater than the maximum value allowed (" + maximum.toGMTString() + ") for the volume ["
                            + deviceRootDirectory + "]");
                    return RETENTION_DATE_REJECTED;
                }
            }

            // Check against SnapLock maximum representable date
            if (newRd.after(snapLockMaximumDate))
            {
                if (logger.isDetailTraceEnabled())
                    logger.traceDetail("New retention date (" + newRd.toGMTString() +
                        ") is greater than the maximum value allowed (" +
                        snapLockMaximumDate.toGMTString() + ") by SnapLock");
                return RETENTION_DATE_REJECTED;
            }
        }
        else
        {
        	if (logger.isDetailTraceEnabled())
                logger.traceDetail("new retention date is special value (zero length or permanent) and is always allowed on SnapLock");
        }
        // else accepted

        return RETENTION_DATE_ALLOWED;
    }

    /**
     * Always returns null. Its work is the retention update made on each referenced file.
     */
    public FCPRetentionResult alterRetentionPeriod(byte[] referralBlob, Date previousRd, Date newRd, String resourceString)
    {
        if (logger.isDetailTraceEnabled())
            logger.traceDetail("alterRetentionPeriod, previousRd=" + (previousRd == null ? "null" : previousRd.toGMTString()) +
                ", new=" + (newRd == null ? "null" : newRd.toGMTString()));

        // create a new period data instance from the dates provided
        RetentionPeriodData rpd = new RetentionPeriodData(-502L);
        // adjustRetentionTime fills rpd from newRd. Its status decides whether the device is
        // written at all.
        int st = adjustRetentionTime(rpd, newRd);

        // On status 0 the method returns before the referral is parsed, so no file is touched.
        if (st == 0)
        {
            // no need to do anything else.
            if (logger.isDetailTraceEnabled())
                logger.traceDetail("adjustRetentionTime returned ART_DO_NOT_COMMIT_TO_WORM, doing nothing");
            return null;
        }

        // try to set the retention time
        FileSystemReferral r = new FileSystemReferral(rootDirectory, dirStructure, referralBlob);

        if (logger.isDetailTraceEnabled())
            logger.traceDetail("referral=" + r.toString());

        String ceFilename = null;
        String deviceFilename = null;

        {
            // Each sequence number names one file, and all of them get the same retention date.
            // With no sequence numbers, nothing is written.
            int[] seqnums = r.getSeqNumbers();

            for (int i = 0; i < seqnums.length; i++)
            {
                // The referral type chooses how the name is built. Type 4096 uses the referral's
                // federated path, type 1 uses getFullyQualifiedFilename, and any other type uses
                // getFullyQualifiedFilename2. The local name and the device name are always built
                // the same way from their two roots.
                if (r.getReferralType() == 4096)
                {
                    ceFilename = FSBUtil.getFullyQualifiedFilename(rootDirectory, r.getFederatedPath(seqnums[i]));
                    // The device-side name is built from deviceRootDirectory. It stays null if
                    // that root is null, and setCERetentionDate passes the null on to the adaptor.
                    deviceFilename =
                        (deviceRootDirectory == null) ? null : FSBUtil.getFullyQualifiedFilename(deviceRootDirectory,
                            r.getFederatedPath(seqnums[i]));
                }
                else if (r.getReferralType() == 1)
                {
                    ceFilename =
                        FSBUtil.getFullyQualifiedFilename(rootDirectory, dirStructure, r.getContentId(), r.getDeviceId(),
                            seqnums[i]);
                    deviceFilename =
                        (deviceRootDirectory == null) ? null : FSBUtil.getFullyQualifiedFilename(deviceRootDirectory,
                            dirStructure, r.getContentId(), r.getDeviceId(), seqnums[i]);
                }
                else // type = normal referral, set retention on sequence n
                {
                    ceFilename =
                        FSBUtil.getFullyQualifiedFilename2(rootDirectory, dirStructure, r.getContentId(), r.getDeviceId(),
                            seqnums[i]);
                    deviceFilename =
                        (deviceRootDirectory == null) ? null : FSBUtil.getFullyQualifiedFilename2(deviceRootDirectory,
                            dirStructure, r.getContentId(), r.getDeviceId(), seqnums[i]);
                }
    
                if (logger.isDetailTraceEnabled())
                    logger.traceDetail("calling setCERetentionDate, ceFilename=" + ceFilename + ", deviceFilename="
                        + deviceFilename + ", retention date=" + rpd.getRetentionDate().toGMTString());
    
                // no return value from this method.
                setCERetentionDate(ceFilename, rpd.getRetentionDate(), deviceFilename);
            }
        }

        return null;
    }
}
