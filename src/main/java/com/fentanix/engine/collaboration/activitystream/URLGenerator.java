package com.fentanix.engine.collaboration.activitystream;

/**
 * Interface for generating well formatted URLs for a given system
 */
public interface URLGenerator {

	/**
	 * The three retrieval variants take identical arguments and differ by access mode, matching
	 * the plain, anonymous and OAuth retrieval configuration keys.
	 */
	String getRetrievalURL(String provider, String userId, String objectId, String documentTitle);
	
	String getAnonymousRetrievalURL(String provider, String userId, String objectId, String documentTitle);
	
	String getOauthRetrievalURL(String provider, String userId, String objectId, String documentTitle);

	String getCommunityStreamURL();

	/**
	 * url to send the event ID
	 * @param event to nullify user actionable status for
	 * @return URL
	 */
	String getActionableFalseURL(EventInfo event);

	/**
	 * Tag URL to existing tag
	 * @param provider
	 * @param tagId
	 * @return String formatted URL
	 */
	String getTagURL(String provider, String tagId);
	
	/**
	 * Document URL to the event document
	 * @param event
	 * @param provider
	 * @param documentId
	 * @param community
	 * @param objectId
	 * @return formatted URL
	 */
	String getDocumentURL(EventInfo event, String provider, String documentId, String community, String objectId);

	/**
	 * Unlike the retrieval URLs, link URLs also take the event, so the result can vary per event.
	 */
	String getDocumentLinkURL(EventInfo event, String provider, String objectId, String userId);

	String getFolderLinkURL(EventInfo event, String provider, String folderId, String userId);
	
	String getFolderURL(EventInfo event, String provider, String folderId, String community, String folderName);
}
