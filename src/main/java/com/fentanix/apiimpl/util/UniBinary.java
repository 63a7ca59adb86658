package com.fentanix.apiimpl.util;

import com.fentanix.api.util.Id;

/**
 * The binary form of an impersonation token: a user name, a nonce and a timestamp, protected with
 * a key and carried in base64.
 */
public interface UniBinary
{
    /** Returns the base64 token, protected with the key. */
    char[] generateToken(byte[] key);

    /** Returns the base64 token, protected with the key, timestamped with the clock skew added. */
    char[] generateToken(byte[] key, long clockSkew);

    /** Returns the nonce of the token. */
    Id getNonce();

    /** Returns the time the token was made, in milliseconds. */
    long getTimestamp();

    /** Returns the user name the token carries. */
    String getUsername();

    /** Returns whether the other token has the same content. */
    boolean isSame(UniBinary other);
}
