/*
 * Wraps operands as an untyped List returned by getOperand.
 */
package com.fentanix.engine.schema;

public interface ArrayOfOperand {
    public java.util.List getOperand();
}
