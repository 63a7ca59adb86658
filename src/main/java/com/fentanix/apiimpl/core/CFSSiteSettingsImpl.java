package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.CFSSiteSettings;

/**
 * Implementation of {@link CFSSiteSettings}: its properties are read and written through the object's
 * property collection.
 */
public class CFSSiteSettingsImpl extends SiteSettingsImpl implements CFSSiteSettings {
}
