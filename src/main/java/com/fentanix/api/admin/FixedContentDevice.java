/*
 * Independently persistable base for device types, holding the display name, connection pool
 * settings, implementation class and site settings. Subtypes add only getters.
 */
package com.fentanix.api.admin;

import com.fentanix.api.collection.SiteSettingsList;
import com.fentanix.api.core.IndependentlyPersistableObject;

public interface FixedContentDevice extends IndependentlyPersistableObject {

    String get_DisplayName();

    Integer get_FcpPoolIdleTimeoutSeconds();

    Integer get_FcpPoolMaxInUse();

    Integer get_FcpPoolMaxWaitSeconds();

    Integer get_FcpPoolPreferredSize();

    String get_ImplementationClass();

    /**
     * Several subtypes redeclare this getter with the same signature.
     */
    SiteSettingsList get_SiteSettings();
}
