/*
 * Fixed content device subtype declaring no members of its own.
 */
package com.fentanix.api.admin;

public interface GenericFixedContentDevice extends FixedContentDevice {
}
