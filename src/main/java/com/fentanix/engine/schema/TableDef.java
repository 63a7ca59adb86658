/*
 * Describes one table: its names, GUID, type, revision, a queue flag and a primitive int id.
 */
package com.fentanix.engine.schema;

public interface TableDef {
    public String getName();
    public void setName(String value);
    public String getGuid();
    public void setGuid(String value);
    public String getDefineName();
    public void setDefineName(String value);
    public Boolean getIsQueue();
    public void setIsQueue(Boolean value);
    public String getInRevision();
    public void setInRevision(String value);
    /**
     * The id is a primitive int, while ColumnDef holds its table id as a boxed Integer.
     */
    public int getId();
    public void setId(int value);
    public String getTableType();
    public void setTableType(String value);
}
