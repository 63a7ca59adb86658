/*
 * Extends a directory configuration with the realm it describes. It adds a realm name that can
 * change, an optional LDAP URL fixed at construction, the names of the attributes the directory
 * returns as binary, and flags for binary user and group ids. Every constructor delegates to the
 * full DirectoryInfo constructor and passes false for its two unique id binary flags. Only the
 * third constructor forwards dynamic group settings; the first two pass false and null.
 * getDynamicGroupObjectClassList turns the stored object class string into a list.
 */
package com.fentanix.api.engine;

import java.util.ArrayList;
import java.util.List;

/**
 * One realm (naming context) of a directory server: its name and the directory settings that
 * apply to it.
 */
public class RealmInfo extends DirectoryInfo {

    /**
     * Not final, so setRealmName can rename the realm after construction.
     */
    private String realmName;
    /**
     * Set only by the URL constructor; the other two constructors leave it null.
     */
    private final String url;
    /**
     * Null until setBinaryAttrsString is called, because no constructor sets it.
     */
    private String binaryAttrsString;
    /**
     * Both flags start false and change only through setIsUserSidBinary and setIsGroupSidBinary.
     * They are separate from the base class unique id binary flags.
     */
    private boolean userSidBinary;
    private boolean groupSidBinary;

    public RealmInfo(String realmName, DirectoryServiceProvider provider, String host, String port,
            String principal, String credential, boolean sslEnabled, String sslSocketFactory, String userBaseDN,
            String userSearchFilter, String userShortNameAttribute, String userDisplayNameAttribute,
            String userUniqueIDAttribute, String groupBaseDN, String groupSearchFilter,
            String groupMembershipFilter, String groupShortNameAttribute, String groupDisplayNameAttribute,
            String groupUniqueIDAttribute, boolean restrictMembershipToConfiguredRealms) {
        // Delegates with a null URL. The extra null sits between port and principal to match the
        // URL constructor's parameter order.
        this(realmName, provider, host, port, null, principal, credential, sslEnabled, sslSocketFactory,
                userBaseDN, userSearchFilter, userShortNameAttribute, userDisplayNameAttribute,
                userUniqueIDAttribute, groupBaseDN, groupSearchFilter, groupMembershipFilter,
                groupShortNameAttribute, groupDisplayNameAttribute, groupUniqueIDAttribute,
                restrictMembershipToConfiguredRealms);
    }

    /**
     * A realm reached at the given LDAP URL.
     */
    public RealmInfo(String realmName, DirectoryServiceProvider provider, String host, String port, String url,
            String principal, String credential, boolean sslEnabled, String sslSocketFactory, String userBaseDN,
            String userSearchFilter, String userShortNameAttribute, String userDisplayNameAttribute,
            String userUniqueIDAttribute, String groupBaseDN, String groupSearchFilter,
            String groupMembershipFilter, String groupShortNameAttribute, String groupDisplayNameAttribute,
            String groupUniqueIDAttribute, boolean restrictMembershipToConfiguredRealms) {
        // Passes restrictMembershipToConfiguredRealms before groupUniqueIDAttribute, the order the
        // full base constructor expects. This is the reverse of this constructor's own parameter
        // order.
        super(provider, host, port, principal, credential, sslEnabled, sslSocketFactory, userBaseDN,
                userSearchFilter, userShortNameAttribute, userDisplayNameAttribute, userUniqueIDAttribute, false,
                groupBaseDN, groupSearchFilter, groupMembershipFilter, groupShortNameAttribute,
                groupDisplayNameAttribute, restrictMembershipToConfiguredRealms, groupUniqueIDAttribute, false,
                false, null, null, null);
        this.realmName = realmName;
        this.url = url;
    }

    /**
     * A realm with dynamic group settings.
     */
    public RealmInfo(String realmName, DirectoryServiceProvider provider, String host, String port,
            String principal, String credential, boolean sslEnabled, String sslSocketFactory, String userBaseDN,
            String userSearchFilter, String userShortNameAttribute, String userDisplayNameAttribute,
            String userUniqueIDAttribute, String groupBaseDN, String groupSearchFilter,
            String groupMembershipFilter, String groupShortNameAttribute, String groupDisplayNameAttribute,
            boolean restrictMembershipToConfiguredRealms, String groupUniqueIDAttribute,
            boolean searchDynamicGroup, String dynamicGroupMemberAttribute, String dynamicGroupQueryAttribute,
            String dynamicGroupObjectClass) {
        // This constructor already declares restrictMembershipToConfiguredRealms before
        // groupUniqueIDAttribute, so both pass straight through in the base order.
        super(provider, host, port, principal, credential, sslEnabled, sslSocketFactory, userBaseDN,
                userSearchFilter, userShortNameAttribute, userDisplayNameAttribute, userUniqueIDAttribute, false,
                groupBaseDN, groupSearchFilter, groupMembershipFilter, groupShortNameAttribute,
                groupDisplayNameAttribute, restrictMembershipToConfiguredRealms, groupUniqueIDAttribute, false,
                searchDynamicGroup, dynamicGroupMemberAttribute, dynamicGroupQueryAttribute,
                dynamicGroupObjectClass);
        this.realmName = realmName;
        // This constructor has no URL parameter, so realms built with dynamic group settings
        // always have a null URL.
        this.url = null;
    }

    public String getRealmName() {
        return realmName;
    }

    public void setRealmName(String realmName) {
        this.realmName = realmName;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Returns the space separated names of the attributes that the directory returns as binary
     * values, or null when there are none.
     */
    public String getBinaryAttrsString() {
        return binaryAttrsString;
    }

    public void setBinaryAttrsString(String binaryAttrsString) {
        this.binaryAttrsString = binaryAttrsString;
    }

    public boolean isUserSidBinary() {
        return userSidBinary;
    }

    public void setIsUserSidBinary(boolean userSidBinary) {
        this.userSidBinary = userSidBinary;
    }

    public boolean isGroupSidBinary() {
        return groupSidBinary;
    }

    public void setIsGroupSidBinary(boolean groupSidBinary) {
        this.groupSidBinary = groupSidBinary;
    }

    /**
     * Returns the dynamic group object classes, given in the configuration as a comma or space
     * separated list; empty when none is configured.
     */
    public List getDynamicGroupObjectClassList() {
        // Builds a new list on each call, so changing it does not affect the stored string.
        List list = new ArrayList();
        String classes = getDynamicGroupObjectClass();
        if (classes != null) {
            // Splits on runs of commas and whitespace, so "a, b  c" gives a, b and c. A leading
            // separator yields an empty first element: " a,b" gives "", a, b. Java's split drops
            // trailing empty elements.
            String[] names = classes.split("[,\\s]+");
            for (int i = 0; i < names.length; i++) {
                // Skips the empty element left by a leading separator or by an empty string, so
                // both "" and ", " give an empty list.
                if (names[i].length() > 0) {
                    list.add(names[i]);
                }
            }
        }
        return list;
    }
}
