/*
 * Independently persistable table description with its name, column definitions and index
 * definitions.
 */
package com.fentanix.api.admin;

import com.fentanix.api.collection.CmIndexDefinitionList;
import com.fentanix.api.collection.ColumnDefinitionList;
import com.fentanix.api.core.IndependentlyPersistableObject;

public interface TableDefinition extends IndependentlyPersistableObject {

    ColumnDefinitionList get_ColumnDefinitions();

    /**
     * Uses the same CmIndexDefinition type declared in this package.
     */
    CmIndexDefinitionList get_IndexDefinitions();

    String get_TableName();
}
