/*
 * Wraps class definitions as an untyped List returned by getClassDef.
 */
package com.fentanix.engine.schema;

public interface ArrayOfMetaClass {
    public java.util.List getClassDef();
}
