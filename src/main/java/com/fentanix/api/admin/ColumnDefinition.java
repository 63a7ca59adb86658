/*
 * Dependent object describing a table column by id, name, data type and single-index flag.
 */
package com.fentanix.api.admin;

import com.fentanix.api.constants.TypeID;
import com.fentanix.api.core.DependentObject;
import com.fentanix.api.util.Id;

public interface ColumnDefinition extends DependentObject {

    Id get_ColumnId();

    String get_ColumnName();

    TypeID get_DataType();

    Boolean get_IsSingleIndexed();
}
