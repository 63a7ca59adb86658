package com.fentanix.engine.schema;

/**
 * Accessor pairs for a property template: its names, description, GUID and special features, plus
 * an int id, cardinality and datatype.
 */
public interface MetaPropertyTemplate {
    public String getName();
    public void setName(String value);
    public String getDescription();
    public void setDescription(String value);
    /**
     * Cardinality and datatype are primitive int codes, unlike ColumnDef's String datatype.
     */
    public int getCardinality();
    public void setCardinality(int value);
    public String getSymbolicName();
    public void setSymbolicName(String value);
    public String getPropertyDefineName();
    public void setPropertyDefineName(String value);
    public int getDatatype();
    public void setDatatype(int value);
    public String getPropertyGuid();
    public void setPropertyGuid(String value);
    public int getId();
    public void setId(int value);
    public String getSpecialFeatures();
    public void setSpecialFeatures(String value);
}
