/*
 * Adapts the engine's fixed content provider contract to a pluggable handler object that is loaded
 * by class name and driven only through reflection. A provider must be initialized first: the
 * device parameters and capabilities are loaded, then connecting creates a handler instance and
 * calls its connect method. Each content call rebuilds a ContentIdentityImpl from the referral
 * blob, may attach a JDBC connection to it, refreshes the handler connection after idle time, and
 * invokes the handler through callMethod, which records PCH timings and failures and wraps errors.
 * Reads, seeks, retention lookups and close require a preceding open, which sets the current
 * content fields. Two static caches keyed by device id and a static name counter are shared by
 * every instance.
 */
package com.fentanix.engine.content.fcprovider.generic;

import com.fentanix.api.admin.FixedContentDevice;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.FixedContentDeviceImpl;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.content.BaseContentArea;
import com.fentanix.engine.content.fcprovider.BaseFixedContentProvider;
import com.fentanix.engine.content.fcprovider.FCPExceptionCause;
import com.fentanix.engine.content.fcprovider.FCPRetentionResult;
import com.fentanix.engine.content.fcprovider.FCPUtil;
import com.fentanix.engine.content.fcprovider.FixedContentProvider;
import com.fentanix.engine.content.fcprovider.ReferralData;
import com.fentanix.engine.content.fcprovider.RetentionPeriodData;
import com.fentanix.engine.content.fcprovider.SeekEnum;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.context.HandlerCallContextImpl;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.persist.RetentionHelper;
import com.fentanix.engine.queueitem.SubscriptionProcessor;
import com.fentanix.engine.queueitem.classloader.CodeModuleClassLoader;
import com.fentanix.engine.util.Logger;
import com.fentanix.pch.Container;
import com.fentanix.pch.Duration;
import com.fentanix.pch.Event;
import com.fentanix.pch.Meter;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Each instance owns at most one connected handler, one open content element and one pending JDBC
 * context at a time. Callers therefore use cloneProvider rather than sharing an instance when they
 * need independent reads.
 */
public class GenericFCP extends BaseFixedContentProvider
{
    private static final Logger logger = Logger.getLogger(GenericFCP.class, SubSystem.FixedContentProvider );
    private static final String PROVIDER_NAME = "GenericFCP";

    /**
     * Shared by all instances, so every handler loaded outside a code module gives its provider a
     * distinct suffix, such as "(0)" for the first one and "(1)" for the next.
     */
    private static AtomicInteger nextProviderId = new AtomicInteger(0);
    private String logPrefix = null;
    private String providerName = null;

    // performance cache
    private static ConcurrentHashMap<Id, Long> supportsNewContentCache = new ConcurrentHashMap<Id,Long>();
    /**
     * Both static caches are filled by initialize and read by supportsNewContent2. A device's
     * capabilities become visible to every instance in the process once any one instance has
     * initialized that device.
     */
    private static ConcurrentHashMap<Id, Double> maximumContentElementSizeCache = new ConcurrentHashMap<Id,Double>();
    private Double maximumContentElementSize = null;     // set by call to supportsNewContent2() and returned by getMaximumElementSize()
    
    // FCD parameters
    private Map<String, Object> params = null;
    /**
     * Set together with params and fxDeviceId by initialize. Many methods treat a null value here
     * as "not initialized".
     */
    private GenericCapabilities capabilities = null;
    /**
     * Key into the static caches and the first value in every error context built by this class.
     */
    private Id fxDeviceId = null;
    private String fxDeviceName = null;  // used for PCH and error context
    private Id fxSiteId = null;

    // fixed content handler object/thread-related fields
    private Object handler = null;
    /**
     * Absolute time in epoch milliseconds after which the next handler call triggers
     * refreshConnection. It is set by _connect and moved forward by connectionRefresh. The handler
     * field next to it stays null until _connect succeeds and is cleared again after a successful
     * disconnect.
     */
    private long nextConnectionRefreshTime = 0;

    // Current content
    private ContentIdentityImpl currentContentIdentity = null;
    /**
     * Together with currentContentIdentity, this is set only after a successful open and cleared
     * by close. read, seek and getRetentionPeriod assert that both are non-null.
     */
    private Integer currentContentSeqNumber = null;

    // JDBC Connection
    private DBContext currentDbContext = null;

    // Date formatter
    private DateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS z");

    // PCH meters and events
    public static final String PCHFailures = " Failures";
    /**
     * Each meter, duration and event below stays null unless pchSetup finds PCH running.
     * startDuration, stopDuration, incrementEvent and callMethod all skip a null one, so the
     * provider works unchanged without PCH.
     */
    private Meter pchCurrentHandlerWorkers = null;
    /**
     * Each handler operation has a Duration, looked up under a "Duration" child of the operation's
     * event, and most also have a failure Event named after the operation plus PCHFailures.
     */
    private Duration pchCreateContent = null;
    private Event pchCreateContentFailures = null;
    private Duration pchDelete = null;
    private Event pchDeleteFailures = null;
    private Duration pchConnect = null;
    private Event pchConnectFailures = null;
    private Duration pchDisconnect = null;
    private Duration pchValidateDev = null;
    private Event pchValidateDevFailures = null;
    private Duration pchOpenElement = null;
    private Event pchOpenElementFailures = null;
    private Duration pchCloseElement = null;
    private Event pchCloseElementFailures = null;
    private Duration pchRead = null;
    private Event pchReadFailures = null;
    private Event pchReadBytes = null;
    private Duration pchGetSize = null;
    private Event pchGetSizeFailures = null;
    private Duration pchSeek = null;
    private Event pchSeekFailures = null;
    private Duration pchExists = null;
    private Event pchExistsFailures = null;
    private Duration pchGetRetention = null;
    private Event pchGetRetentionFailures = null;
    private Duration pchInitializeDevice = null;
    private Event pchInitializeDeviceFailures = null;
    private Duration pchAlterRetention = null;
    private Event pchAlterRetentionFailures = null;
    private Duration pchValidateResourceString = null;
    private Event pchValidateResourceStringFailures = null;
    private Duration pchIsRetentionDateAllowed = null;
    private Event pchIsRetentionDateAllowedFailures = null;

    /**
     * The provider name starts as the fixed family name and is replaced with the handler's class
     * name and a counter once a handler is loaded from outside a code module.
     */
    public GenericFCP()
    {
        providerName = PROVIDER_NAME;
        logPrefix = providerName;
    }

    /**
     * Loads the device parameters and handler capabilities and sets up the PCH counters.
     * Does nothing if the provider has already been initialized.
     */
    @Override
    public void initialize(FixedContentDevice fcd, Id siteId)
    {
        boolean traceEnabled = logger.isDetailTraceEnabled();
        if (traceEnabled)
            logger.traceDetail(logPrefix + " initialize, FCD.id: "+fcd.get_Id()+", siteId: "+siteId);
        // Initialize is idempotent. A second call only checks that the first call left the device
        // id, params and capabilities in place, so a repeated call cannot switch devices.
        if (isInitialized()) {
            if (traceEnabled)
                logger.traceDetail(logPrefix + " provider has already been initialized");
            _assert(fxDeviceId != null, "fxDeviceId != null");
            _assert(params != null, "params != null");
            _assert(capabilities != null, "capabilities != null");
            return;
        }

        // GenericParams.load returns a two-element array: the parameter map at index 0 and the
        // parsed GenericCapabilities at index 1.
        Object[] o = GenericParams.load(fcd,siteId);
        params = (Map)o[0];
        capabilities = (GenericCapabilities)o[1];
        fxDeviceId = fcd.get_Id();
        fxSiteId = siteId;
        // The device name is used as the PCH container name and in error contexts. Without a
        // DisplayName property it falls back to the handler's simple class name.
        if (fcd.getProperties().isPropertyPresent( "DisplayName" ) )
            fxDeviceName = fcd.get_DisplayName();
        else {
            // For example, "a.b.MyHandler" gives an index of 3 and the name "MyHandler". A name
            // with no dot, or one ending in a dot such as "a.b.", is used whole.
            int simpleNameIdx = capabilities.handlerClassName.lastIndexOf(".");
            if (simpleNameIdx != -1 && (simpleNameIdx + 1) < capabilities.handlerClassName.length())
                fxDeviceName = capabilities.handlerClassName.substring(simpleNameIdx + 1);
            else
                fxDeviceName = capabilities.handlerClassName;
        }
        if (traceEnabled)
            logger.traceDetail(logPrefix + " parameters="+params.toString()+", capabilities="+capabilities.toString());

        // PCH lookups need fxDeviceName, so they run after the name is chosen.
        pchSetup(fxDeviceName);
        // Publishing to the static caches lets supportsNewContent2 on any instance answer for this
        // device from now on.
        supportsNewContentCache.put(fxDeviceId, capabilities.supportsNewContent);
        maximumContentElementSizeCache.put(fxDeviceId, capabilities.maxContentElementSize);
        // The initialized flag is set last, so a failure in any earlier step leaves the provider
        // uninitialized and a retry reloads everything.
        super.setInitialized(fcd,siteId);
    }

    /**
     * Used by the content engine to initialize a physical device for use by a storage area
     */
    @Override
    public void initializeDevice( Id objectStoreId, Id storageAreaId )
    {
        boolean traceEnabled = logger.isDetailTraceEnabled();
        if (traceEnabled)
            logger.traceDetail(logPrefix + " initializeDevice, Id="+fxDeviceId+", objectStoreId="+objectStoreId+", storageAreaId="+storageAreaId);

        _assert( isInitialized(), "isInitialized() == true");
        // _connect throws if the provider is already connected, so this method can only be the
        // first connection on a fresh, initialized provider.
        _connect();  // the handler must be connected before it initializes the device
        try {
            // The handler must declare preinitializeDevice(Id, Id) exactly, because callMethod
            // looks up the method by these parameter types.
            Object[] args = { objectStoreId, storageAreaId};
            Class[]  paramTypes = {Id.class, Id.class};
            callMethod("preinitializeDevice", args, paramTypes, handler.getClass(),
                       handler, pchInitializeDevice, pchInitializeDeviceFailures);
        }
        catch( Exception e ) {
            FCPExceptionCause cause = new FCPExceptionCause(e);
            EngineRuntimeException ere = new EngineRuntimeException( e,
                ExceptionCode.CONTENT_FCP_OPERATION_FAILED, new Object[]{logPrefix, "initializeDevice"}, ExceptionContext.CONTENT_FCP_GENERIC_CONTEXT,
                new Object[]{ fxDeviceId, fxDeviceName, cause.getRootCause() } );
            logger.logError( ere );
            throw ere;
        }
    }

    /**
     * This is called to (re)connect to the fixed content device.
     */
    @Override
    public void connect()
    {
        if (logger.isDetailTraceEnabled())
            logger.traceDetail(logPrefix + " connect");
        _connect();
    }

    /**
     * Initializes the provider and asks a new handler instance to validate the device,
     * then checks the JDBC data source if one is configured.
     */
    @Override
    public void adminConnect( FixedContentDevice fcd, Id siteId )
    {
        boolean traceEnabled = logger.isDetailTraceEnabled();
        if (traceEnabled)
            logger.traceDetail(logPrefix + " adminConnect, FCD.Id:"+fcd.get_Id()+", siteId: "+siteId);

        // Initialize loads the parameters and capabilities first, so a bad handler class name or
        // parameter set fails before any handler is created.
        initialize(fcd,siteId); // check parameters and handler class first

        // This instance is used only for validation and is never stored in the handler field.
        // adminConnect therefore leaves the provider unconnected.
        Object handlerInstance = createHandlerInstance();
        FixedContentDevice hdlFcd = null;
        try {
            // The handler gets its own copy of the device object. E_OBJECT_NOT_FOUND means the
            // device has not been persisted yet, and then the caller's object itself is passed.
            // Any other error code is logged and rethrown.
            hdlFcd = (FixedContentDevice) ((FixedContentDeviceImpl)fcd).clone(true,null);
        } catch( EngineRuntimeException e ) {
            if (!e.getExceptionCode().equals(ExceptionCode.E_OBJECT_NOT_FOUND)) {
                logger.error( "Failed attempting to load the fixed content device object, Device Id=" + fxDeviceId, e );
                throw e;
            }
            hdlFcd = fcd;
            if (traceEnabled)
                logger.traceDetail(logPrefix + " The fixed content device object ["+fcd.get_Id()+"] has not yet been persisted yet, using the actual fcd object");
        }

        // A copy protects the provider's own params from changes the handler makes to the map.
        Map<String, Object> hdlParams = new HashMap<String,Object>(params); // the handler gets a copy of params
        try {
            Object [] args = { hdlFcd, hdlParams, siteId };
            Class [] paramTypes = { FixedContentDevice.class, Map.class, Id.class };
            callMethod("validateDevice", args, paramTypes, handlerInstance.getClass(),
                       handlerInstance, pchValidateDev, pchValidateDevFailures);
        }
        catch( Exception e ) {
            FCPExceptionCause cause = new FCPExceptionCause(e);
            EngineRuntimeException ere = new EngineRuntimeException(e,
                ExceptionCode.CONTENT_FCP_CONNECTION_FAILED, null, ExceptionContext.CONTENT_FCP_GENERIC_CONTEXT,
                new Object[]{ fxDeviceId, fxDeviceName, cause.getRootCause() } );
            logger.logError( ere );
            throw ere;
        }

        // Only the presence of the data source name in params triggers this check, and a missing
        // database type is rejected. The test then opens a local transaction with the capability
        // values and commits and closes it at once, so an unreachable data source fails the admin
        // connect.
        String jdbcName = (String)params.get( "$JDBCDataSourceName" );
        if (jdbcName != null)
        {
            String databaseType = (String)params.get("$JDBCDatabaseType");
            if (databaseType == null)
                throw new EngineRuntimeException(ExceptionCode.E_BAD_PARAMETER, "Missing JDBC Database Type, Device Id=" + fxDeviceId );

            if (traceEnabled)
                logger.traceDetail(logPrefix + " validate JDBC data source: " + jdbcName+" : "+databaseType);

            DBContext dbC = CallState.getCallContext().beginLocalTransaction( capabilities.jdbcDataSourceName, capabilities.jdbcDatabaseType, false );
            dbC.commitConnection();
            dbC.close();
        }
    }

    /**
     * Called when the fixed content device object is updated; reconnects through adminConnect.
     */
    @Override
    public void updateConnect(FixedContentDevice fcd, Id siteId)
    {
        if (logger.isDetailTraceEnabled())
            logger.traceDetail(logPrefix + " updateConnect, FCD.Id:"+fcd.get_Id()+", siteId: "+siteId);

        // An update runs the same validation as a first admin connect, including the JDBC check.
        adminConnect(fcd,siteId);
    }


    @Override
    public void updateConnectionInfo()
    {
        // This method does nothing in the Generic FCP
        if (logger.isDetailTraceEnabled())
            logger.traceDetail(logPrefix + " updateConnectionInfo [do nothing]");
    }

    private void _connect()
    {
        boolean traceEnabled = logger.isDetailTraceEnabled();
        if (traceEnabled)
            logger.traceDetail(logPrefix + " _connect");
        _assert(isInitialized(), "isInitialized() == true");
        // Connecting twice is an error rather than a no-op, so reconnecting needs a fresh
        // provider, for example through cloneProvider.
        if (isConnected())
            throw new EngineRuntimeException( ExceptionCode.CONTENT_FCP_UNEXPECTED_STATE, null, ExceptionContext.CONTENT_FCP_CONNECT_ALREADY_CALLED, null );

        // Create and initialize the instance of the handler
        Object handlerInstance = createHandlerInstance();
        FixedContentDeviceImpl fcdImpl = (FixedContentDeviceImpl)getFixedContentDevice();
        // As in adminConnect, the handler receives a cloned device object and a copy of params.
        // Here the device must already exist, because the clone is not guarded against
        // E_OBJECT_NOT_FOUND.
        FixedContentDevice hdlFcd = (FixedContentDevice) fcdImpl.clone(true, null);
        Map<String, Object> hdlParams = new HashMap<String,Object>(params); // the handler gets a copy of params

        try {
            Object [] args = {hdlFcd, hdlParams, fxSiteId};
            Class [] paramTypes = { FixedContentDevice.class, Map.class, Id.class };
            // The handler must declare connect(FixedContentDevice, Map, Id). If it throws, the new
            // instance is discarded and the provider stays unconnected.
            callMethod("connect", args, paramTypes, handlerInstance.getClass(),
                      handlerInstance, pchConnect, pchConnectFailures);
            // The connected flag, the handler field and the refresh deadline are set only after
            // the handler's connect returned. For example, a connectionTimeout of 300 puts the
            // first refresh 300,000 ms ahead.
            super.setConnected();
            handler = handlerInstance;
            nextConnectionRefreshTime = System.currentTimeMillis()+(capabilities.connectionTimeout * 1000L);
        }
        catch( Exception e ) {
            FCPExceptionCause cause = new FCPExceptionCause(e);
            EngineRuntimeException ere = new EngineRuntimeException( e,
                ExceptionCode.CONTENT_FCP_CONNECTION_FAILED, null, ExceptionContext.CONTENT_FCP_GENERIC_CONTEXT,
                new Object[]{ fxDeviceId, fxDeviceName, cause.getRootCause() } );
            logger.logError( ere );
            throw ere;
        }
    }

    private Object createHandlerInstance()
    {
        boolean traceEnabled = logger.isDetailTraceEnabled();
        _assert(isInitialized(), "isInitialized() == true" );
        // The capabilities decide where the class comes from. A non-null code module id selects
        // the code module path, and otherwise the class is loaded by class name.
        String className = capabilities.handlerClassName;
        Id codeModId = capabilities.handlerCodeModuleId;
        Id objectStoreId = capabilities.codeModuleObjectStoreId;
        if (traceEnabled)
            logger.traceDetail(logPrefix + " createHandlerInstance, className="+className+", codeModuleId="+codeModId+", objectStoreId="+objectStoreId+", fxDeviceId="+fxDeviceId);

        // Built up front so each class loading failure below reports the class, device and source.
        // A null code module id is shown as an internal handler.
        String exceptionContext = className+", device id="+fxDeviceId+
                        ((codeModId == null)? " <internal handler>" : ", code module="+codeModId+", object store="+objectStoreId);

        try {
            if (codeModId != null){
                if (traceEnabled)
                    logger.traceDetail(logPrefix + " class is implemented in a code module: "+codeModId);
                // Both paths use a loader from CodeModuleClassLoader.factory with the
                // SubscriptionProcessor class loader as parent. Here the code module id selects
                // the code.
                ClassLoader loader = CodeModuleClassLoader.factory(SubscriptionProcessor.class.getClassLoader(),
                    objectStoreId, codeModId);
                Class handlerClass = loader.loadClass(className);
                // newInstance needs an accessible no-argument constructor. Missing access or
                // construction errors end up as E_CLASS_LOADING_ERROR below.
                Object handlerObj = handlerClass.newInstance();
                if (traceEnabled)
                    logger.traceDetail(logPrefix + " loaded handler: "+className +" : "+handlerObj.getClass());
                return handlerObj;
            }

            if (traceEnabled) {
                if (capabilities.internalHandler)
                    logger.traceDetail(logPrefix + " class is implemeted internally within the CE");
                else
                    logger.traceDetail(logPrefix + " class is implemeted externally in a JAR file");
            }
            // On this path the factory is given the class name instead of a code module id.
            ClassLoader loader = CodeModuleClassLoader.factory(SubscriptionProcessor.class.getClassLoader(), objectStoreId, className);
            Class handlerClass = loader.loadClass( className );
            Object handlerInstance = handlerClass.newInstance();
            // Only this path renames the provider. Every handler created here, including the
            // validation handler in adminConnect, consumes a number from the shared counter,
            // giving names such as "MyHandler(2)".
            if (traceEnabled)
                logger.traceDetail(logPrefix + " loader Handler: "+className +" : "+handlerInstance.getClass());

            // set provider name, using the unqualified class name (w/o package name)
            setProviderName(handlerClass.getSimpleName());

            return handlerInstance;
        }
        catch( ClassNotFoundException e ) {
            throw new EngineRuntimeException(e, ExceptionCode.E_CLASS_LOADING_ERROR,
                                             new Object[]{ exceptionContext });
        }
        catch( IllegalAccessException e ) {
            throw new EngineRuntimeException(e, ExceptionCode.E_CLASS_LOADING_ERROR,
                                             new Object[]{ exceptionContext });
        }
        catch( InstantiationException e ) {
            throw new EngineRuntimeException(e, ExceptionCode.E_CLASS_LOADING_ERROR,
                                             new Object[]{ exceptionContext });
        }
        catch( EngineRuntimeException ere ) {
            // Every failure becomes E_CLASS_LOADING_ERROR. An object-not-found engine error adds a
            // marker to the context text so it can be told apart from other loader errors.
            if (ere.getExceptionCode().equals(ExceptionCode.E_OBJECT_NOT_FOUND)) {
                throw new EngineRuntimeException(ere, ExceptionCode.E_CLASS_LOADING_ERROR,
                                                 new Object[]{ exceptionContext + " <OBJECT_NOT_FOUND>"});
            }
            throw new EngineRuntimeException(ere, ExceptionCode.E_CLASS_LOADING_ERROR,
                                             new Object[]{ exceptionContext });
        }
        catch( Exception e ) {
            throw new EngineRuntimeException(e, ExceptionCode.E_CLASS_LOADING_ERROR,
                                             new Object[]{ exceptionContext });
        }
    }

    // Creates a new provider for the same device, initialized and connected
    @Override
    public FixedContentProvider cloneProvider()
    {
        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail(logPrefix + " cloneProvider");
        }
        try {
            // The clone is a fresh instance, so initialize does the full load, and connect creates
            // a separate handler. The clone's open content and JDBC state are independent of this
            // provider.
            FixedContentProvider fcp = new GenericFCP();
            fcp.initialize(getFixedContentDevice(), getSiteId() );
            fcp.connect();
            return fcp;
        } catch( Exception e ) {
            FCPExceptionCause cause = new FCPExceptionCause(e);
            EngineRuntimeException ere = new EngineRuntimeException( e,
                ExceptionCode.CONTENT_FCP_OPERATION_FAILED, new Object[]{ logPrefix, "cloneProvider" }, ExceptionContext.CONTENT_FCP_GENERIC_CONTEXT,
                new Object[]{ fxDeviceId, fxDeviceName, cause.getRootCause() } );
            logger.logError( ere );
            throw ere;
        }
    }

    /**
     * Compute and return the retention date based on the retention period passed.
     * The values -102, -101 and -2 are rejected; -1 yields the infinite date, 0 the current date/time
     * and any other value the current time plus the given number of seconds.
     * @param retentionPeriod The retention period in seconds
     * @return The retention date
     */
    @Override
    public Date computeRetentionDate(long retentionPeriod)
    {
        boolean traceEnabled = logger.isDetailTraceEnabled();
        if (traceEnabled)
            logger.traceDetail(logPrefix + " computeRetentionDate> retentionPeriod=" + retentionPeriod);

        _assert( isInitialized(), "isInitialized() == true" );
        // Only a supportsRetention value of exactly 1 enables this computation. Any other value,
        // such as 0, is rejected as unsupported.
        if (capabilities.supportsRetention != 1)
            throw new EngineRuntimeException( ExceptionCode.CONTENT_FCP_OPERATION_NOT_SUPPORTED,
                new Object[]{ getProviderName(), "computeRetentionDate" } );

        // The three special periods are rejected one by one, so the log names which one arrived,
        // while the thrown exception is the same for each.
        if (retentionPeriod == RETENTION_PERIOD_NOT_ALLOWED) {
            logger.error( logPrefix + " the retention period is invalid (RETENTION_PERIOD_NOT_ALLOWED)" );
            throw new EngineRuntimeException( ExceptionCode.CONTENT_FCP_RETENTION_PARAM_NOT_ALLOWED,
                new Object[]{ new Long(retentionPeriod) } );
        }
        if (retentionPeriod == RETENTION_PERIOD_UNDEFINED) {
            logger.error( logPrefix + " the retention period is invalid (RETENTION_PERIOD_UNDEFINED)" );
            throw new EngineRuntimeException( ExceptionCode.CONTENT_FCP_RETENTION_PARAM_NOT_ALLOWED,
                new Object[]{ new Long(retentionPeriod) } );
        }
        if (retentionPeriod == RETENTION_PERIOD_DEFAULT) {
            logger.error( logPrefix + " the retention period is invalid (RETENTION_PERIOD_DEFAULT)" );
            throw new EngineRuntimeException( ExceptionCode.CONTENT_FCP_RETENTION_PARAM_NOT_ALLOWED,
                new Object[]{ new Long(retentionPeriod) } );
        }

        Date retentionDate = null;
        // retentionPeriod is a long, so the multiplication by 1000 is done in long arithmetic. For
        // example, 3600 gives the current time plus 3,600,000 ms.
        if (retentionPeriod != RETENTION_PERIOD_ZERO)
        {
            // -1: retention is infinite
            // any other value: retain content for the given number of seconds
            if (retentionPeriod == RETENTION_PERIOD_INFINITE)
                retentionDate = infiniteDate;
            else
                retentionDate = new Date( System.currentTimeMillis() + (retentionPeriod * 1000) );
        }
        // Only a zero period reaches this branch with no date, and it is turned into the current
        // date and time rather than returned as null.
        if (retentionDate == null) {
            retentionDate = new Date();
            if (traceEnabled)
                logger.traceDetail(logPrefix + " retentionPeriod "+ retentionPeriod+" resulted in null retention date, return current date/time="+formatDate(retentionDate));
        } else {
            if (traceEnabled)
                logger.traceDetail(logPrefix + " retentionPeriod "+ retentionPeriod+" resulted in retention date="+formatDate(retentionDate));
        }
        return retentionDate;
    }

    @Override
    public byte[] createMultipart(File[] source, String name, Id contentId, int[] seqNumbers, long retentionPeriod,
                                  Id migrationId, String resourceString)
    {
        // The wrapper passes no caller retention date, so a period of -502 through this entry
        // point results in no retention date.
        FCPRetentionResult result = createMultipart2(source, name, contentId, seqNumbers, retentionPeriod, migrationId,
                                                     resourceString, null);
        return result.getReferralBlob();
    }

    @Override
    public FCPRetentionResult createMultipart2(File[] source, String name, Id contentId, int[] seqNumbers,
                                  long retentionPeriod, Id migrationId,
                                  String resourceString, Date cmRetentionDate)
    {
        boolean traceEnabled = logger.isDetailTraceEnabled();
        if (traceEnabled) {
            logger.traceDetail(logPrefix + " createMultipart2> "
                                        + "name="+name
                                        + ", contentId="+contentId.toString()
                                        + ", retentionPeriod="+retentionPeriod
                                        + ", migrationId="+migrationId
                                        + ", resourceString="+resourceString
                                        + ", seqNumbers.length="+seqNumbers.length
                                        + ", source.length="+source.length
                                        + ", cmRetentionDate="+formatDate(cmRetentionDate));
        }
        _assert( handler != null, "handler != null" );
        _assert( source != null, "source != null" );
        _assert( seqNumbers != null, "seqNumbers != null" );
        // Each source file is paired with the sequence number at the same index. For example, 3
        // files with 2 numbers are rejected, and the message reports "3/2".
        if (source.length != seqNumbers.length) {
            String lengths = source.length+"/"+seqNumbers.length;
            throw new EngineRuntimeException(ExceptionCode.E_BAD_PARAMETER,
                                             new Object[] {"source/seqNumbers", lengths} );
        }

        // The refresh runs before the handler call, so a connection idle past its timeout is
        // renewed first.
        connectionRefresh();

        // Compute the retention date
        Date retentionDate = null;
        // -502 takes the caller's retention date as given and -501 means no date. A positive
        // period is added to the current time, for example 86400 gives now plus 86,400,000 ms.
        // Zero and every other negative value leave the date null.
        if (retentionPeriod == -502L)
        {
            retentionDate = cmRetentionDate;
        }
        else if (retentionPeriod == -501L)
        {
            _assert( retentionDate == null, "retentionDate==null" );
        }
        else if (retentionPeriod > 0)
        {
            retentionDate = new Date( System.currentTimeMillis() + (retentionPeriod * 1000) );
        }
        else if (retentionPeriod == 0)
        {
            // no retention enforcement
            _assert( retentionDate == null, "retentionDate==null" );
        }
        if (traceEnabled)
            logger.traceDetail(logPrefix + " computed retention date="+formatDate(retentionDate));

        Map<String, Object> status = null;
        try {
            // The handler must declare createContent(File[], int[], Id, Id, Date, String). Its
            // result is treated as a map of status values and is kept in the referral.
            Object [] args = { source, seqNumbers, contentId, migrationId, retentionDate, resourceString };
            Class[] paramTypes = { File[].class, int[].class, Id.class, Id.class, Date.class, String.class };
            status = (Map<String, Object>)callMethod("createContent", args, paramTypes, handler.getClass(),
                                      handler, pchCreateContent, pchCreateContentFailures);
        }
        catch( Exception e ) {
            FCPExceptionCause cause = new FCPExceptionCause(e);
            EngineRuntimeException ere = new EngineRuntimeException( e,
                ExceptionCode.CONTENT_FCP_DOC_CREATE_FAILED, null, ExceptionContext.CONTENT_FCP_GENERIC_OBJ_CONTEXT,
                new Object[]{ fxDeviceId, fxDeviceName, contentId, cause.getRootCause() } );
            logger.logError( ere );
            throw ere;
        }
        // The serialized referral holds the content id, migration id, retention date, sequence
        // numbers and handler status. Later calls rebuild a ContentIdentityImpl from exactly these
        // bytes.
        GenericReferral ref = new GenericReferral(contentId,
                                                  migrationId,
                                                  retentionDate,
                                                  seqNumbers,
                                                  status);
        if (traceEnabled)
            logger.traceDetail(logPrefix + " content created, referral="+ref.toString() );
        return new FCPRetentionResult(ref.getBytes());
    }

    @Override
    public void delete(int secureDelete, Id objectStoreId, byte[] referralBlob, int processAttempts)
    {
        boolean traceEnabled = logger.isDetailTraceEnabled();
        if (traceEnabled)
            logger.traceDetail(logPrefix + " delete");
        _assert( handler != null, "handler != null" );
        // The arguments are checked before any connection refresh or handler work. Only the
        // identity map reaches the handler, so secureDelete, objectStoreId and processAttempts
        // affect nothing beyond this check.
        FCPUtil.validateParam( referralBlob, "referralBlob", 1, -1 );
        FCPUtil.validateParamInt( secureDelete, "secureDelete", 0, 2 );

        connectionRefresh();
        // Parsing the blob happens before any JDBC context exists, so a malformed referral fails
        // without opening a database connection.
        ContentIdentityImpl identity = new ContentIdentityImpl( referralBlob );
        if (traceEnabled)
            logger.traceDetail(logPrefix + " ContentIdentity="+identity.toString());
        // This attaches a connection only when both JDBC capabilities are set. The finally block
        // below commits and closes it whether the handler succeeds or throws.
        addDbConnectionToContentIdentity(identity);
        try {
            Object [] args = { identity.getMap() };
            Class[]  paramTypes = { Map.class };
            callMethod("deleteContent", args, paramTypes, handler.getClass(),
                       handler, pchDelete, pchDeleteFailures);
        }
        catch( Exception e ) {
            FCPExceptionCause cause = new FCPExceptionCause(e);
            EngineRuntimeException ere = new EngineRuntimeException( e,
                ExceptionCode.CONTENT_FCP_DOC_DELETE_FAILED, null, ExceptionContext.CONTENT_FCP_GENERIC_OBJ_CONTEXT,
                new Object[]{ fxDeviceId, fxDeviceName, identity.getContentId(), cause.getRootCause() } );
            logger.logError( ere );
            throw ere;
        }
        finally {
            closeCurrentDbConnection(identity);
        }
    }

    @Override
    public long open(byte[] referralBlob, int seqNumber, String[] providerContentName)
    {
        boolean traceEnabled = logger.isDetailTraceEnabled();
        if (traceEnabled)
            logger.traceDetail(logPrefix + " open, seqNumber: "+seqNumber+" referralBlob.length: "+referralBlob.length);
        _assert( handler != null, "handler != null" );
        // The current content is cleared first, so a failed open leaves no previously opened
        // content readable.
        currentContentIdentity = null;
        currentContentSeqNumber = null;

        connectionRefresh();
        ContentIdentityImpl identity = new ContentIdentityImpl( referralBlob );
        if (traceEnabled)
            logger.traceDetail(logPrefix + " ContentIdentity="+identity.toString());
        int seq = seqNumber;
        // A negative sequence number means the first element recorded in the referral. For
        // example, -1 with stored sequence numbers {3, 4} opens element 3.
        if (seqNumber < 0) {
            int[] seqNumbers = identity.getSeqNumbers();
            seq = seqNumbers[0];
        }
        addDbConnectionToContentIdentity(identity);
        Object returnValue = null;
        try {
            // The boxed seq matches the int.class parameter type, because Method.invoke unboxes it
            // for a handler method open(Map, int).
            Object [] args = { identity.getMap(), seq };
            Class [] paramTypes = {Map.class, int.class};
            returnValue = callMethod("open", args, paramTypes, handler.getClass(),
                                      handler, pchOpenElement, pchOpenElementFailures);
        }
        catch( Exception e ) {
            FCPExceptionCause cause = new FCPExceptionCause(e);
            EngineRuntimeException ere = new EngineRuntimeException( e,
                ExceptionCode.CONTENT_FCP_CE_OPEN_FAILED, null, ExceptionContext.CONTENT_FCP_GENERIC_CE_CONTEXT,
                new Object[]{ fxDeviceId, fxDeviceName, identity.getContentId(), new Integer(seqNumber), cause.getRootCause() } );
            logger.logError( ere );
            throw ere;
        }
        finally {
            closeCurrentDbConnection(identity);
        }
        // The current content is recorded only after the handler accepted the open.
        // currentContentSeqNumber keeps the caller's value, and read and seek report that value in
        // their error context.
        currentContentIdentity = identity;
        currentContentSeqNumber = seqNumber;
        // The handler's open must return a Long holding the element size.
        long size = ((Long)returnValue).longValue();
        if (traceEnabled)
            logger.traceDetail(logPrefix + " opened fixed content, size="+size );
        return size;
    }

    @Override
    public long size(byte[] referralBlob, int seqNumber)
    {
        boolean traceEnabled = logger.isDetailTraceEnabled();
        if (traceEnabled)
            logger.traceDetail(logPrefix + " size, seqNumber="+seqNumber);
        _assert( handler != null, "handler != null" );
        connectionRefresh();
        ContentIdentityImpl identity = new ContentIdentityImpl( referralBlob );
        if (traceEnabled)
            logger.traceDetail(logPrefix + " ContentIdentity="+identity.toString());
        addDbConnectionToContentIdentity(identity);
        Object returnValue = null;
        try {
            // size works on the referral alone and does not read or change the current content set
            // by open.
            Object [] args = { identity.getMap(), seqNumber };
            Class [] paramTypes = { Map.class, int.class };
            returnValue = callMethod("size", args, paramTypes, handler.getClass(),
                                      handler, pchGetSize, pchGetSizeFailures);
        }
        catch( Exception e ) {
            FCPExceptionCause cause = new FCPExceptionCause(e);
            EngineRuntimeException ere = new EngineRuntimeException(e,
                ExceptionCode.CONTENT_FCP_SIZE_FAILED, null, ExceptionContext.CONTENT_FCP_GENERIC_CE_CONTEXT,
                new Object[]{ fxDeviceId, fxDeviceName, identity.getContentId(), new Integer(seqNumber), cause.getRootCause() } );
            logger.logError( ere );
            throw ere;
        }
        finally {
            closeCurrentDbConnection(identity);
        }
        long size = ((Long)returnValue).longValue();
        if (traceEnabled)
            logger.traceDetail(logPrefix + " fixed content size="+size);
        return size;
    }

    @Override
    public long openElement(int seqNumber)
    {
        // not supported by the Generic FCP
        logger.warn(logPrefix + " the Generic FCP doesn't support the openElement() method, returning 0");
        // No handler call is made, so the 0 is not an element size.
        return 0;
    }

    @Override
    public void close()
    {
        if (logger.isDetailTraceEnabled())
            logger.traceDetail(logPrefix + " close");
        _assert( handler != null, "handler != null" );

        // The handler's close takes no arguments, so callMethod looks it up with no parameter
        // types.
        connectionRefresh();
        try {
            callMethod("close", handler.getClass(),
                       handler, pchCloseElement, pchCloseElementFailures);
        }
        catch( Exception e ) {
            FCPExceptionCause cause = new FCPExceptionCause(e);
            EngineRuntimeException ere = new EngineRuntimeException( e,
                ExceptionCode.CONTENT_FCP_CLOSE_FAILED, null, ExceptionContext.CONTENT_FCP_GENERIC_CONTEXT,
                new Object[]{ fxDeviceId, fxDeviceName, cause.getRootCause() } );
            logger.logError( ere );
            throw ere;
        }
        finally {
            // The current content is cleared even when the handler's close throws, so later reads
            // fail the open-content assertion instead of reusing a half-closed element.
            currentContentIdentity = null;
            currentContentSeqNumber = null;
        }
    }

    /**
     * Returns the retention of the currently open content as epoch seconds, together with the
     * seconds left until it expires. Both are 0 when there is no retention date.
     */
    @Override
    public RetentionPeriodData getRetentionPeriod()
    {
        boolean traceEnabled = logger.isDetailTraceEnabled();
        if (traceEnabled)
            logger.traceDetail(logPrefix + " getRetentionPeriod, current time="+formatSysDate());
        Date retentionDate = null;
        _assert( currentContentIdentity != null, "currentContentIdentity is not null" );
        _assert( currentContentSeqNumber != null, "currentContentSeqNumber is not null" );

        // The handler is only asked when the capabilities require retention validation
        if (capabilities.retentionValidationRequired == false) {
            if (traceEnabled)
                logger.traceDetail(logPrefix + " not calling handler to getRetentionPeriod");
        }
        else {
            // The handler receives the identity of the content opened by open, with a JDBC
            // connection attached for this call only.
            connectionRefresh();
            addDbConnectionToContentIdentity(currentContentIdentity);
            Object returnValue = null;
            try {
                Object [] args = { currentContentIdentity.getMap() };
                Class [] paramTypes = { Map.class };
                returnValue = callMethod("getRetentionDate", args, paramTypes, handler.getClass(),
                                          handler, pchGetRetention, pchGetRetentionFailures);
                if( returnValue != null ) {
                    retentionDate = (Date)returnValue;
                }
                if (traceEnabled)
                    logger.traceDetail(logPrefix + " Handler enforced retention date="+formatDate(retentionDate));
            }
            catch( Exception e ) {
                FCPExceptionCause cause = new FCPExceptionCause(e);
                EngineRuntimeException ere = new EngineRuntimeException( e,
                    ExceptionCode.CONTENT_FCP_GET_RETENTION_PERIOD_FAILED, null, ExceptionContext.CONTENT_FCP_GENERIC_CONTEXT,
                    new Object[]{ fxDeviceId, fxDeviceName, cause.getRootCause() } );
                logger.logError( ere );
                throw ere;
            }
            finally {
                closeCurrentDbConnection(currentContentIdentity);
            }
        }

        // The date is reduced to whole epoch seconds by integer division. For example, 5,999 ms
        // becomes 5 s.
        if (retentionDate != null) {
            long retentionTime = retentionDate.getTime() / 1000L;
            // The seconds until expiry are the difference from the current epoch seconds, clamped
            // at 0. A date 1000 s ahead gives 1000, and a past date gives 0.
            long deletePendingSeconds = retentionTime - (System.currentTimeMillis() / 1000L);
            if (deletePendingSeconds < 0) deletePendingSeconds = 0;
            RetentionPeriodData retention = new RetentionPeriodData(retentionTime, deletePendingSeconds);
            if (traceEnabled)
                logger.traceDetail(logPrefix + " return retentionTime="+retentionTime+", deletePendingSeconds="+deletePendingSeconds);
            return retention;
        }
        // No date, whether because validation is off or because the handler returned null, is
        // reported as 0 for both values.
        RetentionPeriodData retention = new RetentionPeriodData(0,0);
        if (traceEnabled)
            logger.traceDetail(logPrefix + " return retentionTime/deletePendingSeconds = 0");
        return retention;
    }

    @Override
    public long getRetrievalTimeout()
    {
        _assert( isInitialized(), "isInitialized() == true" );
        return capabilities.retrievalTimeout;
    }

    @Override
    public int read(byte[] buffer)
    {
        // An empty or missing buffer is rejected before the open-content assertions.
        FCPUtil.validateParam( buffer, "buffer", 1, -1 );
        if (logger.isDetailTraceEnabled())
            logger.traceDetail(logPrefix + " read, buffer.length: "+buffer.length);
        _assert( currentContentIdentity != null, "currentContentIdentity is not null" );
        _assert( currentContentSeqNumber != null, "currentContentSeqNumber is not null" );

        connectionRefresh();
        try {
            long startTm = System.currentTimeMillis();
            Object [] args = { buffer };
            // buffer.getClass() is byte[].class, so the handler must declare read(byte[]). It
            // fills the caller's buffer and returns the byte count.
            Class [] paramTypes = { buffer.getClass() };
            Object returnValue = callMethod("read", args, paramTypes,
                                             handler.getClass(), handler, pchRead, pchReadFailures);
            // The handler must return an Integer. The count is also recorded on the read-bytes
            // event when PCH is running.
            int bytes = ((Integer)returnValue).intValue();
            if (pchReadBytes != null)
                pchReadBytes.recordEvent(bytes);
            if (logger.isTimerTraceEnabled())
                logger.traceDetail(logPrefix + " read, read "+bytes+" in "+(System.currentTimeMillis()-startTm)+" ms");
            return bytes;
        }
        catch( Exception e ) {
            FCPExceptionCause cause = new FCPExceptionCause(e);
            EngineRuntimeException ere = new EngineRuntimeException( e,
                ExceptionCode.CONTENT_FCP_READ_FAILED, null, ExceptionContext.CONTENT_FCP_GENERIC_CE_CONTEXT,
                new Object[]{ fxDeviceId, fxDeviceName, currentContentIdentity.getContentId(),
                                currentContentSeqNumber, cause.getRootCause() } );
            logger.logError( ere );
            throw ere;
        }
    }

    /**
     * Skips forward or backward in the currently open content element.
     * Only SeekEnum.CURRENT is supported as origin.
     * @param move Number of bytes to move
     * @param origin Begin, Current, End
     * @return The new position
     */
    @Override
    public long seek(long move, SeekEnum origin)
    {
        boolean traceEnabled = logger.isDetailTraceEnabled();
        if (traceEnabled)
            logger.traceDetail(logPrefix + " seek move: "+move+", origin: "+origin.toString());
        _assert( currentContentIdentity != null, "currentContentIdentity is not null" );
        _assert( currentContentSeqNumber != null, "currentContentSeqNumber is not null" );
        // The handler only skips relative to its current position, so any other origin is rejected
        // before a connection refresh.
        if (!origin.equals(SeekEnum.CURRENT))
            throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_INVALID_SEEK_ORIGIN, new Object[]{ origin });
        connectionRefresh();
        Object returnValue = null;
        try
        {
            // The boxed move matches long.class because invoke unboxes it. The handler's skip must
            // return a Long holding the new position.
            Object [] args = { new Long(move) };
            Class [] paramTypes = { long.class };
            returnValue = callMethod("skip", args, paramTypes,
                                      handler.getClass(), handler, pchSeek, pchSeekFailures);
        }
        catch( Exception e ) {
            FCPExceptionCause cause = new FCPExceptionCause(e);
            EngineRuntimeException ere = new EngineRuntimeException( e,
                ExceptionCode.CONTENT_FCP_CE_SEEK_FAILED, null, ExceptionContext.CONTENT_FCP_GENERIC_CE_CONTEXT,
                new Object[]{ fxDeviceId, fxDeviceName, currentContentIdentity.getContentId(),
                              currentContentSeqNumber, cause.getRootCause() } );
            logger.logError( ere );
            throw ere;
        }

        long pos = ((Long)returnValue).longValue();
        if (traceEnabled)
            logger.traceDetail(logPrefix + " seek, new position="+pos);
        return pos;
    }

    /**
     * Retrieves the referral data associated with this particular object.
     *
     * @param referralBlob A Byte array created from the byte array originally returned on create document.
     * @return An object that implements the referral data interface.
     */
    @Override
    public ReferralData getReferralData(byte[] referralBlob)
    {
        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail(logPrefix + " getReferralData, referralBlob.length: "+referralBlob.length);
        }
        GenericReferral referral = null;
        try {
            // Validation happens inside the try, so both an empty blob and a parse failure become
            // the same referral error.
            FCPUtil.validateParam(referralBlob, "referralBlob", 1, -1);
            referral = new GenericReferral(referralBlob);
            if (logger.isDetailTraceEnabled())
                logger.traceDetail( logPrefix + " getReferralData "+referral.toString());
            return referral;
        }
        catch( Exception e ) {
            // The blob is described by its size, for example "referralBlob 12 bytes", or
            // "referralBlob NULL" when absent.
            String ref = "referralBlob ";
            if (referralBlob == null)
                ref += "NULL";
            else
                ref += referralBlob.length+" bytes";
            throw new EngineRuntimeException( e, ExceptionCode.CONTENT_FCP_OPERATION_FAILED_WITH_REFERRAL,
                 new Object[]{ getProviderName(), "getReferralData", ref }, ExceptionContext.CONTENT_FCP_GENERIC_CONTEXT, new Object[]{fxDeviceId, fxDeviceName, e.getLocalizedMessage() });
        }
    }

    /**
     * Builds the referral data from an already existing content object.
     *
     * @param contentId The unique identifier of the content.
     * @param seqNums An array of the sequence numbers for the multiparts in the
     * same order as referralUrls.
     * @param referralUrls An array of Url strings for the multiparts in the same order as seqNums.
     * @return An object that implements the referral data interface.
     */
    @Override
    public ReferralData getReferralData(Id contentId, int[] seqNums, String[] referralUrls)
    {
        if (logger.isDetailTraceEnabled())
        {
            StringBuffer buf = new StringBuffer();
            buf.append(logPrefix + " getReferralData, contentId: "+contentId+", seqNums.length: "+seqNums.length+", referralUrls.length: "+referralUrls.length+"; ");
            for (int i = 0; i < seqNums.length; i++) {
                buf.append("seqNums["+i+"]: "+seqNums[i]);
            }
            buf.append("; ");
            for (int i = 0; i < referralUrls.length; i++) {
                buf.append("referralUrls["+i+"]: "+referralUrls[i]);
            }
            logger.traceDetail(buf.toString());
        }

        // The referral is built from the supplied values alone, with no handler call and no
        // connection.
        GenericReferral ref = new GenericReferral(contentId, seqNums, referralUrls);

        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail( logPrefix + " getReferralData "+ref.toString());
        }
        return ref;
    }

    @Override
    public boolean exists(byte[] referralBlob)
    {
        boolean traceEnabled = logger.isDetailTraceEnabled();
        if (traceEnabled)
            logger.traceDetail(logPrefix + " exists, referralBlob.length=" + referralBlob.length );
        _assert( handler != null, "handler != null" );

        connectionRefresh();
        ContentIdentityImpl identity = new ContentIdentityImpl( referralBlob );
        if (traceEnabled)
            logger.traceDetail(logPrefix + " ContentIdentity="+identity.toString());
        addDbConnectionToContentIdentity(identity);
        Object returnValue = null;
        try{
            Object [] args = { identity.getMap() };
            Class [] paramTypes = { Map.class };
            returnValue = callMethod("exists", args, paramTypes, handler.getClass(),
                                      handler, pchExists, pchExistsFailures);
        }
        catch( Exception e ) {
            FCPExceptionCause cause = new FCPExceptionCause(e);
            EngineRuntimeException ere = new EngineRuntimeException( e,
                ExceptionCode.CONTENT_FCP_DOC_EXISTS_FAILED, null, ExceptionContext.CONTENT_FCP_GENERIC_OBJ_CONTEXT,
                new Object[]{ fxDeviceId, fxDeviceName, identity.getContentId(), cause.getRootCause() } );
            logger.logError( ere );
            throw ere;
        }
        finally {
            closeCurrentDbConnection(identity);
        }
        // The handler's exists must return a Boolean.
        boolean value = ((Boolean)returnValue).booleanValue();
        if (traceEnabled)
            logger.traceDetail(logPrefix + " exists, returning: "+value );
       return value;
    }

    /**
     * Queries the fixed content device to determine if this provider has a particular capability.
     *
     * @param capabilityId A capability id that specifies the capability to query.
     * @return A value from which a boolean can be determined. If the returned value is not 0, the provider has the capability.
     */
    @Override
    public long capability(int capabilityId)
    {
        boolean traceEnabled = logger.isDetailTraceEnabled();
        long capabilityValue = CAPABILITY_NOT_SUPPORTED;
        // Retention and new content support come from the device's capabilities. Referral from
        // URL, delete and device initialization get fixed answers, and any other id stays at
        // CAPABILITY_NOT_SUPPORTED.
        switch(capabilityId) {
            case  CAPABILITY_SUPPORTS_RETENTION:
                            _assert( capabilities != null, "capabilities != null" );
                            capabilityValue = capabilities.supportsRetention;
                            if (traceEnabled)
                                logger.traceDetail(logPrefix + " Retention capability="+capabilityValue);
                            break;
            case  CAPABILITY_SUPPORTS_NEW_CONTENT:
                            _assert( capabilities != null, "capabilities != null" );
                            capabilityValue = capabilities.supportsNewContent;
                            if (traceEnabled)
                                logger.traceDetail(logPrefix + " Retention capability="+capabilityValue);
                            break;
            case  CAPABILITY_SUPPORTS_REFERRAL_FROM_URL:
                            if (traceEnabled)
                                logger.traceDetail(logPrefix + " referral from URL is not supported by the Generic FCP.");
                            capabilityValue = CAPABILITY_NOT_SUPPORTED;
                            break;
            case  CAPABILITY_SUPPORTS_DELETE:
                            if (traceEnabled)
                                logger.traceDetail(logPrefix + " Delete is supported by the Generic FCP.");
                            capabilityValue = CAPABILITY_SUPPORTED;
                            break;
            case  CAPABILITY_SUPPORTS_INITIALIZE_DEVICE_ON_AREA_CREATION:
                          if (traceEnabled)
                              logger.traceDetail(logPrefix + " initialize Device is supported by the Generic FCP.");
                            capabilityValue = CAPABILITY_SUPPORTED;
                            break;
            default:
                            if (traceEnabled)
                                logger.traceDetail(logPrefix + " Generic FCP does not support capability: "+capabilityId);
                            break;
        }
        return capabilityValue;
    }

    @Override
    public boolean isContentCached()
    {
        return false;
    }

    /**
     * Tests the success of the last transferContent operation called on this fixed content provider.
     *
     * @param operationType The operation type used to call transferContent, 0 or 1.
     * @param referralBlob Referral data prior to the call to transferContent.
     * @return always false, the generic FCP doesn't support federated content
     */
    @Override
     public boolean testOperationSuccess(int operationType, byte[] referralBlob)
    {
        boolean traceEnabled = logger.isDetailTraceEnabled();
        if (traceEnabled)
            logger.traceDetail(logPrefix + " testOperationSuccess: " + operationType);

        // Only the delete and lockdown operation types are accepted, and any other value is a bad
        // parameter.
        if (operationType != BaseContentArea.DELETE_OPERATION && operationType != BaseContentArea.LOCKDOWN_OPERATION)
            throw new EngineRuntimeException( ExceptionCode.E_BAD_PARAMETER, new Object[]{"operationType", new Integer(operationType)} );

        // Both accepted operation types report false, so the true at the end is not reached for a
        // valid type.
        if (operationType == BaseContentArea.DELETE_OPERATION) {
            if (traceEnabled)
                logger.traceDetail(logPrefix + " testOperationSuccess, the generic FCP doesn't support federated content");
            return false;
        }

        if (operationType == BaseContentArea.LOCKDOWN_OPERATION) {
            if (traceEnabled)
                logger.traceDetail(logPrefix + " testOperationSuccess, the generic FCP doesn't support federated content");
            return false;  // the generic FCP doesn't support federated content
        }
        return true;
    }

    /**
     * Disconnects the handler. The handler's disconnect receives true when flags is 0.
     */
    @Override
    public void processShutdown(int flags)
    {
        if (logger.isDetailTraceEnabled())
            logger.traceDetail(logPrefix + " processShutdown, flags: "+flags);
        // A provider that never connected, or was already shut down, has no handler, and the call
        // returns quietly.
        if( handler == null )
            return;
        connectionRefresh();
        Object [] args = new Object [1];
        // The handler's disconnect(boolean) receives false for every flags value other than
        // FCP_SHUTDOWN_FLAG_ALL.
        if( flags == FCP_SHUTDOWN_FLAG_ALL )
            args[0] = Boolean.TRUE;
        else
            args[0] = Boolean.FALSE;
        Class[] paramTypes = { boolean.class};
        try {
            // Disconnect passes no failure event, so failed disconnects are timed but not counted.
            callMethod("disconnect", args, paramTypes, handler.getClass(),
                       handler, pchDisconnect, null);
            // The handler is dropped only after a successful disconnect. If disconnect throws, the
            // handler stays set and a later shutdown call can try again.
            handler = null;
        }
        catch( Exception e ) {
            FCPExceptionCause cause = new FCPExceptionCause(e);
            EngineRuntimeException ere = new EngineRuntimeException( e,
                ExceptionCode.CONTENT_FCP_OPERATION_FAILED, new Object[]{logPrefix, "processShutdown"},
                ExceptionContext.CONTENT_FCP_GENERIC_CONTEXT,
                new Object[]{ fxDeviceId, fxDeviceName, cause.getRootCause() } );
            logger.logError( ere );
            throw ere;
        }
    }

    /**
     * Not supported by the Generic FCP, supportsNewContent2 is used instead.
     */
    @SuppressWarnings("deprecation")
    @Override
    public long supportsNewContent()
    {
        // Callers must use supportsNewContent2 with a device id, because the answer comes from the
        // per-device static cache.
        throw new EngineRuntimeException(ExceptionCode.E_NOT_SUPPORTED,
            "The Generic FCP doesn't support the supportsNewContent method");
    }

    /**
     * Returns the cached new content capability of the device, or 4 if the device is not cached.
     * Also stashes the device's maximum element size for getMaximumElementSize().
     */
    @Override
    public long supportsNewContent2(Id fcdId)
    {
        // A device that no instance in this process has initialized is not cached, and the method
        // returns CAPABILITY_REQUIRES_INITIALIZATION without touching the stored maximum size.
        Long newContentSupported = supportsNewContentCache.get(fcdId);
        if (newContentSupported == null)
            return CAPABILITY_REQUIRES_INITIALIZATION;
        // The per-device maximum is copied into this instance here, which is why
        // getMaximumElementSize only works after a successful supportsNewContent2 call on the same
        // instance.
        maximumContentElementSize = maximumContentElementSizeCache.get(fcdId);
        return newContentSupported;
    }

    @Override
    public double getMaximumElementSize() {
        // maximumContentElementSize is set by a preceding call to supportsNewContent2
        _assert(maximumContentElementSize != null, "maximumContentElementSize != null");
        // The boxed Double is unboxed on return, after the assertion has ruled out null.
        return maximumContentElementSize;
    }

    @Override
    public long supportsRetention()
    {
        return CAPABILITY_SUPPORTED;
    }

    @Override
    public long supportsComputeRetentionWithoutConnection()
    {
        return CAPABILITY_SUPPORTED;
    }

    @Override
    public long supportsRetentionHold()
    {
        return CAPABILITY_NOT_SUPPORTED;
    }

    /**
     * Checks the specified retention date is allowed based on the supportsXXX capabilities.
     *
     * Returns one of the following values:
     *  1 - retention date is allowed
     *  2 - retention date is not allowed
     *  3 - cannot be validated (not initialized or not connected)
     * For the Atmos handler the handler's own result is returned.
     *
     * @param referralBlob
     *      null if this is a new content otherwise the pointer url identifying the
     *      object for which the retention date will be validated for alteration
     * @param previousRd
     *      the retention date on the existing content or null if unlimited
     * @param newRd
     *      the new retention date to be validated or null if unlimited
     * @param resourceString
     *      identifies the resource or device set being used, may be null
     */
    @Override
    public int isRetentionDateAllowed(byte[] referralBlob, Date previousRd, Date newRd, String resourceString)
    {
        boolean traceEnabled = logger.isDetailTraceEnabled();
        if (traceEnabled) {
            logger.traceDetail(logPrefix + " isRetentionDateAllowed, referralBlob.length="+
                ((referralBlob == null)? "null" : referralBlob.length)+", previousRd="+formatDate(previousRd)+", newRd="+formatDate(newRd));
        }

        // Capabilities are null only before initialize. That case is reported as needing a
        // connection rather than as a rejection.
        if (capabilities == null) {
            if (traceEnabled)
                logger.traceDetail(logPrefix + " the generic FCP must be initialized first");
            return RETENTION_DATE_NEEDS_CONNECTION;
        }

        // A null referral means new content, checked against supportsRetention. An existing object
        // is checked against supportsAlterRetention instead, and each needs the value 1.
        boolean newContent = (referralBlob == null);
        if (newContent)
        {
            if (capabilities.supportsRetention != 1) {
                if (traceEnabled)
                    logger.traceDetail(logPrefix + " retention is not supported for new content");
                return RETENTION_DATE_REJECTED;
            }
        }
        else
        {
            if (capabilities.supportsAlterRetention != 1) {
                if (traceEnabled)
                    logger.traceDetail(logPrefix + " altering retention is not supported");
                return RETENTION_DATE_REJECTED;
            }
        }

        // Make sure that if we don't support retention reduction that the newRd isn't less than the previousRd
        if (capabilities.supportsRetentionReduction != 1)
        {
            // A null new date counts as a reduction whenever a previous date exists. For example,
            // a previous date ten days ahead and a new one five days ahead compare below 0 and are
            // rejected.
            boolean reduce = false;
            if (newRd == null && previousRd != null)
                reduce = true;
            else if ((newRd != null && previousRd != null) && newRd.compareTo(previousRd) < 0)
                reduce = true;
            if (reduce) {
                if (traceEnabled)
                    logger.traceDetail(logPrefix + " reducing retention is not supported");
                return RETENTION_DATE_REJECTED;
            }
        }

        // Validate the new retention date 
        if (RetentionHelper.isIndefiniteDate(newRd))
        {
            // Indefinite and permanent dates are decided by their own capability flags and return
            // before the min/max bounds, so those bounds never apply to them.
            if (capabilities.supportsIndefiniteRetention != 1) {
                if (traceEnabled)
                    logger.traceDetail(logPrefix + " indefinite retention is not supported");
                return RETENTION_DATE_REJECTED;
            }
            return RETENTION_DATE_ALLOWED;
        }
        if (RetentionHelper.isPermanentDate(newRd))
        {
            if (capabilities.supportsPermanentRetention != 1) {
                if (traceEnabled)
                    logger.traceDetail(logPrefix + " permanent retention is not supported");
                return RETENTION_DATE_REJECTED;
            }
            return RETENTION_DATE_ALLOWED;
        }

        // Enforce the retention period min/max from capabilities
        long retentionSeconds = (newRd == null)? 0 : ((newRd.getTime() - System.currentTimeMillis()) / 1000L);  // could be negative if the date falls in the past

        // A null date gives 0 seconds and a past date gives a negative value. For example, with a
        // minimum of 86400, a date one hour ahead gives 3600 and is rejected. A minimum or maximum
        // of 0 or less disables that bound.
        if (capabilities.minRetentionPeriod > 0 && retentionSeconds < capabilities.minRetentionPeriod) {
            if (traceEnabled)
                logger.traceDetail(new StringBuilder().append(logPrefix).append(" retention date is less than the minimum retention").append(" allowed, retentionSeconds=").append(retentionSeconds).append(", minRetentionPeriod=").append(capabilities.minRetentionPeriod).toString());
            return RETENTION_DATE_REJECTED;
        }
        if (capabilities.maxRetentionPeriod > 0 && retentionSeconds > capabilities.maxRetentionPeriod) {
            if (traceEnabled)
                logger.traceDetail(new StringBuilder().append(logPrefix).append(" retention date is greater than the maximum retention").append(" allowed, retentionSeconds=").append(retentionSeconds).append(", maxRetentionPeriod=").append(capabilities.maxRetentionPeriod).toString());
            return RETENTION_DATE_REJECTED;
        }

        // only the Atmos handler is asked to validate the date itself
        boolean hook = capabilities.handlerClassName.equals("com.fentanix.engine.content.fcprovider.handlers.atmos.AtmosHandler");
        // All other handlers are allowed once the capability checks pass. Only the one handler
        // class named above is also asked to validate the date.
        if (!hook)
            return RETENTION_DATE_ALLOWED;

        // The handler call needs a live handler, so an unconnected provider returns
        // RETENTION_DATE_NEEDS_CONNECTION instead of failing.
        if (!isConnected()) {
            if (traceEnabled)
                logger.traceDetail(logPrefix + " the generic FCP must be connected to fetch the retention date on an existing object");
            return RETENTION_DATE_NEEDS_CONNECTION;
        }

        ContentIdentityImpl identity = null;
        // New content has no referral, so no identity or JDBC connection is created, and the
        // handler receives a null map.
        if (false == newContent) {
            identity = new ContentIdentityImpl(referralBlob);
            if (traceEnabled)
                logger.traceDetail(logPrefix + " ContentIdentity="+identity.toString());
            addDbConnectionToContentIdentity(identity);
        }
        Object returnValue = null;
        try {
            Object [] args = { (identity == null)? null : identity.getMap(), newRd, resourceString };
            Class [] paramTypes = { Map.class, Date.class, String.class };
            returnValue = callMethod("isRetentionDateAllowed", args, paramTypes, handler.getClass(),
                                      handler, pchIsRetentionDateAllowed, pchIsRetentionDateAllowedFailures);
            // The handler's Integer result is returned as is. Handler errors are not wrapped here
            // and propagate as callMethod raised them.
            return ((Integer)returnValue).intValue();
        }
        finally {
            // closeCurrentDbConnection returns without using the identity when no JDBC context was
            // opened, which covers the null identity of new content.
            closeCurrentDbConnection(identity);
        }
    }

    /**
     * Asks the handler to alter the retention date of the content. A failure is reported as
     * a CONTENT_FXCA_FCP_REJECTED_RETENTION_ALTER exception.
     */
    @Override
    public FCPRetentionResult alterRetentionPeriod(byte[] referralBlob, Date previousRd, Date newRd, String resourceString)
    {
        boolean traceEnabled = logger.isDetailTraceEnabled();
        if (traceEnabled)
            logger.traceDetail(logPrefix + " alterRetentionPeriod");
        _assert( handler != null, "handler != null" );

        // Unlike the other content calls, this method makes no connection refresh before calling
        // the handler.
        ContentIdentityImpl identity = new ContentIdentityImpl( referralBlob );
        if (traceEnabled)
            logger.traceDetail(logPrefix + " ContentIdentity="+identity.toString());

        addDbConnectionToContentIdentity(identity);
        Object returnValue = null;
        try {
            Object [] args = { identity.getMap(), previousRd, newRd, resourceString};
            Class [] paramTypes = { Map.class, Date.class, Date.class, String.class };
            // The handler must declare alterRetentionDate(Map, Date, Date, String). Any failure is
            // reported as a rejected alteration carrying the new and previous dates.
            returnValue = callMethod("alterRetentionDate", args, paramTypes, handler.getClass(),
                                      handler, pchAlterRetention, pchAlterRetentionFailures);
        }
        catch( Exception e ) {
            FCPExceptionCause cause = new FCPExceptionCause(e);
            EngineRuntimeException ere = new EngineRuntimeException( e,
                ExceptionCode.CONTENT_FXCA_FCP_REJECTED_RETENTION_ALTER,
                new Object[]{ newRd, previousRd },
                ExceptionContext.CONTENT_FCP_GENERIC_OBJ_CONTEXT,
                new Object[]{ fxDeviceId, fxDeviceName, identity.getContentId(), cause.getRootCause() } );
           logger.logError( ere );
           throw ere;
        }
        finally {
            closeCurrentDbConnection(identity);
        }
        return null;
    }

    @Override
    public boolean validateResourceString(String resourceString)
    {
        boolean traceEnabled = logger.isDetailTraceEnabled();
        if (traceEnabled)
            logger.traceDetail(logPrefix + " validateResourceString");
        // This call has no wrapping of its own, so errors from callMethod reach the caller with
        // its exception codes, and the handler's result must be a Boolean.
        _assert( handler != null, "handler != null" );
        Object returnValue = null;
        Object [] args = { resourceString };
        Class [] paramTypes = { String.class };
        returnValue = callMethod("validateResourceString", args, paramTypes, handler.getClass(),
                                  handler, pchValidateResourceString, pchValidateResourceStringFailures);
        return ((Boolean)returnValue).booleanValue();
    }

    // --------------------------------------------------------------------------
    // Section: Device Query/Update stuff
    // --------------------------------------------------------------------------
    @Override
     public GCDObject deviceQuery(int type, int flags, GCDObject gcdObjIn )
     {
       if (logger.isDetailTraceEnabled()) {
            logger.traceDetail(logPrefix + " deviceQuery type(" + type+ ") flags (" +flags+ ")");
        }
       // Device queries are only traced and always return null.
       return null;
     }

    /**
     * Notification that data in the fixed content device has changed; only traced by the Generic FCP.
     *
     * @param type A value that specifies the type of update being requested.
     * @param flags Reserved for future use.
     * @param gcdObjIn Data used to make the update, may be null.
     */
    @Override
    public void deviceUpdate(int type, int flags, GCDObject gcdObjIn)
    {
        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail(logPrefix + " deviceUpdate type(" + type+ ") flags (" +flags+ ")");
        }
    }    // deviceUpdate

    @Override
    protected String getProviderName()
    {
        return providerName;
    }

    /**
     * Set the provider name by appending the id to the input family name.
     * @param name - the name to use as the family name
     */
    private void setProviderName(String name)
    {
        // For example, the first call with "MyHandler" gives "MyHandler(0)". The log prefix
        // follows the name, so later traces show the handler's name instead of the family name.
        providerName = name + "(" + nextProviderId.getAndIncrement() + ")";
        logPrefix = providerName;
    }

    /**
     * The assertion text goes only to the error log. The thrown exception carries just
     * CONTENT_FCP_UNEXPECTED_STATE.
     */
    protected void _assert( boolean v, String txt )
    {
        if (!v) {
            String message = "GenericFCP: Assertion ["+txt+"] is not true, throwing UNEXPECTED exception";
            logger.error(message);
            throw new EngineRuntimeException( ExceptionCode.CONTENT_FCP_UNEXPECTED_STATE );
        }
    }

    @Override
    public String toString()
    {
        return getProviderName();
    }

    // ------------------------------------------------------------------------------
    // Section: Connection Refresh
    // ------------------------------------------------------------------------------
    private void connectionRefresh()
    {
        // Without capabilities there is no timeout to apply, so the refresh is skipped before
        // initialize.
        if (capabilities == null) return;
        long timeout = capabilities.connectionTimeout; // seconds
        // A timeout of 0 turns refreshing off entirely and leaves the deadline untouched.
        if (timeout == 0) return;

        // The handler's refreshConnection is called only after the deadline has passed, and it is
        // timed and counted with the connect meters.
        if (System.currentTimeMillis() > nextConnectionRefreshTime)
        {
            if (logger.isDetailTraceEnabled())
                logger.traceDetail(logPrefix + " connection refresh is needed");
            try {
                callMethod("refreshConnection",
                           handler.getClass(), handler, pchConnect, pchConnectFailures);
            }
            catch( Exception e ) {
                FCPExceptionCause cause = new FCPExceptionCause(e);
                EngineRuntimeException ere = new EngineRuntimeException( e,
                    ExceptionCode.CONTENT_FCP_OPERATION_FAILED, new Object[]{logPrefix, "connectionRefresh"},
                    ExceptionContext.CONTENT_FCP_GENERIC_CONTEXT,
                    new Object[]{ fxDeviceId, fxDeviceName,
                                    cause.getRootCause() } );
                logger.logError( ere );
                throw ere;
            }
        }
        // The deadline moves forward after every call, so a refresh happens only after an idle gap
        // longer than the timeout. For example, with 300 s, calls at 0 s and 200 s refresh
        // nothing, and a call at 600 s refreshes.
        nextConnectionRefreshTime = System.currentTimeMillis()+(timeout * 1000);
    }

    // ------------------------------------------------------------------------------
    // Section: JDBC Database Connection Methods
    // ------------------------------------------------------------------------------

    private void addDbConnectionToContentIdentity(ContentIdentityImpl identity)
    {
        boolean traceEnabled = logger.isDetailTraceEnabled();
        // Both the data source name and the database type must be set. Otherwise no connection is
        // attached and the handler gets the identity unchanged.
        if (capabilities.jdbcDataSourceName != null && capabilities.jdbcDatabaseType != null)
        {
            if (traceEnabled)
                logger.traceDetail(logPrefix + " create DBContext, jdbcDataSourceName="+capabilities.jdbcDataSourceName+", jdbcDatabaseType="+capabilities.jdbcDatabaseType );

            // The third argument is false, matching the value used by adminConnect's data source
            // check.
            DBContext dbC = CallState.getCallContext().beginLocalTransaction( capabilities.jdbcDataSourceName, capabilities.jdbcDatabaseType, false );
            Connection c = dbC.getDBConnection();
            // The handler finds the live JDBC connection in the identity's internal values under
            // this key.
            identity.addInternalValue( "System$DatabaseConnection", c );
            // The context is kept in one field so the matching closeCurrentDbConnection can commit
            // and close it. Each method pairs the two calls within a single operation.
            currentDbContext = dbC;
        }
        else {
            if (traceEnabled)
                logger.traceDetail(logPrefix + " addDbConnectionToContentIdentity, datasource not specified");
        }
    }

    private void closeCurrentDbConnection(ContentIdentityImpl identity)
    {
        boolean traceEnabled = logger.isDetailTraceEnabled();
        // When no JDBC context was opened, the identity is left alone, so a null identity is
        // accepted here.
        if (currentDbContext == null) {
            if (traceEnabled)
                logger.traceDetail(logPrefix + " closeCurrentDbConnection, nothing to close");
        }
        else {
            // The connection is removed from the identity before commit, so the identity does not
            // keep a connection that is about to be closed.
            identity.removeInternalValue( "System$DatabaseConnection" );
            if (traceEnabled)
                logger.traceDetail(logPrefix + " closeCurrentDbConnection, commit and close the connection");
            // The field is cleared before commit, so a failed commit cannot leave a context for
            // the next operation to close again.
            DBContext dbC = currentDbContext;
            currentDbContext = null;
            try {
                // close runs in finally, so the connection is released even if the commit throws.
                dbC.commitConnection();
            }
            finally {
                dbC.close();
            }
        }
    }

    // ------------------------------------------------------------------------------
    // Section: PCH Meters and Events
    // ------------------------------------------------------------------------------
    private void pchSetup( String fcdname )
    {
        // When PCH is running, every counter is looked up under a child container named after the
        // device. Otherwise the else branch clears them all so they are skipped at call time.
        if( PCH.isRunning ) {
            _assert( capabilities != null, "capabilities != null" );
            // The container is looked up by device name under the capability's base container.
            // Several providers for one device name therefore report into the same container.
            Container c = PCH.lookupChildContainerByServer( capabilities.pchBaseContainer, fcdname );
            // Each group is looked up only while still null, so a repeated setup keeps counters
            // that are already bound.
            if( pchCurrentHandlerWorkers == null )
                pchCurrentHandlerWorkers = PCH.lookupMeterByServer( capabilities.pchBaseContainer, fcdname, "Active Handler Calls" );

            if (pchCreateContent == null)
            {
                Event e = PCH.lookupUserEventByContainer( c, "Create Content" );
                pchCreateContent = PCH.lookupDurationByEvent( e, "Duration" );
                pchCreateContentFailures = PCH.lookupUserEventByContainer( c, "Create Content"+PCHFailures );
            }
            if (pchDelete == null)
            {
                Event e = PCH.lookupUserEventByContainer( c, "Delete Content" );
                pchDelete = PCH.lookupDurationByEvent( e, "Duration" );
                pchDeleteFailures = PCH.lookupUserEventByContainer( c, "Delete Content"+PCHFailures );
            }
            if (pchOpenElement == null)
            {
                Event e = PCH.lookupUserEventByContainer( c, "Open Element" );
                pchOpenElement = PCH.lookupDurationByEvent( e, "Duration" );
                pchOpenElementFailures = PCH.lookupUserEventByContainer( c, "Open Element"+PCHFailures );
            }
            if (pchCloseElement == null)
            {
                Event e = PCH.lookupUserEventByContainer( c, "Close Element" );
                pchCloseElement = PCH.lookupDurationByEvent( e, "Duration" );
                pchCloseElementFailures = PCH.lookupUserEventByContainer( c, "Close Element"+PCHFailures );
            }
            if (pchRead == null)
            {
                Event e = PCH.lookupUserEventByContainer( c, "Read Content" );
                pchRead = PCH.lookupDurationByEvent( e, "Duration" );
                pchReadFailures = PCH.lookupUserEventByContainer( c, "Read Content"+PCHFailures );
                // Read is the only group with a third counter. It records the byte count of each
                // read, not just the number of calls.
                pchReadBytes = PCH.lookupUserEventByContainer( c, "Read Content bytes" );
            }
            if (pchGetSize == null)
            {
                Event e = PCH.lookupUserEventByContainer( c, "Get Content Size" );
                pchGetSize = PCH.lookupDurationByEvent( e, "Duration" );
                pchGetSizeFailures = PCH.lookupUserEventByContainer( c, "Get Content Size"+PCHFailures );
            }
            if (pchSeek == null)
            {
                Event e = PCH.lookupUserEventByContainer( c, "Seek" );
                pchSeek = PCH.lookupDurationByEvent( e, "Duration" );
                pchSeekFailures = PCH.lookupUserEventByContainer( c, "Seek"+PCHFailures );
            }
            if (pchExists == null)
            {
                Event e = PCH.lookupUserEventByContainer( c, "Exists" );
                pchExists = PCH.lookupDurationByEvent( e, "Duration" );
                pchExistsFailures = PCH.lookupUserEventByContainer( c, "Exists"+PCHFailures );
            }
            if (pchAlterRetention == null)
            {
                Event e = PCH.lookupUserEventByContainer( c, "Alter Retention" );
                pchAlterRetention = PCH.lookupDurationByEvent( e, "Duration" );
                pchAlterRetentionFailures = PCH.lookupUserEventByContainer( c, "Alter Retention"+PCHFailures );
            }
            if (pchGetRetention == null)
            {
                Event e = PCH.lookupUserEventByContainer( c, "Get Retention Date" );
                pchGetRetention = PCH.lookupDurationByEvent( e, "Duration" );
                pchGetRetentionFailures = PCH.lookupUserEventByContainer( c, "Get Retention Date"+PCHFailures );
            }
            if (pchConnect == null)
            {
                Event e = PCH.lookupUserEventByContainer( c, "Connect Handler" );
                pchConnect = PCH.lookupDurationByEvent( e, "Duration" );
                pchConnectFailures = PCH.lookupUserEventByContainer( c, "Connect Handler"+PCHFailures );
            }
            // Disconnect gets a duration but no failure event, matching the null failure event
            // passed by processShutdown.
            if (pchDisconnect == null)
            {
                Event e = PCH.lookupUserEventByContainer( c, "Disconnect Handler" );
                pchDisconnect = PCH.lookupDurationByEvent( e, "Duration" );
            }
            if (pchInitializeDevice == null)
            {
                Event e = PCH.lookupUserEventByContainer( c, "Initialize Device" );
                pchInitializeDevice = PCH.lookupDurationByEvent( e, "Duration" );
                pchInitializeDeviceFailures = PCH.lookupUserEventByContainer( c, "Initialize Device"+PCHFailures );
            }
            if (pchValidateDev == null)
            {
                Event e = PCH.lookupUserEventByContainer( c, "Validate Fixed Device" );
                pchValidateDev = PCH.lookupDurationByEvent( e, "Duration" );
                pchValidateDevFailures = PCH.lookupUserEventByContainer( c, "Validate Fixed Device"+PCHFailures );
            }
            if (pchValidateResourceString == null)
            {
                Event e = PCH.lookupUserEventByContainer( c, "Validate Resource String" );
                pchValidateResourceString = PCH.lookupDurationByEvent( e, "Duration" );
                pchValidateResourceStringFailures = PCH.lookupUserEventByContainer( c, "Validate Resource String"+PCHFailures);
            }
            if (pchIsRetentionDateAllowed == null)
            {
                Event e = PCH.lookupUserEventByContainer( c, "Is Retention Date Allowed" );
                pchIsRetentionDateAllowed = PCH.lookupDurationByEvent( e, "Duration" );
                pchIsRetentionDateAllowedFailures = PCH.lookupUserEventByContainer( c, "Is Retention Date Allowed"+PCHFailures );
            }
        }
        else {
            // Clearing every field makes the null checks in the timing and event helpers skip
            // recording, so handler calls work the same with PCH off.
            pchCurrentHandlerWorkers = null;
            pchCreateContent = null;
            pchCreateContentFailures = null;
            pchDelete = null;
            pchDeleteFailures = null;
            pchConnect = null;
            pchConnectFailures = null;
            pchDisconnect = null;
            pchOpenElement = null;
            pchOpenElementFailures = null;
            pchCloseElement = null;
            pchCloseElementFailures = null;
            pchRead = null;
            pchReadFailures = null;
            pchReadBytes = null;
            pchGetSize = null;
            pchGetSizeFailures = null;
            pchSeek = null;
            pchSeekFailures = null;
            pchExists = null;
            pchExistsFailures = null;
            pchGetRetention = null;
            pchGetRetentionFailures = null;
            pchInitializeDevice = null;
            pchInitializeDeviceFailures = null;
            pchAlterRetention = null;
            pchAlterRetentionFailures = null;
            pchValidateDev = null;
            pchValidateDevFailures = null;
            pchValidateResourceString = null;
            pchValidateResourceStringFailures= null;
            pchIsRetentionDateAllowed = null;
            pchIsRetentionDateAllowedFailures  = null;
        }
    }

    /**
     * The start time is returned even when there is no duration. callMethod uses it for its
     * elapsed time trace.
     */
    private long startDuration( Duration d )
    {
        if (d != null)
            d.start();
        return System.currentTimeMillis();
    }

    /**
     * The flag is passed to the duration, and callMethod passes true only for a call that returned
     * normally.
     */
    private void stopDuration( Duration d, boolean increment )
    {
        if (d != null)
            d.stop(increment);
    }

    private void incrementEvent( Event e )
    {
        if (e != null)
            e.recordEvent();
    }

    // ------------------------------------------------------------------------------
    // Section: formatDate, formatSysDate
    // ------------------------------------------------------------------------------
    private String formatDate( Date v )
    {
        // Null dates, such as an absent retention date, are written as "null" in traces instead of
        // being formatted.
        if (v == null)
            return "null";
        return dateFormatter.format(v);
    }

    private String formatSysDate()
    {
        // The current time is formatted with the same pattern, which includes milliseconds and the
        // time zone.
        Date d = new Date();
        return formatDate(d);
    }

    // ------------------------------------------------------------------------------
    // Section: callMethod
    // Reflection calls into the handler, wrapped with exception handling, PCH counters
    // and the handler call context
    // ------------------------------------------------------------------------------
    private ExceptionCode errorCode = ExceptionCode.E_FAILED;

    /**
     * The no-argument form passes null types and null arguments. Class.getMethod treats null
     * parameter types as an empty array, so only a handler method without parameters matches.
     */
    private Object callMethod( String methodName, Class handlerClass, Object handlerInstance, Duration pDuration, Event pFailures )
    {
        return callMethod( methodName, null, null, handlerClass, handlerInstance, pDuration, pFailures);
    }

    /**
     * Invokes a method on the handler by reflection.
     *
     * @param methodName - name of the method to invoke
     * @param args - arguments to pass to the method (may be null)
     * @param paramTypes - list of data-types for each argument (may be null)
     * @param handlerClass - class of the handler
     * @param handlerInstance - instance of the handler
     * @param pDuration - PCH duration to capture timing information (may be null)
     * @param pFailures - PCH event to count failures (may be null)
     * @return the value returned by the handler method
     */
    private Object callMethod( String methodName, Object [] args, Class[] paramTypes, Class handlerClass, Object handlerInstance, Duration pDuration, Event pFailures )
    {
        boolean traceEnabled = logger.isDetailTraceEnabled();
        if (traceEnabled)
            logger.traceDetail(logPrefix + " callMethod, name="+methodName);

        // Handlers that are not internal run inside a handler call context that names their class.
        // leave is called in the finally below for exactly these handlers.
        String className = handlerClass.getName();
        if( className == null )
            className = "unknown class name";
        if( capabilities.internalHandler == false) {
            HandlerCallContextImpl.enter();
            HandlerCallContextImpl.identifyHandler( null, className );
        }

        // Timing starts before the active-calls meter is raised, and both are undone in the
        // finally, whatever the outcome.
        long startTm = startDuration( pDuration );
        boolean success = false;
        Object returnValue;
        try {
            // The meter counts handler calls in progress. It goes up by 1 here and down by 1 in
            // the finally.
            if (pchCurrentHandlerWorkers != null)
                pchCurrentHandlerWorkers.incrementValue(1);
            // getMethod matches public methods by their exact declared parameter types. Overloads
            // are told apart by the types passed, and a missing match raises
            // NoSuchMethodException.
            Method method = handlerClass.getMethod(methodName, paramTypes);
            returnValue = method.invoke(handlerInstance, args);
            if(traceEnabled)
                logger.traceDetail(logPrefix + " called handler."+className+"."+methodName+" in "+(System.currentTimeMillis()-startTm)+" ms");
            success = true;
        }
        catch( NoSuchMethodException e ) {
            // Reflection failures use the errorCode field, which nothing in this class changes
            // from E_FAILED. The context names the method that failed.
            throw new EngineRuntimeException( e, errorCode, null,
                ExceptionContext.E_REF_NO_SUCH_METHOD, new Object[] { methodName } );
        }
        catch( IllegalAccessException e ) {
            throw new EngineRuntimeException( e, errorCode, null,
                ExceptionContext.E_REF_CANNOT_ACCESS_METHOD, new Object[] { methodName } );
        }
        catch( InvocationTargetException e ) {
            // An EngineRuntimeException thrown by the handler is unwrapped and rethrown unchanged,
            // so its own code reaches the caller. Any other cause is wrapped with the method name.
            if( e.getCause() instanceof EngineRuntimeException )
                throw (EngineRuntimeException)e.getCause();
            throw new EngineRuntimeException( e.getCause(), errorCode, null,
                ExceptionContext.E_REF_METHOD_THREW_EXCEPTION, new Object[] { methodName } );
        }
        catch( Throwable t ) {
            // Exceptions thrown from the earlier catch clauses are not caught here. This clause
            // sees only other throwables from the call itself, such as an argument or cast error
            // from invoke.
            logger.error("The Fixed Content Handler threw an exception", t);
            throw new EngineRuntimeException(ExceptionCode.E_FAILED, t);
        }
        finally {
            // success is set only after invoke returned, so the failure event counts every path
            // that ended in an exception.
            stopDuration( pDuration, success );
            if (success == false)
                incrementEvent( pFailures );
            // The call context is left only for non-internal handlers, matching the enter above.
            if( capabilities.internalHandler == false)
                HandlerCallContextImpl.leave();
            if (pchCurrentHandlerWorkers != null)
                pchCurrentHandlerWorkers.incrementValue(-1);
        }
        return returnValue;
    }

}
