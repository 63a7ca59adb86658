package com.fentanix.apiimpl.query.parser;

/**
 * One class of the FROM clause: its name or id as written, its alias or null, and one WithCondition
 * child per WITH condition.
 */
public class FromClass extends SimpleNode
{
    private String classId = null;
    private String classAlias = null;

    public FromClass(int id)
    {
        super(id);
    }

    public String getClassId()
    {
        return classId;
    }

    void setClassId(String classId)
    {
        this.classId = classId;
    }

    public String getClassAlias()
    {
        return classAlias;
    }

    void setClassAlias(String classAlias)
    {
        this.classAlias = classAlias;
    }
}
