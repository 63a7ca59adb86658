package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.CenteraSiteSettings;
import com.fentanix.api.admin.Site;
import com.fentanix.api.constants.PropertyNames;

/**
 * Implementation of {@link CenteraSiteSettings}: its properties are read and written through the object's
 * property collection.
 */
public class CenteraSiteSettingsImpl extends SiteSettingsImpl implements CenteraSiteSettings {

    // ---- property accessors ----

    public String get_PoolAddress() {
        return getProperties().getStringValue(PropertyNames.PoolAddress);
    }

    public Site get_Site() {
        return (Site) getProperties().getEngineObjectValue(PropertyNames.Site);
    }
}
