package com.fentanix.api.action;

/**
 * Installs an add-on in the object store. The id of the add-on is carried as the named value
 * "AddOnId".
 */
public class InstallAddOn extends PendingAction {

    private static final long serialVersionUID = 1L;

    public InstallAddOn() {
    }

    public InstallAddOn(String addOnId) {
        putValue("AddOnId", addOnId);
    }

    /**
     * Returns the id of the add-on to install.
     */
    public String getAddOnId() {
        return getStringValue("AddOnId");
    }
}
