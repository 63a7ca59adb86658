/*
 * Fixed content device subtype with no members of its own.
 */
package com.fentanix.api.admin;

public interface CMODFixedContentDevice extends FixedContentDevice {
}
