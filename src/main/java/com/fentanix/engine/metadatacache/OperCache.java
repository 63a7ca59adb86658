/*
 * Builds an in-memory catalogue of query operators from the operator rows of a MetadataRoot.
 * initialize walks each row once. A row whose context name appears in operatorTranslation goes
 * into operatorCache under its SQL-style name, with one OperandInfo slot per datatype code. A row
 * that allows a property operand is also appended to the per-datatype DataTypeOperCache chosen by
 * that code. After all rows are processed, buildOperatorArray runs once on each typed cache for
 * codes 1 to 8, so each call sees that cache's full set.
 */
package com.fentanix.engine.metadatacache;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.engine.schema.MetadataRoot;
import com.fentanix.engine.schema.Operator;

import java.util.HashMap;
import java.util.List;

/** A class that contains the information about operators and their operands. This class
  * relies on static cache of DataTypeOperCache classes that contain the information in a
  * more structured format.
  */
public class OperCache
{
	/**
	 * Package-private, so code elsewhere in the package can set the instance that getOperCache
	 * returns; it is null until then.
	 */
	static OperCache operCache = null;
	/**
	 * Keyed by the translated name such as "=" or "Like", not by the metadata name, so
	 * getOperatorInfo must be called with the translated form.
	 */
	private HashMap  operatorCache = new HashMap();
	/**
	 * These six shortcuts are set only when their OperatorInfo is first created in initialize, and
	 * they stay null if no matching row exists.
	 */
	private OperatorInfo likeOper = null;
	private OperatorInfo andOper = null;
	private OperatorInfo orOper = null;
	private OperatorInfo notOper = null;
	private OperatorInfo isNullOper = null;
	private OperatorInfo inOper = null;

	//Translations from database metadata operator names to SQL operator names
	private static HashMap operatorTranslation = new HashMap();
	/**
	 * Maps operand datatype names to codes 1 to 9; initialize expands code 9 (ANY_BASE_DATATYPE)
	 * into each code from 1 to 8.
	 */
	private static HashMap datatypeTranslation = null;

	static {
		operatorTranslation.put("Equal", "=");
		operatorTranslation.put("Greater", ">");
		operatorTranslation.put("GreaterEqual", ">=");
		operatorTranslation.put("Less", "<");
		operatorTranslation.put("LessEqual", "<=");
		operatorTranslation.put("NotEqual", "<>");
		operatorTranslation.put("Like", "Like");
		operatorTranslation.put("And", "And");
		operatorTranslation.put("Or", "Or");
		operatorTranslation.put("Not", "Not");
		operatorTranslation.put("IsNull", "IsNull");
		operatorTranslation.put("In", "In");

		datatypeTranslation = new HashMap();
		datatypeTranslation.put("OBJECT", Integer.valueOf(7));
		datatypeTranslation.put("BOOLEAN", Integer.valueOf(2));
		datatypeTranslation.put("STRING", Integer.valueOf(8));
		datatypeTranslation.put("INTEGER32", Integer.valueOf(6));
		datatypeTranslation.put("FLOAT64", Integer.valueOf(4));
		datatypeTranslation.put("DATETIME", Integer.valueOf(3));
		datatypeTranslation.put("ID", Integer.valueOf(5));
		datatypeTranslation.put("BINARY", Integer.valueOf(1));
		datatypeTranslation.put("ANY_BASE_DATATYPE", Integer.valueOf(9));
	}

	/**
	 * Any name missing from the map, including "CLASS", throws DB_BAD_DATATYPE, so initialize must
	 * skip "CLASS" rows before calling this.
	 */
	private static int getOperandDatatype(String stringDatatypeName)
	{
		int datatype = 0;
		Integer i = (Integer) datatypeTranslation.get(stringDatatypeName);
		if(i != null)
			datatype = i.intValue();
		else
			throw new EngineRuntimeException(ExceptionCode.DB_BAD_DATATYPE, null);
		return datatype;
	}

	protected void initialize(MetadataRoot mdr)
	{
		List opList = mdr.getOperators().getOperator();
		for(int i = 0; i < opList.size(); i++)
		{
			Operator op = (Operator)opList.get(i);
			// The context string is cut to the characters from index 18 up to, but not including,
			// its last one. A 25-character value keeps indexes 18 to 23, and a value shorter than
			// 19 characters makes substring throw.
			String metaOpName = op.getOperatorContext();
			//Strip the fixed 18-character prefix and the trailing character
			metaOpName = metaOpName.substring(18, metaOpName.length() - 1);
			String grammarOpName = (String)operatorTranslation.get(metaOpName);
			// This skip test runs after the translation lookup but before the datatype lookup, so
			// skipped rows never reach getOperandDatatype. An unknown datatype on any other row,
			// translated or not, throws and aborts initialize.
			if((op.getOperatorDatatype().intValue() == 0) || op.getOperandDatatype().equals("CLASS"))
				continue;		//Skip operators without a result datatype and class operands
			int datatype = getOperandDatatype(op.getOperandDatatype());
			if(grammarOpName != null)
			{
				// Several rows can share one operator name, and each adds operands for its own
				// datatype to the same OperatorInfo.
				OperatorInfo oprtr = (OperatorInfo)operatorCache.get(grammarOpName);
				if(oprtr == null)
				{
					oprtr = createOperatorInfo(op, grammarOpName);
					if(metaOpName.equals("And"))
						andOper = oprtr;
					else if(metaOpName.equals("Or"))
						orOper = oprtr;
					else if(metaOpName.equals("Like"))
						likeOper = oprtr;
					else if(metaOpName.equals("Not"))
						notOper = oprtr;
					else if(metaOpName.equals("IsNull"))
						isNullOper = oprtr;
					else if(metaOpName.equals("In"))
						inOper = oprtr;
					operatorCache.put(grammarOpName, oprtr);
				}
				OperandInfo oprnd = createOperandInfo(op, datatype);
				// Without a fresh copy per code, all eight slots would hold one object whose
				// datatype ended as 8. Cloning after each assignment gives slot j an operand whose
				// datatype is j.
				if(datatype == 9)
				{
					//Generic case - clone
					int j = 0;
					for(j = 1; j <= 8; j++)
					{
						oprnd.datatype = j;
						OperandInfo oprnd1 = oprnd.cloneObject();
						oprtr.addOperandByType(oprnd1);
					}
				}
				else
					oprtr.addOperandByType(oprnd);
			}

			// The typed caches are fed from every property-allowed row, even one whose name had no
			// translation.
			if(op.getPropertyAllowed() != null && op.getPropertyAllowed().booleanValue() == true)
			{
				if(datatype == 9)
				{
					//Generic case - clone
					for(int j = 1; j <= 8; j++)
						processTypedOperator(op, j);
				}
				else
					processTypedOperator(op, datatype);
			}
		}
		/** Now call buildOperatorArray on each of the DataTypeOperCache objects */
		for(int i = 1; i <= 8; i++)
			DataTypeOperCache.getTypedOperCache(i).buildOperatorArray();
		DataTypeOperCache[] toca = DataTypeOperCache.opsByType;
		opList = null;
	}

	/**
	 * Keys the typed cache by the untranslated operator name, unlike operatorCache. A missing
	 * entry is created and registered before the operand is appended in arrival order.
	 */
	private void processTypedOperator(Operator op, int datatype)
	{
		DataTypeOperCache toc = DataTypeOperCache.opsByType[datatype];
		OperatorInfo oprtr = toc.getOperator(op.getOperatorName());
		if(oprtr == null)
		{
			oprtr = createOperatorInfo(op, op.getOperatorName());
			toc.putOperator(oprtr);
		}
		OperandInfo oprnd = createOperandInfo(op, datatype);
		oprtr.appendOperand(oprnd);
	}

	/**
	 * Null flags from the metadata become FALSE, so operands built here always carry non-null
	 * Booleans.
	 */
	private OperandInfo createOperandInfo(Operator op, int datatype)
	{
		OperandInfo oprnd = new OperandInfo();
		oprnd.datatype = datatype;
		if(op.getExpressionAllowed() == null)
			oprnd.expressionAllowed = Boolean.FALSE;
		else
			oprnd.expressionAllowed = op.getExpressionAllowed();
		if(op.getPropertyAllowed() == null)
			oprnd.propertyAllowed = Boolean.FALSE;
		else
			oprnd.propertyAllowed = op.getPropertyAllowed();
		if(op.getConstantAllowed() == null)
			oprnd.constantAllowed = Boolean.FALSE;
		else
			oprnd.constantAllowed = op.getConstantAllowed();
		if(op.getListAllowed() == null)
			oprnd.listAllowed = Boolean.FALSE;
		else
			oprnd.listAllowed = op.getListAllowed();
		return oprnd;
	}

	/**
	 * Each call draws a new Id, so the same operator registered in operatorCache and in a typed
	 * cache gets distinct ids.
	 */
	private OperatorInfo createOperatorInfo(Operator op, String name)
	{
		OperatorInfo oprtr = new OperatorInfo(name);
		oprtr.joinParticipation = op.getJoinParticipation();
		oprtr.resultType = op.getOperatorDatatype();
		oprtr.descriptiveText = op.getOperatorDescription();
		oprtr.maximumOperands = op.getMaxOperands();
		oprtr.minimumOperands = op.getMinOperands();
		oprtr.isList = op.getResultIsList();
		oprtr.isSafeToEliminate = op.getSafeToEliminate();
		oprtr.id = Id.createId();
		return oprtr;
	}

	/**
	 * Throws E_BAD_OPERATOR instead of returning null for an unknown name.
	 */
	public OperatorInfo getOperatorInfo(String operator)
	{
		OperatorInfo oi = (OperatorInfo)operatorCache.get(operator);
		if(oi == null)
			throw new EngineRuntimeException(ExceptionCode.E_BAD_OPERATOR, operator);
		return oi;
	}

	public static OperCache getOperCache()
	{
		return operCache;
	}
	public OperatorInfo getAndOper()
	{
		return andOper;
	}
	public OperatorInfo getInOper()
	{
		return inOper;
	}
	public OperatorInfo getIsNullOper()
	{
		return isNullOper;
	}
	public OperatorInfo getLikeOper()
	{
		return likeOper;
	}
	public OperatorInfo getNotOper()
	{
		return notOper;
	}
	public OperatorInfo getOrOper()
	{
		return orOper;
	}
}
