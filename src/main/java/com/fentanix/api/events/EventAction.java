/*
 * Extends Action with getters for a timeout, an enabled flag and ProgId.
 */
package com.fentanix.api.events;

public interface EventAction extends Action {

    Integer get_CmTransactionTimeout();

    Boolean get_IsEnabled();

    String get_ProgId();
}
