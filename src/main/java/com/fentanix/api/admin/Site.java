/*
 * Independently persistable site exposing only its display name.
 */
package com.fentanix.api.admin;

import com.fentanix.api.core.IndependentlyPersistableObject;

public interface Site extends IndependentlyPersistableObject {

    String get_DisplayName();
}
