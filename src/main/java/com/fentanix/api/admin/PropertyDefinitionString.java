/*
 * Property definition subtype giving a maximum string length and a default value.
 */
package com.fentanix.api.admin;

public interface PropertyDefinitionString extends PropertyDefinition {

    Integer get_MaximumLengthString();

    String get_PropertyDefaultString();
}
