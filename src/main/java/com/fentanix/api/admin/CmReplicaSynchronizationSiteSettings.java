/*
 * Site settings subtype declaring no members of its own.
 */
package com.fentanix.api.admin;

public interface CmReplicaSynchronizationSiteSettings extends SiteSettings {
}
