package com.fentanix.engine.context;

import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.apiimpl.util.UniBinary;
import com.fentanix.apiimpl.util.UniBinaryKeyGen;
import com.fentanix.apiimpl.util.UnifiedUtil;
import com.fentanix.engine.util.Logger;

import java.security.Principal;
import java.util.Arrays;

/**
 * Extracts the user name from impersonation ("IMP") and obfuscation ("OBF") strings.
 */
public class ImpersonationUtil {

	protected static final Logger logger = Logger.getLogger(ImpersonationUtil.class,
			SubSystem.Security);

	private ImpersonationUtil() {
	}

	/**
	 * Pull the username from an impersonation or obfuscation string (IMP or OBF).
	 * 
	 * @param token
	 *            the token string.
	 * @return the user's name, as a java.security.Principal
	 */
	public static Principal fetchImpName(String token)
			throws Exception {
		byte[] key = null;
		UniBinary binToken;

		if (logger.isDetailTraceEnabled())
			logger.traceDetail("Impersonation fetchImpName using getBits");

		// The key comes from getBits and is zeroed in the finally block, even when decoding fails.
		key = UnifiedUtil.getBits();
		try {
			binToken = UnifiedUtil.newUniBinary(token.toCharArray(), key);
			
			if (logger.isDetailTraceEnabled())
				logger.traceDetail("Impersonation fetchImpName returning " + binToken.getUsername());

			return new ImpPrincipal(binToken.getUsername());
		} finally {
			/* paranoid cleanup */
			if (key != null)
				Arrays.fill(key, (byte) 0);
		}
	}

	/**
	 * Pull the username from an impersonation or obfuscation string (IMP or OBF).
	 * 
	 * @param token
	 *            the token string.
	 * @param keygen
	 *            the key generator used to access the key
	 * @param clockSkew
	 *            how far the token may be out of sync with this system (value in millis)
	 * @return the user's name
	 * @throws Exception
	 *             if the token cannot be decoded
	 */
	public static Principal fetchImpName(String token,
			UniBinaryKeyGen keygen, long clockSkew) throws Exception {
		UniBinary binToken;

		if (logger.isDetailTraceEnabled())
			logger.traceDetail("Impersonation fetchImpName using keygen");

		// clockSkew is in milliseconds. There is no local key here to clear.
		binToken = UnifiedUtil.newUniBinary(token.toCharArray(), keygen, clockSkew);

		if (logger.isDetailTraceEnabled())
			logger.traceDetail("Impersonation fetchImpName returning " + binToken.getUsername());

		return new ImpPrincipal(binToken.getUsername());
	}

	/** Simple Principal implementation */
	private static class ImpPrincipal implements Principal {
		private String username;

		ImpPrincipal(String username) {
			this.username = username;
		}

		public String getName() {
			return username;
		}
	}
}
