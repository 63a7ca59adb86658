/*
 * Stores, reads, deletes and manages retention of content on a Centera pool by delegating the
 * low-level work to a CenteraAdaptor, and wraps most failures in an EngineRuntimeException that
 * names the provider and the operation. initialize builds the adaptor in one of two ways: from a
 * cached pool item when cloning, or from the device's properties, with a matching site-settings
 * pool address taking precedence over the device's own. A non-clone stays unconnected until
 * connect opens the pool. Reading follows open, then read, seek or getRetentionPeriod, then close,
 * with the adaptor holding the open clip and tag and currentReferral marking the open document.
 * createMultipart2 normalizes the retention period through adjustRetentionPeriod and stores the
 * files under tags built from the content id and sequence numbers. isRetentionDateAllowed checks a
 * proposed date against the server's fixed or variable limits, and alterRetentionPeriod and
 * retentionHold apply changes to existing clips.
 */
package com.fentanix.engine.content.fcprovider.centera;

import com.fentanix.api.admin.CenteraFixedContentDevice;
import com.fentanix.api.admin.CenteraSiteSettings;
import com.fentanix.api.admin.FixedContentDevice;
import com.fentanix.api.admin.Site;
import com.fentanix.api.admin.SiteSettings;
import com.fentanix.api.collection.SiteSettingsList;
import com.fentanix.api.constants.RetentionConstants;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Properties;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.content.fcprovider.BaseFixedContentProvider;
import com.fentanix.engine.content.fcprovider.FCPRetentionResult;
import com.fentanix.engine.content.fcprovider.FCPUtil;
import com.fentanix.engine.content.fcprovider.FixedContentProvider;
import com.fentanix.engine.content.fcprovider.ReferralData;
import com.fentanix.engine.content.fcprovider.RetentionPeriodData;
import com.fentanix.engine.content.fcprovider.SeekEnum;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.persist.RetentionHelper;
import com.fentanix.engine.util.Logger;
import com.filepool.fplibrary.FPPool;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Each instance owns one CenteraAdaptor and keeps the state of at most one open document, in
 * currentReferral and in the adaptor. cloneProvider builds sibling instances that reuse this
 * instance's cached pool item instead of opening a new pool.
 */
public class CenteraFCP extends BaseFixedContentProvider
{
    /**
     * Used when the ConcurrentReaders property is absent, null, zero or negative.
     */
    static final int CENTERA_DEFAULT_MAX_READERS = 15;
	
	/**
	 * Default for MaxReaderSemaphoreWaitTime, used when that property is absent, null, zero or
	 * negative.
	 */
	static final int CENTERA_DEFAULT_MAX_READER_SEMAPHORE_WAIT_TIME = 30000;
    
    /**
     * 100 * 1024 = 102400. getCenteraConfigFromFCD also uses this value as the upper bound for
     * EmbeddedDataThreshold.
     */
    static final int CENTERA_MAX_EMBEDDED_DATA_SIZE = 100 * 1024; // max size of data embedded in the clip
    /**
     * 102400 + 5 * 1024 = 107520. getCenteraConfigFromFCD raises any smaller BlobReadAheadSize,
     * including the unset default of 0, to this value.
     */
    static final int CENTERA_MIN_READ_AHEAD_SIZE = CENTERA_MAX_EMBEDDED_DATA_SIZE + 5 * 1024;   

    static final String CENTERA_CLIP_NAME_PREFIX = "FN";
    /**
     * Every blob tag name built by buildTagNames starts with this "FN." prefix.
     */
    static final String CENTERA_TAG_NAME_PREFIX = CENTERA_CLIP_NAME_PREFIX + ".";
    
    private static final Logger logger = Logger.getLogger(CenteraFCP.class, SubSystem.FixedContentProvider);

    // The name of this provider. Gets id appended to it.
    private static final String PROVIDER_NAME = CenteraFCP.class.getName();
    
    // Low-level Centera operations implementation
    private CenteraAdaptor centeraAdaptor = null;

    // Each instance of this provider has a unique id.
    private static int nextProviderId = 0;
    /**
     * Assigned once, on the first successful pass through initialize, from the shared static
     * counter. It only distinguishes instances in names and trace output.
     */
    private int providerId;
    
    // Referral of the currently open document.
    private CenteraReferral currentReferral = null;
    
    /**
     * Kept per instance and used only to format retention dates in trace output.
     */
    private DateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS z");

    /**
     * Get provider name, with instanceId appended to it
     */
    @Override
    protected String getProviderName()
    {
        // For example, the provider with id 3 is named
        // "com.fentanix.engine.content.fcprovider.centera.CenteraFCP(3)".
        return PROVIDER_NAME + "(" + providerId + ")";
    }

    /**
     * Passes a null pool, so the adaptor is built from the device's properties and no connection
     * is made until connect is called.
     */
    @Override
    public void initialize(FixedContentDevice fcd, Id siteId)
    {
        initialize(null, fcd, siteId);
    }
    
    /**
     * Initialize centera fcp with an existing pool
     * @param pool the centera pool object
     * @param fcd the CenteraFixedContentDevice object
     * @param siteId the siteId
     */
    void initialize(CenteraPoolCacheItem pool, FixedContentDevice fcd, Id siteId)
    {
        // Any failure in this block is rethrown wrapped as CONTENT_FCP_OPERATION_FAILED, except an
        // EngineRuntimeException carrying E_REQUIRED_VALUE_ABSENT, which reaches the caller
        // unchanged.
        try
        {
            // Interact with Centera SDK only if not already initialized
            if (!isInitialized())
            {
                // explicitly load the native library
                FPPool.LoadFPLibrary();
                
                // Assign a unique id to distinguish between multiple instances
                providerId = getNextProviderId();

                // Clone path: cloneProvider passes the pool item of an adaptor that is already set
                // up, so the device properties and site settings are not read again.
                if(pool != null)
                {
                    // Reuses the cached pool's connection string and configurations, so the clone
                    // keeps exactly the settings of the provider it was cloned from.
                    centeraAdaptor = new CenteraAdaptor(pool.getConnectionString(), pool.getPoolInfo().getConfigurations() );
                    // clone a connected/opened pool object
                    centeraAdaptor.clonePool(pool);
                    // global options are already set for the cloned pool
                    centeraAdaptor.setGlobalOptionsSet(true);
                }
                else
                {
                    // Determine pool addresses to be used for the CenteraAdaptor.
                    // See if required connection info is present in the FCD.
                    checkRequiredProperty(fcd.getProperties(), "PoolAddress");
                    
                    // Obtain connection string from FCD.
                    String connStr = null;
                    // The address is read only when the property is present. A present but null
                    // value falls through to the check below and is reported as a missing
                    // PoolAddress.
                    if (fcd.getProperties().isPropertyPresent("PoolAddress"))
                    {
                        connStr = ((CenteraFixedContentDevice)fcd).get_PoolAddress();
                    }
                    if (connStr == null)
                    {
                        throw new EngineRuntimeException(
                                ExceptionCode.CONTENT_FCP_INVALID_CONFIGURATION,
                                null,
                                ExceptionContext.E_MISSING_REQUIRED_PARAMETER,
                                new Object[] { "PoolAddress" });
                    }
                    
                    // Check for connection string in site settings. If present, use that instead.
                    String siteSettingConnStr = null;
                    // The site settings can override the device's address for this site.
                    // getPoolAddressFromSiteSettings returns null when siteId is null, when the
                    // list is null, or when no entry matches.
                    if (fcd.getProperties().isPropertyPresent("SiteSettings"))
                    {
                        siteSettingConnStr = getPoolAddressFromSiteSettings(siteId, ((CenteraFixedContentDevice)fcd).get_SiteSettings());
                    }
                    // Only a non-null match replaces the address. With no matching site entry, the
                    // device's PoolAddress stays in use.
                    if (siteSettingConnStr != null)
                    {
                        connStr = siteSettingConnStr;
                    }
                    
                    // All tuning values are collected before the adaptor is built, because the
                    // adaptor takes them in its constructor.
                    CenteraConfigurations configs = getCenteraConfigFromFCD ((CenteraFixedContentDevice)fcd);
                    
                    // sanity-check on Centera log configuration file if logging is enabled.
                    if (configs.isLoggingEnabled())
                    {
                        // Logging passes only when the configured path names an existing,
                        // readable, regular file. A null path, a missing file or a directory all
                        // fail with CONTENT_CENTERA_LOG_CONFIG.
                        boolean validLogConfig = false;
                        String logConfig = configs.getLogConfigFile ();
                        if (logConfig != null)
                        {
                            File logConfigFile = new File (logConfig);
                            if (logConfigFile.exists () && logConfigFile.canRead () && logConfigFile.isFile ())
                                validLogConfig = true;
                        }
                        if (!validLogConfig)
                        {
                            throw new EngineRuntimeException(
                                    ExceptionCode.CONTENT_FCP_INVALID_CONFIGURATION,
                                    null,
                                    ExceptionContext.CONTENT_CENTERA_LOG_CONFIG,
                                    new Object[] { logConfig });
                        }
                    }
                    
                    // Global options are set only on this path. Clones mark them as already set,
                    // so they are applied once per newly built adaptor and not once per clone.
                    centeraAdaptor = new CenteraAdaptor(connStr, configs);
                    // set global options once
                    centeraAdaptor.setGlobalOptions ();
                }
                // The configurations are printed only at detail trace level, which avoids building
                // the string otherwise.
                if (logger.isDetailTraceEnabled())
                {
                    logger.traceDetail("Configuration parameters for: "+getProviderName() + "\n" + centeraAdaptor.getConfigs());
                }
            }
            
            // Runs even when the instance was already initialized. A second call keeps the
            // existing adaptor and only records the device and site again.
            super.setInitialized(fcd, siteId);
            // only clones should have connection upon initialization
            if(pool != null)
            {
                // A clone's pool item comes from a provider that already has one, so the clone is
                // marked connected at once. A non-clone waits for connect.
                setConnected();
            }
        }
        catch (Throwable e)
        {
            // Lets the required-value error keep its own code instead of being hidden inside the
            // generic operation failure.
            if (e instanceof EngineRuntimeException)
            {
                EngineRuntimeException ert = (EngineRuntimeException)e;
                if ((ExceptionCode.E_REQUIRED_VALUE_ABSENT).equals(ert.getExceptionCode()))
                    throw ert;
            }
            
            throw new EngineRuntimeException(
                    e,
                    ExceptionCode.CONTENT_FCP_OPERATION_FAILED,
                    new Object[] { getProviderName(), "initialize" });
        }
    }
    
    
    @Override
    public void connect()
    {
        try
        {
            // The pool is opened only once per connection. A call on an already connected instance
            // skips openPool and only sets the connected flag again.
            if (isInitialized() && !isConnected())
            {
                centeraAdaptor.openPool();
            }
            setConnected();
        }
        catch (Exception e)
        {
            throw new EngineRuntimeException(
                    e,
                    ExceptionCode.CONTENT_FCP_OPERATION_FAILED,
                    new Object[] { getProviderName(), "connect" });
        }
    }

    
    @Override
    public void updateConnectionInfo()
    {
        try
        {
            // Delegates to the adaptor to refresh its pool. capability reports
            // CAPABILITY_SUPPORTS_CONNECTION_UPDATE as supported.
            centeraAdaptor.updatePool();
        }
        catch (Exception e)
        {
            throw new EngineRuntimeException(
                    e,
                    ExceptionCode.CONTENT_FCP_OPERATION_FAILED,
                    new Object[] { getProviderName(), "updateConnectionInfo" });
        }
    }
    
    
    @Override
    public FixedContentProvider cloneProvider()
    {
        // This check sits outside the try block, so its CONTENT_FCP_CENTERA_CLONE_NON_INITIALIZED
        // context reaches the caller without extra wrapping. Cloning needs the adaptor's pool
        // item, which exists only after initialize.
        if (!isInitialized())
            throw new EngineRuntimeException(
                ExceptionCode.CONTENT_FCP_OPERATION_FAILED,
                new Object[]{getProviderName(), "cloneProvider"},
                ExceptionContext.CONTENT_FCP_CENTERA_CLONE_NON_INITIALIZED,
                null);
            
        try
        {
            // Create new provider, pass a reference to our connection pool object, fixed content device, and site id
            CenteraFCP fcp = new CenteraFCP();
            // Passing the pool item makes the new instance take the clone branch of initialize and
            // end up already marked connected.
            fcp.initialize(centeraAdaptor.getPoolItem(), getFixedContentDevice(), getSiteId());
            
            return fcp;
        }
        catch (Exception e)
        {
            throw new EngineRuntimeException(
                    e,
                    ExceptionCode.CONTENT_FCP_OPERATION_FAILED,
                    new Object[] { getProviderName(), "cloneProvider" });

        }
    }


    @Override
    public Date computeRetentionDate(long retentionPeriod)
    {
        // This check comes before the try block, so the not-allowed code is thrown directly rather
        // than wrapped.
        if (retentionPeriod == RETENTION_PERIOD_NOT_ALLOWED)
            throw new EngineRuntimeException(
                    ExceptionCode.CONTENT_FCP_RETENTION_PARAM_NOT_ALLOWED,
                    new Object[]{new Long(retentionPeriod)});


        try
        {
            // A connection is needed because adjustRetentionPeriod may ask the server for its
            // default retention.
            checkConnected();
            
            RetentionPeriodData rpd = new RetentionPeriodData(retentionPeriod);
            // There is no content-manager date here, so only the numeric period decides the
            // result. The boolean return value is ignored.
            adjustRetentionPeriod(rpd, null);

            Date retentionDate = rpd.getRetentionDate();
            
            // The date is printed only when it is non-null. A server default of 0 under
            // pass-through leaves it null.
            logger.traceDetail("Retention Period: " + retentionPeriod + "  Computed retention date: " + (rpd.getRetentionDate() == null ? null : dateFormatter.format(rpd.getRetentionDate())));
            
            return retentionDate;
        }
        catch (Exception e)
        {
            throw new EngineRuntimeException(
                    e,
                    ExceptionCode.CONTENT_FCP_OPERATION_FAILED,
                    new Object[] { getProviderName(), "computeRetentionDate" });
        }
    }


    /**
     * Same as createMultipart2 with no content-manager retention date. Only the referral blob is
     * returned, and the retention result wrapper is dropped.
     */
    @Override
    public byte[] createMultipart(
            File[] source, 
            String name,
            Id contentId,
            int[] seqNumbers, 
            long retentionPeriod,
            Id migrationId,
            String resourceString)
    {
        // Pass null as cmRetentionDate
        
        FCPRetentionResult result = createMultipart2(source, name, contentId, seqNumbers, 
                retentionPeriod, migrationId, resourceString, null);
        return result.getReferralBlob();
    }
    
    
    @Override
    public FCPRetentionResult createMultipart2(
            File[] source, 
            String name,
            Id contentId,
            int[] seqNumbers, 
            long retentionPeriod,
            Id migrationId,
            String resourceString,
            Date cmRetentionDate)
    {
        // The trace line reads contentId and both array lengths, so with detail tracing on, null
        // arguments fail here before the validation below runs.
        boolean lg = logger.isDetailTraceEnabled();
        if (lg)
            logger.traceDetail("CenteraFCP createMultipart2> name="+name+", contentId="+contentId.toString()+
                ", retentionPeriod="+retentionPeriod+", migrationId="+migrationId+", resourceString="+resourceString+
                ", seqNumbers.length="+seqNumbers.length+", source.length="+source.length+
                ", cmRetentionDate="+(cmRetentionDate == null ? "null" : cmRetentionDate.toGMTString()));
        
        try
        {
            // Validation comes before the connection check, so bad arguments are reported even
            // when the provider is disconnected.
            FCPUtil.validateParam(source, "source", 1, -1);
            FCPUtil.validateParam(name, "name", 1);
            FCPUtil.validateParam(contentId, "contentId");
            FCPUtil.validateParam(seqNumbers, "seqNumbers", 1, 999999);
            // Each source file is paired with the sequence number at the same index. For example,
            // three files with two numbers fail with the lengths "3/2".
            if (source.length != seqNumbers.length)
            {
                String lengths = source.length + "/" + seqNumbers.length;
                throw new EngineRuntimeException (ExceptionCode.E_BAD_PARAMETER,
                        new Object[]{ "source/seqNumbers", lengths});
            }
            
            checkConnected();
            
            // Because this check is inside the try block, the not-allowed error reaches the caller
            // wrapped in CONTENT_FCP_OPERATION_FAILED_WITH_CONTENT.
            if (retentionPeriod == -102L)
                throw new EngineRuntimeException(
                        ExceptionCode.CONTENT_FCP_RETENTION_PARAM_NOT_ALLOWED,
                        new Object[]{new Long(retentionPeriod)});

            RetentionPeriodData rpd = new RetentionPeriodData(retentionPeriod);
            // The result is true only when the period is -502 and cmRetentionDate is an indefinite
            // date. In that case the clip is saved with EBR enabled.
            boolean indefiniteDate = adjustRetentionPeriod (rpd, cmRetentionDate);
            boolean enableEBR = indefiniteDate;
            
            // Create the blob tags. Tags are named as: FN.contentid.seqNumber
            String[] tagName = buildTagNames(contentId, seqNumbers);
            
            // The adaptor writes all files into one clip and returns its id. That id and the
            // sequence numbers form the referral that open later decodes.
            String clipId = centeraAdaptor.saveDocument(source, name, tagName, rpd, enableEBR);
            // Records the current time as the creation time. alterRetentionPeriod copies it
            // forward when it makes a referral for an extended clip.
            CenteraReferral referral = new CenteraReferral(contentId, clipId, seqNumbers, System.currentTimeMillis());
            FCPRetentionResult result = new FCPRetentionResult(referral.getReferralBlob()); 
            return result;
        }
        catch (Exception e)
        {
            throw new EngineRuntimeException(e,
                ExceptionCode.CONTENT_FCP_OPERATION_FAILED_WITH_CONTENT,
                new Object[] { getProviderName(), "createMultipart", 
                    contentId, FCPUtil.intArrayToString(seqNumbers) });
        }
    }


    @Override
    public void delete(
            int secureDelete, 
            Id objectStoreId,
            byte[] referralBlob, 
            int processAttempts)
    {
        // Declared outside the try block so that the failure message can include the decoded
        // referral. If decoding itself fails, the message carries null.
        CenteraReferral referral = null;
        try
        {
            // secureDelete must be 0 or 1. Any nonzero value, which here means 1, requests a
            // purge.
            FCPUtil.validateParam(referralBlob, "referralBlob", 1, -1);
            FCPUtil.validateParamInt(secureDelete, "secureDelete",0,1);

            referral = new CenteraReferral(referralBlob);
            
            if (logger.isDetailTraceEnabled())
                logger.traceDetail(getProviderName() + " deleting document for referral: " + referral);
            
            // find all clip ids related to the referral's clip
            LinkedList clipIds = centeraAdaptor.getClipIdSet(referral.getClipId());
            boolean isPurge = secureDelete != 0;
            
            // Clips are deleted in the order the adaptor returns them. The first failure stops the
            // loop, so the remaining clips are not deleted and the error is wrapped with the
            // referral.
            for (int i=0; i<clipIds.size(); i++)
            {
                centeraAdaptor.delete((String)clipIds.get(i), referral.getContentId(), isPurge);
            }
        }
        catch (Exception e)
        {
            throw new EngineRuntimeException(e,
                ExceptionCode.CONTENT_FCP_OPERATION_FAILED_WITH_REFERRAL,
                new Object[] { getProviderName(), "delete", referral });
        }
    }


    @Override
    public long open(
            byte[] referralBlob, 
            int seqNumber, 
            String[] providerContentName)
    {
        logger.traceDetail("Centera Provider open");
        try
        {
            // Decode the referral blob
            FCPUtil.validateParam(referralBlob, "referralBlob", 1, -1);
            // Stored before the connection check so that a failure message can name the referral.
            // getRetentionPeriod depends on this field being non-null afterwards.
            currentReferral = new CenteraReferral(referralBlob);
            
            checkConnected();
            
            // Opens the referral's clip in the adaptor. The returned clip name is what the caller
            // receives through providerContentName.
            String clipName = centeraAdaptor.openClip(currentReferral.getClipId());
            // The referral maps the caller's sequence number to the position of its tag inside the
            // clip. The adaptor then opens that tag, and read and seek act on it.
            int tagIndex = currentReferral.getTagIndex(seqNumber);
            centeraAdaptor.openTag(tagIndex);
            
            // providerContentName is an optional out-parameter. A null or empty array is skipped.
            if ((providerContentName!=null) && (providerContentName.length>0))
                providerContentName[0] = clipName;
        
            // The size of the blob in the tag just opened, which read then streams.
            return centeraAdaptor.getBlobSize();
        }
        catch (Exception e)
        {
            throw new EngineRuntimeException(e,
                ExceptionCode.CONTENT_FCP_OPERATION_FAILED_ON_OPEN,
                new Object[] { getProviderName(), Integer.toString(seqNumber), currentReferral });
        }
    }


    @Override
    public long openElement(int seqNumber)
    {
        return super.openElement(seqNumber);
    }


    /**
     * Performs the same steps as open, but the finally block always closes the adaptor and clears
     * currentReferral. A call to size therefore leaves no document open for read.
     */
    @Override
    public long size(byte[] referralBlob, int seqNumber)
    {
        logger.traceDetail("Centera Provider size()");
        try
        {
            FCPUtil.validateParam(referralBlob, "referralBlob", 1, -1);
            currentReferral = new CenteraReferral(referralBlob);
            
            checkConnected();
            
            centeraAdaptor.openClip(currentReferral.getClipId());
            int tagIndex = currentReferral.getTagIndex(seqNumber);
            centeraAdaptor.openTag(tagIndex);
            return centeraAdaptor.getBlobSize();
        }
        catch (Exception e)
        {
            throw new EngineRuntimeException(e,
                ExceptionCode.CONTENT_FCP_OPERATION_FAILED_ON_OPEN,
                new Object[] { getProviderName(), Integer.toString(seqNumber), currentReferral });
        }
        finally
        {
            // Runs on success and on failure alike, so an error in openClip or openTag still
            // closes anything partly opened.
            centeraAdaptor.close();
            currentReferral = null;
        }
    }


    /**
     * currentReferral is cleared in the finally block even when the adaptor's close throws, so
     * later calls treat no document as open.
     */
    @Override
    public void close()
    {
        try
        {
            logger.traceDetail(getProviderName() + " closing document.");
           
            centeraAdaptor.close();
        }
        catch (Exception e)
        {
            throw new EngineRuntimeException(e,
                ExceptionCode.CONTENT_FCP_OPERATION_FAILED,
                new Object[] { getProviderName(), "close" });
        }
        finally
        {
            currentReferral = null;
        }
    }


    @Override
    public RetentionPeriodData getRetentionPeriod()
    {
        try
        {
            checkConnected();
            
            // The referral is set by open and cleared by close and size. Calling this method
            // outside an open/close pair fails with CONTENT_FCP_NO_OPEN_DOCUMENT.
            if (currentReferral == null)
            {
                throw new EngineRuntimeException(
                        ExceptionCode.CONTENT_FCP_UNEXPECTED_STATE,
                        null,
                        ExceptionContext.CONTENT_FCP_NO_OPEN_DOCUMENT,
                        null);
            }

            return centeraAdaptor.getRetentionPeriod();
        }
        catch (Exception e)
        {
            throw new EngineRuntimeException(
                    e,
                    ExceptionCode.CONTENT_FCP_OPERATION_FAILED,
                    new Object[] { getProviderName(), "getRetentionPeriod" });
        }
    }
         
    
    @Override
    public int read(byte[] buffer)
    {
        try
        {
            // An empty buffer is rejected. The returned count comes straight from the adaptor
            // reading the tag opened by open.
            FCPUtil.validateParam(buffer, "buffer", 1, -1);
            
            checkConnected();
            
            int numRead = centeraAdaptor.read(buffer);
            return numRead;
        }
        catch (Exception e)
        {
            throw new EngineRuntimeException(e,
                ExceptionCode.CONTENT_FCP_OPERATION_FAILED,
                new Object[] { getProviderName(), "read" });
        }
    }
    
    
    @Override
    public long seek(long move, SeekEnum origin)
    {
        try
        {
            checkConnected();
            
            logger.traceDetail(getProviderName() + " performing seek: " + move + " origin: " + origin);
            // Moves within the blob opened by open. The new position returned by the adaptor is
            // passed back unchanged.
            return centeraAdaptor.seek(move, origin);
        }
        catch (Exception e)
        {
            throw new EngineRuntimeException(e,
                ExceptionCode.CONTENT_FCP_OPERATION_FAILED,
                new Object[] { getProviderName(), "seek" });
        }
    }
    
	
    
    /**
     * Only decodes the blob, so it needs no connection.
     */
    @Override
    public ReferralData getReferralData(byte[] referralBlob)
    {
        CenteraReferral referral = null;
        try
        {
            FCPUtil.validateParam(referralBlob, "referralBlob", 1, -1);
            referral = new CenteraReferral(referralBlob);
            
            return referral;
        }
        catch (Exception e)
        {
            throw new EngineRuntimeException(e,
                ExceptionCode.CONTENT_FCP_OPERATION_FAILED_WITH_REFERRAL,
                new Object[] { getProviderName(), "getReferralData", referral });
        }
    }

    
    /**
     * Builds a referral from the given referral URLs without needing a connection.
     */
    @Override
    public ReferralData getReferralData (
            Id     contentId,
            int[]  seqNums,
            String[] referralUrls)
    {
        CenteraReferral referral = null;
        try
        {
            FCPUtil.validateParam(contentId, "contentId");
            // The lower bound of 0 allows an empty seqNums array, while at least one URL is
            // required. No connection is used, which matches
            // CAPABILITY_SUPPORTS_REFERRAL_FROM_URL.
            FCPUtil.validateParam(seqNums, "seqNums", 0, -1);
            FCPUtil.validateParam(referralUrls, "referralUrl", 1, -1);

            referral = new CenteraReferral (contentId, seqNums, referralUrls);
            
            return referral;
        }
        catch (Exception e)
        {
            throw new EngineRuntimeException (e,
                ExceptionCode.CONTENT_FCP_OPERATION_FAILED_WITH_CONTENT,
                new Object [] {getProviderName(), "getReferralData", contentId, FCPUtil.intArrayToString(seqNums)});
        }
    }


    @Override
    public boolean exists(byte[] referralBlob)
    {
        CenteraReferral referral = null;
        try
        {
            FCPUtil.validateParam(referralBlob, "referralBlob", 1, -1);
            
            // The connection is checked before decoding. A disconnected provider therefore reports
            // a null referral in its error even when the blob is valid.
            checkConnected();
            
            referral = new CenteraReferral(referralBlob);
            
            if (logger.isDetailTraceEnabled())
                logger.traceDetail(getProviderName() + " determining if document exists for referral: " + referral);
            
            // Existence is decided by the clip id alone. The referral's sequence numbers are not
            // checked.
            return centeraAdaptor.exists(referral.getClipId());
        }
        catch (Exception e)
        {
            throw new EngineRuntimeException(e,
                ExceptionCode.CONTENT_FCP_OPERATION_FAILED_WITH_REFERRAL,
                new Object[] { getProviderName(), "exists", referral });
        }
    }


    @Override
    public long capability(int capabilityId)
    {
        // Every capability id that reaches no case, including unknown ones, returns this initial
        // value.
        long capabilityValue = CAPABILITY_NOT_SUPPORTED;
        
        switch(capabilityId)
        {
            case CAPABILITY_SUPPORTS_RETENTION:
                logger.traceDetail("Centera provider supports retention");
                capabilityValue = CAPABILITY_SUPPORTED;
                break;

            case CAPABILITY_SUPPORTS_NEW_CONTENT:
                logger.traceDetail("Centera provider supports adding new content.");
                capabilityValue = CAPABILITY_SUPPORTED;
                break;
            
            case CAPABILITY_DEPENDS_ON_CONTENT_CONFIGURATION:
                logger.traceDetail("Centera provider does not support using content configuration object.");
                capabilityValue = CAPABILITY_NOT_SUPPORTED;
                break;

            case CAPABILITY_SUPPORTS_CONNECTION_UPDATE:
                logger.traceDetail("Centera provider supports connection update.");
                capabilityValue = CAPABILITY_SUPPORTED;
                break;

            case CAPABILITY_SUPPORTS_DEVICE_QUERY:
                logger.traceDetail("Centera provider does not support device query.");
                capabilityValue = CAPABILITY_NOT_SUPPORTED;
                break;

            case CAPABILITY_SUPPORTS_DEVICE_UPDATE:
                logger.traceDetail("Centera provider does not support device update.");
                capabilityValue = CAPABILITY_NOT_SUPPORTED;
                break;

            case CAPABILITY_SUPPORTS_DELETE:
                logger.traceDetail("Centera provider supports delete.");
                capabilityValue = CAPABILITY_SUPPORTED;
                break;

            case CAPABILITY_SUPPORTS_REFERRAL_FROM_URL:
                logger.traceDetail("Centera provider supports creating a referral from URL(s).");
                capabilityValue = CAPABILITY_SUPPORTED;
                break;
                
            // All three lockdown ids share one answer.
            case CAPABILITY_SUPPORTS_LOCK_DOWN:
            case CAPABILITY_SUPPORTS_LOCK_DOWN_TESTPHASE:
            case CAPABILITY_SUPPORTS_LOCK_DOWN_INTRANS:
            	logger.traceDetail("Centera provider does not support content lockdown.");
                capabilityValue = CAPABILITY_NOT_SUPPORTED;
                break;

            // Consistent with supportsComputeRetentionWithoutConnection and with
            // computeRetentionDate, which requires a connection.
            case CAPABILITY_SUPPORTS_COMPUTE_RETENTION_WITHOUT_CONNECTION:
                capabilityValue = CAPABILITY_NOT_SUPPORTED;
                break;
                
            default:
                logger.traceDetail("Unknown capability id ignored: " + capabilityId);
                // Don't set capabilityValue, 0 is valid result
                break;
        }
        
        return capabilityValue;
    }


    @Override
    public void processShutdown(int flags)
    {
        try
        {
            // Individual shutdown drops this provider's pool from the shared cache by connection
            // string. Nothing happens when the adaptor or its pool item is missing.
            if (flags == FCP_SHUTDOWN_FLAG_INDIVIDUAL)
            {
                if (centeraAdaptor != null && centeraAdaptor.getPoolItem() != null)
                {
                    CenteraPoolCache.removePoolFromCache(centeraAdaptor.getPoolItem().getConnectionString());
                }
            }
            else if (flags == FCP_SHUTDOWN_FLAG_CONNECTION)
            {
                // Connection shutdown releases only this instance's connection. release throws if
                // the instance is not connected.
                release();
            }
            else
            {
                // Any flag value other than the two above closes the whole shared pool cache. That
                // affects every provider using it, not just this one.
                CenteraPoolCache.closePoolCache();
            }
        }
        catch (Exception e)
        {
            throw new EngineRuntimeException(e,
                ExceptionCode.CONTENT_FCP_OPERATION_FAILED,
                new Object[] { getProviderName(), "processShutdown" });
        }
    }

    @Override
    protected void finalize()
    {
        try
        {
            // The connection is released only when still open, because release fails on a
            // disconnected instance.
            if (isConnected())
            {
                release();
            }
        }
        catch(EngineRuntimeException ert)
        {
            // The error is logged and not rethrown, because nothing can handle an exception thrown
            // from a finalizer. release wraps all of its failures as EngineRuntimeException, so
            // this catch covers them.
            logger.logError(ert);
        }
    }    
    
	public void release() 
	{
		try
		{
			// Fails when not connected, and the failure is wrapped as a release error.
			checkConnected();
			
            logger.traceDetail(getProviderName() + " release connection.");
            centeraAdaptor.releasePool();
            // The instance is marked disconnected only after releasePool succeeds. If releasePool
            // fails, the instance still counts as connected.
            setDisconnected();
        }
        catch (Exception e)
        {
            throw new EngineRuntimeException(e,
                ExceptionCode.CONTENT_FCP_OPERATION_FAILED,
                new Object[] { getProviderName(), "release" });
        }
 	}

    
    
    
    
    /**
     * Package-private access to the adaptor for code in this package.
     */
    CenteraAdaptor getAdaptor ()
    {
        return centeraAdaptor;
    }
    
    
    /**
     * Every property is read only when it is present. A value that is absent, null or out of range
     * falls back to a default or is left unset.
     */
    CenteraConfigurations getCenteraConfigFromFCD (final CenteraFixedContentDevice fcd)
    {
        CenteraConfigurations configs = new CenteraConfigurations ();
        
        Properties props = fcd.getProperties();
        Integer maxReadersInteger;
        int maxReaders = CENTERA_DEFAULT_MAX_READERS;
        if (props.isPropertyPresent("ConcurrentReaders"))
        {
            maxReadersInteger = fcd.get_ConcurrentReaders();
            // A value of zero or less is ignored. For example, ConcurrentReaders of 0 gives 15
            // readers.
            if ( (maxReadersInteger != null) && (maxReadersInteger > 0) )
            {
                maxReaders = maxReadersInteger;
            }
        }
        configs.setMaxConcurrentReaders( maxReaders );
        
        Boolean defaultRetentionPassThruBoolean=null;
        if ( props.isPropertyPresent("DefaultRetentionPassThrough"))
            defaultRetentionPassThruBoolean = fcd.get_DefaultRetentionPassThrough();
        // An absent or null value turns pass-through off. adjustRetentionPeriod reads this setting
        // for periods -2 and -101.
        boolean defaultRetentionPassThru = defaultRetentionPassThruBoolean == null ? false : defaultRetentionPassThruBoolean.booleanValue();
        configs.setDefaultRetentionPassThru( defaultRetentionPassThru );
        
        Boolean neverDeleteClipsOrContentBoolean=null;
        if ( props.isPropertyPresent("NeverDeleteClipsOrContent"))
        	neverDeleteClipsOrContentBoolean = fcd.get_NeverDeleteClipsOrContent();
        // An absent or null value means false.
        boolean neverDeleteClipsOrContent = (neverDeleteClipsOrContentBoolean==null)? false:neverDeleteClipsOrContentBoolean.booleanValue();
        configs.setNeverDeleteClipsOrContent(neverDeleteClipsOrContent);
        
        // must be one of the reserved Centera bits (0x40 or 0x80)
        // else reset to zero
        Integer blobWriCollisionAvoidFlagInteger = null; 
        if ( props.isPropertyPresent("BlobWriteCollisionsAvoidanceFlag"))
            blobWriCollisionAvoidFlagInteger = fcd.get_BlobWriteCollisionsAvoidanceFlag();
        // A null, zero or negative value becomes 0. Any value other than 64 or 128 is then reset
        // to 0, with a warning only when it was nonzero. For example, 32 gives a warning and 0.
        int blobWriteCollisionAvoidanceFlag =(( blobWriCollisionAvoidFlagInteger!=null) && (blobWriCollisionAvoidFlagInteger > 0))? blobWriCollisionAvoidFlagInteger : 0;
        if (blobWriteCollisionAvoidanceFlag!= 64L && blobWriteCollisionAvoidanceFlag!= 128L)
        {
            if (blobWriteCollisionAvoidanceFlag!= 0)
                logger.warn("Invalid Blob Writer Collision Avoidance Flag value: "+blobWriteCollisionAvoidanceFlag+", reset to default value 0.");
           blobWriteCollisionAvoidanceFlag = 0; 
        }
        configs.setBlodWriteCollisionAvoidanceFlag(blobWriteCollisionAvoidanceFlag);
        
        // read ahead buffer size
        int blobReadAheadSize = 0;
        // A negative value is treated as absent. The minimum check below then raises the value:
        // for example, 50000 becomes 107520.
        if ( props.isPropertyPresent("BlobReadAheadSize"))
        {
            Integer blobReadAheadSizeInteger = fcd.get_BlobReadAheadSize();
            if ( (blobReadAheadSizeInteger != null) && (blobReadAheadSizeInteger >= 0))
            {
                blobReadAheadSize = blobReadAheadSizeInteger;
            }
        }
        
        // reset to min buffer size of 107520 bytes (100kb embedded data size + 5kb extra)
        if (blobReadAheadSize < CENTERA_MIN_READ_AHEAD_SIZE)
        {
            blobReadAheadSize = CENTERA_MIN_READ_AHEAD_SIZE;
            logger.warn("Read Ahead Buffer Size too small, reset to min value: " + CENTERA_MAX_EMBEDDED_DATA_SIZE);
        }
        
        configs.setBlobReadAheadSize( blobReadAheadSize );
        
        // max size embedded data
        Integer embeddedDataThresholdInteger = null;
        if ( props.isPropertyPresent("EmbeddedDataThreshold"))
        {
            embeddedDataThresholdInteger = fcd.get_EmbeddedDataThreshold();
        }
        // The threshold is set only for a positive value, and it is capped. For example, 200000
        // becomes 102400. A zero, negative or absent value leaves the configurations' own default
        // in place.
        if ( (embeddedDataThresholdInteger != null) && (embeddedDataThresholdInteger > 0))
        {
            int embeddedDataThreshold = embeddedDataThresholdInteger;
            if (embeddedDataThreshold > CENTERA_MAX_EMBEDDED_DATA_SIZE)
            {
                // reset to max embedded data of 100k allowed
                logger.warn("Embedded Data Threshold is too large, reset to max-allowed: " +CENTERA_MAX_EMBEDDED_DATA_SIZE);
                embeddedDataThreshold = CENTERA_MAX_EMBEDDED_DATA_SIZE;
            }
            configs.setEmbeddedDataThreshold( embeddedDataThreshold );
        }

        String auditedDeletePrefix=null;
        if ( props.isPropertyPresent("AuditedDeletePrefix"))
        {
            auditedDeletePrefix = fcd.get_AuditedDeletePrefix();
        }
        // An empty prefix is treated as absent.
        if ((auditedDeletePrefix!=null) && (auditedDeletePrefix.length()>0))
            configs.setAudiedDeletePrefix(auditedDeletePrefix);
        
        
        // FPPool configurations from FCD        
        if ( props.isPropertyPresent("FPPoolBufferSize") )
        {
            // A present but null value is still passed to the setter.
            Integer bufferSize = fcd.get_FPPoolBufferSize ();
            configs.setBufferSize(bufferSize);
        }

        if (props.isPropertyPresent( "FPPoolTimeout") )
        {
            Integer timeout = fcd.get_FPPoolTimeout();
            configs.setTimeout(timeout);
        }
        
        Boolean multiclusterFailOver=null;
        if (props.isPropertyPresent("FPPoolEnableMulticlusterFailover"))
            multiclusterFailOver = fcd.get_FPPoolEnableMulticlusterFailover();
        if (multiclusterFailOver!=null)
        {
            boolean mValue = multiclusterFailOver.booleanValue();
            int mIntValue = mValue?1:0;
            configs.setMulticlusterDeleteStrategy(mIntValue);
        }

        Boolean defaultCollisionAvoidance=null;
        if (props.isPropertyPresent("FPPoolDefaultCollisionAvoidance"))
            defaultCollisionAvoidance = fcd.get_FPPoolDefaultCollisionAvoidance();
        if (defaultCollisionAvoidance!=null)
        {
            // The Boolean is converted to 1 for true and 0 for false before it is stored.
            boolean dValue = defaultCollisionAvoidance.booleanValue();
            int dIntValue = dValue?1:0;
            configs.setDefaultCollisionAvoidance(dIntValue);
        }
        
        // This value and the pool settings that follow are copied as they are, with no range
        // check. A present property with a null value passes null along.
        if (props.isPropertyPresent("FPPoolPrefetchSize"))
        {
            Integer preFetchSize = fcd.get_FPPoolPrefetchSize();
            configs.setPrefetchSize(preFetchSize);
        }
        // max connections for the pool
        if (props.isPropertyPresent("FPPoolMaxConnections"))
        {
            Integer maxConnections = fcd.get_FPPoolMaxConnections();
            configs.setMaxConnections(maxConnections);
        }
        // retry count
        if (props.isPropertyPresent("FPPoolRetryCount"))
        {
            Integer retryCount = fcd.get_FPPoolRetryCount();
            configs.setRetryCount(retryCount);
        }
        if (props.isPropertyPresent("FPPoolRetrySleep"))
        {
            Integer retrySleep = fcd.get_FPPoolRetrySleep();
            configs.setRetrySleep(retrySleep);
        }
        if (props.isPropertyPresent("FPPoolClusterNonAvailTime"))
        {
            Integer clusterNonAvailTime = fcd.get_FPPoolClusterNonAvailTime();
            configs.setClusterNonAvailTime(clusterNonAvailTime);
        }
        if (props.isPropertyPresent("FPOpenStrategy"))
        {
            Integer openStratgey = fcd.get_FPOpenStrategy();
            configs.setOpenStrategy(openStratgey);
        }
        // multicluster strategies
        if (props.isPropertyPresent("FPPoolMulticlusterReadStrategy"))
        {
            Integer multiclusterReadStrategy = fcd.get_FPPoolMulticlusterReadStrategy();
            configs.setMulticlusterReadStrategy(multiclusterReadStrategy);
        }
        if (props.isPropertyPresent("FPPoolMulticlusterWriteStrategy"))
        {
            Integer multiclusterWriteStrategy = fcd.get_FPPoolMulticlusterWriteStrategy();
            configs.setMulticlusterWriteStrategy(multiclusterWriteStrategy);
        }
        if (props.isPropertyPresent("FPPoolMulticlusterDeleteStrategy"))
        {
            Integer multiclusterDeleteStrategy = fcd.get_FPPoolMulticlusterDeleteStrategy();
            configs.setMulticlusterDeleteStrategy(multiclusterDeleteStrategy);
        }
        if (props.isPropertyPresent("FPPoolMulticlusterExistsStrategy"))
        {
            Integer multiclusterExistsStrategy = fcd.get_FPPoolMulticlusterExistsStrategy();
            configs.setMulticlusterExistsStrategy(multiclusterExistsStrategy);
        }
        if (props.isPropertyPresent("FPPoolMulticlusterQueryStrategy"))
        {
            Integer multiclusterQueryStrategy = fcd.get_FPPoolMulticlusterQueryStrategy();
            configs.setMulticlusterQueryStrategy(multiclusterQueryStrategy);
        } 
        
        int maxReaderSemaphoreWaitTime = CENTERA_DEFAULT_MAX_READER_SEMAPHORE_WAIT_TIME;
        Integer maxReaderSemaphoreWaitTimeInteger = null;
        if ( props.isPropertyPresent("MaxReaderSemaphoreWaitTime"))
        {
            maxReaderSemaphoreWaitTimeInteger = fcd.get_MaxReaderSemaphoreWaitTime();
            // A value of zero or less keeps the default of 30000.
            if (maxReaderSemaphoreWaitTimeInteger != null && maxReaderSemaphoreWaitTimeInteger > 0)
            {
                maxReaderSemaphoreWaitTime = maxReaderSemaphoreWaitTimeInteger;
            }
        }
        
        configs.setMaxReaderSemaphoreWaitTime(maxReaderSemaphoreWaitTime);
        
        // read Centera log and log configuration file
        boolean centeraLoggingEnabled = false;
        // The property must be both present and non-null before it is unboxed, since unboxing a
        // null Boolean would throw.
        if (props.isPropertyPresent("FPLogEnabled") &&
            fcd.get_FPLogEnabled() != null)
        {
            centeraLoggingEnabled = fcd.get_FPLogEnabled();
        }
        configs.setLoggingEnabled (centeraLoggingEnabled);
        
        String logConfigFile =null;
        // The config file is read only when logging is enabled. Otherwise it stays null, and
        // initialize checks the file only when logging is on.
        if (centeraLoggingEnabled && props.isPropertyPresent("FPLogConfigFile"))
        {
            logConfigFile= fcd.get_FPLogConfigFile();
        }
        configs.setLogConfigFile (logConfigFile);

        return(configs);
    }



    /** 
     * Generate tag names for blobs.
     * @param ceSeqNum array of sequence numbers
     * @return the blob tag names
     */
    private String[] buildTagNames(Id contentId, int[] ceSeqNum)
    {
        // There is one tag per sequence number, in the same order, so tag i belongs to source file
        // i in saveDocument.
        String[] tagNames = new String[ceSeqNum.length];
        for (int i=0; i<ceSeqNum.length; i++)
        {
            StringBuffer sb = new StringBuffer();
            sb.append(CENTERA_TAG_NAME_PREFIX);
            // strip off the first and last character of the content id string
            String idStr = contentId.toString();
            // For example, an id string "{AB12}" with sequence number 3 gives the tag "FN.AB12.3".
            sb.append(idStr.substring(1, idStr.length()-1));
            sb.append(".");
            sb.append(ceSeqNum[i]);
            tagNames[i]=sb.toString();
        }
        return  tagNames;
    }
	
	
    // Adjust the input value if it is a special value (-1, 0, -102, -2)
    // returning true indicates we need to do EnableBlobRetention
    private boolean adjustRetentionPeriod (      
            RetentionPeriodData retentionData, 
            Date cmRetentionDate)
    {
        // Rewrites both the period and the date in retentionData in place. createMultipart2 and
        // computeRetentionDate rely on the date set here.
        boolean lg = logger.isDetailTraceEnabled();
        
        long period = retentionData.getRetentionPeriod();
        
        // For -502 the numeric period is replaced entirely by the cmRetentionDate. The helper
        // tests run in order: no-minimum, then permanent, then indefinite, then an ordinary date.
        if (period == -502L)
        {
            if (lg)
                logger.traceDetail ("adjustRetentionPeriod Strict mode");
            

            if (RetentionHelper.isNoMinimumDate(cmRetentionDate))
            {
            	// A no-minimum date gives period 0 with the epoch, new Date(0), as its date.
            	period = 0L;
                retentionData.setRetentionPeriod (period);
                retentionData.setRetentionDate (new Date(0));
                if (lg)
                    logger.traceDetail ("isNoMinimumDate, set retention period to "+retentionData.getRetentionPeriod());
                return false;
            }
            else if (RetentionHelper.isPermanentDate(cmRetentionDate))
            {
                // A permanent date gives period -1 with the PERMANENT constant as its date.
                period = -1L;
                retentionData.setRetentionPeriod (period);
                retentionData.setRetentionDate (RetentionConstants.PERMANENT);
                if (lg)
                    logger.traceDetail ("isPermanentDate, set retention period to "+retentionData.getRetentionPeriod());
                return false;
            }
            else if (RetentionHelper.isIndefiniteDate(cmRetentionDate))
            {
                // This is the only branch that returns true, which makes createMultipart2 enable
                // EBR on the new clip.
                period = 0L;
                retentionData.setRetentionPeriod (period);
                retentionData.setRetentionDate (RetentionConstants.INDEFINITE);
                if (lg)
                    logger.traceDetail ("isIndefiniteDate, set retention period to "+retentionData.getRetentionPeriod());
                    return true; // do Enable Blob Retention
            }
            else
            {
                // An ordinary date keeps the caller's date. The adaptor computes the period from
                // that date.
                long retentionDuration = centeraAdaptor.computeRetentionDuration(cmRetentionDate);
                retentionData.setRetentionPeriod(retentionDuration);
                retentionData.setRetentionDate(cmRetentionDate);
                if (lg)
                    logger.traceDetail ("not a special date, set retention period to "+retentionData.getRetentionPeriod());
                return false;
            }
        }
        else if (period == -501L)
        {
            if (lg)
                logger.traceDetail ("adjustRetentionPeriod Not Aligned mode");
            
            // -501 always gives period 0 with the epoch as its date. The server and
            // cmRetentionDate are not consulted.
            period = 0L;
            retentionData.setRetentionPeriod(period);
            retentionData.setRetentionDate (new Date(0));           
            if (lg)
                logger.traceDetail ("not aligned, set retention period to "+retentionData.getRetentionPeriod());           
                return false;
        }

        // This stays 0 unless the default branch asks the server. The date logic below depends on
        // that.
        long capRetention = 0;
        
        // "No content" is not a valid retention specifier
        if (period == -102L)
            throw new EngineRuntimeException(
                    ExceptionCode.CONTENT_FCP_RETENTION_PARAM_NOT_ALLOWED,
                    new Object[]{new Long(period)});
        
        // -1 and 0 pass through unchanged and go straight to the date logic.
        if (period == -1L)
        {
            period = -1L;
        }
        else if (period == 0L)
        {
            period = 0L;
        }
        else if (period == -2L || period == -101L)
        {
            // Use the server default retention
            capRetention = centeraAdaptor.getServerDefaultRetention();
            // With pass-through on, both -2 and -101 leave as -2, so the server applies its own
            // default. capRetention still decides the date set below.
            if (centeraAdaptor.getPoolItem().getPoolInfo().getConfigurations().isDefaultRetentionPassThru())
            {
                logger.traceDetail("Retention passthru is enabled, using Centera default value.");
                period = -2L;
            }
            // Retention passthru is disabled so we configure special cases
            else if (capRetention == 0)
            {
                // With pass-through off, the server default replaces the period. For example, a
                // default of 86400 gives period 86400 and a date 86,400,000 ms from now.
                period = 0L;
                logger.traceDetail ("Adjust default retention period to zero");
            }
            else if (capRetention == -1)
            {
                period = -1L;
                logger.traceDetail ("Adjust default retention period to infinite");
            }
            // Otherwise, capRetention is by definition positive duration
            else
            {
                period = capRetention;
                logger.traceDetail ("Adjust default retention period to " + capRetention);
            }
        }
        
        retentionData.setRetentionPeriod (period);
        
        // Here period is one of -1, -2, 0, or a positive value. Any other negative value reaches
        // the exception below.
        if (period == -1L)
        {
            retentionData.setRetentionDate (infiniteDate);
        }
        else if (period == -2L)
        {
            // Under pass-through the date follows the server default: 0 gives a null date, -1
            // gives infiniteDate, and any other value is taken as seconds from now.
            if (capRetention == 0)
            {
                retentionData.setRetentionDate(null);
            }
            else if (capRetention == -1) // infinite
            {
                retentionData.setRetentionDate (infiniteDate);
            }
            else
            {
                retentionData.setRetentionDate(new Date(System.currentTimeMillis() + (1000L * capRetention)));   
            }
        }
        else
        {
            // For example, -7, or a special value with no branch above, fails with
            // CONTENT_FCP_NEGATIVE_RETENTION_PERIOD.
            if (period < 0)
            {
                throw new EngineRuntimeException(
                        ExceptionCode.CONTENT_FCP_NEGATIVE_RETENTION_PERIOD,
                        new Long(period));
            }
            else
            {
                // The period is in seconds. For example, 3600 gives now plus 3,600,000 ms, and 0
                // gives the current time.
                retentionData.setRetentionDate(new Date(System.currentTimeMillis() + (1000L * period)));
            }
        }
    
    
        if (logger.isDetailTraceEnabled())
        {
            logger.traceDetail("Original retention period: " + retentionData.getRetentionPeriod());
            logger.traceDetail("Computed retention date: " + (retentionData.getRetentionDate() == null ? null : dateFormatter.format(retentionData.getRetentionDate())));
        }
        
        // Every path other than -502 returns false, so these paths never enable EBR.
        return false;
    }


    /**
     * Alters the retention date for the referralBlob to newRd.
     * If previousRd is INDEFINITE, retention is initiated and no new referral is returned,
     * otherwise retention is extended and a referral for the new clip is returned.
     */
    @Override
    public FCPRetentionResult alterRetentionPeriod(
            byte[] referralBlob,
            Date previousRd,        
            Date newRd,
            String resourceString)
    {
        // This method has no try block and no connection check. Errors from decoding or from the
        // adaptor reach the caller without being wrapped.
        boolean lg = logger.isDetailTraceEnabled();
        if (lg)
        {
            logger.traceDetail ("CenteraFCP alterRetentionPeriod> previous="+
                    (previousRd==null ? "null" : previousRd.toGMTString()) + 
                    ", new="+ 
                    (newRd==null ? "null" : newRd.toGMTString()));
        }
            CenteraReferral r = new CenteraReferral (referralBlob);
        
        if (lg)
            logger.traceDetail ("referral="+r.toString());
            
        // An indefinite previous date means retention has not started yet. Initiating it changes
        // the existing clip in place, so null tells the caller to keep its current referral.
        if (RetentionHelper.isIndefiniteDate(previousRd))
        {
            if (lg) logger.traceDetail ("initiate retention");
            
            centeraAdaptor.initiateRetention (r, newRd);
             
            return null;    // No new referral blob
        }
        else
        {
            if (lg) logger.traceDetail ("extend retention");
            
            String newClipId = centeraAdaptor.extendRetention (r, newRd, previousRd);
            // Extending retention yields a new clip id. The new referral keeps the content id, the
            // sequence numbers and the original creation time, so only the clip id changes.
            CenteraReferral referral = new CenteraReferral(r.getContentId(), newClipId, r.getSeqNumbers(), r.getOriginalCreationTime());
            FCPRetentionResult result = new FCPRetentionResult(referral.getReferralBlob());
            
            return result;
        }   
    }
    


	/**
	 * Returns whether the new retention date is allowed:
	 * 1 if allowed, 2 if rejected, 3 if the provider has no pool.
	 */
	@Override
	public int isRetentionDateAllowed(
            byte[] referralBlob, 
            Date previousRd,  
            Date newRd, 
            String resourceString)
	{
            boolean lg = logger.isDetailTraceEnabled();
            if (lg)
            {
                logger.traceDetail ("isRetentionDateAllowed, previousRd="+
                        (previousRd==null ? "null" : previousRd.toGMTString())+
                        ", newRd="+
                        (newRd==null ? "null" : newRd.toGMTString()));
                
            }
            
            // no pool for the centera server
            if (centeraAdaptor.getPoolItem()==null)
            {
                // Without a pool item no server limits can be read, so the answer defers to a
                // connection before any other check.
                return RETENTION_DATE_NEEDS_CONNECTION;
            }            

            // These keep their defaults unless advanced mode reads the clip. With the defaults,
            // the EBR and under-retention checks below never reject.
            boolean advancedRR = false;
            boolean isEBREnabled = false;
            long deletePendingSeconds = 0;
            // Reduction rules apply only when the current call context allows retention reduction.
            // Otherwise the method goes straight to the server-limit checks.
            if (CallState.getCallContext().getRetentionReductionAllowed())
            {
                advancedRR =
                    ConfigValueLookup.getValueAsBoolean ("Content.CenteraAdvancedRetentionReduction", false);
                
                if (!advancedRR)
                {
                    // In plain mode, a known previous date may only be kept or extended. A null
                    // new date, an indefinite new date, or one earlier than the previous date is
                    // rejected.
                    if (previousRd != null &&
                            ( (newRd == null || RetentionHelper.isIndefiniteDate(newRd)) || newRd.before (previousRd)))
                    {
                        if (logger.isDetailTraceEnabled())
                            logger.traceDetail ("isRetentionDateAllowed, new date: " +newRd+
                                                " is either null, indefinite, or less than the previous date: " + previousRd);
                        return RETENTION_DATE_REJECTED;
                    }
                }
                else
                {
                    if (lg)
                        logger.traceDetail ("using Centera advanced retention reduction mode");
                    
                    // Clip state is read only when a referral is given. The finally block closes
                    // the adaptor even when openClip or the reads fail.
                    if (referralBlob != null)
                    {
                        CenteraReferral r = new CenteraReferral (referralBlob);
                        try
                        {
                            centeraAdaptor.openClip (r.getClipId ());            
                            isEBREnabled = centeraAdaptor.isEBREnabled ();
                            RetentionPeriodData rpd = centeraAdaptor.getRetentionPeriod ();
                            deletePendingSeconds = rpd.getDeletePendingSeconds ();
                        }
                        finally
                        {
                            centeraAdaptor.close();
                        }
                    }
                    if (lg)
                        logger.traceDetail ("RetentionReductionAllowed, isEBREnabled="+
                                            isEBREnabled+", deletePendingSeconds="+
                                            deletePendingSeconds);
                }
            }
            
            // Indefinite retention needs EBR support on the server. When a referral is given, it
            // also needs a clip that is not yet EBR-enabled and has no pending delete time.
            if (RetentionHelper.isIndefiniteDate(newRd))
            {
                // unless the Centera Cluster/Pool support EBR, we can not support timeless period
                if (!centeraAdaptor.getServerEventBasedRetention ())
                {
                    if (lg)
                        logger.traceDetail ("indefinite retention rejected, Centera server doesn't support EBR");
                    
                    return RETENTION_DATE_REJECTED;
                }               
                // provider can be initiated with no referral blob
                if (referralBlob == null)
                {
                    if (lg)
                        logger.traceDetail ("indefinite retention allow, referral blob is null");
                    
                    return RETENTION_DATE_ALLOWED;
                }
                // do not re-enable EBR on a c-clip that already has it
                if (isEBREnabled)
                {
                    if (lg)
                        logger.traceDetail ("indefinite retention rejected, c-clip is already EBR enabled");
                    
                    return RETENTION_DATE_REJECTED;
                }
                // Leave a c-clip that is under retention alone
                if (deletePendingSeconds != 0)
                {
                    if (lg)
                        logger.traceDetail ("indefinite retention rejected, current c-clip is under retention");
                    
                    return RETENTION_DATE_REJECTED;
                }
                return RETENTION_DATE_ALLOWED;
            }
            else
            {
                // In Centera Advanced Retention Reduction mode ( "Content.CenteraAdvancedRetentionReduction" is
                // set to true ) a c-clip that is under retention is rejected
                if (advancedRR && (deletePendingSeconds!=0))
                {
                    if (lg)
                        logger.traceDetail ("retention date rejected, current c-clip is under retention");
                    
                    return RETENTION_DATE_REJECTED;
                }
                
            // The server's limits are read only on this path. A maximum of -1 is treated below as
            // having no upper limit.
            long fixedMax = centeraAdaptor.getServerFixedRetentionMax();
            long fixedMin = centeraAdaptor.getServerFixedRetentionMin();
            long variableMax = centeraAdaptor.getServerVariableRetentionMax();
            long variableMin = centeraAdaptor.getServerVariableRetentionMin();
            
            if (lg)
            {
                logger.traceDetail("fixedMax=" + fixedMax +
                                   ", fixedMin=" + fixedMin +
                                   ", variableMax=" + variableMax +
                                   ", variableMin=" + variableMin);
            }       

            // When the previous date is indefinite, the variable limits apply. Otherwise the fixed
            // limits apply.
            if (RetentionHelper.isIndefiniteDate (previousRd))
            {
                
                if (RetentionHelper.isNoMinimumDate (newRd))
                {
                    if (variableMin==0)
                    {
                        return RETENTION_DATE_ALLOWED;
                    }
                    else
                    {
                        if (lg)
                            logger.traceDetail ("rejected no minimum retention, based on variable min");
                        
                        return RETENTION_DATE_REJECTED;
                    }
                }
                else if (RetentionHelper.isPermanentDate (newRd))
                {
                    if (variableMax==-1)//infinite
                    {
                        return RETENTION_DATE_ALLOWED;
                    }
                    else
                    {
                        if (lg)
                            logger.traceDetail ("rejected permanent retention, based on variable max");
                        return RETENTION_DATE_REJECTED;
                    }
                }
                else // check the duration against the variable min/max of the Centera device
                {
                    // For example, with variableMin 86400, a new date one hour out gives a
                    // duration of 3600 and is rejected.
                    long retentionDuration = centeraAdaptor.computeRetentionDuration (newRd);
                    
                    if (retentionDuration < variableMin || (variableMax != -1 && retentionDuration > variableMax))
                    {
                        if (lg)
                            logger.traceDetail ("rejected retention, based on variable min/max, duration="+
                                                retentionDuration);
                        
                        return RETENTION_DATE_REJECTED;
                    }
                    
                    return RETENTION_DATE_ALLOWED;
                }
            }
            else
            {
                // The same three cases as above, checked against the fixed limits.
                if (RetentionHelper.isNoMinimumDate (newRd))
                {
                    if (fixedMin==0)
                    {
                        return RETENTION_DATE_ALLOWED;
                    }
                    else
                    {
                        if (lg)
                            logger.traceDetail ("rejected no minimum retention, based on fixed min");
                        
                        return RETENTION_DATE_REJECTED;
                    }
                }
                else if (RetentionHelper.isPermanentDate (newRd))
                {
                    if (fixedMax==-1)//infinite
                    {
                        return RETENTION_DATE_ALLOWED;
                    }
                    else
                    {
                        if (lg)
                            logger.traceDetail ("rejected permanent retention, based on fixed max");
                        return RETENTION_DATE_REJECTED;
                    }
                    
                }
                else // check the duration against the fixed min/max of the Centera device
                {
                    long retentionDuration = centeraAdaptor.computeRetentionDuration (newRd);
                    
                    // A fixedMax of -1 skips the upper bound, so any duration of at least fixedMin
                    // is allowed.
                    if (retentionDuration < fixedMin || (fixedMax != -1 && retentionDuration > fixedMax))
                    {
                        if (lg)
                            logger.traceDetail ("rejected retention, based on fixed min/max, duration="+
                                                retentionDuration);
                        
                        return RETENTION_DATE_REJECTED;
                    }
                    
                    return RETENTION_DATE_ALLOWED;
                }   
            }
            } //end of else
	}
	
	
	/**
	 * Sets or clears the retention hold for the referral.
	 */
	@Override
	public void retentionHold(
            byte[] referralBlob, 
            boolean flag)
	{
            // There is no connection check or wrapping here. Decoding and adaptor errors reach the
            // caller as they are.
            boolean lg = logger.isDetailTraceEnabled();
            if (lg)
                logger.traceDetail ("CenteraFCP retentionHold> flag="+flag);
            
                CenteraReferral r = new CenteraReferral (referralBlob);
                
            if (lg)
                logger.traceDetail ("referral="+r.toString());
                
            // The adaptor applies or clears the hold on the clip named by the referral, as flag
            // directs.
            centeraAdaptor.retentionHold (r, flag);
	}
    
	
	
    /**
     * Find the Centera pool address string corresponding to a given id.
     * Return null if no match.
     * 
     * @param siteId
     * @param siteSettingsList
     */
    private String getPoolAddressFromSiteSettings (Id siteId, SiteSettingsList siteSettingsList)
    {
        // Returns the address of the first Centera entry whose site id equals siteId.
        String poolAdr = null;
        
        if (siteId == null || siteSettingsList == null)
            return poolAdr;
        
        Iterator it = siteSettingsList.iterator ();
        while (it.hasNext ())
        {
            // Entries of any other SiteSettings type produce a warning and are skipped, and the
            // search continues.
            SiteSettings settings = (SiteSettings)it.next ();
            if (settings instanceof CenteraSiteSettings)
            {
                Site site = ((CenteraSiteSettings)settings).get_Site ();
                // An entry with no site is skipped rather than treated as a match.
                if (site != null && siteId.equals (site.get_Id ()))
                {
                    poolAdr = ((CenteraSiteSettings)settings).get_PoolAddress ();
                    break;
                }
            }
            else
            {
                logger.warn ("The SiteSettings list for Centera device contains non-CenteraSiteSettings.");
            }
        }
        
        return poolAdr;
    }

    /** Override to add instance data. */
    @Override
    public String toString()
    {
        // Same text as getProviderName, so logs and messages identify the instance by its id.
        return getProviderName();
    }
    
    /**
     * Get provider id
     */
    private static synchronized int getNextProviderId()
    {
        // Synchronized so that providers initialized on different threads get distinct ids. The
        // post-increment gives 0 to the first provider, 1 to the second, and so on.
        return nextProviderId++;
    }

	@Override
	public long supportsNewContent() 
	{
		return CAPABILITY_SUPPORTED; // Centera supports creating new content.
	}

	@Override
	public long supportsRetention() 
	{
		return CAPABILITY_SUPPORTED; // Centera supports retention.
	}


	@Override
	public long supportsComputeRetentionWithoutConnection() 
	{
		// Computing a retention date can require asking the server for its default retention,
		// which needs a connection.
		return CAPABILITY_NOT_SUPPORTED;
	}

	@Override
	public long supportsRetentionHold() 
	{
		return CAPABILITY_SUPPORTED;  // Centera supports retention hold
	}
    
    
}
