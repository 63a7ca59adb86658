package com.fentanix.engine.unified;

import com.fentanix.api.util.UserContext;
import com.fentanix.apiimpl.authentication.util.B64;
import com.fentanix.apiimpl.core.UserPasswordToken;
import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.apiimpl.util.UniBinary;
import com.fentanix.apiimpl.util.UniBinaryKeyGen;
import com.fentanix.apiimpl.util.UniToken;
import com.fentanix.apiimpl.util.UnifiedContext;

import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.KeyGenerator;
import javax.security.auth.Subject;

/**
 * Implements unified login/impersonation
 */
public final class UnifiedApiImpl {

	private static final BaseLogger logger = BaseLogger.getBaseLogger(UnifiedApiImpl.class, SubSystem.Security);
	
	/** Session key; assigned during construction */
	private final byte[] session;
	
	/** Used to determine if caller is PE; assigned during construction */
	private final String peServerUsername;
	
	/** unified credentials assigned via {@link #setServiceCreds} */
	private String serviceUsername, servicePassword;
	private String ceConnectionUrl;

    // The PE service's subject is regenerated at intervals.  Refreshes are
    // double-checked inside a block synchronized on the class.
	/** 10 minutes */
	private static final long REFRESH_MSEC  = 10L * 60 * 1000;
    /**
     * Volatile because the first refresh check reads these without holding the lock.
     */
    private static volatile long refreshTime;
    private static volatile Subject serviceSubject = null;
    
    /**
     * Constructor
     */
    public UnifiedApiImpl() {
    	// null when AES is not available.
    	session            = genSession();
    	peServerUsername   = genPeServerUsername();
	    
		if (logger.isDetailTraceEnabled()) {logger.traceDetail(
		       "[UnifiedApiImpl] constructor"
		           + " 0x" + Integer.toHexString(this.hashCode())
		           + " len=" + session.length
			   );}
    }
    
    
    /**
     * Creates a unified token and saves the current user context, and then replaces the context 
     * with a copy in which only the locale is saved.
     * <p>
     * The token, the PE service subject and the saved context are stored in the
     * UnifiedContext.
     * @param username user whom we wish to impersonate
     * @see #_endImp
     */
    public void beginImp(String username) {

		if (logger.isDetailTraceEnabled()) {logger.traceDetail(
		       "[UnifiedApiImpl] beginImp"
		           + " 0x" + Integer.toHexString(this.hashCode())
		           + " username=" + username
			   );}
		
		// Ensure a clean slate
		_endImp();
		
		// Save the bits
    	UserContext savedCtx = UserContext.get();
    	// The context is swapped only when it has a subject; otherwise nothing is saved and
    	// _endImp leaves the current context alone.
    	if (savedCtx.getSubject() != null) {
    		UserContext newCtx = new UserContext();
    		// Only the locale carries over, so impersonated calls do not run under the saved
    		// subject.
    		newCtx.setLocale(savedCtx.getLocale());
    		UserContext.set(newCtx);
    	} else {
    		savedCtx = null;
    	}

        boolean stored = false;
        try {
        UniToken tok = new UniTokenImpl(username);
        // Throws IllegalStateException unless setServiceCreds was called first.
        Subject serviceSubject = getPeServiceSubject();

		if (logger.isDetailTraceEnabled()) {logger.traceDetail(
	        "[UnifiedApiImpl] beginImp"
	            + " 0x" + Integer.toHexString(this.hashCode())
	            + "\r\nservice="  + serviceSubject  
	            );}

        UnifiedContext.set(new UnifiedContext(tok,serviceSubject,savedCtx));
        stored = true;
        } finally {
            // Put the saved context back if it was not stored in the UnifiedContext.
            if (!stored && savedCtx != null) {
                UserContext.set(savedCtx);
            }
        }
    }
    
    /**
     * Shim over {@link UniToken#renew}
     * @param token the current token
     * @return the renewed token
     */
    public UniToken renewImp(UniToken token) {
    	return(token.renew());
    }
    
    /**
     * Ends one instance of unified impersonation - must have been preceded by a call to {@link #beginImp}
     * @see #_endImp
     */
    public void endImp() {
		if (logger.isDetailTraceEnabled()) {logger.traceDetail(
	        "[UnifiedApiImpl] endImp"
	            + " 0x" + Integer.toHexString(this.hashCode())
	            );}
    	_endImp();
    }
    private void _endImp() {
    	
        UnifiedContext ucxt = UnifiedContext.get();

		if (logger.isDetailTraceEnabled()) {logger.traceDetail(
	        "[UnifiedApiImpl] _endImp"
	            + " 0x" + Integer.toHexString(this.hashCode())
	            + " ucxt=" + ucxt
	            );}

    	// Restores the context saved by beginImp, if one was saved.
    	if (ucxt != null) {
            UserContext savedCtx = ucxt.getSavedContext();
    		if (savedCtx != null) {
    		    UserContext.set(savedCtx);
    		}
            ucxt.destroy();
    	}
    	// Cleared even when nothing was set, so ending twice does nothing more.
    	UnifiedContext.set(null);
    }
    

  public Subject getPeServiceSubject() {
	  
		if (logger.isDetailTraceEnabled()) {logger.traceDetail(
		        "[UnifiedApiImpl] getPeServiceSubject"
		            + " 0x" + Integer.toHexString(this.hashCode())
		            + " serviceUsername=" + serviceUsername
		            );}
	    
	  // Service credentials are required
      if (serviceUsername == null || servicePassword == null) {
           throw new IllegalStateException();
      }

      long currTime = System.currentTimeMillis();
      // The subject is static and shared by all instances; whichever instance refreshes logs in
      // with its own credentials.
      if (currTime > refreshTime || serviceSubject == null) {
          synchronized(UnifiedApiImpl.class) {
              // Checked again under the lock so only one thread logs in per refresh period.
              if (currTime > refreshTime || serviceSubject == null) {

            		if (logger.isDetailTraceEnabled()) {logger.traceDetail(
                            "[UnifiedApiImpl] getPeServiceSubject"
	                            + " 0x" + Integer.toHexString(this.hashCode())
	                            + " refresh" 
                            ); }

                	// Create and populate a UserPasswordToken
            		UserPasswordToken upt = new UserPasswordToken(
                              serviceUsername,servicePassword,
                              ConfigValueLookup.getValue("JAASConfigurationName","FileNetP8Engine")
                         );

                    serviceSubject = upt.getSubject();   
            		// The 10-minute period counts from the end of the login, not from currTime.
            		refreshTime = System.currentTimeMillis() + REFRESH_MSEC;
              }
          }
      }
      return(serviceSubject);
  }

   /**
    * Returns binary session key
    *
    * @return a copy of the session key
    */
    public byte[] getBits() {

		int len = session.length;

		if (logger.isDetailTraceEnabled()) {logger.traceDetail(
			       "[UnifiedApiImpl] getBits"
			           + " 0x" + Integer.toHexString(this.hashCode())
			           + " session len=" + len
			           );}

		// A copy, so callers may zero it without affecting the session key.
		byte[] bits = new byte[len];
		System.arraycopy(session,0,bits,0,len);
		return(bits);
	}

    /**
     * Accessor for server-to-itself username
     *
     * @return the set username; never <code>null</code>
     */
    public String getPeServerUsername() {
    	return(peServerUsername);
    }
    
    public void setServiceCreds(String username, String password) {
  	  
 		if (logger.isDetailTraceEnabled()) {logger.traceDetail(
 		        "[UnifiedApiImpl] setServiceCreds"
 		            + " 0x" + Integer.toHexString(this.hashCode())
 		            + " username=" + username
 		            );}
 		
 		// We want to be able to authenticate as the "service"
 		serviceUsername = username;
 		servicePassword = password;
    }
    
	/**
	 * Generates a new AES session key, using the longest supported key length
	 *
	 * <p>
	 * Helper method for constructor
	 * @return the encoded key, or <code>null</code> if AES is not available
	 */
	private static byte[] genSession() {

		byte[] result = null;

		try {
			KeyGenerator kg = KeyGenerator.getInstance("AES");

			int klen = 0;
			try {

				klen = 256;
				// init throws InvalidParameterException for an unsupported size, so 256, 192 and
				// 128 bits are tried in turn.
				kg.init(klen);

			} catch (InvalidParameterException ipe1) {

				try {

					klen = 192;
					kg.init(klen);

				} catch (InvalidParameterException ipe2) {

					try {

						klen = 128;
						kg.init(klen);

					} catch (InvalidParameterException ipe3) {

						// No AES key size was accepted.
						throw new IllegalStateException();
					}
				}
			}
  		if (logger.isDetailTraceEnabled()) {logger.traceDetail(
  		     "[UnifiedApiImpl] genSession"
  		         + " len=" + klen
  		         );}

			// The encoded key is klen / 8 bytes, e.g. 32 bytes for 256 bits, above the 8-byte
			// minimum for token keys.
			result = kg.generateKey().getEncoded();

		}
		catch (NoSuchAlgorithmException e) {
			// result stays null, which the constructor stores as the session.
			e.printStackTrace();
		}

		return(result);
	}

	/**
	 * Creates a random PE server username that starts with '#'
	 * @return the generated (assigned) username, always of the same length (including '#')
	 */
	private String genPeServerUsername() {

	    SecureRandom sr = new SecureRandom();
	    // Drawing a value first makes the generator seed itself, so the setSeed below adds to that
	    // seed rather than replacing it.
	    sr.nextInt();
	    sr.setSeed(System.nanoTime() + ((long)System.identityHashCode(this) << 32));
	    // 15 bytes is a multiple of 3, so base64 gives exactly 20 characters with no padding; the
	    // name length is always 20.
	    byte[] bname = new byte[15];
	    sr.nextBytes(bname);
	    char[] cname = B64.encodeToChars(bname);
	    // Overwriting the first character leaves 19 random characters.
	    cname[0] = '#';		// flag it as username
	    String name = new String(cname);
  		if (logger.isDetailTraceEnabled()) {logger.traceDetail("[UnifiedApiImpl] genPeServerUsername " + name);}
 		return(name);
	}


	/**
	 * Determines if the supplied username indicates a unified-login client
	 * @param username
	 * @return true if acceptable as a username when logging in via unified or impersonation APIs
	 */
	public boolean isUnifUsername(String username) {
		return(UniTokenImpl.isUnifUsername(username));
	}

	/**
	 * Creator/factory API
	 * @param username
	 * @return a new client-side instance for the username
	 */
	public UniToken newUniToken(String username) {
		return(new UniTokenImpl(username));
	}

	/**
	 * Creator/factory API
	 * @param rawToken the received token
	 * @return a new instance
	 */
	public UniToken newUniToken(char[] rawToken) {
		return(new UniTokenImpl(rawToken));
	}

	/**
	 * Creator/factory API
	 * @param username
	 * @return a new client-side instance for the username
	 */
	public UniBinary newUniBinary(String username) {
		return(new UniBinaryImpl(username));
	}

	/**
	 * Creator/factory API
	 * @param b64Token the encoded token
	 * @param key the key
	 * @return a new instance
	 */
	public UniBinary newUniBinary(char[] b64Token, byte[] key) {
		return(new UniBinaryImpl(b64Token,key));
	}

	/**
	 * Creator/factory API
	 * @param b64Token the encoded token
	 * @param keygen the keygenerator
	 * @param clockSkew delta to add to the current time before validating the timestamp
	 * @return a new instance
	 */
	public UniBinary newUniBinary(char[] b64Token, UniBinaryKeyGen keygen, long clockSkew) {
		return(new UniBinaryImpl(b64Token,keygen,clockSkew));
	}
}
