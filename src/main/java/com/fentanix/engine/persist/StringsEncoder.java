package com.fentanix.engine.persist;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.exception.ExceptionContext;

/**
 * Helper class used to encode strings as size, count, null terminated string arrays.
 * 
 *
 */
public class StringsEncoder
{
	/**
	 * Each entry is a 2-byte byte length, a 2-byte repeat count, UTF-16LE characters and a 2-byte
	 * null. The minimum of 6 covers the fields and terminator. For example, "ab" takes 6 + 4 = 10
	 * bytes.
	 */
	private static final int ENCODED_STRING_MIN_SIZE = 6;
	private static final int USHORT_MAX = 65535;
	private static final int UBYTE_MAX = 255;
	private static final int SIZE_OF_WCHAR = 2;
	
	private byte[] byteBuffer = null;
	private int bufSize = 0;
	private int bufOffset = 0;
	private int lastRepeatsOffset = 0;
	private int lastRepeats = 0;
	private String lastString = null;
	
	/**
	 * Constructor
	 *
	 */
	public StringsEncoder()
	{
	}
	
    /**
     * Write the low two bytes of an unsigned short value to the output byte array 
     * @param ushort the unsigned short value to write
     */
    private void putUShort(int ushort)
    {
 		// Written low byte first (little-endian). A value above 32767 cast to short keeps the same
 		// two bytes.
 		bufOffset = shortToBytes((short)ushort, byteBuffer, bufOffset);
    }
    
    /**
     * Write a Unicode string value to the output byte array, two bytes per character,
     * followed by a null character.
     * @param str the Unicode string value to write
     */
    private void putString(String str)
    {
        if (str != null)
        {
            int strLen =  str.length();
    		for (int i = 0; i < strLen; i++)
    		{
    			bufOffset = charToBytes(str.charAt(i), byteBuffer, bufOffset);
    		}
        }
        bufOffset = charToBytes((char)0, byteBuffer, bufOffset);
    }

    /**
     * Add a new encoded string to the output buffer.
     * This method MUST have space already allocated in the byteBuffer array!
     * @param str the string value to encode
     * @param strBytes the byte length needed to encode the string value
     */
    private void addNewEncodedString(String str, int strBytes)
    {
        putUShort(strBytes);
        // The count's offset is remembered so later equal strings can overwrite it in place.
        lastRepeatsOffset = bufOffset;
        putUShort(1);
        lastRepeats = 1;
        putString(str);
        lastString = str;
    }
    
    /**
     * Allocate a new byteBuffer, copy and trim any existing output back of the output buffer
     */
    private void growOrTrimByteBuffer(int allocSize)
    {
        // Math.max keeps the length at least bufSize, so the copy never drops encoded data.
        byte[] newByteBuffer = new byte[Math.max(allocSize, bufSize)];
        System.arraycopy(byteBuffer, 0, newByteBuffer, 0, bufSize);
        byteBuffer = newByteBuffer;
    }
    
    private String getCompactString(String str)
    {
        if (str == null)
        {
            return null;
        }
        
        if (str.length() > 10)
        {
            return ("\"" + str.substring(0, 9) + "...\"");
        }
        return ("\"" + str + "\"");
    }

    /**
     * Add a string value to the encoded list of strings.
     * <p>An attempt to add a string needing 65535 or more bytes will throw exception</p>
     * @param str string to encode
     * @throws EngineRuntimeException 
     */
    public void addString(String str)
    {
        // A null string is written with length 65535 and only the terminator (6 bytes). Real
        // strings must therefore stay below 65535 bytes.
        int strBytes = USHORT_MAX;
        int encodeBytes = ENCODED_STRING_MIN_SIZE;    // string value must have enough bytes for the size, count, and at least a single null terminator
        if (str != null)
        {
            strBytes = str.length() * SIZE_OF_WCHAR;  // number of bytes needed to encode the string
            // The maximum is 32767 characters (65534 bytes). One more would reach the null marker
            // or overflow the length field.
            if (strBytes >= USHORT_MAX)
            {
                throw new EngineRuntimeException(ExceptionCode.E_BAD_VALUE, null, 
                        ExceptionContext.PERSIST_STRING_BYTES_OVER_MAX, new Object[] { 
                            getCompactString(str), strBytes, USHORT_MAX - 1 });
            }
            encodeBytes += strBytes;
        }
                
        if (byteBuffer == null)
        {
        	// create persistent buffer of at least 1 K bytes
            int allocSize = Math.max(encodeBytes, 1024);
            // bufSize counts encoded bytes, and byteBuffer.length is capacity. Capacity starts at
            // 1024 or the first entry's size, whichever is larger.
            byteBuffer = new byte[allocSize];
            bufSize = encodeBytes;
            addNewEncodedString(str, strBytes);
        }
        else if ((str != null) && str.equals(lastString))
        {
            lastRepeats++;
            // The count field is 16 bits, so the 65536th consecutive repeat throws.
            if (lastRepeats > USHORT_MAX)
            {
                throw new EngineRuntimeException(ExceptionCode.E_BAD_VALUE, null, 
                        ExceptionContext.PERSIST_STRING_REPEATS_OVER_MAX, new Object[] { 
                            getCompactString(str), Integer.valueOf(lastRepeats), Integer.valueOf(USHORT_MAX) });
            }
            shortToBytes((short)lastRepeats, byteBuffer, lastRepeatsOffset);
        }
        else
        {
            int newBufSize = bufSize + encodeBytes; 
            if (newBufSize > byteBuffer.length)
            {
            	// Capacity grows to 1.5 times plus one, or to the exact need if that is larger.
            	// For example, 1024 grows to 1537.
            	int allocSize = Math.max(newBufSize, ((byteBuffer.length * 3) / 2) + 1);
            	growOrTrimByteBuffer(allocSize);
            }
            bufSize = newBufSize;
            addNewEncodedString(str, strBytes);
        }
    }


    /**
     * Get the completed encoded strings buffers.
     * @param firstArraySize
     * @return byte array containing one or two byte arrays
     */
    public byte[][] getTwoBlocks(int firstArraySize)
    {
        byte[][] twoArrays = new byte[2][];

        // The split point is clamped to 0..bufSize, and an empty part stays null. For example,
        // bufSize 10 and firstArraySize 4 give parts of 4 and 6 bytes.
        if (firstArraySize > bufSize)
        {
            firstArraySize = bufSize;
        }
        else if (firstArraySize < 0)
        {
        	firstArraySize = 0;	
        }
        if (firstArraySize > 0)
        {
            twoArrays[0] = new byte[firstArraySize];
            System.arraycopy(byteBuffer, 0, twoArrays[0], 0, firstArraySize);
        }

        int secondArraySize = bufSize - firstArraySize;
        if (secondArraySize > 0)
        {
            twoArrays[1] = new byte[secondArraySize];
            System.arraycopy(byteBuffer, firstArraySize, twoArrays[1], 0, secondArraySize);
        }

        return twoArrays;
    }


    /**
     * Get the completed encoded strings buffer.
     * @return byte array containing the encoded strings
     */
    public byte[] getBlock()
    {
        // trim byteBuffer to exact size if necessary
        if ((bufSize > 0) && (bufSize != byteBuffer.length))
        {
            // Shrinks capacity to bufSize. A later addString regrows it. With nothing added, a
            // zero-length array is returned.
            growOrTrimByteBuffer(bufSize);
        }
        // if later code can act on byteBuffer directly this can be removed
        byte[] tmpArray = new byte[bufSize];
        if (bufSize > 0)
        {
            System.arraycopy(byteBuffer, 0, tmpArray, 0, bufSize);
        }
        return tmpArray;
    }
    
    public int getBlockSize()
    {
    	return bufSize;
    }
    
    public static int charToBytes(char src, byte[] dest, int destPos)
	{
    	// Little-endian, low byte first, as in the other helpers below.
    	dest[destPos++] = (byte)src;
		dest[destPos++] = (byte)(src >> 8);
		return destPos;
	}

	public static int shortToBytes(short src, byte[] dest, int destPos)
	{
		dest[destPos++] = (byte)src;
		dest[destPos++] = (byte)(src >> 8);
		return destPos;
	}

	public static int intToBytes(int src, byte[] dest, int destPos)
	{
		for(int i = 0; i < 4; i++)
		{
			dest[destPos++] = (byte)(src >> (i * 8));
		}
		return destPos;
	}

    public static int longToBytes(long src, byte[] dest, int destPos)
    {
        for(int i = 0; i < 8; i++)
        {
            dest[destPos++] = (byte)(src >> (i * 8));
        }
        return destPos;
    }
}
