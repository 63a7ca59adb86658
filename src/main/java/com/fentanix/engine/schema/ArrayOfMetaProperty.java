/*
 * Wraps a class's properties as an untyped List from getProperty.
 */
package com.fentanix.engine.schema;

public interface ArrayOfMetaProperty {
    public java.util.List getProperty();
}
