/*
 * Stores the connection settings for an LDAP context alongside a cached context that lapses after
 * a set idle time. Getters and setters hold the settings.
 */
package com.fentanix.engine.security;

import javax.naming.NamingException;
import javax.naming.ldap.InitialLdapContext;

/**
 * Holds LDAP connection parameters and a context that expires after
 * a period of inactivity.
 */
public class ContextInfoUtil {

	private InitialLdapContext ctx ;
	private String envPrincipal;
	private String envCredentials;
	private String envSecProtocol;
	private boolean envISSLEnabled = false;
	private String envSSLSocketFac;
	protected long lastAccessTime = System.currentTimeMillis();
	protected long expirationSeconds = 59;//59 seconds - just less than 60

	/**
	 * Once expirationSeconds*1000 ms pass with no access, the context is closed and null is
	 * returned. For example, with 59 s, a call made 58999 ms after the last access returns the
	 * context and restarts the clock. After expiry, every later call returns null until setCtx
	 * stores a new context.
	 */
	public Object getCtx() {
		long curTime = System.currentTimeMillis();
		if (curTime-lastAccessTime >= expirationSeconds * 1000){
			try{//time expired.
				if(ctx != null){
					ctx.close();
				}
			}catch(NamingException e){/*intentionally ignoring exception;
				was good to close*/
			}
			ctx = null;
		}else{
			lastAccessTime = curTime;
		}
		return ctx;
	}
	public void setCtx(Object ctx) {
		this.lastAccessTime = System.currentTimeMillis();
		// The cast means anything other than an InitialLdapContext or null fails with
		// ClassCastException.
		this.ctx = (InitialLdapContext) ctx;
	}
	public String getEnvCredentials() {
		return envCredentials;
	}
	public void setEnvCredentials(String envCredentials) {
		this.envCredentials = envCredentials;
	}
	public String getEnvPrincipal() {
		return envPrincipal;
	}
	public void setEnvPrincipal(String envPrincipal) {
		this.envPrincipal = envPrincipal;
	}
	public String getEnvSecProtocol() {
		return envSecProtocol;
	}
	public void setEnvSecProtocol(String envSecProtocol) {
		this.envSecProtocol = envSecProtocol;
	}
	public String getEnvSSLSocketFac() {
		return envSSLSocketFac;
	}
	public void setEnvSSLSocketFac(String envSSLSocketFac) {
		this.envSSLSocketFac = envSSLSocketFac;
	}
	public boolean isEnvISSLEnabled() {
		return envISSLEnabled;
	}
	public void setEnvISSLEnabled(boolean envISSLEnabled) {
		this.envISSLEnabled = envISSLEnabled;
	}
	public void setExpirationSeconds(long s) {
		this.expirationSeconds = s;
	}

}
