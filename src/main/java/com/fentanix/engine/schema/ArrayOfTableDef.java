/*
 * Wraps table definitions as an untyped List returned by getTableDef.
 */
package com.fentanix.engine.schema;

public interface ArrayOfTableDef {
    public java.util.List getTableDef();
}
