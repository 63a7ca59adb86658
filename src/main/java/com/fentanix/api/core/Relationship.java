/*
 * A RepositoryObject that declares no members of its own.
 */
package com.fentanix.api.core;

public interface Relationship extends RepositoryObject {
}
