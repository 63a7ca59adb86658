package com.fentanix.engine.collaboration.activitystream;

/**
 * Information about a follower and the type of following selected by the user 
 */
public interface FollowerInfo {

    /**
     * Social user id
     * @return Social user Id
     */
    public String getId();

    /**
     * Status of Followers who wants to be notified.
     * @return Follow Status
     */
    public Following getFollowing();

    /**
     * The method determines whether one of the follow status is set for notification or not.
     * 
     * @param event event to check the follow status against
     * @return true if one of the follow status is enabled
     */
    public boolean isFollowed(EventInfo event);

    /**
     * The levels returned by getFollowing; isFollowed decides, for each event, whether the
     * follower's level applies.
     */
    public enum Following { NONE, ALL, COMMENTS };
}
