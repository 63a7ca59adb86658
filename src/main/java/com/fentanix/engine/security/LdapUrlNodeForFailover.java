package com.fentanix.engine.security;

import com.fentanix.api.engine.DirectoryContext;
import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.engine.util.DirectoryServerHost;
import com.fentanix.pch.Duration;
import com.fentanix.pch.Meter;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.naming.NamingException;

/**
 * Supporting class which extends {@link com.fentanix.engine.security.LdapUrlNode LdapUrlNode} class. To be used when the
 * <code>Host</code> field enables LDAP failover behaviors
 */
public class LdapUrlNodeForFailover extends LdapUrlNode {

    /**
     * Pairs kept from construction. URLs are built from them on the first reloadUrl call.
     */
    private ArrayList<DirectoryServerHost> mDSHostList;
    /**
     * Built once and reused. The cursor's indexes refer to positions in this list.
     */
    private List<String> mUrlList;
    private LdapCursor mCursor;

    /**
     * Walks the URL list while looking for a working URL. mCurrPos is the index in use;
     * mFailedPos, when not -1, is one index to skip during the walk.
     */
    private static class LdapCursor {

        private List<String> mUrlList = null;
        private boolean mTryingMode = false;
        private int mCurrPos = -1;
        private int mFailedPos = -1;

        public LdapCursor() {
        }

        // / <summary>
        // When the cursor is at the trivial position...
        // 1. In good-trying mode (e.g. try other URL items than the failed one )
        // a. store/hold the reference to the master URL list and the failed position
        // b. enter trying mode, set current position to -1.
        // 2. In full-trying mode (e.g. try all items in the URL list)
        // a. enter trying mode, set current position to -1.
        // </summary>
        // <param name="urlList">a reference to the master URL list</param>
        // <param name="MarkFailedPos">true for good-trying mode, false for full-trying mode</param>
        public void enterTryingMode(List<String> urlList, boolean MarkFailedPos) {
            // mFailedPos must be read from mCurrPos before the reset, so it records the index of
            // the URL being left. Full-trying stores -1, which nextCursor never matches.
            mTryingMode = true;
            mUrlList = urlList;
            mFailedPos = MarkFailedPos ? mCurrPos : -1;
            mCurrPos = -1;
        }

        // / <summary>
        // quit trying mode
        // </summary>
        public void quitTryingMode() {
            // mCurrPos is kept, so a later good-trying entry can mark the URL now in use as the
            // one to skip.
            mTryingMode = false;
        }

        // / <summary>
        // Indicate the cursor just fails to connect, and it is in "trying mode" - geting the next position after a
        // previous
        // failure situation
        // </summary>
        // <returns>true if in trying mode, false if not</returns>
        public boolean isInTryingMode() {
            return mTryingMode;
        }

        // / <summary>
        // Re-position the cursor to the next index/element. Use the failedPos information to ignore one index.
        // </summary>
        public void nextCursor() {
            // invariant: mFailedPos is maintained in the vocabulary concerning mCurrPos
            mCurrPos++;
            boolean rolled = false;
            // With three URLs and mFailedPos 1, calls starting from -1 give 0, then 2 (1 is
            // skipped), then 3, which getCurrUrlItem reports as the end. With mFailedPos 2 the
            // walk gives 0, 1, then 3.
            if (mCurrPos == mFailedPos && mCurrPos < mUrlList.size()) {
                // roll
                mCurrPos++;
                rolled = true;
            }

            // A one-element list yields index 0 when its only URL was just skipped, so that URL
            // is tried once more before getCurrUrlItem reports the end.
            if (mUrlList.size() == 1 && rolled) {
                mCurrPos = 0;
            }
        }

        // / <summary>
        // Get the value from the master URL list given the internal current position. If reaching the end of
        // list (the supplied list is too short), return null.
        // </summary>
        // <returns>current URL item (null if end of list reached)</returns>
        public String getCurrUrlItem() {
            // Only meaningful after nextCursor; the initial -1 would make get() throw.
            if (mCurrPos >= mUrlList.size()) {
                return null;
            } else {
                return mUrlList.get(mCurrPos);
            }
        }

    }

    /**
     * Construct an node. Public constructor, but unaccepted for user's direct instantiation.
     * 
     * @param dsHostList
     *            A list of "Host:Port" pairs, where ":Port" part can be empty
     */
    public LdapUrlNodeForFailover(String providerName, String host, String port, String principal, String credential,
            boolean isSSLEnabled, ArrayList<DirectoryServerHost> dsHostList) {
        // after calling superclass constructor, this is a fully-constructed object
        super(providerName, host, port, principal, credential, isSSLEnabled);

        mDSHostList = dsHostList;
        mUrlList = null;

        mCursor = new LdapCursor();
    }

    // ///////////////////////////////////////////////////////////////////////////
    // <summary>
    // Connect to the directory service using the active URL, failing over to the other URLs of the list when
    // the connection attempt fails.
    // </summary>
    // <param name="env">The basic environment Java at construction time</param>
    // <param name="renewEndpoints">true to move away from the current URL to another one of the list, false to keep
    // using the current one</param>
    // <param name="inPingMode">true if in pinging mode</param>
    // <returns>directory context connected to the first URL that worked</returns>
    // ///////////////////////////////////////////////////////////////////////////
    public DirectoryContext getContextWithFailover(Hashtable env, boolean renewEndpoints, boolean inPingMode)
            throws NamingException {
        // The cursor, mActiveUrl and the cached list are shared by all callers. The whole
        // connect-and-fail-over loop runs under this lock, so concurrent callers wait for it to
        // finish.
        synchronized (this) {
            DirectoryContext ctx = null;
            NamingException firstException = null;
            Meter pchLdapConnectionRequestsInProgress;
            Duration pchLdapConnectionDuration;
            long sTime = 0, eTime = 0;
            boolean isSummaryTraceEnabled = logger.isSummaryTraceEnabled();
            boolean isTimerTraceEnabled = logger.isTimerTraceEnabled();

            int retries = 0;

            // choose a good URL item
            if (mActiveUrl == null) {
                // first-time entry, or after encountering a failure from client's side with fresh load of the list
                List<String> urlList;

                // client does not keep hold of a connection (first-time entry), call full-trying (not to exclude NOWHERE element)
                // reload the URL list
                urlList = reloadUrl();
                mCursor.enterTryingMode(urlList, false);
                mCursor.nextCursor();
                mActiveUrl = mCursor.getCurrUrlItem();
                setLogged(false);

            } else if (renewEndpoints) {
                // client holds a good connection, but still need to probe to find the next host (failover)

                List<String> urlList;

                // keep the good-enough CHOSEN URL, call good-trying (to exclude the failed ONE) while reloading the
                // list
                urlList = reloadUrl();
                // Renewal skips the URL now in use: its index is recorded as failed before the
                // walk restarts from 0.
                mCursor.enterTryingMode(urlList, true);
                mCursor.nextCursor();
                mActiveUrl = mCursor.getCurrUrlItem();
                setLogged(false);

            }

            // connect to current URL, or the next one after each failure, until the list is exhausted

            while (true) // only leave the loop after successful connection, or when no URL is left
            {
                // do a connection, using the urlItem value just obtained
                if (mActiveUrl == null) {
                    break;
                }
                env.put(javax.naming.Context.PROVIDER_URL, mActiveUrl);

                // try to connect the connection
                // the connect attempt is wrapped by a try-catch-finally block, in order to create PCH info

                try {
                    if (isTimerTraceEnabled) {
                        sTime = ProviderUtil.nanoTime();
                    }

                    // generate PCH data
                    pchLdapConnectionRequestsInProgress = null;
                    pchLdapConnectionDuration = null;
                    // The in-progress meter goes up here and down in the inner finally, so it
                    // stays balanced when the DirectoryContext constructor throws.
                    if (PCH.isRunning) {
                        StringBuffer buf = new StringBuffer();

                        buf.append("DirectoryServer").append('-').append(mActiveUrl);

                        String providerName = buf.toString();

                        pchLdapConnectionRequestsInProgress = PCH.lookupMeterByServerCategory(providerName,
                                "LDAP Connection", "Requests In Progress");
                        pchLdapConnectionDuration = PCH.lookupDurationByServerCategory(providerName,
                                "LDAP Connection", "Requests",
                                "Duration");

                        pchLdapConnectionRequestsInProgress.incrementValue(1L);
                        pchLdapConnectionDuration.start();
                    }

                    try {
                        ctx = new DirectoryContext(env, mHost, mPort, mPrincipal, mCredential, mIsSSLEnabled);
                    } finally {
                        // log the PCH info
                        if (PCH.isRunning) {
                            pchLdapConnectionDuration.stop(true);
                            pchLdapConnectionRequestsInProgress.incrementValue(-1L);
                        }

                        if (isTimerTraceEnabled) {
                            eTime = ProviderUtil.nanoTime();
                            ProviderUtil.logTime(sTime, eTime, logger, "try connecting to directory service", mActiveUrl);
                        }
                    }

                    // no exception occurs, reaching here
                    if (logger.isInfoEnabled() && !isLogged()) {
                        String msg = MessageFormat.format("Succeeded connecting to {0}", mActiveUrl);
                        logger.info(msg);

                        setLogged(true);
                    }

                    // Leaving trying mode keeps the cursor on this index. A later failure of this
                    // URL then enters good-trying with this index excluded.
                    mCursor.quitTryingMode();

                    return ctx; // success. Only successful way out of this method.

                } catch (Exception ex) {
                    String urlMsg = mActiveUrl; // log url-item info even when error

                    mActiveUrl = null; // prevent incorrect client app to establish a connection based on failure
                    setLogged(false);

                    if (firstException == null) {
                        firstException = new NamingException("Failed connecting to " + urlMsg);
                        firstException.initCause(ex);
                    }

                    // the context is probing the hosts, no chosen one is established
                    // just return the firstException
                    if (inPingMode) {
                        // Ping mode tests only the current URL. mActiveUrl is already null, so the
                        // next call starts a full walk.
                        throw firstException;
                    }

                    // log the failure regardless
                    if (logger.isWarnEnabled()) {
                        String msg = MessageFormat.format("Failed connecting to current URL [{0}].", urlMsg);
                        logger.warn(msg);
                    }

                    // log the failure reason in the summary trace
                    if (isSummaryTraceEnabled) {
                        String msg = MessageFormat
                                .format("Reason of connection failure to [{0}]: {1}", urlMsg, ex);
                        logger.traceSummary(msg);
                    }

                    // assume all URL items have been looped thru once when reaching the abs first
                    if (!mCursor.isInTryingMode()) {
                        List<String> urlList = reloadUrl();
                        mCursor.enterTryingMode(urlList, true);
                    }

                    // move the cursor, increment the relative index of the old failure position
                    mCursor.nextCursor();
                    mActiveUrl = mCursor.getCurrUrlItem();

                    if (logger.isInfoEnabled()) {
                        String msg = MessageFormat.format("Trying to fail over to next URL [{0}].",
                                mActiveUrl);
                        logger.info(msg);
                    }

                    // if reaching the end of trying list, then break
                    if (mActiveUrl == null) {
                        // mActiveUrl stays null, so the next call reloads and walks the full list
                        // again.
                        break;
                    }

                } // end of catch-blcok

            } // end of while-Loop

            // failing to use any of the listed LDAP host
            if (firstException == null) {
                firstException = new NamingException("Invalid LDAP URL");
            }

            // throw the first connection failure
            throw firstException;
        }
    }

    // ///////////////////////////////////////////////////////////////////////////
    // <summary>
    // Returns the list of LDAP URLs built from the configured host/port pairs. The list is built on the first call
    // and reused afterwards.
    // </summary>
    // <returns>the list of LDAP URLs to try</returns>
    // ///////////////////////////////////////////////////////////////////////////
    private List<String> reloadUrl() {
        // Despite its name, this builds the list only on the first call; later calls return the
        // same cached list. The private getUrlList used here does no DNS lookup or ping, unlike
        // the static one in the base class. Host names go into the URLs as configured.
        if (logger.isInfoEnabled()) {
            String s = String.format("Start resolving LDAP URL for host=[%s], port=[%s]", mHost, mPort);
            logger.info(s);
        }

        // build the URL list once
        if (mUrlList == null) {
            this.mUrlList = getUrlList(mDSHostList);
        }

        if (logger.isSummaryTraceEnabled()) {
            String s = String.format("Host value [%s] is interpreted as a failover list.", mHost);
            logger.traceSummary(s);
        }

        if (logger.isInfoEnabled()) {
            logger.info("Final LDAP URL list: " + mUrlList.toString());
        }

        return mUrlList;
    }

    // ///////////////////////////////////////////////////////////////////////////
    // <summary>
    // Use the list of host ports (String) to convert them into LDAP URL equivalent into a list, and returns the
    // resulting list
    // </summary>
    // <returns>converted URL list (ldap:// or ldaps://)</returns>
    // ///////////////////////////////////////////////////////////////////////////
    private List<String> getUrlList(ArrayList<DirectoryServerHost> dsHostList) {
        // Side effect: getHostMode reports MultiPair only after the first reloadUrl.
        mHostMode = DirectoryHostMode.MultiPair;

        List<String> urlList = new ArrayList<String>();

        int len = dsHostList.size();

        // for every pair, compose a LDAP URL and assemble the entire list
        for (int i = 0; i < len; i++) {
            DirectoryServerHost dsHost = dsHostList.get(i);

            // Null pairs and empty URLs are dropped. So this list can be shorter than the pair
            // list, and cursor indexes refer to it, not to the pairs.
            if (dsHost != null) {
                String urlItem = ProviderUtil.composeLDAPURL(dsHost.host, dsHost.port);

                if (urlItem != null && urlItem.length() > 0) {
                    // Add this URL item to the list.
                    urlList.add(urlItem);
                }
            }
        }

        return urlList;
    }

}
