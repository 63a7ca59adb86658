/*
 * A dependent object with a display name, an enabled flag and an apply-state Id.
 */
package com.fentanix.api.security;

import com.fentanix.api.core.DependentObject;
import com.fentanix.api.util.Id;

public interface SecurityTemplate extends DependentObject {

    Id get_ApplyStateID();

    String get_DisplayName();

    Boolean get_IsEnabled();
}
