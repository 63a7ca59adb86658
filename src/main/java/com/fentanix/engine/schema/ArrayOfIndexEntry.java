/*
 * Wraps index entries as an untyped List returned by getEntries.
 */
package com.fentanix.engine.schema;

public interface ArrayOfIndexEntry {
    public java.util.List getEntries();
}
