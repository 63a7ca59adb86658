/*
 * A ClassDescription subtype that declares no members of its own.
 */
package com.fentanix.api.replication;

import com.fentanix.api.meta.ClassDescription;

public interface ExternalClassDescription extends ClassDescription {
}
