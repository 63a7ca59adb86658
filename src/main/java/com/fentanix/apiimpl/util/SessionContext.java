package com.fentanix.apiimpl.util;

import com.fentanix.api.core.Connection;

/**
 * The connection through which the current thread works with the engine, when the API layer has
 * set one.
 */
public class SessionContext
{
    private static final ThreadLocal<Connection> currentConnection = new ThreadLocal<Connection>();

    /** Returns the connection of the current thread, or null. */
    public static Connection getCurrentConnection()
    {
        return currentConnection.get();
    }

    /** Sets the connection of the current thread; null clears it. */
    public static void setCurrentConnection(Connection conn)
    {
        if (conn == null)
            currentConnection.remove();
        else
            currentConnection.set(conn);
    }
}
