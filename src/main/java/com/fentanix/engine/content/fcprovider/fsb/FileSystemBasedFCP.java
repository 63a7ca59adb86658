/*
 * Stores fixed-content elements as individual files under a configured root directory and reads
 * them back, reaching the disk only through the FileSystemAdaptor that createFSBAdaptor builds.
 * The expected order is initialize (reads the root path and directory structure and builds the
 * adaptor), then connect (adaptor logon); after that, create, delete, exists, size, the
 * open/read/seek/close sequence and the device admin calls may run. Each element's file path comes
 * from a referral blob. A federated referral (type 4096) carries its own relative paths; other
 * referrals rebuild the path from content id, device id and sequence number in one of two layouts.
 * Reading is stateful: open records currentReferral, and the adaptor keeps the file open until
 * close, so an instance holds one open document at a time.
 */
package com.fentanix.engine.content.fcprovider.fsb;

import com.fentanix.api.admin.FixedContentDevice;
import com.fentanix.api.constants.DirectoryStructure;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Properties;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.content.DirStruct;
import com.fentanix.engine.content.fcprovider.BaseFixedContentProvider;
import com.fentanix.engine.content.fcprovider.FCPRetentionResult;
import com.fentanix.engine.content.fcprovider.FCPUtil;
import com.fentanix.engine.content.fcprovider.FixedContentProvider;
import com.fentanix.engine.content.fcprovider.ReferralData;
import com.fentanix.engine.content.fcprovider.RetentionPeriodData;
import com.fentanix.engine.content.fcprovider.SeekEnum;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.persist.RetentionHelper;
import com.fentanix.engine.util.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * Each public operation catches Exception and rethrows an EngineRuntimeException carrying a
 * CONTENT_FCP code. The federated-mode refusals in computeRetentionDate, getRetentionPeriod and
 * the URL form of getReferralData are raised before their try block, so they reach the caller
 * unwrapped with their own NOT_SUPPORTED code.
 */
public class FileSystemBasedFCP extends BaseFixedContentProvider
{
    private static final Logger logger = Logger.getLogger(FileSystemBasedFCP.class, SubSystem.FixedContentProvider);

    /**
     * Combined with providerId in getProviderName, so log lines and exception arguments can tell
     * instances and clones apart.
     */
    private static final String PROVIDER_NAME = "FileSystemBasedFCP";

    // results of adjustRetentionTime()
    protected static final int ART_DO_NOT_COMMIT_TO_WORM = 0;
    /**
     * Returned when the file should become read-only but the provider does not set an explicit
     * retention date; adjustRetentionTime gives this for default-period requests.
     */
    protected static final int ART_COMMIT_TO_WORM = 1;
    /**
     * The only result for which createContentElement calls setCERetentionDate; the strict branch
     * and explicit requests of zero or more seconds or -1 produce it.
     */
    protected static final int ART_COMMIT_TO_WORM_AND_SET_RETENTION_TIME = 2;

    // configuration parameters from GCD
    protected String rootDirectory;
    /**
     * When null, every device filename handed to the adaptor is null too. When set, each device
     * path is built from the same referral fields as the matching rootDirectory path.
     */
    protected String deviceRootDirectory = null;
    /**
     * initialize does not assign this flag; cloneProvider copies it. When true, creation,
     * retention and directory creation are refused, and building a referral from URLs becomes the
     * only supported way in.
     */
    protected boolean federatedMode = false;
    // deletes on federated devices are not allowed unless configured
    protected boolean federatedDeleteAllowed = false;
    /**
     * Built once in initialize. Its level count and directories-per-level drive both the element
     * file names and the tree that traverseDirectoryStructure checks or creates.
     */
    protected DirStruct dirStructure = null;

    // for vanilla file system
    // may be overridden for snaplock
    private static final int FSB_DEFAULT_RETENTION_PERIOD = 365;
    /**
     * A maximum of -1 leaves adjustRetentionTime with no upper bound, so infinite requests stay
     * infinite and finite ones are never capped.
     */
    private static final int FSB_DEFAULT_RETENTION_PERIOD_MAX = -1;
    /**
     * A minimum of 0 leaves every specific request of zero or more seconds unchanged, because no
     * value of retPeriod is below zero there.
     */
    private static final int FSB_DEFAULT_RETENTION_PERIOD_MIN = 0;

    /**
     * These three limits are in days. adjustRetentionTime multiplies only positive values by
     * 86400, so -1 (infinite) and -101 (skip this rule, or use infinite for the default) keep
     * their meaning.
     */
    protected int defaultRetentionPeriod = FSB_DEFAULT_RETENTION_PERIOD;
    protected int maxRetentionPeriod = FSB_DEFAULT_RETENTION_PERIOD_MAX;
    protected int minRetentionPeriod = FSB_DEFAULT_RETENTION_PERIOD_MIN;

    /**
     * Created in initialize and shared by every operation of this instance. It holds the file
     * opened for reading between open and close, and the file being written during
     * createContentElement.
     */
    protected FileSystemAdaptor fsbAdaptor;

    // these track currently open document for reading
    // only support open and read semantics
    // must close document before opening another
    protected ReferralData currentReferral = null;

    // to help with formatting of logged dates
    protected DateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS z");

    /**
     * Shared by all instances and advanced only through the synchronized getNextProviderId.
     */
    private static int nextProviderId = 0;
    /**
     * Zero until the first successful pass through initialize assigns it.
     */
    protected int providerId;    

    /* (non-Javadoc)
     * @see com.fentanix.engine.content.fcprovider.BaseFixedContentProvider#initialize(com.fentanix.api.admin.FixedContentDevice, com.fentanix.api.util.Id)
     */
    @Override
    public void initialize(FixedContentDevice fcd, Id siteId)
    {
        // Any failure in here is rethrown as CONTENT_FCP_OPERATION_FAILED, including the
        // missing-parameter exceptions below, which become its cause.
        try
        {
            // Configuration is read only on the first call. Later calls skip straight to
            // setInitialized, which records the device and site passed this time.
            if (!isInitialized())
            {
                Properties props = fcd.getProperties();

                // rootDirectory has no default, so the device must name it.
                if (props.isPropertyPresent("RootDirectoryPath"))
                    rootDirectory = props.getStringValue("RootDirectoryPath");
                // If the property is absent, rootDirectory keeps whatever it already held. On a
                // clone that is the value copied from the source, so the check fails only when no
                // path came from either place.
                if (rootDirectory == null)
                {
                    // required parameter
                    throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_INVALID_CONFIGURATION, null,
                            ExceptionContext.E_MISSING_REQUIRED_PARAMETER, new Object[] { GCDAttributeId.ROOT_DIRECTORY_PATH.getName() });
                }

                // directory structure
                DirectoryStructure dirStruct = null;
                // An absent property leaves dirStructValue null, and so dirStruct stays null and
                // is rejected below just like a missing value.
                Integer dirStructValue = props.isPropertyPresent("DirectoryStructure") ? props.getInteger32Value("DirectoryStructure") : null;
                if (dirStructValue != null)
                    dirStruct = DirectoryStructure.getInstanceFromInt(dirStructValue.intValue());

                if (dirStruct == null)
                {
                    throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_INVALID_CONFIGURATION, null,
                            ExceptionContext.E_MISSING_REQUIRED_PARAMETER,
                            new Object[] { GCDAttributeId.PROV_NA_DIRECTORY_STRUCTURE.getName() });
                }

                // the dir struct is used so often, convert to DirStruct just once
                this.dirStructure = new DirStruct(dirStruct.getValue());

                // create the fsb adaptor based on type of file system
                this.fsbAdaptor = createFSBAdaptor(rootDirectory, null, null, null, null);

                // Assigned once per instance, because a later initialize skips this block.
                providerId = getNextProviderId();

                // The federated and retention values traced here are the ones the instance already
                // holds; initialize does not read them from the device properties.
                if (logger.isDetailTraceEnabled())
                {
                    logger.traceDetail("Configuration parameters for: " + getProviderName());

                    logger.traceDetail(GCDAttributeId.ROOT_DIRECTORY_PATH.getName() + " [" + rootDirectory + "]");
                    logger.traceDetail(GCDAttributeId.PROV_IS_FEDERATED_ONLY.getName() + " [" + federatedMode + "]");
                    logger.traceDetail(GCDAttributeId.PROV_ALLOW_FEDERATED_DELETES.getName() + " [" + federatedDeleteAllowed + "]");
                    logger.traceDetail(GCDAttributeId.PROV_NA_DIRECTORY_STRUCTURE.getName() + " [" + dirStruct + "]");
                    logger.traceDetail(GCDAttributeId.PROV_DEFAULT_RETENTION_DAYS.getName() + " ["
                            + defaultRetentionPeriod + "]");
                    logger.traceDetail(GCDAttributeId.PROV_MAXIMUM_RETENTION_DAYS.getName() + " ["
                            + maxRetentionPeriod + "]");
                    logger.traceDetail(GCDAttributeId.PROV_MINIMUM_RETENTION_DAYS.getName() + " ["
                            + minRetentionPeriod + "]");
                }
            }
            // Runs even when the block above was skipped, so a repeated initialize still refreshes
            // the device and site without rebuilding the adaptor.
            setInitialized(fcd, siteId);
        }
        catch (Exception e)
        {
            throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_OPERATION_FAILED, new Object[] {
                    getProviderName(), "initialize" });
        }
    }

    /* (non-Javadoc)
     * @see com.fentanix.engine.content.fcprovider.BaseFixedContentProvider#connect()
     */
    @Override
    public void connect()
    {
        try
        {
            // Logon happens only on the first connect after initialize. A repeated call just marks
            // the provider connected again.
            if (isInitialized() && !isConnected())
            {
                fsbAdaptor.logon();
            }
            setConnected();
        }
        catch (Exception e)
        {
            throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_OPERATION_FAILED, new Object[] {
                    getProviderName(), "connect" });
        }
    }

    /* (non-Javadoc)
     * @see com.fentanix.engine.content.fcprovider.BaseFixedContentProvider#cloneProvider()
     */
    @Override
    public FixedContentProvider cloneProvider()
    {
        try
        {
            // The runtime class is instantiated, so cloning a subclass yields that subclass; it
            // needs an accessible no-argument constructor.
            FileSystemBasedFCP fcp = (FileSystemBasedFCP) getClass().getDeclaredConstructor().newInstance();
            // These fields are copied before initialize so that the values initialize does not
            // read from the device carry over: the federated flags, the retention limits, the
            // device root, and rootDirectory when the device has no RootDirectoryPath.
            fcp.rootDirectory = rootDirectory;
            fcp.deviceRootDirectory = deviceRootDirectory;
            fcp.federatedMode = federatedMode;
            fcp.federatedDeleteAllowed = federatedDeleteAllowed;
            fcp.defaultRetentionPeriod = defaultRetentionPeriod;
            fcp.maxRetentionPeriod = maxRetentionPeriod;
            fcp.minRetentionPeriod = minRetentionPeriod;
            // The clone is not yet initialized, so it reads its configuration again, builds its
            // own adaptor and takes a new providerId.
            fcp.initialize(getFixedContentDevice(), getSiteId());
            // The clone comes back connected with its own adaptor and its own currentReferral, so
            // it can hold a document open independently of this instance.
            fcp.connect();
            return fcp;
        }
        catch (Exception e)
        {
            // Make sure any exception thrown is a CONTENT_FCP_... exception
            throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_OPERATION_FAILED, new Object[] {
                    getProviderName(), "cloneProvider" });
        }
    }

    /* (non-Javadoc)
     * @see com.fentanix.engine.content.fcprovider.BaseFixedContentProvider#computeRetentionDate(long)
     */
    @Override
    public Date computeRetentionDate(long retentionPeriod)
    {
        // This check sits outside the try, so the NOT_SUPPORTED exception reaches the caller as it
        // is instead of being wrapped as OPERATION_FAILED.
        if (federatedMode)
        {
            // No retention support for federated access
            throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_OPERATION_NOT_SUPPORTED, new Object[] {
                    getProviderName(), "computeRetentionDate" },
                    ExceptionContext.CONTENT_FCP_FEDERATED_RETENTION_NOT_SUPPORTED, null);
        }

        try
        {
            // This check is inside the try, so its RETENTION_PARAM_NOT_ALLOWED exception reaches
            // the caller as the cause of an OPERATION_FAILED.
            if (retentionPeriod == RETENTION_PERIOD_NOT_ALLOWED)
            {
                throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_RETENTION_PARAM_NOT_ALLOWED, new Object[] { Long.valueOf(retentionPeriod) });
            }
            // adjustRetentionTime runs with no CM date and its ART result is ignored; only the
            // date it stores in rpd matters. For example, a period of 86400 with minimum 0 and
            // maximum -1 gives a date one day from now.
            RetentionPeriodData rpd = new RetentionPeriodData(retentionPeriod);

            // We don't care if the retention period is set or not here, we're only computing
            adjustRetentionTime(rpd, null);

            Date retentionDate = rpd.getRetentionDate();
            logger.traceDetail("retentionPeriod: " + retentionPeriod + "  computed retention date: "
                    + dateFormatter.format(retentionDate));

            return retentionDate;
        }
        catch (Exception e)
        {
            throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_OPERATION_FAILED, new Object[] {
                    getProviderName(), "computeRetentionDate" });
        }
    }

    /* (non-Javadoc)
     * @see com.fentanix.engine.content.fcprovider.BaseFixedContentProvider#createMultipart(java.io.File[], java.lang.String, com.fentanix.api.util.Id, int[], long, com.fentanix.api.util.Id, java.lang.String)
     */
    @Override
    public byte[] createMultipart(File[] source, String name, Id contentId, int[] seqNumbers, long retentionPeriod,
            Id migrationId, String resourceString)
    {
        // No CM retention date is passed, so a strict request of -502 depends on how
        // RetentionHelper treats null. Only the referral bytes of the result are returned.
        FCPRetentionResult result = createMultipart2(source, name, contentId, seqNumbers, retentionPeriod, migrationId,
                resourceString, null);
        return result.getReferralBlob();
    }

    /* (non-Javadoc)
     * @see com.fentanix.engine.content.fcprovider.BaseFixedContentProvider#createMultipart2(java.io.File[], java.lang.String, com.fentanix.api.util.Id, int[], long, com.fentanix.api.util.Id, java.lang.String, java.util.Date)
     */
    @Override
    public FCPRetentionResult createMultipart2(File[] source, String name, Id contentId, int[] seqNumbers,
            long retentionPeriod, Id migrationId, String resourceString, Date cmRetentionDate)
    {
        try
        {
            // Every argument is validated before the connection check, so a bad argument is
            // reported even on a disconnected provider.
            FCPUtil.validateParam(source, "source", 1, -1);
            FCPUtil.validateParam(name, "name", 1);
            FCPUtil.validateParam(contentId, "contentId");
            FCPUtil.validateParam(migrationId, "migrationId");
            FCPUtil.validateParam(seqNumbers, "seqNumbers", 1, -1);

            // Element i of source is stored under seqNumbers[i], so both arrays must have the same
            // length. For example, 3 files with 2 numbers fail with the text "3/2".
            if (source.length != seqNumbers.length)
            {
                String lengths = "" + source.length + "/" + seqNumbers.length;
                throw new EngineRuntimeException(ExceptionCode.E_BAD_PARAMETER, new Object[] { "source/seqNumbers",
                        lengths });
            }
            checkConnected();

            // Unlike computeRetentionDate, this refusal is inside the try, so it reaches the
            // caller wrapped as OPERATION_FAILED_WITH_CONTENT.
            if (federatedMode)
            {
                // kick out any attempts to add content to a federated device as it can only be read by this provider
                throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_OPERATION_NOT_SUPPORTED, new Object[] {
                        getProviderName(), "createMultipart" }, ExceptionContext.CONTENT_FCP_FEDERATED_NO_NEW_CONTENT,
                        null);
            }

            if (logger.isDetailTraceEnabled())
            {
                logger.traceDetail(getProviderName() + " creating new document " + contentId);
            }
            // The retention decision is made once, so every element of the document gets the same
            // retention date and the same read-only treatment.
            RetentionPeriodData rpd = new RetentionPeriodData(retentionPeriod);
            // cmRetentionDate may be null. This results in not setting a retention date,
            // unless a special value is requested (strict, permanant)
            int shouldSetRetentionDate = adjustRetentionTime(rpd, cmRetentionDate);

            // Elements are written in array order, and each uses the layout-B file name derived
            // from contentId, migrationId and its sequence number.
            for (int idx = 0; idx < source.length; idx++)
            {
                // for filesystem operations, copy source content elements to fixed content area
                createContentElement(source[idx], contentId, migrationId, seqNumbers[idx], shouldSetRetentionDate,
                        rpd.getRetentionDate());
            }

            // All info is in referral blob
            FileSystemReferral referralData = new FileSystemReferral(rootDirectory, dirStructure, contentId,
                    migrationId, rpd.getAdjustedRetentionPeriod(), seqNumbers);

            if (logger.isDetailTraceEnabled())
            {
                logger.traceDetail(getProviderName() + " sucessfully created document with referral " + referralData);
            }
            // The referral is built with the adjusted period rather than the requested one, so
            // getRetentionPeriod later reports the value produced by the minimum, default and
            // maximum rules.
            FCPRetentionResult result = new FCPRetentionResult(referralData.getBytes());
            return result;
        }
        catch (Exception e)
        {
            // Make sure any exception thrown is a CONTENT_FCP_... exception
            throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_OPERATION_FAILED_WITH_CONTENT, new Object[] {
                    getProviderName(), "createMultipart", contentId, FCPUtil.intArrayToString(seqNumbers) });
        }
    }

    /* (non-Javadoc)
     * @see com.fentanix.engine.content.fcprovider.BaseFixedContentProvider#delete(int, com.fentanix.api.util.Id, byte[], int)
     */
    @Override
    public void delete(int deleteMode, Id objectStoreId, byte[] referralBlob, int processAttempts)
    {
        // Declared outside the try so the catch can name the referral. It stays null there when
        // the blob fails validation or parsing.
        FileSystemReferral referral = null;
        try
        {
            FCPUtil.validateParam(referralBlob, "referralBlob", 1, -1);
            // Modes 0 to 2 pass validation, but any nonzero mode is turned into 0 further down.
            FCPUtil.validateParamInt(deleteMode, "deleteMode", 0, 2);
            checkConnected();
            referral = new FileSystemReferral(rootDirectory, dirStructure, referralBlob);

            // A federated referral on a device that forbids deletes returns normally after the
            // warning, so the caller sees success while the files remain.
            if (referral.getReferralType() == 4096 && false == federatedDeleteAllowed)
            {
                // log a warning so when deletes are not allowed, we will at least get a
                // warning in the logs
                logger.warn("Federated device configuration does not allow deletes.  Content not deleted.");
                return;
            }

            if (logger.isDetailTraceEnabled())
            {
                logger.traceDetail(getProviderName() + " deleting document for referral: " + referral);
            }

            if (deleteMode != 0)
            {
                logger.warn("File System Based provider only supports standard delete.  Secure delete modes are not supported.");
                // nevertheless, perform the best we can
                deleteMode = 0;
            }
            // Each element path is resolved the same three ways as in open and exists, so delete
            // reaches the same files that were read.
            int[] ceSeqNums = referral.getSeqNumbers();
            for (int i = 0; i < ceSeqNums.length; i++)
            {
                String filename = "";
                String deviceFileName = null;
                // Type 4096 uses the stored federated path for each sequence number, type 1 uses
                // the layout-A name, and any other type uses the layout-B name that
                // createContentElement writes.
                if (referral.getReferralType() == 4096)
                {
                    // handle standard federated url - note this is not an older FSB url
                    filename = FSBUtil
                            .getFullyQualifiedFilename(rootDirectory, referral.getFederatedPath(ceSeqNums[i]));
                    deviceFileName = (deviceRootDirectory == null) ? null : FSBUtil.getFullyQualifiedFilename(
                            deviceRootDirectory, referral.getFederatedPath(ceSeqNums[i]));
                }
                else
                {
                    if (referral.getReferralType() == 1)
                    {
                        filename = FSBUtil.getFullyQualifiedFilename(rootDirectory, dirStructure,
                                referral.getContentId(), referral.getDeviceId(), ceSeqNums[i]);
                        deviceFileName = (deviceRootDirectory == null) ? null : FSBUtil.getFullyQualifiedFilename(
                                deviceRootDirectory, dirStructure, referral.getContentId(),
                                referral.getDeviceId(), ceSeqNums[i]);

                        if (logger.isDetailTraceEnabled())
                        {
                            logger.traceDetail(getProviderName()
                                    + " deleting file using referral type A.  filename=" + filename
                                    + "; deviceFilename=" + deviceFileName);
                        }
                    }
                    else
                    {
                        filename = FSBUtil.getFullyQualifiedFilename2(rootDirectory, dirStructure,
                                referral.getContentId(), referral.getDeviceId(), ceSeqNums[i]);
                        deviceFileName = (deviceRootDirectory == null) ? null : FSBUtil.getFullyQualifiedFilename2(
                                deviceRootDirectory, dirStructure, referral.getContentId(),
                                referral.getDeviceId(), ceSeqNums[i]);

                        if (logger.isDetailTraceEnabled())
                        {
                            logger.traceDetail(getProviderName()
                                    + " deleting file using referral type B.  filename=" + filename
                                    + "; deviceFilename=" + deviceFileName);
                        }
                    }
                }

                // verify content element exists before attempting to delete
                if (fsbAdaptor.exists(filename, true))
                {
                    // Only files that exist are deleted, so repeating a delete after a partial
                    // failure skips elements already gone. An adaptor failure stops the loop, and
                    // the remaining elements stay on disk.
                    fsbAdaptor.delete(filename, deleteMode, deviceFileName); // may throw EngineRunTimeException
                }
            }
        }
        catch (Exception e)
        {
            // Make sure any exception thrown is a CONTENT_FCP_... exception
            throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_OPERATION_FAILED_WITH_REFERRAL, new Object[] {
                    getProviderName(), "delete", referral });
        }
    }

    /* (non-Javadoc)
     * @see com.fentanix.engine.content.fcprovider.BaseFixedContentProvider#open(byte[], int, java.lang.String[])
     */
    @Override
    public long open(byte[] referralBlob, int seqNum, String[] providerContentName)
    {
        FileSystemReferral referral = null;
        try
        {
            FCPUtil.validateParam(referralBlob, "referralBlob", 1, -1);
            checkConnected();

            String filename = null;
            String deviceFileName = null;

            logger.traceDetail(getProviderName() + " opening seqNum: " + seqNum);

            // One document per instance: a second open before close fails with
            // DOCUMENT_ALREADY_OPEN. The check runs after validation and after the connection
            // check.
            if (currentReferral != null)
            {
                throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_UNEXPECTED_STATE, null,
                        ExceptionContext.CONTENT_FCP_DOCUMENT_ALREADY_OPEN, new Object[] { currentReferral });
            }

            referral = new FileSystemReferral(rootDirectory, dirStructure, referralBlob);

            // For a federated referral, seqNum is used exactly as given; no default element is
            // substituted when it is negative.
            if (referral.getReferralType() == 4096)
            {
                // handle standard federated url - note this is not an older FSB url
                filename = FSBUtil.getFullyQualifiedFilename(rootDirectory, referral.getFederatedPath(seqNum));
                deviceFileName = (deviceRootDirectory == null) ? null : FSBUtil.getFullyQualifiedFilename(
                        deviceRootDirectory, referral.getFederatedPath(seqNum));
            }
            else
            {
                int ceNum = seqNum;
                // A negative seqNum asks for the default element, taken as the first entry from
                // getSeqNumbers. For example, [5, 7] and -1 open element 5; with an empty list,
                // the negative value is passed on as it is.
                if (seqNum < 0)
                {
                    // must use "default" element number which may not be first
                    // element.  must rely on getSeqNumbers() method
                    int[] ceSeqNums = referral.getSeqNumbers();
                    if (ceSeqNums != null && ceSeqNums.length > 0)
                    {
                        ceNum = ceSeqNums[0];
                        logger.traceDetail("Using ");
                    }
                    else
                    {
                        logger.warn("Failed to get default sequence number");
                    }
                }

                // Type 1 selects the layout-A name; every other non-federated type falls to layout
                // B below.
                if (referral.getReferralType() == 1)
                {
                    filename = FSBUtil.getFullyQualifiedFilename(rootDirectory, dirStructure, referral.getContentId(),
                            referral.getDeviceId(), ceNum);
                    deviceFileName = (deviceRootDirectory == null) ? null : FSBUtil.getFullyQualifiedFilename(
                            deviceRootDirectory, dirStructure, referral.getContentId(), referral.getDeviceId(),
                            ceNum);

                    if (logger.isDetailTraceEnabled())
                    {
                        logger.traceDetail(getProviderName()
                                + " opening file using referral type A.  filename=" + filename
                                + "; deviceFilename=" + deviceFileName);
                    }
                }
                else
                {
                    filename = FSBUtil.getFullyQualifiedFilename2(rootDirectory, dirStructure, referral.getContentId(),
                            referral.getDeviceId(), ceNum);
                    deviceFileName = (deviceRootDirectory == null) ? null : FSBUtil.getFullyQualifiedFilename2(
                            deviceRootDirectory, dirStructure, referral.getContentId(), referral.getDeviceId(),
                            ceNum);

                    if (logger.isDetailTraceEnabled())
                    {
                        logger.traceDetail(getProviderName()
                                + " opening file using referral type B.  filename=" + filename
                                + "; deviceFilename=" + deviceFileName);
                    }
                }
            }

            // The adaptor keeps this file open for later read, seek and getLastModified calls, and
            // returns its length, which open passes to the caller.
            long fileSize = fsbAdaptor.open(filename, deviceFileName);
            logger.traceDetail(getProviderName() + " opened File: " + filename + " size=" + fileSize);

            // Set only after the adaptor open succeeds, so a failed open leaves the instance free
            // for another open without a close.
            currentReferral = referral;
            return fileSize;
        }
        catch (Exception e)
        {
            // The error carries the seqNum the caller passed, not a default element substituted
            // for a negative one.
            throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_OPERATION_FAILED_ON_OPEN, new Object[] {
                    getProviderName(), Integer.toString(seqNum), referral });
        }
    }

    /* (non-Javadoc)
     * @see com.fentanix.engine.content.fcprovider.BaseFixedContentProvider#size(byte[], int)
     */
    @Override
    public long size(byte[] referralBlob, int seqNum)
    {
        // Resolves the element path the same way open does, but asks the adaptor for the length by
        // name. It neither opens the file nor changes currentReferral.
        FileSystemReferral referral = null;
        try
        {
            FCPUtil.validateParam(referralBlob, "referralBlob", 1, -1);
            checkConnected();

            String filename = null;         

            logger.traceDetail(getProviderName() + " retrieving size for seqNum: " + seqNum);

            referral = new FileSystemReferral(rootDirectory, dirStructure, referralBlob);               
            // Only the root-directory path is built here; no device filename is computed for a
            // length query.
            if (referral.getReferralType() == 4096)
            {                
                filename = FSBUtil.getFullyQualifiedFilename(rootDirectory, referral.getFederatedPath(seqNum));                
            }
            else
            {
                int ceNum = seqNum;
                if (seqNum < 0)
                {                   
                    int[] ceSeqNums = referral.getSeqNumbers();
                    if (ceSeqNums != null && ceSeqNums.length > 0)
                    {
                        ceNum = ceSeqNums[0];                       
                    }
                    else
                    {
                        logger.warn("Failed to get default sequence number");
                    }
                }

                if (referral.getReferralType() == 1)
                {
                    filename = FSBUtil.getFullyQualifiedFilename(rootDirectory, dirStructure, referral.getContentId(),
                            referral.getDeviceId(), ceNum);                   

                    if (logger.isDetailTraceEnabled())
                    {
                        logger.traceDetail(getProviderName()
                                + " getting size using referral type A.  filename=" + filename);
                    }
                }
                else
                {
                    filename = FSBUtil.getFullyQualifiedFilename2(rootDirectory, dirStructure, referral.getContentId(),
                            referral.getDeviceId(), ceNum);                   

                    if (logger.isDetailTraceEnabled())
                    {
                        logger.traceDetail(getProviderName()
                                + " getting size using referral type B.  filename=" + filename);
                    }
                }
            }

            long fileSize = fsbAdaptor.length(filename);
            logger.traceDetail(getProviderName() + " File: " + filename + " size=" + fileSize);

            return fileSize;
        }
        catch (Exception e)
        {
            // Failures are reported with the same error code as open.
            throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_OPERATION_FAILED_ON_OPEN, new Object[] {
                    getProviderName(), Integer.toString(seqNum), referral });
        }
    }

    /* (non-Javadoc)
     * @see com.fentanix.engine.content.fcprovider.BaseFixedContentProvider#close()
     */
    @Override
    public void close()
    {
        try
        {
            logger.traceDetail(getProviderName() + " closing document.");
            fsbAdaptor.closeRead();
        }
        catch (Exception e)
        {
            // Make sure any exception thrown is a CONTENT_FCP_... exception
            throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_OPERATION_FAILED, new Object[] {
                    getProviderName(), "close" });
        }
        finally
        {
            // Cleared even when closeRead throws, so a later open is not refused by the
            // already-open check.
            currentReferral = null;
        }
    }

    /* (non-Javadoc)
     * @see com.fentanix.engine.content.fcprovider.BaseFixedContentProvider#getRetentionPeriod()
     */
    @Override
    public RetentionPeriodData getRetentionPeriod()
    {
        // Checked before the try, so federated callers get the NOT_SUPPORTED exception unwrapped.
        if (federatedMode)
        {
            // No retention support for federated access
            throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_OPERATION_NOT_SUPPORTED, new Object[] {
                    getProviderName(), "getRetentionPeriod" },
                    ExceptionContext.CONTENT_FCP_FEDERATED_RETENTION_NOT_SUPPORTED, null);
        }

        try
        {
            checkConnected();

            // Needs a document opened by open: the period comes from its referral, and the
            // creation time from the file the adaptor holds open.
            if (currentReferral == null)
            {
                throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_UNEXPECTED_STATE, null,
                        ExceptionContext.CONTENT_FCP_NO_OPEN_DOCUMENT, null);
            }

            // open assigns only FileSystemReferral instances to currentReferral, so this cast
            // holds whenever a document is open.
            FileSystemReferral fsReferral = (FileSystemReferral)currentReferral;

            if (logger.isDetailTraceEnabled())
            {
                logger.traceDetail(getProviderName() + " getting retention period for referral: " + fsReferral);
            }

            // compute until delete date based on retention period and creation time
            long retentionTime = getRetentionTime();

            // For example, with a retention period of 86400 seconds and a file last modified one
            // hour ago, retentionTime is a day after the modification and pendingSeconds is 82800.
            // Integer division drops any partial second.
            long currentTime = System.currentTimeMillis();
            long pendingSeconds = (retentionTime - currentTime) / 1000;
            // An expired period reports 0 pending seconds, never a negative count.
            if (pendingSeconds <= 0)
            {
                // already expired, set to 0
                pendingSeconds = 0;
            }

            if (logger.isDetailTraceEnabled())
            {
                logger.traceDetail("Retention Period (secs): " + fsReferral.getRetentionPeriod());
                logger.traceDetail("Delete pending seconds: " + pendingSeconds);
                logger.traceDetail("Retention period expires: " + new Date(retentionTime));
            }

            // Returns the period stored in the referral together with the remaining seconds just
            // computed.
            return new RetentionPeriodData(fsReferral.getRetentionPeriod(), pendingSeconds);
        }
        catch (Exception e)
        {
            throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_OPERATION_FAILED, new Object[] {
                    getProviderName(), "getRetentionPeriod" });
        }
    }

    /* (non-Javadoc)
     * @see com.fentanix.engine.content.fcprovider.BaseFixedContentProvider#read(byte[])
     */
    @Override
    public int read(byte[] buffer)
    {
        try
        {
            // The buffer must hold at least one byte. The count comes from the file the adaptor
            // opened in open; currentReferral is not consulted here.
            FCPUtil.validateParam(buffer, "buffer", 1, -1);
            checkConnected();

            int numRead = fsbAdaptor.read(buffer);

            return numRead;
        }
        catch (Exception e)
        {
            // Make sure any exception thrown is a CONTENT_FCP_... exception
            throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_OPERATION_FAILED, new Object[] {
                    getProviderName(), "read" });
        }
    }

    /* (non-Javadoc)
     * @see com.fentanix.engine.content.fcprovider.BaseFixedContentProvider#seek(long, com.fentanix.engine.content.fcprovider.SeekEnum)
     */
    @Override
    public long seek(long move, SeekEnum origin)
    {
        try
        {
            checkConnected();

            logger.traceDetail(getProviderName() + " performing seek: " + move + " origin: " + origin);

            // The move is applied relative to origin on the adaptor's open file, and the resulting
            // position is returned.
            long newPos = fsbAdaptor.seek(move, origin);

            return newPos;
        }
        catch (Exception e)
        {
            // Make sure any exception thrown is a CONTENT_FCP_... exception
            throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_OPERATION_FAILED, new Object[] {
                    getProviderName(), "seek" });
        }
    }

    /* (non-Javadoc)
     * @see com.fentanix.engine.content.fcprovider.BaseFixedContentProvider#getReferralData(byte[])
     */
    @Override
    public ReferralData getReferralData(byte[] referralBlob)
    {
        // The only check we do is that the referral blob is present. The blob could be corrupt.
        try
        {
            // No connection check, so a referral can be decoded before connect. Parsing is all
            // that happens; the files are not touched.
            FCPUtil.validateParam(referralBlob, "referralBlob", 1, -1);

            return new FileSystemReferral(rootDirectory, dirStructure, referralBlob);
        }
        catch (Exception e)
        {
            // Make sure any exception thrown is a CONTENT_FCP_... exception
            throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_OPERATION_FAILED_WITH_REFERRAL, new Object[] {
                    getProviderName(), "getReferralData", null });
        }
    }

    /* (non-Javadoc)
     * @see com.fentanix.engine.content.fcprovider.BaseFixedContentProvider#getReferralData(com.fentanix.api.util.Id, int[], java.lang.String[])
     */
    @Override
    public ReferralData getReferralData(Id contentId, int[] seqNums, String[] referralUrls)
    {
        FileSystemReferral referral = null;
        // Only a federated device can turn URLs into a referral. The check is outside the try, so
        // the refusal arrives unwrapped.
        if (!federatedMode)
        {
            throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_OPERATION_NOT_SUPPORTED, new Object[] {
                    getProviderName(), "getReferralData" },
                    ExceptionContext.CONTENT_FCP_NON_FEDERATED_REFERRAL_URLS, null);
        }

        try
        {
            FCPUtil.validateParam(contentId, "contentId");
            // seqNums may be empty while referralUrls needs at least one entry, per the bounds
            // passed to validateParam.
            FCPUtil.validateParam(seqNums, "seqNums", 0, -1);
            FCPUtil.validateParam(referralUrls, "referralUrl", 1, -1);

            // The resulting referral's type and per-element paths are what the type-4096 branches
            // in open, delete, exists and size read back.
            referral = new FileSystemReferral(rootDirectory, dirStructure, contentId, seqNums, referralUrls);

            return referral;
        }
        catch (Exception e)
        {
            // Make sure any exception thrown is a CONTENT_FCP_... exception
            throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_OPERATION_FAILED_WITH_CONTENT, new Object[] {
                    getProviderName(), "getReferralData", contentId, FCPUtil.intArrayToString(seqNums) });
        }
    }

    /* (non-Javadoc)
     * @see com.fentanix.engine.content.fcprovider.FixedContentProvider#exists(byte[])
     */
    @Override
    public boolean exists(byte[] referralBlob)
    {
        FileSystemReferral referral = null;
        try
        {
            // The connection is checked before the blob here, the reverse of the order in delete
            // and open.
            checkConnected();
            FCPUtil.validateParam(referralBlob, "referralBlob", 1, -1);
            referral = new FileSystemReferral(rootDirectory, dirStructure, referralBlob);

            if (logger.isDetailTraceEnabled())
            {
                logger.traceDetail(getProviderName() + " determining if document exists for referral: " + referral);
            }

            // Starts false so that a referral with no sequence numbers reports that the document
            // does not exist.
            boolean docExists = false;
            int[] ceSeqNums = referral.getSeqNumbers();

            // A document without elements is reported as not existing. Otherwise
            // all of its elements must be present.
            if (ceSeqNums.length > 0)
            {
                docExists = true;
                // Stops at the first missing element. For example, sequence numbers [0, 1, 2] with
                // element 1 absent give two checks and false.
                for (int i = 0; i < ceSeqNums.length; i++)
                {
                    String filename = "";
                    // The same three-way path choice as in delete and open, but no device filename
                    // is needed for an existence test.
                    if (referral.getReferralType() == 4096)
                    {
                        // handle standard federated url - note this is not an older FSB url
                        filename = FSBUtil.getFullyQualifiedFilename(rootDirectory,
                                referral.getFederatedPath(ceSeqNums[i]));
                    }
                    else
                    {
                        if (referral.getReferralType() == 1)
                        {
                            filename = FSBUtil.getFullyQualifiedFilename(rootDirectory, dirStructure,
                                    referral.getContentId(), referral.getDeviceId(), ceSeqNums[i]);

                            if (logger.isDetailTraceEnabled())
                            {
                                logger.traceDetail(getProviderName()
                                        + " determining if file exists using referral type A.  filename=" + filename);
                            }
                        }
                        else
                        {
                            filename = FSBUtil.getFullyQualifiedFilename2(rootDirectory, dirStructure,
                                    referral.getContentId(), referral.getDeviceId(), ceSeqNums[i]);

                            if (logger.isDetailTraceEnabled())
                            {
                                logger.traceDetail(getProviderName()
                                        + " determining if file exists using referral type B.  filename=" + filename);
                            }
                        }
                    }

                    if (!fsbAdaptor.exists(filename, true))
                    {
                        logger.traceDetail("exists(): Content Element [" + i + "] with filename [" + filename
                                + "] does not exist for document with referral: " + referral);
                        docExists = false;
                        break;
                    }
                }
            }

            return docExists;
        }
        catch (Exception e)
        {
            // Make sure any exception thrown is a CONTENT_FCP_... exception
            throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_OPERATION_FAILED_WITH_REFERRAL, new Object[] {
                    getProviderName(), "exists", referral });
        }
    }

    /* (non-Javadoc)
     * @see com.fentanix.engine.content.fcprovider.FixedContentProvider#capability(int)
     */
    @Override
    public long capability(int capabilityId)
    {
        // An unknown id falls to the default case, so it reports CAPABILITY_NOT_SUPPORTED after a
        // trace line.
        long capabilityValue = CAPABILITY_NOT_SUPPORTED;

        switch (capabilityId)
        {
        // Federated mode turns off retention, new content and retention computation without a
        // connection, and turns on referral-from-URL. The supportsX methods at the end repeat
        // these answers.
        case CAPABILITY_SUPPORTS_RETENTION:
            // Retention not supported in federated mode
            if (federatedMode)
            {
                logger.traceDetail("File System Based Provider does not support retention for federated devices.");
                capabilityValue = CAPABILITY_NOT_SUPPORTED;
            }
            else
            {
                logger.traceDetail("File System Based Provider supports retention.");
                capabilityValue = CAPABILITY_SUPPORTED;
            }
            break;
        case CAPABILITY_SUPPORTS_NEW_CONTENT:
            // Federated mode does not support creating new content
            if (federatedMode)
            {
                logger.traceDetail("File System Based Provider does not support content creation for federated devices.");
                capabilityValue = CAPABILITY_NOT_SUPPORTED;
            }
            else
            {
                logger.traceDetail("File System Based Provider supports content creation.");
                capabilityValue = CAPABILITY_SUPPORTED;
            }
            break;
        case CAPABILITY_SUPPORTS_LOCK_DOWN:
        case CAPABILITY_SUPPORTS_LOCK_DOWN_TESTPHASE:
        case CAPABILITY_SUPPORTS_LOCK_DOWN_INTRANS:
            // For now, assume no lockdown capabilities for FSB
            logger.traceDetail("File System Based Provider does not YET support content lockdown.");
            capabilityValue = CAPABILITY_NOT_SUPPORTED;
            break;
        case CAPABILITY_SUPPORTS_REFERRAL_FROM_URL:
            // only supported in federated mode
            if (federatedMode)
            {
                logger.traceDetail("File System Based Provider supports computing a referral from URL(s) for federated devices.");
                capabilityValue = CAPABILITY_SUPPORTED;
            }
            else
            {
                logger.traceDetail("File System Based Provider does not support computing a referral from URL(s) for non-federated devices.");
                capabilityValue = CAPABILITY_NOT_SUPPORTED;
            }
            break;
        // A non-federated device always supports delete; a federated one supports it only with
        // federatedDeleteAllowed, which matches the early return in delete.
        case CAPABILITY_SUPPORTS_DELETE:
            if (federatedMode)
            {
                // generally NOT supported in federated mode, unless allowed from a config param
                if (federatedDeleteAllowed)
                {
                    logger.traceDetail("File System Based Provider does support delete for this federated device.");
                    capabilityValue = CAPABILITY_SUPPORTED;
                }
                else
                {
                    logger.traceDetail("File System Based Provider does not support delete for this federated device.");
                    capabilityValue = CAPABILITY_NOT_SUPPORTED;
                }
            }
            else
            {
                // physical mode
                logger.traceDetail("File System Based Provider does support delete for this non-federated device.");
                capabilityValue = CAPABILITY_SUPPORTED;
            }
            break;
        // Device query and update are reported as supported in either mode, though deviceUpdate
        // refuses directory creation on a federated device.
        case CAPABILITY_SUPPORTS_DEVICE_QUERY:
            logger.traceDetail("File System Based Provider supports device query.");
            capabilityValue = CAPABILITY_SUPPORTED;
            break;
        case CAPABILITY_SUPPORTS_DEVICE_UPDATE:
            logger.traceDetail("FIle System Based Provider supports device update.");
            capabilityValue = CAPABILITY_SUPPORTED;
            break;
        case CAPABILITY_DEPENDS_ON_CONTENT_CONFIGURATION:
            logger.traceDetail("File System Based Provider does not support using content configuration object.");
            capabilityValue = CAPABILITY_NOT_SUPPORTED;
            break;
        case CAPABILITY_SUPPORTS_COMPUTE_RETENTION_WITHOUT_CONNECTION:
            if (federatedMode)
            {
                logger.traceDetail("File System Based Provider does not support compute retention without connection.");
                capabilityValue = CAPABILITY_NOT_SUPPORTED;
            }
            else
            {
                logger.traceDetail("File System Based Provider supports compute retention without connection.");
                capabilityValue = CAPABILITY_SUPPORTED;
            }
            break;
        default:
            // unknown, ignore
            logger.traceDetail("Unknown capability id ignored: " + capabilityId);
            break;
        }

        return capabilityValue;
    }

    /* (non-Javadoc)
     * @see com.fentanix.engine.content.fcprovider.FixedContentProvider#deviceQuery(int, int, com.fentanix.engine.gcd.GCDObject)
     */
    @Override
    public GCDObject deviceQuery(int type, int flags, GCDObject gcdObjIn)
    {
        try
        {
            // A fresh GCDObject is built for the answer; gcdObjIn is not read.
            checkConnected();

            logger.traceDetail(getProviderName() + " deviceQuery type: " + type);
            GCDObject gcdObj = new GCDObject();

            switch (type)
            {
            case FSB_QUERY_DIRECTORY_STRUCTURE:
                // verify the directory structure of the root directory
                // if one or more subdirectories are missing, indicate that the
                // updateDevice function should be called to create the full dir structure

                boolean dirStructIsValid = false;
                // A federated device only has its root directory checked, because the directory
                // tree cannot be created on it.
                if (federatedMode)
                {
                    // for federated, just verify the root directory exists
                    // don't attempt to create it as we cannot write to it.
                    if (fsbAdaptor.isDirectory(rootDirectory))
                    {
                        dirStructIsValid = true;
                    }
                }
                else
                {
                    // recursively perform isDirectory on each subdir
                    int missingSubDirs = traverseDirectoryStructure(rootDirectory, dirStructure.getDirectoryLevels() - 1,
                            dirStructure.getDirectoriesPerLevel(), true);

                    // Levels minus one is passed because traverseDirectoryStructure covers one
                    // level per call and recurses while currentLevel is above zero. For example, 2
                    // levels of 3 directories give 3 + 9 = 12 directories to find.
                    logger.traceDetail("Number of missing subdirectories under [" + rootDirectory + "]: " + missingSubDirs);
                    if (missingSubDirs == 0)
                    {
                        dirStructIsValid = true;
                    }
                }

                // The verdict is encoded as integer 1 for a complete tree and 0 when anything is
                // missing, under the directory-structure attribute.
                gcdObj.addAttribute(GCDAttributeId.PROV_NA_DIRECTORY_STRUCTURE);
                if (dirStructIsValid)
                {
                    gcdObj.putIntegerValue(GCDAttributeId.PROV_NA_DIRECTORY_STRUCTURE, 1);
                }
                else
                {
                    gcdObj.putIntegerValue(GCDAttributeId.PROV_NA_DIRECTORY_STRUCTURE, 0);
                }
                break;
            case FSB_RETENTION_DEFAULTS:
                // The limits come from an overridable method, so a subclass can report different
                // defaults.
                getRetentionDefaults(gcdObj);
                break;
            default:
                // Any other type is rejected as an invalid admin function; the catch then wraps it
                // as OPERATION_FAILED.
                throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_ADMIN_INVALID_FUNCTION, new Object[] { Integer
                        .toString(type) });
            }

            return gcdObj;
        }
        catch (Exception e)
        {
            // Make sure any exception thrown is a CONTENT_FCP_... exception
            throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_OPERATION_FAILED, new Object[] {
                    getProviderName(), "deviceQuery" });
        }
    }

    /* (non-Javadoc)
     * @see com.fentanix.engine.content.fcprovider.FixedContentProvider#deviceUpdate(int, int, com.fentanix.engine.gcd.GCDObject)
     */
    @Override
    public void deviceUpdate(int type, int flags, GCDObject gcdObject)
    {
        try
        {
            // The GCD object is required because it carries the command, and it is checked before
            // the connection.
            FCPUtil.validateParam(gcdObject, "gcdObject");
            checkConnected();
            logger.traceDetail(getProviderName() + " deviceUpdate type: " + type);

            switch (type)
            {
            case FSB_CREATE_DIRECTORY_STRUCTURE:
                // A federated device is refused before the command is even read.
                if (federatedMode)
                {
                    // for federated, throw exception - it will get logged
                    throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_OPERATION_NOT_SUPPORTED, null,
                            ExceptionContext.CONTENT_FCP_FEDERATED_NO_NEW_DIR, null);
                }
                else
                {
                    // The first value of ADMIN_COMMAND must be "create" in any letter case. Null
                    // or any other text throws INVALID_COMMAND_CODE.
                    String command = gcdObject.getStringValue(GCDAttributeId.ADMIN_COMMAND, 0);

                    if ((command != null) && command.equalsIgnoreCase("create"))
                    {
                        // traverse and create dir structure for all levels/dirs
                        int numDirsCreated = traverseDirectoryStructure(rootDirectory, dirStructure.getDirectoryLevels() - 1,
                                dirStructure.getDirectoriesPerLevel(), false);

                        // The count is the number of mkdir calls made, whether or not those
                        // directories already existed.
                        logger.traceDetail("Number of subdirectories under [" + rootDirectory + "]: " + numDirsCreated);
                    }
                    else
                    {
                        throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_ADMIN_INVALID_COMMAND_CODE,
                                new Object[] { "create", command });
                    }
                }

                break;
            default:
                throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_ADMIN_INVALID_FUNCTION, new Object[] { Integer
                        .toString(type) });
            }
        }
        catch (Exception e)
        {
            // Make sure any exception thrown is a CONTENT_FCP_... exception
            throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_OPERATION_FAILED, new Object[] {
                    getProviderName(), "deviceUpdate" });
        }
    }

    /**
     * Validate the directory structure or create its subdirectories.
     * @param parentDir - root dir for the tree
     * @param currentLevel - current level of traversal
     * @param directoriesPerLevel - the number of dirs per level
     * @param validateOnly - if true just validate dir structure. otherwise create the subdirectories.
     * @return count of missing subdirectories when validating, otherwise count of subdirectories created
     */
    protected int traverseDirectoryStructure(String parentDir, int currentLevel, int directoriesPerLevel,
            boolean validateOnly)
    {
        // Counts missing directories when validating, or mkdir calls when creating, including
        // those of all deeper levels.
        int numSubDirs = 0;

        for (int i = 0; i < directoriesPerLevel; i++)
        {
            // Subdirectories are named S0 to S(n-1) beneath the parent, so a two-level path looks
            // like root/S0/S2.
            String subDir = parentDir +  File.separator + "S" + Integer.toString(i);
            if (validateOnly)
            {
                // A missing parent does not stop the walk; its children are still checked and each
                // one counts as missing too.
                if (!fsbAdaptor.isDirectory(subDir))
                {
                    numSubDirs++;
                }
            }
            else
            {
                // Every directory is passed to mkdir and counted. A parent is created before its
                // children, so the recursion below always has a directory to work in.
                fsbAdaptor.mkdir(subDir);
                numSubDirs++;
            }

            // Recursion covers currentLevel + 1 levels, giving n + n² + … directories. For
            // example, n = 3 and currentLevel 1 give 3 + 9 = 12.
            if (currentLevel > 0)
            {
                // perform recursive call
                numSubDirs += traverseDirectoryStructure(subDir, currentLevel - 1, directoriesPerLevel, validateOnly);
            }
        }

        return numSubDirs;
    }

    /**
     * Get retention defaults.  Overridable
     * @param gcdObj
     */
    protected void getRetentionDefaults(GCDObject gcdObj)
    {
        // Reports the class constants (365, -1 and 0), not the instance fields, so a subclass that
        // changes the limits must also override this method.
        gcdObj.addAttribute(GCDAttributeId.PROV_DEFAULT_RETENTION_DAYS);
        gcdObj.putIntegerValue(GCDAttributeId.PROV_DEFAULT_RETENTION_DAYS, FSB_DEFAULT_RETENTION_PERIOD);

        gcdObj.addAttribute(GCDAttributeId.PROV_MAXIMUM_RETENTION_DAYS);
        gcdObj.putIntegerValue(GCDAttributeId.PROV_MAXIMUM_RETENTION_DAYS, FSB_DEFAULT_RETENTION_PERIOD_MAX);

        gcdObj.addAttribute(GCDAttributeId.PROV_MINIMUM_RETENTION_DAYS);
        gcdObj.putIntegerValue(GCDAttributeId.PROV_MINIMUM_RETENTION_DAYS, FSB_DEFAULT_RETENTION_PERIOD_MIN);
    }

    /**
     * Create a content element for the designated source file.
     * @param inFile
     * @param contentId
     * @param deviceId
     * @param seqNumber
     * @param shouldSetRetentionDate
     * @param retentionDate 
     */
    protected void createContentElement(File inFile, Id contentId, Id deviceId, int seqNumber, int shouldSetRetentionDate, Date retentionDate)
    {
        // Referral type B
        String ceFilename = FSBUtil.getFullyQualifiedFilename2(rootDirectory, dirStructure, contentId, deviceId, seqNumber);
        // New elements always use layout B, the layout that open, delete and exists resolve for
        // referrals of any type other than 1 and 4096.
        String deviceFilename = (deviceRootDirectory == null) ? null : FSBUtil.getFullyQualifiedFilename2(deviceRootDirectory, dirStructure,
                contentId, deviceId, seqNumber);

        // Handle case where content element already exists
        if (fsbAdaptor.exists(ceFilename, false))
        {
            try
            {
                // A writable file is taken as not yet committed, so it is deleted and written
                // again. A read-only one is first compared with the source.
                if (fsbAdaptor.canWrite(ceFilename))
                {
                    // delete the content for overwrite
                    fsbAdaptor.delete(ceFilename, 0, deviceFilename);
                }
                else
                {
                    // Leave existing file alone if contents match.
                    // Otherwise, overwrite
                    if (validateExistingContent(inFile, ceFilename, deviceFilename))
                    {
                        // Identical read-only content is kept as it is; no rewrite happens, and
                        // neither the retention date nor the read-only flag is set again.
                        return;
                    }

                    // Content that differs is deleted and rewritten. Any failure in this block is
                    // wrapped as CREATE_CE_FAILED naming the element file.
                    fsbAdaptor.delete(ceFilename, 0, deviceFilename);
                }
            }
            catch (Exception e)
            {
                throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_CREATE_CE_FAILED,
                        new Object[] { ceFilename });
            }
        }

        if (logger.isDetailTraceEnabled())
        {
            logger.traceDetail(getProviderName() + " creating file " + ceFilename);
        }

        // The empty target file is created first, and the adaptor writes into it below.
        fsbAdaptor.createNewFile(ceFilename);

        InputStream in = null;
        // Stays true until every step succeeds, so the finally block removes a partly written
        // file.
        boolean removeFile = true;

        try
        {
            in = new BufferedInputStream(new FileInputStream(inFile));

            // The copy runs in 64 KiB chunks until read returns -1; a zero-length source leaves an
            // empty file.
            final int DEFAULT_BUFFER_SIZE = 65536; // 64K
            byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];

            int bytesRead = in.read(buffer);

            while (-1 != bytesRead)
            {
                fsbAdaptor.write(buffer, 0, bytesRead);
                bytesRead = in.read(buffer);
            }

            // The output is closed before retention and the read-only flag are applied, so both
            // act on the complete file.
            fsbAdaptor.closeWrite();

            // set the retention date explicitly only when requested
            if (shouldSetRetentionDate == ART_COMMIT_TO_WORM_AND_SET_RETENTION_TIME)
            {
                // Only result 2 sets a date. The method does nothing in this class, so a subclass
                // override decides what it means.
                setCERetentionDate(ceFilename, retentionDate, deviceFilename);
            }

            // note on snaplock, the file is marked read-only only when committing to worm without setting the retention time
            if (!(fsbAdaptor instanceof SnaplockLocalFileSystemAdaptor)
                    || (shouldSetRetentionDate == ART_COMMIT_TO_WORM))
            {
                // Any adaptor other than SnaplockLocalFileSystemAdaptor makes the file read-only
                // for all three results; a Snaplock adaptor does so only for ART_COMMIT_TO_WORM.
                fsbAdaptor.setReadOnly(ceFilename);
            }

            removeFile = false;
        }
        catch (IOException ioe)
        {
            // Only IOException and SecurityException are wrapped here. An EngineRuntimeException
            // from the adaptor passes through unchanged, and the finally block still removes the
            // file.
            throw new EngineRuntimeException(ioe, ExceptionCode.CONTENT_FCP_CREATE_CE_FAILED,
                    new Object[] { ceFilename });
        }
        catch (SecurityException se)
        {
            throw new EngineRuntimeException(se, ExceptionCode.CONTENT_FCP_CREATE_CE_FAILED,
                    new Object[] { ceFilename });
        }
        finally
        {
            // close the source file
            if (null != in)
            {
                try
                {
                    in.close();
                }
                catch (IOException ioe)
                {
                    logger.warn("Failed closing input stream", ioe);
                }
            }

            // be nice and close output file
            fsbAdaptor.closeWrite();


            // if exception occurred and the file was created, remove it
            if (removeFile)
            {
                // A failed cleanup delete is only logged, so the exception that caused the cleanup
                // is the one the caller receives.
                try
                {
                    fsbAdaptor.delete(ceFilename, 0, deviceFilename);
                }
                catch (EngineRuntimeException ere2)
                {
                    // the file may not be deletable at this time; log and ignore
                    logger.warn("Failed to delete file after error during create", ere2);
                }
            }
        }
    }

    /**
     * Update retentionPeriodData with the appropriate retention period and date based
     * on input settings. <br> Handle special case retention periods: <li>strict (-502): use cmRetentionDate, or do not
     * commit to worm if it is the no minimum date</li> <li>not aligned (-501): use 0, do not commit to worm</li>
     * @param rpd
     * @param cmRetentionDate
     * @returns 1 or 2 if we need to commit this item to worm, 0 otherwise
     */
    protected int adjustRetentionTime(RetentionPeriodData rpd, Date cmRetentionDate)
    {
        // The request is in seconds. The method writes the adjusted period and the retention date
        // into rpd and returns an ART code telling the caller how to commit the file.
        long retentionPeriod = rpd.getRetentionPeriod();

        if (logger.isDetailTraceEnabled())
        {
            logger.traceDetail("adjustRetentionTime  [" + retentionPeriod + "] ["
                    + (cmRetentionDate == null ? "null" : cmRetentionDate.toGMTString()) + "]");
            logger.traceDetail(GCDAttributeId.PROV_DEFAULT_RETENTION_DAYS.getName() + " ["
                    + defaultRetentionPeriod + "]");
            logger.traceDetail(GCDAttributeId.PROV_MAXIMUM_RETENTION_DAYS.getName() + " ["
                    + maxRetentionPeriod + "]");
            logger.traceDetail(GCDAttributeId.PROV_MINIMUM_RETENTION_DAYS.getName() + " ["
                    + minRetentionPeriod + "]");
        }

        // Strict mode (-502) is driven entirely by cmRetentionDate; the configured default,
        // minimum and maximum are not applied.
        if (retentionPeriod == -502L)
        {
            if (logger.isDetailTraceEnabled())
            {
                logger.traceDetail("retentionPeriod indicates Strict mode");
            }
            // strict 
            if (RetentionHelper.isNoMinimumDate(cmRetentionDate))
            {
                // no minimum - do not set retention period now
                rpd.setRetentionDate(new Date(0));
                // The zero period and the epoch date are markers meaning no retention; the caller
                // gets ART_DO_NOT_COMMIT_TO_WORM.
                rpd.setAdjustedRetentionPeriod(0);
                if (logger.isDetailTraceEnabled())
                    logger.traceDetail("isNoMinimumDate, adjusted retention period set to 0, will avoid commit to WORM");
                // note we will avoid setting read only            
                return ART_DO_NOT_COMMIT_TO_WORM;
            }
            else if (RetentionHelper.isPermanentDate(cmRetentionDate))
            {
                // permanent
                if (fsbAdaptor instanceof SnaplockLocalFileSystemAdaptor)
                {
                    // With a Snaplock adaptor a permanent date is replaced by
                    // SnaplockFCP.snapLockMaximumDate, and the adjusted period becomes that date
                    // in epoch seconds rather than a span.
                    rpd.setRetentionDate(SnaplockFCP.snapLockMaximumDate);
                    rpd.setAdjustedRetentionPeriod(SnaplockFCP.snapLockMaximumDate.getTime() / 1000);
                }
                else
                {
                    // tell device we really mean permanent
                    rpd.setRetentionDate(cmRetentionDate);
                    rpd.setAdjustedRetentionPeriod(cmRetentionDate.getTime() / 1000);
                }

                if (logger.isDetailTraceEnabled())
                {
                    logger.traceDetail("isPermanentDate, adjusted retention period set to maximum: " + rpd.getRetentionDate().toGMTString());
                }
                return ART_COMMIT_TO_WORM_AND_SET_RETENTION_TIME;
            }
            else
            {
                // a date that is is not special
                rpd.setRetentionDate(cmRetentionDate);
                // The adjusted period here is the date itself in epoch seconds, not a duration.
                // For example, a date of 1,000,000,000,000 ms gives 1,000,000,000.
                rpd.setAdjustedRetentionPeriod(cmRetentionDate.getTime() / 1000);

                if (logger.isDetailTraceEnabled())
                    logger.traceDetail("no a special value, adjusted retention period set to cmRetentionDate: "
                            + rpd.getRetentionDate().toGMTString());

                return ART_COMMIT_TO_WORM_AND_SET_RETENTION_TIME;
            }

        }
        else if (retentionPeriod == -501L)
        {
            // not aligned mode - we leave file in place and do not commit to worm.
            if (logger.isDetailTraceEnabled())
            {
                logger.traceDetail("retentionPeriod indicates Not Aligned mode");
            }
            // Not-aligned mode (-501) records the epoch date and a zero period and returns
            // ART_DO_NOT_COMMIT_TO_WORM.
            rpd.setRetentionDate(new Date(0));
            rpd.setAdjustedRetentionPeriod(0);
            if (logger.isDetailTraceEnabled())
                logger.traceDetail("adjusted retention period set to 0, will avoid commit to WORM");
            // note we will avoid setting read only            
            return ART_DO_NOT_COMMIT_TO_WORM;
        }


        // The requested retention period is in seconds: a specific value (>= 0), infinite (-1),
        // or a request for the default (-2, -101, -102). The configured limits are in days.
        final long SECS_IN_DAY = 86400; // 60*60*24

        // convert days to seconds
        long defaultRP = defaultRetentionPeriod;
        // The limits are copied so that converting them to seconds does not alter the configured
        // day values on the instance.
        long minimumRP = minRetentionPeriod;
        long maximumRP = maxRetentionPeriod;

        // Only positive day counts are converted. For example, 365 becomes 31,536,000, while 0, -1
        // and -101 are left as they are.
        if (defaultRP > 0)
        {
            defaultRP *= SECS_IN_DAY;
        }
        if (minimumRP > 0)
        {
            minimumRP *= SECS_IN_DAY;
        }
        if (maximumRP > 0)
        {
            maximumRP *= SECS_IN_DAY;
        }

        // retPeriod starts at the request and then passes through the minimum, default and maximum
        // rules in that order; the caller's original value stays in rpd.
        long retPeriod = retentionPeriod;
        // whether the retention date must be set explicitly
        boolean shouldSetRetentionDate = true;

        // for a specific retention period, apply the configured minimum
        if ((retentionPeriod == 0L || retentionPeriod >= 0L) && minimumRP != -101L)
        {
            // The minimum applies only to requests of zero or more seconds. A minimum of -1 turns
            // any such request into infinite; a minimum of zero or more raises a short request,
            // e.g. minimum 30 days (2,592,000) and request 3600 give 2,592,000.
            if (minimumRP == -1L)
            {
                // set to infinite
                retPeriod = -1L;
                logger.traceDetail("adjusting RP to minimum INFINITE value");
            }
            else if (minimumRP >= 0)
            {
                // retentionPeriod set to the minimum value if out of range
                retPeriod = (retPeriod < minimumRP) ? minimumRP : retPeriod;
                logger.traceDetail("adjusting RP to minimum range");
            }
        }

        // a default request uses the configured default and leaves the retention date to the device
        if ((retentionPeriod == -2L)
                || (retentionPeriod == -101L)
                || (retentionPeriod == -102L))
        {
            // Default requests are negative, so the minimum rule above skipped them. They return
            // ART_COMMIT_TO_WORM, leaving the date to the device.
            shouldSetRetentionDate = false;
            logger.traceDetail("default RP requested, retention will not be set, allow to default");
            // A default of -101 turns the request into infinite; any other default is used as
            // converted. For example, 365 days gives 31,536,000, and a default of 0 stays 0.
            if (defaultRP != -101L)
            {
                retPeriod = defaultRP;
                logger.traceDetail("adjusting RP to default value");
            }
            else
            {
                retPeriod = -1L;
                logger.traceDetail("no default, using INFINITE");
            }
        }

        // here we evaluate the maximum retention period against the currently computed retPeriod
        if (maximumRP != -101L)
        {
            // The maximum caps an infinite period only when it is zero or more, and caps a finite
            // period unless it is -1. For example, maximum 10 days (864,000) turns both 2,000,000
            // and -1 into 864,000.
            if (retPeriod == -1L)
            {
                // set to maximum if maximum is not infinite
                if (maximumRP >= 0)
                {
                    retPeriod = maximumRP;
                    logger.traceDetail("adjusting INFINITE RP to maximum value");
                }
            }
            else
            {
                if (maximumRP != -1L)
                {
                    // retentionPeriod set to the maximum value if out of range
                    retPeriod = (retPeriod > maximumRP) ? maximumRP : retPeriod;
                    logger.traceDetail("adjusting RP to maximum value range");
                }
            }
        }

        logger.traceDetail("adjusted retention period: " + retPeriod);

        // An infinite period stores infiniteDate and an adjusted period of 63,072,000,000 seconds,
        // which is 2000 × 365 × 86,400.
        if (retPeriod == -1L)
        {
            rpd.setRetentionDate(infiniteDate);

            // 2000 years, in seconds
            long v = 63072000000L;
            rpd.setAdjustedRetentionPeriod(v);
        }
        else
        {
            rpd.setAdjustedRetentionPeriod(retPeriod);
            // A finite period is measured from now. For example, 86,400 gives a date 86,400,000 ms
            // ahead. With defaults of 365, -1 and 0, a request of -2 ends here with 31,536,000
            // seconds and returns ART_COMMIT_TO_WORM.
            rpd.setRetentionDate(new Date(System.currentTimeMillis() + (1000L * retPeriod)));
        }

        if (logger.isDetailTraceEnabled())
        {
            logger.traceDetail("original retention period: " + rpd.getRetentionPeriod());
            logger.traceDetail("adjusted retention period: " + rpd.getAdjustedRetentionPeriod());
            logger.traceDetail("computed retention date: " + dateFormatter.format(rpd.getRetentionDate()));
            logger.traceDetail("need to set retention period? " + shouldSetRetentionDate);
        }

        // Everything that reaches this point commits to WORM; only the explicit-date flag
        // separates result 1 from result 2.
        return shouldSetRetentionDate ? ART_COMMIT_TO_WORM_AND_SET_RETENTION_TIME : ART_COMMIT_TO_WORM;
    }

    /**
     * Create the fsb file system access object.  Will likely be overridden by a subclass.
     * @param rootDirectory
     * @param userName - may be null
     * @param password - may be null
     * @param deviceAddress - may be null
     * @param deviceRootDir - may be null
     * @return FileSystemAdaptor instance
     */
    protected FileSystemAdaptor createFSBAdaptor(String rootDirectory, String userName, String password,
            String deviceAddress, String deviceRootDir)
    {
        // This class uses only rootDirectory; the other arguments arrive as null from initialize.
        return new LocalFileSystemAdaptor(rootDirectory);
    }

    /**
     * Set the retention date on the designated content element.  For FSB local,
     * we do not set retention, as that can only be done for SnapLock volumes.
     * @param ceFilename
     * @param retentionDate
     * @param deviceFileName
     */
    protected void setCERetentionDate(String ceFilename, Date retentionDate, String deviceFileName)
    {
        // do nothing
    }

    /**
     * Compute the time in milliseconds when delete should occur
     * @return time in milliseconds since epoch when record should be deleted
     */
    protected long getRetentionTime()
    {
        // in milliseconds since epoch, represent creation date of CE
        long createTime = fsbAdaptor.getLastModified(); 

        // Requires an open document: both the referral and the adaptor's last-modified time refer
        // to the file opened by open. For example, a modification time T and a period of 3600 give
        // T + 3,600,000 ms.
        FileSystemReferral fsRef = (FileSystemReferral)currentReferral;
        long retentionPeriodMillis = fsRef.getRetentionPeriod() * 1000L;

        if (logger.isDetailTraceEnabled())
        {
            logger.traceDetail("Creation time: " + (new Date(createTime)) + " retention period millis: "
                    + retentionPeriodMillis);
        }

        return createTime + retentionPeriodMillis;
    }

    /**
     * <p>Compare file sourceFile to content element at ceFilename.</p>
     *
     * @param sourceFile  input file that results will be compared to e.g. uploaded file
     * @param ceFilename  filename of content element to be compared, e.g includes fully qualified path of fsa
     * @param deviceFileName  device filename of the content element, may be null
     * @returns true if source file and file at ceFilename both exist and are the same. false if source and/or CE dont
     * exist or they are not the same
     */
    protected boolean validateExistingContent(File sourceFile, String ceFilename, String deviceFileName)
    {
        // Reached as true only when the length, every chunk count, every chunk's bytes and the
        // total byte count all match.
        boolean areEqual = true;
        InputStream in = null;

        try 
        {
            // check file lengths                
            long sourceFileLength = sourceFile.length();
            // The element is opened through the adaptor, which returns its length, and the lengths
            // are compared before any bytes are read. The finally block releases the element with
            // closeRead.
            long ceFileLength = fsbAdaptor.open(ceFilename, deviceFileName);
            if (sourceFileLength != ceFileLength) 
            {
                logger.info("File lengths of source and existing content are not the same.  Assuming existing content is corrupt.");
                return false;
            }

            // check file contents                                
            int chunkSize = 65536;
            byte[] sourceBuf = new byte[chunkSize];
            byte[] ceBuf = new byte[chunkSize];           
            long totalBytesRead = 0;
            int sourceBytesRead = 0;             
            int ceBytesRead = 0;
            in = new BufferedInputStream(new FileInputStream(sourceFile));
            // Each source chunk is paired with exactly one adaptor read, and the two byte counts
            // must agree.
            while ((sourceBytesRead = in.read(sourceBuf, 0, chunkSize)) != -1) 
            {
                ceBytesRead = fsbAdaptor.read(ceBuf);
                if (sourceBytesRead != ceBytesRead) 
                { 
                    // possible if separate calls to read() return different values (e.g. due to I/O)                       
                    logger.info("Number of bytes read from source and existing content are not the same.  Assuming existing content is corrupt.");
                    return false;
                }
                // Whole buffers are compared. Bytes past the count hold earlier chunks already
                // found equal, or zeros, in both buffers, so only the newly read data can differ.
                if (!Arrays.equals(sourceBuf, ceBuf)) 
                {      
                    logger.info("Source and existing content are not the same.  Assuming existing content is corrupt.");
                    return false;
                }
                totalBytesRead += sourceBytesRead;                   
            }

            // Guards against the stream yielding a different number of bytes than length()
            // reported before the loop.
            if (totalBytesRead != sourceFileLength) 
            {
                logger.info("Did not compare all bytes of source and existing content.  Assuming existing content is corrupt.");
                return false;
            }                                          
        }
        catch (Exception e) 
        {
            // Any exception counts as a mismatch, so createContentElement deletes and rewrites the
            // element.
            logger.warn("Exception occured comparing source and existing content.  Assuming existing content is corrupt: " + e);
            return false;
        }
        finally 
        {
            try 
            {
                if (in != null) 
                {
                    in.close();
                }
            }
            catch (IOException e) 
            {                
                logger.warn("Exception occurred closing source file: "  + e);
            }
            // Always runs, so the adaptor's read file is released even after an early return or an
            // exception.
            fsbAdaptor.closeRead();
        }
        return areEqual;
    }

    /* (non-Javadoc)
     * @see com.fentanix.engine.content.fcprovider.BaseFixedContentProvider#getProviderName()
     */
    @Override
    protected String getProviderName()
    {
        // For example, an instance with providerId 2 reports "FileSystemBasedFCP(2)".
        return PROVIDER_NAME + '(' + providerId + ')';
    }

    /**
     * Static synchronization locks the class, so instances initializing at the same moment still
     * receive distinct ids.
     */
    protected synchronized static int getNextProviderId()
    {
        int id = nextProviderId++;
        return id;
    }

    @Override
    public String toString()
    {
        return getProviderName() + " with Adaptor: " + fsbAdaptor;
    }

    /**
     * These three methods give the same answers as the matching cases in capability, so both must
     * be changed together.
     */
    @Override
    public long supportsNewContent() {        
        return federatedMode ? CAPABILITY_NOT_SUPPORTED : CAPABILITY_SUPPORTED;
    }
    
    @Override
    public long supportsRetention() {        
        return federatedMode ? CAPABILITY_NOT_SUPPORTED : CAPABILITY_SUPPORTED;
    }
    
    @Override
    public long supportsComputeRetentionWithoutConnection() {            
        return federatedMode ? CAPABILITY_NOT_SUPPORTED : CAPABILITY_SUPPORTED;
    }
}
