package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.ImageServicesSiteSettings;
import com.fentanix.api.admin.Site;
import com.fentanix.api.constants.PropertyNames;

/**
 * Implementation of {@link ImageServicesSiteSettings}: its properties are read and written through the object's
 * property collection.
 */
public class ImageServicesSiteSettingsImpl extends SiteSettingsImpl implements ImageServicesSiteSettings {

    // ---- property accessors ----

    public String get_CSMCache() {
        return getProperties().getStringValue(PropertyNames.CSMCache);
    }

    public Site get_Site() {
        return (Site) getProperties().getEngineObjectValue(PropertyNames.Site);
    }
}
