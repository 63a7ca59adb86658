package com.fentanix.api.util;

import java.security.AccessController;
import java.util.Locale;

import javax.security.auth.Subject;

/**
 * The context of the user on whose behalf the current thread calls the engine: the locale of the
 * caller and the caller's subject. Each thread has its own context; {@link #get()} creates one
 * the first time.
 */
public class UserContext
{
    private static final ThreadLocal<UserContext> current = new ThreadLocal<UserContext>();

    private Locale locale = null;

    public UserContext()
    {
    }

    /** Returns the context of the current thread, created if the thread has none. */
    public static UserContext get()
    {
        UserContext uc = current.get();
        if (uc == null)
        {
            uc = new UserContext();
            current.set(uc);
        }
        return uc;
    }

    /**
     * Sets the context of the current thread.
     * @param uc the context; null removes it, so the next {@link #get()} creates a new one
     */
    public static void set(UserContext uc)
    {
        if (uc == null)
            current.remove();
        else
            current.set(uc);
    }

    /** Returns the locale of the caller; the default locale if none was set. */
    public Locale getLocale()
    {
        return (locale != null) ? locale : Locale.getDefault();
    }

    /** Sets the locale of the caller. */
    public void setLocale(Locale locale)
    {
        this.locale = locale;
    }

    /**
     * Returns the subject the current thread runs as (the JAAS subject of its access control
     * context), or null if it runs as none.
     */
    public Subject getSubject()
    {
        return Subject.getSubject(AccessController.getContext());
    }
}
