package com.fentanix.engine.is.rpc.util;

import com.fentanix.engine.is.rpc.FN_IS_RPCException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Reading and writing of the basic RPC data types. Values travel big-endian: a Cardinal is an
 * unsigned 16-bit value, a LongCardinal an unsigned 32-bit value, and a byte sequence is a
 * Cardinal length followed by the bytes and, for an odd length, one zero pad byte (the layout
 * FN_IS_String and FN_IS_ByteArray read back).
 */
public class FN_IS_RPC_Util
{
    /** Milliseconds in a day */
    private static final long MILLIS_PER_DAY = 24L * 60L * 60L * 1000L;

    /** Separator of the levels of a folder name */
    private static final char FOLDER_SEPARATOR = '/';

    private FN_IS_RPC_Util()
    {
    }

    /**
     * @return the next unsigned 16-bit value
     */
    public static int readCardinal(DataInputStream dis) throws FN_IS_RPCException
    {
        try
        {
            return dis.readUnsignedShort();
        }
        catch (IOException ioe)
        {
            throw readError(ioe);
        }
    }

    /**
     * @return the next unsigned 32-bit value
     */
    public static long readLongCardinal(DataInputStream dis) throws FN_IS_RPCException
    {
        try
        {
            return dis.readInt() & 0xFFFFFFFFL;
        }
        catch (IOException ioe)
        {
            throw readError(ioe);
        }
    }

    /**
     * Writes the low 16 bits of the value.
     */
    public static void writeCardinal(DataOutputStream dos, int value) throws FN_IS_RPCException
    {
        try
        {
            dos.writeShort(value & 0xFFFF);
        }
        catch (IOException ioe)
        {
            throw writeError(ioe);
        }
    }

    /**
     * Writes the low 32 bits of the value.
     */
    public static void writeLongCardinal(DataOutputStream dos, long value) throws FN_IS_RPCException
    {
        try
        {
            dos.writeInt((int)(value & 0xFFFFFFFFL));
        }
        catch (IOException ioe)
        {
            throw writeError(ioe);
        }
    }

    /**
     * Writes a byte sequence: its length as a Cardinal, the bytes, and a pad byte after an odd
     * length.
     */
    public static void writeBytes(DataOutputStream dos, byte[] data) throws FN_IS_RPCException
    {
        if (data.length > 0xFFFF)
        {
            FN_IS_RPCException rpcEx = new FN_IS_RPCException(
                FN_IS_RPC_LocaleException.findMessage("IS_SSI_5004", null, "writeBytes()"), "IS_SSI_5004");
            FN_IS_RPC_Logging.writeLog("IS_SSI_5004", rpcEx);
            throw rpcEx;
        }
        writeCardinal(dos, data.length);
        try
        {
            dos.write(data);
            if (data.length % 2 != 0)
            {
                dos.writeByte(0);
            }
        }
        catch (IOException ioe)
        {
            throw writeError(ioe);
        }
    }

    /**
     * Writes a string as the byte sequence of its encoding in the given character set.
     */
    public static void writeString(DataOutputStream dos, String value, String charSetEncoding)
        throws FN_IS_RPCException
    {
        try
        {
            writeBytes(dos, (value == null ? "" : value).getBytes(charSetEncoding));
        }
        catch (UnsupportedEncodingException uee)
        {
            FN_IS_RPCException rpcEx = new FN_IS_RPCException(
                FN_IS_RPC_LocaleException.findMessage("IS_SSI_5001", uee), "IS_SSI_5001", uee);
            FN_IS_RPC_Logging.writeLog("IS_SSI_5001", rpcEx);
            throw rpcEx;
        }
    }

    /**
     * @return the number of whole days from 1 January 1970 GMT to the date (negative before it)
     */
    public static long getFNDays(Date date)
    {
        return Math.floorDiv(date.getTime(), MILLIS_PER_DAY);
    }

    /**
     * @return the date that lies the given number of days after 1 January 1970, as
     *         "MM/dd/yyyy GMT"
     */
    public static String getFNDate(long days) throws ParseException
    {
        SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy z");
        df.setTimeZone(TimeZone.getTimeZone("GMT"));
        return df.format(new Date(days * MILLIS_PER_DAY));
    }

    /**
     * Checks a folder name before it is sent: its levels are separated by '/', and no level may
     * be empty. An empty name is allowed.
     */
    public static void checkFolderRestrictions(String folder) throws FN_IS_RPCException
    {
        if (folder == null || folder.length() == 0)
        {
            return;
        }
        // A leading separator marks a name from the top level.
        int start = (folder.charAt(0) == FOLDER_SEPARATOR) ? 1 : 0;
        while (start <= folder.length())
        {
            int end = folder.indexOf(FOLDER_SEPARATOR, start);
            if (end == -1)
            {
                end = folder.length();
            }
            if (end == start)
            {
                FN_IS_RPCException rpcEx = new FN_IS_RPCException(
                    FN_IS_RPC_LocaleException.findMessage("IS_SSI_5345", null, folder), "IS_SSI_5345");
                FN_IS_RPC_Logging.writeLog("IS_SSI_5345", rpcEx);
                throw rpcEx;
            }
            start = end + 1;
        }
    }

    private static FN_IS_RPCException readError(IOException ioe)
    {
        FN_IS_RPCException rpcEx = new FN_IS_RPCException(
            FN_IS_RPC_LocaleException.findMessage("IS_SSI_5007", ioe), "IS_SSI_5007", ioe);
        FN_IS_RPC_Logging.writeLog("IS_SSI_5007", rpcEx);
        return rpcEx;
    }

    private static FN_IS_RPCException writeError(IOException ioe)
    {
        FN_IS_RPCException rpcEx = new FN_IS_RPCException(
            FN_IS_RPC_LocaleException.findMessage("IS_SSI_5006", ioe), "IS_SSI_5006", ioe);
        FN_IS_RPC_Logging.writeLog("IS_SSI_5006", rpcEx);
        return rpcEx;
    }
}
