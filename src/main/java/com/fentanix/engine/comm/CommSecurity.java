package com.fentanix.engine.comm;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.api.util.UserContext;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.apiimpl.util.UniBinary;
import com.fentanix.apiimpl.util.UniBinaryKeyGen;
import com.fentanix.apiimpl.util.UniToken;
import com.fentanix.apiimpl.util.UnifiedContext;
import com.fentanix.apiimpl.util.UnifiedUtil;
import com.fentanix.apiimpl.wsi.ClientOperation;
import com.fentanix.apiimpl.wsi.WSICredential;
import com.fentanix.engine.context.ImpersonationUtil;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.util.Logger;
import com.fentanix.gcd.BootstrapConfig;
import com.fentanix.gcd.BootstrapConfigCryptography;
import com.fentanix.gcd.BootstrapConfigException;
import com.fentanix.gcd.BootstrapConfigProperties;

import java.util.Arrays;

/**
 * 
 * Security/Authenticate implementation for server communication
 * UnifedToken and UnifiedBinaryKeyGen
 * 
 * Server Communication Uses One time password, generated from the server secret
 */
public class CommSecurity implements UniBinaryKeyGen, UniToken {
    
    private static final Logger logger = Logger.getLogger(CommSecurity.class, SubSystem.ServerCommunication);

    // Default value of the timeframe in which an authentication token is valid = 1 minute
    private static long DEFAULT_AUTH_TOKEN_TTL_MS = 60000; // 1 minute
    
    // need a static user name
    private static String username = "#SERVERCOMM-" + GCDHelper.getServerInstanceName();
    
    // id of the destination site
    private Id siteId;
    private char[] rawToken; 

    /**
     * Called on the receiving side with the username carried in the token. Only the characters
     * after the length of "#SERVERCOMM-" are used, and they must form a server instance Id.
     */
    @Override
    public byte[] generateKey(String seed) {
        // This is called when a UniBinary is ready to validate the one time password
        String serverInstanceId = seed.substring("#SERVERCOMM-".length());
        // A name whose tail is not an Id is rejected here, before any secret is looked up.
        if (!Id.isId(serverInstanceId)) {
            throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED);
        }
        // Uses the secret of the sending server named in the token, which is the same secret that
        // server used in getCommOneTimePassword to generate the token.
        return getKey(new Id(serverInstanceId));
    }

    @Override
    public long getAuthTokenTTL() {
        return getCommAuthTokenTTL();
    }
    
    /**
     * Token lifetime in milliseconds. It defaults to 60000 (one minute) and can be overridden by
     * ServerComm.AuthTokenTTLMS. CommStatistics also uses it as the limit on the spread of clock
     * skew between servers in a site.
     */
    public static long getCommAuthTokenTTL() {
        return ConfigValueLookup.getValueAsLong("ServerComm.AuthTokenTTLMS", DEFAULT_AUTH_TOKEN_TTL_MS);
    }

    /**
     * The secret of this server instance, which is what the receiver derives from the username
     * this server puts in its tokens.
     */
    public static byte[] getKey() {
        return getKey(GCDHelper.getServerInstance().getId());
    }

    /**
     * The secret is derived from the domain Id and the server instance Id, so any server in the
     * same domain can recompute it for a given instance. The caller owns the returned array and
     * should zero it after use. Bootstrap configuration failures surface as
     * E_UNEXPECTED_EXCEPTION.
     */
    public static byte[] getKey(Id serverInstanceId) {
        // Return a server secert
        byte[] privateKey = null;
        try {
            BootstrapConfigProperties bcp = BootstrapConfig.getGlobalProperties();
            BootstrapConfigCryptography bcc = new BootstrapConfigCryptography(bcp);
            privateKey = bcc.getServerSecret(GCDHelper.getDomain().getId().getBytes(), serverInstanceId.getBytes());
            return privateKey;
        } catch (BootstrapConfigException bce) {
            throw new EngineRuntimeException(bce, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
        }
    };

    /**
     * Begin running on the impersonated identity.  
     * 
     * @param siteId
     * @return - to be used to end the impersonation
     */
    public static UniToken beginImpersonation(Id siteId) {
        // Each call creates a new instance. The returned token must be destroyed to restore the
        // caller's UserContext and clear the thread credential.
        CommSecurity commSec = new CommSecurity();
        commSec.setSiteId(siteId);
        commSec.beginImp();
        return commSec;
    }

    public void setSiteId(Id siteId) {
        this.siteId = siteId;
    }

    
    /*
     * Start impersonating the token.  
     */
    private void beginImp() {
        if (logger.isDetailTraceEnabled())
            logger.traceDetail("[CommSecurity] beginImp token=0x" + Integer.toHexString(this.hashCode()) + " username=" + username);

        // end any nested impersonation
        endImp();
        
        // Save the current UserContext - bearing in mind that we cannot change the UserContext objects in place
        // Several threads could be sharing the same UserContext instance and since the CECreds being injected*may*
        // only be applicable to this particular call we do not want to impact the other threads which may
        // be concurrently processing on the same object.  We can create a new UserContext instance and
        // push it as input.
        UserContext savedCtx = UserContext.get();
        // Only a context with a subject is saved and replaced. Without a subject, savedCtx becomes
        // null and endImp leaves the thread's UserContext as it is.
        if (savedCtx.getSubject() != null) {
            // The replacement context carries over only the locale.
            final UserContext newCtx = new UserContext();
            newCtx.setLocale(savedCtx.getLocale());
            UserContext.set(newCtx);
        } else {
            savedCtx = null;
        }

        // Set up a WSI credential to make use of the WSI mechanisms available within the
        // wsi.ClientOperation.invoke() processing.  This will allow the ServerCacheFactory's
        // Java EE Subject to be pushed when processing a downstream filter chain.  No actual
        // authentication will occur because the credential will have a null token, but the
        // user/password in the token will be passed down in the form of a Username Security
        // Token, and will be validated on the server.  There is no username token on the
        // server, but it is read by the WSI layer from the request headers, and placed into
        // the invocation context as a UnifiedCECredential object.  This entire object is then
        // passed along with the rest of the content engine client arguments for the operation
        // to be processseed by the ApiImpl.
        WSICredential wsiCred = new WSICredential(this);
        // Thread-scoped, and cleared again by endImp.
        ClientOperation.setThreadCredential(wsiCred);
        
        // Create a UnifiedContext containing a slot for the previous UserContext.  The UserContext
        // will be nulled out for this thread so that any attempts to use it in subsequent content
        // engine method calls (resulting in UserContext injection that replaces the current
        // UserContext for this thread) will fail.  This is encouraged for content engine operations
        // which normally require a Java EE Subject because it protects against unintended callers.
        // However, only content engine operations must have a Java EE Subject, so we must be extra
        // careful to only ever call content engine methods when a UnifiedContext is active.
        UnifiedContext.setServerCommCtx(new UnifiedContext(this, null, savedCtx));
    }

    /*
     * Ends impersonating the token.
     */
    private void endImp()
    {
        // Safe to call when no impersonation is active. Both thread slots are always cleared, but
        // the UserContext is restored only if one was saved in beginImp.
        UnifiedContext ucxt = UnifiedContext.getServerCommCtx();
        if (ucxt != null) {
            if (logger.isDetailTraceEnabled())
                logger.traceDetail("[CommSecurity] endImp for subject=" + ucxt.getSubject() + "; token=0x" + Integer.toHexString(this.hashCode()));
            final UserContext savedCtx = ucxt.getSavedContext();
            if (savedCtx != null)
            {
                if (logger.isDetailTraceEnabled())
                    logger.traceDetail("[CommSecurity] restoring saved user context for subject=" + savedCtx.getSubject());
                UserContext.set(savedCtx);
            }
        } else {
            if (logger.isDetailTraceEnabled())
                logger.traceDetail("[CommSecurity] endImp token=0x" + Integer.toHexString(this.hashCode()));
        }
        // Cleared after the restore, so the saved context is read before the slot is emptied.
        UnifiedContext.setServerCommCtx(null);
        ClientOperation.setThreadCredential(null);
    }


    public String getUsername() {
        // This is called when the Unified Binary is being used to store the one time password

        return username;
    }

    public String getUnifUsername() {
        return username;
    }
    
    /**
     * static version for servlet
     * @return
     */
    public static String getCommUsername() {
        return username;
    }
    

    /**
     * Each call generates a fresh token and replaces rawToken with a private copy, so the caller
     * may clear the returned array. hashCode and equals depend on rawToken, so their results
     * change after each call.
     */
    public char[] getOneTimePassword() {
        // called by server communication during impersonation to generate the token.
        char[] ctok = getCommOneTimePassword(this.siteId);
        rawToken = new char[ctok.length];
        System.arraycopy(ctok, 0, rawToken, 0, ctok.length);

        if (logger.isDetailTraceEnabled() && logger.isDetailTraceEnabled())
            logger.traceDetail("[CommSecurity] token=0x" + Integer.toHexString(this.hashCode()));
        return ctok;
    }
    
    /**
     * Static version for servlet.
     * 
     * @return
     */
    public static char[] getCommOneTimePassword(Id siteId) {
        // Always this server's own secret, whatever the destination site is. The array is zeroed
        // once the token has been generated.
        byte[] key = getKey();  // server secret

        // Use a username that contains the ServerInstanceId.  The other end will extract
        // the serverInstanceId from the username and use it to get the server secert to
        // validate
        String usernameInToken = "#SERVERCOMM-" + GCDHelper.getServerInstance().getId().toString();
        
        // Create the uniBinary using this key and return the token.
        UniBinary binToken = UnifiedUtil.newUniBinary(usernameInToken);
        
        // get the clock skew
        long clockSkew = 0l;
        // With no site, the skew stays 0.
        if (siteId != null)
            clockSkew = CommStatistics.getClockSkewForSite(siteId);
        
        // clockSkew is the site average from CommStatistics, in milliseconds.
        char[] ctok = binToken.generateToken(key, clockSkew);
        // Clean up - clear out key.
        Arrays.fill(key, (byte)0);
        
        if (logger.isDetailTraceEnabled())
            logger.traceDetail("[CommSecurity] getOneTimePassword username=" 
                    + binToken.getUsername() + " nonce=" + binToken.getNonce() 
                    + " timestamp=" + binToken.getTimestamp()+ " clockSkew=" + clockSkew);
        return ctok;
    }
    
    @Override
    public void destroy() {
        // called when impersonation is ended
        endImp();
    }

    /**
     * Null until getOneTimePassword has been called on this instance.
     */
    public String getRawToken() {
        // Needed for the server comm impersonation to pass down the one-time password
        if (rawToken != null)
            return new String(rawToken);
        else
            return null;
    }

    /**
     * Compares only the raw token. equals also compares siteId and requires the exact same class,
     * while this check also accepts subclasses.
     */
    public boolean isSame(UniToken obj) {
        // called from impersonationKey.equals() - compares the raw token
        
        if (this == obj)
            return true;
        if (!(obj instanceof CommSecurity))
            return false;
        CommSecurity other = (CommSecurity) obj;
        if (!Arrays.equals(rawToken, other.rawToken))
            return false;
        return true;
    }

    /**
     * When ServerComm.ValidateRenewedAuthToken is true (the default), the current raw token is
     * checked first using the site's clock skew. Then the old impersonation is ended and a new one
     * is started for the same site. On any failure the impersonation is ended. An
     * EngineRuntimeException is rethrown unchanged; any other exception is wrapped as
     * E_NOT_AUTHENTICATED.
     */
    @Override
    public UniToken renew() {
        // This is essentially the same as the beginImpersonation method already defined here.
        if (logger.isDetailTraceEnabled())
            logger.traceDetail("Renewing unified token=0x" + Integer.toHexString(this.hashCode()));

        try {
            // Make sure the content of this token is good.  This could occur if a renewal was requested due to
            // a timeDifferenceTooLarge, or it could be requested early during retry processing simply because
            // the old token is about to expire soon enough that a new one should be used instead so it is
            // more likely to be valid by the time the WSI request is sent.
            boolean validateRenewedAuthToken = ConfigValueLookup.getValueAsBoolean("ServerComm.ValidateRenewedAuthToken", true);
            if (validateRenewedAuthToken) {
                long clockSkew = CommStatistics.getClockSkewForSite(siteId);
                com.fentanix.engine.context.ImpersonationUtil.fetchImpName(getRawToken(), this, clockSkew);
            }
            destroy();
            return beginImpersonation(siteId);
        } catch (Exception e) {
            logger.error("CommSecurity cannot renew token=0x" + Integer.toHexString(this.hashCode()), e);
            // Ensures the thread is not left impersonating when the renewal fails.
            destroy();
            if (e instanceof EngineRuntimeException) {
                throw (EngineRuntimeException) e;
            }
            throw new EngineRuntimeException(e, ExceptionCode.E_NOT_AUTHENTICATED, null);
        }
    }

    /**
     * Kept consistent with equals: both use rawToken contents and siteId. Two instances with no
     * token yet and the same site are equal.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + Arrays.hashCode(rawToken);
        result = prime * result + ((siteId == null) ? 0 : siteId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        CommSecurity other = (CommSecurity) obj;
        if (!Arrays.equals(rawToken, other.rawToken))
            return false;
        if (siteId == null) {
            if (other.siteId != null)
                return false;
        } else if (!siteId.equals(other.siteId))
            return false;
        return true;
    }

    
}
