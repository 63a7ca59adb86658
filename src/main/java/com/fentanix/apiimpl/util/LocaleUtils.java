package com.fentanix.apiimpl.util;

import java.util.Locale;

/**
 * Locale names of the form "language" or "language-country" (for example "en" or "en-us").
 */
public class LocaleUtils
{
    /**
     * Returns the server's default locale name: the setting <code>DefaultLocale</code>, else the
     * locale of the virtual machine, in lower case ("en-us").
     */
    public static String getDefaultLocaleName()
    {
        Locale jvm = Locale.getDefault();
        String name = jvm.getLanguage();
        if (jvm.getCountry().length() > 0)
            name = name + "-" + jvm.getCountry();
        return ConfigValueLookup.getValue("DefaultLocale", name.toLowerCase(Locale.ROOT));
    }

    /**
     * Checks a locale name and splits it into language and country. The parts may be separated by
     * '-' or '_'. The language is 2 to 8 letters; the country, if present, 2 letters or 3 digits.
     * @param localeName the name
     * @param adjust whether to return the language in lower case and the country in upper case
     * @return { language, country }, the country null if absent; null if the name is not valid
     */
    public static String[] validateLocaleName(String localeName, boolean adjust)
    {
        if (localeName == null)
            return null;
        String[] parts = localeName.trim().split("[-_]", -1);
        if (parts.length < 1 || parts.length > 2)
            return null;
        String language = parts[0];
        if (!isLetters(language, 2, 8))
            return null;
        String country = null;
        if (parts.length == 2)
        {
            country = parts[1];
            if (!isLetters(country, 2, 2) && !isDigits(country, 3))
                return null;
        }
        if (adjust)
        {
            language = language.toLowerCase(Locale.ROOT);
            if (country != null)
                country = country.toUpperCase(Locale.ROOT);
        }
        return new String[] { language, country };
    }

    /**
     * Replaces language and country pairs that the localized resources know under another name:
     * the old ISO language codes iw, in and ji by he, id and yi, and Chinese of Hong Kong and
     * Macao by Chinese of Taiwan (traditional script), of Singapore by Chinese of China
     * (simplified script).
     * @param lc { language, country }; either may be null; changed in place
     * @return whether anything changed
     */
    public static boolean localeSpecialCaseSwitcheroo(String[] lc)
    {
        boolean changed = false;
        String language = lc[0];
        String country = lc[1];
        if (language == null)
            return false;
        if (language.equalsIgnoreCase("iw"))
        {
            lc[0] = "he";
            changed = true;
        }
        else if (language.equalsIgnoreCase("in"))
        {
            lc[0] = "id";
            changed = true;
        }
        else if (language.equalsIgnoreCase("ji"))
        {
            lc[0] = "yi";
            changed = true;
        }
        else if (language.equalsIgnoreCase("zh") && country != null)
        {
            if (country.equalsIgnoreCase("HK") || country.equalsIgnoreCase("MO"))
            {
                lc[1] = "TW";
                changed = true;
            }
            else if (country.equalsIgnoreCase("SG"))
            {
                lc[1] = "CN";
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Returns the locale of a name such as "en-US" or "en_US"; a name that is not valid gives a
     * locale of its whole text as language.
     */
    public static Locale fromString(String localeName)
    {
        String[] parts = validateLocaleName(localeName, false);
        if (parts == null)
            return new Locale(localeName == null ? "" : localeName.trim());
        return (parts[1] == null) ? new Locale(parts[0]) : new Locale(parts[0], parts[1]);
    }

    private static boolean isLetters(String s, int min, int max)
    {
        if (s.length() < min || s.length() > max)
            return false;
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if (!((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')))
                return false;
        }
        return true;
    }

    private static boolean isDigits(String s, int len)
    {
        if (s.length() != len)
            return false;
        for (int i = 0; i < len; i++)
        {
            if (s.charAt(i) < '0' || s.charAt(i) > '9')
                return false;
        }
        return true;
    }
}
