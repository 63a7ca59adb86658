package com.fentanix.apiimpl.query.parser;

/**
 * One option of OPTIONS(...): its name as written and its integer value, 0 when none is given.
 */
public class Option extends SimpleNode
{
    private String optionName = null;
    private int optionValue = 0;

    public Option(int id)
    {
        super(id);
    }

    public String getOptionName()
    {
        return optionName;
    }

    void setOptionName(String optionName)
    {
        this.optionName = optionName;
    }

    public int getOptionValue()
    {
        return optionValue;
    }

    void setOptionValue(int optionValue)
    {
        this.optionValue = optionValue;
    }
}
