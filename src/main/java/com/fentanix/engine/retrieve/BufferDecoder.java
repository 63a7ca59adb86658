package com.fentanix.engine.retrieve;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;

/**
 * Decodes a byte buffer of search result values.
 *
 */
public class BufferDecoder
{   
    /**
     * Buffer type constants passed to the constructor; only BufTypeString sets up the string
     * buffer that getString needs.
     */
    public static final int BufTypeString = 0;
    public static final int BufTypeInteger = 1;

    private int bufOffset = 0;	// current offset into the byte buffer
    private byte[] byteBuffer; // handle to byte buffer
    private String bufName;

    // for string values
    private int numRepeats = 0;    // remaining repeats for the current string value 
    private String stringValue = null;
    private StringBuffer stringBuf = null;

    /**
     * Creates a buffer decoder.
     * @param byteBuffer  main bytes buffer
     * @param extByteBuffer  overflow bytes buffer; null if none
     * @param bufType  the type of buffer.
     * @param bufName  identifying string for the buffer.
     */
    public BufferDecoder(byte[] byteBuffer, byte[] extByteBuffer, int bufType, String bufName)
    {
        this.bufName = bufName;
        
        if (extByteBuffer == null)
            this.byteBuffer = byteBuffer;
        else
        {
            // The overflow bytes are appended after the main bytes, so reads run straight across
            // the boundary without the caller tracking two buffers.
            this.byteBuffer = new byte[byteBuffer.length + extByteBuffer.length];
            System.arraycopy(byteBuffer, 0, this.byteBuffer, 0, byteBuffer.length);
            System.arraycopy(extByteBuffer, 0, this.byteBuffer, byteBuffer.length, extByteBuffer.length);
        }

        // The string buffer exists only for string-type buffers with a main buffer; getString and
        // loadStringParams depend on it.
        if ((bufType == BufTypeString) && (byteBuffer != null))
        {
            stringBuf = new StringBuffer();
            stringBuf.ensureCapacity(200);	// initialize string buffer
        }

    }

    /**
     * Gets number of remaining bytes in the byte buffer.
     * @return number of remaining bytes.
     */
    public int getRemainingLength()
    {
        if (byteBuffer == null)
            return 0;
        return byteBuffer.length - bufOffset;
    }

    /**
     * Retrieve the next integer value from the byte buffer.
     * @return integer.
     * @throws EngineRuntimeException
     */
    public int getInt()
    {
        int i;
        int x = 0;
        // Bounds are checked before any byte is read, so a failed read leaves bufOffset unchanged.
        if ((bufOffset+4) > byteBuffer.length)
            throw new EngineRuntimeException(ExceptionCode.RETRIEVE_EXCEEDED_BLOB_BUFFER, bufName);

        // Values are little-endian: the highest-addressed byte is shifted in first. For example,
        // bytes 01 00 00 00 give 1.
        for (i = bufOffset+3; i >= bufOffset; i--)
        {
            // Masking with 0xff stops a negative byte from sign-extending over the bits already
            // assembled.
            x = x<<8 | byteBuffer[i] & 0xff;
        }
        bufOffset += 4;
        return x;
    }

    
    /**
     * Retrieve the next long integer value from the byte buffer.
     * @return long integer.
     */
    public long getLong()
    {
        int i;
        long x = 0L;
        if ((bufOffset+8) > byteBuffer.length)
            throw new EngineRuntimeException(ExceptionCode.RETRIEVE_EXCEEDED_BLOB_BUFFER, bufName);

        for (i = bufOffset+7; i >= bufOffset; i--)
        {
            // 0xffL keeps the mask in long arithmetic so the upper 32 bits are not sign-filled.
            x = x<<8 | byteBuffer[i] & 0xffL;
        }
        bufOffset += 8;
        return x;
    }

    /**
     * Retrieve the next unsigned short value from the byte buffer.
     * Returned as an integer.
     * @return unsigned short.
     */
    public int getUnsignedShort()
    {
        int i;
        int x = 0;
        if ((bufOffset+2) > byteBuffer.length)
            throw new EngineRuntimeException(ExceptionCode.RETRIEVE_EXCEEDED_BLOB_BUFFER, bufName);

        // Without a cast the result stays in 0..65535; bytes FF FF give 65535.
        for (i = bufOffset+1; i >= bufOffset; i--)
        {
            x = x<<8 | byteBuffer[i] & 0xff;
        }
        bufOffset += 2;
        return x;
    }

    /**
     * Retrieve the next short value from the byte buffer.
     * @return short.
     * @throws EngineRuntimeException
     */
    public short getShort()
    {
        int i;
        short x = 0;
        if ((bufOffset+2) > byteBuffer.length)
            throw new EngineRuntimeException(ExceptionCode.RETRIEVE_EXCEEDED_BLOB_BUFFER, bufName);

        for (i = bufOffset+1; i >= bufOffset; i--)
        {
            // The cast back to short makes bytes FF FF read as -1, unlike getUnsignedShort.
            x = (short)(x<<8 | byteBuffer[i] & 0xff);
        }
        bufOffset += 2;
        return x;
    }

    /**
     * Retrieve the next character from the byte buffer.
     * @return character.
     * @throws EngineRuntimeException
     */
    public char getChar()
    {
        int i;
        char x = 0;
        if ((bufOffset+2) > byteBuffer.length)
            throw new EngineRuntimeException(ExceptionCode.RETRIEVE_EXCEEDED_BLOB_BUFFER, bufName);

        for (i = bufOffset+1; i >= bufOffset; i--)
            x = (char)(x<<8 | byteBuffer[i] & 0xff);

        bufOffset += 2;
        return x;
    }

    /**
     * Get the next "length" bytes from the byte buffer.
     * @param length number of bytes to retrieve.
     * @return array of bytes.
     * @throws EngineRuntimeException
     */
    public byte[] getBytes(int length)
    {
        if ((bufOffset+length) > byteBuffer.length)
            throw new EngineRuntimeException(ExceptionCode.RETRIEVE_EXCEEDED_BLOB_BUFFER, bufName);

        byte out[] = new byte[length];
        System.arraycopy(byteBuffer, bufOffset, out, 0, length);
        bufOffset += length;
        
        return out;
    }

    /**
     * Gets the next string from the byte buffer.
     * The buffer format consists of: 
     * string length (2 bytes);
     * number of repeats for this value (2 bytes);
     * the string itself; 
     * 2 filler bytes.
     * @return string.
     */
    public String getString()
    {
        // A value with repeat count n is returned by n consecutive calls. A count of 0, 1 or any
        // negative value returns it once, and the next call reads a new value.
        if (numRepeats > 0)
        {
            numRepeats--;
            return stringValue;
        }
        loadStringParams();
        numRepeats--;
        return stringValue;
    }

    /**
     * Load the next string value and the number of repeats for this value.
     */
    private void loadStringParams()
    {
        // first read the string length
        int stringLengthInBytes = getUnsignedShort();

        // get number of repeats
        numRepeats = getShort();

        int stringChars;
        int i;

        // fast forward string buffer to zero
        stringBuf.setLength(0);

        // A length of 0xffff marks a null value. Its filler bytes are still consumed below, so the
        // offset stays aligned.
        if (stringLengthInBytes == 0xffff) // null string
            stringValue = null;
        else
        {
            // The length is in bytes, and each character takes two, so 10 bytes give 5 characters.
            stringChars = (stringLengthInBytes/2);
            for (i=0; i<stringChars; i++)
                stringBuf.append(getChar());
            stringValue = stringBuf.toString();
        }
        // The filler bytes are read after every value, null or not, so the next length field
        // starts at the right offset.
        getChar();	// get the last two filler bytes
    }

    /**
     * Gets buffer content as hex representation for debugging.
     * @param byteAry bytes to format
     * @return two hex digits per byte, or null if byteAry is null
     */
    public static String getHex(byte[] byteAry)
    {
        if (byteAry == null)
            return null;
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < byteAry.length; i++)
        {
            // A negative byte yields eight hex digits (0x80 gives "ffffff80"), so only the last
            // two are kept; a single digit such as "a" is padded to "0a".
            String s = Integer.toHexString(byteAry[i]);
            if (s.length() > 2)
                sb.append(s.substring(s.length()-2));
            else if (s.length() < 2)
                sb.append("0").append(s);
            else
                sb.append(s);
        }
        return sb.toString();
    }    

    /**
     * Gets the number of repeats for the current value.
     * @return number of repeats for current value.
     */
    public int getNumRepeats()
    {
        // This is the count left after the current value. It can be -1 once a value with a repeat
        // count of 0 has been returned.
        return this.numRepeats;
    }

}
