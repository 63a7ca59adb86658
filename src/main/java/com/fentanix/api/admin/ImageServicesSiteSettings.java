/*
 * Site settings subtype exposing a cache setting and its site.
 */
package com.fentanix.api.admin;

public interface ImageServicesSiteSettings extends SiteSettings {

    String get_CSMCache();

    Site get_Site();
}
