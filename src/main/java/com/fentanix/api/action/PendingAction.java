package com.fentanix.api.action;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * An action requested on an object that is carried out when the object is saved. Besides the
 * arguments of its kind, an action carries named values that the server passes between the
 * steps that carry it out.
 */
public class PendingAction implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, Object> values = new HashMap<String, Object>();

    /**
     * Sets a named value; null removes it.
     */
    public void putValue(String name, Object value) {
        if (value == null) {
            values.remove(name);
        } else {
            values.put(name, value);
        }
    }

    public Object getObjectValue(String name) {
        return values.get(name);
    }

    public String getStringValue(String name) {
        return (String) values.get(name);
    }

    public Boolean getBooleanValue(String name) {
        return (Boolean) values.get(name);
    }
}
