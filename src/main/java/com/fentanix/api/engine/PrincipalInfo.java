package com.fentanix.api.engine;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;

/**
 * A user or group as read from a directory server.
 */
public class PrincipalInfo {

    private byte[] id;
    private String name;
    private String shortName;
    private String displayName;
    private String distinguishedName;
    private String[] memberOfGroups;
    private boolean completeMembership = true;
    private boolean containNestedParentGroups;
    private long failTime;

    /**
     * Returns the unique id (SID or GUID) of the principal.
     */
    public byte[] getId() {
        return id;
    }

    public void setId(byte[] id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getShortName() {
        return shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDistinguishedName() {
        return distinguishedName;
    }

    public void setDistinguishedName(String distinguishedName) {
        this.distinguishedName = distinguishedName;
    }

    /**
     * Returns the distinguished names of the groups the principal is a member of.
     */
    public String[] getMemberOfGroups() {
        return memberOfGroups;
    }

    public void setMemberOfGroups(String[] memberOfGroups) {
        this.memberOfGroups = memberOfGroups;
    }

    public Iterator<String> memberOfGroupsIterator() {
        return iterator(memberOfGroups);
    }

    /**
     * Tells whether the membership list holds every group, not only those found so far. True
     * unless a provider that could not finish reading the membership says otherwise.
     */
    public boolean isCompleteMembership() {
        return completeMembership;
    }

    public void setCompleteMembership(boolean completeMembership) {
        this.completeMembership = completeMembership;
    }

    /**
     * Tells whether the membership list includes the parents of nested groups.
     */
    public boolean containNestedParentGroups() {
        return containNestedParentGroups;
    }

    public void setContainNestedParentGroups(boolean containNestedParentGroups) {
        this.containNestedParentGroups = containNestedParentGroups;
    }

    /**
     * Returns the time (milliseconds) at which reading the principal failed, or 0.
     */
    public long getFailTime() {
        return failTime;
    }

    public void setFailTime(long failTime) {
        this.failTime = failTime;
    }

    static Iterator<String> iterator(String[] values) {
        if (values == null) {
            return Collections.<String>emptyList().iterator();
        }
        return Arrays.asList(values).iterator();
    }
}
