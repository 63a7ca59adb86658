/*
 * Repository object type that adds no members of its own.
 */
package com.fentanix.api.core;

public interface Containable extends RepositoryObject {
}
