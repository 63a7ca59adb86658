/*
 * Removes parts of a parsed WHERE clause that refer to properties the given AdHocTableInfo reports
 * as not queryable. pruneWhereClause wraps the table info in a private pruner and walks the
 * clause's first child through pruneNode, which recurses over the tree. A removed subtree is
 * signalled upward by returning the shared PRUNED_NODE sentinel, compared by identity. AND nodes
 * are rebuilt from their surviving children, while OR, NOT, comparisons and similar nodes are
 * dropped whole once any operand is dropped.
 */
package com.fentanix.engine.retrieve;

import com.fentanix.api.constants.Cardinality;
import com.fentanix.apiimpl.query.parser.Node;
import com.fentanix.apiimpl.query.parser.PropertyExp;
import com.fentanix.apiimpl.query.parser.PropertySpec;
import com.fentanix.apiimpl.query.parser.QueryParserTreeConstants;
import com.fentanix.apiimpl.query.parser.SimpleNode;
import com.fentanix.apiimpl.query.parser.WhereClause;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.metadatacache.PropertyInfo;
import com.fentanix.engine.util.Logger;

/**
 * This class implements a shallow pruning of search tree nodes that don't apply to the
 * current table associated with this query object.
 */

public class QueryPruner
{
    /** Log for debugging */
    private static Logger logger = Logger.getLogger(QueryPruner.class, SubSystem.Search);

    /**
     * Table info whose merged-property lookup decides whether a named property is known and
     * whether it may be queried.
     */
    private AdHocTableInfo ahti;

    /** Use this to detect pruning a node top down */
    private static SimpleNode PRUNED_NODE = new SimpleNode(0);

    /**
     * Prune a WHERE clause.
     * @param clauseIn
     * @param ahti
     * @return null if the whole clause was pruned, clauseIn if nothing changed, else a new clause
     */
    public static WhereClause pruneWhereClause(WhereClause clauseIn, AdHocTableInfo ahti) {
        QueryPruner pruner = new QueryPruner(ahti);
        SimpleNode prunedNode = pruner.pruneNode(clauseIn.jjtGetChild(0));
        
        // The sentinel at the root means every condition was removed, so the caller gets null
        // instead of an empty clause.
        if (prunedNode == PRUNED_NODE) {
            return null;
        }
        else if (prunedNode == clauseIn.jjtGetChild(0)) {
            return clauseIn;
        }
        
        // create a new clause object
        WhereClause clauseOut = new WhereClause(clauseIn.getNodeType());
        clauseOut.jjtAddChild(prunedNode, 0);
        return clauseOut;
    }

    private QueryPruner(
        AdHocTableInfo ahti)
    {
        this.ahti = ahti;
    }

    private SimpleNode pruneNode(Node node) {
        SimpleNode simpleNode = (SimpleNode)node;
        switch (simpleNode.getNodeType()) {
        case QueryParserTreeConstants.JJTPROPERTYEXP:
            {
                // For a property expression, only its first child decides the outcome; other kinds
                // of first child are kept unchanged.
                SimpleNode subNode = (SimpleNode)node.jjtGetChild(0);
                switch (subNode.getNodeType()) {
                case QueryParserTreeConstants.JJTFUNCTIONEXP:
                    // A function inside a property expression is dropped when any of its arguments
                    // is dropped.
                    SimpleNode subPruned = pruneNode(subNode);
                    if (subPruned == PRUNED_NODE) {
                        tracePruned(node);
                        return PRUNED_NODE;
                    }
                    else {
                        return simpleNode;
                    }
                case QueryParserTreeConstants.JJTPROPERTYSPEC:
                    return prunePropertyNode(simpleNode);
                default:
                    return simpleNode;
                }
            }

        case QueryParserTreeConstants.JJTFUNCTIONEXP:
        case QueryParserTreeConstants.JJTBUILTINFUNCTION:
        case QueryParserTreeConstants.JJTOR:
        case QueryParserTreeConstants.JJTNOT:
        case QueryParserTreeConstants.JJTCOMPARISONPREDICATE:
        case QueryParserTreeConstants.JJTARITHEXP:
        case QueryParserTreeConstants.JJTUNARYMINUSEXP:
        case QueryParserTreeConstants.JJTLIKEPREDICATE:
        case QueryParserTreeConstants.JJTNULLTEST:
        case QueryParserTreeConstants.JJTINTEST:
        case QueryParserTreeConstants.JJTINTERSECTSPREDICATE:
        case QueryParserTreeConstants.JJTLOWEREXP:
        case QueryParserTreeConstants.JJTUPPEREXP:
        case QueryParserTreeConstants.JJTABSEXP:
            // A single pruned operand removes the whole node. For example, OR(A, B) with B pruned
            // becomes PRUNED_NODE, which an enclosing AND can then drop, leaving only its other
            // conditions.
            for (int idx = 0; idx < node.jjtGetNumChildren(); idx++) {
                SimpleNode childPrune = pruneNode(node.jjtGetChild(idx));
                if (childPrune == PRUNED_NODE) {
                    tracePruned(node);
                    return PRUNED_NODE;
                }
            }
            return simpleNode;

        case QueryParserTreeConstants.JJTAND:
            return pruneAndOperator(simpleNode);
        
        case QueryParserTreeConstants.JJTISCLASS:
        case QueryParserTreeConstants.JJTISOFCLASS:
            return simpleNode;

        case QueryParserTreeConstants.JJTISMODIFIED:
            return simpleNode;
            
        case QueryParserTreeConstants.JJTSATISFIESPREDICATE:
            {
                // A satisfies predicate is dropped when its property is known but is not a list
                // property or is not queryable; an unknown property (null info) keeps the node.
                PropertyExp propNode = (PropertyExp)node.jjtGetChild(0);
                SimpleNode propSpecNode = (SimpleNode)propNode.jjtGetChild(0);
                PropertyInfo pi = getPropertyInfo(propSpecNode);
                if (pi != null && 
                    (pi.getCardinality() != Cardinality.LIST ||
                    !pi.isQueryable())) {
                    tracePruned(node);
                    return PRUNED_NODE;
                }
                else {
                    return simpleNode;
                }
            }

        case QueryParserTreeConstants.JJTOBJECTEXP:
        case QueryParserTreeConstants.JJTTIMESPANEXP:
        case QueryParserTreeConstants.JJTNOWEXP:
            return simpleNode;
            
        case QueryParserTreeConstants.JJTLITERAL:
        case QueryParserTreeConstants.JJTLITERALLIST:
        case QueryParserTreeConstants.JJTOBJECTLIST:
            return simpleNode;
            
        default:
            return simpleNode; 
        }
    }

    private SimpleNode prunePropertyNode(
        SimpleNode node)
    {
        // Unknown properties are kept; only a known, non-queryable property is pruned.
        PropertyInfo pi = getPropertyInfo(node.jjtGetChild(0));
        if (pi != null &&
            !pi.isQueryable()) {
            tracePruned(node);
            return PRUNED_NODE;
        }
        else {
            return node;
        }
    }
    
    private SimpleNode pruneAndOperator(
        SimpleNode node)
    {
        // Builds a fresh node each time. For example, an AND with three children whose middle
        // child is pruned yields a two-child AND at indices 0 and 1.
        SimpleNode prunedNode = new SimpleNode(node.getNodeType());

        int iNewChild = 0;
        for (int idx = 0; idx < node.jjtGetNumChildren(); idx++) {
            SimpleNode prunedSub = pruneNode(node.jjtGetChild(idx));
            if (prunedSub != PRUNED_NODE) {
                // iNewChild advances only for kept children, so child indices stay contiguous with
                // no gaps.
                prunedNode.jjtAddChild(prunedSub, iNewChild);
                iNewChild++;
            }
        }
        // If every child was pruned, the AND itself is pruned rather than left empty.
        if (iNewChild == 0) {
            tracePruned(node);
            return PRUNED_NODE;
        }
        else {
            return prunedNode;
        }
    }

    private PropertyInfo getPropertyInfo(Node node) {
        String propertyName = null;
        
        // A PropertySpec supplies its property name and any other SimpleNode its text; nodes of
        // neither type give null, which callers treat as "keep".
        if (!(node instanceof PropertySpec) && !(node instanceof SimpleNode)) {
            return null;
        }
        else if (node instanceof PropertySpec) {
            propertyName = ((PropertySpec)node).getPropertyName();
        }
        else {
            propertyName = ((SimpleNode)node).getText();
        }
        
        // The no-error lookup returns null for names the table info does not know.
        return ahti.getMergedPropertyNoError(propertyName);
    }

private static void tracePruned(
    Node node)
{
    // Checking the trace level first avoids building the message string when detail tracing is
    // off.
    if (logger.isDetailTraceEnabled()) {
        logger.traceDetail("Pruning node: " + node.toString());
    }
}
}
