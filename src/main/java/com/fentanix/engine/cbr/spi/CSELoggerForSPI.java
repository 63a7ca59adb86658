package com.fentanix.engine.cbr.spi;

import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.cbrspi.CSELogger;
import com.fentanix.engine.util.Logger;

import java.util.logging.Level;

/**
*   Implements CSELogger for interfacing with an SPI provider
*/

public class CSELoggerForSPI implements CSELogger {

	/**
	 * All instances share this one logger, so provider messages and trace output go to the CBR
	 * subsystem log.
	 */
	private static Logger logger = Logger.getLogger(CSELoggerForSPI.class, SubSystem.CBR);

    // Controls whether the provider's trace calls are passed on to the filenet logger.
    private static boolean enableTracing =  ConfigValueLookup.getValueAsBoolean("com.fentanix.cbr.spi.enableTracing", true);        // Default to log msgs

    /**
     * Read once at class load. When false, logClient drops every message and isClientLoggable
     * reports false, regardless of enableTracing.
     */
    private static final boolean enableClientTracing = ConfigValueLookup.getValueAsBoolean( "com.fentanix.cbr.spi.enableClientTracing", true );
    // Prefix prepended to every client message.
    private static final String msgPrefix = ConfigValueLookup.getValue( "com.fentanix.cbr.spi.clientTracingPrefix", "CSSClient" );
    
	/**
	 * Log informational message.
	 *
	 * @param s The object to log.
	 */
	public void info(Object s) {
		logger.info(s);
	}

	/**
	 * Log informational message.
	 *
	 * @param s The object to log.
	 * @param t The throwable exception.
	 */
	public void info(Object s, Throwable t) {
		logger.info(s, t);
	}

	/**
	 * Log warning message.
	 *
	 * @param s The object to log.
	 */
	public void warn(Object s) {
		logger.warn(s);
	}

	/**
	 * Log warning message.
	 *
	 * @param s The object to log.
	 * @param t The throwable exception.
	 */
	public void warn(Object s, Throwable t) {
		logger.warn(s, t);
	}

	/**
	 * Log error message.
	 *
	 * @param s The object to log.
	 */
	public void error(Object s) {
		logger.error(s);
	}

	/**
	 * Log error message.
	 *
	 * @param s The object to log.
	 * @param t The throwable exception.
	 */
	public void error(Object s, Throwable t) {
		logger.error(s, t);
	}

	/**
	 * Is messages at info level loggable?
	 *
	 * @return true is loggable. False is not loggable.
	 */
	public boolean isInfoEnabled() {
		return logger.isInfoEnabled();
	}

	/**
	 * Is messages at warning level loggable?
	 *
	 * @return true is loggable. False is not loggable.
	 */
	public boolean isWarnEnabled() {
		return logger.isWarnEnabled();
	}

	/**
	 * Is messages at error level loggable?
	 *
	 * @return true is loggable. False is not loggable.
	 */
	public boolean isErrorEnabled() {
		return logger.isErrorEnabled();
	}

	public boolean isDetailTraceEnabled() {
        // With enableTracing off this reports false whatever the logger level is, so the provider
        // can skip building trace text it would only discard.
        return enableTracing ? logger.isDetailTraceEnabled() : false;
    }

	public boolean isModerateTraceEnabled() {
	    return enableTracing ? logger.isModerateTraceEnabled() : false;
	}

	public boolean isSummaryTraceEnabled() {
	    return enableTracing ? logger.isSummaryTraceEnabled() : false;
	}

	public void traceSummary(Object obj) {
	    // Trace calls are dropped when enableTracing is off; info, warn and error are always
	    // passed through.
	    if (enableTracing) {
            logger.traceSummary(obj);
        }
	}

	public void traceModerate(Object obj) {
        if (enableTracing) {
            logger.traceModerate(obj);
        }
	}

	public void traceDetail(Object obj) {
        if (enableTracing) {
            logger.traceDetail(obj);
        }
	}
	
	// Logs a client message at the filenet level matching the java.util.logging level.
	public void logClient(Level level, String msg) {
		
		// The message is the prefix, one space, then the text; with the default prefix, "connect
		// failed" becomes "CSSClient connect failed".
		if ( enableClientTracing ) {
			StringBuilder build = new StringBuilder();
			build.append( msgPrefix );
			build.append( " ");
			build.append( msg );
			// Levels are compared by identity. FINER, FINEST, ALL, OFF, any custom Level and a
			// null level all fall through to detail trace.
			if (level==Level.WARNING) logger.warn(build.toString());
			else if (level==Level.SEVERE) logger.error(build.toString());
			else if (level==Level.INFO || level==Level.CONFIG) logger.traceSummary(build.toString()); 
			else if (level== Level.FINE) logger.traceModerate(build.toString());
			else logger.traceDetail(build.toString());  // Other levels include lowest 'finer, finest'. 
		}
	}
	
	/**
	 * This mapping must stay in step with logClient so that a true result means the message will
	 * actually be written.
	 */
	public boolean isClientLoggable(Level level){
		if ( enableClientTracing ) {
			if (level==Level.WARNING) return logger.isWarnEnabled();
			else if (level== Level.SEVERE) return logger.isErrorEnabled();
			else if (level==Level.INFO || level==Level.CONFIG) return logger.isSummaryTraceEnabled(); 
			else if (level== Level.FINE) return logger.isModerateTraceEnabled();
			else return logger.isDetailTraceEnabled();
		}
		// Client tracing is disabled, so nothing at any level is reported as loggable.
		return false;
	}

}
