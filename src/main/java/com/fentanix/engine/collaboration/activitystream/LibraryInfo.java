package com.fentanix.engine.collaboration.activitystream;

/**
 * Interface for Library specific information only applicable repository/community
 */
public interface LibraryInfo {
    /**
     * Id of the repository or community
     * @return String repository/community id
     */
    public String getId();
    
    /**
     * Name assigned to the repository/community
     * @return String name of the repo/community
     */
    public String getName();
    
    /**
     * Community ID for this library
     * @return String community id
     */
    public String getCommunityId();
    
    /**
     * Method to check if community has access
     * @return true if community has access
     */
    public boolean communityHasAccess();
    
    /**
     * Validate if user has access to this library
     * @param userId
     * @return true if user has access to this library
     */
    public boolean userHasAccess(String userId);
}
