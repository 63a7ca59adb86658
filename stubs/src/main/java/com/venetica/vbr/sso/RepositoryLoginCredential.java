/*
 * Stand-in for the repository bridge client's login credential. Part of a plain in-memory
 * stand-in of the bridge client (see com.venetica.vbr.client.Repository): no bridge server is
 * reached.
 */
package com.venetica.vbr.sso;

/**
 * The user name and password for one repository.
 */
public class RepositoryLoginCredential {
    private final String repositoryName;
    private final String userName;
    private final String password;

    public RepositoryLoginCredential(String repositoryName, String userName, String password) {
        this.repositoryName = repositoryName;
        this.userName = userName;
        this.password = password;
    }

    public String getRepositoryName() {
        return repositoryName;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }
}
