/*
 * An IndependentObject subtype that declares no members of its own.
 */
package com.fentanix.api.security;

import com.fentanix.api.core.IndependentObject;

public interface Realm extends IndependentObject {
}
