package com.fentanix.apiimpl.util;

import com.fentanix.api.exception.EngineRuntimeException;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.log4j.Level;

/**
 * The logger of a class in a subsystem, over log4j. Error, warning and information messages go to
 * the error logger "filenet_error.&lt;subsystem&gt;.&lt;class&gt;", below the root error logger
 * "filenet_error". Trace messages go to the trace loggers of the subsystem,
 * "filenet_tracing.&lt;subsystem&gt;.&lt;trace flag logger name&gt;" (see {@link TraceFlag}), whose
 * levels the subsystem's trace flags set; a trace level is on when its logger is enabled for DEBUG.
 * The trace root "filenet_tracing" is off unless the log4j configuration gives it a level.
 */
public class BaseLogger
{
    private static final String ERROR_ROOT = "filenet_error";
    private static final String TRACE_ROOT = "filenet_tracing";

    static
    {
        org.apache.log4j.Logger traceRoot = org.apache.log4j.Logger.getLogger(TRACE_ROOT);
        if (traceRoot.getLevel() == null)
            traceRoot.setLevel(Level.OFF);
    }

    /** The name of the class this logger logs for. */
    private final String name;
    /** The short name of the class, put before trace messages. */
    private final String shortName;
    private final SubSystem subSystem;

    private final org.apache.log4j.Logger errorLogger;
    private final org.apache.log4j.Logger summaryLogger;
    private final org.apache.log4j.Logger moderateLogger;
    private final org.apache.log4j.Logger detailLogger;
    private final org.apache.log4j.Logger timerLogger;

    /**
     * Creates a logger for a class in a subsystem.
     * @param name the class name
     * @param subSystem the subsystem
     */
    protected BaseLogger(String name, SubSystem subSystem)
    {
        this.name = name;
        this.shortName = name.substring(name.lastIndexOf('.') + 1);
        this.subSystem = subSystem;
        this.errorLogger = org.apache.log4j.Logger.getLogger(ERROR_ROOT + "." + subSystem + "." + name);
        this.summaryLogger = getTraceLogger(subSystem, TraceFlag.Summary);
        this.moderateLogger = getTraceLogger(subSystem, TraceFlag.Moderate);
        this.detailLogger = getTraceLogger(subSystem, TraceFlag.Detail);
        this.timerLogger = getTraceLogger(subSystem, TraceFlag.Timer);
    }

    private static org.apache.log4j.Logger getTraceLogger(SubSystem subSystem, TraceFlag flag)
    {
        return org.apache.log4j.Logger.getLogger(TRACE_ROOT + "." + subSystem + "." + flag.getLoggerTraceName());
    }

    /**
     * Returns a logger for a class in a subsystem.
     * @param clazz the class
     * @param subSystem the subsystem
     */
    public static BaseLogger getBaseLogger(Class clazz, SubSystem subSystem)
    {
        return new BaseLogger(clazz.getName(), subSystem);
    }

    // ---- levels ----

    public boolean isSummaryTraceEnabled()
    {
        return summaryLogger.isDebugEnabled();
    }

    public boolean isModerateTraceEnabled()
    {
        return moderateLogger.isDebugEnabled();
    }

    public boolean isDetailTraceEnabled()
    {
        return detailLogger.isDebugEnabled();
    }

    public boolean isTimerTraceEnabled()
    {
        return timerLogger.isDebugEnabled();
    }

    public boolean isInfoEnabled()
    {
        return errorLogger.isInfoEnabled();
    }

    public boolean isWarnEnabled()
    {
        return errorLogger.isEnabledFor(Level.WARN);
    }

    public boolean isErrorEnabled()
    {
        return errorLogger.isEnabledFor(Level.ERROR);
    }

    // ---- trace ----

    public void traceSummary(Object message)
    {
        if (summaryLogger.isDebugEnabled())
            summaryLogger.debug(traceText(message));
    }

    public void traceModerate(Object message)
    {
        if (moderateLogger.isDebugEnabled())
            moderateLogger.debug(traceText(message));
    }

    public void traceDetail(Object message)
    {
        if (detailLogger.isDebugEnabled())
            detailLogger.debug(traceText(message));
    }

    /**
     * Writes a timer trace message.
     * @param message the message
     */
    public void traceTimer(String message)
    {
        if (timerLogger.isDebugEnabled())
            timerLogger.debug(traceText(message));
    }

    /**
     * Writes a timer trace message followed by the time elapsed between two instants.
     * @param message the message
     * @param startMillis the start, in milliseconds
     * @param endMillis the end, in milliseconds
     */
    public void traceTimer(String message, long startMillis, long endMillis)
    {
        if (timerLogger.isDebugEnabled())
            timerLogger.debug(traceText(message + (endMillis - startMillis) + " ms"));
    }

    /** Writes a detail trace message that the calling method is entered. */
    public void traceEnter()
    {
        if (detailLogger.isDebugEnabled())
            detailLogger.debug(traceText("Enter " + callerMethod()));
    }

    /** Writes a detail trace message that the calling method returns. */
    public void traceExit()
    {
        if (detailLogger.isDebugEnabled())
            detailLogger.debug(traceText("Exit " + callerMethod()));
    }

    /**
     * Writes a detail trace message that the calling method returns the given value.
     * @param result the returned value
     */
    public void traceExit(Object result)
    {
        if (detailLogger.isDebugEnabled())
            detailLogger.debug(traceText("Exit " + callerMethod() + " returns " + toLogObject(result)));
    }

    /** Returns "method" of the first stack frame outside the logger classes. */
    private String callerMethod()
    {
        StackTraceElement[] frames = new Throwable().getStackTrace();
        for (int i = 0; i < frames.length; i++)
        {
            if (!isLoggerClass(frames[i].getClassName()))
                return frames[i].getMethodName();
        }
        return "?";
    }

    private boolean isLoggerClass(String className)
    {
        for (Class c = getClass(); c != null && c != Object.class; c = c.getSuperclass())
        {
            if (c.getName().equals(className))
                return true;
        }
        return false;
    }

    private String traceText(Object message)
    {
        return shortName + ": " + toLogObject(message);
    }

    // ---- error log ----

    public void info(Object message)
    {
        errorLogger.info(toLogObject(message));
    }

    public void info(Object message, Throwable t)
    {
        errorLogger.info(toLogObject(message), t);
    }

    public void warn(Object message)
    {
        errorLogger.warn(toLogObject(message));
    }

    public void warn(Object message, Throwable t)
    {
        errorLogger.warn(toLogObject(message), t);
    }

    public void error(Object message)
    {
        errorLogger.error(toLogObject(message));
    }

    public void error(Object message, Throwable t)
    {
        errorLogger.error(toLogObject(message), t);
    }

    public void fatal(Object message, Throwable t)
    {
        errorLogger.fatal(toLogObject(message), t);
    }

    /**
     * Writes an engine exception to the error log with the state of the call it failed in.
     * @param ere the exception
     * @param principalName the name of the calling user ("" if none)
     * @param isInGlobalTransaction whether the call runs in a distributed transaction; null if unknown
     * @param isInUserTransaction whether the call runs in a user-initiated transaction; null if unknown
     */
    protected void logError(EngineRuntimeException ere, String principalName, Boolean isInGlobalTransaction,
                            Boolean isInUserTransaction)
    {
        if (!isErrorEnabled())
            return;
        StringBuilder sb = new StringBuilder();
        sb.append(ere.getMessage());
        sb.append(" [user=").append(principalName);
        sb.append(", subsystem=").append(subSystem);
        sb.append(", class=").append(name);
        sb.append(", globalTransaction=").append(isInGlobalTransaction == null ? "unknown" : isInGlobalTransaction.toString());
        sb.append(", userTransaction=").append(isInUserTransaction == null ? "unknown" : isInUserTransaction.toString());
        sb.append(']');
        errorLogger.error(sb.toString(), ere);
    }

    /**
     * Returns the text that logs an object: the stack trace for a throwable, else its string.
     * @param o the object; may be null
     */
    protected String toLogObject(Object o)
    {
        if (o instanceof Throwable)
        {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            ((Throwable) o).printStackTrace(pw);
            pw.flush();
            return sw.toString();
        }
        return String.valueOf(o);
    }
}
