/*
 * Describes one operand slot of an operator: its index, datatype, and which kinds of argument it
 * accepts (expression, property, singleton, list, constant).
 */
package com.fentanix.engine.schema;

public interface Operand {
    /**
     * The operator id is a boxed Integer and may be null; the operand index and id are primitive
     * ints.
     */
    public Integer getOperatorId();
    public void setOperatorId(Integer value);
    public String getDatatype();
    public void setDatatype(String value);
    public int getOperandIndex();
    public void setOperandIndex(int value);
    public int getId();
    public void setId(int value);
    public Boolean getExpressionAllowed();
    public void setExpressionAllowed(Boolean value);
    public Boolean getPropertyAllowed();
    public void setPropertyAllowed(Boolean value);
    public Boolean getSingletonAllowed();
    public void setSingletonAllowed(Boolean value);
    public Boolean getListAllowed();
    public void setListAllowed(Boolean value);
    public Boolean getConstantAllowed();
    public void setConstantAllowed(Boolean value);
}
