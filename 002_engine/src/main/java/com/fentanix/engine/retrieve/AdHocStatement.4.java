package com.fentanix.engine.retrieve;

import com.fentanix.api.constants.CBRSearchType;
import com.fentanix.api.constants.Cardinality;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.query.parser.ArithExp;
import com.fentanix.apiimpl.query.parser.ArithOp;
import com.fentanix.apiimpl.query.parser.ComparisonOp;
import com.fentanix.apiimpl.query.parser.ComparisonPredicate;
import com.fentanix.apiimpl.query.parser.ContentTest;
import com.fentanix.apiimpl.query.parser.ExistenceTest;
import com.fentanix.apiimpl.query.parser.FolderPredicate;
import com.fentanix.apiimpl.query.parser.InTest;
import com.fentanix.apiimpl.query.parser.IntersectsPredicate;
import com.fentanix.apiimpl.query.parser.LikePredicate;
import com.fentanix.apiimpl.query.parser.Literal;
import com.fentanix.apiimpl.query.parser.Node;
import com.fentanix.apiimpl.query.parser.Not;
import com.fentanix.apiimpl.query.parser.NowExp;
import com.fentanix.apiimpl.query.parser.NullTest;
import com.fentanix.apiimpl.query.parser.PropertyExp;
import com.fentanix.apiimpl.query.parser.PropertySpec;
import com.fentanix.apiimpl.query.parser.QueryParserHelper;
import com.fentanix.apiimpl.query.parser.SatisfiesPredicate;
import com.fentanix.apiimpl.query.parser.SimpleNode;
import com.fentanix.apiimpl.query.parser.TimeSpanExp;
import com.fentanix.apiimpl.query.parser.UnaryMinusExp;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.cbr.CBRExecutorForVerity;
import com.fentanix.engine.cbr.DateRange;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.OperandInfo;
import com.fentanix.engine.metadatacache.OperatorInfo;
import com.fentanix.engine.metadatacache.PropertyInfo;
import com.fentanix.engine.util.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AdHocStatement extends RetrieverClassBase
{
    /** class logger */
    private static Logger logger = Logger.getLogger(
            AdHocStatement.class, SubSystem.Search);

    /** When true, the Verity partitioning field is appended to the CBR search string */
    private static boolean useVerityFieldForQuery;

    /** Number of outer tables; property lookups over the inner tables start at this index. */
    private int numOuterNestedTables = 0;

    /** Merged property of the column found most recently while processing a property expression */
    private PropertyInfo lastColumnMergedProperty = null;

    /** Node type for last value processed in an expression */
    private int lastNodeType = 2;

    /** Data type for last value processed in an expression; it is useful to know
     *  this when handling arithmetic expressions */
    private int lastDataType = 0;

    /** The statement being produced */
    protected SelectStatementEx stmt = null;

    /** List of classes referenced in the query ("tableInfos"), indexed by table number */
    protected ArrayList<AdHocTableInfo> tableInfoList = new ArrayList<AdHocTableInfo>();

    /** The AdHocTableInfo object for the Content class; may be a joined or linked content class */
    protected AdHocTableInfo contentTable = null;

    /**
     * Search string appended to the CBR search string. This field stays null unless
     * date partitioning nodes were processed.
     */
    protected String appendedCBRSearchStr = null;

    /**
     * Date range built from the start and end dates of the partitioning nodes; null when
     * no date range was detected.
     */
    protected DateRange partitioningRange = null;

    /**
     * Symbolic name of the string partitioning property detected in the query.
     */
    protected String partitionPropertyName = null;

    /**
     * Value of the string partitioning property detected in the query.
     */
    protected String stringPartitionPropertyValue = null;

    /**
     * Go through selected nodes to process additional CBR partitioning information (date range),
     * if possible. Under the given root node, an AND node of the WHERE clause, the specified
     * partitioning nodes should have partitioning information. Start and end date values
     * being detected are stored for later use to build the CBR Verity search string.
     *
     * @param rootAndNode Root AND node of WHERE clause
     */
	private void processingNodesForContentPartitioning(SimpleNode rootAndNode, int contentTestNodeIndex,
			List<Integer> partitioningNodesIndex,String verityPartitioningFieldName) {

        //Build CBR query search string to append to what gets sent in the WHERE clause
		StringBuffer veritySearchStrBf = new StringBuffer();

		int count = 0;
		boolean processedPartioningProp = false;
		// The range is rebuilt from scratch on every call. It stays null if no node with an
		// operator other than "<>" is accepted.
		partitioningRange = null;

		for (int i : partitioningNodesIndex) {

			SimpleNode partitionNode = (SimpleNode) rootAndNode.jjtGetChild(i); //A comparison node with a property and a literal

			// The property may be on either side of the operator. Child 1 is always taken as the
			// ComparisonOp, so each node must have exactly the shape property-op-literal or
			// literal-op-property.
			PropertyExp propExpNode = partitionNode.jjtGetChild(
					0).getNodeType() == 6 ? (PropertyExp) partitionNode.jjtGetChild(0) : (PropertyExp) partitionNode.jjtGetChild(2);

			Literal literal = partitionNode.jjtGetChild(0).getNodeType() == 6 ?
					                  (Literal) partitionNode.jjtGetChild(2) : (Literal) partitionNode.jjtGetChild(0);

			PropertySpec propSpecNode = (PropertySpec) propExpNode.jjtGetChild(0);

			ComparisonOp op = (ComparisonOp) (ComparisonOp) partitionNode.jjtGetChild(1);

			boolean isValidPartitioning = validatePartitioningPropComparison(propSpecNode,literal,op);

			if (isValidPartitioning) {

				Date pDate = null;

				if (literal.getType() == 4) {
					pDate = QueryParserHelper.parseIsoDate(literal.getText());
				} else if (literal.getType() == 5) {
					pDate = QueryParserHelper.parseW3cDate(literal.getText());
				}

				// A literal of another type, or a text that does not parse, leaves pDate null. The
				// node is skipped without touching count, the search string or the range.
				if (pDate == null) {
					logger.traceDetail("Partitioning property value converts to NULL Date, ignored: "
							+ propSpecNode.getPropertyName() + op.getText() + literal.getText());
					continue;
				}

				// count only grows for nodes actually written, so a skipped node never leaves a
				// dangling "AND". For example, two valid nodes give "(F>=v1) AND (F<v2) ", where F
				// is the field name and v1, v2 come from convertToVarityPartitionDateValue.
				if (count > 0) { //When more patitioning nodes exist, append an AND operator.
					veritySearchStrBf.append("AND (");
				} else {
					veritySearchStrBf.append("(");
				}

				veritySearchStrBf.append(verityPartitioningFieldName);

				// "<>" is written as "!=" and never feeds the date range, because it excludes a
				// single date rather than bounding one.
				if (op.getText().equals("<>")) {
					veritySearchStrBf.append("!=");
				} else { //Count for a range value
					veritySearchStrBf.append(op.getText());

					if (partitioningRange == null) { //Initialize
						partitioningRange = new DateRange();
					}

					processPartitioningRange(pDate,op.getText(),partitioningRange);
				}

				veritySearchStrBf.append(CBRExecutorForVerity.convertToVarityPartitionDateValue(pDate));

				veritySearchStrBf.append(") ");

				processedPartioningProp = true;

				count++;
			} else {
				// A node that fails the date check is retried as a string partitioning comparison.
				// That check stores its name and value in fields, and a later match overwrites an
				// earlier one.
				isValidPartitioning = processStringPartitioningPropComparison(propSpecNode,literal,op);
			}
		}

		// The string is stored only when at least one date node was written, the static flag is
		// on, and the search type is VERITY. appendedCBRSearchStr is not cleared here, so
		// otherwise it keeps any earlier value.
		if (processedPartioningProp && useVerityFieldForQuery && getCBRSearchType() == CBRSearchType.VERITY) {
			appendedCBRSearchStr = veritySearchStrBf.toString();

			if (logger.isDetailTraceEnabled()) {
				logger.traceDetail("Append to CBR query search string: "+ appendedCBRSearchStr);
			}
		}

		if ((partitioningRange!=null) && (logger.isDetailTraceEnabled()))
		{
			logger.traceDetail("CBR query partition date range : "+ partitioningRange);
		}
	}

	private boolean processStringPartitioningPropComparison(PropertySpec propSpecNode, Literal value, ComparisonOp op) {
		String propName = propSpecNode.getPropertyName();
		PropertyInfo mergedProp = null;
		ClassInfo propClass = null;
		if (propSpecNode.getClassName() != null && propSpecNode.getClassName().length() > 0) {
			// specified class identifier to resolve ambiguity
			AdHocTableInfo tInfo =findTableInfo(propSpecNode.getClassName().toLowerCase(), false);// no error
			propClass = tInfo.mergedClass;
			mergedProp = tInfo.getMergedPropertyNoError(propName);
		}
		else {
			// Lookup property by name. Return if name is ambiguous.
			PropertyInfo tmpPi   = null;
			ClassInfo    tmpCi = null;
			// Only tables from numOuterNestedTables upward are searched. For example, with four
			// tables and numOuterNestedTables 1, tables 1 to 3 are searched. A name found in two
			// of them is treated as ambiguous, and partitioning is abandoned for this node.
			for(int j=numOuterNestedTables; j<tableInfoList.size(); j++)
			{
				AdHocTableInfo ahti = getTableInfo(j);
				tmpCi = ahti.mergedClass;
				tmpPi = ahti.getMergedPropertyNoError(propName);
				if(tmpPi!=null)
				{
					if(mergedProp != null)
					{
						if(logger.isDetailTraceEnabled())
							logger.traceDetail("Ambigious property name: "+ propName + ", no optimization applied");

						return false; //Found two properties with the same name. Don't use patitioning.
					}
					mergedProp = tmpPi;
					propClass = tmpCi;
				}
			}

			if(mergedProp==null)
			{
				if (logger.isDetailTraceEnabled()) {
					logger.traceDetail("Property name: " + propName +" is not defined, no optimization applied");
				}
				return false;
			}
		}

		int propDataType = -1;

		if (mergedProp != null) {
			propDataType = mergedProp.getDataType();
		}

		// Accepted only for property data type 8 with a literal of type 1. The operator is not
		// checked, so it is only logged.
		if (propDataType == 8 && value.getType() == 1) { //CBR partitioning property found
			// Dereferences contentTable.joinedContentTable, so both must be set before
			// partitioning nodes are processed. The match is by symbolic class name only.
			ClassInfo documentClass = contentTable.joinedContentTable.mergedClass;
			if (propClass.getSymbolicClassName().equals(
					documentClass.getSymbolicClassName())) //Property has the document type
			{
				if (logger.isDetailTraceEnabled()) {
					logger.traceDetail("Verified one partitioning property: " + propClass.getSymbolicClassName()
							+ "." + propSpecNode.getPropertyName() + op.getText() + value.getText());
				}

				partitionPropertyName = propSpecNode.getPropertyName();

				stringPartitionPropertyValue = value.getText();

				return true;

			} else
				return false;

		} else {

				if (logger.isDetailTraceEnabled()) {
					logger.traceDetail("Wrong patitioning property type or literal type, no optimization applied ");
				}

				return false;
		}
	}

	private boolean validatePartitioningPropComparison(PropertySpec propSpecNode,Literal value,ComparisonOp op) {

		String propName = propSpecNode.getPropertyName();
		PropertyInfo mergedProp = null;
		ClassInfo propClass = null;
		if (propSpecNode.getClassName() != null && propSpecNode.getClassName().length() > 0) {
			// specified class identifier to resolve ambiguity
			AdHocTableInfo tInfo =findTableInfo(propSpecNode.getClassName().toLowerCase(), false);// no error
			propClass = tInfo.mergedClass;
			mergedProp = tInfo.getMergedPropertyNoError(propName);
		}
		else {
			// Lookup property by name. Return if name is ambiguous.
			PropertyInfo tmpPi   = null;
			ClassInfo    tmpCi = null;
			// Same lookup as the string check: only inner tables are searched, and a property name
			// found in more than one table disables partitioning for this node.
			for(int j=numOuterNestedTables; j<tableInfoList.size(); j++)
			{
				AdHocTableInfo ahti = getTableInfo(j);
				tmpCi = ahti.mergedClass;
				tmpPi = ahti.getMergedPropertyNoError(propName);
				if(tmpPi!=null)
				{
					if(mergedProp != null)
					{
						if(logger.isDetailTraceEnabled())
							logger.traceDetail("Ambigious property name: "+ propName + ", no optimization applied");
						return false; //Found two properties with the same name. Don't use patitioning.
					}
					mergedProp = tmpPi;
					propClass = tmpCi;
				}
			}

			if(mergedProp==null)
			{
				if (logger.isDetailTraceEnabled()) {
					logger.traceDetail("Property name: " + propName +" is not defined, no optimization applied");
				}
				return false;
			}
		}

		int propDataType = -1;

		if (mergedProp != null) {
			propDataType = mergedProp.getDataType();
		}

		// Accepted only for property data type 3 with a literal of type 4 or 5, the two literal
		// types that processingNodesForContentPartitioning knows how to parse.
		if (propDataType == 3
				&& (value.getType() == 5 || value.getType() == 4)) { //CBR partitioning property found

			// The property must belong to the same class as the joined content table, compared by
			// symbolic name. This requires contentTable and its joinedContentTable to be non-null.
			ClassInfo documentClass = contentTable.joinedContentTable.mergedClass;
			if (propClass.getSymbolicClassName().equals(
					documentClass.getSymbolicClassName())) //Property has the document type
			{
				if (logger.isDetailTraceEnabled()) {
					logger.traceDetail("Verified one partitioning property: " + propClass.getSymbolicClassName()
							+ "." + propSpecNode.getPropertyName() + op.getText() + value.getText());
				}

				return true;

			} else
				return false;

		} else {

				if (logger.isDetailTraceEnabled()) {
					logger.traceDetail("Wrong patitioning property type or literal type, no optimization applied");
				}

				return false;
		}
	}

	/**
	 * Narrows partitioningRange so it only ever gets tighter: the start keeps the latest date and
	 * the end keeps the earliest. A ">" at the same date as an inclusive start makes it exclusive,
	 * but a later ">=" at that date leaves it exclusive. For example, ">= d" then "> d" gives an
	 * exclusive start at d. Operators other than the five handled here leave the range unchanged.
	 */
	private void processPartitioningRange(Date pDate,String op, DateRange currentRange) {
		if (op.equals(">=")) {
			if (currentRange.getStartDate() == null) {
				currentRange.setStartDate(pDate,true);
			} else if (pDate.after(currentRange.getStartDate())) {
				currentRange.setStartDate(pDate,true);
			}
		} else if (op.equals(">")) { //Don't include equals
			if (currentRange.getStartDate() == null) {
				currentRange.setStartDate(pDate,false);
			} else if (pDate.after(currentRange.getStartDate())) {
				//Keep >
				currentRange.setStartDate(pDate,false);

			} else if (pDate.equals(currentRange.getStartDate())) {
				//Force >
				currentRange.setStartDate(pDate,false);

			}
		} else if (op.equals("<=")) {
			if (currentRange.getEndDate() == null) {
				currentRange.setEndDate(pDate,true);
			} else if (pDate.before(currentRange.getEndDate())) {
				currentRange.setEndDate(pDate,true);
			}
		} else if (op.equals("<")) { //Don't include equals
			if (currentRange.getEndDate() == null) {
				currentRange.setEndDate(pDate,false);
			} else if (pDate.before(currentRange.getEndDate())) {
				//Keep <
				currentRange.setEndDate(pDate,false);
			} else if (pDate.equals(currentRange.getEndDate())) {
				//Force <
				currentRange.setEndDate(pDate,false);
			}
		} else if (op.equals("=")) { //An equality sets both ends of the range
			// "=" is applied as ">=" then "<=", so both ends become inclusive at pDate unless an
			// earlier bound is tighter or is exclusive at the same date.
			processPartitioningRange(pDate,">=",currentRange);
			processPartitioningRange(pDate,"<=",currentRange);
		}
	}

    /**
     * Process an expression node.  This method does all common processing, and calls
     * processXxx() methods for node-specific handling.
     *
     * @param node The subclass of Node to process.
     * @param expFlags One or more flags (or 0), used when descending down the parse tree.
     * @param opr OperatorInfo object for an operator whose operand is to be validated
     *            once the node is processed; may be null.
     * @param jjOpType Passed to processPropertyExp() for property expressions.
     */
    private void processExpression(Node node, int expFlags, OperatorInfo opr, int jjOpType)
    {
        // A null child is ignored silently. No text is appended and no operand is validated.
        if(node==null)
            return;

        final SimpleNode sn = (SimpleNode) node;

        // Process the specific type.  Unknown node types are rejected.
        switch( sn.getNodeType() )
        {
            case 6:
                // Property expressions report their own node type. Every other node type is
                // recorded after the switch instead.
                lastNodeType = processPropertyExp((PropertyExp) node, expFlags, jjOpType, 0);
                break;

            case 17:
            case 18:
                processBooleanOperator( node );
                break;

            case 19:
                processNot( (Not) node );
                break;

            case 20:
                processComparisonPredicate( (ComparisonPredicate) node );
                break;

            case 21:
                processArithExp( (ArithExp) node );
                break;
            
            case 23:
                processUnaryMinusExp( (UnaryMinusExp) node );
                break;
            
            case 25:
                processFolderPredicate( (FolderPredicate) node );
                break;

            case 26:
                processLikePredicate( (LikePredicate) node );
                break;

            case 29:
                processNullTest( (NullTest) node );
                break;

            case 30:
                processInTest( (InTest) node );
                break;

            case 31:
                processExistenceTest( (ExistenceTest) node );
                break;

            case 32:
                processIsClass( node, false );
                break;

            case 35:
                processIsClass( node, true );
                break;

            case 37:
                processContentTest( (ContentTest) node );
                break;

            case 38:
                processIntersectsPredicate( (IntersectsPredicate) node );
                break;

            case 39:
                processSatisfiesPredicate( (SatisfiesPredicate) node );
                break;

            case 44:
                processTimeSpanExp( (TimeSpanExp) node );
                break;
            
            case 45:
                processNowExp( (NowExp) node );
                break;

            case 50:
                // Bits 1 and 0x10 of expFlags are passed to processLiteral as two separate
                // booleans. Other bits do not reach it.
                processLiteral( (Literal) node, (expFlags & 1) != 0,
                                    (expFlags & 0x10) != 0 );
                break;

            // Any node type not listed is rejected with an exception rather than skipped.
            default:
                throwBadParseType( node );
                break;
        }

        // Track the last-used node type if anything but a property expression was
        // processed.
        if(sn.getNodeType()!=6)
            lastNodeType = sn.getNodeType();
        // Reset the last-used data type unless the node produces its own value type
        if (sn.getNodeType()!=6 &&
            sn.getNodeType()!=50 &&
            sn.getNodeType()!=21 &&
            sn.getNodeType()!=44 &&
            sn.getNodeType()!=45 &&
            sn.getNodeType()!=23
          )
            lastDataType = 2;

        // Validate the node if an operator was passed.
        if (opr != null)
            validateOperand(sn, opr, lastNodeType, lastDataType, lastColumnMergedProperty, expFlags);
    }


    /**
     * Checks whether the data type and node type of an operand are allowed for the
     * given operator.
     *
     * @param node SimpleNode object used only for error messages.
     * @param opr The OperatorInfo object corresponding to the associated filter predicate.
     * @param nodeType the node type of the child node input to the operator node.
     * @throws EngineRuntimeException if the operand is not allowed for the operator.
     */
    private void validateOperand(SimpleNode node, OperatorInfo opr, int nodeType, int dataType, PropertyInfo pi, int expFlags)
    {
        // Get the OperandInfo, which verifies the allowed data type.
        OperandInfo opd = opr.getOperand( dataType );
        // A null OperandInfo means the operator accepts no operand of this data type at all.
        if( opd==null )
            throw new EngineRuntimeException(ExceptionCode.RETRIEVE_PARSE_UNEXPECTED_OPERATOR_DATATYPE,
                                             new Object[]{opr.getOperatorName(), getErrorLocation(node)},
                                             ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());

        switch( nodeType )
        {
        // pi is dereferenced here, so callers must pass the property's PropertyInfo whenever
        // nodeType is 11.
        case 11:
            // If the property is not allowed, that much is easy.
            if( !opd.isPropertyAllowed() )
                throw new EngineRuntimeException(ExceptionCode.RETRIEVE_PARSE_PROPERTY_NOT_ALLOWED,
                                                 new Object[]{pi.getSymbolicPropertyName(), opr.getOperatorName()},
                                                 ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());

            // Check whether the cardinality fits the flags.
            if( pi.getCardinality()==Cardinality.SINGLE )
            {
                // It's a single-valued property; is it ok?
                if( (expFlags&2) != 0 )
                    throw new EngineRuntimeException(ExceptionCode.RETRIEVE_PARSE_BAD_CARDINALITY,
                                                     pi.getSymbolicPropertyName(),
                                                     ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());
            }
            else
            {   // The property is multi-valued; one of the flags 2 or 4 is required.
                // A multi-valued property needs flag 2 or 4. A single-valued one is rejected when
                // flag 2 is set, so the two checks are not symmetric.
                if( (expFlags&2) == 0 &&
                    (expFlags&4) == 0 )
                {
                    throw new EngineRuntimeException(ExceptionCode.RETRIEVE_PARSE_BAD_CARDINALITY,
                                                     pi.getSymbolicPropertyName(),
                                                     ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());
                }
            }

            // Long string columns need flag 8, except on database type 3.
            if ( ( pi.getDataType() == 8 ) &&
            	 ( pi.isLongColumn() ) &&
            	 ( dbContext.getDBType().getValue() != 3 ) &&
            	 ( (expFlags&8) == 0) ) 
            {
            	// Throw a parser error
            	throw new EngineRuntimeException(ExceptionCode.RETRIEVE_PARSE_BAD_LONG_STRING,
            			pi.getSymbolicPropertyName(),
            			ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());
            }

            break;

        case 50:
            // We already know (from above) that the data type is allowed.  Make sure that
            // LITERALS are supported for this input.
            if( !opd.isConstantAllowed() )
                throw new EngineRuntimeException(ExceptionCode.RETRIEVE_PARSE_CONSTANT_NOT_ALLOWED,
                                                 new Object[]{opr.getOperatorName(), getErrorLocation(node)},
                                                 ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());
            break;

        default:
            // Check whether expressions are allowed for this data type
            if( !opd.isExpressionAllowed() )
                throw new EngineRuntimeException(ExceptionCode.RETRIEVE_PARSE_EXPRESSION_NOT_ALLOWED,
                                                 new Object[]{opr.getOperatorName(), getErrorLocation(node)},
                                                 ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());
            break;
        }
    }


    /**
     * Always throws; callers never continue past it.
     */
    protected void throwBadParseType(Node node)
    {
        SimpleNode sn = (SimpleNode)node;
        throw new EngineRuntimeException(ExceptionCode.RETRIEVE_PARSE_INVALID_NODE_TYPE,
                                         sn.getClass().getName(),
                                         ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());
    }
    /**
     * Always throws; msg names the node whose child count is wrong.
     */
    protected void throwBadChildCount(String msg)
    {
        throw new EngineRuntimeException(ExceptionCode.RETRIEVE_PARSE_BAD_CHILD_COUNT,
                                         msg,
                                         ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());
    }
    /**
     * Always throws; msg describes the node that was not expected.
     */
    protected void throwUnexpectedNode(String msg)
    {
        throw new EngineRuntimeException(ExceptionCode.RETRIEVE_PARSE_UNEXPECTED_NODE,
                                         msg,
                                         ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext());
    }


    /**
    * Processes the unary minus expression node.
    *
    * @param node the unary minus node.
    */
    private void processUnaryMinusExp( UnaryMinusExp node)
    {
        // The opening text is appended before the operand is checked, so a rejected operand leaves
        // a partial clause behind the exception.
        stmt.appendActiveClause(" -(");
        processExpression(node.jjtGetChild(0), 0, null, 23);
        // Only operands whose data type is 6 or 4 may be negated. Anything else, including data
        // type 3, is rejected.
        if( lastDataType==6 || lastDataType==4 )
        {
        	stmt.appendActiveClause(")"); 
        }
        else
        {
            throw new EngineRuntimeException( ExceptionCode.RETRIEVE_PARSE_UNEXPECTED_OPERATOR_DATATYPE,
                    new Object[]{"-",getErrorLocation(node)}, ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext() );
        }
    }

    /**
     * Processes the arithmetic expression node.
     *
     * @param node the arithmetic node.
     */
    private void processArithExp( ArithExp node )
    {
        // Validate number of children: operands separated by operators, an odd count of at least 3.
        if( node.jjtGetNumChildren()<3 ||
            (node.jjtGetNumChildren()&1) != 1 )
            throwBadChildCount("ARITHMETIC EXPRESSION");

        // Reset before each operand so a data type left over from an earlier node cannot pass the
        // type check.
        lastDataType = -1;

        stmt.appendActiveClause( " (" );
        // Flag 16 is passed for every operand, and the jjOpType of 21 marks property expressions
        // as arithmetic operands.
        processExpression( node.jjtGetChild(0), 16, null, 21 );
        if( lastDataType!=6 && lastDataType!=4 && lastDataType!=3)
            throw new EngineRuntimeException( ExceptionCode.RETRIEVE_PARSE_UNEXPECTED_OPERATOR_DATATYPE,
                    new Object[]{((ArithOp)node.jjtGetChild(1)).getText(),getErrorLocation((SimpleNode)node.jjtGetChild(0))},
                    ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext() );

        boolean isDateArithExp = false;
        // A first operand of data type 3 switches to the isDateArithExp rules. Every following
        // operand must then be node type 44, and the numeric type check on it is skipped.
        if( lastDataType==3 )
        {
            isDateArithExp = true;
            // A time span may not be the first element of a date arithmetic expression.
            if( node.jjtGetChild(0).getNodeType()==44 )
                throw new EngineRuntimeException( ExceptionCode.RETRIEVE_PARSE_EXPRESSION_NOT_ALLOWED,
                                             new Object[]{ ((ArithOp)node.jjtGetChild(1)).getText(), getErrorLocation((SimpleNode)node.jjtGetChild(0))},
                                             ExceptionContext.RETRIEVE_INVALID_TIMESPAN_EXPRESSION, null,
                                             ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext() );
        }

        // Process each operator and the operand that follows it.
        for (int i=1; i<node.jjtGetNumChildren(); i += 2)
        {
            ArithOp     opNode = (ArithOp)node.jjtGetChild(i);
            String operator = opNode.getText();

            stmt.appendActiveClause(" "+operator+" ");

            // Cleared again so each operand is checked against its own data type, not the previous
            // one's.
            lastDataType = -1;
            processExpression(node.jjtGetChild(i+1), 16, null, 21 );
            if( !isDateArithExp && lastDataType!=6 && lastDataType!=4 )
                throw new EngineRuntimeException( ExceptionCode.RETRIEVE_PARSE_UNEXPECTED_OPERATOR_DATATYPE,
                                                  new Object[]{operator, getErrorLocation((SimpleNode)node.jjtGetChild(i+1))},
                                                  ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext() );

            // In date arithmetic, every following operand must be a time span.
            if( isDateArithExp && node.jjtGetChild(i+1).getNodeType()!=44 )
                throw new EngineRuntimeException( ExceptionCode.RETRIEVE_PARSE_EXPRESSION_NOT_ALLOWED,
                                             new Object[]{ operator, getErrorLocation((SimpleNode)node.jjtGetChild(i+1))},
                                             ExceptionContext.RETRIEVE_INVALID_DATETIME_ARITHMETIC, null,
                                             ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, getAdditionalContext() );
        }

        // Clean up
        stmt.appendActiveClause(")");

    }

}
