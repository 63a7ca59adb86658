/*
 * Stand-in for the application server's JSON object model: a JSON array. A small working
 * replacement that hands writing on to wink-json4j (through JSONObject).
 */
package com.ibm.json.java;

import java.util.ArrayList;

/**
 * A JSON array: a list of values of the kinds a JSONObject holds.
 */
public class JSONArray extends ArrayList<Object> {

    private static final long serialVersionUID = 1L;

    public JSONArray() {
    }

    /** The array as compact JSON text. */
    public String toString() {
        return JSONObject.toJson(this).toString();
    }
}
