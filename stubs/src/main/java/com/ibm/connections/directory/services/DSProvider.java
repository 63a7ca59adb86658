/*
 * Stand-in for the collaboration directory services' provider interface. Part of a plain stand-in
 * of the directory client (see DSProviderFactory).
 */
package com.ibm.connections.directory.services;

import com.ibm.connections.directory.services.data.DSGroupEntityCollection;
import com.ibm.connections.directory.services.data.DSObject;
import com.ibm.connections.directory.services.exception.DSOutOfServiceException;

/**
 * Searches of the directory. Exact matches return the entry or null; substring queries return the
 * entries found, at most limit of them unless limit is 0. Types: 0 user, 1 group, 32 community;
 * roles: 1 owner, 2 member, 3 either.
 */
public interface DSProvider {
    DSObject searchUserByExactDNMatch(String dn) throws DSOutOfServiceException;

    DSObject searchGroupByExactDNMatch(String dn) throws DSOutOfServiceException;

    DSObject searchUserByExactEmailMatch(String email) throws DSOutOfServiceException;

    DSObject searchUserByExactLoginUserNameMatch(String loginName, String orgId) throws DSOutOfServiceException;

    DSObject searchAccountByExactLoginUserNameMatch(String loginName) throws DSOutOfServiceException;

    DSObject searchDSObjectByExactIdMatch(String id, int type) throws DSOutOfServiceException;

    DSObject[] searchDSObjectByNameSubstringQuery(String name, int type, int limit, String orgId) throws DSOutOfServiceException;

    DSObject[] searchUserByLoginNameSubstringQuery(String loginName, int limit) throws DSOutOfServiceException;

    /**
     * The groups (type 1) or communities (type 2) in which the member has the role, with their
     * ancestors when recursion is asked for.
     */
    DSGroupEntityCollection searchGroupEntitiesByMemberId(String memberId, int role, int type, boolean recursion) throws DSOutOfServiceException;

    /**
     * The members of the group that have the role, with the members of member groups when nested
     * is asked for. The stand-in returns all of them at once and keeps no change dates, so page and
     * since narrow nothing.
     */
    DSObject[] searchMembersByGroupEntityId(String groupId, int role, int page, long since, boolean nested) throws DSOutOfServiceException;
}
