package com.fentanix.apiimpl.util;

import com.fentanix.api.constants.DatabaseType;
import com.fentanix.api.util.Id;

import java.security.SecureRandom;

/**
 * Generates the bytes of new ids. Random ids are version 4 GUIDs. Sequential ids hold a 48-bit
 * value that grows with time (milliseconds, strictly increasing within this process) in the six
 * bytes that the given database compares first, and random bytes elsewhere: SQL Server orders
 * uniqueidentifier values by their last six bytes first, the other databases order binary ids
 * from the first byte.
 */
public class IdGen
{
    private static final SecureRandom random = new SecureRandom();

    /** The last sequential value handed out. */
    private static long lastSequence = 0;

    /** Returns 16 new random bytes. */
    public static byte[] getRandomBytes()
    {
        byte[] b = new byte[16];
        random.nextBytes(b);
        return b;
    }

    /** Returns the 16 bytes of a new random id (a version 4 GUID in the id byte layout). */
    public static byte[] newRandomIdBytes()
    {
        byte[] b = getRandomBytes();
        b[7] = (byte) ((b[7] & 0x0f) | 0x40);   // version 4; byte 7 is the high byte of group 3
        b[8] = (byte) ((b[8] & 0x3f) | 0x80);   // variant
        return b;
    }

    /**
     * Returns the 16 bytes of a new sequential id for the given database type.
     * @param dbType the database type; null is taken as a database that sorts from the first byte
     */
    public static byte[] newSequentialIdBytes(DatabaseType dbType)
    {
        long seq;
        synchronized (IdGen.class)
        {
            seq = Math.max(lastSequence + 1, System.currentTimeMillis());
            lastSequence = seq;
        }
        byte[] b = getRandomBytes();
        int start = sequenceOffset(dbType);
        for (int i = 5; i >= 0; i--)
        {
            b[start + i] = (byte) seq;
            seq >>>= 8;
        }
        return b;
    }

    /**
     * Returns the sequential part of an id created by {@link #newSequentialIdBytes}: the 48-bit
     * value in the six bytes the database compares first.
     * @param id the id
     * @param dbType the database type the id was created for
     */
    public static long getSequentialPart(Id id, DatabaseType dbType)
    {
        byte[] b = id.getBytes();
        int start = sequenceOffset(dbType);
        long seq = 0;
        for (int i = 0; i < 6; i++)
        {
            seq = (seq << 8) | (b[start + i] & 0xff);
        }
        return seq;
    }

    private static int sequenceOffset(DatabaseType dbType)
    {
        return (dbType == DatabaseType.MSSQL) ? 10 : 0;
    }
}
