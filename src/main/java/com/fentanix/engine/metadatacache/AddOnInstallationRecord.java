/*
 * Serializable, read-only record of one add-on installation on an object: the add-on and object
 * ids, installer, date, a status code, a report text and an ordinal. The fields have getters only,
 * so values come from this package, subclasses, or deserialization.
 */
package com.fentanix.engine.metadatacache;

import com.fentanix.api.util.Id;

import java.io.Serializable;
import java.util.Date;

public class AddOnInstallationRecord implements Serializable {
	private static final long serialVersionUID = 6997935662213387496L;

    protected Id addOnId;
    protected Id objectId;
    protected String installer;
    protected java.util.Date installDate;
    protected int installStatus;
    protected String installReport;
    protected int ordinal;

    public Id getAddOnId()
    {
        return this.addOnId;
    }

    public Id getObjectId()
    {
        return this.objectId;
    }

    public int getInstallStatus()
    {
        return this.installStatus;
    }

    public String getInstaller()
    {
        return this.installer;
    }

    public String getInstallReport()
    {
        return this.installReport;
    }

    public java.util.Date getInstallDate()
    {
        return this.installDate;
    }

    public int getOrdinal()
    {
        return this.ordinal;
    }
}
