/*
 * Describes one column of an index, tied to an index definition by int id, placed by ordinal, with
 * a descending flag.
 */
package com.fentanix.engine.schema;

public interface IndexEntry {
    public int getIndexDefinitionId();
    public void setIndexDefinitionId(int value);
    /**
     * The column id is a String, the same type as ColumnDef's getId.
     */
    public String getColumnId();
    public void setColumnId(String value);
    public int getOrdinal();
    public void setOrdinal(int value);
    public Boolean getDescending();
    public void setDescending(Boolean value);
    public int getId();
    public void setId(int value);
}
