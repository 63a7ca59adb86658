/*
 * Stand-in for the application server's exception for a unit of work that could not be begun or
 * completed. Plain stand-in: the server's unit-of-work service is not rebuilt.
 */
package com.ibm.wsspi.uow;

/**
 * The unit of work itself failed; the cause, if any, tells why.
 */
public class UOWException extends Exception {

    private static final long serialVersionUID = 1L;

    public UOWException(Throwable cause) {
        super(cause);
    }
}
