/*
 * Finds the current subject and runs actions as a subject through a WebLogic security class
 * reached by reflection, and falls back to the JAAS means of J2EEUtil when that class or method
 * cannot be used. The transaction manager comes from a single JNDI name through J2EEUtil.lookup,
 * so a missing binding fails with E_UNEXPECTED_EXCEPTION.
 */
package com.fentanix.apiimpl.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.PrivilegedExceptionAction;

import javax.naming.Context;
import javax.security.auth.Subject;
import javax.transaction.TransactionManager;

/**
 * {@link J2EEUtil} for WebLogic: the current subject and running as a subject go through
 * weblogic.security.Security (reached by reflection, so that this class loads without WebLogic),
 * and the transaction manager is bound under "javax.transaction.TransactionManager".
 */
public class J2EEUtilWL extends J2EEUtil
{
    private static final String SECURITY_CLASS = "weblogic.security.Security";

    protected J2EEUtilWL()
    {
    }

    public Subject getAmbientSubject()
    {
        try
        {
            Method m = Class.forName(SECURITY_CLASS).getMethod("getCurrentSubject");
            return (Subject) m.invoke(null);
        }
        catch (Exception e)
        {
            // Any failure, whether a missing class, a missing method or a failed call, falls back
            // to the subject of the access control context.
            return super.getAmbientSubject();
        }
    }

    public Object doAs(Subject subject, PrivilegedExceptionAction action) throws Exception
    {
        Method m;
        try
        {
            m = Class.forName(SECURITY_CLASS).getMethod("runAs", Subject.class, PrivilegedExceptionAction.class);
        }
        catch (Exception e)
        {
            // Only a failed method lookup falls back, so an action that fails inside runAs is not
            // run a second time through JAAS.
            return super.doAs(subject, action);
        }
        try
        {
            return m.invoke(null, subject, action);
        }
        catch (InvocationTargetException e)
        {
            // Removes both reflection and PrivilegedActionException wrapping, so callers see the
            // exception the action itself threw.
            Throwable t = e.getTargetException();
            if (t instanceof java.security.PrivilegedActionException)
                t = ((java.security.PrivilegedActionException) t).getException();
            if (t instanceof Exception)
                throw (Exception) t;
            throw (Error) t;
        }
    }

    public TransactionManager getTransactionManager(Context ctx)
    {
        return (TransactionManager) lookup(ctx, "javax.transaction.TransactionManager");
    }
}
