/*
 * Mutable holder for one LDAPCacheMissCase, so a callee can report a reason through a shared
 * object; it starts as NotSet.
 */
package com.fentanix.engine.security;

public class LDAPCacheMissCaseWrapper
{
	private LDAPCacheMissCase mLdapCacheMissCase;

	public LDAPCacheMissCaseWrapper()
	{
		mLdapCacheMissCase = LDAPCacheMissCase.NotSet;
	}
	
	public LDAPCacheMissCase getLdapCacheMissCase()
	{
		return(mLdapCacheMissCase);
	}
	
	public void setLdapCacheMissCase(LDAPCacheMissCase ldapCacheMissCase)
	{
		mLdapCacheMissCase = ldapCacheMissCase;
	}
}
