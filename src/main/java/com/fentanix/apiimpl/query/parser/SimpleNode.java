package com.fentanix.apiimpl.query.parser;

/**
 * Base class of all nodes of a parsed query. A node holds its type, its parent, its children, the
 * first and last token of the query text it was parsed from, and a text. The text is the part of
 * the query the node spans, unless the node keeps a value there instead (a literal's value, a
 * content test's search string, an operator's symbol, a class test's name).
 * <p>
 * Nodes built by the engine rather than by the parser have no tokens, and their text is null
 * until it is set.
 */
public class SimpleNode implements Node
{
    protected int id;
    protected Node parent;
    protected Node[] children;
    protected String text;
    protected Token firstToken;
    protected Token lastToken;

    public SimpleNode(int id)
    {
        this.id = id;
    }

    public int getNodeType()
    {
        return id;
    }

    public void jjtSetParent(Node n)
    {
        parent = n;
    }

    public Node jjtGetParent()
    {
        return parent;
    }

    /**
     * Puts <code>n</code> at index <code>i</code>, replacing the child there. The child list grows
     * as needed; slots skipped over hold null. The parent of <code>n</code> is not changed.
     */
    public void jjtAddChild(Node n, int i)
    {
        if (children == null)
        {
            children = new Node[i + 1];
        }
        else if (i >= children.length)
        {
            Node[] c = new Node[i + 1];
            System.arraycopy(children, 0, c, 0, children.length);
            children = c;
        }
        children[i] = n;
    }

    public Node jjtGetChild(int i)
    {
        return children[i];
    }

    public int jjtGetNumChildren()
    {
        return (children == null) ? 0 : children.length;
    }

    public String getText()
    {
        return text;
    }

    public void setText(String text)
    {
        this.text = text;
    }

    /** Returns the first token of the query text this node was parsed from, or null. */
    public Token getFirstToken()
    {
        return firstToken;
    }

    /** Returns the last token of the query text this node was parsed from, or null. */
    public Token getLastToken()
    {
        return lastToken;
    }

    void setTokens(Token first, Token last)
    {
        this.firstToken = first;
        this.lastToken = last;
    }

    /** Returns the node's name, followed by its text when it has one. */
    public String toString()
    {
        String name = (id >= 0 && id < QueryParserTreeConstants.jjtNodeName.length)
                ? QueryParserTreeConstants.jjtNodeName[id] : ("#" + id);
        return (text == null) ? name : (name + ": " + text);
    }

    public String toString(String prefix)
    {
        return prefix + toString();
    }

    /** Prints this node and, indented one more space each level, its subtree to standard output. */
    public void dump(String prefix)
    {
        System.out.println(toString(prefix));
        for (int i = 0; i < jjtGetNumChildren(); i++)
        {
            SimpleNode n = (SimpleNode)children[i];
            if (n != null)
            {
                n.dump(prefix + " ");
            }
        }
    }
}
