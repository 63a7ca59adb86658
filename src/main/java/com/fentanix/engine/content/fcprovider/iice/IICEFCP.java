package com.fentanix.engine.content.fcprovider.iice;

import com.fentanix.api.admin.FixedContentDevice;
import com.fentanix.api.admin.IICEFixedContentDevice;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Properties;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.IICEFixedContentDeviceImpl;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.content.fcprovider.BaseFixedContentProvider;
import com.fentanix.engine.content.fcprovider.FCPUtil;
import com.fentanix.engine.content.fcprovider.FixedContentProvider;
import com.fentanix.engine.content.fcprovider.ReferralData;
import com.fentanix.engine.content.fcprovider.RetentionPeriodData;
import com.fentanix.engine.content.fcprovider.SeekEnum;
import com.fentanix.engine.context.DomainContext;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.util.Logger;

import java.io.File;
import java.util.Date;

/**
 * Fixed content provider for interfacing with IICE
 */

public class IICEFCP extends BaseFixedContentProvider {

    private static final Logger logger = Logger.getLogger(IICEFCP.class, SubSystem.FixedContentProvider);

    private static final String PROVIDER_NAME = IICEFCP.class.getName();

    protected static final String NL = System.getProperty("line.separator");
    
    /**
     * Sentinel for maxDeleteRetry, named for unlimited delete retries. It is also the default when
     * the config value is absent.
     */
    protected static final int INFINITE_DELETE_RETRIES = -1;

    /**
     * Null until initialize or adminConnect runs. Every method that calls through it depends on
     * one of those having completed first.
     */
    protected IICEAdaptor iiceAdaptor = null;

    /**
     * delete pass-thru boolean
     */
    protected boolean deletePassThru = false;
     
    /**
     * Maximum number of times to retry content delete to external repositories
     */
    protected int maxDeleteRetry = INFINITE_DELETE_RETRIES;
    
    /**
     * Shared by all instances and guarded by the class lock in getNextProviderId.
     */
    private static int nextProviderId = 0;
    
    /**
     * Used for tracing the IICE FCP
     */
    protected int providerId = -1;

	public IICEFCP() {
        super();
    }

    /**
     * Connects to the provider.
     * 
     * @param fcd
     *            The Fixed Content Device object.
     * @param siteId
     *            The Site Id.
     */
    public void adminConnect(FixedContentDevice fcd, Id siteId) {

        try {

            if (false == fcd instanceof IICEFixedContentDevice) {

                throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_INVALID_CONFIGURATION, null, 
                    ExceptionContext.CONTENT_FCP_INVALID_FCD, 
                    new Object[] {fcd.get_DisplayName(), getProviderName() });
            }

            Properties fcdProps = fcd.getProperties();

            checkRequiredProperty(fcdProps, "SourceRepositoryName");    
            checkRequiredProperty(fcdProps, "CFSUserName");   
            checkRequiredProperty(fcdProps, "CFSPassword");         

            IICEFixedContentDevice iiceFcd = (IICEFixedContentDevice) fcd;

            String repositoryName = iiceFcd.get_SourceRepositoryName();
            String iiceUrl = iiceFcd.get_IICEConfigurationServerURL();
            String userName = iiceFcd.get_CFSUserName();
            String password = null;

            IICEFixedContentDeviceImpl fcdImpl = (IICEFixedContentDeviceImpl) iiceFcd;

            // A CFSPassword set on this device object and not yet saved wins over the stored
            // internal value. Either way the value is passed through the domain master decrypt
            // before use.
            if (null != fcdImpl.getDirtyProperty("CFSPassword")) {

                password = DomainContext.getCurrent().masterDecryptDecodeString(fcdImpl.get_CFSPassword());
            } else {

                password = DomainContext.getCurrent().masterDecryptDecodeString(fcdImpl.getInternalCFSPassword());
            }
            
            String namingFactory = null;
            String namingUrl = null;

            boolean isConfigUrl = checkIICEUrls(iiceUrl, repositoryName);

            iiceAdaptor = createIICEAdaptor(repositoryName, userName, password, iiceUrl, isConfigUrl, namingFactory, namingUrl, maxDeleteRetry);

            // Logs on right away, so a bad URL or credentials fail here rather than on first use.
            // Unlike initialize, this path leaves deletePassThru and maxDeleteRetry at their field
            // defaults and providerId at -1.
            iiceAdaptor.logon();

            if (logger.isDetailTraceEnabled()) {

                logger.traceDetail("Configuration parameters for: " + getProviderName() + NL + "REPOSITORY [" + repositoryName + "]" + NL 
                                   + "CFSUserName" + " [" + userName + "]" + NL);

            }
            setInitialized(fcd, siteId);
            setConnected();

        } catch (Exception e) {
            // A missing required property is rethrown as is, not wrapped. A property absent from
            // the cache is first recast as an invalid-configuration error, then wrapped like every
            // other failure.
            if (e instanceof EngineRuntimeException) {
                EngineRuntimeException ert = (EngineRuntimeException) e;
                if (ExceptionCode.E_REQUIRED_VALUE_ABSENT.equals(ert.getExceptionCode())) 
                    throw ert;
                if (ExceptionCode.API_PROPERTY_NOT_IN_CACHE.equals(ert.getExceptionCode()))
                    e = new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_INVALID_CONFIGURATION, null);
            }
            throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_OPERATION_FAILED, new Object[] {
                getProviderName(), "adminConnect" });
        }
    }

    /**
     * Check that the IICE URL belongs to the right repository type and repository instance.
     * 
     * The IICE URL is a comma delimited list of URLs to the (repository) Session Pool home(s).
     * 
     * The URL format is ...
     * 
     * iiop://hostname/SessionPool-RepoName
     * 
     * where ...
     * 
     * SessionPool is a tag
     * 
     * "-" is a tag
     * 
     * RepoName is the name of the repository, which must match the SourceRepositoryName
     * 
     * Locating it this way allows us to check the SourceRepositoryName without parsing the custom description of the session pool (or session)
     * 
     * ConfigurationServer ServiceName
     * 
     * A CE admin can use the ConfigurationServer URL rather than an individual session pool URL.
     * 
     * But to reiterate, it must either be one or more IICE Session Pool servers or one ConfigurationServer if this mode is used ...
     * 
     * @return true if a ConfigurationServer URL was given
     */
    protected boolean checkIICEUrls(String iiceUrl, String repositoryName) {

        boolean isConfigUrl = false;

        String[] iiceUrls = iiceUrl.split(",");

        for (int i = 0; i < iiceUrls.length; i++) {

            String url = iiceUrls[i].trim();

            int idx = url.lastIndexOf("/");

            // The second test can never hold, since lastIndexOf returns at most length()-1. A URL
            // ending in "/" gets past this check and yields an empty service name, which the "-"
            // split below rejects.
            if (idx == -1 || idx == url.length()) {
                throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_INVALID_CONFIGURATION, null, 
                                                 ExceptionContext.CONTENT_FCP_IICE_CONFIG_URL, 
                                                 new Object[]{iiceUrl, repositoryName} );
            }

            String serviceName = url.substring(idx + 1);

            if (serviceName.equals("ConfigurationServer")) {

                isConfigUrl = true;
            } else {

                // a ConfigurationServer URL may not be mixed with session pool URLs
                if (isConfigUrl) {

                    throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_INVALID_CONFIGURATION, null, 
                                                     ExceptionContext.CONTENT_FCP_IICE_CONFIG_URL, 
                                                     new Object[]{iiceUrl, repositoryName} );
                }
                // so the url had better have the name of the IICE repository for its repo session pools...

                // SessionPool-RepoName or we'll reject it

                String[] poolNameParts = serviceName.split("-");

                // the IICE convention must be followed.

                if (poolNameParts == null || poolNameParts.length != 2) {

                    throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_INVALID_CONFIGURATION, null, 
                                                     ExceptionContext.CONTENT_FCP_IICE_CONFIG_URL, 
                                                     new Object[]{iiceUrl, repositoryName} );
                }
                // but watch it - must be a session pool

                if (!poolNameParts[0].equals("SessionPool")) {

                    throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_INVALID_CONFIGURATION, null, 
                                                     ExceptionContext.CONTENT_FCP_IICE_CONFIG_URL, 
                                                     new Object[]{iiceUrl, repositoryName} );
                }

                // Case-sensitive match against SourceRepositoryName: "SessionPool-repo1" fails for
                // "Repo1".
                if (!poolNameParts[1].equals(repositoryName)) {

                    throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_INVALID_CONFIGURATION, null, 
                                                     ExceptionContext.CONTENT_FCP_IICE_CONFIG_URL, 
                                                     new Object[]{iiceUrl, repositoryName} );
                }
            }
        }
        return isConfigUrl;
    }

    protected IICEAdaptor createIICEAdaptor(String repositoryName, String userName, String password, String iiceUrl, 
                                            boolean isConfigUrl, String namingFactory, String namingUrl, int maxDeleteRetry) {
        return new IICEAdaptor(repositoryName, userName, password, iiceUrl, isConfigUrl, namingFactory, namingUrl, maxDeleteRetry);
    }

    /**
     * Unsupported
     */
    public long supportsNewContent() {
        return CAPABILITY_NOT_SUPPORTED;
    }

    /**
     * Unsupported
     */
    public long supportsRetention() {
        return CAPABILITY_NOT_SUPPORTED;
    }

    /**
     * Unsupported
     */
    public long supportsComputeRetentionWithoutConnection() {
        return CAPABILITY_NOT_SUPPORTED;
    }

    /**
     * Returns zero for all the capabilities except content lockdown, delete, content lockdown within a CE transaction,
     * and versioning when the repository uses versions.
     */
    public long capability(int capabilityId) {
    
        long capabilityValue = CAPABILITY_NOT_SUPPORTED;

        // Only 1011, 1002, 1018 and, when the repository uses versions, 1016 report 1. Every other
        // id, known or not, reports 0.
        switch (capabilityId) {

        case CAPABILITY_SUPPORTS_NEW_CONTENT:
            logger.traceDetail("Adding new content is not supported through IICE.");
            capabilityValue = CAPABILITY_NOT_SUPPORTED;
            break;

        case CAPABILITY_SUPPORTS_RETENTION:
        case CAPABILITY_SUPPORTS_COMPUTE_RETENTION_WITHOUT_CONNECTION:
            logger.traceDetail("Retention is not supported through IICE.");
            capabilityValue = CAPABILITY_NOT_SUPPORTED;
            break;

        case CAPABILITY_SUPPORTS_DELETE:
            logger.traceDetail("Delete is supported through IICE.");
            capabilityValue = CAPABILITY_SUPPORTED;
            break;

        case CAPABILITY_SUPPORTS_DEVICE_UPDATE:
            logger.traceDetail("Device Update is not supported through IICE.");
            capabilityValue = CAPABILITY_NOT_SUPPORTED;
            break;

        case CAPABILITY_SUPPORTS_DEVICE_QUERY:
            logger.traceDetail("IICE supports device query.");
            capabilityValue = CAPABILITY_NOT_SUPPORTED;
            break;
            
        case CAPABILITY_SUPPORTS_LOCK_DOWN:
            capabilityValue = CAPABILITY_SUPPORTED;
            logger.traceDetail("Content lockdown is supported through IICE.");
            break;

        case CAPABILITY_SUPPORTS_LOCK_DOWN_TESTPHASE:
            capabilityValue = CAPABILITY_NOT_SUPPORTED;
            logger.traceDetail("Content lockdown in test phase is not supported through IICE.");
            break;

        case CAPABILITY_SUPPORTS_LOCK_DOWN_INTRANS:
            capabilityValue = CAPABILITY_SUPPORTED;
            logger.traceDetail("Content lockdown within CE transaction is supported through IICE.");    
            break;
            
        case CAPABILITY_SUPPORTS_VERSIONING:
            
            // Needs iiceAdaptor, which is set only by initialize or adminConnect. Asking this
            // before either throws NullPointerException.
            if (iiceAdaptor.usesVersions()) {
            
                logger.traceDetail("Versioning is supported by this IICE repository.");
                capabilityValue = CAPABILITY_SUPPORTED;
            } else {
            
                logger.traceDetail("Versioning is not supported by this IICE repository.");
                capabilityValue = CAPABILITY_NOT_SUPPORTED;
            }
            break;
        
        default: // not one of the values above

            logger.traceDetail("Unknown capability id ignored: " + capabilityId);
            capabilityValue = CAPABILITY_NOT_SUPPORTED;
        }

        return capabilityValue;
    }

    /**
     * Clones FCP creating new connection to the same provider.
     * 
     * @return New FCP object.
     */
    public FixedContentProvider cloneProvider() {
        try {
            // The clone is a separate instance with its own adaptor, logon and providerId. It
            // shares only the device and site with this one.
            FixedContentProvider fcp = new IICEFCP();
            fcp.initialize(super.getFixedContentDevice(), getSiteId());
            fcp.connect();
            return fcp;
        } catch (Exception e) {
            throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_OPERATION_FAILED, new Object[] {
                getProviderName(), "cloneProvider" });
        }
    }

    /**
     * This method is called to indicate that the device is no longer needed and should close any streams, open files, and locks
     */
    public void close() {

        try {

            logger.traceDetail(getProviderName() + " closing document.");
            iiceAdaptor.close();
        } catch (Exception e) {
            throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_OPERATION_FAILED, new Object[] {
                getProviderName(), "close" });
        }
    }

    /**
     * Unsupported
     */
    public Date computeRetentionDate(long retentionPeriod) {
        throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_OPERATION_NOT_SUPPORTED, new Object[] {
                getProviderName(), "computeRetentionDate" });
    }

    /**
     * This method connects to the IICE server.
     */
    public void connect() {
        try {    
            // Logs on at the first connect after initialize or after a disconnect. Later calls
            // while already connected skip the logon.
            if (isInitialized() && !isConnected()) {
                iiceAdaptor.logon();
            }
            setConnected();

        } catch (Exception e) {
            throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_OPERATION_FAILED, new Object[] {
                    getProviderName(), "connect" });
        }
    }
    
    public Object contentLockdown(byte[] referralBlob) {
        
        IICEReferral referral = null;

        try {
            FCPUtil.validateParam(referralBlob, "referralBlob", 1, -1);

            checkConnected();

            referral = new IICEReferral(referralBlob);
            
            if (logger.isDetailTraceEnabled()) logger.traceDetail(getProviderName() + " locking down document for referral: " + referral);
            
            return iiceAdaptor.contentLockdown(referral.getIICERepoItemId());

        } catch (Exception e) {
            throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_OPERATION_FAILED_WITH_REFERRAL, new Object[] {
                getProviderName(), "contentLockdown", referral });
        }
    }
    
    public void contentUnlock (byte[] referralBlob, Object lockdownState) {
        
        IICEReferral referral = null;

        try {
            FCPUtil.validateParam(referralBlob, "referralBlob", 1, -1);

            checkConnected();

            referral = new IICEReferral(referralBlob);

            if (logger.isDetailTraceEnabled()) logger.traceDetail(getProviderName() + " unlocking document for referral: " + referral);
            
            iiceAdaptor.contentUnlock(referral.getIICERepoItemId(), lockdownState);

        } catch (Exception e) {
            throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_OPERATION_FAILED_WITH_REFERRAL, new Object[] {
                getProviderName(), "contentUnlock", referral });
        }
    }
    
    public void contentFreeze(byte[] referralBlob) {
        
        IICEReferral referral = null;

        try {
            FCPUtil.validateParam(referralBlob, "referralBlob", 1, -1);

            checkConnected();

            referral = new IICEReferral(referralBlob);

            if (logger.isDetailTraceEnabled()) logger.traceDetail(getProviderName() + " freezing content for referral: " + referral);
            
            iiceAdaptor.contentFreeze(referral.getIICERepoItemId());

        } catch (Exception e) {
            throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_OPERATION_FAILED_WITH_REFERRAL, new Object[] {
                getProviderName(), "contentFreeze", referral });
        }        
        
    }

    /**
     * Unsupported Operation
     */
    public byte[] createMultipart(File[] source, String name, Id ceDocumentId, int[] seqNumbers, long retentionPeriod, Id migrationId, String resourceString) {
        throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_OPERATION_NOT_SUPPORTED, new Object[] {
            getProviderName(), "createMultipart" });
    }

    /**
     * This method deletes an object through IICE.
     */
    public void delete(int secureDelete, Id objectStoreId, byte[] referralBlob, int processAttempts) {

        IICEReferral referral = null; 
        try { 

            FCPUtil.validateParam(referralBlob, "referralBlob", 1, -1);
            // secureDelete must be 0 or 1. It is validated but not otherwise used here.
            FCPUtil.validateParamInt(secureDelete, "secureDelete", 0, 1);
            
            checkConnected();

            referral = new IICEReferral(referralBlob);
            
            // With pass-thru off, the referral is still validated and parsed, but the call returns
            // normally without touching the repository. Callers see a successful delete either
            // way.
            if (deletePassThru) {

                if (logger.isDetailTraceEnabled()) logger.traceDetail(getProviderName() + " deleting document for referral: " + referral);

                // processAttempts is passed through so the adaptor can weigh it against
                // maxDeleteRetry.
                iiceAdaptor.delete(referral.getIICERepoItemId(), processAttempts);    
            } else {
                if (logger.isDetailTraceEnabled()) logger.traceDetail(getProviderName() + " provider is configured not to pass deletes to repository.");
            }

        } catch (Exception e) {
            throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_OPERATION_FAILED_WITH_REFERRAL, new Object[] {
                getProviderName(), "delete", referral });
        }

    }

    /**
     * Delegates to the base provider.
     */
    public GCDObject deviceQuery(int type, int flags, GCDObject gcdObjIn) {
        return super.deviceQuery(type, flags, gcdObjIn);
    }
    
    public boolean exists (byte[] referralBlob) { 

        IICEReferral referral = null;
        try { 
            FCPUtil.validateParam(referralBlob, "referralBlob", 1, -1);
            checkConnected();

            referral = new IICEReferral(referralBlob);
      
            if (logger.isDetailTraceEnabled()) logger.traceDetail(getProviderName() + " determining if document exists for referral: " + referral);

            return iiceAdaptor.exists(referral.getIICERepoItemId());

        } catch (Exception e) {

            throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_OPERATION_FAILED_WITH_REFERRAL, new Object[] {
                getProviderName(), "exists", referral });
        }
    }

    /**
     * Creates a referral object from the referral blob.
     * 
     * @param referralBlob
     *            referral byte stream
     */
    public ReferralData getReferralData(byte[] referralBlob) {

        IICEReferral referral = null;
        
        try {

            FCPUtil.validateParam(referralBlob, "referralBlob", 1, -1);         
            referral = new IICEReferral(referralBlob);
                    
            return referral;

        } catch (Exception e) {

            throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_OPERATION_FAILED_WITH_REFERRAL, new Object[] {
                getProviderName(), "getReferralData", referral });
        }
    }

    /**
     * This method is called to retrieve a referralData object from the document id
     * 
     * @return ReferralData
     */
    public ReferralData getReferralData(Id ceDocumentId, int[] seqNums, String[] referralUrls) {

        IICEReferral referral = null;
        
        try {

            FCPUtil.validateParam(ceDocumentId, "contentId");
            // Unlike the blob-based calls, empty seqNums and referralUrls arrays are accepted
            // here, since the minimum passed is 0.
            FCPUtil.validateParam(seqNums, "seqNums", 0, -1);
            FCPUtil.validateParam(referralUrls, "referralUrls", 0, -1);
            
            referral = new IICEReferral(ceDocumentId, seqNums, referralUrls);           

            return referral;
        
        } catch (Exception e) {
            throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_OPERATION_FAILED_WITH_CONTENT, new Object[] {
                getProviderName(), "getReferralData", ceDocumentId, FCPUtil.intArrayToString(seqNums) });
        }
    }

    /**
     * Unsupported
     */
    public RetentionPeriodData getRetentionPeriod() {
        throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_OPERATION_NOT_SUPPORTED, new Object[] {
            getProviderName(), "getRetentionPeriod" });
    }

    /**
     * This method is used to set up the environment required by the FCP. Note: FCP will not be connected when the initialize method is called. A successful initialize indicates that FCP created a successful environment so
     * that a subsequent connect should succeed, barring any catastrophes.
     * 
     * @param fcd
     *            The Fixed Content Device object which represents the fixed content device to which this provider is connected.
     * @param site
     *            The Site Id.
     */
    public void initialize(FixedContentDevice fcd, Id site) {

        try {

            // Repeat calls are no-ops, so configuration, the adaptor and providerId are fixed by
            // the first successful call. A call that throws leaves the provider uninitialized and
            // can be retried.
            if (!isInitialized()) { // don't initialize more than once.

                if (false == fcd instanceof IICEFixedContentDevice) {

                    throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_INVALID_CONFIGURATION, null, 
                        ExceptionContext.CONTENT_FCP_INVALID_FCD, 
                        new Object[] {fcd.get_DisplayName(), getProviderName() });
                }

                Properties fcdProps = fcd.getProperties();    

                checkRequiredProperty(fcdProps, "SourceRepositoryName");    
                checkRequiredProperty(fcdProps, "CFSUserName");   
                checkRequiredProperty(fcdProps, "CFSPassword");         

                IICEFixedContentDevice iiceFcd = (IICEFixedContentDevice) fcd;

                String repositoryName = iiceFcd.get_SourceRepositoryName();
                String iiceUrl = iiceFcd.get_IICEConfigurationServerURL();
                String userName = iiceFcd.get_CFSUserName();
                String password = null;

                IICEFixedContentDeviceImpl fcdImpl = (IICEFixedContentDeviceImpl) iiceFcd;

                if (null != fcdImpl.getDirtyProperty("CFSPassword")) {

                    password = DomainContext.getCurrent().masterDecryptDecodeString(fcdImpl.get_CFSPassword());
                } else {

                    password = DomainContext.getCurrent().masterDecryptDecodeString(fcdImpl.getInternalCFSPassword());
                }

                // is delete pass-thru enabled ?
                            
                deletePassThru = ConfigValueLookup.getValueAsBoolean("Content.IICEDeletePassThruEnabled", true);
                // Both settings are read once per provider instance at initialize. Delete
                // pass-thru defaults to on, and retries default to the INFINITE_DELETE_RETRIES
                // sentinel. The retry count is handed to the adaptor unchanged.
                maxDeleteRetry = ConfigValueLookup.getValueAsInt("Content.IICEMaxDeleteRetries", INFINITE_DELETE_RETRIES);
               
                String namingFactory = null; 
                String namingUrl = null;

                boolean isConfigUrl = checkIICEUrls(iiceUrl, repositoryName);

                // The adaptor is built here but not logged on. Logon is deferred to connect,
                // matching the contract that initialize leaves the provider unconnected.
                iiceAdaptor = createIICEAdaptor(repositoryName, userName, password, iiceUrl, isConfigUrl, namingFactory, namingUrl, maxDeleteRetry);

                // Each initialized instance, including clones, takes a distinct id so trace lines
                // from concurrent providers can be told apart.
                providerId = getNextProviderId();
                
                if (logger.isDetailTraceEnabled()) {

                    logger.traceDetail("Configuration parameters for: " + getProviderName() + NL + 
                                       "REPOSITORY [" + repositoryName + "]" + NL + 
                                       "CFSUserName" +  " [" + userName + "]"  + NL + 
                                       "Content.IICEDeletePassThruEnabled" + " [" + deletePassThru + "]" + NL);
                }

                // Marked initialized only after every step above succeeded.
                super.setInitialized(fcd, site);
            }

        } catch (Exception e) {
            // Same exception mapping as adminConnect: missing required values propagate unwrapped,
            // cache misses become invalid-configuration causes.
            if (e instanceof EngineRuntimeException) {
                EngineRuntimeException ert = (EngineRuntimeException) e;
                if (ExceptionCode.E_REQUIRED_VALUE_ABSENT.equals(ert.getExceptionCode())) 
                    throw ert;
                if (ExceptionCode.API_PROPERTY_NOT_IN_CACHE.equals(ert.getExceptionCode()))
                    e = new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_INVALID_CONFIGURATION, null);
            }
            throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_OPERATION_FAILED, new Object[] {
                getProviderName(), "initialize" });    
        }
    }

    /**
     * Indicate if the IICE Content will ever be cached through this FCP. It never is.
     */
    public boolean isContentCached() {
        return false;
    }

    /**
     * This method opens the stream to read the content.
     * 
     * @param referralBlob
     *            referral byte stream
     * @param seqNumber
     *            Sequence ordinal of the component for this provider.
     * @param providerContentName
     *            Array of content names in provider.
     * @return the size of the opened content, -2 if unknown
     */
    public long open(byte[] referralBlob, int seqNumber, String[] providerContentName) {

        IICEReferral referral = null;        
        try {
            FCPUtil.validateParam(referralBlob, "referralBlob", 1, -1);
            referral = new IICEReferral(referralBlob);

            logger.traceDetail(getProviderName() + " opening seqNum: " + seqNumber);

            // A negative page number skips the adaptor entirely, and open returns 0 without
            // opening any content.
            int pageNum = referral.getPageNum(seqNumber);
            long size = 0;
            if (pageNum >= 0) {
                
                // The adaptor may report -2 for unknown size. That value is returned unchanged to
                // the caller.
                size = iiceAdaptor.open(referral.getIICERepoItemId(), pageNum);               
                if (-2L == size) size = -2L;
            }
            
            logger.traceDetail(getProviderName() + " opened document.  size=" + size);
            return size;

        } catch (Exception e) {

            throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_OPERATION_FAILED_ON_OPEN, new Object[] {
                getProviderName(), Integer.toString(seqNumber), referral });
        }
    }

    /**
     * This method reads sequential bytes of an IICE object
     * 
     * @param buffer
     *            The byte location to which to write the content
     * @return number of bytes actually read.
     */
    public int read(byte[] buffer) {

        try {

            FCPUtil.validateParam(buffer, "buffer", 1, -1);
            checkConnected();

            int numRead  = iiceAdaptor.read(buffer);
            return numRead;

        } catch (Exception e) {

            throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_OPERATION_FAILED, new Object[] {
                getProviderName(), "read" });
        }
    }

    /**
     * Moves the read position of the open content through the adaptor.
     */
    public long seek(long move, SeekEnum eOrigin) {
        try {
            checkConnected();
            logger.traceDetail(getProviderName() + " performing seek: " + move + " origin: " + eOrigin);
            return iiceAdaptor.seek(move, eOrigin);
        } catch (Exception e) {
            throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_OPERATION_FAILED, new Object[] {
                getProviderName(), "seek" });
        }
    }

    /**
     * This method returns the size of the referenced content.
     * 
     * @param referralBlob
     *            referral byte stream
     * @param seqNum
     *            sequence number of component
     * @return -2 as size is always unknown for IICE.
     */
    public long size(byte[] referralBlob, int seqNum) {
        // Always -2, meaning unknown, regardless of referral or sequence number. Callers must not
        // treat it as a length.
        return FCP_SIZE_NOT_AVAIL_ON_OPEN;
    }

    /**
     * Logs off from the IICE server if connected.
     */
    public void processShutdown(int flags) {

        try {

            // Shutdown is a no-op when not connected, unlike disconnect, which calls
            // checkConnected first.
            if (isConnected()) {

                iiceAdaptor.logoff();

                if (logger.isDetailTraceEnabled()) {
                    logger.traceDetail("IICFCP: Successfully shut down " + toString());
                }
            }
        } catch (Exception e) {
            throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_OPERATION_FAILED, new Object[] {
                getProviderName(), "processShutdown" });
        }
    }

    /**
     * Disconnects from the IICE server.
     */
    public void disconnect() {
        try {
            checkConnected();
            logger.traceDetail(getProviderName() + " disconnecting.");
            iiceAdaptor.logoff();
            setDisconnected();
        } catch (Exception e) {
            throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_OPERATION_FAILED, new Object[] {
                getProviderName(), "disconnect" });
        }
    }

    /**
     * Asks the adaptor whether the given operation on the referenced item succeeded.
     */
    public boolean testOperationSuccess(int operationType, byte[] referralBlob) {

        boolean result = false;
        try {
            FCPUtil.validateParam(referralBlob, "referralBlob", 1, -1);
            IICEReferral referral = new IICEReferral(referralBlob);     
            if ( logger.isDetailTraceEnabled() ) logger.traceDetail(getProviderName() + " test operation success: " + Integer.toString(operationType) );

            result = iiceAdaptor.testOperationSuccess(operationType, referral.getIICERepoItemId());
            return result;  

        } catch (Throwable t) {

            throw new EngineRuntimeException(t, ExceptionCode.CONTENT_FCP_OPERATION_FAILED, new Object[] {
                getProviderName(), "testOperationSuccess" });
        }
    }

    /**
     * Create a new IICE document directly from FCP.
     * 
     * This method allows a test harness to load a repository and create documents.
     * 
     * @param source
     *            An array of java.io.File objects that represent page files of the content.
     * @param name
     *            The content name.
     * @param contentId
     *            The unique id for the content.
     * @param seqNumbers
     *            An array of integers which represent the sequence numbers of the parts of the source content.
     * @param className
     *            A string which must be the IICE ClassName associated with doc pages
     * @param folderName
     *            A string which must be the IICE FolderName associated with doc folder
     */
    public byte[] _test_createContent(File[] source, String name, Id contentId, int[] seqNumbers, String folderName, String className) {

        try {
            FCPUtil.validateParam(source, "source", 1, -1);
            FCPUtil.validateParam(name, "name", 1);
            FCPUtil.validateParam(contentId, "contentId");
            FCPUtil.validateParam(seqNumbers, "seqNumbers", 1, -1);

            // Each source file must pair with one sequence number. Example: 3 files with 2 numbers
            // fails with "3/2".
            if (source.length != seqNumbers.length) {
                String lengths = source.length + "/" + seqNumbers.length;
                throw new EngineRuntimeException(ExceptionCode.E_BAD_PARAMETER, new Object[] {"source/seqNumbers", lengths});
            }
            checkConnected();
            logger.traceDetail(getProviderName() + " creating new document.");

            // The repository item id returned by the adaptor is what ties the new referral blob to
            // the saved document.
            String repoItem = iiceAdaptor._test_saveDocument(source, className, name, folderName);
            IICEReferral referral = new IICEReferral(contentId, repoItem, seqNumbers);

            return referral.getReferralBlob();
        } catch (Exception e) {
            throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_OPERATION_FAILED_WITH_CONTENT, new Object[] {
                getProviderName(), "createMultipart", contentId, FCPUtil.intArrayToString(seqNumbers) });
        }
    }

    @Override
    protected String getProviderName() {
        // Example: "com.fentanix.engine.content.fcprovider.iice.IICEFCP(0)". The suffix is -1 until
        // initialize assigns an id.
        return PROVIDER_NAME + "(" + providerId + ")";
    }

    /**
     * Static and synchronized so concurrent initializations never share an id. Post-increment
     * means the first provider gets 0.
     */
    protected static synchronized int getNextProviderId() {        
        return nextProviderId ++;
    }
    
    @Override
    public String toString() {
        return getProviderName() + " with Adaptor: " + iiceAdaptor;
    }
}
