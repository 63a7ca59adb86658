/*
 * Wraps constraints as an untyped List returned by getConstraints.
 */
package com.fentanix.engine.schema;

public interface ArrayOfConstraint {
	public java.util.List getConstraints();
}
