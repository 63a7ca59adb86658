package com.fentanix.engine.security;

import com.fentanix.api.engine.DirectoryContext;
import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.util.DirectoryServerHost;
import com.fentanix.engine.util.Logger;
import com.fentanix.pch.Duration;
import com.fentanix.pch.Meter;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;

/**
 * Keeps one LdapUrlNode per host and port. Retries search and getAttributes on a new connection
 * after a failure.
 */
public class LdapHelper {

	/**-------------------------------------------------
	 * Declared Variables and Classes
	 --------------------------------------------------*/
	private static final Logger logger = Logger.getLogger(LdapHelper.class, SubSystem.Security);
	/**
	 * Keyed by "host+port"; see registerUrl.
	 */
	private Map<String, LdapUrlNode> mUrlMap;
	private String mProviderName;
	/**
	 * Static, so shared by every helper. search and getAttributes keep their own host count
	 * for each call instead.
	 */
	private static int mMaxConnAttempts = 2;

	/**-------------------------------------------------
	 * Constructor
	 --------------------------------------------------*/
	public LdapHelper(String providerName) {
		mProviderName = providerName;
		mUrlMap = new HashMap<String, LdapUrlNode>();
	}


	/**-------------------------------------------------
	 * Public Methods
	 --------------------------------------------------*/
	/**
	 * 
	 * @param env Hashtable
	 * @param host String
	 * @param port String
	 * @param principal String
	 * @param credential String
	 * @param isSSLEnabled boolean
	 * @return
	 * @throws NamingException
	 */
	public DirectoryContext getContext(Hashtable env, String host, String port, String principal, String credential,
			boolean isSSLEnabled) throws NamingException {
		// failInSearch and inPingMode both false: an ordinary connection request.
		return getContext(env, host, port, principal, credential, isSSLEnabled, false, false);
	}
	
	/**
	 * 
	 * @param env Hashtable
	 * @param host String
	 * @param port String
	 * @param principal String
	 * @param credential String
	 * @param isSSLEnabled boolean
	 * @param inPingMode boolean - ping mode indicator. true if operation is from ping thread
	 * @return
	 * @throws NamingException
	 */
	public DirectoryContext getContext(Hashtable env, String host, String port, String principal, String credential,
			boolean isSSLEnabled, boolean inPingMode) throws NamingException {
		return getContext(env, host, port, principal, credential, isSSLEnabled, false, inPingMode);
	}
	
	/**
	 * 
	 * @param env Hashtable - environment for LDAP context creation
	 * @param host String
	 * @param port String
	 * @param principal String
	 * @param credential String
	 * @param isSSLEnabled boolean
	 * @param failInSearch boolean - used to signal if a fail-over happened during a search
	 * @param inPingMode boolean - ping mode indicator. true if operation is from ping thread
	 * @return DirectoryContext
	 * @throws NamingException
	 */
	public DirectoryContext getContext(Hashtable env, String host, String port, String principal, String credential,
			boolean isSSLEnabled, boolean failInSearch, boolean inPingMode) throws NamingException {
		// The node is created on the first call for a host and port. Later calls reuse it, even if
		// they pass a different principal, credential or SSL flag.
		LdapUrlNode urlNode = registerUrl(host, port, principal, credential, isSSLEnabled);
		return urlNode.getContextWithFailover(env, failInSearch, inPingMode);
	}
	
	/**
	 * 
	 * @param ctx 
	 * @param baseDN
	 * @param filter
	 * @param controls
     * @param useCompositeName
	 * @return
	 * @throws NamingException
	 */
	public NamingEnumeration search(DirectoryContext ctx, String baseDN, String filter, SearchControls controls, boolean useCompositeName) throws NamingException {
        // Retry rule: the first failure always reconnects and retries. After that, the first error
        // is thrown once attempts reaches the host count. Example: with 3 hosts the search runs at
        // most 3 times, and with 1 host it still runs twice.
        Meter pchLdapSearchRequestsInProgress = null;
        Duration pchLdapSearchDuration = null;
        NamingEnumeration enumResults = null;
        String currUrlItem = null;
        NamingException firstException = null;
        boolean retryMode = false;
        String query = null;
        long sTime = 0L, eTime = 0L;
        final boolean isModerateTraceEnabled = logger.isModerateTraceEnabled();
        final boolean isTimerTraceEnabled = logger.isTimerTraceEnabled();
        int attempts = 0;
        
        while (true) {
			try {
				// get environment from ctx
				Hashtable env = ctx.getEnvironment();
				currUrlItem = (String)env.get(Context.PROVIDER_URL);
				if (isModerateTraceEnabled || isTimerTraceEnabled) {
					query = MessageFormat.format("URL: {0}; BaseDN: {1}; Filter: {2}", currUrlItem, baseDN, filter);
					if (isModerateTraceEnabled) {
						String searchAttrs = ProviderUtil.arrayToString(controls.getReturningAttributes());
				        String msg = MessageFormat.format("{0}; SearchAttributes: {1}", query, searchAttrs);
				        logger.traceModerate(msg);
					}

					if (isTimerTraceEnabled) {
						sTime = ProviderUtil.nanoTime();
					}
				}
				
				// Meters are keyed by the current provider URL, so a retry that lands on another
				// host is counted under that host. The finally below undoes the increment even
				// when the search throws.
				if (PCH.isRunning)
		        {
		            StringBuffer buf = new StringBuffer();
		            buf.append("DirectoryServer").append('-').append(currUrlItem);
		            final String providerName = buf.toString();
		            pchLdapSearchRequestsInProgress = PCH.lookupMeterByServerCategory(providerName, "LDAP Search", "Requests In Progress");
		            pchLdapSearchDuration = PCH.lookupDurationByServerCategory(providerName, "LDAP Search", "Requests", "Duration");
		            pchLdapSearchRequestsInProgress.incrementValue(1);
		            pchLdapSearchDuration.start();
		        }

				try {
					enumResults = ctx.search(baseDN, filter, controls, useCompositeName);
				}
				finally {
					if (PCH.isRunning)
		            {
						pchLdapSearchDuration.stop(true);
			            pchLdapSearchRequestsInProgress.incrementValue(-1);
		            }
					if (isTimerTraceEnabled) {
						eTime = ProviderUtil.nanoTime();
						ProviderUtil.logTime(sTime, eTime, logger, "run LDAP query", query);
					}
				}
				// Only failures raised by the search call itself are retried. Errors while reading
				// the returned enumeration surface to the caller.
				return enumResults;
        	} catch (Exception ex) {
                // Only the first failure is kept and thrown in the end; later ones are only
                // logged. Other exceptions are wrapped so the throws clause holds.
                if(firstException == null) {
                    if(ex instanceof NamingException) {
                        firstException = (NamingException)ex;
                    } else {
                        firstException = new NamingException("LDAP search operation failed.");
                        firstException.initCause(ex);
                    }
                }
                attempts = attempts + 1;
                // The limit is the size of the list getPairs builds from this context's host and
                // port.
                ArrayList<DirectoryServerHost> dsHostList = LdapUrlNode.getPairs(ctx.getHost(), ctx.getPort());
                int maxConnAttempts = dsHostList.size();
                if (logger.isInfoEnabled()) {
                	logger.info("LDAP search operation.  current attempts=" + attempts + " MaxConnAttempts (size of the list hosts)=" + maxConnAttempts);
                }
                if (retryMode && attempts >= maxConnAttempts) {
                      //already retried, throw up the original error
                      throw firstException;
                }
                if (logger.isWarnEnabled()) { 
                	logger.warn("LDAP search operation failed: " + ex.getMessage());
                }
                if (logger.isInfoEnabled()) {
                    logger.info("Retrying LDAP search operation." );
                }
                
                DirectoryContext newCtx = null;
            
                Hashtable env = ctx.getEnvironment();
                String host = ctx.getHost();
                String port = ctx.getPort();
                String prin = ctx.getPrincipal();
                String cred = ctx.getCredential();
                boolean isSSLEnabled = ctx.isSSLenabled();
                
                try {
                    // The old connection is closed first. The caller's ctx object is kept and only
                    // its inner InitialLdapContext is replaced, so the caller's reference stays
                    // usable.
                    ctx.close();
                    // failInSearch is true here, so the node sees this as a failover during a
                    // search.
                    newCtx = this.getContext(env, host, port, prin, cred, isSSLEnabled, true, false);
                    ctx.setInitialLdapContext(newCtx.getInitialLdapContext());
                    // Cleared after the handoff so the catch below does not close the context now
                    // owned by ctx.
                    newCtx = null;
                } catch(Exception ex2) {
                	if (newCtx != null) {
                		newCtx.close();
                	}
            	    if (logger.isDetailTraceEnabled()==true) {
                        logger.traceDetail(ex2.toString());
            	    }
                    // A failed reconnect ends all retries. The reconnect error appears only in
                    // detail trace.
                    throw firstException;//throw the error from the first search attempt
                }
                
                if (logger.isInfoEnabled()) {
                    logger.info("Performing LDAP Search operation with the new connection.");
                }
                retryMode = true;
            }
		}
	}
	
	/**
	 * 
	 * @param ctx 
	 * @param principalDN
	 * @param searchAttributes
	 * @param useCompositeName
	 * @return Attributes
	 * @throws NamingException
	 */
	public Attributes getAttributes(DirectoryContext ctx, String principalDN, String[] searchAttributes, boolean useCompositeName) throws NamingException {
		// Same retry rules as search. The difference is that the first failure is always wrapped
		// in a new NamingException, even when it already is one.
		Meter pchLdapSearchRequestsInProgress = null;
        Duration pchLdapSearchDuration = null;
        Attributes attr = null;
        String currUrlItem = null;
        NamingException firstException = null;
        boolean retryMode = false;
        String query = null;
        long sTime = 0L, eTime = 0L;
        final boolean isModerateTraceEnabled = logger.isModerateTraceEnabled();
        final boolean isTimerTraceEnabled = logger.isTimerTraceEnabled();
        int attempts = 0;
        
        while(true) {
			try {
				// get environment from ctx
				Hashtable env = ctx.getEnvironment();
				currUrlItem = (String)env.get(Context.PROVIDER_URL);
				if (isModerateTraceEnabled || isTimerTraceEnabled) {

					// put the current search request in trace message
					query = MessageFormat.format("URL: {0}; EntryDN: {1}; Filter: <execGetAttributes>", currUrlItem, principalDN);
					if (isModerateTraceEnabled) {
						String searchAttrs = ProviderUtil.arrayToString(searchAttributes);
				        String msg = MessageFormat.format("{0}; SearchAttributes: {1}", query, searchAttrs);
				        logger.traceModerate(msg);
				    }
	
					if (isTimerTraceEnabled) {
						sTime = ProviderUtil.nanoTime();
					}
				}
				
				if (PCH.isRunning)
		        {
		            StringBuffer buf = new StringBuffer();
		            buf.append("DirectoryServer").append('-').append(currUrlItem);
		            final String providerName = buf.toString();
		            pchLdapSearchRequestsInProgress = PCH.lookupMeterByServerCategory(providerName, "LDAP Search", "Requests In Progress");
		            pchLdapSearchDuration = PCH.lookupDurationByServerCategory(providerName, "LDAP Search", "Requests", "Duration");
		            pchLdapSearchRequestsInProgress.incrementValue(1);
		            pchLdapSearchDuration.start();
		        }
				
				try {
					attr = ctx.getAttributes(principalDN, searchAttributes, useCompositeName);
				}	
				finally {
					if (PCH.isRunning)
		            {
						// update PCH performance metrics
			            pchLdapSearchDuration.stop(true);
			            pchLdapSearchRequestsInProgress.incrementValue(-1);
		            }
					if (isTimerTraceEnabled) {
						eTime = ProviderUtil.nanoTime();
						ProviderUtil.logTime(sTime, eTime, logger, "run LDAP query", query);
					}
				}
				return attr;
        	} catch (Exception ex) {
                if(firstException == null) {
                    firstException = new NamingException("LDAP getAttributes operation failed.");
                    firstException.initCause(ex);
                }
                attempts = attempts + 1;
                ArrayList<DirectoryServerHost> dsHostList = LdapUrlNode.getPairs(ctx.getHost(), ctx.getPort());
                int maxConnAttempts = dsHostList.size();
                if (logger.isInfoEnabled()) {
                	logger.info("LDAP getAttributes operation.  current attempts=" + attempts + " MaxConnAttempts (size of the list hosts)=" + maxConnAttempts);
                }
                if (retryMode && attempts >= maxConnAttempts) {
                      //already retried, throw up the original error
                      throw firstException;
                }
                if (logger.isWarnEnabled()) { 
                	logger.warn("LDAP getAttributes operation failed: " + ex.getMessage());
                }
                if (logger.isInfoEnabled()) {
                    logger.info("Retrying getAttributes operation." );
                }
                
                DirectoryContext newCtx = null;
            
                Hashtable env = ctx.getEnvironment();
                String host = ctx.getHost();
                String port = ctx.getPort();
                String prin = ctx.getPrincipal();
                String cred = ctx.getCredential();
                boolean isSSLEnabled = ctx.isSSLenabled();
                
                try {
                    ctx.close();
                    newCtx = this.getContext(env, host, port, prin, cred, isSSLEnabled, true, false);
                    ctx.setInitialLdapContext(newCtx.getInitialLdapContext());
                    newCtx = null;
                } catch(Exception ex2) {
                	if (newCtx != null) {
                		newCtx.close();
                	}
            	    if (logger.isDetailTraceEnabled()==true) {
                        logger.traceDetail(ex2.toString());
            	    }
                    throw firstException;//throw the error from the first search attempt
                }
                
                if (logger.isInfoEnabled()) {
                    logger.info("Performing getAttributes operation with the new connection.");
                }
                retryMode = true;
            }
		}
	}
	
	
	/**-------------------------------------------------
	 * Private Method: Connection Re-Registration Method
	 * 
	 * Synchronized on the map to prevent different
	 * urlNode objects being created for the same host and port
	 --------------------------------------------------*/	
	/**
	 * This Private method creates an LdapUrlNode using the passed in 
	 * parameters if none is registered for the host and port, otherwise
	 * the existing node is returned.
	 * @param host - ldap host
	 * @param port - ldap port
	 * @param principal - principal name
	 * @param credential - principal password
	 * @param isSSLEnabled - flag to indicate if SSL is to be enabled
	 * @return LdapUrlNode - the object that maintains the ldap contexts 
	 */
	private LdapUrlNode registerUrl(String host, String port, String principal, 
			String credential, boolean isSSLEnabled) {
		// Example: host "ds1" and port "389" give the key "ds1+389".
		String url = String.format("%s+%s", host, port);
		// Makes check-and-put atomic so two threads cannot create two nodes for one key. HashMap
		// itself is not synchronized.
		synchronized(mUrlMap) {
			if(!mUrlMap.containsKey(url)) {
				LdapUrlNode urlNode = LdapUrlNode.createInstance(mProviderName, host, port, principal, credential, isSSLEnabled);
				mUrlMap.put(url, urlNode);
			}
			return mUrlMap.get(url);
		}
	}
}
