package com.fentanix.engine.queueitem;

import com.fentanix.api.collection.EngineCollection;
import com.fentanix.api.collection.IdList;
import com.fentanix.api.collection.IndependentObjectSet;
import com.fentanix.api.collection.StringList;
import com.fentanix.api.constants.CBRSearchType;
import com.fentanix.api.constants.Cardinality;
import com.fentanix.api.constants.PropertyState;
import com.fentanix.api.constants.TypeID;
import com.fentanix.api.core.Connection;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.core.ObjectReference;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Property;
import com.fentanix.api.property.PropertyEngineObject;
import com.fentanix.api.property.PropertyIndependentObjectSet;
import com.fentanix.api.security.User;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.core.IndependentlyPersistableObjectImpl;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.query.parser.ArithOp;
import com.fentanix.apiimpl.query.parser.ContentTest;
import com.fentanix.apiimpl.query.parser.ExtendedFunction;
import com.fentanix.apiimpl.query.parser.Literal;
import com.fentanix.apiimpl.query.parser.Node;
import com.fentanix.apiimpl.query.parser.NullTest;
import com.fentanix.apiimpl.query.parser.ObjectExp;
import com.fentanix.apiimpl.query.parser.ParseException;
import com.fentanix.apiimpl.query.parser.PropertyExp;
import com.fentanix.apiimpl.query.parser.PropertySpec;
import com.fentanix.apiimpl.query.parser.QueryParser;
import com.fentanix.apiimpl.query.parser.QueryParserHelper;
import com.fentanix.apiimpl.query.parser.QueryParserTreeConstants;
import com.fentanix.apiimpl.query.parser.SimpleNode;
import com.fentanix.apiimpl.query.parser.TimeSpanExp;
import com.fentanix.apiimpl.query.parser.WhereClause;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.cbr.CBRConfiguration;
import com.fentanix.engine.cbr.CBRScalarQuery;
import com.fentanix.engine.cbr.CBRScalarQueryItem;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.metadatacache.PropertyInfo;
import com.fentanix.engine.retrieve.FolderCache;
import com.fentanix.engine.security.SecurityId;
import com.fentanix.engine.security.SecurityProvider;
import com.fentanix.engine.util.DateCompare;
import com.fentanix.engine.util.Logger;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * FilterProcessor handles parsing, verifying and evaluating filter
 * expressions against engine objects.
 * 
 */
public class FilterProcessor
{
    /** Static logger reference. */
    private static Logger logger = Logger.getLogger(FilterProcessor.class, SubSystem.Events);

    /**
     * Sentinel for an unknown result in three-valued logic. It is compared by identity, never by
     * equals. evaluateFilter turns it into false because it is not a Boolean.
     */
    private static Object UNKNOWN_VALUE = new Object();

    private String filter;
    private ObjectStoreCache osCache;
    private ClassInfo classInfo;
    private boolean includeSubClasses;
    /**
     * Per-instance count of CONTAINS tests seen during verification. Verifying twice with the same
     * instance counts both passes.
     */
    private int numContainsOrFreetext = 0;

    /**
     * Method will parse the filter string and throw an Engine Runtime exception
     * if it includes a parse exception.
     * 
     * @param filter
     * @return SimpleNode
     */
    public static SimpleNode parseFilter(String filter)
    {
        try
        {
            // Any failure is reported as E_BAD_FILTER_EXPRESSION with the filter text. A null
            // filter makes the StringReader constructor throw NullPointerException, which the
            // Throwable branch wraps.
            QueryParser queryParser = new QueryParser(new StringReader(filter));
            return queryParser.parseWhereClause();
        }
        catch (ParseException e)
        {
            // translate the parse exception into a bad filter expression error
            throw new EngineRuntimeException(new ParseException(e.getCempException(filter)
                    .getMessage()), ExceptionCode.E_BAD_FILTER_EXPRESSION, new Object[]
            { filter });
        }
        catch (Throwable t)
        {
            // for other non-parsing exception we throw it out as runtime
            throw new EngineRuntimeException(t, ExceptionCode.E_BAD_FILTER_EXPRESSION, new Object[]
            { filter });
        }
    }

    /**
     * Verifies the filter expression. If the filter expression is invalid, an
     * exception will be thrown.
     * 
     * @param osCache
     * @param classInfo
     * @param filter
     *            The filter expression.
     * @param includeSubClasses
     *            Flag that specifies whether or not subclass properties are
     *            included.
     * @return A reference to the parsed where clause.
     */
    public static SimpleNode verifyFilter(ObjectStoreCache osCache, ClassInfo classInfo,
            String filter, boolean includeSubClasses)
    {
        // Verification uses a fresh processor, so the one-CONTAINS counter starts at 0 for every
        // filter.
        SimpleNode whereClauseNode = parseFilter(filter);
        NodeState nodeState = new NodeState();
        FilterProcessor processor = new FilterProcessor(filter, osCache, classInfo,
                includeSubClasses);
        // Verification never reads real data. Each node stores a sample value of the Java type
        // evaluation would produce, and type checks compare those samples.
        processor.verifyNode(getFilterExpressionNodeFromWhereClause((WhereClause) whereClauseNode),
                nodeState);
        return whereClauseNode;
    }

    /**
     * FilterProcessor constructor.
     * 
     * @param filter
     *            The filter expression.
     * @param osCache
     *            The ObjectStoreCache.
     * @param classInfo
     *            The ClassInfo instance.
     */
    public FilterProcessor(String filter, ObjectStoreCache osCache, ClassInfo classInfo)
    {
        this(filter, osCache, classInfo, false);
    }

    /**
     * FilterProcessor constructor.
     * 
     * @param filter
     *            The filter expression.
     * @param osCache
     *            The ObjectStoreCache.
     * @param classInfo
     *            The ClassInfo instance.
     * @param includeSubClasses
     *            Flag that specifies whether or not subclass properties are
     *            included.
     */
    public FilterProcessor(String filter, ObjectStoreCache osCache, ClassInfo classInfo,
            boolean includeSubClasses)
    {
        this.filter = filter;
        this.osCache = osCache;
        this.classInfo = classInfo;
        this.includeSubClasses = includeSubClasses;
    }

    /**
     * Recursively validate the filter expression.
     * 
     * @param node
     *            The node to evaluate.
     * @param nodeState
     *            The NodeState container.
     */
    public void verifyNode(Node node, NodeState nodeState)
    {
        verifyNode(node, classInfo, nodeState);
    }

    /**
     * Checks whether the value in the node state is numeric.
     * 
     * @param ns
     * @return true if the value set in nodeState is an Integer or Double, else
     *         returns false
     */
    private static boolean isNumeric(NodeState ns)
    {
        return ns.value instanceof Integer || ns.value instanceof Double;
    }

    /**
     * Verifies that the types of two node state objects are compatible.
     * 
     * @param filter
     *            The filter expression.
     * @param lhs
     *            Left-hand-side node state object.
     * @param rhs
     *            Right-hand-side node state object.
     */
    private static void verifyCompatibleTypes(String filter, NodeState lhs, NodeState rhs)
    {
        // Same runtime class passes, and any Integer and Double mix passes. For example, 1 + 2.5
        // is accepted, while 'a' = 1 is rejected.
        if ((lhs.value.getClass().equals(rhs.value.getClass()))
                || (isNumeric(lhs) && isNumeric(rhs)))
            return;

        throw new EngineRuntimeException(ExceptionCode.E_BAD_FILTER_EXPRESSION, new Object[]
        { filter }, ExceptionContext.E_FEXP_INCOMPATIBLE_TYPES, new Object[]
        { lhs.value.getClass().getName(), rhs.value.getClass().getName() });
    }

    /**
     * Recursive implementation to verify the where clause filter expression.
     * 
     * @param node
     *            The node to evaluate.
     * @param ci
     *            The ClassInfo instance.
     * @param nodeState
     *            The NodeState container.
     */
    private void verifyNode(Node node, ClassInfo ci, NodeState nodeState)
    {
        SimpleNode simpleNode = (SimpleNode) node;

        switch (simpleNode.getNodeType())
        {
        case QueryParserTreeConstants.JJTPROPERTYEXP: // property expression
        {
            PropertyExp propertyNode = (PropertyExp) node;
            if (1 != propertyNode.jjtGetNumChildren())
                throw new EngineRuntimeException(ExceptionCode.RETRIEVE_PARSE_BAD_CHILD_COUNT,
                        "property expression");

            SimpleNode subNode = (SimpleNode) propertyNode.jjtGetChild(0);
            switch (subNode.getNodeType())
            {
            case QueryParserTreeConstants.JJTFUNCTIONEXP:
                verifyNode(subNode, ci, nodeState);
                break;
            case QueryParserTreeConstants.JJTPROPERTYSPEC:
                verifyPropertyNode(simpleNode, ci, nodeState);
                break;
            case QueryParserTreeConstants.JJTOBJECTEXP:
                nodeState.value = Id.ZERO_ID;

                // Type can be anything; set to Id
                nodeState.type = Id.class;
                break;
            default:
                // illegal type
                throw new EngineRuntimeException(
                        ExceptionCode.RETRIEVE_PARSE_INVALID_NODE_TYPE, subNode.getClass()
                                .getName());
            }
            // valueSet is set for every branch, including a property whose data type left the
            // sample value null.
            nodeState.valueSet = true;
            break;
        }
        case QueryParserTreeConstants.JJTFUNCTIONEXP: // function expression
        {
            SimpleNode functionExpChild = (SimpleNode) node.jjtGetChild(0);
            switch (functionExpChild.getNodeType())
            {
            case QueryParserTreeConstants.JJTBUILTINFUNCTION:
                verifyNode(functionExpChild, ci, nodeState);
                break;
            case QueryParserTreeConstants.JJTEXTENDEDFUNCTION:
                verifyExtendedFunction((ExtendedFunction) functionExpChild, ci, nodeState);
                break;
            default:
                // illegal type
                throw new EngineRuntimeException(
                        ExceptionCode.RETRIEVE_PARSE_INVALID_NODE_TYPE, functionExpChild
                                .getClass().getName());
            }
            break;
        }
        case QueryParserTreeConstants.JJTBUILTINFUNCTION: // built-in function
        {
            // Only the case with nodeFunc 3, abs, needs a numeric argument. lower and upper accept
            // any type because evaluation uses toString.
            int nodeFunc = 0;
            SimpleNode builtInFunctionChild = (SimpleNode) simpleNode.jjtGetChild(0);
            switch (builtInFunctionChild.getNodeType())
            {
            case QueryParserTreeConstants.JJTLOWEREXP:
                nodeFunc = 1;
                break;
            case QueryParserTreeConstants.JJTUPPEREXP:
                nodeFunc = 2;
                break;
            case QueryParserTreeConstants.JJTABSEXP:
                nodeFunc = 3;
                break;
            default:
                // illegal type
                throw new EngineRuntimeException(
                        ExceptionCode.RETRIEVE_PARSE_INVALID_NODE_TYPE, builtInFunctionChild
                                .getClass().getName());
            }
            SimpleNode subNode = (SimpleNode) builtInFunctionChild.jjtGetChild(0);
            switch (subNode.getNodeType())
            {
            case QueryParserTreeConstants.JJTPROPERTYEXP:
            case QueryParserTreeConstants.JJTARITHEXP:
            case QueryParserTreeConstants.JJTUNARYMINUSEXP:
            case QueryParserTreeConstants.JJTLITERAL:
                verifyNode(subNode, ci, nodeState);
                // the argument must have a value
                if (false == nodeState.valueSet)
                {
                    throw new EngineRuntimeException(ExceptionCode.E_BAD_FILTER_EXPRESSION,
                            new Object[]
                            { filter },
                            ExceptionContext.E_FEXP_MISSING_REQUIRED_VALUE,
                            new Object[]
                            { "property expression" });
                }
                else if (3 == nodeFunc
                        && (false == nodeState.value instanceof Integer && false == nodeState.value instanceof Double))
                {
                    throw new EngineRuntimeException(
                            ExceptionCode.E_BAD_FILTER_EXPRESSION,
                            new Object[]
                            { filter },
                            ExceptionContext.E_FEXP_WRONG_TYPE_IN_ARITHMETIC_EXPRESSION,
                            new Object[]
                            { nodeState.value.getClass().getName() });
                }
                break;
            default:
                // illegal type
                throw new EngineRuntimeException(
                        ExceptionCode.RETRIEVE_PARSE_INVALID_NODE_TYPE,
                        subNode.getClass().getName());
            }
            break;
        }
        case QueryParserTreeConstants.JJTOR:
        case QueryParserTreeConstants.JJTAND:
        case QueryParserTreeConstants.JJTNOT:
        {
            // evaluate boolean expression; must get back a boolean value from
            // each test
            NodeState nsOperator = new NodeState();
            // Every child of these nodes must produce a Boolean sample. Comparisons and tests
            // produce Boolean.TRUE.
            for (int idx = 0; idx < node.jjtGetNumChildren(); idx++)
            {
                verifyNode(node.jjtGetChild(idx), ci, nsOperator);
                if ((false == nsOperator.value instanceof Boolean))
                {
                    throw new EngineRuntimeException(ExceptionCode.E_BAD_FILTER_EXPRESSION,
                            new Object[]
                            { filter }, ExceptionContext.E_FEXP_EXPECTED_BOOLEAN_EXPRESSION,
                            new Object[]
                            { nsOperator.value.getClass().getName() });
                }
            }
            nodeState.value = Boolean.TRUE;
            nodeState.valueSet = true;
            break;
        }
        case QueryParserTreeConstants.JJTCOMPARISONPREDICATE: // comparison predicate
        {
            // Operands are children 0 and 2, and child 1 is the operator.
            NodeState nsLeft = new NodeState();
            Node lhs = node.jjtGetChild(0);
            verifyNode(lhs, ci, nsLeft);

            NodeState nsRight = new NodeState();
            Node rhs = node.jjtGetChild(2);
            verifyNode(rhs, ci, nsRight);

            verifyCompatibleTypes(filter, nsLeft, nsRight);

            nodeState.value = Boolean.TRUE;
            nodeState.valueSet = true;
            break;
        }
        case QueryParserTreeConstants.JJTARITHEXP: // arithmetic expression
            nodeState.valueSet = false;
            // Operands sit at even indexes and operators at odd ones, so the count must be odd and
            // at least 3, for example a + b - c with 5 children.
            if (node.jjtGetNumChildren() < 3 || 1 != node.jjtGetNumChildren() % 2)
                throw new EngineRuntimeException(ExceptionCode.RETRIEVE_PARSE_BAD_CHILD_COUNT,
                        "ARITHMETIC EXPRESSION");

            for (int idx = 0; idx < node.jjtGetNumChildren(); idx += 2)
            {
                NodeState nsOperand = new NodeState();
                Node childNode = node.jjtGetChild(idx);
                verifyNode(childNode, ci, nsOperand);
                if (!nsOperand.valueSet
                        || (!isNumeric(nsOperand) && !(nsOperand.value instanceof Date)))
                {
                    throw new EngineRuntimeException(
                            ExceptionCode.E_BAD_FILTER_EXPRESSION,
                            new Object[]
                            { filter },
                            ExceptionContext.E_FEXP_WRONG_TYPE_IN_ARITHMETIC_EXPRESSION,
                            new Object[]
                            { nsOperand.valueSet ? nsOperand.value.getClass().getName()
                                    : "null value" });
                }
                // The first operand sets the expression's sample type, and each later operand must
                // be compatible with it.
                if (!nodeState.valueSet)
                {
                    nodeState.value = nsOperand.value;
                    nodeState.valueSet = true;
                }
                else
                {
                    verifyCompatibleTypes(filter, nodeState, nsOperand);
                }
            }
            break;
        case QueryParserTreeConstants.JJTUNARYMINUSEXP: // unary operator
        {
            if (1 != node.jjtGetNumChildren())
                throw new EngineRuntimeException(ExceptionCode.RETRIEVE_PARSE_BAD_CHILD_COUNT,
                        "unary operator");

            NodeState childStates = new NodeState();
            verifyNode(node.jjtGetChild(0), ci, childStates);
            if (false == childStates.valueSet
                    || (false == childStates.value instanceof Integer && false == childStates.value instanceof Double))
            {
                throw new EngineRuntimeException(
                        ExceptionCode.E_BAD_FILTER_EXPRESSION,
                        new Object[]
                        { filter },
                        ExceptionContext.E_FEXP_WRONG_TYPE_IN_ARITHMETIC_EXPRESSION,
                        new Object[]
                        { childStates.valueSet ? childStates.value.getClass().getName()
                                : "null value" });
            }
            // Integer zero, so an enclosing arithmetic expression sees a numeric operand.
            nodeState.value = 0; // any type
            nodeState.valueSet = true;
            break;
        }
        case QueryParserTreeConstants.JJTLIKEPREDICATE: // LIKE predicate
        {
            if (2 != node.jjtGetNumChildren())
                throw new EngineRuntimeException(ExceptionCode.E_BAD_FILTER_EXPRESSION, new Object[]
                { filter }, ExceptionContext.E_FEXP_INVALID_LIKE_ELEMENT, null);

            NodeState nsComparison = new NodeState();
            verifyNode(node.jjtGetChild(0), ci, nsComparison);
            // A multi-valued property's sample is an ArrayList, so LIKE on multi-valued string
            // properties passes here.
            if (false == nsComparison.value instanceof String
                    && false == nsComparison.value instanceof ArrayList)
            {
                throw new EngineRuntimeException(ExceptionCode.E_BAD_FILTER_EXPRESSION, new Object[]
                { filter }, ExceptionContext.E_FEXP_LEFT_LIKE_ELEMENT_BAD, null);
            }

            // The right side must be a lower or upper function or a literal.
            if (node.jjtGetChild(1).getNodeType() != QueryParserTreeConstants.JJTLOWEREXP
                    && node.jjtGetChild(1).getNodeType() != QueryParserTreeConstants.JJTUPPEREXP
                    && node.jjtGetChild(1).getNodeType() != QueryParserTreeConstants.JJTLITERAL)
                throw new EngineRuntimeException(ExceptionCode.E_BAD_FILTER_EXPRESSION, new Object[]
                { filter }, ExceptionContext.E_FEXP_RIGHT_LIKE_ELEMENT_BAD, null);
            nodeState.value = Boolean.TRUE;
            nodeState.valueSet = true;
            break;
        }
        case QueryParserTreeConstants.JJTCOMPARISONOP:
            // comparison operator; nothing to check
            break;
        case QueryParserTreeConstants.JJTNULLTEST: // null test
        {
            NodeState[] childStates = new NodeState[node.jjtGetNumChildren()];
            for (int idx = 0; idx < node.jjtGetNumChildren(); idx++)
            {
                childStates[idx] = new NodeState();
                verifyNode(node.jjtGetChild(idx), ci, childStates[idx]);
            }
            // instanceof Object is false only for null, which comes from a property of an
            // unhandled data type.
            if (false == childStates[0].value instanceof Object)
            {
                throw new EngineRuntimeException(ExceptionCode.E_BAD_FILTER_EXPRESSION, new Object[]
                { filter }, ExceptionContext.E_FEXP_LEFT_IN_ELEMENT_BAD, null);
            }
            nodeState.value = Boolean.TRUE;
            nodeState.valueSet = true;
            break;
        }
        case QueryParserTreeConstants.JJTINTEST: // IN membership
        {
            if (2 != node.jjtGetNumChildren())
                throw new EngineRuntimeException(ExceptionCode.E_BAD_FILTER_EXPRESSION, new Object[]
                { filter }, ExceptionContext.E_FEXP_BAD_IN_ELEMENT, null);

            NodeState lhsNode = new NodeState();
            verifyNode(node.jjtGetChild(0), ci, lhsNode);
            if (null == lhsNode.value)
            {
                throw new EngineRuntimeException(ExceptionCode.E_BAD_FILTER_EXPRESSION, new Object[]
                { filter }, ExceptionContext.E_FEXP_BAD_IN_ELEMENT_LHS, null);
            }

            NodeState rhsNode = new NodeState();
            verifyNode(node.jjtGetChild(1), ci, rhsNode);
            // An ArrayList comes from a multi-valued property. A HashSet comes from a literal or
            // object list.
            if ((false == rhsNode.value instanceof ArrayList)
                    && (false == rhsNode.value instanceof HashSet))
            {
                throw new EngineRuntimeException(ExceptionCode.E_BAD_FILTER_EXPRESSION, new Object[]
                { filter }, ExceptionContext.E_FEXP_BAD_IN_ELEMENT_RIGHT, null);
            }
            // Each list element must have exactly the class of the left sample, so Integer and
            // Double do not mix here.
            if (rhsNode.value instanceof HashSet)
            {
                // get the list from the node and verify the list of nodes
                for (int i = 0; i < node.jjtGetChild(1).jjtGetNumChildren(); i++)
                {
                    NodeState testNode = new NodeState();
                    verifyNode(node.jjtGetChild(1).jjtGetChild(i), ci, testNode);
                    if (false == lhsNode.value.getClass().equals(testNode.value.getClass()))
                    {
                        throw new EngineRuntimeException(
                                ExceptionCode.E_BAD_FILTER_EXPRESSION, new Object[]
                                { filter },
                                ExceptionContext.E_FEXP_BAD_IN_ELEMENT_DATATYPE, null);
                    }
                }
            }
            else
            {
                // Against a multi-valued property, the left class must equal the property's
                // element type held in type.
                if (false == lhsNode.value.getClass().equals(rhsNode.type))
                {
                    throw new EngineRuntimeException(
                            ExceptionCode.E_BAD_FILTER_EXPRESSION, new Object[]
                            { filter },
                            ExceptionContext.E_FEXP_BAD_IN_ELEMENT_DATATYPE_LHS, null);
                }
            }
            nodeState.value = Boolean.TRUE;
            nodeState.valueSet = true;
            break;
        }
        case QueryParserTreeConstants.JJTISCLASS: // class test
        {
            SimpleNode classTestNode = (SimpleNode) node;
            String aliasName = ((SimpleNode) classTestNode.jjtGetChild(0)).getText();
            // The alias is compared case-insensitively. The class name is resolved now, so an
            // unknown name fails at verification.
            if (false == "source".equalsIgnoreCase(aliasName))
            {
                // Alias name must be Source
                throw new EngineRuntimeException(ExceptionCode.E_BAD_FILTER_EXPRESSION, new Object[]
                { filter }, ExceptionContext.E_FEXP_UNEXPECTED_ALIAS, new Object[]
                { aliasName });
            }
            String className = ((SimpleNode) classTestNode.jjtGetChild(1)).getText();
            try
            {
                osCache.getClassInfo(className);
            }
            catch (Throwable t)
            {
                throw new EngineRuntimeException(t, ExceptionCode.E_BAD_FILTER_EXPRESSION,
                        new Object[]
                        { filter }, ExceptionContext.E_FEXP_INVALID_CLASS_NAME, new Object[]
                        { className });
            }
            nodeState.value = Boolean.TRUE;
            nodeState.valueSet = true;
            break;
        }
        case QueryParserTreeConstants.JJTISOFCLASS: // is-of-class test
        {
            SimpleNode classTestNode = (SimpleNode) node;
            String aliasName = ((SimpleNode) classTestNode.jjtGetChild(0)).getText();
            // Any alias other than source must resolve to a property of the data type checked
            // below.
            if (false == "source".equalsIgnoreCase(aliasName))
            {
                PropertyInfo pi;
                try
                {
                    pi = getPropertyInfo(classTestNode.jjtGetChild(0), ci);
                }
                catch (Throwable t)
                {
                    // Alias name must be Source or a property
                    throw new EngineRuntimeException(ExceptionCode.E_BAD_FILTER_EXPRESSION,
                            new Object[]
                            { filter }, ExceptionContext.E_FEXP_UNEXPECTED_ALIAS, new Object[]
                            { aliasName });
                }
                if ((null != pi) && (pi.getDataType() != TypeID.OBJECT_AS_INT))
                {
                    // Alias name must be an object property
                    throw new EngineRuntimeException(
                            ExceptionCode.E_BAD_PROPERTYID,
                            new Object[]
                            { aliasName, classInfo.getSymbolicClassName() });
                }
            }
            // else valid
            String className = ((SimpleNode) classTestNode.jjtGetChild(1)).getText();
            try
            {
                osCache.getClassInfo(className);
            }
            catch (Throwable t)
            {
                throw new EngineRuntimeException(t, ExceptionCode.E_BAD_FILTER_EXPRESSION,
                        new Object[]
                        { filter }, ExceptionContext.E_FEXP_INVALID_CLASS_NAME, new Object[]
                        { className });
            }
            nodeState.value = Boolean.TRUE;
            nodeState.valueSet = true;
            break;
        }
        case QueryParserTreeConstants.JJTLITERAL: // literal value
            retrieveLiteralValue((Literal) node, nodeState);
            break;
        case QueryParserTreeConstants.JJTTIMESPANEXP: // time span
        {
            TimeSpanExp timeSpan = (TimeSpanExp) node;
            String span = timeSpan.getValueExpression();
            String unit = timeSpan.getUnitExpression();
            // value expression must be a long value
            try
            {
                // Only a value that parses as a long is accepted. Here only the plural units
                // seconds, minutes, hours and days pass.
                Long.parseLong(span);
            }
            catch (NumberFormatException nfe)
            {
                throwBadTimeSpanParameter(ExceptionCode.E_BAD_FILTER_EXPRESSION, timeSpan, span);
            }
            // check the unit expression value
            if (0 != unit.compareToIgnoreCase("seconds") && 0 != unit.compareToIgnoreCase("minutes")
                    && 0 != unit.compareToIgnoreCase("hours")
                    && 0 != unit.compareToIgnoreCase("days"))
                throwBadTimeSpanParameter(ExceptionCode.E_BAD_FILTER_EXPRESSION, timeSpan, unit);
            // The sample is a Date because a TimeSpan evaluates to a millisecond Date.
            nodeState.value = new Date();
            nodeState.type = Date.class;
            nodeState.valueSet = true;
            break;
        }
        case QueryParserTreeConstants.JJTNOWEXP:
            // CurrentTime returns a Date
            nodeState.value = new Date();
            nodeState.type = Date.class;
            nodeState.valueSet = true;
            break;
        case QueryParserTreeConstants.JJTLITERALLIST: // literal list
        {
            // Every element must be a literal of one non-zero literal type. An empty list passes.
            int prevType = -1;
            for (int i = 0; i < node.jjtGetNumChildren(); i++)
            {
                // Verify we have a literal value and all literals share one type
                int type = ((Literal) node.jjtGetChild(i)).getType();
                if (0 == type || (-1 != prevType && prevType != type))
                {
                    throw new EngineRuntimeException(ExceptionCode.E_BAD_FILTER_EXPRESSION,
                            new Object[]
                            { filter }, ExceptionContext.E_FEXP_RIGHT_LIKE_ELEMENT_BAD, null);
                }
                prevType = type;
            }
            nodeState.value = new HashSet();
            nodeState.valueSet = true;
            break;
        }
        case QueryParserTreeConstants.JJTOBJECTLIST:
        {
            // Object lists carry Id as their element type.
            nodeState.value = new HashSet();
            nodeState.type = Id.class;
            nodeState.valueSet = true;
            break;
        }
        case QueryParserTreeConstants.JJTOBJECTEXP: // object expression
        {
            nodeState.value = Id.ZERO_ID;

            // Type can be anything; set to Id
            nodeState.type = Id.class;

            nodeState.valueSet = true;
            break;
        }
        case QueryParserTreeConstants.JJTISMODIFIED: // is-modified test
        {
            if (node.jjtGetNumChildren() != 1)
            {
                throw new EngineRuntimeException(ExceptionCode.E_BAD_FILTER_EXPRESSION,
                        new Object[]
                        { filter }, ExceptionContext.E_FEXP_INVALID_ISMODIFIED_ELEMENT, null);
            }
            // IsModified must wrap a property expression.
            if (node.jjtGetChild(0).getNodeType() != QueryParserTreeConstants.JJTPROPERTYEXP)
            {
                throw new EngineRuntimeException(ExceptionCode.E_BAD_FILTER_EXPRESSION,
                        new Object[]
                        { filter }, ExceptionContext.E_FEXP_ISMODIFIED_ELEMENT_BAD, null);
            }
            nodeState.value = Boolean.TRUE;
            nodeState.valueSet = true;
            break;
        }
        case QueryParserTreeConstants.JJTCONTENTTEST: // content test
            verifyContentTest((ContentTest) simpleNode, ci, nodeState);
            break;
        case QueryParserTreeConstants.JJTINTERSECTSPREDICATE: // set predicate
        {
            if (node.jjtGetNumChildren() != 2)
            {
                throw new EngineRuntimeException(ExceptionCode.E_BAD_FILTER_EXPRESSION,
                        new Object[]
                        { filter }, ExceptionContext.E_FEXP_BAD_IN_ELEMENT, null);
            }
            NodeState lhsNode = new NodeState();
            NodeState rhsNode = new NodeState();
            verifyNode(node.jjtGetChild(0), ci, lhsNode);
            verifyNode(node.jjtGetChild(1), ci, rhsNode);
            // The left side of a set predicate must be a multi-valued property.
            if (false == lhsNode.value instanceof ArrayList)
            {
                throw new EngineRuntimeException(ExceptionCode.E_BAD_FILTER_EXPRESSION,
                        new Object[]
                        { filter }, ExceptionContext.E_FEXP_BAD_IN_ELEMENT_LHS, null);
            }
            if ((false == rhsNode.value instanceof ArrayList)
                    && (false == rhsNode.value instanceof HashSet))
            {
                throw new EngineRuntimeException(ExceptionCode.E_BAD_FILTER_EXPRESSION,
                        new Object[]
                        { filter }, ExceptionContext.E_FEXP_BAD_IN_ELEMENT_RIGHT, null);
            }
            // Get the type of property (either from type of rhsNode or type of the
            // property for right-side property expression)
            Class lhsType = getNodeTypeClass(node.jjtGetChild(0), lhsNode, ci);
            // An empty literal list gives a null type, which never equals the left type, so the
            // predicate is rejected.
            Class rhsType = getNodeTypeClass(node.jjtGetChild(1), rhsNode, ci);
            if (false == lhsType.equals(rhsType))
            {
                throw new EngineRuntimeException(ExceptionCode.E_BAD_FILTER_EXPRESSION,
                        new Object[]
                        { filter }, ExceptionContext.E_FEXP_BAD_IN_ELEMENT_DATATYPE, null);
            }
            nodeState.value = Boolean.TRUE;
            nodeState.valueSet = true;
            break;
        }
        case QueryParserTreeConstants.JJTSATISFIESPREDICATE: // satisfies test
        {
            if (node.jjtGetNumChildren() != 2)
            {
                throw new EngineRuntimeException(ExceptionCode.E_BAD_FILTER_EXPRESSION,
                        new Object[]
                        { filter }, ExceptionContext.E_FEXP_INVALID_LIKE_ELEMENT, null);
            }

            // Verify left-side of operator; it must be an object-valued property
            SimpleNode propNode = (SimpleNode) node.jjtGetChild(0);
            boolean good = false;
            PropertyInfo pi = null;
            // Only a property expression naming a property of the required data type is allowed on
            // the left.
            if (propNode.getNodeType() == QueryParserTreeConstants.JJTPROPERTYEXP)
            {
                pi = getPropertyInfo(propNode.jjtGetChild(0), ci);
                good = (pi.getDataType() == TypeID.OBJECT_AS_INT);
            }

            if (!good)
            {
                throw new EngineRuntimeException(
                        ExceptionCode.E_BAD_FILTER_EXPRESSION,
                        new Object[]
                        { filter }, ExceptionContext.E_FEXP_LEFT_SATISFIES_ELEMENT_BAD, null);
            }

            // Verify the right-side of SatisfiesTest by recursing into the filter
            // expression
            // of the nested where-clause.
            //
            try
            {
                // The nested where clause is verified against the class the property requires, not
                // the outer class.
                ClassInfo propCi = osCache.getClassInfo(pi.getRequiredClass());
                verifyNode(getFilterExpressionNodeFromWhereClause((WhereClause) node
                        .jjtGetChild(1)), propCi, nodeState);
            }
            catch (Throwable t)
            {
                // Any nested failure is reported as this single error, without the inner cause.
                throw new EngineRuntimeException(
                        ExceptionCode.E_BAD_FILTER_EXPRESSION,
                        new Object[]
                        { filter }, ExceptionContext.E_FEXP_RIGHT_LIKE_ELEMENT_BAD, null);
            }
            nodeState.value = Boolean.TRUE;
            nodeState.valueSet = true;
            break;
        }
        default:
            int nodeType = simpleNode.getNodeType();
            throw new EngineRuntimeException(ExceptionCode.E_BAD_FILTER_EXPRESSION, new Object[]
            { filter }, ExceptionContext.E_FEXP_UNSUPPORTED_OPERATOR, new Object[]
            { QueryParserTreeConstants.jjtNodeName[nodeType] });
        }
    }

    /**
     * Get the class of the nodeState containing a simple node or property node.
     * If the node state is a list, this gets the common type of the list
     * elements and fails if they differ.
     * 
     * @param node
     *            The property or simple node.
     * @param nodeState
     *            The nodeState containing the property value.
     * @param ci
     *            The ClassInfo instance of the object-like where clause.
     * @return the type of the property (Class)
     */
    private Class getNodeTypeClass(Node node, NodeState nodeState, ClassInfo ci)
    {
        Class classType = null;

        // For a list, the common class of its elements is computed, and a mismatch is rejected.
        // For anything else, the type stored by verifyPropertyNode is returned.
        if (nodeState.value instanceof HashSet)
        {
            // get the list from the node and verify the list of nodes
            for (int i = 0; i < node.jjtGetNumChildren(); i++)
            {
                NodeState testNode = new NodeState();
                verifyNode(node.jjtGetChild(i), ci, testNode);
                if (null == classType)
                {
                    classType = testNode.value.getClass();
                }
                else if (false == classType.equals(testNode.value.getClass()))
                {
                    throw new EngineRuntimeException(
                            ExceptionCode.E_BAD_FILTER_EXPRESSION, new Object[]
                            { filter }, ExceptionContext.E_FEXP_BAD_IN_ELEMENT_DATATYPE, null);
                }
            }
        }
        else
        {
            classType = nodeState.type;
        }

        return classType;
    }

    /**
     * Verifies type and cardinality of the specified property node.
     * 
     * @param node
     *            The property node.
     * @param ci
     *            The ClassInfo instance of the object.
     * @param nodeState
     *            Container for return value.
     */
    private void verifyPropertyNode(SimpleNode node, ClassInfo ci, NodeState nodeState)
    {
        // Maps the property's data type to a sample value and element class. Unhandled types print
        // to standard output and leave value null.
        PropertyInfo pi = getPropertyInfo(node.jjtGetChild(0), ci);
        switch (pi.getDataType())
        {
        case TypeID.BOOLEAN_AS_INT:
            nodeState.value = Boolean.FALSE;
            nodeState.type = Boolean.class;
            break;
        case TypeID.DATE_AS_INT:
            nodeState.value = new Date();
            nodeState.type = Date.class;
            break;
        case TypeID.DOUBLE_AS_INT:
            nodeState.value = 0.0;
            nodeState.type = Double.class;
            break;
        case TypeID.GUID_AS_INT:
            nodeState.value = Id.ZERO_ID;
            nodeState.type = Id.class;
            break;
        case TypeID.LONG_AS_INT:
            nodeState.value = 0;
            nodeState.type = Integer.class;
            break;
        case TypeID.OBJECT_AS_INT:
            nodeState.value = Id.ZERO_ID;
            nodeState.type = Id.class;
            break;
        case TypeID.STRING_AS_INT:
            nodeState.value = ""; // empty string for string type
            nodeState.type = String.class;
            break;
        default:
            System.out.println("Unexpected property type: " + pi.getDataType());
            nodeState.value = null;
            break;
        }

        // A multi-valued property's sample becomes an ArrayList while type keeps the element
        // class. IN and the set predicate rely on that.
        if ((nodeState.value != null)
                && (!Cardinality.SINGLE.equals(pi.getCardinality())))
            nodeState.value = new ArrayList();
    }

    /**
     * Verifies the extended query functions.
     * 
     * @param node
     *            The ExtendedFunction node.
     * @param ci
     *            The ClassInfo instance of the object-like where clause.
     * @param nodeState
     *            Container for returning the verified values.
     */
    private void verifyExtendedFunction(ExtendedFunction node, ClassInfo ci, NodeState nodeState)
    {
        int funcType = node.getFunctionType();
        switch (funcType)
        {
        case 5:
        case 6:
            verifySecurityPrincipalValuedExp(node, funcType, nodeState);
            break;

        default:
            // illegal type
            throw new EngineRuntimeException(ExceptionCode.RETRIEVE_PARSE_INVALID_NODE_TYPE, node
                    .getFunctionName());
        }
    }

    /**
     * Verifies a security-principal-valued extended function expression.
     * Function type 5 takes no argument; function type 6 requires a SID
     * argument.
     * 
     * @param node
     *            Extended function node
     * @param spvType
     *            Function type
     * @param nodeState
     *            Container for return value
     */
    private void verifySecurityPrincipalValuedExp(ExtendedFunction node, int spvType,
            NodeState nodeState)
    {
        String sidString = node.getLiteralExpression();

        // Function type 5 takes no argument; type 6 needs a non-empty SID literal and no child
        // nodes.
        if (spvType == 5)
        {
            // no SID argument allowed
            if (sidString != null || node.jjtGetNumChildren() > 0)
            {
                String value = (sidString != null) ? sidString : node.jjtGetChild(0).toString();
                throw new EngineRuntimeException(ExceptionCode.E_BAD_PARAMETER, new Object[]
                { "No argument required", value });
            }
        }
        else if (spvType == 6)
        {
            // a SID argument is required
            if (sidString == null || sidString.length() == 0 || node.jjtGetNumChildren() > 0)
            {
                String value = (node.jjtGetNumChildren() > 0) ? node.jjtGetChild(0).toString()
                        : "null";
                throw new EngineRuntimeException(ExceptionCode.E_BAD_PARAMETER, new Object[]
                { "SID", value });
            }
        }

        // valueSet is not set here. The property-expression case of verifyNode sets it.
        nodeState.value = Id.ZERO_ID;
        nodeState.type = Id.class;
    }

    /**
     * Verifies the Content Test expression.
     * 
     * @param contentTest
     *            The ContentTest node.
     * @param ci
     *            The ClassInfo instance of the object-like where clause.
     * @param nodeState
     *            Container for returning the result value.
     */
    private void verifyContentTest(ContentTest contentTest, ClassInfo ci, NodeState nodeState)
    {
        // Checks run in order: CBR enabled, dialect, no FREETEXT, class indexed, one CONTAINS
        // only, then the property spec.
        if (CBRConfiguration.getCBRSearchType(osCache, null) != CBRSearchType.TEXT_SEARCH)
        {
            // CBR is not enabled on the object store
            throw new EngineRuntimeException(ExceptionCode.E_BAD_FILTER_EXPRESSION, new Object[]
            { filter }, ExceptionContext.CBR_NOT_ENABLED, null);
        }

        String dialect = contentTest.getDialect();
        if ((null != dialect) && (!dialect.equalsIgnoreCase("Lucene")))
        {
            // Only the Lucene dialect is supported
            throw new EngineRuntimeException(ExceptionCode.E_BAD_PARAMETER, new Object[]
            { "Dialect", dialect });
        }

        if (contentTest.getIsFreeText())
        {
            // FREETEXT is not supported in filters
            throw new EngineRuntimeException(ExceptionCode.E_BAD_FILTER_EXPRESSION, new Object[]
            { filter }, ExceptionContext.E_FEXP_UNSUPPORTED_OPERATOR, new Object[]
            { "FREETEXT" });
        }

        if (null == ci.getPropertyInfoNoError("IndexationId"))
        {
            // CBR is not enabled for the given class (does not have IndexationId
            // property)
            throw new EngineRuntimeException(ExceptionCode.E_NOT_SUPPORTED);
        }

        // A second CONTAINS in one filter is rejected.
        if (numContainsOrFreetext > 0)
        {
            throw new EngineRuntimeException(ExceptionCode.RETRIEVE_MULTIPLE_CONTAINSORFREETEXT);
        }
        ++numContainsOrFreetext;

        int numChildren = contentTest.jjtGetNumChildren();
        if (numChildren != 1)
        {
            throw new EngineRuntimeException(ExceptionCode.RETRIEVE_PARSE_BAD_CHILD_COUNT,
                    "CONTAINS");
        }

        Node n = contentTest.jjtGetChild(0);
        if (!(n instanceof PropertySpec))
        {
            throw new EngineRuntimeException(ExceptionCode.RETRIEVE_PARSE_UNEXPECTED_NODE,
                    "CONTAINS");
        }

        String propSpecName = ((PropertySpec) n).getPropertyName();
        if (propSpecName == null)
        {
            throw new EngineRuntimeException(ExceptionCode.E_BAD_PARAMETER, new Object[]
            { "CONTAINS PropertyName", "null" });
        }

        // "*" must match exactly, Content matches case-insensitively, and both mean all content.
        // Other names must be string properties or the ContentElements property.
        if (!propSpecName.equals("*") && !propSpecName.equalsIgnoreCase("Content"))
        {
            PropertyInfo pi = getPropertyInfo(n, ci);
            if (pi == null)
            {
                throw new EngineRuntimeException(ExceptionCode.RETRIEVE_PROPERTY_NOT_DEFINED,
                        propSpecName);
            }

            if (pi.getDataType() != TypeID.STRING_AS_INT
                    && !pi.getPrimaryId().equals(Constants.Prop_ContentElements))
            {
                throw new EngineRuntimeException(
                        ExceptionCode.RETRIEVE_PARSE_PROPERTY_NOT_ALLOWED, new Object[]
                        { propSpecName, "CONTAINS" });
            }
        }

        nodeState.value = Boolean.TRUE;
        nodeState.valueSet = true;
    }

    /**
     * Per-call state: evaluateFilter and both property-name methods overwrite it.
     */
    private boolean forPushdownQuery = false;

    /**
     * Traverse the condition tree and obtain the names of the properties for
     * which values need to be retrieved for evaluating the condition tree.
     * 
     * @param n
     *            The node to start traversal from.
     * @param selectionProps
     *            Map in which to insert property names encountered during
     *            traversal.
     */
    public void getPropertyNamesFromParsedFilter(SimpleNode n, HashMap selectionProps)
    {
        forPushdownQuery = false;
        _getPropertyNamesFromParsedFilter(n, selectionProps);
    }

    /**
     * Enumerations for different ways of evaluating a CBR search as part of the
     * object set (via join).
     */
    public enum CBRJoinType
    {
        INNER, OUTER
    }

    /**
     * CBR Pushdown query needs to do additional traversal that includes
     * accounting for CBR search in the condition tree. It returns the kind of
     * join the CBR search needs to be part of.
     * 
     * @param n
     *            The node to start traversal from
     * @param selectionProps
     *            Map in which to insert property names traversed.
     * @return the join type, or <code>null</code> if there is no CBR search
     */
    private CBRJoinType cbrJoinType = null;

    public CBRJoinType getPropertyNamesForPushdownQuery(SimpleNode n, HashMap selectionProps)
    {

        // Reset so that a filter without CONTAINS returns null.
        cbrJoinType = null;
        forPushdownQuery = true;

        _getPropertyNamesFromParsedFilter(n, selectionProps);

        return cbrJoinType;
    }

    /**
     * Worker method that recursively traverses the condition tree to obtain a
     * list of property names.
     * 
     * @param n
     *            The node to start traversal from
     * @param selectionProps
     *            Map in which to insert property names traversed
     */
    private void _getPropertyNamesFromParsedFilter(SimpleNode n, HashMap selectionProps)
    {
        // Names go into the map as keys with null values, so duplicates collapse. They are
        // resolved against the outer class.
        if (n.getNodeType() == QueryParserTreeConstants.JJTPROPERTYSPEC)
        {
            // put allowable property names into the selection list
            PropertyInfo propInfo = getPropertyInfo(n, classInfo);
            selectionProps.put(propInfo.getSymbolicPropertyName(), null);
        }
        else if (n.getNodeType() == QueryParserTreeConstants.JJTSATISFIESPREDICATE)
        {
            // Only the left property of a satisfies test is collected. The nested clause belongs
            // to another class.
            SimpleNode nc = (SimpleNode) n.jjtGetChild(0);
            _getPropertyNamesFromParsedFilter(nc, selectionProps);
        }
        else if (n.getNodeType() == QueryParserTreeConstants.JJTISOFCLASS)
        {
            String propName = ((SimpleNode) n.jjtGetChild(0)).getText();
            if (!propName.equalsIgnoreCase("source"))
            {
                PropertyInfo propInfo = getPropertyInfo(n.jjtGetChild(0), classInfo);
                selectionProps.put(propInfo.getSymbolicPropertyName(), null);
            }
        }
        else if (n.getNodeType() == QueryParserTreeConstants.JJTCONTENTTEST)
        {
            // The last content test reached decides the join type. One directly under an OR needs
            // an outer join.
            if (forPushdownQuery)
            {
                // a content test directly under an OR needs an outer join
                if (n.jjtGetParent() != null
                        && n.jjtGetParent().getNodeType() == QueryParserTreeConstants.JJTOR)
                    cbrJoinType = CBRJoinType.OUTER;
                else
                    cbrJoinType = CBRJoinType.INNER;
            }
            else
            {
                // evaluateContentTest reads IndexationId from the target, so it must be retrieved.
                selectionProps.put("IndexationId", null);
            }
        }
        else
        {
            for (int ii = 0; ii < n.jjtGetNumChildren(); ii++)
            {
                SimpleNode nc = (SimpleNode) n.jjtGetChild(ii);
                _getPropertyNamesFromParsedFilter(nc, selectionProps);
            }
        }

    } // _getPropertyNamesFromParsedFilter

    public boolean evaluateFilter(SimpleNode wp, EngineObject target)
    {
        return evaluateFilter(wp, target, false);
    }

    /**
     * Execute the filter expression(Boolean type)
     * 
     * @param wp
     *            The parsed where clause.
     * @param target
     *            The object to evaluate the filter against.
     * @param fromPushdownQuery
     *            Whether the call comes from a pushdown query.
     * @return the boolean result, or false if the result is not a boolean
     */
    public boolean evaluateFilter(SimpleNode wp, EngineObject target, boolean fromPushdownQuery)
    {
        // Security checking is switched off only while the filter is evaluated. The returned
        // setting is passed back in the finally block, so it is restored even if evaluation
        // throws.
        boolean securityEnabled = CallState.getCallContext().setSecurityCheckingDisabled(true);
        forPushdownQuery = fromPushdownQuery;

        try
        {
            NodeState nodeState = new NodeState();
            evaluateNode(getFilterExpressionNodeFromWhereClause((WhereClause) wp), target,
                    classInfo, nodeState);

            // An unset top-level result counts as not matching.
            if (false == nodeState.valueSet)
            {
                return false;
            }

            if (nodeState.value instanceof Boolean)
            {
                return (Boolean) nodeState.value;
            }
            else
            {
                // An UNKNOWN_VALUE or any other non-Boolean top-level result counts as not
                // matching.
                return false; // should not come here
            }
        }
        finally
        {
            CallState.getCallContext().setSecurityCheckingDisabled(securityEnabled);
        }
    }

    /**
     * Extracts the filter expression node from a where clause node.
     * 
     * @param wp
     *            The parsed where clause containing the filter expression.
     * @return The filter expression node (first child).
     */
    public static Node getFilterExpressionNodeFromWhereClause(WhereClause wp)
    {
        return wp.jjtGetChild(0);
    }

    /**
     * evaluate the boolean expression
     * @param node
     *            The node to evaluate.
     * @param target
     *            The target object to which to apply the filter expression.
     * @param ci
     *            The ClassInfo instance for the target object.
     * @param nodeState
     *            Container for the value resulting from the node evaluation.
     */
    private void evaluateNode(Node node, EngineObject target, ClassInfo ci, NodeState nodeState)
    {
        SimpleNode simpleNode = (SimpleNode) node;

        switch (simpleNode.getNodeType())
        {
        case QueryParserTreeConstants.JJTPROPERTYEXP: // property expression
        {
            SimpleNode subNode = (SimpleNode) simpleNode.jjtGetChild(0);
            switch (subNode.getNodeType())
            {
            case QueryParserTreeConstants.JJTFUNCTIONEXP:
                evaluateNode(subNode, target, ci, nodeState);
                break;
            case QueryParserTreeConstants.JJTPROPERTYSPEC:
            case QueryParserTreeConstants.JJTOBJECTEXP:
                retrievePropertyValue(target, ci, subNode, nodeState);
                break;
            // Other subtypes leave nodeState unset, which reads as unknown.
            default:
                // illegal type
                break;
            }
            break;
        }
        case QueryParserTreeConstants.JJTFUNCTIONEXP: // function expression
        {
            SimpleNode functionExpChild = (SimpleNode) node.jjtGetChild(0);
            switch (functionExpChild.getNodeType())
            {
            case QueryParserTreeConstants.JJTBUILTINFUNCTION:
                evaluateNode(functionExpChild, target, ci, nodeState);
                break;
            case QueryParserTreeConstants.JJTEXTENDEDFUNCTION:
                evaluateExtendedFunction((ExtendedFunction) functionExpChild, target, ci,
                        nodeState);
                break;
            case QueryParserTreeConstants.JJTCUSTOMFUNCTION:
                // set nodestate to unknown
                nodeState.value = UNKNOWN_VALUE;
                nodeState.valueSet = true;
                break;
            default:
                // illegal type
                break;
            }
            break;
        }
        case QueryParserTreeConstants.JJTBUILTINFUNCTION: // built-in function
            evaluateBuiltInFunction(node.jjtGetChild(0), target, ci, nodeState);
            break;
        // lower or upper reached directly, for example as the right side of LIKE, is evaluated as
        // its own function node.
        case QueryParserTreeConstants.JJTLOWEREXP:
        case QueryParserTreeConstants.JJTUPPEREXP:
            evaluateBuiltInFunction(node, target, ci, nodeState);
            break;
        case QueryParserTreeConstants.JJTOR:
            evaluateOrOperator(node, target, ci, nodeState);
            break;
        case QueryParserTreeConstants.JJTAND:
            evaluateAndOperator(node, target, ci, nodeState);
            break;
        case QueryParserTreeConstants.JJTNOT:
            evaluateNotOperator(node, target, ci, nodeState);
            break;
        case QueryParserTreeConstants.JJTCOMPARISONPREDICATE:
            evaluateComparisonPredicate(node, target, ci, nodeState);
            break;
        case QueryParserTreeConstants.JJTARITHEXP:
            evaluateArithmeticOperator(node, target, ci, nodeState);
            break;
        case QueryParserTreeConstants.JJTUNARYMINUSEXP: // unary minus
            evaluateNode(node.jjtGetChild(0), target, ci, nodeState);
            // An operand without a value stays unset, which reads as unknown.
            if (nodeState.valueSet)
                nodeState.value = nodeState.value instanceof Integer ? (Object) Integer
                        .valueOf(((Integer) nodeState.value).intValue() * -1)
                        : (Object) Double.valueOf(((Double) nodeState.value).doubleValue()
                                * -1);
            break;
        case QueryParserTreeConstants.JJTLIKEPREDICATE:
            evaluateLikePredicate(node, target, ci, nodeState);
            break;
        case QueryParserTreeConstants.JJTNULLTEST: // null test
        {
            // All children write into the same nodeState, so the last child decides what is
            // tested.
            for (int idx = 0; idx < node.jjtGetNumChildren(); idx++)
            {
                evaluateNode(node.jjtGetChild(idx), target, ci, nodeState);
            }
            NullTest nullTest = (NullTest) node;
            // Multi-valued properties are null when empty: IS NULL is TRUE for an empty
            // collection, and IS NOT NULL is TRUE for a non-empty one.
            if (nodeState.value instanceof EngineCollection)
            {
                if (false == nullTest.isTestNotNull())
                {
                    nodeState.value = ((EngineCollection) nodeState.value).isEmpty();
                }
                else
                {
                    nodeState.value = (false == ((EngineCollection) nodeState.value).isEmpty());
                }
            }
            else
            {
                // For single values, presence is read from valueSet, which retrievePropertyValue
                // leaves false for a missing or NO_VALUE property.
                if (nullTest.isTestNotNull())
                {
                    nodeState.value = nodeState.valueSet;
                }
                else
                {
                    nodeState.value = !nodeState.valueSet;
                }
            }
            // Null test must set value to true or false and never pass out
            // unknown
            nodeState.valueSet = true;
            break;
        }
        case QueryParserTreeConstants.JJTINTEST: // IN membership
        {
            NodeState[] childStates = new NodeState[node.jjtGetNumChildren()];
            for (int idx = 0; idx < node.jjtGetNumChildren(); idx++)
            {
                childStates[idx] = new NodeState();
                evaluateNode(node.jjtGetChild(idx), target, ci, childStates[idx]);
            }

            // check if the first value is contained in the result of the second
            // one
            do
            {
                // If either side has no value, the loop is skipped and the membership becomes
                // FALSE rather than unknown. The do/while(false) only gives break a place to jump
                // to.
                if (!childStates[0].valueSet || !childStates[1].valueSet)
                    break;

                // if lht is an object
                if (childStates[0].value instanceof IndependentObject)
                {
                    // Object operands match by their Id property against each object in the
                    // right-hand collection.
                    Id id = ((IndependentObject) childStates[0].value).getProperties()
                            .getIdValue("Id");

                    // the first value is an object and the second a collection of
                    // objects
                    Iterator iter = ((EngineCollection) childStates[1].value).iterator();
                    while (iter.hasNext())
                    {
                        IndependentObject obj = (IndependentObject) iter.next();
                        Id idElement = obj.getProperties().getIdValue("Id");
                        if (id.equals(idElement))
                        {
                            nodeState.value = Boolean.TRUE;
                            nodeState.valueSet = true;
                            break;
                        }
                    }
                }
                else
                {
                    // Values are compared with equals after getValue, so Dates match by
                    // millisecond value. Integer 1 and Double 1.0 never match.
                    List rhsResult = (List) childStates[1].value;
                    for (int i = 0; i < rhsResult.size(); i++)
                    {
                        if (getValue(rhsResult.get(i))
                                .equals(getValue(childStates[0].value)))
                        {
                            nodeState.value = Boolean.TRUE;
                            nodeState.valueSet = true;
                            break;
                        }
                    }
                }
            }
            while (false);

            // The default is FALSE, so IN is never unknown.
            if (!nodeState.valueSet)
            {
                nodeState.value = Boolean.FALSE;
                nodeState.valueSet = true;
            }
            break;
        }
        case QueryParserTreeConstants.JJTOBJECTEXP:
            evaluateObjectExpNode((ObjectExp) node, nodeState);
            break;
        case QueryParserTreeConstants.JJTISCLASS:
            evaluateClassTest(simpleNode, ci, nodeState);
            break;
        case QueryParserTreeConstants.JJTISOFCLASS:
            evaluateIsOfClassTest(simpleNode, nodeState, target);
            break;
        case QueryParserTreeConstants.JJTISMODIFIED:
        {
            // Get the value of the property and check to see if it has changed.
            PropertyExp propExpNode = (PropertyExp) node.jjtGetChild(0);
            SimpleNode propSpecNode = (SimpleNode) propExpNode.jjtGetChild(0);
            String propertyName = getPropertyName(propSpecNode);
            Property prop = target.getProperties().find(propertyName);
            if (prop != null)
            {
                nodeState.value = prop.isDirty();
                nodeState.valueSet = true;
            }
            else
            {
                nodeState.value = Boolean.FALSE;
                nodeState.valueSet = true;
            }
            break;
        }
        case QueryParserTreeConstants.JJTLITERAL:
            retrieveLiteralValue((Literal) node, nodeState);
            break;
        case QueryParserTreeConstants.JJTTIMESPANEXP:
            processTimeSpanExp((TimeSpanExp) node, nodeState);
            break;
        case QueryParserTreeConstants.JJTNOWEXP:
            nodeState.value = new Date();
            nodeState.valueSet = true;
            break;
        case QueryParserTreeConstants.JJTCONTENTTEST:
            evaluateContentTest((ContentTest) node, target, ci, nodeState);
            break;
        case QueryParserTreeConstants.JJTLITERALLIST:
        case QueryParserTreeConstants.JJTOBJECTLIST:
        {
            // Lists become an ArrayList here, although verification used a HashSet, so the List
            // branch of IN handles literal lists.
            ArrayList result = new ArrayList();
            NodeState childState = new NodeState();
            for (int i = 0; i < node.jjtGetNumChildren(); i++)
            {
                evaluateNode(node.jjtGetChild(i), target, ci, childState);
                result.add(childState.value);
            }
            nodeState.value = result;
            nodeState.valueSet = true;
            break;
        }
        case QueryParserTreeConstants.JJTINTERSECTSPREDICATE: // set predicate
        {
            NodeState lhsState = new NodeState();

            Iterator lhs = null;
            Iterator rhs = null;

            evaluateNode(node.jjtGetChild(0), target, ci, lhsState);
            // A missing side makes the set predicate UNKNOWN_VALUE. Because valueSet is then true,
            // the FALSE default below does not overwrite it.
            if (!lhsState.valueSet || (null == lhsState.value))
            {
                // value set to unknown which leads to false
                nodeState.valueSet = true;
                nodeState.value = UNKNOWN_VALUE;
            }
            else
            {
                NodeState rhsState = new NodeState();
                evaluateNode(node.jjtGetChild(1), target, ci, rhsState);
                if (!rhsState.valueSet || (null == rhsState.value))
                {
                    // value set to unknown which leads to false
                    nodeState.valueSet = true;
                    nodeState.value = UNKNOWN_VALUE;
                }
                else
                {
                    if (lhsState.value instanceof EngineCollection)
                    {
                        lhs = ((EngineCollection) lhsState.value).iterator();
                    }
                    else if (lhsState.value instanceof Collection)
                    {
                        lhs = ((Collection) lhsState.value).iterator();
                    }
                    if (rhsState.value instanceof EngineCollection)
                    {
                        rhs = ((EngineCollection) rhsState.value).iterator();
                    }
                    else if (rhsState.value instanceof Collection)
                    {
                        rhs = ((Collection) rhsState.value).iterator();
                    }
                }
            }
            // true if any value of the second collection is in the first one
            do
            {
                if (null == lhs || null == rhs)
                    break;

                // The set predicate is TRUE when any right-hand value is in the left-hand set.
                // Matching uses hashCode and equals, so Integer 1 and Double 1.0 differ.
                HashSet lhsValues = new HashSet();
                while (lhs.hasNext())
                {
                    lhsValues.add(lhs.next());
                }

                // Stops at the first right-hand value found on the left.
                while (!nodeState.valueSet && rhs.hasNext())
                {
                    if (lhsValues.contains(rhs.next()))
                    {
                        nodeState.value = Boolean.TRUE;
                        nodeState.valueSet = true;
                    }
                }
            }
            while (false);

            // Values that are not collections leave an iterator null, which gives FALSE.
            if (!nodeState.valueSet)
            {
                nodeState.value = Boolean.FALSE;
                nodeState.valueSet = true;
            }
            break;
        }
        case QueryParserTreeConstants.JJTSATISFIESPREDICATE: // satisfies test
        {
            NodeState propState = new NodeState();
            PropertyExp propNode = (PropertyExp) node.jjtGetChild(0);
            SimpleNode propSpecNode = (SimpleNode) propNode.jjtGetChild(0);
            String propertyName = getPropertyName(propSpecNode);
            Property prop = target.getProperties().find(propertyName);
            // A missing or null object property makes the satisfies test FALSE.
            if (prop != null)
            {
                propState.value = prop.getObjectValue();
                propState.valueSet = (propState.value != null);
            }
            do
            {
                if (!propState.valueSet)
                    break;
                // Get property information for left side property node and
                // validate filter against the right side.
                PropertyInfo pi = getPropertyInfo(propSpecNode, ci);
                ClassInfo propCi = osCache.getClassInfo(pi.getRequiredClass());

                // For a multi-valued property, each referenced object is tested against the nested
                // where clause using the required class of the property. The first TRUE wins, and
                // unknown results count as not satisfied.
                if (!(propState.value instanceof IndependentObject))
                {
                    // Loop over the values, satisfying at least one will cause
                    // the test
                    // to return true.
                    //
                    Iterator it = ((EngineCollection) propState.value).iterator();
                    while (it.hasNext())
                    {
                        NodeState tempState = new NodeState();
                        EngineObject obj = (EngineObject) it.next();
                        evaluateNode(
                                getFilterExpressionNodeFromWhereClause((WhereClause) node
                                        .jjtGetChild(1)), obj, propCi, tempState);

                        if (tempState.valueSet
                                && tempState.value.equals(Boolean.TRUE))
                        {
                            nodeState.value = Boolean.TRUE;
                            nodeState.valueSet = true;
                            break;
                        }
                    }
                }
                else
                {
                    // For a single object, the nested result is stored directly, so an
                    // UNKNOWN_VALUE from the nested clause passes through.
                    evaluateNode(
                            getFilterExpressionNodeFromWhereClause((WhereClause) node
                                    .jjtGetChild(1)), (IndependentObject) propState.value,
                            propCi, nodeState);
                }
            }
            while (false);

            // Anything not TRUE, apart from an UNKNOWN_VALUE already stored, becomes FALSE.
            if (!nodeState.valueSet)
            {
                nodeState.value = Boolean.FALSE;
                nodeState.valueSet = true;
            }
            break;
        }
        default:
            // Unhandled node types are left unset, which AND, OR and NOT treat as unknown.
            nodeState.valueSet = false;
            logger.error("Unhandled evaluate node: " + node + ", type: "
                    + simpleNode.getNodeType());
            break;
        }
    }

    /**
     * Utility method to convert Dates to a long value.
     * 
     * @param obj
     *            The Object to convert.
     */
    private Object getValue(Object obj)
    {
        if (null == obj)
            return null;

        // Dates become epoch milliseconds so that IN compares them by value.
        if (obj instanceof java.util.Date)
            return ((java.util.Date) obj).getTime();

        return obj;
    }

    /**
     * Evaluates the filter expression condition against the specified object.
     * 
     * @param node
     *            The IsOfClassTest node specifying the classname of the class
     *            to test for inheritance.
     * @param nodeState
     *            The NodeState container.
     * @param target
     *            The object to be tested.
     */
    private void evaluateIsOfClassTest(SimpleNode node, NodeState nodeState, EngineObject target)
    {
        String aliasName = ((SimpleNode) node.jjtGetChild(0)).getText();
        String className = ((SimpleNode) node.jjtGetChild(1)).getText();
        ClassInfo ci = classInfo;
        // For an alias other than source, the class comes from the object the property references.
        // A property absent from the target gives false.
        if (false == "source".equalsIgnoreCase(aliasName))
        {
            // aliasName is a Property that returns a object value
            if (target.getProperties().isPropertyPresent(aliasName))
            {
                Property prop = target.getProperties().get(aliasName);
                EngineObject referencedObject = (EngineObject) prop.getObjectValue();
                ci = (null != referencedObject) ? osCache.getClassInfo(referencedObject
                        .getClassName()) : null;
            }
            else
            {
                ci = null;
            }
        }

        // search within inheritance chain for matching className
        nodeState.value = (null != ci) ? isOfClass(ci, className) : false;
        nodeState.valueSet = true;
    }

    /**
     * Look up the inheritance chain of the specified sourceClassInfo to see if
     * it is the specified className.
     * 
     * @param sourceClassInfo
     * @param className
     * @return The result of the inheritance search.
     */
    private boolean isOfClass(ClassInfo sourceClassInfo, String className)
    {
        do
        {
            if (null == sourceClassInfo)
                break;

            // Class names match the symbolic name exactly, case-sensitive, walking up superclasses
            // until there are none.
            if (className.equals(sourceClassInfo.getSymbolicClassName()))
                return true;

            sourceClassInfo = sourceClassInfo.getSuperClassId() != null ? osCache
                    .getClassInfo(sourceClassInfo.getSuperClassId()) : null;
        }
        while (sourceClassInfo != null);

        return false;
    }

    /**
     * Evaluates the class name in the specified filter expression node i.e.
     * Source IsClass typename filter expression.
     * 
     * @param node
     *            The filter expression node.
     * @param ci
     *            The ClassInfo instance of the object-like where clause.
     * @param nodeState
     *            Container for the result.
     */
    private void evaluateClassTest(SimpleNode node, ClassInfo ci, NodeState nodeState)
    {
        String className = ((SimpleNode) node.jjtGetChild(1)).getText();
        try
        {
            ClassInfo ciTarget = osCache.getClassInfo(className);
            // The result comes from ci.hasAlias for the named class's id. Any failure, including
            // the class lookup, is reported as an invalid class name.
            nodeState.value = ci.hasAlias(ciTarget.getClassId());
            nodeState.valueSet = true;
        }
        catch (Throwable t)
        {
            throw new EngineRuntimeException(ExceptionCode.E_BAD_FILTER_EXPRESSION, new Object[]
            { filter }, ExceptionContext.E_FEXP_INVALID_CLASS_NAME, new Object[]
            { className });
        }
    }

    /**
     * Get the literal value representation of a Literal object and insert into
     * node state.
     * 
     * @param literal
     *            The literal value object.
     * @param nodeState
     *            Container for the literal value.
     */
    private void retrieveLiteralValue(Literal literal, NodeState nodeState)
    {
        switch (literal.getType())
        {
        case 1:
            nodeState.value = literal.getText();
            nodeState.valueSet = true;
            break;
        case 2:
            // An integer literal outside the int range throws NumberFormatException, which is not
            // wrapped.
            nodeState.value = Integer.valueOf(literal.getText());
            nodeState.valueSet = true;
            break;
        case 3:
            nodeState.value = Double.valueOf(literal.getText());
            nodeState.valueSet = true;
            break;
        case 4:
        case 5:
            try
            {
                // Literal type 4 is parsed as an ISO date, the other as a W3C date. A bad date is
                // reported as an invalid date format in the filter.
                if (4 == literal.getType())
                    nodeState.value = QueryParserHelper.parseIsoDate(literal.getText());
                else
                    nodeState.value = QueryParserHelper.parseW3cDate(literal.getText());
                nodeState.valueSet = true;
            }
            catch (EngineRuntimeException e)
            {
                throw new EngineRuntimeException(e, ExceptionCode.E_BAD_FILTER_EXPRESSION,
                        new Object[]
                        { filter }, ExceptionContext.E_FEXP_INVALID_DATE_FORMAT, new Object[]
                        { literal.getText() });
            }
            break;
        case 6:
            // Any text other than "true", in any case, gives FALSE.
            nodeState.value = Boolean.valueOf(literal.getText());
            nodeState.valueSet = true;
            break;
        case 7:
            nodeState.value = new Id(literal.getText());
            nodeState.valueSet = true;
            break;
        default:
            // Unhandled literal types leave nodeState unchanged.
            logger.error("Unhandled literal type " + literal.getType() + ", " + literal.getText());
            break;
        }
    }

    /**
     * Perform arithmetic operation on the nodes' children.
     * 
     * @param node
     *            The top-level arithmetic operation or nested expression.
     * @param target
     *            The object to apply the arithmetic operation.
     * @param ci
     *            The ClassInfo instance for the target object.
     * @param nodeState
     *            Container for the returned value resulting from the arithmetic
     *            operation evaluation.
     */
    private void evaluateArithmeticOperator(Node node, EngineObject target, ClassInfo ci,
            NodeState nodeState)
    {
        // For operand, operator, operand, operator, operand (5 children) there are (5 - 1) / 2 = 2
        // operators and 5 - 2 = 3 operands. Verification guarantees an odd count of at least 3.
        String[] ops = new String[(node.jjtGetNumChildren() - 1) / 2]; // operators
        NodeState[] params = new NodeState[node.jjtGetNumChildren() - ops.length]; // operands

        int idxops = 0;
        int idxparams = 0;

        for (int i = 0; i < params.length; i++)
            params[i] = new NodeState();

        // first node is always a term
        evaluateNode(node.jjtGetChild(0), target, ci, params[idxparams++]);

        for (int idx = 1; idx < node.jjtGetNumChildren(); idx += 2)
        {
            ops[idxops++] = ((ArithOp) node.jjtGetChild(idx)).getText();
            evaluateNode(node.jjtGetChild(idx + 1), target, ci, params[idxparams++]);
        }

        // Operators are applied strictly left to right, with no precedence inside one node. So 10
        // - 4 - 3 is (10 - 4) - 3 = 3, and 2 + 3 * 4 is (2 + 3) * 4 = 20.
        // An operand without a value leaves the expression unset, which reads as unknown.
        for (int i = 0; i < params.length; i++)
        {
            if (!params[i].valueSet)
            {
                nodeState.valueSet = false;
                return;
            }
        }
        Object result = calculateArithValue(params[0].value, params[1].value, ops[0].charAt(0));
        for (int idx = 1; idx < ops.length; idx++)
        {
            result = calculateArithValue(result, params[idx + 1].value, ops[idx].charAt(0));
        }
        nodeState.value = result;
        nodeState.valueSet = true;
    }

    /**
     * Calculate the resulting value of v1 and v2 using the specified operator.
     * 
     * @param v1
     *            The first value.
     * @param v2
     *            The second value.
     * @param op
     *            The operator.
     * @return The value resulting from the operation.
     */
    private Object calculateArithValue(Object v1, Object v2, char op)
    {
        Object res = null;
        // Mixing an Integer and a Double promotes to double, so 1 + 2.5 = 3.5. Two Integers stay
        // int: 7 / 2 = 3, and results past the int range wrap around.
        boolean hasDoubleValue = v1 instanceof Double || v2 instanceof Double;
        boolean isDate = v1 instanceof Date && v2 instanceof Date;
        if (isDate && hasDoubleValue)
        {
            throw new EngineRuntimeException(
                    ExceptionCode.E_DATATYPE_MISMATCH,
                    null,
                    ExceptionContext.PERSIST_FILTERPROCESSOR_DATATYPE_MISMATCH,
                    new Object[]
                    { (v1 == null) ? null : v1.getClass().getName(),
                            (v2 == null) ? null : v2.getClass().getName() });
        }

        switch (op)
        {
        case '+':
            if (isDate)
            {
                // Dates add and subtract by epoch milliseconds. A TimeSpan evaluates to a Date
                // holding its length in milliseconds, so CurrentTime - TimeSpan(1, 'days') is now
                // minus 86,400,000 ms.
                long time = ((Date) v1).getTime() + ((Date) v2).getTime();
                res = new Date(time);
            }
            else if (true == hasDoubleValue)
            {
                res = (v1 instanceof Integer ? ((Integer) v1).intValue()
                        : ((Double) v1).doubleValue())
                        + (v2 instanceof Integer ? ((Integer) v2).intValue()
                                : ((Double) v2).doubleValue());
            }
            else
            {
                res = ((Integer) v1).intValue() + ((Integer) v2).intValue();
            }
            break;
        case '-':
            if (isDate)
            {
                long time = ((Date) v1).getTime() - ((Date) v2).getTime();
                res = new Date(time);
            }
            else if (true == hasDoubleValue)
            {
                res = (v1 instanceof Integer ? ((Integer) v1).intValue()
                        : ((Double) v1).doubleValue())
                        - (v2 instanceof Integer ? ((Integer) v2).intValue()
                                : ((Double) v2).doubleValue());
            }
            else
            {
                res = ((Integer) v1).intValue() - ((Integer) v2).intValue();
            }
            break;
        case '*':
            if (true == hasDoubleValue)
            {
                res = (v1 instanceof Integer ? ((Integer) v1).intValue()
                        : ((Double) v1).doubleValue())
                        * (v2 instanceof Integer ? ((Integer) v2).intValue()
                                : ((Double) v2).doubleValue());
            }
            else
            {
                res = ((Integer) v1).intValue() * ((Integer) v2).intValue();
            }
            break;
        case '/':
            if (true == hasDoubleValue)
            {
                res = (v1 instanceof Integer ? ((Integer) v1).intValue()
                        : ((Double) v1).doubleValue())
                        / (v2 instanceof Integer ? ((Integer) v2).intValue()
                                : ((Double) v2).doubleValue());
            }
            else
            {
                res = ((Integer) v1).intValue() / ((Integer) v2).intValue();
            }
            break;
        }
        // An operator other than + - * / leaves the result null.
        return res;
    }

    /**
     * Calculates the time span in milliseconds from the TimeSpan specified.
     * 
     * @param node
     *            The TimeSpan expression node.
     * @param nodeState
     *            Container for the result of the calculation, in milliseconds.
     */
    private void processTimeSpanExp(TimeSpanExp node, NodeState nodeState)
    {
        Node parent = node.jjtGetParent();
        // A TimeSpan may only appear directly inside an arithmetic expression, or as a root node
        // with no parent.
        if (null != parent && QueryParserTreeConstants.JJTARITHEXP != parent.getNodeType())
        {
            throw new EngineRuntimeException(ExceptionCode.RETRIEVE_PARSE_INVALID_NODE_TYPE,
                    new Object[]
                    { "TIMESPAN" },
                    ExceptionContext.RETRIEVE_INVALID_TIMESPAN_EXPRESSION, null);
        }

        // validate value expression to be a long value
        long value = 0L;
        // value was initialised to 0 because the compiler cannot see that
        // throwBadTimeSpanParameter never returns.
        String valueExp = node.getValueExpression();
        try
        {
            value = Long.parseLong(valueExp);
        }
        catch (NumberFormatException nfe)
        {
            throwBadTimeSpanParameter(ExceptionCode.E_BAD_VALUE, node, valueExp);
        }
        // validate unit expression to be singular or plural of seconds,
        // minutes, hours or days
        String unitExp = node.getUnitExpression();
        if (unitExp.equalsIgnoreCase("second") || unitExp.equalsIgnoreCase("seconds"))
        {
            value *= 1000L;
        }
        else if (unitExp.equalsIgnoreCase("minute") || unitExp.equalsIgnoreCase("minutes"))
        {
            value = value * 60 * 1000L;
        }
        else if (unitExp.equalsIgnoreCase("hour") || unitExp.equalsIgnoreCase("hours"))
        {
            // Units are case-insensitive and may be singular or plural. For example, TimeSpan(2,
            // 'hours') = 2 * 3600 * 1000 = 7,200,000 ms.
            value = value * 3600 * 1000L;
        }
        else if (unitExp.equalsIgnoreCase("day") || unitExp.equalsIgnoreCase("days"))
        {
            value = value * 86400 * 1000L;
        }
        else
        {
            throwBadTimeSpanParameter(ExceptionCode.E_BAD_VALUE, node, unitExp);
        }

        // return Date value representing the millisec value for the TimeSpan
        nodeState.value = new Date(value);
        nodeState.valueSet = true;
    }

    /**
     * Throws a runtime exception with the specified exception code for the
     * specified TimeSpan parameter.
     * 
     * @param code
     *            The ExceptionCode to set in the thrown exception.
     * @param node
     *            The TimeSpan expression node.
     * @param badParam
     *            The value of one of the bad parameters of the TimeSpan.
     */
    private void throwBadTimeSpanParameter(ExceptionCode code, TimeSpanExp node, String badParam)
    {
        // Always throws. It rebuilds the expression text, such as TimeSpan(5, 'days'), for the
        // error message.
        String timeSpanExp = new StringBuilder().append("TimeSpan(")
                .append(node.getValueExpression())
                .append(", ").append("'").append(node.getUnitExpression()).append("')")
                .toString();
        throw new EngineRuntimeException(code, null,
                ExceptionContext.RETRIEVE_INVALID_TIMESPAN_PARAMETER, new Object[]
                { badParam, timeSpanExp });
    }

    /**
     * Perform logical ANDing of specified conditions. The result will be put
     * inside nodeState.
     * 
     * @param node
     *            The AND node to be evaluated.
     * @param target
     *            The target object to which to apply the filter expression.
     * @param ci
     *            The ClassInfo instance of the target object.
     * @param nodeState
     *            Container for the result.
     */
    private void evaluateAndOperator(Node node, EngineObject target, ClassInfo ci,
            NodeState nodeState)
    {
        Object result = Boolean.TRUE;

        ContentTest deferred = null;

        for (int idx = 0; idx < node.jjtGetNumChildren(); idx++)
        {
            Node child = node.jjtGetChild(idx);
            // A content test is not evaluated in the loop. It runs last, and only when every other
            // child was TRUE. Verification allows one CONTAINS per processor, so at most one is
            // deferred.
            if (child instanceof ContentTest)
            {
                deferred = (ContentTest) child;
            }
            else
            {
                NodeState param = new NodeState();
                evaluateNode(child, target, ci, param);

                // Three-valued AND: one FALSE child ends the loop with FALSE, and an unset or
                // UNKNOWN_VALUE child makes the result UNKNOWN_VALUE unless a later child is
                // FALSE. For example, TRUE AND unknown AND FALSE gives FALSE, while TRUE AND
                // unknown gives UNKNOWN_VALUE.
                if (true == param.valueSet && UNKNOWN_VALUE != param.value)
                {
                    if (Boolean.FALSE.equals(param.value))
                    {
                        // since FALSE means other value does not matter, we exit
                        result = Boolean.FALSE;
                        break;
                    }
                }
                else
                {
                    // value not set or unknown, set value to UNKNOWN Value
                    result = UNKNOWN_VALUE;
                }
            }
        }

        // When the content test runs, its result becomes the whole AND result. A FALSE or unknown
        // result from the other children skips the search entirely.
        if (result.equals(Boolean.TRUE) && deferred != null)
            evaluateContentTest(deferred, target, ci, nodeState);
        else
        {
            nodeState.value = result;
            nodeState.valueSet = true;
        }
    }

    /**
     * Perform logical ORing of specified conditions. The ORing result will be
     * put inside nodeState.
     * 
     * @param node
     *            The OR condition node to be evaluated.
     * @param target
     *            The target object to which to apply the filter expression.
     * @param ci
     *            The ClassInfo instance of the target object.
     * @param nodeState
     *            Container for the result.
     */
    private void evaluateOrOperator(Node node, EngineObject target, ClassInfo ci,
            NodeState nodeState)
    {
        Object result = Boolean.FALSE;

        ContentTest deferred = null;
        for (int idx = 0; idx < node.jjtGetNumChildren(); idx++)
        {
            Node child = node.jjtGetChild(idx);

            if (child instanceof ContentTest)
            {
                deferred = (ContentTest) child;
            }
            else
            {
                NodeState param = new NodeState();
                evaluateNode(child, target, ci, param);

                if (true == param.valueSet && UNKNOWN_VALUE != param.value)
                {
                    if (Boolean.TRUE.equals(param.value))
                    {
                        // since TRUE means other value does not matter, we exit
                        result = Boolean.TRUE;
                        break;
                    }
                }
                else
                {
                    // value not set or unknown, set value to UNKNOWN Value
                    result = UNKNOWN_VALUE;
                }
            }
        }

        // TRUE ends the OR without running the deferred content test. Otherwise a present content
        // test decides the result, replacing any FALSE or UNKNOWN_VALUE from the other children.
        if (result.equals(Boolean.TRUE) || deferred == null)
        {
            nodeState.value = result;
            nodeState.valueSet = true;
        }
        else
        {
            // evaluate CBR query
            evaluateContentTest(deferred, target, ci, nodeState);
        }
    }

    /**
     * Perform NOT operation on the single node value.
     * 
     * @param node
     *            The NOT node.
     * @param target
     *            The target object to which to apply the filter expression.
     * @param ci
     *            The ClassInfo instance of the object-like where clause.
     * @param nodeState
     *            Container for the resulting NOT'd value.
     */
    private void evaluateNotOperator(Node node, EngineObject target, ClassInfo ci,
            NodeState nodeState)
    {
        NodeState param = new NodeState();
        evaluateNode(node.jjtGetChild(0), target, ci, param);

        // just return the opposite value, where not true = false and not false
        // = true. if param is not set or unknown, return unknown
        if (true == param.valueSet && UNKNOWN_VALUE != param.value)
        {
            // Anything set that is not FALSE negates to FALSE.
            if (Boolean.FALSE.equals(param.value))
            {
                nodeState.value = Boolean.TRUE;
            }
            else
            {
                nodeState.value = Boolean.FALSE;
            }
        }
        else
        {
            nodeState.value = UNKNOWN_VALUE;
        }

        // set the valueSet to true even if null value
        nodeState.valueSet = true;
    }

    /**
     * Perform matching of the input value against a pattern with wildcard to
     * find if the input value matches the pattern. This method only supports %
     * as wildcard marker, which translates into .* in a pattern expression.
     * 
     * @param node
     *            The LIKE expression node.
     * @param target
     *            The target on which the evaluation for matches is performed.
     * @param ci
     *            The ClassInfo instance of the object-like where clause.
     * @param nodeState
     *            Container for the where clause evaluation result value, a
     *            boolean value.
     */
    private void evaluateLikePredicate(Node node, EngineObject target, ClassInfo ci,
            NodeState nodeState)
    {
        NodeState[] params = new NodeState[node.jjtGetNumChildren()];
        for (int idx = 0; idx < node.jjtGetNumChildren(); idx++)
        {
            params[idx] = new NodeState();
            evaluateNode(node.jjtGetChild(idx), target, ci, params[idx]);
        }

        String pattern = (String) params[1].value;
        if (params[0].value instanceof StringList)
        {
            nodeState.value = Boolean.FALSE;
            nodeState.valueSet = true;

            // true if any element of the list matches
            StringList sl = (StringList) params[0].value;
            Iterator iter = sl.iterator();
            while (iter.hasNext())
            {
                String charSequence = (String) iter.next();
                // Null and empty elements are skipped, so an empty string never matches, not even
                // the pattern '%'. A list with no matching element stays FALSE.
                if (null == charSequence || 0 == charSequence.length())
                    continue;

                nodeState.value = compileLikePattern(pattern).matcher(charSequence)
                        .matches();
                if ((Boolean) nodeState.value == true)
                    break;
            }
        }
        else
        {
            String charSequence = (String) params[0].value;
            // A missing or empty single value gives FALSE, not unknown.
            if (null == charSequence || 0 == charSequence.length())
            {
                nodeState.value = Boolean.FALSE;
                nodeState.valueSet = true;
            }
            else
            {
                nodeState.value = compileLikePattern(pattern).matcher(charSequence)
                        .matches();
                nodeState.valueSet = true;
            }
        }
    }

    /**
     * Builds a regular expression from a LIKE pattern in which % matches any
     * sequence of characters and all other characters match literally.
     * 
     * @param likePattern
     *            The LIKE pattern.
     * @return The compiled pattern.
     */
    private static Pattern compileLikePattern(String likePattern)
    {
        StringBuilder regex = new StringBuilder();
        int start = 0;
        int idx;
        // Only % is a wildcard; every other character, including _, is quoted literally. For
        // example, 'ab%c' becomes \Qab\E.*\Qc\E.
        while ((idx = likePattern.indexOf('%', start)) >= 0)
        {
            if (idx > start)
                regex.append(Pattern.quote(likePattern.substring(start, idx)));
            regex.append(".*");
            start = idx + 1;
        }
        if (start < likePattern.length())
            regex.append(Pattern.quote(likePattern.substring(start)));
        // The pattern is case-sensitive, and matches() below requires the whole string to match.
        return Pattern.compile(regex.toString());
    }

    /**
     * Perform the value comparison specified with the operator.
     * 
     * @param node
     *            The comparison predicate node.
     * @param target
     *            The target object to which to apply the filter expression.
     * @param ci
     *            The ClassInfo instance of the object-like where clause.
     * @param nodeState
     *            Container for the resulting boolean value.
     */
    private void evaluateComparisonPredicate(Node node, EngineObject target, ClassInfo ci,
            NodeState nodeState)
    {
        // One child is the operator, so there is one NodeState for each remaining operand.
        NodeState[] params = new NodeState[node.jjtGetNumChildren() - 1];
        SimpleNode operator = null;

        boolean continueProcessing = true;
        for (int idx = 0, param = 0; (idx < node.jjtGetNumChildren())
        && (true == continueProcessing); idx++)
        {
            SimpleNode child = (SimpleNode) node.jjtGetChild(idx);

            // skip the operator
            if (QueryParserTreeConstants.JJTCOMPARISONOP == child.getNodeType())
            {
                operator = child;
            }
            else
            {
                params[param] = new NodeState();
                evaluateNode(child, target, ci, params[param]);
                // Evaluation stops at the first operand that has no value. The predicate is then
                // left unset, which callers treat as unknown.
                continueProcessing = params[param].valueSet;
                param++;
            }
        }

        if (true == continueProcessing && null != operator && params.length == 2)
        {
            // we have both values so let's compare
            // if any value is not set, then set node to unknown
            if (false == params[0].valueSet || false == params[1].valueSet)
            {
                nodeState.value = UNKNOWN_VALUE;
                nodeState.valueSet = true; // set to true even for null value
            }
            else
            {
                // compareResult < 0 if params[0] < params[1]
                // compareResult = 0 if params[0] == params[1]
                // compareResult > 0 if params[0] > params[1]
                int compareResult = compareValues(params[0].value, params[1].value);

                String compOp = operator.getText();

                nodeState.value = Boolean.FALSE;
                nodeState.valueSet = true;

                // The operator text is matched against the comparison sign. For example, 5 > 3
                // gives a positive compareResult, which is TRUE for ">", ">=" and "<>".
                if (0 == compareResult
                        && (compOp.equals("=") || compOp.equals(">=") || compOp
                                .equals("<=")))
                    nodeState.value = Boolean.TRUE;
                else if (compareResult > 0
                        && (compOp.equals("<>") || compOp.equals(">") || compOp.equals(">=")))
                    nodeState.value = Boolean.TRUE;
                else if (compareResult < 0
                        && (compOp.equals("<>") || compOp.equals("<=") || compOp.equals("<")))
                    nodeState.value = Boolean.TRUE;
            }
        }
        else
        {
            nodeState.valueSet = false;
        }
    }

    /**
     * Evaluate a built-in function on the operand provided. The operand here
     * must be based on a property value (which can be null per filter spec).
     * 
     * @param builtInFunctionChild
     *            The built-in function.
     * @param target
     *            The target on which to apply the built-in function.
     * @param ci
     *            The ClassInfo instance of the object-like where clause.
     * @param nodeState
     *            Container for the resulting value of the built-in function.
     */
    private void evaluateBuiltInFunction(Node builtInFunctionChild, EngineObject target,
            ClassInfo ci, NodeState nodeState)
    {
        // Only these argument kinds are evaluated. For others the function is applied only if
        // nodeState was already set.
        Node subNode = builtInFunctionChild.jjtGetChild(0);
        switch (subNode.getNodeType())
        {
        case QueryParserTreeConstants.JJTPROPERTYEXP:
        case QueryParserTreeConstants.JJTARITHEXP:
        case QueryParserTreeConstants.JJTUNARYMINUSEXP:
        case QueryParserTreeConstants.JJTLITERAL:
            evaluateNode(subNode, target, ci, nodeState);
            break;
        }

        if (nodeState.valueSet)
        {
            retrievePropertyFunctionValue(builtInFunctionChild, nodeState);
        }
    }

    /**
     * Evaluate an extended function.
     * 
     * @param node
     *            The ExtendedFunction node.
     * @param target
     *            The target on which to apply the extended function.
     * @param ci
     *            The ClassInfo instance of the object-like where clause.
     * @param nodeState
     *            Container for the resulting value of the extended function.
     */
    private void evaluateExtendedFunction(ExtendedFunction node, EngineObject target,
            ClassInfo ci, NodeState nodeState)
    {
        int funcType = node.getFunctionType();
        switch (funcType)
        {
        case 5:
        case 6:
            retrievePropertyValue(target, ci, node, nodeState);
            break;

        default:
            // Unhandled extended functions yield UNKNOWN_VALUE.
            nodeState.value = UNKNOWN_VALUE;
            nodeState.valueSet = true;
            break;
        }
    }

    /**
     * Compare two objects and return indicator value of the comparison.
     * 
     * @param obj1
     *            The first object in the comparison.
     * @param obj2
     *            The second object in the comparison.
     * @return The result of the comparison: 0 if values equals, negative if
     *         obj1 < obj2, and positive if obj1 > obj2.
     */
    private int compareValues(Object obj1, Object obj2)
    {
        // Integer 2 and Double 2.0 are not equal under equals, so they fall through to the numeric
        // comparison below, which returns 0 and makes "=" true.
        if (obj1.equals(obj2))
            return 0;

        // Value types not handled below compare as greater. That makes "=" false and "<>" true for
        // them.
        int result = 1;
        if (obj1 instanceof Boolean)
        {
            // FALSE sorts before TRUE.
            result = (Boolean.FALSE.equals(obj1) ? -1 : 1);
        }
        else if (obj1 instanceof Double)
        {
            // A Double compared with an Integer widens the Integer. For example, 2.5 vs 2 gives a
            // positive result.
            result = ((Double) obj1).compareTo(obj2 instanceof Integer ? Double
                    .valueOf(((Integer) obj2).doubleValue()) : (Double) obj2);
        }
        else if (obj1 instanceof Integer)
        {
            if (obj2 instanceof Double)
            {
                result = Double.valueOf(((Integer) obj1).doubleValue()).compareTo(
                        (Double) obj2);
            }
            else
            {
                result = ((Integer) obj1).compareTo((Integer) obj2);
            }
        }
        else if (obj1 instanceof String)
        {
            result = ((String) obj1).compareTo((String) obj2);
        }
        else if (obj1 instanceof Id)
        {
            result = ((Id) obj1).compareTo(obj2);
        }
        else if (obj1 instanceof Date)
        {
            result = DateCompare.compareDates((Date) obj1, (Date) obj2);
        }

        return result;
    }

    /**
     * Extract the property name from the PropertySpec reference.
     * 
     * @param node
     *            The PropertySpec node.
     * @return The property name found in the specified node.
     */
    private String getPropertyName(Node node)
    {
        if (node instanceof PropertySpec)
        {
            return ((PropertySpec) node).getPropertyName();
        }

        ((SimpleNode) node).dump(" - ");
        // Anything other than a PropertySpec has its tree dumped and fails with a plain
        // RuntimeException.
        throw new RuntimeException("Unhandled property node: " + node);
    }

    /**
     * Retrieve property value from the target property bag.
     * 
     * @param target
     *            The target storing the property.
     * @param ci
     *            The ClassInfo instance of the object-like where clause.
     * @param node
     *            The node whose property value is requested.
     * @param nodeState
     *            Container for the property value.
     */
    private void retrievePropertyValue(EngineObject target, ClassInfo ci, Node node,
            NodeState nodeState)
    {
        String ident = null;
        try
        {
            if (node instanceof PropertySpec)
            {
                ident = getPropertyName(node);
                Property prop = target.getProperties().find(ident);
                // A property that is absent or has NO_VALUE yields null, which makes valueSet
                // false below.
                if ((null != prop) && (prop.getState() != PropertyState.NO_VALUE))
                {
                    if (prop instanceof PropertyEngineObject)
                    {
                        // An unevaluated object property is evaluated first, before its reference
                        // is read.
                        if (prop.getState() == PropertyState.UNEVALUATED)
                        {
                            prop.getEngineObjectValue();
                        }
                        ObjectReference oref = ((PropertyEngineObject) prop)
                                .getObjectReference();

                        if (null != oref)
                        {
                            String objIdent = oref.getObjectIdentity();
                            // An object reference is reduced to its Id. When the identity is not
                            // an Id, the raw identity string is kept.
                            Id objId = Id.asIdOrNull(objIdent);
                            if (null != objId)
                            {
                                nodeState.value = objId;
                            }
                            else
                            {
                                // the identity is a path, so store it as a string
                                nodeState.value = objIdent;
                            }
                        }
                    }
                    else if (prop instanceof PropertyIndependentObjectSet)
                    {
                        // store the list of object Ids for this value
                        IndependentObjectSet eoc = prop.getIndependentObjectSetValue();
                        // A set of objects is reduced to an IdList of their object ids.
                        IdList idl = Factory.IdList.createList();
                        Iterator iter = eoc.iterator();
                        while (iter.hasNext())
                        {
                            IndependentlyPersistableObjectImpl ipo = (IndependentlyPersistableObjectImpl) iter
                                    .next();
                            idl.add(ipo.getObjectId());
                        }
                        nodeState.value = idl;
                    }
                    else
                    {
                        nodeState.value = prop.getObjectValue();
                    }
                }
                else
                {
                    // if the property does not have value set the value to null
                    nodeState.value = null;
                }
            }
            else if (node instanceof ObjectExp)
            {
                ObjectExp exp = (ObjectExp) node;
                ident = evaluateObjectExpNode(exp, nodeState);
            }
            else if (node instanceof ExtendedFunction)
            {
                ExtendedFunction ef = (ExtendedFunction) node;
                int funcType = ef.getFunctionType();
                switch (funcType)
                {
                case 5:
                case 6:
                    ident = evaluateSecurityPrincipalValuedExp(ef, funcType, nodeState);
                    break;

                default:
                    nodeState.value = Id.ZERO_ID;
                    break;
                }
            }
        }
        catch (Throwable t)
        {
            // Failures are logged and not rethrown. valueSet then follows whatever value nodeState
            // already held, which is null for a fresh NodeState.
            logger.error("Unable to get property '" + ident + "' from the target", t);
        }

        // if the value was set then valueSet must be set to true
        nodeState.valueSet = (null != nodeState.value);
    }

    /**
     * Parse the ObjectExpression specified by in the node and return the
     * literal expression of the node.
     * 
     * @param exp
     *            The ObjectExpression node.
     * @param nodeState
     *            The NodeState container.
     * @return An identifier for the object which is either a guid or a path.
     */
    private String evaluateObjectExpNode(ObjectExp exp, NodeState nodeState)
    {
        String ident = exp.getLiteralExpression();
        Id id = Id.asIdOrNull(ident);
        if (null != id)
        {
            nodeState.value = id;
        }
        else
        {
            // get Id from path
            FolderCache fc = FolderCache.getFolderCache(getDBContext());
            // A path that names no folder becomes Id.ZERO_ID, so an object expression always
            // counts as set.
            nodeState.value = fc.getFolderIdNoError(ident);
            if (null == nodeState.value)
                nodeState.value = Id.ZERO_ID;
        }

        return ident;
    }

    /**
     * Evaluates a security-principal-valued extended function expression.
     * Function type 5 yields the current user's SID; otherwise the SID
     * argument of the function is used.
     * 
     * @param node
     *            Extended function node
     * @param funcType
     *            Function type
     * @param nodeState
     *            Container for return value
     */
    private String evaluateSecurityPrincipalValuedExp(ExtendedFunction node, int funcType,
            NodeState nodeState)
    {
        String sidString = null;

        // always set ident for logging if needed
        String ident = node.getLiteralExpression();

        // no SID argument: use the current user
        if (funcType == 5)
        {
            // With no argument, the principal is the current user of the call's connection.
            Connection conn = CallState.getCallContext().getConnection();
            User currentUser = Factory.User.fetchCurrent(conn, null);
            sidString = currentUser.get_Id();
        }

        // Else use the SID argument
        else
        {
            sidString = ident;
        }

        // The result is the string form of the SecurityId.
        SecurityId sid = SecurityProvider.preGetSecurityId(sidString, null);
        nodeState.value = sid.toString();

        return ident;
    }

    /**
     * Evaluates a CONTAINS content test against the target object.
     * 
     * @param contentTest
     *            The ContentTest node.
     * @param target
     *            The target on which to run the content search.
     * @param ci
     *            The ClassInfo instance of the object-like where clause.
     * @param nodeState
     *            Container for the resulting value of the content test.
     */
    private void evaluateContentTest(ContentTest contentTest, EngineObject target, ClassInfo ci,
            NodeState nodeState)
    {
        // In a pushdown query the CBR search runs outside this class. Here it counts as TRUE so
        // the rest of the filter can still decide.
        if (forPushdownQuery)
        {
            // The CBR search is not evaluated here; it is treated as true and
            // the pushdown query evaluates it outside of the filter processor.
            nodeState.value = Boolean.TRUE;
            nodeState.valueSet = true;
            return;
        }

        // Get Id of object for passing to CBR search; object class is assumed to
        // have the IndexationId property
        Id objId = ((IndependentlyPersistableObjectImpl) target).getObjectId();

        // The target must be an IndependentlyPersistableObjectImpl. An object without an
        // IndexationId value yields UNKNOWN_VALUE.
        Id indexationId = null;
        Property propIndexId = target.getProperties().find("IndexationId");
        if (null != propIndexId)
        {
            indexationId = propIndexId.getIdValue();
        }

        if (null == indexationId)
        {
            nodeState.value = UNKNOWN_VALUE;
            nodeState.valueSet = true;
            return;
        }

        // Parse the ContentTest expression
        Node n = contentTest.jjtGetChild(0);
        String propSpecName = ((PropertySpec) n).getPropertyName();
        String propName = null;
        // For "*" or Content, propName stays null and no single property is passed to the search.
        if (!propSpecName.equals("*") && !propSpecName.equalsIgnoreCase("Content"))
        {
            PropertyInfo pi = getPropertyInfo(n, ci);
            propName = pi.getSymbolicPropertyName();
        }

        contentTest.getDialect();

        String searchString = contentTest.getText();

        try
        {
            CBRScalarQuery cbr = CBRConfiguration
                    .getCBRScalarQuery(CBRSearchType.TEXT_SEARCH);

            cbr.prepareSearch(osCache, propName, searchString, false, false, false, false,
                    Long.MAX_VALUE);
            CBRScalarQueryItem item = new CBRScalarQueryItem(objId, indexationId);

            nodeState.value = cbr.executeScalar(item);
        }
        catch (Throwable t)
        {
            // Any search failure yields UNKNOWN_VALUE instead of propagating.
            nodeState.value = UNKNOWN_VALUE;
        }

        nodeState.valueSet = true;
        return;
    }

    /**
     * Obtain the database context associated with the current operation.
     * 
     * @return The database context of the object store.
     */
    private DBContext getDBContext()
    {
        return CallState.getCallContext().getDBContext(osCache.getObjectStoreId());
    }

    /**
     * Routine retrieves the property's information. If the classInfo
     * subclasses are to be considered, it will search the subclasses.
     * 
     * @param node
     *            The property name node.
     * @param ci
     *            The ClassInfo instance of the target object.
     * @return The PropertyInfo of the specified property node.
     */
    private PropertyInfo getPropertyInfo(Node node, ClassInfo ci)
    {
        String propertyName = null;
        try
        {
            // Property lookup order: symbolic name on the class, then a subclass property, then
            // display name, then subclass display name, then a depth-first search of all
            // subclasses.
            if (node instanceof PropertySpec || node instanceof SimpleNode)
            {
                if (node instanceof PropertySpec)
                    propertyName = getPropertyName(node);
                else
                    propertyName = ((SimpleNode) node).getText();

                // if subclasses not include just use the property information
                // directly and return
                if (!includeSubClasses)
                {
                    // Without subclasses, the plain class lookup decides alone.
                    return ci.getPropertyInfo(propertyName);
                }

                // search inheritance chain for property info; input name could
                // either be
                // symbolic property name or display name
                PropertyInfo pi = null;
                pi = ci.getPropertyInfoNoError(propertyName);
                if ((null == pi) && includeSubClasses)
                {
                    pi = ci.getSubClassProperty(propertyName);
                }
                if (null == pi)
                {
                    pi = ci.getPropertyInfoByDisplayNameNoError(propertyName);
                }
                if ((null == pi) && includeSubClasses)
                {
                    pi = ci.getSubClassPropertyInfoByDisplayNameNoError(propertyName);
                }
                if ((null == pi) && includeSubClasses)
                {
                    // Perform a search of all the subclasses.
                    pi = fetchPropertyInfoFromSubClasses(ci, propertyName);
                }
                if (null == pi)
                {
                    throw new EngineRuntimeException(
                            ExceptionCode.E_BAD_PROPERTYID,
                            new Object[]
                            { propertyName, ci.getSymbolicClassName() });
                }
                return pi;
            }
            else if (node instanceof ObjectExp)
            {
                ObjectExp exp = (ObjectExp) node;
                propertyName = exp.getLiteralExpression();

                // An object expression is looked up by Id after stripping surrounding single
                // quotes. A non-Id value falls through to the final E_BAD_PROPERTYID.
                if (propertyName.startsWith("'") && propertyName.endsWith("'"))
                {
                    // strip the surrounding quotes
                    propertyName = propertyName.substring(1, propertyName.length() - 1);
                }
                Id id = Id.asIdOrNull(propertyName);
                // if its an Id then look up the property by Id
                if (null != id)
                    return ci.getPropertyInfo(id);
            }
        }
        catch (EngineRuntimeException ex)
        {
            // Every failure reaches callers as E_BAD_PROPERTYID naming the property and class.
            if (ex.getExceptionCode() != ExceptionCode.E_BAD_PROPERTYID)
            {
                throw new EngineRuntimeException(ex, ExceptionCode.E_BAD_PROPERTYID,
                        new Object[]
                        { propertyName, ci.getSymbolicClassName() });
            }
            else
            {
                throw ex;
            }
        }
        catch (Throwable t)
        {
            throw new EngineRuntimeException(t, ExceptionCode.E_BAD_PROPERTYID, new Object[]
            { propertyName, ci.getSymbolicClassName() });
        }
        throw new EngineRuntimeException(ExceptionCode.E_BAD_PROPERTYID, new Object[]
        { propertyName, ci.getSymbolicClassName() });
    }

    private PropertyInfo fetchPropertyInfoFromSubClasses(ClassInfo ci, String propertyName)
    {
        // Depth-first: the first subclass, in subclass index order, that defines the name wins.
        PropertyInfo pi = null;
        // Recursively search all the subclasses.
        for (int i = 0; i < ci.getNumSubClasses(); i++)
        {
            ClassInfo subClassInfo = osCache.getClassInfo(ci.getSubClassId(i));
            if (null != (pi = subClassInfo.getPropertyInfoNoError(propertyName)))
                return pi;
            if (null != (pi = fetchPropertyInfoFromSubClasses(subClassInfo, propertyName)))
                return pi;
        }
        return null;
    }

    /**
     * Retrieves the value from the built-in function.
     * 
     * @param builtInFunctionChild
     *            The node which immediately contains a built-in function.
     * @param nodeState
     *            Container for the value after the built-in function has been
     *            applied.
     */
    private void retrievePropertyFunctionValue(Node builtInFunctionChild, NodeState nodeState)
    {
        switch (builtInFunctionChild.getNodeType())
        {
        case QueryParserTreeConstants.JJTLOWEREXP: // lower
            // lower and upper work on the toString form of any value, using the default locale of
            // the JVM.
            nodeState.value = nodeState.value.toString().toLowerCase();
            break;
        case QueryParserTreeConstants.JJTUPPEREXP: // upper
            nodeState.value = nodeState.value.toString().toUpperCase();
            break;
        case QueryParserTreeConstants.JJTABSEXP: // abs
            // Math.abs leaves Integer.MIN_VALUE negative.
            if (nodeState.value instanceof Integer)
                nodeState.value = Math.abs(((Integer) nodeState.value).intValue());
            else
                nodeState.value = Math.abs(((Double) nodeState.value).doubleValue());
            break;
        default:
            logger.error("Unhandled property function type "
                    + builtInFunctionChild.getNodeType() + ", "
                    + ((SimpleNode) builtInFunctionChild).getText());
            break;
        }
    }

    /**
     * Internal structure for the filter expression value updated during the
     * processing of the filter expression. if valueSet is false, then node has
     * not been trying to set a value or the value set is null. if valueSet is
     * true and null value, then it represents unknown.
     */
    public static class NodeState
    {
        /**
         * type is only used during verification, as the class of a sample value or list element.
         */
        protected Object value;
        protected Class type;
        protected boolean valueSet;
    }
}
