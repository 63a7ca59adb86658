/*
 * Reads a table definition's table name and its column and index definition lists from the
 * property collection. The lists are cast to ColumnDefinitionList and CmIndexDefinitionList, and
 * SubListImpl implements both interfaces.
 */
package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.TableDefinition;
import com.fentanix.api.collection.CmIndexDefinitionList;
import com.fentanix.api.collection.ColumnDefinitionList;
import com.fentanix.api.constants.PropertyNames;

/**
 * Implementation of {@link TableDefinition}: its properties are read and written through the object's
 * property collection.
 */
public class TableDefinitionImpl extends IndependentlyPersistableObjectImpl implements TableDefinition {

    // ---- property accessors ----

    public ColumnDefinitionList get_ColumnDefinitions() {
        return (ColumnDefinitionList) getProperties().getDependentObjectListValue(PropertyNames.ColumnDefinitions);
    }

    /**
     * The property is named IndexDefinitions, while the result type carries the Cm prefix.
     */
    public CmIndexDefinitionList get_IndexDefinitions() {
        return (CmIndexDefinitionList) getProperties().getDependentObjectListValue(PropertyNames.IndexDefinitions);
    }

    public String get_TableName() {
        return getProperties().getStringValue(PropertyNames.TableName);
    }
}
