package com.fentanix.apiimpl.util;

import com.fentanix.api.util.UserContext;

import javax.security.auth.Subject;

/**
 * The impersonation a thread runs under: the token, the subject of the service that impersonates
 * and the user context saved when the impersonation began. A thread has one slot for the unified
 * login and one for server communication.
 */
public class UnifiedContext
{
    private static final ThreadLocal<UnifiedContext> unified = new ThreadLocal<UnifiedContext>();
    private static final ThreadLocal<UnifiedContext> serverComm = new ThreadLocal<UnifiedContext>();

    private UniToken token;
    private Subject subject;
    private UserContext savedContext;

    /**
     * @param token the impersonation token
     * @param subject the subject of the impersonating service; may be null
     * @param savedContext the user context to restore when the impersonation ends; may be null
     */
    public UnifiedContext(UniToken token, Subject subject, UserContext savedContext)
    {
        this.token = token;
        this.subject = subject;
        this.savedContext = savedContext;
    }

    /** Returns the unified login context of the current thread, or null. */
    public static UnifiedContext get()
    {
        return unified.get();
    }

    /** Sets the unified login context of the current thread; null clears it. */
    public static void set(UnifiedContext ctx)
    {
        if (ctx == null)
            unified.remove();
        else
            unified.set(ctx);
    }

    /** Returns the server communication context of the current thread, or null. */
    public static UnifiedContext getServerCommCtx()
    {
        return serverComm.get();
    }

    /** Sets the server communication context of the current thread; null clears it. */
    public static void setServerCommCtx(UnifiedContext ctx)
    {
        if (ctx == null)
            serverComm.remove();
        else
            serverComm.set(ctx);
    }

    public Subject getSubject()
    {
        return subject;
    }

    public UserContext getSavedContext()
    {
        return savedContext;
    }

    /** Destroys the token and drops the references this context holds. */
    public void destroy()
    {
        if (token != null)
            token.destroy();
        token = null;
        subject = null;
        savedContext = null;
    }

    public String toString()
    {
        return "UnifiedContext[token=" + (token != null ? "set" : "none") + ", subject=" + subject + "]";
    }
}
