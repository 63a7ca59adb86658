/*
 * Add-on subtype that adds a display name and two id lists, one of source versions and one of
 * target versions.
 */
package com.fentanix.api.admin;

import com.fentanix.api.collection.IdList;

public interface UpgradeAddOn extends AddOn {

    String get_DisplayName();

    IdList get_FromVersions();

    IdList get_ToVersions();
}
