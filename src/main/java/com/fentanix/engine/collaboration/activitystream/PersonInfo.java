package com.fentanix.engine.collaboration.activitystream;

/**
 * Returned by UserService.getUserInfo for a given user id.
 */
public interface PersonInfo {

    /**
     * Usually User Id (unless missing display name)
     * @return person display name
     */
    public String getDisplayName();
    
    /**
     * User id
     * @return person user id
     */
    public String getId();
}
