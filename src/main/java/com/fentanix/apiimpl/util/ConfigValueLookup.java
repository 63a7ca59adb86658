package com.fentanix.apiimpl.util;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Looks up configuration settings by name. A setting is a JVM system property
 * (<code>-Dname=value</code>); a value given to {@link #setValue(String, String)} while the server
 * runs takes the place of the system property of the same name. The typed getters return the
 * caller's default when the setting is absent or is not a valid value of the type.
 */
public class ConfigValueLookup
{
    /** Values set while the server runs, by name. They win over system properties. */
    private static final Map<String, String> setValues = new ConcurrentHashMap<String, String>();

    /**
     * Returns the value of a setting, or null if it is not set.
     * @param name the name of the setting
     */
    public static String lookupValue(String name)
    {
        if (name == null)
            return null;
        String value = setValues.get(name);
        if (value == null)
        {
            try
            {
                value = System.getProperty(name);
            }
            catch (SecurityException e)
            {
                value = null;
            }
        }
        return value;
    }

    /**
     * Returns the value of a setting, or the default if it is not set.
     * @param name the name of the setting
     * @param defaultValue the value to return when the setting is absent; may be null
     */
    public static String getValue(String name, String defaultValue)
    {
        String value = lookupValue(name);
        return (value != null) ? value : defaultValue;
    }

    /**
     * Sets the value of a setting for the rest of the run; a null value removes a value set
     * before, so that the system property (if any) applies again.
     * @param name the name of the setting
     * @param value the value
     */
    public static void setValue(String name, String value)
    {
        if (name == null)
            return;
        if (value == null)
            setValues.remove(name);
        else
            setValues.put(name, value);
    }

    /**
     * Returns a setting as a boolean: "true" or "false" in any case; anything else gives the
     * default.
     */
    public static boolean getValueAsBoolean(String name, boolean defaultValue)
    {
        String value = lookupValue(name);
        if (value != null)
        {
            value = value.trim();
            if ("true".equalsIgnoreCase(value))
                return true;
            if ("false".equalsIgnoreCase(value))
                return false;
        }
        return defaultValue;
    }

    /** Returns a setting as an int; a value that is not a decimal int gives the default. */
    public static int getValueAsInt(String name, int defaultValue)
    {
        String value = lookupValue(name);
        if (value != null)
        {
            try
            {
                return Integer.parseInt(value.trim());
            }
            catch (NumberFormatException e)
            {
                // not a number: the default applies
            }
        }
        return defaultValue;
    }

    /** Returns a setting as a long; a value that is not a decimal long gives the default. */
    public static long getValueAsLong(String name, long defaultValue)
    {
        String value = lookupValue(name);
        if (value != null)
        {
            try
            {
                return Long.parseLong(value.trim());
            }
            catch (NumberFormatException e)
            {
                // not a number: the default applies
            }
        }
        return defaultValue;
    }

    /** Returns a setting as a float; a value that is not a number gives the default. */
    public static float getValueAsFloat(String name, float defaultValue)
    {
        String value = lookupValue(name);
        if (value != null)
        {
            try
            {
                return Float.parseFloat(value.trim());
            }
            catch (NumberFormatException e)
            {
                // not a number: the default applies
            }
        }
        return defaultValue;
    }

    /**
     * Returns all settings by name: the system properties, with the values set while the server
     * runs in place of those of the same name. The map is a copy.
     */
    public static Map<String, String> getConfiguredValues()
    {
        Map<String, String> all = new HashMap<String, String>();
        try
        {
            Properties props = System.getProperties();
            for (Enumeration e = props.propertyNames(); e.hasMoreElements();)
            {
                String name = (String) e.nextElement();
                String value = props.getProperty(name);
                if (value != null)
                    all.put(name, value);
            }
        }
        catch (SecurityException e)
        {
            // system properties not readable: only the set values
        }
        all.putAll(setValues);
        return all;
    }
}
