package com.fentanix.engine.is.rpc.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Builds the text of RPC-layer errors and log lines from message keys ("IS_SSI_nnnn"). The texts
 * come from the FN_IS_RPC_Messages bundle of this package, the one the Log class of the SSI layer
 * reads. Without the bundle, or for a key it lacks, the text names the key.
 */
public class FN_IS_RPC_LocaleException
{
    private static final String BUNDLE_NAME = "com.fentanix.engine.is.rpc.util.FN_IS_RPC_Messages";

    private static ResourceBundle m_bundle = null;

    static
    {
        try
        {
            m_bundle = ResourceBundle.getBundle(BUNDLE_NAME, Locale.getDefault());
        }
        catch (MissingResourceException mrex)
        {
            // Every lookup falls back to a text naming the key.
        }
    }

    private FN_IS_RPC_LocaleException()
    {
    }

    /**
     * @return the text of the key, or a text naming the key when the bundle lacks it
     */
    public static String findMessage(String key)
    {
        if (m_bundle != null && key != null)
        {
            try
            {
                return m_bundle.getString(key);
            }
            catch (MissingResourceException mrex)
            {
                // fall through
            }
        }
        return "Message " + key;
    }

    /**
     * @return the text of the key followed by the message of the exception that caused it, if any
     */
    public static String findMessage(String key, Exception ex)
    {
        return findMessage(key, ex, null);
    }

    /**
     * @param where the method that reports the error, or null
     * @return "key: text (where): cause message", leaving out the parts that are null
     */
    public static String findMessage(String key, Exception ex, String where)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(key).append(": ").append(findMessage(key));
        if (where != null)
        {
            sb.append(" (").append(where).append(")");
        }
        if (ex != null)
        {
            sb.append(": ").append(ex.getMessage());
        }
        return sb.toString();
    }

    /**
     * Like findMessage(key, ex, where), with the text of the key used as a MessageFormat pattern
     * that the arguments fill.
     */
    public static String customMessage(String key, Exception ex, String where, Object[] args)
    {
        String pattern = findMessage(key);
        String text;
        try
        {
            text = MessageFormat.format(pattern, args);
        }
        catch (IllegalArgumentException iae)
        {
            text = pattern;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(key).append(": ").append(text);
        if (where != null)
        {
            sb.append(" (").append(where).append(")");
        }
        if (ex != null)
        {
            sb.append(": ").append(ex.getMessage());
        }
        return sb.toString();
    }
}
