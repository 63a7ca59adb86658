package com.fentanix.api.engine;

/**
 * One page of the result of a user or group search.
 */
public class PrincipalInfoSet {

    private PrincipalInfo[] principalInfos;
    private String continueFrom;
    private boolean group;

    public PrincipalInfo[] getPrincipalInfos() {
        return principalInfos;
    }

    public void setPrincipalInfos(PrincipalInfo[] principalInfos) {
        this.principalInfos = principalInfos;
    }

    /**
     * Returns where the next page starts, or null after the last page.
     */
    public String getContinueFrom() {
        return continueFrom;
    }

    public void setContinueFrom(String continueFrom) {
        this.continueFrom = continueFrom;
    }

    /**
     * Tells whether the set holds groups rather than users.
     */
    public boolean isGroup() {
        return group;
    }

    public void setGroup(boolean group) {
        this.group = group;
    }
}
