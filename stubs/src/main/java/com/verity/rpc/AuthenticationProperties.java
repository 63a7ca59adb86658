// Stand-in for the full-text engine client library's logon properties: it keeps the domain it is
// given.
package com.verity.rpc;

/**
 * Properties of a logon besides user name and password.
 */
public class AuthenticationProperties {

    private String domain;

    public void setDomain(String domain) {
        this.domain = domain;
    }
}
