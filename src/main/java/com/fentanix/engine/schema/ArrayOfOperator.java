/*
 * Wraps operators as an untyped List returned by getOperator.
 */
package com.fentanix.engine.schema;

public interface ArrayOfOperator {
    public java.util.List getOperator();
}
