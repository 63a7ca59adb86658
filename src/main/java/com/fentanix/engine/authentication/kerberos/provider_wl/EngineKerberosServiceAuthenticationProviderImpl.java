/*
 * WebLogic authentication provider that turns settings from its configuration MBean into a JAAS
 * login-module entry for a Kerberos service login module. initialize must run first. It casts the
 * provider MBean, maps the control-flag text to a LoginModuleControlFlag and stores the boolean
 * settings as "true"/"false" strings and the string settings as given. It also records WebLogic as
 * the app server type in J2EEType. Both configuration getters build their entry through
 * getConfiguration from that stored state, and no identity asserter is supplied.
 */
package com.fentanix.engine.authentication.kerberos.provider_wl;

import com.fentanix.apiimpl.util.J2EEType;

import java.util.HashMap;

import javax.security.auth.login.AppConfigurationEntry;

import weblogic.management.security.ProviderMBean;
import weblogic.security.provider.PrincipalValidatorImpl;
import weblogic.security.spi.AuthenticationProviderV2;
import weblogic.security.spi.IdentityAsserterV2;
import weblogic.security.spi.PrincipalValidator;
import weblogic.security.spi.SecurityServices;

public class EngineKerberosServiceAuthenticationProviderImpl implements AuthenticationProviderV2
{
	private String description;

	private AppConfigurationEntry.LoginModuleControlFlag controlFlag;

	private String debug;
	private String useShortNameAsPrincipal;
	private String storeGssContext;
	private String serviceAccountName;
	private String keytabPath;
	private String tgtLoginConfigName;

	@Override
	public void initialize(final ProviderMBean providerMBean, final SecurityServices securityServices)
	{
		System.out.println("EngineKerberosServiceAuthenticationProviderImpl.initialize");

		final EngineKerberosServiceAuthenticatorMBean mbean = (EngineKerberosServiceAuthenticatorMBean) providerMBean;

		// The description and version are joined with a newline; a null part shows up as the text
		// "null".
		description = mbean.getDescription() + "\n" + mbean.getVersion();

		// Matching ignores case, so "required" and "Required" both map to REQUIRED; any other
		// text, including null, aborts initialization with IllegalArgumentException.
		final String controlFlagStr = mbean.getControlFlag();
		if ("REQUIRED".equalsIgnoreCase(controlFlagStr))
		{
			controlFlag = AppConfigurationEntry.LoginModuleControlFlag.REQUIRED;
		}
		else if ("OPTIONAL".equalsIgnoreCase(controlFlagStr))
		{
			controlFlag = AppConfigurationEntry.LoginModuleControlFlag.OPTIONAL;
		}
		else if ("REQUISITE".equalsIgnoreCase(controlFlagStr))
		{
			controlFlag = AppConfigurationEntry.LoginModuleControlFlag.REQUISITE;
		}
		else if ("SUFFICIENT".equalsIgnoreCase(controlFlagStr))
		{
			controlFlag = AppConfigurationEntry.LoginModuleControlFlag.SUFFICIENT;
		}
		else
		{
			throw new IllegalArgumentException("invalid flag value" + controlFlagStr);
		}

		// Booleans are kept as strings because they end up as values in the login-module options
		// map.
		debug = mbean.isDebug() ? "true" : "false";
		useShortNameAsPrincipal = mbean.isUseShortNameAsPrincipal() ? "true" : "false";
		storeGssContext = mbean.isStoreGssContext() ? "true" : "false";
		serviceAccountName = mbean.getServiceAccountName();
		keytabPath = mbean.getKeytabPath();
		tgtLoginConfigName = mbean.getTgtLoginConfigName();
		
		// Sets the shared J2EEType result to WebLogic, so later getAppServerType calls return it
		// at once instead of probing JNDI contexts.
		J2EEType.setAppServerType(J2EEType.APP_SERVER_WEBLOGIC);

	}

	@Override
	public String getDescription()
	{
		return description;
	}

	@Override
	public void shutdown()
	{
		System.out.println("EngineKerberosServiceAuthenticationProviderImpl.shutdown");
	}

	@Override
	public AppConfigurationEntry getLoginModuleConfiguration()
	{
		final HashMap options = new HashMap();
		return getConfiguration(options);
	}
	
	/**
	 * Fills the caller's map in place with the six stored options, using "false" for missing flags
	 * and "" for missing names and paths. initialize must have run first, since controlFlag is
	 * only set there.
	 */
	private AppConfigurationEntry getConfiguration(final HashMap options) {
		options.put("debug", debug != null ? debug : "false");
		options.put("useShortNameAsPrincipal", useShortNameAsPrincipal != null ? useShortNameAsPrincipal : "false");
		options.put("storeGssContext", storeGssContext != null ? storeGssContext : "false");
		options.put("serviceAccountName", serviceAccountName != null ? serviceAccountName : "");
		options.put("keytabPath", keytabPath != null ? keytabPath : "");
		options.put("tgtLoginConfigName", tgtLoginConfigName != null ? tgtLoginConfigName : "");
		
		return new AppConfigurationEntry("com.fentanix.engine.authentication.kerberos.login.KrbServiceLoginModule",
				controlFlag, options);
	}

	@Override
	public AppConfigurationEntry getAssertionModuleConfiguration()
	{
		// The only difference from the login-module entry is the extra IdentityAssertion=true
		// option.
		final HashMap options = new HashMap();
		options.put("IdentityAssertion", "true");
		return getConfiguration(options);
	}

	@Override
	public PrincipalValidator getPrincipalValidator()
	{
		return new PrincipalValidatorImpl();
	}

	/**
	 * Returns no identity asserter.
	 */
	@Override
	public IdentityAsserterV2 getIdentityAsserter()
	{
		return null;
	}
}
