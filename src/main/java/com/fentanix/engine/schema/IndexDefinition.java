/*
 * Describes one index on a table: its uniqueness, clustering, use case, revision, int id and the
 * id of its table.
 */
package com.fentanix.engine.schema;

public interface IndexDefinition {
    public String getUseCase();
    public void setUseCase(String value);
    public Boolean getUnique();
    public void setUnique(Boolean value);
    public Boolean getClustered();
    public void setClustered(Boolean value);
    public String getInRevision();
    public void setInRevision(String value);
    public int getId();
    public void setId(int value);
    /**
     * The table id is a primitive int, so it cannot be absent.
     */
    public int getTableId();
    public void setTableId(int value);
}
