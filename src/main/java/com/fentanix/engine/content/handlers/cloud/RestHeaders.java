package com.fentanix.engine.content.handlers.cloud;

import java.util.LinkedHashMap;

/**
 * @class RestHeaders
 *
 *	Tiny class for managing REST API headers.
 */
public class RestHeaders {
	
	/**
	 * Insertion order is kept. Adding an existing key replaces its value but keeps its original
	 * position.
	 */
	LinkedHashMap<String, String> fields = new LinkedHashMap<String, String>();

	/**
	 * Constructor
	 * @param key
	 * @param val
	 */
	public RestHeaders(String key, String val) {
		add(key, val);
	}

	/**
	 * Add key/value pair
	 * @param key
	 * @param val
	 */
	public void add(String key, String val) {
		fields.put(key, val);
	}

	/**
	 * Retrieve the list of key/value pairs
	 * @return the list of key/value pairs
	 */
	public LinkedHashMap<String, String> get() {
		// Returns the map itself, so caller changes affect these headers.
		return fields;
	}

}
