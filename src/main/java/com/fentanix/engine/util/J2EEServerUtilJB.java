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
 * Provides a J2EE server implementation for JBoss.
 * 
 */
public class J2EEServerUtilJB extends J2EEServerUtil
{
   /**
    * Basic logger for this class.
    */
   private static final Logger logger = 
      Logger.getLogger(J2EEServerUtilJB.class, SubSystem.Engine);
  
     
   /**
    * Class constructor
    */
   protected J2EEServerUtilJB()
   {       
   }
   
   /** JBoss application name for LDAP authentication properties */
   private static final String JBOSS_LDAP_APPNAME = "FileNet";
   
   /** JBoss login module class name */
   private static final String JBOSS_LDAP_CLASS = "org.jboss.security.auth.spi.LdapLoginModule";
   
   /**
    * Builds one DirectoryInfo for each LdapLoginModule entry of the JAAS application "FileNet".
    * Other login modules are skipped, and so is any entry whose vendor type has no provider class,
    * so the list may be empty. Every failure reaches the caller as an EngineRuntimeException.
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
    
      // Outside install mode url is null, so the log shows 'null'. The url is only logged here and
      // is never passed to getProvider.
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
            // This is an exact, case-sensitive match on the module class name, so any other class
            // name is not treated as an LDAP entry.
            if ( moduleName.equals(JBOSS_LDAP_CLASS) )
            {
               //  Generate a provider from a configuration stanza.
               ReflectionHelper options = new ReflectionHelper(
                      ExceptionCode.E_JBOSS_INVALID_CONFIGURATION, 
                      appConfigEntry.callMethod("getOptions") );

               // Every matching entry binds with the same username and password. Only the DN
               // prefix, suffix and other options differ per entry.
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
             // The cause is checked before the exception itself. An exception wrapping an
             // EngineRuntimeException therefore rethrows the inner one, even when the wrapper is
             // itself an EngineRuntimeException.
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
      // Maps one login-module options map onto a DirectoryInfo. Returns null when there is no
      // provider class for the detected vendor type. An option that is missing from the map is
      // read as null.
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
         // A null providerUrl makes the URI constructor throw, which ends the whole provider scan
         // in the caller's catch.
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
         // Users and groups share rolesCtxDN as their base. The bind principal is prefix +
         // username + suffix: "uid=" + "ceadmin" + ",ou=people" gives "uid=ceadmin,ou=people". A
         // missing prefix or suffix is concatenated as the text "null".
         String groupBaseDN = userBaseDN;
         // With uidAttributeID "uid" this yields "(&(objectclass=user)(uid={0}))". The {0} is kept
         // as the placeholder for the name being searched.
         String userFromNameFilter = "(&(objectclass=user)(" + uidAttributeId + "={0}))";
         String groupFromNameFilter = "(&(" + uidAttributeId + "={0})(objectclass=group))";
             
         //  Determine if ssl is being used
         boolean isSSLEnabled = false;
         // Only a protocol of "SSL", in any letter case, turns SSL on. An absent or different
         // value leaves it off.
         if (protocol != null && protocol.equalsIgnoreCase("SSL"))
         {
            isSSLEnabled = true;
         }

         // Get the provider type
         int ldapVendorType = getLdapProviderType(providerUrl, principal, credentials);
            
         //  Determine if we have a provider class for the provider type.
         DirectoryServiceProvider provider = getLdapProviderClass(ldapVendorType);
         // No provider class exists for this vendor type, so the caller skips the entry instead of
         // failing.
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
    * Names are loaded on first use and then cached. The flag is set even after a failed load, so a
    * null result is never retried. The first calls are not locked, so concurrent callers may each
    * run loadAppServerNames.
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

   /**
    * Returns the ClusterPartition name when one was found, otherwise the server name.
    */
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
      // Reads the server name from the system property named by the JBoss ServerConfig class. It
      // then looks for a ClusterPartition MBean to name the virtual server. Any Throwable is
      // logged, not thrown, and the fields keep whatever was set before the failure.
      try
      {
         // Look up the server config class; its name differs between
         // JBoss versions.
         ReflectionHelper svrCfgCls = null;
         try {
            svrCfgCls = new ReflectionHelper(
                  ExceptionCode.E_JBOSS_INVALID_CONFIGURATION,
                  "org.jboss.system.server.ServerConfig", false);
         } catch (EngineRuntimeException e) {
            // If it doesn't exist, try the next class name.
            try {
               // If this last lookup fails, the exception is not caught here and loading ends in
               // the outer catch.
               svrCfgCls = new ReflectionHelper(
                     ExceptionCode.E_JBOSS_INVALID_CONFIGURATION,
                     "org.jboss.bootstrap.spi.ServerConfig", false);
            } catch (EngineRuntimeException ex) {
               // If it doesn't exist, try the last class name.
               svrCfgCls = new ReflectionHelper(
                     ExceptionCode.E_JBOSS_INVALID_CONFIGURATION,
                     "org.jboss.bootstrap.api.as.config.JBossASBasedServerConfig", false);
            }            
         }
         
         // Next get the property key field from the class that tells us which 
         // system property to read to get the server name.
         String svrNameProp = null;
         try {
            // The field holds the name of the system property to read, not the server name itself.
            svrNameProp = svrCfgCls.getFieldValueAsString("SERVER_NAME");
         } catch (EngineRuntimeException e) {
            // If it doesn't exist, try the other field name.
            svrNameProp = svrCfgCls.getFieldValueAsString("PROP_KEY_JBOSSAS_SERVER_NAME");
         }
         
         // Now get the name of the server.
         final String svrName = System.getProperty(svrNameProp);
         
         if (svrName == null)
         {
            if (logger.isWarnEnabled())
               logger.warn("JBoss server name not set in system property " + svrNameProp);
            // Returning here leaves jbNamesLoaded false, so the finally block logs the fallback
            // warning and marks the names loaded. Both names stay null.
            return;
         }
         
         if (logger.isDetailTraceEnabled())
            logger.traceDetail("JBoss server name is \"" + svrName +
                        "\" as determined from system property " + svrNameProp);

         jbServerName = svrName;
         
         // We'll use it as the default VirtualServer name too, but see if there's
         // something better below.
         jbPartitionName = svrName;
         
         String parName = null;
         
         // The only way to find out if the server belongs to a cluster is to look
         // for a ClusterPartition mbean and if found, get its name.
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
               new Object[] {"jboss:*"});
         // The pattern "jboss:*" limits the query to the jboss domain, and the null QueryExp adds
         // no filter. The parameter types are passed explicitly because a null argument carries no
         // type for a reflective method lookup.
         Set names = (Set) mbs.callMethod("queryNames",
                     new Object[] {pat.getInstance(), null}, 
                     new Class[] {Class.forName("javax.management.ObjectName"), 
                                  Class.forName("javax.management.QueryExp")});
         
         Object parOn = null; 
         
         final Iterator namesIt = names.iterator();
         while (namesIt.hasNext())
         {
            final Object on = namesIt.next();

            Boolean isClust = null;
              
            try
            {
               // If the check fails, isClust stays null and the MBean counts as not clustered.
               // Failures with any other exception code are dropped without a trace.
               isClust = (Boolean)mbs.callMethod("isInstanceOf", 
                     new Object[] { on, 
                     "org.jboss.ha.framework.server.ClusterPartition"});
            }
            catch (EngineRuntimeException ere)
            {
               if (ere.getExceptionCode().equals(ExceptionCode.E_JBOSS_INVALID_CONFIGURATION))
               {
                  if (logger.isDetailTraceEnabled())
                     logger.traceDetail
                              ("Got exception calling isInstanceOf on " 
                                  + on.toString() + 
                                  ".  Exception was: " + ere.getMessage());
               }
            }
            if (isClust != null && isClust.booleanValue())
            {
               if (logger.isDetailTraceEnabled())
                  logger.traceDetail
                     ("Found a ClusterPartition mbean with name " + 
                              on.toString());
               
               // Only the first ClusterPartition in the set's iteration order is used. That order
               // comes from queryNames.
               if (parOn == null)
                  parOn = on;
               else
               {
                  if (logger.isWarnEnabled())
                     logger.warn("Ignoring ClusterPartition mbean " + 
                                 on.toString() + 
                                 " because one was already found.");
               }
            }
         }
         
         if (parOn != null)
         {
            // If this read throws, jbServerName is already set and jbPartitionName still holds the
            // server name. The outer catch then logs the problem.
            parName = (String)mbs.callMethod("getAttribute",
                  new Object[] { parOn, "PartitionName"} );
            
            if (logger.isDetailTraceEnabled())
               logger.traceDetail("Using ClusterPartition name \"" + parName + 
                  "\" as VirtualServer name");
            jbPartitionName = parName;
         }
         else 
         {
            if (logger.isDetailTraceEnabled())
               logger.traceDetail
                  ("No ClusterPartition found, server is not in a cluster so " +
                   "using default VirtualServer name.");
         }
         
         // This is reached only when every step succeeded. Otherwise the finally block sets the
         // flag.
         jbNamesLoaded = true;
      }
      catch (Throwable t)
      {
         // Treat all kinds of failures uniformly.
         logger.error("Problem loading JBoss app server names.", t);
      }
      finally 
      {
         // Mark the names as loaded even after a failure so loading is not
         // retried and the defaults are used.
         if (!jbNamesLoaded)
         {
            logger.warn("After problem loading the JBoss app server names, " +
               "will default to " + ((jbServerName == null) ? "the host name." : 
                                       jbServerName));
            jbNamesLoaded = true;
         }
      }      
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
         // Only a call context whose runtime class is exactly ServerCallContext gets past this
         // check. Subclasses, other contexts and no context all return null.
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
         // The loop stops at the first ServiceEndpointManager that yields a port, so the remaining
         // MBeans are not checked.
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
                  // If WebServicePort comes back null, the NullPointerException here is not an
                  // EngineRuntimeException. It skips the inner catch and ends the whole search
                  // through the outer one, with no port.
                  portNumber = port.toString();
                  
                  // The host is read only for the trace message. If this read throws after the
                  // port is set, the inner catch logs it and the loop still ends with that port.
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
               // Exceptions with other codes are swallowed silently, and the search moves on to
               // the next MBean.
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
      
      // The result is null when no endpoint manager reports a port, or when the lookup fails
      // before one does.
      return portNumber;
   }
}
