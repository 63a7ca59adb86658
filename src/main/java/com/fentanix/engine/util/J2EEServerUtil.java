/*
 * Provides one process-wide, server-side helper for the engine. It resolves the server instance
 * name, virtual server name, temporary directory and content fetch URL, loads native libraries,
 * and detects an LDAP directory's vendor to pick a provider and group-membership filter. It also
 * runs actions inside nested transactions. getInstance picks a subclass from the type of the
 * client-side J2EEUtil; this base class returns neutral defaults from protected hooks that
 * subclasses can override. Most lookups are lazy: each result is cached in an instance field once
 * it is non-null.
 */
package com.fentanix.engine.util;

import com.fentanix.api.engine.DirectoryServiceProvider;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.api.util.UserContext;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.J2EEUtil;
import com.fentanix.apiimpl.util.J2EEUtilJB;
import com.fentanix.apiimpl.util.J2EEUtilJB6EAP;
import com.fentanix.apiimpl.util.J2EEUtilWL;
import com.fentanix.apiimpl.util.J2EEUtilWS;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.CEMPUserTransaction;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.context.ServerCallContext;
import com.fentanix.engine.init.StartupUtility;
import com.fentanix.engine.queueitem.SubscriptionProcessor;
import com.fentanix.engine.security.ActiveDirectoryProvider;
import com.fentanix.engine.security.EDirectoryProvider;
import com.fentanix.engine.security.IBMTivoliProvider;
import com.fentanix.engine.security.RealmHelper;
import com.fentanix.engine.security.SunOneProvider;
import com.fentanix.engine.tasks.TaskManager;
import com.fentanix.engine.tasks.WorkerBackgroundTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.security.Principal;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.security.auth.Subject;

public class J2EEServerUtil
{
    /**
     * Logger.
     */
    protected static final Logger logger = Logger.getLogger( StartupUtility.class, SubSystem.Engine);
    
    // Variables
    protected String installURI = null;
    /**
     * Set together by setInstallConfiguration and null until it is called.
     */
    protected String installUsername = null;
    protected String installPassword = null;
    

    /**
     * Lazy cache for getTemporaryFilesDirectory; once set, the directory is never recomputed.
     */
    protected String temporaryFilesDir = null;
    /**
     * Lazy cache for getContentFetchServerUrl; a null result is not kept, so the lookup runs again
     * on the next call.
     */
    protected String wsiUrl = null;

    /*
     * LookupTypes
     */
    protected static final int LDAP_TYPE_UNKNOWN = 0;
    /**
     * Vendor codes returned by getLdapProviderType and accepted by getLdapProviderClass and
     * getGroupMembershipFilter; LDAP_TYPE_UNKNOWN (0) makes both of those throw.
     */
    protected static final int LDAP_TYPE_ACTIVE_DIRECTORY = 1;
    protected static final int LDAP_TYPE_SUN_ONE = 2;
    protected static final int LDAP_TYPE_EDIRECTORY = 3;
    protected static final int LDAP_TYPE_IBM_DIRECTORY_SERVER = 4;
    
    // Variables
    protected static ConcurrentHashMap<String, ConcurrentHashMap<String, String>> dsProperties = null;
    protected static boolean dsPropertiesDumped = false;

    
    /**
     * Volatile so that a thread taking the unsynchronized fast path in getInstance sees a fully
     * constructed object.
     */
    static private volatile J2EEServerUtil instance = null;
    
    public static J2EEServerUtil getInstance()
    {
    	// Fast path without locking; the second null check inside the lock stops two racing
    	// threads from each creating an instance.
    	if(null == instance)
    	{
    		// DCLP single check + synch
    		synchronized(J2EEServerUtil.class)
    		{
    			if (null == instance)
    			{
    				// The server-side subclass is matched to the concrete client J2EEUtil type; if
    				// none of the four checks match, instance stays null, null is returned, and
    				// the next call tries again.
    				J2EEUtil clientJ2EE = J2EEUtil.getInstance();
    				try
    				{
    					if(clientJ2EE instanceof J2EEUtilWL) 
    					{
    						instance = new J2EEServerUtilWL();
    					}
    					else if(clientJ2EE instanceof J2EEUtilWS)
    					{
    						instance = new J2EEServerUtilWS();
    					}
    					else if(clientJ2EE instanceof J2EEUtilJB)
    					{
    						instance = new J2EEServerUtilJB();
    					}
    					else if(clientJ2EE instanceof J2EEUtilJB6EAP)
    					{
    						instance = new J2EEServerUtilJB6EAP();
    					}
    				}
    				catch(Exception e)
    				{
    					// Rethrow
    					if(e.getCause() instanceof EngineRuntimeException)
    					{
    						// A wrapped EngineRuntimeException is unwrapped so callers see the
    						// engine error itself rather than its wrapper.
    						throw(EngineRuntimeException) e.getCause();
    					}
    					if(e instanceof RuntimeException)
    					{
    						throw (RuntimeException) e;
    					}
    					// Only checked exceptions get here; they are wrapped as an unexpected
    					// engine error.
    					throw new EngineRuntimeException(e, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
    				}
    			}
    		}
    	}
    	return instance;
    }

    /**
     * Base default: no subject is treated as anonymous.
     */
    public boolean isAnonymousUser(Subject subject)
    {
      return(false);
    }

    /**
     * Base default: no principal is treated as anonymous.
     */
    public boolean isAnonymousUser(Principal principal)
    {
      return(false);
    }

    /**
     * Base default: the user name is returned unchanged as the principal name.
     */
    public String getPrincipal(String userName)
    {
      return(userName);
    }

    /**
     * Base default: a new empty list on every call, so callers may modify it without side effects.
     */
    public List getAuthenticationProviders()
    {
      return(new ArrayList());
    }
    

    /**
     * Constructs a new J2EEServerUtil instance.
     */
    protected J2EEServerUtil()
    {
        
    }
    
    /**
     * Returns an application server instance name, or null if one is not available.
     * 
     * @return an application server instance name, or null.
     */
    protected String getApplicationServerInstance()
    {
        // Leaf has no clean way of doing this.
        return null;
    }

    /**
     * Returns an application server virtual server name, or null if one is not available.
     * 
     * @return an application server virtual server name, or null.
     */
    protected String getApplicationVirtualServer()
    {
        // Leaf has no clean way of doing this.
        return null;
    }

    /**
     * Caches for getServerInstanceName and getVirtualServerName; once set, later config changes
     * are not seen.
     */
    protected String serverInstanceName=null;
    protected String virtualServerName=null;
    /**
     * Returns the server instance name in which this code is being run.
     * 
     * @return server instance name.
     */
    public String getServerInstanceName()
    {
        if( serverInstanceName == null ){
            // Resolution order is: config value first, then the application server hook, then the
            // local host name. For example, with no config value and a null hook on host "node1",
            // the result is "node1".
            serverInstanceName = ConfigValueLookup.getValue("com.fentanix.gcd.ServerInstanceName", null);
            if (serverInstanceName == null)
            {
                serverInstanceName = getApplicationServerInstance();
                if ( serverInstanceName == null)
                {
                    try
                    {
                        // Falls back to the machine's host name; failure to resolve it is fatal
                        // because no other source is left.
                        serverInstanceName = InetAddress.getLocalHost().getHostName();
                    }
                    catch (UnknownHostException uhe)
                    {
                        // Can't recover from this.
                        throw new EngineRuntimeException(uhe, ExceptionCode.E_REQUIRED_VALUE_ABSENT, null, ExceptionContext.E_SERVER_INSTANCE_NOT_DETERMINED, null);
                    }
                }
            }
        }
        return serverInstanceName;
    }

    /**
     * Returns the virtual server name in which this code is being run.
     * 
     * @return virtual server name.
     */
    public String getVirtualServerName()
    {
        // Same lazy pattern as getServerInstanceName, but the last fallback is the server instance
        // name itself, so on a plain host both names come out equal.
        if( virtualServerName == null ) {
            virtualServerName = ConfigValueLookup.getValue("com.fentanix.gcd.VirtualServerName", null);
            if (virtualServerName == null)
            {
                virtualServerName = getApplicationVirtualServer();
                if (virtualServerName == null)
                    virtualServerName = getServerInstanceName();
            }
        }
        return virtualServerName;
    }
    
    /**
     * Sets the install URI, user name, and password.
     * 
     * @param url URI to connect to server.
     * @param username User name of server administrator.
     * @param password Password of administrator.
     */
    public void setInstallConfiguration( String url, String username, String password)
    {
        installURI = url;
        installUsername = username;
        installPassword = password;
    }
    
    /**
     * Get temporary files directory.
     * 
     * @return Temporary files directory.
     */
    public String getTemporaryFilesDirectory()
    {
        // Built once per instance and reused by loadLibrary for extracted native files.
        if (temporaryFilesDir == null)
        {
            // The path is user.dir, then a fixed subfolder, then the server instance name. For
            // example, with user.dir "/opt/app" and instance "node1" it becomes
            // "/opt/app/<subfolder>/node1", so each instance on one host gets its own folder.
            File tempdir = new File(System.getProperty("user.dir") +
                                    File.separator + "FileNet" + File.separator +
                                    getServerInstanceName());
    
            // mkdirs also creates missing parents; only a failure to create the folder throws, and
            // an existing folder is accepted as is.
            if (!tempdir.exists())
                if (!tempdir.mkdirs())
                    throw new EngineRuntimeException(ExceptionCode.E_TEMP_FILES_DIR_ERROR, tempdir.getAbsolutePath());
    
            temporaryFilesDir = tempdir.getAbsolutePath();
        }
        return temporaryFilesDir;
    }
    
    /**
     * Tries three ways in turn: the JVM library path by bare name, an absolute load from the
     * temporary directory, and finally extracting a classpath resource of the same name into that
     * directory and loading it.
     */
    public  void loadLibrary(String sharedLib) throws Exception
    {
        String dllname = getTemporaryFilesDirectory() +
                         File.separator + sharedLib;
    
        try
        {
            if (logger.isDetailTraceEnabled())
                logger.traceDetail("Trying to do a loadLibrary on "+sharedLib+"...");
    
            // System.loadLibrary expects a name without extension, so only the text after the last
            // dot is dropped. For example, "jni.native.dll" becomes "jni.native".
            int suffix = sharedLib.lastIndexOf(".");
    
            if (suffix != -1)
                System.loadLibrary(sharedLib.substring(0, suffix));
            else
                System.loadLibrary(sharedLib);  // Some library names may not have extension...
        }
        catch (UnsatisfiedLinkError ule1)
        {
            try
            {
                if (logger.isDetailTraceEnabled())
                    logger.traceDetail("Trying to do a load on "+dllname+"...");
                // Second attempt: a file left in the temporary directory by an earlier extraction
                // is loaded directly.
                System.load(dllname);
            }
            catch (UnsatisfiedLinkError ule2)
            {
                if (logger.isDetailTraceEnabled())
                    logger.traceDetail("Didn't find "+dllname+" initially - let's try saving our own version.");
    
                // The resource is looked up at the classpath root by the full file name, extension
                // included.
                InputStream is = this.getClass().getResourceAsStream("/"+sharedLib);
    
                if (is != null)
                {
                    try
                    {
                    // Any existing file at this path is overwritten by the copy from the resource.
                    FileOutputStream fos = new FileOutputStream(new File(dllname));
    
                    int b = 0;
                    // Copies one byte at a time until read returns -1 at end of stream.
                    while ((b = is.read()) != -1)
                        fos.write(b);
    
                    fos.flush();
                    fos.close();
                    }
                    finally
                    {
                        is.close();
                    }
    
                    if (logger.isDetailTraceEnabled())
                        logger.traceDetail("Second attempt - trying to do a load on"+dllname+"...");
                    // If this final load fails, its UnsatisfiedLinkError propagates to the caller.
                    System.load(dllname);
                }
                else
                    if (logger.isDetailTraceEnabled())
                        logger.traceDetail("Unable to stream in shared library ("+sharedLib+") from jar.");
            }
        }
    }
    
    /**
     * Maps a vendor code to a provider object through RealmHelper, keyed by the provider's class
     * name; LDAP_TYPE_UNKNOWN or any other code throws a configuration error.
     */
    protected DirectoryServiceProvider getLdapProviderClass(int ldapVendorType)
    {
        DirectoryServiceProvider provider = null;
        switch(ldapVendorType)
        {
            case LDAP_TYPE_ACTIVE_DIRECTORY:
                provider = RealmHelper.getProvider(ActiveDirectoryProvider.class.getName());
                break;
            case LDAP_TYPE_SUN_ONE:
                provider = RealmHelper.getProvider(SunOneProvider.class.getName());
                break;
            case LDAP_TYPE_EDIRECTORY:
                provider = RealmHelper.getProvider(EDirectoryProvider.class.getName());
                break;
            case LDAP_TYPE_IBM_DIRECTORY_SERVER:
                provider = RealmHelper.getProvider(IBMTivoliProvider.class.getName());
                break;
            default:
                logger.error("Unknown LDAP provider with type: "+ldapVendorType);
                throw new EngineRuntimeException(ExceptionCode.E_LDAP_INVALID_CONFIGURATION, (String)null);
        }
        return provider;
    }
    
    /**
     * Returns a search filter whose {0} placeholder stands for the member's name.
     * LDAP_TYPE_ACTIVE_DIRECTORY deliberately yields null, so callers must handle a null filter
     * for that type.
     */
    protected String getGroupMembershipFilter(int ldapVendorType)
    {
        String filter = null;
        switch(ldapVendorType)
        {
            case LDAP_TYPE_ACTIVE_DIRECTORY:
                filter = null;
                break;
            case LDAP_TYPE_SUN_ONE:
                filter = "(&(objectClass=groupOfUniqueNames)(uniqueMember={0}))";
                break;
            case LDAP_TYPE_EDIRECTORY:
                filter = "(&(objectClass=groupOfNames)(member={0}))";
                break;
            case LDAP_TYPE_IBM_DIRECTORY_SERVER:
                // Matches either group object class, each with its own membership attribute.
                filter = "(|(&(objectclass=groupOfNames)(member={0}))(&(objectclass=groupOfUniqueNames)(uniqueMember={0})))";
                break;
            default:
                logger.error("Unknown LDAP provider type: "+ldapVendorType);
                throw new EngineRuntimeException(ExceptionCode.E_LDAP_INVALID_CONFIGURATION, (String)null);
        }
        return filter;
    }
    /**
     * Extracts the attribute name that precedes the first {0} in a filter. For example, with
     * "(&(objectClass=groupOfNames)(member={0}))", the last '=' before {0} ends the name and the
     * last '(' before it starts it, giving "member". For the combined filter the first {0} gives
     * "member"; the unique-names filter gives "uniqueMember".
     */
    protected String getShortNameFromFilter(String filter)
    {
        int pos, startAddr, endAttr;
        pos = filter.indexOf("{0}");
        if(pos < 0)
            throw new RuntimeException("Cannot find short name from "+filter);
        endAttr = filter.lastIndexOf('=', pos);
        if(endAttr < 0)
            throw new RuntimeException("Cannot find short name from "+filter);
        startAddr = filter.lastIndexOf('(', pos);
        if(startAddr < 0)
            throw new RuntimeException("Cannot find short name from "+filter);
        return filter.substring(startAddr+1, endAttr);
    }
    
    /**
     * The port of a directory URL, or with none in it the LDAP default: 636 for ldaps or an SSL
     * protocol, else 389.
     */
    protected static String getLdapPort(URI uri, String protocol)
    {
        int port = uri.getPort();
        if (port == -1)
        {
            boolean useSsl = "ldaps".equalsIgnoreCase(uri.getScheme())
                  || (protocol != null && protocol.equalsIgnoreCase("SSL"));
            port = useSsl ? 636 : 389;
        }
        return Integer.toString(port);
    }
    
    /**
     * Tries an anonymous bind first and uses the given credentials only if that fails. The
     * internal lookup returns LDAP_TYPE_UNKNOWN only when a NamingException was caught, so the
     * second call happens only after the first one failed.
     */
    protected int getLdapProviderType(String ldapUrl, String principal, String credentials)
    {
        int ldapVendorType = getLdapProviderTypeInternal(ldapUrl, null, null);
        if(ldapVendorType == LDAP_TYPE_UNKNOWN)
            ldapVendorType = getLdapProviderTypeInternal(ldapUrl, principal, credentials);
        
        return ldapVendorType;
    }
    
    private int getLdapProviderTypeInternal(String ldapUrl, String principal, String credentials)
    {
        // Set up the environment for creating the initial context
        Hashtable env = new Hashtable();
        // Uses the JDK's LDAP context factory with simple bind; referrals are ignored so the
        // search stays on this one server.
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, ldapUrl);
        env.put(Context.REFERRAL, "ignore");
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        // With neither principal nor credentials set, the bind is anonymous.
        if(principal != null)
            env.put(Context.SECURITY_PRINCIPAL, principal);
        if(credentials != null)
            env.put(Context.SECURITY_CREDENTIALS, credentials);
        // Create the initial context
        int ldapVendorType = LDAP_TYPE_UNKNOWN;
        SearchResult findEntry;
        DirContext ctx = null;
        try
        {
            ctx = new InitialDirContext(env);
            SearchControls ctls = new SearchControls();
            // An object-scope search on the empty name with "(objectclass=*)" reads only the
            // directory's root entry, which advertises server attributes such as the vendor name.
            ctls.setSearchScope(SearchControls.OBJECT_SCOPE);
            String filter = "(objectclass=*)";
            NamingEnumeration results = ctx.search("", filter, ctls);
            boolean existsIsSynchronized = false;
            String vendorName = "";
            while (results.hasMoreElements())
            {
                findEntry = (SearchResult) results.nextElement();
                Attributes attrs = findEntry.getAttributes();
                NamingEnumeration enumAttrs = attrs.getAll();
                while(enumAttrs.hasMoreElements())
                {
                     Attribute anAttr = (Attribute)enumAttrs.nextElement();
                     String attrName = anAttr.getID();
                     // Only the presence of this attribute counts; its values are not examined.
                     if(attrName.equalsIgnoreCase("isSynchronized"))
                         existsIsSynchronized = true;
                     Enumeration enumVals = anAttr.getAll();
                     if (enumVals == null)
                         continue;
                     while(enumVals.hasMoreElements())
                     {
                         // If the attribute has several values, the last one read is kept.
                         String aVal = (String)enumVals.nextElement();
                         if(attrName.equalsIgnoreCase("vendorname"))
                             vendorName=aVal;
                     }
                 }
              }
            // The isSynchronized attribute takes precedence over the vendor name. Three fixed
            // vendor strings select the other types, and every other vendor falls back to
            // LDAP_TYPE_SUN_ONE, so a successful search never returns LDAP_TYPE_UNKNOWN.
            if(existsIsSynchronized)
                ldapVendorType = LDAP_TYPE_ACTIVE_DIRECTORY;
            else
            if(vendorName.equalsIgnoreCase("International Business Machines (IBM)"))
                ldapVendorType = LDAP_TYPE_IBM_DIRECTORY_SERVER;
            else
            if(vendorName.equalsIgnoreCase("Novell, Inc."))
                ldapVendorType = LDAP_TYPE_EDIRECTORY;
            else
            if(vendorName.equalsIgnoreCase("Sun Microsystems, Inc."))
                ldapVendorType = LDAP_TYPE_SUN_ONE;
            else
                ldapVendorType = LDAP_TYPE_SUN_ONE;
        }
        catch (AuthenticationException e)
        {
            // Bind and search failures are only logged, and LDAP_TYPE_UNKNOWN is returned so the
            // caller can retry with credentials.
            logger.error("Authentication Exception: ", e);
        }
        catch (NamingException e)
        {
            logger.error("Naming Exception: ", e);
        }
        finally
        {
            // The context is closed on every path; a failure to close it does not change the
            // result.
            if (ctx != null)
            {
                try
                {
                    ctx.close();
                }
                catch (NamingException e)
                {
                    // Ignore failure to close the context.
                }
            }
        }
        return ldapVendorType;
    }
    
    /** Allow SSLSocketFactoryBean to pick up JNDI-based Java system properties for its
     * SSLContext.
     * @return Class name.  Null means "do not override".
     */
    public String getSSLSocketFactoryClass()
    {
        // Base default: no override of the socket factory class.
        return null;
    }
    
    /**
     * Command-line probe that prints the numeric vendor code (0 to 4) for a directory. It builds
     * J2EEServerUtilJB directly, bypassing getInstance.
     */
    public static void main(String args[]){
        J2EEServerUtilJB util = new J2EEServerUtilJB();
        
        String principal = null;
        String credentials = null;
        
        // Principal, credentials and URL come from system properties, each with a built-in
        // default.
        principal = System.getProperty("com.fentanix.engine.util.J2EEServerUtil.principal", "CEMPAdmin");
        credentials = System.getProperty("com.fentanix.engine.util.J2EEServerUtil.credentials", "YOUR_PASSWORD");
        String ldapUrl = System.getProperty("com.fentanix.engine.util.J2EEServerUtil.ldapUrl", "ldap://10.15.42.34:389");
        int type = util.getLdapProviderType(ldapUrl, principal, credentials);
        System.out.println("Type: " + type);
    }
    
    /**
     * Retrieves a map of JDBC connection info for a data source.
     * 
     * @param dataSourceName The volume name of the DS.
     * @param checkForZOS true if requesting the arrayDatabaseHostNames string.
     * 
     * @return A map containing all the JDBC connection info, or null if the
     *          requested DS isn't available.
     */
    public ConcurrentHashMap<String, String> getDataSourceProperties(String dataSourceName, boolean checkForZOS)
    {
        // Base class has no implementation.
        return null;
    }

    /**
     * Base default: loads nothing; getDataSourceProperties likewise returns null here.
     */
    public void loadDataSourceProperties()
    {
        //Base class has no implementation.
    }
    
    /**
     * Subclasses return the HTTP port of the application server; a null value makes
     * getAppServerWsiUrl take the default URL instead.
     */
    protected String getWsiPort()
    {
        // Default (which will not work.)
        return null;
    }

    protected String getDefaultWsiUrl()
    {
    	return null;
    }
    
    /**
     * Builds a local URL from the port when one is known. Otherwise it warns and uses
     * getDefaultWsiUrl, which is null in this base class.
     */
    protected String getAppServerWsiUrl()
    {
        String wsi_url = null;
        
        String port = getWsiPort();
        boolean useDefault = port == null;
        
        if (useDefault)
        {
        	wsi_url = getDefaultWsiUrl();
        	
            logger.warn("Cannot determine WSI URL of application server - " +
                        "using default '" + wsi_url + "'." +
                        "  To override this value, set the following JVM property: '" +
                        "CBR.IdxContentFetchServerURL" +
                        "' and restart the application server.");
        }
        else
        {
            // Assemble the URL.
            StringBuffer sbWsiUrl = new StringBuffer();
            sbWsiUrl.append( "http://localhost:");
            sbWsiUrl.append( port);
            sbWsiUrl.append( "/wsi/FNCEWS40MTOM");
            wsi_url = sbWsiUrl.toString();
            
            if ( logger.isDetailTraceEnabled())
                logger.traceDetail("Derived WSI URL is '"+wsi_url+"'.");
        }
        
        return wsi_url;
    }
    
    public String getContentFetchServerUrl()
    {
        // The config property CBR.IdxContentFetchServerURL overrides the derived URL. A null
        // result is not cached, so each call repeats the lookup and the warning.
        if ( wsiUrl == null)
        {
            wsiUrl = ConfigValueLookup.getValue( "CBR.IdxContentFetchServerURL", null);

            if ( wsiUrl == null)
                wsiUrl = getAppServerWsiUrl();
        }
        
        return wsiUrl;
    }

    
    
    public boolean pushAppContext(){
        // Returns true if the pushed application context needs to be popped.
        // Subclasses provide this behaviour.
        return false;
    }
    
    
    /**
     * Base default: nothing to undo, matching pushAppContext returning false.
     */
    public void popAppContext(){
    }
    
    
    /**
     * Base default: no realm is derived from a subject.
     */
    public String getRealmFromSubject(Subject subj )
    {
        return null;
    }
    
    
    
/**
 * Runs the given action in a nested transaction, either on a background task
 * or in the security context of the current call.
 */    
    public void runInNestedTransaction(PrivilegedExceptionAction pea)
    {
        ServerCallContext scc = CallState.getCallContext();
        
        // Option 2 runs the action on a background task and blocks this thread until it ends; any
        // other value runs it on this thread under the current call's security context.
        if(SubscriptionProcessor.EventActionNestTransactionOption == 2) 
        {
            // 2 means we want to run the nest transaction on a background task
            Semaphore semaphore = new Semaphore(0);
            // The caller's locale is captured here and reapplied on the worker thread by execute.
            UserContext uc = UserContext.get();
            Locale ul = uc.getLocale();            
            // create a DCS Task, with Locale the current thread locale
            NestTransactionBackgroundTask ntBackgroundTask = new NestTransactionBackgroundTask(semaphore, ul, pea);
            // run the task
            try  
            {
                // The task records its own failures in its exception field rather than throwing,
                // so only a failure to start or run the task lands in the catch below.
                TaskManager.runTaskAndThrow( ntBackgroundTask, 
                                             null, 
                                             "NestTransactionBackgroundTask", 
                                             null);    
            } 
            catch (Throwable t)
            {
                // Stores the error and releases the semaphore so the claim below does not wait for
                // a release that execute would never make.
                ntBackgroundTask.exception = t;
                semaphore.release();
            }
            // Blocks until the task releases the semaphore in its finally block, or the catch
            // above releases it. Only after that is the exception field read.
            semaphore.claim();
            // after waiting on the semaphore, check the task's caught Exception and act on it accordingly
            if (ntBackgroundTask.exception != null)
            {
                if(ntBackgroundTask.exception instanceof EngineRuntimeException)
                {
                    // The caller's stack is merged into the worker's error, so the trace shows
                    // both this call site and the task's frames.
                    EngineRuntimeException newThrowable = (EngineRuntimeException)EngineRuntimeException.mergeStackTraces(new Throwable(), ntBackgroundTask.exception);                    
                    throw newThrowable;
                }
                
                // execute converts every Exception into an EngineRuntimeException, so this branch
                // handles other throwables caught above; they are wrapped as unexpected.
                Throwable newThrowable = EngineRuntimeException.mergeStackTraces(new Throwable(), ntBackgroundTask.exception);
                throw new EngineRuntimeException( newThrowable, ExceptionCode.E_UNEXPECTED_EXCEPTION, (String) null);                    
            }            
        } 
        else 
        {
            // otherwise run the nest transaction as the same user
            // calling into the original thread.
            CallState.doAs( scc.getSecurityContext(), new TransactionExecutor(pea));
        }
    }
    
    
    
    /**
     * Executes within a doAs
     */
    private static class TransactionExecutor implements PrivilegedExceptionAction
    {
        /**
         * Wraps an action so it runs inside its own user transaction when passed to
         * CallState.doAs.
         */
        private PrivilegedExceptionAction inner;
        
        TransactionExecutor( PrivilegedExceptionAction inner)
        {
            this.inner = inner;
        }
        
        
        /**
         * Run the task.
         *
         * @return Execution object
         */
        public Object run()
        {
            // The method invocation
            CEMPUserTransaction xact = null;
            // The call context is read inside run, so it reflects the context established by doAs.
            ServerCallContext scc = CallState.getCallContext();
            boolean bCommit = true; 
            
            try
            {
                // Begin a nested transaction
                xact = scc.getUserTransaction();
                // Begins on the transaction from the current call context. If getUserTransaction
                // throws, xact stays null and neither rollback nor commit is attempted.
                xact.begin();
                // The finally block still runs after the return value is computed, so the commit
                // happens before the value reaches the caller.
                return inner.run();
            }
            catch ( EngineRuntimeException ere)
            {
                // Clearing the flag stops the finally block from committing after the rollback;
                // the engine error is rethrown unchanged.
                bCommit = false;
                if ( xact != null)
                    xact.rollback();
                throw ere;
            }
            catch ( Exception e)
            {
                bCommit = false;
                if ( xact != null)
                    xact.rollback();
                EngineRuntimeException ere = new EngineRuntimeException ( e, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
                throw ere;
            }
            finally
            {
                // Commits only when no Exception was caught.
                if ( xact != null && bCommit)
                    xact.commit();
            }
                    
        }
    }
    

    /**
     * Background task that runs an action in a nested transaction and
     * releases the semaphore when done.
     */
    protected class NestTransactionBackgroundTask extends WorkerBackgroundTask
    {

        /**
         * Released exactly once per execute, in its finally block; the waiting caller claims it.
         */
        protected Semaphore semaphore; 
        protected Locale userLocale;
        protected PrivilegedExceptionAction pea;
        /**
         * Never assigned here, so the action's result does not reach the caller.
         */
        protected Object returnObj = null;
        /**
         * Written by execute on the worker thread and read by the caller only after the semaphore
         * claim; null means success.
         */
        protected Throwable exception = null;
        
        /**
         * The constructor runs on the calling thread, so the security context captured here is the
         * caller's, and the task runs with it.
         */
        protected NestTransactionBackgroundTask( Semaphore semaphore, Locale callingLocale, PrivilegedExceptionAction pea)   
        {
            super();
            
            this.semaphore = semaphore;
            this.userLocale = callingLocale;
            this.pea = pea;
            
            // Run the task with the security context of the current call.
            setSecurityContext(CallState.getCallContext().getSecurityContext());
            // The task is not flagged as started on behalf of the server.
            setBackgroundTaskStartedOnBehalfOfServer( false );
        }
        
        
        /**
         * Keeps the work item name unchanged.
         */
        protected String getName( Id id, String name){
            return name; 
        }
        
        /**
         * Execute the task.
         *
         * @param id ID of the work queue item.
         * @param name Name of the work queue item.
         */
        protected void execute( Id id, String name)
        {
            // The method invocation
            CEMPUserTransaction xact = null;
            ServerCallContext scc = CallState.getCallContext();
            boolean bCommit = true; 
            // The worker thread's own locale is saved, then replaced with the caller's for the
            // duration of the action, and restored in the finally block.
            UserContext uc = UserContext.get();
            Locale origLocale = uc.getLocale();
            uc.setLocale(userLocale);
            // Cleared before the action so a stale value cannot be mistaken for this run's
            // failure.
            exception = null;
            
            try
            {
                // Begin a nested transaction
                xact = scc.getUserTransaction();
                xact.begin();
                // The action's return value is discarded.
                pea.run();
            }
            catch ( EngineRuntimeException ere)
            {
                bCommit = false;
                if ( xact != null)
                    xact.rollback();
                
                // Failures are stored for the caller rather than thrown; the return still runs the
                // finally block, so the semaphore is released.
                exception = ere;
                return;
                
            }
            catch ( Exception e)
            {
                // Any other exception is wrapped as an engine error so the caller only sees
                // EngineRuntimeException or throwables raised by the task system.
                bCommit = false;
                if ( xact != null)
                    xact.rollback();
                EngineRuntimeException ere = new EngineRuntimeException ( e, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
                exception = ere;
                return;
            }
            finally
            {
                // Commit, then locale restore, then release: this order lets the caller continue
                // only after the transaction has ended and the worker thread's state is back.
                if ( xact != null && bCommit)
                    xact.commit();
                
                uc.setLocale(origLocale);

                semaphore.release();
            }
            
        }

        /**
         * Retrieves our logger.
         *
         * @return The logger.
         */
        protected Logger getLogger(){
            // Task log output goes to the subscription processor's logger rather than this
            // class's.
            return SubscriptionProcessor.logger;
        }
    }



}
