package com.fentanix.apiimpl.util;

import com.fentanix.api.constants.ConfigurationParameter;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.ConfigurationParameters;
import com.fentanix.apiimpl.core.ConnectionImpl;

import java.security.AccessController;
import java.security.Principal;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Iterator;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.security.auth.Subject;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.TransactionManager;
import javax.transaction.UserTransaction;

/**
 * Access to the services of the application server the engine runs in: the caller's subject,
 * running as a subject, and the transaction services. This class uses the standard Java EE and
 * JAAS means; the subclasses for the known servers ({@link J2EEType}) add what differs there.
 */
public class J2EEUtil
{
    /** The JNDI names under which servers commonly bind their transaction manager. */
    private static final String[] TRANSACTION_MANAGER_NAMES = {
        "java:comp/TransactionManager", "java:/TransactionManager", "java:appserver/TransactionManager"
    };

    private static J2EEUtil instance = null;

    protected J2EEUtil()
    {
    }

    /** Returns the utility for the application server the engine runs in. */
    public static synchronized J2EEUtil getInstance()
    {
        if (instance == null)
        {
            switch (J2EEType.getAppServerType())
            {
            case J2EEType.APP_SERVER_WEBLOGIC:
                instance = new J2EEUtilWL();
                break;
            case J2EEType.APP_SERVER_WEBSPHERE:
                instance = new J2EEUtilWS();
                break;
            case J2EEType.APP_SERVER_JBOSS:
                instance = new J2EEUtilJB();
                break;
            case J2EEType.APP_SERVER_JBOSS_6EAP:
            case J2EEType.APP_SERVER_JBOSS_6EAP_REMOTE:
                instance = new J2EEUtilJB6EAP();
                break;
            default:
                instance = new J2EEUtil();
                break;
            }
        }
        return instance;
    }

    /**
     * Returns the JNDI environment for reaching the engine: the JNDI system properties that are
     * set, with the entries of the connection's EJB_CONTEXT_PROPERTIES parameter
     * ("name=value" pairs separated by ';') on top. Null if there are none.
     * @param conn the connection, or null
     */
    public static Properties getEJBJndiEnvironment(ConnectionImpl conn)
    {
        Properties env = new Properties();
        String[] names = { Context.INITIAL_CONTEXT_FACTORY, Context.PROVIDER_URL, Context.URL_PKG_PREFIXES,
                           Context.SECURITY_PRINCIPAL, Context.SECURITY_CREDENTIALS };
        for (int i = 0; i < names.length; i++)
        {
            String v = System.getProperty(names[i]);
            if (v != null)
                env.put(names[i], v);
        }
        ConfigurationParameters params = (conn != null) ? conn.getParameters() : null;
        Object props = (params != null) ? params.getParameter(ConfigurationParameter.EJB_CONTEXT_PROPERTIES) : null;
        if (props != null)
        {
            String[] pairs = props.toString().split(";");
            for (int i = 0; i < pairs.length; i++)
            {
                int eq = pairs[i].indexOf('=');
                if (eq > 0)
                    env.put(pairs[i].substring(0, eq).trim(), pairs[i].substring(eq + 1).trim());
            }
        }
        return env.isEmpty() ? null : env;
    }

    /** Returns the subject the current thread runs as, or null. */
    public Subject getAmbientSubject()
    {
        return Subject.getSubject(AccessController.getContext());
    }

    /** Returns the principal the current thread runs as (the first of its subject), or null. */
    public Principal getCurrentPrincipal()
    {
        Subject s = getAmbientSubject();
        if (s == null)
            return null;
        Iterator it = s.getPrincipals().iterator();
        return it.hasNext() ? (Principal) it.next() : null;
    }

    /**
     * Runs an action as a subject.
     * @return the action's result
     * @throws Exception the exception the action threw
     */
    public Object doAs(Subject subject, PrivilegedExceptionAction action) throws Exception
    {
        try
        {
            return Subject.doAs(subject, action);
        }
        catch (PrivilegedActionException e)
        {
            throw e.getException();
        }
    }

    /**
     * Returns the transaction manager of the server.
     * @throws EngineRuntimeException E_UNEXPECTED_EXCEPTION if the server binds none under a known
     *         name
     */
    public TransactionManager getTransactionManager(Context ctx)
    {
        NamingException last = null;
        for (int i = 0; i < TRANSACTION_MANAGER_NAMES.length; i++)
        {
            try
            {
                return (TransactionManager) ctx.lookup(TRANSACTION_MANAGER_NAMES[i]);
            }
            catch (NamingException e)
            {
                last = e;
            }
        }
        throw new EngineRuntimeException(last, ExceptionCode.E_UNEXPECTED_EXCEPTION,
                                         new Object[] { "TransactionManager" });
    }

    /**
     * Returns the user transaction of the current component.
     * @throws EngineRuntimeException E_UNEXPECTED_EXCEPTION if it cannot be looked up
     */
    public UserTransaction getUserTransaction(Context ctx)
    {
        return (UserTransaction) lookup(ctx, "java:comp/UserTransaction");
    }

    /** Returns the JNDI name of the transaction synchronization registry. */
    public String getTransactionSynchronizationRegistryPath()
    {
        return "java:comp/TransactionSynchronizationRegistry";
    }

    /**
     * Returns whether the current thread runs in a global (JTA) transaction.
     * @throws EngineRuntimeException E_TRANSACTION_STATE_UNKNOWN if the status cannot be read
     */
    public Boolean isInGlobalTrans(Context ctx)
    {
        int status;
        try
        {
            TransactionManager tm = null;
            try
            {
                tm = getTransactionManager(ctx);
            }
            catch (EngineRuntimeException e)
            {
                // no transaction manager in JNDI: the user transaction tells the status as well
            }
            status = (tm != null) ? tm.getStatus() : getUserTransaction(ctx).getStatus();
        }
        catch (SystemException e)
        {
            throw new EngineRuntimeException(e, ExceptionCode.E_TRANSACTION_STATE_UNKNOWN, (Object[]) null);
        }
        return Boolean.valueOf(status != Status.STATUS_NO_TRANSACTION);
    }

    /** Looks a name up, failing with E_UNEXPECTED_EXCEPTION. */
    protected static Object lookup(Context ctx, String name)
    {
        try
        {
            return ctx.lookup(name);
        }
        catch (NamingException e)
        {
            throw new EngineRuntimeException(e, ExceptionCode.E_UNEXPECTED_EXCEPTION, new Object[] { name });
        }
    }
}
