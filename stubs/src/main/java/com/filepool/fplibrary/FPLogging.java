/*
 * Stand-in for the content-addressed store client library's logging switch. Part of the small
 * working replacement in this package (see FPPool for the store folder and its setting).
 */
package com.filepool.fplibrary;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Starts and stops the logging of the library's calls to the java.util.logging logger
 * "com.filepool.fplibrary".
 */
public class FPLogging {
    private static final Logger LOG = Logger.getLogger("com.filepool.fplibrary");
    private static volatile FPLogState state = null;

    public static void Start(FPLogState logState) throws FPLibraryException {
        if (logState == null) {
            throw new FPLibraryException(FPLibraryException.BAD_PARAMETER, "no log state");
        }
        state = logState;
        log("logging started with " + logState);
    }

    public static void Stop() {
        if (state != null) {
            log("logging stopped");
        }
        state = null;
    }

    static void log(String message) {
        FPLogState s = state;
        if (s != null) {
            Level level = s.getLevel();
            if (LOG.isLoggable(level)) {
                LOG.log(level, message);
            }
        }
    }
}
