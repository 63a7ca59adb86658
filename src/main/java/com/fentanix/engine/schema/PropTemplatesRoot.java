/*
 * Root type for a property template list that adds nothing to ArrayOfMetaPropertyTemplate.
 */
package com.fentanix.engine.schema;

public interface PropTemplatesRoot extends ArrayOfMetaPropertyTemplate {
}
