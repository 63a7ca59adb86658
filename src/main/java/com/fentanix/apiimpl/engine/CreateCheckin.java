package com.fentanix.apiimpl.engine;

import com.fentanix.api.action.Checkin;
import com.fentanix.api.action.Create;

/**
 * A Create followed by a Checkin of the same object, carried out as one action: the object is
 * created as a checked-in version.
 */
public class CreateCheckin extends Create {

    private static final long serialVersionUID = 1L;

    private final Checkin checkin;

    public CreateCheckin(Create create, Checkin checkin) {
        super(create.getClassId(), create.getObjectId(), create.getAutoUniqueContainmentName(),
            create.getReservationType(), create.getDefineSecurityParentage(), create.getVersionSeriesId());
        this.checkin = checkin;
    }

    public Boolean getAutoClassify() {
        return checkin.getAutoClassify();
    }

    public Boolean getCheckinMinorVersion() {
        return checkin.getCheckinMinorVersion();
    }
}
