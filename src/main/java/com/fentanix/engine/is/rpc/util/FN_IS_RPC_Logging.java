package com.fentanix.engine.is.rpc.util;

import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.util.Logger;

/**
 * Trace output of the RPC layer. The keys IS_SSI_1001 and IS_SSI_1002 mark entering and leaving a
 * method; other keys name an event or an error. Everything is written at detail trace level: the
 * errors themselves are logged by the layer that handles them.
 */
public class FN_IS_RPC_Logging
{
    private static final Logger logger = Logger.getLogger(FN_IS_RPC_Logging.class, SubSystem.SSI);

    private FN_IS_RPC_Logging()
    {
    }

    /**
     * Writes a finished message.
     */
    public static void writeLog(String message)
    {
        if (logger.isDetailTraceEnabled())
        {
            logger.traceDetail(message);
        }
    }

    /**
     * Writes the text of the key together with the exception, if any.
     */
    public static void writeLog(String key, Exception ex)
    {
        writeLog(key, ex, null);
    }

    /**
     * Writes the text of the key for the given method, together with the exception, if any.
     */
    public static void writeLog(String key, Exception ex, String where)
    {
        if (logger.isDetailTraceEnabled())
        {
            String message = (key == null || key.trim().length() == 0)
                    ? ((ex == null) ? "" : ex.toString())
                    : FN_IS_RPC_LocaleException.findMessage(key, ex, where);
            if (ex != null && (key == null || key.trim().length() == 0) && where != null)
            {
                message = where + ": " + message;
            }
            logger.traceDetail(message);
        }
    }
}
