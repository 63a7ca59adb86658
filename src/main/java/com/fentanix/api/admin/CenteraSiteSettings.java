/*
 * Site settings subtype exposing a pool address and its site.
 */
package com.fentanix.api.admin;

public interface CenteraSiteSettings extends SiteSettings {

    String get_PoolAddress();

    Site get_Site();
}
