package com.fentanix.engine.content.fcprovider.hcp;

import com.fentanix.api.admin.FixedContentDevice;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.content.DirStruct;
import com.fentanix.engine.content.fcprovider.BaseFixedContentProvider;
import com.fentanix.engine.content.fcprovider.FCPExceptionCause;
import com.fentanix.engine.content.fcprovider.FCPRetentionResult;
import com.fentanix.engine.content.fcprovider.FCPUtil;
import com.fentanix.engine.content.fcprovider.FixedContentProvider;
import com.fentanix.engine.content.fcprovider.ReferralData;
import com.fentanix.engine.content.fcprovider.RetentionPeriodData;
import com.fentanix.engine.content.fcprovider.SeekEnum;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.persist.RetentionHelper;
import com.fentanix.engine.util.Logger;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The HitachiFCP object implements the FixedContentProvider interface for the
 * Hitachi hardware solution support.
 */
public class HitachiFCP extends BaseFixedContentProvider
{
    // members
    private final static Logger logger = Logger.getLogger(HitachiFCP.class,
            SubSystem.FixedContentProvider);

    private static final String PROVIDER_NAME = "HitachiFCP";

    /** class name string for trace statements */
    private String clsnm = null;

    /**
     * class instance ID, for diagnostics like tracing, incremented for every
     * new instance
     */
    private int providerId = -1;

    /** provider instance counter system */
    private static int nextProviderId = 0;

    /** adaptor gateway to Hitachi HCP */
    private HcpAdaptor hcpAdaptor = null;

    /** bundles all HCP parameters together */
    private HcpParams hcpParams = null;

    /** For formatting the retention dates in trace output */
    private DateFormat dateFormatter = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss,SSS z"); // milliseconds

    // construction
    public HitachiFCP()
    {
        // providerId must be assigned before getProviderName builds clsnm; otherwise the trace
        // prefix would read "-1".
        super();
        providerId = getNextProviderId();
        clsnm = getProviderName();
        if (logger.isDetailTraceEnabled())
            logger.traceDetail(clsnm + "construction (" + toString() + ")");

        // Each instance owns its own adaptor, so a cloned provider does not share this instance's
        // connection or open document.
        hcpAdaptor = new HcpAdaptor();
    }

    // FixedContentProvider interface methods
    /**
     * Initializes all FCP member data before "doing anything else" (before
     * opening physical sources such as network connections).
     * 
     * @param fcd
     *            FCD instance.
     * @param siteId
     *            ID of site record.
     */
    public void initialize(final FixedContentDevice fcd, final Id siteId)
    {
        if (logger.isDetailTraceEnabled())
            logger.traceDetail(clsnm + "initialize> fcdId: " + fcd.get_Id()
                    + ", siteId: " + siteId);

        try
        {
            // Parameters are loaded and the adaptor initialized only while the base class reports
            // not initialized. Later calls go straight to setInitialized without reloading the
            // device configuration.
            if (!isInitialized()) // per base class
            {
                hcpParams = new HcpParams();
                hcpParams.load(fcd, siteId);
                if (logger.isDetailTraceEnabled())
                    logger.traceDetail(clsnm + "loaded params: "
                            + hcpParams.toString());

                // initialize the HCP adaptor with the loaded parameters
                hcpAdaptor.initialize(hcpParams);
            }

            // This line is not reached when loading fails, so a failed initialize does not mark
            // the provider initialized.
            setInitialized(fcd, siteId);
        }
        catch (Exception e)
        {
            Exception failure = e;
            // A missing required value is rethrown unchanged. A property missing from the cache is
            // first rewrapped as an invalid configuration. Every failure except a missing required
            // value ends up wrapped as an operation failure carrying the root cause.
            if (failure instanceof EngineRuntimeException)
            {
                EngineRuntimeException ert = (EngineRuntimeException)failure;
                if (ExceptionCode.E_REQUIRED_VALUE_ABSENT.equals(ert.getExceptionCode()))
                {
                    throw ert;
                }
                else if (ExceptionCode.API_PROPERTY_NOT_IN_CACHE.equals(ert.getExceptionCode()))
                {
                    failure = new EngineRuntimeException(failure,
                            ExceptionCode.CONTENT_FCP_INVALID_CONFIGURATION, null);
                }
            }

            FCPExceptionCause cause = new FCPExceptionCause(failure);
            EngineRuntimeException ere = new EngineRuntimeException(
                    failure,
                    ExceptionCode.CONTENT_FCP_OPERATION_FAILED,
                    new Object[] { clsnm, "initialize" },
                    ExceptionContext.CONTENT_FCP_CONTEXT,
                    new Object[] { cause.getRootCause() });

            throw ere;
        }
    }

    /**
     * Establishes a connection (runtime method) without validating it.
     */
    public void connect()
    {
        // The runtime path skips connection validation; only adminConnect validates.
        _connect(false);
    }

    /**
     * Initializes as required and establishes a validated connection.
     * 
     * @param fcd
     *            FCD instance.
     * @param siteId
     *            ID of site record.
     */
    public void adminConnect(final FixedContentDevice fcd, final Id siteId)
    {
        initialize(fcd, siteId);
        _connect(true);
    }

    /**
     * Shuts down the current connection and connects again.
     * 
     * @param fcd
     *            FCD instance.
     * @param siteId
     *            ID of site record.
     */
    public void updateConnect(final FixedContentDevice fcd, final Id siteId)
    {
        // close existing HCP adaptor connection
        processShutdown(FCP_SHUTDOWN_FLAG_ALL);
        // processShutdown(0) disconnects the adaptor first. If it throws, the exception propagates
        // and the reconnect is skipped.
        adminConnect(fcd, siteId);
    }

    /**
     * Establishes a connection
     * 
     * @param validateConnection
     *            true if connection shall be completely tested
     */
    private void _connect(boolean validateConnection)
    {
        if (logger.isDetailTraceEnabled())
        {
            logger.traceDetail(clsnm + "_connect> validateConnection="
                    + validateConnection);
        }

        try
        {
            // The adaptor connects only when initialized and not yet connected. setConnected still
            // runs when the adaptor call is skipped.
            if (isInitialized() && !isConnected())
            {
                hcpAdaptor.connect(validateConnection);
            }

            setConnected(); // base class method
        }
        catch (Exception e)
        {
            FCPExceptionCause cause = new FCPExceptionCause(e);
            EngineRuntimeException ere = new EngineRuntimeException(
                    e,
                    ExceptionCode.CONTENT_FCP_CONNECTION_FAILED,
                    null,
                    ExceptionContext.CONTENT_FCP_HCP_ADAPTOR_CONTEXT,
                    new Object[] { hcpParams.getHcpNamespaceUrl(),
                            hcpParams.getHcpRootDirectoryPath(),
                            hcpParams.getHcpUser(), cause.getRootCause() });

            throw ere;
        }
    }

    @Override
    protected String getProviderName()
    {
        // For example, the instance with id 3 produces "HitachiFCP-3: ", which is used as the
        // prefix of every trace line.
        return PROVIDER_NAME + '-' + providerId + ": ";
    }

    /**
     * Returns the value of some characteristic of the FixedContentProvider.
     * 
     * @param capabilityId
     *            Identifier for the particular capability to be queried
     * @return Value of the queried capability
     */
    public long capability(int capabilityId)
    {
        if (logger.isDetailTraceEnabled())
            logger.traceDetail(clsnm + "capability> capabilityId="
                    + capabilityId);

        long capabilityValue = CAPABILITY_NOT_SUPPORTED;

        // Listed ids return 1 or an explicit 0. An unknown id also returns 0 and is traced without
        // the isDetailTraceEnabled guard.
        switch (capabilityId)
        {
        case CAPABILITY_SUPPORTS_RETENTION:
            capabilityValue = CAPABILITY_SUPPORTED;
            break;
        case CAPABILITY_SUPPORTS_NEW_CONTENT:
            capabilityValue = CAPABILITY_SUPPORTED;
            break;
        case CAPABILITY_SUPPORTS_LOCK_DOWN:
        case CAPABILITY_DEPENDS_ON_CONTENT_CONFIGURATION:
        case CAPABILITY_SUPPORTS_VERSIONING:
        case CAPABILITY_SUPPORTS_LOCK_DOWN_TESTPHASE:
        case CAPABILITY_SUPPORTS_LOCK_DOWN_INTRANS:
            capabilityValue = CAPABILITY_NOT_SUPPORTED;
            break;
        case CAPABILITY_SUPPORTS_REFERRAL_FROM_URL:
            capabilityValue = CAPABILITY_SUPPORTED;
            break;
        case CAPABILITY_SUPPORTS_DELETE:
            capabilityValue = CAPABILITY_SUPPORTED;
            break;
        case CAPABILITY_SUPPORTS_DEVICE_QUERY:
            capabilityValue = CAPABILITY_SUPPORTED;
            break;
        case CAPABILITY_SUPPORTS_DEVICE_UPDATE:
            capabilityValue = CAPABILITY_SUPPORTED;
            break;
        case CAPABILITY_SUPPORTS_CONNECTION_UPDATE:
            capabilityValue = CAPABILITY_SUPPORTED;
            break;
        case CAPABILITY_SUPPORTS_COMPUTE_RETENTION_WITHOUT_CONNECTION:
            capabilityValue = CAPABILITY_SUPPORTED;
            break;
        case CAPABILITY_SUPPORTS_INITIALIZE_DEVICE_ON_AREA_CREATION:
            capabilityValue = CAPABILITY_SUPPORTED;
            break;
        default:
            logger.traceDetail("Unknown capability id ignored: "
                    + capabilityId);
        }

        if (logger.isDetailTraceEnabled())
            logger.traceDetail(clsnm + "capabilityId: " + capabilityId
                    + ", capabilityValue: " + capabilityValue);

        return (capabilityValue);
    }

    /**
     * Creates a new provider initialized and connected with the same device
     * and site as this one.
     * 
     * @return Initialized, connected and cloned fixed content provider.
     */
    public FixedContentProvider cloneProvider()
    {
        if (logger.isDetailTraceEnabled())
            logger.traceDetail(clsnm + "cloneProvider>");

        try
        {
            // The clone gets its own id and adaptor and uses connect, so its connection is not
            // validated. Any failure is wrapped as an operation failure for cloneProvider.
            FixedContentProvider fcp = new HitachiFCP();
            fcp.initialize(getFixedContentDevice(), getSiteId());
            fcp.connect();

            return (fcp);

        }
        catch (Exception e)
        {
            throw new EngineRuntimeException(e,
                    ExceptionCode.CONTENT_FCP_OPERATION_FAILED, new Object[] {
                            clsnm, "cloneProvider" });
        }
    }

    /**
     * Shuts down the provider by disconnecting the HCP adaptor.
     */
    public void processShutdown(int flags)
    {
        if (logger.isDetailTraceEnabled())
            logger.traceDetail(clsnm + "processShutdown> flags="
                    + flags);

        // With no adaptor, shutdown does nothing. The flags are passed to disconnect as
        // received, and adaptor failures are wrapped.
        if (hcpAdaptor != null)
        {
            try
            {
                hcpAdaptor.disconnect(flags);

                logger.traceDetail(clsnm
                        + "HCP adaptor disconnected from HCP server");

            }
            catch (Exception e)
            {
                throw new EngineRuntimeException(e,
                        ExceptionCode.CONTENT_FCP_OPERATION_FAILED,
                        new Object[] { clsnm, "processShutdown" });
            }
        }
    }

    /**
     * Closes the currently open content element.
     */
    public void close()
    {
        if (logger.isDetailTraceEnabled())
            logger.traceDetail(clsnm + "close>");

        // This closes the document currently open on this instance's adaptor; only one open
        // element is tracked per provider.
        hcpAdaptor.closeDocument();
    }

    /**
     * Returns the retention date for the retention period received.
     * 
     * @param retentionPeriod
     *            The retention period, in seconds.
     * @return The retention date.
     */
    public Date computeRetentionDate(long retentionPeriod)
    {
        final boolean traceOn = logger.isDetailTraceEnabled();
        if (traceOn)
        {
            logger.traceDetail(clsnm + "computeRetentionDate> "
                    + "retentionPeriod=" + retentionPeriod);
        }

        Date retentionDate = null; // assume not honorable

        // -102, -101 and -2 are all rejected with the same exception code, and the period itself
        // is the exception argument.
        if (retentionPeriod == RETENTION_PERIOD_NOT_ALLOWED)
        {
            logger.error(clsnm + "the retention period is invalid "
                    + "(RETENTION_PERIOD_NOT_ALLOWED)");
            throw new EngineRuntimeException(
                    ExceptionCode.CONTENT_FCP_RETENTION_PARAM_NOT_ALLOWED,
                    new Object[] { retentionPeriod });
        }
        else if (retentionPeriod == RETENTION_PERIOD_UNDEFINED)
        {
            logger.error(clsnm + "the retention period is invalid "
                    + "(RETENTION_PERIOD_UNDEFINED)");
            throw new EngineRuntimeException(
                    ExceptionCode.CONTENT_FCP_RETENTION_PARAM_NOT_ALLOWED,
                    new Object[] { retentionPeriod });
        }
        else if (retentionPeriod == RETENTION_PERIOD_DEFAULT)
        {
            logger.error(clsnm + "the retention period is invalid "
                    + "(RETENTION_PERIOD_DEFAULT)");
            throw new EngineRuntimeException(
                    ExceptionCode.CONTENT_FCP_RETENTION_PARAM_NOT_ALLOWED,
                    new Object[] { retentionPeriod });
        }
        else
        // not a special value
        {
            // A period of 0 leaves the date null, and the code below then returns the current
            // time, which allows immediate disposal.
            if (retentionPeriod != RETENTION_PERIOD_ZERO)
            {
                // -1 maps to infiniteDate. Any other value adds period * 1000 ms to the current
                // time, computed in long arithmetic. For example, 86400 gives a date 86,400,000 ms
                // (one day) ahead. Negative values not handled above produce a date in the past.
                if (retentionPeriod == RETENTION_PERIOD_INFINITE)
                {
                    // indefinite retention
                    retentionDate = infiniteDate;
                }
                else
                {
                    // calculate the retention date.
                    retentionDate = new Date(System.currentTimeMillis() + 1000
                            * retentionPeriod);
                }
            } // if (retentionPeriod != 0)

            // do we have an honorable retention date?
            if (retentionDate == null)
            {
                // we were given a zero period, so the content is
                // retained until now (ok for immediate disposal)
                retentionDate = new Date();

                if (traceOn)
                {
                    logger.traceDetail(clsnm
                            + retentionPeriod
                            + " computed null retention date, return current "
                            + "date/time="
                            + dateFormatter.format(retentionDate));
                }
            }
            else // retention date is honorable
            {
                if (traceOn)
                {
                    logger.traceDetail(clsnm + retentionPeriod
                            + " computed retention date="
                            + dateFormatter.format(retentionDate));
                }
            }

        } // valid retention period

        return (retentionDate);
    }

    /**
     * Writes the content elements and returns the referral blob describing
     * them.
     * 
     * @param source
     *            Array of files containing content.
     * @param name
     *            The content element name.
     * @param contentId
     *            A unique identifier for the document to which this element
     *            belongs.
     * @param seqNumbers
     *            An array indicating the sequence numbers for the target
     *            content elements.
     * @param retentionPeriod
     *            The retention period, in seconds.
     * @param migrationId
     *            A unique identifier for the content.
     * @param resourceString
     *            Resource string of the caller.
     * @return A BLOB referral containing pertinent retrieval information about
     *         the document.
     */
    public byte[] createMultipart(File[] source, String name, Id contentId,
            int[] seqNumbers, long retentionPeriod, Id migrationId,
            String resourceString)
    {
        // Passing a null date means a -502 period falls back to zero retention on this path.
        final FCPRetentionResult result = this.createMultipart2(source, name,
                contentId, seqNumbers, retentionPeriod, migrationId,
                resourceString, null);

        return (result.getReferralBlob());
    }

    /**
     * Writes the content elements and returns the referral blob describing
     * them.
     * 
     * @param source
     *            Array of files containing content.
     * @param name
     *            The content element name.
     * @param contentId
     *            A unique identifier for the document to which this element
     *            belongs.
     * @param seqNumbers
     *            An array indicating the sequence numbers for the target
     *            content elements.
     * @param retentionPeriod
     *            The retention period, in seconds.
     * @param migrationId
     *            A unique identifier for the content.
     * @param resourceString
     *            Resource string of the caller.
     * @param cmRetentionDate
     *            The retention date to use for an expiration date retention
     *            period; or null if not available.
     * @return A result containing the referral blob.
     */
    public FCPRetentionResult createMultipart2(File source[], String name,
            Id contentId, int[] seqNumbers, long retentionPeriod,
            Id migrationId, String resourceString, Date cmRetentionDate)
    {
        final boolean traceOn = logger.isDetailTraceEnabled();
        if (traceOn)
        {
            logger.traceDetail(clsnm + "createMultipart2> name=" + name
                    + ", contentId=" + contentId.toString()
                    + ", retentionPeriod=" + retentionPeriod
                    + ", migrationId=" + migrationId + ", resourceString="
                    + resourceString + ", seqNumbers.length="
                    + seqNumbers.length + ", source.length=" + source.length
                    + ", cmRetentionDate="
                    + (cmRetentionDate == null ? "null" :
                            cmRetentionDate.toGMTString()));
        }

        // the retention is either a period in seconds or a date
        Object retention = null;
        // -502 uses the caller's date when one is given and otherwise falls back to a zero period.
        // -501 also maps to zero. Any other value is passed on as a period in seconds. The
        // referral below still records the original retentionPeriod, not this mapped value.
        if (retentionPeriod == -502L)
        {
            if (cmRetentionDate == null)
            {
                retention = new Long(0);
            }
            else
            {
                retention = cmRetentionDate;
            }
        } 
        else
        {
            if (retentionPeriod == -501L)
            {
                retention = new Long(0);
            }
            else
            {
                retention = new Long(retentionPeriod);
            }
        }

        // obtain the relative path according to the HCP directory
        // structure setting and the migration id
        DirStruct dir = new DirStruct(hcpParams
                .getHcpDirectoryStructure().getValue());
        // hcpParams must have been loaded by initialize before this method runs, because the
        // directory structure above is read from it.
        StringBuffer relPath = new StringBuffer(128);

        // The directory levels depend only on the migration id bytes and the configured structure,
        // so the same migration id always maps to the same directories under one setting.
        short[] location = getRelativePath(migrationId.getBytes(), dir
                .getStructureType(), dir.getDirectoriesPerLevel(), dir
                .getBitsPerSlice(), "FN", relPath);

        if (traceOn)
            logger.traceDetail(clsnm + "RelativePath=" + relPath);

        // the name is unique when the content id and migration id
        // are combined
        String baseFn = "FN" + contentId.toString()
                + migrationId.toString();

        // seqNumbers must have at least as many entries as source, and element i is written under
        // seqNumbers[i]. For example, with relative path "FN3/FN7/" and sequence 0, the path is
        // "CONTENT/FN3/FN7/FN<contentId><migrationId>-0". If a later write throws, the elements
        // already written stay on the device and no referral is returned.
        for (int index = 0; index < source.length; index++)
        {
            // each element is written below "CONTENT/" with its
            // sequence number appended to the base name
            String path = "CONTENT/" + relPath + baseFn + '-'
                    + seqNumbers[index];

            hcpAdaptor.createElementFile(path, retention, source[index]);
        }

        // The referral stores the caller's retentionPeriod and the location array computed above.
        HcpReferral referral = new HcpReferral(contentId, migrationId,
                seqNumbers, retentionPeriod, location);

        if (traceOn)
            logger.traceDetail(clsnm + "REFERRAL BLOB=" + referral.toString());

        FCPRetentionResult result = new FCPRetentionResult(referral
                .getReferralBlob());

        return (result);
    }

    /**
     * Deletes every content element referred to by the referral blob.
     * 
     * @param secureDelete
     *            Set non-zero to purge the content.
     * @param objectStoreId
     *            ID of this object store.
     * @param referralBlob
     *            Contains referral information for a content element.
     * @param processAttempts
     *            Number of times the background process has tried to process
     *            deferred deletions.
     */
    public void delete(int secureDelete, Id objectStoreId, byte[] referralBlob,
            int processAttempts)
    {
        final boolean traceOn = logger.isDetailTraceEnabled();
        if (traceOn)
        {
            logger.traceDetail(clsnm + "delete> secureDelete=" + secureDelete
                    + ", objectStoreId=" + objectStoreId
                    + ", referralBlob.length=" + referralBlob.length);
        }

        // Any non-zero secureDelete requests a purge, not just 1.
        boolean purge = (secureDelete != 0);

        // for every sequence number in the HCP referral,
        // delete it using the HCP adaptor
        HcpReferral referral = new HcpReferral(referralBlob);

        if (traceOn)
            logger.traceDetail(clsnm + "referral=" + referral.toString());

        int[] seqs = referral.getSeqNumbers();

        // Every sequence number is attempted, and a false status is only traced. An exception from
        // the adaptor ends the loop, leaving earlier elements already deleted.
        for (int i = 0; i < seqs.length; i++)
        {
            HcpDocument doc = new HcpDocument(referral, seqs[i]);

            if (traceOn)
                logger.traceDetail(clsnm + "hcpDocument=" + doc.toString());

            boolean status = hcpAdaptor.delete(doc, purge);

            if (traceOn)
            {
                logger.traceDetail(clsnm + "called hcpAdaptor.delete, status="
                        + status);
            }
        }
    }

    /**
     * Queries the document to get its existence (runtime methods).
     * 
     * @param referralBlob
     *            Referral data blob.
     * @return True if blob exists, false if blob does not exist.
     */
    public boolean exists(byte[] referralBlob)
    {
        final boolean traceOn = logger.isDetailTraceEnabled();
        if (traceOn)
            logger.traceDetail(clsnm + "exists> referralBlob.length="
                    + referralBlob.length);

        // for each sequence number in the byte[], verify its existence
        HcpReferral referral = new HcpReferral(referralBlob);

        if (traceOn)
            logger.traceDetail(clsnm + "referral=" + referral.toString());

        int[] seqs = referral.getSeqNumbers();

        // Returns false at the first missing element. A referral with no sequence numbers yields
        // true.
        for (int i = 0; i < seqs.length; i++)
        {
            HcpDocument doc = new HcpDocument(referral, seqs[i]);

            if (traceOn)
                logger.traceDetail(clsnm + "hcpDocument=" + doc.toString());

            // all of the sequence number documents must exist as well
            boolean status = hcpAdaptor.exists(doc);

            if (!status)
            {
                if (traceOn)
                {
                    logger.traceDetail(clsnm + "object doesn't exist="
                            + doc.toString());
                }

                return (false);
            }
        }

        return (true);
    }

    /**
     * Returns the referral data decoded from the referral blob.
     * 
     * @param referralBlob
     *            Referral data blob.
     * @return The decoded referral data
     */
    public ReferralData getReferralData(byte[] referralBlob)
    {
        if (logger.isDetailTraceEnabled())
            logger.traceDetail(clsnm + "getReferralData> referralBlob.length="
                    + referralBlob.length);

        HcpReferral referral = null;

        try
        {
            referral = new HcpReferral(referralBlob);

            if (logger.isDetailTraceEnabled())
                logger.traceDetail(clsnm + "referral=" + referral.toString());
        }
        catch (Exception e)
        {
            // The catch also covers a null blob, which is reported as "null referralBlob" instead
            // of a length.
            String referralLength = "null referralBlob";

            if (referralBlob != null)
                referralLength = (new Integer(referralBlob.length)).toString();

            logger.error("failed to decode the binary referral blob (length="
                    + referralLength + ")");
            throw new EngineRuntimeException(e,
                    ExceptionCode.CONTENT_FCP_HCP_INVALID_REFERRAL_BLOB,
                    new Object[] { hcpParams.getFcdId(), referralLength });
        }

        return referral;
    }

    /**
     * Returns the referral data built from the given content id, sequence
     * numbers and URLs.
     * 
     * @param contentId
     *            Id of the document
     * @param seqNums
     *            int array of sequence numbers
     * @param referralUrls
     *            String array of URLs for the content elements
     * @return The referral data
     */
    public ReferralData getReferralData(Id contentId, int[] seqNums,
            String[] referralUrls)
    {
        final boolean traceOn = logger.isDetailTraceEnabled();
        if (traceOn)
        {
            logger.traceDetail(clsnm + "getReferralData> contentId="
                    + contentId);

            for (int i = 0; i < seqNums.length; i++)
            {
                logger.traceDetail("seqNums[" + i + "]=" + seqNums[i]
                        + ", referralUrl=" + referralUrls[i]);
            }
        }

        HcpReferral referral = null;

        try
        {
            referral = new HcpReferral(contentId, seqNums, referralUrls);

            if (traceOn)
                logger.traceDetail(referral.toString());
        }
        catch (Exception e)
        {
            // Failures are reported with the content id and the sequence numbers, so the affected
            // elements can be identified.
            throw new EngineRuntimeException(
                    e,
                    ExceptionCode.CONTENT_FCP_OPERATION_FAILED_WITH_CONTENT,
                    new Object[] { getProviderName(),
                            "getReferralData from URLS", contentId,
                            FCPUtil.intArrayToString(seqNums) });
        }

        return referral;
    }

    /**
     * Returns the retention period data provided by the HCP adaptor.
     * 
     * @return The retention period data.
     */
    public RetentionPeriodData getRetentionPeriod()
    {
        final boolean traceOn = logger.isDetailTraceEnabled();
        if (traceOn)
        {
            logger.traceDetail(clsnm + "getRetentionPeriod>");
        }

        RetentionPeriodData retention = hcpAdaptor.getRetentionData();

        return retention;
    }

    /**
     * Opens the content element referred to in the referral blob for reading.
     * 
     * @param referralBlob
     *            Contains referral information for a content element.
     * @param seqNumber
     *            Sequence number indicating which content element to open.
     * @return The size of the opened content element.
     */
    public long open(byte[] referralBlob, int seqNumber,
            String[] providerContentName)
    {
        final boolean traceOn = logger.isDetailTraceEnabled();
        if (traceOn)
        {
            logger.traceDetail(clsnm + "open> referralBlob.length="
                    + referralBlob.length + ", seqNumber=" + seqNumber);
        }

        HcpReferral referral = new HcpReferral(referralBlob);

        if (traceOn)
            logger.traceDetail(clsnm + "referral=" + referral.toString());

        // The sequence number selects the element within the referral. open and size build the
        // document the same way and differ only in the adaptor flag.
        HcpDocument doc = new HcpDocument(referral, seqNumber);

        if (traceOn)
            logger.traceDetail(clsnm + "hcpDocument=" + doc.toString());

        long contentSize = hcpAdaptor.open(doc, true); // reading content

        if (traceOn)
            logger.traceDetail(clsnm + "open returning contentSize="
                    + contentSize);

        return (contentSize);
    }

    /**
     * Reads the next part of the open content element into the buffer.
     * 
     * @param buffer
     *            Buffer receiving the data.
     * @return The number of bytes read, as returned by the HCP adaptor.
     */
    public int read(byte[] buffer)
    {
        final boolean traceOn = logger.isDetailTraceEnabled();
        if (traceOn)
            logger.traceDetail(clsnm + "read> buffer.length=" + buffer.length);

        // get the buffer from the HCPAdaptor and read from where it left off
        int bytesRead = hcpAdaptor.read(buffer);

        if (traceOn)
            logger.traceDetail(clsnm + "read, returning bytesRead=" + bytesRead);

        return bytesRead;
    }

    /**
     * Moves the position in the open content element forward.
     * 
     * @param move
     *            Number of bytes to move, must not be negative.
     * @param origin
     *            Must be SeekEnum.CURRENT.
     * @return The new position.
     */
    public long seek(long move, SeekEnum origin)
    {
        final boolean traceOn = logger.isDetailTraceEnabled();
        if (traceOn)
        {
            logger.traceDetail(clsnm + "seek> move=" + move + ", origin="
                    + origin.toString());
        }

        // only seeking from the current position is supported
        if (origin != SeekEnum.CURRENT)
        {
            throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED,
                    new Object[] { "assert origin == SeekEnum.CURRENT" });
        }

        // only forward moves are supported
        if (move < 0)
        {
            throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED,
                    new Object[] { "assert move >= 0 (must be positive "
                            + "direction)" });
        }

        if (traceOn)
        {
            logger.traceDetail(clsnm + "seek, currentPosition="
                    + hcpAdaptor.getCurrentContentPosition()
                    + ", contentSize=" + hcpAdaptor.getCurrentContentSize()
                    + ", endOfFile=" + hcpAdaptor.getCurrentEndOfFile());
        }

        // The adaptor computes the new position; this method checks only the direction and origin,
        // not the content size.
        long newPosition = hcpAdaptor.seek(move);

        if (traceOn)
        {
            logger.traceDetail(clsnm + "seek, newPosition=" + newPosition
                    + ", endOfFile=" + hcpAdaptor.getCurrentEndOfFile());
        }

        return newPosition;
    }

    /**
     * Returns the size of the specified content element.
     * 
     * @param referralBlob
     *            Contains referral information for a content element.
     * @param seqNumber
     *            Sequence number indicating which content element to query.
     * @return Element size.
     */
    public long size(byte[] referralBlob, int seqNumber)
    {
        final boolean traceOn = logger.isDetailTraceEnabled();
        if (traceOn)
        {
            logger.traceDetail(clsnm + "size> referralBlob.length="
                    + referralBlob.length + ", seqNumber=" + seqNumber);
        }

        HcpReferral referral = new HcpReferral(referralBlob);

        if (traceOn)
            logger.traceDetail(clsnm + "referral=" + referral.toString());

        HcpDocument doc = new HcpDocument(referral, seqNumber);

        if (traceOn)
            logger.traceDetail(clsnm + "hcpDocument=" + doc.toString());

        long contentSize = hcpAdaptor.open(doc, false); // size only

        if (traceOn)
            logger.traceDetail(clsnm + "size returning contentSize="
                    + contentSize);

        return (contentSize);
    }

    /**
     * Initializes the device: validates the stakefile and creates the
     * directory structure.
     * 
     * @param objectStoreId
     *            The ID of the object store containing the FCD.
     * @param storageAreaId
     *            The ID of the storage area associated with this FCD.
     */
    public void initializeDevice(Id objectStoreId, Id storageAreaId)
    {
        final boolean traceOn = logger.isDetailTraceEnabled();
        if (traceOn)
            logger.traceDetail(clsnm + "initializeDevice>");

        // validate the stakefile, exception if not ok
        boolean sfCreated = hcpAdaptor.createStakefile(true);

        if (traceOn)
            logger.traceDetail(clsnm + "validated the stakefile");

        // createStakefile(true) validates the stakefile. A true result means it was created
        // instead of found, which is logged as a warning but not treated as a failure.
        if (sfCreated)
        {
            logger.warn(clsnm
                    + "unexpected creation of the device stakefile, will "
                    + "continue");
        }

        int struct = hcpParams.getHcpDirectoryStructure().getValue();

        if (traceOn)
            logger.traceDetail(clsnm + "directoryStructure=" + struct);

        DirStruct dirs = new DirStruct(struct);

        if (traceOn)
        {
            logger.traceDetail(clsnm + "BitsPerSlice" + dirs.getBitsPerSlice()
                    + ", DirectoriesPerLevel=" + dirs.getDirectoriesPerLevel()
                    + ", DirectoryLevels=" + dirs.getDirectoryLevels());
        }

        // The directories come from the same structure setting that createMultipart2 uses.
        // Changing the setting after content exists changes where new elements go.
        hcpAdaptor.createDirectoryStructure(dirs);
    }

    /**
     * This method returns the value 1 to indicate that it supports the
     * <code>computeRetentionDate</code> method without first making a
     * successful connection to the server.
     * 
     * @return <code>1</code>
     */
    public long supportsComputeRetentionWithoutConnection()
    {
        return CAPABILITY_SUPPORTED;
    }

    /**
     * This method returns a value indicating whether or not this device
     * supports writing new content.
     * 
     * @return <code>1</code>
     */
    public long supportsNewContent()
    {
        return CAPABILITY_SUPPORTED;
    }

    /**
     * This method returns a value indicating whether or not this device
     * supports data retention.
     * 
     * @return <code>1</code>
     */
    public long supportsRetention()
    {
        return CAPABILITY_SUPPORTED;
    }

    /**
     * This method returns a value indicating whether or not this device
     * supports the retention hold feature.
     * 
     * @return <code>1</code>
     */
    public long supportsRetentionHold()
    {
        return CAPABILITY_SUPPORTED;
    }

    /**
     * Returns the maximum element size.
     * 
     * @return 2147483647, or -1 if the size limit is disabled by the
     *         configuration value "Content.HcpDisable2GbSizeLimit".
     */
    public double getMaximumElementSize()
    {
        final boolean disable2GbSizeLimit = ConfigValueLookup
                .getValueAsBoolean("Content.HcpDisable2GbSizeLimit", false);

        // 2.147483647E09 equals Integer.MAX_VALUE bytes, just under 2 GB. -1 signals no limit. The
        // configuration value is looked up on every call.
        double maxSize = 2.147483647E09;

        if (disable2GbSizeLimit)
            maxSize = -1.0;

        if (logger.isDetailTraceEnabled())
        {
            logger.traceDetail(clsnm + "getMaximumElementSize, returning "
                    + maxSize);
        }

        return maxSize;
    }

    /**
     * Tests whether the new retention date can be set for the content provided
     * by the referral blob and the new retention date.
     * 
     * @param referralBlob
     *            Content referral blob.
     * @param previousRd
     *            The object's previous retention date. This parameter may be
     *            null.
     * @param newRd
     *            The object's new retention date.
     * @param resourceString
     *            Contains resource string
     * @return 1 - New retention date can be set.
     *         2 - Retention date can be set if there is certain authority.
     */
    public int isRetentionDateAllowed(byte[] referralBlob, Date previousRd,
            Date newRd, String resourceString)
    {
        // Returns 2 only when all of these hold: the call context allows retention reduction, a
        // blob and a previous date are present, and the new date is null, indefinite, or earlier
        // than the previous one. Every other case, including a null blob, returns 1.
        if ((null != referralBlob)
                && CallState.getCallContext().getRetentionReductionAllowed()
                && (null != previousRd)
                && ((null == newRd)
                        || RetentionHelper.isIndefiniteDate(newRd) 
                        || newRd.before(previousRd)))
        {
            if (logger.isDetailTraceEnabled())
            {
                logger.traceDetail("isRetentionDateAllowed, new date: " + newRd
                        + " is either null, indefinite, or less than the "
                        + "previous date: " + previousRd);
            }

            return RETENTION_DATE_REJECTED;
        }
        else
        {
            return RETENTION_DATE_ALLOWED;
        }
    }

    /**
     * Alters the content's retention for the content provided by the
     * referral blob based on the new retention date.
     * 
     * @param referralBlob
     *            Content referral blob.
     * @param previousRd
     *            The object's previous retention date. This parameter may be
     *            null.
     * @param newRd
     *            The object's new retention date.
     * @param resourceString
     *            Contains resource string
     * @return Always null.
     */
    public FCPRetentionResult alterRetentionPeriod(byte[] referralBlob,
            Date previousRd, Date newRd, String resourceString)
    {
        final boolean traceOn = logger.isDetailTraceEnabled();
        if (traceOn)
        {
            logger.traceDetail(clsnm + "alterRetentionPeriod> previous="
                    + (previousRd == null ? "null" : previousRd.toGMTString())
                    + ", new="
                    + (newRd == null ? "null" : newRd.toGMTString()));
        }

        // for every sequence number in the HCP referral,
        // alter it using the HCP adaptor
        HcpReferral referral = new HcpReferral(referralBlob);

        if (traceOn)
            logger.traceDetail(clsnm + "referral=" + referral.toString());

        int[] seqs = referral.getSeqNumbers();

        for (int i = 0; i < seqs.length; i++)
        {
            HcpDocument doc = new HcpDocument(referral, seqs[i]);

            if (traceOn)
                logger.traceDetail(clsnm + "hcpDocument=" + doc.toString());

            // Only newRd is sent to the adaptor; previousRd appears only in the trace. The status
            // is traced and otherwise ignored, and the method always returns null.
            boolean status = hcpAdaptor.alterRetention(doc, newRd);

            if (traceOn)
            {
                logger.traceDetail(clsnm + "called hcpAdaptor.alterRetention,"
                        + " status=" + status);
            }
        }

        return null;
    }

    /**
     * Sets or clears the retention hold on every content element referred to
     * by the referral blob.
     * 
     * @param referralBlob
     *            Content referral blob.
     * @param retentionOngoing
     *            Hold flag passed to the HCP adaptor.
     */
    public void retentionHold(byte[] referralBlob, boolean retentionOngoing)
    {
        final boolean traceOn = logger.isDetailTraceEnabled();
        if (traceOn)
            logger.traceDetail(clsnm + "retentionHold> flag="
                    + retentionOngoing);

        // for every sequence number in the HCP referral,
        // alter it using the HCP adaptor
        HcpReferral referral = new HcpReferral(referralBlob);

        if (traceOn)
            logger.traceDetail(clsnm + "referral=" + referral.toString());

        int[] seqs = referral.getSeqNumbers();

        for (int i = 0; i < seqs.length; i++)
        {
            HcpDocument doc = new HcpDocument(referral, seqs[i]);

            if (traceOn)
                logger.traceDetail(clsnm + "hcpDocument=" + doc.toString());

            // The hold flag is applied to every sequence number in the referral. A false status
            // does not stop the loop, but an adaptor exception does.
            boolean status = hcpAdaptor.retentionHold(doc, retentionOngoing);

            if (traceOn)
            {
                logger.traceDetail(clsnm + "called hcpAdaptor.retentionHold, "
                        + "status=" + status);
            }
        }
    }

   
    // private methods
    /**
     * From the id bytes, generate a relative path string to be used for the
     * subdirectory location of the element. The returned location array holds
     * the level count in its first entry followed by the directory index of
     * each level.
     * 
     * @param buf
     *            the 16 id bytes
     * @param dirStructureType
     *            directory structure type
     * @param dirMaxEntries
     *            number of directories per level
     * @param bitsPerSlice
     *            number of id bits used per level
     * @param objectId
     *            prefix of each directory name
     * @param pathBuilder
     *            receives the relative path
     * @return location array of path levels.
     */
    private short[] getRelativePath(byte[] buf,
            int dirStructureType, int dirMaxEntries, int bitsPerSlice,
            String objectId, StringBuffer pathBuilder)
    {
        // The 16 id bytes are packed into four 32-bit words in differing byte orders. The first
        // word reads bytes 3..0, the second reads 5,4,7,6, and the last two read their bytes in
        // order. Changing any of these orders changes the directory chosen for every new element.
        // An id shorter than 16 bytes throws an index exception here.
        int[] raw = new int[4];
        raw[0] = (0xff & buf[3]) << 24 | (0xff & buf[2]) << 16
                | (0xff & buf[1]) << 8 | (0xff & buf[0]);
        raw[1] = (0xff & buf[5]) << 24 | (0xff & buf[4]) << 16
                | (0xff & buf[7]) << 8 | (0xff & buf[6]);
        raw[2] = (0xff & buf[8]) << 24 | (0xff & buf[9]) << 16
                | (0xff & buf[10]) << 8 | (0xff & buf[11]);
        raw[3] = (0xff & buf[12]) << 24 | (0xff & buf[13]) << 16
                | (0xff & buf[14]) << 8 | (0xff & buf[15]);

        // Merge the raw values into one, two or all four 32 bit quantities.
        int numberRawValues = 1;

        // Structure type 1 folds all four words into one by addition, type 2 folds them pairwise
        // into two, and type 3 keeps all four. Any other type uses only the first word, unmerged.
        // Integer addition wraps silently, which does not matter because only the resulting bits
        // are used.
        switch (dirStructureType)
        {
        case 1:
            raw[0] = raw[0] + raw[1] + raw[2] + raw[3];
            numberRawValues = 1;

            break;

        case 2:
            raw[0] = raw[0] + raw[2];
            raw[1] = raw[1] + raw[3];
            numberRawValues = 2;

            break;

        case 3:

            numberRawValues = 4;
            break;
        default:
            break;
        }

        // Bits left over after the last whole slice are ignored. For example, one word with 5 bits
        // per slice gives 32 / 5 = 6 levels, and the last 2 bits go unused. A bitsPerSlice of zero
        // throws an ArithmeticException here.
        int depth = numberRawValues * 32; // # of bits total
        int dirNmLevels = depth / bitsPerSlice;

        // Get the actual bits required in the path
        byte[] rawbits = new byte[depth];
        long bitmask;
        int idx = 0;
        int rawbitcnt = 0;

        // Bits are expanded most significant first, so level 0 is taken from the top bits of the
        // first word.
        for (int rawidx = 0; rawidx < numberRawValues; rawidx++)
        {
            bitmask = 0x80000000L;

            for (idx = 0; idx < 32; idx++)
            {
                rawbits[rawbitcnt] = (byte) ((0L == (raw[rawidx] & bitmask))
                        ? 0
                        : 1);
                bitmask >>= 1;
                rawbitcnt++;
            }
        }

        // The location array has 8 entries and the first one holds the level count, so at most 7
        // levels fit. With structure type 3 (128 bits) this needs more than 16 bits per slice; 128
        // / 16 = 8 levels would throw.
        if (dirNmLevels >= 8)
        {
            throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED,
                    new Object[] { "assert levels < HcpReferral.REF_FILE_LOCATION_ARRAY_SIZE" });
        }

        // Entries past the level count stay zero.
        short[] location = new short[8];
        for (idx = 1; idx < 8; idx++)
        {
            location[idx] = 0;
        }

        // Entry 0 records the level count and entries 1..levels hold each directory index. This
        // array goes into the referral built by createMultipart2.
        location[0] = (short) dirNmLevels;
        for (idx = 0; idx < dirNmLevels; idx++)
        {
            pathBuilder.append(objectId);

            long fnix = 0;
            int x = idx * bitsPerSlice;

            // Each slice is read as an unsigned binary number, most significant bit first; for
            // example, slice bits 1,0,1,1 give 11.
            for (int i = 0; i < bitsPerSlice; i++)
            {
                fnix <<= 1;
                fnix |= rawbits[i + x];
            }

            if (fnix < 0)
                fnix = -fnix;
            // Reducing modulo the entries per level keeps each index below dirMaxEntries. With 11
            // and 10 entries per level, the level becomes "FN1/" when the prefix is "FN". A
            // dirMaxEntries of zero throws. The short cast below keeps the value intact only while
            // dirMaxEntries is at most 32768.
            fnix = fnix % dirMaxEntries; // max # of dir entries/level
            location[idx + 1] = (short) fnix; // save level location
            pathBuilder.append(fnix);
            pathBuilder.append("/");

        }

        return (location);
    }

    

    /**
     * Get the next available id for assigning to a new instance
     * 
     * @return The id to assign
     */
    static private synchronized int getNextProviderId()
    {
        // The method is synchronized and static, so concurrent constructions get distinct ids. The
        // post-increment gives the first instance id 0.
        return (nextProviderId++);
    }

} // endof HitachiFCP class definition
