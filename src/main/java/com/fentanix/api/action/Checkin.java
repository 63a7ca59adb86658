/*
 * Records a check-in request as two optional switches, both kept as given.
 */
package com.fentanix.api.action;

/**
 * Checks a reservation in as a new version.
 */
public class Checkin extends PendingAction {

    private static final long serialVersionUID = 1L;

    /**
     * Boxed Boolean, so null is stored alongside true and false and callers must allow for it
     * before unboxing.
     */
    private final Boolean autoClassify;

    private final Boolean checkinMinorVersion;

    public Checkin(Boolean autoClassify, Boolean checkinMinorVersion) {
        this.autoClassify = autoClassify;
        this.checkinMinorVersion = checkinMinorVersion;
    }

    public Boolean getAutoClassify() {
        return autoClassify;
    }

    public Boolean getCheckinMinorVersion() {
        return checkinMinorVersion;
    }
}
