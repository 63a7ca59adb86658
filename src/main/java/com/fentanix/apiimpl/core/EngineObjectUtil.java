package com.fentanix.apiimpl.core;

import com.fentanix.api.core.EngineObject;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Relates engine class names to the API interfaces and implementation classes.
 */
public final class EngineObjectUtil {

    /** Packages of the API interfaces, searched in this order. */
    private static final String[] API_PACKAGES = { "core", "admin", "events", "security", "sweep", "publishing",
        "replication", "meta", "query", "util", "collection" };

    /**
     * Classes a session of an older release may not know, which it gets as their superclass.
     * Sessions of this server are all of its own release, so there are none.
     */
    private static final Set RECENTLY_ADDED_CLASSES = Collections.EMPTY_SET;

    private static final Map apiClasses = new ConcurrentHashMap();

    private EngineObjectUtil() {
    }

    /**
     * @return the engine class name an API interface or implementation class stands for (its
     *         simple name, without an "Impl" suffix)
     */
    public static String getAPIClassName(Class c) {
        String name = c.getName().substring(c.getName().lastIndexOf('.') + 1);
        return name.endsWith("Impl") ? name.substring(0, name.length() - 4) : name;
    }

    /**
     * @param className the symbolic name of a class the API has an interface for
     * @param loader the class loader to load the interface with, or null for this class's loader
     * @return the API interface of the class, or {@link EngineObject} when the API has none
     */
    public static Class getClassByName(String className, ClassLoader loader) {
        Class c = (Class) apiClasses.get(className);
        if (c != null)
            return c;
        ClassLoader cl = loader != null ? loader : EngineObjectUtil.class.getClassLoader();
        for (int i = 0; c == null && i < API_PACKAGES.length; i++) {
            try {
                c = Class.forName("com.fentanix.api." + API_PACKAGES[i] + "." + className, false, cl);
                if (!c.isInterface())
                    c = null;
            } catch (ClassNotFoundException e) {
                // not in this package
            }
        }
        if (c == null)
            c = EngineObject.class;
        apiClasses.put(className, c);
        return c;
    }

    /** @return whether the class is newer than the sessions the server serves know */
    public static boolean isRecentlyAddedClass(String className) {
        return RECENTLY_ADDED_CLASSES.contains(className);
    }
}
