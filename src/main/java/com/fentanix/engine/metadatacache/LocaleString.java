/*
 * A text tagged with a language and optional country, with value equality so equal instances can
 * be pooled. intern looks this instance up in a static UtilityMap keyed by the instance itself,
 * under a lock on that map. On a miss it stores and returns this; on a hit it returns the pooled
 * instance.
 */
package com.fentanix.engine.metadatacache;

import com.fentanix.apiimpl.util.UtilityMap;

import java.io.Serializable;

public class LocaleString extends UtilityMap.SelfKeyedMember implements Serializable
{
    public String lang = null;
    public String country = null;
    public String text = null;

    private static UtilityMap singleInstanceMap = new UtilityMap();

    public LocaleString()
    {
    }

    public LocaleString(String locale, String val)
    {
        // "en-US" gives lang "en" and country "US", while "fr" leaves country null. Parts after
        // the second are ignored.
        String[] parts = locale.split("-");
        lang = parts[0];
        if (parts.length > 1)
        {
            country = parts[1];
        }
        text = val;
    }

    public LocaleString(String lang, String country, String text)
    {
        this.lang = lang;
        this.country = country;
        this.text = text;
    }

    @Override
    public Object getMembershipKey()
    {
        return this;
    }

    public LocaleString intern()
    {
        synchronized (singleInstanceMap)
        {
            LocaleString ret = (LocaleString) singleInstanceMap.get(this);
            if (ret == null)
            {
                singleInstanceMap.putMember(this);
                ret = this;
            }
            return ret;
        }
    }

    @Override
    public int hashCode()
    {
        // Country is left out of the hash, which stays consistent because equal instances share
        // lang and text. Both of these must be non-null.
        return text.hashCode() ^ lang.hashCode();
    }

    @Override
    public boolean equals(Object other)
    {
        if (other == null || !(other instanceof LocaleString))
        {
            return false;
        }

        LocaleString ls = (LocaleString) other;

        if (!lang.equals(ls.lang))
        {
            return false;
        }

        if (!text.equals(ls.text))
        {
            return false;
        }

        // A null country matches only another null country.
        if (country == null && ls.country == null)
        {
            return true;
        }

        if (country == null || ls.country == null)
        {
            return false;
        }

        if (!country.equals(ls.country))
        {
            return false;
        }

        return true;
    }
}
