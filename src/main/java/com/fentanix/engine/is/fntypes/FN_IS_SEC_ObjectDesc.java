package com.fentanix.engine.is.fntypes;

/**
 * Description of a security object of an IS system, as held by FN_IS_SEC_AccessRestrictions.
 */
public class FN_IS_SEC_ObjectDesc
{
    public FN_IS_SEC_ObjectDesc()
    {
    }
}
