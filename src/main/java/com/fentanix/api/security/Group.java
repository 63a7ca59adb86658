/*
 * A security principal that gives its name forms, an id string and a GroupSet of groups.
 */
package com.fentanix.api.security;

import com.fentanix.api.collection.GroupSet;

public interface Group extends SecurityPrincipal {

    String get_DistinguishedName();

    GroupSet get_Groups();

    String get_Id();

    String get_Name();

    String get_ShortName();
}
