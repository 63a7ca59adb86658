package com.fentanix.engine.collaboration.activitystream;

import java.util.Date;

/**
 * Interface for accessing comment specific information.
 */
public interface CommentInfo {
    
    /**
     * Returns the social coresocialthread id of the comment document in the target store
     * @return String social coresocialthread id
     */
    public String getId();
    
    /**
     * Returns comment value - no formatting
     * @return String comment value with no formatting
     */
    public String getValue();
    
    /**
     * Returns the date that the comment was created
     * @return Date created
     */
    public Date getDateCreated();
}
