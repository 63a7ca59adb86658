/*
 * A SecurityTemplate subtype that declares no members of its own.
 */
package com.fentanix.api.security;

public interface ApplicationSecurityTemplate extends SecurityTemplate {
}
