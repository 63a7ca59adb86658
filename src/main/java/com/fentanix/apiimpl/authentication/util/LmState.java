package com.fentanix.apiimpl.authentication.util;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;

/**	State of one login module instance, shared with the J2EE layer
	(J2EEAuthnUtil) that fills the callbacks and moves the new principals
	and credentials into the subject.
*/
public class LmState
{
	/**	Subject to populate at commit time.
	*/
	public Subject subject;

	/**	Handler that supplies the name and credential.
	*/
	public CallbackHandler callbackHandler;

	/**	State shared among the login modules of a configuration.
	*/
	public Map sharedState;

	/**	Options of the login module's configuration entry.
	*/
	public Map options;

	/**	True if debugging messages are wanted.
	*/
	public boolean isDebug;

	/**	Principals to add to the subject at commit time.
	*/
	public Set newPrincipals = new HashSet();

	/**	Public credentials to add to the subject at commit time.
	*/
	public Set newPublicCredentials = new HashSet();

	/**	Private credentials to add to the subject at commit time.
	*/
	public Set newPrivateCredentials = new HashSet();

	/**	Full user name, as given by the login.
	*/
	public String fullName;

	/**	Qualified principal name.
	*/
	public String princName;

	/**	User name without realm.
	*/
	public String shortName;

	/**	Kerberos realm of the user.
	*/
	public String realm;

	/**	Extra credential of the login (for example an established
		GSSContext), or null.
	*/
	public Object extraCred;

	/**	Lifetime of the credential in seconds.
	*/
	public int lifetime;
}
