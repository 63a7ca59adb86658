package com.fentanix.pch;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes the counters of an application available to monitoring: while a listener is open, its
 * application's root container is listed among the registered applications, until
 * {@link #shutdown()}.
 */
public class Listener
{
    private static final List<Listener> registered = new ArrayList<Listener>();

    private final String appName;
    private final String version;
    private final Container root;

    /**
     * Registers an application.
     * @param appName the application name
     * @param version the application version
     * @param root the root container of the application's counters
     */
    public Listener(String appName, String version, Container root)
    {
        this.appName = appName;
        this.version = version;
        this.root = root;
        synchronized (registered)
        {
            registered.add(this);
        }
    }

    /** Unregisters the application. */
    public void shutdown()
    {
        synchronized (registered)
        {
            registered.remove(this);
        }
    }

    public String toString()
    {
        return "Listener[" + appName + " " + version + "]";
    }
}
