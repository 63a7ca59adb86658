/*
 * Prepares TLS settings for REST connections to fixed content devices, choosing once per class
 * load between the WebLogic SSL classes, reached only through reflection, and the standard JSSE
 * classes. A caller builds an instance, calls setupSSLContext once to build a context, then calls
 * setupConnection on each new URL connection to put a host name verifier and that context's socket
 * factory on it. On WebLogic the trust manager and host name verifiers are dynamic proxies whose
 * verify calls answer true; otherwise the static trustAllCerts and trustAllHosts fill those roles.
 * Failures caught in either step are rethrown as EngineRuntimeException carrying
 * connectionFailedExCode, handlerContext and the root cause.
 */
package com.fentanix.engine.content.fcprovider.handlers;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.apiimpl.wsi.WSIContext;
import com.fentanix.engine.content.fcprovider.FCPExceptionCause;
import com.fentanix.engine.util.J2EEServerUtil;
import com.fentanix.engine.util.J2EEServerUtilWL;
import com.fentanix.engine.util.Logger;
import com.fentanix.engine.util.ReflectionHelper;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * SSL context utility for REST connections, vanilla Java or WebLogic.
 */
public class RestSSLContext
      implements
         WSIContext
{
   // Prefix for trace messages
   private static final String clsnm = "RestSSLContext-";

   /**
    * Set only by the static initializer, so every instance in the JVM takes the same branch in
    * setupSSLContext, setupConnection and connectionCloseRequired.
    */
   private static boolean useWeblogicSSL = false;

   /**
    * The WebLogic interfaces are only known by name at run time, so proxies implement them and
    * every call on those proxies lands in invoke here; type only labels the log lines.
    */
   public class RestWlNullInterfaceImpl
         implements
            java.lang.reflect.InvocationHandler
   {
      private Logger log = null;
      private String type = null;

      public RestWlNullInterfaceImpl(Logger log, String type)
      {
         this.log = log;
         this.type = type;
      }

      /**
       * Dispatches on the method name, ignoring case, so "hashCode" matches the first test. Any
       * method not matched, including equals and toString, is logged and gets null; for a
       * primitive return type the proxy turns that null into a NullPointerException.
       */
      public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
      {
         String name = method.getName();
         if (log.isDetailTraceEnabled())
         {
            log.traceDetail(type + " RestWlNullInterfaceImpl.invoke method=" + name
                  + ", GenericReturnType=" + method.getGenericReturnType().toString());
         }

         // Handle known methods
         if (name.compareToIgnoreCase("hashcode") == 0)
         {
            // This is the handler's own hash, not one computed from the proxy argument.
            return hashCode();
         }
         else if (name.compareToIgnoreCase("verify") == 0
               || name.compareToIgnoreCase("certificateCallback") == 0)
         {
            // The Boolean true is unboxed by the proxy for boolean return types, so each
            // verification callback accepts its input.
            return true;
         }
         else
         // Default return for everything else
         {
            log.warn(type + " RestWlNullInterfaceImpl, unexpected method [" + name + "] "
                  + ", GenericReturnType [" + method.getGenericReturnType().toString() + "], "
                  + " returning null");
            return null;
         }
      }
   }

   // Populated in contructor
   private Logger logger = Logger.getLogger(RestSSLContext.class, SubSystem.FixedContentProvider);
   /**
    * Default used by the one-argument constructor; the three-argument constructor replaces it
    * along with the logger.
    */
   private ExceptionCode connectionFailedExCode = ExceptionCode.CONTENT_FCP_CONNECTION_FAILED;

   // Populated in setupSSLContext()
   private SSLContext sslcontext = null; // for java context only
   /**
    * Stays null until the WebLogic branch of setupSSLContext succeeds; setupConnection reads it,
    * so that call must come first.
    */
   private Object sslcontextWL = null; // for weblogic context only

   // Populated externally
   private String handlerContext = null;

   /**
    * Constructor.
    * @param handlerContext context text used in error messages
    */
   public RestSSLContext(String handlerContext)
   {
      // Keeps the default subsystem logger and CONTENT_FCP_CONNECTION_FAILED as the error code.
      this.handlerContext = handlerContext;
   }

   /**
    * Constructor.
    * @param handlerContext context text used in error messages
    * @param subsystemLogger vendor Logger instance
    * @param connectionFailedExCode ExceptionCode for errors
    */
   public RestSSLContext(String handlerContext, Logger subsystemLogger,
         ExceptionCode connectionFailedExCode)
   {
      this.handlerContext = handlerContext;
      this.logger = subsystemLogger;
      this.connectionFailedExCode = connectionFailedExCode;
   }

   /**
    * Setup HTTP SSL context.
    * Create a trust manager that does not validate certificate chains
    */
   private static TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager()
   {
      public java.security.cert.X509Certificate[] getAcceptedIssuers()
      {
         return null;
      }

      public void checkClientTrusted(X509Certificate[] certs, String authType)
      {}

      public void checkServerTrusted(X509Certificate[] certs, String authType)
      {}
   } };

   /**
    * Setup HTTPS host name Verifier.
    * Create a host name verifier that does not validate host names
    */
   private static HostnameVerifier trustAllHosts = new HostnameVerifier()
   {
      public boolean verify(String hostname, SSLSession session)
      {
         return true;
      }
   };

   /**
    * Type labels for the WebLogic proxy interfaces, used in trace output.
    */
   private static final String WL_TRUST_MANAGER = "TrustManager";
   private static final String WL_HOSTNAME_VERIFIER = "HostnameVerifier";
   private static final String WL_HOSTNAME_VERIFIER_CONNECTION = "ConnectionHostnameVerifier";

   /**
    * Initialize class
    */
   static
   {
      // Check J2EE server
      if (J2EEServerUtil.getInstance() instanceof J2EEServerUtilWL)
      {
         // Check for JVM property override
         if (!Boolean.getBoolean("UseSunHttpHandler"))
         {
            // Boolean.getBoolean is true only when the system property equals "true", ignoring
            // case; so UseSunHttpHandler=true keeps the standard JSSE path even under WebLogic,
            // and any other value or no value selects the WebLogic path.
            useWeblogicSSL = true;
         }
      }
   }

   /**
    * Setup SSL context
    * @throws EngineRuntimeException arg context information
    */
   public void setupSSLContext()
   {
      boolean lg = logger.isDetailTraceEnabled();
      if (lg)
      {
         logger.traceDetail(clsnm + "setupSSLContext>");
      }

      // WebLogic specific setup (to disable certificate and host verification)
      if (useWeblogicSSL)
      {
         if (lg)
         {
            logger.traceDetail(clsnm + "running under WebLogic SSL context");
         }
         // Resolve method to create a new instance
         ReflectionHelper refHelper = new ReflectionHelper(
               ExceptionCode.E_WEBLOGIC_INVALID_CONFIGURATION,
               "weblogic.security.SSL.SSLContext", false);

         // Create a new context
         Object wlcontext = refHelper.callMethod("getInstance", "TLS");
         if (lg)
         {
            logger.traceDetail(clsnm + "obtained WebLogic SSLContext: " + wlcontext.toString());
         }
         try
         {
            // getMethod matches exact parameter types, so the WebLogic TrustManager class must be
            // loaded by name first; this one-slot array is reused below for HostnameVerifier.
            Class params[] = new Class[1];
            params[0] = Class.forName("weblogic.security.SSL.TrustManager");
            Method m = wlcontext.getClass().getMethod("setTrustManager", params);
            if (lg)
            {
               logger.traceDetail(clsnm + "obtained setTrustManager method");
            }
            InvocationHandler h = new RestWlNullInterfaceImpl(logger, WL_TRUST_MANAGER);
            // The proxy is defined in the interface's own class loader, which guarantees the
            // interface is visible to it as Proxy.newProxyInstance requires.
            Object v = Proxy.newProxyInstance(params[0].getClassLoader(), new Class[] { params[0] },
                  h);
            Object args[] = new Object[1];
            args[0] = v;
            m.invoke(wlcontext, args);
            if (lg)
            {
               logger.traceDetail(clsnm + "called setTrustManager method");
            }

            params[0] = Class.forName("weblogic.security.SSL.HostnameVerifier");
            m = wlcontext.getClass().getMethod("setHostnameVerifier", params);
            if (lg)
            {
               logger.traceDetail(clsnm + "obtained setHostnameVerifier method");
            }
            InvocationHandler h1 = new RestWlNullInterfaceImpl(logger, WL_HOSTNAME_VERIFIER);
            Object v1 = Proxy.newProxyInstance(params[0].getClassLoader(),
                  new Class[] { params[0] }, h1);
            args[0] = v1;
            m.invoke(wlcontext, args);
            if (lg)
            {
               logger.traceDetail(clsnm + "called setHostnameVerifier method");
            }
            // Assigned only after both setters succeeded, so a failure part way leaves
            // sslcontextWL as it was.
            sslcontextWL = wlcontext;
         }
         catch (Exception e)
         {
            logger.error("RestSSLContext.setupSSLContext failed WebLogic setup", e);

            // Raise specific exception with cause
            FCPExceptionCause cause = new FCPExceptionCause(e);
            // Reflection failures arrive as ClassNotFoundException, NoSuchMethodException or
            // InvocationTargetException wrapping the WebLogic error; the root cause from
            // FCPExceptionCause goes into the message parameters next to handlerContext. Errors
            // from the getInstance call above are outside this try and pass through unchanged.
            throw new EngineRuntimeException(e, connectionFailedExCode, null,
                  ExceptionContext.CONTENT_FCP_REST_CONTEXT_WITH_CAUSE, new Object[] {
                        this.handlerContext, cause.getRootCause() });
         }
         if (lg)
         {
            logger.traceDetail(clsnm + "setupSSLContext, wlcontext=" + wlcontext.toString());
         }
      }
      else
      {
         if (lg)
         {
            logger.traceDetail(clsnm + "setup, not running under WebLogic SSL context");
         }
         try
         {
            // Null key managers and a null random source let JSSE search the installed providers
            // for its defaults; only the trust managers are supplied, from trustAllCerts.
            sslcontext = SSLContext.getInstance("TLS");
            sslcontext.init(null, trustAllCerts, null);
         }
         catch (Exception e)
         {
            // Raise specific exception with cause
            FCPExceptionCause cause = new FCPExceptionCause(e);
            throw new EngineRuntimeException(e, connectionFailedExCode, null,
                  ExceptionContext.CONTENT_FCP_REST_CONTEXT_WITH_CAUSE, new Object[] {
                        this.handlerContext, cause.getRootCause() });
         }
         if (lg)
         {
            logger.traceDetail(clsnm + "setupSSLContext, sslcontext=" + sslcontext.toString());
         }
      }
   }

   /**
    * Add required SSL setup to URL connection.
    * @param urlConnection HttpsURLConnection or other
    * @throws EngineRuntimeException vanilla or weblogic
    */
   public void setupConnection(Object urlConnection)
   {
      // The standard branch casts urlConnection to HttpsURLConnection, so a plain HTTP connection
      // throws ClassCastException there, and it needs sslcontext from setupSSLContext; neither
      // case is caught by this method.
      boolean lg = logger.isDetailTraceEnabled();
      if (lg)
      {
         logger.traceDetail(clsnm + "setupConnection>");
      }

      // WebLogic specific setup
      if (useWeblogicSSL)
      {
         try
         {
            Class params[] = new Class[1];
            // The connection's setter takes the WebLogic HostnameVerifier type, so urlConnection
            // must be a WebLogic HTTPS connection class; any other class gives
            // NoSuchMethodException, which is caught and rethrown below.
            params[0] = Class.forName("weblogic.security.SSL.HostnameVerifier");
            Method m = urlConnection.getClass().getMethod("setHostnameVerifier", params);
            if (lg)
            {
               logger.traceDetail(clsnm + "obtained setHostnameVerifier method");
            }
            InvocationHandler h = new RestWlNullInterfaceImpl(logger,
                  WL_HOSTNAME_VERIFIER_CONNECTION);
            Object v = Proxy.newProxyInstance(params[0].getClassLoader(), new Class[] { params[0] },
                  h);
            Object args[] = new Object[1];
            args[0] = v;
            m.invoke(urlConnection, args);
            if (lg)
            {
               logger.traceDetail(clsnm + "called setHostnameVerifier method");
            }

            // If setupSSLContext has not succeeded, sslcontextWL is null and the
            // NullPointerException thrown here is caught and rethrown as EngineRuntimeException
            // like any other failure.
            m = sslcontextWL.getClass().getMethod("getSocketFactory");
            if (lg)
            {
               logger.traceDetail(clsnm + "obtained getSocketFactory method");
            }
            // The args slot is reused: the factory from getSocketFactory becomes the single
            // argument passed to setSSLSocketFactory below.
            args[0] = m.invoke(sslcontextWL);
            if (lg)
            {
               logger.traceDetail(clsnm + "called getSocketFactory method");
            }

            // The setter is resolved by the WebLogic SSLSocketFactory type, so invoke throws
            // IllegalArgumentException if the factory returned above is not an instance of it.
            params[0] = Class.forName("weblogic.security.SSL.SSLSocketFactory");
            m = urlConnection.getClass().getMethod("setSSLSocketFactory", params);
            if (lg)
            {
               logger.traceDetail(clsnm + "obtained setSSLSocketFactory method");
            }
            m.invoke(urlConnection, args);
            if (lg)
            {
               logger.traceDetail(clsnm + "called setSSLSocketFactory method");
            }
         }
         catch (Exception e)
         {
            logger.error("RestSSLContext.setupConnection failed WebLogic setup", e);

            // Raise specific exception with cause
            FCPExceptionCause cause = new FCPExceptionCause(e);
            throw new EngineRuntimeException(e, connectionFailedExCode, null,
                  ExceptionContext.CONTENT_FCP_REST_CONTEXT_WITH_CAUSE, new Object[] {
                        this.handlerContext, cause.getRootCause() });
         }
      }
      // Vanilla setup
      else
      {
         ((HttpsURLConnection) urlConnection).setHostnameVerifier(trustAllHosts);
         ((HttpsURLConnection) urlConnection).setSSLSocketFactory(sslcontext.getSocketFactory());
         if (lg)
         {
            logger.traceDetail(clsnm + "setupConnection, setHostnameVerifier/setSSLSocketFactory done");
         }
      }
   }

   /**
    * Tells whether connections must be closed after use.
    * @return boolean true if returned connection must be closed.
    */
   static public boolean connectionCloseRequired()
   {
      // Depends only on the static flag, so callers can ask before any instance exists; it is true
      // exactly when the WebLogic branch is in use.
      if (useWeblogicSSL)
      {
         return true;
      }

      return false;
   }

   /**
    * Internal trace methods.
    * @param cls object whose class methods are traced
    */
   @SuppressWarnings("unused")
   private void traceMethods(Object cls)
   {
      // Lists each public method of the object's class, inherited ones included, with its
      // parameter types; any Throwable is logged with its message only and never rethrown.
      logger.traceDetail("Trace Class Methods: " + cls.getClass().getCanonicalName());
      try
      {
         Method methods[] = cls.getClass().getMethods();

         for (int mi = 0; mi < methods.length; mi++)
         {
            logger.traceDetail("Method: " + methods[mi].getName());
            Class types[] = methods[mi].getParameterTypes();
            for (int pi = 0; pi < types.length; pi++)
            {
               logger.traceDetail(" -Param: " + types[pi].getCanonicalName());
            }
         }
      }
      catch (Throwable t)
      {
         logger.error("*FAILED* in traceMethods" + t.getLocalizedMessage());
      }
   }

   @Override
   public String toString()
   {
      // Each branch of setupSSLContext sets only its own field, so at most one context is present;
      // before setup succeeds the text ends in "<null>".
      StringBuffer d = new StringBuffer(1024);
      d.append("RestSSLContext, useWebLogicSSL: " + useWeblogicSSL + ", sslContext: ");
      if (sslcontext != null)
      {
         d.append(sslcontext.toString());
      }
      else if (sslcontextWL != null)
      {
         d.append(sslcontextWL);
      }
      else
      {
         d.append("<null>");
      }
      return d.toString();
   }
}
