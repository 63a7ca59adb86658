/*
 * Stand-in for the application server's exception for an action that failed under a unit of
 * work. Plain stand-in: the server's unit-of-work service is not rebuilt.
 */
package com.ibm.wsspi.uow;

/**
 * The action run under a unit of work threw; the cause is what it threw.
 */
public class UOWActionException extends Exception {

    private static final long serialVersionUID = 1L;

    public UOWActionException(Exception cause) {
        super(cause);
    }
}
