// Stand-in for the full-text engine client library's report of a collection a search could not
// search.
package com.verity.search;

/**
 * One collection that was not searched, with the reason.
 */
public class AuthenticationFailure {

    private final String name;
    private final int errorCode;
    private final String errorMessage;

    AuthenticationFailure(String name, int errorCode, String errorMessage) {
        this.name = name;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    /** The collection's name. */
    public String getName() {
        return name;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
