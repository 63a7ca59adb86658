package com.fentanix.engine.collaboration.activitystream;

/**
 * Interface for injecting various convention objects into a proxy wrapper
 * that implements the <code>ActivityStreamService</code>
 */
public interface Injectable {
    
    /**
     * Sets the user service used to look up user information
     * @param userService
     */
    public void setUserService(UserService userService);
    
    /**
     * Sets the properties that is required to make connections to activity stream
     * @param configuration
     */
    public void setConfiguration(Configuration configuration);
    
    /**
     * Sets the url generator for artifacts
     * @param urlGenerator
     */
    public void setUrlGenerator(URLGenerator urlGenerator);
}
