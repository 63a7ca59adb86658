/*
 * Finds the run-as subject and runs actions as a subject through WebSphere's WSSubject, reached by
 * reflection, and falls back to J2EEUtil's JAAS means when that class or method cannot be used.
 * The transaction manager comes from a static factory method rather than from a JNDI lookup.
 */
package com.fentanix.apiimpl.util;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.PrivilegedExceptionAction;

import javax.naming.Context;
import javax.security.auth.Subject;
import javax.transaction.TransactionManager;

/**
 * {@link J2EEUtil} for WebSphere: the current subject and running as a subject go through
 * com.ibm.websphere.security.auth.WSSubject, and the transaction manager comes from
 * com.ibm.ws.Transaction.TransactionManagerFactory (both reached by reflection, so that this
 * class loads without WebSphere).
 */
public class J2EEUtilWS extends J2EEUtil
{
    private static final String WSSUBJECT_CLASS = "com.ibm.websphere.security.auth.WSSubject";
    private static final String TM_FACTORY_CLASS = "com.ibm.ws.Transaction.TransactionManagerFactory";

    protected J2EEUtilWS()
    {
    }

    public Subject getAmbientSubject()
    {
        try
        {
            Method m = Class.forName(WSSUBJECT_CLASS).getMethod("getRunAsSubject");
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
            m = Class.forName(WSSUBJECT_CLASS).getMethod("doAs", Subject.class, PrivilegedExceptionAction.class);
        }
        catch (Exception e)
        {
            // Only a failed method lookup falls back, so an action that fails inside doAs is not
            // run a second time through JAAS.
            return super.doAs(subject, action);
        }
        try
        {
            return m.invoke(null, subject, action);
        }
        catch (InvocationTargetException e)
        {
            // Invoke wraps what doAs threw, and a PrivilegedActionException inside is unwrapped
            // too, so callers get the action's own exception. Any other Throwable is rethrown as
            // an Error.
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
        try
        {
            Method m = Class.forName(TM_FACTORY_CLASS).getMethod("getTransactionManager");
            // The factory method is static, so it is invoked with a null target.
            return (TransactionManager) m.invoke(null);
        }
        catch (Exception e)
        {
            // Every reflection or call failure ends here, and no JNDI name is tried as a fallback.
            throw new EngineRuntimeException(e, ExceptionCode.E_UNEXPECTED_EXCEPTION,
                                             new Object[] { TM_FACTORY_CLASS });
        }
    }
}
