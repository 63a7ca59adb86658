/*
 * A Property subtype that adds no members and only narrows the type.
 */
package com.fentanix.api.property;

public interface PropertyBinary extends Property {
}
