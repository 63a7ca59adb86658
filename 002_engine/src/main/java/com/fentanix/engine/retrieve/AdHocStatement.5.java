package com.fentanix.engine.retrieve;
import com.fentanix.api.core.Connection;
import com.fentanix.api.core.Factory;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.security.User;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.query.parser.AbsExp;
import com.fentanix.apiimpl.query.parser.BuiltInFunction;
import com.fentanix.apiimpl.query.parser.ComparisonOp;
import com.fentanix.apiimpl.query.parser.ComparisonPredicate;
import com.fentanix.apiimpl.query.parser.ExtendedFunction;
import com.fentanix.apiimpl.query.parser.FunctionExp;
import com.fentanix.apiimpl.query.parser.Literal;
import com.fentanix.apiimpl.query.parser.LowerExp;
import com.fentanix.apiimpl.query.parser.Node;
import com.fentanix.apiimpl.query.parser.ObjectExp;
import com.fentanix.apiimpl.query.parser.PropertyExp;
import com.fentanix.apiimpl.query.parser.PropertySpec;
import com.fentanix.apiimpl.query.parser.SimpleNode;
import com.fentanix.apiimpl.query.parser.UpperExp;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.metadatacache.OperCache;
import com.fentanix.engine.metadatacache.OperatorInfo;
import com.fentanix.engine.metadatacache.PropertyInfo;
import com.fentanix.engine.security.SecurityId;
import com.fentanix.engine.security.SecurityProvider;
import com.fentanix.engine.security.SidToGuidCache;

import java.util.ArrayList;

/**
 * Walks parsed query nodes and appends SQL to stmt. The last* fields are scratch state: each
 * processed expression overwrites them and the caller reads them right after, so the order of
 * calls matters.
 */
@SuppressWarnings("unchecked")
public class AdHocStatement extends RetrieverClassBase
{
    private int objStoreIndex = 0;
	private OperCache operCache = OperCache.getOperCache();
	/**
	 * Unqualified property lookups search tableInfoList only from this index upward; tables below
	 * it are never matched by bare names.
	 */
	private int numOuterNestedTables = 0;

	private AdHocTableInfo lastColumnTable = null;
	private PropertyInfo lastColumnProperty = null;
	private PropertyInfo lastColumnMergedProperty = null;

	// parse node type of the last expression processed
	private int lastNodeType = 2;
	private int lastDataType = 0;
	private AdHocTableInfo lastDependentTable = null;

	protected SelectStatementEx stmt = null;
	protected ArrayList<AdHocTableInfo> tableInfoList = new ArrayList<AdHocTableInfo>();


	private void processComparisonPredicate(ComparisonPredicate node)
	{
		// Children are expected as left operand, operator, right operand.
		if ( node.jjtGetNumChildren() != 3 )
		{
			throwBadChildCount("COMPARISON PREDICATE");
		}
		lastColumnTable = null;
		lastColumnProperty = null;

		// The operator is looked up once and passed to both operands, so each side sees the same
		// operator info.
		OperatorInfo operator = operCache.getOperatorInfo(((ComparisonOp) node.jjtGetChild(1)).getText());

		// both operands literals: request an explicit cast
		int needsCast = 0;
		if ( node.jjtGetChild(0).getNodeType() == 50 && node.jjtGetChild(2).getNodeType() == 50 )
		{
			// Flag value added to the base flag, so both operands are processed with 17 instead of
			// 1.
			needsCast = 16;
		}

		processExpression(node.jjtGetChild(0), 1 + needsCast, operator,
				20);

        // Processing the right operand overwrites the last* fields, so the left operand's table,
        // property and types are kept here for the content-join and type checks below.
        AdHocTableInfo saveLastColumnTable = lastColumnTable;
        PropertyInfo saveLastColumnMergedProperty = lastColumnMergedProperty;
		int saveLastDataType = lastDataType;
		int saveLastNodeType = lastNodeType;

		ComparisonOp compareOp = (ComparisonOp) node.jjtGetChild(1);

		processComparisonOp(compareOp);
		// Cleared so that a right operand which sets none of these leaves null or -1, not the left
		// operand's values. A -1 never equals a real type, so validateCompareDataType then goes on
		// to its other checks.
		lastColumnTable = null;
        lastColumnMergedProperty = null;
		lastDataType = -1;
		lastNodeType = -1;

		processExpression(node.jjtGetChild(2), 1 + needsCast, operator,
				20);

        boolean isContentJoin = false;
        // Content-join rules are enforced only when activeClauseType is 0; in other clauses a
        // comparison against a content table is not checked here.
        if (stmt.activeClauseType == 0)
        {
            // check if content join
            if ( (lastColumnTable != null && lastColumnTable.isContentTable() ) ||
                 (saveLastColumnTable != null && saveLastColumnTable.isContentTable() ))
            {
                isContentJoin = true;                
            }
        }
        
        if (isContentJoin)
        {
            if ( !compareOp.getText().equals("=") )
            {
                throw new EngineRuntimeException(ExceptionCode.RETRIEVE_CONTENT_JOIN_INVALID, null,
                        ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());
            }
            // Both sides must resolve to tables, and at least one of them must have a required
            // class.
            if ( lastColumnTable == null || saveLastColumnTable == null ||
                 (lastColumnTable.requiredClass == null && saveLastColumnTable.requiredClass == null) )
            {
                throw new EngineRuntimeException(ExceptionCode.RETRIEVE_CONTENT_JOIN_INVALID, null,
                        ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());
            }
            // The content-table side must compare QueriedObject, and the other side must compare
            // This or Id; any other pairing is rejected.
            if (lastColumnTable.isContentTable() )
            {
                if ( lastColumnMergedProperty != null && lastColumnMergedProperty.getPrimaryId().equals(Constants.Prop_QueriedObject) )
                {
                    // ok
                }
                else
                {
                    throw new EngineRuntimeException(ExceptionCode.RETRIEVE_CONTENT_JOIN_INVALID, null,
                            ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());
                }
                if ( saveLastColumnMergedProperty != null && 
                         (saveLastColumnMergedProperty.getPrimaryId().equals(Constants.Prop_This) ||
                         saveLastColumnMergedProperty.getPrimaryId().equals(Constants.Prop_Id)) )
                {
                    // ok;
                }
                else
                {
                    throw new EngineRuntimeException(ExceptionCode.RETRIEVE_CONTENT_JOIN_INVALID, null,
                            ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());
                }
                // A content table may be joined to only one table. Repeating the join to the same
                // table is allowed.
                if ( lastColumnTable.joinedContentTable != null && lastColumnTable.joinedContentTable != saveLastColumnTable)
                {
					throw new EngineRuntimeException(ExceptionCode.RETRIEVE_MULTIPLE_ON_CONTENT, null,
                            ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());
                }
                // The link is recorded on both tables so that either side can detect a second,
                // conflicting join.
                lastColumnTable.joinedContentTable = saveLastColumnTable;
                saveLastColumnTable.joinedContentTable = lastColumnTable;
            }
            else if ( saveLastColumnTable.isContentTable() )
            {
                if ( saveLastColumnMergedProperty != null && saveLastColumnMergedProperty.getPrimaryId().equals(Constants.Prop_QueriedObject) )
                {
                    // ok
                }
                else
                {
                    throw new EngineRuntimeException(ExceptionCode.RETRIEVE_CONTENT_JOIN_INVALID, null,
                            ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());
                }
                if ( lastColumnMergedProperty != null && 
                          (lastColumnMergedProperty.getPrimaryId().equals(Constants.Prop_This) ||
                          lastColumnMergedProperty.getPrimaryId().equals(Constants.Prop_Id)) )
                {
                    // ok;
                }
                else
                {
                    throw new EngineRuntimeException(ExceptionCode.RETRIEVE_CONTENT_JOIN_INVALID, null,
                            ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());
                }
                if ( saveLastColumnTable.joinedContentTable != null && saveLastColumnTable.joinedContentTable != lastColumnTable)
                {
                throw new EngineRuntimeException(ExceptionCode.RETRIEVE_MULTIPLE_ON_CONTENT, null,
                        ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());
                }
                lastColumnTable.joinedContentTable = saveLastColumnTable;
                saveLastColumnTable.joinedContentTable = lastColumnTable;
            }
        }

		// Uses the saved left-side types against the current right-side ones.
		validateCompareDataType(saveLastNodeType, saveLastDataType, node);
	}

	private void validateCompareDataType(int saveLastNodeType, int saveLastDataType, SimpleNode node)
    {
        // Equal data types pass without further checks.
        if (saveLastDataType != lastDataType)
        {
        		// A string literal (type 8, node 50) compared with a property (node 11) of type 5
        		// or 7: if the string parses as an Id, the bound string is replaced by the Id and
        		// the comparison is accepted. If it does not parse, the numeric and 5/7 checks
        		// below still apply. This relies on the literal's value being the most recently
        		// added in-binding.
        		if ( saveLastDataType == 8 && saveLastNodeType == 50 && (lastDataType == 5 || lastDataType == 7) && lastNodeType == 11)
        		{
        			// validate string-formatted Guid in query
        			String str = (String)stmt.getInBinding(stmt.getInBindingSize() - 1);
        			Id id = Id.asIdOrNull(str);
        			if ( id != null )
        			{
        				stmt.changeInBinding(stmt.getInBindingSize() - 1, id);
        				return;
        			}
        		}
        		else if ( lastDataType == 8 && lastNodeType == 50 && (saveLastDataType == 5 || saveLastDataType == 7) && saveLastNodeType == 11)
        		{
        			// validate string-formatted Guid in query
        			String str = (String)stmt.getInBinding(stmt.getInBindingSize() - 1);
        			Id id = Id.asIdOrNull(str);
        			if ( id != null )
        			{
        				stmt.changeInBinding(stmt.getInBindingSize() - 1, id);
        				return;
        			}
        		}
				if ( isValidNumberComparison(saveLastDataType, lastDataType))
				{
					// numeric types may be compared with each other
					return;
				}
				else if ( (lastDataType == 5 && saveLastDataType == 7) || 
						(lastDataType == 7 && saveLastDataType == 5) )
				{
					return;
				}
				throw new EngineRuntimeException(ExceptionCode.RETRIEVE_CANT_COMPARE_TYPES, getErrorLocation(node),
                    ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());
        }
    }

    protected static boolean isValidNumberComparison(int savedDataType, int dataType)
    {
        // Types 4 and 6 are comparable in any combination.
        return (savedDataType == 4 || savedDataType == 6) &&
				(dataType == 4 || dataType == 6);
    }

	/**
	 * Example: first token "a" and last token "b" give "'a...b'". A single token "a" gives "'a'",
	 * and no tokens give "''".
	 */
	protected String getErrorLocation(SimpleNode olonode)
	{
		String retStr = "";
		if ( olonode.getFirstToken() != null )
			retStr = olonode.getFirstToken().image;
		if ( olonode.getLastToken() != null && ! retStr.equals(olonode.getLastToken().image))
		{
			retStr += "..." + olonode.getLastToken().image;
		}
		return "'" + retStr + "'";
	}


	/**
	 * Returns 1 for lower, 2 for upper and 3 for abs, and 0 when the property is not wrapped in
	 * one of these built-in functions.
	 */
	private static int getPropertyFunction(PropertyExp propExp)
	{
		Node subNode = propExp.jjtGetChild(0);
		int propFunc = 0;
		if ( subNode instanceof FunctionExp )
		{
			Node functionNode = subNode.jjtGetChild(0);
			if ( functionNode instanceof BuiltInFunction )
			{
				Node child = functionNode.jjtGetChild(0);
				if ( child instanceof LowerExp )
				{
					propFunc = 1;
				}
				else if ( child instanceof UpperExp )
				{
					propFunc = 2;
				}
				else if ( child instanceof AbsExp )
				{
					propFunc = 3;
				}
			}
		}
		return propFunc;
	}


	private int processBuiltInFunction(SimpleNode node, int expFlags, int jjOpType, int jjPropFunc)
	{
		// 1 = lower, 2 = upper, 3 = abs
		int nodePropFunc = 0;
		switch (node.getNodeType())
		{
		case 41:
			nodePropFunc = 1;
			break;
		case 42:
			nodePropFunc = 2;
			break;
		case 43:
			nodePropFunc = 3;
			break;
		default:
			throwBadParseType(node);
		}
		// A function passed down from an enclosing call takes precedence over this node's
		// function.
		if ( jjPropFunc == 0 )
		{
			// use this function unless one is already passed down
			jjPropFunc = nodePropFunc;
			if ( jjPropFunc == 3 )
			{
				stmt.appendActiveClause(" ABS(");
				// ABS is written here as a wrapper, and 0 is passed down so that the operand is
				// not wrapped again.
				jjPropFunc = 0;
			}
		}
		int nodeType = 6;
		SimpleNode subNode = (SimpleNode) node.jjtGetChild(0);
		switch (subNode.getNodeType())
		{
		case 6:
			nodeType = processPropertyExp((PropertyExp) subNode, expFlags, jjOpType, jjPropFunc);
			break;
		case 50:		
			String pf = getPropFunc(jjPropFunc);
			if ( pf != null )
				stmt.appendActiveClause(pf);
			// The literal is wrapped in the lower/upper function text, if any, so that it is
			// transformed like a property would be.
			processLiteral((Literal) subNode, false, true);
			if ( pf != null )
				stmt.appendActiveClause(")");
			break;
		default:
			processExpression(subNode, expFlags, null, jjOpType);
			break;
		}
		// Type checks run after the operand has set lastDataType: lower and upper need type 8, and
		// abs needs type 4 or 6.
		switch (nodePropFunc)
		{
		case 1:
		case 2:
			if (lastDataType != 8)
			{
				throw new EngineRuntimeException(ExceptionCode.RETRIEVE_PARSE_UNEXPECTED_OPERATOR_DATATYPE,
						new Object[] { subNode.getText(), getErrorLocation(node) }, ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT,
                        getAdditionalContext());
			}
			break;
		case 3:
			if (lastDataType != 6 && lastDataType != 4)
			{
				throw new EngineRuntimeException(ExceptionCode.RETRIEVE_PARSE_UNEXPECTED_OPERATOR_DATATYPE,
						new Object[] { subNode.getText(), getErrorLocation(node) }, ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT,
                        getAdditionalContext());
			}
			break;
		}
		
        if (nodePropFunc == 3)
        {
            stmt.appendActiveClause(")");
        }
		return nodeType;
	}

	private int processFunctionExp(FunctionExp node, int expFlags, int jjOpType, int jjPropFunc)
	{
		if (node.jjtGetNumChildren() != 1)
		{
			throwBadChildCount("FUNCTION EXP");
		}
		int nodeType = 6;
		SimpleNode subNode = (SimpleNode) node.jjtGetChild(0);
		switch (subNode.getNodeType())
		{
		case 8:
			throwBadParseType(subNode);
		default:
			throwUnexpectedNode("FUNCTION EXP");
			break;
		case 9:
			// A built-in function node and its single child must each have exactly one child.
			if ( subNode.jjtGetNumChildren() != 1 )
			{
				throwBadChildCount("BUILTINFUNCTION");
			}
			SimpleNode child = (SimpleNode) subNode.jjtGetChild(0);
			if ( child.jjtGetNumChildren() != 1 )
			{
				throwBadChildCount("BUILTINFUNCTION CHILD");
			}
			nodeType = processBuiltInFunction(child, expFlags, jjOpType, jjPropFunc);
			break;
		case 10:
			nodeType = processExtendedFunction((ExtendedFunction) subNode, expFlags, jjOpType, jjPropFunc);
			break;
		}
		return nodeType;
	}


	private int processExtendedFunction(ExtendedFunction node, int expFlags, int jjOpType, int jjPropFunc)
	{
		int funcType = node.getFunctionType();
		switch (funcType)
		{
		case 5:
		case 6:
			processSecurityPrincipalValuedExp(node, funcType);
			break;
		default:
			throwUnexpectedNode(node.getFunctionName());			
		}
		// Always reports node type 10, whatever function was handled.
		return 10;
	}


	private void processSecurityPrincipalValuedExp(ExtendedFunction node, int spvType)
	{
		String sidString = node.getLiteralExpression();

		// Type 5 takes no argument and resolves to the current user's id. Type 6 requires a
		// non-empty literal and no child nodes.
		if ( spvType == 5 )
		{
			// CurrentUser
			if ( sidString != null || node.jjtGetNumChildren() > 0 )
			{
				String value = sidString != null ? sidString : ((Node)node.jjtGetChild(0)).toString();
				
				throw new EngineRuntimeException(ExceptionCode.E_BAD_PARAMETER, new Object[]{"No argument required", value},
						ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());
			}
			Connection conn = CallState.getCallContext().getConnection();
        	User currentUser = Factory.User.fetchCurrent(conn,null);
        	sidString = currentUser.get_Id();
		}
		else if ( spvType == 6 )
		{
			// SID()
			if ( sidString == null || sidString.length() == 0 || node.jjtGetNumChildren() > 0)
			{
				String value = node.jjtGetNumChildren() > 0 ? ((Node)node.jjtGetChild(0)).toString() : "null";
				
				throw new EngineRuntimeException(ExceptionCode.E_BAD_PARAMETER, new Object[]{"SID", value},
						ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());
			}
		}
		
		// map the SID to its GUID, or the zero id if none is found
        SecurityId sid = SecurityProvider.preGetSecurityId(sidString, null);
        Id sidGuid = SidToGuidCache.getGuidForSid(dbContext, sid);
		
		stmt.appendActiveClause(" ?");
		// A value is always bound, even when the SID has no mapping.
		stmt.addWhereInBinding(sidGuid != null ? sidGuid : Id.ZERO_ID);
		// The bound value is treated as type 7 by later type checks, so it compares with type 5 or
		// 7 properties.
		lastDataType = 7;
	}


	private int processPropertyExp(PropertyExp node, int expFlags, int jjOpType, int jjPropFunc)
	{
		int nodeType = 6;
        if (node.jjtGetNumChildren() != 1)
        {
            throwBadChildCount("PROPERTY EXP");
        }
		SimpleNode subNode = (SimpleNode) node.jjtGetChild(0);
		switch (subNode.getNodeType())
		{
		case 7:
			nodeType = processFunctionExp((FunctionExp) subNode, expFlags, jjOpType, jjPropFunc);
			break;
		case 40:
			processObjectExp((ObjectExp) subNode);
			break;
		case 11:
			// Node type 11 is reported only for a bare property. With a function applied, the
			// default of 6 stays, which keeps validateCompareDataType from applying the Guid
			// conversion.
			if (jjPropFunc != 0)
			{
				// a prop function is applied, so keep the default node type
			}
			else
			{
				nodeType = 11;
			}
			processPropertySpec((PropertySpec) subNode, expFlags, jjOpType, jjPropFunc);
			break;
		default:
			processExpression(subNode, 0, null, jjOpType);
		}
		return nodeType;
	}
	
	private PropertyInfo getMergedPropertyFromAlias(AdHocTableInfo ahti, String propName)
	{
        PropertyInfo pi = null;
		for ( int i = 0; i < numSelectedProperties(); i++)
		{
			SearchSelectedProperty sp = (SearchSelectedProperty)getSelectedProperty(i);
			// Only aliases of properties returned to the client, and only those from the same
			// table, can match.
			if ( sp.aliasName != null && sp.returnToClient && sp.aliasName.equalsIgnoreCase(propName) && sp.tableNum == ahti.tableNum)
			{
                if ( sp.customFunction != null )
                {
                    throw new EngineRuntimeException(ExceptionCode.RETRIEVE_PROPERTY_NOT_ORDERABLE, sp.aliasName, ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());
                }
                PropertyInfo tmpPi = ahti.getMergedPropertyNoError(sp.mergedProperty.getSymbolicPropertyName());
				if ( tmpPi != null )
				{
                    // Two matching aliases on one table make the name ambiguous.
                    if ( pi != null )
                    {
                        throw new EngineRuntimeException(ExceptionCode.RETRIEVE_AMBIGUOUS_PROPERTY, propName,
    							ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());
                    }
                    pi = tmpPi;
				}
			}
		}
        return pi;
	}
	
	private void getPropertySpecInfo(PropertySpec node)
	{
		String propName = node.getPropertyName();
		lastColumnTable = null;
		lastColumnProperty = null;
		lastColumnMergedProperty = null;
		if ( propName == null )
		{
			throw new EngineRuntimeException(ExceptionCode.E_BAD_PARAMETER, new Object[]{"PropertyName", "null"},
					ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());
		}
		if (node.getClassName() != null && node.getClassName().length() > 0)
		{
			// Class names are matched in lower case.
			lastColumnTable = findTableInfo(node.getClassName().toLowerCase(), false);
			if ( propName.equals("*") || propName.equalsIgnoreCase("Content") )
			{
				// "*" or Content: no merged property needed
			}
			else
			{
				lastColumnMergedProperty = lastColumnTable.getMergedProperty(propName);
			}
		}
		else if ( propName.equals("*") || propName.equalsIgnoreCase("Content") )
		{
			// "*" or Content without a class name: no further processing needed.
		}
		else
		{
			// A bare name that matches in more than one table is ambiguous. It must match in at
			// least one table, or the query is rejected.
			for (int j = numOuterNestedTables; j < tableInfoList.size(); j++)
			{						
				AdHocTableInfo ahti = getTableInfo(j);
				PropertyInfo tmpPi = ahti.getMergedPropertyNoError(propName);
                // Aliases are tried only when activeClauseType is 2.
                if ( tmpPi == null && stmt.activeClauseType == 2 )
                {
                    // try the name as an alias of a selected property
                    tmpPi = getMergedPropertyFromAlias(ahti, propName);
                }
				if ( tmpPi != null )
				{
					if (lastColumnMergedProperty != null)
					{
						throw new EngineRuntimeException(ExceptionCode.RETRIEVE_AMBIGUOUS_PROPERTY, propName,
								ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());						
					}
					lastColumnMergedProperty = tmpPi;
					lastColumnTable = ahti;
				}
			}
			if ( lastColumnMergedProperty == null )
			{
				throw new EngineRuntimeException(ExceptionCode.RETRIEVE_PROPERTY_NOT_DEFINED, propName,
						ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());				
			}
		}
		// For "*" and Content the merged property stays null, so lastDataType keeps its previous
		// value.
		if (lastColumnMergedProperty != null)
		{
			// The property is resolved for the object store at objStoreIndex.
			lastColumnProperty = lastColumnMergedProperty.getScopePropertyInfo(objStoreIndex);
			lastDataType = lastColumnMergedProperty.getDataType();
		}
	}

	private void getSatisfiesPropertySpecInfo(PropertySpec node)
	{
		lastColumnTable = getDependentTableInfo(node);
		// Unlike getPropertySpecInfo, a property that is not found raises no error here.
		lastColumnMergedProperty = lastColumnTable.getMergedPropertyNoError(node.getPropertyName());
		if (lastColumnMergedProperty != null)
		{
			lastColumnProperty = lastColumnMergedProperty.getScopePropertyInfo(objStoreIndex);
			lastDataType = lastColumnMergedProperty.getDataType();
		}
	}

	private AdHocTableInfo getDependentTableInfo(PropertySpec node)
	{
		String className = node.getClassName();
		// Without a class name the most recent dependent table is used, which may be null.
		if ( className != null && className.length() > 0)
		{
			return findTableInfo(className.toLowerCase(), false);
		}
		else
			return lastDependentTable;
	}

	private void getDependentPropertyInfo(PropertySpec node)
	{
		if (lastDependentTable == null)
		{
			getPropertySpecInfo(node);
		}
		else
		{
			lastColumnTable = getDependentTableInfo(node);
			lastColumnMergedProperty = lastColumnTable.getMergedPropertyNoError(node.getPropertyName());
			if (lastColumnMergedProperty != null)
			{
				lastColumnProperty = lastColumnMergedProperty.getScopePropertyInfo(objStoreIndex);
				lastDataType = lastColumnMergedProperty.getDataType();
			}
		}
		if (lastColumnProperty != null)
		{
			// A dependent property must name a required class, since the new dependent table is
			// built from that class.
			if (lastColumnProperty.getRequiredClass() == null)
			{
				throw new EngineRuntimeException(ExceptionCode.RETRIEVE_PARSE_INVALID_QUERY_PROPERTY, getErrorLocation(node),
						ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());
			}

			AdHocTableInfo ahti = new AdHocTableInfo();

			ahti.isDependent = true;
			ahti.mergedClass = getMergedClassInfo(lastColumnProperty.getRequiredClass());
			ahti.requiredClass = ahti.mergedClass.getScopeClassInfo(objStoreIndex);

			if ( lastDependentTable != null )
			{
				// Each dependent table is numbered one past the previous one. The first keeps the
				// default tableNum of a new AdHocTableInfo.
				ahti.tableNum = lastDependentTable.tableNum + 1;
			}
			lastDependentTable = ahti;
		}
	}


}
