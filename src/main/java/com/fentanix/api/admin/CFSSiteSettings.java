/*
 * Site settings subtype that declares nothing beyond what SiteSettings provides.
 */
package com.fentanix.api.admin;

public interface CFSSiteSettings extends SiteSettings {
}
