/*
 * Records a creation request for the object, holding its class, ids, reservation choice and two
 * optional switches. Every value is fixed at construction and returned unchanged.
 */
package com.fentanix.api.action;

import com.fentanix.api.constants.ReservationType;

/**
 * Creates the object.
 */
public class Create extends PendingAction {

    private static final long serialVersionUID = 1L;

    private final String classId;

    private final String objectId;

    private final Boolean autoUniqueContainmentName;

    private final ReservationType reservationType;

    private final Boolean defineSecurityParentage;

    private final String versionSeriesId;

    /**
     * Takes six arguments by position, and the first two are both Strings, so swapping classId and
     * objectId still compiles. Each value is stored without checks, and nulls are accepted.
     */
    public Create(String classId, String objectId, Boolean autoUniqueContainmentName, ReservationType reservationType, Boolean defineSecurityParentage, String versionSeriesId) {
        this.classId = classId;
        this.objectId = objectId;
        this.autoUniqueContainmentName = autoUniqueContainmentName;
        this.reservationType = reservationType;
        this.defineSecurityParentage = defineSecurityParentage;
        this.versionSeriesId = versionSeriesId;
    }

    public String getClassId() {
        return classId;
    }

    public String getObjectId() {
        return objectId;
    }

    public Boolean getAutoUniqueContainmentName() {
        return autoUniqueContainmentName;
    }

    public ReservationType getReservationType() {
        return reservationType;
    }

    public Boolean getDefineSecurityParentage() {
        return defineSecurityParentage;
    }

    public String getVersionSeriesId() {
        return versionSeriesId;
    }
}
