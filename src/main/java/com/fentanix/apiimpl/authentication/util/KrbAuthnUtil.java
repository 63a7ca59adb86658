package com.fentanix.apiimpl.authentication.util;

import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

/**	Kerberos helpers for the login modules.
*/
public class KrbAuthnUtil
{
	/**	The JDK's Kerberos login module, used when no configuration is named.
	*/
	private static final String KRB5_LOGIN_MODULE = "com.sun.security.auth.module.Krb5LoginModule";

	/**	Name of the built-in configuration entry.
	*/
	private static final String DEFAULT_CONFIG_NAME = "KrbAuthnUtil";

	private KrbAuthnUtil()
	{
	}

	/**	Log in to Kerberos as the given principal and get its TGT and keys.
		@param principal the Kerberos principal, e.g. "svc@REALM".
		@param password the principal's password, or null to log in from a
			keytab.
		@param configName the login configuration entry to use, or null for
			a built-in entry of the JDK's Krb5LoginModule.
		@param keytabPath the keytab for the built-in entry, or null for
			the default keytab.
		@param subject the subject to populate, or null for a new one.
		@param isDebug true to have the Kerberos login module trace.
		@return the subject holding the principal, its TGT and its keys.
		@throws LoginException if the login fails.
	*/
	public static Subject tgtLogin( final String principal, final char[] password,
		String configName, String keytabPath, Subject subject, boolean isDebug )
		throws LoginException
	{
		if( subject == null ) subject = new Subject();

		CallbackHandler handler = new CallbackHandler()
		{
			public void handle( Callback[] callbacks )
				throws UnsupportedCallbackException
			{
				for( int i=0; i<callbacks.length; i++ )
				{
					if( callbacks[i] instanceof NameCallback )
						((NameCallback) callbacks[i]).setName( principal );
					else if( callbacks[i] instanceof PasswordCallback && password != null )
						((PasswordCallback) callbacks[i]).setPassword( password );
					else
						throw new UnsupportedCallbackException( callbacks[i] );
				}
			}
		};

		LoginContext lc;
		if( configName != null )
		{
			lc = new LoginContext( configName, subject, handler );
		}
		else
		{
			final Map options = new HashMap();
			options.put( "principal", principal );
			// The keys are kept so that the subject can accept service tickets.
			options.put( "storeKey", "true" );
			if( password == null )
			{
				options.put( "useKeyTab", "true" );
				options.put( "doNotPrompt", "true" );
				if( keytabPath != null ) options.put( "keyTab", keytabPath );
			}
			if( isDebug ) options.put( "debug", "true" );

			Configuration config = new Configuration()
			{
				public AppConfigurationEntry[] getAppConfigurationEntry( String name )
				{
					return new AppConfigurationEntry[]{ new AppConfigurationEntry(
						KRB5_LOGIN_MODULE,
						AppConfigurationEntry.LoginModuleControlFlag.REQUIRED,
						options ) };
				}
			};
			lc = new LoginContext( DEFAULT_CONFIG_NAME, subject, handler, config );
		}

		lc.login();
		return lc.getSubject();
	}
}
