/*
 * A read-only view of one content item. It gives the item id, its data strings, group action,
 * required state, a search modifier with a numeric range, and an exclude-from-query flag.
 */
package com.fentanix.api.query;

import com.fentanix.api.constants.GroupAction;
import com.fentanix.api.constants.RequiredState;
import com.fentanix.api.constants.SearchModifier;

import java.util.List;

public interface SearchTemplateContentItem {

    Boolean getExcludeFromQuery();

    GroupAction getGroupAction();

    List<String> getItemData();

    String getItemId();

    RequiredState getRequiredState();

    SearchModifier getSearchModifier();

    Double getSearchModifierRange();
}
