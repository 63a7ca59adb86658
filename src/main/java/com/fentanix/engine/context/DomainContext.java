package com.fentanix.engine.context;

import com.fentanix.api.constants.DomainType;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.smm.PCHContext;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.apiimpl.util.UTF8Helper;
import com.fentanix.engine.content.FixedContentProviderCache;
import com.fentanix.engine.gcd.GCD;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDContext;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.replication.ProviderSessionContext;
import com.fentanix.engine.replication.ReplicationGroupCache;
import com.fentanix.engine.security.DirectoryServiceContext;
import com.fentanix.engine.security.DirectoryServiceContextMaster;
import com.fentanix.engine.security.MarkingSetCache;
import com.fentanix.engine.tasks.RootTask;
import com.fentanix.engine.tasks.TaskManager;
import com.fentanix.engine.util.Encryption;
import com.fentanix.engine.util.J2EEServerUtil;
import com.fentanix.engine.util.Logger;
import com.fentanix.gcd.BootstrapConfig;
import com.fentanix.gcd.BootstrapConfigException;
import com.fentanix.gcd.BootstrapConfigProperties;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Holds the per-domain state of the master domain and of each tenant.
 * The current context is kept thread local and falls back to the master domain.
 */
public class DomainContext
{
    protected static final Logger logger = Logger.getLogger(DomainContext.class, SubSystem.Engine);
    
    /**
     * This name is returned in place of the usual tenant realm name if and only if the master's realm 
     * name is defined and no realm name has been defined for the tenant.
     */
    public static final String InvalidAuthenticationRealmName = "<InvalidAuthenticationRealmName>";
    
    /**
     * Holds the context bound to this thread. When it is unset, getCurrent falls back to the
     * master domain.
     */
    private static ThreadLocal<DomainContext> tlsContext = new ThreadLocal<DomainContext>();
    private static DomainContext masterDomain;
    /**
     * Each tenant is stored twice, keyed by its Id and by its symbolic name, so a lookup works
     * with either. Any change must add or remove both keys.
     */
    private static ConcurrentHashMap<Object, DomainContext> tenantDomains = new ConcurrentHashMap<Object, DomainContext>();
    /**
     * Cached snapshot of the tenants, built from the Id keys only. It is reset to null whenever
     * the map changes, so getTenants rebuilds it.
     */
    private static volatile List<DomainContext> tenantList = null;
    /**
     * Computed once at class load, with any trailing separator removed so that suffixes can be
     * appended with a leading separator.
     */
    private static String tempFilesRootDir = normalizePath(J2EEServerUtil.getInstance().getTemporaryFilesDirectory());

    private Id domainId;
    private String symbolicName;
    private DomainType domainType;
    private String connectionSuffix;
    private String schemaName;
    private String nonXADataSourceName;
    private String xaDataSourceName;
    private String realmName;
    private String tempFilesDir;
    private String tempDirSuffix;
    private SecretKeySpec masterKey = null;
    private GCDContext gcdContext;
    private RootTask rootTask;

    
    private String masterAdminGroupSID = null;
    private ReplicationGroupCache replicationGroupCache;
    private MarkingSetCache markingSetCache;
    private FixedContentProviderCache fixedContentProviderCache;
    private ProviderSessionContext providerSessionContext;
    
    /**
     * volatile is needed by the double-checked locking in getDirectoryContext so that a fully
     * built context is visible to other threads.
     */
    private volatile DirectoryServiceContext directoryContext;
    private final Object directoryContextLock = new Object();
    
    private PCHContext pchContext;

    /**
     * Get the current domain context.
     * 
     * @return Returned domain context.
     */
    public static DomainContext getCurrent()
    {
        DomainContext ctx = tlsContext.get();
        
        //  if we are not running with a tenant context use the master domain
        
        if (ctx == null)
        {
            ctx = masterDomain;
        }
        
        // This only happens if startupMaster has not run yet.
        if (null == ctx)     // if the domain is not set, we have a really bad problem
        {                    // could throw null ptr, but it doesn't tell us what happened
            throw new EngineRuntimeException(ExceptionCode.GCD_INVALID_CONFIGURATION, null, 
                    ExceptionContext.GCD_DOMAIN_CONTEXT_NOT_INITIALIZED_PROPERLY, null);
        }
        
        return ctx;
    }

    /**
     * Set a new Domain Context
     * 
     * @param newCtx Input domain context.
     * @return Returns the previous domain context.
     */
    public static DomainContext setCurrent(DomainContext newCtx)
    {
        // The previous value is returned so that callers can restore it in a finally block.
        DomainContext prev = tlsContext.get();
        tlsContext.set(newCtx);
 
        if (logger.isDetailTraceEnabled())
        {
            logger.traceDetail(DomainContext.class.getSimpleName() + ".setCurrent " + newCtx);
        }
        
        return prev;
    }

    // Get the master domain.
    public static DomainContext getMaster()
    {
        return masterDomain;
    }

    /**
     * Get the context associated with the give tenant.
     * 
     * @param tenantStringId - name or guid string of the domain associated with the context.
     * @return Returns the DomainContext associated with the given name or Id string.
     */
    public static DomainContext getTenant(String tenantStringId)
    {
        // A string that parses as an Id is looked up only by Id; any other string is looked up by
        // symbolic name.
        Id tenantId = Id.asIdOrNull(tenantStringId);
        DomainContext tenantCtx = null;
        
        if (tenantId != null)
        {
            tenantCtx = tenantDomains.get(tenantId);
        }
        else
        {
            tenantCtx = tenantDomains.get(tenantStringId);
        }
        
        return tenantCtx;
    }

    /**
     * Get the DomainContext associated with the given domainId.  
     * 
     * @param domainId - the domain id to find the context for.
     * @return DomainContext - The DomainContext associated with this domain id or null.
     */
    public static DomainContext getDomainContext( Id domainId )
    {
        DomainContext ctx = null;
        
        // The master's Id is ZERO_ID, so both a null Id and ZERO_ID resolve to the master.
        if (domainId != null && ! domainId.equals(Id.ZERO_ID)) 
        {
            ctx = tenantDomains.get(domainId);
        }
        else
        {
            ctx = masterDomain;
        }
        
        return ctx;
    }

    // Check if the tenant has started. A tenant is accessible from when it is starting, to just before it is shutdown.
    public static boolean isTenantStarted(Id tenantId)
    {
        // it is in the MAP            
        DomainContext tenant = tenantDomains.get(tenantId);
        if ( tenant != null )
        {
            // A tenant that is still starting has no root task yet.
            RootTask task = tenant.rootTask;
            
            // is the tenant task still running?
            if ( task != null && task.hasEnded() )
            {
                return false;
            }
            else
            {
                // it is in map and running.
                return true;
            }
        }
        
        // not in the MAP.
        return false;
    }

    /**
     * Creates the master domain objects, called at startup time.
     */
    public static void startupMaster()
    {
        // initMaster registers the master, and setCurrent binds it to this thread, before GCD
        // startup runs. The master is left bound to the thread afterwards.
        DomainContext ctx = initMaster();
        setCurrent(ctx);
        
        GCD.startup(ctx);
        
        // rootTask stays null until the tasks have started.
        ctx.rootTask = TaskManager.startupTasks();
    }

    // Start a tenant
    public static void startupTenant(GCDObject tenantObj)
    {
        // Create the context on current thread and add it to static map.
        DomainContext ctx = createTenant(tenantObj);
        
        // The tenant is registered under both keys before its GCD startup runs.
        synchronized (tenantDomains)
        {
            tenantDomains.put(ctx.domainId, ctx);
            tenantDomains.put(ctx.symbolicName, ctx);
            tenantList = null;
        }
        
        // Set the domain context into thread local and start the tenant.
        // Startup the GCD parameters and start tasks in the same way as
        // we do it for the master.
        DomainContext ctxPrev = setCurrent(ctx);
        // The caller's context is restored even if startup throws.
        try
        {
            GCD.startup(ctx);
            ctx.rootTask = TaskManager.startupTasks();
        }
        finally
        {
            setCurrent(ctxPrev);
        }
    }

    public static void shutdownMaster()
    {
        // shutdown all running tenants.
        List<DomainContext> tenants = DomainContext.getTenants();
        // This iterates the snapshot that getTenants returned. shutdownTenant only resets
        // tenantList to null, so removals do not change this list while the loop runs.
        for (int i=0; i < tenants.size(); i++)
        {
            shutdownTenant( tenants.get(i) );
        }
        
        // shutdown master tasks
        setCurrent( masterDomain );
        masterDomain.commonShutdown();
    }
    
    public static void shutdownTenant(Id tenantId)
    {
        DomainContext tenant = tenantDomains.get(tenantId);
        if (tenant == null)
        {
            return;     // not active.
        }
        
        shutdownTenant(tenant);
    }

    private static void shutdownTenant(DomainContext tenant)
    {      
        // Set the domain context into thread local and stop the tenant.
        // Stop tasks and free parameters in the same way as we
        // do it for master.
        DomainContext orig = setCurrent(tenant);
        try
        {
            // The tenant is shut down while still registered and bound to this thread; it is
            // removed from the map only after commonShutdown returns.
            tenant.commonShutdown();
            
            synchronized (tenantDomains)
            {
                tenantDomains.remove(tenant.domainId);
                tenantDomains.remove(tenant.symbolicName);
                tenantList = null;
            }
        }
        finally
        {
            setCurrent(orig);
        }
    }

    private void commonShutdown()
    {
        TaskManager.shutdownTasks();
        
    	// If there is a content provider cache, shut it down. It may not be allocated if startup failed.
    	if (this.fixedContentProviderCache != null)
    	{
    		this.fixedContentProviderCache.shutdown();
    	}
    	
    	if( this.providerSessionContext != null)
    	{
    		this.providerSessionContext.flushAllSessions();
    	}
    }
    
    /*
     * Create the master domain context from the bootstrap properties and register it.
     * 
     * @return - the master DomainContext.
     */
    private static DomainContext initMaster()
    {
        DomainContext ctx = new DomainContext();
        
        getMasterBootstrapProperties( ctx );
        
        // The master always uses ZERO_ID, and its symbolic name is that Id's string form.
        ctx.domainId = Id.ZERO_ID;
        ctx.symbolicName = Id.ZERO_ID.toString();
        
        // A standalone domain uses the root temp directory directly and keeps tempDirSuffix null.
        // A master domain gets a subdirectory "M" plus its Id.
        if (ctx.domainType.equals(DomainType.STANDALONE))
        {
            ctx.tempFilesDir = tempFilesRootDir;
        }
        else
        {
            ctx.tempDirSuffix = File.separator + "M" + Id.ZERO_ID.toString();
            ctx.tempFilesDir = tempFilesRootDir + ctx.tempDirSuffix;
        }
        forceDirectory(ctx.tempFilesDir);
        
        ctx.gcdContext = new GCDContext(ctx);
        
        masterDomain = ctx;

        return( ctx );
    }
    
    /*
     * Do high level bootstrap of the tenant and create the tenant's context object
     * 
     * @param tenantObj - the GCDObject representing the tenant.
     * @return - the DomainContext object.
     */
    public static DomainContext createTenant( GCDObject tenantObj )
    {
        // Tenants are always created with type TENANT; the bootstrap properties are never read for
        // them.
        DomainContext ctx = new DomainContext();
        ctx.domainType = DomainType.TENANT;

        ctx.domainId = tenantObj.getId();
        ctx.symbolicName = tenantObj.getStringValue(GCDAttributeId.SYMBOLIC_NAME, 0);
        ctx.schemaName = tenantObj.getStringValue(GCDAttributeId.DATABASE_SCHEMA_NAME, 0);
        ctx.masterAdminGroupSID = tenantObj.getStringValue(GCDAttributeId.MASTER_ADMIN_GROUP_SID, 0);
        
        // The connection URL carries the tenant Id with its brackets % escaped.
        ctx.connectionSuffix = "?tenantId=" + ctx.domainId.toString().replaceFirst("\\{", "%7B").replaceFirst("\\}", "%7D");
        
        ctx.realmName = tenantObj.getStringValue(GCDAttributeId.REALM_NAME, 0);
        
        if (null == ctx.realmName || ctx.realmName.length() == 0) {
            // Requires that the master is already initialized; getMaster reads the static field
            // and ignores the thread context.
            DomainContext masterCtx = getMaster(); // the master ctx, even in a tenant context.
            // If the master also has no realm name, the tenant's realm name is left null or empty.
            if (null != masterCtx.getRealmName() && masterCtx.getRealmName().length() > 0) {
               
                // the master domain has a realm name, but the tenant does not, which
                // conflicts with the requirement.
                
                ctx.setRealmName(InvalidAuthenticationRealmName); 
            }
        }

       	// The tenant's key is stored encrypted under the global master key. Once decrypted, it
       	// becomes the AES key that crypto uses for this tenant.
       	byte[] encryptedKey = tenantObj.getBinaryValue(GCDAttributeId.ENCRYPTION_KEY, 0);
        byte[] key = Encryption.masterDecrypt(encryptedKey);
        ctx.masterKey = new SecretKeySpec(key, "AES");
        // Tenant temp files go under the root in "T" plus the tenant Id.
        ctx.tempDirSuffix = File.separator + "T" + ctx.domainId.toString();
        ctx.tempFilesDir = tempFilesRootDir + ctx.tempDirSuffix;
        forceDirectory(ctx.tempFilesDir);

        // If the tenant has no DATABASE_CONNECTION Id, both data source names stay null.
        getTenantDataSourceNames( tenantObj, ctx );
        
        ctx.gcdContext = new GCDContext(ctx);
        
        ctx.pchContext = new PCHContext(ctx.symbolicName);
        
        if (logger.isDetailTraceEnabled())
        {
            logger.traceDetail(DomainContext.class.getSimpleName() + ".createTenant " + ctx);
        }
        return ctx;
    }

    // Get a list of tenants.
    public static List<DomainContext> getTenants()
    {
        // tenantList is read once into a local, so a concurrent reset to null cannot make this
        // method return null.
        List<DomainContext> tenants = tenantList;
        if (tenants == null)
        {
            synchronized (tenantDomains)
            {
                tenants = new ArrayList<DomainContext>();
                for (Map.Entry<Object, DomainContext> entry : tenantDomains.entrySet())
                {
                    // Only get tenants created from Id's, not those from names also in map.
                    if (entry.getKey() instanceof Id)
                    {
                        tenants.add(entry.getValue());
                    }
                }
                tenantList = tenants;
            }
        }

        return tenants;
    }

    /**
     * The iterator yields the master first and then each tenant, which is size + 1 elements in
     * all.
     */
    public static Iterator<DomainContext> iterator()
    {
        return new ContextIterator(getTenants());
    }

    /**
     * class to iterate over master and all tenants.
     */
    private static class ContextIterator implements Iterator<DomainContext>
    {
        private List<DomainContext> tenants;
        /**
         * An index of -1 means the master has not been returned yet. Because of this, hasNext is
         * true even when there are no tenants.
         */
        private int index = -1;

        private ContextIterator(List<DomainContext> tenants)
        {
            this.tenants = tenants;
        }

        public boolean hasNext()
        {
            return (index < tenants.size());
        }

        public DomainContext next()
        {
            if (index == -1)
            {
                index = 0;
                return DomainContext.getMaster();
            }
            else if (index < tenants.size())
            {
                return tenants.get(index++);
            }
            throw new NoSuchElementException();
        }

        public void remove()
        {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Gets the domain type and the GCD connection and XADataSource names from the global bootstrap properties.
     */
    private static void getMasterBootstrapProperties(DomainContext ctx)
    {
        BootstrapConfigProperties props = null;
        try {
            props = BootstrapConfig.getGlobalProperties();
        } catch (BootstrapConfigException ex) {
            throw new EngineRuntimeException(ex,ExceptionCode.GCD_INVALID_CONFIGURATION, null, 
                    ExceptionContext.GCD_MISSING_BOOTSTRAP_PARAMETER,
                    new Object[]{"GCD Connection"});
        }

        if (props == null)
        {
            throw new EngineRuntimeException(ExceptionCode.GCD_INVALID_CONFIGURATION, null, 
                    ExceptionContext.GCD_MISSING_BOOTSTRAP_PARAMETER,
                    new Object[]{"GCD Connection"});
        }

        // Only STANDALONE or MASTER is accepted from the bootstrap properties; TENANT contexts
        // come only from createTenant.
        ctx.domainType = DomainType.getInstanceFromInt(props.getDomainType());
        if (!ctx.domainType.equals(DomainType.STANDALONE) && !ctx.domainType.equals(DomainType.MASTER))
        {
            throw new EngineRuntimeException(ExceptionCode.GCD_INVALID_CONFIGURATION, null, 
                    ExceptionContext.GCD_INVALID_DOMAIN_TYPE,
                    new Object[] {ctx.domainType});
        }

        ctx.nonXADataSourceName = props.getConnectionName();
        ctx.xaDataSourceName = props.getXAConnectionName();
    }


    /*
     * Read the tenant object to get the JNDI names of DataSources.
     * 
     * @param tenantObj - the Tenant GCDObject to read.
     * @param ctx - the Tenant DomainContext to fill in.
     * @return nothing.
     */
    private static void getTenantDataSourceNames( GCDObject tenantObj, DomainContext ctx )
    {
        GCDObject dbc = null;
        Id dbcId = tenantObj.getIdValue( GCDAttributeId.DATABASE_CONNECTION, 0 ); 
        if ( dbcId != null )
        {
            dbc = GCDHelper.getObject(dbcId);
            ctx.nonXADataSourceName = dbc.getStringValue(GCDAttributeId.LOCAL_TRANSACTION_JNDI_NAME, 0);
            ctx.xaDataSourceName = dbc.getStringValue(GCDAttributeId.GLOBAL_TRANSACTION_JNDI_NAME, 0);
        }
    }

    // private constructor so can't be made, get first or most from a static.
    private DomainContext()
    {
    }

    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append(DomainContext.class.getSimpleName())
          .append(":type=").append(this.domainType)
          .append(":name=").append(this.symbolicName);
        // The id is appended only for standalone and master contexts.
        if ( ! isTenant() )
        {
            sb.append(":id=").append(this.domainId);
        }
        
        return sb.toString();
    }

    public Id getId()
    {
        return this.domainId;
    }

    public String getSymbolicName()
    {
        return this.symbolicName;
    }
    
    /**
     * Keeps the name key in the map in step with the new name. The Id key and tenantList are
     * unaffected, since the list is built from Id keys only.
     */
    public void setSymbolicName(String name)
    {
        if (isTenant()) 
        {
            tenantDomains.remove(symbolicName);
        }
        
        symbolicName = name;
        
        if (isTenant())
        {
            tenantDomains.put(symbolicName, this);
        }
    }

    public DomainType getDomainType()
    {
        return this.domainType;
    }

    // Returns true if it is a tenant context, false if standalone or master.
    public boolean isTenant()
    {
        return this.domainType.equals(DomainType.TENANT);
    }
        
    public String getTemporaryFilesDirectory()
    {
        return this.tempFilesDir;
    }
    
    /**
     * A null basePath uses tempFilesDir, which already contains the domain suffix. Otherwise the
     * suffix is appended to the normalized basePath. For example, a tenant with basePath "/data/"
     * and suffix "x" gets "/data" + "/T" + Id + "/x".
     */
    public String getTemporaryFilesDirectory(String basePath, String suffix)
    {     
        String path = buildDirectory(basePath, suffix);

        forceDirectory(path);

        return path;
    }
     
    public File getTemporaryFilesDirectoryFile(String basePath, String suffix)
    {     
        String path = buildDirectory(basePath, suffix);

        return forceDirectory(path);
    }
    
    public String getNonXADataSourceName()
    {
        return this.nonXADataSourceName;
    }
    
    public String getXADataSourceName()
    {
        return this.xaDataSourceName;
    }
    
    public String getRealmName()
    {
        return this.realmName;
    }
    
    public void setRealmName(String name)
    {
        this.realmName = name;
    }
    
    public String getSchemaName()
    {
        return this.schemaName;
    }
    
    public void setSchemaName(String name)
    {
        this.schemaName = name;
    }
    
    public GCDContext getGCDContext()
    {
        return this.gcdContext;
    }
    
    public RootTask getRootTask()
    {
        return this.rootTask;
    }

    public String getMasterAdminGroupSID()
    {
        return this.masterAdminGroupSID;
    }
    
    public void setMasterAdminGroupSID(String mag)
    {
        this.masterAdminGroupSID = mag;
    }

    public ReplicationGroupCache getReplicationGroupCache()
    {
        return this.replicationGroupCache;
    }
    
    public void setReplicationGroupCache(ReplicationGroupCache rgc)
    {
        this.replicationGroupCache = rgc;
    }
    
    public MarkingSetCache getMarkingSetCache()
    {
        return this.markingSetCache;
    }
    
    public void setMarkingSetCache(MarkingSetCache msc)
    {
        this.markingSetCache = msc;
    }
    
    public FixedContentProviderCache getFixedContentProviderCache()
    {
        return this.fixedContentProviderCache;
    }
    
    public void setFixedContentProviderCache(FixedContentProviderCache fcpc)
    {
        this.fixedContentProviderCache = fcpc;
    }
    
    public ProviderSessionContext getProviderSessionContext()
    {
    	return this.providerSessionContext;
    }
    
    public void setProviderSessionContext(ProviderSessionContext psctx)
    {
    	this.providerSessionContext = psctx;
    }
    
    // Constructs the DirectoryServiceContext or returns it if it exists.
    public DirectoryServiceContext getDirectoryContext()
    {
    	// Double-checked locking builds at most one context per domain. Tenants get a
    	// DirectoryServiceContext; master and standalone get a DirectoryServiceContextMaster.
    	DirectoryServiceContext result = this.directoryContext;
    	if (result == null)
    	{
    		synchronized (this.directoryContextLock)
    		{
    		     result = this.directoryContext;
    		     if (result == null)
    		     {
    		         if (this.isTenant()) {
    		             this.directoryContext = result = new DirectoryServiceContext(this);
    		         } else {
    		             this.directoryContext = result = new DirectoryServiceContextMaster(this);
    		         }
    		     }
    		}
    	}
    	return result;    	
    }
    
    public PCHContext getPCHContext()
    {
        return this.pchContext;
    }

    public static PCHContext getCurrentPCHContext()
    {
        DomainContext dc = getCurrent();
        if ( null == dc )
        {
            return null;
        }
        return dc.getPCHContext();
    }

    /**
     * Construct a full data source URL based on Domain Id
     * 
     * @param baseURL
     * @return full connection URL
     */
    public String modifyConnectionURL(String baseURL)
    {
        // connectionSuffix is set only for tenants, so master and standalone URLs are returned
        // unchanged.
        if (this.connectionSuffix == null)
        {
            return baseURL;
        }
        else
        {
            return baseURL + this.connectionSuffix;
        }
    }

    /**
     * Decrypt the specified cipher text and return byte[] as char[]
     * 
     * @param cipherText
     * @return
     */
    public char[] masterDecryptDecode(byte[] cipherText)
    {
        char[] plainText = null;

        // Null or empty cipher text returns null without any decryption.
        if ((null != cipherText) && (cipherText.length > 0))
        {
            try
            {
                plainText = UTF8Helper.decodeChars(masterDecrypt(cipherText));
            }
            catch (Throwable t)
            {
                /*
                 * Note that we do not attempt to handle the case of a failure
                 * to decrypt a metadata ENCRYPTION_KEY here.
                 */
                throw new EngineRuntimeException(t, ExceptionCode.E_BAD_VALUE,
                        null, ExceptionContext.PERSIST_PASSWORD_VALUE_INVALID,
                         null);
            }
        }
        return plainText;
    }

    /**
     * Decrypt the specified cipher text and return byte[] as String
     * 
     * @param cipherText
     * @return
     */
    public String masterDecryptDecodeString(byte[] cipherText)
    {
        String ret = null;

        if (cipherText != null && cipherText.length > 0)
        {
            char[] plainText = masterDecryptDecode(cipherText);
            if (plainText != null)
            {
                ret = new String(plainText);
            }
        }
        return ret;
    }

    /*
     * Encrypts using the master key
     * 
     * @param input - byte array of the value to encrypt
     * @return - encrypted value
     */
    public byte[] masterEncrypt(byte[] input)
    {
    	// Tenants encrypt with their own key from createTenant; master and standalone use the
    	// global Encryption key.
    	if ( this.domainType == DomainType.TENANT )
    	{
    		// 1 and 2 are the values of Cipher.ENCRYPT_MODE and Cipher.DECRYPT_MODE.
    		return crypto(1, input);    		
    	}
    	else
    	{
        	return Encryption.masterEncrypt(input);    		
    	}
    }
    
    /*
     * Decrypts using the master key
     * 
     * @param input - byte array of the value to decrypt
     * @return - decrypted value
     */
    public byte[] masterDecrypt(byte[] input)
    {
    	if ( this.domainType == DomainType.TENANT )
    	{
    		return crypto(2, input);    		
    	}
    	else
    	{
    		return Encryption.masterDecrypt(input);
    	}
    }

    /*
     * Encrypts or decrypts using the tenant specific master key
     * 
     * @param mode - the Cipher mode (1 = encrypt, 2 = decrypt)
     * @param input - byte array of the value to process
     * @return - processed value
     */
    private byte[] crypto( int mode, byte[] input )
    {
        try
        {
            // A new Cipher is created on each call, because Cipher instances are not safe to share
            // between threads.
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(mode, masterKey);
            return cipher.doFinal(input);
        }
        catch (Throwable t)
        {
            // Every failure, including one from a null masterKey, is wrapped as a cryptographic
            // operation failure.
            throw new EngineRuntimeException(t,
                    ExceptionCode.CONTENT_CRYPTOGRAPHIC_OP_FAILED,
                    new Object[] { "Domain" });
        }
    }
    
    private String buildDirectory(String basePath, String suffix)
    {
        StringBuilder sb;
        if (basePath == null)
        {
            sb = new StringBuilder(tempFilesDir);
        }
        else
        {
            sb = new StringBuilder(normalizePath(basePath));
            if (this.tempDirSuffix != null)
            {
                sb.append(this.tempDirSuffix);
            }
        }
        if (suffix != null)
        {
            sb.append(File.separator).append(suffix);
        }
        
        return sb.toString();
    }

    /**
     * Remove a folder separator if it is last character of basePath.
     * 
     * @param pathIn
     * @return pathIn without last character if last character is a
     *         File.separator otherwise return pathIn unaltered.
     */
    private static String normalizePath(String pathIn)
    {
        // Only one trailing separator is removed; for example, "/tmp/" becomes "/tmp".
        if (pathIn.endsWith(File.separator))
        {
            return pathIn.substring(0, pathIn.length() - File.separator.length());
        }

        return pathIn;
    }
    
    /**
     * Caches paths that have already been checked, so the file system is only consulted the first
     * time a path is seen.
     */
    private static ConcurrentHashMap<String, File> pathToFile = new ConcurrentHashMap<String, File>();
    private static File forceDirectory(String path)
    {
        File tempDir = pathToFile.get(path);
        if ( tempDir == null )
        {
            tempDir = new File(path);
            // A missing directory is created along with its parents. An existing path that is not
            // a directory is rejected.
            if (!tempDir.exists())
            {
                try
                {
                   tempDir.mkdirs();
                }
                catch (Throwable t)
                {
                    throw new EngineRuntimeException(t, ExceptionCode.E_TEMP_FILES_DIR_ERROR, new Object[] { path });
                }
                if (!tempDir.isDirectory())
                {
                    // Not cached, so a later call tries to make it again.
                    return tempDir;
                }
            }
            else if (!tempDir.isDirectory())
            {
                throw new EngineRuntimeException(ExceptionCode.E_TEMP_FILES_DIR_ERROR, new Object[] { path });
            }
            // Two threads may both check the same path; whichever File is stored last is the one
            // kept, which is harmless because both refer to the same path.
            pathToFile.put(path, tempDir);           
        }
        
        return tempDir;
    }
}
