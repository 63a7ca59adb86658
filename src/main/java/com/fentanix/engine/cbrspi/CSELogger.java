package com.fentanix.engine.cbrspi;

import java.util.logging.Level;

/**
 * The server's logging as offered to the content search engine plug-in.
 */
public interface CSELogger {

    void info(Object s);

    void info(Object s, Throwable t);

    void warn(Object s);

    void warn(Object s, Throwable t);

    void error(Object s);

    void error(Object s, Throwable t);

    boolean isInfoEnabled();

    boolean isWarnEnabled();

    boolean isErrorEnabled();

    boolean isDetailTraceEnabled();

    boolean isModerateTraceEnabled();

    boolean isSummaryTraceEnabled();

    void traceSummary(Object obj);

    void traceModerate(Object obj);

    void traceDetail(Object obj);

    /**
     * Logs a message of the plug-in's own client library.
     */
    void logClient(Level level, String msg);

    /**
     * @return whether client library messages of the level are logged
     */
    boolean isClientLoggable(Level level);
}
