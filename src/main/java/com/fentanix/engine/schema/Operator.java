/*
 * Accessor pairs that describe one query operator. They cover its name, define name, description,
 * context and component, the bounds on its operand count, its result and operand datatypes, which
 * argument kinds it accepts, and how it takes part in joins.
 */
package com.fentanix.engine.schema;

public interface Operator {
    /**
     * The minimum and maximum operand counts are both boxed Integers, so either may be null.
     */
    public Integer getMinOperands();
    public void setMinOperands(Integer value);
    /**
     * The operator carries its own operand index, datatype and allowed-argument flags, using the
     * same names as those on Operand.
     */
    public Integer getOperandIndex();
    public void setOperandIndex(Integer value);
    public Boolean getResultIsList();
    public void setResultIsList(Boolean value);
    public Boolean getSingletonAllowed();
    public void setSingletonAllowed(Boolean value);
    /**
     * The operand datatype is a String, while the operator datatype is a boxed Integer.
     */
    public String getOperandDatatype();
    public void setOperandDatatype(String value);
    public String getOperatorName();
    public void setOperatorName(String value);
    public String getOperatorContext();
    public void setOperatorContext(String value);
    public Boolean getConstantAllowed();
    public void setConstantAllowed(Boolean value);
    /**
     * The operator id is a boxed Integer, the same type as Operand's getOperatorId.
     */
    public Integer getOperatorId();
    public void setOperatorId(Integer value);
    public Integer getJoinParticipation();
    public void setJoinParticipation(Integer value);
    public String getOperatorDefineName();
    public void setOperatorDefineName(String value);
    public Boolean getPropertyAllowed();
    public void setPropertyAllowed(Boolean value);
    public Boolean getExpressionAllowed();
    public void setExpressionAllowed(Boolean value);
    public Boolean getListAllowed();
    public void setListAllowed(Boolean value);
    public String getOperatorDescription();
    public void setOperatorDescription(String value);
    public String getResourceCategory();
    public void setResourceCategory(String value);
    /**
     * getFlag1 through getFlag5 are plain Boolean flags. Operator has no primitive fields, so any
     * of its accessors can return null.
     */
    public Boolean getFlag4();
    public void setFlag4(Boolean value);
    public Boolean getFlag5();
    public void setFlag5(Boolean value);
    public Integer getMaxOperands();
    public void setMaxOperands(Integer value);
    public Integer getOperatorDatatype();
    public void setOperatorDatatype(Integer value);
    public Boolean getFlag1();
    public void setFlag1(Boolean value);
    public Boolean getFlag2();
    public void setFlag2(Boolean value);
    public Boolean getSafeToEliminate();
    public void setSafeToEliminate(Boolean value);
    public String getComponentName();
    public void setComponentName(String value);
    public Boolean getFlag3();
    public void setFlag3(Boolean value);
}
