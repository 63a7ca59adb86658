package com.fentanix.apiimpl.exception;

import com.fentanix.api.exception.EngineRuntimeException;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Helpers for exceptions.
 */
public class Exceptions
{
    /**
     * Returns the stack trace of a throwable, with its causes, as printed by
     * {@link Throwable#printStackTrace()}.
     * @param t the throwable; null gives "null"
     */
    public static String printStackTrace(Throwable t)
    {
        if (t == null)
            return "null";
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }

    /**
     * Returns an exception that tells which item of a batch failed: the given exception with the
     * {@link ExceptionContext#E_FAILED_BATCH_ITEM} context added, or the given exception itself
     * when no item is known (a negative index).
     * @param ere the exception of the failed item
     * @param failedBatchItem the index of the failed item in the batch, or -1
     */
    public static EngineRuntimeException indicateFailedBatchItem(EngineRuntimeException ere, int failedBatchItem)
    {
        if (failedBatchItem < 0)
            return ere;
        return new EngineRuntimeException(ere, ExceptionContext.E_FAILED_BATCH_ITEM,
                                          new Object[] { Integer.valueOf(failedBatchItem) });
    }
}
