package com.fentanix.engine.tasks;

import com.fentanix.api.constants.DomainType;
import com.fentanix.api.core.Connection;
import com.fentanix.api.core.Factory;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Charsets;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.cbr.CBRConfiguration;
import com.fentanix.engine.cbr.CBRDispatcher;
import com.fentanix.engine.content.cache.ContentCache;
import com.fentanix.engine.context.DomainContext;
import com.fentanix.engine.gcd.GCD;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDListener;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.gcd.ServerConfigHelper;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.persist.ObjectStorePersister;
import com.fentanix.engine.upgrade.DomainUpgrader;
import com.fentanix.engine.upgrade.UpgradeDispatcher;
import com.fentanix.engine.upgrade.UpgradeLogger;
import com.fentanix.engine.upgrade.UpgraderRegistry;
import com.fentanix.engine.upgrade.db.UpgradeDbBase;
import com.fentanix.engine.util.Logger;
import com.fentanix.engine.util.SubjectCacheListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * The root task for the context of the domain.
 */
public class RootTask extends ScheduledBackgroundTask
{
    private static final Logger logger = Logger.getLogger(RootTask.class,SubSystem.Engine);
    
    private int pollingInterval = 1; // seconds
    private UpgradeLogger domainUpgradeLogger = null;
    /**
     * Reset by ObjectStoresListener to make the next run reload the object stores.
     */
    private Boolean allLoaded = false;
    private Object allLoadedLock = new Object();
    private boolean domainTasksStarted = false;
    private boolean gcdStarted = false;
    /**
     * Names of object stores whose skipped upgrade has already been logged, so each one is logged
     * only once.
     */
    private HashSet<String> loggedOSNames = new HashSet<String>();

    private final ObjectStoresListener gcdOSListener = new ObjectStoresListener(this);
    
    /**
     * Dynamic reconfiguration listener for Server tracing configuration.
     */
    private static final ConfigGCDListener configListener = new ConfigGCDListener();
    
    /**
     * Dynamic reconfiguration listener for subject cache control.
     */
    private static final SubjectCacheListener subjectCacheListener = new SubjectCacheListener();

    
    /** Instance of the tenant listener to stop/restart tasks */
    private TenantListener gcdTenantListener;
    
    // Used for tracking these settings in the presence of dynamic GCD updates
    private HashSet<String> specificObjectStores = null;
    
    /**
     * This is a synchronized map, but compound actions hold its monitor explicitly so that they
     * run as one step.
     */
    private final Map<Id,ArrayList<BackgroundTask>> mapOSIdToTaskList 
        = Collections.synchronizedMap(new HashMap<Id,ArrayList<BackgroundTask>>());
    
    /**
     * A plain map, only used while holding the monitor of mapOSIdToTaskList.
     */
    private final Map<Id,ArrayList<BackgroundTask>> mapOSIdToSiteTaskList 
        = new HashMap<Id,ArrayList<BackgroundTask>>();

    private final Map<Id,String> mapIdToName 
        = Collections.synchronizedMap(new HashMap<Id,String>());
    
    private final Map<Id,Id> mapOSIdtoSiteId = new HashMap<Id,Id>();

    private ArrayList<BackgroundTask> upgraderTaskList = new ArrayList<BackgroundTask>();
    private ArrayList<BackgroundTask> domainTaskList = null;

    /**
     * Construct a RootTask.
     */
    public RootTask()
    {
        super();
        mapIdToName.put(TaskManager.rootTaskId,"RootTask");
    }
    
    @Override
    protected String getName(Id objectId, String displayName)
    {
        return "RootTask";
    }

    @Override
    public long unitOfWork(Id objectId, GCDObject gcdObject)
    {
        // GCD.startup is retried on each run until it reports success. Nothing else happens until
        // then.
        if (!gcdStarted)
        {
            gcdStarted = GCD.startup(DomainContext.getCurrent());            
        }
        else if (GCD.isDomainAvailable())
        {
            if (!domainTasksStarted)
            {
                // Kick off automatic domain upgrades here
                upgradeDomain();
                GCDHelper.addListener(gcdOSListener);
                
                // Returning here leaves domainTasksStarted false, so the next run goes through
                // this block again. 10000L is the delay in milliseconds before that run.
                if (shouldStop()) return 10000L;
                
                startupDomainTasks();
                // Tenant contexts skip the config, subject cache and content cache setup. Only a
                // MASTER context also watches and starts the tenants.
                if (!DomainContext.getCurrent().getDomainType().equals(DomainType.TENANT))
                {
                    GCDHelper.addListener(configListener);
                    GCDHelper.addListener(subjectCacheListener);
                    // Applies the current subject cache settings once, right after registration.
                    subjectCacheListener.gcdUpdated();
                    
                    // Start up the cache.
                    ContentCache.startupCache();
                    if (DomainContext.getCurrent().getDomainType().equals(DomainType.MASTER))
                    {
                        gcdTenantListener = new TenantListener();
                        GCDHelper.addListener(gcdTenantListener);
                        // Starts every tenant defined in the GCD, whatever the tenant collection
                        // epoch is.
                        gcdTenantListener.startTenants();
                    }
                }
                domainTasksStarted = true;
                // Fetch the domain instance once the domain tasks have been started.
                Factory.Domain.fetchInstance((Connection)null, null, null);
            }
            // The load is attempted only while allLoaded is false. The object store listener can
            // reset that flag to make a later run load again.
            synchronized (allLoadedLock)
            {
                // After the first complete load, a run with allLoaded still true only returns the
                // polling interval.
                if ( (allLoaded == false) && (false==shouldStop()) )
                {
                    // Attempt to load all of the object stores into the OSPI (incl. obj store classes into JVM)
                    allLoaded = loadObjectStores();
    
                    // All stores are loaded and started, so the upgraders are no longer needed and
                    // are stopped. Their completion is logged.
                    if (allLoaded)
                    {
                        // Slow down the rate at which this task runs
                        pollingInterval = 300;
                        
                        // Shutdown the Upgraders - all Object Stores have been upgraded
                        stopUpgraders(true);
                    }
                    else
                    {
                        pollingInterval = 10;
                    }
                }
            }
        }
        else
        {
            // Any GCD fetch serves as a probe of the domain. A failure is swallowed, so the task
            // simply runs again after the current interval.
            try
            {
                // Try to fetch anything to confirm that the domain is available
                GCD.getObject(0, Id.createId());
            }
            catch (EngineRuntimeException ere)
            {
                // Throw away
            }
        }
        
        // pollingInterval is in seconds. It is 1 until loading is attempted, 10 while some stores
        // fail to load, and 300 once all are loaded. For example, 300 gives 300000 ms between
        // runs.
        return pollingInterval * 1000L;
    }

    /**
     * Perform shutdown of this task context.
     */
    @Override
    public void shutdown()
    {
        // Upgraders are stopped first, whether or not the domain tasks were ever started.
        stopUpgraders(false);
        
        // The cache, object store, tenant and domain tasks exist only after the first successful
        // start in unitOfWork. The domain tasks are stopped last.
        if(domainTasksStarted)
        {
            // Close the Content Cache.
            ContentCache.shutdownCache();

            shutdownObjectStoreTasks(); // shutdown all of the object store tasks
            // Tenant contexts have no tenants of their own to shut down.
            if(DomainContext.getCurrent().isTenant() == false)
            {
                shutdownTenantTasks();
            }
            shutdownDomainTasks();
            domainTasksStarted = false;
        }
    }

    @Override
    protected Logger getLogger()
    {
        return logger;
    }
    
    /**
     * startupDomainTasks - startup the P8 domain tasks
     */
    private void startupDomainTasks()
    {
        GCDObject domain = GCDHelper.getDomain();
        startDomain(domain.getId(), domain.getStringValue(GCDAttributeId.DOMAIN_NAME,0));
    }
    
    /**
     * Load all object stores.
     * 
     * @return  Returns true if all object stores have been loaded else false.
     */
    private boolean loadObjectStores()
    {
        // Start with true in the hope this remains true after investigation of all
        // object stores (finished starting versus failed to start)
        boolean allLoaded = true;
            
        // An empty or missing list counts as fully loaded. The caller then moves to the slow
        // polling interval and stops the upgraders, and the object store listener is not called.
        List objectStores = GCDHelper.getRawObjectStores();
        if((objectStores == null) || (objectStores.isEmpty()))
        {
            return allLoaded;
        }
        
        Iterator iter = objectStores.iterator();
        Runtime runtime = Runtime.getRuntime();
        int osNum = 0;
        boolean firstTime = true;
        
        //list of recently loaded Object Stores converted from the Raw Object Stores (GCDObjects)
        ArrayList<GCDObject> loadedObjectStores = new ArrayList<GCDObject>();
        // Stopping ends the loop early, but allLoaded may still be true. The return value is then
        // kept false because allStarted is never set.
        while((iter.hasNext())&&(false==shouldStop()))
        {  
            osNum++;
            GCDObject os = (GCDObject)iter.next();
            Id id = os.getId();
            
            // Get information from the GCD for the ObjectStore needed for logging
            boolean isStarted = isStarted(id);
            String osName = GCDHelper.getName(os);
            
            // Status 2 is kept only for stores that have no status entry yet. An existing status
            // survives until the outcome below replaces it.
            try 
            {
                // If there already is an upgrade status entry for this object store
                // then keep it.  Otherwise, put it in the initial state for now.
                UpgradeLogger.getObjectStoreUpgradeStatus(osName);
            }
            catch (NoSuchElementException nsee)
            {
                UpgradeLogger.setObjectStoreUpgradeStatus(osName, 2);
            }
            
            if (firstTime)
            {
                // The two-second pause and the forced GC happen only before the first store, and
                // only when info logging is on. The in-use memory is reported in KB; for example,
                // 536870912 bytes in use is logged as 524288K.
                if (logger.isInfoEnabled())
                {
                    // Wait a moment before taking the first memory snapshot
                    try
                    {
                        Thread.sleep(2000);
                    }
                    catch (Exception e)
                    {}
                    runtime.gc();
                    logger.info("Pre-load inuse memory = " 
                        + ((runtime.totalMemory()-runtime.freeMemory())/1024) + "K");
                }
                firstTime = false;
            }
            
            try
            {
                // Stores that are already started still have their cache fetched and their status
                // and revision refreshed on every pass. Only the warning, the memory log and the
                // hand-off to the listener are skipped.
                ObjectStoreCache osc = ObjectStoreCache.getObjectStoreCache(id);
                
                // Add it to the list of Object Stores we have loaded recently, AFTER the get is successful.
                // This will be passed to the listener for special handling...
                if(isStarted == false)
                {
                    loadedObjectStores.add(os);
                }
                
                String completedRevision = ObjectStoreCache.enforceNonUpgradingCache(osc);
                UpgradeLogger.setObjectStoreUpgradeStatus(osName, 1);
                UpgradeLogger.setObjectStoreSchemaRevision(osName, completedRevision);
                
                if(isStarted == true)
                {   // if it was already started all this has been taken care of already...
                    continue;
                }
                CBRConfiguration.logLCSEConfigurationWarning(osc);
                
                if (logger.isInfoEnabled())
                {
                    String gcInfo = "  without explicit GC";
                    // An explicit GC before each per-store memory figure happens only when summary
                    // trace is enabled, and the log line says which case applied.
                    if (logger.isSummaryTraceEnabled())
                    {
                        runtime.gc();
                        gcInfo = "  after explicit GC";
                    }
                    logger.info("After loading metadata for object store #"+osNum+": '"+osc.getObjectStoreName() 
                        + "' inuse memory = " 
                        + ((runtime.totalMemory()-runtime.freeMemory())/1024) + "K" + gcInfo);
                }
            }
            catch(Throwable t)
            {
                // The object store cache could not be loaded.
                //   If we got an exception indicating that the object store needs an upgrade then
                //   enqueue to UpgradeDispatcher.
                boolean upgradeTaskRequired = false;
                String currentRevision = null;
                
                // The schema revision is read only for engine exceptions. Other failures leave it
                // null, which selects status 2 rather than 5 below.
                if(t instanceof EngineRuntimeException)
                {
                    EngineRuntimeException ere = (EngineRuntimeException) t;

                    if (ere.getExceptionCode().equals(ExceptionCode.E_UPGRADE_REQUIRED) ||
                            ere.getExceptionCode().equals(ExceptionCode.E_OBJECT_STORE_UPGRADE_NOT_SUPPORTED))
                    {
                        upgradeTaskRequired = isUpgradeTaskRequired(os, ere);
                    }
                    
                    // Determine current revision for use below with logging
                    currentRevision = ObjectStoreCache.getObjectStoreDatabaseSchemaRevision(id);    
                }

                // Only a store that qualifies for this server is handed to the upgrade dispatcher.
                // Every other failure is just logged and retried later.
                if(upgradeTaskRequired)
                {
                    // enqueue to upgrade dispatcher
                    enqueueObjectStoreUpgraderTask(id, osName);
                    UpgradeLogger.setObjectStoreUpgradeStatus(osName, 0);
                    UpgradeLogger.setObjectStoreSchemaRevision(osName, currentRevision);
                }
                else
                {
                    // Log the failure; loading is retried when the scheduled item next fires.
                    logger.info("Can't load metadata cache for object store #"+osNum
                        +": '"+osName+"' : "+id.toString(), t);
                    
                    int upgradeState = (currentRevision != null) ? 5 : 2;
                    UpgradeLogger.setObjectStoreUpgradeStatus(osName, upgradeState);
                    UpgradeLogger.setObjectStoreSchemaRevision(osName, currentRevision);
                }
                allLoaded = false;
            }
        }
        
        boolean allStarted = false;
        if(false==shouldStop())
        {
            // Pass the list of recently loaded ObjectStores to the listener for management.
            allStarted = gcdOSListener.manageObjectStoreTasks(loadedObjectStores);
        }
        // Both conditions must hold. Stores that loaded but whose tasks could not start because of
        // an incompatible revision keep the fast polling interval.
        return (allLoaded && allStarted);
     }

    /**
     * The P8 domain tasks to be shutdown.
     */
    private void shutdownDomainTasks()
    {
        GCDObject domain = GCDHelper.getDomain();
        stopDomain(domain.getId(), domain.getStringValue(GCDAttributeId.DOMAIN_NAME,0));
    }

    /**
     * The P8 tenant tasks to be shutdown.
     */
    private void shutdownTenantTasks()
    {
        Iterator iter = GCDHelper.getRawTenants().iterator();
        while (iter.hasNext())
        {
            GCDObject obj = (GCDObject)iter.next();
            DomainContext.shutdownTenant(obj.getId());
        }
    }
    
    /**
     * The active ObjectStore tasks to be shutdown.
     */
    private void shutdownObjectStoreTasks()
    {
        Iterator iter = GCDHelper.getRawObjectStores().iterator();
        while (iter.hasNext())
        {
            GCDObject obj = (GCDObject)iter.next();
            stopObjectStore(obj.getId());
        }
    }
    
    /**
     * Upgrade the domain.
     * 
     * Upgrades the P8 domain based on the version string of the P8 domain object.
     * Verify that the upgrade path is supported and if so launch the domain upgrader.  
     */
    private void upgradeDomain()
    {
        // When automatic upgrades are disabled, no check of the domain version is made at all.
        if(TaskManager.autoUpgradeDisabled == true)
        {
            logger.info("Automatic upgrades are currently disabled; enable via property: "
                + "com.fentanix.engine.upgrade.AutoUpgradeDisabled=false");
            return;
        }

        int hopCount = 0;
        while( shouldStop() == false )
        {
            // The epoch is checked on every pass so that the version written by the previous
            // upgrade hop is read from the GCD.
            GCD.checkEpoch();
            
            GCDObject domain = GCDHelper.getDomain();
            String currentVersion = domain.getStringValue(GCDAttributeId.VERSION_STRING,0);
            
            if(currentVersion == null)
            {
                logger.info("No version information was found in P8 domain, setting version to "
                    + "4.0.1.00" 
                    + ".  Domain upgrade will begin.");
                currentVersion = "4.0.1.00";
            }
            
            // Perform the unsupported check first, then check for supported upgrade phases and
            // finally for the current version

            if (UpgraderRegistry.isUnsupportedDomainUpgraderPhase(currentVersion))
            {
                // log version and throw an exception since the upgrade path is not supported any longer
                UpgradeLogger.setDomainUpgradeStatus(
                    domain.getStringValue(GCDAttributeId.DOMAIN_NAME,0), 
                    0);
                EngineRuntimeException ere = new EngineRuntimeException(
                    ExceptionCode.E_DOMAIN_UPGRADE_NOT_SUPPORTED, new Object[]{currentVersion});
                setupDomainUpgradeLogger();
                domainUpgradeLogger.error(ere.getMessage());
                throw ere;
            }   
            else if (UpgraderRegistry.isDomainUpgraderPhase(currentVersion))
            {
                // The 3000 ms pause applies between hops only, not before the first one.
                if(hopCount > 0)
                {
                    // inter-hop delay
                    sleepMsecs(3000);
                }
                // start an upgrader for this level and wait for it to complete and shutdown
                startDomainUpgrader(domain.getStringValue(GCDAttributeId.DOMAIN_NAME,0));
                UpgradeLogger.setDomainUpgradeStatus(
                    domain.getStringValue(GCDAttributeId.DOMAIN_NAME,0), 
                    0);
                // This relies on startDomainUpgrader having replaced upgraderTaskList with a list
                // whose first entry is the domain upgrader.
                BackgroundTask domainUpgraderTask = upgraderTaskList.get(0);
                
                // The wait is repeated until the task reports that it has ended. After that the
                // entry is dropped, and the loop reads the version again for the next hop.
                while( domainUpgraderTask.hasEnded() == false )
                {
                    domainUpgraderTask.waitForThreadEnded();
                }
                upgraderTaskList.remove(0);
                hopCount++;
                continue;
            }
            else if ("5.2.1.0.71".equals(currentVersion))
            {
                // this version is current, so there is no need to upgrade
                UpgradeLogger.setDomainUpgradeStatus(
                    domain.getStringValue(GCDAttributeId.DOMAIN_NAME,0), 
                    1);
                break;
            }
            
            // if we get here, we don't know what this version string is,
            // so it is not supported; therefore, always fail...
            UpgradeLogger.setDomainUpgradeStatus(
                domain.getStringValue(GCDAttributeId.DOMAIN_NAME,0), 
                0);
            EngineRuntimeException ere = new EngineRuntimeException(
                ExceptionCode.E_DOMAIN_UPGRADE_NOT_SUPPORTED, new Object[]{currentVersion});
            setupDomainUpgradeLogger();
            domainUpgradeLogger.error(ere.getMessage());
            throw ere;
        }
    }
    
    /**
     * Determine whether an Object Store on this server needs an UpgradeDispatcher.
     * 
     * @param os  the object to qualify for an upgrade task
     * @param ere  for determining whether we return false in some error-logging situations
     * @return true if we think we should enqueue os to the UpgradeDispatcher
     */
    private boolean isUpgradeTaskRequired(GCDObject os, EngineRuntimeException ere)
    {
        boolean upgradeTaskRequired = false;
        
        // qualify the server against the object store
        // - don't upgrade object stores for other sites
        Id osSiteId = GCDHelper.getObjectSiteId(os);
        String name = os.getStringValue(GCDAttributeId.SYMBOLIC_NAME,0);
        boolean sameSite = GCDHelper.getServerSiteId().equals(osSiteId);
        // Disabled auto-upgrade is logged for same-site stores on every call, without the
        // once-per-name guard.
        if (sameSite && TaskManager.autoUpgradeDisabled)
        {
            logger.info("Automatic upgrades are currently disabled; enable via property: "
                + "com.fentanix.engine.upgrade.AutoUpgradeDisabled=false");
        }
        upgradeTaskRequired = sameSite && (TaskManager.autoUpgradeDisabled != true);
        
        // A list of specific object stores narrows the same-site result. Only listed names
        // qualify, and they are compared in lower case.
        if(upgradeTaskRequired && (TaskManager.upgradeSpecificObjectStores != null))
        {
            upgradeTaskRequired = false;
            // The list is built once. After that it stays non-null, even if empty, so later
            // changes to the property are not picked up.
            if(specificObjectStores == null)
            {
                if(logger.isDetailTraceEnabled())
                {
                    logger.traceDetail("Auto-upgrade - specific object stores have been specified: "
                        + TaskManager.upgradeSpecificObjectStores);
                }
                buildSpecificObjectStoreList();
            }
            if(specificObjectStores != null)
            {
                if(specificObjectStores.contains(name.toLowerCase()) == true)
                {
                    upgradeTaskRequired = true;
                }
                else if(loggedOSNames.contains(name) == false)
                {
                    // Log one message per server per startup for these which were excluded
                    getObjectStoreUpgradeLogger(name).info("ObjectStore '"+name+"' intentionally skipped on "
                        + "this server due to the presence of JVM property "
                        + "com.fentanix.engine.upgrade.ObjectStores");
                    loggedOSNames.add(name);
                }
            }
        }
        else if(sameSite == false && loggedOSNames.contains(name) == false)
        {
            // Log one message per server per startup for these which were excluded
            getObjectStoreUpgradeLogger(name).info("ObjectStore '"+name+"' intentionally skipped on "
                + "this server due to the ObjectStore not being a member of this server's Site");
            loggedOSNames.add(name);
        }
        // A qualifying store whose upgrade is not supported is logged as an error and not
        // enqueued.
        if(upgradeTaskRequired && 
            ere.getExceptionCode().equals(ExceptionCode.E_OBJECT_STORE_UPGRADE_NOT_SUPPORTED))
        {
            // The object store qualifies for this server but cannot be upgraded; log the error.
            getObjectStoreUpgradeLogger(name).error(ere.getMessage());
            upgradeTaskRequired = false;
        }
        
        return upgradeTaskRequired;
    }
    
    /**
     * Manage the list of ObjectStores targeted for special upgrade behavior.
     */
    private void buildSpecificObjectStoreList()
    {
        // The property lists object stores separated by commas, or names a file relative
        // to the working directory that lists one object store per line.
        // Names are trimmed and lower-cased to compare against the list from the GCD.
       
        specificObjectStores = new HashSet<String>();
        
        // Trailing empty entries are dropped by split, and blank entries are dropped below. For
        // example, " OS_A, os_b ,," becomes {"os_a", "os_b"}.
        String[] osList = TaskManager.upgradeSpecificObjectStores.split(",");
        // A single entry is first tried as a file path relative to user.dir, read as UTF-8 with
        // one name per line.
        if(osList.length == 1)
        {
            // This may be a relative path to a file.
            // If not, we will log a warning at the end.
            String path = System.getProperty("user.dir")+File.separator+osList[0];
            try 
            {
                FileInputStream fis = new FileInputStream(path);
                InputStreamReader isr = new InputStreamReader(fis, Charsets.CHARSET_UTF_8);
                BufferedReader in = new BufferedReader(isr);

                String line;
                ArrayList osListFromFile = new ArrayList<String>();
                while ((line = in.readLine()) != null)
                {
                    osListFromFile.add(line);
                }
                in.close();
                // An empty file leaves the single entry unchanged. The file name itself then
                // becomes the only name in the list.
                if(osListFromFile.size() > 0)
                {
                    osList = new String[osListFromFile.size()];
                    for(int i=0; i<osListFromFile.size(); i++)
                    {
                        osList[i] = (String) osListFromFile.get(i);
                    }
                }
            }
            catch (IOException ioe)
            {
                // log the file error here if it wasn't actually an object store name 
                if(GCDHelper.getNamedObject(osList[0], GCDObjectType.OBJECT_STORE, true) == null)
                {
                    setupDomainUpgradeLogger();
                    domainUpgradeLogger.warn("The value for JVM property '"+
                        "com.fentanix.engine.upgrade.ObjectStores"+
                        "' ("+osList[0]+") does not specify known object store nor does "+
                        "it reference an existing file at "+path);
                }
            }
        }
              
        if(osList.length > 0)
        {
            for(int i=0; i<osList.length; i++)
            {
                if(logger.isDetailTraceEnabled())
                {
                    logger.traceDetail("Adding specific object store: "+osList[i]);
                }
                String osName = osList[i].trim();
                if(osName.length() > 0)
                {
                    specificObjectStores.add(osName.toLowerCase());
                }
            }
        }
    }
    
    /**
     * Establish the domain upgrade logger.
     */
    private void setupDomainUpgradeLogger()
    {
        // The logger is created on first use and reused for the whole domain.
        if(domainUpgradeLogger == null)
        {
            String targetName = GCDHelper.getDomain().getStringValue(GCDAttributeId.DOMAIN_NAME,0);
            domainUpgradeLogger 
                = UpgradeLogger.getLogger(getClass(), targetName, true);
        }        
    }
    
    /**
     * Retrieve an object store upgrade logger.
     * 
     * @param targetName  the object store name
     * @return an UpgradeLogger for targetName
     */
    private UpgradeLogger getObjectStoreUpgradeLogger(String targetName)
    {
        return UpgradeLogger.getLogger(getClass(), targetName, false);
    }

    /**
     * Stop any and all currently active upgrader tasks.
     * @param allCompleted for logging, whether all object store upgrades have completed
     */
    private void stopUpgraders(boolean allCompleted)
    {
        if(upgraderTaskList.isEmpty() == false)
        {
            // The first task is kept so it can be released after the list has been stopped and
            // cleared.
            BackgroundTask bt = upgraderTaskList.get(0);
            if (allCompleted) 
            {
                logger.info("UpgradeDispatcher will now be stopped due to completion of all ObjectStore upgrades...");
            }
            TaskManager.stopTasks(upgraderTaskList);
            upgraderTaskList.clear();   // clear them from the list
            // Upgrade database state is cleaned up only after the tasks have been stopped.
            UpgradeDbBase.cleanupAll();
            bt.release();
        }
    }
    
    /**
     * Is this object store fully started up?
     * @param id  the id of the obj store to inspect
     * @return true if the objectstore is started, else false
     */
    private boolean isStarted(Id id)
    {
        Map<Id,ArrayList<BackgroundTask>> map = this.mapOSIdToTaskList;
        ArrayList<BackgroundTask> taskList = map.get(id);
        return (null != taskList);  // started if tasklist has been acquired
    }
    
    /**
     * Start the upgrade dispatcher if necessary, and enqueue the indicated object store
     * @param id  the id
     * @param name  the objectstore name
     */
    private void enqueueObjectStoreUpgraderTask(Id id, String name)
    {
        boolean startupRequired = true;
        
        // A running dispatcher is reused. One in an exception state is removed and a new one is
        // started.
        if (upgraderTaskList.isEmpty() == false)
        {
            // Is this the wrong type or has it failed?  If so, restart the Upgrader
            Object obj = upgraderTaskList.get(0);
            if (obj instanceof UpgradeDispatcher)
            {
                if(((UpgradeDispatcher)obj).inExceptionState())
                {
                    // The dispatcher has failed; remove it and start a new one.
                    upgraderTaskList.remove(0);
                    logger.warn("An unexpected condition has been detected in automatic upgrade.  "
                        + "Restarting UpgradeDispatcher.");
                    startupRequired = true;
                }
                else
                {
                    startupRequired = false;
                }
            }
            else 
            {
                logger.warn("An unexpected condition has been detected in automatic upgrade.  "
                    + "The current upgrader task is NOT an UpgradeDispatcher!  "
                    + "Current object is: "+obj.getClass().getName()+".  "
                    + "An UpgradeDispatcher will now be started.");
            }
        }
        
        if(startupRequired == true)
        {
            if(logger.isSummaryTraceEnabled() == true)
            {
                logger.traceSummary("Starting background task for ObjectStore UpgradeDispatcher");
            }
            ArrayList<BackgroundTask> newList = TaskManager.startTasks(TaskManager.upgradeDispatcherTasks, 
                TaskManager.upgradeDispatcherId, "UpgradeDispatcher");
            upgraderTaskList.addAll(newList);
            mapIdToName.put(TaskManager.upgradeDispatcherId,"UpgradeDispatcher");
        }
        // request the upgrade 
        UpgradeDispatcher.enqueueUpgraderTask(id, name);
    }

    /**
     * Stop the ObjectStore tasks for the indicated ObjectStore.
     * @param id  the object store id
     */
    private void stopObjectStore(Id id)
    {
        if(logger.isSummaryTraceEnabled())
        {
            // This read is only for the trace message and is done outside the lock.
            if (null != mapOSIdToTaskList.get(id))
            {
                logger.traceSummary("Stopping background tasks for ObjectStore '"+mapIdToName.get(id)+"'...");
            }
        }
        // The site task list is only touched while holding the monitor of mapOSIdToTaskList. That
        // keeps the two maps consistent.
        synchronized (mapOSIdToTaskList)
        {
            TaskManager.stopTasks(mapOSIdToTaskList,id);
            mapOSIdToSiteTaskList.remove(id);
        }
    }
    

    /**
     * Start the domain upgrader task for this server.
     * @param name  the domain's name, for logging
     */
    private void startDomainUpgrader(String name)
    {
        if(logger.isSummaryTraceEnabled())
        {
            logger.traceSummary("Starting background task for upgrade of P8 Domain '"+name+"'...");
        }
        // This replaces upgraderTaskList instead of adding to it. upgradeDomain waits on the first
        // entry and then removes it.
        upgraderTaskList = TaskManager.startTasks(TaskManager.upgraderTasks, DomainUpgrader.DomainUpgraderId, 
            name);
        mapIdToName.put(DomainUpgrader.DomainUpgraderId,name);
    }
    
    /**
     * Start the ObjectStore specific background tasks.
     * @param osObj  the ObjectStore
     * @param virtualServerSiteId  the site of this server
     * @return false if the object store schema revision is not compatible, else true
     */
    private boolean startObjectStore(GCDObject osObj, Id virtualServerSiteId)
    {
        Id id = osObj.getId();
        
        // An incompatible schema revision starts nothing and returns false. This keeps RootTask
        // polling every 10 seconds.
        if (!ObjectStoreCache.isObjectStoreSchemaRevisionCompatible(id))
        {
            return false;
        }
        
        // flush the identifier caches at startup
        ObjectStorePersister.flushObjectStoreCaches(id);
      
        String name = osObj.getStringValue(GCDAttributeId.SYMBOLIC_NAME,0);

        if(logger.isSummaryTraceEnabled() && (null == mapOSIdToTaskList.get(id)))
        {
            logger.traceSummary("Starting background tasks for ObjectStore '"+name+"'...");
        }
        Id objectStoreSiteId = GCDHelper.getObjectSiteId(osObj);
        synchronized (mapOSIdToTaskList)
        {
            // The check is repeated under the lock, so concurrent callers start a store's tasks
            // only once.
            if (null == mapOSIdToTaskList.get(id))
            {
                // First start tasks that don't depend on the object store being in this server's same site.
                ArrayList<BackgroundTask> osTasks = TaskManager.startTasks(TaskManager.objectStoreTasks, id, name);
                // Now, start the tasks that we are interested in provided the object store and server are 
                // in the same site.
                if(virtualServerSiteId != null && virtualServerSiteId.equals(objectStoreSiteId))
                {
                    if (logger.isSummaryTraceEnabled())
                    {
                        logger.traceSummary("Starting site-specific background tasks for ObjectStore '"
                            +name+"'...");
                    }
                    ArrayList<BackgroundTask> osSiteTasks = TaskManager.startTasks(TaskManager.objectStoreSiteTasks, id, name);
                    startCBRDispatchers(id, name, osSiteTasks);
                    // osTasks holds both groups of tasks. The site tasks are also kept on their
                    // own so they can be stopped without the others.
                    osTasks.addAll(osSiteTasks);
                    mapOSIdToSiteTaskList.put(id, osSiteTasks);
                }
                else
                {
                    if (logger.isSummaryTraceEnabled())
                    {
                        logger.traceSummary("ObjectStore '"+name+"' is not in the same site as the server "
                            +"so no site-specific background tasks will be started.");
                    }
                    warnIfNoServersInObjectStoreSite(name, objectStoreSiteId);
                    
                    mapOSIdToSiteTaskList.remove(id);
                }
                mapOSIdToTaskList.put(id, osTasks);
                mapIdToName.put(id,name);
                // The recorded site is what the object store listener compares against to detect a
                // site change.
                mapOSIdtoSiteId.put(id,objectStoreSiteId);
            }
        }
        return true;
    }
    
    /**
     * Start CBR dispatchers for an Object Store
     */
    private void startCBRDispatchers(Id objStoreId, String objStoreName, ArrayList<BackgroundTask> siteTasks)
    {
        ObjectStoreCache osc = ObjectStoreCache.getObjectStoreCache(objStoreId);
        ArrayList<CBRDispatcher.CBRDispatchHandle> handles = CBRDispatcher.getDispatchHandles(objStoreId);
        Iterator<CBRDispatcher.CBRDispatchHandle> iter = handles.iterator();
        while(iter.hasNext())
        {
            CBRDispatcher.CBRDispatchHandle dh = iter.next();
            String name = dh.getName();
            
            // A dispatcher that fails to start is logged, and the remaining index areas are still
            // processed.
            try
            {
                CBRDispatcher task = CBRConfiguration.getCBRDispatcher(osc, objStoreName, dh.getId(), name, 
                    dh.getType());
                // The dispatcher is added to the site list before it is run. A run that throws
                // still leaves it in the list.
                siteTasks.add(task);
                TaskManager.runTask(task,objStoreId,objStoreName);
            }
            catch(Throwable t)
            {
                logger.error("Exception starting a background task, class=CBRDispatcher, Object Store Id="+objStoreId
                    +", Object Store Name="+objStoreName+" Index Area="+name,t);
            }
        }
    }
    
    /**
     * Check the Index Areas defined for the CBR dispatchers.  If changes have been made
     * to the Index Areas the CBR dispatchers will be stopped or started as needed.
     * 
     * @param osId ObjectStore Id
     * @param osName ObjectStore name
     */
    public void checkCBRDispatchers(Id osId, String osName)
    {
        ObjectStoreCache osc = ObjectStoreCache.getObjectStoreCache(osId);
        ArrayList<CBRDispatcher.CBRDispatchHandle> handles = CBRDispatcher.getDispatchHandles(osId);
        
        // getObjectStoreTaskArray synchronizes on the same map. Java monitors are reentrant, so
        // the nested call does not block.
        synchronized (mapOSIdToTaskList)
        {
            ArrayList<BackgroundTask> masterTaskList = mapOSIdToTaskList.get(osId);
            if (masterTaskList == null)
                return;
            ArrayList<BackgroundTask> siteTaskList = mapOSIdToSiteTaskList.get(osId);
            ArrayList<BackgroundTask> taskList = getObjectStoreTaskArray(osId, CBRDispatcher.class);
            
            // Setup map of the available tasks
            if (taskList == null)
                taskList = new ArrayList<BackgroundTask>(0);
            // Running dispatchers and index areas are both keyed by index area id. The two maps
            // are compared to find dispatchers to stop and ones to start.
            HashMap<Id, BackgroundTask> tasks = new HashMap<Id, BackgroundTask>(taskList.size());
            HashMap<Id, String> indexAreas = new HashMap<Id, String>(handles.size());
            int taskCount = taskList.size();
            for (int i = 0; i < taskCount; i++)
            {
                CBRDispatcher c = (CBRDispatcher) taskList.get(i);
                tasks.put(c.getIndexAreaId(), c);
            }
            
            // Setup map of the index areas
            int handleCount = handles.size();
            for (int i = 0; i < handleCount; i++)
            {
                CBRDispatcher.CBRDispatchHandle dh = handles.get(i);
                indexAreas.put(dh.getId(), dh.getName());
            }
            
            // Check for tasks to stop
            taskCount = taskList.size();
            for (int i = 0; i < taskCount; i++)
            {
                CBRDispatcher c = (CBRDispatcher) taskList.get(i);
                if (!indexAreas.containsKey(c.getIndexAreaId()))
                {
                    // Every dispatcher found must still be in the master list. If one is missing,
                    // E_UNEXPECTED is thrown.
                    if (!masterTaskList.remove(c))
                        throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED);
                    if (siteTaskList != null)
                        siteTaskList.remove(c);
                    c.release();
                    if (logger.isDetailTraceEnabled())
                        logger.traceDetail("Dynamic stop of CBR dispatcher for OS: " + osName + ", Index Area: " + c.getIndexAreaId());
                }
            }
            
            // Check for tasks to start
            handleCount = handles.size();
            for (int i = 0; i < handleCount; i++)
            {
                CBRDispatcher.CBRDispatchHandle dh = handles.get(i);
                if (siteTaskList != null && !tasks.containsKey(dh.getId()))
                {
                    CBRDispatcher c = CBRConfiguration.getCBRDispatcher(osc, osName, dh.getId(), dh.getName(), dh.getType());
                    masterTaskList.add(c);
                    siteTaskList.add(c);
                    TaskManager.runTask(c, osId, osName);
                    if (logger.isDetailTraceEnabled())
                        logger.traceDetail("Dynamic start of CBR dispatcher for OS: " + osName + ", Index Area: " + dh.getName());
                }
            }
        }
    }
    
    
    /**
     * Warn if no servers are configured for the site of an object store.
     */
    private void warnIfNoServersInObjectStoreSite(String osName, Id siteId)
    {
        // All of the following work exists only to produce the warning, so it is skipped when
        // warnings are off.
        if (logger.isWarnEnabled()==false) return;
        
        String siteName = siteId.toString();
        List vsList;
        try 
        {
            GCDObject site = GCDHelper.getObject(siteId);
            siteName = site.getStringValue(GCDAttributeId.DISPLAY_NAME,0);
        }
        catch (Throwable t)
        {
            // keep the site id as the name if the site object cannot be fetched
        }
        
        try
        {
            vsList = GCDHelper.getVirtualServers(siteId);
        }
        catch (Throwable t)
        {
            // this could occur if the site has been deleted already
            logger.warn("Failed to fetch virtual servers for site '"+siteName+"' of object store '"+osName+"'.");
            return;
        }
        if (vsList.isEmpty())
        {
            logger.warn("There are no servers configured for site '"+siteName
                +"'.  Some background processing will not take place for object store '"+osName+"'.");
        }
    }
    
    
    /**
     * Get the active tasks of a given type associated with an ObjectStore.
     * 
     * @param id The ObjectStore ID.
     * @param clz The type of task to be fetched.
     * @return the matching tasks, or null if there are none
     */
    public ArrayList<BackgroundTask> getObjectStoreTaskArray(Id id, Class clz)
    {
        ArrayList<BackgroundTask> res = new ArrayList<BackgroundTask>();
        
        synchronized (mapOSIdToTaskList)
        {
            ArrayList<BackgroundTask> taskList = mapOSIdToTaskList.get(id);
            Iterator<BackgroundTask> iter = null;
            if(null != taskList)
            {
                BackgroundTask task;
                iter = taskList.iterator();
                while(iter.hasNext())
                {
                    task = iter.next();
                    // Subclasses match as well. getObjectStoreTask matches the exact class only.
                    if (true == TaskManager.isSubClassOf(task.getClass(), clz)) {
                        res.add(task);
                    }
                }
            }

            // Returns null rather than an empty list when nothing matches.
            if (res.size() > 0) {
                return res;
            }
        }

        if(logger.isDetailTraceEnabled())
        {
            logger.traceDetail("Unable to find ObjectStore task "+id+" for "+clz);
        }
        return null;
    }
    
    /**
     * Manage the site-specific ObjectStore tasks.
     * When a site assignment is removed, stop the site-specific tasks.
     * When a site assignment is made, start the site-specific tasks.
     * 
     * @param osObj  the ObjectStore to check for starting up or shutting down
     * @param virtualServerSiteId  our site, being the key to whether any tasks should be up
     */
    private void manageObjectStoreSiteTasks(GCDObject osObj, Id virtualServerSiteId)
    {
        Id id = osObj.getId();
        String name = osObj.getStringValue(GCDAttributeId.SYMBOLIC_NAME,0);
        Id objectStoreSiteId = GCDHelper.getObjectSiteId(osObj);
        synchronized (mapOSIdToTaskList)
        {
            List<BackgroundTask> allTasks = mapOSIdToTaskList.get(id);
            // Stores whose tasks have not been started are left alone.
            if(null == allTasks)
            {
                // The object store tasks have not been started; nothing to manage.
                return;
            }
            // No site tasks are running, so they are started only if the sites now match. The
            // reverse case below stops them when the sites no longer match. Any other combination
            // needs no change.
            if(null == mapOSIdToSiteTaskList.get(id))
            {
                if(virtualServerSiteId != null && virtualServerSiteId.equals(objectStoreSiteId))
                {
                    if (logger.isSummaryTraceEnabled())
                    {
                        logger.traceSummary("Starting site-specific background tasks for ObjectStore '"
                            +mapIdToName.get(id)+"'...");
                    }
                    ArrayList<BackgroundTask> siteTasks = TaskManager.startTasks(TaskManager.objectStoreSiteTasks, id, name);
                    startCBRDispatchers(id, name, siteTasks);
                    allTasks.addAll(siteTasks);
                    mapOSIdToSiteTaskList.put(id,siteTasks);
                }
            }
            else if((virtualServerSiteId == null || !virtualServerSiteId.equals(objectStoreSiteId)))
            {
                if (logger.isSummaryTraceEnabled())
                {
                    logger.traceSummary("Stopping site-specific background tasks for ObjectStore '"
                        +mapIdToName.get(id)+"'...");
                }
                
                ArrayList<BackgroundTask> siteTasks = mapOSIdToSiteTaskList.get(id);
                TaskManager.stopTasks(siteTasks);

                ArrayList<BackgroundTask> newAllTasks = new ArrayList<BackgroundTask>();
                for(int iTask=0; iTask<allTasks.size(); iTask++)
                {
                    BackgroundTask task = allTasks.get(iTask);
                    for(int iSiteTask=0; iSiteTask<siteTasks.size(); iSiteTask++)
                    {
                        BackgroundTask siteTask = siteTasks.get(iSiteTask);
                        // Site tasks are removed by identity, and the order of the remaining tasks
                        // is kept.
                        if(siteTask == task)
                        {
                            task = null;
                            break;
                        }
                    }
                    if(task != null)
                    {
                        newAllTasks.add(task);
                    }
                }
                warnIfNoServersInObjectStoreSite(mapIdToName.get(id), objectStoreSiteId);
                
                // The full list is replaced with a new list rather than changed in place.
                mapOSIdToTaskList.put(id, newAllTasks);
                mapOSIdToSiteTaskList.remove(id);
            }
        }
    }
    
    
    /**
     * Start up the Domain tasks.
     * 
     * @param id The Domain ID.
     * @param name The name to be used to represent this task (context).
     */
    private void startDomain(Id id, String name)
    {
        if(logger.isSummaryTraceEnabled())
        {
            logger.traceSummary("Starting background tasks for P8 Domain '"+name+"'...");
        }
        // Domain tasks are started once. Later calls only log.
        if(null == domainTaskList)
        {
            // The trace configuration is updated before the domain tasks start. The config
            // listener is only registered afterwards.
            if(DomainContext.getCurrent().getDomainType().equals(DomainType.TENANT) == false){
                // Must update first so tracing is set up properly at engine.
                ConfigGCDListener.updateTraceLoggingConfig();
            }
            domainTaskList = TaskManager.startTasks(getDomainTaskList(), id, name);
            mapIdToName.put(id, name);
        }
    }

    /**
     * Return the correct set of background tasks to run based on the type of domain context (master or tenant).
     * @return  the classes to run for the current context
     */
    private Class[] getDomainTaskList()
    {
        if(DomainContext.getCurrent().getDomainType().equals(DomainType.TENANT))
        {
            return TaskManager.tenantDomainTasks;
        }
        else
        {
            if (CBRConfiguration.isK2VerityJarInstalled()) 
            {
                return TaskManager.masterDomainTasksVerity;
            }
            else
            {
                return TaskManager.masterDomainTasks;
            }
        }
    }
    
    /**
     * Stop the active Background tasks associated with the domain.
     */
    private void stopDomain(Id id, String name)
    {
        if(logger.isSummaryTraceEnabled())
        {
            logger.traceSummary("Stopping background tasks for P8 Domain '"+name+"'...");
        }
        if (null != domainTaskList)
        {
            // The list is wrapped in a one-entry map so that the map-based stopTasks can be used.
            HashMap<Id,ArrayList<BackgroundTask>> domainTaskMap = new HashMap<Id,ArrayList<BackgroundTask>>();
            domainTaskMap.put(id, domainTaskList);
            TaskManager.stopTasks(domainTaskMap,id);
        }
    }

    /**
     * Get a task associated with an ObjectStore.
     * 
     * This will get only the first task with a class that equals the one specified.
     * 
     * @param id The ObjectStore ID.
     * @param clz The type of task to be fetched.
     * @return The task if it is currently loaded.
     */
    public BackgroundTask getObjectStoreTask(Id id, Class clz)
    {
        boolean taskFound = true;
        
        synchronized (mapOSIdToTaskList)
        {
            ArrayList<BackgroundTask> taskList = mapOSIdToTaskList.get(id);
            Iterator<BackgroundTask> iter = null;
            if(null != taskList)
            {
                BackgroundTask task;
                iter = taskList.iterator();
                while(iter.hasNext())
                {
                    task = iter.next();
                    if (task.getClass().equals(clz))
                        return task;
                }

                // If we got here, then we didn't find a task.
                taskFound = false;
            }
        }

        // The failure is logged only when the store has tasks but none of the requested class. A
        // store that has not been started returns null without a message.
        if(taskFound == false && logger.isDetailTraceEnabled())
        {
            logger.traceDetail("Unable to find ObjectStore task "+id+" for "+clz);
        }
        return null;
    }
    
    /**
     * Get a P8 domain task for the associated class.
     * 
     * This does not wait for the P8 domain tasks to be started; if they have
     * not been started yet, null is returned.
     * 
     * @param clz The class of the object associated with the task to be returned.
     * @return The associated task or null if not found.
     */
    public BackgroundTask getDomainTask(Class clz)
    {
        if(domainTaskList != null)
        {
           // The lookup holds the list's own monitor and matches the exact class.
           synchronized (domainTaskList)
           {
               Iterator<BackgroundTask> iter = domainTaskList.iterator();
               while(iter.hasNext())
               {
                   BackgroundTask task = iter.next();
                   if (task.getClass().equals(clz))
                       return task;
               }
           }
            logger.warn("Unable to find Domain task  for "+clz);
        }
        return null;
    }

    /**
     * Listener for GCD events related to Tenants.
     * 
     * This listener maintains the creation of tenant domains on the local 
     * server.  The TenantDomainTasks will be started or stopped as needed.
     */
    private static class TenantListener implements GCDListener
    {
        private Id idTenantCollection;
        /**
         * Both epochs start at -1, so the first comparison counts as a change unless the epoch
         * really is -1.
         */
        private long lastTenantCollectionEpoch = -1;
        private long lastMasterEpoch = -1;

        @Override
        public void gcdUpdated()
        {
            // First update the tenant handling.
            startTenants(false);
            
            // Check for changes to the Authentication Realm
            DomainContext domCtx = DomainContext.getCurrent();
            if(domCtx.isTenant() == false)
            {
                // This is the master domain; so we can check for a change in the Authentication Realm.
                GCDObject masterObj = GCDHelper.getDomain();
                long checkMasterEpoch = masterObj.getEpoch();
                // Realm handling runs only when the master domain object's epoch changes, not on
                // every GCD update.
                if(lastMasterEpoch != checkMasterEpoch){
                    long prevMasterEpoch = lastMasterEpoch;
                    lastMasterEpoch = checkMasterEpoch;
                    String realmName = masterObj.getStringValue(GCDAttributeId.REALM_NAME,0);
                    // The master realm changed from one non-null value to another value, or to
                    // null. If it is now null or empty, tenants that were marked invalid are
                    // cleared back to null.
                    if ((domCtx.getRealmName() != null) && (!domCtx.getRealmName().equals(realmName)))
                    {
                        domCtx.setRealmName(realmName);
                        if ((realmName == null) || (realmName.length() == 0))
                        {
                            List<DomainContext> allTenants = DomainContext.getTenants();
                            Iterator<DomainContext> dcIter = allTenants.iterator();
                            while(dcIter.hasNext())
                            {
                                DomainContext tdc = dcIter.next();
                                if ("<InvalidAuthenticationRealmName>".equals(tdc.getRealmName()))
                                {
                                    tdc.setRealmName(null);
                                }
                            }
                        }
                    }
                    else if ((domCtx.getRealmName() == null) && (realmName != null))
                    {
                        domCtx.setRealmName(realmName);
                        List<DomainContext> allTenants = DomainContext.getTenants();
                        if (allTenants.size() > 0)
                        {
                            // Any tenant DomainContext in existence when the Master's authentication
                            // realm transitions away from null may have been created in a shared
                            // application server configuration.  Set the tenant ARN to something
                            // that won't match.
                            logger.warn("Master ARN transitioning from null to '"+realmName
                                +"'.  Setting tenant ARNs to invalid value.  prevMasterEpoch = "+prevMasterEpoch);
                            Iterator<DomainContext> dcIter = allTenants.iterator();
                            while(dcIter.hasNext())
                            {
                                DomainContext tdc = dcIter.next();
                                tdc.setRealmName("<InvalidAuthenticationRealmName>");
                            }
                        }
                    }
                }                
            }
        }
        
        /**
         * Prepare for the notifications of GCD changes.
         * 
         * Ensure that any previously defined Tenants are started up.
         */
        public void startTenants()
        {
            startTenants(true);
        }

        /**
         * Ensure that defined tenants are started.
         * 
         * This method ensures that any previously defined Tenants are 
         * currently started.
         * 
         * @param startAll Start all tenants, regardless of epoch changes.
         */
        private void startTenants(boolean startAll)
        {
            boolean tenantCollectionHasChanged = false;
            // get the tenant collection
            if(null == idTenantCollection)
            {
                List children = GCD.getCollection(0,Id.ZERO_ID,GCDObjectType.TENANTS);
                if((null == children) || (0 == children.size()))
                {
                    // no tenant collection yet
                }
                else
                {
                    // there is exactly one organizational node for tenants
                    GCDObject gcdTenants = (GCDObject) children.get(0);
                    idTenantCollection = gcdTenants.getId();
                }
            }
            if(null != idTenantCollection)
            {
                // Check the epoch of the tenant collection.
                GCDObject gcdTenantCollection = GCD.getObject(0,idTenantCollection);
                long checkTenantEpoch = gcdTenantCollection.getEpoch();
                if(lastTenantCollectionEpoch != checkTenantEpoch)
                {
                    tenantCollectionHasChanged = true;
                    lastTenantCollectionEpoch = checkTenantEpoch;
                }
            }
            // Unless every tenant is being started, nothing is done while the tenant collection
            // epoch is unchanged.
            if(!tenantCollectionHasChanged && !startAll)
            {   // the tenants haven't changed and we're not starting all...
                return;
            }
            
            // Check if any tenants have been removed.
            List<DomainContext> allTenants = DomainContext.getTenants();
            Iterator<DomainContext> dcIter = allTenants.iterator();
            while(dcIter.hasNext())
            {
                DomainContext dc = dcIter.next();
                // A running tenant whose GCD object can no longer be found has been deleted, so it
                // is shut down before new tenants are started.
                if(GCDHelper.getObjectNoError(dc.getId()) == null)
                {
                    // Shutdown the tenant
                    DomainContext.shutdownTenant(dc.getId());
                }
            }
            
            List tenants = GCDHelper.getRawTenants();
            if((tenants != null) && (tenants.isEmpty() == false))
            {
                // Start up any tenants that have not been started.
                Iterator iter = tenants.iterator();
                while (iter.hasNext())
                {
                    GCDObject tenantObj = (GCDObject)iter.next();
                    if(!DomainContext.isTenantStarted(tenantObj.getId()))
                    {
                        DomainContext.startupTenant(tenantObj);
                    }
                    else if (!startAll)
                    {
                        // Is just a change to the tenant configuration.
                        DomainContext tenantCtx = DomainContext.getTenant(tenantObj.getId().toString());
                        
                        // Update the realm name
                        String realmName = tenantObj.getStringValue(GCDAttributeId.REALM_NAME,0);
                        if(realmName != null)
                        {
                            tenantCtx.setRealmName(realmName);
                        }
                        else
                        {
                            // If the master has a non-null ARN then require all the tenants
                            // to be defined with an ARN as well.
                            String masterRealm = DomainContext.getMaster().getRealmName();
                            // A tenant with no realm name of its own is given the invalid marker
                            // whenever the master has a realm. This keeps it from matching while
                            // the master requires one.
                            tenantCtx.setRealmName((masterRealm != null) ? "<InvalidAuthenticationRealmName>" : null);
                        }
                        
                        String symbolicName = tenantObj.getStringValue(GCDAttributeId.SYMBOLIC_NAME,0);
                        if (!tenantCtx.getSymbolicName().equals(symbolicName)) 
                        {
                            tenantCtx.setSymbolicName(symbolicName);
                        }
                        
                        String schemaName = tenantObj.getStringValue(GCDAttributeId.DATABASE_SCHEMA_NAME,0);
                        if (!tenantCtx.getSchemaName().equals(schemaName)) 
                        {
                            tenantCtx.setSchemaName(schemaName);
                        }

                        String masterAdminGroupSID = tenantObj.getStringValue(GCDAttributeId.MASTER_ADMIN_GROUP_SID,0);
                        String ctxMasterAdminGroupSID = tenantCtx.getMasterAdminGroupSID();
                        // The SID is compared in both directions so that a change from null to a
                        // value, or from a value to null, is also applied.
                        if((masterAdminGroupSID != null && !masterAdminGroupSID.equals(ctxMasterAdminGroupSID)) 
                        	|| (ctxMasterAdminGroupSID != null && !ctxMasterAdminGroupSID.equals(masterAdminGroupSID)))
                        {
                            tenantCtx.setMasterAdminGroupSID(masterAdminGroupSID);
                        }
                    }
                }
            }
        }
    }
  
    /**
     * Listener for GCD events related to object stores.
     * 
     * This listener maintains the creation of background tasks associated with
     * the object stores on the local server.  When an object store is created
     * or destroyed the local object store related tasks will be updated.  In 
     * addition, when an object store or this server changes its site assignment,
     * the site specific tasks will be updated.
     */
    private static class ObjectStoresListener implements GCDListener
    {
        private Id idObjectStoreCollection;
        /**
         * Starts at 0, so the first comparison counts as a change unless the collection epoch is
         * 0.
         */
        private long lastOSCollectionEpoch;
        private Id virtualServerSiteId;
        RootTask parent; // for easy access to members
        
        public ObjectStoresListener(RootTask parent)
        {
            this.parent = parent;
        }
        
        @Override
        public void gcdUpdated()
        {
            manageObjectStoreTasks(null);
        }
        
        /**
         * Ensure that defined object stores are started, and stop or check the others as needed.
         * 
         * @param recentlyLoadedObjectStores the object stores just loaded, or null when called for a GCD update
         * @return whether all object stores were started
         */
        private boolean manageObjectStoreTasks(ArrayList<GCDObject> recentlyLoadedObjectStores)
        {
            //used to determine if the handler should do anything
            boolean osCollectionHasChanged = false;
            boolean vsSiteIdHasChanged = false;
            
            boolean allStarted = true; 
            
            //used for local iterating
            Iterator iter = null;
            
            // get the ObjectStore collection
            if(null == idObjectStoreCollection)
            {
                List children = GCD.getCollection(0,Id.ZERO_ID,GCDObjectType.OBJECT_STORES);
                if((null == children) || (0 == children.size()))
                {
                    // no object store collection yet
                }
                else
                {
                    // there is exactly one organizational node for object stores
                    GCDObject gcdObjectStores = (GCDObject) children.get(0);
                    idObjectStoreCollection = gcdObjectStores.getId();
                }
            }
            if(null != idObjectStoreCollection)
            {
                GCDObject gcdOSCollection = GCD.getObject(0,idObjectStoreCollection);
                long checkOSEpoch = gcdOSCollection.getEpoch();
                if(lastOSCollectionEpoch != checkOSEpoch)
                {
                    osCollectionHasChanged = true;
                    lastOSCollectionEpoch = checkOSEpoch;
                }
            }
            
            // Check for a change in the virtual server's site assignment
            GCDObject virtualServer = GCDHelper.getVirtualServer();
            Id checkVSSiteId = virtualServer.getIdValue(GCDAttributeId.SITE,0);
            // While this server has no site, virtualServerSiteId stays null, so every call counts
            // as a site change and the started object stores are checked again.
            if(virtualServerSiteId == null || !virtualServerSiteId.equals(checkVSSiteId))
            {
                vsSiteIdHasChanged = true;
                virtualServerSiteId = checkVSSiteId;
            }
            
            // Calls from loadObjectStores pass a non-null list, so they never return early here.
            // Only a GCD update with no collection epoch change and no site change skips the work.
            if (!osCollectionHasChanged && !vsSiteIdHasChanged && recentlyLoadedObjectStores == null)
            {   // nothing has changed so don't spend any time trying to figure out about object stores
                return allStarted;
            }
            
            // the object stores currently started on this server are the task map keys
            Set<Id> toBeStopped = null;
            synchronized (parent.mapOSIdToTaskList)
            {
                // This is a snapshot of the object stores started on this server, taken under the
                // map's monitor. After the loop below removes every store still defined in the
                // GCD, the remaining ids are stores that no longer exist.
                toBeStopped = new HashSet<Id>(parent.mapOSIdToTaskList.keySet());
            }
            ArrayList<GCDObject> toBeChecked = new ArrayList<GCDObject>();
            List toBeStarted = recentlyLoadedObjectStores;
            if(toBeStarted == null)
            {
                toBeStarted = GCDHelper.getRawObjectStores();
            }
            
            // On the GCD-update path, stores that are already started are moved from the start
            // list to the check list. That leaves toBeStarted holding only stores that are not yet
            // running.
            if(recentlyLoadedObjectStores == null)
            {
                // object stores already started are moved to the list to be checked
                iter = toBeStarted.iterator();
                GCDObject os;
                Id id;
                while(iter.hasNext())
                {
                    os = (GCDObject)iter.next();
                    id = os.getId();
                    if (true == toBeStopped.remove(id))
                    {
                        iter.remove();
                        toBeChecked.add(os); // to be checked for site id change
                    }
                }
            }
            // Tasks are stopped only on the GCD-update path and only when the collection epoch
            // moved. A list of recently loaded stores never stops anything.
            if(osCollectionHasChanged)
                if(recentlyLoadedObjectStores == null)
                {
                    iter = toBeStopped.iterator();
                    while(iter.hasNext())
                    {
                        Id id = (Id)iter.next();
                        parent.stopObjectStore(id);
                    }
                }
            
            if(osCollectionHasChanged || recentlyLoadedObjectStores != null)
            {
                iter = toBeStarted.iterator();
                while(iter.hasNext())
                {
                    GCDObject os = (GCDObject)iter.next();
                    if(parent.startObjectStore(os,virtualServerSiteId) == false)
                    {
                        allStarted = false;
                    }
                }
                // Forces the next run of RootTask to reload the object stores. When this listener
                // is called from loadObjectStores, the reset is overwritten by the value that
                // loadObjectStores returns, so it only has an effect on the GCD-update path.
                parent.allLoaded = false;   // have RootTask reload the object stores
            }
            
            // check the already started object stores for site assignment changes
            iter = toBeChecked.iterator();
            while(iter.hasNext())
            {
                boolean osSiteHasChanged = false;
                
                GCDObject os = (GCDObject)iter.next();
                
                Id objectStoreSiteId = GCDHelper.getObjectSiteId(os);
                Id prevSiteId = parent.mapOSIdtoSiteId.get(os.getId());
                if(prevSiteId == null || !prevSiteId.equals(objectStoreSiteId))
                {
                    osSiteHasChanged = true;
                    parent.mapOSIdtoSiteId.put(os.getId(), objectStoreSiteId);
                }
                
                if( vsSiteIdHasChanged || osSiteHasChanged )
                {
                    if (logger.isSummaryTraceEnabled())
                    {
                        logger.traceSummary("Checking site-specific background tasks for ObjectStore '"
                            +os.getStringValue(GCDAttributeId.SYMBOLIC_NAME,0)+"'...");
                    }   
                    parent.manageObjectStoreSiteTasks(os,virtualServerSiteId);
                }
            }

            return allStarted;
        }

    }

    /**
     * Dynamic reconfiguration listener for Server tracing configuration.
     */
    private static class ConfigGCDListener implements GCDListener{
        private static GCDObject lastTLCObj;

        @Override
        public void gcdUpdated(){
            updateTraceLoggingConfig();            
            updateScheduledPoolExecutor();
        }
        
        private static void updateTraceLoggingConfig(){
            // The previous configuration object is passed back on each update and replaced with
            // the result.
            lastTLCObj = ServerConfigHelper.updateTraceLoggingConfiguration(lastTLCObj);
        }
        
        /**
         * Notify the scheduled and worker pool executors of the GCD update.
         */
        private static void updateScheduledPoolExecutor(){
            ScheduledPoolExecutor.getInstance().GCDUpdated();
            WorkerPoolExecutor.getInstance().GCDUpdated();
        }
    }
}
