package com.fentanix.api.util;

import com.fentanix.api.constants.ConfigurationParameter;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The configuration parameters of a connection, by parameter.
 */
public class ConfigurationParameters implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final Map<ConfigurationParameter, Object> values = new HashMap<ConfigurationParameter, Object>();

    /** Sets a parameter; a null value removes it. */
    public void setParameter(ConfigurationParameter param, Object value)
    {
        if (value == null)
            values.remove(param);
        else
            values.put(param, value);
    }

    /** Returns the value of a parameter, or null if not set. */
    public Object getParameter(ConfigurationParameter param)
    {
        return values.get(param);
    }
}
