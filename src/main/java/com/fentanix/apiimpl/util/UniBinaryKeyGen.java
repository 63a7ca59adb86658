package com.fentanix.apiimpl.util;

/**
 * Supplies the key with which a binary impersonation token is checked, and how long such tokens
 * stay valid.
 */
public interface UniBinaryKeyGen
{
    /** Returns the key for the seed (the user name of the token). */
    byte[] generateKey(String seed);

    /** Returns the time a token stays valid, in milliseconds. */
    long getAuthTokenTTL();
}
