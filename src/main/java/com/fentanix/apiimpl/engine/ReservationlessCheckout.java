package com.fentanix.apiimpl.engine;

import com.fentanix.api.action.PendingAction;

/**
 * Checks a version out for change without making a reservation object: the version itself is
 * changed in place.
 */
public class ReservationlessCheckout extends PendingAction {

    private static final long serialVersionUID = 1L;
}
