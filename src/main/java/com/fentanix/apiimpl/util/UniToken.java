package com.fentanix.apiimpl.util;

/**
 * An impersonation token of the unified login: it lets a trusted caller act as a user.
 */
public interface UniToken
{
    /** Ends the use of the token and clears its secrets. */
    void destroy();

    /** Returns a new token for the same user, replacing this one. */
    UniToken renew();

    /** Returns the name of the user the token stands for. */
    String getUnifUsername();

    /** Returns a new one-time password that proves the token to the receiving server. */
    char[] getOneTimePassword();
}
