package com.fentanix.apiimpl.query.parser;

/**
 * A node of the tree that {@link QueryParser} builds from a query. Every node has a node type, one
 * of the ids in {@link QueryParserTreeConstants}, a parent (null for the root) and an ordered list
 * of children.
 */
public interface Node
{
    /** Returns the node type, one of the ids in {@link QueryParserTreeConstants}. */
    int getNodeType();

    /** Returns the parent of this node, or null for a root. */
    Node jjtGetParent();

    /** Returns the child at index <code>i</code>. */
    Node jjtGetChild(int i);

    /** Returns the number of children. */
    int jjtGetNumChildren();
}
