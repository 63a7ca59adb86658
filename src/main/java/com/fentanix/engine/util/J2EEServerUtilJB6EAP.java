package com.fentanix.engine.util;

import com.fentanix.api.engine.DirectoryInfo;
import com.fentanix.api.engine.DirectoryServiceProvider;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.context.ServerCallContext;
import com.fentanix.engine.gcd.GCDHelper;

import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Provides a J2EE server implementation for JBoss EAP.
 * 
 */
public class J2EEServerUtilJB6EAP extends J2EEServerUtil
{
   /**
    * Basic logger for this class.
    */
   private static final Logger logger = 
      Logger.getLogger(J2EEServerUtilJB6EAP.class, SubSystem.Engine);
  
     
   /**
    * Class constructor
    */
   protected J2EEServerUtilJB6EAP()
   {       
   }
   
   /** JBoss application name for LDAP authentication properties */
   private static final String JBOSS_LDAP_APPNAME = "FileNet";
   
   /** JBoss login module class name */
   private static final String JBOSS_LDAP_CLASS = "org.jboss.security.auth.spi.LdapLoginModule";
   
   /**
    * Builds one DirectoryInfo for each LdapLoginModule entry of the JAAS application "FileNet".
    * Entries without a provider class are skipped, so the list may be empty. Failures reach the
    * caller as an EngineRuntimeException.
    */
   @Override
   public List getAuthenticationProviders()
   {
      
      // A null URI string just means we are in an existing
      // configuration, so ignore any credential that has been set.
      // If we are in install mode, use the installation credentials
      // instead.
      String url;
      String principal;
      String password;
      if (null != installURI)
      {
         url = installURI;
         principal = installUsername;
         password = installPassword;

         // Clear them so the install credentials are used only once.
         installURI = null;
         installUsername = null;
         installPassword = null;
      }
      else
      {
         url = null;
         
         // Credentials are retrieved using the "daphneserver" 
         // security alias.
         principal = GCDHelper.getSecurityConfigurationUsername(
               "daphneserver");
         password = GCDHelper.getSecurityConfigurationPassword(
               "daphneserver");
      }
    
      // Outside install mode url is null, and it is only logged here.
      logger.info("Retrieving JBoss authentication providers from '" + url + 
                  "' as '" + principal + "'");
          
      List providers = new ArrayList();
      
      try {           
          //    Get the XmlLoginConfigImpl instance.
          ReflectionHelper jbossJaasConf = new ReflectionHelper(
                  ExceptionCode.E_JBOSS_INVALID_CONFIGURATION,
                  "org.jboss.security.auth.login.XMLLoginConfigImpl", true);
          jbossJaasConf.callMethod("loadConfig");

          //   Get the AppConfigurationEntry for an application
          ReflectionHelper appConfigEntries = new ReflectionHelper(
                  ExceptionCode.E_JBOSS_INVALID_CONFIGURATION,
                  jbossJaasConf.callMethod("getAppConfigurationEntry", JBOSS_LDAP_APPNAME)); 
              
          // loop through the app config entries
          Object[] entryArray = (Object[])appConfigEntries.getInstance();
          for ( int i = 0; i < entryArray.length;  i++ )
          {
            Object entry = entryArray[i];
            
            // If the entry is an LdapLoginModule then add the ldap entry
            ReflectionHelper appConfigEntry = new ReflectionHelper(
                      ExceptionCode.E_JBOSS_INVALID_CONFIGURATION,
                      entry);
            String moduleName = (String)appConfigEntry.callMethod("getLoginModuleName");
            if ( moduleName.equals(JBOSS_LDAP_CLASS) )
            {
               //  Generate a provider from a configuration stanza.
               ReflectionHelper options = new ReflectionHelper(
                      ExceptionCode.E_JBOSS_INVALID_CONFIGURATION, 
                      appConfigEntry.callMethod("getOptions") );

               // Every matching entry binds with the same username and password.
               DirectoryInfo providerInfo = getProvider(options, principal, password);
               if (null != providerInfo) 
               {
                   providers.add(providerInfo);
               }
            }
         }
      }
      catch (Exception ex) 
      {
         // Rethrow an engine runtime exception that is the cause.
         if(ex.getCause() instanceof EngineRuntimeException )
         {
             // The cause is checked first, so a wrapped EngineRuntimeException is rethrown in
             // place of its wrapper.
             throw (EngineRuntimeException) ex.getCause();
         }
         // Rethrow engine runtime exceptions as they are.
         if(ex instanceof EngineRuntimeException )
         {
             throw (EngineRuntimeException) ex;
         }
         
         // If its none of the above, throw a new exception with the
         // original error embedded as the cause.
         throw new EngineRuntimeException(ex, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
      }
      
      return providers;
   }
   
   
   /**
    * Gets a provider from the stored configuration data.
    * 
    * @param options - a configuration options.
    * @param username - username for the configuration.
    * @param password - password for the configuration.
    * @return a DirectoryInfo object for the configuration.
    * @throws Exception is thrown if any sort of error occurs.
    * 
    */
   private DirectoryInfo getProvider(ReflectionHelper options, String username, String password)
      throws Exception
   {
      // Maps one options map onto a DirectoryInfo, or returns null when no provider class exists
      // for the vendor type. Missing options are read as null, and a null provider URL throws at
      // the URI constructor.
      try {
         
         // trace
         logger.traceEnter();
         
         Map map = (Map)options.getInstance();
                          
         logger.traceDetail(
                 "Retrieving LDAP configuration data from JBoss configuration: " + map.keySet());
         String providerUrl = (String)map.get("java.naming.provider.url");
         String protocol = (String)map.get("java.naming.security.protocol");
         String principalDNPrefix = (String)map.get("principalDNPrefix");
         String principalDNSuffix = (String)map.get("principalDNSuffix");
         String uidAttributeId = (String)map.get("uidAttributeID");
         String rolesCtxDN = (String)map.get("rolesCtxDN");
                 
         //  Get the host name and port from the providerUrl
         URI Uri = new URI(providerUrl);
         String host = Uri.getHost();
         String port = getLdapPort(Uri, protocol);
         
         //  Set the principalName
         String principal = 
             principalDNPrefix + username + principalDNSuffix;
         
         // Set the password from the stored credentials
         String credentials = password;
         
         //  For now assume the embedded server is where we are authenticating users
         //  and groups.
         String userBaseDN = rolesCtxDN; 
         // The principal is prefix + username + suffix: "uid=" + "ceadmin" + ",ou=people" gives
         // "uid=ceadmin,ou=people". Users and groups share rolesCtxDN as their base.
         String groupBaseDN = userBaseDN;
         // With uidAttributeID "uid" this yields "(&(objectclass=user)(uid={0}))", where {0} is
         // the placeholder for the name.
         String userFromNameFilter = "(&(objectclass=user)(" + uidAttributeId + "={0}))";
         String groupFromNameFilter = "(&(" + uidAttributeId + "={0})(objectclass=group))";
             
         //  Determine if ssl is being used
         boolean isSSLEnabled = false;
         if (protocol != null && protocol.equalsIgnoreCase("SSL"))
         {
            isSSLEnabled = true;
         }

         // Get the provider type
         int ldapVendorType = getLdapProviderType(providerUrl, principal, credentials);
            
         //  Determine if we have a provider class for the provider type.
         DirectoryServiceProvider provider = getLdapProviderClass(ldapVendorType);
         if ( provider == null )
         {
             return null;
         }

         DirectoryInfo realmInfo = new DirectoryInfo(
             provider,
             host,
             port,
             principal,
             credentials,
             isSSLEnabled,
             null,
             userBaseDN,
             userFromNameFilter,
             getShortNameFromFilter(userFromNameFilter),
             "cn", //userDisplayNameAttribute
             groupBaseDN,
             groupFromNameFilter,
             getGroupMembershipFilter(ldapVendorType),
             getShortNameFromFilter(groupFromNameFilter),
             "cn" //groupDisplayNameAttribute
         );
         
         return realmInfo;
      }
      finally {
         
         // trace
         logger.traceExit();
      
      }
   }
   
   
   /** Indicates whether the server name has been loaded. */
   private volatile boolean jbNamesLoaded;

   /** The vendor-specific app server instance name. */
   private volatile String jbServerName;
   
   /** The virtual server (partition) name. */
   private volatile String jbPartitionName;

   /**
    * Names are loaded once and cached without a lock, so concurrent first calls may each load
    * them.
    */
   @Override
   protected String getApplicationServerInstance()
   {
      if (jbNamesLoaded)
         return jbServerName;
      
      // Cache it.
      loadAppServerNames();
      
      return jbServerName;
   }

   @Override
   protected String getApplicationVirtualServer()
   {
      if (jbNamesLoaded)
         return jbPartitionName;
      
      // Cache it.
      loadAppServerNames();
      
      return jbPartitionName;
   }

   /**
    * Loads the name of the application server.
    */
   private void loadAppServerNames()
   {
     // The node name may have the form partition:server, which we need to parse.
     String name = System.getProperty("jboss.node.name");
      // Only jboss.node.name is read. Nothing here throws, so after one call the names are always
      // marked loaded. If the property is absent, both names stay null.
      if (name != null)
      {
        jbServerName = name;
        // We'll use it as the default PartitionName too, but see if there's
        // something better below.
        jbPartitionName = name;

        // Split the name on the first ":"
       int index = name.indexOf(":");
       // The name is split at the first colon. "part1:node2" gives partition "part1" and server
       // "node2". "a:b:c" gives partition "a" and server "b:c". ":node2" gives an empty partition
       // name. Without a colon, both names are the full node name.
       if (index != -1)
        {
          jbPartitionName = name.substring(0, index);        
          jbServerName = name.substring(index + 1, name.length());
        }
      }
      else
      {
        // "NULL" is used only for the log line, and the name fields stay unset.
        name = "NULL";
      }

      jbNamesLoaded = true;
      
      logger.info("JBoss node name = " + name);
   }

   /** 
    * Default web services URL.  Used as a fallback when it can't otherwise
    * be retrieved on a per-appserver basis.
    */
   private final static String defaultWsiUrl = "http://localhost:8080/wsi/FNCEWS40MTOM";
   
   @Override
   protected String getDefaultWsiUrl()
   {
      return defaultWsiUrl;
   }
   
   @Override
   protected String getWsiPort()
   {
      // TODO:  cache the result
      String portNumber = null;
      try
      {
         ServerCallContext scc;
         // Only a context whose runtime class is exactly ServerCallContext gets past this check.
         // Anything else returns null.
         if ((scc = CallState.getCallContext()) == null ||
             !scc.getClass().getName().equals("com.fentanix.engine.context.ServerCallContext"))
         {
             return null;
         }
         
         ReflectionHelper mbsl = new ReflectionHelper(
               ExceptionCode.E_JBOSS_INVALID_CONFIGURATION,
               "org.jboss.mx.util.MBeanServerLocator", false);
         ReflectionHelper mbs = new ReflectionHelper(
               ExceptionCode.E_JBOSS_INVALID_CONFIGURATION,
               mbsl.callMethod("locateJBoss"));
         ReflectionHelper pat = new ReflectionHelper(
               ExceptionCode.E_JBOSS_INVALID_CONFIGURATION,
               "javax.management.ObjectName", true, 
               new Class[] {String.class}, 
               new Object[] {"jboss.ws:*"});
         Set names = (Set) mbs.callMethod("queryNames",
                     new Object[] {pat.getInstance(), null}, 
                     new Class[] {Class.forName("javax.management.ObjectName"), 
                                  Class.forName("javax.management.QueryExp")});
         
         final Iterator namesIt = names.iterator();
         // The search stops at the first ServiceEndpointManager that yields a port.
         while (namesIt.hasNext() && portNumber == null)
         {
            final Object on = namesIt.next();
            Boolean isEndpointMgr = null;
              
            try
            {
               isEndpointMgr = (Boolean)mbs.callMethod("isInstanceOf", 
                     new Object[] { on, 
                     "org.jboss.ws.server.ServiceEndpointManager"});
               if (isEndpointMgr != null && isEndpointMgr.booleanValue())
               {
                  if (logger.isDetailTraceEnabled())
                     logger.traceDetail
                        ("Found a ServiceEndpointManager mbean with name " + 
                                 on.toString());
                  
                  final Integer port = 
                     (Integer)mbs.callMethod("getAttribute",
                           new Object[] {on, "WebServicePort"});  
                  // A null WebServicePort throws a NullPointerException here, which ends the
                  // search through the outer catch with no port.
                  portNumber = port.toString();
                  
                  // The host is read only for tracing. A failure here, after the port is set,
                  // still returns that port.
                  final String hostName = 
                     (String)mbs.callMethod("getAttribute",
                           new Object[] {on, "WebServiceHost"});                  
                  
                  if (logger.isDetailTraceEnabled())
                     logger.traceDetail
                     ("ServiceEndpointManager.webServiceHost=" + hostName + 
                              ", webServicePort=" + portNumber);
               }
            }
            catch (EngineRuntimeException ere)
            {
               // Exceptions with other codes are dropped silently, and the next MBean is tried.
               if (ere.getExceptionCode().equals(ExceptionCode.E_JBOSS_INVALID_CONFIGURATION))
               {
                  logger.error("The following exception occurred while retrieving "+
                               "the WSI port from application server. "+
                               " Continuing...",ere);
               }
            }
         }
      }
      catch(Exception ex)
      {
         // Log this error but continue.
         logger.error("The following exception occurred while retrieving "+
                      "the WSI URL from application server.  Continuing...",ex);
      }
      
      // The result is null when no port was found or the lookup failed.
      return portNumber;
   }
}
