/*
 * Engine object type with no members of its own; content elements extend it.
 */
package com.fentanix.api.core;

public interface DependentObject extends EngineObject {
}
