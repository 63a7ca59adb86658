package com.fentanix.apiimpl.engine;

import com.fentanix.api.action.Checkin;
import com.fentanix.api.action.Create;
import com.fentanix.api.action.PendingAction;
import com.fentanix.api.constants.ReservationType;

/**
 * A Create followed by a Checkin of the same object, carried out as one action: the object is
 * created as a checked-in version.
 */
public class CreateCheckin extends PendingAction {

    private static final long serialVersionUID = 1L;

    private final Create create;
    private final Checkin checkin;

    public CreateCheckin(Create create, Checkin checkin) {
        this.create = create;
        this.checkin = checkin;
    }

    public String getClassId() {
        return create.getClassId();
    }

    public String getObjectId() {
        return create.getObjectId();
    }

    public Boolean getAutoUniqueContainmentName() {
        return create.getAutoUniqueContainmentName();
    }

    public ReservationType getReservationType() {
        return create.getReservationType();
    }

    public Boolean getDefineSecurityParentage() {
        return create.getDefineSecurityParentage();
    }

    public String getVersionSeriesId() {
        return create.getVersionSeriesId();
    }

    public Boolean getAutoClassify() {
        return checkin.getAutoClassify();
    }

    public Boolean getCheckinMinorVersion() {
        return checkin.getCheckinMinorVersion();
    }
}
