/*
 * Runs as a scheduled background task that keeps one CFSImportAgentDispatcher running for each
 * fixed content device (FCD) that has a federation database and is enabled for the current site.
 * Each scheduled unitOfWork call checks whether the GCD object's epoch changed or a GCD
 * notification arrived, and only then rebuilds the dispatcher set. gcdUpdated, called through the
 * GCDHelper listener, sets the shared isGCDUpdated flag and wakes the task at once. The rebuild
 * walks the raw FCD list, starts dispatchers that are missing, refreshes the force-updates setting
 * on running ones, and releases dispatchers whose FCD no longer qualifies.
 */
package com.fentanix.engine.content.cfs_import_agent;

import com.fentanix.api.admin.Site;
import com.fentanix.api.core.Domain;
import com.fentanix.api.core.Factory;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDListener;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.tasks.ScheduledBackgroundTask;
import com.fentanix.engine.tasks.TaskManager;
import com.fentanix.engine.util.Logger;
import com.fentanix.pch.Event;
import com.fentanix.pch.Meter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CFSImportAgent extends ScheduledBackgroundTask implements GCDListener
{
    private static Logger logger = Logger.getLogger(CFSImportAgent.class, SubSystem.CFSImportAgent);            
    /**
     * Starts true so the first unitOfWork call rebuilds the dispatchers; it is read and written
     * only through testAndSetGCDUpdatedFlag.
     */
    boolean isGCDUpdated = true;

    // maps the id of each FCD to the CFS import agent dispatcher that is currently running for it
    private Map mapFCDIdToTask = new HashMap();
    /**
     * Epoch of the GCD object seen on the last call; starting at -1 makes any other first epoch
     * count as a change.
     */
    private long currentGcdEpochId=-1L;
    
    // caches the mapping which is required during import
    private CFSMappingFactory mappingFactory=new CFSMappingFactory();
    
    // perfmon group name for the CFS Import Agent
    private static final String pchGroupName = "Domain Dispatcher";
    /**
     * Start of the capture source prefix handed to each dispatcher; IICE devices get "urn=" and
     * CMOD devices get "DOCID=" appended after it.
     */
    private static final String REFERRAL_PREFIX = "x-FileNetFCS:?";  

    /**
     * Registers this instance as a GCD listener so that gcdUpdated is called on GCD changes, and
     * ties the enabled check to the CFS import agent configuration object.
     */
    public CFSImportAgent()
    {
        super();
        setGCDParameterForEnabledCheck(GCDObjectType.CFS_IMPORT_AGENT_CONFIGURATION);        
        GCDHelper.addListener(this);
        if (logger.isDetailTraceEnabled())
        {
            logger.traceDetail("Registered CFSImportAgentGCDListener");
        }        
    }

    /**
     * Returns how long to sleep before the next call, in milliseconds. A null GCD object gives a
     * short 10 second retry; otherwise the configured wait interval is used.
     */
    public long unitOfWork(Id name, GCDObject gcdObject) 
    {
        long sleepDuration = 0;
        boolean islog = logger.isDetailTraceEnabled();
        if( islog )
        {
            logger.traceDetail("CFSImportAgent.unitOfWork, id=" + name.toString() + ", name=" + getTaskName() 
                    + ", GCDObject=" + (gcdObject==null ? "null" : gcdObject.getObjectType().toString()) );
        }
        if( gcdObject == null )
        {
            // GCD may be changing - IGNORE the null reference
            logger.warn("CFSImportAgent.unitOfWork called with null GCD object, will retry in 10 seconds");
            sleepDuration = 10000;
        }
        else 
        {
     		long epochId = gcdObject.getEpoch();
    	    // An epoch change is turned into the same flag a notification sets, so both paths
    	    // reach the rebuild below in the same way.
    	    if( epochId != currentGcdEpochId )
    	    {
    	        if (islog) 
    	        {
    	            logger.traceDetail("the CFS subsystem GCD object has changed (" + epochId + ", " + currentGcdEpochId +
    	                    ") - update configuration");
                }
    	        currentGcdEpochId = epochId;
    	        testAndSetGCDUpdatedFlag(true);
    	    }

    	    try
            {
                // Reads and clears the flag in one synchronized step. If a notification sets it
                // again while the rebuild runs, the next call rebuilds once more, so no update is
                // lost.
                if (testAndSetGCDUpdatedFlag(false))
                {       
                    startStopCFSImportAgentDispatchers(gcdObject);
                }
            } 
            catch (Throwable t)
            {
                CFSImportAgent.logger.error("The primary CFSImportAgent thread failed unexpectedly: " + name.toString(), t);
            }
            finally
            {
                // Closes the call context whether or not the rebuild threw; the rebuild uses that
                // context to find the domain for the site check.
                CallState.getCallContext().close();
            }
            
        	// Read on every call, so a changed value takes effect on the next cycle. With the
        	// default of 600 seconds the method returns 600000.
        	int waitSeconds = ConfigValueLookup.getValueAsInt("Content.CFS.ImportAgentWaitInterval", 600);
        	sleepDuration = waitSeconds * 1000;
        }            
        return sleepDuration;
    }

    /**
     * Falls back to the id followed by the name, cut to 40 characters, so that the background
     * thread always has a name. A 55 character result keeps its first 40 characters, and a 12
     * character one is kept whole.
     */
    protected String getName(Id id, String name)
    {
        // if the task name is null here, we must use a default value 
        // or the scheduled background task thread will fail.
        String tsknam = getTaskName();
        if( tsknam == null )
        {           
            tsknam = id + name;
            tsknam = tsknam.substring( 0, Math.min(40,tsknam.length()) );
        }
        return( tsknam );
    }

    protected Logger getLogger()
    {
        return logger;
    }
    
    /**
     * Counts the notification when performance monitoring runs, sets the update flag, and asks
     * TaskManager to run the registered CFSImportAgent task now instead of waiting for its
     * interval. Any throwable is logged and swallowed so the notifier is not disturbed.
     */
    public void gcdUpdated()
    {
        try
        {
            boolean isLog = logger.isDetailTraceEnabled();
            if ( isLog )
                logger.traceDetail("The CFSImportAgentDispatcher has been notified of a GCD Update");

            if( PCH.isRunning )
            {
                Event evt = PCH.lookupEventByServerCategory("CFS Import Agent", pchGroupName, "GCD Update Notifications Received");
                evt.recordEvent(1);
            }
    		testAndSetGCDUpdatedFlag(true);
	    	// Looks up the task instance registered with TaskManager for this class rather than
	    	// assuming it is this object.
	    	CFSImportAgent impAgentTask = (CFSImportAgent) TaskManager.getDomainTask(CFSImportAgent.class);
    		if( impAgentTask != null )
	    	{
    	        if (isLog)
    	        {
                    logger.traceDetail("notifyGCDUpdate calling runTaskNow: " + impAgentTask.getTaskName());
                }
    			TaskManager.runTaskNow(impAgentTask);
	    	}
    		else
                logger.warn("Didn't find CFSImportAgent task, ignored");

	    }
        catch (Throwable t)
        {
            logger.error("CFSImportAgent threw exception while being notified of a GCD update, ignored", t);
        }
        
    }

    /**
     * Returns the old value and stores the new one under this object's lock. The scheduled thread
     * and the notification thread both change the flag only through this method.
     */
    private synchronized boolean testAndSetGCDUpdatedFlag( boolean updated )
    {
    	boolean previousValue = this.isGCDUpdated;
    	this.isGCDUpdated = updated;
    	return previousValue;
    }
    
    /**
     * Qualifying FCDs are those that pass hasFederationDatabase and are enabled for the current
     * site.
     */
    private void startStopCFSImportAgentDispatchers(GCDObject configObj)
    {
        // All FCD objects that correspond to federation devices
        // are used to create the worker threads.
    
        try
        {
            boolean isLog = logger.isDetailTraceEnabled();
            // Called once at the start of every rebuild, before any dispatcher is given the shared
            // mapping factory.
            mappingFactory.resetEpochId();
            List fcdList = GCDHelper.getRawFixedContentDevices();
            Iterator fcdIter = fcdList.iterator();
            // Used as a set: it holds the ids of the FCDs that qualify in this pass and drives the
            // removal loop below.
            Map currentFCDMap = new HashMap();            
            while( fcdIter.hasNext() )
            {
                GCDObject fcdObj = (GCDObject) fcdIter.next();
                // A new buffer for each device, because hasFederationDatabase appends the prefix
                // to it rather than replacing its contents.
                StringBuffer captureSourcePrefix=new StringBuffer(64);
                // hasFederationDatabase initializes the appropriate jndi name properties as a part of its execution
                if( hasFederationDatabase(fcdObj,captureSourcePrefix) )
                {
                	boolean isEnabledForSite = getIsImportAgentEnabledForCurrentSite(fcdObj);
                	
                	if (isEnabledForSite) {
                		
                		String srcRepository = getSourceRepositoryName(fcdObj);
                		// The map is keyed by FCD id, so a device that still qualifies keeps its
                		// running dispatcher instead of getting a second one.
                		CFSImportAgentDispatcher dispatcher = (CFSImportAgentDispatcher) mapFCDIdToTask.get(fcdObj.getId());
    		            if ( null == dispatcher )
    		            {
    		            	dispatcher = new CFSImportAgentDispatcher();
                            // initalizeCFSImportDispatcher is required to set the GCD parameter in the dispatcher
                            dispatcher.initalizeCFSImportDispatcher(configObj,fcdObj,captureSourcePrefix.toString(),mappingFactory);
                            // The dispatcher is stored only if TaskManager accepted it; otherwise
                            // the device has no entry and the next rebuild tries again.
                            if (TaskManager.runTask(dispatcher, fcdObj.getId(), srcRepository, this))
	                        {    		                
	    	                    mapFCDIdToTask.put(fcdObj.getId(), dispatcher);
                                if (isLog)
                                    logger.traceDetail("Launched CFSImportAgentDispatcher for source repository: " + srcRepository);    	                    
                                if( PCH.isRunning )
                                {
                                    Event evt = PCH.lookupEventByServerCategory("CFS Import Agent", pchGroupName, "Worker Thread Startup");
                                    evt.recordEvent(1);
                                }
	                        }
    		            }    		    
                        else
                        {
                        	// the dispatcher is already running - now we simply check whether the ForceFederatedUpdates
                        	// attribute has been changed.
                            boolean forceFederatedUpdates = fcdObj.getBooleanValue(GCDAttributeId.FEDERATION_UPDATE_HAS_PRIORITY, 0, false);
                            dispatcher.setForceFederatedUpdates( forceFederatedUpdates );
                        }
    		            // Recorded for new and existing dispatchers alike, so any device that
    		            // qualified this pass is kept by the removal loop.
    		            currentFCDMap.put(fcdObj.getId(), fcdObj.getId());

                	} 
                	
                }
            }
            
            // use the list of active FCD objects to remove workers that no longer exist
            Iterator existingIter = mapFCDIdToTask.keySet().iterator();
            while(existingIter.hasNext() )
            {
                Object key = existingIter.next();
                if (false == currentFCDMap.containsKey(key))
                {
                	CFSImportAgentDispatcher dispatcher = (CFSImportAgentDispatcher) mapFCDIdToTask.get(key);
                    if (isLog)
                        logger.traceDetail("The CFSImportAgent manager is shutting down the dispatcher for " + dispatcher.getName(null,null));
                    if( PCH.isRunning )
                    {
                        Event evt = PCH.lookupEventByServerCategory("CFS Import Agent", pchGroupName, "Worker Thread Completion");
                        evt.recordEvent(1);
                    }
                    // shut down this dispatcher
                    dispatcher.release();
                    existingIter.remove();
                }
            }
        }
        catch (Throwable t)
        {
            logger.error("CFSImportAgent threw exception, will continue", t);
        }
        if( PCH.isRunning )
        {
            Meter mtr = PCH.lookupMeterByServerCategory("CFS Import Agent", pchGroupName, "Active Worker Threads");
            // Placed outside the try, so the meter always shows the current map size, even after a
            // failed pass.
            mtr.setValue(mapFCDIdToTask.size());        
        }

    }
    
    /**
     * Defaults to enabled. Only the first SITE_SETTINGS child whose site equals the current site
     * decides the result, and an unset flag on that child keeps the default. A null FCD or an FCD
     * with no matching settings also gives true.
     */
    private boolean  getIsImportAgentEnabledForCurrentSite(GCDObject fcdObj)
    {
    	boolean isEnabled = true;
    	if (null != fcdObj) {
			Domain domain = CallState.getCallContext().getDomain();
			Id currentSiteId = getCurrentSite(domain).get_Id();
		
			// Obtain all the attached SiteSettings Object.
			List configsList = fcdObj.getChildren(false, false, false, GCDObjectType.SITE_SETTINGS);    
	        Iterator siteSettingsIt = null;
	        
	        if( configsList != null )
	        {
	        	siteSettingsIt = configsList.iterator();
	        	
	        	while (siteSettingsIt.hasNext()){
	        		GCDObject siteSettingObj = (GCDObject) siteSettingsIt.next();
	        		Id siteId = siteSettingObj.getIdValue(GCDAttributeId.SITE, 0);
	        		
	        		if ( null != siteId && siteId.equals(currentSiteId))
	        		{
	        			// The attribute is read as a nullable object, so the null check is needed
	        			// before the value is unboxed.
	        			if ( null != siteSettingObj.getBooleanValue(GCDAttributeId.IS_IMPORT_AGENT_ENABLED, 0)) 
	        			{
	        				isEnabled = siteSettingObj.getBooleanValue(GCDAttributeId.IS_IMPORT_AGENT_ENABLED, 0);
	        			}
	        			
	        			break;
	        		}        		
	        	}
	        }        
	    }
    	
    	return isEnabled;
    }
    
    /**
     * Finds the site through the virtual server this process runs as, fetched by name from the
     * domain.
     */
    private Site getCurrentSite(Domain domain) {

		String name = GCDHelper.getVirtualServerName();
		Site site = Factory.VirtualServer.fetchInstance(domain, name, null).get_Site();

		return site;
	}

    /**
     * Returns true when both JNDI data source names are available, and appends the matching
     * referral prefix to captureSourcePrefix. Non IICE/CMOD devices take the names from
     * configuration keyed by display name: for display name Dev1 the keys are
     * Dev1-Content.CFS.JNDINAME and Dev1-Content.CFS.JNDINAMEXA. The names are then written onto
     * the FCD object.
     */
    private boolean hasFederationDatabase(GCDObject fcdObj, StringBuffer captureSourcePrefix)
    {
        String actualClassName = fcdObj.getStringValue(GCDAttributeId.ACTUAL_CLASS_NAME, 0);
        logger.traceDetail("hasFederationDatabase, ACTUAL_CLASS_NAME="+actualClassName);

        if( actualClassName == null )
            return false;

        boolean status = false;
        // The check ignores case, so a class name such as iicefixedcontentdevice takes the device
        // attribute branch.
        if( (actualClassName.compareToIgnoreCase("IICEFixedContentDevice") != 0)
                && (actualClassName.compareToIgnoreCase("CMODFixedContentDevice") != 0 ))
        {
            // This is not an IICE or CMOD FCD -  the jndi name must come from the configuration properties
            String deviceName=fcdObj.getStringValue(GCDAttributeId.DISPLAY_NAME, 0);         
            if( deviceName!=null )
            {
                String deviceNameProp=deviceName+"-"+"Content.CFS.JNDINAME";
                String jndiName = ConfigValueLookup.getValue(deviceNameProp, null);
                String jndiNameXAProp=deviceName+"-"+"Content.CFS.JNDINAMEXA";
                String jndiNameXA = ConfigValueLookup.getValue(jndiNameXAProp, null);
                // Both names must be configured; if only one is present the device is skipped and
                // no prefix is added.
                if( (jndiName!=null) &&(jndiNameXA!=null) )
                {
                    logger.traceDetail("jndinames found in properties file, (" + jndiName + ", " + jndiNameXA + ")");
                    fcdObj.putStringValue(GCDAttributeId.FEDERATION_JNDI_XA_DATA_SOURCE,jndiNameXA);
                    fcdObj.putStringValue(GCDAttributeId.FEDERATION_JNDI_DATA_SOURCE,jndiName);
                    status = true;
                    captureSourcePrefix.append(REFERRAL_PREFIX);
                }
            }           
        }
        else
        {
            String jndiNameXA = fcdObj.getStringValue(GCDAttributeId.FEDERATION_JNDI_XA_DATA_SOURCE, 0);
            String jndiName = fcdObj.getStringValue(GCDAttributeId.FEDERATION_JNDI_DATA_SOURCE, 0);
            // IICE and CMOD devices must already carry both names as non-empty attributes; an
            // empty string counts as missing.
            if( (jndiNameXA!=null) &&(jndiName!=null) && (jndiNameXA.length()>0)&&(jndiName.length()>0) )
            {
                logger.traceDetail("jndinames are set for the device, (" + jndiName + ", " + jndiNameXA + ")");
                status = true;
                if(actualClassName.compareToIgnoreCase("IICEFixedContentDevice") == 0 )
                    captureSourcePrefix.append(REFERRAL_PREFIX + "urn=");
                else
                if( actualClassName.compareToIgnoreCase("CMODFixedContentDevice") == 0 )
                    captureSourcePrefix.append(REFERRAL_PREFIX + "DOCID=");
                else
                    captureSourcePrefix.append(REFERRAL_PREFIX);
            }
            else
            {
                // the jndi name properties aren't set.  the importer will not be started for this device
                String srcRepository = getSourceRepositoryName(fcdObj);
                logger.warn("jndiName[XA] are not set for this device (" + srcRepository +
                        "), Importer not started");
            }
        }
        return status;
    }

    /**
     * Uses the source repository name, or the display name when that is unset; the result is null
     * if both are missing.
     */
    private String getSourceRepositoryName(GCDObject fcdObj)
    {
        String srcRepository = fcdObj.getStringValue(GCDAttributeId.SOURCE_REPOSITORY_NAME, 0);
        if ( null == srcRepository )
        {
            // fall back to the display name
            srcRepository = fcdObj.getStringValue(GCDAttributeId.DISPLAY_NAME, 0);
        }
        return srcRepository;
    }

}
