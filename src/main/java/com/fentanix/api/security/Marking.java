/*
 * A DependentObject subtype that declares no members of its own.
 */
package com.fentanix.api.security;

import com.fentanix.api.core.DependentObject;

public interface Marking extends DependentObject {
}
