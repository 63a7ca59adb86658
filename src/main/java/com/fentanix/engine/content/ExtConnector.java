/*
 * Wraps one storage device of an object store and forwards its content work to a handler object
 * that it loads by class name, either as a built-in class or from a code module. Every forwarded
 * call goes through callMethod, which finds the handler method by reflection, times it and counts
 * failures in optional PCH instrumentation, and for code-module handlers opens and closes a
 * HandlerCallContextImpl scope around the call. An atomic reference count is raised for the length
 * of each handler call and by open content streams, so prepareToDisconnect can tell whether the
 * handler is still in use. The connector also keeps per-access-path reachability flags and the
 * replica synchronization type of each area, which callers query.
 */
package com.fentanix.engine.content;

import com.fentanix.api.admin.CmCustomStorageDevice;
import com.fentanix.api.admin.CmFileSystemStorageDevice;
import com.fentanix.api.admin.CmOpenStackStorageDevice;
import com.fentanix.api.admin.CmStorageDevice;
import com.fentanix.api.constants.ReplicaSynchronizationType;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Properties;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.comm.CommURLSelector;
import com.fentanix.engine.content.replication.ConnectivityTask;
import com.fentanix.engine.context.HandlerCallContextImpl;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.queueitem.SubscriptionProcessor;
import com.fentanix.engine.queueitem.classloader.CodeModuleClassLoader;
import com.fentanix.engine.util.Logger;
import com.fentanix.pch.Container;
import com.fentanix.pch.Duration;
import com.fentanix.pch.Event;
import com.fentanix.pch.Meter;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The handler field is set only by initialize, and every other method that calls the handler
 * dereferences handler.getClass(), so initialize must run first or those calls fail with a
 * NullPointerException before reaching callMethod.
 */
public class ExtConnector
{
	private static final Logger logger = Logger.getLogger(ExtConnector.class, SubSystem.ContentStorage);
	/**
	 * Fixed trace prefix, used in the constructor and createHandlerInstance; instance methods use
	 * cnm, which adds the connector id.
	 */
	private static final String clsnm = "ExtConnector.";

    /**
     * Access-path codes accepted by replicaReachable(int), setReplicaUnreachable and
     * setReplicaReachable; any other value is handled as an unknown type.
     */
    public static final int DirectReplicaAccess = 10;
    public static final int CEtoCEReplicaAccess = 20;
    
    protected final static String N_HandlerClassName = "HandlerImplementationClassName";
    protected final static String N_HandlerCodeModuleId = "HandlerCodeModuleId";
    protected final static String N_SyncType = "SyncType";
    protected final static String N_SiteLocal = "SiteLocal";

    /**
     * The constructor stores the PCH container name under this property on the cloned device, for
     * internal handlers only, so the value travels with the object passed to the handler's load
     * method.
     */
    public final static String N_PCHNAME_Property = "$PCHNAME";

    /**
     * Resolved once when the class is initialized; the constructor compares each device's site
     * with it to set siteLocal.
     */
    public final static Id serverSiteId = GCDHelper.getServerSiteId();

    // invariant properties of the internalized storage device
    private Id objectStoreId = null;
    /**
     * Object id of the device; it also builds cnm and is passed into the errors that createContent
     * raises.
     */
    private Id connectorId = null;
    /**
     * A fixed built-in class name for filesystem and OpenStack devices, otherwise the ProgId of
     * the custom device.
     */
    private String handlerClassName = null;
    /**
     * codeModuleId is set only when internalHandler is false; createHandlerInstance picks its
     * loader by codeModuleId, and callMethod uses internalHandler to decide whether to enter a
     * handler call context.
     */
    private Id codeModuleId = null;
    private boolean internalHandler = true;
    /**
     * True when the device's site equals serverSiteId; the constructor throws if the Site property
     * is absent, so it is always decided during construction.
     */
    private boolean siteLocal = true;
    private Id storageDeviceSiteId = null;
    private boolean crossSiteAccess = false;
    /**
     * Read from the device property when present; while false, deviceGeneratesContentIdentity
     * reports true and backoutContent returns without calling the handler.
     */
    private boolean synchronousReplicationSupported = false;
    private String cnm = "";    // progressive class(instance)name for tracing
    
	// mutable internalized storage device
	private IndependentObject iStorageConnector = null;
	
	// the instantiated (i.e. loaded) handler class
	private Object handler = null;

    // map an area to it's synchronization type (primary, secondary, async)
    private HashMap<Id,ReplicaSynchronizationType> areaIdToSyncType = new HashMap<Id,ReplicaSynchronizationType>();
    
    // count of outstanding handler calls and of open streams pending dispose;
    // the handler can't be disconnected whilst outstanding streams are referencing it
    private AtomicInteger referenceCount = new AtomicInteger(0);
    /**
     * Set by prepareToDisconnect and checked by initialize, which refuses to load a handler once a
     * disconnect is pending.
     */
    private AtomicBoolean disconnectPending = new AtomicBoolean(false);
    /**
     * Wall-clock millisecond time of the next disconnect attempt; stays 0 until
     * prepareToDisconnect finds references outstanding.
     */
    private AtomicLong nextDisconnectAttempt = new AtomicLong(0L);
    
    // connectivity state as determined by periodic connectivity tasks
    private AtomicBoolean connectivityBrokenDirect = new AtomicBoolean(false);
    /**
     * Separate flags per access path; replicaReachable() treats the replica as reachable while
     * either flag is still false.
     */
    private AtomicBoolean connectivityBrokenCEtoCE = new AtomicBoolean(false);

    // state of PCH instrumentation -- (PCH optional)
    private Meter pchNoConnectivityDirect = null; // our state of the connector to connectivity broken
    private Meter pchNoConnectivityCEtoCE = null; // our state of the connector to connectivity broken

    private Event pchWriteFailures = null;		// number of exceptions raised by Writes
    private Event pchWriteBytes = null;			// number of bytes written
    private Event pchInitializeFailures = null;	// number of exceptions from Initialize method
    /**
     * Each failure event is recorded once by callMethod's finally block when its handler call does
     * not finish normally; all of them stay null when PCH is not running or pchSetup was skipped.
     */
    private Event pchTestReplicaFailures = null;
    private Event pchCreateReplicaFailures = null;
    private Event pchOpenContentFailures = null;
    private Event pchDeleteFailures = null;
    private Event pchBackoutFailures = null;
    private Event pchDisconnectFailures = null;
    /**
     * Gauge of handler calls in progress: callMethod adds one before invoking and subtracts one in
     * its finally block, so it returns to its earlier value even when the call fails.
     */
    private Meter pchCurrentHandlerWorkers = null;

    // symbolic name of the object store, used to locate the PCH container
    private String pchObjectStoreName = "";

    /**
     * Construct an external connector.
     * @param _objectStoreId
     * @param _storageDevice -- the storage device as pulled from the object store instance properties
     */
    public ExtConnector(Id _objectStoreId, EngineObjectImpl _storageDevice)
    {
        if ( logger.isDetailTraceEnabled() )
        {
            logger.traceDetail(clsnm + "construction");
        }

        objectStoreId = _objectStoreId;

        // The clone, not the passed object, is what getStorageDevice returns, what the handler's
        // load method receives, and what gets the $PCHNAME property below.
        iStorageConnector = (IndependentObject)_storageDevice.clone();

        connectorId = _storageDevice.getObjectId();
        Properties p = _storageDevice.getProperties();

        codeModuleId = null;
        internalHandler = true;
    	// Filesystem and OpenStack devices use built-in handler classes; any other device must be
    	// a custom device whose ProgId names the handler class.
    	if ( _storageDevice instanceof CmFileSystemStorageDevice )
        {
    		handlerClassName = "com.fentanix.engine.content.handlers.filesystem.FilesystemHandler";
        }
        else if ( _storageDevice instanceof CmOpenStackStorageDevice )
        {
        	handlerClassName = "com.fentanix.engine.content.handlers.cloud.CloudHandler";
        }
        else // a CM_CustomDevice
        {
        	ExtUtil._assert(_storageDevice instanceof CmCustomStorageDevice, "storageDevice instanceof CmCustomStorageDevice");
        	// the CM_CustomDevice -- the handler implementation is in a code module
        	CmCustomStorageDevice custom = (CmCustomStorageDevice)_storageDevice;
  			handlerClassName = custom.get_ProgId();
  			// This one ProgId is loaded like the built-in handlers, without a code module, and is
  			// treated as internal; every other ProgId is loaded from the device's code module.
  			if ( handlerClassName.compareTo("com.fentanix.engine.content.handlers.hadoop.HadoopHandler") == 0 )
  			{
  				codeModuleId = null;
  		        internalHandler = true;
  			} else {
                codeModuleId = custom.get_CodeModule().get_Id();
                internalHandler = false;
  			}
        }

        // A device without a Site property is rejected with E_UNEXPECTED, so construction only
        // succeeds after storageDeviceSiteId has been assigned.
        if ( p.isPropertyPresent("Site") )
        {
        	storageDeviceSiteId = ((CmStorageDevice)_storageDevice).get_Site().get_Id();
            if(serverSiteId.equals(storageDeviceSiteId)) {
            	siteLocal = true;
            }
            else {
            	siteLocal = false;
            }
        }
        else
        {
            throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED, null, ExceptionContext.E_MISSING_REQUIRED_PARAMETER, new Object[] { "Site" });
        }

    	if (p.isPropertyPresent("SynchronousReplicationSupported") )
    	{
    		synchronousReplicationSupported = p.getBooleanValue("SynchronousReplicationSupported");
        }

        // Only internal handlers get the PCH name property; getPCHname takes DisplayName, falling
        // back to the device Id.
        if ( internalHandler )
        {
            String pchname = getPCHname();
            iStorageConnector.getProperties().putValue(N_PCHNAME_Property, pchname);
        }
        
        // Per-instance trace prefix, e.g. a connector id X gives "ExtConnector.X.".
        cnm = clsnm + connectorId.toString() + '.';

        if (logger.isDetailTraceEnabled())
        {
        	logger.traceDetail(clsnm + "construction objectStoreId="+ objectStoreId + ", connectorId=" + connectorId + ", handlerClassName=" + handlerClassName + ", codeModuleId="+ codeModuleId + ", internalHandler=" + internalHandler+ ", siteLocal=" + siteLocal+ ", synchronousReplicationSupported=" + synchronousReplicationSupported);
        }
    }

    public Id getConnectorId()
    {
    	return connectorId == null ? Id.ZERO_ID : connectorId;
    }

    public Id getObjectStoreId()
    {
    	return objectStoreId;
    }

    /**
     * Returns the clone made at construction, which carries the $PCHNAME property for internal
     * handlers.
     */
    public IndependentObject getStorageDevice()
    {
    	return iStorageConnector;
    }
    
    public Id getSiteId()
    {
    	return storageDeviceSiteId;
    }

    public String getStorageDeviceSiteURL()
    {	
    	// Looks up the URL for the device's site through CommURLSelector, using the site id fixed
    	// at construction.
    	return CommURLSelector.getURLForSite(storageDeviceSiteId);
    }
   
    public boolean isBuiltInFileSystemDevice()
    {
        // The instanceof test already excludes null; getGetFilenameDuration uses this so that only
        // filesystem devices time filename computation.
        if ( iStorageConnector != null && iStorageConnector instanceof CmFileSystemStorageDevice )
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Loads the handler class and calls its load method with the cloned device. With
     * singleUseAdmin set, pchSetup is skipped, so the failure events and meters keep whatever they
     * held before (null on a first call) and no load timing is done.
     */
    public void initialize(boolean singleUseAdmin)
    {
        boolean lg = logger.isDetailTraceEnabled();
        if (lg)
        {
        	logger.traceDetail(cnm + "initialize, storageConnector=" + iStorageConnector.toString());
        }

        // Refuses to load a handler once prepareToDisconnect has set the flag, logging an error
        // and throwing E_UNEXPECTED.
        if( disconnectPending.get() )
    	{
    		logger.error(cnm+ "initialize, disconnectPending is true");
    		throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED);
    	}

        // Counts this call as a reference for its whole length, class loading included, so
        // prepareToDisconnect sees it; the finally block releases it whether loading succeeds or
        // throws.
        referenceCount.incrementAndGet();
        try
        {
        	// Replaces any earlier handler; a class-loading failure throws here, before any PCH
        	// setup.
        	handler = createHandlerInstance();
        	
        	if (lg)
        	{
        		logger.traceDetail("created storage handler instance, will now initialize it");
        	}
        	
        	// set up PCH instrumentation unless this is a single use admin connector
    		Duration pchInitialize = null;
            if ( !singleUseAdmin )
            {
                pchSetup();
                pchInitialize = getInitializeDuration();
            }
            
            // initialize it
        	Object[] args = { iStorageConnector };
	        // getMethod matches declared parameter types exactly, so the handler must declare load
	        // with an IndependentObject parameter.
	        Class<?>[] paramTypes = { IndependentObject.class};
			// pchInitialize is null when singleUseAdmin is set, so callMethod skips timing then;
			// pchInitializeFailures is also null in that case unless an earlier initialize filled
			// it.
			Object o = callMethod("load", args, paramTypes, handler.getClass(), handler, internalHandler, pchInitialize, pchInitializeFailures);
	
			logger.traceDetail("rsvp="+ o);
        }
        finally
        {
        	referenceCount.decrementAndGet();
        }
    }
	
	/**
	 * Asks the handler for its support level for a capability code; both PCH arguments are null,
	 * so the call is neither timed nor counted as a failure.
	 */
	public int capabilitySupported(int capability)
	{
		boolean lg = logger.isDetailTraceEnabled();
        if (lg)
        {
        	logger.traceDetail(cnm + "supportsCapability, capability=" + capability);
        }

        referenceCount.incrementAndGet();
        try
        {
        	Object[] args = { capability };
	        // Integer.class rather than int.class: the handler must declare a boxed Integer
	        // parameter, and the int argument is autoboxed into args to match.
	        Class<?>[] paramTypes = { Integer.class};
			Object o = callMethod("capabilitySupported", args, paramTypes, handler.getClass(), handler, internalHandler, null, null);
	
			Integer val = (Integer)o;
			if (lg)
	        {
				logger.traceDetail("support level=" + val);
	        }
			
			return val.intValue();
        }
        finally
        {
        	referenceCount.decrementAndGet();
        }
	}

    /**
     * A later put for the same area replaces the earlier type; isPrimary, isSecondary and isAsync
     * read this map.
     */
    public void mapAreaToSyncType(Id areaId, ReplicaSynchronizationType type)
    {
        areaIdToSyncType.put(areaId, type);
    }

    // Test connectivity to the replica -- a management method
    // return TRUE IFF its working -- allows throws when broken
    public boolean testReplica(boolean accessRequired)
    {
        if (logger.isDetailTraceEnabled())
        {
            logger.traceDetail(cnm + "testReplica, accessRequired=" + accessRequired);
        }

        Duration pchTestReplica = getTestReplicaDuration();

        referenceCount.incrementAndGet();
        try
        {
        	Object[] args = { accessRequired };
	        Class<?>[] paramTypes = { Boolean.class};
			// The handler's testConnectivity must declare a Boolean parameter and return a
			// Boolean; its exceptions reach the caller as described in callMethod.
			Object o = callMethod("testConnectivity", args, paramTypes, handler.getClass(), handler, internalHandler, pchTestReplica, this.pchTestReplicaFailures);
			Boolean status = (Boolean)o;
			
			return status.booleanValue();
        }
        finally
        {
        	referenceCount.decrementAndGet();
        }
    }

    /**
     * Passes the phase number to the handler's initializeStorage and discards the result, so
     * success shows only as the absence of an exception.
     */
    public void createReplica(int phase)
    {
        if (logger.isDetailTraceEnabled())
        {
            logger.traceDetail(cnm + "createReplica, phase=" + phase);
        }

        Duration pchCreateReplica = getCreateReplicaDuration();

        referenceCount.incrementAndGet();
        try
        {
        	Object[] args = { phase };
	        Class<?>[] paramTypes = { Integer.class};
			callMethod("initializeStorage", args, paramTypes, handler.getClass(), handler, internalHandler, pchCreateReplica, pchCreateReplicaFailures);
        }
        finally
        {
        	referenceCount.decrementAndGet();
        }
    }


    /**
     * Plain write: synchronous replication, no earlier delete.
     */
    public Object[] createContent(InputStream s, Id contentId, long hashSequence)
    {
    	return createContent(s, contentId, hashSequence, false, false);
    }


    /**
     * Writes content through the handler and returns its result array with element 0 turned into a
     * Long size. With asyncReplication an already existing object or a device-generated identifier
     * is accepted; in synchronous mode either one raises an exception.
     */
    public Object[] createContent(InputStream s, Id contentId, long hashSequence, boolean asyncReplication, boolean deleteExisting)
    {
        boolean lg = logger.isDetailTraceEnabled();
    	if (lg)
    	{
    		logger.traceDetail(cnm + "createContent, contentId=" + contentId);
    	}
    	
    	// deleteExisting is allowed only with asyncReplication; the old copy is deleted with
    	// deleteMethod 0 and no identity, and a false result (nothing was there) is only traced.
    	if(deleteExisting)
    	{
            ExtUtil._assert(asyncReplication, "asyncReplication == true");
    		
    		if(lg)
        	{
        		logger.traceDetail("delete pre-existing content prior to replication");
        	}
    		
    		int deleteMethod = 0;
    		boolean existed = deleteContent(contentId, hashSequence, deleteMethod, null);
    		
    		if(!existed && lg)
        	{
        		logger.traceDetail("deletion repoted that the content doesn't exist, ignored");
        	}
    	}

        Duration duration = null;
        // dpch is null when PCH is not running; otherwise index 0 times synchronous writes and
        // index 1 asynchronous ones, e.g. asyncReplication=true selects dpch[1].
        Duration [] dpch = getWritesDuration();
        if (dpch != null)
        {
        	duration = asyncReplication ? dpch[1] : dpch[0];
        }

        referenceCount.incrementAndGet();
        try
        {
        	// hashSequence and asyncReplication are autoboxed to Long and Boolean to match
        	// paramTypes, which the handler's createContent must declare exactly.
        	Object[] args = { s, contentId, hashSequence, asyncReplication };
	        Class<?>[] paramTypes = { InputStream.class, Id.class, Long.class, Boolean.class };
	        Object o = callMethod("createContent", args, paramTypes, handler.getClass(), handler, internalHandler, duration, pchWriteFailures);
	        Object rsvp[] = (Object []) o;

	        long size = 0L;
	        // Handlers may report the size as Integer or Long; e.g. Integer 512 becomes 512L, and
	        // any other type fails the Long cast.
	        if ( rsvp[0] instanceof Integer )
	        {
	        	size = (long)((Integer)rsvp[0]).intValue();
	        }
	        else
	        {
	        	size = ((Long)rsvp[0]).longValue();
	        }

	        boolean exists = ((Boolean)rsvp[1]).booleanValue();
	        if (lg)
	        {
	            logger.traceDetail("created content, size=" + size+ ", exists=" + exists);
	        }
	        
	        // More than two elements means the device supplied its own content identifier in
	        // rsvp[2]; this is accepted only for asynchronous replication, and the error reports
	        // it when it is a String, otherwise an empty string.
	        if( rsvp.length > 2 )
	        {
	        	if (!asyncReplication)
	        	{
                    String deviceId = ((rsvp[2] instanceof String) ? String.valueOf(rsvp[2]) : "");
                    throw new EngineRuntimeException(ExceptionCode.CONTENT_ASA_DEVICE_CONTENT_ID_NOT_SUPPORTED, new Object[] { connectorId, deviceId });
	        	}
	        	else if (lg)
	        	{
	        		logger.traceDetail("connector returned device generated content identifier for contentId=" + contentId);
	        	}
	        }

	        if (exists && !asyncReplication)
	        {
	            throw new EngineRuntimeException(ExceptionCode.CONTENT_ASA_OBJECT_EXISTS, new Object[] { connectorId, contentId });
	        }

	        // Recorded only when pchSetup found the event; the size is narrowed to int for the
	        // event.
	        if (pchWriteBytes != null)
	        {
	            pchWriteBytes.recordEvent((int)size);
	        }

	        // Writes the normalized size back, so element 0 holds a Long whatever type the handler
	        // returned.
	        rsvp[0] = size;
	        return rsvp;
        }
        finally
        {
        	referenceCount.decrementAndGet();
        }
    }


    /**
     * Opens a stream on stored content and wraps it in ExtInputStream together with this
     * connector; the reference taken below is released when this method returns, so it does not
     * cover later reads of the returned stream.
     */
    public InputStream openContent(Id contentId, long hashSequence, long contentSize, String identity)
    {
    	boolean lg = logger.isDetailTraceEnabled();
		if (lg)
    	{
    		logger.traceDetail(cnm + "openContent, contentId=" + contentId);
    	}

        Duration pchOpenContent = getOpenContentDuration();
        
        referenceCount.incrementAndGet();
        try
        {	
        	Object[] args = { contentId, hashSequence, contentSize, identity };
	        Class<?>[] paramTypes = { Id.class, Long.class, Long.class, String.class };
	        // Timed against the Open Content duration and counted in pchOpenContentFailures, the
	        // same pair that validateContent uses.
	        Object o = callMethod("openContent", args, paramTypes, handler.getClass(), handler, internalHandler, pchOpenContent, pchOpenContentFailures);
	        InputStream s = (InputStream)o;
	        
	        if (lg)
	    	{
	    		logger.traceDetail("created input stream on content, id=" + contentId );
	    	}
	        
	        return new ExtInputStream(s, this);
        }
        finally
        {
        	referenceCount.decrementAndGet();
        }
    }


    /**
     * Returns the handler's Boolean, which createContent treats as whether the content existed;
     * deleteMethod and identity pass through unchanged, and identity may be null.
     */
    public boolean deleteContent(Id contentId, long hashSequence, int deleteMethod, String identity)
    {
    	boolean lg = logger.isDetailTraceEnabled();
		if (lg)
    	{
    		logger.traceDetail(cnm + "deleteContent, contentId=" + contentId+ ", hashSequence=" + hashSequence+ ", deleteMethod=" + deleteMethod);
    	}

        Duration pchDelete = getDeleteContentDuration();

        referenceCount.incrementAndGet();
        try
        {
        	Object[] args = { contentId, hashSequence, deleteMethod, identity };
	        Class<?>[] paramTypes = { Id.class, Long.class, Integer.class, String.class };
	        Object o = callMethod("deleteContent", args, paramTypes, handler.getClass(), handler, internalHandler, pchDelete, this.pchDeleteFailures);
			Boolean status = (Boolean)o;
			
			return status.booleanValue();
        }
        finally
        {
        	referenceCount.decrementAndGet();
        }
    }


    /**
     * Asks the handler to back out content for the given id and hash sequence, returning its
     * Boolean.
     */
    public boolean backoutContent(Id contentId, long hashSequence, int deleteMethod)
    {
    	boolean lg = logger.isDetailTraceEnabled();
		if (lg)
    	{
    		logger.traceDetail(cnm + "backoutContent, contentId=" + contentId+ ", hashSequence=" + hashSequence+ ", deleteMethod=" + deleteMethod);
    	}

		/**
		 * BREAK out,backout-orphaned content is not relevant to handlers that generate content identity.
		 */
		if ( this.deviceGeneratesContentIdentity() )
		{
			// deviceGeneratesContentIdentity is true exactly when synchronousReplicationSupported
			// is false, so such devices return false here without taking a reference, a duration
			// or a handler call.
			return false;
		}

        Duration pchBackout = getBackoutContentDuration();

        referenceCount.incrementAndGet();
        try
        {
        	Object[] args = { contentId, hashSequence, deleteMethod };
	        Class<?>[] paramTypes = { Id.class, Long.class, Integer.class };
	        Object o = callMethod("backoutContent", args, paramTypes, handler.getClass(), handler, internalHandler, pchBackout, pchBackoutFailures);

	        Boolean status = (Boolean)o;
			return status.booleanValue();
        }
        finally
        {
        	referenceCount.decrementAndGet();
        }
    }

	/**
	 * Returns the handler's array unchanged, its layout set by the handler; it shares the Open
	 * Content duration and failure event, so its time and failures are counted under openContent's
	 * names.
	 */
	public Object[] validateContent(Id contentId, long hashSequence, long size, String identity) 
	{
		boolean lg = logger.isDetailTraceEnabled();
		if (lg)
    	{
    		logger.traceDetail(cnm + "validateContent, contentId=" + contentId);
    	}

        Duration pchOpenContent = getOpenContentDuration();
        
        referenceCount.incrementAndGet();
        try
        {
        	Object[] args = { contentId, hashSequence, size, identity };
	        Class<?>[] paramTypes = { Id.class, Long.class, Long.class, String.class };

	        Object o = callMethod("validateContent", args, paramTypes, handler.getClass(), handler, internalHandler, pchOpenContent, pchOpenContentFailures);
	        Object[] rsvp = (Object[])o;
	        
	        return rsvp;
        }
        finally
        {
        	referenceCount.decrementAndGet();
        }
    }

    /**
     * Asks the handler for the content's file name, optionally testing that it exists; only
     * filesystem devices are timed, and no failure event is passed, so failures here are never
     * counted in PCH.
     */
    public String getFilename(Id contentId, long hashSequence, boolean testExistence)
    {
    	boolean lg = logger.isDetailTraceEnabled();
		if (lg)
    	{
    		logger.traceDetail(cnm + "getFilename, contentId=" + contentId);
    	}

        Duration pchGetFilename = getGetFilenameDuration();
        
        referenceCount.incrementAndGet();
        try
        {
        	Object[] args = { contentId, hashSequence, testExistence};
	        Class<?>[] paramTypes = { Id.class, Long.class, Boolean.class };

	        Object o = callMethod("getFilename", args, paramTypes, handler.getClass(), handler, internalHandler, pchGetFilename, null);
			String rsvp = (String )o;
			
			return rsvp;
        }
        finally
        {
        	referenceCount.decrementAndGet();
        }
    }
    
    /**
     * Calls the handler's no-argument disconnect without taking a reference or checking
     * disconnectPending or referenceCount, so waiting for prepareToDisconnect to return true is
     * left to the caller.
     */
    public void disconnect()
    {
    	if (logger.isDetailTraceEnabled())
       	{
       		logger.traceDetail(cnm+ "disconnect");
       	}

       	Duration pchDisconnect = getDisconnectDuration();
		// disconnect it
        callMethod("disconnect", handler.getClass(), handler, internalHandler, pchDisconnect, this.pchDisconnectFailures);

    }
    
	/**
	 * Marks a disconnect as pending, which blocks later initialize calls, and returns true only
	 * when no handler call or stream holds a reference. With references outstanding, e.g. one open
	 * stream at time T, it returns false and sets the next attempt to T + 30000 ms.
	 */
	public boolean prepareToDisconnect()
	{
		disconnectPending.set(true);
		int ref = referenceCount.get();
		
		if (logger.isDetailTraceEnabled())
       	{
       		logger.traceDetail(cnm+ "prepareToDisconnect, refcount=" + ref);
       	}
       
		if(ref > 0)
		{
			// outstanding references hold up the disconnect; retry in 30 seconds
		    nextDisconnectAttempt.set(System.currentTimeMillis() + 30 * 1000);
		    return false;
		}
		return true;
	}
	
	/**
	 * Millisecond time set by the last prepareToDisconnect that found references outstanding; 0 if
	 * that has not happened.
	 */
	public long getNextDisconnectAttempt()
	{
		return nextDisconnectAttempt.get();
	}

    // ExtInputStream must hold a reference to the connector
    // incase it needs to do it's work after the connector enters disconnect
    public void streamReference()
    {
        // Each call must be matched by streamDereference, or prepareToDisconnect keeps returning
        // false.
        referenceCount.incrementAndGet();
    }

    // ExtInputStream must hold a reference to the connector
    // incase it needs to do it's work after the connector enters disconnect
    public void streamDereference()
    {
        referenceCount.decrementAndGet();
    }


    /**
     * True while at least one access path works; e.g. direct broken but CPE-to-CPE working gives
     * true, and both broken gives false.
     */
    public boolean replicaReachable()
    {
    	boolean brokenDirect = connectivityBrokenDirect.get();
    	boolean brokenCEtoCE = connectivityBrokenCEtoCE.get();

        return ! brokenDirect || ! brokenCEtoCE;
    }

    /**
     * For an unknown access type the assert runs, and if it returns the answer is false.
     */
    public boolean replicaReachable(int accessType)
    {
        if ( accessType == DirectReplicaAccess )
        {
        	boolean brokenDirect = connectivityBrokenDirect.get();
            return ! brokenDirect;

        }
        else if ( accessType == CEtoCEReplicaAccess )
        {
           	boolean brokenCEtoCE = connectivityBrokenCEtoCE.get();
            return ! brokenCEtoCE;
        }

        ExtUtil._assert(accessType == DirectReplicaAccess || accessType == CEtoCEReplicaAccess, "accessType == DirectReplicaAccess || accessType == CEtoCEReplicaAccess");
        return false;
    }

    /**
     * Marks one path broken and sets its PCH meter to 1; the flags are independent, so the other
     * path's state is left alone.
     */
    public void setReplicaUnreachable(int accessType)
    {
        if ( accessType == DirectReplicaAccess )
        {
        	connectivityBrokenDirect.set(true);
            if ( pchNoConnectivityDirect != null )
            {
                pchNoConnectivityDirect.setValue(1);
            }
        }
        else if ( accessType == CEtoCEReplicaAccess )
        {
        	connectivityBrokenCEtoCE.set(true);
            if ( pchNoConnectivityCEtoCE != null )
            {
                pchNoConnectivityCEtoCE.setValue(1);
            }
        }
        else
        {
            // this is a bug
            ExtUtil._assert ( accessType == DirectReplicaAccess || accessType == CEtoCEReplicaAccess, "accessType == DirectReplicaAccess || accessType == CEtoCEReplicaAccess" );
        }

        if (logger.isSummaryTraceEnabled())
        {
            logger.traceSummary(cnm + "setReplicaUnreachable: " + connectorId + " (access type=" + accessType + ")");
        }
    }

    /**
     * Clears the flag and sets the meter to 0 for the given path; an unknown type matches neither
     * branch and is ignored without the assert that setReplicaUnreachable uses.
     */
    public void setReplicaReachable(int accessType)
    {
        if ( accessType == DirectReplicaAccess )
        {
            connectivityBrokenDirect.set(false);
            if ( pchNoConnectivityDirect != null )
            {
                pchNoConnectivityDirect.setValue(0);
            }
            if (logger.isSummaryTraceEnabled())
            {
                logger.traceSummary(cnm + "setReplicaReachable: " + connectorId + " (access type=" + accessType + ")");
            }
        }
        if ( accessType == CEtoCEReplicaAccess )
        {
        	connectivityBrokenCEtoCE.set(false);
            if ( pchNoConnectivityCEtoCE != null )
            {
                pchNoConnectivityCEtoCE.setValue(0);
            }
            if (logger.isSummaryTraceEnabled())
            {
                logger.traceSummary(cnm + "setReplicaReachable: " + connectorId + " (access type=" + accessType + ")");
            }

        }
    }


    /**
     * False for areas with no mapping, as well as for secondary or asynchronous areas.
     */
    public boolean isPrimary(Id areaId)
    {
    	boolean rsvp = false;

        ReplicaSynchronizationType type = areaIdToSyncType.get(areaId);
        if (type != null && type.equals(ReplicaSynchronizationType.PRIMARY))
        {
        	rsvp = true;
        }
        
        return rsvp;
    }


    public boolean isSecondary(Id areaId)
    {
    	boolean rsvp = false;

        ReplicaSynchronizationType type = areaIdToSyncType.get(areaId);
        if (type != null && type.equals(ReplicaSynchronizationType.SECONDARY))
        {
        	rsvp = true;
        }

        return rsvp;
    }


    /**
     * An area with no mapping counts as asynchronous, so for an unmapped area isPrimary and
     * isSecondary are false and this is true.
     */
    public boolean isAsync(Id areaId)
    {
    	boolean rsvp = false;

        ReplicaSynchronizationType type = areaIdToSyncType.get(areaId);
        if ( type == null )
        {
        	rsvp = true;
        }
        else if (type.equals(ReplicaSynchronizationType.ASYNCHRONOUS))
        {
        	rsvp = true;
        }
        
        return rsvp;
    }

    public boolean isSiteLocal()
    {
        return siteLocal;
    }

    public boolean isCrossSiteAccessible()
    {
        return crossSiteAccess;
    }

    public boolean deviceGeneratesContentIdentity()
    {
    	// the device generates content identity if does not support synchronous content replication
    	if ( synchronousReplicationSupported )
    	{
    		return false;
    	}
    	return true;
    }

    /**
     * PCH container name: DisplayName if present, else the string form of the Id property; the
     * constructor stores the same value as $PCHNAME, and every PCH lookup here uses it.
     */
    private String getPCHname()
    {
        Properties p = iStorageConnector.getProperties();
        if ( p.isPropertyPresent("DisplayName") )
        {
            return p.getStringValue("DisplayName");
        }

        return p.getIdValue("Id").toString();
    }

    /**
     * Does nothing when PCH is not running. Otherwise it sets pchObjectStoreName, which later
     * duration lookups use, and fills each null meter or event from the device's container, so a
     * repeated call keeps objects it already found.
     */
    private void pchSetup()
    {
        if ( PCH.isRunning )
        {
            // The object store's symbolic name, "Storage Devices" and the device's PCH name
            // together locate the container.
            ObjectStore os = ConnectivityTask.getObjectStore(objectStoreId);
            pchObjectStoreName = os.get_SymbolicName();
            Container c = PCH.lookupChildContainerByObjectStore(pchObjectStoreName, "Storage Devices",  getPCHname());

            if ( pchNoConnectivityDirect == null )
            {
                pchNoConnectivityDirect = c.lookupMeter("No Connectivity with Replica via Direct Access");
            }

            if ( pchNoConnectivityCEtoCE == null )
            {
                pchNoConnectivityCEtoCE = c.lookupMeter("No Connectivity with Replica via CPE to CPE Access");
            }

            if ( pchWriteFailures == null )
            {
            	pchWriteFailures = PCH.lookupUserEventByContainer(c, "Write Failures");
            }

            if( pchWriteBytes == null )
            {
                pchWriteBytes = PCH.lookupUserEventByContainer(c, "Write Bytes");
            }

            if ( pchInitializeFailures == null )
            {
            	pchInitializeFailures = PCH.lookupUserEventByContainer(c, "Load Failures");
            }

            if ( pchTestReplicaFailures == null )
            {
            	pchTestReplicaFailures = PCH.lookupUserEventByContainer(c, "Test Connectivity Failures");
            }

            if ( pchCreateReplicaFailures == null )
            {
            	pchCreateReplicaFailures = PCH.lookupUserEventByContainer(c, "Create Replica Failures");
            }

            if ( pchOpenContentFailures == null )
            {
            	pchOpenContentFailures = PCH.lookupUserEventByContainer(c, "Open Content Failures");
            }

            if ( pchDeleteFailures == null )
            {
            	pchDeleteFailures = PCH.lookupUserEventByContainer(c, "Delete Content Failures");
            }

            if ( pchBackoutFailures == null )
            {
            	pchBackoutFailures = PCH.lookupUserEventByContainer(c, "Backout Abandoned Content Failures");
            }

            if ( pchDisconnectFailures== null )
            {
            	pchDisconnectFailures = PCH.lookupUserEventByContainer(c, "Disconnect Failures");
            }

            if ( pchCurrentHandlerWorkers == null )
            {
            	pchCurrentHandlerWorkers = c.lookupMeter("Active Handler Calls");
            }
        }
    }

    /**
     * This method will look up the two durations used for measuring writes
     * (index 0: synchronous, index 1: asynchronous).
     */
    private Duration[] getWritesDuration()
    {
    	Duration[] duration = null;

        if ( PCH.isRunning )
        {
        	// Looked up on each write rather than cached; both entries come from the same device
        	// container.
        	duration = new Duration[2];
            Container c = PCH.lookupChildContainerByObjectStore(pchObjectStoreName, "Storage Devices",  getPCHname());

            Event e = PCH.lookupUserEventByContainer(c, "Synchronous Writes");
            duration[0] = PCH.lookupDurationByEvent(e, "Duration");

            e = PCH.lookupUserEventByContainer(c, "Asynchronous Writes");
            duration[1] = PCH.lookupDurationByEvent(e, "Duration");
        }

        return duration;
    }

    /**
     * Looks up the "Duration" of the named event in the device's container on every call; it
     * returns null when PCH is not running, and callMethod then skips timing.
     */
    private Duration getDurationByName(String name)
    {
    	Duration duration = null;

        if ( PCH.isRunning )
        {
        	Container c = PCH.lookupChildContainerByObjectStore(pchObjectStoreName, "Storage Devices",  getPCHname());

            Event e = PCH.lookupUserEventByContainer(c, name);
            duration = PCH.lookupDurationByEvent(e, "Duration");
        }

        return duration;
    }

    private Duration getInitializeDuration()
    {
        return getDurationByName("Load Storage Handler");
    }

    private Duration getTestReplicaDuration()
    {
        return getDurationByName("Test Connectivity");
    }

    private Duration getCreateReplicaDuration()
    {
        return getDurationByName("Create Replica");
    }

    private Duration getOpenContentDuration()
    {
        return getDurationByName("Open Content");
    }

    private Duration getDeleteContentDuration()
    {
        return getDurationByName("Delete Content");
    }

    private Duration getBackoutContentDuration()
    {
        return getDurationByName("Backout Abandoned Content");
    }

    private Duration getDisconnectDuration()
    {
        return getDurationByName("Disconnect");
    }

    /**
     * Only filesystem devices get a Compute Filename timing; for other devices null is returned
     * and the call is untimed.
     */
    private Duration getGetFilenameDuration()
    {
        Duration duration = null;

        if (this.isBuiltInFileSystemDevice())
        {
	        duration = getDurationByName("Compute Filename");
        }

        return duration;
    }

    /**
     * Builds the handler through Class.newInstance, which needs an accessible no-argument
     * constructor. Both paths get a loader from CodeModuleClassLoader.factory with
     * SubscriptionProcessor's loader as parent: code-module handlers are keyed by codeModuleId,
     * internal ones by the class name itself. Every failure is rethrown as E_CLASS_LOADING_ERROR
     * with the code module and object store ids.
     */
    private Object createHandlerInstance()
    {
        boolean lg = logger.isDetailTraceEnabled();
        String exceptionContext = clsnm + "code module=" + codeModuleId+", object store=" + objectStoreId;
        if (lg)
        {
            logger.traceDetail(cnm + "createHandlerInstance " + exceptionContext);
        }

        try
        {
        	ClassLoader loader;
            if ( codeModuleId != null )
            {
                if (lg)
                {
                    logger.traceDetail("class is implemented in a code module: "+ codeModuleId);
                }
                loader = CodeModuleClassLoader.factory(SubscriptionProcessor.class.getClassLoader(), objectStoreId, codeModuleId);

                Class<?> handlerClass = loader.loadClass(handlerClassName);
                Object h = handlerClass.newInstance();

                if (lg)
                {
                    logger.traceDetail("loaded handler: "+ handlerClassName+ " : "+ h.getClass());
                }
                
                return h;
            }

            loader = CodeModuleClassLoader.factory(SubscriptionProcessor.class.getClassLoader(), objectStoreId, handlerClassName);
            Class<?> handlerClass = loader.loadClass(handlerClassName);
            Object cp = handlerClass.newInstance();

            if (lg)
            {
            	logger.traceDetail("loader Handler: "+ handlerClassName+ " : "+ cp.getClass());
            }
            
            return cp;
        }
        catch (ClassNotFoundException e)
        {
            throw new EngineRuntimeException(e, ExceptionCode.E_CLASS_LOADING_ERROR, new Object[] { exceptionContext });
        }
        catch (IllegalAccessException e)
        {
            throw new EngineRuntimeException(e, ExceptionCode.E_CLASS_LOADING_ERROR, new Object[] { exceptionContext });
        }
        catch (InstantiationException e)
        {
            throw new EngineRuntimeException(e, ExceptionCode.E_CLASS_LOADING_ERROR, new Object[] { exceptionContext });
        }
        catch (EngineRuntimeException ere)
        {
            // An object-not-found engine error is marked by appending <OBJECT_NOT_FOUND> to the
            // context text; any other engine error keeps the plain context.
            if(ere.getExceptionCode().equals(ExceptionCode.E_OBJECT_NOT_FOUND))
            {
                throw new EngineRuntimeException(ere, ExceptionCode.E_CLASS_LOADING_ERROR, new Object[] { exceptionContext+ " <OBJECT_NOT_FOUND>" });
            }
            else
            {
                throw new EngineRuntimeException(ere, ExceptionCode.E_CLASS_LOADING_ERROR, new Object[] { exceptionContext });
            }
        }
        catch (Exception e)
        {
            throw new EngineRuntimeException(e, ExceptionCode.E_CLASS_LOADING_ERROR, new Object[] { exceptionContext });
        }
    }
    
    /**
     * Exception code used when callMethod cannot find or access the handler method, or when the
     * handler throws something other than an EngineRuntimeException.
     */
    private ExceptionCode ec = ExceptionCode.E_FAILED;

	/**
	 * No-argument form: null args and paramTypes reach getMethod and invoke, which treat them as
	 * an empty parameter list.
	 */
	private Object callMethod(String methodName, Class<?> handlerClass, Object handlerInstance, boolean internal, Duration pDuration, Event pFailures)
	{
        return callMethod(methodName, null, null, handlerClass, handlerInstance, internal, pDuration, pFailures);
	}

	// instrument call into storage handler method -- timed & exceptions wired to PCH instrumentation
	private Object callMethod(String methodName, Object[] args, Class<?>[] paramTypes, Class<?> handlerClass, Object handlerInstance, boolean internal, Duration pDuration, Event pFailures)
	{
        boolean lg = logger.isDetailTraceEnabled();
        if (lg)
        {
        	logger.traceDetail(cnm + "callMethod, name=" + methodName);
        }

        String className = handlerClass.getName();
        if ( className == null )
        {
        	className = "unknown class name";
        }

        // Code-module handlers run inside a HandlerCallContextImpl scope that names this connector
        // and class; the finally block calls leave for the same non-internal calls.
        if ( ! internal )
        {
            HandlerCallContextImpl.enter();
            HandlerCallContextImpl.identifyHandler(connectorId, className);
        }

        boolean success = false;
        long startTm = System.currentTimeMillis();

        // Timing starts before the try, so the finally block's stop(success) pairs with it even
        // when the method lookup throws.
        if ( pDuration != null )
        {
            pDuration.start();
        }

        try
        {
            if ( pchCurrentHandlerWorkers != null )
            {
                pchCurrentHandlerWorkers.incrementValue(1);
            }
            
        	// getMethod finds only public methods whose declared parameter types equal paramTypes
        	// exactly, which is why callers pass boxed classes such as Long.class; a handler
        	// declaring long would not be found and the call fails with NoSuchMethodException.
        	Method method = handlerClass.getMethod(methodName, paramTypes);

            Object rv = method.invoke(handlerInstance, args);

            if (lg)
            {
                logger.traceDetail("called handler." + className +"."+ methodName+" in "+ (System.currentTimeMillis() - startTm)+ " ms");
            }
            // Set only after invoke returns normally; any earlier exit leaves it false, so the
            // duration stops as failed and a failure event is recorded.
            success = true;
            
            return rv;
        }
        catch (NoSuchMethodException e)
        {
            throw new EngineRuntimeException(e,ec, null, ExceptionContext.E_REF_NO_SUCH_METHOD,new Object[] { methodName });
        }
        catch (IllegalAccessException e)
        {
            throw new EngineRuntimeException(e,ec, null, ExceptionContext.E_REF_CANNOT_ACCESS_METHOD,new Object[] { methodName });
        }
        catch (InvocationTargetException e)
        {
        	logger.error("Storage Handler ["+ className+ "] method ["+ methodName+ "] threw exception: "+ e.getLocalizedMessage()+ " : "+ e.getCause().getLocalizedMessage());
        	// An EngineRuntimeException from the handler is rethrown as is, so its own code
        	// reaches the caller; any other cause is wrapped with ec and
        	// E_REF_METHOD_THREW_EXCEPTION.
        	if ( e.getCause() instanceof EngineRuntimeException )
        	{
        		throw (EngineRuntimeException) (e.getCause());
        	}
            throw new EngineRuntimeException(e.getCause(),ec, null, ExceptionContext.E_REF_METHOD_THREW_EXCEPTION,new Object[] { methodName });
        }
        catch (Throwable t)
        {
        	// Takes what the clauses above do not, e.g. an IllegalArgumentException from invoke
        	// when args do not fit paramTypes; exceptions thrown inside the catch clauses above
        	// are not caught here.
        	throw new EngineRuntimeException(t, ExceptionCode.CONTENT_ASA_STORAGE_HANDLER_EXCEPTION, new Object[] { methodName, t.getLocalizedMessage(), handlerClass.getName() });
        }
        finally
        {
            if ( ! internal )
            {
            	HandlerCallContextImpl.leave();
            }

            if ( pDuration != null )
            {
                pDuration.stop(success);
            }

            // Records one failure for any exit without success, whatever exception ended the call.
            if ( ! success && pFailures != null )
            {
            	pFailures.recordEvent();
            }

            // Undoes the increment made at the top of the try.
            if ( pchCurrentHandlerWorkers != null )
            {
                pchCurrentHandlerWorkers.incrementValue(-1);
            }
        }
    }
	
}
