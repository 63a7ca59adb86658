/*
 * Records a checkout request with the arguments for the reservation it creates. It holds an id, a
 * type, a class name and a property set, all fixed at construction.
 */
package com.fentanix.api.action;

import com.fentanix.api.constants.ReservationType;
import com.fentanix.api.property.Properties;

/**
 * Checks a document out, creating its reservation.
 */
public class Checkout extends PendingAction {

    private static final long serialVersionUID = 1L;

    /**
     * Plain String rather than Id, so no format check happens here.
     */
    private final String reservationId;

    private final ReservationType reservationType;

    private final String reservationClass;

    /**
     * The reference is kept as given, so later changes made through it by the caller stay visible
     * through the getter.
     */
    private final Properties reservationProperties;

    /**
     * Stores the four arguments in order with no checks; any of them may be null.
     */
    public Checkout(String reservationId, ReservationType reservationType, String reservationClass, Properties reservationProperties) {
        this.reservationId = reservationId;
        this.reservationType = reservationType;
        this.reservationClass = reservationClass;
        this.reservationProperties = reservationProperties;
    }

    public String getReservationId() {
        return reservationId;
    }

    public ReservationType getReservationType() {
        return reservationType;
    }

    public String getReservationClass() {
        return reservationClass;
    }

    public Properties getReservationProperties() {
        return reservationProperties;
    }
}
