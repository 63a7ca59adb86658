package com.fentanix.apiimpl.authentication.util;

import com.sun.security.auth.UserPrincipal;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;

/**	The application server side of a login module: fills the callbacks
	through the container's callback handler, and stages the user's
	principal and credentials in LmState until commit moves them into the
	subject. It uses only the JAAS contract, which every supported
	application server keeps.
*/
public class J2EEAuthnUtil
{
	/**	The single instance.
	*/
	private static final J2EEAuthnUtil instance = new J2EEAuthnUtil();

	protected J2EEAuthnUtil()
	{
	}

	/**	Get the instance.
	*/
	public static J2EEAuthnUtil getInstance()
	{
		return instance;
	}

	/**	True if logins should be cached by their credential. The container
		runs the login module for every call, passing the same Kerberos
		token again; the GSS acceptor rejects a token it has seen before
		as a replay, so a repeated token must be answered from the cache.
	*/
	public boolean isCachingNeeded()
	{
		return true;
	}

	/**	True if the service ticket's SPN must match the name of the TGT
		login. The acceptor looks up the service key by the server name in
		the ticket, and the TGT login holds the keys of the login name only.
	*/
	public boolean isTicketsSPNToMatchLogins()
	{
		return true;
	}

	/**	Fill the callbacks through the container's callback handler.
		@return false if nothing was provided: there is no handler, or
			every callback came back empty.
		@throws Exception if the handler fails.
	*/
	public boolean handleServerCallbacks( LmState state, Callback[] callbacks )
		throws Exception
	{
		if( state.callbackHandler == null ) return false;

		state.callbackHandler.handle( callbacks );

		for( int i=0; i<callbacks.length; i++ )
		{
			Callback cb = callbacks[i];
			if( cb instanceof NameCallback )
			{
				String name = ((NameCallback) cb).getName();
				if( name != null && name.length() != 0 ) return true;
			}
			else if( cb instanceof PasswordCallback )
			{
				if( ((PasswordCallback) cb).getPassword() != null ) return true;
			}
		}
		return false;
	}

	/**	Stage a user principal of the given name for the subject.
	*/
	public void addUserPrincipal( LmState state, String name )
	{
		state.newPrincipals.add( new UserPrincipal( name ) );
	}

	/**	Stage the principal and credentials of a validated login.
		@return true if there is a user to log in.
	*/
	public boolean precommitServerLogin( LmState state )
	{
		if( state.princName == null ) return false;

		addUserPrincipal( state, state.princName );
		if( state.extraCred != null )
			state.newPrivateCredentials.add( state.extraCred );
		return true;
	}

	/**	Move the staged principals and credentials into the subject.
		@return true if the subject was populated.
	*/
	public boolean commitServerLogin( LmState state )
	{
		Subject subject = state.subject;
		if( subject == null ) return false;

		subject.getPrincipals().addAll( state.newPrincipals );
		subject.getPublicCredentials().addAll( state.newPublicCredentials );
		subject.getPrivateCredentials().addAll( state.newPrivateCredentials );
		return true;
	}

	/**	Take what this login added out of the subject and forget it.
	*/
	public void cleanupLogin( LmState state )
	{
		Subject subject = state.subject;
		if( subject != null && !subject.isReadOnly() )
		{
			subject.getPrincipals().removeAll( state.newPrincipals );
			subject.getPublicCredentials().removeAll( state.newPublicCredentials );
			subject.getPrivateCredentials().removeAll( state.newPrivateCredentials );
		}
		state.newPrincipals.clear();
		state.newPublicCredentials.clear();
		state.newPrivateCredentials.clear();
	}
}
