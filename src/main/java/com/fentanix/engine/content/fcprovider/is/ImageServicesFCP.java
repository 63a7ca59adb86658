/*
 * Connects the content engine to an Image Services document server as a fixed content provider,
 * sending all server work through one SSIAdaptor held by each instance. initialize (or
 * adminConnect, for administrative calls) reads the IMFixedContentDevice settings, decodes the
 * password and builds the adaptor; connect then logs on, and disconnect or processShutdown log
 * off. Stored content is addressed by ImageServicesReferral blobs: createMultipart uploads the
 * non-empty files as one new document and returns the referral bytes, while exists, open, size,
 * contentLockdown and delete decode a blob to get the document number, page and mode. open, read,
 * seek and close all drive the same adaptor, so they are used in that order. Failures are wrapped
 * in EngineRuntimeException codes that carry the provider name, which holds a per-instance id
 * taken from a shared static counter.
 */
package com.fentanix.engine.content.fcprovider.is;

import com.fentanix.api.admin.FixedContentDevice;
import com.fentanix.api.admin.IMFixedContentDevice;
import com.fentanix.api.admin.ImageServicesSiteSettings;
import com.fentanix.api.admin.Site;
import com.fentanix.api.admin.SiteSettings;
import com.fentanix.api.collection.SiteSettingsList;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Properties;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.IMFixedContentDeviceImpl;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.content.ContentConfigHelper;
import com.fentanix.engine.content.fcprovider.BaseFixedContentProvider;
import com.fentanix.engine.content.fcprovider.FCPUtil;
import com.fentanix.engine.content.fcprovider.FixedContentProvider;
import com.fentanix.engine.content.fcprovider.ReferralData;
import com.fentanix.engine.content.fcprovider.RetentionPeriodData;
import com.fentanix.engine.content.fcprovider.SeekEnum;
import com.fentanix.engine.context.DomainContext;
import com.fentanix.engine.gcd.GCDAttribute;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

/**
 * The initialized and connected flags, the device and the site id used here are kept by
 * BaseFixedContentProvider, through setInitialized, setConnected, setDisconnected, isInitialized,
 * isConnected and getFixedContentDevice.
 */
public class ImageServicesFCP extends BaseFixedContentProvider
{
    private static final Logger logger = Logger.getLogger(ImageServicesFCP.class, SubSystem.FixedContentProvider);
    
    private static final String PROVIDER_NAME = "ImageServicesFCP";
    /**
     * Key looked up in the map parsed from a resource string, giving the IS document class for a
     * new document.
     */
    private static final String IS_DOC_CLASS_NAME = "isdocclassname";
    /**
     * Prefix of the IMS name: with domain "dom" and organization "org" the name becomes
     * "DefaultIMS:dom:org".
     */
    private static final String DEFAULTIMS = "DefaultIMS:";
    /**
     * A resource string that is only this prefix, ignoring case and surrounding spaces, is treated
     * like no resource string, so createNewDocument receives a null class name.
     */
    private static final String RESOURCE_STRING_PREFIX = "x-filenetfsrs:";

    /**
     * Platform line separator placed between the lines of the multi-line trace messages.
     */
    private static final String NL = System.getProperty("line.separator");
        
    /**
     * Built by initialize or adminConnect; nearly every other method dereferences it, so one of
     * those two must run first.
     */
    private SSIAdaptor ssiAdaptor = null;
    
    /**
     * Holds the adaptor's answer from the last connect, so isContentCached needs no server call.
     */
    private boolean isLocalCSMCache = false; 
    
    /**
     * Shared by all instances; it is read and incremented only inside the synchronized
     * getNextProviderId.
     */
    private static int nextProviderId = 0;
    /**
     * Stays -1 until initialize assigns an id, so a provider set up only through adminConnect
     * reports itself as "ImageServicesFCP(-1)".
     */
    private int providerId = -1;
    
    public ImageServicesFCP()
    {
        super();
    }
    
    /**
     * Builds the adaptor from the device settings only on the first call; later calls skip the
     * setup but still record fcd and siteId through setInitialized. The device must be an
     * IMFixedContentDevice, and all six required properties must be present before anything is
     * read.
     */
    public void initialize(FixedContentDevice fcd, Id siteId)
    {
        try 
        {
            if (!isInitialized())
            {
                // A wrong device type is raised as invalid configuration, but the catch below
                // wraps it once more as operation failed.
                if (false == ((fcd instanceof IMFixedContentDevice))) 
                {
                  throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_INVALID_CONFIGURATION, 
                      null, ExceptionContext.CONTENT_FCP_INVALID_FCD, new Object[] {fcd.get_DisplayName(), getProviderName()});
                }
      
                //check required properties of the fcd
                Properties fcdProps = fcd.getProperties();
                // ISDomainName is a String required parameter
                checkRequiredProperty(fcdProps, "ISDomainName"); 
                // ISOrganization is a String required parameter 
                checkRequiredProperty(fcdProps, "ISOrganization"); 
                // TimeOutSeconds is a int required parameter
                checkRequiredProperty(fcdProps, "TimeOutSeconds"); 
                // ISUserName is a String required parameter
                checkRequiredProperty(fcdProps, "ISUserName");
                // ISPassword is a String required parameter
                checkRequiredProperty(fcdProps, "ISPassword");
                // DefaultISDocumentClass is a String required parameter
                checkRequiredProperty(fcdProps, "DefaultISDocumentClass"); 
                              
                // The cast is safe after the instanceof check above; TimeOutSeconds is read from
                // it and scaled to milliseconds, so 30 seconds becomes 30000.
                IMFixedContentDevice isFcd = (IMFixedContentDevice)fcd;
                String isDomain = isFcd.get_ISDomainName();
                String isOrganization = isFcd.get_ISOrganization();
                //get IS server name
                String imsName = DEFAULTIMS + isDomain + ":" + isOrganization;
                //time-out in seconds for an open request to an IS system
                Integer timeoutSecs = isFcd.get_TimeOutSeconds();
                //this is time-out value in milliseconds. 
                int cancelOpenTimeoutMs = timeoutSecs.intValue() * 1000;
                //get user name and password
                String username = isFcd.get_ISUserName();                
                String password = null;
                IMFixedContentDeviceImpl fcdImpl = (IMFixedContentDeviceImpl)isFcd;
                // A dirty ISPassword means the value was changed on this device object, so that
                // new value is used; otherwise the stored value from getInternalISPassword is
                // used. Either way it is decoded with the domain master key before it reaches the
                // adaptor.
                if (null != fcdImpl.getDirtyProperty("ISPassword")) 
                {
                    password = DomainContext.getCurrent().masterDecryptDecodeString(fcdImpl.get_ISPassword());
                } 
                else
                {
                    password = DomainContext.getCurrent().masterDecryptDecodeString(fcdImpl.getInternalISPassword());
                }
                //get default doc class name
                String defaultDocClass = isFcd.get_DefaultISDocumentClass();
                //get content device level CSM cache setting
                String csmCache = null;
                // CSMCache is optional: when the device lacks it, csmCache stays null unless a
                // site setting supplies a value.
                if (fcdProps.isPropertyPresent("CSMCache")) 
                {
                    csmCache = isFcd.get_CSMCache();
                }
                // get the site level CSM cache setting
                // if present, override the content device level CSM cache setting
                String siteSettingCSMCache = null;
                // When the device has no SiteSettings property, the helper is given a null list
                // and so returns null, which keeps the device value.
                if (fcdProps.isPropertyPresent("SiteSettings")) 
                {
                    siteSettingCSMCache = getCSMCacheFromSiteSettings(siteId, fcd.get_SiteSettings());
                }
                else 
                { // no site level settings on the content device
                    siteSettingCSMCache = getCSMCacheFromSiteSettings(siteId, null);
                }
                // if site settings present -- override device settings                
                if (siteSettingCSMCache != null) 
                {
                    // Precedence example: device value "A" and a matching site entry with "B"
                    // gives "B"; a matching site entry with no value returns null here, so "A" is
                    // kept.
                    csmCache = siteSettingCSMCache;
                }
      
                
                // get fcd guid. It is used to form a readable temp name.
                Id fcd_guid = fcd.get_Id();
                // get pre-defined temp dir name. It is used as the base directory of the content's temp dir.
                String isTempDir = ContentConfigHelper.getContentTempDir(fcd_guid);
                // create the connection to IS document server
                ssiAdaptor = new SSIAdaptor(imsName, username, password, defaultDocClass, csmCache, isTempDir, fcd_guid, cancelOpenTimeoutMs);
                //set providerId
                providerId = getNextProviderId();
                //print the configuration settings
                if (logger.isDetailTraceEnabled())
                {
                    // The trace lists every connection setting except the password.
                    logger.traceDetail( new StringBuilder()
                        .append("Configuration parameters for: ").append(getProviderName()).append(NL)
                        .append("IMS [").append(imsName).append("]").append(NL)
                        .append("TimeOutSeconds").append(" [").append(timeoutSecs).append("]").append(NL)
                        .append("ISUserName").append(" [").append(username).append("]").append(NL)
                        .append("DefaultISDocumentClass").append(" [").append(defaultDocClass).append("]").append(NL)
                        .append("CSMCache").append(" [").append(csmCache).append("]").append(NL)
                        .append("ISTempDir [").append(isTempDir).append("]").append(NL)
                        .append("fcd_guid [").append(fcd_guid).append("]").toString());
                }
            }
            // Runs on repeat calls too, so the device and site kept by the base class are updated
            // without rebuilding the adaptor.
            super.setInitialized(fcd, siteId);
        }
        catch (Exception e1)
        {
            //transform some expected exceptions
            Exception e = e1;        
            // Exception mapping: a missing required value from checkRequiredProperty is rethrown
            // unchanged; a property missing from the device's cache is first recast as invalid
            // configuration; every other failure is then wrapped as operation failed for
            // "initialize".
            if (e instanceof EngineRuntimeException)
            {
                EngineRuntimeException ert = (EngineRuntimeException)e;
                if (ExceptionCode.E_REQUIRED_VALUE_ABSENT.equals(ert.getExceptionCode()))
                {
                    throw (EngineRuntimeException)e;
                }
                if (ExceptionCode.API_PROPERTY_NOT_IN_CACHE.equals(ert.getExceptionCode())) {
                    e = new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_INVALID_CONFIGURATION, null);
                }
            }
            throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_OPERATION_FAILED, 
                new Object[] { getProviderName(), "initialize" });             
        }
    }
    
    /**
     * Logs on only when initialized and not yet connected; otherwise it just marks the provider
     * connected again. In every case it then refreshes the cache flag from the adaptor.
     */
    public void connect()
    {
        try 
        {
            if (isInitialized() && !isConnected()) 
            {
                ssiAdaptor.logon();
            }
            // Reached only after a successful logon or a skipped one; a logon exception jumps to
            // the catch and leaves the connection state as it was.
            setConnected();
            isLocalCSMCache = ssiAdaptor.isContentCached(); 
        }
        catch (Exception e) 
        {
            throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_OPERATION_FAILED, 
                new Object[] { getProviderName(), "connect" });
        }
    }

    /**
     * Builds a reduced adaptor for administrative calls such as deviceQuery and deviceUpdate. Only
     * domain, organization, user and password are required, and no document class, CSM cache or
     * timeout is read. Unlike initialize it rebuilds the adaptor on every call and assigns no
     * providerId.
     */
    public void adminConnect(FixedContentDevice fcd, Id siteId)
    {
        try 
        {        
            if (false == ((fcd instanceof IMFixedContentDevice))) 
            {
              throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_INVALID_CONFIGURATION, 
                      null, ExceptionContext.CONTENT_FCP_INVALID_FCD, new Object[] {fcd.get_DisplayName(), getProviderName()});
            }          
            IMFixedContentDevice isFcd = (IMFixedContentDevice)fcd;            
            Properties fcdProps = isFcd.getProperties();
            // ISDomainName is a String required parameter
            checkRequiredProperty(fcdProps, "ISDomainName");           
            // ISOrganization is a String required parameter 
            checkRequiredProperty(fcdProps, "ISOrganization");
            // ISUserName is a String required parameter
            checkRequiredProperty(fcdProps, "ISUserName");
            // ISPassword is a String required parameter
            checkRequiredProperty(fcdProps, "ISPassword");

            String isDomain = isFcd.get_ISDomainName();
            String isOrganization = isFcd.get_ISOrganization();
            String imsName = DEFAULTIMS + isDomain + ":" + isOrganization;
            String username = isFcd.get_ISUserName();                
            String password = null;
            IMFixedContentDeviceImpl fcdImpl = (IMFixedContentDeviceImpl)isFcd;
            if (null != fcdImpl.getDirtyProperty("ISPassword")) 
            {
                password = DomainContext.getCurrent().masterDecryptDecodeString(fcdImpl.get_ISPassword());
            } 
            else
            {
                password = DomainContext.getCurrent().masterDecryptDecodeString(fcdImpl.getInternalISPassword());
            } 
            
            // get fcd guid. It is used to form a readable temp name.
            Id fcd_guid = fcd.get_Id();
            String isTempDir = ContentConfigHelper.getContentTempDir(fcd_guid);
            // The five-argument constructor is given no default document class, no CSM cache and
            // no open timeout.
            ssiAdaptor = new SSIAdaptor(imsName, username, password, isTempDir, fcd_guid);
            // Marks the provider initialized and connected at once; no logon call is made in this
            // method.
            setInitialized(fcd, siteId);
            setConnected();            
            if (logger.isDetailTraceEnabled())
            {
                logger.traceDetail( new StringBuilder()
                    .append("adminConnect succeeded for: ").append(getProviderName()).append(NL)
                    .append("IMS [").append(imsName).append("]").append(NL)
                    .append("ISUserName").append(" [").append(username).append("]").append(NL)                    
                    .append("fcd_guid [").append(fcd.get_Id()).append("]").toString());
            }
        }
        catch (Exception e1)
        {
            //transform some expected exceptions
            Exception e = e1;        
            // Same mapping as in initialize, reported under "adminConnect".
            if (e instanceof EngineRuntimeException)
            {
                EngineRuntimeException ert = (EngineRuntimeException)e;
                if (ExceptionCode.E_REQUIRED_VALUE_ABSENT.equals(ert.getExceptionCode()))
                {
                    throw (EngineRuntimeException)e;
                }
                if (ExceptionCode.API_PROPERTY_NOT_IN_CACHE.equals(ert.getExceptionCode())) {
                    e = new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_INVALID_CONFIGURATION, null);
                }
            }
            throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_OPERATION_FAILED, 
                new Object[] { getProviderName(), "adminConnect" });             
        }        
    }

    /**
     * Ends whatever the adaptor has open; unlike most operations it does not call checkConnected
     * first.
     */
    public void close()
    {
        try 
        {
            // If an image has been opened it is closed here
            logger.traceDetail(getProviderName() + " closing document.");
            ssiAdaptor.close();
        }
        catch (Exception e)
        {
            throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_OPERATION_FAILED, 
                new Object[] { getProviderName(), "close" });
        }
    }

    /**
     * Only the referral's document number goes to the server; page and mode are not used. If the
     * blob fails validation or decoding, referral is still null and the error reports a null
     * referral.
     */
    public boolean exists(byte[] referralBlob)
    {
        ImageServicesReferral referral = null;
        try
        {
            FCPUtil.validateParam(referralBlob, "referralBlob", 1, -1);
            checkConnected();
            referral = new ImageServicesReferral(referralBlob);
            
            if (logger.isDetailTraceEnabled())
            {
                logger.traceDetail(getProviderName() + " determining if document exists for referral: " + 
                    referral);
            }
            // check if the document exists
            return ssiAdaptor.exists(referral.getDocNum()); 
        }
        catch (Exception e)
        {
            throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_OPERATION_FAILED_WITH_REFERRAL, 
                new Object[] { getProviderName(), "exists", referral });
        }
    } 

    /**
     * Retention is not available through this provider: this method, computeRetentionDate and
     * getRetentionPeriod always throw not-supported, in line with capability() and
     * supportsRetention.
     */
    public byte[] setRetentionPeriod(long retentionPeriod, byte[] referralBlob)
    {
        throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_OPERATION_NOT_SUPPORTED, 
            new Object[] { getProviderName(), "setRetentionPeriod" });
    }

    /**
     * Fills the caller's buffer from offset 0 up to its full length and returns the count from the
     * adaptor. It reads through the same adaptor that open() and seek() drive.
     */
    public int read(byte[] buffer)
    {
        boolean islog = logger.isDetailTraceEnabled();
        try
        {
            FCPUtil.validateParam(buffer, "buffer", 1, -1);
            checkConnected();
            int numRead = ssiAdaptor.read(buffer, 0, buffer.length);
            
            if (islog)
            {
                logger.traceDetail(getProviderName() + " read " + numRead + " bytes.");
            }
            return numRead;
        }
        catch (Exception e)
        {
            throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_OPERATION_FAILED, 
                new Object[] { getProviderName(), "read" });
        }
    }

    /**
     * Maps a capability id to supported, not supported or down-level service; an unknown id is
     * only traced and returns the initial not-supported value. Only the lockdown case asks the
     * server, through ssiAdaptor.downlevelServer, so that case needs an adaptor from initialize or
     * adminConnect.
     */
    public long capability(int capabilityId)
    {
        long capabilityValue = CAPABILITY_NOT_SUPPORTED;
        switch(capabilityId)
        {
        case CAPABILITY_SUPPORTS_RETENTION: 
            logger.traceDetail("Image Services does not support retention.");
            capabilityValue = CAPABILITY_NOT_SUPPORTED;
            break;

        case CAPABILITY_SUPPORTS_COMPUTE_RETENTION_WITHOUT_CONNECTION:
            logger.traceDetail("Image Services does not support retention.");
            capabilityValue = CAPABILITY_NOT_SUPPORTED;
            break;

        case CAPABILITY_SUPPORTS_NEW_CONTENT:
            logger.traceDetail("Image Services supports adding new content.");
            capabilityValue = CAPABILITY_SUPPORTED;
            break;

        case CAPABILITY_SUPPORTS_LOCK_DOWN:          
            // The lockdown answer depends on the connected server's software level rather than
            // being fixed.
            if(ssiAdaptor.downlevelServer()){ 
               capabilityValue = CAPABILITY_DOWNLEVEL_SERVICE;// two means we will provide contentLockdown() but cannot do it in our transaction
               logger.traceDetail("software version of the IS server does not support content lockdown");
            }
            else { 
                capabilityValue = CAPABILITY_SUPPORTED;// one means we can provide contentLockdown() and can do it in our transaction 
                logger.traceDetail("Image Services provider supports content lockdown");
            }
            break;

        // Test-phase and in-transaction lockdown are reported as not supported whatever the server
        // level.
        case CAPABILITY_SUPPORTS_LOCK_DOWN_TESTPHASE:        
            capabilityValue = CAPABILITY_NOT_SUPPORTED;//test mode not supported          
            logger.traceDetail("Image Services provider does not support content lockdown in test phase.");
            break;

        case CAPABILITY_SUPPORTS_LOCK_DOWN_INTRANS:
            capabilityValue = CAPABILITY_NOT_SUPPORTED;  
            logger.traceDetail("Content lockdown within CE transaction is not supported for Image Services.");
            break;        
        
        case CAPABILITY_SUPPORTS_REFERRAL_FROM_URL:
            logger.traceDetail("Image Services supports creating a referral from URL(s).");
            capabilityValue = CAPABILITY_SUPPORTED;
            break;

        case CAPABILITY_SUPPORTS_DELETE:
            logger.traceDetail("Image Services supports delete.");
            capabilityValue = CAPABILITY_SUPPORTED;
            break;

        case CAPABILITY_SUPPORTS_DEVICE_QUERY:
            logger.traceDetail("Image Services supports device query.");
            capabilityValue = CAPABILITY_SUPPORTED;
            break;

        case CAPABILITY_SUPPORTS_DEVICE_UPDATE:
            logger.traceDetail("Image Services supports device update.");
            capabilityValue = CAPABILITY_SUPPORTED;
            break;

        case CAPABILITY_DEPENDS_ON_CONTENT_CONFIGURATION:
            logger.traceDetail("Image Services supports using content configuration object.");
            capabilityValue = CAPABILITY_SUPPORTED;
            break;
        
        case CAPABILITY_SUPPORTS_CONNECTION_UPDATE:
            logger.traceDetail("Image Services does not support connection update.");
            capabilityValue = CAPABILITY_NOT_SUPPORTED;
            break;

            // unknown capability: ignore
        default:
            logger.traceDetail("Unknown capability id ignored: " + capabilityId);
            break;
        }

        return capabilityValue;
    }


    /**
     * Returns the flag stored by the last connect(); it is false before any connect.
     */
    public boolean isContentCached()
    {
       return isLocalCSMCache; 
    }

    /**
     * Locks down the referral's document using the referral's mode and returns null when it
     * succeeds; an error carries the decoded referral, or null if decoding failed.
     */
    public Object contentLockdown(byte[] referralBlob)
    {        
        ImageServicesReferral referral = null;
        try
        {            
            FCPUtil.validateParam(referralBlob, "referralBlob", 1, -1);
            checkConnected();
            referral = new ImageServicesReferral(referralBlob);
            if (logger.isDetailTraceEnabled())
            {
                logger.traceDetail(getProviderName() + " locking down content for referral: " + 
                    referral);
            }
            ssiAdaptor.lockdown(referral.getDocNum(), referral.getMode());
            return null;        
        }
        catch (Exception e)
        {
            throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_OPERATION_FAILED_WITH_REFERRAL, 
                new Object[] { getProviderName(), "contentLockdown", referral });
        }        
    }
    
    /**
     * Logs off only when connected, and unlike disconnect() it makes no setDisconnected call.
     */
    public void processShutdown(int flags)
    {
        try
        {
            if (isConnected()) 
            {
                ssiAdaptor.logoff();
                if (logger.isDetailTraceEnabled())
                    logger.traceDetail(PROVIDER_NAME + ": Successfully shut down " + this.toString());
            }
        }
        catch (Exception e)
        {
            throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_OPERATION_FAILED, 
                new Object[] { getProviderName(), "processShutdown" });
        }    
    }

    public Date computeRetentionDate(long retentionPeriod)
    {
        throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_OPERATION_NOT_SUPPORTED, 
            new Object[] { getProviderName(), "computeRetentionDate" });
    }

    /**
     * Accepts every change without looking at the referral, the dates or the resource string.
     */
    public int isRetentionDateAllowed(byte[] referralBlob, Date previousRd, Date newRd, String resourceString)
    {
        return RETENTION_DATE_ALLOWED;
    }

    /**
     * Decodes the referral and passes its document number, its mode and the object store id to the
     * adaptor; secureDelete is range-checked against 0 to 1 before the referral is decoded.
     */
    public void delete(int secureDelete, Id objectStoreId, byte[] referralBlob, int processAttempts)
    {
        ImageServicesReferral referral = null;
        try
        {            
            FCPUtil.validateParam(referralBlob, "referralBlob", 1, -1);
            FCPUtil.validateParamInt(secureDelete, "secureDelete", 0, 1);            
            referral = new ImageServicesReferral(referralBlob);
            if (logger.isDetailTraceEnabled())
            {
                logger.traceDetail(getProviderName() + " deleting document for referral: " + 
                    referral);
            }
            ssiAdaptor.delete(referral.getDocNum(), referral.getMode(), objectStoreId);
        }
        catch (Exception e)
        {
            throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_OPERATION_FAILED_WITH_REFERRAL,
                new Object[] { getProviderName(), "delete", referral });
        }
    }
    
    /**
     * Package-private; removes one annotation identified by document, page and an id split into
     * high and low parts. The exception context lists all five values as strings so the failing
     * annotation can be found. It performs no parameter validation or connection check.
     */
    void deleteAnnotation(long docNum, int pageNum, int annotIdHi, int annotIdLow, 
        Id objectStoreId)
    {
        logger.traceDetail(getProviderName() + " deleting annotation.  docNum=" + docNum
            + "; pageNum=" + pageNum
            + "; annotIdHi=" + annotIdHi
            + "; annotIdLow=" + annotIdLow);
        
        try
        {
            ssiAdaptor.deleteAnnotation(docNum, pageNum, annotIdHi, annotIdLow, objectStoreId);
        }
        catch (Exception e)
        {
            throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_OPERATION_FAILED, 
                new Object[] { getProviderName(), "deleteAnnotation" }, 
                ExceptionContext.CONTENT_FCP_IS_ANNOTATION_DELETE_FAILED, 
                new Object[] { Long.toString(docNum), Integer.toString(pageNum), 
                Integer.toString(annotIdHi), Integer.toString(annotIdLow), objectStoreId });
        }
    }
    
    /**
     * Returns a separate provider for the same device and site with its own providerId and
     * adaptor, already initialized and connected; if either step fails, the error is wrapped under
     * "cloneProvider".
     */
    public FixedContentProvider cloneProvider()
    {
        try
        {
            FixedContentProvider fcp = new ImageServicesFCP();
            fcp.initialize(getFixedContentDevice(), getSiteId());
            fcp.connect();
            return fcp;
        }
        catch (Exception e)
        {
            throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_OPERATION_FAILED, 
                new Object[] { getProviderName(), "cloneProvider" });
        }
    }

    /**
     * Validates the inputs, chooses the document class, uploads the non-empty files as one new IS
     * document and returns the encoded referral for all sequence numbers.
     */
    public byte[] createMultipart(File[] source, String name, Id contentId,
        int[] seqNumbers, long retentionPeriod, Id migrationId, String resourceString)
    {
        // Stays 0 when no file is uploaded, and that 0 is written into the referral.
        long imDocId = 0L; 
        try
        {
            FCPUtil.validateParam(source, "source", 1, -1);
            FCPUtil.validateParam(name, "name", 1);
            FCPUtil.validateParam(contentId, "contentId");
            FCPUtil.validateParam(seqNumbers, "seqNumbers", 1, -1);
            // Files and sequence numbers pair up by index; 3 files with 2 numbers fail with the
            // value "3/2".
            if (source.length != seqNumbers.length)
            {
                String lengths = source.length + "/" + seqNumbers.length;
                throw new EngineRuntimeException(ExceptionCode.E_BAD_PARAMETER, 
                    new Object[] {"source/seqNumbers", lengths});
            }
            checkConnected();
    
            logger.traceDetail(getProviderName() + " creating new document.");
            // get IS document class name             
            String docClassName = null;
            // A non-blank resource string other than the bare prefix must name isdocclassname; if
            // it does not, creation fails before any upload.
            if (resourceString != null && resourceString.trim().length() > 0 && !resourceString.trim().equalsIgnoreCase(RESOURCE_STRING_PREFIX)) 
            { 
                Map resources = FCPUtil.getResourceParams(resourceString);
                docClassName = (String)resources.get(IS_DOC_CLASS_NAME);
                if (docClassName == null) 
                {
                    // null document class name is invalid
                    throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_INVALID_RESOURCE_STRING, 
                            new Object[] {resourceString},                             
                            ExceptionContext.E_MISSING_REQUIRED_PARAMETER,                        
                            new Object[] {IS_DOC_CLASS_NAME});  
                }
            }
            // Example: files of 10, 0 and 5 bytes with sequence numbers 4, 5 and 6 upload two
            // files, and 5 is recorded as empty.
            ArrayList isSource = new ArrayList(source.length);
            ArrayList emptySeqNum = new ArrayList(seqNumbers.length);
            String sourceFile = "";
            for (int i = 0; i < source.length; i++)
            {
                sourceFile = source[i].getName();
                // Each source, empty ones included, must be an existing readable regular file; the
                // error names only the file's last path component from getName.
                if (!source[i].exists() || !source[i].canRead() || !source[i].isFile())
                {
                    throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_DOC_CREATE_FAILED_BAD_INPUT, 
                            new Object[] { sourceFile });
                }
                // Empty files are not sent to IS; their sequence numbers go into the new referral
                if (source[i].length() > 0)
                    isSource.add(source[i]);
                else
                {
                    logger.traceDetail("Empty content will not be saved on IS Server. contentId=" + contentId + "; seqNo=" + seqNumbers[i]);
                    emptySeqNum.add(seqNumbers[i]);
                }
            }
            // only call ssiAdaptor.createNewDocument() if there are !empty files 
            if (isSource.size() > 0)
            {
                // save list of files to a new document in IS
                imDocId = ssiAdaptor.createNewDocument((File[])isSource.toArray(new File[isSource.size()]), docClassName);
            }
            // construct the referral
            ImageServicesReferral referral = new ImageServicesReferral(contentId, imDocId, seqNumbers, emptySeqNum.size() > 0 ? emptySeqNum : null);
            // The referral gets every sequence number plus the empty ones, or null when there are
            // none; when every file is empty no document is created and the document number is 0.
            return referral.getReferralBlob();
        }
        catch (Exception e)
        {
            throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_OPERATION_FAILED_WITH_CONTENT, 
                new Object[] { getProviderName(), "createMultipart", contentId, 
                FCPUtil.intArrayToString(seqNumbers) });
        }        
    }

    /**
     * Maps the sequence number to a page through the referral and opens that page on the server,
     * returning its size. Unlike size(), it does not close the adaptor afterwards, leaving read
     * and seek to follow.
     */
    public long open(byte[] referralBlob, int seqNumber, String[] providerContentName)
    {
        ImageServicesReferral referral = null;
        try
        {            
            FCPUtil.validateParam(referralBlob, "referralBlob", 1, -1);
            referral = new ImageServicesReferral(referralBlob);
            logger.traceDetail(getProviderName() + " opening seqNum: " + seqNumber);
            // get page number from seqNumber
            int pageNum = referral.getPageNum(seqNumber);
            long size = 0;
            // A page number of 0 skips the server call, so the reported size is 0.
            if (pageNum != 0)
            {
                size = ssiAdaptor.open(referral.getDocNum(), pageNum);                
            }
            logger.traceDetail(getProviderName() + " opened document.  size=" + size);            
            return size;
        }
        catch (Exception e)
        {
            throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_OPERATION_FAILED_ON_OPEN, 
                new Object[] { getProviderName(), Integer.toString(seqNumber), referral });
        }        
    }

    /**
     * Does the same lookup and open as open(), but the finally clause closes the adaptor whether
     * the open succeeded, failed or was skipped for page 0.
     */
    public long size(byte[] referralBlob, int seqNumber)
    {
        ImageServicesReferral referral = null;
        try
        {
            FCPUtil.validateParam(referralBlob, "referralBlob", 1, -1);
            referral = new ImageServicesReferral(referralBlob);
            long size = 0;
            // get page number from seqNumber
            int pageNum = referral.getPageNum(seqNumber);
            if (pageNum != 0)
            {
                size = ssiAdaptor.open(referral.getDocNum(), pageNum);
            }    
            logger.traceDetail(getProviderName() + " opened document.  size=" + size);
            return size;
        }
        catch (Exception e)
        {
            throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_OPERATION_FAILED_ON_OPEN, 
                new Object[] { getProviderName(), Integer.toString(seqNumber), referral });
        }
        finally {
            // If an image has been opened it is closed here
            ssiAdaptor.close();
        }
    }

    public RetentionPeriodData getRetentionPeriod()
    {
        throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_OPERATION_NOT_SUPPORTED, 
            new Object[] { getProviderName(), "getRetentionPeriod" });
    }

    /**
     * Passes the offset and origin to the adaptor unchanged and returns its result.
     */
    public long seek(long move, SeekEnum origin)
    {
       try
       {
           checkConnected();
           logger.traceDetail(getProviderName() + " performing seek: " + move +  " origin: " + origin);
           // seek in the image server
           return ssiAdaptor.seek(move, origin);
       }
       catch (Exception e) 
       {
           throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_OPERATION_FAILED, 
               new Object[] { getProviderName(), "seek" });
       }
    }

    /**
     * Decodes the blob with no server call and no connection check; a failure has no referral to
     * report, so null is passed.
     */
    public ReferralData getReferralData(byte[] referralBlob)
    {
        try
        {
            FCPUtil.validateParam(referralBlob, "referralBlob", 1, -1);
            ImageServicesReferral referral = new ImageServicesReferral(referralBlob);
            return referral;
        }
        catch (Exception e)
        {
            throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_OPERATION_FAILED_WITH_REFERRAL, 
                new Object[] { getProviderName(), "getReferralData", null });
        }
    }

    /**
     * Builds a referral from URLs rather than stored bytes; seqNums is checked with a lower bound
     * of 0, whereas referralUrls uses 1.
     */
    public ReferralData getReferralData(Id contentId, int[] seqNums, String[] referralUrls)
    {
        ImageServicesReferral referral = null;        
        try
        {
            FCPUtil.validateParam(contentId, "contentId");
            FCPUtil.validateParam(seqNums, "seqNums", 0, -1);
            FCPUtil.validateParam(referralUrls, "referralUrl", 1, -1);
            referral = new ImageServicesReferral(contentId, seqNums, referralUrls);
            return referral;
        }
        catch (Exception e)
        {
            throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_OPERATION_FAILED_WITH_CONTENT, 
                new Object[] { getProviderName(), "getReferralData", contentId, 
                FCPUtil.intArrayToString(seqNums) });
        }
    }
    
    /**
     * Handles two query types: the list of all document classes, or the properties of the one
     * class named by the first value of PROV_DEVICE_DOC_CLASS_NAME. Any other type raises invalid
     * function, which the catch wraps as operation failed.
     */
    public GCDObject deviceQuery(int type, int flags, GCDObject gcdObjIn)
    {
       try
       {
           checkConnected();
           logger.traceDetail(getProviderName() + " deviceQuery type: " +  type);
           switch(type) 
           {
               // get document class names for the selected document manager service
               case IS_EX_GET_ALL_DOC_CLASSES:                
                   return ssiAdaptor.getAllDocClasses();           
               // get document class property information
               case IS_EX_GET_DOC_CLASS_PROPERTIES: 
                // gcdObjIn is checked only for the properties query; the class-list query does not
                // read it.
                FCPUtil.validateParam(gcdObjIn, "gcdObjIn"); 
                String docClassName = gcdObjIn.getStringValue(GCDAttributeId.PROV_DEVICE_DOC_CLASS_NAME, 0);
                return ssiAdaptor.getDocClassProperties(docClassName);
                default: 
                throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_ADMIN_INVALID_FUNCTION, 
                    new Object[] { Integer.toString(type) });
           }
    
       }
       catch (Exception e)
       {
           throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_OPERATION_FAILED, 
               new Object[] { getProviderName(), "deviceQuery" });
       }
    }

    /**
     * Only IS_EX_CONFIG_IM_TO_CE_DOC_CLASSES is accepted: it reads domain and object store names
     * and ids, then hands the chosen document classes to the adaptor.
     */
    public void deviceUpdate(int type, int flags, GCDObject gcdObject)
    {
        try
        {
            FCPUtil.validateParam(gcdObject, "gcdObject");
            checkConnected();
            logger.traceDetail(getProviderName() + " deviceUpdate type: " +  type);
            switch (type) 
            {             
            // set the doc classes that can be accessed for a domain, os and doc manager service
            case IS_EX_CONFIG_IM_TO_CE_DOC_CLASSES: 
                // The true argument marks these four parameters as required, as the comments below
                // state for the ids.
                String domainName = getParamString(gcdObject, GCDAttributeId.PROV_DEVICE_DOMAIN_NAME, true);
                // required since cannot access domain name from resource string
                String domainId = getParamId(gcdObject, GCDAttributeId.PROV_DEVICE_DOMAIN_ID, true).toString();
                String objectStoreName = getParamString(gcdObject, GCDAttributeId.PROV_DEVICE_OBJECT_STORE_NAME, true);
                // required since cannot access object-store id from resource string
                String objectStoreId = getParamId(gcdObject, GCDAttributeId.PROV_DEVICE_OBJECT_STORE_ID, true).toString();
                // doc class names are optional. Null indicates none selected.
                String[] docClassNames = null;
                // An absent attribute leaves docClassNames null, meaning none selected; an
                // attribute with no values gives an empty array instead.
                GCDAttribute docClassNameAttr = gcdObject.getAttribute(GCDAttributeId.PROV_DEVICE_DOC_CLASS_NAME);
                if (docClassNameAttr != null) 
                {
                    int numDocClasses = docClassNameAttr.getValuesCount();
                    docClassNames = new String[numDocClasses];
                    // Every name is checked on the server before anything is configured, so one
                    // bad name ends the update and configureDocClasses is not called.
                    for (int i = 0; i < numDocClasses; i++)
                    {
                        String dcname = docClassNameAttr.getStringValue(i);
                        // validate doc class on IS document server
                        ssiAdaptor.validateDocClassName(dcname, true);
                        docClassNames[i] = dcname;  
                    }
                }
                ssiAdaptor.configureDocClasses(domainName, domainId, objectStoreName, objectStoreId, docClassNames);
                break;
            default: 
                throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_ADMIN_INVALID_FUNCTION, 
                    new Object[] { Integer.toString(type) });
            }
        }
        catch (Exception e)
        {
            throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_OPERATION_FAILED, 
                new Object[] { getProviderName(), "deviceUpdate" });
        }
    }    

    
    /**
     * Requires a connected provider; the state turns disconnected only after logoff succeeds, so a
     * failed logoff leaves the state as it was.
     */
    public void disconnect()
    {
        try
        {
            checkConnected();            
            logger.traceDetail(getProviderName() + " disconnecting.");
            ssiAdaptor.logoff();
            setDisconnected();
        }
        catch (Exception e)
        {
            throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_OPERATION_FAILED, 
                new Object[] { getProviderName(), "disconnect" });
        }
    }

    /**
     * Returns new referral bytes only when setMode reports a change; an unchanged mode returns
     * null, so callers keep the old blob. This method does no parameter validation or exception
     * wrapping.
     */
    public byte[] changeReferralMode(byte[] referralBlob, short newMode)
    {            
      ImageServicesReferral referral = new ImageServicesReferral(referralBlob);
      if (logger.isDetailTraceEnabled()) 
          logger.traceDetail("changeReferralMode, newMode=" + newMode + ", referral=" + referral.toString());
        if (referral.setMode(newMode)) 
        {
            byte[] newReferral = referral.getBytes();            
            if (logger.isDetailTraceEnabled()) 
                logger.traceDetail("new referral=" + (new ImageServicesReferral(newReferral)).toString());
            return newReferral;
        } 
        if (logger.isDetailTraceEnabled()) 
           logger.traceDetail("new referral mode is the same as the existing mode");   
        return null;
    }

    /**
     * With providerId 3 this gives "ImageServicesFCP(3)"; before initialize it gives
     * "ImageServicesFCP(-1)".
     */
    protected String getProviderName()
    {
        return PROVIDER_NAME + "(" + providerId + ")";
    }
    
    /**
     * Synchronized on the class so that concurrent initialize calls never receive the same id; the
     * first id handed out is 0.
     */
    private synchronized static int getNextProviderId()
    {
        return nextProviderId++;
    }
    
    public String toString()
    {
        return getProviderName() + " with Adaptor: " + ssiAdaptor;
    }

    /**
     * Returns the CSM cache of the first ImageServicesSiteSettings whose site id equals siteId. It
     * returns null when siteId or the list is null, when nothing matches, or when the match has no
     * value; entries of any other settings type are skipped with one warning each.
     */
    private String getCSMCacheFromSiteSettings(Id siteId, SiteSettingsList siteSettingsList)
    {
        String csmCache = null;
        if (siteId != null && siteSettingsList != null)
        {
            Iterator it = siteSettingsList.iterator();
            while(it.hasNext())
            {
                SiteSettings settings = (SiteSettings)it.next();
                if (settings instanceof ImageServicesSiteSettings)
                {
                    Site site = ((ImageServicesSiteSettings)settings).get_Site();
                    if (site != null && siteId.equals(site.get_Id()))
                    {
                        csmCache = ((ImageServicesSiteSettings)settings).get_CSMCache();
                        break;
                    }
                }
                else
                {
                    logger.warn("The SiteSettings list for Image Service device " + "contains non-ImageServicesSiteSettings.");
                }
            }
        }

        return csmCache;
    }
    
    /**
     * Fixed answers that agree with the matching cases in capability(): new content is supported,
     * and both retention queries report not supported.
     */
    public long supportsNewContent()
    {
        return CAPABILITY_SUPPORTED;
    }

    public long supportsRetention()
    {
        return CAPABILITY_NOT_SUPPORTED;
    }

    public long supportsComputeRetentionWithoutConnection()
    {
        return CAPABILITY_NOT_SUPPORTED;
    }
}
