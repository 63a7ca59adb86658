package com.fentanix.engine.util;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.util.ConfigValueLookup;

/**
 * The pre-agreed key (Kac) with which identity tokens exchanged with the
 * process engine API are encrypted, and the cipher it is used with. The key is
 * shared with the other side, so it is not generated here: it is read from the
 * setting "com.fentanix.engine.PeApiKac", as hexadecimal digits of
 * getVectorLength() bytes.
 */
public class PeApiKac
{
    /** The setting holding the key. */
    private static final String KEY_SETTING = "com.fentanix.engine.PeApiKac";

    /** The cipher, as algorithm/mode/padding. */
    private static final String DESC = "AES/ECB/PKCS5Padding";

    /** The key length in bytes. */
    private static final int VECTOR_LENGTH = 16;

    /**
     * @return the cipher the key is used with, as algorithm/mode/padding
     */
    public static String getDesc()
    {
        return DESC;
    }

    /**
     * @return the key length in bytes
     */
    public static int getVectorLength()
    {
        return VECTOR_LENGTH;
    }

    /**
     * @return the key
     * @throws EngineRuntimeException if the setting is missing or is not a key of the right length
     */
    public static byte[] getVector()
    {
        String hex = ConfigValueLookup.getValue(KEY_SETTING, null);
        if (hex == null || hex.trim().length() != VECTOR_LENGTH * 2)
        {
            throw new EngineRuntimeException(ExceptionCode.E_BAD_PARAMETER, new Object[] { KEY_SETTING, null },
                    ExceptionContext.E_MISSING_REQUIRED_PARAMETER, new Object[] { KEY_SETTING });
        }
        hex = hex.trim();
        byte[] key = new byte[VECTOR_LENGTH];
        try
        {
            for (int i = 0; i < VECTOR_LENGTH; i++)
            {
                key[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            }
        }
        catch (NumberFormatException e)
        {
            throw new EngineRuntimeException(ExceptionCode.E_BAD_PARAMETER, new Object[] { KEY_SETTING, hex },
                    ExceptionContext.E_MISSING_REQUIRED_PARAMETER, new Object[] { KEY_SETTING });
        }
        return key;
    }
}
