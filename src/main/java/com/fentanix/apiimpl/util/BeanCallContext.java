package com.fentanix.apiimpl.util;

import java.security.Principal;

/**
 * The state of the current call into the server's entry point that lasts for the call: the user
 * an impersonation token stands for, once resolved. Each thread has its own.
 */
public class BeanCallContext
{
    private static final ThreadLocal<BeanCallContext> current = new ThreadLocal<BeanCallContext>()
    {
        protected BeanCallContext initialValue()
        {
            return new BeanCallContext();
        }
    };

    private Principal impersonatedUser = null;

    /** Returns the context of the current thread. */
    public static BeanCallContext getContext()
    {
        return current.get();
    }

    /** Returns the impersonated user, or null. */
    public Principal getImpersonatedUser()
    {
        return impersonatedUser;
    }

    public void setImpersonatedUser(Principal user)
    {
        this.impersonatedUser = user;
    }
}
