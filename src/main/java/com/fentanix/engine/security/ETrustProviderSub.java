/*
 * Adapts the shared directory provider to an LDAP server with a fixed schema: cn, member,
 * uniqueMember, mail, objectClass and the groupOfNames and groupOfUniqueNames classes. Principals
 * are found by short name or by a packed unique identifier, searching each configured realm in
 * array order over a context that is released in a finally block after every lookup. String and
 * binary identifier values are packed into a SID-like byte layout so they can travel as byte
 * arrays, and getSidString and getSearchableSidForBinarySidAttribute unpack them back into filter
 * values. Parent groups are gathered across all realms, and dynamic groups are expanded by parsing
 * the LDAP URL held in a query attribute and running it as a search.
 */
package com.fentanix.engine.security;

import com.fentanix.api.engine.DirectoryContext;
import com.fentanix.api.engine.DirectoryInfo;
import com.fentanix.api.engine.PrincipalInfo;
import com.fentanix.api.engine.RealmInfo;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.util.Logger;
import com.fentanix.pch.Duration;
import com.fentanix.pch.Meter;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.naming.CompositeName;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class ETrustProviderSub extends BaseDirectoryProvider
{
    private static final Logger logger = Logger.getLogger(ETrustProviderSub.class, SubSystem.Security);

    /**
     * Sets the shared attribute names and feature flags in the base class; initializeProvider
     * reads ATTR_DISTINGUISHED_NAME and ATTR_EMAIL, so it must run after construction.
     */
    public ETrustProviderSub()
    {
        DIRECTORY_PROVIDER_NAME = "ETrust";

        ATTR_CN = "cn";
        // No real DN attribute is requested from the server; the base-class placeholder name is
        // the key under which an entry's DN is kept, and addDynamicParentGroups stores the DN
        // under it when the returned entry lacks it.
        ATTR_DISTINGUISHED_NAME = DUMMY_ATTR_DISTINGUISHED_NAME;
        ATTR_MEMBER = "member";
        ATTR_UNIQUE_MEMBER = "uniqueMember";
        ATTR_EMAIL = "mail";

        ATTR_OBJECT_CLASS = "objectClass";
        ATTR_ENTRY_PERSON = "person";
        ATTR_ENTRY_GROUP_OF_NAMES = "groupOfNames";
        ATTR_ENTRY_GROUP_OF_UNIQUE_NAMES = "groupOfUniqueNames";

        NAMING_CONTEXTS = "namingContexts";

        DUPLICATES_LENGTH = 10;

        defaultLdapPageSize = 199;
        descendingNotSupported = true;
        hasSupportForDynamicGroups = true;
        checkSidAttrDN = true;
        usePrincipalByDNEx = true;
    }

    public void initializeProvider(DirectoryInfo[] dirInfos)
    {
        try
        {
            // Name, DistinguishedName and MemberOfGroups all map to the DN key, so asking for any
            // of them fetches the DN; only users also map Email to mail.
            mUserPropertyToAttributeMap.put("Name", ATTR_DISTINGUISHED_NAME);
            mUserPropertyToAttributeMap.put("DistinguishedName", ATTR_DISTINGUISHED_NAME);
            mUserPropertyToAttributeMap.put("Email", ATTR_EMAIL);
            mUserPropertyToAttributeMap.put("MemberOfGroups", ATTR_DISTINGUISHED_NAME);

            mGroupPropertyToAttributeMap.put("Name", ATTR_DISTINGUISHED_NAME);
            mGroupPropertyToAttributeMap.put("DistinguishedName", ATTR_DISTINGUISHED_NAME);
            mGroupPropertyToAttributeMap.put("MemberOfGroups", ATTR_DISTINGUISHED_NAME);

            // Runs after both maps are filled; the resulting array order is the order every realm
            // loop below searches in.
            mRealmInfoArr = resolveRealmInfos(dirInfos);
        }
        catch (EngineRuntimeException ex)
        {
            // An EngineRuntimeException passes through unchanged so its code is kept; any other
            // Throwable, Errors included, is wrapped as E_UNEXPECTED_EXCEPTION.
            throw ex;
        }
        catch (Throwable ex)
        {
            throw new EngineRuntimeException(ex, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
        }
    }

    /**
     * Builds one RealmInfo per directory entry, keyed by the same naming-context string and
     * copying every setting of the DirectoryInfo; the LinkedHashMap keeps the iteration order of
     * dirInfoMap.
     */
    protected Map createRealmInfos(Map dirInfoMap)
        throws NamingException
    {
        Map realmInfoMap = new LinkedHashMap();
        Iterator keyIter = dirInfoMap.keySet().iterator();
        while (keyIter.hasNext())
        {
            String minNC = (String)keyIter.next();
            DirectoryInfo dirInfo = (DirectoryInfo)dirInfoMap.get(minNC);
            RealmInfo realmInfo = new RealmInfo(minNC, dirInfo.getProvider(), dirInfo.getHost(), dirInfo.getPort(), dirInfo.getPrincipal(), dirInfo.getCredential(), dirInfo.isSSLEnabled(), dirInfo.getSSLSocketFactory(), dirInfo.getUserBaseDN(), dirInfo.getUserSearchFilter(), dirInfo.getUserShortNameAttribute(), dirInfo.getUserDisplayNameAttribute(), dirInfo.getUserUniqueIDAttribute(), dirInfo.getGroupBaseDN(), dirInfo.getGroupSearchFilter(), dirInfo.getGroupMembershipFilter(), dirInfo.getGroupShortNameAttribute(), dirInfo.getGroupDisplayNameAttribute(), dirInfo.isRestrictMembershipToConfiguredRealms(), dirInfo.getGroupUniqueIDAttribute(), dirInfo.getSearchDynamicGroup(), dirInfo.getDynamicGroupMemberAttribute(), dirInfo.getDynamicGroupQueryAttribute(), dirInfo.getDynamicGroupObjectClass());
            // A key already present keeps its first RealmInfo.
            if (!realmInfoMap.containsKey(minNC))
                realmInfoMap.put(minNC, realmInfo);
        }
        return realmInfoMap;
    }

    /**
     * Every realm is asked, not only until the first hit, so duplicates across realms can be
     * reported. The last matching realm wins: with realms A and B both matching, one
     * SECURITY_TOO_MANY_MATCHES error is logged while B is checked and B's entry is returned.
     * Returns null when no realm matches.
     */
    protected PrincipalInfo getPrincipalByShortName(String principalShortName, String requestedProperties[], boolean isGroup)
        throws NamingException
    {
        PrincipalInfo foundEntry = null;
        for (int i = 0; i < mRealmInfoArr.length; i++)
        {
            RealmInfo realmInfo = mRealmInfoArr[i];
            PrincipalInfo pi = getPrincipalByShortNameOrSid(realmInfo, principalShortName, requestedProperties, isGroup, false);
            if (pi != null)
            {
                if (foundEntry != null && logger.isErrorEnabled())
                {
                    String principal = isGroup ? "Group" : "User";
                    String attrName = isGroup ? realmInfo.getGroupShortNameAttribute() : realmInfo.getUserShortNameAttribute();
                    String criteria = (new StringBuilder()).append("Attribute= ").append(attrName).append(", Value= ").append(principalShortName).toString();
                    // The duplicate is logged rather than thrown, so the loop goes on and the
                    // lookup still succeeds.
                    logger.error("", new EngineRuntimeException(ExceptionCode.SECURITY_TOO_MANY_MATCHES, new Object[] {
                        principal, criteria
                    }));
                }
                foundEntry = pi;
            }
        }

        return foundEntry;
    }

    protected PrincipalInfo getPrincipalBySid(byte sid[], String requestedProperties[], boolean isGroup)
        throws NamingException
    {
        // Realm order matters here: the first realm that finds the principal ends the loop; a realm
        // whose DN lookup returns null lets the later realms be tried.
        for (int i = 0; i < mRealmInfoArr.length; i++)
        {
            RealmInfo realmInfo = mRealmInfoArr[i];
            if (isSidAttributeDN(realmInfo, isGroup))
            {
                // For realms whose identifier attribute holds a DN, the packed bytes are unpacked
                // back into the DN text and fetched directly instead of searched.
                String principalDN = getSidString(sid);
                PrincipalInfo dnPi = getPrincipalByDN(realmInfo, principalDN, requestedProperties, isGroup);
                if (dnPi != null)
                    return dnPi;
                // Skips the filter search for this realm even when the DN fetch found nothing.
                continue;
            }
            PrincipalInfo pi = getPrincipalByShortNameOrSid(realmInfo, sid, requestedProperties, isGroup, true);
            if (pi != null)
                return pi;
        }

        return null;
    }

    /**
     * Shared by both lookups: principal must be a String when isSid is false and a packed byte
     * array when true, otherwise the casts below throw ClassCastException. The base DN and filter
     * template come from the group or user settings of the realm.
     */
    private PrincipalInfo getPrincipalByShortNameOrSid(RealmInfo realmInfo, Object principal, String requestedProperties[], boolean isGroup, boolean isSid)
        throws NamingException
    {
        String baseFilter;
        String baseDN;
        if (isGroup)
        {
            baseDN = realmInfo.getGroupBaseDN();
            baseFilter = realmInfo.getGroupSearchFilter();
        } else
        {
            baseDN = realmInfo.getUserBaseDN();
            baseFilter = realmInfo.getUserSearchFilter();
        }
        String filter;
        if (isSid)
        {
            String sidAttr = null;
            boolean isSidAttrBinary = false;
            if (isGroup)
            {
                sidAttr = realmInfo.getGroupUniqueIDAttribute();
                isSidAttrBinary = realmInfo.isGroupSidBinary();
            } else
            {
                sidAttr = realmInfo.getUserUniqueIDAttribute();
                isSidAttrBinary = realmInfo.isUserSidBinary();
            }
            // The template is passed through updateFilter with the identifier attribute, and its
            // {0} then receives the identifier in searchable form, which depends on whether the
            // realm stores it as binary or as text.
            baseFilter = updateFilter(baseFilter, sidAttr);
            Object searchArgs[] = {
                getSearchableSid(realmInfo, isSidAttrBinary, (byte[])principal)
            };
            filter = MessageFormat.format(baseFilter, searchArgs);
        } else
        {
            // Short names go through ProviderUtil.escapeForSearchEx before filling {0}.
            Object searchArgs[] = {
                ProviderUtil.escapeForSearchEx((String)principal)
            };
            filter = MessageFormat.format(baseFilter, searchArgs);
        }
        String searchAttributes[] = getSearchAttributes(realmInfo, requestedProperties, null, isGroup);
        SearchControls controls = ProviderUtil.createSearchControlsEx(searchAttributes);
        DirectoryContext context = null;
        NamingEnumeration entries = null;
        SearchResult entryResult = null;
        Attributes entry = null;
        String entryDN = null;
        try
        {
            context = getContext(realmInfo.getHost(), realmInfo.getPort(), realmInfo.getPrincipal(), realmInfo.getCredential(), realmInfo.isSSLEnabled(), realmInfo.getBinaryAttrsString());
            entries = execSearch(context, baseDN, filter, controls, realmInfo.getHost(), realmInfo.getPort());
            // With no result null is returned, and the finally block still closes the context.
            if (!entries.hasMore())
                return null;
            entryResult = (SearchResult)entries.next();
            entry = getEntryWithDN(entryResult);
            // Only the first entry is used; further matches are logged as
            // SECURITY_TOO_MANY_MATCHES instead of failing the lookup.
            if (entries.hasMore() && logger.isErrorEnabled())
            {
                String principalType = isGroup ? "Group" : "User";
                String criteria = (new StringBuilder()).append("filter= ").append(filter).toString();
                logger.error("", new EngineRuntimeException(ExceptionCode.SECURITY_TOO_MANY_MATCHES, new Object[] {
                    principalType, criteria
                }));
            }
            // getNewEntry runs before the finally block, so it can still use the open context.
            return getNewEntry(context, realmInfo, requestedProperties, entry, isGroup);
        }
        finally
        {
            closeResources(entries, context);
        }
    }

    /**
     * Reports whether the identifier exists in this realm without building a full PrincipalInfo.
     * DN-type identifiers are fetched by DN with no requested properties; others are searched with
     * a plain attribute=value filter that returns only cn and objectClass, and any hit counts.
     */
    protected boolean isSidInThisRealm(RealmInfo realmInfo, byte sid[], boolean isGroup)
        throws NamingException
    {
        if (isSidAttributeDN(realmInfo, isGroup))
        {
            String principalDN = getSidString(sid);
            String searchArgs[] = new String[0];
            PrincipalInfo prin = getPrincipalByDN(realmInfo, principalDN, searchArgs, isGroup);
            if (prin != null)
                return true;
            return false;
        }
        String baseDN = null;
        String sidAttr = null;
        boolean isSidAttrBinary = false;
        if (isGroup)
        {
            baseDN = realmInfo.getGroupBaseDN();
            sidAttr = realmInfo.getGroupUniqueIDAttribute();
            isSidAttrBinary = realmInfo.isGroupSidBinary();
        } else
        {
            baseDN = realmInfo.getUserBaseDN();
            sidAttr = realmInfo.getUserUniqueIDAttribute();
            isSidAttrBinary = realmInfo.isUserSidBinary();
        }
        Object searchArgs[] = {
            sidAttr, getSearchableSid(realmInfo, isSidAttrBinary, sid)
        };
        // The configured search filter is not used here; attribute uid with searchable value abc
        // gives the filter uid=abc.
        String filter = MessageFormat.format("{0}={1}", searchArgs);
        String searchAttributes[] = {
            ATTR_CN, ATTR_OBJECT_CLASS
        };
        SearchControls controls = ProviderUtil.createSearchControlsEx(searchAttributes);
        DirectoryContext context = null;
        NamingEnumeration entries = null;
        try
        {
            context = getContext(realmInfo.getHost(), realmInfo.getPort(), realmInfo.getPrincipal(), realmInfo.getCredential(), realmInfo.isSSLEnabled(), realmInfo.getBinaryAttrsString());
            entries = execSearch(context, baseDN, filter, controls, realmInfo.getHost(), realmInfo.getPort());
            if (!entries.hasMore())
                return false;
        }
        finally
        {
            closeResources(entries, context);
        }
        // Reached only when the search returned at least one entry; the context is already closed
        // by then.
        return true;
    }

    /**
     * The child's own realm is searched first, then every other realm in array order; the combined
     * list passes through filterDNList and is stored as the principal's MemberOfGroups.
     */
    protected void addParentGroups(DirectoryContext ctx, RealmInfo childRealmInfo, PrincipalInfo principalInfo, String childEntryDN, Attributes entry, boolean isGroup)
        throws NamingException
    {
        List parentGroupList = new ArrayList();
        addParentGroupsEx(parentGroupList, childRealmInfo, childEntryDN, isGroup);
        for (int i = 0; i < mRealmInfoArr.length; i++)
        {
            RealmInfo realmInfo = mRealmInfoArr[i];
            // RealmInfo is compared by reference, so the child realm is skipped only when it is
            // the same object held in mRealmInfoArr.
            if (realmInfo != childRealmInfo)
                addParentGroupsEx(parentGroupList, realmInfo, childEntryDN, isGroup);
        }

        List filteredParentGroupList = filterDNList(parentGroupList);
        String arr[] = (String[])filteredParentGroupList.toArray(new String[filteredParentGroupList.size()]);
        principalInfo.setMemberOfGroups(arr);
    }

    /**
     * Fetches the dynamic group entry by DN and adds parentDynamicGroupDN to parentGroupList when
     * childEntryDN appears among the values of the realm's dynamic member attribute.
     */
    protected void addDynamicParentGroups(List parentGroupList, RealmInfo realmInfo, String parentDynamicGroupDN, String childEntryDN)
        throws NamingException
    {
        String memberAttrName = realmInfo.getDynamicGroupMemberAttribute();
        String queryAttrName = realmInfo.getDynamicGroupQueryAttribute();
        String searchAttributes[] = {
            memberAttrName, queryAttrName, ATTR_OBJECT_CLASS
        };
        DirectoryContext context = null;
        try
        {
            context = getContext(realmInfo.getHost(), realmInfo.getPort(), realmInfo.getPrincipal(), realmInfo.getCredential(), realmInfo.isSSLEnabled(), realmInfo.getBinaryAttrsString());
            Attributes entry = execGetAttributes(context, parentDynamicGroupDN, searchAttributes, realmInfo.getHost(), realmInfo.getPort());
            if (entry.get(ATTR_DISTINGUISHED_NAME) == null)
                entry.put(ATTR_DISTINGUISHED_NAME, parentDynamicGroupDN);
            // Both sides are normalized and compared ignoring case, so letter case and whatever
            // normalizeDN evens out do not prevent a match.
            String normChildEntryDN = ProviderUtil.normalizeDN(childEntryDN);
            Attribute returnAttr = entry.get(memberAttrName);
            if (returnAttr != null)
            {
                for (NamingEnumeration valueList = returnAttr.getAll(); valueList.hasMore();)
                {
                    String memberDN = (String)valueList.next();
                    if (memberDN != null && memberDN.length() != 0)
                    {
                        String normMemberDN = ProviderUtil.normalizeDN(memberDN);
                        if (normChildEntryDN.equalsIgnoreCase(normMemberDN))
                        {
                            parentGroupList.add(parentDynamicGroupDN);
                            // Stops at the first match, so the group is added at most once per
                            // call.
                            return;
                        }
                    }
                }

            }
        }
        catch (NameNotFoundException ex)
        {
            // A group DN that no longer exists is logged at info level and skipped rather than
            // failing the whole membership lookup.
            if (logger.isInfoEnabled())
            {
                StringBuffer buf = new StringBuffer();
                buf.append("Cannot find principal '");
                buf.append(parentDynamicGroupDN);
                buf.append("'");
                logger.info(buf.toString(), ex);
            }
        }
        finally
        {
            // No enumeration is opened by this method, so only the context needs closing.
            closeResources(null, context);
        }
    }

    // The dynamic query is an LDAP URL of the form ".../baseDN??scope?filter".
    protected void execDynamicQuery(RealmInfo realmInfo, Attributes entry, List memberDNList, String parentGroupDN, List attributeList, String retrieveAttr)
        throws NamingException
    {
        // An empty attribute name is only traced, not rejected; the check of the attribute value
        // below decides whether a query is present.
        String queryAttrName = realmInfo.getDynamicGroupQueryAttribute();
        if ((queryAttrName == null || queryAttrName.length() == 0) && logger.isSummaryTraceEnabled())
        {
            String msg = MessageFormat.format("Realm [{0}]: its DynamicGroupQueryAttribute is empty", new Object[] {
                realmInfo.getRealmName()
            });
            logger.traceSummary(msg);
        }
        Attribute queryAttr = entry.get(queryAttrName);
        if (queryAttr == null || queryAttr.size() == 0)
        {
            if (logger.isSummaryTraceEnabled())
            {
                String msg = MessageFormat.format("Group [{0}]: its dynamic query attribute [{1}] is empty", new Object[] {
                    parentGroupDN, queryAttrName
                });
                logger.traceSummary(msg);
            }
            return;
        }
        // Only the first value of the query attribute is used.
        String query = (String)queryAttr.get(0);
        if (query == null || query.length() == 0)
        {
            if (logger.isSummaryTraceEnabled())
            {
                String msg = MessageFormat.format("Group [{0}] - Dynamic query attribute [{1}]: dynamic query is empty", new Object[] {
                    parentGroupDN, queryAttrName
                });
                logger.traceSummary(msg);
            }
            return;
        }
        int begIdx = query.lastIndexOf('/');
        if (begIdx < 0)
            begIdx = -1;
        int endIdx = query.indexOf("??", begIdx + 1);
        if (endIdx < 0)
        {
            if (logger.isSummaryTraceEnabled())
            {
                String msg = MessageFormat.format("Group [{0}] contains invalid dyanmic query [{1}].", new Object[] {
                    parentGroupDN, query
                });
                logger.traceSummary(msg);
            }
            return;
        }
        String baseDN = query.substring(begIdx + 1, endIdx);
        if (baseDN == null || baseDN.length() == 0)
        {
            if (logger.isSummaryTraceEnabled())
            {
                String msg = MessageFormat.format("Group [{0}] - dynamic query [{1}]: base DN is empty.", new Object[] {
                    parentGroupDN, query
                });
                logger.traceSummary(msg);
            }
            return;
        }
        // Steps over both '?' characters; the scope is the text up to the next '?'.
        begIdx = endIdx + 2;
        endIdx = query.indexOf('?', begIdx);
        if (endIdx < 0)
        {
            if (logger.isSummaryTraceEnabled())
            {
                String msg = MessageFormat.format("Group [{0}] contains invalid dyanmic query [{1}].", new Object[] {
                    parentGroupDN, query
                });
                logger.traceSummary(msg);
            }
            return;
        }
        String scope = query.substring(begIdx, endIdx);
        // An empty scope, as in ou=p???(cn=*), defaults to base.
        if (scope == null || scope.length() == 0)
            scope = "base";
        int searchScope;
        // The numbers are the SearchControls scopes: 0 is OBJECT_SCOPE, 1 is ONELEVEL_SCOPE and 2
        // is SUBTREE_SCOPE.
        if (scope.equalsIgnoreCase("sub"))
            searchScope = 2;
        else
        if (scope.equalsIgnoreCase("base"))
            searchScope = 0;
        else
        if (scope.equalsIgnoreCase("one"))
        {
            searchScope = 1;
        } else
        {
            if (logger.isSummaryTraceEnabled())
            {
                String msg = MessageFormat.format("Group [{0}] - dyanmic query [{1}]: invalid search scope [{2}]", new Object[] {
                    parentGroupDN, query, scope
                });
                logger.traceSummary(msg);
            }
            return;
        }
        begIdx = endIdx + 1;
        // A query that ends right after the scope's '?' has no filter and is rejected.
        if (begIdx >= query.length())
        {
            if (logger.isSummaryTraceEnabled())
            {
                String msg = MessageFormat.format("Group [{0}] contains invalid dyanmic query [{1}].", new Object[] {
                    parentGroupDN, query
                });
                logger.traceSummary(msg);
            }
            return;
        }
        String filter = query.substring(begIdx);
        if (filter == null || filter.length() == 0)
        {
            if (logger.isSummaryTraceEnabled())
            {
                String msg = MessageFormat.format("Group [{0}] - dyanmic query [{1}]: the filter part is empty", new Object[] {
                    parentGroupDN, query
                });
                logger.traceSummary(msg);
            }
            return;
        }
        // With no attribute asked for, cn is fetched.
        if (retrieveAttr == null)
            retrieveAttr = ATTR_CN;
        String searchAttributes[] = {
            retrieveAttr
        };
        SearchControls controls = ProviderUtil.createSearchControls(searchAttributes, searchScope);
        DirectoryContext context = null;
        NamingEnumeration entries = null;
        SearchResult entryResult = null;
        Attributes memberEntry = null;
        try
        {
            context = getContext(realmInfo.getHost(), realmInfo.getPort(), realmInfo.getPrincipal(), realmInfo.getCredential(), realmInfo.isSSLEnabled(), realmInfo.getBinaryAttrsString());
            entries = execSearch(context, baseDN, filter, controls, realmInfo.getHost(), realmInfo.getPort());
            // Each result adds its DN to memberDNList and its retrieveAttr attribute to
            // attributeList; either list may be null to skip that output, and an entry lacking the
            // DN or the attribute adds nothing to that list.
            while (entries.hasMore())
            {
                entryResult = (SearchResult)entries.next();
                memberEntry = getEntryWithDN(entryResult);
                String memberDN = ProviderUtil.getAttribute(memberEntry, ATTR_DISTINGUISHED_NAME);
                if (memberDN != null && memberDN.length() > 0 && memberDNList != null)
                    memberDNList.add(memberDN);
                Attribute attr = memberEntry.get(retrieveAttr);
                if (attr != null && attr.size() > 0 && attributeList != null)
                    attributeList.add(attr);
            }

        }
        finally
        {
            closeResources(entries, context);
        }
    }

    /**
     * Reads a required binary identifier attribute and packs it into the SID-like layout.
     */
    protected byte[] getPackedCustomBinarySid(Attributes entry, String sidAttrName)
        throws NamingException
    {
        byte idBtyeArr[] = ProviderUtil.getRequiredByteAttribute(entry, sidAttrName);
        return convertSidFromBinaryAttributeToBytes(idBtyeArr);
    }

    /**
     * Reads a required text identifier attribute and packs it two bytes per char.
     */
    protected byte[] getPackedCustomSid(Attributes entry, String sidAttrName)
        throws NamingException
    {
        String idStr = ProviderUtil.getRequiredAttribute(entry, sidAttrName);
        return convertSidFromStringAttributeToBytes(idStr);
    }

    // Packs the string value into a SID-like layout: an 8-byte header followed by two bytes per char,
    // with the sub-authority count in byte 1 and the padding length in byte 6.
    private byte[] convertSidFromStringAttributeToBytes(String sidString)
    {
        // A null or empty value is rejected before any packing.
        if (sidString == null || sidString.length() == 0)
            throw new RuntimeException("Unique identifier value cannot be empty.");
        int strLen = sidString.length();
        int byteLen = 8 + 2 * strLen;
        // Each 4-byte sub-authority holds two chars, so an odd length gets one extra sub-authority
        // and two zero padding bytes. Example: "abc" has length 3, so byteLen is 14, subAuthCount
        // 2, bytesPadded 2 and the array 16 bytes: header, 00 61, 00 62, 00 63, 00 00, with byte 1
        // set to 2 and byte 6 to 2.
        int subAuthCount = strLen / 2;
        int mod = strLen % 2;
        int bytesPadded = 0;
        if (mod != 0)
        {
            subAuthCount++;
            bytesPadded = 2;
        }
        byte sid[] = new byte[byteLen + bytesPadded];
        // Fixed header values; bytes 1 and 6 stay zero until the counts are written at the end.
        sid[0] = 1;
        sid[1] = 0;
        sid[2] = 0;
        sid[3] = 0;
        sid[4] = 0;
        sid[5] = 0;
        sid[6] = 0;
        sid[7] = 97;
        int offset = 8;
        for (int idx = 0; idx < strLen; idx++)
        {
            char c = sidString.charAt(idx);
            // High byte first; getSidString reads them back in that
            // order.
            byte b1 = (byte)(c >> 8 & 0xff);
            byte b2 = (byte)(c >> 0 & 0xff);
            sid[offset++] = b1;
            sid[offset++] = b2;
        }

        if (mod != 0)
        {
            sid[offset++] = 0;
            sid[offset++] = 0;
        }
        // getSidString reads byte 1 as a signed byte, so the count is capped at 127, which is 254
        // chars as the exception reports.
        if (subAuthCount > 127)
            throw new EngineRuntimeException(ExceptionCode.SECURITY_SID_ATTRIBUTE_VALUE_SIZELIMIT_EXCEEDED, new Object[] {
                sidString, "254"
            });
        sid[1] = (byte)subAuthCount;
        sid[6] = (byte)bytesPadded;
        return sid;
    }

    /**
     * Same layout as the text form but copies raw bytes, four per sub-authority, padding with
     * zeros up to a multiple of four. Example: a 5-byte value gives subAuthCount 2, bytesPadded 3
     * and a 16-byte array with byte 1 set to 2 and byte 6 to 3.
     */
    private byte[] convertSidFromBinaryAttributeToBytes(byte sidByteArr[])
    {
        if (sidByteArr == null || sidByteArr.length == 0)
            throw new RuntimeException("Unique identifier value cannot be empty.");
        int oldLen = sidByteArr.length;
        int newLen = 8 + oldLen;
        int subAuthCount = oldLen / 4;
        int mod = oldLen % 4;
        int bytesPadded = 0;
        if (mod != 0)
        {
            subAuthCount++;
            bytesPadded = 4 - mod;
        }
        byte sid[] = new byte[newLen + bytesPadded];
        sid[0] = 1;
        sid[1] = 0;
        sid[2] = 0;
        sid[3] = 0;
        sid[4] = 0;
        sid[5] = 0;
        sid[6] = 0;
        sid[7] = 97;
        int offset = 8;
        for (int idx = 0; idx < oldLen; idx++)
            sid[offset++] = sidByteArr[idx];

        if (mod != 0)
        {
            for (int i = 0; i < bytesPadded; i++)
                sid[offset++] = 0;

        }
        // 127 sub-authorities of four bytes is the 508-byte limit in the message; unlike the text
        // form this throws a plain RuntimeException.
        if (subAuthCount > 127)
        {
            throw new RuntimeException("Unique identifier cannot have more than 508 bytes.");
        } else
        {
            sid[1] = (byte)subAuthCount;
            sid[6] = (byte)bytesPadded;
            return sid;
        }
    }

    /**
     * Text identifiers are unpacked back to their original string and escaped for use in a filter.
     */
    protected String getSearchableSidForStringSidAttribute(byte sid[])
    {
        return ProviderUtil.escapeForSearchEx(getSidString(sid));
    }

    /**
     * Reverses convertSidFromStringAttributeToBytes: the payload length is 8 plus four bytes per
     * sub-authority minus the padding, and each byte pair becomes one char. For "abc", len is 8 +
     * 8 - 2 = 14, so the pairs at 8, 10 and 12 give back three chars. Bytes 1 and 6 are read
     * signed, so the array must be one packed by this class.
     */
    private static String getSidString(byte sid[])
    {
        int subAuthCount = sid[1];
        int bytesPadded = sid[6];
        int len = (8 + 4 * subAuthCount) - bytesPadded;
        StringBuffer buf = new StringBuffer(32);
        for (int i = 8; i < len; i += 2)
        {
            int b1 = sid[i + 0] & 0xff;
            int b2 = sid[i + 1] & 0xff;
            int val = 0;
            val |= b2 << 0;
            val |= b1 << 8;
            char c = (char)val;
            buf.append(c);
        }

        return buf.toString();
    }

    /**
     * Writes each payload byte as a backslash and two uppercase hex digits, the escaped form LDAP
     * filters use for binary values. For the 5-byte example len is 8 + 8 - 3 = 13, so bytes 8 to
     * 12 are written and the padding is dropped; a byte 0x0A becomes \0A.
     */
    protected String getSearchableSidForBinarySidAttribute(byte sid[])
    {
        int subAuthCount = sid[1];
        int bytesPadded = sid[6];
        int len = (8 + 4 * subAuthCount) - bytesPadded;
        StringBuffer buf = new StringBuffer(len * 3);
        for (int i = 8; i < len; i++)
        {
            buf.append("\\");
            buf.append(Integer.toHexString((sid[i] & 0xf0) >> 4).toUpperCase());
            buf.append(Integer.toHexString((sid[i] & 0xf) >> 0).toUpperCase());
        }

        return buf.toString();
    }

    /**
     * Reads the attributes of a single entry by DN instead of searching, with summary tracing,
     * timer tracing and PCH performance counters around the call.
     */
    private Attributes execGetAttributes(DirectoryContext context, String entryDN, String searchAttributes[], String host, String port)
        throws NamingException
    {
        Meter pchLdapSearchRequestsInProgress = null;
        Duration pchLdapSearchDuration = null;
        Attributes attr = null;
        String query = null;
        long sTime = 0L;
        long eTime = 0L;
        boolean isSummaryTraceEnabled = logger.isSummaryTraceEnabled();
        boolean isTimerTraceEnabled = logger.isTimerTraceEnabled();
        try
        {
            // The query text is built only when a trace level needs it; the timer path passes it
            // to logTime in the finally block.
            if (isSummaryTraceEnabled || isTimerTraceEnabled)
            {
                query = MessageFormat.format("Host: {0}; Port: {1}; EntryDN: {2}; Filter: <execGetAttributes>", new Object[] {
                    host, port, entryDN
                });
                if (isSummaryTraceEnabled)
                {
                    String searchAttrs = ProviderUtil.arrayToString(searchAttributes);
                    String msg = MessageFormat.format("{0}; SearchAttributes: {1}", new Object[] {
                        query, searchAttrs
                    });
                    logger.traceSummary(msg);
                }
                if (isTimerTraceEnabled)
                    sTime = ProviderUtil.nanoTime();
            }
            // The in-progress meter is raised and the duration started here and both are undone in
            // finally, so a failing getAttributes still lowers the meter.
            if (PCH.isRunning)
            {
                StringBuffer buf = new StringBuffer();
                buf.append("DirectoryServer").append('-').append(host).append(':').append(port);
                String providerName = buf.toString();
                pchLdapSearchRequestsInProgress = PCH.lookupMeterByServerCategory(providerName, "LDAP Search", "Requests In Progress");
                pchLdapSearchDuration = PCH.lookupDurationByServerCategory(providerName, "LDAP Search", "Requests", "Duration");
                pchLdapSearchRequestsInProgress.incrementValue(1L);
                pchLdapSearchDuration.start();
            }
            // Adding the DN as a single CompositeName component keeps JNDI from splitting it at
            // any '/' it contains.
            CompositeName name = new CompositeName();
            name.add(entryDN);
            Attributes attributes = context.getInitialLdapContext().getAttributes(name, searchAttributes);
            return attributes;
        }
        finally
        {
            if (PCH.isRunning)
            {
                pchLdapSearchDuration.stop(true);
                pchLdapSearchRequestsInProgress.incrementValue(-1L);
            }
            if (isTimerTraceEnabled)
            {
                eTime = ProviderUtil.nanoTime();
                ProviderUtil.logTime(sTime, eTime, logger, "run LDAP query", query);
            }
        }
    }
}
