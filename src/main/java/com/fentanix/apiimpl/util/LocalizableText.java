package com.fentanix.apiimpl.util;

import java.io.Serializable;
import java.text.MessageFormat;

/**
 * A message in the form of {@link MessageFormat} with its arguments, as a plug-in reports it; the
 * text is formatted when it is shown.
 */
public class LocalizableText implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final String pattern;
    private final Object[] args;

    /**
     * @param pattern the message pattern
     * @param args the arguments of the pattern
     */
    public LocalizableText(String pattern, Object... args)
    {
        this.pattern = pattern;
        this.args = (args == null) ? new Object[0] : args.clone();
    }

    /** Returns the message with its arguments filled in. */
    public String toString()
    {
        if (pattern == null)
            return "";
        try
        {
            return MessageFormat.format(pattern, args);
        }
        catch (IllegalArgumentException e)
        {
            return pattern;
        }
    }
}
