package com.fentanix.engine.security;

import com.fentanix.api.constants.PrincipalSearchAttribute;
import com.fentanix.api.constants.PrincipalSearchSortType;
import com.fentanix.api.engine.DirectoryInfo;
import com.fentanix.api.engine.DirectoryMigrationProvider;
import com.fentanix.api.engine.DirectoryServiceProvider;
import com.fentanix.api.engine.GroupInfo;
import com.fentanix.api.engine.PrincipalInfo;
import com.fentanix.api.engine.PrincipalInfoSet;
import com.fentanix.api.engine.RealmInfo;
import com.fentanix.api.engine.UserInfo;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.util.Logger;
import com.fentanix.pch.Duration;
import com.fentanix.pch.Meter;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.AuthenticationException;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.SizeLimitExceededException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.SortControl;
import javax.naming.ldap.SortKey;

/**
 * Provider for SDK DirectoryService
 */

public class ETrustProvider implements DirectoryServiceProvider,
        DirectoryMigrationProvider {
  // logger for this class
  private static final Logger logger = Logger.getLogger(ETrustProvider.class,
      SubSystem.Security);

  private static final String ATTR_CN = "cn";
  private static final String ATTR_UID = "uid";
  private static final String ATTR_DISTINGUISHED_NAME = "<DummyDN>";

  private static final String ATTR_MEMBER = "member";
  private static final String ATTR_UNIQUE_MEMBER = "uniqueMember";
  private static final String ATTR_EMAIL = "mail";
  private static final String ATTR_SN = "sn";
  private static final String ATTR_OBJECT_CLASS = "objectClass";

  private static final String ATTR_ENTRY_PERSON = "person";
  private static final String ATTR_ENTRY_GROUP_OF_NAMES = "groupOfNames";
  private static final String ATTR_ENTRY_GROUP_OF_UNIQUE_NAMES = "groupOfUniqueNames";
  private static final String NAMING_CONTEXTS = "namingContexts";
  private static final int DUPLICATES_LENGTH = 10;

  private final Map mUserPropertyToAttributeMap = new HashMap();
  private final Map mGroupPropertyToAttributeMap = new HashMap();
  private RealmInfo[] mRealmInfoArr;

  /**
   * Creates an instance of ETrustProvider object.
   * 
   */
  public ETrustProvider() {
  }

  // ***********************************************************
  //                      DirectoryMigrationProvider
  // ***********************************************************

  /**
   * initializes the eTrustProvider. This includes resolving the realm info.
   * @param dirInfos directory info for the realms
   */
  @Override
  public void initialize(DirectoryInfo[] dirInfos) {
    try {
      // default ID attribute name, realm name, display name map
      mUserPropertyToAttributeMap.put("Name", ATTR_DISTINGUISHED_NAME);
      mUserPropertyToAttributeMap.put("DistinguishedName", ATTR_DISTINGUISHED_NAME);
      mUserPropertyToAttributeMap.put("Email", ATTR_EMAIL);
      mUserPropertyToAttributeMap.put("MemberOfGroups",
          ATTR_DISTINGUISHED_NAME);
      mGroupPropertyToAttributeMap.put("Name", ATTR_DISTINGUISHED_NAME);
      mGroupPropertyToAttributeMap.put("DistinguishedName",
          ATTR_DISTINGUISHED_NAME);
      mGroupPropertyToAttributeMap.put("MemberOfGroups",
          ATTR_DISTINGUISHED_NAME);

      // Resolve realm info based on the naming context.
      mRealmInfoArr = resolveRealmInfos(dirInfos);
    } catch (EngineRuntimeException e) {
      throw e;
    } catch (Throwable t) {
      throw new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION,
          null);
    }
  }

  /**
   * Resolves realm infos and names corresponding to the directory info. Each
   * realmInfo.realmName may differ from the DirectoryInfo. The realmName is
   * equal to the naming context value for the directory info's realm.
   */
  private RealmInfo[] resolveRealmInfos(DirectoryInfo[] dirInfos)
      throws NamingException {
    Map realmInfoMap = new LinkedHashMap(); // realmName
                                            // =>
                                            // realmInfo

    // Find real suffix, and store it into the realmSet
    for (int i = 0; i < dirInfos.length; i++) {
      DirectoryInfo dirInfo = dirInfos[i];
      InitialLdapContext context = null;
      Attributes rootSuffixEntry = null;

      try {
        context = getContext(dirInfo.getHost(), dirInfo.getPort(), dirInfo
            .getPrincipal(), dirInfo.getCredential(), dirInfo.isSSLEnabled(),
            ProviderUtil.getBinaryAttributesNames(dirInfo
                .getUserUniqueIDAttribute(), dirInfo
                .getGroupUniqueIDAttribute(), null));
        rootSuffixEntry = context.getAttributes("", new String[] { NAMING_CONTEXTS });
      } finally {
        closeResources(null, context);
      }

      // minPos = baseDN's length + 1
      String baseDN = dirInfo.getUserBaseDN();
      // normalize it before comparing with the naming contexts
      baseDN = ProviderUtil.normalizeDN(baseDN);
      int minPos = baseDN.length() + 1;
      String minNC = null;

      // find real suffix
      Attribute namingContextsAttr = rootSuffixEntry.get(NAMING_CONTEXTS);
      NamingEnumeration values = namingContextsAttr.getAll();
      while (values.hasMore()) {
        String nc = (String) values.next();
        if (nc == null) {
          continue;
        }
        // normalize value before comparing with the base DN
        nc = ProviderUtil.normalizeDN(nc);
        int pos = baseDN.lastIndexOf(nc);
        if (baseDN.endsWith(nc) && (pos >= 0) && (pos < minPos)) {
          // This one matches
          minPos = pos;
          minNC = nc;
        }
      }
      // No naming context is found for this baseDN.
      if (minNC == null) {
        // Throw exception for not found security principal.
        throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, null,
            ExceptionContext.SECURITY_REALM_NOT_FOUND, new Object[] { " for base DN '" + baseDN + "'" });
      }

      // Create a copy of DirectoryInfo. Use the naming context value for
      // the realm name. Except for the realm name, use the dirInfo values.
      RealmInfo realmInfo = new RealmInfo(minNC,     // realmName
          dirInfo.getProvider(),                     // providerName 
          dirInfo.getHost(),                         // host
          dirInfo.getPort(),                         // port
          dirInfo.getPrincipal(),                    // principal
          dirInfo.getCredential(),                   // credential
          dirInfo.isSSLEnabled(),                    // isSSlEnabled
          dirInfo.getSSLSocketFactory(),             // sslSocketFactoryName
          dirInfo.getUserBaseDN(),                   // userBaseDN
          dirInfo.getUserSearchFilter(),             // userSearchFilter
          dirInfo.getUserShortNameAttribute(),       // userShortNameAttribute
          dirInfo.getUserDisplayNameAttribute(),     // userDisplayNameAttribute
          dirInfo.getUserUniqueIDAttribute(),        // userUniqueIDAttribute
          dirInfo.getGroupBaseDN(),                  // groupBaseDN
          dirInfo.getGroupSearchFilter(),            // groupSearchFilter
          dirInfo.getGroupMembershipFilter(),        // groupMembershipFilter
          dirInfo.getGroupShortNameAttribute(),      // groupShortNameAttribute
          dirInfo.getGroupDisplayNameAttribute(),    // groupDisplayNameAttribute
          dirInfo.isRestrictMembershipToConfiguredRealms(), // restrictMembership
          dirInfo.getGroupUniqueIDAttribute(),       // groupUniqueIDAttribute
          dirInfo.getSearchDynamicGroup(),           // searchDynamicGroup
          dirInfo.getDynamicGroupMemberAttribute(),  // dynamicGroupMemberAttribute
          dirInfo.getDynamicGroupQueryAttribute(),   // dynamicGroupQueryAttribute
          dirInfo.getDynamicGroupObjectClass());     // dynamicGroupObjectClass

      // Add the realmInfo to the realmInfoMap
      if (!realmInfoMap.containsKey(minNC)) {
        realmInfoMap.put(minNC, realmInfo);
      }

    } // end of for

    // Convert the realmInfoMap into array
    Collection values = realmInfoMap.values();
    return (RealmInfo[]) values.toArray(new RealmInfo[values.size()]);
  }

  // ***********************************************************
  //                      DirectoryProvider
  // ***********************************************************

  /**
   * Returns the realm infos for all the configured realms
   * @return the realm infos
   */
  @Override
  public RealmInfo[] getRealmInfos() {
    return mRealmInfoArr;
  }

  /**
   * Given the unique identifier for a principal, returns the realm the
   * principal is in. Brute-force way to get through each of our configured
   * realms and checks if the principal's SID is in that realm.
   * @param principalSid
   * @return the realm name
   * @throws NamingException
   */
  @Override
  public String getRealmByUniqueId(byte[] principalSid) throws NamingException
  {
    for (int i = 0; i < mRealmInfoArr.length; i++) {
      RealmInfo realmInfo = mRealmInfoArr[i];

      // Is the principalSid in the realm configured for users ?
      if (isSidInThisRealm(realmInfo, principalSid, false)) {
        // Found the realmName
        return realmInfo.getRealmName();
      }

      // Is the principalSid in the realm configured for groups ?
      if (isSidInThisRealm(realmInfo, principalSid, true)) {
        // Found the realmName
        return realmInfo.getRealmName();
      }
    }

    // Reached end of loop. This means that the principalSid is not in
    // any of our
    // configured realms. Since we are brute-forcing, don't throw an exception
    // and do not write a message to trace.
    return null;
  }

  /**
   * Given the principal name, returns the unique identity as well as the
   * optional properties asked.
   * @param groupShortName the short name of the group
   * @param requestedProperties properties to be returned
   * @return the GroupInfo
   */
  public GroupInfo[] getGroupsByShortName(String groupShortName,
      String requestedProperties[]) throws NamingException {
    List plist = getPrincipalsByShortName(groupShortName, requestedProperties, true);
    return (GroupInfo[]) plist.toArray(new GroupInfo[plist.size()]);
  }

  /**
   * Given user short name, returns the unique identity as well as the optional
   * properties asked.
   * @param userShortName the search text for user short name
   * @param requestedProperties the set of properties to be returned
   * @return the UserInfo objects that match the criteria
   */
  public UserInfo[] getUsersByShortName(String userShortName,
      String requestedProperties[]) throws NamingException {
    List plist = getPrincipalsByShortName(userShortName, requestedProperties, false);
    return (UserInfo[]) plist.toArray(new UserInfo[plist.size()]);
  }

  /**
   * Retrieves the user entry corresponding to the specified distinguished name.
   * @param userDN the distinguished name for the user
   * @param requestedProperties the set of properties to be returned
   * @return the user
   */
  @Override
  public UserInfo getUserByDN(String userDN, String[] requestedProperties)
      throws NamingException {
    // If userDN doesn't belong to any of our realm, simply returns null
    // instead of
    // throwing an exception. No trace message for this to avoid log flooding.
    RealmInfo realmInfo = getRealmInfoByPrincipalDN(userDN, false);
    if (realmInfo == null) {
      return null;
    }

    PrincipalInfo pi = getPrincipalByDN(realmInfo, userDN, requestedProperties, false);
    return (UserInfo) pi;
  }

  /**
   * Retrieves the user entry corresponding the specified Unique Principal Name
   * (UPN).
   * @param upn the unique principal name
   * @param requestedProperties the set of properties to be returned
   * @return the user
   */
  @Override
  public UserInfo getUserByUPN(String upn, String[] requestedProperties)
      throws NamingException {
    return getUserByShortName(upn, requestedProperties);
  }

  /**
   * Retrieves the user entry corresponding to the specified user short name.
   * @param userShortName the user's short name
   * @param requestedProperties the set of properties to be returned
   * @return the user
   */
  @Override
  public UserInfo getUserByShortName(String userShortName, String[] requestedProperties)
      throws NamingException {
    PrincipalInfo pi = getPrincipalByShortName(userShortName, requestedProperties, false);
    return (UserInfo) pi;
  }

  /**
   * Retrieves the unique user entry corresponding to the specified unique id.
   * @param uid the unique id which is the sid.
   * @param requestedProperties the set of properties to be returned
   * @return the user
   */
  @Override
  public UserInfo getUserByUniqueId(byte[] uid, String[] requestedProperties)
      throws NamingException {
    PrincipalInfo pi = getPrincipalBySid(uid, requestedProperties, false);
    return (UserInfo) pi;
  }

  /**
   * Retrieves the group entry corresponding to the specified distinguished
   * name.
   * @param groupDN the distinguished name for the group
   * @param requestedProperties the set of properties to be returned
   * @return the group
   */
  @Override
  public GroupInfo getGroupByDN(String groupDN, String[] requestedProperties)
      throws NamingException {
    RealmInfo realmInfo = getRealmInfoByPrincipalDN(groupDN, false);
    if (realmInfo == null) {
      return null;
    }
    PrincipalInfo pi = getPrincipalByDN(realmInfo, groupDN, requestedProperties, true);
    return (GroupInfo) pi;
  }

  /**
   * Retrieves the group entry corresponding the specified Unique Principal Name
   * (UPN).
   * @param groupUPN the unique principal name
   * @param requestedProperties the set of properties to be returned
   * @return the group
   */
  @Override
  public GroupInfo getGroupByUPN(String groupUPN, String[] requestedProperties)
      throws NamingException {
    return getGroupByShortName(groupUPN, requestedProperties);
  }

  /**
   * Retrieves the group entry corresponding to the specified group name.
   * @param groupShortName the group's short name
   * @param requestedProperties the set of properties to be returned
   * @return the group
   */
  @Override
  public GroupInfo getGroupByShortName(String groupShortName,
      String[] requestedProperties) throws NamingException {
    PrincipalInfo pi = getPrincipalByShortName(groupShortName, requestedProperties, true);
    return (GroupInfo) pi;
  }

  /**
   * Retrieves a group entry that matches the specified uid attribute value.
   * <br>
   * <b>Note: </b> This is not necessarily the sid
   * @param uid the unique uid code which is the sid.
   * @param requestedProperties the set of properties to be returned
   * @return the group
   */

  @Override
  public GroupInfo getGroupByUniqueId(byte[] uid, String[] requestedProperties)
      throws NamingException {
    PrincipalInfo pi = getPrincipalBySid(uid, requestedProperties, true);
    return (GroupInfo) pi;
  }

  /**
   * Search for users in a specified realm that match a given user name.
   * @param realmDN the distinguished name of the realm to search in
   * @param searchPattern one or more characters to be used in a search for a
   *          specific kind of principal
   * @param searchProperty an enum value for which attribute to search on, a
   *          short name or a display name?
   * @param sort the requested sort order of the results
   * @param pageSize maximum number of principal info objects to be returned
   * @param requestedProperties the metadata that needs to be obtained for the
   *          found users
   * @param continueFrom the resumption point for paging through a list of found
   *          users
   * @return a paged list of users
   */
  @Override
  public PrincipalInfoSet searchUsers(String realmDN, String searchPattern,
      PrincipalSearchAttribute searchProperty, PrincipalSearchSortType sort,
      int pageSize, String[] requestedProperties, String continueFrom)
      throws NamingException {

    return _searchPrincipals(realmDN, searchProperty, sort, searchPattern,
        requestedProperties, pageSize, continueFrom, false);
  }

  /**
   * Search for groups in a specified realm that match a given group name.
   * @param realmDN the distinguished name of the realm to search in
   * @param searchPattern one or more characters to be used in a search for a
   *          specific kind of principal
   * @param searchProperty an enum value for which attribute to search on, a
   *          short name or a display name?
   * @param sort the requested sort order of the results
   * @param pageSize maximum number of principal info objects to be returned
   * @param requestedProperties the metadata that needs to be obtained for the
   *          found groups
   * @param continueFrom the resumption point for paging through a list of found
   *          groups
   * @return a paged list of groups
   */
  @Override
  public PrincipalInfoSet searchGroups(String realmDN, String searchPattern,
      PrincipalSearchAttribute searchProperty, PrincipalSearchSortType sort,
      int pageSize, String[] requestedProperties, String continueFrom)
      throws NamingException {

    return _searchPrincipals(realmDN, searchProperty, sort, searchPattern,
        requestedProperties, pageSize, continueFrom, true);
  }

  // ***********************************************************
  //                       User/Group Retrieval Private Methods
  // ***********************************************************

  /**
   * Get principals for all configured realms whose short name attribute passes
   * the search condition
   * @param shortName the short name
   * @param requestedProperties
   * @param isGroup true for group; false for user
   * @return List<PrincipalInfo>
   */
  private List getPrincipalsByShortName(String shortName,
      String[] requestedProperties, boolean isGroup) throws NamingException {
    List list = new ArrayList();
    for (int i = 0; i < mRealmInfoArr.length; i++) {
      List ps = getPrincipalsByShortNameEx(mRealmInfoArr[i], shortName,
          requestedProperties, isGroup);
      if (ps == null || ps.size() == 0) {
        continue;
      }
      list.addAll(ps);
    }
    return list;
  }

  /**
   * get Principal by dn from the given realm If any ldap exception happens,
   * this method will throw this exception instead of an SDK exception
   * @param realmInfo realm the given principalDN belongs to
   * @param principalDN
   * @param requestedProperties requestedProperties
   * @param isGroup whether DN is a group's dn
   * @return PrincipalInfo
   */
  private PrincipalInfo getPrincipalByDN(RealmInfo realmInfo,
      String principalDN, String[] requestedProperties, boolean isGroup)
      throws NamingException {
    // The baseDN and baseFilter is derived from realmInfo.
    // principalDN should be in the realm
    String baseDN;
    String baseFilter;
    if (isGroup) {
      baseDN = realmInfo.getGroupBaseDN();
      baseFilter = realmInfo.getGroupSearchFilter();
    } else {
      baseDN = realmInfo.getUserBaseDN();
      baseFilter = realmInfo.getUserSearchFilter();
    }

    // Verify that DN belongs to the same base
    // else realm would appear in more than one realm subtrees.
    String normBaseDN = ProviderUtil.normalizeDN(baseDN);
    String normPrincipalDN = ProviderUtil.normalizeDN(principalDN);
    if (!normPrincipalDN.endsWith(normBaseDN)) {
      // Not found. So no trace message.
      return null;
    }

    String filter = updateFilter(baseFilter, ATTR_OBJECT_CLASS);
    filter = MessageFormat.format(filter, new Object[] { "*" });
    String[] searchAttributes = getSearchAttributes(realmInfo,
        requestedProperties, null, isGroup);

    // if baseDN search return one entry. then return it. Else return null.
    InitialLdapContext context = null;
    try {
      // Get the searching context.
      context = getContext(realmInfo.getHost(), realmInfo.getPort(), realmInfo
          .getPrincipal(), realmInfo.getCredential(), realmInfo.isSSLEnabled(),
          ProviderUtil.getBinaryAttributesNames(realmInfo
              .getUserUniqueIDAttribute(), realmInfo
              .getGroupUniqueIDAttribute(), null));

      Attributes entry = execGetAttributesEx(context, principalDN, filter,
          searchAttributes, realmInfo.getHost(), realmInfo.getPort());
      if (entry == null) {
        // Not found. So no trace message.
        return null;
      }
      return getNewEntry(context, realmInfo, requestedProperties, entry, isGroup);
    } catch (NameNotFoundException ex) {
      // Not found. Don't throw exception.
      if (logger.isModerateTraceEnabled()) {
        StringBuffer buf = new StringBuffer();
        buf.append("Cannot find principal '");
        buf.append(principalDN);
        buf.append("'\n");
        buf.append(ex.toString());
        logger.traceModerate(buf.toString());
      }
      return null;
    } finally {
      closeResources(null, context);
    }
  }

  /**
   * get Principal by short name attribute, searching all configured realms.
   * If any ldap exception happens, this method will throw this exception
   * instead of an SDK exception
   * @param principalShortName
   * @param requestedProperties
   * @param isGroup
   * @return The principal or null. (If two match, we log an error. But we still
   *         return one of the found entries.)
   */
  private PrincipalInfo getPrincipalByShortName(String principalShortName,
      String[] requestedProperties, boolean isGroup) throws NamingException {
    // Loop through all configured realm information, looking with each
    // one of them if any real matches
    PrincipalInfo foundEntry = null;
    for (int i = 0; i < mRealmInfoArr.length; i++) {
      RealmInfo realmInfo = mRealmInfoArr[i];
      PrincipalInfo pi = getPrincipalByShortNameOrSid(realmInfo,
          principalShortName, requestedProperties, isGroup, false);

      if (pi != null) {
        // We already have one entry -- log an error and continue.
        if (foundEntry != null) {
          if (logger.isErrorEnabled()) {
            // There are too many matches. Log an errror message
            String principal = isGroup ? "Group" : "User";
            String attrName = isGroup ? realmInfo
                .getGroupShortNameAttribute() : realmInfo
                .getUserShortNameAttribute();
            String criteria = "Attribute= " + attrName + ", Value= "
                + principalShortName;
            logger.error("",
                new EngineRuntimeException(ExceptionCode.SECURITY_TOO_MANY_MATCHES, 
                    new Object[] { principal, criteria }));
          }
        }
        
        foundEntry = pi;

      } // end of if
    }

    return foundEntry;
  }

  /**
   * get Principal by uid attribute, from the given realm If any ldap exception
   * happens, this method will throw this exception instead of an SDK exception
   * @param sid
   * @param requestedProperties
   * @param isGroup
   * @return the principal or null if not found
   * @throws NamingException
   */
  private PrincipalInfo getPrincipalBySid(byte[] sid, String[] requestedProperties,
      boolean isGroup) throws NamingException {

    // Loop through all configured realms, finding which realm has the principal
    for (int i = 0; i < mRealmInfoArr.length; i++) {
      RealmInfo realmInfo = mRealmInfoArr[i];

      // How1 - if ID is a DN attribute, then directly query that attribute
      if (isSidAttributeDN(realmInfo, isGroup)) {
        String principalDN = getSidString(sid);

        PrincipalInfo dnPi = getPrincipalByDN(realmInfo, principalDN,
            requestedProperties, isGroup);
        if (dnPi != null) {
          return dnPi;
        }
        continue;
      }

      // How2 - if ID is not a DN attribute. consider ID as short name
      // attribute
      PrincipalInfo pi = getPrincipalByShortNameOrSid(realmInfo, sid,
          requestedProperties, isGroup, true);

      // If principal is found, return it.
      if (pi != null) {
        return pi;
      }

    } // end of for loop

    return null;
  }

  /**
   * get Principal by short name or unique id from the given realm. Return
   * PrincipalInfo if found. Return null if not found
   */
  private PrincipalInfo getPrincipalByShortNameOrSid(RealmInfo realmInfo,
      Object principal, String[] requestedProperties, boolean isGroup,
      boolean isSid) throws NamingException {
    String baseDN;
    String baseFilter;
    if (isGroup) {
      baseDN = realmInfo.getGroupBaseDN();
      baseFilter = realmInfo.getGroupSearchFilter();
    } else {
      baseDN = realmInfo.getUserBaseDN();
      baseFilter = realmInfo.getUserSearchFilter();
    }

    String filter;
    if (isSid) {
      String sidAttr = null;
      boolean isSidAttrBinary = false;
      if (isGroup) {
        sidAttr = realmInfo.getGroupUniqueIDAttribute();
        isSidAttrBinary = ProviderUtil.isSidAttributeBinary(sidAttr, true, null);
      } else {
        sidAttr = realmInfo.getUserUniqueIDAttribute();
        isSidAttrBinary = ProviderUtil.isSidAttributeBinary(sidAttr, false, null);
      }
      baseFilter = updateFilter(baseFilter, sidAttr);
      Object[] searchArgs = { getSearchableSid((byte[]) principal, isSidAttrBinary) };
      filter = MessageFormat.format(baseFilter, searchArgs);
    } else {
      // should we replace the objectClass in base filter by the PRIMARY Identity
      // attribute?
      String[] searchArgs = { ProviderUtil.escapeForSearchEx((String) principal) };
      filter = MessageFormat.format(baseFilter, (Object[]) searchArgs);
    }

    String[] searchAttributes = getSearchAttributes(realmInfo,
        requestedProperties, null, isGroup);
    // SearchControls: deep search
    SearchControls controls = ProviderUtil
        .createSearchControlsEx(searchAttributes);

    InitialLdapContext context = null;
    NamingEnumeration entries = null;
    SearchResult entryResult = null;
    Attributes entry = null;
    String entryDN = null;
    try {
      // Get the searching context.
      context = getContext(realmInfo.getHost(), realmInfo.getPort(), realmInfo
          .getPrincipal(), realmInfo.getCredential(), realmInfo.isSSLEnabled(),
          ProviderUtil.getBinaryAttributesNames(realmInfo
              .getUserUniqueIDAttribute(), realmInfo
              .getGroupUniqueIDAttribute(), null));
      // Do the search in the java native api
      entries = execSearch(context, baseDN, filter, controls,
          realmInfo.getHost(), realmInfo.getPort());

      // Not found. Look in next real. So no trace message.
      if (!entries.hasMore()) {
        return null;
      }

      // The following code picks one of the matching entries
      entryResult = (SearchResult) entries.next();
      entry = getEntryWithDN(entryResult);

      if (entries.hasMore()) {
        if (logger.isErrorEnabled()) {
          // There are too many matches. Log an errror message.
          String principalType = isGroup ? "Group" : "User";
          String criteria = "filter= " + filter;
          logger.error("",
              new EngineRuntimeException(ExceptionCode.SECURITY_TOO_MANY_MATCHES, 
                  new Object[] { principalType, criteria }));
        }

        // Don't do anything but proceed to the next statement.
      } // end of if

      // If only one match is the case, or in the case of too many matches, we
      // still continue.
      return getNewEntry(context, realmInfo, requestedProperties, entry, isGroup);

    } finally {
      // Close resources if they are not null
      closeResources(entries, context);
    }
  }

  /**
   * Get principals from a specified realm that match a given short name. <br>
   * <b>Note:</b> this method is allowed to throw any {@link NamingException
   * NamingException}.
   * @param realmInfo the realm where this principal is to be searched.
   * @param shortName short name attribute value for the user or group
   * @param requestedProperties the requested properties to be returned with
   *          UserInfo
   * @param isGroup group or user
   * @return list of principals
   */
  private List getPrincipalsByShortNameEx(RealmInfo realmInfo,
      String shortName, String[] requestedProperties, boolean isGroup)
      throws NamingException {
    List list = new ArrayList();
    
    String baseDN;
    String baseFilter;
    if (isGroup) {
      baseDN = realmInfo.getGroupBaseDN();
      baseFilter = realmInfo.getGroupSearchFilter();
    } else {
      baseDN = realmInfo.getUserBaseDN();
      baseFilter = realmInfo.getUserSearchFilter();
    }

    Object[] searchArgs = { ProviderUtil.escapeForSearchEx(shortName) };
    String filter = MessageFormat.format(baseFilter, searchArgs);

    // SearchControls: deep search
    String[] searchAttributes = getSearchAttributes(realmInfo,
        requestedProperties, null, isGroup);
    SearchControls controls = ProviderUtil
        .createSearchControlsEx(searchAttributes);

    InitialLdapContext context = null;
    NamingEnumeration entries = null;
    SearchResult entryResult = null;
    Attributes entry = null;
    PrincipalInfo pi = null;
    try {
      // Get the searching context.
      context = getContext(realmInfo.getHost(), realmInfo.getPort(), realmInfo
          .getPrincipal(), realmInfo.getCredential(), realmInfo.isSSLEnabled(),
          ProviderUtil.getBinaryAttributesNames(realmInfo
              .getUserUniqueIDAttribute(), realmInfo
              .getGroupUniqueIDAttribute(), null));
      // Do the search in the java native api
      entries = execSearch(context, baseDN, filter, controls,
          realmInfo.getHost(), realmInfo.getPort());

      // Not found. Look in next real. So no trace message.
      if (entries == null || !entries.hasMore()) {
        return list;
      }

      while (entries.hasMore()) {
        entryResult = (SearchResult) entries.next();
        entry = getEntryWithDN(entryResult);

        // Build the PrincipalInfo object
        if (isGroup) {
          pi = convertToGroupInfo(context, realmInfo, requestedProperties, entry);
        } else {
          pi = convertToUserInfo(context, realmInfo, requestedProperties, entry);
        }
        list.add(pi);
      }

      return list;

    } finally {
      // Close resources if they are not null
      closeResources(entries, context);
    }
  }

  private Attributes getEntryWithDN(SearchResult entryResult)
      throws NamingException {
    Attributes entry = entryResult.getAttributes();
    String entryDN = entryResult.getNameInNamespace();

    if (null == entry.get(ATTR_DISTINGUISHED_NAME)) {
      entry.put(ATTR_DISTINGUISHED_NAME, entryDN);
    }

    return entry;
  }

  private boolean isSidAttributeDN(RealmInfo realmInfo, boolean isGroup) {
    boolean isSidDn = false;

    String uSid = realmInfo.getUserUniqueIDAttribute();
    String gSid = realmInfo.getGroupUniqueIDAttribute();

    if (isGroup && "dn".equalsIgnoreCase(gSid)) {
      isSidDn = true;
    }

    if (!isGroup && "dn".equalsIgnoreCase(uSid)) {
      isSidDn = true;
    }

    return isSidDn;
  }

  private boolean isSidInThisRealm(RealmInfo realmInfo, byte[] sid,
      boolean isGroup) throws NamingException {
    // How1 - if SID is a DN attribute, then directly query that attribute
    if (isSidAttributeDN(realmInfo, isGroup)) {
      String principalDN = getSidString(sid);

      String[] searchArgs = new String[0];
      PrincipalInfo prin = getPrincipalByDN(realmInfo, principalDN, searchArgs,
          isGroup);
      if (prin != null) {
        return true;
      } else {
        return false;
      }
    }

    // How2 - if SID is not a DN attribute. consider SID as short name
    // attribute. So execute the search via java native api call
    String baseDN = null;
    String sidAttr = null;
    boolean isSidAttrBinary = false;
    if (isGroup) {
      baseDN = realmInfo.getGroupBaseDN();
      sidAttr = realmInfo.getGroupUniqueIDAttribute();
      isSidAttrBinary = ProviderUtil.isSidAttributeBinary(sidAttr, true, null);
    } else {
      baseDN = realmInfo.getUserBaseDN();
      sidAttr = realmInfo.getUserUniqueIDAttribute();
      isSidAttrBinary = ProviderUtil.isSidAttributeBinary(sidAttr, false, null);
    }
    Object[] searchArgs = new Object[] { sidAttr, getSearchableSid(sid, isSidAttrBinary) };
    String filter = MessageFormat.format("{0}={1}", searchArgs);

    // just retrieve cn and objectClass so to improve performance
    String[] searchAttributes = new String[] { ATTR_CN, ATTR_OBJECT_CLASS };
    SearchControls controls = ProviderUtil
        .createSearchControlsEx(searchAttributes);

    InitialLdapContext context = null;
    NamingEnumeration entries = null;

    try {
      // Get the searching context.
      context = getContext(realmInfo.getHost(), realmInfo.getPort(), realmInfo
          .getPrincipal(), realmInfo.getCredential(), realmInfo.isSSLEnabled(),
          ProviderUtil.getBinaryAttributesNames(realmInfo
              .getUserUniqueIDAttribute(), realmInfo
              .getGroupUniqueIDAttribute(), null));
      // Do the search in the java native api
      entries = execSearch(context, baseDN, filter, controls,
          realmInfo.getHost(), realmInfo.getPort());

      // Not found. Look in next real. So no trace message.
      if (!entries.hasMore()) {
        return false;
      } else {
        return true;
      }
    } finally {
      // Close resources if they are not null
      closeResources(entries, context);
    }
  }

  /**
   * get principals from a specific realm.
   * @param realmDN realm distinguished name asked
   * @param searchProperty Short Name v.s. Display Name
   * @param sort SortType asked
   * @param searchPattern search attribute pattern
   * @param requestedProperties requested user/group property
   * @param pageSize pageSize
   * @param continueFrom contine from what value
   * @param isGroup true is serach for group
   */
  private PrincipalInfoSet _searchPrincipals(String realmDN,
      PrincipalSearchAttribute searchProperty, PrincipalSearchSortType sort,
      String searchPattern, String[] requestedProperties, int pageSize,
      String continueFrom, boolean isGroup) throws NamingException {

    // If pageSize is larger than CA eTrust's sever-side maximum limit, 
    // make additional requests.
    // ParseInt must work, or else the value is wrong and there is system
    // error. So instead of catching exception, keep throwing the exception up.
    int maxPageSize = 199; 
    String strMaxPageSize = System.getProperty("com.fentanix.engine.security.MaxLdapPageSize");
    if (strMaxPageSize != null && strMaxPageSize.length() > 0) {
      maxPageSize = Integer.parseInt(strMaxPageSize);
    }
    if (pageSize <= maxPageSize) {
      return searchPrincipals(realmDN, searchProperty, sort, searchPattern,
          requestedProperties, pageSize, continueFrom, isGroup);
    }

    // This part is being executed only if the pageSize is larger than eTrust's
    // sever-side maximum limit.
    int ldapPageSize = maxPageSize;
    PrincipalInfoSet newPrins = new PrincipalInfoSet();
    List list = new ArrayList();
    int count = pageSize / ldapPageSize;
    PrincipalInfoSet prins = null;
    boolean isDone = false;
    for (int i = 0; i < count; i++) {
      if (prins != null) {
        continueFrom = prins.getContinueFrom();
      }
      prins = searchPrincipals(realmDN, searchProperty, sort, searchPattern,
          requestedProperties, ldapPageSize, continueFrom, isGroup);
      list.addAll(Arrays.asList(prins.getPrincipalInfos()));
      
      if (prins.getPrincipalInfos().length < ldapPageSize
          || prins.getContinueFrom() == null) {
        // This means that all entries are returned
        isDone = true;
        break;
      }
    }

    // Take care of the last request.
    int reminder = pageSize % ldapPageSize;
    if (reminder != 0 && !isDone) {
      prins = searchPrincipals(realmDN, searchProperty, sort, searchPattern,
          requestedProperties, reminder, prins == null ? continueFrom : prins
              .getContinueFrom(), isGroup);
      list.addAll(Arrays.asList(prins.getPrincipalInfos()));
    }

    newPrins.setGroup(isGroup);
    newPrins.setContinueFrom(prins.getContinueFrom());
    newPrins.setPrincipalInfos((PrincipalInfo[]) list
        .toArray(new PrincipalInfo[list.size()]));
    
    return newPrins;
  }

  /**
   * search principal method. If the pageSizze is larger than eTrust's maximum
   * server-side limit, we may need to make additional ldap requests. See (@link
   * _searchPrincipal()).
   * @param realmDN
   * @param searchProperty
   * @param sort
   * @param searchPattern
   * @param requestedProperties
   * @param pageSize
   * @param continueFrom
   * @param isGroup
   * @return the principals found together with the continuation string
   */
  private PrincipalInfoSet searchPrincipals(String realmDN,
      PrincipalSearchAttribute searchProperty, PrincipalSearchSortType sort,
      String searchPattern, String[] requestedProperties, int pageSize,
      String continueFrom, boolean isGroup) throws NamingException {
    // Verify that realm passed in is one of the configured realms.
    RealmInfo realmInfo = getRealmInfoByPrincipalDN(realmDN, true);
    String baseDN;
    String baseFilter;
    if (isGroup) {
      baseDN = realmInfo.getGroupBaseDN();
      baseFilter = realmInfo.getGroupSearchFilter();
    } else {
      baseDN = realmInfo.getUserBaseDN();
      baseFilter = realmInfo.getUserSearchFilter();
    }

    String searchAttribute = ProviderUtil.getShortNameAttribute(realmInfo, isGroup);

    if (PrincipalSearchAttribute.DISPLAY_NAME == searchProperty) {
      // search and sort on the display name attribute instead
      searchAttribute = ProviderUtil.getDisplayNameAttribute(realmInfo, isGroup);
      baseFilter = updateFilter(baseFilter, searchAttribute);
    }

    Object[] searchArgs = new Object[] { escapeSearchPattern(searchPattern) };
    String filter = MessageFormat.format(baseFilter, searchArgs);

    // SearchControls: deep search
    String[] searchAttributes = getSearchAttributes(realmInfo,
        requestedProperties, searchAttribute, isGroup);
    SearchControls searchCtrls = ProviderUtil
        .createSearchControlsEx(searchAttributes);

    InitialLdapContext context = null;
    NamingEnumeration entries = null;
    String finalFilter = null;
    try {
      // Get the searching context.
      context = getContext(realmInfo.getHost(), realmInfo.getPort(), realmInfo
          .getPrincipal(), realmInfo.getCredential(), 
          realmInfo.isSSLEnabled(),
          ProviderUtil.getBinaryAttributesNames(
              realmInfo.getUserUniqueIDAttribute(), 
              realmInfo.getGroupUniqueIDAttribute(), 
              null));

      boolean isAscendingSort = true;
      int begDupPos;
      try {
        if (sort == PrincipalSearchSortType.DESCENDING) {
          // Descending sort is not supported.
          throw new EngineRuntimeException(ExceptionCode.SECURITY_SORT_TYPE_DESCENDING_NOT_SUPPORTED, PrincipalSearchSortType.DESCENDING);
        }
        // Enable the returned entries to be sorted.
        Control sortCtrl = new SortControl(
            new SortKey[] { new SortKey(searchAttribute, isAscendingSort, null) },
            true);
        Control[] serverCtrls = { sortCtrl };
        context.setRequestControls(serverCtrls);

        // Parse out names of any duplicates on "next" page.
        //
        begDupPos = 1; // Default for first call.
        String continueString = null; // Default for first call.
        if (continueFrom != null) {
          String dups = continueFrom.substring(0, DUPLICATES_LENGTH); 
          begDupPos = Integer.parseInt(dups); // Numeric count of duplicates.
          continueString = continueFrom.substring(DUPLICATES_LENGTH);
          continueString = ProviderUtil.escapeForSearchEx(continueString);
        }
        
        // The continue string consists of a zero-filled duplicate number of
        // DUPLICATES_LENGTH digits followed by the search attribute value of
        // the first entry on the next page. Searching resumes at that value.
        
        if (continueString == null) {
          finalFilter = filter;
        } else if (isAscendingSort) {
          Object[] args = { filter, searchAttribute, continueString };
          finalFilter = MessageFormat.format("(&{0}({1}>={2}))", args);
        } else {
          Object[] args = { filter, searchAttribute, continueString };
          finalFilter = MessageFormat.format("(&{0}({1}<={2}))", args);
        }
        
        // Limit the search result.
        if (isAscendingSort) {
          // If duplicates is not 1 (normal case), we want to make sure that
          // enough entries are returned so that we can compare last entries
          // on the "next" page with first entries on the "current page.
          //
          searchCtrls.setCountLimit(begDupPos - 1 + pageSize + 1);
        }
      
      } catch (IOException ioex) {
        throw new RuntimeException(ioex);
      }

      // Do the search in the java native api
      entries = execSearch(context, baseDN, finalFilter, searchCtrls, realmInfo
          .getHost(), realmInfo.getPort());

      // Build the returned list according to the continuation token
      return getPrincipalList(context, realmInfo, requestedProperties, entries,
          pageSize, continueFrom, searchAttribute, isGroup);
    } finally {
      // Close resources if they are not null
      closeResources(entries, context);
    }
  }

  /**
   * Escapes the filter special characters of a search pattern, keeping the
   * '*' wildcard so that substring searches still work.
   */
  private static String escapeSearchPattern(String pattern) {
    if (pattern == null) {
      return null;
    }
    StringBuffer buf = new StringBuffer(pattern.length());
    for (int i = 0; i < pattern.length(); i++) {
      char c = pattern.charAt(i);
      switch (c) {
        case '\\': buf.append("\\5c"); break;
        case '(': buf.append("\\28"); break;
        case ')': buf.append("\\29"); break;
        case '\u0000': buf.append("\\00"); break;
        default: buf.append(c);
      }
    }
    return buf.toString();
  }

  private PrincipalInfoSet getPrincipalList(InitialLdapContext context,
      RealmInfo realmInfo, String[] requestedProperties,
      NamingEnumeration entries, int pageSize, String continueFrom,
      String searchAttribute, boolean isGroup) throws NamingException {
    // Parse the duplicate number and identifier string of the ContinueFrom
    // value.
    int begDupPos = 1; // Starting duplicate number.
    String begDupStr = null; // Starting non-duplicate identifier string.
    if (continueFrom != null) {
      String dups = continueFrom.substring(0, DUPLICATES_LENGTH); // Count of
                                                                  // last
                                                                  // duplicates
                                                                  // on
                                                                  // previous
                                                                  // page.
      begDupPos = Integer.parseInt(dups); // Numeric count of duplicates.
      begDupStr = continueFrom.substring(DUPLICATES_LENGTH);
    }

    String prevDupStr = null; // Previous non-duplicate identifier string.
    String thisDupStr = null; // This non-duplicate identifier string.
    int thisDupNum = 1; // This duplicate number.
    String newContinueFrom = null;

    // Hold entries and continueFrom values while generating them.
    List list = new ArrayList();
    SearchResult searchResult = null; // SearchResult object to be
                                        // processed.
    Attributes entry = null;
    int i = 0;
    int entryCount = begDupPos - 1 + pageSize + 1;
    try {
      for (i = 1; (i <= entryCount) && entries.hasMore(); i++) {
        try {
          searchResult = (SearchResult) entries.next();
        } catch (Throwable e) {
          throw e;
        }

        if (i < begDupPos) {
          // Skip duplicates already returned on the previous page.
          continue;
        }

        entry = getEntryWithDN(searchResult);
        thisDupStr = ProviderUtil.getRequiredAttribute(entry, searchAttribute);
        if (i == begDupPos) { // 1st entry on "next" page.
          thisDupNum = begDupPos;
        } else { // 2nd to last entry on "next" page.
          if (thisDupStr.equalsIgnoreCase(prevDupStr)) {
            // Duplicate count.
            thisDupNum += 1;
          } else {
            // Non-duplicate identifier count.
            thisDupNum = 1;
          }
        }
        prevDupStr = thisDupStr; // Cache data to check if next identifier is
                                  // a duplicate.

        if (i == entryCount) { // If this is one more entry than is needed for
                                  // page.
          // Save last entry count and string as continue-from string in result
          // set.
          String newDupNum = getNumberString(thisDupNum);
          newContinueFrom = newDupNum + thisDupStr;
        } else {
          // Add a page entry.
          PrincipalInfo pi = null;
          if (isGroup) {
            pi = convertToGroupInfo(context, realmInfo, requestedProperties, entry);
          } else {
            pi = convertToUserInfo(context, realmInfo, requestedProperties, entry);
          }
          list.add(pi);
        }

        // Location of "i" loop counter is such that it will hold the number
        // of entries returned from the ldap server.

      } // end of for loop
    } catch (SizeLimitExceededException ex) {
      logger.error("Exceeded CA eTrust server-side limit " + i, ex);
    }

    if (logger.isModerateTraceEnabled()) {
      logger.traceModerate("ContinueFrom: " + newContinueFrom);
    }
    // Optionally print the continuation string to standard output.
    String printContString = System
        .getProperty("com.fentanix.engine.security.PrintContinuationString");
    if (printContString != null && printContString.equalsIgnoreCase("true")) {
      System.out.println("ContinueFrom: " + newContinueFrom);
    }

    PrincipalInfoSet piSet = new PrincipalInfoSet();
    piSet.setGroup(isGroup);
    piSet.setContinueFrom(newContinueFrom);
    piSet.setPrincipalInfos((PrincipalInfo[]) list
        .toArray(new PrincipalInfo[list.size()]));
    return piSet;
  }

  // ***********************************************************
  //                       Conversion methods
  // ***********************************************************

  private UserInfo convertToUserInfo(InitialLdapContext context,
      RealmInfo realmInfo, String[] requestedProperties, Attributes userEntry)
      throws NamingException {
    UserInfo userInfo = new UserInfo();
    String propName = null;

    // Get ID.
    userInfo.setId(getIdAttribute(realmInfo, userEntry, false));

    // Get short name.
    propName = "ShortName";
    userInfo.setShortName(getAttribute(realmInfo, userEntry, propName, false));

    // Get display name.
    propName = "DisplayName";
    userInfo
        .setDisplayName(getAttribute(realmInfo, userEntry, propName, false));

    // Get distinguished name.
    propName = "DistinguishedName";
    String entryDN = getAttribute(realmInfo, userEntry, propName, false);
    userInfo.setDistinguishedName(getAttribute(realmInfo, userEntry, propName,
        false));

    // Get email.
    propName = "Email";
    userInfo.setEmailAddress(getAttribute(realmInfo, userEntry, propName, false));

    // Get name.
    propName = "Name";
    userInfo.setName(getAttribute(realmInfo, userEntry, propName, false));

    // Handle parent groups
    if (ProviderUtil.needProperty(requestedProperties, "MemberOfGroups")) {
      addParentGroups(realmInfo, userInfo, entryDN, false);
    }

    return userInfo;
  }

  private GroupInfo convertToGroupInfo(InitialLdapContext context,
      RealmInfo realmInfo, String[] requestedProperties, Attributes groupEntry)
      throws NamingException {
    boolean needParentGroups = ProviderUtil.needProperty(requestedProperties,
        "MemberOfGroups");
    boolean needMemberUsers = ProviderUtil.needProperty(requestedProperties,
        "Users");
    boolean needMemberGroups = ProviderUtil.needProperty(requestedProperties,
        "Groups");
    GroupInfo groupInfo = new GroupInfo();
    String attrValues[] = null;
    String propName = null;

    // Only the short name property is requested when looking up members.
    String[] newRequestedProeprties = new String[1];
    newRequestedProeprties[0] = "ShortName";

    // Get given group's DN
    // This is needed for member handling and for looking up the groups
    // the given group belongs to.
    propName = "DistinguishedName";
    String entryDN = getAttribute(realmInfo, groupEntry, propName, true);
    groupInfo.setDistinguishedName(entryDN);

    // Get member users and groups.
    List memberUsers = null;
    List memberGroups = null;
    if (needMemberUsers || needMemberGroups) {
      // Get the group members. Try the static group member attributes first
      Attribute memberAttr = groupEntry.get(ATTR_MEMBER);
      if (memberAttr == null) {
        memberAttr = groupEntry.get(ATTR_UNIQUE_MEMBER);
      }

      // Process the static group member attribute.
      // This is assuming that the values are distinguished names.
      if ((memberAttr != null) && (memberAttr.size() > 0)) {
        memberUsers = new ArrayList();
        memberGroups = new ArrayList();

        NamingEnumeration memberValueList = memberAttr.getAll();
        while (memberValueList.hasMore()) {
          String memberDN = (String) memberValueList.next();
          if (memberDN == null) {
            continue;
          }

          // if member DN doesn't belong to any of the configured realms,
          // either skip it or fail, depending on the realm configuration.
          RealmInfo memRealmInfo = getRealmInfoByPrincipalDN(memberDN, false);
          if (memRealmInfo == null) {
            if (realmInfo.isRestrictMembershipToConfiguredRealms()) {
              // Log a trace message and continue with the next membership
              if (logger.isDetailTraceEnabled()) {
                String msg = MessageFormat
                    .format(
                        "Cannot find configured realm in FEM for member ({0}), when resolving this member from group ({1}).",
                        (Object[]) new String[] { memberDN, entryDN });
                logger.traceDetail(msg);
              }
              continue;
            } else {
              // just throw an exception complaining the realm is not found.
              String msg = MessageFormat
                  .format(
                      "for member [{0}] (when resolving this member from group [{1}])",
                      (Object[]) new String[] { memberDN, entryDN });
              throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, null,
                  ExceptionContext.SECURITY_REALM_NOT_FOUND, new Object[] { msg } );
            }
          }

          // Try to find the member as a user; otherwise treat it as a group.
          try {
            if (getUserByDN(memberDN, newRequestedProeprties) != null) {
              memberUsers.add(memberDN);
            } else {
              memberGroups.add(memberDN);
            }
          } catch (Exception ex) {
            if (logger.isDetailTraceEnabled()) {
              StringBuffer buf = new StringBuffer();
              buf.append("Group '");
              buf.append(entryDN);
              buf.append("' contains member '");
              buf.append(memberDN);
              buf.append("'. Cannot find this member in LDAP server. \n");
              logger.traceDetail(buf.toString() + ex.toString());
            }
          }
        }
      }

      // check whether dynamic group should be searched
      if (realmInfo.getSearchDynamicGroup()) {
        Attribute thisObjClassAttr = ProviderUtil.getMandatoryAttribute(
            groupEntry, ATTR_OBJECT_CLASS);
        if (isDynamicGroup(realmInfo.getDynamicGroupObjectClassList(),
            thisObjClassAttr)) {
          List dynMemberList = new ArrayList();
          List objClassAttrList = new ArrayList();
          // Execute the query to retrieve the group members. Return the
          // "objectclass" attribute too.
          execDynamicQuery(realmInfo, groupEntry, dynMemberList, entryDN,
              objClassAttrList, ATTR_OBJECT_CLASS);
          int memLen = dynMemberList.size();
          if (memLen > 0) {
            if (memberUsers == null) {
              memberUsers = new ArrayList();
            }
            if (memberGroups == null) {
              memberGroups = new ArrayList();
            }
            for (int i = 0; i < memLen; i++) {
              String dynMemberDN = (String) dynMemberList.get(i);
              Attribute objClassAttr = (Attribute) objClassAttrList.get(i);
              try {
                if (getUserByDN(dynMemberDN, newRequestedProeprties) != null) {
                  memberUsers.add(dynMemberDN);
                } else {
                  memberGroups.add(dynMemberDN);
                }
              } catch (Exception ex) {
                if (logger.isDetailTraceEnabled()) {
                  StringBuffer buf = new StringBuffer();
                  buf.append("Group '");
                  buf.append(entryDN);
                  buf.append("' contains member '");
                  buf.append(dynMemberDN);
                  buf.append("'. Cannot find this member in LDAP server. \n");
                  logger.traceDetail(buf.toString() + ex.toString());
                }
              }
            }
          } // end of if
        } // end of check dynamic group

        // filter out duplicate DNs
        if (memberUsers != null) {
          memberUsers = filterDNList(memberUsers);
        }
        if (memberGroups != null) {
          memberGroups = filterDNList(memberGroups);
        }
      } // end of if "search dynamic group"
    } // end of if "need member users and member groups"

    // Get ID.
    groupInfo.setId(getIdAttribute(realmInfo, groupEntry, true));

    // Get short name.
    propName = "ShortName";
    groupInfo.setShortName(getAttribute(realmInfo, groupEntry, propName, true));

    // Get display name.
    propName = "DisplayName";
    groupInfo
        .setDisplayName(getAttribute(realmInfo, groupEntry, propName, true));

    // Get name.
    propName = "Name";
    groupInfo.setName(getAttribute(realmInfo, groupEntry, propName, true));

    // Handle parent groups
    if (needParentGroups) {
      addParentGroups(realmInfo, groupInfo, entryDN, true);
    }

    // Handle member groups
    if (needMemberGroups && memberGroups != null) {
      attrValues = (String[]) memberGroups.toArray(new String[memberGroups
          .size()]);
      groupInfo.setGroups(attrValues);
    }

    // Handle member users
    if (needMemberUsers && memberUsers != null) {
      attrValues = (String[]) memberUsers.toArray(new String[memberUsers.size()]);
      groupInfo.setUsers(attrValues);
    }

    return groupInfo;
  }

  /**
   * To remove any duplicate DNs in a given list
   */
  private List filterDNList(List list) {
    if (list == null || list.size() == 0) {
      return list;
    }
    // filter out duplicate DNs
    HashSet set = new HashSet();
    ArrayList filteredList = new ArrayList(list.size());
    int len = list.size();

    // we need to keep the order of the DNs.
    for (int i = 0; i < len; i++) {
      String dn = (String) list.get(i);
      if (dn == null) {
        continue;
      }

      String normDN = ProviderUtil.normalizeDN(dn);
      if (!set.contains(normDN)) {
        set.add(normDN);
        filteredList.add(dn);
      }
    }

    return filteredList;
  }

  /**
   * To check whether this entry is a dynamic group. This method only checks the
   * object class
   * @param dynamicObjectClassList the objectClass values to be checked
   * @param objClassAttr objectClass attribute retrieved from the query to the
   *          LDAP server.
   * @return boolean true if one of the given object classes is there, else
   *         false.
   * @throws NamingException
   */
  private boolean isDynamicGroup(List dynamicObjectClassList,
      Attribute objClassAttr) throws NamingException {
    if (objClassAttr == null) {
      return false;
    }

    for (Iterator it = dynamicObjectClassList.iterator(); it.hasNext();) {
      Object ocObj = it.next();
      if (ocObj == null) {
        continue;
      }
      String oc = (String) ocObj;
      if (ProviderUtil.AttributeContains(objClassAttr, oc)) {
        return true;
      }
    } // end of for

    return false;
  }

  private boolean needMembership(String[] requestedProperties, String membership) {
    for (int i = 0; i < requestedProperties.length; i++) {
      if (membership.equalsIgnoreCase(requestedProperties[i])) {
        return true;
      }
    }

    return false;
  }

  private void addParentGroups(RealmInfo childRealmInfo,
      PrincipalInfo principalInfo, String childEntryDN, boolean isGroup)
      throws NamingException {
    // Get store parent groups.
    List parentGroupList = new ArrayList();

    // look for the parent groups located in the principal's realm
    addParentGroupsEx(parentGroupList, childRealmInfo, childEntryDN, isGroup);

    // look for the parent groups located in the other realms.
    for (int i = 0; i < mRealmInfoArr.length; i++) {
      RealmInfo realmInfo = mRealmInfoArr[i];
      // skip the principal's realm, since it has already been searched for
      // parents.
      if (realmInfo == childRealmInfo) {
        continue;
      }
      addParentGroupsEx(parentGroupList, realmInfo, childEntryDN, isGroup);
    }

    // filter out duplicates DNs
    List filteredParentGroupList = filterDNList(parentGroupList);
    String[] arr = (String[]) filteredParentGroupList
        .toArray(new String[filteredParentGroupList.size()]);
    principalInfo.setMemberOfGroups(arr);
  }

  private void addParentGroupsEx(List parentGroupList, RealmInfo realmInfo,
      String childEntryDN, boolean isGroup) throws NamingException {
    // Only the group base is searched for parent groups.
    String baseDN;
    String[] searchArgs = { ProviderUtil.escapeForSearchEx(childEntryDN) };
    String filter = MessageFormat.format(realmInfo.getGroupMembershipFilter(),
        (Object[]) searchArgs);
    String[] searchAttributes = { ATTR_OBJECT_CLASS };

    SearchControls controls = ProviderUtil
        .createSearchControlsEx(searchAttributes);

    NamingEnumeration entries = null;
    SearchResult entryResult = null;
    Attributes entry = null;

    InitialLdapContext context = null;
    try {
      // Get the searching context.
      context = getContext(realmInfo.getHost(), realmInfo.getPort(), realmInfo
          .getPrincipal(), realmInfo.getCredential(), realmInfo.isSSLEnabled(),
          ProviderUtil.getBinaryAttributesNames(realmInfo
              .getUserUniqueIDAttribute(), realmInfo
              .getGroupUniqueIDAttribute(), null));

      baseDN = realmInfo.getGroupBaseDN();
      entries = execSearch(context, baseDN, filter, controls, realmInfo
          .getHost(), realmInfo.getPort());

      if (!entries.hasMore()) {
        // No such entry exist, then return. Don't need to throw exception or
        // log error message.
        return;
      } else {
        String parentDN;
        Attribute objClassAttr = null;

        while (entries.hasMore()) {
          entryResult = (SearchResult) entries.next();
          parentDN = entryResult.getNameInNamespace();

          entry = entryResult.getAttributes();

          // if the parent group is not a dynamic group, then just add it to
          // the parent list.
          objClassAttr = entry.get(ATTR_OBJECT_CLASS);
          if ((objClassAttr == null) || (objClassAttr.size() == 0)) {
            continue;
          }

          // Is parent group also a dynamic group
          if (isDynamicGroup(realmInfo.getDynamicGroupObjectClassList(),
              objClassAttr)) {
            if (realmInfo.getSearchDynamicGroup()) {
              addDynamicParentGroups(parentGroupList, realmInfo, parentDN,
                  childEntryDN);
            }
          } else {
            parentGroupList.add(parentDN);
          }
        } // end of while
      } // end of else
    } finally {
      // Close ldap and naming resources
      closeResources(entries, context);
    }
  }

  private void addDynamicParentGroups(List parentGroupList,
      RealmInfo realmInfo, String parentDynamicGroupDN, String childEntryDN)
      throws NamingException {
    // Get the dynamic group member attribute of the parent group
    String memberAttrName = realmInfo.getDynamicGroupMemberAttribute();
    String queryAttrName = realmInfo.getDynamicGroupQueryAttribute();
    String[] searchAttributes = { memberAttrName, queryAttrName,
        ATTR_OBJECT_CLASS };

    InitialLdapContext context = null;
    try {
      // Get the searching context.
      context = getContext(realmInfo.getHost(), realmInfo.getPort(), realmInfo
          .getPrincipal(), realmInfo.getCredential(), realmInfo.isSSLEnabled(),
          ProviderUtil.getBinaryAttributesNames(realmInfo
              .getUserUniqueIDAttribute(), realmInfo
              .getGroupUniqueIDAttribute(), null));
      Attributes entry = execGetAttributes(context, parentDynamicGroupDN,
          searchAttributes, realmInfo.getHost(), realmInfo.getPort());

      if (null == entry.get(ATTR_DISTINGUISHED_NAME)) {
        entry.put(ATTR_DISTINGUISHED_NAME, parentDynamicGroupDN);
      }

      String normChildEntryDN = ProviderUtil.normalizeDN(childEntryDN);

      Attribute returnAttr = entry.get(memberAttrName);
      if (returnAttr != null) {
        NamingEnumeration valueList = returnAttr.getAll();
        while (valueList.hasMore()) {
          String memberDN = (String) valueList.next();
          if (memberDN == null || memberDN.length() == 0) {
            continue;
          }
          String normMemberDN = ProviderUtil.normalizeDN(memberDN);
          if (normChildEntryDN.equalsIgnoreCase(normMemberDN)) {
            parentGroupList.add(parentDynamicGroupDN);
            // once one membership matches, break immediately
            break;
          }
        }
      }
    } catch (NameNotFoundException ex) {
      if (logger.isInfoEnabled()) {
        StringBuffer buf = new StringBuffer();
        buf.append("Cannot find principal '");
        buf.append(parentDynamicGroupDN);
        buf.append("'");
        logger.info(buf.toString(), ex);
      }
    } finally {
      // Close ldap and naming resources
      closeResources(null, context);
    }
  }

  private void execDynamicQuery(RealmInfo realmInfo, Attributes entry,
      List memberDNList, String parentGroupDN, List attributeList,
      String retrieveAttr) throws NamingException {
    // Execute query to find all group members.
    // Dynamic grup's query attribute name up to realm configuration
    String queryAttrName = realmInfo.getDynamicGroupQueryAttribute();
    if ((queryAttrName == null) || (queryAttrName.length() == 0)) {
      if (logger.isSummaryTraceEnabled()) {
        String msg = MessageFormat.format(
            "Realm [{0}]: its DynamicGroupQueryAttribute is empty",
            (Object[]) new String[] { realmInfo.getRealmName() });
        logger.traceSummary(msg);
      }
    }

    Attribute queryAttr = entry.get(queryAttrName);
    if ((queryAttr == null) || (queryAttr.size() == 0)) {
      if (logger.isSummaryTraceEnabled()) {
        String msg = MessageFormat.format(
            "Group [{0}]: its dynamic query attribute [{1}] is empty",
            (Object[]) new String[] { parentGroupDN, queryAttrName });
        logger.traceSummary(msg);
      }

      return;
    }

    String query = (String) queryAttr.get(0);
    if ((query == null) || (query.length() == 0)) {
      // Query attribute is empty, can't execute query. Log a trace message and
      // return.
      if (logger.isSummaryTraceEnabled()) {
        String msg = MessageFormat
            .format(
                "Group [{0}] - Dynamic query attribute [{1}]: dynamic query is empty",
                (Object[]) new String[] { parentGroupDN, queryAttrName });
        logger.traceSummary(msg);
      }
      return;
    }

    // THe dynamic query has the format
    // "ldap:///the_base_dn??scope?the_filter", and "scope"
    // can be "sub", "base", "one". Parse out those values.

    int begIdx = query.lastIndexOf('/');
    if (begIdx < 0) {
      begIdx = -1;
    }

    int endIdx = query.indexOf("??", begIdx + 1);
    if (endIdx < 0) {
      if (logger.isSummaryTraceEnabled()) {
        String msg = MessageFormat.format(
            "Group [{0}] contains invalid dyanmic query [{1}].", (Object[]) new String[] {
                parentGroupDN, query });
        logger.traceSummary(msg);
      }
      return;
    }
    String baseDN = query.substring(begIdx + 1, endIdx);
    if ((baseDN == null) || (baseDN.length() == 0)) {
      if (logger.isSummaryTraceEnabled()) {
        String msg = MessageFormat.format(
            "Group [{0}] - dynamic query [{1}]: base DN is empty.",
            (Object[]) new String[] { parentGroupDN, query });
        logger.traceSummary(msg);
      }

      return;
    }

    begIdx = endIdx + 2; // Point past "??".
    endIdx = query.indexOf('?', begIdx);
    if (endIdx < 0) {
      if (logger.isSummaryTraceEnabled()) {
        String msg = MessageFormat.format(
            "Group [{0}] contains invalid dyanmic query [{1}].", (Object[]) new String[] {
                parentGroupDN, query });
        logger.traceSummary(msg);
      }
      return;
    }
    String scope = query.substring(begIdx, endIdx);
    if ((scope == null) || (scope.length() == 0)) {
      scope = "base";
    }
    // The scope sets the depth of the search: "base" searches only the base
    // object, "one" the entries one level below it, and "sub" the whole
    // subtree.

    int searchScope;
    if (scope.equalsIgnoreCase("sub")) {
      searchScope = SearchControls.SUBTREE_SCOPE;
    } else if (scope.equalsIgnoreCase("base")) {
      searchScope = SearchControls.OBJECT_SCOPE;
    } else if (scope.equalsIgnoreCase("one")) {
      searchScope = SearchControls.ONELEVEL_SCOPE;
    } else {
      // Invalid search scope string in query.
      if (logger.isSummaryTraceEnabled()) {
        String msg = MessageFormat.format(
            "Group [{0}] - dyanmic query [{1}]: invalid search scope [{2}]",
            (Object[]) new String[] { parentGroupDN, query, scope });
        logger.traceSummary(msg);
      }

      return;
    }
    begIdx = endIdx + 1; // Point past "?".
    // The remainder of the query is the LDAP filter used to find the members.
    if (begIdx >= query.length()) {
      if (logger.isSummaryTraceEnabled()) {
        String msg = MessageFormat.format(
            "Group [{0}] contains invalid dyanmic query [{1}].", (Object[]) new String[] {
                parentGroupDN, query });
        logger.traceSummary(msg);
      }
      return;
    }
    String filter = query.substring(begIdx);
    if ((filter == null) || (filter.length() == 0)) {
      if (logger.isSummaryTraceEnabled()) {
        String msg = MessageFormat
            .format(
                "Group [{0}] - dyanmic query [{1}]: the filter part is empty",
                (Object[]) new String[] { parentGroupDN, query });
        logger.traceSummary(msg);
      }

      return;
    }

    // the return attributes is the memberDN
    if (retrieveAttr == null) {
      retrieveAttr = ATTR_CN;
    }
    String[] searchAttributes = { retrieveAttr };
    SearchControls controls = ProviderUtil.createSearchControls(
        searchAttributes, searchScope);

    InitialLdapContext context = null;
    NamingEnumeration entries = null;
    SearchResult entryResult = null;
    Attributes memberEntry = null;
    try {
      // Get the searching context.
      context = getContext(realmInfo.getHost(), realmInfo.getPort(), realmInfo
          .getPrincipal(), realmInfo.getCredential(), realmInfo.isSSLEnabled(),
          ProviderUtil.getBinaryAttributesNames(realmInfo
              .getUserUniqueIDAttribute(), realmInfo
              .getGroupUniqueIDAttribute(), null));
      // Do the search in the java native api
      entries = execSearch(context, baseDN, filter, controls, realmInfo
          .getHost(), realmInfo.getPort());

      // Run through all members searched from the LDAP server
      // and add each group member to the passed in list.
      while (entries.hasMore()) {
        entryResult = (SearchResult) entries.next();

        memberEntry = getEntryWithDN(entryResult);

        // Retrieve the member's DN
        String memberDN = ProviderUtil.getAttribute(memberEntry,
            ATTR_DISTINGUISHED_NAME);
        if (memberDN != null && memberDN.length() > 0 && memberDNList != null) {
          memberDNList.add(memberDN);
        }

        // Retrieve the entry's attribute set if it's specified
        Attribute attr = memberEntry.get(retrieveAttr);
        if (attr != null && attr.size() > 0 && attributeList != null) {
          attributeList.add(attr);
        }
      }
    } finally {
      // Close resources
      closeResources(entries, context);
    }
  }

  // ***********************************************************
  //                         Attribute getter
  // ***********************************************************

  private String getAttribute(RealmInfo realmInfo, Attributes entry,
      String propName, boolean isGroup) throws NamingException {
    String attrName = getAttributeName(realmInfo, propName, isGroup);
    String attrValue = ProviderUtil.getAttribute(entry, attrName);
    return attrValue;
  }

  private byte[] getIdAttribute(RealmInfo realmInfo, Attributes entry,
      boolean isGroup) throws NamingException {
    String propName = "Id";

    // Get the unique id attribute name. Return this attribute's value's byte
    // equivalent.
    String sidAttrName = getAttributeName(realmInfo, propName, isGroup);
    boolean isSidAttrBinary = ProviderUtil.isSidAttributeBinary(sidAttrName, isGroup, null);
    byte[] sid;

    if (isSidAttrBinary) {
      byte[] idBtyeArr = ProviderUtil.getRequiredByteAttribute(entry, sidAttrName);
      sid = convertSidFromBinaryAttributeToBytes(idBtyeArr);
    } else {
      if ("dn".equalsIgnoreCase(sidAttrName)) {
        sidAttrName = ATTR_DISTINGUISHED_NAME;
      }
      String idStr = ProviderUtil.getRequiredAttribute(entry, sidAttrName);
      sid = convertSidFromStringAttributeToBytes(idStr);
    }

    return sid;
  }

  private String getAttributeName(RealmInfo realmInfo, String propName,
      boolean isGroup) {
    String attrName = null;
    if ("Id".equals(propName)) {
      attrName = ProviderUtil.getSidAttribute(realmInfo, isGroup);
    } else if ("ShortName".equals(propName)) {
      attrName = ProviderUtil.getShortNameAttribute(realmInfo, isGroup);
    } else if ("DisplayName".equals(propName)) {
      attrName = ProviderUtil.getDisplayNameAttribute(realmInfo, isGroup);
    } else if (isGroup) {
      attrName = (String) mGroupPropertyToAttributeMap.get(propName);
    } else /* isUser */{
      attrName = (String) mUserPropertyToAttributeMap.get(propName);
    }

    return attrName;
  }

  // ***********************************************************
  //                         SID/UID Conversion
  // ***********************************************************

  /**
   * Converts the string representation of a sid to the byte array of sid.
   */
  private byte[] convertSidFromStringAttributeToBytes(String sidString) {
    if (sidString == null || sidString.length() == 0) {
      throw new RuntimeException("Unique identifier value cannot be empty.");
    }

    // sid is the final byte array to be returned
    // byteLen is the length of sid without the padding
    // bytesPadded is the padding bytes
    int strLen = sidString.length();
    int byteLen = 8 + (2 * strLen);
    int subAuthCount = strLen / 2;
    int mod = strLen % 2;
    int bytesPadded = 0;
    if (mod != 0) {
      subAuthCount++;
      bytesPadded = 2;
    }

    byte[] sid = new byte[byteLen + bytesPadded];
    sid[0] = 1; // revision number
    sid[1] = 0; // place holder for sub-authority count
    sid[2] = 0; // order of most significant byte in 48-bit authority value
    sid[3] = 0;
    sid[4] = 0;
    sid[5] = 0;
    sid[6] = 0;
    sid[7] = 97;
    // identifier authority value

    // Keep a pointer for sid
    int offset = 8;
    for (int idx = 0; idx < strLen; idx++) {
      char c = sidString.charAt(idx);

      // bigEndian byte
      byte b1 = (byte) ((c >> 8) & 0xFF);
      byte b2 = (byte) ((c >> 0) & 0xFF);
      sid[offset++] = b1;
      sid[offset++] = b2;
    }

    // If there are odd number of chars in sidString, we need to
    // pad the last array position.
    if (mod != 0) {
      // Padd a zero byte
      sid[offset++] = 0;
      sid[offset++] = 0;
    }

    // Set the sub authority count.
    // The maximum value of a sub-authority component is 0x7F (127) in just
    // one byte. If sub-authority count is more than 127, throw up.
    if (subAuthCount > 0x7F) {
      // Sid attribute value ({0}) cannot have more than {1} bytes.
      throw new EngineRuntimeException(ExceptionCode.SECURITY_SID_ATTRIBUTE_VALUE_SIZELIMIT_EXCEEDED, 
          new Object[] {sidString, "254"});
    }
    sid[1] = (byte) subAuthCount;
    sid[6] = (byte) bytesPadded;
    return sid;
  }

  /**
   * Converts the binary value of a unique id attribute to the byte array of
   * sid: an 8 byte header followed by the attribute bytes, zero-padded to a
   * multiple of 4 bytes.
   */
  private byte[] convertSidFromBinaryAttributeToBytes(byte[] sidByteArr) {
    if (sidByteArr == null || sidByteArr.length == 0) {
      throw new RuntimeException("Unique identifier value cannot be empty.");
    }

    int oldLen = sidByteArr.length;
    int newLen = 8 + oldLen;
    int subAuthCount = oldLen / 4; // each sub auth is represented by an int
    int mod = oldLen % 4;
    int bytesPadded = 0;
    if (mod != 0) {
      subAuthCount++;
      bytesPadded = 4 - mod;
    }

    // sid is the final byte array to be returned
    // newLen is the length of sid without the padding
    // bytesPadded is the padding bytes
    byte[] sid = new byte[newLen + bytesPadded];
    sid[0] = 1; // revision number
    sid[1] = 0; // place holder for sub-authority count
    sid[2] = 0; // order of most significant byte in 48-bit authority value
    sid[3] = 0;
    sid[4] = 0;
    sid[5] = 0;
    sid[6] = 0;
    sid[7] = 97;
    // identifier authority value

    // Keep a pointer for sid
    int offset = 8;
    for (int idx = 0; idx < oldLen; idx++) {
      sid[offset++] = sidByteArr[idx];
    }

    if (mod != 0) {
      // Padd zero bytes
      for (int i = 0; i < bytesPadded; i++) {
        sid[offset++] = 0;
      }
    }

    // Set the sub authority count.
    // The maximum value of a sub-authority component is 0x7F (127) in just
    // one byte. If sub-authority count is more than 127, throw up.
    if (subAuthCount > 0x7F) {
      throw new RuntimeException("Unique identifier cannot have more than 508 bytes.");
    }
    sid[1] = (byte) subAuthCount;
    sid[6] = (byte) bytesPadded;
    
    return sid;
  }

  // ***********************************************************
  //                         Sid/UID Retrieval
  // ***********************************************************

  /**
   * Returns a ldap context based on given attributes If any NamingException
   * happens, this method will throw this exception instead of an SDK exception
   * Connections through this method will be cached following java's default
   * connection pooling.
   */
  private InitialLdapContext getContext(String host, String port,
      String principal, String credential, boolean isSSLEnabled,
      String[] binaryAttrs) throws NamingException {
    String ldapUrl = "ldap://" + host + ":" + port + "/";

    // Prepare environment.
    Hashtable env = new Hashtable();
    env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
    env.put(Context.PROVIDER_URL, ldapUrl);
    env.put(Context.SECURITY_AUTHENTICATION, "simple");
    env.put(Context.SECURITY_PRINCIPAL, principal);
    env.put(Context.SECURITY_CREDENTIALS, credential);
    env.put("java.naming.ldap.version", "3");
    if (isSSLEnabled) {
      env.put(Context.SECURITY_PROTOCOL, "ssl");
    }
    // if this property exist, then this property is a list of attributes
    // separated by a space character
    String bv = ProviderUtil.getSpaceSeperatedBinaryAttributes(binaryAttrs);
    if (bv != null) {
      env.put("java.naming.ldap.attributes.binary", bv);
    }
    env.put("com.sun.jndi.ldap.connect.pool", "true");

    Meter pchLdapConnectionRequestsInProgress = null;
    Duration pchLdapConnectionDuration = null;
    InitialLdapContext ctx = null;
    long sTime = 0, eTime = 0;
    boolean isTimerTraceEnabled = logger.isTimerTraceEnabled();
    try {
      // Create the initial directory context
      if (isTimerTraceEnabled) {
        sTime = ProviderUtil.nanoTime();
      }
      
      if (PCH.isRunning) {
        // Time instrumentation
        StringBuffer buf = new StringBuffer();
        buf.append("DirectoryServer").append('-').append(host).append(':').append(port);
        String providerName = buf.toString();
        pchLdapConnectionRequestsInProgress = PCH.lookupMeterByServerCategory(providerName, "LDAP Connection", "Requests In Progress");
        pchLdapConnectionDuration = PCH.lookupDurationByServerCategory(providerName, "LDAP Connection", "Requests", "Duration");       
        pchLdapConnectionRequestsInProgress.incrementValue(1L); 
        pchLdapConnectionDuration.start();
      }      
      ctx = new InitialLdapContext(env, null);
    } catch (AuthenticationException e) {
      throw new EngineRuntimeException(e,
          ExceptionCode.SECURITY_LDAP_AUTHENTICATION_FAILED, 
          new Object[] { "getContext", principal, ProviderUtil.getRootCause(e) });
    } finally {
      if (PCH.isRunning) {
        pchLdapConnectionDuration.stop(true);
        pchLdapConnectionRequestsInProgress.incrementValue(-1L);
      }
      if (isTimerTraceEnabled) {
        eTime = ProviderUtil.nanoTime();
        ProviderUtil.logTime(sTime, eTime, logger,
            "connect to directory service", ldapUrl);
      }
    }

    return ctx;
  }

  /**
   * Converts a sid string made of two-digit hexadecimal byte values,
   * optionally separated by hyphen (-) characters, into a 24 byte sid with
   * an 8 byte header.
   * @param sidString
   */
  private byte[] convertSidString(String sidString) {
    // Represent a byte array for the objectSid
    byte[] sid = new byte[24];

    sid[0] = 1; // revision number (sid[0] = 1 in HEX = 0x01)
    sid[1] = 4; // place holder for sub-authority count (sid[1] = 4 in HEX =
                // 0x04)
    sid[2] = 0; // order of most significant byte in 48-bit authority value
    sid[3] = 0;
    sid[4] = 0;
    sid[5] = 0;
    sid[6] = 0;
    sid[7] = 97;
    // identifier authority value

    // Keep a pointer for sid array to offset the previous 8 array size above
    int offset = 8;
    for (int idx = 0; idx < sidString.length();) {
      // If the token is '-', then just jump to the next array element
      if ('-' == sidString.charAt(idx)) {
        idx++;
        continue;
      }

      // Here's the actual conversion to a byte type that starts at a certain
      // array offset
      sid[offset] = (byte) Integer.parseInt(sidString.substring(idx, idx + 2),
          16);
      offset++;
      idx += 2;
    }
    // End of conversion to SID

    return sid;
  }

  // ***********************************************************
  //                         Naming and searching resource
  // ***********************************************************

  private String[] getSearchAttributes(RealmInfo realmInfo,
      String[] requestedProperties, String searchAttribute, boolean isGroup) {
    // Use a set to avoid duplicated search attribute names.
    Set set = new HashSet();

    for (int i = 0; i < requestedProperties.length; i++) {
      String propName = requestedProperties[i];
      String attrName = getAttributeName(realmInfo, propName, isGroup);
      if ("Groups".equalsIgnoreCase(propName) || 
          "Users".equalsIgnoreCase(propName)) {
        // For group members, search for both member attributes.
        // we are going to make a decision later
        // to fill in either groups or users
        set.add(ATTR_MEMBER);
        set.add(ATTR_UNIQUE_MEMBER);

        // dynamic group
        if (realmInfo.getSearchDynamicGroup()) {
          // search for the attribute that is queried
          String dynamicAttrName = realmInfo.getDynamicGroupMemberAttribute();
          set.add(dynamicAttrName);
          // search for the query attribute too since this attribute is used for
          // checking whether a group entry is a dynamic group.
          String queryAttrName = realmInfo.getDynamicGroupQueryAttribute();
          set.add(queryAttrName);
        }
      } else {
        // If the attrName is null, the given requestedProperty has nothing
        // to do with the LDAP provider. So skip it. The distinguished name
        // is taken from the search result and is not searched for either.
        if (attrName == null || attrName.equals(ATTR_DISTINGUISHED_NAME)) {
          continue;
        }
        set.add(attrName);
      }
    } // end of for

    // We need to search for the search attribute, which is provided from the
    // caller
    if (searchAttribute != null) {
      set.add(searchAttribute);
    }

    // We need to search for the object id attribute
    String idAttr = getAttributeName(realmInfo, "Id", isGroup);
    set.add(idAttr);

    // We need to search for the object class attribute
    set.add(ATTR_OBJECT_CLASS);

    // Copy search attributes from set into array
    String[] attributes = new String[set.size()];
    attributes = (String[]) set.toArray(attributes);

    return attributes;
  }

  /**
   * replace the attribute name in front of "{0}" in the filter with the given
   * attribute name
   * @param filter
   * @param attrName
   * @return the updated filter
   */
  private static String updateFilter(String filter, String attrName) {
    int pos = filter.indexOf("{0}");
    if (-1 != pos) {
      // points to end of chars before {0}
      int endAttr = filter.lastIndexOf('=', pos);
      if (-1 != endAttr) {
        // points to start of chars before {0}
        int startAddr = filter.lastIndexOf('(', pos);
        if (-1 != startAddr) {
          filter = filter.substring(0, startAddr + 1) + attrName
              + filter.substring(endAttr);
        }
      }
    }
    return filter;
  }

  /**
   * @param realmInfo
   * @param isGroup
   * @param sid
   * @return the sid in a form usable in a search filter
   */
  public String getSearchableSid(RealmInfo realmInfo, boolean isGroup, byte[] sid) {
    String sidAttr = null;
    boolean isSidAttrBinary = false;
    if (isGroup) {
      sidAttr = realmInfo.getGroupUniqueIDAttribute();
      isSidAttrBinary = ProviderUtil.isSidAttributeBinary(sidAttr, true, null);
    } else {
      sidAttr = realmInfo.getUserUniqueIDAttribute();
      isSidAttrBinary = ProviderUtil.isSidAttributeBinary(sidAttr, false, null);
    }
    return getSearchableSid(sid, isSidAttrBinary);
  }

  // ***********************************************************
  //                         SID & UID escaping
  // ***********************************************************

  protected static String getSearchableSid(byte[] bytes, boolean isSidAttrBinary) {
    String sidString;
    if (isSidAttrBinary) {
      sidString = getSearchableSidForBinarySidAttribute(bytes);
    } else {
      sidString = getSearchableSidForStringSidAttribute(bytes);
    }
    return sidString;
  }

  protected static String getSearchableSidForStringSidAttribute(byte[] sid) {
    String strSid = getSidString(sid);
    String escapedStrSid = ProviderUtil.escapeForSearchEx(strSid);
    return escapedStrSid;
  }

  private static String getSidString(byte[] sid) {
    int subAuthCount = sid[1];
    int bytesPadded = sid[6];
    int len = 8 + (4 * subAuthCount) - bytesPadded;

    StringBuffer buf = new StringBuffer(32);
    for (int i = 8; i < len; i += 2) {
      int b1 = sid[i+0] & 0xFF;
      int b2 = sid[i+1] & 0xFF;

      int val = 0;
      val |= b2 << 0;
      val |= b1 << 8;
      char c = (char) val;
      buf.append(c);
    }

    return buf.toString();
  }

  protected static String getSearchableSidForBinarySidAttribute(byte[] sid) {
    int subAuthCount = sid[1];
    int bytesPadded = sid[6];
    int len = 8 + (4 * subAuthCount) - bytesPadded;

    StringBuffer buf = new StringBuffer(len * 3);
    for (int i = 8; i < len; i++) {
      buf.append("\\"); // delimiter
      buf.append(Integer.toHexString((sid[i] & 0xf0) >> 4).toUpperCase());
      buf.append(Integer.toHexString((sid[i] & 0x0f) >> 0).toUpperCase());
    }
    return buf.toString();
  }

  // ***********************************************************
  //                         Closing Enum Resources
  // ***********************************************************

  /**
   * closes resources that are not null
   * @param enumeration
   * @param context
   * @throws NamingException
   */
  protected void closeResources(NamingEnumeration enumeration,
      InitialLdapContext context) throws NamingException {
    if (enumeration != null) {
      enumeration.close();
    }

    if (context != null) {
      context.close();
    }

  }

  private NamingEnumeration execSearch(InitialLdapContext context, String baseDN, 
      String filter, SearchControls controls, String host, String port)
      throws NamingException {
    Meter pchLdapSearchRequestsInProgress = null;
    Duration pchLdapSearchDuration = null;
    NamingEnumeration enumResults = null;
    String query = null;
    long sTime = 0;
    long eTime = 0;

    boolean isSummaryTraceEnabled = logger.isSummaryTraceEnabled();
    boolean isTimerTraceEnabled = logger.isTimerTraceEnabled();

    try {
      // The trace of query is controlled by both summary and timer trace eabled flags.
      if (isSummaryTraceEnabled || isTimerTraceEnabled) {
        query = MessageFormat.format("Host: {0}; Port: {1}; BaseDN: {2}; Filter: {3}", host, port, baseDN, filter);
        if (isSummaryTraceEnabled) {
          String searchAttrs = ProviderUtil.arrayToString(controls.getReturningAttributes());
          String msg = MessageFormat.format("{0}; SearchAttributes: {1}", 
              query, searchAttrs);
          logger.traceSummary(msg);          
        }
        if (isTimerTraceEnabled) {
          sTime = ProviderUtil.nanoTime();
        }
      }

      if (PCH.isRunning) {
        // Time instrumentation
        StringBuffer buf = new StringBuffer();
        buf.append("DirectoryServer").append('-').append(host).append(':').append(port);
        String providerName = buf.toString();
        pchLdapSearchRequestsInProgress = PCH.lookupMeterByServerCategory(providerName, "LDAP Search", "Requests In Progress");
        pchLdapSearchDuration = PCH.lookupDurationByServerCategory(providerName, "LDAP Search", "Requests", "Duration");       
        pchLdapSearchRequestsInProgress.incrementValue(1L); 
        pchLdapSearchDuration.start();
      }

      CompositeName name = new CompositeName();
      name.add(baseDN);
      enumResults = context.search(name, filter, controls);

    } finally {
      if (PCH.isRunning) {
        pchLdapSearchDuration.stop(true);
        pchLdapSearchRequestsInProgress.incrementValue(-1L);
      }
      if (isTimerTraceEnabled) {
        eTime = ProviderUtil.nanoTime();
        ProviderUtil.logTime(sTime, eTime, logger, "run LDAP query", query);        
      }
    }
    return enumResults;
  }

  private Attributes execGetAttributes(InitialLdapContext context,
      String entryDN, String[] searchAttributes, String host, String port) throws NamingException {
    Meter pchLdapSearchRequestsInProgress = null;
    Duration pchLdapSearchDuration = null;
    Attributes attr = null;
    String query = null;
    long sTime = 0;
    long eTime = 0;

    boolean isSummaryTraceEnabled = logger.isSummaryTraceEnabled();
    boolean isTimerTraceEnabled = logger.isTimerTraceEnabled();

    try {
      // The trace of query is controlled by both summary and timer trace eabled flags.
      if (isSummaryTraceEnabled || isTimerTraceEnabled) {
        query = MessageFormat.format("Host: {0}; Port: {1}; EntryDN: {2}; Filter: <execGetAttributes>", host, port, entryDN);
        if (isSummaryTraceEnabled) {
          String searchAttrs = ProviderUtil.arrayToString(searchAttributes);
          String msg = MessageFormat.format("{0}; SearchAttributes: {1}", 
              query, searchAttrs);
          logger.traceSummary(msg);          
        }
        if (isTimerTraceEnabled) {
          sTime = ProviderUtil.nanoTime();
        }
      }
      
      if (PCH.isRunning) {
        // Time instrumentation
        StringBuffer buf = new StringBuffer();
        buf.append("DirectoryServer").append('-').append(host).append(':').append(port);
        String providerName = buf.toString();
        pchLdapSearchRequestsInProgress = PCH.lookupMeterByServerCategory(providerName, "LDAP Search", "Requests In Progress");
        pchLdapSearchDuration = PCH.lookupDurationByServerCategory(providerName, "LDAP Search", "Requests", "Duration");
        pchLdapSearchRequestsInProgress.incrementValue(1L);
        pchLdapSearchDuration.start();
      }
      
      CompositeName name = new CompositeName();
      name.add(entryDN);
      attr = context.getAttributes(name, searchAttributes);
      
    } finally {
      if (PCH.isRunning) {
        pchLdapSearchDuration.stop(true);
        pchLdapSearchRequestsInProgress.incrementValue(-1L);
      }
      if (isTimerTraceEnabled) {
        eTime = ProviderUtil.nanoTime();
        ProviderUtil.logTime(sTime, eTime, logger, "run LDAP query", query);        
      }
    }

    return attr;
  }

  private Attributes execGetAttributesEx(InitialLdapContext context,
      String entryDN, String filter, String[] searchAttributes, String host, String port)
      throws NamingException {
    Meter pchLdapSearchRequestsInProgress = null;
    Duration pchLdapSearchDuration = null;
    Attributes attr = null;
    NamingEnumeration entries = null;    
    String query = null;
    long sTime = 0;
    long eTime = 0;

    boolean isSummaryTraceEnabled = logger.isSummaryTraceEnabled();
    boolean isTimerTraceEnabled = logger.isTimerTraceEnabled();

    try {
      // The trace of query is controlled by both summary and timer trace eabled flags.
      if (isSummaryTraceEnabled || isTimerTraceEnabled) {
        query = MessageFormat.format("Host: {0}; Port: {1}; EntryDN: {2}; Filter: {3}", host, port, entryDN, filter);
        if (isSummaryTraceEnabled) {
          String searchAttrs = ProviderUtil.arrayToString(searchAttributes);
          String msg = MessageFormat.format("Host: {0}; Port: {1}; EntryDN: {2}; Filter: {3}; SearchAttributes: {4}", 
              host, port, entryDN, filter, searchAttrs);
          logger.traceSummary(msg);          
        }
        if (isTimerTraceEnabled) {
          sTime = ProviderUtil.nanoTime();
        }
      }
      
      if (PCH.isRunning) {
        // Time instrumentation
        StringBuffer buf = new StringBuffer();
        buf.append("DirectoryServer").append('-').append(host).append(':').append(port);
        String providerName = buf.toString();
        pchLdapSearchRequestsInProgress = PCH.lookupMeterByServerCategory(providerName, "LDAP Search", "Requests In Progress");
        pchLdapSearchDuration = PCH.lookupDurationByServerCategory(providerName, "LDAP Search", "Requests", "Duration");
        pchLdapSearchRequestsInProgress.incrementValue(1L);
        pchLdapSearchDuration.start();
      }
      
      // create search context
      SearchControls controls = ProviderUtil.createSearchControls(searchAttributes, 
          SearchControls.OBJECT_SCOPE);

      CompositeName name = new CompositeName();
      name.add(entryDN);
      try {
        entries = context.search(name, filter, controls);
      } finally {
        if (PCH.isRunning) {
          pchLdapSearchDuration.stop(true);
          pchLdapSearchRequestsInProgress.incrementValue(-1L);
        }
        if (isTimerTraceEnabled) {
          eTime = ProviderUtil.nanoTime();
          ProviderUtil.logTime(sTime, eTime, logger, "run LDAP query", query);        
        }
      }

      // get attributes
      // baseDN is only one entry in {0} case
      if (entries == null || !entries.hasMore()) {
        return null;
      } else {
        SearchResult entryResult = (SearchResult) entries.next();
        return getEntryWithDN(entryResult);
      }
    } finally {
      // we are still answerible for closing the enumeration
      closeResources(entries, null);
    }
  }

  // ***********************************************************
  //                      Realm
  // ***********************************************************

  /**
   * Builds the correct RealmInfo for a principal. If forceMatch is set to true,
   * throws exception if the principal is not in any of the configured realms.
   * @param principalDN
   * @param forceMatch
   * @return the realm info or null if none matches
   */
  private RealmInfo getRealmInfoByPrincipalDN(String principalDN,
      boolean forceMatch) {
    // Get the normalized security principal
    principalDN = ProviderUtil.normalizeDN(principalDN);

    // For 1st pass where initialization is done, initialize values
    // to minumum.
    int minPos = principalDN.length() + 1;
    int minIndex = -1;

    // Finds the realmInfo that this
    // principal belongs to, by comparing each
    // suffix of the realmDN configured.
    // The longest matching part is the realm for
    // our principal.
    for (int i = 0; i < mRealmInfoArr.length; i++) {
      String realmDN = mRealmInfoArr[i].getRealmName();
      if (realmDN != null) {
        realmDN = realmDN.toLowerCase();
      }
      int pos = principalDN.lastIndexOf(realmDN);

      // if this realmDN's length longer.
      if ((principalDN.endsWith(realmDN)) && (pos >= 0) && (pos < minPos)) {
        minPos = pos;
        minIndex = i;
      }
    }

    // Throw exception if security principal is not in any realm.
    if ((minIndex == -1) && forceMatch) {
      // Throw exception for not found security principal.
      throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, null,
          ExceptionContext.SECURITY_REALM_NOT_FOUND, new Object[] { " for security principal '" + principalDN + "'" });
    }
    if (minIndex >= 0) {
      return mRealmInfoArr[minIndex];
    }

    return null;
  }

  private PrincipalInfo getNewEntry(InitialLdapContext context,
      RealmInfo realmInfo, String[] requestedProperties, Attributes entry,
      boolean isGroup) throws NamingException {
    if (isGroup) {
      return convertToGroupInfo(context, realmInfo, requestedProperties, entry);
    } else {
      return convertToUserInfo(context, realmInfo, requestedProperties, entry);
    }
  }

  /**
   * Helper method that produces a numeric text value that can be used as part
   * of continuation character string for paging through searches. The value
   * is zero-filled number text that is 10 Characters in length.
   * @param num
   * @return the zero-filled number text
   */
  private static String getNumberString(int num) {
    String s = String.valueOf(num);
    int zeroCount = DUPLICATES_LENGTH - s.length();
    StringBuffer buf = new StringBuffer(64);
    for (int i = 0; i < zeroCount; i++) {
      buf.append('0');
    }
    buf.append(s);

    return buf.toString();
  }
}
