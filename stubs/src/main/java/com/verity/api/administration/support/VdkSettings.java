// Stand-in for the full-text engine client library's collection settings: it keeps the locale it
// is given for the collection configuration that is created with it.
package com.verity.api.administration.support;

/**
 * Settings of a new collection.
 */
public class VdkSettings {

    private String locale;

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }
}
