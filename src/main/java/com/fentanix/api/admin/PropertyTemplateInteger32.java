/*
 * Property template subtype declaring no members of its own.
 */
package com.fentanix.api.admin;

public interface PropertyTemplateInteger32 extends PropertyTemplate {
}
