/*
 * Wraps index definitions as an untyped List from getDefinitions.
 */
package com.fentanix.engine.schema;

public interface ArrayOfIndexDefinition {
	public java.util.List getDefinitions();
}
