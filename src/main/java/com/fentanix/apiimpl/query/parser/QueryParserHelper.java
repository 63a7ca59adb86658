package com.fentanix.apiimpl.query.parser;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the values of date literals and collects the search parameters of a parsed query.
 */
public class QueryParserHelper
{
    /** yyyyMMddTHH[mm[ss[.fff]]][Z|+HH[[:]mm]] */
    private static final Pattern ISO_DATE = Pattern.compile(
            "(\\d{4})(\\d{2})(\\d{2})T(\\d{2})(?:(\\d{2})(?:(\\d{2})(?:\\.(\\d+))?)?)?(Z|[+-]\\d{2}(?::?\\d{2})?)?");
    /** yyyy-MM-dd[THH:mm[:ss[.fff]][Z|+HH:mm]] */
    private static final Pattern W3C_DATE = Pattern.compile(
            "(\\d{4})-(\\d{2})-(\\d{2})(?:T(\\d{2}):(\\d{2})(?::(\\d{2})(?:\\.(\\d+))?)?(Z|[+-]\\d{2}:\\d{2})?)?");

    /**
     * Reads a date in the basic ISO 8601 form, such as 20040315T100000Z or 20040315T1000-0500.
     * Minutes and seconds may be left out, and seconds may have a fraction. Without a zone the
     * date is in the server's time zone.
     *
     * @throws EngineRuntimeException RETRIEVE_UNRECOGNIZED_QUERY_DATE when the text is no such date
     */
    public static Date parseIsoDate(String text)
    {
        return parseDate(ISO_DATE, text);
    }

    /**
     * Reads a date in the W3C form, such as 2004-03-15, 2004-03-15T10:00Z or
     * 2004-03-15T10:00:00.000-05:00. Without a time it is midnight; without a zone the date is in
     * the server's time zone.
     *
     * @throws EngineRuntimeException RETRIEVE_UNRECOGNIZED_QUERY_DATE when the text is no such date
     */
    public static Date parseW3cDate(String text)
    {
        return parseDate(W3C_DATE, text);
    }

    private static Date parseDate(Pattern pattern, String text)
    {
        Matcher m = (text == null) ? null : pattern.matcher(text.trim());
        if (m == null || !m.matches())
        {
            throw new EngineRuntimeException(ExceptionCode.RETRIEVE_UNRECOGNIZED_QUERY_DATE, text);
        }
        TimeZone zone = TimeZone.getDefault();
        String zoneText = m.group(8);
        if (zoneText != null)
        {
            if (zoneText.equals("Z"))
            {
                zone = TimeZone.getTimeZone("UTC");
            }
            else
            {
                String digits = zoneText.substring(1).replace(":", "");
                String id = "GMT" + zoneText.charAt(0) + digits.substring(0, 2)
                        + ":" + ((digits.length() > 2) ? digits.substring(2) : "00");
                zone = TimeZone.getTimeZone(id);
            }
        }
        GregorianCalendar cal = new GregorianCalendar(zone);
        cal.setLenient(false);
        cal.clear();
        cal.set(Calendar.YEAR, Integer.parseInt(m.group(1)));
        cal.set(Calendar.MONTH, Integer.parseInt(m.group(2)) - 1);
        cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(m.group(3)));
        cal.set(Calendar.HOUR_OF_DAY, number(m.group(4)));
        cal.set(Calendar.MINUTE, number(m.group(5)));
        cal.set(Calendar.SECOND, number(m.group(6)));
        String fraction = m.group(7);
        if (fraction != null)
        {
            // The fraction is read to the millisecond: .5 is 500 ms, .1234 is 123 ms.
            cal.set(Calendar.MILLISECOND, Integer.parseInt((fraction + "00").substring(0, 3)));
        }
        try
        {
            return cal.getTime();
        }
        catch (IllegalArgumentException e)
        {
            // A field out of range, such as month 13 or hour 25.
            throw new EngineRuntimeException(e, ExceptionCode.RETRIEVE_UNRECOGNIZED_QUERY_DATE, text);
        }
    }

    private static int number(String group)
    {
        return (group == null) ? 0 : Integer.parseInt(group);
    }

    /**
     * Returns the names of the search parameters in a parsed query, each as written with its '@'
     * delimiters, such as "@MinSize@". A parameter used twice is listed once.
     */
    public static HashSet<String> extractQueryParameters(DaphneQuery rootNode)
    {
        HashSet<String> parameters = new HashSet<String>();
        collectParameters(rootNode, parameters);
        return parameters;
    }

    private static void collectParameters(Node node, HashSet<String> parameters)
    {
        if (node == null)
        {
            return;
        }
        if (node instanceof Literal && ((Literal)node).getType() == Literal.PARAMETER)
        {
            parameters.add(((Literal)node).getText());
        }
        for (int i = 0; i < node.jjtGetNumChildren(); i++)
        {
            collectParameters(node.jjtGetChild(i), parameters);
        }
    }
}
