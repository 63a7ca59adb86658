/*
 * Stand-in for the repository bridge client's custom action request. Part of a plain in-memory
 * stand-in of the bridge client (see com.venetica.vbr.client.Repository): no bridge server is
 * reached.
 */
package com.venetica.vbr.ejb.util;

import com.venetica.vbr.client.RepoItemHandle;

/**
 * A custom action and the item it applies to.
 */
public class CustomActionBean {
    /**
     * The custom actions.
     */
    public enum ActionTypes {
        ACTION_FREEZE_CONTENT
    }

    private ActionTypes actionType;
    private RepoItemHandle repoItemHandle;

    public void setActionType(ActionTypes actionType) {
        this.actionType = actionType;
    }

    public ActionTypes getActionType() {
        return actionType;
    }

    public void setRepoItemHandle(RepoItemHandle repoItemHandle) {
        this.repoItemHandle = repoItemHandle;
    }

    public RepoItemHandle getRepoItemHandle() {
        return repoItemHandle;
    }
}
