/*
 * Root type for a class list that adds nothing to ArrayOfMetaClass.
 */
package com.fentanix.engine.schema;

public interface ClassesRoot extends ArrayOfMetaClass {
}
