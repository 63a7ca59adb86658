/*
 * A PropertyDescription subtype that declares no members of its own.
 */
package com.fentanix.api.replication;

import com.fentanix.api.meta.PropertyDescription;

public interface ExternalPropertyDescription extends PropertyDescription {
}
