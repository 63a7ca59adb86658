/*
 * Dependent object giving a column name and the sort order applied to it.
 */
package com.fentanix.api.admin;

import com.fentanix.api.constants.SortOrder;
import com.fentanix.api.core.DependentObject;

public interface CmIndexedColumn extends DependentObject {

    String get_ColumnName();

    SortOrder get_SortOrder();
}
