/*
 * Holds one operand's datatype code and four permission flags; the constructor sets code 0 and
 * FALSE so that no field starts null.
 */
package com.fentanix.engine.metadatacache;

public class OperandInfo 
{
	protected Integer datatype;
	protected Boolean expressionAllowed;
	protected Boolean propertyAllowed;
	protected Boolean constantAllowed;
	protected Boolean listAllowed;

	public OperandInfo()
	{
		datatype = Integer.valueOf(0);
		expressionAllowed = Boolean.FALSE;
		propertyAllowed = Boolean.FALSE;
		constantAllowed = Boolean.FALSE;
		listAllowed = Boolean.FALSE;
	}

	/**
	 * Copies the field references into a new object, so setting the copy's datatype afterwards
	 * leaves the original untouched; OperCache relies on this when it expands a generic operand.
	 */
	protected OperandInfo cloneObject()
	{
		OperandInfo oi = new OperandInfo();
		oi.datatype = this.datatype;
		oi.expressionAllowed = this.expressionAllowed;
		oi.propertyAllowed = this.propertyAllowed;
		oi.constantAllowed = this.constantAllowed;
		oi.listAllowed = this.listAllowed;
		return oi;
	}

	public Boolean isListAllowed()
	{
		return this.listAllowed;
	}
	public Boolean isConstantAllowed()
	{
		return this.constantAllowed;
	}
	public Boolean isExpressionAllowed()
	{
		return this.expressionAllowed;
	}
	public Boolean isPropertyAllowed()
	{
		return this.propertyAllowed;
	}
	public Integer getDatatype()
	{
		return this.datatype;
	}
}
