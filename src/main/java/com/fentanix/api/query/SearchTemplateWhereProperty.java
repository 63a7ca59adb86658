/*
 * One where item: its item id, a literal string and an exclusion flag.
 */
package com.fentanix.api.query;

public interface SearchTemplateWhereProperty {

    Boolean getExcludeFromQuery();

    String getItemId();

    String getLiteral();
}
