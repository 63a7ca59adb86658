/*
 * Holds an NT security id as raw bytes with a hash computed once at construction, converting to
 * and from the string form through SIDConversion. Equality compares the bytes only. toString
 * returns the string given to the String constructor, or for the byte constructor converts once
 * and caches the result. Two shared constants let isAuthenticatedUsersId and isCreatorOwnerId
 * compare against fixed ids.
 */
package com.fentanix.engine.security;

import com.fentanix.apiimpl.util.SIDConversion;

import java.util.Arrays;

/**
 This class represents the byte serialization of an NT security Id.
 NT security ID refers to user, group, or alias name. 
*/
public final class SecurityId
{
    private static final com.fentanix.engine.util.Logger logger = com.fentanix.engine.util.Logger.getLogger(SecurityId.class, com.fentanix.apiimpl.util.SubSystem.Security);

    public static final SecurityId CREATOR_OWNER_ID = new SecurityId(SIDConversion.asSidBytesOrNull("S-1-3-0"));

    public static final SecurityId AUTHENTICATED_USERS_ID = new SecurityId(SIDConversion.asSidBytesOrNull("S-1-5-11"));

    // ------- static methods

    public static boolean isSecurityId(String value)
    {
        return SIDConversion.isSid(value);
    }

    /**
     * Returns null instead of an instance when SIDConversion cannot turn the string into bytes.
     */
    public static SecurityId asSidOrNull(String sidStr)
    {
        byte[] bytes = SIDConversion.asSidBytesOrNull(sidStr);
        if (bytes != null)
        {
            return new SecurityId(bytes);
        }
        else
            return null;
    }

    // ------------------------------------------------------------------
    // -------------------- non-static members --------------------------
    // ------------------------------------------------------------------

    // ------- class variables and accessors

    private final byte[] sidBytes;
    /**
     * Stays 0 when sidBytes is null, since computeHash then leaves it untouched.
     */
    private int hashValue = 0;

    /** set by the String constructor, otherwise filled lazily by toString() */
    private transient String sidAsString;

    // ------- constructors

    public SecurityId(byte[] sidBytes)
    {
        this.sidBytes = sidBytes;
        this.computeHash();
    }

    public SecurityId(String sidString)
    {
        sidBytes = toBytes(sidString);
        this.computeHash();
        sidAsString = sidString;
    }

    @Override
    public int hashCode()
    {
        return hashValue;
    }

    /**
     * Reads each byte as unsigned and applies hash = hash * 33 + b, starting from 5381. For the
     * single byte 0xFF, stored as -1, b becomes 255 and the hash is 5381 * 33 + 255 = 177828. The
     * final mask clears the sign bit, so the value is never negative even after overflow.
     */
    private void computeHash()
    {
        // djb-2 hash
        if (sidBytes != null)
        {
            int hash = 5381;
            for (int i = 0; i < sidBytes.length; i++)
            {
                int b = sidBytes[i];
                if (sidBytes[i] < 0)
                    b = 256 + sidBytes[i];
                hash = ((hash << 5) + hash) + b;
            }
            hashValue = hash & 0x7FFFFFFF;
        }
    }

    public boolean equals(Object obj)
    {
        if (!(obj instanceof SecurityId))
        {
            return false;
        }

        SecurityId sid = (SecurityId) obj;
        // An instance with null bytes equals nothing, not even itself.
        if (sidBytes == null || sid == null)
            return false;

        return Arrays.equals(sidBytes, sid.getBytes());
    }

    public byte[] getBytes()
    {
        return sidBytes;
    }

    //
    // helper functions
    boolean isAuthenticatedUsersId()
    {
        return this.equals(AUTHENTICATED_USERS_ID);
    }

    boolean isCreatorOwnerId()
    {
        return this.equals(CREATOR_OWNER_ID);
    }

    public String toString()
    {
        if (null == sidAsString)
        {
            if (null == sidBytes)
                return "null";
            // Sixteen bytes are only traced, not rejected, and conversion still proceeds.
            if (16 == sidBytes.length)
            {
                if (logger.isModerateTraceEnabled())
                    logger.traceModerate("sidBytes.length==16 is true, this is a potential issue!");
            }
            // Cached so later calls skip the conversion.
            sidAsString = SIDConversion.sidBinaryToSidString(sidBytes);
        }

        return sidAsString;

    }

    private byte[] toBytes(String sidString)
    {
        return SIDConversion.sidStringToSidBinary(sidString);
    }

}
