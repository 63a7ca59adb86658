/*
 * Prepares TLS settings under which every server certificate and host name is accepted, using
 * either the standard JSSE classes or the WebLogic SSL extension classes, which are reached only
 * through reflection. setupSSLContext must run before setupConnection: it records in webLogic
 * which path it took and stores either sslcontext or sslcontextWL. setupConnection then reads that
 * flag and context to install a host name verifier and socket factory on each connection. On the
 * WebLogic path the trust manager and verifiers are dynamic proxies backed by
 * HcpWlNullInterfaceImpl. Failures on either path are rethrown as EngineRuntimeException carrying
 * the namespace domain, URL and user given to the constructor.
 */
package com.fentanix.engine.content.fcprovider.hcp;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.util.SubSystem;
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
 * Use reflection to support accepting self-signed certificate and trust all hosts for FCS 
 * 
 * Create and initialize the SSLContext instance and supporting objects.  
 */
public class HcpSSLContext
{
   	private static final Logger logger = Logger.getLogger(HcpSSLContext.class, SubSystem.FixedContentProvider);
    private static final String clsnm = "HcpSSLContext.";
    /**
     * Boolean.getBoolean is true only when the system property "UseSunHttpHandler" equals "true",
     * ignoring case; when it is true, the JSSE path is taken even under WebLogic.
     */
    private static final boolean useSunHttpHandler = Boolean.getBoolean("UseSunHttpHandler");

    //JSSE SSLContext for self-signed certificate support
	private SSLContext sslcontext = null;
	//WebLogic specific extension classes for self-signed certificate support
	private Object sslcontextWL = null;
	/**
	 * Set only by setupSSLContext; it picks the branch in setupConnection and the answer of
	 * connectionCloseRequired.
	 */
	private boolean webLogic = false;
	
	/**
	 * These three values are only reported in exception context parameters.
	 */
	private String namespaceDomain = null;
	private String namespaceUrl = null;
	private String user = null;
	
	/**
	 * This trust manager implements a policy of accepting all certificates. 
	 */
	private static TrustManager [] trustAllCerts = new TrustManager [] { new X509TrustManager()
	{
		public java.security.cert.X509Certificate [] getAcceptedIssuers() 
		{
			return null;
		}
		// Returning without throwing lets every client chain pass, whatever its issuer.
		public void checkClientTrusted(X509Certificate [] certs, java.lang.String authType)
		{
			return;
		}
		// Returning without throwing lets every server chain pass, so self-signed certificates are
		// accepted.
		public void checkServerTrusted(X509Certificate [] certs, java.lang.String authType)
		{
			return;
		}
	}};
	
	/**
	 * Accept any hostname we get back from the certificate.
	 */
	private static HostnameVerifier trustAllHosts = new HostnameVerifier()
	{
		public boolean verify(String hostname, SSLSession session)
		{
			// Returning true for every host name means a host that differs from the certificate
			// never fails the connection.
			return true;
		}
	};
    //constant strings to identify different implementations for WebLogic
	private static final String WL_TRUST_MANAGER = "TrustManager";
	/**
	 * These tags only label the trace and warning messages of HcpWlNullInterfaceImpl; its invoke
	 * does not branch on them.
	 */
	private static final String WL_HOSTNAME_VERIFIER = "HostnameVerifier";
	private static final String WL_HOSTNAME_VERIFIER_CONNECTION = "ConnectionHostnameVerifier";

	/**
	 * class constructor 
	 * @param namespaceDomain
	 * @param namespaceUrl
	 * @param user
	 */
	public HcpSSLContext(String namespaceDomain, String namespaceUrl, String user)
	{
		this.namespaceDomain = namespaceDomain;
		this.namespaceUrl = namespaceUrl;
		this.user = user;
	}

	/**
	 * Create/obtain the SSLContext object for the JVM or container
	 */
	public void setupSSLContext()
	{

		boolean lg = logger.isDetailTraceEnabled();

		if (lg) logger.traceDetail(clsnm+"setupSSLContext>");
    
		// under WebLogic, use the WebLogic SSL extension classes
		J2EEServerUtil util = J2EEServerUtil.getInstance();
		// The WebLogic path needs both a WebLogic server utility and the property to be unset or
		// false; anything else falls through to JSSE.
		if ((util instanceof J2EEServerUtilWL) && !useSunHttpHandler)
		{
			if (lg) logger.traceDetail(clsnm+"running under WebLogic");
    	
			// Set before the reflective calls, so it stays true even if they throw below.
			this.webLogic = true;
			ReflectionHelper refHelper = new ReflectionHelper(
					ExceptionCode.E_WEBLOGIC_INVALID_CONFIGURATION,
					"weblogic.security.SSL.SSLContext", false);
			// The helper is asked to call getInstance with the protocol "TLS" on the WebLogic
			// class, which is named only as a string.
			Object wlcontext = refHelper.callMethod("getInstance", "TLS");
			if (lg) logger.traceDetail(clsnm+"obtained WebLogic SSLContext: " 
					+ wlcontext.toString());

			try
			{
				//set the weblogic TrustManager
				Class params[] = new Class[1];
				// The proxy must implement this exact interface, because getMethod matches
				// setTrustManager by its parameter type.
				params[0] = Class.forName("weblogic.security.SSL.TrustManager");
				Method m = wlcontext.getClass().getMethod("setTrustManager", params);
				if (lg) logger.traceDetail(clsnm+"obtained setTrustManager method");
				InvocationHandler h = new HcpWlNullInterfaceImpl(logger, WL_TRUST_MANAGER);
				// The interface's own class loader is used so the generated proxy class can see
				// that interface.
				Object v = java.lang.reflect.Proxy.newProxyInstance(
						params[0].getClassLoader(), new Class[]{params[0]}, h);
				// This one-element array is reused for the setHostnameVerifier call below.
				Object[] args = new Object[1];
				args[0] = v;
				m.invoke(wlcontext, args);
				if (lg) logger.traceDetail(clsnm+"called setTrustManager method");
					
				//set the weblogic HostnameVerifier
				params[0] = Class.forName("weblogic.security.SSL.HostnameVerifier");
				m = wlcontext.getClass().getMethod("setHostnameVerifier", params);
				if (lg) logger.traceDetail(clsnm+"obtained setHostnameVerifier method");
				InvocationHandler h1 = new HcpWlNullInterfaceImpl(logger, WL_HOSTNAME_VERIFIER);
				Object v1 = java.lang.reflect.Proxy.newProxyInstance(
						params[0].getClassLoader(), new Class[]{params[0]}, h1);
				args[0] = v1;
				m.invoke(wlcontext, args);
				if (lg) logger.traceDetail(clsnm+"called setHostnameVerifier method");
				
				// Stored only after both setters succeed, so after a failure sslcontextWL stays
				// null.
				this.sslcontextWL = wlcontext;
			}
			catch (Exception e)
			{
				logger.error("HcpSSLContext.setupSSLContext failed WebLogic setup", e);
				// The root cause taken from FCPExceptionCause becomes the fourth context
				// parameter, after domain, URL and user.
				FCPExceptionCause cause = new FCPExceptionCause(e);
				throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_CONNECTION_FAILED, null, 
						ExceptionContext.CONTENT_FCP_HCP_ADAPTOR_CONTEXT,
						new Object[]{this.namespaceDomain, this.namespaceUrl, this.user, cause.getRootCause()});
			}
			if (lg) logger.traceDetail("HcpSSLContext.setupSSLContext, wlcontext="+wlcontext.toString());
		}
		else
		{
			if (lg) logger.traceDetail(clsnm+"setup, not running under WebLogic");
			
			//We accept any certificates
			try
			{
				this.sslcontext = SSLContext.getInstance("TLS");
				// Null key managers send no client certificate; a null SecureRandom leaves the
				// choice of random source to JSSE.
				this.sslcontext.init(null, trustAllCerts, null);
			}
			catch (Exception e)
			{
				FCPExceptionCause cause = new FCPExceptionCause(e);
				//e, messageid, paramArray, contextid, contextparams
				throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_CONNECTION_FAILED, null, 
						ExceptionContext.CONTENT_FCP_HCP_ADAPTOR_CONTEXT,
						new Object[]{this.namespaceDomain, this.namespaceUrl, this.user, cause.getRootCause()});
			}

			if (lg) logger.traceDetail("HcpSSLContext.setupSSLContext, sslcontext="+sslcontext.toString());
		}
	}
	
	/**
	 * The parameter is typed Object because under WebLogic it is a WebLogic connection reached by
	 * reflection; on the JSSE path it is cast to HttpsURLConnection, so a plain HTTP connection
	 * there raises ClassCastException.
	 */
	public void setupConnection(Object urlConnection)
	{
		boolean lg = logger.isDetailTraceEnabled();

		if (lg) logger.traceDetail(clsnm+"setupConnection>");

		if (this.webLogic)
		{
			try
			{
				//set the weblogic HostnameVerifier
				Class params[] = new Class[1];
				params[0] = Class.forName("weblogic.security.SSL.HostnameVerifier");
				// The setter is looked up on the runtime class of the connection, with the
				// WebLogic verifier interface as its exact parameter type.
				Method m = urlConnection.getClass().getMethod("setHostnameVerifier", params);
				if (lg) logger.traceDetail(clsnm+"obtained setHostnameVerifier method");
				InvocationHandler h = new HcpWlNullInterfaceImpl(logger, WL_HOSTNAME_VERIFIER_CONNECTION);
				Object v = java.lang.reflect.Proxy.newProxyInstance(
						params[0].getClassLoader(), new Class[]{params[0]}, h);
				Object[] args = new Object[1];
				//obtain parameter to use in the next call below
				args[0] = v; //WebLogic HostnameVerifier object
				m.invoke(urlConnection, args);
				if (lg) logger.traceDetail(clsnm+"called setHostnameVerifier method");

				//get the socket factory to use in the setSSLSocketFactory
				m = this.sslcontextWL.getClass().getMethod("getSocketFactory");
				if (lg) logger.traceDetail(clsnm+"obtained getSocketFactory method");
				// args[0] is replaced with the socket factory, so the same array serves the
				// setSSLSocketFactory call.
				args[0] = m.invoke(this.sslcontextWL);
				//contains SSLSocketFactory
				if (lg) logger.traceDetail(clsnm+"called getSocketFactory method");

				//invoke setSSLSocketfactory on the connection
				params[0] = Class.forName("weblogic.security.SSL.SSLSocketFactory");
				// The lookup needs the exact WebLogic SSLSocketFactory type, not the javax.net.ssl
				// one.
				m = urlConnection.getClass().getMethod("setSSLSocketFactory", params);
				if (lg) logger.traceDetail(clsnm+"obtained setSSLSocketFactory method");
				m.invoke(urlConnection, args);
				if (lg) logger.traceDetail(clsnm+"called setSSLSocketFactory method");
			}
			catch (Exception e)
			{
				logger.error("HcpSSLContext.setupConnection failed WebLogic setup", e);
				FCPExceptionCause cause = new FCPExceptionCause(e);
				throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_CONNECTION_FAILED, null, 
						ExceptionContext.CONTENT_FCP_HCP_ADAPTOR_CONTEXT,
						new Object[]{this.namespaceDomain, this.namespaceUrl, this.user, cause.getRootCause()});
			}
		}
		else
		{
			((HttpsURLConnection)urlConnection).setHostnameVerifier(trustAllHosts);
			((HttpsURLConnection)urlConnection).setSSLSocketFactory(
					this.sslcontext.getSocketFactory());
			if (lg) logger.traceDetail("HcpSSLContext.setupConnection, setHostnameVerifier/setSSLSocketFactory done");
		}
	}
	
	/**
	 * True if the connection must be closed explicitly, which is the case under WebLogic.
	 * @return
	 */
	public boolean connectionCloseRequired()
	{
		// True only when setupSSLContext took the WebLogic path; before setupSSLContext runs it is
		// false.
		if (this.webLogic) return true;
		return false;
	}
	
	/**
	 * Null implementation of the WebLogic SSL interfaces, accepting any hostname and certificate.
	 */
	public class HcpWlNullInterfaceImpl implements java.lang.reflect.InvocationHandler
	{
		/**
		 * Each method called on a proxy built with this handler arrives in invoke, whichever
		 * WebLogic interface the proxy implements.
		 */
		private Logger log = null;
		private String type = null;

		public HcpWlNullInterfaceImpl(Logger log, String type)
		{
			this.log = log;
			this.type = type;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] Args)
		     throws Throwable
		{
			String name = method.getName();
			if (log.isDetailTraceEnabled())
			{
				log.traceDetail(type+" HcpWlNullInterfaceImpl.invoke method="
						+name+", GenericReturnType="
						+method.getGenericReturnType().toString());
			}
			// Names are compared ignoring case; hashCode answers with the handler's own hash code.
			if (name.compareToIgnoreCase("hashcode") == 0) return hashCode();
			//accept any hostname
			if (name.compareToIgnoreCase("verify") == 0) return true;
			//accept any certificate
			if (name.compareToIgnoreCase("certificateCallback") == 0) return true;
				
			// Any other method, such as equals or toString, is logged as a warning and answered
			// with null.
			log.warn(type+" HcpWlNullInterfaceImpl, unexpected method ["
					+name+"] "
					+", GenericReturnType ["
					+method.getGenericReturnType().toString()+"], "
					+" returning null");
			//return nothing, fail
			return null;
		}//endinvoke
	}//endclass HcpWlNullInterfaceImpl
	
    /**
     * Trace the public methods of the object's class and their parameter types
     */
    @SuppressWarnings("unused")
	private void traceMethods(Object cls)
    {
    	// Logs the runtime class name, then each public method with its parameter types; any
    	// Throwable is logged and not rethrown.
    	logger.traceDetail("Trace Class Methods: "+cls.getClass().getCanonicalName());
    	try
    	{
    		Method[] methods = cls.getClass().getMethods();
    		for (int mi = 0; mi < methods.length; mi++)
    		{
    			logger.traceDetail("Method: "+methods[mi].getName());
    			Class <?> [] types = methods[mi].getParameterTypes();
    			for (int pi = 0; pi < types.length; pi++)
    			{
    				logger.traceDetail(" -Param: "+types[pi].getCanonicalName());
    			}
    		}
    	}
    	catch (Throwable t)
    	{
    		logger.error("*FAILED* in traceMethods"+t.getLocalizedMessage());
    	}
    }//endmethod

    /**
     * Return the SSLContext object, as a string report
     * 
     * @return
     */
	public String toString()
	{
		StringBuffer d = new StringBuffer(1024);
		d.append("HcpSSLContext, webLogic: "+this.webLogic+", sslContext: ");
		// The JSSE context is reported first; setupSSLContext sets at most one of the two, so
		// "<null>" means it has not completed.
		if (this.sslcontext != null) d.append(this.sslcontext.toString());
		else if (this.sslcontextWL != null) d.append(this.sslcontextWL);
		else d.append("<null>");
		return d.toString();
	}
}//endclass HcpSSLContext
