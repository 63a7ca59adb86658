/*
 * Fixed label instances: the private constructor means the class itself creates exactly four, one
 * per static field, and toString returns each label.
 */
package com.fentanix.engine.security;

public class LDAPEntryType
{
	private String mEntryType;
	
	private LDAPEntryType(String type)
	{
		mEntryType = type;
	}
	
	@Override
	public String toString()
	{
		return(mEntryType);
	}
	
	public static LDAPEntryType Unsupported = new LDAPEntryType("unsupported");
	public static LDAPEntryType User = new LDAPEntryType("user");
	public static LDAPEntryType Group = new LDAPEntryType("group");
	public static LDAPEntryType DynamicGroup = new LDAPEntryType("dynamicGroup");
}
