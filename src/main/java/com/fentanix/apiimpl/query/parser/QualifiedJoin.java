package com.fentanix.apiimpl.query.parser;

/**
 * A join: three children, the left side (a FromClass or a QualifiedJoin), the right FromClass
 * and the ON ComparisonPredicate. The join type is 0 for [INNER] JOIN, 1, 2 and 3 for LEFT, RIGHT and
 * FULL JOIN, and 5, 6 and 7 for LEFT, RIGHT and FULL OUTER JOIN.
 */
public class QualifiedJoin extends SimpleNode
{
    private int joinType = 0;

    public QualifiedJoin(int id)
    {
        super(id);
    }

    public int getJoinType()
    {
        return joinType;
    }

    void setJoinType(int joinType)
    {
        this.joinType = joinType;
    }
}
