package com.fentanix.apiimpl.query.parser;

/**
 * One WITH condition of a FROM class. WITH INCLUDESUBCLASSES and WITH EXCLUDESUBCLASSES set
 * excludeSubclasses (false and true); WITH ALLACCESSGRANTED(n) sets allAccessGranted. The one not
 * given is null.
 */
public class WithCondition extends SimpleNode
{
    private Boolean excludeSubclasses = null;
    private Integer allAccessGranted = null;

    public WithCondition(int id)
    {
        super(id);
    }

    public Boolean getExcludeSubclasses()
    {
        return excludeSubclasses;
    }

    void setExcludeSubclasses(Boolean excludeSubclasses)
    {
        this.excludeSubclasses = excludeSubclasses;
    }

    public Integer getAllAccessGranted()
    {
        return allAccessGranted;
    }

    void setAllAccessGranted(Integer allAccessGranted)
    {
        this.allAccessGranted = allAccessGranted;
    }
}
