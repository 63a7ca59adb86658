package com.fentanix.engine.content;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;

/**
 * Helpers shared by the external storage device connectors and handlers.
 */
public class ExtUtil
{
    /**
     * Checks a condition the code relies on. A false condition is an internal
     * error: it fails with E_UNEXPECTED naming the condition.
     *
     * @param condition the condition that must hold
     * @param description the condition as written, for the error
     */
    public static void _assert(boolean condition, String description)
    {
        if (!condition)
        {
            throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED,
                    new Object[] { "assert " + description });
        }
    }
}
