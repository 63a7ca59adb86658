package com.fentanix.api.exception;

import com.fentanix.apiimpl.exception.ExceptionContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The exception the engine throws for every failure it reports. It carries an
 * {@link ExceptionCode} with the arguments of its message, and optionally one or more
 * {@link ExceptionContext}s, each with its own arguments, that tell more about where the failure
 * happened.
 */
public class EngineRuntimeException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    /** Key of the exception code in an error record's diagnostic types. */
    private static final String DIAG_EXCEPTION_CODE = "exceptionCode";
    /** Key of the exception context keys in an error record's diagnostic types. */
    private static final String DIAG_EXCEPTION_CONTEXT = "exceptionContext";

    private final ExceptionCode exceptionCode;
    private final Object[] args;
    /** The contexts of this exception, in order. */
    private final List<ExceptionContext> contexts = new ArrayList<ExceptionContext>();
    /** The arguments of each context, at the same index as the context. */
    private final List<Object[]> contextArgs = new ArrayList<Object[]>();

    /**
     * Creates an exception with a code whose message takes no arguments.
     * @param code the exception code
     */
    public EngineRuntimeException(ExceptionCode code)
    {
        this(null, code, (Object[]) null);
    }

    /**
     * Creates an exception with a code and the arguments of its message.
     * @param code the exception code
     * @param args the arguments of the code's message; may be null
     */
    public EngineRuntimeException(ExceptionCode code, Object... args)
    {
        this(null, code, args);
    }

    /**
     * Creates an exception caused by another one.
     * @param cause the exception that caused this one; may be null
     * @param code the exception code
     * @param args the arguments of the code's message; may be null
     */
    public EngineRuntimeException(Throwable cause, ExceptionCode code, Object... args)
    {
        super(cause);
        this.exceptionCode = code;
        this.args = copy(args);
    }

    /**
     * Creates an exception with a code and a context.
     * @param code the exception code
     * @param args the arguments of the code's message; may be null
     * @param context the context; may be null
     * @param contextArgs the arguments of the context's message; may be null
     */
    public EngineRuntimeException(ExceptionCode code, Object[] args, ExceptionContext context, Object[] contextArgs)
    {
        this(null, code, args, context, contextArgs);
    }

    /**
     * Creates an exception with a code and a context, caused by another one.
     * @param cause the exception that caused this one; may be null
     * @param code the exception code
     * @param args the arguments of the code's message; may be null
     * @param context the context; may be null
     * @param contextArgs the arguments of the context's message; may be null
     */
    public EngineRuntimeException(Throwable cause, ExceptionCode code, Object[] args, ExceptionContext context,
                                  Object[] contextArgs)
    {
        this(cause, code, args);
        addContext(context, contextArgs);
    }

    /**
     * Creates an exception with a code whose message takes one argument, and a context.
     * @param code the exception code
     * @param arg the argument of the code's message
     * @param context the context; may be null
     * @param contextArgs the arguments of the context's message; may be null
     */
    public EngineRuntimeException(ExceptionCode code, Object arg, ExceptionContext context, Object[] contextArgs)
    {
        this(null, code, new Object[] { arg }, context, contextArgs);
    }

    /**
     * Creates an exception with a code whose message takes one argument, and a context, caused by
     * another one.
     * @param cause the exception that caused this one; may be null
     * @param code the exception code
     * @param arg the argument of the code's message
     * @param context the context; may be null
     * @param contextArgs the arguments of the context's message; may be null
     */
    public EngineRuntimeException(Throwable cause, ExceptionCode code, Object arg, ExceptionContext context,
                                  Object[] contextArgs)
    {
        this(cause, code, new Object[] { arg }, context, contextArgs);
    }

    /**
     * Creates an exception with a code and two contexts.
     * @param code the exception code
     * @param args the arguments of the code's message; may be null
     * @param context the first context; may be null
     * @param contextArgs the arguments of the first context; may be null
     * @param context2 the second context; may be null
     * @param context2Args the arguments of the second context; may be null
     */
    public EngineRuntimeException(ExceptionCode code, Object[] args, ExceptionContext context, Object[] contextArgs,
                                  ExceptionContext context2, Object[] context2Args)
    {
        this(null, code, args, context, contextArgs);
        addContext(context2, context2Args);
    }

    /**
     * Creates an exception that adds a context to another one. The new exception has the code and
     * the arguments of the given one, its contexts followed by the new one, and has it as cause.
     * @param ere the exception to add a context to
     * @param context the added context; may be null
     * @param contextArgs the arguments of the added context; may be null
     */
    public EngineRuntimeException(EngineRuntimeException ere, ExceptionContext context, Object[] contextArgs)
    {
        this(ere, ere.exceptionCode, ere.args);
        this.contexts.addAll(ere.contexts);
        this.contextArgs.addAll(ere.contextArgs);
        addContext(context, contextArgs);
    }

    private void addContext(ExceptionContext context, Object[] ctxArgs)
    {
        if (context != null)
        {
            contexts.add(context);
            contextArgs.add(copy(ctxArgs));
        }
    }

    private static Object[] copy(Object[] values)
    {
        return (values == null) ? null : values.clone();
    }

    /** Returns the code of this exception. */
    public ExceptionCode getExceptionCode()
    {
        return exceptionCode;
    }

    /**
     * Returns the message: the code's message with its arguments, followed by each context's
     * message with its arguments.
     */
    public String getMessage()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(exceptionCode != null ? exceptionCode.toString(args) : "Unknown exception code");
        for (int i = 0; i < contexts.size(); i++)
        {
            sb.append(' ').append(contexts.get(i).toString(contextArgs.get(i)));
        }
        return sb.toString();
    }

    /**
     * Returns this exception and the chain of its causes as an error stack: one record for each,
     * outermost first. The record of an EngineRuntimeException holds its exception code key (and
     * its context keys) among its diagnostic types.
     */
    public ErrorStack getAsErrorStack()
    {
        List<ErrorRecord> records = new ArrayList<ErrorRecord>();
        Throwable t = this;
        while (t != null && records.size() < 100)
        {
            Map<String, Object> diag = new HashMap<String, Object>();
            String source = t.getClass().getName();
            String description;
            if (t instanceof EngineRuntimeException)
            {
                EngineRuntimeException ere = (EngineRuntimeException) t;
                if (ere.exceptionCode != null)
                    diag.put(DIAG_EXCEPTION_CODE, ere.exceptionCode.getKey());
                if (!ere.contexts.isEmpty())
                {
                    StringBuilder keys = new StringBuilder();
                    for (ExceptionContext ctx : ere.contexts)
                    {
                        if (keys.length() > 0)
                            keys.append(',');
                        keys.append(ctx.getKey());
                    }
                    diag.put(DIAG_EXCEPTION_CONTEXT, keys.toString());
                }
                description = ere.getMessage();
            }
            else
            {
                description = t.getMessage();
            }
            StackTraceElement[] trace = t.getStackTrace();
            if (trace != null && trace.length > 0)
                source = source + " at " + trace[0];
            records.add(new ErrorRecord(source, description, diag));
            t = (t.getCause() == t) ? null : t.getCause();
        }
        return new ErrorStack(records.toArray(new ErrorRecord[records.size()]));
    }

    /**
     * Joins the stack trace of one throwable to another: the second throwable gets its own stack
     * trace followed by the first one's. This shows a failure caught on one thread together with
     * the stack of the thread that reports it.
     * @param first the throwable whose stack trace is appended
     * @param second the throwable whose stack trace is extended; it is returned
     * @return the second throwable, or the first if the second is null
     */
    public static Throwable mergeStackTraces(Throwable first, Throwable second)
    {
        if (second == null)
            return first;
        if (first == null || first == second)
            return second;
        StackTraceElement[] own = second.getStackTrace();
        StackTraceElement[] added = first.getStackTrace();
        StackTraceElement[] merged = new StackTraceElement[own.length + added.length];
        System.arraycopy(own, 0, merged, 0, own.length);
        System.arraycopy(added, 0, merged, own.length, added.length);
        second.setStackTrace(merged);
        return second;
    }
}
