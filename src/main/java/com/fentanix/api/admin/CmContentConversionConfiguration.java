/*
 * Subsystem configuration subtype with no members of its own.
 */
package com.fentanix.api.admin;

public interface CmContentConversionConfiguration extends SubsystemConfiguration {
}
