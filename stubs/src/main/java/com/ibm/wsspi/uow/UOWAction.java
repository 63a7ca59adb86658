/*
 * Stand-in for the application server's unit-of-work action interface. Plain stand-in: the
 * server's unit-of-work (transaction) service is not rebuilt.
 */
package com.ibm.wsspi.uow;

/**
 * Work to run under a unit of work.
 */
public interface UOWAction {

    void run() throws Exception;
}
