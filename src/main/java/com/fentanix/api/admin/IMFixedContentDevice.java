/*
 * Fixed content device subtype exposing IS domain, organization, user and cache settings.
 */
package com.fentanix.api.admin;

import com.fentanix.api.collection.SiteSettingsList;

public interface IMFixedContentDevice extends FixedContentDevice {

    String get_CSMCache();

    String get_DefaultISDocumentClass();

    String get_ISDomainName();

    String get_ISOrganization();

    String get_ISUserName();

    /**
     * Redeclares the inherited getter, so it is the same method.
     */
    SiteSettingsList get_SiteSettings();

    Integer get_TimeOutSeconds();
}
