/*
 * Dependent object exposing an index name and a system-owned flag.
 */
package com.fentanix.api.admin;

import com.fentanix.api.core.DependentObject;

public interface CmIndexDefinition extends DependentObject {

    String get_IndexName();

    Boolean get_IsSystemOwned();
}
