/*
 * Replicates documents and annotations between object stores and one external IS repository, and
 * reports that repository's classes and properties. initialize only stores settings.
 * checkISVersion later logs on to read the IS version and flags, and those flags gate
 * bidirectional work, annotations and group calls. getInitiateData, getUpdateData and
 * getDereplicateData veto changes or package journal data. pushWork hands that data to a free
 * PushWorker of the object store, while pullWork drives a PullWorker for inbound work. Group and
 * class-mapping changes are two-phase: request methods validate and return a NotificationData that
 * a confirm method later unpacks.
 */
package com.fentanix.engine.replication.provider.is;

import com.fentanix.api.action.ApplySecurityTemplate;
import com.fentanix.api.action.ChangeClass;
import com.fentanix.api.action.ChangeState;
import com.fentanix.api.action.Checkin;
import com.fentanix.api.action.Checkout;
import com.fentanix.api.action.Create;
import com.fentanix.api.action.Delete;
import com.fentanix.api.action.DemoteVersion;
import com.fentanix.api.action.Freeze;
import com.fentanix.api.action.InstallAddOn;
import com.fentanix.api.action.Lock;
import com.fentanix.api.action.MoveContent;
import com.fentanix.api.action.PendingAction;
import com.fentanix.api.action.PromoteVersion;
import com.fentanix.api.action.RaiseEvent;
import com.fentanix.api.action.TakeFederatedOwnership;
import com.fentanix.api.action.Unlock;
import com.fentanix.api.action.Update;
import com.fentanix.api.admin.FixedContentDevice;
import com.fentanix.api.admin.FixedStorageArea;
import com.fentanix.api.admin.IMFixedContentDevice;
import com.fentanix.api.admin.ImageServicesSiteSettings;
import com.fentanix.api.admin.Site;
import com.fentanix.api.admin.SiteSettings;
import com.fentanix.api.admin.StorageArea;
import com.fentanix.api.collection.ExternalIdentityList;
import com.fentanix.api.collection.ReplicationGroupSet;
import com.fentanix.api.collection.ReplicationParticipantList;
import com.fentanix.api.collection.SiteSettingsList;
import com.fentanix.api.constants.Cardinality;
import com.fentanix.api.constants.FilteredPropertyType;
import com.fentanix.api.constants.PropertyState;
import com.fentanix.api.constants.ReplicationDirection;
import com.fentanix.api.constants.TypeID;
import com.fentanix.api.constants.VersionStatus;
import com.fentanix.api.core.Annotation;
import com.fentanix.api.core.Document;
import com.fentanix.api.core.Domain;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.core.Versionable;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.meta.ClassDescription;
import com.fentanix.api.property.FilterElement;
import com.fentanix.api.property.Properties;
import com.fentanix.api.property.Property;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.replication.ExternalIdentity;
import com.fentanix.api.replication.ExternalParticipant;
import com.fentanix.api.replication.ExternalRepository;
import com.fentanix.api.replication.ImageServicesRepository;
import com.fentanix.api.replication.ObjectStoreParticipant;
import com.fentanix.api.replication.ReplicationGroup;
import com.fentanix.api.replication.ReplicationParticipant;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.AnnotationImpl;
import com.fentanix.apiimpl.core.IMFixedContentDeviceImpl;
import com.fentanix.apiimpl.core.IndependentlyPersistableObjectImpl;
import com.fentanix.apiimpl.engine.CreateCheckin;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.apiimpl.transport.ChangeRequest;
import com.fentanix.apiimpl.util.AsyncUpgradeType;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.content.BaseContentArea;
import com.fentanix.engine.content.ContentConfigHelper;
import com.fentanix.engine.content.ContentStorage;
import com.fentanix.engine.content.FixedContentProviderCache;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.context.DomainContext;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.gcd.ServerConfigHelper;
import com.fentanix.engine.is.fntypes.FN_IS_DocIdAndMode;
import com.fentanix.engine.is.fntypes.FN_IS_ErrorTuple;
import com.fentanix.engine.is.fntypes.FN_IS_INX_IndexDesc;
import com.fentanix.engine.is.fntypes.SSI_EM_DocClassGUIDs;
import com.fentanix.engine.is.fntypes.SSI_Exception;
import com.fentanix.engine.is.pd.ImageServicesConfig;
import com.fentanix.engine.is.pd.ImageServicesPCH;
import com.fentanix.engine.is.pd.ImageServicesWorker;
import com.fentanix.engine.is.pd.MappingConfig;
import com.fentanix.engine.is.pd.PullWorker;
import com.fentanix.engine.is.pd.PushWorker;
import com.fentanix.engine.is.ssi.SSI_EM;
import com.fentanix.engine.is.ssi.SSI_PD;
import com.fentanix.engine.is.ssi.SSI_Worker;
import com.fentanix.engine.is.ssi.util.SSI_ConnectionParameters;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.ExternalMappingCache;
import com.fentanix.engine.metadatacache.ExternalPropertyMap;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.queueitem.AsyncUpgrade;
import com.fentanix.engine.replication.provider.ExternalClassInfo;
import com.fentanix.engine.replication.provider.ExternalPropertyInfo;
import com.fentanix.engine.replication.provider.ReplicationGroupContext;
import com.fentanix.engine.replication.provider.ReplicationProvider;
import com.fentanix.engine.replication.provider.ReplicationSerializer;
import com.fentanix.engine.replication.provider.ReplicationUtil;
import com.fentanix.engine.replication.provider.ReplicationWorkItem;
import com.fentanix.engine.replication.provider.RepositoryErrorException;
import com.fentanix.engine.util.J2EEServerUtil;
import com.fentanix.engine.util.Logger;
import com.fentanix.pch.Listener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * This class is the single provider implementation for CE to IMS
 */
public class ImageServicesReplicationProvider implements ReplicationProvider
{
    private static final Logger logger = Logger.getLogger(ImageServicesReplicationProvider.class, SubSystem.CFSDaemon);
    
    // Minimum IS level for bidirectional replication.
    private final static long[] bidiSupportLevel = new long[] {4, 2, 0, 0};

    // Minimum IS level for annotation replication.
    private final static long[] annotSupportLevel = new long[] {4, 0, 50, 0};
    
    // IS 4.1.2
    private final static long[] IS412Level = new long[] {4, 1, 2,  0};
    
    // IS error: the object store is not configured on the IS system.
    public static final long INX_ERR_CE_OS_GUID_NOT_CONFIG = 1510342677;
    
    // IS error: a default inbound mapping is defined.
    public static final long INX_ERR_IN_MAPPED_DEFAULT_DCL = 1510342830;
    
    // IS error: the object store has default inbound class mappings and cannot be removed.
    public static final long INX_ERR_CE_DELETE_DEFAULT_OS = 1510342691;

    /**
     * Class symbolic name checked in getUpdateData. Without BiDi, annotations of this class or a
     * subclass may have their content and permissions changed only when their last modifier is the
     * import service.
     */
    private final static String IS_ANNOTATION = "ISAnnotation";
    
    /**
     * Prefix used to name replica identity in duplicate annotation scenario.
     */
    public final static String DUP_ANNOT_KEY = "dup.";
    
    /**
     * Name of user [CFS-IS Import Service] used to identify last modifier
     * of Annotation which has been imported from IS as inbound replication.
     */
    private final static String CFS_IS_IMPORT_SERVICE = "[CFS-IS Import Service]";

    /**
     * Prefix of the SSI connection name. getConnectParams appends "domain:organization", so IS
     * domain d1 and organization org1 give "DefaultIMS:d1:org1".
     */
    final static private String DEFAULTIMS = "DefaultIMS:";
    
    // Maximum length of the CE host id.
    private final static int INX_MAX_CE_HOST_ID = 80;
    
    /**
     * Extra logon attempts in getISSession. At 0 the loop makes exactly one attempt, and a failure
     * is thrown at once.
     */
    private final static int MAX_OPEN_RETRIES = 0;

    /** 
     * Maximum number of attempts to close the workers.
     */
    private final static int MAX_CLOSE_RETRIES = 10;
    
    /**
     * Platform line separator, used only to break up trace and log messages.
     */
    private static final String NL = System.getProperty("line.separator");

    /**
     * Set at the end of initialize and cleared by close(). checkInitialized reads it, and most
     * entry points call checkInitialized before doing any work.
     */
    private boolean m_initialized = false;
    /**
     * Serialises initialization, the closing of worker lists and the one-time creation of the
     * health listener, so none of these run twice or overlap.
     */
    private Object m_initLock = new Object();
    
    /**
     * Number of PushWorkers built per object store. pushWork scans indexes 0 to m_maxOutbound-1 of
     * that list for a free one.
     */
    private int m_maxOutbound;
    /**
     * Number of PullWorkers built per object store. pullWork checks the caller's workerIndex
     * against this value before using it.
     */
    private int m_maxInbound;
    /**
     * Inbound batch size handed to every PullWorker when it is initialized.
     */
    private int m_batchSizeInbound;

    /**
     * The repository served by this provider. initialize sets it once, after checking its type.
     */
    private ImageServicesRepository m_extRepository;
    /**
     * Fixed content device fetched from the GCD in getConnectParams and passed to every worker.
     */
    private IMFixedContentDevice m_isFcd;
    /**
     * Id of that device. isInPlaceCandidate compares a document's fixed storage area against it,
     * and needJournalForMoveContent uses it to find replicas on this device.
     */
    private Id m_fcdId;
    /**
     * Domain id from the GCD. It is sent to IS with configDocClasses and compared with a class's
     * default domain in fillECI.
     */
    private Id m_domainId;
    /**
     * Domain taken from the call context during initialize. It is later used to refresh the
     * domain's replication groups and to fetch object stores by id.
     */
    private Domain m_domain;
    /**
     * Connection parameters built once in initialize. Every SSI logon in this class and every
     * worker shares them.
     */
    private SSI_ConnectionParameters m_ssiConnectParams;
    
    /**
     * Cached IS configuration: class list, class properties, index descriptors and class GUIDs.
     * Readers bracket their use with beginUse/endUse, and connection failures mark it for refresh.
     */
    private ImageServicesConfig m_isConfig;
    
    // One list of workers per object store, keyed by the object store id string.
    private HashMap<String, List<PullWorker>> m_pullWorkers = new HashMap<String, List<PullWorker>>();
    /**
     * Push worker lists, keyed the same way as m_pullWorkers. The map object is also the lock
     * under which pushWork picks and marks a free worker.
     */
    private HashMap<String, List<PushWorker>> m_pushWorkers = new HashMap<String, List<PushWorker>>();

    /**
     * Name "ImageServicesReplicationProvider[repository display name]", set in the constructor and
     * used in messages and exceptions.
     */
    private String m_name = "";
    /**
     * "domain:organization" of the IS system, set by getConnectParams. Messages and the health
     * listener's application name use it.
     */
    private String m_isSystemName = "";
    
    /**
     * The IS version is not known initially. When the first request comes
     * in, we will go to the IS system and find out its version.
     */
    private boolean m_isVersionKnown = false;

    /**
     * The default value of m_isVersion means the IS version is unknown.
     */
    private long[] m_isVersion = {0, 0, 0, 0};
    
    private String m_isVersionStr = "IS Version Unknown";
    
    /**
     * Indicates whether BiDi is supported. The default value is "false".
     */
    private boolean m_bidiSupported = false;

    /**
     * Indicates whether Annotations are supported. The default value is "false".
     */
    private boolean m_annotSupported = false;

    /**
     * Indicates whether IMS Annotations are to be replicated outbound or not. The default 
     * value is "false". This value is obtained from the IS Server.
     */
    private boolean m_exportAnnot = false;

    /**
     * Indicates annotation security flag. The default value is "false". This
     * value is obtained from the IS Server.
     */
    private boolean m_annotSec = false;
    
    /**
     * Indicates whether the IS system is at least at level 4.1.2.
     */
    private boolean m_minIS412 = false;
    
    /**
     * Lock guarding both the lazy opening of m_SSIWorker and each call made through it.
     */
    private Object m_SSIWorkerLock = new Object();
    /**
     * IS session kept open between delete checks in getUpdateData. It is opened on first use and
     * logged off by close(boolean).
     */
    private SSI_Worker m_SSIWorker = null;
    
    /**
     * Health reporter created with the listener on the first successful version check. It is set
     * healthy after successful push or pull work and unhealthy after connection failures.
     */
    private ImageServicesPCH m_pch = null;
    
    /**
     * Listener created together with m_pch in checkISVersion and shut down by close().
     */
    private Listener m_listener;

    public ImageServicesReplicationProvider(ExternalRepository repo)
    {
        // The repository is only used here for its display name. initialize must still be called
        // before any other method.
        m_name = this.getClass().getSimpleName() + "[" + repo.get_DisplayName() + "]";
    }

    public String getName()
    {
        return m_name;
    }
    
    protected Logger getLogger()
    {
        return logger;
    }
    
    /* (non-Javadoc)
     * @see com.fentanix.engine.replication.provider.ReplicationProvider#initialize(com.fentanix.api.replication.ExternalRepository, int, int, int)
     */
    public void initialize(
        ExternalRepository repo,
        int maxInboundWorkers,
        int maxOutboundWorkers,
        int inboundBatchSize)
    {
        if (logger.isSummaryTraceEnabled())
        {
            logger.traceSummary("Initializing ImageServicesReplicationProvider for " + repo.get_DisplayName() 
                + " " + repo.get_Id() + NL + "with maxInboundWorkers = " + maxInboundWorkers 
                + ", maxOutboundWorkers = " + maxOutboundWorkers + ", inboundBatchSize = " 
                + inboundBatchSize + ".");
        }

        // Code protected by m_initLock so that in the daemon/scheduled task thread when
        // multiple object stores are activated, we will not do the initialization twice.
        synchronized (m_initLock)
        {
            // A second initialize on the same instance is rejected. close() clears the flag, so
            // close followed by initialize is allowed.
            if (m_initialized)
            {
                EngineRuntimeException ex = new EngineRuntimeException(
                    ExceptionCode.IS_REPLICATION_PROVIDER_ALREADY_INITIALIZED, null, 
                    ExceptionContext.IS_REPLICATION_PROVIDER_ALREADY_INITIALIZED, 
                    new Object[] { m_isSystemName });
                logger.error(ex);
                throw ex; 
            }
            
            // Only an ImageServicesRepository can be served. Any other repository type is reported
            // as an invalid fixed content device configuration.
            if ( !(repo instanceof ImageServicesRepository) )
            {
                EngineRuntimeException ex = new EngineRuntimeException(
                    ExceptionCode.CONTENT_FCP_INVALID_CONFIGURATION, null, 
                    ExceptionContext.CONTENT_FCP_INVALID_FCD, 
                    new Object[] { repo.get_DisplayName(), getName()});
                logger.error(ex);
                throw ex;
            }
            m_extRepository = (ImageServicesRepository)repo;

            m_maxOutbound = maxOutboundWorkers;
            m_maxInbound = maxInboundWorkers;
            m_batchSizeInbound = inboundBatchSize;
            
            // m_domainId comes from the GCD and m_domain from the caller's context. Both are kept
            // for the group and mapping calls made later.
            m_domainId = GCDHelper.getDomain().getId();
            m_domain = CallState.getCallContext().getDomain();

            // getConnectParams also sets m_fcdId, m_isFcd and m_isSystemName as side effects, so
            // it must run before anything that reads them. It builds parameters only and does not
            // log on to IS.
            m_ssiConnectParams = getConnectParams(m_extRepository);

            // Workers are created per object store once the IS version is known.
            m_pullWorkers.clear();
            m_pushWorkers.clear();
            
            // The IS configuration is shared by all workers, so it is initialized here.
            m_isConfig = new ImageServicesConfig(m_ssiConnectParams);
            
            // The flag is set last, so an exception in any step above leaves the provider
            // uninitialized and initialize can be called again.
            m_initialized = true;
            return;
        }
        
    }


    /**
     * Initialize pull/push workers for the given object store.
     * @param os
     */
    private void initWorkers(ObjectStore os)
    {
        // Must run first, because the workers are built with m_annotSupported, m_bidiSupported,
        // m_minIS412 and m_exportAnnot, which only a version check fills in.
        checkISVersion();
        // Worker lists are keyed by the object store id string. pushWork, pullWork and
        // closeWorkers build the same key.
        String osIdStr = os.get_Id().toString();
        // Pull workers...
        
        if (!m_pullWorkers.containsKey(osIdStr))
        {
        // Builds m_maxInbound pull workers numbered 0 to m_maxInbound-1. That number is the
        // workerIndex pullWork later receives. With m_maxInbound at 0 an empty list is stored.
        List<PullWorker> pullWorkers = new ArrayList<PullWorker>(m_maxInbound);
        for (int i=0; i < m_maxInbound; i++)
        {
            PullWorker pullWorker = new PullWorker();
            pullWorker.initialize (os, i, m_ssiConnectParams, m_isFcd, 
                m_extRepository, m_isConfig, m_batchSizeInbound, m_annotSupported, 
                m_bidiSupported, m_minIS412);
            pullWorkers.add(pullWorker);
            
        }
        m_pullWorkers.put(osIdStr, pullWorkers);
        }
        
        // Push workers...
        if (!m_pushWorkers.containsKey(osIdStr))
        {
        // Push workers are built the same way, sized by m_maxOutbound. They receive the BiDi and
        // export-annotation flags instead of the batch size, annotation and 4.1.2 flags the pull
        // workers get.
        List<PushWorker> pushWorkers = new ArrayList<PushWorker>(m_maxOutbound);
        for (int i=0; i < m_maxOutbound; i++)
        {
            PushWorker pushWorker = new PushWorker();
            pushWorker.initialize(os, i, m_ssiConnectParams, m_isFcd, 
                m_extRepository, m_isConfig, m_bidiSupported, m_exportAnnot);
            pushWorkers.add(pushWorker);
        }
        m_pushWorkers.put(osIdStr, pushWorkers);
        }
        
    }


    /**
     * Closes the pull and push workers of one object store. Called from confirmLeaveGroup().
     * If all the workers could be closed, they are removed and true is returned. If not, it
     * tries again, at most MAX_CLOSE_RETRIES times, and returns false.
     * @param osIdStr Object store string of the GUID without {}.
     * @param osName The name of the object store
     * @return Indicates whether all workers have been closed.
     */
    private boolean closeWorkers(String osIdStr, String osName)
    {
        if (logger.isSummaryTraceEnabled())
        {
            logger.traceSummary("Closing replication workers for " + m_extRepository.get_DisplayName()
                + " " + m_extRepository.get_Id() + ". IS system: " + m_isSystemName + " and object store: "
                + osName + ".");
        }
        // done means every worker closed in the current pass. It starts false so the loop body
        // runs at least once.
        boolean done = false;
        
        // Synchronize on the initLock so that the worker lists are not closed
        // concurrently from different threads.
        synchronized (m_initLock)
        {
            int retry = 0;
            while (!done && retry < MAX_CLOSE_RETRIES)
            {
                // Reset at the start of each pass. Any worker whose close() returns false clears
                // it, which causes another pass after a one second pause.
                done = true;
                // Close Pull workers...
                synchronized (m_pullWorkers)
                {
                    // An object store with no pull list counts as already closed for the pull
                    // side.
                    if (m_pullWorkers.containsKey(osIdStr))
                    {
                        List<PullWorker> pullWorkers = m_pullWorkers.get(osIdStr);
                        Iterator itPW = pullWorkers.iterator();
                        while (itPW.hasNext())
                        {
                            PullWorker pullWorker = (PullWorker)itPW.next();
                            if (pullWorker == null)
                            {
                                continue;
                            }
                            if ( pullWorker.close() == true )
                            {
                                pullWorker = null;
                            }
                            else
                            {
                                done = false;
                            }
                        }
                        // If the pull worker list has zero length or we were able to
                        // close all the workers, remove the entry.
                        if (done)
                        {
                            // The pull entry is removed only when every pull worker closed in this
                            // pass. Otherwise the whole list is tried again on the next pass.
                            pullWorkers = null;
                            m_pullWorkers.remove(osIdStr);
                        }
                    }
                }


                // Close Push workers...
                synchronized (m_pushWorkers)
                {
                    if (m_pushWorkers.containsKey(osIdStr))
                    {
                        List<PushWorker> pushWorkers = m_pushWorkers.get(osIdStr);
                        Iterator itPW = pushWorkers.iterator();
                        while (itPW.hasNext())
                        {
                            PushWorker pushWorker = (PushWorker)itPW.next();
                            if (pushWorker == null)
                            {
                                continue;
                            }
                            if ( pushWorker.close() == true )
                            {
                                pushWorker = null;
                            }
                            else
                            {
                                done = false;
                            }
                        }
                        // If the push worker list has zero length or all the PushWorkers have been closed,
                        // remove the entry from m_pushWorkers.
                        if (done)
                        {
                            // done already carries the pull result. If any pull worker failed, the
                            // push entry also stays and both lists are retried together.
                            pushWorkers = null;
                            m_pushWorkers.remove(osIdStr);
                        }
                    }
                }

                // A fully successful pass ends the loop at once, without sleeping.
                if (done) break;
                
                // Wait a second before trying again.
                try
                {
                    // The counter rises before each sleep, so at most MAX_CLOSE_RETRIES passes
                    // run, roughly ten seconds in all. An interrupted sleep stops retrying and
                    // returns the current result.
                    retry++;
                    Thread.sleep(1000);
                }
                catch (Exception e)
                {
                    break;
                }
            }
            
            return done;
        }
    }
    
    /* (non-Javadoc)
     * @see com.fentanix.engine.replication.provider.ReplicationProvider#close()
     */
    public void close()
    {
        // Closes every worker and clears both lists. If that throws, the listener is not shut down
        // and the provider stays initialized.
        close(true);
        if (m_listener != null)
        {
            m_listener.shutdown();
        }
        // Cleared last, so initialize may be called again on this instance.
        m_initialized = false;
    }

    /* (non-Javadoc)
     * @see com.fentanix.engine.replication.provider.ReplicationProvider#validateConfiguration(com.fentanix.api.replication.ExternalRepository)
     */
    public void validateConfiguration(ExternalRepository repo)
    {
        // Validation is left to the IS component.
    }

    /* (non-Javadoc)
     * @see com.fentanix.engine.replication.provider.ReplicationProvider#getCapability(int)
     */
    public int getCapability(int capability)
    {
        checkInitialized();
        
        int result = 0;
        // Only capability 2 can report 1, and only when the IS version allows BiDi. Asking for it
        // runs a version check, which may throw a connection error.
        if (capability == 2) // Bidirectional replication
        {
            checkISVersion();
            if (m_bidiSupported == true)
            {
               result = 1; 
            }
        }
        else if (capability == 1 || 
                capability == 3 ||
                capability == 4)
        {
            // Capabilities 1, 3 and 4 are recognised but always report 0. Any other value throws
            // E_NOT_SUPPORTED.
            result = 0;
        }
        else
        {
            throw new EngineRuntimeException(ExceptionCode.E_NOT_SUPPORTED, null,
                ExceptionContext.IS_UNEXPECTED_CAPABILITY, new Object[] { new Integer(capability) });
        }

        if (logger.isDetailTraceEnabled())
        {
            logger.traceDetail("getCapability(): capability="+capability+", result="+result);
        }
        return result;
    }

    /* (non-Javadoc)
     * @see com.fentanix.engine.replication.provider.ReplicationProvider#enumerateClasses(java.lang.String, int)
     */
    public ExternalClassInfo[] enumerateClasses(String continueFrom, int maxItems)
    {
        checkInitialized();
        ExternalClassInfo[] ecis = null;

        boolean unlockISConfig = false;
        try
        {
            // beginUse is paired with endUse in finally. The flag stops endUse from running when
            // beginUse itself threw.
            m_isConfig.beginUse(); unlockISConfig = true;
            
            ArrayList<String> dclList = m_isConfig.getISDocClassList();
            
            // Figure out the range of indexes of the IS classes we should enumerate
            int count = dclList.size();
            // start is the first index returned. For the list [A, B, C, D], continueFrom B gives
            // start 2. An unknown continueFrom gives count+1, which exceeds finish, so null is
            // returned.
            int start = 0;
            if (continueFrom != null)
            {
                start = dclList.indexOf(continueFrom);
                if (start == -1) // If we didn't find continueFrom, continue from the end
                    start = count;
                start++; // Move on to the next item after the item in continueFrom
                
            }
            // finish is exclusive and capped at count. With start 2 and maxItems 5, finish becomes
            // 4, so C and D are returned. continueFrom D gives start 4 and finish 4, which returns
            // an empty array rather than null.
            int finish = start + maxItems;
            if (finish >= count) finish = count;
    
            if (start <= finish)
            {
                ecis = new ExternalClassInfo[finish - start];
            
                int i = 0;
                while (start < finish)
                {
                    // Each entry has family Document and direction BOTH. It also has the class's
                    // default object store when the class's default domain is this domain.
                    ecis[i] = fillECI(dclList.get(start));
                    if (logger.isDetailTraceEnabled())
                    {
                        ExternalClassInfo eci = ecis[i];
                        logger.traceDetail("enumerateClasses: ClassInfo[" + i + "]: " + eci.displayName + 
                            ", obj store ID: " + eci.targetObjectStoreId + ", family: " + eci.classFamily + 
                            ", direction: " + eci.replicableDirection);
                    }
                    start++;
                    i++;
                }
           }
        }
        catch (RepositoryErrorException ex)
        {
            // The repository is suspended: refresh the configuration and version on next use.
            if (ex.getSuspendScope() == 3)
            {
                // For suspend scope 3 the cached configuration and version are discarded, so the
                // next call reloads them, and the health listener, if created, reports failure.
                // getClassInfo, listProperties, pushWork and pullWork repeat this handling.
                m_isConfig.setRefreshNeeded();
                m_isVersionKnown = false;
                if (m_pch != null) m_pch.setHealth(false);
            }
            // A RepositoryErrorException of any scope reaches the caller as IS_CONNECT_ERROR,
            // naming the SSI connection name.
            throw new EngineRuntimeException(ex, ExceptionCode.IS_CONNECT_ERROR, 
                new Object[] { m_ssiConnectParams.isNCHName });
        }
        finally
        {
            if (unlockISConfig) m_isConfig.endUse();
        }
        return ecis;
    }


    /* (non-Javadoc)
     * @see com.fentanix.engine.replication.provider.ReplicationProvider#getClassInfo(java.lang.String)
     */
    public ExternalClassInfo getClassInfo(String classIdentity)
    {
        checkInitialized();
        ExternalClassInfo eci = null;
        
        boolean unlockISConfig = false;
        try
        {
            m_isConfig.beginUse(); unlockISConfig = true;

            // A class name the IS configuration does not know, where the lookup returns -1, gives
            // null rather than an exception.
            if (m_isConfig.isClassNameToId(classIdentity) != -1)
            {
                eci = fillECI(classIdentity);
                if (logger.isDetailTraceEnabled())
                {
                    logger.traceDetail("getClassInfo: ClassInfo:" + eci.displayName + 
                        ", obj store ID: " + eci.targetObjectStoreId + ", family: " + eci.classFamily + 
                        ", direction: " + eci.replicableDirection);
                }
            }
        }
        catch (RepositoryErrorException ex)
        {
            if (ex.getSuspendScope() == 3)
            {
                m_isConfig.setRefreshNeeded();
                m_isVersionKnown = false;
                if (m_pch != null) m_pch.setHealth(false);
            }
            throw new EngineRuntimeException(ex, ExceptionCode.IS_CONNECT_ERROR, 
                new Object[] { m_ssiConnectParams.isNCHName });
        }
        finally
        {
            if (unlockISConfig) m_isConfig.endUse();
        }
        return eci;
    }


    /* (non-Javadoc)
     * @see com.fentanix.engine.replication.provider.ReplicationProvider#listProperties(java.lang.String)
     */
    public ExternalPropertyInfo[] listProperties(String classIdentity)
    {
        checkInitialized();
        ExternalPropertyInfo[] epis = null;
        
        boolean unlockISConfig = false;
        try
        {
            m_isConfig.beginUse(); unlockISConfig = true;

            ArrayList<String> propList = m_isConfig.getISDocClassPropList(classIdentity);

            int count = propList.size();
            
            // An IS class with no properties gives null, not an empty array.
            if (count > 0)
            {
                epis = new ExternalPropertyInfo[count];
            
                for (int i = 0; i < count; i++)
                {
                    // fillEPI marks the ten IS system properties as inbound-only and derives each
                    // data type from the IS index type.
                    epis[i] = fillEPI(propList.get(i));
                    if (logger.isDetailTraceEnabled())
                    {
                        ExternalPropertyInfo epi = epis[i];
                        logger.traceDetail("listProperties: PropertyInfo[" + i + "]: " + epi.displayName + 
                            ", datatype: "+  epi.datatype + ", cardinality: " + epi.cardinality + 
                            ", direction: " + epi.mappableDirection);
                    }
                }
            }
        }
        catch (RepositoryErrorException ex)
        {
            if (ex.getSuspendScope() == 3)
            {
                m_isConfig.setRefreshNeeded();
                m_isVersionKnown = false;
                if (m_pch != null) m_pch.setHealth(false);
            }
            throw new EngineRuntimeException(ex, ExceptionCode.IS_CONNECT_ERROR, 
                new Object[] { m_ssiConnectParams.isNCHName });
        }
        finally
        {
            if (unlockISConfig) m_isConfig.endUse();
        }
        return epis;
    }

    /**
     * Verify that the object store in the group context has not already been
     * configured to join a replication group with the same external IS repository
     * as the one being configured.
     * 
     * @param groupCtx
     *            Replication group context of the object store.
     */
    private void requestJoinGroup(ReplicationGroupContext groupCtx)
    {
        checkInitialized();
        checkISVersion();
        
        // At this point, we have a object store and an external repository. We need
        // to find all the groups containing the external repository and make sure
        // none of those groups also include the object store we're about to join
        // to the group.
        
        // From input groupContext, get ObjectStore and partnerParticipant objects.
        String newReplGroup;
        String osId;
        String erId;
        {
            // Id of the group being joined. A match found in this same group is allowed, so
            // re-validating an existing membership does not fail.
            newReplGroup = groupCtx.getReplicationGroup().get_Id().toString();
            ObjectStoreParticipant osp = groupCtx.getPartnerParticipant();
            ObjectStore os = osp.get_ObjectStore();
            osId = os.get_Id().toString();
            ReplicationParticipant rp = groupCtx.getParticipant();
            // Precondition: the context's participant is an ExternalParticipant and its partner an
            // ObjectStoreParticipant. Both casts are unchecked.
            ExternalParticipant ep = (ExternalParticipant)rp;
            ExternalRepository er = ep.get_ExternalRepository();
            erId = er.get_Id().toString();
            
            if(logger.isDetailTraceEnabled())
            {
                logger.traceDetail("requestJoinGroup: groupContext OS=" + osId + ", repository=" + erId);
            }
        }
        
        // Get all replication groups in the domain.
        PropertyFilter domainPf = new PropertyFilter();
        // The domain is refreshed with its ReplicationGroups, so every group in the domain is
        // examined, not only those already loaded.
        domainPf.addIncludeProperty(1, null, null, "ReplicationGroups", null);
        m_domain.refresh(domainPf);
        ReplicationGroupSet replGroupSet = m_domain.get_ReplicationGroups();

        Iterator rgIterator = replGroupSet.iterator();
        
        while (rgIterator.hasNext())
        {
            ReplicationGroup replGroup = (ReplicationGroup)rgIterator.next();
            
            // Property Filter for Replication group
            PropertyFilter jpf = new PropertyFilter();
            // Each group is refreshed with its participants, their external repositories and
            // scalar and list properties of every type before its participants are read.
            jpf.addIncludeProperty(3, null, Boolean.valueOf(true), "ReplicationParticipants", null);
            jpf.addIncludeProperty(3, null, Boolean.valueOf(true), "ExternalRepository", null);
            jpf.addIncludeType(new FilterElement(new Integer(2), null, null, FilteredPropertyType.SINGLETON_BINARY, null));
            jpf.addIncludeType(new FilterElement(new Integer(2), null, null, FilteredPropertyType.SINGLETON_BOOLEAN, null));
            jpf.addIncludeType(new FilterElement(new Integer(2), null, null, FilteredPropertyType.SINGLETON_DATE, null));
            jpf.addIncludeType(new FilterElement(new Integer(2), null, null, FilteredPropertyType.SINGLETON_DOUBLE, null));
            jpf.addIncludeType(new FilterElement(new Integer(2), null, null, FilteredPropertyType.SINGLETON_GUID, null));
            jpf.addIncludeType(new FilterElement(new Integer(2), null, null, FilteredPropertyType.SINGLETON_LONG, null));
            jpf.addIncludeType(new FilterElement(new Integer(2), null, null, FilteredPropertyType.SINGLETON_STRING, null));
            jpf.addIncludeType(new FilterElement(new Integer(2), null, null, FilteredPropertyType.SINGLETON_OBJECT, null));
            jpf.addIncludeType(new FilterElement(new Integer(2), null, null, FilteredPropertyType.LIST_OF_BINARY, null));
            jpf.addIncludeType(new FilterElement(new Integer(2), null, null, FilteredPropertyType.LIST_OF_BOOLEAN, null));
            jpf.addIncludeType(new FilterElement(new Integer(2), null, null, FilteredPropertyType.LIST_OF_DATE, null));
            jpf.addIncludeType(new FilterElement(new Integer(2), null, null, FilteredPropertyType.LIST_OF_DOUBLE, null));
            jpf.addIncludeType(new FilterElement(new Integer(2), null, null, FilteredPropertyType.LIST_OF_GUID, null));
            jpf.addIncludeType(new FilterElement(new Integer(2), null, null, FilteredPropertyType.LIST_OF_LONG, null));
            jpf.addIncludeType(new FilterElement(new Integer(2), null, null, FilteredPropertyType.LIST_OF_STRING, null));
            jpf.addIncludeType(new FilterElement(new Integer(2), null, null, FilteredPropertyType.LIST_OF_OBJECT, null));

            replGroup.refresh(jpf);
            String replGroupId = replGroup.get_Id().toString();
            
            if(logger.isDetailTraceEnabled())
            {
                logger.traceDetail("RequestJoinGroup: iterating replGroup=" + replGroupId + " " + 
                    replGroup.get_DisplayName());
            }
            
            // Iterate the participants info of a replication group.
            ReplicationParticipantList rpl = replGroup.get_ReplicationParticipants();
            int numPart = rpl.size();

            // The two flags accumulate over the participants of one group and start false for each
            // group. The join fails with IS_RG_ALREADY_EXIST, naming that group, when one group
            // already pairs this object store with this repository under a different group id.
            boolean osMatched = false;
            boolean erMatched = false;
            for (int pIndex = 0; pIndex < numPart; pIndex++)
            {
                ReplicationParticipant part = (ReplicationParticipant)rpl.get(pIndex);
                if (part instanceof ObjectStoreParticipant)
                {
                    ObjectStoreParticipant osPart = (ObjectStoreParticipant)part;
                    String osPartId = osPart.get_ObjectStore().get_Id().toString();
                    
                    if(logger.isDetailTraceEnabled())
                    {
                        logger.traceDetail("RequestJoinGroup: OS participant=" + osPartId + " "
                            + osPart.get_ObjectStore().get_DisplayName());
                    }
                    
                    // Object store and repository ids are compared ignoring case. The group ids
                    // below are compared with exact case.
                    if (osId.compareToIgnoreCase(osPartId) == 0)
                    {
                        osMatched = true;
                    }
                }
                else if (part instanceof ExternalParticipant)
                {
                    ExternalParticipant extPart = (ExternalParticipant)part;
                    ExternalRepository repo = extPart.get_ExternalRepository();
                    String repoPartId = repo.get_Id().toString();

                    if(logger.isDetailTraceEnabled())
                    {
                        logger.traceDetail("RequestJoinGroup: External Repository=" + repoPartId + " " + repo.get_DisplayName());
                    }
                    
                    if (erId.compareToIgnoreCase(repoPartId) == 0)
                    {
                        erMatched = true;
                    }
                }
                
                // This test runs after each participant, so the throw happens as soon as the
                // second of the two matches is seen.
                if ((osMatched == true) && (erMatched == true) && (newReplGroup.compareTo(replGroupId) != 0))
                {
                    throw new EngineRuntimeException(
                    		ExceptionCode.IS_RG_ALREADY_EXIST,
                            new Object[] { replGroupId, replGroup.get_DisplayName(), osId, erId });
                }
            }
        }
        return;
    }
    
    private void confirmJoinGroup(String rgName, int osReplMode, String osIdStr, String osName)
    {
        checkInitialized();
        checkISVersion();
        
        // Without BiDi a join is confirmed without contacting IS and without error.
        if (!m_bidiSupported)
        {
            return;
        }

        try
        {
            // Action 2 is "Confirm Join" in ACTION_NAME.
            groupOperation(rgName, osIdStr, 2);
        }
        catch (EngineRuntimeException ex)
        {
            // Only failures caused by an SSI_Exception are examined further. Others, such as a
            // logon error wrapped by getISSession, reach the caller unchanged.
            Throwable cause = ex.getCause();
            if (!(cause instanceof SSI_Exception))
                throw ex;
            
            SSI_Exception ssiEx = (SSI_Exception)cause;
            // An unavailable IS system becomes a RepositoryErrorException with suspend scope 3 and
            // IS_CONNECT_ERROR.
            if (ssiEx.isImsUnavailable())
                throw new RepositoryErrorException(3,
                    ssiEx, ExceptionCode.IS_CONNECT_ERROR, 
                    new Object[] { m_ssiConnectParams.isNCHName });
            

            // Special case: if the object store is not configured on the IS system yet,
            // configure it and try again.
            long errNum = 0;
            // A missing error tuple leaves errNum at 0. That never matches
            // INX_ERR_CE_OS_GUID_NOT_CONFIG, so the original exception is rethrown.
            FN_IS_ErrorTuple err = ssiEx.getErrorTuple();
            if (err != null)
                errNum = err.getErrNum();
            if (errNum != INX_ERR_CE_OS_GUID_NOT_CONFIG)
                throw ex;
            
            SSI_EM ssi_em = null;
            try
            {
                // A separate SSI_EM session, logged on with the stored parameters, sends the
                // object store to IS. finally always logs it off.
                ssi_em = new SSI_EM();

                ssi_em.logon(
                        m_ssiConnectParams.isNCHName, 
                        m_ssiConnectParams.userName, 
                        m_ssiConnectParams.password, 
                        m_ssiConnectParams.tempFileDir, 
                        m_ssiConnectParams.javaVirtualMachine, 
                        m_ssiConnectParams.fixedContentDeviceId
                        );
                
                // No document class list is passed.
                String[] docClassNames = null;
                // Sends the domain name and id and the object store name and id with a null class
                // list. A failure here becomes IS_REPL_GROUP_FUNCTION_ERROR labelled "Confirm
                // Join", and the retry below is skipped.
                ssi_em.configDocClasses(
                        GCDHelper.getDomainName(), 
                        m_domainId.toString(),
                        osName, 
                        osIdStr, 
                        docClassNames
                        );
            }
            catch (SSI_Exception ssiEx2)
            {
                FN_IS_ErrorTuple err2 = ssiEx2.getErrorTuple();
                String errStr2 = (err2 != null) ? err2.getString() : "<ErrorCodeNotAvailable>";
                
                if(logger.isDetailTraceEnabled())
                {
                	logger.traceDetail("ImageServicesReplicationProvider: confirmJoinGroup error " 
                        + errStr2 + " logging on or creating row in " + " ce_id_map.");
                }

                EngineRuntimeException ex2 = new EngineRuntimeException(ssiEx2, ExceptionCode.IS_REPL_GROUP_FUNCTION_ERROR, 
                    new Object[] { errStr2, ACTION_NAME[2], rgName, m_isSystemName });
                throw ex2;
            }
            finally
            {
                if (ssi_em != null)
                {
                    try
                    {
                        // A logoff failure is only traced, so it cannot replace the outcome of the
                        // configuration call.
                        ssi_em.logoff();
                    }
                    catch (SSI_Exception logoffEx)
                    {
                        if ( logger.isDetailTraceEnabled() )
                        {
                            FN_IS_ErrorTuple logoffErr = logoffEx.getErrorTuple();
                            logger.traceDetail("ImageServicesReplicationProvider: confirmJoinGroup error " 
                                    + logoffErr.getString() + " logging off SSI_EM." );                            
                        }
                    }
                }
            }

            // Re-run the original ConfirmJoinGroup logic to see if it is OK now.
            groupOperation(rgName, osIdStr, 2);
        }
    }

    private void requestUpdateGroup(ReplicationGroupContext groupCtx, boolean partDirty)
    {
        checkInitialized();
        checkISVersion();

        // Applies only when the external participant is dirty. Changing its ExternalRepository,
        // PartnerObjectStore or ReplicationMode is refused with E_NOT_SUPPORTED, while other
        // participant changes pass.
        if (partDirty)
        {
            Properties props = groupCtx.getParticipant().getProperties();
            Property extRepo  = props.get("ExternalRepository");
            Property partnerOS = props.get("PartnerObjectStore");
            Property replMode = props.get("ReplicationMode");
            
            if (extRepo.isDirty() || partnerOS.isDirty() || replMode.isDirty())
            {
                EngineRuntimeException ex = new EngineRuntimeException(ExceptionCode.E_NOT_SUPPORTED, null, 
                    ExceptionContext.IS_CANNOT_MODIFY_EXT_PART, 
                    new Object[] { groupCtx.getReplicationGroup().get_DisplayName() });
                throw ex;
            }
        }
    }


    private void confirmUpdateGroup(String rgName, int osReplMode, String osIdStr, String osName, boolean partDirty)
    {
        // Nothing is sent to IS, but initialization and the IS version are still checked, so this
        // can fail with a connection error.
        checkInitialized();
        checkISVersion();

        // Update group function in confirm phase for IS provider is a do-nothing.
    }


    private void requestLeaveGroup(ReplicationGroupContext groupCtx, boolean deleteGroup)
    {
        checkInitialized();
        checkISVersion();
        
        // Without BiDi the leave is allowed without contacting IS.
        if (!m_bidiSupported)
        {
            return;
        }

        String rgName = "";
        String osName = "";
        try
        {
            // Names are kept for error messages from groupOperation().
            ReplicationGroup rg = groupCtx.getReplicationGroup();
            // Id string and display name are joined without a separator, so group id abc and name
            // Sales give "abcSales". The object store name below is built the same way, for
            // messages only.
            rgName = rg.get_Id().toString() + rg.get_DisplayName();
            
            ObjectStoreParticipant osPart = groupCtx.getPartnerParticipant();
            ObjectStore os = osPart.get_ObjectStore();
            String osIdStr = os.get_Id().toString();
            osName = osIdStr + os.get_DisplayName();

            // Action 3 is "Request Leave". IS may refuse it, and the refusal reaches the caller as
            // an exception.
            groupOperation(rgName, osIdStr, 3);
        }
        catch (EngineRuntimeException e)
        {
            EngineRuntimeException ex = e;
            Throwable cause = ex.getCause();
            if (!(cause instanceof SSI_Exception))
            {
                throw ex;
            }
            
            SSI_Exception ssiEx = (SSI_Exception)cause;
            // Unlike the confirm phase, an unavailable IS here becomes a plain
            // EngineRuntimeException with IS_CONNECT_ERROR, not a RepositoryErrorException.
            if (ssiEx.isImsUnavailable())
                throw new EngineRuntimeException(ex, ExceptionCode.IS_CONNECT_ERROR,
                    new Object[] { m_ssiConnectParams.isNCHName });

            // If the object store is not configured on the IS system, allow the leave group.
            long errNum = 0;
            FN_IS_ErrorTuple err = ssiEx.getErrorTuple();
            if (err != null)
                errNum = err.getErrNum();
            // An object store that IS never had configured has nothing to leave, so the request
            // succeeds.
            if (errNum == INX_ERR_CE_OS_GUID_NOT_CONFIG)
                return;
           
            // Replace the error message in this case.
            if (errNum == INX_ERR_IN_MAPPED_DEFAULT_DCL)
            {
                // The IS refusal caused by a default inbound mapping is replaced by
                // IS_REPL_LEAVE_GROUP_ERROR, naming the group, object store and IS system.
                ex = new EngineRuntimeException(ExceptionCode.IS_REPL_LEAVE_GROUP_ERROR, 
                    new Object[] { rgName, osName, m_isSystemName });
            }
            throw ex;
        }
    }

    /**
     * Confirms the removal of the object store from a group: closes the workers of the
     * object store and, if BiDi is supported, confirms the leave with the IS system.
     * 
     * @param rgName        Name string of the replication group.
     * @param osReplMode    Object store replication mode.
     * @param osIdStr       Object store string of the GUID without {}.
     * @param osName        Name of the object store.
     * @param deleteGroup   Delete group flag.
     */
    private void confirmLeaveGroup(String rgName, int osReplMode, String osIdStr, String osName, boolean deleteGroup)
    {
        checkInitialized();
        checkISVersion();
        
        // The object store's workers are closed before IS is told, whether or not BiDi is
        // supported. A failure to close them is logged at info level and does not stop the leave.
        if (!closeWorkers(osIdStr,osName))
        {
            // Failing to close the workers is only logged.
            EngineRuntimeException closeEx = new EngineRuntimeException(ExceptionCode.IS_CLOSE_NOT_ALLOWED, null, 
                ExceptionContext.IS_CLOSE_WORKERS_FAILED, new Object[] { rgName });
            logger.info(closeEx);
        }

        if (!m_bidiSupported)
        {
            return;
        }

        try
        {
            // Action 4 is "Confirm Leave".
            groupOperation(rgName, osIdStr, 4);
        }
        catch (EngineRuntimeException ex) 
        {   
            Throwable cause = ex.getCause();
            if (!(cause instanceof SSI_Exception))
            {
                throw ex;
            }
            
            SSI_Exception ssiEx = (SSI_Exception)cause;
            if (ssiEx.isImsUnavailable())
                throw new RepositoryErrorException(3,
                    ssiEx, ExceptionCode.IS_CONNECT_ERROR,
                    new Object[] { m_ssiConnectParams.isNCHName });

            // If the object store is not configured on the IS system, there is nothing to remove.
            long errNum = 0;
            FN_IS_ErrorTuple err = ssiEx.getErrorTuple();
            if (err != null)
                errNum = err.getErrNum();
            // As in the request phase, an object store unknown to IS counts as already removed.
            if (errNum == INX_ERR_CE_OS_GUID_NOT_CONFIG)
                return;

            // Otherwise, rethrow the exception we received from SSI code.
            throw ex;
        }
    }

                     
    /** Action names used in <code>groupOperation</code> for messages, indexed by action number.
    */
    private final static String[] ACTION_NAME = {
        "Unknown",                        // 0
        "Request Join",                   // 1
        "Confirm Join",                   // 2
        "Request Leave",                  // 3
        "Confirm Leave",                  // 4
        "Request Update",                 // 5
        "Confirm Update",                 // 6
    };
    
    // Group operations stored in the group confirmation object.
    private final static int GROUP_JOIN = 0;
    /**
     * GROUP_JOIN, GROUP_UPDATE and GROUP_LEAVE are stored under GROUP_OP and dispatched in
     * confirmGroupChange. They are separate from the action numbers sent to IS in groupOperation.
     */
    private final static int GROUP_UPDATE = 1;
    private final static int GROUP_LEAVE = 2;
    
    /* (non-Javadoc)
     * @see com.fentanix.engine.replication.provider.ReplicationProvider#joinGroup(com.fentanix.engine.replication.provider.ReplicationGroupContext)
     */
    public Serializable joinGroup(ReplicationGroupContext groupCtx)
    {
        // The request phase runs first and vetoes by throwing. Only after it succeeds is the
        // confirmation object built for the later confirmGroupChange call.
        requestJoinGroup(groupCtx);
        return getGroupConfirmationObj(GROUP_JOIN, false, groupCtx);
    }

    /* (non-Javadoc)
     * @see com.fentanix.engine.replication.provider.ReplicationProvider#updateGroup(com.fentanix.engine.replication.provider.ReplicationGroupContext, boolean)
     */
    public Serializable updateGroup(ReplicationGroupContext groupCtx, boolean partDirty)
    {
        // partDirty is stored as BOOL_PARAM for the confirm phase, although confirmUpdateGroup
        // sends nothing to IS.
        requestUpdateGroup(groupCtx, partDirty);
        return getGroupConfirmationObj(GROUP_UPDATE, partDirty, groupCtx);
    }

    /* (non-Javadoc)
     * @see com.fentanix.engine.replication.provider.ReplicationProvider#leaveGroup(com.fentanix.engine.replication.provider.ReplicationGroupContext, boolean)
     */
    public Serializable leaveGroup(ReplicationGroupContext groupCtx, boolean deleteGroup)
    {
        // deleteGroup travels to the confirm phase as BOOL_PARAM.
        requestLeaveGroup(groupCtx, deleteGroup);
        return getGroupConfirmationObj(GROUP_LEAVE, deleteGroup, groupCtx);
    }

    // These keys are used by getGroupConfirmationObj so we know what to pull out in confirmGroupChange.
    private static final Short GROUP_OP = new Short((short)101);
    /**
     * Keys of the group confirmation object. The mapping confirmation keys reuse the numbers 101
     * to 105 in a separate object.
     */
    private static final Short BOOL_PARAM = new Short((short)102);
    private static final Short RG_NAME_PARAM = new Short((short)103);
    private static final Short OS_REPL_MODE_PARAM = new Short((short)104);
    private static final Short OS_ID_PARAM = new Short((short)105);
    private static final Short OS_NAME_PARAM = new Short((short)106);

    /**
     * Builds the serialized object that is later passed to confirmGroupChange.
     * It holds the group operation, the replication group name and the object
     * store data.
     * @param op GROUP_JOIN, GROUP_LEAVE or GROUP_UPDATE
     * @param param Boolean parameter for GROUP_UPDATE or GROUP_LEAVE
     * @param groupCtx Input parameter from joinGroup, leaveGroup or
     *            updateGroup
     * @return Serialized confirmation object
     */
    private Serializable getGroupConfirmationObj(int op, boolean param, ReplicationGroupContext groupCtx)
    {
        // From input groupContext, get ReplicationGroup and partnerParticipant objects.
        ReplicationGroup rg = groupCtx.getReplicationGroup();
        // Same id-plus-name joining as requestLeaveGroup. The object store name stored below,
        // however, is the display name alone, because confirmJoinGroup sends it to IS.
        String rgName = rg.get_Id().toString() + rg.get_DisplayName();
        
        ObjectStoreParticipant osPart = groupCtx.getPartnerParticipant();
        int osReplMode = osPart.get_ReplicationMode().getValue();
        ObjectStore os = osPart.get_ObjectStore();
        String osIdStr = os.get_Id().toString();
        String osName = os.get_DisplayName();
        
        ReplicationSerializer.NotificationData confirmObj = new ReplicationSerializer.NotificationData();
        // op and osReplMode are boxed to Integer and param to Boolean. confirmGroupChange casts
        // them back to exactly those types.
        confirmObj.putValue(GROUP_OP, op);
        confirmObj.putValue(BOOL_PARAM, param);
        confirmObj.putValue(RG_NAME_PARAM, rgName);
        confirmObj.putValue(OS_REPL_MODE_PARAM, osReplMode);
        confirmObj.putValue(OS_ID_PARAM, osIdStr);
        confirmObj.putValue(OS_NAME_PARAM, osName);

        if(logger.isDetailTraceEnabled())
        {
        	logger.traceDetail("ISReplicationProvider: getGroupConfirmationObj() " + confirmObj);
        }
        
        return confirmObj;        
    }

    
    /* (non-Javadoc)
     * @see com.fentanix.engine.replication.provider.ReplicationProvider#confirmGroupChange(java.io.Serializable)
     */
    public void confirmGroupChange(Serializable confirmationObject)
    {
        if(logger.isDetailTraceEnabled())
        {
            logger.traceDetail("ISReplicationProvider: confirmGroupChange(): confirmationObj = " + confirmationObject);
        }
        // The argument must be a NotificationData made by getGroupConfirmationObj. Any other type
        // fails this cast.
        ReplicationSerializer.NotificationData confirm = (ReplicationSerializer.NotificationData)confirmationObject;
        
        Boolean param = (Boolean)confirm.getValue(BOOL_PARAM);
        String rgName = (String)confirm.getValue(RG_NAME_PARAM);
        Integer osReplMode = (Integer)confirm.getValue(OS_REPL_MODE_PARAM);
        String osIdStr = (String)confirm.getValue(OS_ID_PARAM);
        String osName = (String)confirm.getValue(OS_NAME_PARAM);

        // The unboxed operation selects the confirm phase. A value other than the three group
        // operations does nothing.
        switch((Integer)confirm.getValue(GROUP_OP))
        {
        case GROUP_JOIN:
            confirmJoinGroup(rgName, osReplMode, osIdStr, osName);
            break;
        case GROUP_UPDATE:
            confirmUpdateGroup(rgName, osReplMode, osIdStr, osName, param);
            break;
        case GROUP_LEAVE:
            confirmLeaveGroup(rgName, osReplMode, osIdStr, osName, param);
            break;
        }
    }

    /**
     * Runs a replication group action (see ACTION_NAME) on the IS system for
     * the given object store.
     */
    private void groupOperation(String rgName, String osIdStr, int action)
    {
        // Every group action needs BiDi. Each caller returns early when BiDi is absent, so this
        // throw only guards against a call without that check.
        if (!m_bidiSupported)
        {
            throw new EngineRuntimeException(ExceptionCode.E_NOT_SUPPORTED, null, 
                ExceptionContext.IS_OUTBOUND_REPLICATION_NOT_SUPPORTED, 
                new Object[] { m_isSystemName, m_isVersionStr });
        }
        
        SSI_Worker isServer = null;
        try
        {
            // Each group action opens a new SSI session, which finally logs off.
            isServer = getISSession();
            if (logger.isDetailTraceEnabled())
            {
                logger.traceDetail("ImageServicesReplicationProvider: Calling replication group operation: " +
                    ACTION_NAME[action] + ", replication group: " + rgName + ", object store: " + osIdStr + 
                    ", and IS Server: " + m_isSystemName);
            }

            // A non-success error tuple is turned into an SSI_Exception, so it takes the same path
            // as one thrown by SSI.
            FN_IS_ErrorTuple err = isServer.replicationGroupAction(osIdStr, action);
            if (!err.isSuccess())
                throw new SSI_Exception(err);
        }
        catch (EngineRuntimeException ex) // Just rethrow.
        {
            // An EngineRuntimeException, such as the logon error from getISSession, is passed on
            // unchanged after tracing.
            if (logger.isDetailTraceEnabled())
            {
                logger.traceDetail("ImageServicesReplicationProvider: Operation failed for replication group operation: " +
                    ACTION_NAME[action] + ", replication group: " + rgName + ", object store: " + osIdStr + 
                    ", and IS Server: " + m_isSystemName);
            }
            throw ex;
        }
        catch (SSI_Exception se)
        {
            FN_IS_ErrorTuple err = se.getErrorTuple();
            if (logger.isDetailTraceEnabled())
            {
                logger.traceDetail("ImageServicesReplicationProvider: Group operation failed " +
                    ((err != null) ? "with error code: " + err.getString() : "") +
                    " for replication group operation: " + ACTION_NAME[action] + ", replication group: " + rgName 
                    + ", object store: " + osIdStr + ", and IS Server: " + m_isSystemName);
            }
            // The SSI_Exception stays the cause. confirmJoinGroup, requestLeaveGroup and
            // confirmLeaveGroup read it through getCause to get the IS error number.
            EngineRuntimeException ex = new EngineRuntimeException(se, 
                ExceptionCode.IS_REPL_GROUP_FUNCTION_ERROR, 
                new Object[] { err.getString(), ACTION_NAME[action], rgName, m_isSystemName });
            throw ex;
        }
        catch (Throwable t)
        {
            if (logger.isDetailTraceEnabled())
            {
                logger.traceDetail("ImageServicesReplicationProvider: Operation failed for replication group operation: " +
                    ACTION_NAME[action] + ", replication group: " + rgName + ", object store: " + osIdStr + 
                    ", and IS Server: " + m_isSystemName);
            }
            // Any other throwable is wrapped as IS_REPL_GROUP_UNEXPECTED_EXCEPTION. Its cause is
            // then not an SSI_Exception, so the callers rethrow it unchanged.
            EngineRuntimeException ex = new EngineRuntimeException(t, 
                ExceptionCode.IS_REPL_GROUP_UNEXPECTED_EXCEPTION, 
                new Object[] { ACTION_NAME[action], rgName, m_isSystemName });
            throw ex;
        }
        finally
        {
            if (isServer != null)
                isServer.logoff();
        }
    }
    
    /**
     * @return SSI_Worker instance logged on to the IS system.
     */
    private SSI_Worker getISSession()
    {
        // Connection parameters exist only after initialize, so a call before it is reported as
        // not initialized.
        if (m_ssiConnectParams == null)
        {
            EngineRuntimeException er = new EngineRuntimeException(ExceptionCode.IS_REPLICATION_PROVIDER_NOT_INITIALIZED,
                null, ExceptionContext.IS_REPLICATION_PROVIDER_NOT_INITIALIZED, new Object[] { m_name });
            logger.error("Throwing exception " + ExceptionCode.IS_REPLICATION_PROVIDER_NOT_INITIALIZED.toString(null), er);
            throw er;
        }
        
        // A new SSI_PD session is created on each call. The caller owns it and must log it off.
        SSI_Worker isServer = new SSI_PD();
        // With MAX_OPEN_RETRIES at 0 the loop makes one logon attempt: success breaks out, and
        // failure builds and throws an exception.
        int retry = MAX_OPEN_RETRIES;
        while (retry >= 0)
        {
            try
            {
                isServer.logon(m_ssiConnectParams);
            }
            catch (SSI_Exception se)
            {
                // Limited retries on IS connection initialization.
                if (retry > 0)
                {
                    try
                    {
                        wait(1000);
                        retry--;
                        continue;
                    }
                    catch (Exception ex)
                    {
                        throw new EngineRuntimeException(se, ExceptionCode.IS_SSI_LOGON_ERROR, new Object[] {getName()});
                    }
                }

                EngineRuntimeException ex = null;
                // An unavailable IS also discards the cached configuration and version and marks
                // the listener unhealthy. Other logon failures become IS_SSI_LOGON_ERROR without
                // changing that state.
                if (se.isImsUnavailable())
                {
                    ex = new EngineRuntimeException(se, ExceptionCode.IS_CONNECT_ERROR,
                        new Object[] { m_ssiConnectParams.isNCHName });
                    m_isConfig.setRefreshNeeded();
                    m_isVersionKnown = false;
                    if (m_pch != null) m_pch.setHealth(false);
                }
                else
                {
                    ex = new EngineRuntimeException(se, ExceptionCode.IS_SSI_LOGON_ERROR, new Object[] {getName()});
                }
                
                if (logger.isDetailTraceEnabled())
                {
                    FN_IS_ErrorTuple err = se.getErrorTuple();
                    logger.traceDetail("ImageServicesReplicationProvider.getISSession failed " +
                        ((err != null) ? "with error code: " + err.getString() : "") +
                        ". Exception:" + ex);
                }
                throw ex;
            }
            break;
        }
        return isServer;
    }
    
    /* (non-Javadoc)
     * @see com.fentanix.engine.replication.provider.ReplicationProvider#addClassMapping(com.fentanix.api.util.Id, java.lang.String, java.lang.String, com.fentanix.api.constants.ReplicationDirection)
     */
    public Serializable addClassMapping(Id objStoreId, String classSymbolicName, String externalClassIdentity,
            ReplicationDirection direction)
    {
        // An added mapping is confirmed later, when the caller passes the returned object to
        // confirmClassMappingChange.
        return getMappingConfirmationObj(0, objStoreId, classSymbolicName, externalClassIdentity, direction);
    }

    /* (non-Javadoc)
     * @see com.fentanix.engine.replication.provider.ReplicationProvider#updateClassMapping(com.fentanix.api.util.Id, java.lang.String, java.lang.String, com.fentanix.api.constants.ReplicationDirection)
     */
    public Serializable updateClassMapping(Id objStoreId, String classSymbolicName, String externalClassIdentity,
            ReplicationDirection direction)
    {
        // An update to OUTBOUND is confirmed at once and null is returned. Updates to other
        // directions return the object for later confirmation.
        if (direction == ReplicationDirection.OUTBOUND)
        {
            confirmClassMappingChange(objStoreId, getMappingConfirmationObj(1, objStoreId, classSymbolicName, externalClassIdentity, direction));
            return null;
        }
        return getMappingConfirmationObj(1, objStoreId, classSymbolicName, externalClassIdentity, direction);
    }

    /* (non-Javadoc)
     * @see com.fentanix.engine.replication.provider.ReplicationProvider#removeClassMapping(com.fentanix.api.util.Id, java.lang.String, java.lang.String, com.fentanix.api.constants.ReplicationDirection)
     */
    public Serializable removeClassMapping(Id objStoreId, String classSymbolicName, String externalClassIdentity,
            ReplicationDirection direction)
    {
        // Removal is always sent to IS immediately, and null is returned.
        confirmClassMappingChange(objStoreId, getMappingConfirmationObj(2, objStoreId, classSymbolicName, externalClassIdentity, direction));
        return null;
    }

    // These keys are used by getMappingConfirmationObj so we know what to pull out in confirmClassMappingChange.
    private static final Short MAPPING_OP = new Short((short)101);
    private static final Short MAPPING_OS = new Short((short)102);
    private static final Short MAPPING_EXT_CLASS = new Short((short)103);
    private static final Short MAPPING_CE_CLASS = new Short((short)104); 
    private static final Short MAPPING_DIRECTION = new Short((short)105);

    // Mapping operations stored in the mapping confirmation object.
    private static final int ADD_MAPPING = 0;
    /**
     * Values stored under MAPPING_OP. confirmClassMappingChange only treats REMOVE_MAPPING and
     * UPDATE_MAPPING specially.
     */
    private static final int UPDATE_MAPPING = 1;
    private static final int REMOVE_MAPPING = 2;

    /**
     * Builds the serialized object that is later passed to confirmClassMappingChange.
     * It holds the mapping operation, the object store, the class names and the
     * direction.
     * @param op ADD_MAPPING, UPDATE_MAPPING or REMOVE_MAPPING
     * @param objStoreId Object store id
     * @param classSymbolicName CE class symbolic name
     * @param externalClassIdentity External (IS) class identity
     * @param direction Replication direction
     * @return Serialized confirmation object
     */
    private Serializable getMappingConfirmationObj(int op, Id objStoreId, String classSymbolicName, 
                String externalClassIdentity, ReplicationDirection direction)
    {
        ReplicationSerializer.NotificationData confirmObj = new ReplicationSerializer.NotificationData();
        confirmObj.putValue(MAPPING_OP, op);
        // The object store id is stored as a string and the direction as its int value.
        // confirmClassMappingChange reads the direction back as an Integer.
        confirmObj.putValue(MAPPING_OS, new String(objStoreId.toString()));
        confirmObj.putValue(MAPPING_EXT_CLASS, new String(externalClassIdentity));
        confirmObj.putValue(MAPPING_CE_CLASS, new String(classSymbolicName));
        confirmObj.putValue(MAPPING_DIRECTION, direction.getValue());
        
        if(logger.isDetailTraceEnabled())
        {
            logger.traceDetail("ISReplicationProvider: getMappingConfirmationObj() " + confirmObj);
        }
        return confirmObj;
    }


    /**
     * Sends the list of inbound mapped IS document classes of the object store
     * to the IS system, leaving out a class whose mapping is being removed or
     * changed.
     */
    public void confirmClassMappingChange(Id objStoreId, Serializable confirmationObject)
    {
        checkInitialized();
        if(logger.isDetailTraceEnabled())
        {
            ReplicationSerializer.NotificationData confirmObj = (ReplicationSerializer.NotificationData)confirmationObject;
            logger.traceDetail("ISReplicationProvider: confirmClassMappingChange() " + confirmObj + "objStoreId=" + objStoreId);
        }
        
        // The object store's mapping cache is checked first. The inbound mapped IS classes for
        // this repository are then read from it.
        ExternalMappingCache.checkCache(objStoreId);
        ExternalMappingCache extMapCache = ExternalMappingCache.getExternalMappingCache(objStoreId, m_extRepository.get_Id());
        Set<String> extClasses = extMapCache.getInboundMappedExternalClasses();
        String[] docClassNames = null;
        // When the cache returns no inbound set, docClassNames stays null and IS receives a null
        // list.
        if (extClasses != null)
        {
            ReplicationSerializer.NotificationData confirm = (ReplicationSerializer.NotificationData)confirmationObject;
            Integer op = (Integer)confirm.getValue(MAPPING_OP);
            Integer direction = (Integer)confirm.getValue(MAPPING_DIRECTION);
            String extMappedClass = (String)confirm.getValue(MAPPING_EXT_CLASS);

            ArrayList<String> classList = new ArrayList<String>();
            Iterator<String> iter = extClasses.iterator();

            while (iter.hasNext()) {
                String extClass = iter.next();
                
                // Leave out the mapped class when it is removed, or updated to direction value 2.
                if (((op.intValue() != REMOVE_MAPPING) && ((op.intValue() != UPDATE_MAPPING) || (direction.intValue() != 2)))
                    || (!extClass.equals(extMappedClass)))
                {
                    // A class is dropped only when it equals the mapping's IS class and the
                    // operation is a removal, or an update to direction value 2. For example, with
                    // inbound classes {X, Y}, removing X sends [Y] and adding X sends [X, Y].
                    classList.add(extClass);
                }
            }
            
            int numDocClasses = classList.size();
            // Every call sends the whole remaining inbound list for the object store, not only the
            // changed class.
            docClassNames = new String[numDocClasses];
            for (int i = 0; i < numDocClasses; i++) {
                docClassNames[i] = classList.get(i);
            }
        }
        
        // The object store is fetched only for its display name, which IS receives alongside the
        // id.
        ObjectStore os = Factory.ObjectStore.fetchInstance(m_domain, objStoreId, null);
        String osName = os.get_DisplayName();

        SSI_EM ssiEM = null;
        try
        {
            ssiEM = new SSI_EM();
            // Each confirmation opens its own SSI_EM session, which finally logs off.
            ssiEM.logon(
                    m_ssiConnectParams.isNCHName,
                    m_ssiConnectParams.userName,
                    m_ssiConnectParams.password,
                    m_ssiConnectParams.tempFileDir,
                    m_ssiConnectParams.javaVirtualMachine,
                    m_ssiConnectParams.fixedContentDeviceId
                    );
            
            if (logger.isDetailTraceEnabled())
            {
                String names = "[";
                int count = (docClassNames != null) ? docClassNames.length : 0;
                for (int i = 0; i < count; i++)
                {
                    names = names.concat(docClassNames[i]);
                    if (i != count-1) names = names.concat(", "); 
                }
                names = names.concat("]");
                logger.traceDetail("ISReplicationProvider.confirmClassMappingChange() for "
                    + m_isSystemName 
                    + ": domain Name=" + GCDHelper.getDomainName() 
                    + ", domain Id=" + m_domainId.toString()
                    + ", OS name=" + osName
                    + ", OS Id=" + objStoreId.toString()
                    + ", docClassNames=" + names);
                        
            }
            ssiEM.configDocClasses(
                    GCDHelper.getDomainName(), 
                    m_domainId.toString(), 
                    osName,
                    objStoreId.toString(),
                    docClassNames
                );
        }
        catch (SSI_Exception ssiEx)
        {
            EngineRuntimeException ex = null;
            // An unavailable IS gives a RepositoryErrorException with suspend scope 3, plus the
            // usual configuration, version and health reset.
            if (ssiEx.isImsUnavailable())
            {
                ex = new RepositoryErrorException(3,
                    ssiEx, ExceptionCode.IS_CONNECT_ERROR,
                    new Object[] { m_ssiConnectParams.isNCHName });
                m_isConfig.setRefreshNeeded();
                m_isVersionKnown = false;
                if (m_pch != null) m_pch.setHealth(false);
            }
            else
            {
                ReplicationSerializer.NotificationData confirm = (ReplicationSerializer.NotificationData)confirmationObject;
                Integer op = (Integer)confirm.getValue(MAPPING_OP);
                String extMappedClass = (String)confirm.getValue(MAPPING_EXT_CLASS);
                FN_IS_ErrorTuple err = ssiEx.getErrorTuple();
                String errString = "<ErrorCodeNotAvailable>";
                // errNum starts at -1, so a missing error tuple cannot match
                // INX_ERR_CE_DELETE_DEFAULT_OS.
                long errNum = -1;
                if (err != null)
                {
                    errString = err.getString();
                    errNum = err.getErrNum();
                }
                // This IS error is reported as IS_CLASS_DEFAULT_MAPPED, naming the class, object
                // store and IS system. Every other error becomes IS_CONFIRM_CLASS_MAPPING_ERROR,
                // with the SSI_Exception as cause.
                if (errNum == INX_ERR_CE_DELETE_DEFAULT_OS)
                {
                    ex = new EngineRuntimeException(ExceptionCode.IS_CLASS_DEFAULT_MAPPED, 
                        new Object[] { extMappedClass, osName, m_isSystemName });
                }
                else
                {
                    ex = new EngineRuntimeException(ssiEx, ExceptionCode.IS_CONFIRM_CLASS_MAPPING_ERROR,
                        new Object[] {  errString, m_isSystemName, objStoreId.toString(), op, extMappedClass });
                }
            }
            throw ex;
        }
        finally
        {
            if (ssiEM != null)
            {
                try
                {
                    ssiEM.logoff();
                }
                catch (SSI_Exception logoffEx)
                {
                    if ( logger.isDetailTraceEnabled() )
                    {
                        FN_IS_ErrorTuple logoffErr = logoffEx.getErrorTuple();
                        logger.traceDetail("ImageServicesReplicationProvider: confirmClassMappingChange error " 
                                + logoffErr.getString() + " logging off SSI_EM." );                            
                    }
                }
            }
        }
    }

    /* (non-Javadoc)
     * @see com.fentanix.engine.replication.provider.ReplicationProvider#rollForwardVersion(com.fentanix.api.core.ObjectStore, com.fentanix.engine.replication.provider.ReplicationGroupContext, com.fentanix.api.core.Versionable, com.fentanix.api.core.Versionable)
     */
    public void rollForwardVersion(ObjectStore srcObjStore, ReplicationGroupContext groupCtx, 
        Versionable previousVersion, Versionable nextVersion)
    {
        // Versioning is not supported by this provider.
        EngineRuntimeException ex = new EngineRuntimeException(ExceptionCode.E_NOT_SUPPORTED, null, 
            ExceptionContext.IS_VERSIONING_NOT_SUPPORTED, null);
        logger.error("Throwing exception " + ExceptionCode.E_NOT_SUPPORTED.toString(null), ex);
        throw ex;
    }


    /* (non-Javadoc)
     * @see com.fentanix.engine.replication.provider.ReplicationProvider#getInitiateData(com.fentanix.api.core.ObjectStore, com.fentanix.engine.replication.provider.ReplicationGroupContext, boolean, com.fentanix.apiimpl.transport.ChangeRequest, com.fentanix.api.core.IndependentlyPersistableObject, boolean)
     */
    public Serializable getInitiateData(ObjectStore srcObjStore, ReplicationGroupContext groupCtx, 
        boolean vetoOnly, ChangeRequest changeRequest, IndependentlyPersistableObject finalObj, boolean newSeries)
    {
        checkInitialized();
        checkISVersion();
    
        // Outbound journaling needs BiDi. Without it, a new Document or Annotation in the group is
        // refused with E_NOT_SUPPORTED, even when vetoOnly is set.
        if (!m_bidiSupported)
        {
            EngineRuntimeException ex = new EngineRuntimeException(ExceptionCode.E_NOT_SUPPORTED, null, 
                ExceptionContext.IS_OUTBOUND_REPLICATION_NOT_SUPPORTED, 
                new Object[] { m_isSystemName, m_isVersionStr });
            throw ex;
        }
        
        Serializable retval = null;
        
        // getInitiateData is only supposed to be called for Documents and Annotations.
        if (!(finalObj instanceof Document) && (!(finalObj instanceof Annotation)))
        {
            EngineRuntimeException ex = new EngineRuntimeException(ExceptionCode.E_NOT_SUPPORTED, null, 
                ExceptionContext.IS_REPLICATION_OBJECT_TYPE_NOT_SUPPORTED, null);
            logger.error("Throwing exception " + ExceptionCode.E_NOT_SUPPORTED.toString(null), ex);
            throw ex;
        }

        // With vetoOnly the method returns null without checking the mapping, the annotated object
        // or the version status.
        if(!vetoOnly)
        {
            if(logger.isDetailTraceEnabled())
            {
                String objIdStr = null;
                if (finalObj instanceof Document)
                    objIdStr = ((Document)finalObj).get_Id().toString();
                else
                    objIdStr = ((Annotation)finalObj).get_Id().toString();
                logger.traceDetail("getInitiateData: finalObj=" + objIdStr);
            }

            // The group's participant must be an ExternalParticipant on an
            // ImageServicesRepository. Only its id is used, for the mapping lookup.
            ExternalParticipant extPart = (ExternalParticipant)groupCtx.getParticipant();
            ImageServicesRepository extRep = (ImageServicesRepository)extPart.get_ExternalRepository();
            Id extRepId = extRep.get_Id();

            // Does the object meet the criteria for replication?
            checkOutboundMapping(finalObj, srcObjStore, extRepId);
            
            // An annotation counts as RELEASED and is never in place. A Document supplies its own
            // status and in-place flag.
            VersionStatus verStatus = VersionStatus.RELEASED;
            Boolean inPlaceCandidate = Boolean.FALSE;
            if (finalObj instanceof Document)
            {
                verStatus = ((Document)finalObj).get_VersionStatus();
                inPlaceCandidate = isInPlaceCandidate((Document)finalObj);
            }

            // Annotations are only journaled when IS exports annotations.
            if (finalObj instanceof Annotation)
            {
                // Annotations are dropped here, returning null, when IS does not export
                // annotations. checkOutboundMapping has already run on the annotated document by
                // then.
                if (!m_exportAnnot) return retval;

                Property prop = finalObj.getProperties().get("AnnotatedObject");

                // ReplicationUtil checks the annotation's AnnotatedObject against the source store
                // and the group id. A failure there propagates and vetoes the change.
                ReplicationUtil.validateObjectProperty(srcObjStore, finalObj, prop, groupCtx.getReplicationGroup().get_Id());
            }

            // For a reservation, do nothing, since someone could still call cancelCheckout.
            if (verStatus != VersionStatus.RESERVATION)
            {    
                if(logger.isDetailTraceEnabled())
                {
                    String objIdStr = null;
                    if (finalObj instanceof Document)
                        objIdStr = ((Document)finalObj).get_Id().toString();
                    else
                        objIdStr = ((Annotation)finalObj).get_Id().toString();
                    logger.traceDetail("ISReplicationProvider: getInitiateData() returning journalData for " + objIdStr);
                }
                
                // The journal data holds the change request, the final object and the newSeries
                // flag. It also holds the in-place flag under the key PushWorker defines.
                retval = new ReplicationSerializer.InitiateData(changeRequest, finalObj, newSeries);
                ((ReplicationSerializer.InitiateData)retval).putValue(PushWorker.JDKEY_INPLACE, inPlaceCandidate);
            }
        }
        else
        {
            if(logger.isDetailTraceEnabled())
            {
                logger.traceDetail("getInitiateData: VetoOnly is set, returning null.");
            }
        }
        return retval;
    }


    /* (non-Javadoc)
     * @see com.fentanix.engine.replication.provider.ReplicationProvider#getUpdateData(com.fentanix.api.core.ObjectStore, com.fentanix.engine.replication.provider.ReplicationGroupContext, boolean, com.fentanix.api.core.IndependentlyPersistableObject, com.fentanix.apiimpl.transport.ChangeRequest, com.fentanix.api.core.IndependentlyPersistableObject, boolean)
     */
    public Serializable getUpdateData(ObjectStore srcObjStore, ReplicationGroupContext groupCtx, boolean vetoOnly,
            IndependentlyPersistableObject initialObj, ChangeRequest changeRequest, IndependentlyPersistableObject finalObj, 
            boolean finalVersion)
    {
        // Unlike getInitiateData, BiDi and the version are checked per action. Ignored actions
        // such as Lock, and TakeFederatedOwnership, therefore work without contacting IS.
        checkInitialized();
        
        Serializable retval = null;
        
        // getUpdateData is only supposed to be called for Documents and Annotations.
        if (!(finalObj instanceof Document) && (!(finalObj instanceof Annotation)))
        {
            EngineRuntimeException ex = new EngineRuntimeException(ExceptionCode.E_NOT_SUPPORTED, null, 
                ExceptionContext.IS_REPLICATION_OBJECT_TYPE_NOT_SUPPORTED, null);
            logger.error("Throwing exception " + ExceptionCode.E_NOT_SUPPORTED.toString(null), ex);
            throw ex;
        }
        
        if(logger.isDetailTraceEnabled())
        {
            String objIdStr = null;
            if (finalObj instanceof Document)
                objIdStr = ((Document)finalObj).get_Id().toString();
            else
                objIdStr = ((Annotation)finalObj).get_Id().toString();
            logger.traceDetail("getUpdateData: finalObj=" + objIdStr);
        }

        // Only a Document can be a RESERVATION. Annotations are always treated as RELEASED.
        VersionStatus verStatus = VersionStatus.RELEASED;
        if (finalObj instanceof Document)
        {
            verStatus = ((Document)finalObj).get_VersionStatus();
        }

        /*
         * Checkin, CreateCheckin, Update, Delete, TakeFederatedOwnership and MoveContent
         * may produce a journal entry. ApplySecurityTemplate, ChangeState, ChangeClass,
         * Create, PromoteVersion, DemoteVersion, Freeze, Lock, Unlock, RaiseEvent,
         * InstallAddOn and Checkout are ignored. Any other pending action is rejected.
         */

        boolean needJournal = true;
        // Each action overwrites needJournal, so the last action in the array decides whether data
        // is returned: [Update, Checkin] ends true and [Checkin, Lock] ends false. A throw or
        // early return from any action ends the whole call.
        PendingAction[] actions = changeRequest.getPendingActions();
        if ((actions != null) && (actions.length != 0))
        {
            for (int i=0; i<actions.length; i++)
            {
                PendingAction action = actions[i];
                logger.traceDetail("getUpdateData: actions[" + i + "]=" + action.getClass().getSimpleName());

                //----------------------
                if ( (action instanceof Checkin) || (action instanceof CreateCheckin) )
                {
                    // For a reservation, do nothing, since someone could still call cancelCheckout.
                    if (verStatus != VersionStatus.RESERVATION)
                    {    
                        // The version is checked only for checkins that are not reservations, so a
                        // reserved checkin never contacts IS.
                        checkISVersion();
                        if (!m_bidiSupported)
                        {
                            throw new EngineRuntimeException(ExceptionCode.E_NOT_SUPPORTED, null, 
                                ExceptionContext.IS_OUTBOUND_REPLICATION_NOT_SUPPORTED, 
                                new Object[] { m_isSystemName, m_isVersionStr });
                        }

                        // An annotation checkin returns null for the whole request when IS does
                        // not export annotations.
                        if (finalObj instanceof Annotation)
                        {
                            if (!m_exportAnnot)
                            {
                                if (logger.isDetailTraceEnabled())
                                {
                                    logger.traceDetail("getUpdateData: ExportAnnotation is false, returning null.");
                                }
                                return null;
                            }
                        }
                        
                        ExternalParticipant extPart = (ExternalParticipant)groupCtx.getParticipant();
                        ImageServicesRepository extRep = (ImageServicesRepository)extPart.get_ExternalRepository();
                        Id extRepId = extRep.get_Id();

                        // Does the object meet the criteria for replication?
                        checkOutboundMapping(finalObj, srcObjStore, extRepId);
                        
                        needJournal = true;
                        if (logger.isDetailTraceEnabled())
                        {
                            logger.traceDetail("getUpdateData: PendingAction to be serialized=" + action.getClass().getSimpleName());
                        }
                    }
                    else
                    {
                        needJournal = false;
                        if (logger.isDetailTraceEnabled())
                        {
                            logger.traceDetail("getUpdateData: VersionStatus is RESERVATION. PendingAction ignored=" + 
                                action.getClass().getSimpleName());
                        }
                    }
                }
                //----------------------
                else if (action instanceof Update)
                {
                    // For a reservation, do nothing, since someone could still call cancelCheckout.
                    if (verStatus != VersionStatus.RESERVATION)
                    {
                        // For a Document, validateUpdateAllowed throws if an inbound-only property
                        // changed and returns true only when an outbound mapped property changed.
                        // An annotation keeps the current needJournal value, true unless an
                        // earlier action cleared it.
                        if (finalObj instanceof Document)
                        {
                            Document doc = (Document)finalObj;
                            needJournal = validateUpdateAllowed(doc, changeRequest);
                            if (logger.isModerateTraceEnabled() && !needJournal)
                            {
                                logger.traceModerate("Update journal suppressed for document " + 
                                    ((Document)finalObj).get_Id().toString());
                            }
                        }

                        if (needJournal)
                        {
                            checkISVersion();
                            // With BiDi the journal decision stands. Without it the update is
                            // never journaled, and only the annotation access check below applies.
                            if (m_bidiSupported)
                            {
                                if (finalObj instanceof Annotation)
                                {
                                    Annotation annot = (Annotation)finalObj;
                                    // An annotation may have at most one external replica
                                    // identity; more than one is an outbound replication error.
                                    ExternalIdentityList extIdList = annot.get_ExternalReplicaIdentities();
                                    if (extIdList != null && extIdList.size() > 0) {
                                        if (extIdList.size() > 1) {
                                            throw new EngineRuntimeException(
                                                ExceptionCode.IS_OUTBOUND_REPL_ERROR, null,
                                                ExceptionContext.IS_INV_NUM_EXTOBJID,
                                                new Object[] {annot.get_Id()});
                                        }
                                        ExternalIdentity extIdent = (ExternalIdentity)extIdList.get(0);
                                        String extObjId = extIdent.get_ExternalObjectIdentity();
                                        
                                        // A duplicate annotation cannot be updated.
                                        if (extObjId.startsWith(DUP_ANNOT_KEY)) {
                                            // An identity starting with "dup." marks a duplicate
                                            // annotation. "dup.123" is refused here, while "123"
                                            // passes.
                                            throw new EngineRuntimeException(ExceptionCode.IS_UPDATE_DUP_ANNOT,
                                                new Object[] {annot.get_Id()});
                                        }
                                    }
                                    // An annotation with no identity skips those checks, but is
                                    // still dropped when IS does not export annotations.
                                    if (!m_exportAnnot)
                                    {
                                        if (logger.isDetailTraceEnabled())
                                        {
                                            logger.traceDetail("getUpdateData: ExportAnnotation is false, returning null.");
                                        }
                                        return null;
                                    }
                                }
                                if (logger.isDetailTraceEnabled() && needJournal)
                                {
                                    logger.traceDetail("getUpdateData: PendingAction to be serialized=" + action.getClass().getSimpleName());
                                }
                            }
                            else
                            {
                                needJournal = false;
                                // Without BiDi, content and permissions of annotations imported from IS
                                // may only be changed by the import service.
                                if (finalObj instanceof Annotation)
                                {
                                    AnnotationImpl isAnno = (AnnotationImpl)finalObj;
                                    String className = isAnno.getClassName();
                                    ClassDescription cd = Factory.ClassDescription.fetchInstance(srcObjStore, className, null);
                                    // The check covers annotations of class ISAnnotation or a
                                    // subclass whose last modifier, compared ignoring case, is not
                                    // the import service.
                                    if (Boolean.TRUE == cd.describedIsOfClass(IS_ANNOTATION))
                                    {
                                        String lastModifier = isAnno.get_LastModifier();
                                        if (!CFS_IS_IMPORT_SERVICE.equalsIgnoreCase(lastModifier))
                                        {
                                            Property contentProp = isAnno.getProperties().get("ContentElements");
                                            Property permProp = isAnno.getProperties().get("Permissions");
                                            boolean contentChanged = contentProp.isDirty();
                                            boolean permChanged = permProp.isDirty();
                                            if (logger.isDetailTraceEnabled())
                                            {
                                                logger.traceDetail("getUpdateData: Annotation " + isAnno.get_Id() + 
                                                    " Content.isDirty=" + contentChanged + 
                                                    ", Permission.isDirty=" + permChanged);
                                            }
                                            // Other property changes on such an annotation are
                                            // allowed. Only a dirty ContentElements or Permissions
                                            // property is denied.
                                            if (contentChanged || permChanged)
                                            {
                                                throw new EngineRuntimeException(ExceptionCode.E_ACCESS_DENIED, null,
                                                    ExceptionContext.IS_ANNOTATION_ACCESS_DENIED, null);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    else
                    {
                        needJournal = false;
                        if (logger.isDetailTraceEnabled())
                        {
                            logger.traceDetail("getUpdateData: VersionStatus is RESERVATION. PendingAction ignored=" + 
                                action.getClass().getSimpleName());
                        }
                    }
                }
                //----------------------
                else if (action instanceof Delete)
                {
                    // For a reservation, do nothing, since someone could still call cancelCheckout.
                    if (verStatus != VersionStatus.RESERVATION)
                    {    
                        // Deletes examine initialObj, not finalObj, for external identities.
                        if ( initialObj instanceof Annotation )
                        {
                            Annotation annot = (Annotation)initialObj;
                            ExternalIdentityList extIdList = annot.get_ExternalReplicaIdentities();
                            if (extIdList != null && extIdList.size() > 0) {
                                if (extIdList.size() > 1) {
                                    throw new EngineRuntimeException(
                                        ExceptionCode.IS_OUTBOUND_REPL_ERROR, null,
                                        ExceptionContext.IS_INV_NUM_EXTOBJID,
                                        new Object[] {annot.get_Id()});
                                }
                                ExternalIdentity extIdent = (ExternalIdentity)extIdList.get(0);
                                String extObjId = extIdent.get_ExternalObjectIdentity();
                                
                                // Deleting a duplicate annotation needs no journal and returns
                                // null for the whole request.
                                if (extObjId.startsWith(DUP_ANNOT_KEY)) {
                                    if (logger.isModerateTraceEnabled()) {
                                        logger.traceModerate("getUpdateData Delete pending action: annot " +
                                            annot.get_Id() + " external identity is " + extObjId  +
                                            ". Returning null, no journal needed.");
                                    }
                                    return null;
                                }
                            }
                        }
                        
                        // The version is checked only for deletes that are not reservations and
                        // that passed the duplicate-annotation exit.
                        checkISVersion();
                        
                        // A replicated document may only be deleted if the IS system allows it.
                        if (initialObj instanceof Document && m_bidiSupported)
                        {
                            long ISDocId = 0;
                            Document doc = (Document)initialObj;
                            ExternalIdentityList extIdList = doc.get_ExternalReplicaIdentities();
                            // A document with no external identity passes. One identity is checked
                            // with IS, and more than one is refused.
                            if (extIdList.size() > 1)
                            {
                                throw new EngineRuntimeException(
                                    ExceptionCode.IS_DOC_DELETE_NOT_ALLOWED, null,
                                    ExceptionContext.IS_INV_NUM_EXTOBJID, new Object[] {doc.get_Id()});
                            }
                            else if (extIdList.size() == 1)
                            {
                                ExternalIdentity extIdent = (ExternalIdentity)extIdList.get(0);
                                String extObjId = extIdent.get_ExternalObjectIdentity();
                                // The single external identity is parsed as the numeric IS
                                // document id, so "1024" gives 1024.
                                ISDocId = new Long(extObjId).longValue();
                                boolean deleteAble = false;
                                // The shared session is opened once and kept. The lock serialises
                                // its creation and every docIsDeleteAble call made through it.
                                synchronized (m_SSIWorkerLock)
                                {
                                    try
                                    {
                                        // The session is kept open for later calls.
                                        if (m_SSIWorker == null)
                                            m_SSIWorker = getISSession();
                                        deleteAble = m_SSIWorker.docIsDeleteAble(ISDocId);
                                        if (logger.isDetailTraceEnabled())
                                        {
                                            logger.traceDetail("getUpdateData: docIsDeleteAble: IS doc=" + ISDocId + ", deleteAble=" + deleteAble);
                                        }
                                    }
                                    catch (Exception checkDelEx)
                                    {
                                        // Any exception from opening the session or from the check
                                        // is reported as IS_DOC_DELETE_NOT_ALLOWED with both ids,
                                        // so the delete is vetoed rather than allowed.
                                        throw new EngineRuntimeException(checkDelEx,
                                            ExceptionCode.IS_DOC_DELETE_NOT_ALLOWED, null,
                                            ExceptionContext.IS_EX_WITH_DOC_IS_DELETEABLE,
                                            new Object[] {doc.get_Id(), Long.toString(ISDocId)});
                                    }
                                }
                                
                                // IS answered that the document may not be deleted, which vetoes
                                // the delete.
                                if (!deleteAble)
                                {
                                    throw new EngineRuntimeException(
                                        ExceptionCode.IS_DOC_DELETE_NOT_ALLOWED, null,
                                        ExceptionContext.IS_DOC_NOT_DELETEABLE, new Object[] {doc.get_Id(), Long.toString(ISDocId)});
                                }
                            }
                        }

                        // With BiDi but no annotation export, annotation deletes return null.
                        // Without BiDi they go on to be journaled like documents.
                        if ( initialObj instanceof Annotation && m_bidiSupported && !m_exportAnnot )
                        {
                            if (logger.isDetailTraceEnabled())
                            {
                                logger.traceDetail("getUpdateData: ExportAnnotation is false, returning null.");
                            }
                            return null;
                        }
                        
                        needJournal = true;
                        if (logger.isDetailTraceEnabled())
                        {
                            logger.traceDetail("getUpdateData: PendingAction to be serialized=" + action.getClass().getSimpleName());
                        }
                    }
                    else
                    {
                        needJournal = false;
                        if (logger.isDetailTraceEnabled())
                        {
                            logger.traceDetail("getUpdateData: VersionStatus is RESERVATION. PendingAction ignored=" + 
                                action.getClass().getSimpleName());
                        }
                    }
                }
                //----------------------
                else if (action instanceof TakeFederatedOwnership)
                {
                    // Taking federated ownership is always journaled, for any object and version
                    // status, without a version check.
                    needJournal = true;
                    if (logger.isDetailTraceEnabled())
                    {
                        logger.traceDetail("getUpdateData: PendingAction to be serialized=" + action.getClass().getSimpleName());
                    }
                }
                //----------------------
                else if (action instanceof MoveContent)
                {
                    // MoveContent on an annotation is never journaled.
                    if (initialObj instanceof Document)
                    {
                        // The object store id and the document's implementation object are passed
                        // so the storage areas before and after the move can be found.
                        needJournal = needJournalForMoveContent(
                            ((IndependentlyPersistableObjectImpl)srcObjStore).getObjectId(), (MoveContent) action, 
                            (IndependentlyPersistableObjectImpl) initialObj);
                        if (needJournal)
                            logger.traceDetail("getUpdateData: PendingAction to be serialized=" + action.getClass().getSimpleName());
                    }
                    else
                    {
                        needJournal = false;
                    }
                }
                //----------------------
                else if ( (action instanceof ApplySecurityTemplate) ||
                     (action instanceof ChangeState)         ||
                     (action instanceof ChangeClass)         ||
                     (action instanceof Create)              ||
                     (action instanceof PromoteVersion)      ||
                     (action instanceof DemoteVersion)       ||
                     (action instanceof Freeze)              ||
                     (action instanceof Lock)                ||
                     (action instanceof Unlock)              ||
                     (action instanceof RaiseEvent)          ||
                     (action instanceof InstallAddOn)        ||
                     (action instanceof Checkout) )
                {
                    needJournal = false;
                    if (logger.isDetailTraceEnabled())
                    {
                        logger.traceDetail("getUpdateData: PendingAction ignored=" + action.getClass().getSimpleName());
                    }
                }
                else
                {
                    if (logger.isDetailTraceEnabled())
                    {
                        logger.traceDetail("getUpdateData: PendingAction on " + finalObj.getClassName() + " rejected: " + 
                            action.getClass().getSimpleName());
                    }
                    // Any action not listed above vetoes the whole change with E_NOT_SUPPORTED,
                    // naming the action and the object's class.
                    EngineRuntimeException ex = new EngineRuntimeException(ExceptionCode.E_NOT_SUPPORTED, null, 
                        ExceptionContext.IS_REPLICATION_OPERATION_NOT_SUPPORTED, 
                        new Object[] { action.getClass().getSimpleName(), finalObj.getClassName() });
                    logger.error("Throwing exception " + ExceptionCode.E_NOT_SUPPORTED.toString(null), ex);
                    throw ex;
                }
            }
            
            // vetoOnly has still run every check above, so exceptions can veto the change, but no
            // data is returned.
            if (vetoOnly)
            {
                if (logger.isDetailTraceEnabled())
                {
                    logger.traceDetail("getUpdateData: VetoOnly is set, returning null.");
                }
            }
            else
            {
                if(needJournal)
                {
                    Boolean inPlaceCandidate = Boolean.FALSE;
                    if (finalObj instanceof Document)
                    {
                        // The in-place flag is taken from the final document, after the change.
                        inPlaceCandidate = isInPlaceCandidate((Document)finalObj);
                    }
                    if(logger.isDetailTraceEnabled())
                    {
                        String objIdStr = null;
                        if (initialObj instanceof Document)
                            objIdStr = ((Document)initialObj).get_Id().toString();
                        else
                            objIdStr = ((Annotation)initialObj).get_Id().toString();
                        logger.traceDetail("getUpdateData: returning journalData for " + objIdStr);
                    }
                    // UpdateData keeps the initial and final objects, the change request and
                    // finalVersion, plus the in-place flag under PushWorker's key.
                    retval = new ReplicationSerializer.UpdateData(initialObj, changeRequest, finalObj, finalVersion);
                    ((ReplicationSerializer.UpdateData)retval).putValue(PushWorker.JDKEY_INPLACE, inPlaceCandidate);
                }
                else
                {
                    if (logger.isDetailTraceEnabled())
                    {
                        logger.traceDetail("getUpdateData: No operations to be pushed to IS system, returning null.");
                    }
                }
            }
        }
        else
        {
            // A request with no pending actions returns null, even when vetoOnly is false.
            logger.traceDetail("getUpdateData: no pending actions.");
        }
        
        return retval;
    }

    /**
     * A MoveContent needs a journal entry only if the legacy behaviour is enabled,
     * the document's referral blob is in mode 2, the document is replicated to this
     * fixed content device, and the content moves to a different storage area.
     */
    private boolean needJournalForMoveContent(Id idOS, MoveContent mc, IndependentlyPersistableObjectImpl initialObj) {

        Document doc = (Document) initialObj;
        // The legacy behaviour stays off unless this configuration value is true, so by default
        // MoveContent is never journaled.
        boolean legacyReplMoveContent = ConfigValueLookup.getValueAsBoolean("com.fentanix.replication.EnableLegacyMoveContentBehaviour", false);
        
        if (!legacyReplMoveContent)
        {
            if (logger.isDetailTraceEnabled())
            {
                logger.traceDetail("Journal entry not required for MoveContent on doc " + 
                    doc.get_Id().toString() + ", legacyReplMoveContent=" + legacyReplMoveContent);
            }
            return false;
        }
        
        // The referral blob is decoded for its IS document mode. A missing blob or a failed decode
        // leaves mode 0, which does not qualify.
        byte[] referralBlob = initialObj.getInternalReferralBlob();
        boolean mode2doc = false;
        int mode = 0;
        if (referralBlob != null)
        {
            FN_IS_DocIdAndMode docIdAndMode = ImageServicesWorker.getDocIdAndMode(referralBlob);
            if (docIdAndMode != null) {
                mode = docIdAndMode.getMode();
            }
            if (mode == 2)
                mode2doc = true;
        }
        if (!mode2doc)
        {
            if (logger.isDetailTraceEnabled())
            {
                logger.traceDetail("Journal entry not required for MoveContent on doc " + 
                    doc.get_Id().toString() + ", mode2doc=" + mode2doc);
            }
            return false;
        }
        
        // Check if replicated to same FCD
        boolean replToSameIS = ReplicationUtil.isReplicatedToFixedDevice(initialObj, m_fcdId);
        if (!replToSameIS)
        {
            if (logger.isDetailTraceEnabled())
            {
                logger.traceDetail("Journal entry not required for MoveContent on doc " + 
                    doc.get_Id().toString() + ", replToSameIS=" + replToSameIS);
            }
            return false;
        }
        // caPrevious is where the content is now and caNew where the MoveContent sends it. A null
        // caPrevious counts as a different area, so the move is journaled.
        BaseContentArea caPrevious = ContentStorage.getContentAreaForObject(idOS,initialObj);
        BaseContentArea caNew = ContentStorage.getContentAreaForMove(idOS,mc);
        if ((caPrevious != null) && (caPrevious.getStorageAreaId().equals(caNew.getStorageAreaId()) == true ))
	    {
            if (logger.isDetailTraceEnabled())
            {
                logger.traceDetail("Journal entry not required for MoveContent on doc " + 
                    doc.get_Id().toString() + ", same source and target content areas");
            }
	        return false;
	    }

        if (logger.isDetailTraceEnabled())
        {
            logger.traceDetail("PendingAction to be serialized: " + mc.getClass().getSimpleName() + " in getUpdateData." + 
                " Doc=" + doc.get_Id().toString() );
        }
        
        return true;
    }

    /**
     * Returns TRUE only when the content is neither encrypted nor compressed and the document's
     * storage area is a FixedStorageArea on this provider's device. A FixedStorageArea on another
     * device, or any other storage area, gives FALSE.
     */
    private Boolean isInPlaceCandidate(Document doc) {
        if (ContentStorage.hasEncryptedOrCompressedContent(doc)) {
            return Boolean.FALSE;
        }
        StorageArea sa = doc.get_StorageArea();
        if (sa instanceof FixedStorageArea) {
            Id fcdId = sa.getProperties().getIdValue("FixedContentDevice");
            if (fcdId.equals(m_fcdId)) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /* (non-Javadoc)
     * @see com.fentanix.engine.replication.provider.ReplicationProvider#getDereplicateData(com.fentanix.api.core.ObjectStore, com.fentanix.engine.replication.provider.ReplicationGroupContext, boolean, com.fentanix.api.core.IndependentlyPersistableObject)
     */
    public Serializable getDereplicateData(ObjectStore srcObjStore, ReplicationGroupContext groupCtx, 
        boolean vetoOnly, IndependentlyPersistableObject finalObj)
    {
        checkInitialized();
        // The version is checked even though no BiDi test follows, so a dereplication request can
        // fail with a connection error.
        checkISVersion();

        Serializable retval = null;
        
        // getDereplicateData is only supposed to be called for Document and not for Annotation.
        if (!(finalObj instanceof Document))
        {
            EngineRuntimeException ex = new EngineRuntimeException(ExceptionCode.E_NOT_SUPPORTED, null, 
                ExceptionContext.IS_DEREPLICATE_ANNOT_NOT_SUPPORTED, null);
            logger.error("Throwing exception " + ExceptionCode.E_NOT_SUPPORTED.toString(null), ex);
            throw ex;
        }
        
        if (!vetoOnly)
        {
            // Dereplication is not allowed until the asynchronous upgrade task has completed.
            Id srcObjStoreId = ((IndependentlyPersistableObjectImpl)srcObjStore).getObjectId();
            // Task 4 of the object store's asynchronous upgrade state must be complete before any
            // dereplication is journaled.
            boolean asyncUpgradeDone = AsyncUpgradeType.isTaskCompleted(
                AsyncUpgrade.getAsyncUpgradeState(CallState.getCallContext().getDBContext(srcObjStoreId)), 4);

            if (!asyncUpgradeDone)
            {
                ObjectStore os = ((IndependentlyPersistableObjectImpl)srcObjStore).getObjectStore();
                // SymbolicName is fetched only when missing, so the error message can name the
                // object store.
                if (!os.getProperties().isPropertyPresent("SymbolicName"))
                {
                    PropertyFilter jpf = new PropertyFilter();
                    jpf.addIncludeProperty(2, null, null, "SymbolicName", null);
                    os.refresh(jpf);
                }
                throw new EngineRuntimeException(ExceptionCode.IS_DEREPL_NOT_ALLOWED_DURING_ASYNC_UPGRADE, 
                    os.get_SymbolicName());
            }
            if(logger.isDetailTraceEnabled())
            {
                String objIdStr = null;
                if (finalObj instanceof Document)
                    objIdStr = ((Document)finalObj).get_Id().toString();
                else
                    objIdStr = ((Annotation)finalObj).get_Id().toString();
                logger.traceDetail("ISReplicationProvider: getDereplicateData() returning journalData for " + objIdStr);
            }
            // DereplicateData wraps only the final document. With vetoOnly, only the type check
            // above runs before null is returned.
            retval = new ReplicationSerializer.DereplicateData(finalObj);
        }
        else
        {
            if(logger.isDetailTraceEnabled())
            {
                logger.traceDetail("getDereplicateData: VetoOnly is set, returning null.");
            }
        }
        return retval;
    }

    /* (non-Javadoc)
     * @see com.fentanix.engine.replication.provider.ReplicationProvider#pushWork(com.fentanix.api.core.ObjectStore, com.fentanix.engine.replication.provider.ReplicationWorkItem[])
     */
    public Object[] pushWork(ObjectStore srcObjStore, ReplicationWorkItem[] workItems)
    {
        checkInitialized();
        // The version is checked before a worker is picked, so a new object store's workers are
        // built with current flags.
        checkISVersion();
        
        Object[] retval = null;
        PushWorker myWorker = null;
        
        synchronized (m_pushWorkers)
        {
            String osIdStr = srcObjStore.get_Id().toString();
            // Workers are created lazily, once per object store, on its first push or pull. If a
            // pull ran first, the push list already exists.
            if (!m_pushWorkers.containsKey(osIdStr))
            {
                // Workers cannot be created until the IS version is known.
                if (!m_isVersionKnown)
                {
                    // checkISVersion can return quietly after a failure when an earlier version
                    // was known, leaving m_isVersionKnown false. Creating workers is refused in
                    // that state.
                    throw new RepositoryErrorException(3, ExceptionCode.IS_CONNECT_ERROR,
                        new Object[] { m_isSystemName });
                }
                // For the first time this objectStore has called this method, we initialize the worker array.
                synchronized (m_pullWorkers)
                {
                    // m_pullWorkers is locked too, because initWorkers fills both maps. pullWork
                    // takes the same two locks in the same order.
                    initWorkers(srcObjStore);
                }
            }

            List<PushWorker> pushWorkers = m_pushWorkers.get(osIdStr);
            // Takes the first worker that is not busy, scanning from index 0, so low indexes are
            // reused first.
            for (int i=0; i < m_maxOutbound; i++)
            {
                PushWorker pushWorker = pushWorkers.get(i);
                if (!pushWorker.isBusy())
                {
                    myWorker = pushWorker;
        
                    break;
                }
            }

            // If no worker could be found, throw an exception
            if (myWorker == null)
            {
                EngineRuntimeException ex = new EngineRuntimeException(
                    ExceptionCode.IS_ALL_PUSH_WORKERS_BUSY, null, 
                    ExceptionContext.IS_REPLICATION_PUSHWORKER_NOT_AVAILABLE, 
                    new Object[] { m_isSystemName, new Integer(m_maxOutbound) });
                throw ex;
            }
            // Mark the selected worker as busy.
            myWorker.setBusy();
        }

        try
        {
            // The push runs outside the locks, so several workers of the same store can push at
            // once. m_annotSec is passed on each call because a version recheck can change it.
            retval = myWorker.pushWork(srcObjStore, workItems, m_annotSec);
            // A successful push reports the listener healthy again after an earlier failure.
            if (m_pch != null)
                m_pch.setHealth(true);

        }
        catch (RepositoryErrorException ex)
        {
            if (ex.getSuspendScope() == 3)
            {
                m_isConfig.setRefreshNeeded();
                m_isVersionKnown = false;
                if (m_pch != null) m_pch.setHealth(false);
            }
            // The exception is rethrown unchanged. Only suspend scope 3 resets the cached state.
            throw ex;
        }
        finally
        {
            // Mark the selected worker as not busy.
            if (myWorker != null)
                myWorker.clearBusy();
        }
        return retval;
    }

    /* (non-Javadoc)
     * @see com.fentanix.engine.replication.provider.ReplicationProvider#pullWork(com.fentanix.api.core.ObjectStore, com.fentanix.engine.replication.provider.ReplicationGroupContext, int)
     */
    public boolean pullWork(ObjectStore destObjStore, ReplicationGroupContext groupCtx, int workerIndex)
    {
        checkInitialized();
        checkISVersion();
        
        // An index above m_maxInbound returns false without work. Both branches return false and
        // differ only in the trace message. An index equal to m_maxInbound passes this test and is
        // handled by the list lookup below.
        if ( (workerIndex < 0) || (workerIndex > m_maxInbound) ) {
            int configMaxInbound = -1;
            GCDObject replConfig = ServerConfigHelper.getConfigObject(GCDObjectType.REPLICATION_CONFIGURATION);
            if (replConfig != null)
            {
                configMaxInbound = replConfig.getIntegerValue(GCDAttributeId.MAX_INBOUND_WORKERS, 0, -1);
            }
            if (configMaxInbound != m_maxInbound) // The new MaxInboundWorker setting has not been applied yet.
            {
                logger.traceSummary("ISRP.pullWork: configMaxInbound(" + configMaxInbound +
                    ") != m_maxInbound(" + m_maxInbound + "). Skip pullWork.");
                return false;
            }
            logger.traceSummary("ISRP.pullWork: workerIndex " + workerIndex + " is invalid. " +
                "m_maxInbound is " + m_maxInbound + ". Skip pullWork.");
            return false;
        }
        PullWorker myWorker = null;
        boolean retval;
        
        // Locks are taken in the same order as pushWork, push first. They are held while a missing
        // worker set is created and a worker is marked busy.
        synchronized (m_pushWorkers)
        {
        synchronized (m_pullWorkers)
        {
            String osIdStr = destObjStore.get_Id().toString();
            if (!m_pullWorkers.containsKey(osIdStr))
            {
                // Workers cannot be created until the IS version is known.
                if (!m_isVersionKnown)
                {
                    throw new RepositoryErrorException(3, ExceptionCode.IS_CONNECT_ERROR,
                        new Object[] { m_isSystemName });
                }
                // For the first time this objectStore has called this method, we initialize the worker array.
                initWorkers(destObjStore);
            }

            List<PullWorker> pullWorkers = m_pullWorkers.get(osIdStr);
            try
            {
                // An index outside the list, such as workerIndex 3 with three workers, makes get
                // throw. That is caught and the call returns false.
                myWorker = pullWorkers.get(workerIndex);
            }
            catch (Exception ex)
            {
                if (logger.isSummaryTraceEnabled())
                {
                    int configMaxInbound = -1;
                    GCDObject replConfig = ServerConfigHelper.getConfigObject(GCDObjectType.REPLICATION_CONFIGURATION);
                    if (replConfig != null)
                    {
                        configMaxInbound = replConfig.getIntegerValue(GCDAttributeId.MAX_INBOUND_WORKERS, 0, -1);
                    }
                    logger.traceSummary("ISRP.pullWork: Exception getting the PullWorker instance from the List." + 
                        " configMaxInbound=" + configMaxInbound + ", m_maxInbound=" + m_maxInbound + 
                        ", workerIndex=" + workerIndex + 
                        ". Exception=" + ex.toString());
                }
                return false;
            }

            // If the selected worker is already busy, there is a bug in how we call the method.
            if (myWorker.isBusy())
            {
                // Each worker index is meant to be driven by one caller at a time, so a busy
                // worker is an error here rather than something to wait for.
                EngineRuntimeException ex = new EngineRuntimeException(
                    ExceptionCode.IS_PULL_WORKER_CALLED_WHILE_BUSY, null,
                    ExceptionContext.IS_REPLICATION_PULLWORKER_NOT_AVAILABLE,
                    new Object[] { m_isSystemName, new Integer(m_maxInbound) });
                throw ex;
            }
            
            // Mark the selected worker as busy.
            myWorker.setBusy();
            retval = false;
        }
        }
        
        try
        {
            // The pull runs outside both locks. Its boolean result is returned after finally
            // clears the busy flag.
            retval = myWorker.pullWork(destObjStore, groupCtx);
            if (m_pch != null)
                m_pch.setHealth(true);
        }
        catch (RepositoryErrorException ex)
        {
            if (ex.getSuspendScope() == 3)
            {
                m_isConfig.setRefreshNeeded();
                m_isVersionKnown = false;
                if (m_pch != null) m_pch.setHealth(false);
            }
            throw ex;
        }
        finally
        {
            // Mark the selected worker as not busy.
            if (myWorker != null)
                myWorker.clearBusy();
        }
        
        return retval;
    }

    /**
     * Returns the CSM cache name of the first Image Services site settings in the list,
     * if those site settings belong to the given site.
     * 
     * @param siteId        GUID of the site
     * @param siteSettingsList
     * @return Retrieved CSMCache name.
     */
    private String getCSMCacheFromSiteSettings(Id siteId, SiteSettingsList siteSettingsList)
    {
        // Only the first ImageServicesSiteSettings in the list is examined. The loop stops there
        // whether or not its site matches, so a matching entry later in the list is not used.
        // Non-IS entries before it are skipped with a warning, and a null siteId or list gives
        // null.
        String csmCache = null;
        if (siteId != null && siteSettingsList != null)
        {
            Iterator it = siteSettingsList.iterator();
            while(it.hasNext())
            {
                SiteSettings settings = (SiteSettings)it.next();
                if ( settings instanceof ImageServicesSiteSettings )
                {
                    Site site = ((ImageServicesSiteSettings)settings).get_Site();
                    if (site != null && siteId.equals(site.get_Id()))
                    {
                        csmCache = ((ImageServicesSiteSettings)settings).get_CSMCache();
                    }
                    break;
                }
                else
                {
                    logger.warn("The SiteSettings list for Image Service device contains non-ImageServices SiteSettings.");
                }
            }
        }
        return csmCache;
    }
    
    /**
     * A property counts as missing when it is absent from the cache or present with NO_VALUE.
     * Either throws E_REQUIRED_VALUE_ABSENT, which getConnectParams passes on without wrapping.
     */
    protected void checkRequiredProperty(Properties props, String requiredProperty)
    {
        if (!props.isPropertyPresent(requiredProperty) || PropertyState.NO_VALUE.equals(props.get(requiredProperty).getState()))
        {
            EngineRuntimeException ex = new EngineRuntimeException(ExceptionCode.E_REQUIRED_VALUE_ABSENT, null, 
                ExceptionContext.E_REQUIRED_PROPERTY_ABSENT, new Object[] { requiredProperty });
            logger.error("Throwing exception " + ExceptionCode.E_REQUIRED_VALUE_ABSENT.toString(null), ex);
            throw ex;
        }
    }
    
    /**
     * Builds the SSI connection parameters from the fixed content device of the repository.
     */
    protected SSI_ConnectionParameters getConnectParams(ImageServicesRepository isRepo)
    {
        if (logger.isDetailTraceEnabled())
        {
            logger.traceDetail("Getting Connect Parameters for " + isRepo.get_DisplayName());
        }

        SSI_ConnectionParameters ssiCP = new SSI_ConnectionParameters();
        
        try
        {
            FixedContentDevice fcd = isRepo.get_FixedContentDevice();
            // The device must be the IM implementation class, because its dirty-property and
            // internal password accessors are used below.
            if (! (fcd instanceof IMFixedContentDeviceImpl))
            {
                EngineRuntimeException ex = new EngineRuntimeException(
                        ExceptionCode.CONTENT_FCP_INVALID_CONFIGURATION, null, 
                        ExceptionContext.CONTENT_FCP_INVALID_FCD,
                        new Object[] { isRepo.get_DisplayName(), getName() });
                throw ex;
            }
            m_fcdId = fcd.get_Id();
            // From here on the device object is the one FixedContentProviderCache returns for the
            // id, not the repository's own reference.
            m_isFcd = (IMFixedContentDevice)FixedContentProviderCache.fetchFCDfromGCD(m_fcdId);
            
            Properties fcdProps = m_isFcd.getProperties();
            // All six properties must be present with values before any of them is read.
            checkRequiredProperty(fcdProps, "ISDomainName");
            checkRequiredProperty(fcdProps, "ISOrganization");
            checkRequiredProperty(fcdProps, "TimeOutSeconds");
            checkRequiredProperty(fcdProps, "ISUserName");
            checkRequiredProperty(fcdProps, "ISPassword");
            checkRequiredProperty(fcdProps, "DefaultISDocumentClass");

            String isDomain = m_isFcd.get_ISDomainName();
            String isOrganization = m_isFcd.get_ISOrganization();
            m_isSystemName = isDomain + ":" + isOrganization;
            ssiCP.isNCHName = DEFAULTIMS + m_isSystemName;
            ssiCP.userName = m_isFcd.get_ISUserName();
            // Use the newly set password if there is one, otherwise the stored one.
            IMFixedContentDeviceImpl fcdImpl = (IMFixedContentDeviceImpl)m_isFcd;
            if (logger.isDetailTraceEnabled()) {
                logger.traceDetail("getDirtyProperty(ISPASSWORD) is set: " + 
                        (fcdImpl.getDirtyProperty("ISPassword") != null) + NL);
            }
            // A dirty ISPassword means a new value has been set on the device object, so that
            // value is decrypted instead of the stored internal one. Both go through the domain's
            // master decryption.
            if (null != fcdImpl.getDirtyProperty("ISPassword")) {
                ssiCP.password = DomainContext.getCurrent().masterDecryptDecodeString(fcdImpl.get_ISPassword());
            } else {
                ssiCP.password = DomainContext.getCurrent().masterDecryptDecodeString(fcdImpl.getInternalISPassword());
            }
            
            if (logger.isDetailTraceEnabled() && (ssiCP.password == null)) {
                logger.traceDetail("IS Password is null");
            }
            ssiCP.defaultDocumentClass = m_isFcd.get_DefaultISDocumentClass();
            // The CSM cache of this server's site settings takes precedence over the device's CSMCache.
            Id siteId = GCDHelper.getServerSiteId();
            String siteSettingCSMCache = null;
            
            if(fcdProps.isPropertyPresent("SiteSettings")) 
            {
                siteSettingCSMCache = getCSMCacheFromSiteSettings(siteId, m_isFcd.get_SiteSettings());
            }
            else 
            {
                siteSettingCSMCache = getCSMCacheFromSiteSettings(siteId, null);
            }
            // CSM cache precedence: this server's site settings first, then the device's CSMCache
            // property, else null.
            if (siteSettingCSMCache != null)
            {
                ssiCP.cacheName = siteSettingCSMCache;
            }
            else if (fcdProps.isPropertyPresent("CSMCache"))
            {
                ssiCP.cacheName = m_isFcd.get_CSMCache();
            }
            else
            {
                ssiCP.cacheName = null;
            }
                      
            Id fcd_guid = m_isFcd.get_Id();
            ssiCP.tempFileDir = ContentConfigHelper.getContentTempDir(fcd_guid);
            ssiCP.javaVirtualMachine = -1;
            
            String serverName = J2EEServerUtil.getInstance().getServerInstanceName();
            Id objId = Id.createId();
            // A fresh random Id keeps each provider instance's host id distinct, even on one
            // server. The server name, colon and Id together must fit in INX_MAX_CE_HOST_ID, 80
            // characters, or initialization fails with IS_PD_HOSTID_EXCEED_MAX.
            ssiCP.ceHostId = serverName + ":" + objId;
            if (ssiCP.ceHostId.length() > INX_MAX_CE_HOST_ID)
            {
                EngineRuntimeException ex = new EngineRuntimeException (
                    ExceptionCode.IS_PD_DOC_ERROR, null, 
                    ExceptionContext.IS_PD_HOSTID_EXCEED_MAX,
                    new Object[] {ssiCP.ceHostId, Integer.toString(INX_MAX_CE_HOST_ID)});
                throw ex;
            }
            ssiCP.domainGuid = GCDHelper.getDomain().getId().toString();
            ssiCP.fixedContentDeviceId = m_fcdId.toString();

            if (logger.isDetailTraceEnabled())
            {
                logger.traceDetail("Configuration parameters for: " + getName() + NL +
                    "IMS [" + ssiCP.isNCHName + "]" + NL +
                    "ISUserName" + " [" + ssiCP.userName + "]" + NL +
                    "DefaultISDocumentClass" + " [" + 
                    ssiCP.defaultDocumentClass + "]" + NL +
                    "CSMCache" + " [" + ssiCP.cacheName + "]" + NL +
                    "ISTempDir [" + ssiCP.tempFileDir + "]" + NL +
                    "fcd_guid [" + fcd_guid + "]");
            }

        }
        catch (Exception e)
        {
            // Missing required properties are rethrown as they are. A property missing from the
            // cache is first wrapped as invalid configuration. Every other failure, including the
            // invalid-device and host-id errors thrown above, ends up wrapped as
            // CONTENT_FCP_OPERATION_FAILED for "initialize".
            Exception e1 = e;
            if (e1 instanceof EngineRuntimeException)
            {
                EngineRuntimeException ert = (EngineRuntimeException)e1;
                if ( ExceptionCode.E_REQUIRED_VALUE_ABSENT.equals(ert.getExceptionCode()) )
                {
                    logger.error(ert);
                    throw ert;
                }
                else if ( ExceptionCode.API_PROPERTY_NOT_IN_CACHE.equals(ert.getExceptionCode()) )
                {
                    e1 = new EngineRuntimeException(e1, ExceptionCode.CONTENT_FCP_INVALID_CONFIGURATION, null);
                }
            }
            EngineRuntimeException ert = new EngineRuntimeException(e1, ExceptionCode.CONTENT_FCP_OPERATION_FAILED, 
                    new Object[] { getName(), "initialize" });
            logger.error(ert);
            throw ert;
        }

        return ssiCP;
    }

    /**
     * Retrieves the IS software version and flags from the IS server and derives
     * the BiDi and annotation support flags. This is only done while the version
     * is not known. If the version changed, the workers are closed.
     */
    private void checkISVersion()
    {
        // Runs only while the version is unknown. Once it is known, calls return at once until a
        // connection failure clears m_isVersionKnown.
        if (!m_isVersionKnown)
        {
            // Copy of the old version. A first element of 0 means there has been no earlier
            // successful check.
            long[] prevISVersion = {m_isVersion[0], m_isVersion[1], m_isVersion[2], m_isVersion[3]};

            SSI_Worker isServer = null;
            
            try
            {
                // A dedicated session is used for the version query and finally logs it off.
                isServer = getISSession();

                m_isVersion = isServer.getSoftwareVersion();
                m_isVersionStr = m_isVersion[0] + "." 
                    + m_isVersion[1] + "." 
                    + m_isVersion[2] + "." 
                    + m_isVersion[3];

                m_exportAnnot = isServer.getExportAnnotationsFlag();
                m_annotSec = isServer.get_AnnotationSecurityFlag();

                // isSupportedLevel compares the IS level against a known baseline, e.g. 
                // bidiSupportLevel, or annotSupportLevel, or IS412Level
                m_bidiSupported 
                    = isSupportedLevel(m_isVersion, bidiSupportLevel) 
                        && !ConfigValueLookup.getValueAsBoolean("com.fentanix.replication.DisableISBiDi", false);
                
                if (m_bidiSupported)
                {
                    m_annotSupported = isSupportedLevel(m_isVersion, annotSupportLevel) && m_exportAnnot; 
                }
                else
                {
                    m_annotSupported = isSupportedLevel(m_isVersion, annotSupportLevel); 
                }

                m_minIS412 = isSupportedLevel(m_isVersion, IS412Level);

                // Set before the version comparison, so the new flags stay in effect even if
                // closing the workers below fails.
                m_isVersionKnown = true;
                // When an earlier known version differs in any part, all workers are closed but
                // the lists are kept. The first successful check, with prevISVersion still zero,
                // closes nothing.
                if ( (prevISVersion[0] != 0) && 
                        ( (prevISVersion[0] != m_isVersion[0]) 
                        || (prevISVersion[1] != m_isVersion[1]) 
                        || (prevISVersion[2] != m_isVersion[2]) 
                        || (prevISVersion[3] != m_isVersion[3])
                        ) ) 
                {
                    try {
                        close(false);
                    } catch (EngineRuntimeException closeEx) {
                        if (logger.isDetailTraceEnabled()) {
                            logger.traceDetail("ImageServicesReplicationProvider: IS version changed from " + 
                                    prevISVersion[0] + "." + prevISVersion[1] + "." + prevISVersion[2] + "." + prevISVersion[3] + 
                                    " to " + m_isVersion[0] +"." + m_isVersion[1] +"." + m_isVersion[2] +"." + m_isVersion[3] + 
                                    ". close(false) failed. Some workers did not logoff.");
                        }
                        throw closeEx;
                    }
                }
                
                // Create the listener only when versionStr is determined.
                synchronized (m_initLock)
                {
                    // The listener and health reporter are created once per provider, named after
                    // the IS system and the version string current at that moment.
                    if (m_pch == null)
                    {
                        String appName = "Image Services " + m_isSystemName;
                        
                        m_pch = new ImageServicesPCH();
                        m_pch.setHealth(true);
                        m_listener = new Listener(
                            appName, 
                            m_isVersionStr, 
                            m_pch);
                        if (logger.isSummaryTraceEnabled())
                        {
                            logger.traceSummary("ImageServicesReplicationProvider: created PCH Listener " + 
                                m_listener.toString() + " for repository " + m_extRepository.get_DisplayName() + 
                                " " + m_extRepository.get_Id());
                        }
                    }
                }
                
            }
            catch (Exception ex)
            {
                if (logger.isDetailTraceEnabled())
                {
                    logger.traceDetail("ImageServicesReplicationProvider: Unable to retrieve IS Server version from: " + 
                        m_ssiConnectParams.isNCHName + ". Exception=" + ex);
                }
                // If this happened on startup, we don't have a previous IS version.
                if (prevISVersion[0] == 0)
                {
                    // On a failed first check every derived flag is reset and a
                    // RepositoryErrorException with suspend scope 3 is thrown. After an earlier
                    // success the failure is only traced: m_isVersionKnown stays false, so the
                    // next call retries, and pushWork and pullWork refuse to build new workers
                    // meanwhile.
                    m_isVersion = new long[]{0, 0, 0, 0};
                    m_isVersionStr = "IS Version Unknown";
                    m_bidiSupported = false;
                    m_annotSupported = false;
                    m_exportAnnot = false;
                    m_annotSec = false;
                    m_isVersionKnown = false;
                    throw new RepositoryErrorException(3, ex, ExceptionCode.IS_CONNECT_ERROR,
                        new Object[] { m_isSystemName });
                }
            }
            finally
            {
                if (logger.isDetailTraceEnabled())
                {
                    logger.traceDetail("Previous IS version for " + m_isSystemName + " is " 
                        + prevISVersion[0] + "." + prevISVersion[1] + "." + prevISVersion[2] + "." + prevISVersion[3]);
                    
                    logger.traceDetail("IS System level for " + m_isSystemName + " is " + m_isVersionStr + 
                        ", so BiDi is " + (m_bidiSupported ? "" : "not ") + "supported, Annotations are " 
                        + (m_annotSupported ? "" : "not ") 
                        + "supported. " 
                        + (m_bidiSupported ? "ExportAnnotation=" + m_exportAnnot + ". " : "")
                        + (m_bidiSupported ? "AnnotationSecurity=" + m_annotSec + ". " : "")
                        + "JVM argument REPL_DISABLE_IS_BIDI=" 
                        + ConfigValueLookup.getValueAsBoolean("com.fentanix.replication.DisableISBiDi", false)
                        + ". m_minIS412=" + m_minIS412);
                 
                }

                if (isServer != null)
                    isServer.logoff();
            }
        }
    }
    
    
    /**
     * Compare the IS version in the first parameter with the reference IS version as the second parameter.
     * @param isVersion
     * @param supportLevel
     * @return true if isVersion is at or above supportLevel, false otherwise.
     */
    private boolean isSupportedLevel(long[] isVersion, long[] supportLevel)
    {
        // Only as many parts are compared as the shorter array has.
        int length = 0;
        if (isVersion.length < supportLevel.length)
            length = isVersion.length;
        else
            length = supportLevel.length;
            
        boolean retval = true; // Initialization

        for (int i = 0; i < length; i++)
        {
            if ( isVersion[i] > supportLevel[i] ) 
                // More recent than supportLevel
                break;
            if ( isVersion[i] < supportLevel[i] )   
            {   // Older than supportLevel
                retval = false;
                break;
            }
        }
        
        return retval;
    }


    /**
     * Checks whether the replication provide object has already been initialized. 
     * If it is not initialized, an exception will be thrown.
     */
    private void checkInitialized()
    {
        if (!m_initialized)
        {
            EngineRuntimeException er = new EngineRuntimeException(ExceptionCode.IS_REPLICATION_PROVIDER_NOT_INITIALIZED,
                null, ExceptionContext.IS_REPLICATION_PROVIDER_NOT_INITIALIZED,
                new Object[] { m_name });
            logger.error("Throwing exception " + ExceptionCode.IS_REPLICATION_PROVIDER_NOT_INITIALIZED.toString(null), er);
            throw er;
        }
    }


    /**
     * This method takes a class symbolic name and returns the appropriate
     * ExternalClassInfo object.
     * @param classIdentity
     */
    private ExternalClassInfo fillECI(String classIdentity)
    {
        ExternalClassInfo eci = new ExternalClassInfo();
        
        eci.classIdentity = classIdentity;
        eci.displayName = classIdentity;
        eci.classFamily = "Document";
        
        // IS supplies the class's default domain and object store GUIDs. With no GUIDs, or a
        // default domain other than m_domainId, targetObjectStoreId stays unset.
        SSI_EM_DocClassGUIDs docGuids = m_isConfig.getISDocClassGUIDs(classIdentity);
        if ( docGuids != null )
        {   // The target object store is only filled when the class's default
            // domain is the domain we are running in.
            Id domId = new Id(docGuids.getDefDomainGUID());
            if ((domId != null) && domId.equals(m_domainId)) 
                eci.targetObjectStoreId = new Id(docGuids.getDefObjStoreGUID());
        }
            
        // Every IS class is reported as replicable in both directions, whatever the BiDi support.
        eci.replicableDirection = ReplicationDirection.BOTH;
        
        return eci;
    }


    /**
     * This method takes a property symbolic name and returns the appropriate
     * ExternalPropertyInfo object.
     * @param propertyIdentity
     */
    private ExternalPropertyInfo fillEPI(String propertyIdentity)
    {
        ExternalPropertyInfo epi = new ExternalPropertyInfo();
        
        epi.propertyIdentity = propertyIdentity;
        epi.displayName = propertyIdentity;
        // IS properties are always reported as single-valued.
        epi.cardinality = Cardinality.SINGLE;
        FN_IS_INX_IndexDesc idxDesc = m_isConfig.getIndexDesc(propertyIdentity);
    
        // The ten IS system properties listed in isImmutable can only be mapped inbound. Every
        // other property can be mapped both ways.
        if (isImmutable(propertyIdentity))
            epi.mappableDirection = ReplicationDirection.INBOUND;
        else
        	epi.mappableDirection = ReplicationDirection.BOTH;

        // Map the IS index type to a CE data type.
        switch (idxDesc.getType().getCardinal())
        {
        // The IS index type cardinal selects the data type: 49 gives DOUBLE; 51 and 56 give DATE;
        // 65 gives BOOLEAN; 66 to 71 give LONG; 50, 52 and any other value give STRING.
        case 49: epi.datatype = TypeID.DOUBLE;  break;
        case 50: epi.datatype = TypeID.STRING;  break;
        case 51:
        case 56: epi.datatype = TypeID.DATE; break;
        case 52: epi.datatype = TypeID.STRING;  break;
        case 65: epi.datatype = TypeID.BOOLEAN; break;
        case 66:
        case 67:
        case 68:
        case 69:
        case 70:
        case 71: epi.datatype = TypeID.LONG; break;
        default: epi.datatype = TypeID.STRING; break; // Set to String if invalid IS prop
        }
        
        return epi;
    }


    /**
     * Matches against ten fixed IS property names, ignoring case. "f_pages" and "F_DOCNUMBER" give
     * true, and any other name gives false.
     */
    public static boolean isImmutable (String propertyIdentity)
    {
        if ( (propertyIdentity.compareToIgnoreCase("F_DOCNUMBER"     ) != 0 ) &&
             (propertyIdentity.compareToIgnoreCase("F_DOCCLASSNUMBER") != 0 ) &&
             (propertyIdentity.compareToIgnoreCase("F_ENTRYDATE"     ) != 0 ) &&
             (propertyIdentity.compareToIgnoreCase("F_ARCHIVEDATE"   ) != 0 ) &&
             (propertyIdentity.compareToIgnoreCase("F_DELETEDATE"    ) != 0 ) &&
             (propertyIdentity.compareToIgnoreCase("F_RETENTOFFSET"  ) != 0 ) &&
             (propertyIdentity.compareToIgnoreCase("F_PAGES"         ) != 0 ) &&
             (propertyIdentity.compareToIgnoreCase("F_DOCTYPE"       ) != 0 ) &&
             (propertyIdentity.compareToIgnoreCase("F_DOCFORMAT"     ) != 0 ) &&
             (propertyIdentity.compareToIgnoreCase("F_DOCLOCATION"   ) != 0 ) )
        {
            return false;
        }
        return true;
    }

    /**
     * Closes all pull and push workers, retrying at most MAX_CLOSE_RETRIES times,
     * and logs off the shared SSI worker. If not all workers could be closed, an
     * EngineRuntimeException is thrown.
     * 
     * @param clearWorkersList whether the worker lists are cleared after closing
     */
    private void close(boolean clearWorkersList)
    {
        if (logger.isSummaryTraceEnabled())
        {
            logger.traceSummary("Closing ImageServicesReplicationProvider for " + m_extRepository.get_DisplayName()
                + " " + m_extRepository.get_Id() + ". IS system: " + m_isSystemName + ". clearWorkersList=" + clearWorkersList);
        }
        
        // Synchronize on the initLock so that the worker lists are not closed
        // concurrently from different threads.
        synchronized (m_initLock)
        {
            // Closing requires an initialized provider, so a second close() throws here.
            checkInitialized();

            int retry = 0;
            boolean done = false;
            // Same retry scheme as closeWorkers, but over every object store: up to
            // MAX_CLOSE_RETRIES passes with one second pauses. An interrupted sleep stops
            // retrying.
            while (!done && retry < MAX_CLOSE_RETRIES)
            {
                done = true;
                // Close Pull workers...
                synchronized (m_pullWorkers)
                {
                    Iterator itPWL = m_pullWorkers.values().iterator();
                    while (itPWL.hasNext())
                    {
                        List<PullWorker> pullWorkers = (List<PullWorker>)itPWL.next();
                        Iterator itPW = pullWorkers.iterator();
                        while (itPW.hasNext())
                        {
                            PullWorker pullWorker = (PullWorker)itPW.next();
                            if (pullWorker == null)
                            {
                                continue;
                            }
                            if ( pullWorker.close() == true )
                            {
                                pullWorker = null;
                            }
                            else
                            {
                                done = false;
                            }
                        }
                    }
                }

                // Close Push workers...
                synchronized (m_pushWorkers)
                {
                    Iterator itPWL = m_pushWorkers.values().iterator();
                    while (itPWL.hasNext())
                    {
                        List<PushWorker> pushWorkers = (List<PushWorker>)itPWL.next();
                        Iterator itPW = pushWorkers.iterator();
                        while (itPW.hasNext())
                        {
                            PushWorker pushWorker = (PushWorker)itPW.next();
                            if (pushWorker == null)
                            {
                                continue;
                            }
                            if ( pushWorker.close() == true )
                            {
                                pushWorker = null;
                            }
                            else
                            {
                                done = false;
                            }
                        }
                    }
                }
                // retry rises before the done test, so a successful pass ends the loop through the
                // while condition without sleeping.
                retry++;
                if (done) continue;
                // Wait a second before trying again.
                try
                {
                    Thread.sleep(1000);
                }
                catch (Exception e)
                {
                    break;
                }
            }

            // The shared delete-check session is logged off whether or not every worker closed.
            synchronized (m_SSIWorkerLock)
            {
                if (m_SSIWorker != null)
                {
                   m_SSIWorker.logoff();
                   m_SSIWorker = null;
                }
            }
            
            if (done)
            {
                // close() clears the lists, so pushWork or pullWork rebuild the workers after a
                // later initialize. The version-change path passes false and keeps them.
                if (clearWorkersList)
                {
                    m_pullWorkers.clear();
                    m_pushWorkers.clear();
                }
            }
            else
            {
                // Workers still open after the last pass make close fail with
                // IS_CLOSE_NOT_ALLOWED, and the lists are then kept.
                EngineRuntimeException ex = new EngineRuntimeException(
                    ExceptionCode.IS_CLOSE_NOT_ALLOWED, null,
                    ExceptionContext.IS_CLOSE_PROVIDER_FAILED, new Object[]
                    {
                        getName()
                    });
                logger.error("Throwing exception " + ExceptionCode.IS_CLOSE_NOT_ALLOWED.toString(null), ex);
                throw ex;
            }
        }
    }


    /**
     * Checks the properties modified by an update of a document whose class is mapped.
     * Modifying an inbound-only property is rejected; a journal entry is needed only
     * if an outbound mapped property was modified.
     * 
     * @param finalObj Document being examined for validity of update
     * @param chgRequest the ChangeRequest being examined.
     * @return whether a journal entry is needed
     */
    private boolean validateUpdateAllowed(Document finalObj, ChangeRequest chgRequest)
    {
        final String METHOD = "ISRP.validateUpdateAllowed: ";
        boolean needJournal = false;
        try {
            
            // The object store id comes from the document's own object reference, not from the
            // caller.
            String osIdent = finalObj.getObjectReference().getObjectStoreIdentity();
            Id osId = new Id(osIdent);
            
            String ceDclName = finalObj.get_ClassDescription().get_SymbolicName();
            Id ceDclId = finalObj.get_ClassDescription().get_Id();
    
            MappingConfig mapConfig = new MappingConfig(osId, m_extRepository.get_Id(), m_isConfig);
            // A CE class with no IS class mapping needs no journal, and its properties are not
            // checked.
            String ISdclName = mapConfig.getISDclName(ceDclId.toString());
            if (ISdclName == null) // CE class is not mapped
                return needJournal;

            if (logger.isDetailTraceEnabled())
                logger.traceDetail(METHOD + "ceDclId=" + ceDclId + ", ISdclName=" + ISdclName);
            
            // Inbound and outbound property maps for this class pair. Either may be null.
            ExternalPropertyMap inboundProps = mapConfig.getInboundProps(ISdclName, ceDclName);
            ExternalPropertyMap outboundProps = mapConfig.getOutboundProps(ceDclName, ISdclName);

            Iterator<PropertyImpl> propIter = chgRequest.getProperties().iterator();
            while(propIter.hasNext())
            {
                PropertyImpl modifiedProp = propIter.next();
                String cePropName = modifiedProp.getPropertyName();
                if (logger.isDetailTraceEnabled())
                    logger.traceDetail(METHOD + "ChangeRequest: modified property=" + cePropName);

                // When the inbound map reports a changed CE property as unidirectional, the change
                // is refused with IS_CANNOT_MODIFY_INBOUNDONLY_PROP, which vetoes the update.
                if (inboundProps != null && inboundProps.isUnidirectional(null, cePropName))
                {   // CE property is inbound-only (unidirectional inbound) property, and is now being modified
                    throw new EngineRuntimeException(ExceptionCode.IS_OUTBOUND_REPL_ERROR, null, 
                            ExceptionContext.IS_CANNOT_MODIFY_INBOUNDONLY_PROP, new Object[] { cePropName });
                }

                // For example, a request changing only an outbound mapped Title returns true,
                // while one changing only unmapped properties returns false.
                if (outboundProps != null && outboundProps.getMappedProperties().get(cePropName) != null)
                {   // CE property is outbound mapped, and thus we should journal the change
                       needJournal = true;
                }
            }
            return needJournal;
        }
        catch (EngineRuntimeException ex)
        {
            if (logger.isDetailTraceEnabled())
                logger.traceDetail(METHOD + "exception:" + ex);
            throw ex;
        }
    }

    /*-------------------------------
     * Checks that the CE class of the document (or the annotation's annotated
     * document) has an outbound class mapping. The class is looked up in the
     * ObjectStoreCache and the mapping in the ExternalMappingCache, which is
     * refreshed once if no mapping is found.
     */
    private void checkOutboundMapping(IndependentlyPersistableObject finalObj, ObjectStore srcObjStore, Id extRepId)
    {
        final String METHOD = "ISRP.checkOutboundMapping: ";
    	Document doc = null;
        Annotation annot = null;
    	if (finalObj instanceof Document)
    	{
    		doc = (Document)finalObj;
    		// A document without ClassDescription loaded is refreshed for it. The annotation path
    		// instead fetches the annotated document with ClassDescription and its singleton
    		// object and GUID properties.
    		if ( !doc.getProperties().isPropertyPresent("ClassDescription") )
    		{
    			PropertyFilter pf = new PropertyFilter();
    			pf.addIncludeProperty(2, null, null, "ClassDescription", null);
    			doc.refresh(pf);
    		}
    	}
    	else
    	{
    		annot = (Annotation) finalObj;
    		// The annotated object must be a Document; the cast is unchecked.
    		Id docId = ((Document)annot.get_AnnotatedObject()).get_Id();
    		PropertyFilter pf = new PropertyFilter();
    		pf.addIncludeProperty(1, null, null, "ClassDescription", null);
    		pf.addIncludeType(2, null, null, FilteredPropertyType.SINGLETON_OBJECT, null);
    		pf.addIncludeType(2, null, null, FilteredPropertyType.SINGLETON_GUID, null);
    		doc = Factory.Document.fetchInstance(srcObjStore, docId, pf);
    	}
    	
    	// The object store id is taken from its object reference identity and used as the key for
    	// both caches.
    	Id OSId = new Id(srcObjStore.getObjectReference().getObjectIdentity());
        
        Id ceDclId = doc.get_ClassDescription().get_Id();

        ObjectStoreCache osCache = ObjectStoreCache.getObjectStoreCache(OSId);
        // The CE class symbolic name comes from the object store's metadata cache, looked up by
        // class id.
        ClassInfo ceClassInfo = osCache.getClassInfo(ceDclId);
        
        String ceClassName = ceClassInfo.getSymbolicClassName();
        ExternalMappingCache extMapCache = ExternalMappingCache.getExternalMappingCache(OSId, extRepId);
        String isClassName = extMapCache.getOutboundClassMapping(ceClassName);
        // Don't bother looking deeper if we've got some mapping
        if (isClassName != null)
        {
        	if (logger.isDetailTraceEnabled())
        	{
        		logger.traceDetail(METHOD + "annot=" + ((annot==null)? "N/A" : annot.get_Id()) + 
        			", doc=" + doc.get_Id() + 
        			". CE dcl=" + ceClassName + ", OS=" + OSId + ", extRepId=" + extRepId + 
        			". Found outbound class mapping, IS dcl=" + isClassName);
        	}
            return;
        }
        
        /* Refresh the mapping cache and look again */
        ExternalMappingCache.checkCache(OSId);
        // A second lookup follows the cache check, so a single miss in the cached mapping does not
        // veto the change by itself.
        extMapCache = ExternalMappingCache.getExternalMappingCache(OSId, extRepId);
        isClassName = extMapCache.getOutboundClassMapping(ceClassName);
        if (isClassName == null)
        {
        	if (logger.isDetailTraceEnabled())
        	{
        		logger.traceDetail(METHOD + "annot=" + ((annot==null)? "N/A" : annot.get_Id()) + 
        			", doc=" + doc.get_Id() + 
        			", CE dcl=" + ceClassName + ", OS=" + OSId + ", extRepId=" + extRepId + 
        			". No outbound class mapping.");
        	}
        	// Without an outbound mapping for the CE class, the change is refused with
        	// IS_NO_OUTBOUND_MAPPING, naming the document and class. For an annotation, that is
        	// the annotated document's class.
        	throw new EngineRuntimeException(ExceptionCode.IS_OUTBOUND_REPL_ERROR, null, 
        			ExceptionContext.IS_NO_OUTBOUND_MAPPING, 
        			new Object[] { doc.get_Id().toString(), ceClassName });
        }
    }
}
