/*
 * Describes one operator: its metadata attributes, which OperCache copies in, and its operand
 * array, which is filled in one of two ways. addOperandByType treats the array as nine slots
 * indexed by datatype code, while appendOperand grows it by one per call in arrival order.
 * OperCache uses only one of the two styles on any given instance.
 */
package com.fentanix.engine.metadatacache;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;

public class OperatorInfo 
{
	private OperandInfo operands[] = null;
	protected String    operatorName = null;
	protected Integer   joinParticipation = null;
	protected Integer   resultType = null;
	protected String    descriptiveText = null;
	protected Integer   maximumOperands = null;
	protected Integer   minimumOperands = null;
	protected Boolean   isList = null;
	protected Boolean   isSafeToEliminate = null;
	protected Id        id = null;

	protected OperatorInfo(String operatorName)
	{
		this.operatorName = operatorName;
	}

	/**
	 * A datatype code above 8 throws DB_BAD_DATATYPE. A repeated code overwrites the earlier
	 * operand after a warning is printed, except for the operator named "In", which is overwritten
	 * silently.
	 */
	protected void addOperandByType(OperandInfo oi)
	{
		if(operands == null)
		{
			//Limit 8 datatypes per operator
			operands = new OperandInfo[9];
		}
		if(oi.datatype.intValue() > 8)
			throw new EngineRuntimeException(ExceptionCode.DB_BAD_DATATYPE, oi.datatype);
		if(operands[oi.datatype.intValue()] != null && operatorName.equals("In") == false)
			System.out.println("Duplicate datatype " + oi.datatype + " for operator " + operatorName);
		operands[oi.datatype.intValue()] = oi;
	}

	/**
	 * Each call copies the whole array into a new one that is one slot longer, then puts the new
	 * operand in the last slot.
	 */
	protected void appendOperand(OperandInfo oi)
	{
		if(operands == null)
			operands = new OperandInfo[1];
		else
		{
			OperandInfo[] tmp = operands;
			operands = new OperandInfo[operands.length + 1];
			for(int i = 0; i < tmp.length; i++)
				operands[i] = tmp[i];
		}
		operands[operands.length - 1] = oi;
	}

	public String getOperatorName()
	{
		return this.operatorName;
	}
	public OperandInfo getOperand(int index)
	{
		return this.operands[index];
	}
	/**
	 * For arrays filled by type this is always 9, counting empty slots, and getOperand returns
	 * null for those slots.
	 */
	public int getNumOperands()
	{
		return this.operands.length;
	}
	public String getDescriptiveText()
	{
		return this.descriptiveText;
	}
	public Id getId()
	{
		return this.id;
	}
	public Boolean getIsList()
	{
		return this.isList;
	}
	public Boolean getIsSafeToEliminate()
	{
		return this.isSafeToEliminate;
	}
	public Integer getJoinParticipation()
	{
		return this.joinParticipation;
	}
	public Integer getMaximumOperands()
	{
		return this.maximumOperands;
	}
	public Integer getMinimumOperands()
	{
		return this.minimumOperands;
	}
	public Integer getResultType()
	{
		return this.resultType;
	}
}
