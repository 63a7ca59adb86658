/*
 * Independently persistable server instance exposing only its name.
 */
package com.fentanix.api.admin;

import com.fentanix.api.core.IndependentlyPersistableObject;

public interface ServerInstance extends IndependentlyPersistableObject {

    String get_Name();
}
