package com.fentanix.api.engine;

import java.util.Iterator;

/**
 * A group as read from a directory server, with its members.
 */
public class GroupInfo extends PrincipalInfo {

    private String[] users;
    private String[] groups;

    /**
     * Returns the distinguished names of the users that are members of the group.
     */
    public String[] getUsers() {
        return users;
    }

    public void setUsers(String[] users) {
        this.users = users;
    }

    public Iterator<String> usersIterator() {
        return iterator(users);
    }

    /**
     * Returns the distinguished names of the groups that are members of the group.
     */
    public String[] getGroups() {
        return groups;
    }

    public void setGroups(String[] groups) {
        this.groups = groups;
    }

    public Iterator<String> groupsIterator() {
        return iterator(groups);
    }
}
