/*
 * Wraps property templates as an untyped List from getPropertyTemplate.
 */
package com.fentanix.engine.schema;

public interface ArrayOfMetaPropertyTemplate {
    public java.util.List getPropertyTemplate();
}
