package com.fentanix.apiimpl.util;

import com.fentanix.apiimpl.authentication.util.AuthnUtil;

import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 *  This class is used to determine whether the current application
 *  context is running in WebSphere, Weblogic, JBoss, or some other
 *  container.  It does so by examining the JNDI Properties for the current
 *  initial context, and reading the contents of the java.naming.factory.initial
 *  and the java.naming.provider.url strings.
 */
public class J2EEType
{
   // Application Server Types
   public final static int APP_SERVER_UNDETERMINED = 0;
   /**
    * Each type value is also the index of its name in APP_SERVER_NAMES, so getAppServer() indexes
    * that array directly.
    */
   public final static int APP_SERVER_UNKNOWN = 1;
   public final static int APP_SERVER_JBOSS = 2;
   public final static int APP_SERVER_WEBLOGIC = 3;
   public final static int APP_SERVER_WEBSPHERE = 4;
   public final static int APP_SERVER_ORACLE = 5;
   public final static int APP_SERVER_JBOSS_6EAP = 6;
   public final static int APP_SERVER_JBOSS_6EAP_REMOTE = 7;
   
   
   
   public final static String APP_SERVER_PROP_NAME = "com.fentanix.AppServerType";
   public final static String APP_SERVER_PROP_NAME2 = "com.fentanix.AppServer";
   public final static String APP_SERVER_TYPE_PROP = "FileNet.properties";

   // This table must keep the same ordering of entries as the constants
   // defined above, with an entry for each one.  This name will be returned,
   // to indicate the application server type (via getAppServer()).
   public final static String[] APP_SERVER_NAMES = { "undetermined", "unknown",
                                                     "JBoss", "WebLogic", "WebSphere",
                                                     "Oracle", "JBoss6EAP" ,"JBoss6EAP-remote" };

   /**
    * Stays UNDETERMINED until the first getAppServerType call or a setter. After that, detection
    * never runs again unless a setter puts it back to UNDETERMINED.
    */
   private static int appServerType = APP_SERVER_UNDETERMINED;
   private static String providerURL = null;
   private static String givenInitCxtFactoryName;
   /**
    * Set as soon as any attempt creates an InitialContext, even if the later lookup or environment
    * read fails.
    */
   private static boolean isContextOk;
   /**
    * Makes tryAllInitialContexts run at most once. It is set even when every attempt failed, so
    * contexts are never retried.
    */
   private static boolean isContextTried;

   private J2EEType() {}   /* Shouldn't ever need to instantiate this */


   //
   //  Begin public API of this class
   //

   public static synchronized boolean isUndetermined() {
       return appServerType == APP_SERVER_UNDETERMINED;
   }

   /**
    * Passes no hints, so the type comes only from JNDI detection and the class probes.
    */
   public static int getAppServerType() {
       return getAppServerType(null, null);
   }
    
   /**
     Method:      getAppServerType
     Description: Returns a constant describing the type of J2EE Application
                  Server application is running in.  If the app server is
                  one of the types we "know about", then one of these values
                  will be returned:
                      APP_SERVER_JBOSS
                      APP_SERVER_WEBLOGIC
                      APP_SERVER_WEBSPHERE
                      APP_SERVER_ORACLE
                      APP_SERVER_JBOSS_6EAP
                      APP_SERVER_JBOSS_6EAP_REMOTE
                  If not, we will return APP_SERVER_UNKNOWN.  Getting the name
                  of this app server would require a call to getAppServer.
    */
   public static synchronized int getAppServerType(String appServerName, String initCxtFactoryName) {
      // The factory name is kept even when the type is already known. It only has an effect if the
      // initial context attempts have not run yet.
      if (initCxtFactoryName != null)
         givenInitCxtFactoryName = initCxtFactoryName;
      if (appServerType == APP_SERVER_UNDETERMINED)
      {
         // Determine name
         if (appServerName != null) appServerType = findType(appServerName);
         // A hint that matches no entry in appInfo falls through to JNDI detection.
         if (appServerType == APP_SERVER_UNDETERMINED) tryAllInitialContexts();
         if (appServerType == APP_SERVER_UNDETERMINED) {
            // The first default factory class that can be loaded wins, in appInfo order. Entries
            // with a null defaultClass are skipped. Class.forName throws rather than returning
            // null, so a missing class ends up in the empty catch.
            for (int i = 0 ; i < appInfo.length; i++) {
               if (appInfo[i].defaultClass != null)
                  try {
                     Class c = Class.forName(appInfo[i].defaultClass);
                     if (c != null) {
                        appServerType = appInfo[i].appType;
                        break;
                     }
                  } catch (Exception ignored) { }
            }
         }
         // UNKNOWN marks detection as finished, so later calls return at once instead of probing
         // again.
         if (appServerType == APP_SERVER_UNDETERMINED) {
            appServerType = APP_SERVER_UNKNOWN;
         }
      }
      return appServerType;
   }
   
   /**
     Method:      setAppServerType
     Description: Lets the caller assign an application server type.  This CAN be necessary for
                  applications that create their own InitialContext, using different
                  JNDI properties than what the J2EEUtil default InitialContext uses. 
                  For example:
                  
                     Context ctx = null;
                     Properties props = new java.util.Properties();
                     props.setProperty(Context.INITIAL_CONTEXT_FACTORY,
                                 "com.ibm.websphere.naming.WsnInitialContextFactory");
                     ctx = new InitialContext(props);
                     J2EEType.setAppServerType(APP_SERVER_WEBSPHERE);
                     
    */
   public static synchronized void setAppServerType(int type)
   {
      // Accepts 0 to 7. Passing 0 makes the next getAppServerType detect again, but without new
      // InitialContext attempts.
      if (type < 0 || type >= APP_SERVER_NAMES.length) throw new IllegalArgumentException();
      appServerType = type;
   }

   /**
     Method:      getAppServer
     Description: Returns a String giving the name of the J2EE Application
                  Server application is running in.  This can be one of
                  the following:
                      undetermined
                      unknown
                      JBoss
                      WebLogic
                      WebSphere
                      Oracle
                      JBoss6EAP
                      JBoss6EAP-remote
   */
   public static synchronized String getAppServer()
   {
       return APP_SERVER_NAMES[appServerType];
   }


   /**
     Method:      setAppServer
     Description: Lets the caller assign the application server type, given a String.
                  Throws IllegalArgumentException if a non-null name is not recognized.
   */
   public static synchronized void setAppServer(String appServerName)
   {
      // A null name gives UNDETERMINED and so resets the type. A non-null name that matches
      // nothing throws.
      int type = findType(appServerName);
      if (type == APP_SERVER_UNDETERMINED && appServerName != null)
         throw new IllegalArgumentException();
      appServerType = type;
   }

   /**
     Method:      getProviderURL
     Description: Retrieves the java.naming.provider.url from the system property,
                  or else from the default InitialContext.
    */
   public static synchronized String getProviderURL()
   {
      // The system property takes precedence, and it is re-read on every call while the URL is
      // still null.
      if (providerURL == null) {
         providerURL = getPrivilegedProperty("java.naming.provider.url");
         if (providerURL == null) {
            tryAllInitialContexts();
         }
      }
      return providerURL;
   }
 
   /**
     Method:      setProviderURL
     Description: Lets the caller set the URL for the container or server if caller could not get InitialContext.
                  (This can be necessary as a default InitialContext may not be available from
                     an application external to the appserver.)
     Parameter:   String url The URL of the server or the broker.
   */
   public static synchronized void setProviderURL(String url)
   {
      providerURL = url;
   }
   
   /**
    * The first call makes the initial context attempts; later calls return the recorded result.
    */
   public static synchronized boolean isInitialContextOk() {
      tryAllInitialContexts();
      return isContextOk;
   }

//  This data structure associates the app server type not only with a
//  substring that will be found in the naming factory class name, but
//  also with the corresponding naming factory class to create an initial context.
//  This is just for determining the app server type based on the JNDI naming
//  factory, and it lets us check for a substring in the class name instead of
//  the entire name.

   private static class AppInfo
   {
      AppInfo(String matchString, int appType, String defaultClass)
      {
         this.matchString = matchString;
         this.appType = appType;
         this.defaultClass = defaultClass;
      }
      String matchString;
      int appType;
      String defaultClass;
   }
   /**
    * Order matters because findType stops at the first substring match. For example,
    * "org.jboss.naming.remote.client.InitialContextFactory" also contains "jboss", so the more
    * specific patterns must come before plain "jboss". Likewise "jboss6eap-r" must come before
    * "jboss6eap". getAppServerType also probes the default classes in this order.
    */
   private static final AppInfo appInfo[] = 
   {
      new AppInfo("weblogic",        APP_SERVER_WEBLOGIC,   "weblogic.jndi.WLInitialContextFactory"),
      new AppInfo("websphere",       APP_SERVER_WEBSPHERE,  "com.ibm.websphere.naming.WsnInitialContextFactory"),
      new AppInfo("oracle",          APP_SERVER_ORACLE,     "oracle.j2ee.rmi.RMIInitialContextFactory"),
      new AppInfo("jboss.naming.remote",  APP_SERVER_JBOSS_6EAP_REMOTE,     "org.jboss.naming.remote.client.InitialContextFactory"),
      new AppInfo("jboss.as.naming",  APP_SERVER_JBOSS_6EAP,     "org.jboss.as.naming.InitialContextFactory"),
      new AppInfo(".jnp.",           APP_SERVER_JBOSS,      "org.jnp.interfaces.NamingContextFactory"),
      new AppInfo("jboss6eap-r",     APP_SERVER_JBOSS_6EAP_REMOTE, null),
      new AppInfo("jboss6eap",       APP_SERVER_JBOSS_6EAP, null),
      new AppInfo("jboss",           APP_SERVER_JBOSS,      null),
      
   };

   private static final String FNAME = "[J2EEType] ";

   /**
    * Attempt to determine the J2EE application server type
    * by searching the given name for the substrings in appInfo.
    */
   protected static int findType(String name) {
      // A null name, or one matching no entry, gives UNDETERMINED.
      int type = APP_SERVER_UNDETERMINED;
      if (name != null) {
         // Convert the naming factory string to lower case
         name = name.toLowerCase(Locale.US);
         // We'll stop at the first sucessful match, so build list appInfo in order
         for (int i = 0 ; i < appInfo.length; i++) {
            // Example: "weblogic.jndi.WLInitialContextFactory" becomes
            // "weblogic.jndi.wlinitialcontextfactory", which contains "weblogic", giving
            // APP_SERVER_WEBLOGIC.
            if (name.indexOf(appInfo[i].matchString) >= 0) {
               type = appInfo[i].appType;
               break;
            }
         }
      }
      return type;
   }


   // Tries the InitialContext factory given by the caller first, then the default one.
   // This is only done once.
   private static void tryAllInitialContexts() {
     if (! isContextTried) {
        int type = APP_SERVER_UNDETERMINED;
        if (givenInitCxtFactoryName != null) {
           type = tryInitialContext(givenInitCxtFactoryName) ;
        }
        // The default context is tried only when the given factory did not yield a recognised
        // type.
        if (type == APP_SERVER_UNDETERMINED) {
           type = tryInitialContext(null);
        }
        isContextTried = true;
     }
   }
   
   private static int tryInitialContext(String factory) {
      int type = APP_SERVER_UNDETERMINED;
      InitialContext ctx = null;
      try {
         ctx = reflective_J2EEUtil_getInitialContextWithParameters(factory);
         isContextOk = true;
         Hashtable env = ctx.getEnvironment();
         // Does not overwrite a URL already taken from the system property or set by
         // setProviderURL.
         if (providerURL == null)
            providerURL = (String) env.get(Context.PROVIDER_URL);
         String initCntxFactory = (String) env.get(Context.INITIAL_CONTEXT_FACTORY);
         // on WebSphere, verify the context with a lookup
         type = findType(initCntxFactory);
         if (type == APP_SERVER_WEBSPHERE) ctx.lookup("");
      } catch (Exception e) {
         AuthnUtil.log(FNAME + "Detecting app server : tried to get InitialContext " +
                            "but that did not work so will try other method; message " +
                            "from trial: " + e.getLocalizedMessage() );
      } finally {
         // Closed on every path; the context is used here only for detection.
         if (ctx != null)
            try { ctx.close(); } catch (Exception e2) {}
      }
      // Only fills in the type if it is still undetermined, so an earlier hint or setter value is
      // kept.
      if (appServerType == APP_SERVER_UNDETERMINED)
         appServerType = type;
      return type;
   }

   private static final String J2EE_UTIL_CLASS = "com.fentanix.apiimpl.util.J2EEUtil";
   private static final String CONN_CLASS = "com.fentanix.apiimpl.core.ConnectionImpl";

   public static InitialContext reflective_J2EEUtil_getInitialContextWithParameters() throws NamingException {
      return reflective_J2EEUtil_getInitialContextWithParameters(null);
   }
      
   /**
    * A non-null factory overrides INITIAL_CONTEXT_FACTORY in the environment from J2EEUtil. Any
    * Throwable falls back to a default InitialContext without the factory. That includes a missing
    * class or method, a failing call, or a NamingException from the first constructor.
    */
   public static InitialContext reflective_J2EEUtil_getInitialContextWithParameters(String factory) throws NamingException {
      // No direct dependency on J2EEUtil - use reflection here
      try {
          Class j2eeUtilClass = Class.forName(J2EE_UTIL_CLASS);
          Class connClass = Class.forName(CONN_CLASS);
          Method getEnvMethod = j2eeUtilClass.getDeclaredMethod("getEJBJndiEnvironment", connClass);
          Properties env = (Properties) getEnvMethod.invoke(null, new Object[] {null});
          if (factory != null) {
            if (env == null) env = new Properties(); 
            env.put(Context.INITIAL_CONTEXT_FACTORY, factory);
          }
          return new InitialContext(env);
      }
      // O.k., this seems strange, but use default InitialContext if cannot access J2EEUtil
      catch (Throwable t) {
          return new InitialContext();
      }
   }
   
   /**
    * Method to use AccessController to get the given system
    * property as a privileged action.
    */
   private final static String getPrivilegedProperty(final String propertyName)
   {
      // Runs the read with this code's own permissions, so it can succeed under a security manager
      // even when the callers lack property permission.
      PrivilegedAction paProp = new PrivilegedAction()
      {
         public Object run() {
            return System.getProperty(propertyName);
         }
      };
      try {
         return (String)AccessController.doPrivileged(paProp);
      }
      catch (SecurityException e) {
         // A denied read is treated the same as an unset property.
         return null;
      }
   }
   

}
