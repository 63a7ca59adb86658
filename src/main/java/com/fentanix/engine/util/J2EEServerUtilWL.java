/*
 * Supplies WebLogic-specific behaviour to the J2EEServerUtil base: it detects anonymous subjects,
 * discovers the LDAP authenticators configured in the WebLogic security realm, finds the names of
 * the running server and its cluster, and finds the local HTTP port for the web service endpoint.
 * WebLogic classes other than the JMX and JNDI APIs are reached only through reflection, using a
 * static Method and ReflectionHelper wrappers, so the class compiles without WebLogic jars but
 * fails during class initialization when those classes are absent. getAuthenticationProviders
 * walks JNDI and MBeans to the default realm and hands each LDAP authenticator to getProvider,
 * which maps it to a DirectoryInfo. Server and cluster names are looked up lazily, cached in two
 * volatile fields, and fall back to the weblogic.Name system property.
 */
package com.fentanix.engine.util;

import com.fentanix.api.engine.DirectoryInfo;
import com.fentanix.api.engine.DirectoryServiceProvider;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.context.ServerCallContext;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.security.ActiveDirectoryProvider;
import com.fentanix.engine.security.EDirectoryProvider;
import com.fentanix.engine.security.RealmHelper;
import com.fentanix.engine.security.SunOneProvider;

import java.lang.reflect.Method;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.security.auth.Subject;

/**
 * Only a protected no-argument constructor is declared, so instances come from this package or
 * from subclasses; installURI, installUsername, installPassword and getShortNameFromFilter used
 * below are inherited.
 */
public class J2EEServerUtilWL extends J2EEServerUtil
{
    /**
     * Fully qualified name of the OpenLDAP authenticator MBean interface; it serves both as the
     * type tested with isInstanceOf and as the ConfigValueLookup key whose value names the
     * DirectoryServiceProvider class for that type.
     */
    private static final String mOpenLDAPAuthenticator =
        "weblogic.security.providers.authentication.OpenLDAPAuthenticatorMBean";
    private static final Logger logger = Logger.getLogger(J2EEServerUtilWL.class, SubSystem.Security);

    /**
     * Fixed endpoint returned by getDefaultWsiUrl; the port actually in use is found separately by
     * getWsiPort.
     */
    private static final String defaultWsiUrl = "http://localhost:7001/wsi/FNCEWS40MTOM";

    /**
     * Written only by the lookups in loadAppServerNames and volatile, so a value set by one thread
     * is seen by others without locking; a null server name means the names are not yet known, so
     * the lookup runs again on the next call.
     */
    private volatile String wlServerName;
    private volatile String wlClusterName;
    /**
     * Reflected static isUserAnonymous(Subject) from WebLogic's SubjectUtils, set once by the
     * static block and invoked by isAnonymousUser.
     */
    private static Method subjectUtilsMethod;

    static
    {
        // Use reflection here to avoid direct dependency on the
        //      weblogic.security APIs.  We don't want to add a
        //      jar must-use dependency since WebLogic might not be used.
        try
        {
            // If the class or method is missing, the catch below turns the failure into an
            // EngineRuntimeException, which leaves the static initializer as an
            // ExceptionInInitializerError, so this class cannot be initialized without the
            // WebLogic classes.
            Class subjectUtilsClass = Class.forName("weblogic.security.SubjectUtils"); //$NON-NLS-1$
            subjectUtilsMethod = subjectUtilsClass.getDeclaredMethod("isUserAnonymous", //$NON-NLS-1$
                new Class[]
                {
                    Subject.class
                });
        }
        catch (Throwable e)
        {
            // An EngineRuntimeException found as the cause is preferred, then the throwable itself
            // if it is one; anything else is wrapped as E_UNEXPECTED_EXCEPTION.
            if (e.getCause() instanceof EngineRuntimeException)
                throw (EngineRuntimeException) e.getCause();
            if (e instanceof EngineRuntimeException)
                throw (EngineRuntimeException) e;
            throw new EngineRuntimeException(e, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
        }        
    }
    
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Return the fully qualified class name of the SocketFactory wrapper class
     */
    public String getSSLSocketFactoryClass()
    {
        // Taken from the class literal, so the returned name follows any rename of the wrapper
        // class.
        return com.fentanix.engine.util.WebLogicSSLSocketFactoryWrapper.class.getName();
    }

    ///////////////////////////////////////////////////////////////////////////

    public boolean isAnonymousUser(Subject subject)
    {
        // A null subject is reported as not anonymous without calling WebLogic.
        if (null != subject)
        {
            try
            {
                // The reflected method is static, so the invoke target is null; its Boolean result
                // is unboxed on the next line.
                Boolean ret = (Boolean) subjectUtilsMethod.invoke(null, new Object[]
                {
                    subject
                });
                return ret.booleanValue();
            }
            catch (Throwable e)
            {
                // InvocationTargetException carries the exception thrown inside isUserAnonymous as
                // its cause, so an EngineRuntimeException raised there is rethrown unchanged;
                // every other failure, including a NullPointerException from unboxing a null
                // result, is wrapped as E_UNEXPECTED_EXCEPTION.
                if (e.getCause() instanceof EngineRuntimeException)
                    throw (EngineRuntimeException) e.getCause();
                if (e instanceof EngineRuntimeException)
                    throw (EngineRuntimeException) e;
                throw new EngineRuntimeException(e, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
            }
        }
        return false;
    }

    ///////////////////////////////////////////////////////////////////////////

    public List getAuthenticationProviders()
    {
        // Returns one DirectoryInfo for each LDAP-type authenticator in the default realm of the
        // active domain; authenticators of other types, and LDAP ones getProvider does not
        // recognize, are left out, so the list can be empty.
        logger.traceEnter();
        List<DirectoryInfo> providers = new ArrayList<DirectoryInfo>();

        ReflectionHelper env;
        try
        {
            logger.traceDetail("Loading from JNDI"); //$NON-NLS-1$
            // Building this helper loads weblogic.jndi.Environment; if that fails, the WebLogic
            // classes are absent, and the EngineRuntimeException is only traced and rethrown.
            env = new ReflectionHelper(ExceptionCode.E_WEBLOGIC_INVALID_CONFIGURATION,
                "weblogic.jndi.Environment"); //$NON-NLS-1$
        }
        catch (EngineRuntimeException e)
        {
            // Not running WebLogic
            logger.traceDetail("Doesn't appear to be running in a WebLogic environment."); //$NON-NLS-1$
            throw e;
        }

        String principal;
        String password;

        // When an install URI is set, it and its credentials are consumed by this one call and
        // then nulled, so the next call sets no provider URL and reads the principal and password
        // stored in the GCD security configuration instead.
        if (null != installURI)
        {
            // Use the install credentials once, then clear them.
            String url = installURI;
            env.callMethod("setProviderUrl", url); //$NON-NLS-1$
            principal = installUsername;
            password = installPassword;
            installURI = null;
            installUsername = null;
            installPassword = null;
        }
        else
        {
            // Otherwise retrieve the default configuration.
            principal = GCDHelper.getSecurityConfigurationUsername("daphneserver"); //$NON-NLS-1$
            password = GCDHelper.getSecurityConfigurationPassword("daphneserver"); //$NON-NLS-1$
        }

        // Principal and password are applied in both cases before the initial context is created
        // from this environment.
        env.callMethod("setSecurityPrincipal", principal); //$NON-NLS-1$
        env.callMethod("setSecurityCredentials", password, Object.class); //$NON-NLS-1$

        logger.traceDetail("Retrieving WebLogic authentication providers as '" + principal + "'"); //$NON-NLS-1$ //$NON-NLS-2$

        // Declared outside the try so the finally block can close it after success or failure.
        Context context = null;
        try
        {
            try
            {
                // Retrieve the initial context.
                context = (Context) env.callMethodEx("getInitialContext"); //$NON-NLS-1$
            }
            catch (Exception ex)
            {
                // Check for the most common failures
                Throwable rootCause = getRootCause(ex);
                // getRootCause follows getCause to the innermost throwable, so an
                // UnknownHostException or SecurityException nested under naming exceptions is
                // still recognized, and its message becomes the context argument; any other
                // failure is rethrown and reaches the outer catch, which wraps it as
                // SECURITY_INVALID_CONFIGURATION.
                if (rootCause instanceof UnknownHostException)
                    throw new EngineRuntimeException(
                        ex,
                        ExceptionCode.SECURITY_INVALID_CONFIGURATION,
                        null,
                        ExceptionContext.SECURITY_PROVIDER_UNKNOWN_HOST,
                        new Object[]
                        {
                            rootCause.getMessage()
                        });
                else if (rootCause instanceof SecurityException)
                    throw new EngineRuntimeException(
                        ex,
                        ExceptionCode.SECURITY_INVALID_CONFIGURATION,
                        null,
                        ExceptionContext.SECURITY_PROVIDER_AUTHENTICATION_FAILURE,
                        new Object[]
                        {
                            rootCause.getMessage()
                        });
                else
                    // Unrecognized or wrapped exception.  just throw it
                    throw ex;
            }

            // Retrieve the Domain MBean using the MBeanHome object.
            ReflectionHelper mBeanHome = new ReflectionHelper(ExceptionCode.E_WEBLOGIC_INVALID_CONFIGURATION,
                "weblogic.management.MBeanHome", false); //$NON-NLS-1$
            // ADMIN_JNDI_NAME is read as a static field of the MBeanHome class; the admin
            // MBeanHome bound under that name leads, through getActiveDomain,
            // getSecurityConfiguration and findDefaultRealm, to the realm's authenticator MBeans.
            String adminJNDIName = mBeanHome.getFieldValueAsString("ADMIN_JNDI_NAME"); //$NON-NLS-1$

            ReflectionHelper home = new ReflectionHelper(ExceptionCode.E_WEBLOGIC_INVALID_CONFIGURATION,
                context.lookup(adminJNDIName));
            ReflectionHelper activeDomain = new ReflectionHelper(ExceptionCode.E_WEBLOGIC_INVALID_CONFIGURATION,
                home.callMethod("getActiveDomain"));

            // Walk the LDAP providers.
            ReflectionHelper securityConfBean = new ReflectionHelper(ExceptionCode.E_WEBLOGIC_INVALID_CONFIGURATION,
                activeDomain.callMethod("getSecurityConfiguration"));
            ReflectionHelper realm = new ReflectionHelper(ExceptionCode.E_WEBLOGIC_INVALID_CONFIGURATION,
                securityConfBean.callMethod("findDefaultRealm"));
            // Each element is an authentication provider MBean, wrapped one at a time in the loop
            // below.
            Object[] authProviderMBean = (Object[]) realm.callMethod("getAuthenticationProviders"); //$NON-NLS-1$

            // Get all of the providers
            ReflectionHelper ldapBean = new ReflectionHelper(ExceptionCode.E_WEBLOGIC_INVALID_CONFIGURATION,
                "weblogic.security.providers.authentication.LDAPAuthenticatorMBean", false); //$NON-NLS-1$
            for (int idx = 0; idx < authProviderMBean.length; idx++)
            {
                ReflectionHelper auth = new ReflectionHelper(ExceptionCode.E_WEBLOGIC_INVALID_CONFIGURATION,
                    authProviderMBean[idx]);

                // ldapBean is built from a class name only and serves as the type for
                // isInstanceOf; only authenticators of that type reach getProvider, which can
                // still return null for subtypes it does not handle.
                if (true == auth.isInstanceOf(ldapBean))
                {
                    DirectoryInfo dirInfo = getProvider(auth);
                    if (null != dirInfo)
                        providers.add(dirInfo);
                }
            }
        }
        catch (EngineRuntimeException ere)
        {
            // EngineRuntimeExceptions, including the unknown-host and authentication-failure ones
            // built above, pass through unchanged; every other exception is wrapped as
            // SECURITY_INVALID_CONFIGURATION.
            throw ere;
        }
        catch (Exception e)
        {
            throw new EngineRuntimeException(e, ExceptionCode.SECURITY_INVALID_CONFIGURATION, null);
        }
        finally
        {
            if (null != context)
            {
                try
                {
                    // A failed close is only traced, so it never replaces the result or an
                    // exception already being thrown.
                    context.close();
                }
                catch (Exception ce)
                {
                    logger.traceDetail("Failed to close WebLogic naming context: " + ce); //$NON-NLS-1$
                }
            }
        }
        
        logger.traceExit();
        return providers;
    }

    /**
     * Reads the shared LDAP settings from one authenticator MBean by reflection, then picks the
     * DirectoryServiceProvider by the MBean's concrete type, tested in the order Active Directory,
     * iPlanet, Novell, OpenLDAP, with the first match winning. Exceptions propagate to
     * getAuthenticationProviders, which wraps the ones that are not EngineRuntimeException.
     */
    private DirectoryInfo getProvider(ReflectionHelper auth)
        throws Exception
    {
        try
        {
            logger.traceEnter();
            logger.traceDetail("Retrieving LDAP configuration data from Authenticator: " + auth.getInstance());

            // Whatever kind of Authenticator 'auth' represents, load the
            // provider info using the reflection classes
            String host = (String) auth.callMethod("getHost"); //$NON-NLS-1$
            // The port is read as an object and turned into text with toString, unlike the other
            // settings, which are cast to String.
            String port = auth.callMethod("getPort").toString(); //$NON-NLS-1$
            String principal = (String) auth.callMethod("getPrincipal"); //$NON-NLS-1$
            String credentials = (String) auth.callMethod("getCredential"); //$NON-NLS-1$
            String userBaseDN = (String) auth.callMethod("getUserBaseDN"); //$NON-NLS-1$
            String userFromNameFilter = (String) auth.callMethod("getUserFromNameFilter"); //$NON-NLS-1$
            String groupBaseDN = (String) auth.callMethod("getGroupBaseDN"); //$NON-NLS-1$
            String groupFromNameFilter = (String) auth.callMethod("getGroupFromNameFilter"); //$NON-NLS-1$
            String membershipFromNameFilter = (String) auth.callMethod("getStaticGroupDNsfromMemberDNFilter"); //$NON-NLS-1$

            // A null isSSLEnabled result leaves SSL off.
            Boolean isSSLEnabledBool = (Boolean) auth.callMethod("isSSLEnabled");
            boolean isSSLEnabled = false;
            if (isSSLEnabledBool != null)
                isSSLEnabled = isSSLEnabledBool.booleanValue();

            // Turns WebLogic's placeholders into a {0} placeholder; for example,
            // (&(uid=%u)(objectclass=person)) becomes (&(uid={0})(objectclass=person)). %g and %M
            // are replaced the same way in the group and membership filters, and replaceAll reads
            // the pattern as a regular expression, which here matches the literal characters.
            userFromNameFilter = userFromNameFilter.replaceAll("%u", "{0}"); //$NON-NLS-1$ //$NON-NLS-2$
            groupFromNameFilter = groupFromNameFilter.replaceAll("%g", "{0}"); //$NON-NLS-1$ //$NON-NLS-2$
            membershipFromNameFilter = membershipFromNameFilter.replaceAll("%M", "{0}"); //$NON-NLS-1$ //$NON-NLS-2$

            // We need to construct the appropriate provider based on the
            // actual Authenticator
            ReflectionHelper adBean = new ReflectionHelper(ExceptionCode.E_WEBLOGIC_INVALID_CONFIGURATION,
                "weblogic.security.providers.authentication.ActiveDirectoryAuthenticatorMBean", false); //$NON-NLS-1$

            ReflectionHelper iPlanetBean = new ReflectionHelper(ExceptionCode.E_WEBLOGIC_INVALID_CONFIGURATION,
                "weblogic.security.providers.authentication.IPlanetAuthenticatorMBean", false); //$NON-NLS-1$
            
            ReflectionHelper eDirectoryBean = new ReflectionHelper(ExceptionCode.E_WEBLOGIC_INVALID_CONFIGURATION,
                "weblogic.security.providers.authentication.NovellAuthenticatorMBean", false); //$NON-NLS-1$
            
            ReflectionHelper openLdapBean = new ReflectionHelper(ExceptionCode.E_WEBLOGIC_INVALID_CONFIGURATION,
                mOpenLDAPAuthenticator, false);

            // The helpers above only name MBean types for the isInstanceOf tests; provider stays
            // null until a branch picks one.
            DirectoryServiceProvider provider = null;
            if (true == auth.isInstanceOf(adBean))
            {
                // Active Directory is the only branch that passes null for the membership filter,
                // so the membership filter read above goes unused here; the user and group name
                // attributes are cn in every branch.
                provider = RealmHelper.getProvider(ActiveDirectoryProvider.class.getName());

                DirectoryInfo dirInfo = new DirectoryInfo(
                    provider,
                    host,
                    port,
                    principal,
                    credentials,
                    isSSLEnabled,
                    WebLogicSSLSocketFactoryWrapper.class.getName(),
                    userBaseDN,
                    userFromNameFilter,
                    getShortNameFromFilter(userFromNameFilter),
                    "cn", //$NON-NLS-1$
                    groupBaseDN,
                    groupFromNameFilter,
                    null,
                    getShortNameFromFilter(groupFromNameFilter),
                    "cn"); //$NON-NLS-1$

                return dirInfo;
            }
            else if (true == auth.isInstanceOf(iPlanetBean))
            {
                // iPlanet authenticators map to SunOneProvider; the constructor arguments match
                // the Novell and OpenLDAP branches, which differ only in the provider.
                provider = RealmHelper.getProvider(SunOneProvider.class.getName());

                DirectoryInfo dirInfo = new DirectoryInfo(
                    provider,
                    host,
                    port,
                    principal,
                    credentials,
                    isSSLEnabled,
                    WebLogicSSLSocketFactoryWrapper.class.getName(),
                    userBaseDN,
                    userFromNameFilter,
                    getShortNameFromFilter(userFromNameFilter),
                    "cn", //$NON-NLS-1$
                    groupBaseDN,
                    groupFromNameFilter,
                    membershipFromNameFilter,
                    getShortNameFromFilter(groupFromNameFilter),
                    "cn"); //$NON-NLS-1$

                return dirInfo;
            }
            else if (true == auth.isInstanceOf(eDirectoryBean))
            {
                // Novell authenticators map to EDirectoryProvider.
                provider = RealmHelper.getProvider(EDirectoryProvider.class.getName());

                DirectoryInfo dirInfo = new DirectoryInfo(
                    provider,
                    host,
                    port,
                    principal,
                    credentials,
                    isSSLEnabled,
                    WebLogicSSLSocketFactoryWrapper.class.getName(),
                    userBaseDN,
                    userFromNameFilter,
                    getShortNameFromFilter(userFromNameFilter),
                    "cn", //$NON-NLS-1$
                    groupBaseDN,
                    groupFromNameFilter,
                    membershipFromNameFilter,
                    getShortNameFromFilter(groupFromNameFilter),
                    "cn"); //$NON-NLS-1$

                return dirInfo;
            }
            else if (true == auth.isInstanceOf(openLdapBean))
            {
                // Use the ConfigValueLookup to get the provider class name
                //  used to populate the properties from the Authenticator config
                String openLdapProviderClass =
                    ConfigValueLookup.getValue(mOpenLDAPAuthenticator, null);
                
                // The OpenLDAP provider class comes from configuration under the MBean interface
                // name rather than from code; without a configured value this RuntimeException
                // reaches getAuthenticationProviders and is wrapped there as
                // SECURITY_INVALID_CONFIGURATION.
                if (openLdapProviderClass == null)
                    throw new RuntimeException("Provider not specified for " + mOpenLDAPAuthenticator);
                
                if (logger.isDetailTraceEnabled())
                    logger.traceDetail("Using " + openLdapProviderClass + " class for " + 
                        mOpenLDAPAuthenticator);
                
                // trim drops surrounding whitespace from the configured value, so a stray trailing
                // space does not break the provider lookup.
                provider = RealmHelper.getProvider(openLdapProviderClass.trim());

                DirectoryInfo dirInfo = new DirectoryInfo(
                    provider,
                    host,
                    port,
                    principal,
                    credentials,
                    isSSLEnabled,
                    WebLogicSSLSocketFactoryWrapper.class.getName(),
                    userBaseDN,
                    userFromNameFilter,
                    getShortNameFromFilter(userFromNameFilter),
                    "cn", //$NON-NLS-1$
                    groupBaseDN,
                    groupFromNameFilter,
                    membershipFromNameFilter,
                    getShortNameFromFilter(groupFromNameFilter),
                    "cn"); //$NON-NLS-1$

                return dirInfo;
            }
            else
            {
                // Returning null makes getAuthenticationProviders skip this authenticator instead
                // of failing.
                logger.traceDetail("Ignoring unexpected WebLogic Authenticator: " + auth.getInstance());
                return null;
            }
        }
        finally
        {
            // Runs on every return and on exceptions, so each traceEnter above is matched by a
            // traceExit.
            logger.traceExit();
        }
    }

    ///////////////////////////////////////////////////////////////////////////

    protected J2EEServerUtilWL()
    {
    }

    ///////////////////////////////////////////////////////////////////////////

    protected String getApplicationServerInstance()
    {
        // A cached non-null name is returned directly; otherwise the lookup runs, and the result
        // can still be null if every source failed, in which case the next call tries again.
        if (wlServerName != null)
            return wlServerName;

        loadAppServerNames();
        return wlServerName;
    }

    protected String getApplicationVirtualServer()
    {
        // The server name is the loaded marker, since the cluster name stays null for a server
        // with no ClusterRuntime; once the server name is known, a null cluster name is returned
        // without another lookup.
        if (wlServerName != null)
            return wlClusterName;

        loadAppServerNames();
        return wlClusterName;
    }

    /**
     * Tries the runtime MBeanServer lookup first and the older MBeanHome lookup only if that call
     * throws; each sets both fields together on success, and on failure logs and leaves them
     * unchanged.
     */
    private void loadAppServerNames()
    {
        // Try the JMX 1.5 MBeanServer first.
        try
        {
            logger.traceDetail("Retrieving weblogic app server names using the JMX 1.5 method."); //$NON-NLS-1$
            loadAppServerNamesFromMBeans15();
        }
        catch (Exception e)
        {
            logger.warn("New JMX 1.5 method of finding server names failed so falling back to old WebLogic management objects method: the error the new method returned was: " //$NON-NLS-1$
                + e.getLocalizedMessage());
            loadAppServerNamesFromMBeans();
        }

        // When no MBean lookup produced a server name, the weblogic.Name system property is used
        // and the cluster name is left as it was; if that property is unset too, the name stays
        // null.
        if (wlServerName == null)
        {
            wlServerName = System.getProperty("weblogic.Name"); //$NON-NLS-1$
            if (logger.isWarnEnabled())
                logger.warn("Using server name from weblogic.Name system property: " + wlServerName); //$NON-NLS-1$
        }
    }

    /**
     * Older lookup: reads LOCAL_JNDI_NAME from MBeanHome, fetches the local MBeanHome from JNDI,
     * and asks it for ServerRuntime MBeans and then the server's ClusterRuntime; any Throwable is
     * logged and swallowed.
     */
    private void loadAppServerNamesFromMBeans()
    {
        logger.traceDetail("Retrieving weblogic app server names from JMX."); //$NON-NLS-1$
        try
        {
            InitialContext ctx = new InitialContext();

            ReflectionHelper mbh0 = new ReflectionHelper(ExceptionCode.E_WEBLOGIC_INVALID_CONFIGURATION,
                "weblogic.management.MBeanHome", false); //$NON-NLS-1$
            String localJNDIName = mbh0.getFieldValueAsString("LOCAL_JNDI_NAME"); //$NON-NLS-1$
            if (logger.isDetailTraceEnabled())
                logger.traceDetail("Retrieving MBeanHome from JNDI Name: " + localJNDIName); //$NON-NLS-1$
            Object rtnMbh = ctx.lookup(localJNDIName);
            // Each early return leaves both fields unchanged, so the caller's system-property
            // fallback still applies.
            if (rtnMbh == null)
            {
                if (logger.isErrorEnabled())
                    logger.error("Failed to obtain MBeanHome from " + localJNDIName); //$NON-NLS-1$
                return;
            }
            ReflectionHelper mbh = new ReflectionHelper(ExceptionCode.E_WEBLOGIC_INVALID_CONFIGURATION, rtnMbh);

            Set svrrtSet = (Set) mbh.callMethod("getMBeansByType", "ServerRuntime"); //$NON-NLS-1$ //$NON-NLS-2$
            if (svrrtSet.size() == 0)
            {
                logger.error("No ServerRuntime MBeans were returned from MBeanHome."); //$NON-NLS-1$
                return;
            }
            ReflectionHelper svrrt = null;
            Iterator it = svrrtSet.iterator();

            // With several ServerRuntime MBeans, the one whose getName equals weblogic.Name is
            // chosen; svrrt is reset to null on each mismatch, so it is non-null after the loop
            // only on a match. If weblogic.Name is unset, equals(null) is false for every name,
            // and the method logs and returns.
            if (svrrtSet.size() != 1)
            {
                String sysName = System.getProperty("weblogic.Name"); //$NON-NLS-1$
                if (logger.isWarnEnabled())
                    logger.warn("More than one ServerRuntime MBean was obtained from" + //$NON-NLS-1$
                        " the local MBeanHome.  Looking for one that matches system property weblogic.Name: " + //$NON-NLS-1$
                        sysName);
                while (it.hasNext())
                {
                    svrrt = new ReflectionHelper(ExceptionCode.E_WEBLOGIC_INVALID_CONFIGURATION, it.next());
                    String name = (String) svrrt.callMethod("getName"); //$NON-NLS-1$
                    if (name.equals(sysName))
                        break;
                    else
                        svrrt = null;
                }
                if (svrrt == null)
                {
                    if (logger.isErrorEnabled())
                        logger.error("No ServerRuntime MBean was found with name " + sysName); //$NON-NLS-1$
                    return;
                }
            }
            else
            {
                // With exactly one MBean, it is taken without checking its name.
                svrrt = new ReflectionHelper(ExceptionCode.E_WEBLOGIC_INVALID_CONFIGURATION, it.next());
            }
            String svrrtName = (String) svrrt.callMethod("getName"); //$NON-NLS-1$
            if (logger.isDetailTraceEnabled())
                logger.traceDetail("ServerRuntime name is " + svrrtName); //$NON-NLS-1$

            // A null ClusterRuntime leaves the cluster name null.
            Object rtnClustrt = svrrt.callMethod("getClusterRuntime"); //$NON-NLS-1$
            String clustrtName = null;
            if (rtnClustrt != null)
            {
                ReflectionHelper clustrt = new ReflectionHelper(ExceptionCode.E_WEBLOGIC_INVALID_CONFIGURATION,
                    rtnClustrt);
                clustrtName = (String) clustrt.callMethod("getName"); //$NON-NLS-1$
                if (logger.isDetailTraceEnabled())
                    logger.traceDetail("ClusterRuntime name is " + clustrtName); //$NON-NLS-1$
            }
            else
            {
                if (logger.isDetailTraceEnabled())
                    logger.traceDetail("No ClusterRuntime for this server"); //$NON-NLS-1$
            }

            // Both fields are written only here, after every read succeeded, so this pass never
            // stores a server name without its matching cluster name.
            wlServerName = svrrtName;
            wlClusterName = clustrtName;
        }
        catch (Throwable t)
        {
            logger.error("Problem retrieving server instance and cluster names.", t); //$NON-NLS-1$
            // caller will try the System property if wlServerName is null.
        }
    }

    /**
     * Preferred lookup through the JMX MBeanServer bound in JNDI; MBean attributes are read with
     * getAttribute on ObjectNames rather than through MBeanHome.
     */
    private void loadAppServerNamesFromMBeans15()
    {
        logger.traceDetail("Retrieving weblogic app server names from JMX 1.5."); //$NON-NLS-1$
        try
        {
            InitialContext ctx = new InitialContext();

            // First, try getting MBeanServer from "java:comp/env/jmx/runtime" JNDI name.
            String lookupName1;
            Object mbsvr1 = null;
            lookupName1 = "java:comp/env/jmx/runtime";
            // Only NameNotFoundException is tolerated for each name; any other naming error ends
            // the method through the outer catch.
            try
            {
                mbsvr1 = ctx.lookup(lookupName1);
            }
            catch (NameNotFoundException e)
            {
                if (logger.isDetailTraceEnabled())
                {
                    logger.traceDetail("Could not find MBeanServer at " + lookupName1); //$NON-NLS-1$
                }
            }

            // Second, try getting MBeanServer from "java:comp/jmx/runtime" JNDI name.
            String lookupName2;
            Object mbsvr2 = null;
            lookupName2 = "java:comp/jmx/runtime";
            try
            {
                mbsvr2 = ctx.lookup(lookupName2);
            }
            catch (NameNotFoundException e)
            {
                if (logger.isDetailTraceEnabled())
                {
                    logger.traceDetail("Could not find MBeanServer at " + lookupName2); //$NON-NLS-1$
                }
            }

            // We prefer mbsvr1 if both are set.
            Object mbsvrToUse;

            // The first name wins when both resolve, with a trace noting that the second also
            // returned a server; if neither resolves, an error is logged and the method returns
            // with the fields unchanged.
            if (mbsvr1 != null)
            {
                if (logger.isDetailTraceEnabled())
                {
                    logger.traceDetail("Using MBeanServer looked up from " + lookupName1); //$NON-NLS-1$
                    if (mbsvr2 != null)
                    {
                        logger.traceDetail("Lookup name " + lookupName2 + " also returned an MBeanServer.");
                    }
                }
                mbsvrToUse = mbsvr1;
            }
            else if (mbsvr2 != null)
            {
                if (logger.isDetailTraceEnabled())
                {
                    logger.traceDetail("Using MBeanServer looked up from " + lookupName2); //$NON-NLS-1$
                }
                mbsvrToUse = mbsvr2;
            }
            else
            {
                if (logger.isErrorEnabled())
                    logger.error("MBeanServer was not found at lookup name " + lookupName1 + " or " + lookupName2); //$NON-NLS-1$

                return;
            }

            // ObjectName is built through ReflectionHelper with its String constructor; the
            // RuntimeService MBean's ServerRuntime attribute gives the ObjectName of this server's
            // runtime MBean, whose Name and ClusterRuntime attributes are read next.
            ReflectionHelper mbsvr = new ReflectionHelper(ExceptionCode.E_WEBLOGIC_INVALID_CONFIGURATION, mbsvrToUse);
            // ObjectName of the RuntimeService MBean
            ReflectionHelper rs = new ReflectionHelper(ExceptionCode.E_WEBLOGIC_INVALID_CONFIGURATION,
                "javax.management.ObjectName", true, //$NON-NLS-1$
                new Class[]
                {
                    String.class
                },
                new Object[]
                {
                    "com.bea:Name=RuntimeService,Type=weblogic.management.mbeanservers.runtime.RuntimeServiceMBean"
                }); //$NON-NLS-1$
            Object rtnServerrt = mbsvr.callMethod("getAttribute", new Object[]
            {
                rs.getInstance(), "ServerRuntime"
            });
            if (rtnServerrt == null)
            {
                logger.error("Failed to obtain ServerRuntimeMBean from RuntimeServiceMBean"); //$NON-NLS-1$
                return;
            }
            ReflectionHelper serverrt = new ReflectionHelper(ExceptionCode.E_WEBLOGIC_INVALID_CONFIGURATION,
                rtnServerrt);
            String svrrtName = (String) mbsvr.callMethod("getAttribute", new Object[]
            {
                serverrt.getInstance(), "Name"
            });
            if (logger.isDetailTraceEnabled())
                logger.traceDetail("ServerRuntime name: " + svrrtName); //$NON-NLS-1$

            // A null ClusterRuntime attribute leaves the cluster name null; otherwise its Name
            // attribute is read from the same MBeanServer.
            Object rtnClusterrt = mbsvr.callMethod("getAttribute", new Object[]
            {
                serverrt.getInstance(), "ClusterRuntime"
            });
            String clustrtName = null;
            if (rtnClusterrt != null)
            {
                ReflectionHelper clusterrt = new ReflectionHelper(ExceptionCode.E_WEBLOGIC_INVALID_CONFIGURATION,
                    rtnClusterrt);
                clustrtName = (String) mbsvr.callMethod("getAttribute", new Object[]
                {
                    clusterrt.getInstance(), "Name"
                });
                if (logger.isDetailTraceEnabled())
                    logger.traceDetail("ClusterRuntime name: " + clustrtName); //$NON-NLS-1$
            }
            else
            {
                if (logger.isDetailTraceEnabled())
                    logger.traceDetail("No ClusterRuntime for this ServerRuntime."); //$NON-NLS-1$
            }

            // As in the older lookup, both fields are set together only after all reads succeed.
            wlServerName = svrrtName;
            wlClusterName = clustrtName;
        }
        catch (Throwable t)
        {
            logger.error("Problem retrieving server instance and cluster names.", t); //$NON-NLS-1$
            // caller will try the System property if wlServerName is null.
        }
    }

    ///////////////////////////////////////////////////////////////////////////

    private static Throwable getRootCause(Exception ex)
    {
        // Follows getCause to the innermost throwable; with no cause, the exception itself is
        // returned.
        Throwable t = ex;
        while (t.getCause() != null)
            t = t.getCause();

        return t;
    }

    protected String getDefaultWsiUrl() {
        return defaultWsiUrl;
    }

    /**
     * Finds the HTTP port of the running server for the web service URL, first from the port part
     * of ServerRuntime getURL("http"), then from the ListenPort attribute. Returns null outside a
     * server call context or when both attempts fail; errors are logged and never thrown.
     */
    protected String getWsiPort() {
        String portNumber = null;

        try {

            ServerCallContext scc = CallState.getCallContext();
            // The class name must equal ServerCallContext exactly, so a subclass instance also
            // makes this return null.
            if ((scc == null)  || (!scc.getClass().getName().equals("com.fentanix.engine.context.ServerCallContext"))) {
                return null;
            }

            InitialContext ctx = new InitialContext();
            // Uses the JMX API directly, unlike the reflective lookups above, and tries only the
            // java:comp/env name; a failed lookup is caught at the end and logged.
            MBeanServer server = (MBeanServer) ctx.lookup("java:comp/env/jmx/runtime");
            ObjectName runtimeService =
                    new ObjectName("com.bea:Name=RuntimeService,Type=weblogic.management.mbeanservers.runtime.RuntimeServiceMBean");

            if (server != null && runtimeService != null) {
                ObjectName serverMBean = (ObjectName) server.getAttribute(runtimeService, "ServerRuntime");

                // Try getting the current server's http URL.
                try {
                    String url = (String) server.invoke(serverMBean, "getURL", new Object[] {"http"},
                            new String[]  {"java.lang.String"});

                    if (url != null) {
                        if (logger.isDetailTraceEnabled()) {
                            logger.traceDetail("getWsiPort: ServerRuntime.getURL=" + url);
                        }
                        String[] urlParts = url.split(":");
                        if (urlParts.length == 3) {
                            portNumber = urlParts[2];
                        }
                    }
                }
                catch (Exception exA) {
                    if (logger.isDetailTraceEnabled()) {
                        logger.traceDetail("getWsiPort: getURL Got exception: " + exA);
                    }
                }

                // Try getting the current server's ListenPort.
                if (portNumber == null) {
                    try {
                        // ListenPort is an Integer attribute, unboxed and turned back into text,
                        // so 7001 becomes the string 7001.
                        int ListenPort = (Integer)server.getAttribute(serverMBean, "ListenPort");
                        portNumber = Integer.toString(ListenPort);
                    }
                    catch (Exception exA) {
                        if (logger.isDetailTraceEnabled()) {
                            logger.traceDetail("getWsiPort: ListenPort Got exception: " + exA);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Reached only by failures outside the inner tries, such as the JNDI lookup or the
            // ServerRuntime read, which happen before any port is found, so null is returned.
            logger.error("The following exception occurred while retrieving WSI URL from application server.  Continuing...", ex);
        }

        return portNumber;
    }
}
