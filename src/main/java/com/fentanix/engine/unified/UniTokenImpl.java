package com.fentanix.engine.unified;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.apiimpl.util.UniBinary;
import com.fentanix.apiimpl.util.UniToken;
import com.fentanix.apiimpl.util.UnifiedUtil;

import java.util.Arrays;

/**
 * Unified login token
 *
 * <p>
 */
public class UniTokenImpl implements UniToken {

    private static final BaseLogger logger      = BaseLogger.getBaseLogger(UniTokenImpl.class, SubSystem.Security);

    /**
     * Username associated with the token; set by the client-side constructor
     */
    private String username;

    /**
     * String representation of the token received by the server
     */
    private char[] rawToken;

    /**
     * Marker username used to denote unified tokens
     */
    private String flagUsername;

    /**
     * Binary token used to generate one-time passwords
     */
    private UniBinary binToken;


    // ------------------------------------------------------------------------------
    // Constants
    // ------------------------------------------------------------------------------

    /**
     * Client tokens send this as the username beside their one-time password; the binary token
     * carries the real username. Generated server-side tokens will use it as a marker username
     */
    private static final String IMP_NAME = "#UNIF-USER#";

    /**
     * Used by {@link #regenName}
     */
    private static final String CLASS_NAME = UniTokenImpl.class.getName();
    /**
     * Cached for the modulo in regenName.
     */
    private static final int LEN_CLASS_NAME = CLASS_NAME.length();


    // ------------------------------------------------------------------------------
    // Public API (client side)
    // ------------------------------------------------------------------------------


    /**
     * Client-side constructor
     *
     * @param username to associate with the unified context
     */
    public UniTokenImpl(String username) {

        if (logger.isDetailTraceEnabled()) {logger.traceDetail(
                   "[UniTokenImpl] client-side constructor" 
                 + " username=" + username
                );}

        // The binary token carries the real username; IMP_NAME is kept separately as the marker.
        binToken = new UniBinaryImpl(username);
        flagUsername = IMP_NAME;
        this.username = username;
    }


    // ------------------------------------------------------------------------------
    // Server-side constructor(s)
    // ------------------------------------------------------------------------------

    /**
     * Server-side constructor for SINGLE-STEP unified processing
     *
     * @param rawToken userName and passwd are merged into this one arg
     * @throws IllegalArgumentException if the token is <code>null</code> or shorter than 64 characters
     */
    public UniTokenImpl(char[] rawToken) {

        if (logger.isDetailTraceEnabled()) {logger.traceDetail(
                  "[UniTokenImpl] server-side constructor"
                + " tokenNull=" + (rawToken == null)
               );}

        // 64 characters is what the 46-byte minimum binary token takes in padded base64; the token
        // is only stored here, not decoded.
        if (rawToken == null || rawToken.length < 64) {
            throw new IllegalArgumentException();
        }

        flagUsername = IMP_NAME;
        // The caller's array is kept by reference, not copied.
        this.rawToken = rawToken;
    }


    // ------------------------------------------------------------------------------
    // Implement UniToken
    // ------------------------------------------------------------------------------


    /**
     * Used by the client to get the one-time password from this (client) token
     *
     * @return current one-time password, or <code>null</code> if it could not be generated
     */
    public char[] getOneTimePassword() {

	// The key bytes are zeroed right after use so they do not outlive the call.
	byte[] key = UnifiedUtil.getBits();
        // null when the binary token could not be built or the key is shorter than 8 bytes.
        char[] ctok = binToken.generateToken(key);
	Arrays.fill(key,(byte) 0);
        if (logger.isDetailTraceEnabled()) {logger.traceDetail(
                  "[UniTokenImpl] getOneTimePassword" 
                + " username="  + binToken.getUsername()
                + " nonce="     + binToken.getNonce()
                + " timestamp=" + binToken.getTimestamp()
               );}
	return(ctok);
    }


    /**
     * null for server-side instances.
     */
    public String getUsername() {
        return username;
    }

    /**
     * Afterward getUnifUsername and getRawToken return null.
     */
    public void destroy() {
        rawToken = null;
        binToken = null;

        flagUsername = null;
    }

    /**
     * Accessor enabled backdoor for auth-handlers, etc, to determine if they are operating in unified
     * @return the marker username, or <code>null</code> once the token has been destroyed
     */
    public String getUnifUsername() {
        return flagUsername;
    }

    /**
     * Determines whether a username indicates that the caller came from the unified API
     * @param username the user's name
     * @return <code>true</code> if from unified
     */
    public static boolean isUnifUsername(String username) {
        // Exact, case-sensitive match; null gives false.
        return IMP_NAME.equals(username);
    }

    /**
     * Scrambles the key with a pattern derived from the class name
     *
     * @param key the bytes to scramble
     * @return the scrambled bytes, same length as the key
     */
    @SuppressWarnings("unused")
    private static byte[] regenName(byte[] key) {

        int len = key.length;
        byte[] retn = new byte[len];
        for (int i = 0; i < len; i++) {
            // XOR with a fixed pattern per position, so applying this twice returns the original
            // key; class-name characters repeat every LEN_CLASS_NAME bytes.
            retn[i] = (byte)(key[i] ^ ((37 * i) + CLASS_NAME.charAt(i % LEN_CLASS_NAME)));
        }
        return(retn);
    }


    /**
     * Returns the string representation of the unified token
     *
     * @return the base64-encoded unified token - may be <code>null</code>
     */
    public String getRawToken() {
        if (rawToken == null) {
            return null;
        }
        return new String(rawToken);
    }

    public String toString() {

        StringBuffer buf = new StringBuffer(100);

        buf.append("<UniTokenImpl>@0x");
        buf.append(Integer.toHexString(this.hashCode()));
        buf.append(" username=");
        // Only null flags are printed for the tokens, never their contents.
        buf.append(username);

        buf.append(" binTokenNull=");
        buf.append((binToken == null));

        buf.append(" rawTokenNull=");
        buf.append((rawToken == null));

        return(buf.toString());
    } 

    public boolean isSame(UniToken obj) {

        if (this == obj) {
            return true;
        }
        if (!(obj instanceof UniTokenImpl)) {
            return false;
        }
        UniTokenImpl other = (UniTokenImpl)obj;

        // are these in the same "form"?
        if (!Arrays.equals(rawToken,other.rawToken)) {
            return false;
        }

        // try to compare the binary tokens

        return   ((binToken == null) ?
                      (other.binToken == null)
                    : binToken.isSame(other.binToken)
                 );
    }


    public UniToken renew() {
        // Always throws; renewImp inherits this.
        throw new EngineRuntimeException(ExceptionCode.E_METHOD_NOT_IMPLEMENTED);
    }
}
