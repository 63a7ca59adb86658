/*
 * Top-level container for one metadata set. It holds wrappers for operators, property templates,
 * classes, constraints, column definitions, index definitions, index entries and table
 * definitions, plus schema revision and metadata version strings.
 */
package com.fentanix.engine.schema;

public interface StaticMetadata {
    /**
     * Each collection is reached through its ArrayOf wrapper, whose getter returns an untyped
     * List.
     */
    public ArrayOfOperator getOperators();
    public void setOperators(ArrayOfOperator value);
    public ArrayOfMetaPropertyTemplate getPropertyTemplates();
    public void setPropertyTemplates(ArrayOfMetaPropertyTemplate value);
    public ArrayOfMetaClass getClasses();
    public void setClasses(ArrayOfMetaClass value);
    public ArrayOfConstraint getConstraints();
    public void setConstraints(ArrayOfConstraint value);
    public String getSchemaRevision();
    public void setSchemaRevision(String value);
    public String getMetadataVersion();
    public void setMetadataVersion(String value);
    public ArrayOfColumnDef getColumnDefs();
    public void setColumnDefs(ArrayOfColumnDef value);
    public ArrayOfIndexDefinition getIndexDefinitions();
    public void setIndexDefinitions(ArrayOfIndexDefinition value);
    public ArrayOfIndexEntry getIndexEntries();
    public void setIndexEntries(ArrayOfIndexEntry value);
    public ArrayOfTableDef getTableDefs();
    public void setTableDefs(ArrayOfTableDef value);

}
