/*
 * Static helpers shared by fixed content providers: an additive byte checksum, checks that throw
 * EngineRuntimeException with E_BAD_PARAMETER when a string, object, array length or number is out
 * of bounds, parsers that turn the part after '?' of a referral URL or resource string into a
 * name-to-value map, and null-safe comparisons. The range and value checks print their limits
 * through private helpers that show extreme values by name, such as MAX_INT, instead of as digits.
 * The same names fill in for absent bounds in array-length messages. No field changes after class
 * load, so the methods can be called in any order.
 */
package com.fentanix.engine.content.fcprovider;

import com.fentanix.api.constants.PropertyState;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Properties;
import com.fentanix.apiimpl.exception.ExceptionContext;

import java.util.HashMap;
import java.util.Map;

/**
 * Class for miscellaneous static methods used by Fixed Content Providers.
 */
public class FCPUtil
{
    /**
     * Starts from a fixed seed of 43 and adds each byte as an unsigned value 0..255, so {-1, 1}
     * gives 43 + 255 + 1 = 299 and an empty array gives 43. The sum ignores byte order, wraps
     * silently on int overflow, and a null array throws NullPointerException.
     */
    public static int computeChecksum(byte[] data)
    {
        int checksum = 43;

        for (int idx = 0; idx < data.length; idx++)
        {
            checksum += (data[idx] & 0xFF);
        }
        return checksum;
    }

    // Check for existence of a particular property in a Properties collection
    public static void checkRequiredProperty(
        Properties props,
        String requiredProperty)
    {
        // Fails both when the name is absent and when it is present but in the NO_VALUE state.
        // Short-circuit evaluation means get is only called after the presence check succeeds.
        if (!props.isPropertyPresent(requiredProperty) ||
            PropertyState.NO_VALUE.equals(
                props.get(requiredProperty).getState()))
        {
            throw new EngineRuntimeException(
                ExceptionCode.E_REQUIRED_VALUE_ABSENT,
                null,
                ExceptionContext.E_REQUIRED_PROPERTY_ABSENT,
                new Object[] { requiredProperty }
            );
        }
    }

    // Parameter validation methods

    private static final String MAX_UNSIGNED_INT_STR = "MAX_UNSIGNED_INT";
    /**
     * Symbolic names printed in place of numeric extremes in error messages; MAX_INT_STR also
     * fills the upper slot of array-length bounds when no maximum is given.
     */
    private static final String MAX_INT_STR = "MAX_INT";
    private static final String MIN_INT_STR = "MIN_INT";
    private static final String MAX_LONG_STR = "MAX_LONG";
    private static final String MIN_LONG_STR = "MIN_LONG";
    private static final String MAX_SHORT_STR = "MAX_SHORT";
    private static final String MIN_SHORT_STR = "MIN_SHORT";

    /**
     * Held as a long because it exceeds Integer.MAX_VALUE. getLongString tests it before
     * Long.MAX_VALUE, so a bound of 4294967295 is reported as MAX_UNSIGNED_INT.
     */
    public static final long MAX_UNSIGNED_INT = 4294967295L; // 2^32-1

    // Validates that a String is not null and has at least a minimum character length
    // (-1 skips the length check)
    public static void validateParam(String value, String name, int minLength)
    {
        // Null reports the name with a null value. A too-short string reports its actual length,
        // so "ab" with minLength 3 gives {name, "2"}. Only -1 disables the length test, and
        // minLength 0 accepts the empty string.
        if (null == value)
        {
            throw new EngineRuntimeException(
                ExceptionCode.E_BAD_PARAMETER,
                new Object[] { name, null });
        }
        else if (-1 != minLength &&
                 value.length() < minLength)
        {
            throw new EngineRuntimeException(
                ExceptionCode.E_BAD_PARAMETER,
                new Object[] {  name, Integer.toString(value.length()) });
        }
    }

    // Validates that the specified object is not null
    public static void validateParam(Object value, String name)
    {
        if (null == value)
        {
            throw new EngineRuntimeException(
                ExceptionCode.E_BAD_PARAMETER,
                new Object[] { name, null });
        }
    }

    // Validates that an array is not null and its number of entries lies
    // within the specified bounds (-1 means no bound)

    public static void validateParam(Object[] value, String name, int min, int max)
    {
        // Null is rejected first so value.length is never read on a null array.
        if (null == value)
        {
            throw new EngineRuntimeException(
                ExceptionCode.E_BAD_PARAMETER,
                new Object[] { name, null });
        }
        else if (((-1 != min) &&
                  value.length < min) ||
                 ((-1 != max) &&
                  value.length > max))
        {
            // Builds the "min/max" text for the message: an absent min prints as 0 and an absent
            // max as the name MAX_INT. For example, min 2, max -1 and a one-element array give
            // bounds "2/MAX_INT" with reported length "1". Only -1 counts as absent; any other
            // value is compared as a real bound.
            String expected_min = "0";
            String expected_max = MAX_INT_STR;
            if (-1 != min)
            {
                expected_min = Integer.toString(min);
            }
            if (-1 != max)
            {
                expected_max = Integer.toString(max);
            }
            String expected_bounds = expected_min + "/" + expected_max;
            throw new EngineRuntimeException(
                ExceptionCode.E_BAD_PARAMETER,
                new Object[] { name, Integer.toString(value.length) },
                ExceptionContext.CONTENT_FCP_INVALID_ARRAY_LENGTH,
                new Object[] { expected_bounds });
        }
    }

    // Validates that an array is not null and its number of entries lies
    // within the specified bounds (-1 means no bound).
    // Overload for byte arrays

    public static void validateParam(byte[] value, String name, int min, int max)
    {
        // Same checks and message layout as the Object[] overload, needed separately because a
        // byte[] is not an Object[].
        if (null == value)
        {
            throw new EngineRuntimeException(
                ExceptionCode.E_BAD_PARAMETER,
                new Object[] { name, null });
        }
        else if (((-1 != min) &&
                  value.length < min) ||
                 ((-1 != max) &&
                  value.length > max))
        {
            String expected_min = "0";
            String expected_max = MAX_INT_STR;
            if (-1 != min)
            {
                expected_min = Integer.toString(min);
            }
            if (-1 != max)
            {
                expected_max = Integer.toString(max);
            }
            String expected_bounds = expected_min + "/" + expected_max;
            throw new EngineRuntimeException(
                ExceptionCode.E_BAD_PARAMETER,
                new Object[] { name, Integer.toString(value.length) },
                ExceptionContext.CONTENT_FCP_INVALID_ARRAY_LENGTH,
                new Object[] { expected_bounds });
        }
    }

    // Validates that an array is not null and its number of entries lies
    // within the specified bounds (-1 means no bound).
    // Overload for int arrays

    public static void validateParam(int[] value, String name, int min, int max)
    {
        // Identical logic for int arrays; min 1, max 4 and a five-element array report "5" against
        // bounds "1/4".
        if (null == value)
        {
            throw new EngineRuntimeException(
                ExceptionCode.E_BAD_PARAMETER,
                new Object[] { name, null });
        }
        else if (((-1 != min) &&
                  value.length < min) ||
                 ((-1 != max) &&
                  value.length > max))
        {
            String expected_min = "0";
            String expected_max = MAX_INT_STR;
            if (-1 != min)
            {
                expected_min = Integer.toString(min);
            }
            if (-1 != max)
            {
                expected_max = Integer.toString(max);
            }
            String expected_bounds = expected_min + "/" + expected_max;
            throw new EngineRuntimeException(
                ExceptionCode.E_BAD_PARAMETER,
                new Object[] { name, Integer.toString(value.length) },
                ExceptionContext.CONTENT_FCP_INVALID_ARRAY_LENGTH,
                new Object[] { expected_bounds });
        }
    }

    // Validates that long value range and throws an exception
    public static void validateParamLong(long value, String name, long min, long max)
    {
        // Both bounds are inclusive. With min 0 and max MAX_UNSIGNED_INT, value 5 passes, while -1
        // fails and reports "-1" against "0/MAX_UNSIGNED_INT".
        if (value < min ||
            value > max)
        {
            String expected_min = getLongString(min);
            String expected_max = getLongString(max);
            String expected_bounds = expected_min + "/" + expected_max;

            throw new EngineRuntimeException(
                ExceptionCode.E_BAD_PARAMETER,
                new Object[] { name, Long.toString(value) },
                ExceptionContext.CONTENT_FCP_INVALID_RANGE,
                new Object[] { expected_bounds });
        }
    }

    // Validates that int value range and throws an exception
    public static void validateParamInt(int value, String name, int min, int max)
    {
        // Inclusive on both ends. A max of Integer.MAX_VALUE prints as MAX_INT, so value 0 with
        // min 1 reports "0" against "1/MAX_INT".
        if (value < min ||
            value > max)
        {
            String expected_min = getIntString(min);
            String expected_max = getIntString(max);
            String expected_bounds = expected_min + "/" + expected_max;

            throw new EngineRuntimeException(
                ExceptionCode.E_BAD_PARAMETER,
                new Object[] { name, Integer.toString(value) },
                ExceptionContext.CONTENT_FCP_INVALID_RANGE,
                new Object[] { expected_bounds });
        }
    }

     // Validates for a specific int value and throws an exception
    public static void validateParamInt(int value, String name, int expected)
    {
        // Exact match only; an expected Integer.MIN_VALUE is shown as MIN_INT in the message.
        if (value != expected)
        {
            String expected_value = getIntString(expected);

            throw new EngineRuntimeException(
                ExceptionCode.E_BAD_PARAMETER,
                new Object[] { name, Integer.toString(value) },
                ExceptionContext.CONTENT_FCP_EXPECTED_VALUE,
                new Object[] { expected_value });
        }
    }

     // Validates for a specific short value and throws an exception
    public static void validateParamShort(short value, String name, short expected)
    {
        // Short version of the exact-match check; expected 3 and value 4 report "4" against
        // expected "3".
        if (value != expected)
        {
            String expected_value = getShortString(expected);

            throw new EngineRuntimeException(
                ExceptionCode.E_BAD_PARAMETER,
                new Object[] { name, Short.toString(value) },
                ExceptionContext.CONTENT_FCP_EXPECTED_VALUE,
                new Object[] { expected_value });
        }
    }

    // Parse a referral url into a set of name-value pairs, returned as a Map.
    // The Map keys (names) will be lowercase
    public static Map getReferralURLParams(String referralUrl)
    {
        // Delegates with forceLowerCase true, so names such as Name and NAME land on the same key.
        return getReferralURLParams(referralUrl, true);
    }

    // Parse a referral url into a set of name-value pairs, returned as a Map.
    // The Map keys (names) are lowercased when forceLowerCase is set,
    // otherwise they keep their original case
    public static Map getReferralURLParams(String referralUrl, boolean forceLowerCase)
    {
        // Rejects null and the empty string (minimum length 1) before any parsing.
        FCPUtil.validateParam(referralUrl, "referralUrl", 1);
        // Only the first '?' splits off the parameters; any later '?' stays inside a name or
        // value.
        int paramStart = referralUrl.indexOf('?');
        if (paramStart == -1)
        {
            throw new EngineRuntimeException(
                ExceptionCode.CONTENT_FCP_INVALID_REFERRAL_URL,
                new Object[] { referralUrl },
                ExceptionContext.CONTENT_FCP_MISSING_PARAMETER_DELIMITER,
                new Object[] { "?" });
        }
        String params = referralUrl.substring(paramStart+1);
        // params is a string of name=value pairs separated by '&'

        Map map = new HashMap();

        // String.split drops trailing empty pieces. So params "&" yields an empty array and hits
        // the '&' error, while an empty params string yields one empty piece that then fails the
        // '=' check.
        String[] nvpairs = params.split("&");
        if ((nvpairs == null) || (nvpairs.length < 1))
        {
            throw new EngineRuntimeException(
                ExceptionCode.CONTENT_FCP_INVALID_REFERRAL_URL,
                new Object[] { referralUrl },
                ExceptionContext.CONTENT_FCP_MISSING_PARAMETER_DELIMITER,
                new Object[] { "&" });
        }
        else
        {
            for (int i = 0; i < nvpairs.length; i++)
            {
                // Limit 2 splits at the first '=' only and keeps an empty value: "a=b=c" gives
                // name a and value "b=c", and "a=" gives value "". A piece without '=' throws,
                // including the empty piece produced by "&&".
                String[] nv = nvpairs[i].split("=", 2);
                if (nv.length != 2)
                {
                    throw new EngineRuntimeException(
                        ExceptionCode.CONTENT_FCP_INVALID_REFERRAL_URL,
                        new Object[] { referralUrl },
                        ExceptionContext.CONTENT_FCP_MISSING_PARAMETER_DELIMITER,
                        new Object[] { "=" });
                }
                String name = nv[0];
                String value = nv[1];

                // toLowerCase uses the default locale. When two pairs give the same key, the later
                // one replaces the earlier, so "A=1&a=2" yields a=2. Values are stored as written,
                // with no URL decoding.
                if (forceLowerCase)
                {
                    map.put(name.toLowerCase(), value);
                }
                else
                {
                    map.put(name, value);
                }
            }
        }
        // The HashMap keeps no order. It holds at least one entry, because input without a valid
        // pair throws before this point.
        return map;
    }

    // Parse a resource string into a set of name-value pairs, returned as a Map.
    // The Map keys (names) will be lowercase
    public static Map getResourceParams(String resourceString)
    {
        // Same parsing rules as getReferralURLParams with lowercase keys. Failures here use
        // CONTENT_FCP_INVALID_RESOURCE_STRING and carry the resource string.
        FCPUtil.validateParam(resourceString, "resourceString", 1);
        int paramStart = resourceString.indexOf('?');
        if (paramStart == -1)
        {
            throw new EngineRuntimeException(
                ExceptionCode.CONTENT_FCP_INVALID_RESOURCE_STRING,
                new Object[] { resourceString },
                ExceptionContext.CONTENT_FCP_MISSING_PARAMETER_DELIMITER,
                new Object[] { "?" });
        }
        String params = resourceString.substring(paramStart+1);
        // params is a string of name=value pairs separated by '&'

        Map map = new HashMap();

        String[] nvpairs = params.split("&");
        if ((nvpairs == null) || (nvpairs.length < 1))
        {
            throw new EngineRuntimeException(
                ExceptionCode.CONTENT_FCP_INVALID_RESOURCE_STRING,
                new Object[] { resourceString },
                ExceptionContext.CONTENT_FCP_MISSING_PARAMETER_DELIMITER,
                new Object[] { "&" });
        }
        else
        {
            for (int i = 0; i < nvpairs.length; i++)
            {
                String[] nv = nvpairs[i].split("=", 2);
                if (nv.length != 2)
                {
                    throw new EngineRuntimeException(
                        ExceptionCode.CONTENT_FCP_INVALID_RESOURCE_STRING,
                        new Object[] { resourceString },
                        ExceptionContext.CONTENT_FCP_MISSING_PARAMETER_DELIMITER,
                        new Object[] { "=" });
                }
                String name = nv[0];
                String value = nv[1];

                map.put(name.toLowerCase(), value);
            }
        }
        return map;
    }


    // Convert an int array to string for informational purposes
    public static String intArrayToString(int[] iarray)
    {
        // Joins entries with "; ", so {1, 2, 3} gives "1; 2; 3". An empty array gives "" and null
        // gives the text "null".
        if (iarray == null)
        {
            return "null";
        }
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < iarray.length; i++)
        {
            buf.append(Integer.toString(iarray[i]));
            if (i < (iarray.length - 1))
            {
                buf.append("; ");
            }
        }
        return buf.toString();
    }

    // Data comparison methods

    public static boolean objectsEqual(Object obj1, Object obj2)
    {
        // The identity test treats two nulls as equal, and exactly one null is unequal. Otherwise
        // the first argument's equals decides.
        if (obj1 == obj2)
        {
            return true;
         }
        else if ((obj1 == null) || (obj2 == null))
        {
            return false;
        }
        else
        {
            return obj1.equals(obj2);
        }
    }

    public static boolean intArraysEqual(int[] ary1, int[] ary2)
    {
        // Null matches only null, and lengths must agree. The first differing position returns
        // false.
        if (ary1 == ary2)
        {
            return true;
        }
        else if ((ary1 == null) || (ary2 == null))
        {
            return false;
        }
        else if (ary1.length != ary2.length)
        {
            return false;
        }
        else
        {
            for (int i = 0; i < ary1.length; i++)
            {
                if (ary1[i] != ary2[i])
                {
                    return false;
                }
            }
        }
        return true;
    }

    private static String getLongString(long num)
    {
        String name = "";
        // Turns special bounds into names for range messages: 4294967295 gives MAX_UNSIGNED_INT,
        // Long.MIN_VALUE gives MIN_LONG, and 10 gives "10".
        if (MAX_UNSIGNED_INT == num)
        {
            name = MAX_UNSIGNED_INT_STR;
        }
        else if (Long.MAX_VALUE == num)
        {
            name = MAX_LONG_STR;
        }
        else if (Long.MIN_VALUE == num)
        {
            name = MIN_LONG_STR;
        }
        else
        {
            name = Long.toString(num);
        }
        return name;
    }

    /**
     * Integer.MAX_VALUE prints as MAX_INT and Integer.MIN_VALUE as MIN_INT; any other value prints
     * as its decimal digits.
     */
    private static String getIntString(int num)
    {
        String name = "";
        if (Integer.MAX_VALUE == num)
        {
            name = MAX_INT_STR;
        }
        else if (Integer.MIN_VALUE == num)
        {
            name = MIN_INT_STR;
        }
        else
        {
            name = Integer.toString(num);
        }
        return name;
    }

    /**
     * Short.MAX_VALUE (32767) prints as MAX_SHORT and Short.MIN_VALUE as MIN_SHORT; other values
     * print as digits.
     */
    private static String getShortString(short num)
    {
        String name = "";
        if (Short.MAX_VALUE == num)
        {
            name = MAX_SHORT_STR;
        }
        else if (Short.MIN_VALUE == num)
        {
            name = MIN_SHORT_STR;
        }
        else
        {
            name = Short.toString(num);
        }
        return name;
    }

}
