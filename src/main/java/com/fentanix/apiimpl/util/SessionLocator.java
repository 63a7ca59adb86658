package com.fentanix.apiimpl.util;

import com.fentanix.api.core.Connection;

import java.lang.reflect.Constructor;

/**
 * Finds the session through which a connection works with the engine. Inside the server, on a
 * thread that runs a server call (see {@link #setEnableServerSession(boolean)}), that is a server
 * session, which works with the engine directly. The server session class belongs to the engine
 * and is loaded through the class loader the engine sets.
 */
public class SessionLocator
{
    /** The class of the engine's server sessions. */
    private static final String SERVER_SESSION_CLASS = "com.fentanix.engine.context.ServerSession";

    private static volatile ClassLoader classLoader = null;

    private static final ThreadLocal<Boolean> serverSessionEnabled = new ThreadLocal<Boolean>();

    /** Sets the class loader that loads the server session class. */
    public static void setClassLoader(ClassLoader loader)
    {
        classLoader = loader;
    }

    /** Sets whether the current thread runs a server call and so uses server sessions. */
    public static void setEnableServerSession(boolean enable)
    {
        if (enable)
            serverSessionEnabled.set(Boolean.TRUE);
        else
            serverSessionEnabled.remove();
    }

    /**
     * Returns a session for the connection: a new server session on a thread that runs a server
     * call. The server session is made with its constructor taking a connection if it has one,
     * else with its constructor without parameters.
     * @throws IllegalStateException if the thread runs no server call, or the server session
     *         cannot be made
     */
    public static Object getSession(Connection conn)
    {
        if (!Boolean.TRUE.equals(serverSessionEnabled.get()))
            throw new IllegalStateException("No session: the current thread runs no server call");
        try
        {
            ClassLoader cl = (classLoader != null) ? classLoader : SessionLocator.class.getClassLoader();
            Class c = Class.forName(SERVER_SESSION_CLASS, true, cl);
            for (Constructor k : c.getDeclaredConstructors())
            {
                Class[] p = k.getParameterTypes();
                if (p.length == 1 && conn != null && p[0].isAssignableFrom(conn.getClass()))
                {
                    k.setAccessible(true);
                    return k.newInstance(new Object[] { conn });
                }
            }
            Constructor k = c.getDeclaredConstructor();
            k.setAccessible(true);
            return k.newInstance();
        }
        catch (Exception e)
        {
            throw new IllegalStateException("Cannot make a server session", e);
        }
    }
}
