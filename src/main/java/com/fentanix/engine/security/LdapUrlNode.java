package com.fentanix.engine.security;

import com.fentanix.api.engine.DirectoryContext;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.util.DirectoryServerHost;
import com.fentanix.engine.util.Logger;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.naming.NamingException;

/**
 * Helper class which is a container for essential elements required in connecting to LDAP host. 
 */
public abstract class LdapUrlNode {

    /**
     * The base constructor leaves mHostMode unset, so getHostMode returns null until a subclass
     * assigns it. The failover node assigns MultiPair when it first builds its URL list.
     */
    public enum DirectoryHostMode {
        SingleHost,
        DomainName,
        MultiPair
    };

    protected static final Logger logger = Logger.getLogger(LdapUrlNode.class, SubSystem.Security);

    /**
     * null means no URL has been chosen yet. The failover node then loads its list and starts from
     * the first entry.
     */
    protected String mActiveUrl;
    protected DirectoryHostMode mHostMode;

    private boolean mConnectionFailed;
    /**
     * Cleared whenever a new URL is chosen or a connection fails, so a successful connection is
     * logged once per URL choice.
     */
    private boolean mLogged; // indicate there's connect-failure error message logged

    protected String mProviderName;
    protected String mHost;
    protected String mPort;
    protected String mPrincipal;
    protected String mCredential;
    protected boolean mIsSSLEnabled;

    /**
     * Construct an node. Protected constructor, to enable instantiation only from sub-classes.
     * 
     * @param host
     *            Host value from the property entry <code>java.naming.provider.url</code>. Single-value, failover-list, or
     *            AutoDiscovery value
     * @param port
     *            Port value from the property entry <code>java.naming.provider.url</code>. Can be null (indicating no
     *            specific port number).
     * @param principal
     *            Value of the property <code>java.naming.provider.username</code>
     * @param credential
     *            Value of the property <code>java.naming.provider.credentials</code>
     * @param isSSLEnabled
     *            Indicates if the <code>java.naming.provider.url</code> protocol is <code>ldaps</code>.
     */
    protected LdapUrlNode(String providerName, String host, String port, String principal, String credential,
            boolean isSSLEnabled) {

        this.mProviderName = providerName;
        this.mHost = host;
        this.mPort = port;
        this.mPrincipal = principal;
        this.mCredential = credential;
        this.mIsSSLEnabled = isSSLEnabled;
        // A new node starts with no chosen URL. Its first getContextWithFailover call therefore
        // takes the full-list path.
        mActiveUrl = null;
        mConnectionFailed = false;
        mLogged = false;
    }

    /**
     * Create instances of this class.
     * 
     * @param host
     *            Host value from the property entry <code>java.naming.provider.url</code>. Single-value, failover-list, or
     *            AutoDiscovery value.
     * @param port
     *            Port value from the property entry <code>java.naming.provider.url</code>. Can be null (indicating no
     *            specific port number).
     * @param principal
     *            Value of the property <code>java.naming.provider.username</code>
     * @param credential
     *            Value of the property <code>java.naming.provider.credentials</code>
     * @param isSSLEnabled
     *            Indicates if the <code>java.naming.provider.url</code> protocol is <code>ldaps</code>.
     * @return Instance of this class
     */
    public static LdapUrlNode createInstance(String providerName, String host, String port, String principal,
            String credential, boolean isSSLEnabled) {

        // getPairs throws EngineRuntimeException on a blank host field or a missing final port.
        // Those configuration errors reach the caller before any node is built.
        LdapUrlNode node = null;

        // parse the host value into host:port pairs; one pair means retry, several mean failover
        ArrayList<DirectoryServerHost> dsHostList = getPairs(host, port);
        int size = dsHostList.size();

        if (size <= 0) {
            String s = String.format("Cannot resolve LDAP URL list from host=[%s], port=[%s]", host, port);
            throw new RuntimeException(s); // programming bug
        } else if (size == 1) {
            // One pair gives the retry node, which gets that pair. Two or more pairs, e.g. "a:389,
            // b:389", give the failover node with the whole list. Both also keep the raw host and
            // port strings.
            DirectoryServerHost dsHost = dsHostList.get(0);
            node = new LdapUrlNodeForRetry(providerName, host, port, principal, credential, isSSLEnabled, dsHost);
        } else if (size > 1) {
            node = new LdapUrlNodeForFailover(providerName, host, port, principal, credential, isSSLEnabled, dsHostList);
        }

        return node;
    }

    public DirectoryHostMode getHostMode() {

        return mHostMode;
    }

    public boolean isConnectionFailed() {

        return mConnectionFailed;
    }

    public void setConnectionFailed(boolean connectionFailed) {

        this.mConnectionFailed = connectionFailed;
    }

    public boolean isLogged() {

        return mLogged;
    }

    public void setLogged(boolean logged) {

        this.mLogged = logged;
    }

    public abstract DirectoryContext getContextWithFailover(Hashtable env, boolean renewEndpoints, boolean quickDetect)
            throws NamingException;

    // ///////////////////////////////////////////////////////////////////////////
    // <summary>
    // Parses the HostField and PortField values in FileNet server configuration, and
    // retrieve a array list of host/port pair in DirectoryServerHost object format.
    // </summary>
    // <param name="hostField">value of "java.naming.provider.url" property retrieve from file net configuration</param>
    // <param name="portField">value of "com.fentanix.engine.security.DirectoryServerPort" (or GCPort) property retrieve from
    // file net configuration</param>
    // <returns>Array list of DirectoryServerHost entry object corresponding to each host:port entry defined in the
    // java.naming.provider.url field</returns>
    // ///////////////////////////////////////////////////////////////////////////
    public static ArrayList<DirectoryServerHost> getPairs(String hostField, String portField) {
        // Example: host "a.b.c, e.f.g:636" with port field "389" gives [a.b.c/null, e.f.g/636].
        // Host "a.b.c, e.f.g" gives [a.b.c/null, e.f.g/389]. Only the last pair ever takes the
        // port field; earlier pairs keep what they carry.
        String urlArr[];
        int urlArrLen;
        ArrayList<DirectoryServerHost> dsHostList;
        DirectoryServerHost dsHost;

        // check/make sure caller has passed seeds, then partition it into a set of url item fragements
        if (hostField == null || hostField.trim().length() == 0) {
            throw new EngineRuntimeException(ExceptionCode.SECURITY_INVALID_CONFIGURATION, null,
                    ExceptionContext.E_MISSING_REQUIRED_PARAMETER, new Object[] { "Host" });
        }

        // split the host field into its url items
        urlArr = ProviderUtil.parseUrl(hostField);
        urlArrLen = urlArr.length;
        dsHostList = new ArrayList<DirectoryServerHost>();

        for (int i = 0; i < urlArrLen; i++) {

            String urlItem = urlArr[i];

            // skip empty (due to ", ,")
            if (urlItem == null || urlItem.trim().length() == 0) {
                // Blank items are dropped, not rejected, so "a, ,b" yields two pairs.
                continue;
            }

            // skip possible leading and trailing spaces
            String pair = ProviderUtil.getPairFromURLItem(urlItem);

            // construct the DirectoryServerHost object
            dsHost = new DirectoryServerHost();

            // host and port are separated by ':'
            int pos = pair.indexOf(':');

            // The split is at the first ':'. So ":389" is rejected and "a.b.c:" gives port "".
            // Everything after the first colon, further colons included, becomes the port.
            if (pos == 0) {
                // nothing before ':'
                throw new EngineRuntimeException(ExceptionCode.SECURITY_INVALID_CONFIGURATION, null,
                        ExceptionContext.E_MISSING_REQUIRED_PARAMETER, new Object[] { "Host" });

            } else if (pos < 0) {
                // no port number specified explicitly
                dsHost.host = pair;
                dsHost.port = null;
            } else {
                dsHost.host = pair.substring(0, pos);
                dsHost.port = pair.substring(pos + 1);
            }

            // add this DirectoryServerHost object to the list
            dsHostList.add(dsHost);
        }

        if (dsHostList.isEmpty()) {
            throw new EngineRuntimeException(ExceptionCode.SECURITY_INVALID_CONFIGURATION, null,
                    ExceptionContext.E_MISSING_REQUIRED_PARAMETER, new Object[] { "Host" });
        }

        // the last pair must carry a port; fall back to the port field if it has none
        DirectoryServerHost lastPair = dsHostList.get(dsHostList.size() - 1);
        // An empty port, as from "host:", counts as missing here, the same as a pair with no
        // colon.
        if (lastPair.port == null || lastPair.port.length() == 0) {
            if (portField == null || portField.trim().length() == 0) {
                throw new EngineRuntimeException(ExceptionCode.SECURITY_INVALID_CONFIGURATION, null,
                        ExceptionContext.E_MISSING_REQUIRED_PARAMETER,
                        new Object[] { "DirectoryServerPort (or GCPort)" });
            }
            // no port number specified explicitly, using the default port number stored in DirectoryServerPort
            // property
            lastPair.port = portField;
        }

        return dsHostList;
    }

    // ///////////////////////////////////////////////////////////////////////////
    // <summary>
    // Convert LDAP seeds in host field configuration field value to URL form. It is converted from a list of "host:Port"
    // pairs (e.g. "a.b.c:389", "a.b.c:389, e.f.g:636", "a.b.c, e.f.g") into URLs (e.g. "ldap://a.b.c:389/",
    // "ldaps://e.f.g:636/"). If there is any explicitly specified port, it is used. If not,
    // DirectoryServerPort["GCPort"] is used.
    //
    // Note that a host name can be converted to multiple host entries (A or AAAA)
    // </summary>
    // <param name="hostField">value of "java.naming.provider.url" property retrieve from file net configuration</param>
    // <param name="portField">value of "com.fentanix.engine.security.DirectoryServerPort" (or GCPort) property retrieve
    // from file net configuration</param>
    // <param name="isSSLEnabled">type of this provider node</param>
    // <returns>A list of "ldap://host:port/" or "ldaps://host:port/"</returns>
    // ///////////////////////////////////////////////////////////////////////////
    public static ArrayList<String> getUrlList(String hostField, String portField, String principal, String credential,
            boolean isSSLEnabled) {

        // Each pair is resolved through DNS and yields at most one URL. A name with one address
        // uses it; a name with several uses whichever URL the ping handler returns. Names that
        // fail to resolve are skipped and only logged.
        InetAddress[] ipArr = null; // all IP addresses associated with the same host name
        ArrayList<DirectoryServerHost> dsHostList;
        int dsHostListLen;
        ArrayList<String> hostUrlList = new ArrayList<String>(); // a temporary list for collecting URL items resolved
                                                                 // from a host name
        ArrayList<String> finalUrlList = new ArrayList<String>(); // the return value - all URL items are resolved from
                                                                  // the host field
        StringBuffer logBuff = new StringBuffer();
        boolean isTimerTraceEnabled = logger.isTimerTraceEnabled();
        long sTime = 0;
        long eTime = 0;
        // Keeps only the first resolution failure. It is thrown only when no pair produced a URL.
        Exception firstException = null;

        dsHostList = getPairs(hostField, portField);
        dsHostListLen = dsHostList.size();

        // go through every "host:port" pair to translate into URL entry
        for (int i = 0; i < dsHostListLen; i++) {
            DirectoryServerHost dsHost = dsHostList.get(i);

            String hostName = dsHost.host;
            String portNumber = dsHost.port;

            // resolve host name into one or more IP addresses
            ipArr = null;

            // first logging about NS resolution
            logBuff.delete(0, logBuff.length());
            if (logger.isInfoEnabled()) {
                logBuff = new StringBuffer();
                String msg = String.format("LDAP host name '%s' " + "resolves to the following IP addresses:\n",
                        hostName);
                logBuff.append(msg);
            }

            // call the wrapped host resolution routine...
            if (isTimerTraceEnabled) {
                sTime = ProviderUtil.nanoTime();
            }
            try {
                // Any exception from the lookup skips this pair, not only UnknownHostException.
                ipArr = java.net.InetAddress.getAllByName(hostName);
            } catch (Exception ex) {
                if (firstException == null) {
                    firstException = ex;
                }
                if (logger.isInfoEnabled()) {
                    logBuff.append("\tSkip this DNS name resolving due to " + "error: ");
                    logBuff.append(ex.getClass().getName());
                    logBuff.append(": ");
                    logBuff.append(ex.getMessage());
                    logger.info(logBuff.toString());
                }

                // continue still runs the finally block, so lookup time is traced for names that
                // failed as well.
                continue;
            } finally {
                if (isTimerTraceEnabled) {
                    eTime = ProviderUtil.nanoTime();
                    ProviderUtil.logTime(sTime, eTime, logger, "retrieve IP lists from DNS server", "for host "
                            + hostName);
                }
            }

            // clear out the temp list first
            hostUrlList.clear();

            if (ipArr != null) {
                int ipArrLen = ipArr.length;

                // only generate log if needed to save CPU cycle
                for (int j = 0; j < ipArrLen; j++) {
                    InetAddress h = ipArr[j];
                    String ip = h.getHostAddress();

                    if (logger.isInfoEnabled()) {
                        logBuff.append('\t');
                        logBuff.append(ip);
                        // No newline after the last address, so the info message does not end with
                        // an empty line.
                        if (j < ipArrLen - 1) {
                            logBuff.append('\n');
                        }
                    }

                    // Every address keeps the pair's port. Two addresses for a name with port 636
                    // give two URLs, both on 636.
                    String urlItem = ProviderUtil.composeLDAPURL(ip, portNumber);
                    hostUrlList.add(urlItem);

                } // end of for-loop: ipArrLen

            } // end if: ipArr != null

            // post-log the resolution result
            if (logger.isInfoEnabled()) {
                logger.info(logBuff.toString());
            }

            // pick the first URL of this host that is available for connection
            if (!hostUrlList.isEmpty()) {

                String urlItem = null;

                // a single address, no probing is needed
                if (hostUrlList.size() == 1) {

                    urlItem = hostUrlList.get(0);

                }
                // several addresses, ping them to find the first available one
                else {

                    // Probing happens only for names with several addresses. A single address is
                    // used without checking that it answers.
                    LDAPPingHandler pingHandler = new LDAPPingHandler();
                    urlItem = pingHandler.getFirstAvailableURL(hostUrlList, principal, credential, isSSLEnabled);

                }

                // save the probing result
                finalUrlList.add(urlItem);

            } // end if: !hostUrlList.isEmpty()

        } // end of for-loop thru dsHostList

        // post-log the result URL
        if (logger.isInfoEnabled()) {
            logger.info("Final LDAP URL list: " + finalUrlList.toString());
        }

        // no host could be resolved: report the first resolution failure
        if (finalUrlList.isEmpty() && firstException != null) {
            // Partial failures are tolerated: if any pair resolved, earlier lookup errors are only
            // logged. Otherwise the first one is rethrown unchecked.
            throw new RuntimeException(firstException);
        }

        return finalUrlList;
    }

}
