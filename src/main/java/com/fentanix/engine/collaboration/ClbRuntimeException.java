package com.fentanix.engine.collaboration;

import com.fentanix.api.engine.HandlerCallContext;
import com.fentanix.api.util.UserContext;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.util.Logger;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Generic collaboration runtime exception.
 * 
 * <p>
 * The static getMsgFmtStr() method allows message format strings to be accessed.
 */
public class ClbRuntimeException extends RuntimeException {
	/** Resource file name */
	static final String RESOURCE_FILE		= "ClbReasonCode_en_US.properties";

	/** Base name of the resource bundle whose en_US file is RESOURCE_FILE in res/ */
	private static final String RESOURCE	= "res.ClbReasonCode";

	private static final long serialVersionUID = 1L;
	/**
	 * Both are kept unformatted, and the message is rebuilt on every getMessage call.
	 */
	protected ClbReasonCode reasonCode;
	protected Object[] args;

	/**
	 * Constructor that takes a reasonCode and optional array of format string arguments.
	 * <p>
	 * Note: This constructor also writes a logError to the HandlerCallContext object.
	 * 
	 * @param reasonCode required non-null enum value
	 * @param args Array of format string arguments
	 */
	public ClbRuntimeException( ClbReasonCode reasonCode, Object[] args) {
		this( reasonCode, args, null);
	}
	
	/**
	 * Constructor that takes a reasonCode an array of format string arguments and a throwable.
	 * 
	 * <p>
	 * Note: This constructor also writes a logError to the HandlerCallContext object.
	 * 
	 * @param reasonCode Required non-null enum value
	 * @param args Array of format string arguments
	 * @param t Nullable cause exception
	 */
	public ClbRuntimeException( ClbReasonCode reasonCode, Object[] args, Throwable t) {
		// Initialize cause if present.
		if ( t != null)
			initCause( t);
		// A null reason code is rejected with a NullPointerException. Its text comes from
		// EXCEPTION_MISSING_REASON_CODE in the user's locale, or the JVM default locale when none
		// is set. In that case the error is never logged.
		this.reasonCode = reasonCode;
		this.args = args;

		if (null == this.reasonCode) {
			// Validate the input.
			Locale locale = UserContext.get().getLocale();
			if( locale == null)
				locale = Locale.getDefault();
			String fmtStr = getMsgFmtStr( ClbReasonCode.EXCEPTION_MISSING_REASON_CODE, locale);
			String msg = MessageFormat.format(fmtStr, new Object[]{});
			throw new NullPointerException( msg);
		}
		
		// Write the error to the HandlerCallContext.
		HandlerCallContext hcc = HandlerCallContext.getInstance();
		// Every instance that gets past the check is logged here, even if it is never thrown.
		hcc.logError( this);
	}
	
	/**
	 * Get message format string from the resource file.
	 */
	public static final String getMsgFmtStr( ClbReasonCode reasonCode, Locale locale) {
		String msgFmtStr = reasonCode.getMsgFmtStr();
		try {
			ResourceBundle rb = null;
			if ( null != locale) {
				// Any failure, whether the bundle or the key is missing, is caught below and the
				// enum's built-in text is used instead.
				rb = ResourceBundle.getBundle( RESOURCE, locale);
			}
			else {
				rb = ResourceBundle.getBundle(RESOURCE);
			}
			msgFmtStr = rb.getString(reasonCode.name());
		} catch( Throwable e) {
			// Resource lookup failed, fall back to using the msg fmt string.
			Logger logger = Logger.getLogger( ClbRuntimeException.class, SubSystem.Handlers);
			logger.warn( e.getLocalizedMessage());
		}
		return msgFmtStr;
	}

	/**
	 * Returns the reason code for the exception.
	 */
	public ClbReasonCode getReasonCode() {
		return reasonCode;
	}

	@Override
	public String getMessage() {
		return getLocalizedMessage();
	}

	@Override
	public String getLocalizedMessage() {
		// A null locale makes getMsgFmtStr use the default-locale bundle.
		return getLocalizedMessage( null);
	}

	public String getLocalizedMessage( Locale locale) {
		String fmtStr = getMsgFmtStr( reasonCode, locale);
		StringBuilder buf = new StringBuilder();
		// With the built-in text, APPROVED_REVIEW_REQUIRED and args {"Sales"} give "[FNRSC0014]
		// The operation requires that the document be approved in teamspace 'Sales'".
		buf.append( "[").append(reasonCode.getCode()).append( "] ").append( MessageFormat.format(fmtStr, args));
		return buf.toString();
	}
}
