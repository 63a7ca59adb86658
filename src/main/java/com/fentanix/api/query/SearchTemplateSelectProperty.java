/*
 * One selected property, given by symbolic name and item id, with a sort level, sort order and
 * exclusion flag.
 */
package com.fentanix.api.query;

import com.fentanix.api.constants.SortOrder;

public interface SearchTemplateSelectProperty {

    Boolean getExcludeFromQuery();

    String getItemId();

    Integer getSortLevel();

    SortOrder getSortOrder();

    String getSymbolicName();
}
