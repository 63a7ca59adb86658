/*
 * Shared string constants for the hand-written JSON output: punctuation used by the list and map
 * renderers, and attribute names. ATTR_NAME and VALUE_NAME hold the same "name" text, and ATTR_ID
 * and VALUE_ID the same "id", so either can be used where that key is written.
 */
package com.fentanix.engine.collaboration.activitystream.impl;

public interface JSONConstants
{
    // Special characters
    public final static String QUOTES = "\"";
    public final static String OPEN_CURLY = "{";
    public final static String CLOSE_CURLY = "}";
    public final static String COLON = ":";
    /**
     * NL is written after every list element and map entry, so rendered JSON has one item per
     * line.
     */
    public final static String NL = "\n";
    public final static String COMMA = ",";
    public final static String OPEN_BRACKET = "[";
    public final static String CLOSE_BRACKET = "]";

    public final static String ATTR_PAGE_SIZE = "pageSize";
    public final static String ATTR_PAGE = "page";
    public final static String ATTR_LABEL = "label";
    public final static String ATTR_IDENTIFIER = "identifier";
    public final static String VALUE_NAME = "name";
    public final static String VALUE_ID = "id";
    public final static String ATTR_TOTAL_ANON_DOWNLOADED = "totalAnonymousDownloaded";
    public final static String ATTR_TOTAL_DOWNLOADED = "totalDownloaded";
    public final static String ITEMS = "items";
    public final static String ATTR_USER_STATE = "userState";
    public final static String VALUE_ACTIVE = "active";
    public final static String ATTR_EMAIL = "email";
    public final static String ATTR_TIME = "time";
    public final static String ATTR_VERSION_NUMBER ="versionNumber";
    
    public final static String ATTR_NAME = "name";
    public final static String ATTR_ID = "id";
    
    
}
