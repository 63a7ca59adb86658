package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.CmReplicaSynchronizationSiteSettings;

/**
 * Implementation of {@link CmReplicaSynchronizationSiteSettings}: its properties are read and written through the object's
 * property collection.
 */
public class CmReplicaSynchronizationSiteSettingsImpl extends SiteSettingsImpl implements CmReplicaSynchronizationSiteSettings {
}
