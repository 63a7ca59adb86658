/*
 * Stand-in for the application server's unit-of-work manager factory. Plain stand-in: the server's
 * transaction service is not rebuilt. The manager it gives runs the action on the calling thread,
 * under whatever transaction the thread has; it begins no transaction of its own.
 */
package com.ibm.wsspi.uow;

/**
 * Gives the unit-of-work manager.
 */
public class UOWManagerFactory {

    private static final UOWManager MANAGER = new UOWManager() {
        public void runUnderUOW(int uowType, boolean join, UOWAction action) throws UOWActionException, UOWException {
            if (uowType != UOW_TYPE_LOCAL_TRANSACTION && uowType != UOW_TYPE_GLOBAL_TRANSACTION)
                throw new UOWException(new IllegalArgumentException("unknown unit of work type: " + uowType));
            try {
                action.run();
            } catch (Exception e) {
                throw new UOWActionException(e);
            }
        }
    };

    private UOWManagerFactory() {
    }

    public static UOWManager getUOWManager() {
        return MANAGER;
    }
}
