/*
 * Relationship subtype that declares no members of its own.
 */
package com.fentanix.api.core;

public interface ContainmentRelationship extends Relationship {
}
