package com.fentanix.engine.authentication.kerberos.login;

import com.fentanix.apiimpl.authentication.util.AuthnUtil;
import com.fentanix.apiimpl.authentication.util.B64;
import com.fentanix.apiimpl.authentication.util.J2EEAuthnUtil;
import com.fentanix.apiimpl.authentication.util.KrbAuthnUtil;
import com.fentanix.apiimpl.authentication.util.LmState;
import com.fentanix.apiimpl.exception.ExceptionAuthn;
import com.fentanix.apiimpl.util.J2EEType;
import com.fentanix.engine.authentication.kerberos.asn1.Der;
import com.fentanix.engine.authentication.kerberos.asn1.DerWalker;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.Principal;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;

/**	JAAS login module validating Kerberos v5 AP-REQ credentials on the
	server side.
*/
public class KrbServiceLoginModule implements LoginModule
{
	/**	State shared with J2EE layers.
	*/
	private LmState state = new LmState();

	/**	Flag that identity assertion mode is used.
	*/
	private boolean isIdentityAssertion;

	/**	Flag set to true to output debugging messages.
	*/
	private boolean isDebug;

	/**	Flag whether to store the established GssContext in constructed Subject.
	*/
	private boolean isStoreGssContext;

	/**	Flag whether to use service ticket's SPN to perform login.
	*/
	private boolean isLoginUsingTicketSpn;

	/**	Flag whether to use the short name (the part before the first '@')
		as principal name.
	*/
	private boolean isUseShortNameAsPrincipal;

	/**	Account name being used for the service itself.
		If null the short host name will be added to the FNCEWS_ prefix.
	*/
	private String serviceAccountName;

	/**	Name of the login-configuration entry against which TGT login is to
		be attempted. If null the default configuration is used.
	*/
	private String tgtLoginConfigName;

	/**	Path to a keytab containing the entry for the service account, against
		which a keytab-based login is to be attempted.
	*/
	private String keytabPath;

	/**	Flags whether the login and commit phases have been successful.
	*/
	private boolean loginOk, commitOk;

	/**	Byte array containing the Kerberosv5_AP-REQ.
	*/
	private byte[] apReq;

	/**	DER tree of the apReq.
	*/
	private Der apReqDer;

	/**	Last parsed service ticket realm.
	*/
	private String ticketRealm;

	/**	Last parsed service ticket SPN.
	*/
	private String ticketSPN;

	/**	The host name (short name).
	*/
	private static String hostName;

	/**	Login cache size.
	*/
	private static int cacheSize = -1;

	/**	Kerberos 5 OID string.
	*/
	private static final String KRB5_OID_STRING = "1.2.840.113554.1.2.2";

	/**	Default service account name prefix.
	*/
	private static final String HOST_PREFIX = "FNCEWS_";

	/**	Minimum number of input characters to be considered a Kerberosv5_AP-REQ.
	*/
	private static final int MIN_CREDENTIALS_LENGTH = 800;

	/**	Minimum number of decoded bytes to be considered a Kerberosv5_AP-REQ.
	*/
	private static final int MIN_AP_REQ_LENGTH = 600;

	/**	Default cache size.
	*/
	private static final int DEFAULT_CACHE_SIZE = 100;

	/**	Log message prefix.
	*/
	private static final String FNAME = "[KrbServiceLoginModule] ";

	/**	Zero length byte array.
	*/
	private static final byte[] NOBYTES = new byte[0];

	
	/**	Constructor.
	*/
	public KrbServiceLoginModule()
	{
	}

	/**	Initialize the login module.
		@param subject to populate at login time.
		@param handler that can be invoked to prompt the user for input.
		@param sharedState should be initialized before ever using.
		@param options specified in configuration file for this login module.
	*/
	public void initialize( Subject subject, CallbackHandler handler,
		Map sharedState, Map options )
	{
		state.subject = subject;
		state.callbackHandler = handler;
		state.sharedState = sharedState;
		state.options = options;

		/*
		**	Get all config properties.
		*/
		isDebug = getBoolOption( "debug" );
		isUseShortNameAsPrincipal = getBoolOption( "useShortNameAsPrincipal" );
		isStoreGssContext = getBoolOption( "storeGssContext" );
		isLoginUsingTicketSpn = getBoolOption( "loginUsingTicketSpn" );
		
		serviceAccountName = getStrOption( "serviceAccountName" );
		tgtLoginConfigName = getStrOption( "tgtLoginConfigName" );
		keytabPath = getStrOption( "keytabPath" );
		// Accept either spelling of the keytab option.
		if( keytabPath == null ) keytabPath = getStrOption("keyTabPath");
		
		String serverType = getStrOption( "serverType" );
		// This must precede the identity assertion check below, which reads the app server type.
		if( serverType != null ) J2EEType.setAppServer( serverType );

		int cs = getIntOption( "cacheSize" );
		// Only the first non-negative value is kept, because the value is static and the cache is
		// sized only once per class load.
		if( cs >= 0 && cacheSize == -1 )
			cacheSize = cs;

		if( isDebug ) AuthnUtil.setSysOutMode();

		/*
		**	Determine the supported authn mode. Identity assertion is only
		**	used with app server type 3.
		*/
		isIdentityAssertion = getBoolOption( "IdentityAssertion" ) &&
			J2EEType.getAppServerType() == 3;

		if( isDebug )
		{
			String cstr = "";
			if( cacheSize >= 0 && J2EEAuthnUtil.getInstance().isCachingNeeded() )
				cstr = ", cacheSize: " + Integer.toString(cacheSize);

			AuthnUtil.log( FNAME + "debug: " + isDebug +
				", useShortNameAsPrincipal: " + isUseShortNameAsPrincipal +
				", serverType: " + serverType +
				", serviceAccountName: " + serviceAccountName +
				", keytabPath: " + keytabPath +
				", tgtLoginConfigName: " + tgtLoginConfigName +
				", storeGssContext: " + isStoreGssContext +
				", loginUsingTicketSpn: " + isLoginUsingTicketSpn + cstr );
		}

		state.isDebug = isDebug;
	}

	private boolean getBoolOption( String name )
	{
		String opt = (String) state.options.get( name );
		if( opt == null ) return false;
		// Matching ignores case; a missing or other value means false.
		return opt.toUpperCase(Locale.ENGLISH).equals("TRUE");
	}

	private String getStrOption( String name )
	{
		String opt = (String) state.options.get( name );
		// An empty option counts as absent.
		if( opt != null && opt.length() == 0 ) opt = null;
		return opt;
	}

	private int getIntOption( String name )
	{
		int ans = -1;
		String opt = (String) state.options.get( name );
		if( opt != null && opt.length() != 0 )
		try{ ans = Integer.parseInt(opt); }catch(Exception e){}
		return ans;
	}

	/**	Attempt to login the principal specified by PasswordCallback.
		@return true if login succeeded.
		@throws javax.security.auth.login.LoginException if the login attempt
			fails due to invalid credentials.
	*/
	public boolean login() throws LoginException
	{
		PasswordCallback pcb = null;
		J2EEAuthnUtil j2ee = J2EEAuthnUtil.getInstance();

		this.loginOk = false;
		// Clear entries left by an earlier attempt on this instance.
		state.newPrincipals.clear();
		state.newPublicCredentials.clear();
		state.newPrivateCredentials.clear();

		/*
		**	Get username and/or password from user.
		*/
		Callback[] callbacks = null;

		// Identity assertion asks only for a name; no credential is requested.
		if( isIdentityAssertion )
		{
			callbacks = new Callback[1];
		}
		else
		{
			callbacks = new Callback[2];
			pcb = new PasswordCallback( "Kerberosv5_AP_REQ", true );
			callbacks[1] = pcb;
		}

		NameCallback ncb = new NameCallback( "user name:" );
		callbacks[0] = ncb;

		try
		{
			/*
			**	Let the J2EE specific code fill the callbacks.
			**	This call may return false to indicate that nothing has been
			**	provided (usually the password); the login then succeeds
			**	without further action.
			*/
			if( !j2ee.handleServerCallbacks( state, callbacks ) ) return true;
		}
		catch( Exception e )
		{
			String msg = ExceptionAuthn.SECURITY_CALLBACK_EXCEPTION.toString(
				new Object[]{ e.getLocalizedMessage() } );

			AuthnUtil.error( FNAME + msg );
			throw (LoginException) new LoginException(msg).initCause(e);
		}
		
		if( isDebug )
		{
			String name = ncb.getName();
			if( name == null || name.length() == 0 ) name = "<none>";
			AuthnUtil.log( FNAME + "callback name: " + name );
		}

		/*
		**	Identity assertion.
		*/
		if( isIdentityAssertion )
		{
			String name = ncb.getName();
			if( name == null || name.length() == 0 )
			{
				String msg = ExceptionAuthn.SECURITY_IDENTITY_ASSERTION_NAME_NULL.toString();
				AuthnUtil.error( FNAME + msg );
				throw new LoginException();
			}

			//	The complete name of the user.
			this.loginOk = true;
			// The asserted name is taken as given, with no Kerberos check.
			state.fullName = ncb.getName();

			/*
			**	Assemble the User object, populate the subject's principal
			**	field.
			*/
			j2ee.addUserPrincipal( state, state.fullName );

			return true;		//	Successful.
		}

		/*
		**	Use the password credential as Kerberos v5 AP-REQ.
		*/
		char pcred[] = pcb.getPassword();
		if( pcred == null )
		{
			String msg = ExceptionAuthn.SECURITY_CREDENTIAL_NULL.toString();
			if( isDebug ) AuthnUtil.log( FNAME + msg );
			throw new LoginException(msg);
		}

		/*
		**	Check basic size and content criteria.
		*/
		if( pcred.length < MIN_CREDENTIALS_LENGTH )
		{
			String msg = ExceptionAuthn.SECURITY_CREDENTIAL_TOO_SHORT_FOR_AP_REQ.toString();
			if( isDebug ) AuthnUtil.log( FNAME + msg );
			// Returning false lets another login module handle the credential; short input is not
			// an error here.
			return false;
		}

		apReq = B64.decodeToBytes( pcred );

		if( apReq == null || apReq.length < MIN_AP_REQ_LENGTH )
		{
			String msg = ExceptionAuthn.SECURITY_CREDENTIAL_TOO_SHORT_FOR_AP_REQ.toString();
			if( isDebug ) AuthnUtil.log( FNAME + msg );
			return false;
		}

		if( isDebug )
			AuthnUtil.log( FNAME + "credential size: " + pcred.length +
				", decoded size: "+ apReq.length );
		
		try
		{
			/*
			**	Determine whether this user has logged in before.
			*/
			Bytes apReqKey = null;

			if( Caching.isNeeded )
			{
				// The key copies the decoded bytes before checkApReq or fixupApReq may rewrap or
				// patch apReq, so a repeated identical credential hits the same entry and later
				// zeroing of apReq leaves the key intact.
				apReqKey = new Bytes( apReq );

				if( Caching.get( apReqKey, state ) )
				{
					if( isDebug ) AuthnUtil.log( FNAME +
						"reusing cached login for principal: " + state.princName );
					// A cache hit skips GSS validation; state was refilled from the entry stored
					// by an earlier full login under the same options while its ticket lasts.
					this.loginOk = j2ee.precommitServerLogin( state );

					/*
					**	Erase traces of the credential for the login call.
					*/
					for( int i=0; i<apReq.length; i++ ) apReq[i] = 0;
					return loginOk;
				}
			}

			/*
			**	Check for a valid general Kerberos token.
			*/
			try
			{
				checkApReq();
			}
			catch( LoginException le )
			{
				/*
				**	If the credential looks like a user authz token, the
				**	failure is reported.
				*/
				boolean isAuthzToken = pcred[0] == 'Y' && pcred[1] == 'I';
				// pcred has at least 800 characters here, so reading two characters is within
				// bounds.
				if( isAuthzToken ) throw le;

				/*
				**	Otherwise the token is left to another login module.
				*/
				if( isDebug ) AuthnUtil.log( FNAME +
					"credential is apparently not a Kerberos AP-REQ, skipping" );
				// Returning false instead of throwing lets another login module in the
				// configuration try this credential.
				return false;
			}

			/*
			**	Get rid of the cleartext AP-REQ.
			*/
			pcb.clearPassword();

			if( isDebug ) AuthnUtil.log( FNAME + "credential SPN: " + ticketSPN );

			/*
			**	Get the TGT subject from the specified service account name.
			*/
			Subject tgt = null;
			String loginName = null;

			try
			{
				if( isLoginUsingTicketSpn )					//	TGT spn = ticket spn.
				{
					loginName = ticketSPN;
				}
				else
				{
					if( serviceAccountName == null )
					{
						/*
						**	Default service account name is the prefix
						**	followed by the short host name.
						*/
						if( hostName == null )
						{
							// hostName is static, so the host lookup happens once per class load
							// and is shared by all instances, e.g. "abc.def" becomes "abc".
							String host = InetAddress.getLocalHost().getHostName();
							int dot = host.indexOf( '.' );
							// A name with no dot, or one starting with a dot, is used whole.
							if( dot > 0 )
							{
								String oldHost = host;
								host = host.substring( 0, dot );
								if( isDebug ) AuthnUtil.log( FNAME +
									"FQDN host name: " + oldHost + ", short name: " + host );
							}
							else if( isDebug )
							{
								AuthnUtil.log( FNAME + "host name: " + host );
							}
							hostName = host;
						}
						// Stored in the instance field, so later logins by this instance reuse it,
						// e.g. "FNCEWS_abc".
						serviceAccountName = HOST_PREFIX + hostName;
					}
					loginName = serviceAccountName;
				}

				/*
				**	If no realm specified in the login name, default
				**	to the realm of the service ticket.
				*/
				if( loginName.indexOf('@') < 0 )
					loginName += '@' + ticketRealm;

				if( isDebug ) AuthnUtil.log( FNAME + "TGT login to: " + loginName +
					", config: " + ( tgtLoginConfigName != null ? tgtLoginConfigName : "<default>" ) );

				tgt = KrbAuthnUtil.tgtLogin( loginName, null, tgtLoginConfigName,
					keytabPath, null, isDebug );

				// Use the name of the first principal in the TGT subject, which fixupApReq
				// compares against the ticket SPN.
				loginName = ((Principal) tgt.getPrincipals().toArray()[0]).getName();

				if( isDebug ) AuthnUtil.log( FNAME + "TGT's principal name: " + loginName );
			}
			catch( LoginException le )
			{
				String msg = ExceptionAuthn.SECURITY_FAILED_INITIAL_SPN_LOGIN.toString(
					new Object[]{ le.getLocalizedMessage() } );
				throw (FailedLoginException) new FailedLoginException(msg).initCause( le );
			}
			catch( UnknownHostException uhe )
			{
				String msg = ExceptionAuthn.SECURITY_FAILED_INITIAL_SPN_LOGIN.toString(
					new Object[]{ uhe.getLocalizedMessage() } );
				throw (LoginException) new LoginException(msg).initCause( uhe );
			}

			/*
			**	GSS-API local login step: verify the Kerberosv5_AP_REQ.
			*/
			try
			{
				// With loginUsingTicketSpn the login name already comes from the ticket SPN, so no
				// patch is attempted.
				if( !isLoginUsingTicketSpn && j2ee.isTicketsSPNToMatchLogins() )
				{
					/*
					**	The app server requires the ticket's SPN to match the
					**	TGT's login name; patch the ticket if they differ.
					*/
					fixupApReq( loginName );
				}

				if( isDebug ) AuthnUtil.log( FNAME + "beginning GSS-API AP_REQ validation" );

				// Runs the acceptor inside the TGT subject; the returned context, or null, becomes
				// state.extraCred.
				state.extraCred = Subject.doAs( tgt, new ApReqHandler() );

				this.loginOk = j2ee.precommitServerLogin( state );

				if( isDebug ) AuthnUtil.log( FNAME + "precommit returned " + loginOk );

				// The entry is stored whatever precommitServerLogin returned.
				if( apReqKey != null && Caching.isNeeded )
					Caching.put( apReqKey, state );

				/*
				**	Erase traces of the Kerberosv5_AP_REQ.
				*/
				for( int i=0; i<apReq.length; i++ ) apReq[i] = 0;
			}
			catch( PrivilegedActionException pae )
			{
				Throwable t = pae.getCause();
				if( t == null ) t = pae;

				String msg = ExceptionAuthn.SECURITY_FAILED_GSS_ACCEPTING_CONTEXT.toString(
					new Object[]{ t.getLocalizedMessage() } );

				// A LoginException from ApReqHandler, such as a context that did not complete,
				// passes through unchanged.
				if( t instanceof LoginException )
					throw (LoginException) t;

				throw (FailedLoginException) new FailedLoginException(msg).initCause( t );
			}

			/*
			**	Replace username with what we parsed in parseUser().
			*/
			ncb.setName( state.princName );

			return loginOk;
		}
		catch( Exception e )
		{
			LoginException err = null;
			String msg = e.getLocalizedMessage();

			if( e instanceof LoginException )
			{
				err = (LoginException) e;
			}
			else
			{
				msg = ExceptionAuthn.E_AUTHN_UNEXPECTED_EXCEPTION.toString(
					new Object[]{e.getLocalizedMessage()} );
				err = (LoginException) new LoginException(msg).initCause( e );
			}
			// FailedLoginException is logged only in debug mode; every other failure is always
			// logged.
			if( isDebug || !(e instanceof FailedLoginException) )
				AuthnUtil.log( FNAME + "login failure: " + msg );
			if( isDebug ) e.printStackTrace();
			throw err;
		}
	}

	/**	Verify the apReq, which makes sure it is a good enough Kerberos token.
		Side effects:
			ticketRealm		as found in the ticket's realm field
			ticketSPN		service principal name from the ticket's name components
			apReqDer		DER tree of the (possibly wrapped) token
		@throws javax.security.auth.login.LoginException on failure with small
			message hopefully useful for debugging.
	*/
	private void checkApReq()
		throws LoginException
	{
		try
		{
			apReqDer = new Der( apReq );
		}
		catch( Exception e )
		{
			String msg = ExceptionAuthn.SECURITY_CREDENTIAL_NOT_VALID_ASN1_DER.toString(
				new Object[]{ e.getLocalizedMessage() } );

			AuthnUtil.error( FNAME + msg );
			throw new LoginException( msg );
		}

		if( isDebug ) AuthnUtil.log( FNAME + "ap_req parsed into DER tree");

		DerWalker walker = new DerWalker( apReqDer );
		Der der = walker.next();

		boolean isValid = true;

		/*
		**	GSS-API wrapped token: A0/ followed by the Kerberos OID.
		*/
		if( "A0/".equals(walker.getCrumbs()) )
		{
			der = walker.next();						//	Expect OID token.
			
			isValid = "A0/@0".equals( walker.getCrumbs() ) &&
				der != null && der.getTag() == 6 &&
				KRB5_OID_STRING.equals( der.getStringContent() );
		}
		//	A1/ tokens are not supported.
		else if( "A1/".equals(walker.getCrumbs()) )
		{
			String msg = ExceptionAuthn.SECURITY_KERBEROS_TOKEN_NOT_SUPPORTED.toString();
			AuthnUtil.error( FNAME + msg );
			throw new LoginException( msg );
		}
		//	Bare AP-REQ without GSS-API wrapper: wrap it with the Kerberos OID.
		else if( "A14/".equals(walker.getCrumbs()) )
		{
			// Re-encode the bare AP-REQ inside a wrapper with the Kerberos OID, so the bytes given
			// to acceptSecContext carry the same framing as a wrapped token; der still holds the
			// first node and isValid stays true.
			apReqDer = new Der( 1073741824, new Der[]{
				new Der( 6, KRB5_OID_STRING ),
				new Der( 1, NOBYTES ),
				apReqDer } );

			/*
			**	Just restart the parsing of the changed DER tree.
			*/
			apReq = apReqDer.toBytes();
			// Restart the walker so the paths below are resolved against the wrapped tree.
			walker = new DerWalker( apReqDer );
		}
		else
		{
			isValid = false;
		}

		//	KRB-AP-REQ message type.
		if( isValid )
		{
			// The message type must be a one-byte INTEGER (tag 2) equal to 14.
			isValid = ( (der = walker.findNextCrumbs( "A0/A14/1" )) != null &&
				der.getTag() == 2 && der.getContentLength() == 1 &&
				der.getIntContent() == 14 );
		}

		//	Get ticket realm.
		if( isValid )
		{
			// The ticket realm must be a non-empty GeneralString (tag 0x1B).
			isValid = ( (der = walker.findNextCrumbs( "A0/A14/3/A1/1" )) != null &&
				der.getTag() == 0x1B && der.getContentLength() != 0 );
		}

		if( isValid )
		{
			ticketRealm = der.getStringContent();
		}
		
		//	Get ticket SPN.
		if( isValid )
		{
			// The name components must form a SEQUENCE (tag 16) with at least one element.
			isValid = ((der = walker.findNextCrumbs( "A0/A14/3/A1/2/1/" )) != null) &&
				der.getTag() == 16;

			if( isValid )
			{
				Der[] ders = der.getConstructedContent();
				isValid = ders != null && ders.length != 0;

				if( isValid )
				{
					StringBuffer tmp = new StringBuffer();

					for( int i=0; i<ders.length; i++ )
					{
						der = ders[i];
						// Every component must be a non-empty GeneralString; one bad component
						// fails the whole token after the loop.
						if( (der != null) && der.getTag() == 0x1B &&
							der.getContentLength() != 0 )
						{
							if( i > 0 ) tmp.append( '/' );
							tmp.append( der.getStringContent() );
						}
						else
						{
							isValid = false;
						}
					}
					tmp.append( '@' ); tmp.append( ticketRealm );
					ticketSPN = tmp.toString();
				}
			}
		}


		if( !isValid )
		{
			// Report the walker position, or the last searched path if the walker holds none.
			String errPos = walker.getCrumbs();
			if( errPos == null || errPos.length() == 0 )
				errPos = walker.getLastFindString();

			String msg = ExceptionAuthn.SECURITY_CREDENTIAL_NOT_VALID_AP_REQ.toString(
				new Object[]{ errPos } );

			AuthnUtil.error( FNAME + msg );
			throw new LoginException( msg );
		}
	}

	/**	Patch the Kerberos token to have it match the given login name.
		@throws javax.security.auth.login.LoginException if a problem occurred
			updating the ticket.
	*/
	private void fixupApReq( String loginName )
		throws LoginException
	{
		/*
		**	Split the login name at the first '@' into name and realm.
		**	The login name may not have a realm.
		*/
		String krbPrincipal = loginName;
		String realm = null;
		int at = loginName.indexOf( '@' );
		if( at > 0 )
		{
			krbPrincipal = loginName.substring( 0, at );
			realm = loginName.substring( at+1 );
		}

		/*
		**	Strip the realm from the SPN, if any. 
		*/
		String spnPrincipal = ticketSPN;
		at = ticketSPN.indexOf( '@' );
		if( at > 0 ) spnPrincipal = ticketSPN.substring( 0, at );

		/*
		**	If the login and ticket SPN names differ, then we patch the
		**	service ticket.
		*/
		boolean isDifferentName = ! spnPrincipal.equalsIgnoreCase( krbPrincipal );
		// Both comparisons ignore case, so only a real mismatch rewrites the ticket.
		boolean isDifferentRealm = ! ticketRealm.equalsIgnoreCase( realm );

		if( isDifferentName || isDifferentRealm )
		{
			if( isDebug ) AuthnUtil.log( FNAME + "patching the service ticket" );

			try
			{
				DerWalker walker = new DerWalker( apReqDer );

				if( isDifferentRealm )
				{
					/*
					**	Patch the realm field.
					*/
					Der der = walker.findNextCrumbs( "A0/A14/3/A1/1" );
					if( der == null ) throw new IllegalStateException();

					// The realm is written in upper case as a GeneralString (tag 27).
					der = walker.replace( new Der( 27, realm.toUpperCase() ) );
					if( der == null ) throw new IllegalStateException();
				}

				if( isDifferentName )
				{
					/*
					**	Patch the name type.
					*/
					Der der = walker.findNextCrumbs( "A0/A14/3/A1/2/0" );
					if( der == null || der.getTag() != 2 )
						throw new IllegalStateException("001");
					if( der.getIntContent() != 0 )
					{
						// A nonzero name type is set to 0 before the name string is rewritten.
						der = walker.replace( new Der( 2, 0 ) );
						if( der == null ) throw new IllegalStateException("002");
					}

					/*
					**	Patch the name string, one component per '/' separated part.
					*/
					der = walker.findNextCrumbs( "A0/A14/3/A1/2/1/" );
					if( der == null || der.getTag() != 16 )
						throw new IllegalStateException("003");

					ArrayList parts = new ArrayList();
					int last = 0, slash;

					// Split at every '/', e.g. "HTTP/abc" gives the components "HTTP" and "abc".
					while( (slash = krbPrincipal.indexOf( '/', last )) >= 0 )
					{
						parts.add( new Der( 27, krbPrincipal.substring(last,slash) ) );
						last = slash+1;
					}
					parts.add( new Der( 27, krbPrincipal.substring(last) ) );

					Der dnew = new Der( 16, (Der[]) parts.toArray( new Der[parts.size()] ) );
					der = walker.replace( dnew );
					// replace must return the node just inserted; anything else counts as a failed
					// patch.
					if( der != dnew )
						throw new IllegalStateException("004");
				}

				/*
				**	Update the raw Kerberos token.
				*/
				apReq = apReqDer.toBytes();
				if( isDebug ) AuthnUtil.log( FNAME + "patch successful" );
			}
			catch( Exception e )
			{
				String msg = ExceptionAuthn.SECURITY_TICKET_UPDATE_FAILED.toString(
					new Object[]{e.getLocalizedMessage()} );

				AuthnUtil.error( FNAME + msg );
				// Every failure, including the numbered IllegalStateException codes, surfaces as a
				// LoginException.
				throw (LoginException) new LoginException(msg).initCause( e );
			}
		}
	}	

	/**	PrivilegedExceptionAction helper class.
	*/
	private class ApReqHandler implements PrivilegedExceptionAction
	{
		public Object run()
			throws LoginException, IOException, GSSException
		{
			if( isDebug ) AuthnUtil.log( FNAME + "ApReqHandler createContext" );

			GSSManager gssmgr = GSSManager.getInstance();
			// A null credential makes the acceptor use default credentials, taken here from the
			// subject passed to Subject.doAs.
			GSSContext context = gssmgr.createContext( (GSSCredential)null );

			if( isDebug ) AuthnUtil.log( FNAME + "ApReqHandler acceptSecContext" );

			byte[] outtok;
			try
			{
				outtok = context.acceptSecContext( apReq, 0, apReq.length );
			}
			catch( GSSException ge )
			{
				context.dispose();
				throw ge;
			}

			if( isDebug )
			{
				if( outtok != null )
				{
					AuthnUtil.log( FNAME + "acceptSecContext succeeded" +
						" and returned an AP_RES of length: " + outtok.length );
				}
				else
				{
					AuthnUtil.log( FNAME + "acceptSecContext succeeded" +
						" and returned a null AP_RES" );
				}
			}

			// Only one acceptSecContext call is made, so a context that needs further tokens fails
			// the login.
			if( !context.isEstablished() )
			{
				AuthnUtil.error( FNAME +
					"acceptSecContext call failed to establish security context!" );
				context.dispose();
				throw new FailedLoginException(
					ExceptionAuthn.SECURITY_FAILED_GSS_CONTEXT_ESTABLISHMENT.toString() );
			}

			/*
			**	Get logged in user's name and ticket lifetime.
			*/
			state.lifetime = context.getLifetime();
			String princ = context.getSrcName().toString();

			if( isDebug )
			{
				AuthnUtil.log( FNAME + "AP_REQ's user name: " + princ );
				// Integer.MAX_VALUE is the GSS value for an indefinite lifetime.
				AuthnUtil.log( FNAME + "AP_REQ's lifetime in seconds: " +
					( state.lifetime == Integer.MAX_VALUE ? "indefinite" :
						Integer.toString( state.lifetime ) ) );
			}

			/*
			**	Parse username into component pieces.
			*/
			parseUser( princ );
			if( isDebug )
			{
				AuthnUtil.log( FNAME + "user principal: " + state.princName );
				AuthnUtil.log( FNAME + "user realm: " + state.realm );
			}

			// Unless storeGssContext is set, the context is disposed and null is returned.
			if( !isStoreGssContext )
			{
				context.dispose();
				context = null;
			}

			return context;
		}
	}

	/**	Get user name components from a 'fully qualified' user name string.
		Examples of the forms this takes are:
			user@DOMAIN
			user/host@REALM
	*/
	private void parseUser( String princ )
	{
		/*
		**	The short name is the part before the first '@'. If a second
		**	'@' follows, the principal name is everything before it and the
		**	realm everything after it; otherwise the realm follows the
		**	first '@'.
		*/
		state.fullName = princ;
		state.princName = princ;
		state.shortName = princ;
		int atpos = princ.indexOf('@');

		// The '@' must be neither the first nor the last character; otherwise all three names stay
		// the whole string and realm keeps its previous value.
		if( atpos > 0 && atpos < princ.length()-1 )
		{
			state.shortName = princ.substring( 0, atpos );
			int atpos2 = princ.indexOf( '@', atpos+1 );

			// E.g. "abc@def@ghi" gives short name "abc", principal "abc@def" and realm "ghi";
			// "abc@def" gives "abc", "abc@def" and "def".
			if( atpos2 > 0 && atpos2 < princ.length()-1 )
			{
				state.princName = princ.substring( 0, atpos2 );
			}
			else
			{
				atpos2 = atpos;
			}
			state.realm = princ.substring( atpos2+1 );

			if( isUseShortNameAsPrincipal )
				state.princName = state.shortName;
		}
	}

	/**	Commit the login operation.
		@return true if the commit succeeds.
	*/
	public boolean commit()
	{
		// Fails when login did not succeed or a commit already happened.
		if( !loginOk || commitOk ) return false;

		if( isDebug ) AuthnUtil.log( FNAME + "committing" );

		commitOk = J2EEAuthnUtil.getInstance().commitServerLogin( state );
		return commitOk;
	}

	/**	Abort the login operation.
		@return true if the abort operation succeeds.
	*/
	public boolean abort()
	{
		if( isDebug ) AuthnUtil.log( FNAME + "aborting" );

		// Nothing to clean up unless login succeeded.
		if( !loginOk ) return false;

		J2EEAuthnUtil.getInstance().cleanupLogin( state );
		loginOk = commitOk = false;
		return true;
	}

	/**	Public method to logout the subject.
		@return true if the logout operation succeeds.
	*/
	public boolean logout()
	{
		if( isDebug ) AuthnUtil.log( FNAME + "logout called" );

		// Only a committed login is cleaned up.
		if( !commitOk ) return false;
		J2EEAuthnUtil.getInstance().cleanupLogin( state );
		loginOk = commitOk = false;
		return true;
	}


	/**	Class representing a cached login.
	*/
	private static class CachedLogin
	{
		/**	Position.
		*/
		int pos;

		/**	The decoded credential.
		*/
		Bytes apReq;

		/**	Qualified principal name.
		*/
		String princName;

		/**	Full user name.
		*/
		String fullName;

		/**	Stripped user name.
		*/
		String shortName;

		/**	Kerberos realm as given by login.
		*/
		String realm;

		/**	Extra credential stored with the login.
		*/
		Object extraCred;

		/**	Options of the configuration (service account) that accepted it.
		*/
		Map options;

		/**	Time in milliseconds at which the ticket's lifetime ends.
		*/
		long endTime;
	}


	/**	Class providing cache lookup functionality.
	*/
	private static class Caching
	{
		/**	True if caching is needed by the J2EE server.
		*/
		static boolean isNeeded;

		/**	Size assigned.
		*/
		private static int size;

		/**	Current round robin position.
		*/
		private static int pos;

		/**	Hash map of all logins performed.
		*/
		private static HashMap cachedLogins;

		/**	Table of cached credentials.
		*/
		private static CachedLogin[] ageList;

		/**	Initialize caching.
		*/
		static
		{
			// Runs once, on the first use of Caching in login(), so it sees whatever cacheSize the
			// first initialize stored; 0 disables caching and a negative value means the default
			// of 100.
			if( J2EEAuthnUtil.getInstance().isCachingNeeded() && cacheSize != 0 )
			{
				isNeeded = true;
				size = cacheSize;
				if( cacheSize < 0 ) size = DEFAULT_CACHE_SIZE;
				pos = 0;

				cachedLogins = new HashMap( size );
				ageList = new CachedLogin[ size ];
				for( int i=0; i<size; i++ )
				{
					ageList[i] = new CachedLogin();
					ageList[i].pos = i;
				}
			}
		}

		/**	Get a cached login.
		*/
		static synchronized boolean get( Bytes apReq, LmState state )
		{
			CachedLogin cl = (CachedLogin) cachedLogins.get( apReq );

			if( cl != null && cl.options.equals( state.options ) &&
				System.currentTimeMillis() < cl.endTime )
			{
				state.fullName = cl.fullName;
				state.princName = cl.princName;
				state.shortName = cl.shortName;
				state.realm = cl.realm;
				state.extraCred = cl.extraCred;
				return true;
			}
			return false;
		}

		/**	Put a cached login.
		*/
		static synchronized void put( Bytes apReq, LmState state )
		{
			// Round-robin eviction: the slot at pos is reused whatever its age or hit count.
			CachedLogin cl = ageList[pos];
			if( cl.apReq != null )
			{
				// The old key must leave the map before it is zeroed, because equals compares
				// content and a cleared key would no longer match its own entry.
				cachedLogins.remove( cl.apReq );
				cl.apReq.clear();
			}

			cl.apReq = apReq;
			cl.fullName = state.fullName;
			cl.princName = state.princName;
			cl.shortName = state.shortName;
			cl.realm = state.realm;
			cl.extraCred = state.extraCred;
			cl.options = state.options;
			cl.endTime = System.currentTimeMillis() + 1000L * state.lifetime;
			cachedLogins.put( cl.apReq, cl );

			// Wraps at size, e.g. size 3 gives slots 0, 1, 2, 0.
			if( ++pos >= size ) pos = 0;
		}
	}

	/**	Byte array key compared by content.
	*/
	private static class Bytes
	{
		/**	Hash code.
		*/
		int hashCode;

		/**	Buffer of the bytes we store.
		*/
		byte[] bytes;

		/**	Constructor.
		*/
		Bytes( byte[] bytes )
		{
			int len = bytes.length;
			this.bytes = new byte[ len ];
			// Copy, so callers zeroing their array do not change this key.
			System.arraycopy( bytes, 0, this.bytes, 0, len );

			this.hashCode = 0;
			for( int i=0; i<len; i++ )
				this.hashCode = 37*this.hashCode + bytes[i];
		}

		public int hashCode()
		{
			return this.hashCode;
		}
		
		public boolean equals( Object that )
		{
			if( this == that ) return true;
			if( that instanceof Bytes )
				return Arrays.equals( this.bytes, ((Bytes) that).bytes );
			return false;
		}

		void clear()
		{
			// The cached hashCode is not recomputed here, so a cleared key must already be out of
			// the map.
			for( int i=0; i<bytes.length; i++ ) bytes[i] = 0;
		}
	}

	public static void main( String[] args )
	{
		String[] tests = new String[]{
			"",
			"a",
			"@",
			"@a",
			"a@",
			"@@",
			"abc",
			"abc@",
			"abc@d",
			"abc@@",
			"@@@",
			"abc@def",
			"abc@def@",
			"abc@def@g",
			"abc@def@@",
			"abc@def@g@",
			"abc@def@ghi"
			};

		KrbServiceLoginModule lm = new KrbServiceLoginModule();

		// Runs every sample through parseUser with useShortNameAsPrincipal on, then off.
		for( int i=0; i<2; i++ )
		{
			lm.isUseShortNameAsPrincipal = (i==0);
			System.out.println("isUseShortNameAsPrincipal " + lm.isUseShortNameAsPrincipal);
			// Reset realm, because parseUser leaves it untouched when the input has no usable '@'.
			lm.state.realm = null;

			for( int j=0; j<tests.length; j++ )
			{
				lm.parseUser(tests[j]);
				System.out.println("  test " + tests[j] +
					"   shortName " + lm.state.shortName +
					"   princName " + lm.state.princName +
					"   realm "     + lm.state.realm );
			}
		}
	}
}	//	End KrbServiceLoginModule.
