/*
 * Exposes a property description's display name, symbolic name and system-owned flag.
 */
package com.fentanix.api.meta;

import com.fentanix.api.core.DependentObject;

public interface PropertyDescription extends DependentObject {

    String get_DisplayName();

    Boolean get_IsSystemOwned();

    String get_SymbolicName();
}
