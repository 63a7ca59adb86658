package com.fentanix.engine.collaboration.activitystream;

import java.util.Date;

/**
 * Interface for accessing Tag specific information
 */
public interface TagInfo {
    
    /**
     * Returns the social document id of the tag
     * @return String social document id
     */
    public String getId();
    
    /**
     * Returns tag value - no formatting or namespace
     * @return String tag value with no formatting or namespace
     */
    public String getValue();
    
    /**
     * Returns the date that the tag was created
     * @return Date created
     */
    public Date getDateCreated();
}
