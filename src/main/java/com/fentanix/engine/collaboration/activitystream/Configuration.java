package com.fentanix.engine.collaboration.activitystream;

import java.util.HashMap;

/**
 * Subclasses supply values through getSetting; the constants below are the lookup keys, not the
 * values themselves.
 */
public abstract class Configuration {
    /**
     * URL for the CMIS connection for Activity Stream operations
     */
    public final static String ENDPOINT_URL = "activityStreamURL";

    /**
     * user name for the CMIS connection for Activity Stream operations
     */
    public final static String ENDPOINT_USER = "activityStreamUser";
    
    /**
     * password for the CMIS connection for Activity Stream operations
     */
    public final static String ENDPOINT_PW = "activityStreamPassword";

    /**
     * URL for the FileNet P8 workspace application
     */
    public final static String ENGINE_URL = "activityStreamEngineURL";

    /**
     * URL for Activity Stream Gadget
     */
    public final static String GADGET_URL = "activityStreamGadgetURL";

    /**
     * URL for Activity Stream Document Widget
     */
    public final static String ACTIVITY_STREAM_DOCUMENT_URL = "activityStreamDocumentURL";
    
    /**
     * URL for Activity Stream Community Document Widget
     */
    public final static String ACTIVITY_STREAM_COMMUNITY_DOCUMENT_URL = "activityStreamCommunityDocumentURL";
    
    /**
     * URL for Activity Stream Community Document Draft Widget
     */
    public final static String ACTIVITY_STREAM_COMMUNITY_DRAFT_URL = "activityStreamCommunityDraftURL";
    
    /**
     * Widget attributes for Activity Stream Community Draft widget
     */
    public final static String ACTIVITY_STREAM_WIDGET_ATTRS_DRAFT = "activityStreamDocumentWidgetAttrsDraft";

    /**
     * Widget attributes for Activity Stream Community Document widget
     */
    public final static String ACTIVITY_STREAM_WIDGET_ATTRS_FILE  = "activityStreamDocumentWidgetAttrsFile";

    /**
     * URL for Activity Stream Community Folder Widget
     */
    public final static String ACTIVITY_STREAM_COMMUNITY_FOLDER_URL = "activityStreamCommunityFolderURL";

    /**
     * URL for Activity Stream Folder Widget
     */
    public final static String ACTIVITY_STREAM_FOLDER_URL = "activityStreamFolderURL";
    
    /**
     * Widget attributes for Activity Stream Folder widget
     */
    public final static String ACTIVITY_STREAM_WIDGET_ATTRS_FOLDER  = "activityStreamFolderWidgetAttrs";

    /**
     * URL for Activity Stream Document Retrieval
     */
    public final static String ACTIVITY_STREAM_RETRIEVAL_URL = "activityStreamRetrievalURL";
    
    /**
     * URL for Activity Stream Document anonymous Retrieval
     */
    public final static String ACTIVITY_STREAM_ANONYMOUS_RETRIEVAL_URL = "activityStreamAnonymousRetrievalURL";

    /**
     * URL for Activity Stream Document OAUTH Retrieval
     */
    public final static String ACTIVITY_STREAM_OAUTH_RETRIEVAL_URL = "activityStreamOauthRetrievalURL";
    
    /**
     * Community URL for communities activity stream display
     */
    public final static String ACTIVITY_STREAM_COMMUNITY_STREAM_URL = "activityStreamCommunityStreamURL";
    
    /**
     * URL for adding an existing tag
     */
    public final static String ACTIVITY_STREAM_TAG_URL = "activityStreamTagURL";
    
    /**
     * URL for nullifying user actionable for review tasks
     */
    public final static String ACTIVITY_STREAM_NULLIFY_ACTIONABLE_URL = "activityStreamNullifyActionableURL";

    /**
     * URL for Activity Stream File Document link
     */
    public final static String ACTIVITY_STREAM_FILE_LINK_URL = "activityStreamFileLinkURL";
    
    /**
     * URL for Activity Stream Folder Link URL
     */
    public final static String ACTIVITY_STREAM_FOLDER_LINK_URL = "activityStreamFolderLinkURL";

    /**
     * ID of the group containing all members of the organization
     */
    public final static String ORGANIZATION_MEMBER_GROUP_ID = "organizationMemberGroupID";

    /**
     * Each key maps to itself and only containsKey is read, so this map works as the set of
     * supported keys. A new key constant must also be added here, or isValidConfigurationKey
     * rejects it.
     */
    private final static HashMap<String,String> keys = new HashMap<String,String>();
    static {
        keys.put(ENDPOINT_URL, ENDPOINT_URL);
        keys.put(ENDPOINT_USER, ENDPOINT_USER);
        keys.put(ENDPOINT_PW, ENDPOINT_PW);
        keys.put(ENGINE_URL, ENGINE_URL);
        keys.put(GADGET_URL, GADGET_URL);
        keys.put(ACTIVITY_STREAM_DOCUMENT_URL, ACTIVITY_STREAM_DOCUMENT_URL);
        keys.put(ACTIVITY_STREAM_COMMUNITY_DOCUMENT_URL, ACTIVITY_STREAM_COMMUNITY_DOCUMENT_URL);
        keys.put(ACTIVITY_STREAM_COMMUNITY_DRAFT_URL, ACTIVITY_STREAM_COMMUNITY_DRAFT_URL);
        keys.put(ACTIVITY_STREAM_WIDGET_ATTRS_DRAFT, ACTIVITY_STREAM_WIDGET_ATTRS_DRAFT);
        keys.put(ACTIVITY_STREAM_WIDGET_ATTRS_FILE, ACTIVITY_STREAM_WIDGET_ATTRS_FILE);
        keys.put(ACTIVITY_STREAM_RETRIEVAL_URL, ACTIVITY_STREAM_RETRIEVAL_URL);
        keys.put(ACTIVITY_STREAM_ANONYMOUS_RETRIEVAL_URL, ACTIVITY_STREAM_ANONYMOUS_RETRIEVAL_URL);
        keys.put(ACTIVITY_STREAM_OAUTH_RETRIEVAL_URL, ACTIVITY_STREAM_OAUTH_RETRIEVAL_URL);
        keys.put(ACTIVITY_STREAM_COMMUNITY_STREAM_URL, ACTIVITY_STREAM_COMMUNITY_STREAM_URL);
        keys.put(ACTIVITY_STREAM_TAG_URL, ACTIVITY_STREAM_TAG_URL);
        keys.put(ACTIVITY_STREAM_NULLIFY_ACTIONABLE_URL, ACTIVITY_STREAM_NULLIFY_ACTIONABLE_URL);
        keys.put(ACTIVITY_STREAM_FILE_LINK_URL, ACTIVITY_STREAM_FILE_LINK_URL);
        keys.put(ACTIVITY_STREAM_FOLDER_LINK_URL, ACTIVITY_STREAM_FOLDER_LINK_URL);
        keys.put(ACTIVITY_STREAM_FOLDER_URL, ACTIVITY_STREAM_FOLDER_URL);
        keys.put(ACTIVITY_STREAM_WIDGET_ATTRS_FOLDER, ACTIVITY_STREAM_WIDGET_ATTRS_FOLDER);
        keys.put(ACTIVITY_STREAM_COMMUNITY_FOLDER_URL, ACTIVITY_STREAM_COMMUNITY_FOLDER_URL);
        keys.put(ORGANIZATION_MEMBER_GROUP_ID, ORGANIZATION_MEMBER_GROUP_ID);
    }
    
    
    /**
     * Get the value of a specified configuration setting
     * @param key one of the supported keys
     * @return String requested value
     */
    public abstract String getSetting(String key);
    
    /**
     * Specifies whether a key is supported for this abstraction
     * @param key 
     * @return true if key is supported
     */
    public static boolean isValidConfigurationKey(String key) {
        // Exact, case-sensitive match on the key string, e.g. "activityStreamURL" is valid but
        // "ActivityStreamURL" is not. A null key returns false, since the map never holds a null
        // key.
        return keys.containsKey(key);
    }
}
