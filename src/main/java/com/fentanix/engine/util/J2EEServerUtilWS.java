/*
 * Adapts the server utilities to WebSphere. It reaches the server's security, administration and
 * configuration APIs mostly through reflection, so those types are bound only at run time. The
 * credential checks take the first WSCredential from a Subject's public credentials and invoke its
 * methods. The LDAP registry, data source and web container port lookups each open a config
 * service Session, query config objects by type, read attributes through the small
 * getAttributeValue helpers, and discard the session in a finally block. Server names, data source
 * properties and the z/OS merge are each loaded lazily once and then served from fields shared
 * across calls. Nested transactions run the caller's action in a new global unit of work, under
 * the captured security context, with two client context parameters set while it runs.
 */
package com.fentanix.engine.util;

import com.fentanix.api.engine.DirectoryInfo;
import com.fentanix.api.engine.DirectoryServiceProvider;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.transport.ClientCallContext;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.context.ServerCallContext;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.queueitem.SubscriptionProcessor;
import com.ibm.wsspi.uow.UOWAction;
import com.ibm.wsspi.uow.UOWActionException;
import com.ibm.wsspi.uow.UOWException;
import com.ibm.wsspi.uow.UOWManager;
import com.ibm.wsspi.uow.UOWManagerFactory;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.net.URI;
import java.security.Principal;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.security.auth.Subject;

/**
 * WebSphere specific app server util class
 *
 */

public class J2EEServerUtilWS extends J2EEServerUtil
{
	private static final Logger logger = Logger.getLogger(J2EEServerUtilWS.class,SubSystem.Engine);
    /**
     * Read once at class load. When true, getConfigService never tries to create a local config
     * service for a managed process, and goes straight to the factory handle or the deployment
     * manager proxy.
     */
    private static final boolean skipLocalConfigService = ConfigValueLookup.getValueAsBoolean("com.fentanix.engine.SkipLocalConfigService", false);
    /**
     * Read once at class load and used only by getDmgrConfigServiceProxy, which is reached only
     * when a managed process has no config service handle.
     */
    private static final String dmgrSoapConnector = ConfigValueLookup.getValue("com.fentanix.engine.DmgrSoapAddress", "http://localhost:8879");

    // App server instance and virtual server;
    private volatile boolean wsNamesLoaded;
    /**
     * Written together with wsNodeName by loadAppServerNames, before the loaded flag is set. Both
     * stay null if that load failed, even though the flag is then set anyway.
     */
    private volatile String wsServerName;
    private volatile String wsNodeName;
	
	/**
	 * Holds no setup. All WebSphere state is loaded lazily on first use by the methods below.
	 */
	protected J2EEServerUtilWS()
    {
    }
	
    /**
     * Hard-coded wsi URL string (in case WS admin API fails).
     */  
    private static final String defaultWsiUrl = "http://localhost:9080/wsi/FNCEWS40MTOM";

//	Set to true after Z/OS properties have been fixed up.
	private static boolean checkedZOSProperties = false;
	
	/**
	 * Compared case-insensitively against the principal name by isAnonymousUser(Principal).
	 */
	private static final String UNAUTHENTICATED_PRINCIPAL = "UNAUTHENTICATED";
	
	/**
	 * Class com.ibm.websphere.security.cred.WSCredential
	 */
	private static Class wsCred = null;

	/**
	 * Method WSCredential.isUnauthenticated()
	 */
	private static Method isUnauthenticated = null;

	/**
	 * Method WSCredential.getRealmName()
	 */
	private static Method getRealmName = null;


    /**
     * Extract the WSCredential from the given Subject
     * @param subject subject holding the public credentials
     * @return the first WSCredential found
     */
    private static Object getWsCred(Subject subject) throws Exception{

		// wsCred alone gates all three cached reflection fields. So isUnauthenticated and
		// getRealmName can be invoked only after one call here has resolved them. If Class.forName
		// throws, wsCred stays null and the next call tries again.
		if(wsCred == null){
			wsCred = Class.forName("com.ibm.websphere.security.cred.WSCredential");
			isUnauthenticated = wsCred.getDeclaredMethod("isUnauthenticated", (Class[]) null);
			getRealmName = wsCred.getDeclaredMethod("getRealmName", (Class[]) null);
		}

		// Filters the Subject's public credentials down to WSCredential instances, using the class
		// resolved above.
		Set creds = subject.getPublicCredentials(wsCred);
		if(creds == null){
			// A null set and an empty set both raise the same missing-credentials exception.
			// Callers pass it through unchanged rather than rewrapping it.
			throw new EngineRuntimeException(com.fentanix.api.exception.ExceptionCode.SECURITY_INVALID_CREDENTIALS, (Object[]) null,com.fentanix.apiimpl.exception.ExceptionContext.SECURITY_MISSING_CREDENTIALS , (Object[]) null);
		}
		Iterator iter = creds.iterator();
		if(iter == null || (!iter.hasNext())){
			throw new EngineRuntimeException(com.fentanix.api.exception.ExceptionCode.SECURITY_INVALID_CREDENTIALS, (Object[]) null,com.fentanix.apiimpl.exception.ExceptionContext.SECURITY_MISSING_CREDENTIALS , (Object[]) null);
		}
		// Only the first credential is used. With several WSCredentials, which one is chosen
		// depends on the set's iteration order.
		Object cred = iter.next();
		return cred;
	}

	/**
     * Determine whether the given subject represents an anonymous/public/unauthenticated user
     *
     * @param subject Referring user
     * @return true/false
     */
    public boolean isAnonymousUser(Subject subject)
    {
		// A null Subject, or one with no principals, counts as anonymous without touching
		// credentials. Otherwise the answer comes from WSCredential.isUnauthenticated, and a null
		// return from it also counts as anonymous.
		boolean isAnon = (subject == null || subject.getPrincipals().size() <= 0);
		if (isAnon)
		{
		    return isAnon;
		}

		try
		{
		    Object cred = getWsCred(subject);
		    Boolean isUn = (Boolean)isUnauthenticated.invoke(cred, (Object[]) null);
	    	return isUn == null ? true : isUn.booleanValue();
		}
		catch(EngineRuntimeException ert){
			// Missing-credential errors from getWsCred keep their code and context. Reflection
			// failures and any other exception are wrapped as cannot-retrieve-credentials, with
			// the original as cause.
			throw ert;
		}
		catch(Exception e){
			throw new EngineRuntimeException(e,com.fentanix.api.exception.ExceptionCode.SECURITY_INVALID_CREDENTIALS, (Object[]) null,com.fentanix.apiimpl.exception.ExceptionContext.SECURITY_CANNOT_RETRIEVE_CREDENTIALS , (Object[]) null);
		}
	}

    /**
     * Determine whether the given principal represents an anonymous/public/unauthenticated user
     *
     * @param principal Referring user
     * @return true/false
     */
    public boolean isAnonymousUser(Principal principal) 
    {
		// Only the name is compared, ignoring case, so "unauthenticated" also matches. A null
		// principal, or a principal with a null name, throws NullPointerException here.
		if(principal.getName().equalsIgnoreCase(UNAUTHENTICATED_PRINCIPAL)){
			return true;
		}
		return false;
	}

    /**
     * Determine the user's security realm.
     *
     * @param subj J2EE subject (contains principal object)
     * @return User's security realm
     */
    public String getRealmFromSubject(Subject subj) 
    {
		// This is the same credential lookup as isAnonymousUser(Subject), but without the
		// null-Subject short cut. A null Subject fails inside getWsCred and is wrapped as
		// cannot-retrieve-credentials. A null realm from WSCredential.getRealmName is returned as
		// is.
		try
		{
		    Object cred = getWsCred(subj);
		    String realm = (String)getRealmName.invoke(cred, (Object[]) null);
	    	return realm;
		}
		catch(EngineRuntimeException ert){
			throw ert;
		}
		catch(Exception e){
			throw new EngineRuntimeException(e,com.fentanix.api.exception.ExceptionCode.SECURITY_INVALID_CREDENTIALS, (Object[]) null,com.fentanix.apiimpl.exception.ExceptionContext.SECURITY_CANNOT_RETRIEVE_CREDENTIALS , (Object[]) null);
		}
	}

	/**
	 * Get LDAP information from the App Server.
	 * @return a <code>List</code> of <code>DirectoryInfo</code> objects
	 * 		   representing the configured LDAP servers.
	 */
	public List getAuthenticationProviders()
	{
		// The method chooses connection details, builds AdminClient properties, connects, and
		// wraps a ConfigServiceProxy around the client. It then queries every LDAPUserRegistry
		// config object and turns each one into a DirectoryInfo through getProvider.
		String url;
		String principal;
		String password;

		// The install URI and its credentials are consumed once. They are cleared below, so every
		// later call uses the localhost address and the GCDHelper security configuration instead.
		if (null != installURI)
		{
			// Config service URI provided on the command-line.
			url = installURI;
			principal = installUsername;
			password = installPassword;

			// Ensure we don't accidentally reuse these the next time we
			// lazy-load the providers.
			installURI = null;
			installUsername = null;
			installPassword = null;
		}
		else
		{
			String dmgrSoapUrl = null;
			// Without an install URI the admin connection targets this fixed SOAP address on
			// localhost.
			url = "http://localhost:8879";
			principal = GCDHelper.getSecurityConfigurationUsername("daphneserver");
			password = GCDHelper.getSecurityConfigurationPassword("daphneserver");
		}

		logger.info("Retrieving WebSphere authentication providers from '" + url + "' as '" + principal + "'");
		System.out.println("getAuthenticationProviders: A1");
		List providers = new ArrayList();
		try
		{
			System.out.println("getAuthenticationProviders: B1");
			ReflectionHelper adminClientClass = new ReflectionHelper(
				ExceptionCode.E_WEBSPHERE_INVALID_CONFIGURATION,
				"com.ibm.websphere.management.AdminClient", false);

			URI configURI = new URI(url);
			String scheme = configURI.getScheme();
			boolean useSoap = (null == scheme || !scheme.equalsIgnoreCase("iiop"));

			Properties props = new Properties();
			if (useSoap)
			{
				// SOAP
				System.out.println("getAuthenticationProviders: B2");
				// Property keys and values are read by name from AdminClient's static constants,
				// so no compile-time reference to AdminClient is needed.
				props.setProperty(adminClientClass.getFieldValueAsString("CONNECTOR_TYPE"), adminClientClass.getFieldValueAsString("CONNECTOR_TYPE_SOAP"));
				props.setProperty(adminClientClass.getFieldValueAsString("CONNECTOR_SECURITY_ENABLED"), "true");
			}
			else
			{
				// RMI
				System.out.println("getAuthenticationProviders: B3");
				props.setProperty(adminClientClass.getFieldValueAsString("CONNECTOR_TYPE"), adminClientClass.getFieldValueAsString("CONNECTOR_TYPE_RMI"));
			}
			props.setProperty(adminClientClass.getFieldValueAsString("CONNECTOR_HOST"), configURI.getHost());
			// URI.getPort returns -1 when the address has no port, and that is passed on as the
			// string "-1". A missing host is null, which setProperty rejects with
			// NullPointerException, and the outer catch wraps that as unexpected.
			props.setProperty(adminClientClass.getFieldValueAsString("CONNECTOR_PORT"), Integer.toString(configURI.getPort()));
			// Properties.setProperty throws NullPointerException for a null principal or password.
			// The outer catch turns that into an unexpected-exception error.
			props.setProperty(adminClientClass.getFieldValueAsString("USERNAME"), principal);
			props.setProperty(adminClientClass.getFieldValueAsString("PASSWORD"), password);

			System.out.println("getAuthenticationProviders: B4");
			ReflectionHelper adminClientFactory = new ReflectionHelper(
				ExceptionCode.E_WEBSPHERE_INVALID_CONFIGURATION,
				"com.ibm.websphere.management.AdminClientFactory", false);

			System.out.println("getAuthenticationProviders: B5");
			// createAdminClient opens the connection with these properties. The returned client is
			// wrapped so its instance can be handed to the ConfigServiceProxy constructor below.
			ReflectionHelper adminClient = new ReflectionHelper(
				ExceptionCode.E_WEBSPHERE_INVALID_CONFIGURATION,
				adminClientFactory.callMethod("createAdminClient", props));
			if (logger.isSummaryTraceEnabled())
			{
				logger.traceSummary("AdminClient.createAdminClient succeeded.");
			}

			System.out.println("getAuthenticationProviders: B6");
			// Builds a ConfigServiceProxy on the admin client, choosing the constructor that takes
			// an AdminClient through the explicit parameter type list.
			ReflectionHelper configService = new ReflectionHelper(
				ExceptionCode.E_WEBSPHERE_INVALID_CONFIGURATION,
				"com.ibm.websphere.management.configservice.ConfigServiceProxy", true,
				new Class[] { Class.forName("com.ibm.websphere.management.AdminClient") },
				new Object[] { adminClient.getInstance() });

			System.out.println("getAuthenticationProviders: B7");
			// A new Session scopes every config read below. It is discarded in the finally block
			// whether the query succeeds or throws.
			ReflectionHelper session = new ReflectionHelper(
				ExceptionCode.E_WEBSPHERE_INVALID_CONFIGURATION,
				"com.ibm.websphere.management.Session", true);

			System.out.println("getAuthenticationProviders: B8");
			ReflectionHelper configServiceHelper = new ReflectionHelper(
				ExceptionCode.E_WEBSPHERE_INVALID_CONFIGURATION,
				"com.ibm.websphere.management.configservice.ConfigServiceHelper", false);

			System.out.println("getAuthenticationProviders: B9");
			try
			{
			// createObjectName(null, "LDAPUserRegistry") builds the query pattern for registry
			// objects. Its runtime class is reused as the declared parameter type for
			// queryConfigObjects.
			ReflectionHelper ldapUserReg = new ReflectionHelper(
				ExceptionCode.E_WEBSPHERE_INVALID_CONFIGURATION,
				configServiceHelper.callMethod(
					"createObjectName",
					new Object[] { null, "LDAPUserRegistry" },
					new Class[] { Class.forName("com.ibm.websphere.management.configservice.ConfigDataId"), String.class }));
			Class objectNameClass = ldapUserReg.getInstance().getClass();

			System.out.println("getAuthenticationProviders: B10");
			// The arguments are the session, no scope, the pattern and no extra query expression.
			// Parameter types are given explicitly because null arguments carry no runtime type.
			ReflectionHelper matches = new ReflectionHelper(
				ExceptionCode.E_WEBSPHERE_INVALID_CONFIGURATION,
				configService.callMethod(
					"queryConfigObjects",
					new Object[] { session.getInstance(), null, ldapUserReg.getInstance(), null },
					new Class[] { session.getInstance().getClass(), objectNameClass, objectNameClass, Class.forName("javax.management.QueryExp") }));

			// Each match yields at most one provider. A registry whose detected vendor maps to no
			// provider class gives null and is skipped, so the list can be shorter than the
			// matches, or empty.
			Object[] matchArray = (Object[]) matches.getInstance();
			for (int i = 0; i < matchArray.length; i++)
			{
				Object ldap = matchArray[i];
				DirectoryInfo providerInfo = getProvider(configService, session, ldap);
				if (null != providerInfo)
				{
					System.out.println("getAuthenticationProviders: B11");
					providers.add(providerInfo);
				}
			}
			}
			finally
			{
				try
				{
					// A discard failure is only printed, so it neither hides an exception from the
					// query nor fails a lookup that succeeded.
					configService.callMethod("discard", new Object[] { session.getInstance() }, new Class[] { session.getInstance().getClass() });
				}
				catch (Exception discardEx)
				{
					System.out.println("getAuthenticationProviders() - ConfigService.discard " +
						"threw (ignored) exception: " + discardEx.getMessage());
				}
			}
			System.out.println("getAuthenticationProviders: B12");
		}
		catch (Exception ex)
		{
			// An EngineRuntimeException carried as the cause of another exception is unwrapped and
			// rethrown first. A direct EngineRuntimeException is rethrown next, and anything else
			// is wrapped as unexpected.
			if (ex.getCause() instanceof EngineRuntimeException)
			{
				throw (EngineRuntimeException)ex.getCause();
			}
			if (ex instanceof EngineRuntimeException)
			{
				throw (EngineRuntimeException)ex;
			}
			System.out.println("getAuthenticationProviders: A2: " + ex.getLocalizedMessage());
			throw new EngineRuntimeException(ex, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
		}

        return providers;
	}

	/**
	 * Finds a name/value attribute in an attribute list. It tries the expected index first, then
	 * scans the whole list, and the first entry whose getName equals the name wins. If "port" sits
	 * at index 1 it is found without the scan; if it sits elsewhere the scan finds it. A name that
	 * is absent raises an unexpected-exception error.
	 */
	private Object getAttributeValue(List attrList, String expectedAttrName, int expectedPosition)
	{
		// A negative or out-of-range position skips the fast path instead of throwing, so an empty
		// list goes straight to the scan and then to the error.
		if (expectedPosition >= 0 && expectedPosition < attrList.size())
		{
			// If the expected element is at the specified index, use the specified attribute.
			Object attrObj = attrList.get(expectedPosition);
			ReflectionHelper attr = new ReflectionHelper(ExceptionCode.E_WEBSPHERE_INVALID_CONFIGURATION, attrObj);
			String attrName = (String)attr.callMethod("getName");
			// The comparison is case-sensitive. An attribute with a null name throws
			// NullPointerException here.
			if (attrName.equals(expectedAttrName))
			{
				Object attrValue = attr.callMethod("getValue");
			    return attrValue;
			}
		}

		// Didn't find the expected element in the expected position, so iterate through the list.
		for (Iterator it = attrList.iterator(); it.hasNext(); )
		{
			Object attrObj = it.next();
			ReflectionHelper attr = new ReflectionHelper(ExceptionCode.E_WEBSPHERE_INVALID_CONFIGURATION, attrObj);
			String attrName = (String)attr.callMethod("getName");
			if (attrName.equals(expectedAttrName))
			{
			    Object attrValue = attr.callMethod("getValue");
				return attrValue;
			}
		}
		throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
	}

	/**
	 * Reads one attribute of a config object through ConfigService.getAttribute in the given
	 * session. Unlike getAttributeValues, it passes no parameter types, only the argument values.
	 */
	private Object getAttributeValue(
		ReflectionHelper configService,
		ReflectionHelper session,
		Object configData,
		String attrName) throws Exception
	{
		Object attrValue = configService.callMethod(
		  "getAttribute",
		  new Object[] { session.getInstance(), configData, attrName });
		return attrValue;
	}

	/**
	 * Turns one LDAPUserRegistry config object into a DirectoryInfo. It takes the endpoint from
	 * the first host entry, the bind DN and password, one base DN used for both users and groups,
	 * and the user and group filters. It returns null when no provider class matches the detected
	 * vendor.
	 */
	private DirectoryInfo getProvider(
		ReflectionHelper configService,
		ReflectionHelper session,
		Object ldap) throws Exception
	{
		try
		{
			logger.traceEnter();
			///////////////////////////////////////////////////////////
			//	using the session and configservice retrieve
			//	host, basedn, principal, credential information.
			///////////////////////////////////////////////////////////
			List hosts = (List) getAttributeValue(configService, session, ldap, "hosts");
			// Only the first configured endpoint is used. An empty hosts list throws
			// IndexOutOfBoundsException, which getAuthenticationProviders wraps as unexpected.
			List endpoint = (List) hosts.get(0); // use the first endpoint
			String host = (String) getAttributeValue(endpoint, "host", 0);
			// toString accepts a port stored either as a number or as a string, so both give text
			// such as "389".
			String port = getAttributeValue(endpoint, "port", 1).toString();
			String principal = (String) getAttributeValue(configService, session, ldap, "bindDN");
			String credentials = (String) getAttributeValue(configService, session, ldap, "bindPassword");
			String userBaseDN = (String) getAttributeValue(configService, session, ldap, "baseDN");
            // No separate group base is read, so group searches start from the user base DN.
            String groupBaseDN = userBaseDN;
			List searchFilter = (List)getAttributeValue(configService, session, ldap, "searchFilter");
			String userFromNameFilter = (String)getAttributeValue(searchFilter, "userFilter", 0);
			// The positions 0 and 1 are only hints. getAttributeValue falls back to a scan if the
			// two filters are stored in the other order.
			String groupFromNameFilter = (String)getAttributeValue(searchFilter, "groupFilter", 1);

			// SSL connections to identity providers are not used here.
			boolean isSSLEnabled = false;

			// The websphere wildcard specifier is a percent-v (%v), while our implementation
			// wants {0}.  Translate.
			userFromNameFilter = userFromNameFilter.replaceAll("%v", "{0}");
			// replaceAll treats "%v" as a regex that matches only that literal text, and the
			// replacement has no "$" or backslash, so it is inserted as is. For example,
			// "(&(uid=%v)(objectclass=person))" becomes "(&(uid={0})(objectclass=person))".
			groupFromNameFilter = groupFromNameFilter.replaceAll("%v", "{0}");

            // The URL is built only to pass, with the bind credentials, to getLdapProviderType.
            // The vendor type it returns selects both the provider class and the group membership
            // filter.
            String providerUrl = "ldap://" + host + ":" + port + "/";
            int ldapVendorType = getLdapProviderType(providerUrl, principal, credentials);
            DirectoryServiceProvider provider = getLdapProviderClass(ldapVendorType);
            if (provider == null) 
            {
                return null;
            }

            // The two "cn" arguments are constants rather than values read from the registry
            // config. The short names are derived from the translated filters.
            DirectoryInfo dirInfo = new DirectoryInfo(
                provider,
                host, port,
                principal, credentials,
                isSSLEnabled, null,
                userBaseDN, userFromNameFilter, getShortNameFromFilter(userFromNameFilter), "cn",
                groupBaseDN, groupFromNameFilter, getGroupMembershipFilter(ldapVendorType), getShortNameFromFilter(groupFromNameFilter), "cn");

            return dirInfo;
		}
		finally
		{
			// traceExit sits in finally so it pairs with traceEnter even when an attribute lookup
			// throws.
			logger.traceExit();
		}
	}

	//	overriding this method to get the real instance name from the app server.
	//	basically, we're trying to get the ServerName from the LocalServer ObjectName.
	//	and we do that using the AdminService.
	
	protected String getApplicationServerInstance()
	{
		// Names are loaded at most once. After a failed load the flag is still set, so this keeps
		// returning null instead of retrying.
		if (wsNamesLoaded)
		{
			return wsServerName;
		}
		loadAppServerNames();
		return wsServerName;
	}

	// overriding this method to get the real node name from the app server.
	protected String getApplicationVirtualServer()
	{
		if (wsNamesLoaded)
		{
			return wsNodeName;
		}
		loadAppServerNames();
		return wsNodeName;
	}

	/**
	 * Load the app server and virtual server names.  If they can't be
	 * retrieved for some reason, log an error and a warning, and mark
	 * the names as loaded anyway.
	 */
	private void loadAppServerNames()
	{
		// Reads the node and cell names from the local AdminService, and the server name from the
		// "name" attribute of the local server MBean. The cell name is only traced.
		try
		{
			ReflectionHelper adminServiceFactory = new ReflectionHelper(
				ExceptionCode.E_WEBSPHERE_INVALID_CONFIGURATION,
				"com.ibm.websphere.management.AdminServiceFactory", false);

			ReflectionHelper adminService = new ReflectionHelper(
				ExceptionCode.E_WEBSPHERE_INVALID_CONFIGURATION,
				adminServiceFactory.callMethod("getAdminService"));

			// getLocalServer returns the ObjectName of this server's MBean. Its "name" attribute
			// is read below.
			Object svrON = adminService.callMethod("getLocalServer");

			if (logger.isSummaryTraceEnabled())
			{
				logger.traceSummary("WebSphere local server ObjectName: " + svrON.toString());
			}

			String nodeName = (String)adminService.callMethod("getNodeName");
			if (logger.isSummaryTraceEnabled())
			{
				logger.traceSummary("WebSphere node name: " + nodeName);
			}
			String cellName = (String)adminService.callMethod("getCellName");
			if (logger.isSummaryTraceEnabled())
			{
				logger.traceSummary("WebSphere cell name: " + cellName);
			}
			// The explicit ObjectName and String parameter types select the
			// getAttribute(ObjectName, String) overload.
			String svrName = (String)adminService.callMethod(
				"getAttribute",
				new Object[] { svrON, "name" },
				new Class[] { Class.forName("javax.management.ObjectName"), String.class });
			if (logger.isSummaryTraceEnabled())
			{
				logger.traceSummary("WebSphere server name from MBean: " + svrName);
			}
			// Both names are assigned before the volatile flag. Any thread that sees wsNamesLoaded
			// true therefore also sees both names.
			wsServerName = svrName;
			wsNodeName = nodeName;
			wsNamesLoaded = true;
		}
		catch (Throwable t)
		{
			// Throwable is caught, so even a missing WebSphere class leaves the names unset
			// instead of failing getApplicationServerInstance or getApplicationVirtualServer.
			logger.error("Problem loading websphere app server names.", t);
		}
		finally
		{
			// Marking the names loaded after a failure stops every later call from repeating the
			// admin lookup.
			if (!wsNamesLoaded)
			{
				logger.warn("After problem loading the websphere app server names, will default to the host name.");
    	        wsNamesLoaded = true;
			}
		}
	}
	
    /**
	 * Get data source properties as expressed via JNDI name.
	 *
	 * @param dataSourceName JNDI name.
	 * @param checkForZOS True if connecting to a Z/OS datasource.
	 * @return A map of properties, or null if none found.
	 */
	public ConcurrentHashMap<String, String> getDataSourceProperties(
		String dataSourceName, boolean checkForZOS)
	{
		// Lazily load the data source properties.
		if (null == dsProperties)
		{
			// loadDataSourceProperties assigns dsProperties in a finally block. So once it returns
			// the map is non-null, possibly empty, even when reading failed.
			loadDataSourceProperties();
		}

		if (dataSourceName != null)
		{
			// The z/OS merge runs once, and only on a call that asks for it with a non-null name.
			// A null name skips the merge, the dump and the lookup, and returns null.
			if (checkForZOS && !checkedZOSProperties)
			{
				checkZOSDataSourceProperties();
			}
			if (logger.isDetailTraceEnabled() && !dsPropertiesDumped)
			{
				// The flag is set before dumping, so the dump appears on the first call with
				// detail tracing on and is not repeated later.
				dsPropertiesDumped = true;
				logger.traceDetail("Dumping data source properties...");
				Iterator jndiNames = dsProperties.keySet().iterator();
				while (jndiNames.hasNext())
				{
					StringBuffer sbProps = new StringBuffer();
					String jndiName = (String)jndiNames.next();
					sbProps.append(jndiName);
					sbProps.append(" properties: ");
					ConcurrentHashMap<String, String> dsProps = dsProperties.get(jndiName);
					Iterator names = dsProps.keySet().iterator();
					while (names.hasNext())
					{
						String name = (String)names.next();
						sbProps.append(name);
						sbProps.append("=");
						sbProps.append(dsProps.get(name));
						if (names.hasNext())
						{
							sbProps.append(", ");
						}
					}
					logger.traceDetail("\t" + sbProps.toString());
				}
			}
			// Returns the stored per-source map itself, not a copy, so a caller's changes show in
			// later lookups. An unknown JNDI name yields null.
			return dsProperties.get(dataSourceName);
		}
		return null;
	}

	public void loadDataSourceProperties()
	{
		// This is double-checked locking on the class. The map is filled in a local variable and
		// published by one assignment of a copy in finally. A failure still publishes whatever was
		// read before it.
		if (null == dsProperties)
		{
			synchronized (J2EEServerUtilWS.class)
			{
				if (null == dsProperties)
				{
					ConcurrentHashMap<String, ConcurrentHashMap<String, String>> tmpProperties =
						new ConcurrentHashMap<String, ConcurrentHashMap<String, String>>();
					try
					{
					    ReflectionHelper configService = null;
					    // Get the server call context
					    ServerCallContext scc = CallState.getCallContext();
					    // Data sources are read only when the call context's class is exactly
					    // ServerCallContext, not a subclass; otherwise the published map is empty.
					    // A null context throws here, and through the catch it also leaves the map
					    // empty.
					    if(scc.getClass().getName().equals("com.fentanix.engine.context.ServerCallContext"))
				    	{
							ReflectionHelper adminServiceFactory = new ReflectionHelper(
								ExceptionCode.E_WEBSPHERE_INVALID_CONFIGURATION,
								"com.ibm.websphere.management.AdminServiceFactory");
							ReflectionHelper adminService = new ReflectionHelper(
								ExceptionCode.E_WEBSPHERE_INVALID_CONFIGURATION,
								adminServiceFactory.callMethod("getAdminService"));
							// The process type decides how getConfigService obtains a config
							// service.
							String process = (String)adminService.callMethod("getProcessType");

							configService = getConfigService(process);

							ReflectionHelper session = new ReflectionHelper(
								ExceptionCode.E_WEBSPHERE_INVALID_CONFIGURATION,
								"com.ibm.websphere.management.Session", true);
							ReflectionHelper configServiceHelper = new ReflectionHelper(
								ExceptionCode.E_WEBSPHERE_INVALID_CONFIGURATION,
								"com.ibm.websphere.management.configservice.ConfigServiceHelper", false);
							// Builds the DataSource pattern whose class is reused as the declared
							// parameter type in the query below, as in the LDAP lookup.
							ReflectionHelper dataSource = new ReflectionHelper(
								ExceptionCode.E_WEBSPHERE_INVALID_CONFIGURATION,
								configServiceHelper.callMethod(
									"createObjectName",
									new Object[] { null, "DataSource" },
									new Class[] { Class.forName("com.ibm.websphere.management.configservice.ConfigDataId"), String.class }));
							Class objectNameClass = dataSource.getInstance().getClass();
							try
							{
							ReflectionHelper dataSources = new ReflectionHelper(
								ExceptionCode.E_WEBSPHERE_INVALID_CONFIGURATION,
								configService.callMethod(
									"queryConfigObjects",
									new Object[] { session.getInstance(), null, dataSource.getInstance(), null },
									new Class[] { session.getInstance().getClass(), objectNameClass, objectNameClass, Class.forName("javax.management.QueryExp") }));
							Object[] dsArray = (Object[]) dataSources.getInstance();
							for (int i = 0; i < dsArray.length; i++)
							{
								Object ds = dsArray[i];
								// Each data source contributes one entry keyed by its JNDI name,
								// and a later data source with the same name replaces the earlier
								// entry. A null JNDI name makes put throw, which ends the scan
								// with what was read so far.
								String jndiName = (String)getAttributeValue(configService, session, ds, "jndiName");
								// The properties are reached in two hops: propertySet is fetched
								// from the data source, then resourceProperties from that set.
								// Each value is unpacked from an AttributeList by
								// ConfigServiceHelper.getAttributeValue.
								Object attrs = getAttributeValues(configService, session, ds, new String[] { "propertySet" });
								ReflectionHelper propertySet = new ReflectionHelper(
									ExceptionCode.E_WEBSPHERE_INVALID_CONFIGURATION,
									configServiceHelper.callMethod(
										"getAttributeValue",
										new Object[] { attrs, "propertySet" },
										new Class[] { Class.forName("javax.management.AttributeList"), String.class }));
								Object attrs2 = getAttributeValues(configService, session, propertySet.getInstance(), new String[] { "resourceProperties" });
								ReflectionHelper resourceProperties = new ReflectionHelper(
									ExceptionCode.E_WEBSPHERE_INVALID_CONFIGURATION,
									configServiceHelper.callMethod(
										"getAttributeValue",
										new Object[] { attrs2, "resourceProperties" },
										new Class[] { Class.forName("javax.management.AttributeList"), String.class }));
								ConcurrentHashMap<String, String> dsProps = new ConcurrentHashMap<String, String>();
								// The inner map is registered before it is filled. If reading a
								// resource property throws, the JNDI name is still published with
								// the properties read up to then.
								tmpProperties.put(jndiName, dsProps);
								ArrayList resources = (ArrayList)resourceProperties.getInstance();
								for (int j = 0; j < resources.size(); j++)
								{
									Object resource = resources.get(j);
									String name = (String)getAttributeValue(configService, session, resource, "name");
									String value = (String)getAttributeValue(configService, session, resource, "value");
									// Null or empty values are dropped, so a property configured
									// with no value is absent rather than mapped to "". A null
									// name with a value makes put throw.
									if (value != null && value.length() > 0)
									{
										dsProps.put(name, value);
									}
								}
							}
							}
							finally
							{
							// Cleanup.
							try
							{
								// As in the other lookups, a discard failure is printed and
								// ignored, so it cannot replace the map being built.
								configService.callMethod("discard", new Object[] { session.getInstance() }, new Class[] { session.getInstance().getClass() });
							}
							catch (Exception discardEx)
							{
								System.out.println("loadDataSourceProperties() - ConfigService.discard " +
									"threw (ignored) exception: " + discardEx.getMessage());
							}
							}
				   		}
					}
					catch (Exception ex)
					{
						// Failures are only logged. Callers then see an empty or partial map, and
						// get null for data sources that were not read.
						logger.warn("Can't read data sources due to the following exception:", ex);
					}
					finally
					{
						dsProperties = new ConcurrentHashMap<String, ConcurrentHashMap<String, String>>(tmpProperties);
					}
				}
			}
		}
	}

	/**
	 * Get the config service for this subsystem.
	 * @param processType WebSphere process type of this server.
	 * @return configService
	 */
	private ReflectionHelper getConfigService(String processType)
	{
	    // Uses the factory's existing config service unless this is a managed process with none.
	    // In that case it tries, in order: a newly created local config service (unless skipped),
	    // the factory handle fetched again, and a ConfigServiceProxy on the deployment manager.
	    ReflectionHelper configService = null;
		ReflectionHelper configServiceFactory = new ReflectionHelper(
			ExceptionCode.E_WEBSPHERE_INVALID_CONFIGURATION,
			"com.ibm.websphere.management.configservice.ConfigServiceFactory", false);
		Object configServiceObj = configServiceFactory.callMethod("getConfigService");

		// For any other process type, or when a handle exists, the factory result is wrapped
		// directly.
		if(processType.equals("ManagedProcess") && configServiceObj == null)
		{
			Exception exReason = null;
		    // Creating a local config service with location=local can be turned off with
		    // com.fentanix.engine.SkipLocalConfigService, which defaults to false.
		    if(!skipLocalConfigService){
				Properties props = new Properties();
				props.setProperty("location","local");
				// createConfigService is called with true and the location=local properties,
				// selected through explicit boolean and Properties parameter types.
				try {
				configService = new ReflectionHelper(
					ExceptionCode.E_WEBSPHERE_INVALID_CONFIGURATION,
					configServiceFactory.callMethod(
						"createConfigService",
						new Object[] { Boolean.valueOf(true), props },
						new Class[] { boolean.class, props.getClass() }));
				} catch (Exception ex) {
					// The exception is kept for the deployment manager message, and the factory is
					// asked once more for an existing handle.
					exReason = ex;
					configServiceObj = configServiceFactory.callMethod("getConfigService");
				}
		    }
		    if(configService == null)
		    {
		   		if(configServiceObj == null){
		   			// Reached when creation was skipped or failed and no handle exists. exReason
		   			// is null when creation was skipped, which changes only the printed message.
		   			configService = getDmgrConfigServiceProxy(exReason);
		   		}
		   		else{
		   			configService = new ReflectionHelper(
		   				ExceptionCode.E_WEBSPHERE_INVALID_CONFIGURATION,
		   				configServiceObj);
		   		}
		    }
		}
		else{
			configService = new ReflectionHelper(
				ExceptionCode.E_WEBSPHERE_INVALID_CONFIGURATION,
				configServiceObj);
		}
		return configService;
	}

	/**
	 * Get the ConfigServiceProxy from the Dmgr.
	 * @param exReason Exception from trying to obtain local ConfigService handle
	 * @return configService
	 */
	private ReflectionHelper getDmgrConfigServiceProxy(Exception exReason)
	{
	    ReflectionHelper configService = null;

		String url = dmgrSoapConnector;
		// Credentials come from the same GCDHelper security configuration as the default path of
		// getAuthenticationProviders.
		String principal = GCDHelper.getSecurityConfigurationUsername("daphneserver");
		String password = GCDHelper.getSecurityConfigurationPassword("daphneserver");

		if(exReason == null)
			System.out.println("Connecting to deployment manager admin service using principal '" + principal + "' and " +
					"Dmgr Soap Connector '" + url + "' to object ConfigServiceProxy...");
		else
			System.out.println("Local ConfigService could not be obtained due to exception (" + exReason.getMessage() + ")."+
					"  Using principal '" + principal + "' and Dmgr Soap Connector '" + url +
					"' to object ConfigServiceProxy...");

		try
		{
			ReflectionHelper adminClientClass = new ReflectionHelper(
					ExceptionCode.E_WEBSPHERE_INVALID_CONFIGURATION,
					"com.ibm.websphere.management.AdminClient", false);

				URI configURI = new URI(url);

				// SOAP with connector security is always used, whatever the scheme of
				// com.fentanix.engine.DmgrSoapAddress; only its host and port are read.
				Properties props = new Properties();
				// SOAP
					props.setProperty(adminClientClass.getFieldValueAsString("CONNECTOR_TYPE"), adminClientClass.getFieldValueAsString("CONNECTOR_TYPE_SOAP"));
					props.setProperty(adminClientClass.getFieldValueAsString("CONNECTOR_SECURITY_ENABLED"), "true");
					props.setProperty(adminClientClass.getFieldValueAsString("CONNECTOR_HOST"), configURI.getHost());
					// If the address has no port, getPort gives -1. A missing host gives null,
					// which setProperty rejects, and the catch below wraps that as unexpected.
					props.setProperty(adminClientClass.getFieldValueAsString("CONNECTOR_PORT"), Integer.toString(configURI.getPort()));
					props.setProperty(adminClientClass.getFieldValueAsString("USERNAME"), principal);
					props.setProperty(adminClientClass.getFieldValueAsString("PASSWORD"), password);

				ReflectionHelper adminClientFactory = new ReflectionHelper(
					ExceptionCode.E_WEBSPHERE_INVALID_CONFIGURATION,
					"com.ibm.websphere.management.AdminClientFactory", false);

				ReflectionHelper adminClient = new ReflectionHelper(
					ExceptionCode.E_WEBSPHERE_INVALID_CONFIGURATION,
					adminClientFactory.callMethod("createAdminClient", props));
				if (logger.isSummaryTraceEnabled())
				{
					logger.traceSummary("AdminClient.createAdminClient succeeded.");
				}

				// The proxy is returned in place of a local config service. Callers drive it with
				// the same reflective calls, including discarding the session.
				configService = new ReflectionHelper(
					ExceptionCode.E_WEBSPHERE_INVALID_CONFIGURATION,
					"com.ibm.websphere.management.configservice.ConfigServiceProxy", true,
					new Class[] { Class.forName("com.ibm.websphere.management.AdminClient") },
					new Object[] { adminClient.getInstance() });
		}
		catch (Exception ex)
		{
			// Error mapping is the same as in getAuthenticationProviders: a carried
			// EngineRuntimeException first, then a direct one, otherwise a wrapped unexpected
			// exception.
			if (ex.getCause() instanceof EngineRuntimeException)
			{
				throw (EngineRuntimeException)ex.getCause();
			}
			if (ex instanceof EngineRuntimeException)
			{
				throw (EngineRuntimeException)ex;
			}
			throw new EngineRuntimeException(ex, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
		}

		return configService;
	}

	/**
	 * Check for Z/OS data source properties.  The Z/OS properties are stored
	 * directly in configured properties, not with the other data source
	 * properties, and they're insufficiently specified.  So we have to find
	 * them and move them over to our internal data source properties.
	 */
	private synchronized void checkZOSDataSourceProperties()
	{
		// The flag is set before scanning, so later calls return at once, even if this scan throws
		// part way.
		if (checkedZOSProperties)
		{
			return;
		}

		checkedZOSProperties = true;
		// Every configured key is tried against the three z/OS suffixes in order, stopping at the
		// first one that matches.
		Map<String, String> configuredProperties = ConfigValueLookup.getConfiguredValues();
		Set<String> propNames = configuredProperties.keySet();
		Iterator<String> iter = propNames.iterator();
		while (iter.hasNext())
		{
			String propName = iter.next();
			// For example, "MyDS.zOSDatabaseName" matches the first suffix and is stored as
			// zOSDatabaseName under data source "MyDS".
			if (!checkZOSKey(configuredProperties, propName, "zOSDatabaseName"))
			{
				if (!checkZOSKey(configuredProperties, propName, "zOSDefaultSTOGROUP"))
				{
					checkZOSKey(configuredProperties, propName, "zOSSTOGROUPOptions");
				}
			}
		}
	}

	/**
	 * Check a configured property to see if it matches the specified ZOS key.
	 * If so, load it in the data source internal properties, creating the
	 * data source property set if needed.
	 */
	private boolean checkZOSKey(Map<String, String> configuredProperties, String propertyName, String zOSKey)
	{
		boolean isZOSKey = false;
		// Matching is by suffix only, so any key that ends with the name counts, with or without a
		// dot before it.
		if (propertyName.endsWith(zOSKey))
		{
			isZOSKey = true;

			// The data source name is the first dot-separated segment.
			String dataSourceName = propertyName.split("\\.")[0];

			// dsProperties must already be loaded, or this get throws NullPointerException. An
			// unknown data source gets a new entry in the shared map, and later
			// getDataSourceProperties calls can see it.
			ConcurrentHashMap<String, String> dsProps = dsProperties.get(dataSourceName);
			if (dsProps == null)
			{
				dsProps = new ConcurrentHashMap<String, String>();
				dsProperties.put(dataSourceName, dsProps);
			}

			// A value already read from the WebSphere data source config wins over the configured
			// property, which is then only traced.
			if (!dsProps.containsKey(zOSKey))
			{
				String value = configuredProperties.get(propertyName);
				dsProps.put(zOSKey, value);
				if (logger.isDetailTraceEnabled())
				{
					logger.traceDetail("Loaded value for " + dataSourceName + "." + zOSKey +
						" of '" + value + "' from configured properties.");
				}
			}
			else
			{
				if (logger.isDetailTraceEnabled())
				{
					logger.traceDetail("Using existing value for " + dataSourceName + "." + zOSKey +
						" of '" + dsProps.get(zOSKey) + "'.");
				}
			}
		}
		return isZOSKey;
	}

	/**
	 * Calls ConfigService.getAttributes for the named attributes, with false as the final
	 * argument. Parameter types are taken from the arguments' runtime classes. The result is the
	 * AttributeList that ConfigServiceHelper.getAttributeValue unpacks.
	 */
	private Object getAttributeValues(
		ReflectionHelper configService,
		ReflectionHelper session,
		Object configData,
		String[] attrNames) throws Exception
	{
		Object attrValues = configService.callMethod(
		  "getAttributes",
		  new Object[] { session.getInstance(), configData, attrNames, Boolean.FALSE },
		  new Class[] { session.getInstance().getClass(), configData.getClass(), attrNames.getClass(), boolean.class});
		return attrValues;
	}

	/**
     * Get the appropriate Wsi URL format
     *
     * @return the default WSI URL
     */
    protected String getDefaultWsiUrl() {
    	return defaultWsiUrl;
    }

    /**
	 * Get the wsi port from the WC_defaulthost endpoint of this server in WS.
	 *
	 * @return the port, or null if it can't be determined
	 */
    protected String getWsiPort()
    {
    	// Finds the ServerEntry whose serverName equals this server's instance name, ignoring
    	// case, then its WC_defaulthost special endpoint. It returns that endpoint's port
    	// attribute as a string. It returns null outside a ServerCallContext, when nothing
    	// matches, or when any step throws.
    	String portNumber = null;
		try
		{
			ReflectionHelper configService = null;

			// Get the server call context
			ServerCallContext scc = CallState.getCallContext();
			// Unlike loadDataSourceProperties, a null context returns null here before any
			// WebSphere call.
			if(scc == null || !scc.getClass().getName().equals("com.fentanix.engine.context.ServerCallContext"))
			    return null;

		   	ReflectionHelper configServiceFactory = new ReflectionHelper(
		   		ExceptionCode.E_WEBSPHERE_INVALID_CONFIGURATION,
				"com.ibm.websphere.management.configservice.ConfigServiceFactory", false);

			// Uses only the factory's current config service, without the managed-process
			// fallbacks of getConfigService.
			configService = new ReflectionHelper(
				ExceptionCode.E_WEBSPHERE_INVALID_CONFIGURATION,
    				configServiceFactory.callMethod("getConfigService"));

			ReflectionHelper session = new ReflectionHelper(
				ExceptionCode.E_WEBSPHERE_INVALID_CONFIGURATION,
				"com.ibm.websphere.management.Session", true);
			ReflectionHelper configServiceHelper = new ReflectionHelper(
				ExceptionCode.E_WEBSPHERE_INVALID_CONFIGURATION,
				"com.ibm.websphere.management.configservice.ConfigServiceHelper", false);
			try
			{
			ReflectionHelper serverEntryOn = new ReflectionHelper(
				ExceptionCode.E_WEBSPHERE_INVALID_CONFIGURATION,
				configServiceHelper.callMethod(
					"createObjectName",
					new Object[] { null, "ServerEntry" },
					new Class[] { Class.forName("com.ibm.websphere.management.configservice.ConfigDataId"), String.class }));
			Class objectNameClass = serverEntryOn.getInstance().getClass();
			ReflectionHelper serverEntryRh = new ReflectionHelper(
				ExceptionCode.E_WEBSPHERE_INVALID_CONFIGURATION,
				configService.callMethod(
					"queryConfigObjects",
					new Object[] { session.getInstance(), null, serverEntryOn.getInstance(), null },
					new Class[] { session.getInstance().getClass(), objectNameClass, objectNameClass, Class.forName("javax.management.QueryExp") }));

			Object[] serverEntries = (Object[]) serverEntryRh.getInstance();
			// The outer two loops stop as soon as portNumber is set, so the first matching server
			// entry and endpoint win.
			for (int i = 0; i < serverEntries.length && portNumber == null; i++)
			{
				Object serverEntry = serverEntries[i];
				String serverName = (String)getAttributeValue(configService, session, serverEntry, "serverName");
				if(logger.isDetailTraceEnabled())
				{
				    logger.traceDetail("getWsiPort: ServerEntry.serverName='" + serverName + "'");
				}

				// getApplicationServerInstance returns null after a failed name load. This call
				// then throws NullPointerException, and the outer catch makes the method return
				// null.
				if( getApplicationServerInstance().equalsIgnoreCase(serverName) )
				{
					Object attrs = getAttributeValues(configService, session, serverEntry, new String[] { "specialEndpoints" });
					ReflectionHelper specialEndpointsRh = new ReflectionHelper(
						ExceptionCode.E_WEBSPHERE_INVALID_CONFIGURATION,
						configServiceHelper.callMethod(
							"getAttributeValue",
							new Object[] { attrs, "specialEndpoints" },
							new Class[] { Class.forName("javax.management.AttributeList"), String.class }));
					ArrayList specialEndpoints = (ArrayList) specialEndpointsRh.getInstance();

					for(int j=0; j<specialEndpoints.size() && portNumber == null; j++)
					{
						Object specialEndpoint = specialEndpoints.get(j);
						String endPointName = (String)getAttributeValue(configService, session, specialEndpoint, "endPointName");
						if(logger.isDetailTraceEnabled())
						{
						    logger.traceDetail("getWsiPort: " + "specialEndpoint: endPointName='" + endPointName + "'");
						}

						// Endpoint names are compared ignoring case, so "wc_defaulthost" also
						// matches.
						if( endPointName.equalsIgnoreCase("WC_defaulthost") )
						{
						    Object endPointProps = getAttributeValue(configService, session, specialEndpoint, "endPoint");
						    ArrayList endPointPropsAry = (ArrayList) endPointProps;

						    // This inner loop does not check portNumber, so every property of the
						    // endpoint is read. If several "port" entries exist, the last one is
						    // kept.
						    for(int k=0; k<endPointPropsAry.size(); k++)
						    {
							Object endPointProp = endPointPropsAry.get(k);

							ReflectionHelper attr = new ReflectionHelper(ExceptionCode.E_WEBSPHERE_INVALID_CONFIGURATION, endPointProp);
							String attrName = (String)attr.callMethod("getName");
							Object attrValue = attr.callMethod("getValue");

							if( "port".equalsIgnoreCase(attrName) )
							{
							    portNumber = attrValue.toString();
							    if(logger.isDetailTraceEnabled())
							    {
								System.out.println("getWsiPort: " + "EndPointProp: " + attrName + "='" + attrValue + "'");
							    }
							}
							if(logger.isDetailTraceEnabled())
							{
							    if( "host".equalsIgnoreCase(attrName) )
							    {
								System.out.println("getWsiPort: " + "EndPointProp: " + attrName + "='" + attrValue + "'");
							    }
							}
						    } //end for(Object endPointProp in endPointPropsAry)
						} //end if(endPointName.equalsIgnoreCase("WC_defaulthost"))
					} //end for(Object specialEndpoint in specialEndpoints)
				} //end if(getApplicationServerInstance().equalsIgnoreCase(serverName))
			} //end for(Object serverEntry in serverEntries)
			}
			finally
			{
				try
				{
					configService.callMethod("discard", new Object[] { session.getInstance() }, new Class[] { session.getInstance().getClass() });
				}
				catch (Exception discardEx)
				{
					System.out.println("getWsiPort() - ConfigService.discard " +
						"threw (ignored) exception: " + discardEx.getMessage());
				}
			}
		}
		catch (Exception ex)
		{
			logger.error("The following exception occurred while retrieving WSI URL " +
				"from application server.  Continuing...", ex);
		}

		return portNumber;
    }

    /**
     * Both classes are resolved once in the static initializer and stay null if absent.
     * pushAppContext needs both; popAppContext needs only the locator.
     */
    static Class securityObjectLocator = null;
    static Class securityConfigManagerImpl = null;
    static {
      try {
        securityObjectLocator =
          Class.forName("com.ibm.ws.security.config.SecurityObjectLocator");
        securityConfigManagerImpl =
          Class.forName("com.ibm.ws.security.config.SecurityConfigManagerImpl");
      } catch (ClassNotFoundException e)
      {
        // A missing class is logged only when detail tracing is on.
        if (logger.isDetailTraceEnabled() == true) {
          logger.error("Pushing the AppContext Error :  " + e.getMessage());
        }
      }

    }

    /**
     * Gets the security domain name from the SecurityConfigManagerImpl singleton and passes it to
     * SecurityObjectLocator.pushAppContext, returning its Boolean. It returns false when either
     * class is missing or a reflective step throws before the push returns.
     */
    public boolean pushAppContext() {
      Boolean pushed = Boolean.FALSE;

      if (securityConfigManagerImpl != null &&
          securityObjectLocator != null)
      {
        try {
          Method getInstanceMethod =
            securityConfigManagerImpl.getMethod("getInstance");

          // getInstance is static, so invoke ignores the receiver passed here.
          Object o = getInstanceMethod.invoke(securityConfigManagerImpl);

          Method getDomainNameMethod =
            securityConfigManagerImpl.getMethod("getDomainName");

          String domainName = (String) getDomainNameMethod.invoke(o, (Object[])null);

          if (logger.isDetailTraceEnabled() == true) {
            logger.traceDetail("Pushing the AppContext  for " + domainName);
          }

          Class[] pushAppContextArgTypes = { String.class };
          Method pushAppContextMethod =
            securityObjectLocator.getDeclaredMethod("pushAppContext",
                                                    pushAppContextArgTypes);

          // The push is invoked statically with the domain name. If it throws, pushed keeps its
          // false value.
          pushed = (Boolean) pushAppContextMethod.invoke(null, new String(domainName));

          if (logger.isDetailTraceEnabled() == true) {
            logger.traceDetail("Pushed the AppContext pushed value=" + pushed +
                               "  for Securitry Domain= " + domainName);
          }
        }
        catch (Exception e)
        {
          if (logger.isDetailTraceEnabled() == true)
            logger.error("Pushing the AppContext Error :  " + e.getMessage());
        }
      }
      return pushed;
    }

    /**
     * Invokes the static SecurityObjectLocator.popContext. It runs even when the matching push
     * returned false or never ran.
     */
    public void popAppContext()
    {
      if (securityObjectLocator == null)
        return;

      try
      {
        Method popContextMethod =
          securityObjectLocator.getDeclaredMethod("popContext",
                                                  (Class[])null);

        popContextMethod.invoke(null,(Object[])null);

      }
      catch (Exception e)
      {


        // Unlike pushAppContext, errors here are logged whatever the trace level.
        logger.error("Popping the AppContext Error :  " + e.getMessage());

      }
    }


    /**
     * Fetched lazily on the first nested transaction and shared by all instances through this
     * static field.
     */
    private static UOWManager uowm = null;
    /**
     * Runs the action in a new unit of work through {@link UOWManager}, unless
     * the subscription nest transaction option selects the inherited implementation.
     */
    public void runInNestedTransaction(final PrivilegedExceptionAction action)
    {
        // Any nonzero option value delegates to the inherited implementation. Only 0 takes the
        // unit-of-work path below.
        if(SubscriptionProcessor.EventActionNestTransactionOption != 0)
        {
            super.runInNestedTransaction(action);
            return;
        }
        // The context is captured on the calling thread, so the unit-of-work action can run the
        // work under the same security context.
        ServerCallContext scc = CallState.getCallContext();
        if (uowm == null)
        	uowm = UOWManagerFactory.getUOWManager();
        // The executor sets the transaction parameters around the action on the thread the unit of
        // work runs on.
        TransactionExecutorWS exec = new TransactionExecutorWS(action);
        // Exceptions thrown by the action come back wrapped in UOWActionException, which is
        // handled before the catch-all below.
        try
        {
            // UOW type 1: global transaction
            uowm.runUnderUOW(1, false,
                new UOWAction()
                {
                    public void run() throws Exception {
                        CallState.doAs(scc.getSecurityContext(), exec);
                    }
                });
        }
        catch(UOWActionException uowae)
        {
            // An EngineRuntimeException thrown by the action is rethrown unchanged. Any other
            // cause is wrapped as unexpected.
            Throwable t = uowae.getCause();
            if(t instanceof EngineRuntimeException)
            {
                throw (EngineRuntimeException)t;
            }
            throw new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
        }
        catch(Throwable e)
        {
            // Other failures, including a UOWException from the unit of work itself, are wrapped
            // as unexpected. For a UOWException its cause is wrapped instead of the exception.
            Throwable t = e;
            if(t instanceof UOWException)
            {
                t = t.getCause();
            }
            throw new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
        }
    }

    /**
     * Runs the inner action with the client call context's transaction
     * parameters set, restoring the previous values afterwards.
     */
    private static class TransactionExecutorWS implements PrivilegedExceptionAction
    {
        private PrivilegedExceptionAction inner;

        TransactionExecutorWS(PrivilegedExceptionAction inner)
        {
            this.inner = inner;
        }

        public Object run() throws Exception
        {
            // The call context is read on the thread where the unit of work runs. The inner action
            // sees iigt as TRUE and iiuit as FALSE.
            ServerCallContext scc = CallState.getCallContext();
            ClientCallContext ccc = scc.getClientCallContext();
            // The previous values are saved first and written back in finally, so an enclosing
            // call sees its own settings again after a nested one, even if the action throws.
            Serializable prevTx = ccc.getParam("iigt");
            Serializable prevUserTx = ccc.getParam("iiuit");
            ccc.putParam("iigt", Boolean.TRUE);
            ccc.putParam("iiuit", Boolean.FALSE);
            try
            {
                return inner.run();
            } finally
            {
                ccc.putParam("iigt", prevTx);
                ccc.putParam("iiuit", prevUserTx);
            }
        }
    }

}
