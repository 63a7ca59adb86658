/*
 * Stand-in for the application server's unit-of-work manager interface. Plain stand-in: the
 * server's unit-of-work service is not rebuilt.
 */
package com.ibm.wsspi.uow;

/**
 * Runs actions under units of work.
 */
public interface UOWManager {

    /** A local transaction. */
    int UOW_TYPE_LOCAL_TRANSACTION = 0;

    /** A global transaction. */
    int UOW_TYPE_GLOBAL_TRANSACTION = 1;

    /**
     * Runs an action under a unit of work of the given type.
     * @param uowType UOW_TYPE_LOCAL_TRANSACTION or UOW_TYPE_GLOBAL_TRANSACTION
     * @param join true to join the caller's unit of work of that type, false to begin a new one
     * @param action the work
     * @throws UOWActionException if the action threw; its cause is what the action threw
     * @throws UOWException if the unit of work could not be run
     */
    void runUnderUOW(int uowType, boolean join, UOWAction action) throws UOWActionException, UOWException;
}
