/*
 * A security principal that gives its display name, other name forms, email and id.
 */
package com.fentanix.api.security;

public interface User extends SecurityPrincipal {

    String get_DisplayName();

    String get_DistinguishedName();

    String get_Email();

    String get_Id();

    String get_Name();

    String get_ShortName();
}
