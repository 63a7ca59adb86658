package com.fentanix.engine.unified;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.authentication.util.B64;
import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.apiimpl.util.UTF8Helper;
import com.fentanix.apiimpl.util.UniBinary;
import com.fentanix.apiimpl.util.UniBinaryKeyGen;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * Binary token for use in unified login
 * <pre>
 * Format of token
 *   1 byte  version
 *  16 bytes nonce
 *   8 bytes timestamp
 *   var     username
 *   var     digest
 * </pre>
 * <p>
 */
public class UniBinaryImpl implements UniBinary {

	private static final BaseLogger logger      = BaseLogger.getBaseLogger(UniBinaryImpl.class, SubSystem.Security);
	private static final BaseLogger commLogger  = BaseLogger.getBaseLogger(UniBinaryImpl.class, SubSystem.ServerCommunication);

	/** binary token consisting of nonce ... digest */
	private byte[] token;

	/** cached digest for generation and comparison */
	private MessageDigest msgDigest = null;

	/** length of msgDigest */
	private int lenDigest;

	/** true if validation of token succeeded or if generated successfully */
	private boolean isOk = false;

	// --------------------------------------------------------------
	// These constants define the format of the binary unified token

	/**
	 * Currently-supported format of token
	 */
	private static final byte VERSION_ONE = 1;

	/**
	 * Key on client and server must be at least this long
	 */
	private static final int MIN_LEN_KEY = 8;

	/**
	 * Hash algorithm
	 */
	private static String verSHA = "SHA-256";

	/**
	 * Offset of version field
	 */
	private static final int POS_VERSION       = 0;

	/**
	 * Offset of nonce field
	 */
	private static final int POS_NONCE         = POS_VERSION + 1;

	/**
	 * Offset of timestamp field
	 */
	private static final int POS_TIMESTAMP     = POS_NONCE + 16;

	/**
	 * Offset of username field
	 */
	private static final int POS_USERNAME      = POS_TIMESTAMP + 8;


	/** 
	 *  This is the minimum length of a unified token
	 *  (pass this to WS library).
	 */
	public static final int MIN_TOKEN_LEN = 46;

	/**
	 * Constants used to determine if a unified token can be accepted:
	 * <ul>
	 *   <li>The age of the token (based on the embedded timestamp) must not exceed the
	 *       allowed time to live
	 *   <li>The nonce of an accepted token is cached in the nonce cache
	 *   <li>A token whose nonce was already seen less than {@link #MAX_UNIF_MSEC_DELTA}
	 *       ago is rejected
	 * </ul> 
	 */
	private static final int MAX_UNIF_SEC_DELTA = ConfigValueLookup.getValueAsInt("unif.TimestampTimeToLiveSeconds",60);
	/**
	 * Multiplied as a long so large configured values cannot overflow int; the default 60 seconds
	 * gives 60000 ms.
	 */
	private static final long MAX_UNIF_MSEC_DELTA = MAX_UNIF_SEC_DELTA * 1000L;
	private static final int MIN_CACHED_UNIF_NONCES = ConfigValueLookup.getValueAsInt("unif.NonceCacheInitialSize",50);
	private static final int MAX_CACHED_UNIF_NONCES = ConfigValueLookup.getValueAsInt("unif.NonceCacheMaxSize",0);

	/**
	 * Cache of recently received nonces, used to reject replayed tokens
	 */
	private static NonceCache nonces =
			new NonceCache(MIN_CACHED_UNIF_NONCES,MAX_CACHED_UNIF_NONCES,MAX_UNIF_SEC_DELTA);


	// ============================================================
	// CLIENT-SIDE API
	// ============================================================


	/**
	 * Client-side constructor
	 * <p>
	 * After creating an object, the caller should invoke {@link #generateToken}
	 * 
	 * @param username the name of the user required for the login - this must be
	 *   non-<code>null</code> and at least 1 utf16 character long 
	 * @throws EngineRuntimeException if no digest algorithm can be found
	 */
	public UniBinaryImpl(String username) {

		// A null or empty username leaves token null and isOk false, so generateToken on this
		// instance returns null.
		if (username == null || username.length() == 0) {
			return;
		}

		// Init our digest
		initDigester();

		// Encode the username
		byte[] utf8Username = UTF8Helper.encode(username);

		// Allocate the token
		token = new byte[ POS_USERNAME +
				utf8Username.length + lenDigest];
		// Nonce, timestamp and digest stay zero until generateToken writes them; token length is
		// 25 header bytes plus username plus digest, e.g. "bob" with SHA-256 gives 25 + 3 + 32 =
		// 60 bytes.
		Arrays.fill(token,(byte) 0);

		// Header
		token[ POS_VERSION] = VERSION_ONE;

		// Username
		System.arraycopy(utf8Username,0,
				token, POS_USERNAME, utf8Username.length);

		isOk = true;
	}

	/**
	 * Generates a token for a client caller and patches it in to the instance (overwrites any previous token)
	 * 
	 * @param key multi-purpose key used to generate the digest - this must be non-<code>null</code>
	 *   and at least 8 bytes long
	 * @return the digested composite token, base64-encoded, or <code>null</code> on error
	 */
	public char[] generateToken(byte[] key) {
		return generateToken(key,0);
	}

	/**
	 * Each call rewrites nonce, timestamp and digest in place, so repeated calls on one instance
	 * yield distinct tokens for the same username.
	 */
	public char[] generateToken(byte[] key, long clockSkew) {

		// Validate params
		if (!isOk || key == null || key.length < MIN_LEN_KEY) {
			// Also reached when the constructor rejected the username.
			return null;
		}

		// Add nonce and put it in the token
		Id nonce = Id.createId();
		// clockSkew shifts the embedded timestamp so it can match the receiving side's clock.
		long timestamp = System.currentTimeMillis() + clockSkew;

		// Package the unified token
		System.arraycopy(nonce.getBytes(),0,
				token,POS_NONCE,16);
		long2byte(timestamp,token,POS_TIMESTAMP);

		if (commLogger.isDetailTraceEnabled()) {commLogger.traceDetail(
				"generate unified token"
						+ "; username="  + getUsername()
						+ ", nonce="     + nonce
						+ ", timestamp=" + timestamp
						+ ", clockSkew=" + clockSkew
				);}
		else if (logger.isDetailTraceEnabled()) {logger.traceDetail(
				"generate unified token"
						+ "; username="  + getUsername()
						+ ", nonce="     + nonce
						+ ", timestamp=" + timestamp
				);}

		// Calculate digest and copy to token
		byte[] digest = figureDigest(key);
		// The digest must be computed after the nonce and timestamp are written, because
		// figureDigest hashes every byte in front of the digest slot.
		int posDigest = token.length - lenDigest;
		System.arraycopy(digest,0,
				token,posDigest,lenDigest);

		return B64.encodeToChars(token);
	}


	// ============================================================
	// SERVER-SIDE API
	// ============================================================


	/**
	 * Server-side single-wrapped constructor; two steps required to set up subject
	 * @param b64Token composite token - may not be null
	 * @param shim wrapper for controlling the key - may not be null
	 * @param clockSkew delta to add to currentTimeMillis before validating timestamp
	 * @throws EngineRuntimeException caller will catch this as an authentication failure
	 */
	public UniBinaryImpl(char[] b64Token, UniBinaryKeyGen shim, long clockSkew) throws EngineRuntimeException {

		if (b64Token == null) {
			return;
		}

		// Initialize the digest
		initDigester();

		// Get the token
		token = B64.decodeToBytes(b64Token);
		if (token == null || token.length - lenDigest < POS_USERNAME) {
			logger.error("Badly formed unified token");
			throw new EngineRuntimeException(ExceptionCode.E_NOT_AUTHENTICATED);
		}

		// Extract the username and calc the key
		String username = getUsername();
		// The username is read before the token is verified; only the digest check in
		// validateToken ties it to the key generated here.
		byte[] key = shim.generateKey(username);
		// validateToken compares ttl with an age in milliseconds.
		validateToken(b64Token,key,username,shim.getAuthTokenTTL(),clockSkew);
	}

	/**
	 * Server-side double-wrapped constructor; one step required to set up subject
	 * @param b64Token composite token - may not be <code>null</code>
	 * @param key multi-purpose key used to generate the digest - this must be non-<code>null</code>
	 *   and at least 8 bytes long
	 */
	public UniBinaryImpl(char[] b64Token, byte[] key) {

		// Bad arguments return without throwing and leave isOk false.
		if (b64Token == null || key == null || key.length < MIN_LEN_KEY) {
			return;
		}

		// Initialize the digest
		initDigester();

		// Convert token to bytes
		token = B64.decodeToBytes(b64Token);
		if (token == null || token.length - lenDigest < POS_USERNAME) {
			logger.error("Badly formed unified token");
			throw new EngineRuntimeException(ExceptionCode.E_NOT_AUTHENTICATED);
		}

		// Get username
		String username = getUsername();

		// Validate!
		validateToken(b64Token,key,username,MAX_UNIF_MSEC_DELTA,0);
	}

	/**
	 * Determines if the binary token is authentic and valid
	 * @param key
	 * @param username
	 * @throws EngineRuntimeException caller will catch this as an authentication failure
	 */
	private void validateToken(char[]b64Token, byte[]key, String username, long ttl, long clockSkew)
	throws EngineRuntimeException {

		// Any exception, such as a token too short for the offsets below, is logged and ends in
		// E_NOT_AUTHENTICATED.
		try {
			// Is the token even well-formed?
			int posDigest = token.length - lenDigest;
			// Requires at least one username byte before the digest and a version byte of 1.
			if (posDigest > POS_USERNAME && token[POS_VERSION] == VERSION_ONE) {

				// This is the digest part of the token
				byte[] digest = figureDigest(key);
				byte[] tokenDigest = new byte[lenDigest];
				System.arraycopy(token,posDigest,
						tokenDigest,0,lenDigest);


				// Make sure digests line up
				if (MessageDigest.isEqual(digest,tokenDigest) && username != null) {

					// Check the token's age (for purposes of caching the token)
					long t1 = System.currentTimeMillis() + clockSkew;
					// Timestamp and nonce are read only after the digest matched, so both are
					// covered by the key.
					long ts = getTimestamp();
					long tdelta = t1 - ts;
					Id nonce = getNonce();

					if (commLogger.isDetailTraceEnabled()) {commLogger.traceDetail(
							"received unified token"
									+ "; username="  + username
									+ ", nonce="     + nonce
									+ ", timestamp=" + ts
									+ ", age="       + tdelta
									+ ", clockSkew=" + clockSkew
							);}
					else if (logger.isDetailTraceEnabled()) {logger.traceDetail(
							"received unified token"
									+ "; username="  + username
									+ ", nonce="     + nonce
									+ ", timestamp=" + ts
									+ ", age="       + tdelta
							);}

					// Absolute age: with ttl 60000, a token 61 s old or 61 s in the future is
					// rejected.
					if (((tdelta < 0) ? -tdelta : tdelta) > ttl) {

						logger.error("Unified token rejected due to timestamp"
								+ "; username=" + username
								+ ", age="      + tdelta
								);
						token = null;

					} else {

						// A nonce seen again within the allowed age is treated as a replay
						Long ts0 = (Long)nonces.put(nonce,ts);
						// put stores the new timestamp whether or not the nonce was seen; a
						// non-null result is the earlier timestamp.
						if (ts0 != null) {
							long age = t1 - ts0;
							// Replays are judged against the configured window, not ttl, and use
							// the age of the earlier token.
							if (((age < 0) ? -age : age) < MAX_UNIF_MSEC_DELTA) {
								logger.error( "Unified token rejected because its nonce was duplicated"
										+ "; username="     + username
										+ ", nonce="        + nonce
										+ ", timestamp="    + ts0
										+ ", age="          + age
										);
								token = null;
							}
						}
					}	
					// isOk is set true only here, after the digest, age and nonce checks all pass.
					isOk = (token != null);

				} else {
					token = null;
					logger.error("Unified token rejected due to digest mismatch"
							+ "; username=" + username
							);
				}

			} else {
				// token is left as decoded, but isOk stays false, so the exception below still
				// follows.
				logger.error("Badly formed unified token");
			}
		} catch (Exception ex) {
			logger.error("Unexpected exception when handling unified token",ex);
		}

		// Every failure path ends in the same exception code, so the caller cannot tell which
		// check failed.
		if (!isOk) {
			throw new EngineRuntimeException(ExceptionCode.E_NOT_AUTHENTICATED);
		}

		return;
	}

	public byte getVersion() {
		return token[POS_VERSION];
	}


	/**
	 * Converts byte offset POS_NONCE to an {@link Id}
	 * @return the nonce, which will be non-<code>null</code>
	 */
	public Id getNonce() {
		byte[] narray = new byte[16];
		System.arraycopy(token,POS_NONCE,
				narray,0,16);
		return new Id(narray);
	}

	/**
	 * Converts byte offset POS_TIMESTAMP to a <code>long</code>
	 * @return the timestamp as a long
	 */
	public long getTimestamp() {
		return byte2long(token,POS_TIMESTAMP);
	}

	/**
	 * Converts byte offset POS_USERNAME to a String
	 * @return the username (possibly empty, but not <code>null</code>)
	 */
	public String getUsername() {
		// Username length is what remains between header and digest; a 60-byte token with a
		// 32-byte digest holds 60 - 32 - 25 = 3 bytes.
		int len = token.length - lenDigest - POS_USERNAME;
		byte[] utf8Username = new byte[len];
		System.arraycopy(token,POS_USERNAME,utf8Username,0,len);
		return UTF8Helper.decodeString(utf8Username);
	}

	/**
	 * Converts a long to its byte[] format
	 * @param val the value
	 * @param dest contains 8 bytes formatted, high byte first
	 * @param offset
	 */
	private static void long2byte(long val, byte[] dest, int offset) {
		// Big-endian: 0x0102030405060708 is written as bytes 01 02 ... 08.
		for (int i = 7; i >= 0; i--) {
			dest[offset + i] = (byte)(val & 0xFFL);
			val >>= 8;
		}
	}

	/**
	 * Converts 8 bytes beginning at <code>offset</code> to a long
	 * @param src the source of the conversion
	 * @param offset to start parsing
	 * @return the long
	 */
	private static long byte2long(byte[] src, int offset) {
		long val = 0;
		for (int i = 0; i < 8; i++) {
			// Masking with 0xFF stops sign extension of bytes at or above 0x80; inverse of
			// long2byte.
			val = (val << 8) + (src[offset + i] & 0xFF);
		}
		return val;
	}

	public boolean isSame(UniBinary obj) {

		if (this == obj) {
			return true;
		}
		if (!(obj instanceof UniBinaryImpl)) {
			return false;
		}
		UniBinaryImpl other = (UniBinaryImpl)obj;
		if (token == other.token) {
			return true;
		}

		// Compares all bytes including the nonce, so two tokens generated separately never match
		// unless their bytes are identical.
		return (Arrays.equals(token,other.token));
	}

	/**
	 *	Initializes the {@link #msgDigest}, one time only
	 *	@throws EngineRuntimeException if no digest algorithm is available
	 */
	private void initDigester() {

		// Runs once per instance; lenDigest is fixed from then on and decides where the username
		// ends when parsing.
		if (msgDigest != null) {
			return;
		}

		try {

			msgDigest = MessageDigest.getInstance(verSHA);
			lenDigest = msgDigest.getDigestLength();

		} catch (NoSuchAlgorithmException e) {

			// verSHA is static, so after a fallback every later instance uses SHA-1; both ends
			// must agree, or the digest length and username boundary differ.
			if (!verSHA.equals("SHA-1")) {
				logger.info("Switching impersonation token to SHA-1 digest since SHA-256 not available");
				verSHA = "SHA-1";
			}

			try {

				msgDigest = MessageDigest.getInstance(verSHA);
				lenDigest = msgDigest.getDigestLength();

			} catch (NoSuchAlgorithmException e2) {

				throw new EngineRuntimeException(e2,ExceptionCode.E_UNEXPECTED,(Object[])null);
			}
		}
	}

	/**
	 * Performs calculation of digest for this token
	 *
	 * @param key multi-purpose key used to generate the digest - MUST be at least 8 bytes long
	 * @return digest calculated against the non-digest portion of the binary field and the key
	 */
	private byte[] figureDigest(byte[] key) {
		// The key is hashed after the token body; digest() then resets msgDigest, so the cached
		// instance can be reused.
		msgDigest.update(token,0,token.length - lenDigest);
		msgDigest.update(key);
		return msgDigest.digest();
	}

	/**
	 * Creates a debug output for a binary token and its key
	 * @param label prepended to the output
	 * @param token the binary token
	 * @param key the key
	 */
	@SuppressWarnings("unused")
	private static void debugToken(String label, byte[] token, byte[] key) {

		if (!logger.isDetailTraceEnabled()) {
			return;
		}

		StringBuffer buf = new StringBuffer(200);

		buf.append('\n');
		buf.append(label);
		buf.append(" token:");
		byte2hex(buf,token,0,token.length);

		buf.append('\n');
		buf.append(label);
		buf.append(" key:  ");
		byte2hex(buf,key,0,key.length);

		logger.traceDetail(buf.toString());
	}

	/**
	 * Appends bytes as 2-digit hex values, with a space before every second byte
	 * @param buf used to populate the output
	 * @param src bytes that will be converted to their 2-digit hex equivalents
	 * @param offset within the source
	 * @param length of the binary field
	 */
	private static void byte2hex(StringBuffer buf, byte[] src, int offset, int length) {
		for (int i = 0; i < length; i++) {
			// Bytes 01 02 03 come out as " 0102 03".
			if ((i % 2) == 0) {
				buf.append(' ');
			}
			int b = src[offset + i] & 0xFF;
			// Pads values below 0x10 to two digits.
			if (b < 0x10) {
				buf.append('0');
			}
			buf.append(Integer.toHexString(b));
		}
	}
}
