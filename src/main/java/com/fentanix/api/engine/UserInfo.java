package com.fentanix.api.engine;

/**
 * A user as read from a directory server.
 */
public class UserInfo extends PrincipalInfo {

    private String emailAddress;

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }
}
