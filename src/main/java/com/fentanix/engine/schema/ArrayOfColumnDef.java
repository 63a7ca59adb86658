/*
 * Wraps column definitions as an untyped List from getColumnDef.
 */
package com.fentanix.engine.schema;

public interface ArrayOfColumnDef {
	public java.util.List getColumnDef();
}
