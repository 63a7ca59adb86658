package com.fentanix.engine.collaboration.activitystream;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Interface for accessing Document specific information
 */
public interface DocumentInfo {
    
    /**
     * Returns the social document id of the document
     * @return String social document id
     */
    public String getId();
    
    /**
     * Returns the draft id of the document
     * @return String draft id
     */
    public String getDraftId();
    
    /**
     * Returns the date that the document was created
     * @return Date created
     */
    public Date getDateCreated();
    
    /**
     * List of followers (social groupuser ids) for the document
     * @return List<FollowerInfo> followers
     */
    public List<FollowerInfo> getFollowers();
    
    /**
     * Get the document's title -- SocialDocument.title
     * @return String document title
     */
    public String getTitle();
    
    /**
     * Get document tags on associated document
     * @return null if no tags
     */
    public HashMap<String,Date> getTags();
    
    /**
     * Get the user id of the document content element
     * @return String user id of document content element
     */
    public String getAuthorId();
    
    /**
     * The method determines whether an event is library centric or not.
     * In other words it checks if a user actually has access to a repository
     * or a community that was associated with this document.
     * 
     * @param user id to check
     * @return true if event is library centric
     */
    public boolean userHasAccess(String user);
}
