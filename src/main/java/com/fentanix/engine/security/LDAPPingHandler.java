/*
 * Finds a reachable LDAP server among candidate URLs by starting one daemon LDAPPingThread per
 * URL, each of which calls back into pingUrl on its own thread. A successful simple bind adds the
 * URL to the shared queue mQueue and notifies this handler's monitor. getFirstAvailableURL returns
 * the queue head, waiting on this object in up to six 10-second slices, and throws
 * RuntimeException if no URL arrives. mQueue is never cleared, so a handler that is reused returns
 * a head left by an earlier call.
 */
package com.fentanix.engine.security;

import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.util.Logger;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.ldap.InitialLdapContext;

public class LDAPPingHandler
{
    private static final Logger logger = Logger.getLogger(LDAPPingHandler.class, SubSystem.Security);
    /**
     * URLs in the order their pings succeeded, written by ping threads and read by the caller; the
     * head is the first server that answered.
     */
    private final ConcurrentLinkedQueue<String> mQueue = new ConcurrentLinkedQueue<String>();

    public LDAPPingHandler()
	{
	}

    /**
     * Ping each of the URLs with a thread.
     *
     * @param urlList   -  List<String>
     *                     The URLs to ping.
     * @param principal -  String
     *                     The principal.
     * @param credential - String
     *                     The credential.
     * @return - The first URL item which gets the successful ping.
     */
	public String getFirstAvailableURL(ArrayList<String> urlList,
                                       String principal,
                                       String credential,
                                       boolean isSSLEnabled)
	{
        int urlListLen = urlList.size();
        for (int j=0; j<urlListLen; j++)
        {
            String url = urlList.get(j);
            // Each thread gets this handler so that its run method reports back through pingUrl
            // and the shared queue.
            LDAPPingThread t = new LDAPPingThread(this, url, principal, credential, isSSLEnabled);
            // Sets all thread created by Content Engine as daemon threads to prevent JAVA client
            // from waiting for our threads' completion before exit.
            t.setDaemon(true);
            t.start();
        }

        String firstAvailableURL = null;
        // If a URL is already reachable, return it immediately
        // and let other threads run/finish in background.
        firstAvailableURL = mQueue.peek();
        if (firstAvailableURL != null)
            return(firstAvailableURL);

        // Let the main CE thread to "wait" for all threads' completion for at most 1 minute.
        final int tries = 6;
        for (int i=0; i<tries; i++)
        {
            try
            {
                synchronized (this)
                {
                    // Checking under the lock keeps a notification from being lost: pingUrl adds
                    // to the queue before taking the lock, so either the URL is already visible
                    // here or its notify comes after wait releases the lock.
                    if (mQueue.peek() == null)
                        this.wait(10000);
                }
            }
            catch (InterruptedException ex)
            {
                // The interrupt is logged, the interrupt status is restored, and waiting stops.
                if (logger.isWarnEnabled()==true)
                {
                    String msg = String.format("Thread %s is interrupted. RootCause: %s", 
                                               Thread.currentThread().getName(), 
                                               ex.toString());
                    logger.warn(msg);
                }
                // Restoring the interrupt flag lets the caller see the interrupt; the head at this
                // moment may be null, which leads to the exception below.
                Thread.currentThread().interrupt();
                firstAvailableURL = mQueue.peek();
                break;
            }

            firstAvailableURL = mQueue.peek();
            if (firstAvailableURL != null)
                break;
        }

        // For example, an empty urlList starts no threads, so all six waits run out and this
        // branch throws.
        if (firstAvailableURL == null)
        {
            StringBuffer buf = new StringBuffer();
            buf.append("Content Engine tried 1 minute but could not connect to any of the URLs ");
            buf.append(urlList.toString());
            buf.append("\n");
            buf.append("Please make sure at least one of them is reachable from Content Engine server.");
            throw new RuntimeException(buf.toString());
        }

        if (logger.isSummaryTraceEnabled()==true)
        {
            String msg = String.format("After pinging each one, the first available URL is [%s]", firstAvailableURL);
            logger.traceSummary(msg);
        }

        return(firstAvailableURL);
	}

    /**
     * A failed ping leaves the queue unchanged and sends no notification.
     */
    public void pingUrl(String url, String principal, String credential, boolean isSSLEnabled)
    {
        boolean sucessful = ping(url, principal, credential, isSSLEnabled);
        if (sucessful == true)
        {
            // The URL is added before notifying so that the woken caller's peek finds it.
            mQueue.add(url);

            // There may still be other threads pinging URLs,
            // Notify the waiting thread that a new URL is available.
            synchronized (this)
            {
                // notify wakes only one thread waiting on this handler.
                this.notify();
            }
        }
    }

    /**
     * Treats a URL as available when an InitialLdapContext can be built with a simple bind; the
     * context is closed right away.
     */
    private boolean ping(String url, String principal, String credential, boolean isSSLenabled)
    {
        boolean isSummaryTraceEnabled = logger.isSummaryTraceEnabled();
        boolean isTimerTraceEnabled = logger.isTimerTraceEnabled();
        long sTime = 0L, eTime = 0L;

        final Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.PROVIDER_URL, url);
        env.put(Context.SECURITY_PRINCIPAL, principal);
        env.put(Context.SECURITY_CREDENTIALS, credential);
        env.put("java.naming.ldap.version", "3");
        if (isSSLenabled)
        {
            env.put(Context.SECURITY_PROTOCOL, "ssl");
        }
        // With "throw", a referral raises an exception instead of being followed, so it counts as
        // a failed ping.
        env.put(Context.REFERRAL, "throw");
        InitialLdapContext ctx = null;
        boolean successful = false;

        try
        {
            if (isTimerTraceEnabled)
            {
                sTime = ProviderUtil.nanoTime();
            }

            ctx = new InitialLdapContext(env, null);

            if (isTimerTraceEnabled)
            {
                eTime = ProviderUtil.nanoTime();
                String str = "ping URL";
                ProviderUtil.logTime(sTime, eTime, logger, str, url);
            }

            successful = true;
            if (isSummaryTraceEnabled)
            {
                String msg = String.format("URL (%s) is available.", url);
                logger.traceSummary(msg);
            }
        }
        catch (Throwable t)
        {
            // Any Throwable, not only NamingException, counts as failure; elapsed time is still
            // logged so slow failures show up in timer traces.
            if (isTimerTraceEnabled)
            {
                eTime = ProviderUtil.nanoTime();
                String str = "ping URL";
                ProviderUtil.logTime(sTime, eTime, logger, str, url);
            }

            successful = false;
            if (isSummaryTraceEnabled)
            {
                String msg = String.format("Thread '%s' failed connecting to '%s'. RootCause: %s",
                                           Thread.currentThread().getName(),
                                           url,
                                           t.toString());
                logger.traceSummary(msg);
            }
        }
        finally
        {
            // Errors from close are ignored because the result is already decided.
            if (ctx != null) try { ctx.close(); } catch (NamingException ex) { }
        }

        return (successful);
    }
}
