package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.SiteSettings;

/**
 * Implementation of {@link SiteSettings}: its properties are read and written through the object's
 * property collection.
 */
public class SiteSettingsImpl extends DependentObjectImpl implements SiteSettings {
}
