package com.fentanix.engine.collaboration.activitystream;

/**
 * Simple interface to abstract functions for userservice
 */
public interface UserService {

    /**
     * Gets a PersonInfo object given the userid
     * @param userid 
     * @return PersonInfo
     */
    public PersonInfo getUserInfo(String userid);

}
