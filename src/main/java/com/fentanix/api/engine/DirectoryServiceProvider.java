/*
 * Contract for a directory back end. initialize receives the DirectoryInfo configurations, and
 * getRealmInfos reports the realms as RealmInfo objects. The lookup methods return a UserInfo or
 * GroupInfo found by DN, UPN, short name or binary unique id, and each takes the names of the
 * properties to read. searchUsers and searchGroups return results one page at a time as a
 * PrincipalInfoSet.
 */
package com.fentanix.api.engine;

import com.fentanix.api.constants.PrincipalSearchAttribute;
import com.fentanix.api.constants.PrincipalSearchSortType;

import javax.naming.NamingException;

/**
 * A directory service (LDAP server product) that users and groups are looked up in.
 */
public interface DirectoryServiceProvider {

    /**
     * Configures the provider with its directory configurations.
     */
    void initialize(DirectoryInfo[] dirInfos);

    RealmInfo[] getRealmInfos();

    /**
     * Returns the name of the realm a principal's unique id belongs to.
     */
    String getRealmByUniqueId(byte[] principalSid) throws NamingException;

    UserInfo getUserByDN(String userDN, String[] requestedProperties) throws NamingException;

    UserInfo getUserByUPN(String userUPN, String[] requestedProperties) throws NamingException;

    UserInfo getUserByShortName(String userShortName, String[] requestedProperties) throws NamingException;

    UserInfo getUserByUniqueId(byte[] uid, String[] requestedProperties) throws NamingException;

    GroupInfo getGroupByDN(String groupDN, String[] requestedProperties) throws NamingException;

    GroupInfo getGroupByUPN(String groupUPN, String[] requestedProperties) throws NamingException;

    GroupInfo getGroupByShortName(String groupShortName, String[] requestedProperties) throws NamingException;

    GroupInfo getGroupByUniqueId(byte[] uid, String[] requestedProperties) throws NamingException;

    /**
     * To fetch the following page, pass the continueFrom of the previous PrincipalInfoSet. That
     * value is null after the last page. The same paging applies to searchGroups.
     */
    PrincipalInfoSet searchUsers(String realmDN, String searchPattern, PrincipalSearchAttribute searchProperty,
            PrincipalSearchSortType sort, int pageSize, String[] requestedProperties, String continueFrom)
            throws NamingException;

    PrincipalInfoSet searchGroups(String realmDN, String searchPattern, PrincipalSearchAttribute searchProperty,
            PrincipalSearchSortType sort, int pageSize, String[] requestedProperties, String continueFrom)
            throws NamingException;
}
