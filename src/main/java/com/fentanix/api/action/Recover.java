/*
 * Records a recovery request, carrying only the properties given for the reservation.
 */
package com.fentanix.api.action;

import com.fentanix.api.property.Properties;

/**
 * Recovers a deleted object from the recovery bin.
 */
public class Recover extends PendingAction {

    private static final long serialVersionUID = 1L;

    /**
     * May be null; the constructor stores it without a check.
     */
    private final Properties reservationProperties;

    public Recover(Properties reservationProperties) {
        this.reservationProperties = reservationProperties;
    }

    public Properties getReservationProperties() {
        return reservationProperties;
    }
}
