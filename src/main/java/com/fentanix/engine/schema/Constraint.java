/*
 * A named constraint with a primitive int id, read and written through accessors.
 */
package com.fentanix.engine.schema;

public interface Constraint {
    public String getName();
    public void setName(String value);
    public int getId();
    public void setId(int value);
}
