/*
 * Stand-in for the application server's JSON object model: a JSON object. A small working
 * replacement that hands parsing and writing on to wink-json4j.
 */
package com.ibm.json.java;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.wink.json4j.JSONArtifact;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.OrderedJSONObject;

/**
 * A JSON object: a map from names to values, kept in the order they were read or put. The values
 * are String, Long (whole numbers), Double, Boolean, null, JSONObject and JSONArray.
 */
public class JSONObject extends LinkedHashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    public JSONObject() {
    }

    /**
     * Parses JSON text whose top value is an object.
     * @throws IOException if the text is not a JSON object
     */
    public static JSONObject parse(String text) throws IOException {
        try {
            return (JSONObject) fromJson(new OrderedJSONObject(text));
        } catch (JSONException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /** The object as compact JSON text. */
    public String toString() {
        return toJson(this).toString();
    }

    /** Converts a value read by wink-json4j into this model. */
    static Object fromJson(Object value) {
        if (value instanceof OrderedJSONObject) {
            JSONObject obj = new JSONObject();
            OrderedJSONObject in = (OrderedJSONObject) value;
            for (Iterator it = in.getOrder(); it.hasNext();) {
                String key = (String) it.next();
                obj.put(key, fromJson(((Map) in).get(key)));
            }
            return obj;
        }
        if (value instanceof Map) {
            JSONObject obj = new JSONObject();
            for (Iterator it = ((Map) value).entrySet().iterator(); it.hasNext();) {
                Map.Entry e = (Map.Entry) it.next();
                obj.put(String.valueOf(e.getKey()), fromJson(e.getValue()));
            }
            return obj;
        }
        if (value instanceof Collection) {
            JSONArray arr = new JSONArray();
            for (Iterator it = ((Collection) value).iterator(); it.hasNext();)
                arr.add(fromJson(it.next()));
            return arr;
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte)
            return Long.valueOf(((Number) value).longValue());
        return value;
    }

    /**
     * Converts a value of this model to wink-json4j's for writing. A value of another kind is
     * written as its string.
     */
    static Object toJson(Object value) {
        try {
            if (value instanceof Map) {
                OrderedJSONObject obj = new OrderedJSONObject();
                for (Iterator it = ((Map) value).entrySet().iterator(); it.hasNext();) {
                    Map.Entry e = (Map.Entry) it.next();
                    obj.put(String.valueOf(e.getKey()), toJson(e.getValue()));
                }
                return obj;
            }
            if (value instanceof Collection) {
                org.apache.wink.json4j.JSONArray arr = new org.apache.wink.json4j.JSONArray();
                for (Iterator it = ((Collection) value).iterator(); it.hasNext();)
                    arr.add(toJson(it.next()));
                return arr;
            }
            if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean
                || value instanceof JSONArtifact)
                return value;
            return String.valueOf(value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
