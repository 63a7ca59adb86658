/*
 * One class, given by symbolic name and item id, with subclass and exclusion flags.
 */
package com.fentanix.api.query;

public interface SearchTemplateSubclass {

    Boolean getExcludeFromQuery();

    Boolean getIncludeSubclasses();

    String getItemId();

    String getSymbolicName();
}
