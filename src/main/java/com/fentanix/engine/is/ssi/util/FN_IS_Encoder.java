package com.fentanix.engine.is.ssi.util;

import java.io.UnsupportedEncodingException;

/**
 * Turns bytes in an IS system's character set into Java strings.
 */
public class FN_IS_Encoder
{
    private static final FN_IS_Encoder INSTANCE = new FN_IS_Encoder();

    private FN_IS_Encoder()
    {
    }

    public static FN_IS_Encoder getInstance()
    {
        return INSTANCE;
    }

    /**
     * @param charSetEncoding Java name of the character set
     * @param data the bytes
     * @param nullTerminated true to stop at the first zero byte
     * @return the decoded text
     */
    public String convertToString(String charSetEncoding, byte[] data, boolean nullTerminated)
        throws UnsupportedEncodingException
    {
        int length = data.length;
        if (nullTerminated)
        {
            for (int i = 0; i < data.length; i++)
            {
                if (data[i] == 0)
                {
                    length = i;
                    break;
                }
            }
        }
        return new String(data, 0, length, charSetEncoding);
    }
}
