/*
 * Getter and setter pairs that describe one table column: its name, datatype, size, key and null
 * flags, sequence number and owning table id.
 */
package com.fentanix.engine.schema;

public interface ColumnDef {
    public String getName();
    public void setName(String value);
    public Boolean getAllowsNull();
    public void setAllowsNull(Boolean value);
    public Boolean getClusteredPrimary();
    public void setClusteredPrimary(Boolean value);
    public String getDatatype();
    public void setDatatype(String value);
    public Boolean getAllowsUserIndex();
    public void setAllowsUserIndex(Boolean value);
    public String getInRevision();
    public void setInRevision(String value);
    public Boolean getCheetahDefined();
    public void setCheetahDefined(Boolean value);
    public String getId();
    public void setId(String value);
    public Boolean getPrimaryKey();
    public void setPrimaryKey(Boolean value);
    /**
     * Every field here is boxed or a String, so each may be null. Size is a String, while sequence
     * number and table id are Integers.
     */
    public Integer getSequenceNumber();
    public void setSequenceNumber(Integer value);
    public String getSize();
    public void setSize(String value);
    public Integer getTableId();
    public void setTableId(Integer value);
}
