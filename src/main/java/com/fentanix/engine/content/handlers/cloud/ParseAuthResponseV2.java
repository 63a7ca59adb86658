package com.fentanix.engine.content.handlers.cloud;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.util.Logger;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * @class ParseAuthResponseV2
 * Parse a version 2 authentication response
 */
public class ParseAuthResponseV2 {

	private static final Logger logger = 
			Logger.getLogger(ParseAuthResponse.class, 
					SubSystem.ContentStorage);

	private static final String clsnm = 
			ParseAuthResponseV2.class.getSimpleName() + ".";

	/* 
	 * Generate lots of JSON debug 
	 */
	private static boolean verboseTrace = false;

	/**
	 * main entry
	 * 
	 * This method is is a facade that either passes through the parse results
	 * or wraps any error in a EngineRuntimeException before throwing it back 
	 * to the caller.
	 * 
	 * @param jsonBuffer the JSON payload.
	 * @return the parse results
	 */
	public static ParseAuthResponse.ParseAuthResults parse(byte[] jsonBuffer) {

		// Any exception from _parse, including the EngineRuntimeException it throws itself, is
		// logged here and rethrown wrapped as E_FAILED, so callers see one error type.
		final boolean lg = logger.isDetailTraceEnabled();
		
		if(lg)
			logger.traceDetail(clsnm + "parse");

		try  {
			return _parse(jsonBuffer);
		} catch(Exception ex) {
			logger.error("Failed to parse JSON V2 authentication response", ex);
			throw new EngineRuntimeException(ExceptionCode.E_FAILED, ex);
		}
	}

    /**
     * The main driver
     * 
     * @param jsonBuffer the JSON payload.
     * 
     * @return the parse results
     */
	private static ParseAuthResponse.ParseAuthResults _parse(byte[] jsonBuffer) {

		final boolean lg = logger.isDetailTraceEnabled();
		
		if(lg)
			logger.traceDetail(clsnm + "_parse");

		/* 
		 * Convert the binary payload to a character string
		 */
		String text = new String(jsonBuffer);
		debug(text, null);

		
		// Create a root AuNode object
		AuNode rootNode = new AuNode("*", "");

		// Convert the JSON text into something we can use to find nodes
		try {
			JSONObject obj = JSONObject.parse(text);
			// Each object key becomes a child node of the given node. Arrays are flattened into
			// their parent's list (see processArray), which is what the positional scan in
			// handleEndpoints depends on.
			processObject(obj, rootNode);
		} catch(Exception e) {
			logger.error("Failed to parse JSON V2 authentication response", e);
			throw new EngineRuntimeException(ExceptionCode.E_FAILED, e);
		}

		AuNode.printAll(rootNode);
		
		ParseAuthResponse.ParseAuthResults results = new ParseAuthResponse.ParseAuthResults();

 		/**
		// Find the "access" node in the JSON tree
		 */
		AuNode access = AuNode.find(rootNode, "access");
		// debugNode throws when a node is missing, so access, token, id, expires and
		// serviceCatalog are all required. It must run before a node is searched, because find
		// dereferences its node argument.
		debugNode("access", access);

		/**
		 * Parse the token subtree
		 */
		AuNode token = AuNode.find(access, "token");
		debugNode("token", token);
		
		AuNode tokenId = AuNode.find(token, "id");
		debugNode("tokenId", tokenId);
		results.token = tokenId.value;
		
		// This node is optional
		AuNode issued = AuNode.find(token, "issued_at");
		if (issued != null) {
			debug("Found issued_at", issued.toString());
		}
		
		// Here is the node we actually care about
		AuNode expires = AuNode.find(token, "expires");
		// A malformed expires value does not fail the parse. parseDate logs it and returns null,
		// so tokenExpires can be null.
		debugNode("expires", expires);
		
		// The date from the JSON is in utc format but we only need a subset
		results.tokenExpires = parseDate(expires.value);
		
		/**
		 * Parse the serviceCatalog subtree
		 */
		AuNode service = AuNode.find(access, "serviceCatalog");
		debugNode("serviceCatalog", service);
		
		AuNode endpoint;

		// find only looks one level down, but the catalog array is flattened, so each entry's
		// type, endpoints and endpoints_links keys sit side by side in this list. When several
		// entries qualify, the last one processed sets the URLs.
		for (int i  = 0; i < service.moreNodes.size(); i++) {
			// The endpoints node and its type follow the endpoints_links node
			if (service.moreNodes.get(i).key.compareToIgnoreCase("endpoints_links") == 0) {
				endpoint = handleEndpoints(service, i);
				if (endpoint != null) {
					debugNode("endpoint", endpoint);
					
					// Get the publicURL
					AuNode publicURL = AuNode.find(endpoint, "publicURL");
					debugNode("publicURL", publicURL);
					// Inside the endpoints node, find returns the first child with this key, so
					// the first listed endpoint's URL is taken.
					results.publicURL = publicURL.value;
					
					// Get the internalURL
					AuNode internalURL = AuNode.find(endpoint, "internalURL");
					debugNode("internalURL", internalURL);
					results.internalURL = internalURL.value;
				}
			}
		}
	
		// The one we're looking for should be flagged "object-store"
		results.objectStorageType = "object-store";
	
		// Log the endpoints
		if(lg) {
			logger.traceDetail("ParseAuthResults" +
					", internalURL=" + results.internalURL +
					", publicURL=" + results.publicURL +
					", tokenExpires=" + results.tokenExpires);
		}
		
		return results;
	}
	
	/**
	 * Turn a JSON-formatted Java structure into an internal list of objects
	 * @param obj
	 * @param node
	 */
	private static void processObject(JSONObject obj, AuNode node) {
		debug(obj.toString(), node.toString());
		
		Object value, key;
		
		for (Iterator<?> it = obj.keySet().iterator(); it.hasNext();) {
			key = it.next();
			value = obj.get(key.toString());
			if (value == null) {
				debug("key=" + key.toString(), "null");
			} else {
				debug("key=" + key.toString(), 
						"value=" + value.toString() +
						" <type=" + value.getClass().getCanonicalName() + ">");
			}
			// A null JSON value still gets a node, stored with an empty value by the Object
			// constructor, so later value comparisons never see null.
			AuNode newNode = new AuNode(key, value);
			node.moreNodes.add(newNode);
			if (value != null) {
				if (value instanceof JSONObject) {
					processObject((JSONObject)value, newNode);
				} else if (value instanceof JSONArray) {
					processArray((JSONArray)value, newNode);
				}
			}
		}
	}

	
	/**
	 * Array elements are flattened into the given node's list
	 */
	private static void processArray(JSONArray ja, AuNode node) {
		debug("processArray", "");
		for (int i = 0; i < ja.size(); i++) {
			Object o = ja.get(i);
			if (o instanceof JSONObject) {
				// The marker node keyed by the object's text is added first. The object's own keys
				// then go into the same list, not under the marker. Nested arrays are flattened
				// the same way, and scalar array elements are dropped.
				AuNode newNode = new AuNode(o.toString(), "JSONObject");
				node.moreNodes.add(newNode);
				processObject((JSONObject)o, node);
			} else if (o instanceof JSONArray) {
				processArray((JSONArray)o, node);
			}
		}
	}
	

	/**
	 * Look through a list of endpoints for the one that's flagged "object-store"
	 * 
	 * @param node
	 * @param idx
	 * @return the object storage endpoint
	 */
	private static AuNode handleEndpoints(AuNode node, int idx) {
		debug("handleEndpoints", Integer.toString(idx));
		// Scans siblings after idx up to the next endpoints_links key. Returns the last endpoints
		// node in that range, but only if a type of object-store appears somewhere in the same
		// range, before or after it.
		boolean objectStore = false;
		AuNode endPoint = null;
		AuNode next;

		// Loop over the nodes until we see the next "endpoints_links" node or run out.
		for (int i = idx + 1; i < node.moreNodes.size(); i++ ) {
			next = node.moreNodes.get(i);
			if (next.key.compareToIgnoreCase("endpoints_links") == 0) {
				break;
			}
			// While we're at it, check the type.
			if ((next.key.compareToIgnoreCase("type") == 0) &&
				(next.value.compareToIgnoreCase("object-store") == 0)) {
				objectStore = true;
			}
			// Don't break here - we still need to check all the "type" nodes
			if (next.key.compareToIgnoreCase("endpoints") == 0) {
				endPoint = next;
			}
		}
		if (objectStore) {
			return endPoint;
		} else {
			return null;
		}
	}
	
	/**
	 * Confirm the node exists and dump the results of it's toString method
	 * 
	 * @param nodeName
	 * @param node
	 */
	static void debugNode(String nodeName, AuNode node) {
		// Also serves as a required-node check: a missing node ends the whole parse with a
		// RuntimeException, which parse wraps.
		if (node == null)
			throw new RuntimeException("ParseAuthResponseV2.debugNode: JSON node doesn't exist: " + nodeName);
		debug(nodeName, node.toString());
	}

	/**
	 * Both sample forms reduce to the same text. For example, 2015-11-19T04:12:19.505263Z becomes
	 * 2015-11-19 04:12:19GMT. The fraction and any zone suffix are dropped, and the time is read
	 * as GMT. Null or input shorter than 19 characters is logged and yields null.
	 */
	private static Date parseDate(String dtstr) {
		/*
		 * 2015-11-19T04:12:19.505263Z
		 *  -or-
		 * 2015-12-17T21:09:48.054269
		 */

		String s = null;
		
		try {
			// Keep only the date and the time to the second
			s = dtstr.substring(0, 10) + ' ' + dtstr.substring(11, 19) + "GMT";
		} catch(Exception ex) {
			logger.error("ParseAuthResponseV2.failed to convert date format: " + s, ex);
			return null;
		}
		debug("parseDate, convert: " + dtstr, ", to: " + s);
		
		// When parsing, the Z pattern letter also accepts a general zone name such as GMT, which
		// the appended suffix relies on. SimpleDateFormat is not thread-safe, so it stays local to
		// the call.
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
		
		try {
			Date dt = fmt.parse(s);
			debug("parseDate, result", dt.toString());
			return dt;
		} catch(Exception ex) {
			logger.error("ParseAuthResponseV2.failed to parse date: " + s, ex);
		}
		
		return null;
	}
	
	/**
	 * Output needs both verboseTrace and detail tracing enabled. A null detail logs the message
	 * alone.
	 */
	static void debug(String message, String detail) {
		if (verboseTrace && logger.isDetailTraceEnabled()) {
			if (detail == null) {
				logger.traceDetail(message);
			} else {
				logger.traceDetail(message + " : " + detail);
			}
		}
	}
	
	/**
	 * A node of the parsed JSON tree
	 *
	 */
	protected static class AuNode {
		
		/**
		 * value of the AuNode key element
		 */
		private String key = null;
		
		/** 
		 * value of the AuNode value element
		 */
		private String value = null;
		
		/**
		 * linked list of the nested "more nodes" below this one.
		 */
		private LinkedList<AuNode> moreNodes= new LinkedList<AuNode>();
		
		/**
		 * String arguments select this overload, which stores a null value as is. The Object
		 * overload below maps null to an empty string.
		 */
		public AuNode(String key, String value) {
			this.key = key;
			this.value = value;
		}
		
		/**
		 * key must not be null, since toString is called on it.
		 */
		public AuNode(Object key, Object value) {
			this.key = key.toString();
			// A null value is stored as an empty string
			if (value == null)
				this.value = "";
			else
				this.value = value.toString();
		}
		
		@Override
		public String toString() {
			return "key=" + key + ", value=" + value + ", moreNodes.size=" + moreNodes.size();
		}
		
		/**
		 * find a specific target node (non-recursive)
		 * 
		 * @param node the node to search
		 * @param key the key to search for within that node
		 * @return the targeted node, or NULL if not found.
		 */
		public static AuNode find(AuNode node, String key) {
			// The node itself is checked first, so find(token, "token") returns token. Matching
			// ignores case and covers only direct children.
			if (node.key.compareToIgnoreCase(key) == 0) {
				return node;
			}
			for (int i = 0; i < node.moreNodes.size(); i++) {
				if (node.moreNodes.get(i).key.compareToIgnoreCase(key) == 0) {
					return node.moreNodes.get(i);
				}
			}
			return null;
		}
		
		/**
		 * Dump the entire JSON node tree
		 * 
		 * @param node the root node
		 */
		public static void printAll(AuNode node) {
			if (verboseTrace && logger.isDetailTraceEnabled()) {
				logger.traceDetail("*** PRINT ***");
				_print(node);
			}
		}
		
		private static void _print(AuNode node) {
			logger.traceDetail("key=" + node.key + ", value=" + node.value);
			for (int i = 0; i < node.moreNodes.size(); i++) {
				_print(node.moreNodes.get(i));
			}
		}
		
	}

}
