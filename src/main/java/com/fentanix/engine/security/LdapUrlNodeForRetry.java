/*
 * Opens a directory connection for one LDAP node, resolving its host through DNS and retrying up
 * to a configured number of times before giving up. getContextWithFailover runs a loop. Each pass
 * resolves the active URL through reloadUrl and getLdapUrl when needed and opens a
 * DirectoryContext against it. On failure it clears the URL so the next pass resolves it again.
 * getLdapUrl also sets mHostMode, which the loop reads only to pick its warning text. A host with
 * several addresses yields one URL per IP, filtered by a ping, while a single address keeps the
 * host name.
 */
package com.fentanix.engine.security;

import com.fentanix.api.engine.DirectoryContext;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.engine.util.DirectoryServerHost;
import com.fentanix.pch.Duration;
import com.fentanix.pch.Meter;

import java.net.InetAddress;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;

public class LdapUrlNodeForRetry extends LdapUrlNode {

    /**
     * System property that overrides the attempt limit; it is read only in the static initializer,
     * so setting it after the class has loaded has no effect.
     */
    private static final String FAILOVER_ATTEMPTS = "com.fentanix.security.maxConnectionAttempts";
    // 尝试连接的次数，默认配置为2
    private static final Object staticLock = new Object();
    private static boolean staticLogged = false;
    /**
     * Shared by every instance. A value of zero or below still allows one attempt, because the
     * give-up check runs only after the first failure, when attempts is already 1.
     */
    private static int mMaxConnAttempts = 2;
    /**
     * Host and port that getLdapUrl resolves; mHost and mPort appear there and in reloadUrl only
     * in log text.
     */
    private DirectoryServerHost mDsHost;

    static {
        try {
            String strAttempts = System.getProperty(FAILOVER_ATTEMPTS);
            if (strAttempts != null && strAttempts.trim().length() > 0) {
                // Blank values are skipped, but the value is not trimmed before parsing, so text
                // such as " 3" or "two" makes Integer.valueOf throw NumberFormatException, which
                // the catch below handles, keeping the default of 2.
                mMaxConnAttempts = Integer.valueOf(strAttempts); // OK if number is invalid
            }
        } catch (Exception ex) {
            // Failures while logging are swallowed so that reading this property cannot make class
            // initialization fail.
            try {
                if (logger.isWarnEnabled()) {
                    logger.warn("Failed reading JVM parameter " + FAILOVER_ATTEMPTS, ex);
                }
            } catch (Exception e) {
                // nothing we can do
            }
        }
    }

    public LdapUrlNodeForRetry(String providerName, String host, String port, String principal, String credential,
            boolean isSSLEnabled, DirectoryServerHost dsHost) {
        super(providerName, host, port, principal, credential, isSSLEnabled);
        mDsHost = dsHost;
        synchronized (staticLock) {
            if (!staticLogged) { // log once per jvm instance
                staticLogged = true;
                try {
                    if (logger.isInfoEnabled()) {
                        String s = String.format("Max connection attempts for %s is set to %d", providerName,
                                mMaxConnAttempts);
                        logger.info(s);
                    }
                } catch (Exception e) {
                    // nothing we can do
                }
            }
        }
    }

    @Override
    public DirectoryContext getContextWithFailover(Hashtable env, boolean failInSearch, boolean inPingMode)
            throws NamingException {
        // Locking on this node means only one thread at a time changes mActiveUrl and the logged
        // flag.
        synchronized (this) {
            DirectoryContext ctx = null;
            NamingException firstException = null;
            long sTime = 0;
            long eTime = 0;
            boolean isSummaryTraceEnabled = logger.isSummaryTraceEnabled();
            boolean isTimerTraceEnabled = logger.isTimerTraceEnabled();
            int attempts = 0;
            // Each pass makes one connection attempt; the loop ends only by the break on success
            // or by throwing firstException.
            while (true) {
                // failInSearch does not change inside the loop, so a true value re-resolves the
                // URL on every pass, not only the first. A DNS failure in reloadUrl throws
                // EngineRuntimeException from here, outside the try below, so it leaves the method
                // at once without counting as an attempt.
                if (mActiveUrl == null || failInSearch) {
                    // resolve the URL on first use, after a failed attempt or after a search failure
                    mActiveUrl = reloadUrl();
                    // Clearing the flag lets the first success on the newly resolved URL be logged
                    // once.
                    setLogged(false);
                }
                // connect to current ldap URL
                env.put(Context.PROVIDER_URL, mActiveUrl);
                Meter pchLdapConnectionRequestsInProgress = null;
                Duration pchLdapConnectionDuration = null;
                try {
                    if (isTimerTraceEnabled) {
                        sTime = ProviderUtil.nanoTime();
                    }

                    // Meters are keyed per URL as "DirectoryServer-" followed by the active URL,
                    // so each resolved address gets its own counters.
                    if (PCH.isRunning) {
                        StringBuffer buf = new StringBuffer();
                        buf.append("DirectoryServer").append('-').append(mActiveUrl);
                        String providerName = buf.toString();

                        pchLdapConnectionRequestsInProgress = PCH.lookupMeterByServerCategory(providerName,
                                "LDAP Connection", "Requests In Progress");
                        pchLdapConnectionDuration = PCH.lookupDurationByServerCategory(providerName,
                                "LDAP Connection", "Requests",
                                "Duration");

                        // The in-progress count goes up here and back down in the finally below,
                        // so it stays balanced whether or not the connection opens.
                        pchLdapConnectionRequestsInProgress.incrementValue(1);
                        pchLdapConnectionDuration.start();
                    }

                    try {
                        // open the directory connection
                        ctx = new DirectoryContext(env, mHost, mPort, mPrincipal, mCredential, mIsSSLEnabled);

                    } finally {
                        if (PCH.isRunning) {
                            pchLdapConnectionDuration.stop(true);
                            pchLdapConnectionRequestsInProgress.incrementValue(-1);
                        }

                        if (isTimerTraceEnabled) {
                            eTime = ProviderUtil.nanoTime();
                            ProviderUtil.logTime(sTime, eTime, logger, "try connecting to directory service",
                                    mActiveUrl);
                        }
                    }

                    // isLogged limits the success line to once per resolved URL rather than once
                    // per call.
                    if (logger.isInfoEnabled() && !isLogged()) {
                        String s = String.format("Succeeded connecting to %s", mActiveUrl);
                        logger.info(s);
                        setLogged(true);
                    }
                    break; // connection successful, can break out
                } catch (Exception ex) {
                    // The URL is kept for messages before being cleared. Clearing it forces the
                    // next pass to resolve again, which for a multi-address host can choose a
                    // different address.
                    String urlMsg = mActiveUrl;
                    mActiveUrl = null;
                    setLogged(false);
                    // Only the first failure is recorded, so the exception finally thrown names
                    // the first URL tried and carries its cause, not the last one.
                    if (firstException == null) {
                        firstException = new NamingException("Failed connecting to " + urlMsg);
                        firstException.initCause(ex);
                    }
                    // Ping mode reports the first failure at once, without counting attempts or
                    // retrying.
                    if (inPingMode) {
                        throw firstException;
                    } else {
                        attempts++;
                        if (mHostMode == DirectoryHostMode.DomainName) {
                            // URL could not be connected. Need to fail over to another URL.
                            if (logger.isWarnEnabled()) {
                                String msg = MessageFormat.format(
                                        "Failed connecting to current URL [{0}]. Trying to fail over to another URL. attempts"
                                                + "={1}.",
                                        urlMsg, attempts);
                                logger.warn(msg);
                            }
                            if (isSummaryTraceEnabled) {
                                String msg = MessageFormat.format(
                                        "Reason of connection failure to ({0}): {1}",
                                        urlMsg, ex);
                                logger.traceSummary(msg);
                            }
                        } else if (mHostMode == DirectoryHostMode.SingleHost) {
                            if (logger.isWarnEnabled()) {
                                String msg = MessageFormat.format(
                                        "Failed connecting to URL [{0}]." +
                                                " attempts={1}.",
                                        urlMsg, attempts);
                                logger.warn(msg);
                            }
                            if (isSummaryTraceEnabled) {
                                String msg = MessageFormat.format("Reason of connection failure to ({0}): {1}", urlMsg,
                                        ex);
                                logger.traceSummary(msg);
                            }
                        }
                        // With the default limit of 2, the first failure sets attempts to 1 and
                        // loops again; a second failure makes attempts 2 and throws.
                        if (attempts >= mMaxConnAttempts) {
                            // we tried as many as we were configured to, give up
                            if (firstException == null) // should never be null when we reach here
                                firstException = new NamingException("Invalid LDAP URL");
                            throw firstException;
                        }
                    }
                }
            }
            return ctx;
        }
    }

    /**
     * Logs the start of resolution and delegates to getLdapUrl with mDsHost, returning whatever
     * URL that method chooses.
     */
    private String reloadUrl() {
        if (logger.isInfoEnabled()) {
            String s = String.format("Start resolving LDAP URL for host=[%s], port=[%s]", mHost, mPort);
            logger.info(s);
        }
        String newURL = getLdapUrl(mDsHost);
        return newURL;
    }

    private String getLdapUrl(DirectoryServerHost dsHost) {
        boolean isTimerTraceEnabled = logger.isTimerTraceEnabled();
        long sTime = 0;
        long eTime = 0;
        Exception firstException = null;
        String finalUrlItem = null;
        String hostName = dsHost.host;
        String portNumber = dsHost.port;

        InetAddress[] ipArray = null;
        if (isTimerTraceEnabled) {
            sTime = ProviderUtil.nanoTime();
        }
        try {
            // getAllByName returns at least one address or throws, so both branches below can read
            // ipArray[0].
            ipArray = InetAddress.getAllByName(hostName);
            // eTime is set on both the success and failure paths so the finally block can log the
            // elapsed time either way.
            eTime = ProviderUtil.nanoTime();

        } catch (Exception ex) {
            eTime = ProviderUtil.nanoTime();
            throw new EngineRuntimeException(ex, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
        } finally {
            if (isTimerTraceEnabled) {
                String s = "for host " + hostName;
                ProviderUtil.logTime(sTime, eTime, logger, "retrieve IP lists from DNS server", s);
            }
        }

        // Two or more addresses mark the host as a domain name. One URL is built per address, in
        // the order DNS returned them, and the ping handler picks the first that answers.
        if ((ipArray != null) && (ipArray.length > 1)) { // if multiple IP addresses,
            mHostMode = DirectoryHostMode.DomainName;
            if (logger.isSummaryTraceEnabled()) {
                String s = String.format("Host value [%s] is interpreted as a domain name or multi-IP host name, "
                        + "becasue it resolves to multiple IP addresses.", mHost);
                logger.traceSummary(s);
            }
            StringBuffer logBuff = new StringBuffer();
            ArrayList hostUrlList = new ArrayList();
            if (logger.isInfoEnabled()) {
                logBuff = new StringBuffer();
                String msg = String.format("LDAP host name [%s] resolves to the following IP addresses:\n",
                        hostName);
                logBuff.append(msg);
            }
            int ipArrLen = ipArray.length;
            for (int j = 0; j < ipArrLen; j++) {
                String ip = null;
                InetAddress h = ipArray[j];
                ip = h.getHostAddress();
                if (logger.isInfoEnabled()) {
                    logBuff.append('\t');
                    logBuff.append(ip);
                    if (j < ipArrLen - 1) {
                        logBuff.append('\n');
                    }
                }
                // if domain name or multi-IP host, use IP to create LDAP URLs
                String urlItem = ProviderUtil.composeLDAPURL(ip, portNumber);
                hostUrlList.add(urlItem);
            }

            if (logger.isInfoEnabled()) {
                logger.info(logBuff.toString());
            }

            LDAPPingHandler pingHandler = new LDAPPingHandler();
            // 期间 对每一个 ldap 链接，进行了 ping测试
            finalUrlItem = pingHandler.getFirstAvailableURL(hostUrlList, mPrincipal, mCredential, mIsSSLEnabled);

            if (logger.isInfoEnabled()) {
                String s = String.format("Final LDAP URL chosen for host [%s] is: %s",
                        hostName, finalUrlItem);
                logger.info(s);
            }
        } // if domain name or multi-IP host
        else {
            // With one address the URL is built from the host name in dsHost, not the IP; the IP
            // is read here only for the log lines.
            mHostMode = DirectoryHostMode.SingleHost;
            // host name resolves to a single IP address.
            finalUrlItem = ProviderUtil.composeLDAPURL(dsHost.host, dsHost.port);
            InetAddress h = ipArray[0];
            String ip = h.getHostAddress();
            if (logger.isSummaryTraceEnabled()) {
                String s = String.format("Host value [%s] is interpreted as a single host, becasue it resolves to a "
                        + "single IP address [%s]", mHost, ip);
                logger.traceSummary(s);
            }
            if (logger.isInfoEnabled()) {
                String s = String.format("Final LDAP URL for host [%s] is: %s, whose IP is: %s.", hostName,
                        finalUrlItem, ip);
                logger.info(s);
            }
        }
        return finalUrlItem;
    }

}
