/*
 * Thread that carries one URL and its bind settings to LDAPPingHandler.pingUrl, so each candidate
 * server is pinged concurrently.
 */
package com.fentanix.engine.security;

import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.util.Logger;

class LDAPPingThread extends Thread
{
    private static final Logger logger = Logger.getLogger(LDAPPingThread.class, SubSystem.Security);

    /**
     * Handler whose queue receives this URL if the ping succeeds.
     */
    private LDAPPingHandler mPingHandler;
    private String mUrl;
    private String mPrincipal;
    private String mCredential;
    private boolean mIsSSLenabled;

    public LDAPPingThread(LDAPPingHandler pingHandler,
                          String url,
                          String principal,
                          String credential,
                          boolean isSSLenabled)
    {
        mPingHandler = pingHandler;
        mUrl = url;
        mPrincipal = principal;
        mCredential = credential;
        mIsSSLenabled = isSSLenabled;
    }

    /**
     * Runs the ping on this thread; its outcome reaches the waiting caller only through the
     * handler's queue and notify.
     */
    @Override
    public void run()
    {
        if (logger.isSummaryTraceEnabled()==true)
        {
            String msg = String.format("Launched thread %s to ping URL %s.", Thread.currentThread().getName(), mUrl);
            logger.traceSummary(msg);
        }
        
        // The actual ping is done in LDAPPingHandler.
        mPingHandler.pingUrl(mUrl, mPrincipal, mCredential, mIsSSLenabled);
    }

}
