/*
 * Resolves users and groups through the WebSphere VMM API: each lookup or search builds an SDO
 * request tree, sends it through execSearch as a system-identity call, and turns the returned
 * entities into UserInfo or GroupInfo objects. The public methods delegate to private *_VMM
 * workers; those that catch errors themselves rethrow EngineRuntimeException unchanged and wrap
 * any other Throwable as E_UNEXPECTED_EXCEPTION. Lookups by uniqueId or DN use VMM get, while
 * lookups by short name or mail and pattern searches use VMM search. When parent groups or members
 * are requested, a matched entity is fetched a second time by its DN so the extra membership
 * controls are applied. initialize must run first, because the realm array it fills is read by the
 * realm lookup without a null check.
 */
package com.fentanix.engine.security;

import com.fentanix.api.constants.PrincipalSearchAttribute;
import com.fentanix.api.constants.PrincipalSearchSortType;
import com.fentanix.api.engine.DirectoryInfo;
import com.fentanix.api.engine.DirectoryServiceProvider;
import com.fentanix.api.engine.GroupInfo;
import com.fentanix.api.engine.PrincipalInfo;
import com.fentanix.api.engine.PrincipalInfoSet;
import com.fentanix.api.engine.RealmInfo;
import com.fentanix.api.engine.UserInfo;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SIDConversion;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.util.Logger;
import com.fentanix.pch.Duration;
import com.fentanix.pch.Meter;
import com.ibm.websphere.wim.Service;
import com.ibm.websphere.wim.client.LocalServiceProvider;
import com.ibm.websphere.wim.exception.EntityNotFoundException;
import com.ibm.websphere.wim.ras.WIMTraceHelper;
import com.ibm.websphere.wim.util.SDOHelper;
import com.ibm.ws.security.core.ContextManagerFactory;

import commonj.sdo.DataObject;
import commonj.sdo.Type;

import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import javax.naming.NamingException;

/**
 * This implementation uses the VMM Java API to fetch users and groups.
 */
@SuppressWarnings("unused")
public class VMMProviderVMMImpl
{

   /***************************************************************************
    * Implements the PrivilegedExceptionAction for the runtime system to
    * invoke VMM services.
    **************************************************************************/
   private static class VMMProviderPrivilegedExceptionAction implements PrivilegedExceptionAction
   {
      /**
       * Root request tree passed to VMM exactly as the caller built it, including its contexts and
       * controls.
       */
      private DataObject mSearchObj;
      /**
       * Chooses between VMM search (filter-based lookups, pattern searches and the paged-resource
       * release) and VMM get (lookups by uniqueId or DN).
       */
      private boolean mIsSearch;

      public VMMProviderPrivilegedExceptionAction(DataObject searchObj, boolean isSearch)
      {
         mSearchObj = searchObj;
         mIsSearch = isSearch;
      }

      /**
       * A new LocalServiceProvider is created on every run, so no service handle is kept between
       * calls. Anything thrown here reaches execSearch wrapped in a PrivilegedActionException, and
       * execSearch unwraps it there.
       */
      public Object run() throws Exception
      {
         Service service = new LocalServiceProvider(null);
         if (mIsSearch)
            return service.search(mSearchObj);
         else
            return service.get(mSearchObj);
      }

   }

   /**
    * Shared by all instances; its trace levels decide whether execSearch prints request and
    * response trees and call timings.
    */
   private static final Logger logger = Logger.getLogger(VMMProviderVMMImpl.class, SubSystem.Security);

   /**
    * Option read into the flag that controls whether parent groups are retrieved recursively.
    * <ul>
    * <li>If true (default): CE will consider all recursive parent groups of a principal</li>
    * <li>If false: CE will only consider the direct parent groups of a principal</li>
    * </ul>
    */
   public static final String DISABLE_RECURSIVE_PARENT = "ibm.filenet.security.vmmProvider.disableRecursiveParentCall";

   /**
    * Option to specifies whether user's short name is the same as user principal name.
    * <ul>
    * <li>If true: CE considers user's short name to be the same as user principal name.</li>
    * <li>If false: CE considers user's short name NOT to be the same as user principal name.</li>
    * </ul>
    */
   public static final String UPN_AS_USER_SHORT_NAME = "com.fentanix.security.vmmProvider.upnAsUserShortName";

   /**
    * VMM property names used in filters and property lists: uid feeds the user short name, cn
    * feeds the user display name and both group names, and mail feeds the email address and the
    * non-short-name UPN lookup.
    */
   private static final String ATTR_CN = "cn";
   private static final String ATTR_UID = "uid";
   private static final String ATTR_EMAIL = "mail";

   /**
    * Serializes the check-and-build in resolveRealmInfos_VMM; the readers of mRealmInfoArr
    * elsewhere do not take this lock.
    */
   private final Object gRealmInfoArrayLock = new Object();

   /**
    * Null until initialize succeeds, then a one-element array; getRealmByUniqueId indexes it
    * directly, so calling that method before initialize ends in a wrapped E_UNEXPECTED_EXCEPTION.
    */
   private RealmInfo[] mRealmInfoArr = null;
   /**
    * Holds the value read for DISABLE_RECURSIVE_PARENT (default true). When true, parent-group
    * requests use membership level 0 rather than 1, and every UserInfo and GroupInfo built here is
    * flagged with this same value.
    */
   private boolean mContainNestedParentGroup = true;
   /**
    * When true, getUserByUPN searches the uid attribute through the short-name path instead of
    * searching mail.
    */
   private boolean mUpnAsUserShortName = false;

   public VMMProviderVMMImpl()
   {
      try
      {
         // Both reads share one try block: if the first read throws, both fields keep their
         // defaults; if only the second throws, the first keeps the configured value and the UPN
         // flag stays false.
         mContainNestedParentGroup = ConfigValueLookup.getValueAsBoolean(DISABLE_RECURSIVE_PARENT, true);
         mUpnAsUserShortName = ConfigValueLookup.getValueAsBoolean(UPN_AS_USER_SHORT_NAME, false);
      }
      catch (Exception e)
      {
         // keep the default values
      }
      // The flag values are logged once at construction so the effective settings can be confirmed
      // from the log.
      if (logger.isInfoEnabled())
      {
         logger.info("CE server will use VMMProviderVMMImpl to retrieve principals.");
         logger.info(DISABLE_RECURSIVE_PARENT + "=" + mContainNestedParentGroup);
         logger.info(UPN_AS_USER_SHORT_NAME + "=" + mUpnAsUserShortName);
      }
   }

   public void initialize(DirectoryInfo[] dirInfos, DirectoryServiceProvider provider)
   {
      try
      {
         // Only the first successful call builds the realm; a later call with another provider
         // gets back the existing array, still bound to the first provider.
         mRealmInfoArr = resolveRealmInfos_VMM(dirInfos, provider);

         if (logger.isSummaryTraceEnabled())
         {
            StringBuffer buf = new StringBuffer(512);
            buf.append("Resolved RealmInfo array: ");
            // Runs only under summary trace; mRealmInfoArr is never null here because
            // resolveRealmInfos_VMM always returns a built array.
            buf.append("(size=" + mRealmInfoArr.length).append(")");
            for (int i = 0; i < mRealmInfoArr.length; i++)
            {
               RealmInfo ri = mRealmInfoArr[i];
               buf.append("\n\t ----- ");
               buf.append("\n\t RealmName: " + ri.getRealmName());
               buf.append("\n\t ProviderClass: " + ri.getProvider().getClass().getName());
            }
            logger.traceSummary(buf.toString());
         }
      }
      catch (EngineRuntimeException e)
      {
         // Engine exceptions pass through with their own codes; only other failures, including
         // runtime errors such as a NullPointerException, are wrapped as E_UNEXPECTED_EXCEPTION.
         // The public wrappers below repeat this same two-step pattern.
         throw e;
      }
      catch (Throwable t)
      {
         throw new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
      }
   }

   public RealmInfo[] getRealmInfos()
   {
      // Null before initialize, which lets callers tell an uninitialized provider apart from an
      // empty realm list.
      if (mRealmInfoArr == null)
         return null;

      // return a copy of the array to prevent the caller from modifying it
      int len = mRealmInfoArr.length;
      // The copy is shallow: callers may replace entries in their array, but the RealmInfo objects
      // themselves are shared with this provider.
      RealmInfo[] arr = new RealmInfo[len];
      for (int i = 0; i < len; i++)
         arr[i] = mRealmInfoArr[i];
      return arr;
   }

   public String getRealmByUniqueId(byte[] principalSid) throws NamingException
   {
      try
      {
         // Returns the name of the first realm whose check succeeds; with the single built realm
         // this is either "dc=VMMRealm" or null.
         for (int i = 0; i < mRealmInfoArr.length; i++)
         {
            RealmInfo realmInfo = mRealmInfoArr[i];
            // The check performs a user lookup and then a group lookup by uniqueId, and it does
            // not depend on which realm is passed in.
            if (isSidInThisRealm_VMM(realmInfo, principalSid))
               return realmInfo.getRealmName();
         }
         return null;
      }
      catch (EngineRuntimeException e)
      {
         throw e;
      }
      catch (Throwable t)
      {
         throw new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
      }
   }

   public UserInfo getUserByUniqueId(byte[] sid, String[] requestedProperties) throws NamingException
   {
      try
      {
         // The returned UserInfo is null when VMM reports the entity as not found or the returned
         // entity is not a PersonAccount.
         return getUserByUniqueId_VMM(sid, requestedProperties);
      }
      catch (EngineRuntimeException e)
      {
         throw e;
      }
      catch (Throwable t)
      {
         throw new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
      }
   }

   public UserInfo getUserByShortName(String userShortName, String[] requestedProperties) throws NamingException
   {
      try
      {
         return getUserByShortName_VMM(userShortName, requestedProperties);
      }
      catch (EngineRuntimeException e)
      {
         throw e;
      }
      catch (Throwable t)
      {
         throw new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
      }
   }

   public UserInfo getUserByDN(String userDN, String[] requestedProperties) throws NamingException
   {
      try
      {
         return getUserByDN_VMM(userDN, requestedProperties);
      }
      catch (EngineRuntimeException e)
      {
         throw e;
      }
      catch (Throwable t)
      {
         throw new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
      }
   }

   public UserInfo getUserByUPN(String upn, String[] requestedProperties) throws NamingException
   {
      try
      {
         // With UPN-as-short-name on, the UPN is matched against uid through the short-name path,
         // so a value such as "jdoe" must equal the uid rather than the mail attribute.
         if (mUpnAsUserShortName)
            return getUserByShortName(upn, requestedProperties);

         // Otherwise the UPN is matched against the mail attribute.
         return getUserByUPN_VMM(upn, requestedProperties);
      }
      catch (EngineRuntimeException e)
      {
         throw e;
      }
      catch (Throwable t)
      {
         throw new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
      }
   }

   public GroupInfo getGroupByUniqueId(byte[] sid, String[] requestedProperties) throws NamingException
   {
      try
      {
         // Null means the uniqueId did not resolve to an entity whose type is Group.
         return getGroupByUniqueId_VMM(sid, requestedProperties);
      }
      catch (EngineRuntimeException e)
      {
         throw e;
      }
      catch (Throwable t)
      {
         throw new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
      }
   }

   public GroupInfo getGroupByShortName(String groupShortName, String[] requestedProperties) throws NamingException
   {
      try
      {
         // A null short name yields null without contacting VMM.
         return getGroupByShortName_VMM(groupShortName, requestedProperties);
      }
      catch (EngineRuntimeException e)
      {
         throw e;
      }
      catch (Throwable t)
      {
         throw new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
      }
   }

   public GroupInfo getGroupByDN(String groupDN, String[] requestedProperties) throws NamingException
   {
      try
      {
         return getGroupByDN_VMM(groupDN, requestedProperties);
      }
      catch (EngineRuntimeException e)
      {
         throw e;
      }
      catch (Throwable t)
      {
         throw new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
      }
   }

   public GroupInfo getGroupByUPN(String groupUPN, String[] requestedProperties) throws NamingException
   {
      // Group UPNs are always resolved as group short names, so the value is compared with cn;
      // this method has no try/catch of its own and relies on the one in getGroupByShortName.
      return getGroupByShortName(groupUPN, requestedProperties);
   }

   public PrincipalInfoSet searchUsers(String realmDN, String searchPattern, PrincipalSearchAttribute searchProperty, PrincipalSearchSortType sort, int pageSize, String[] requestedProperties, String continueFrom) throws NamingException
   {
      try
      {
         // The realm DN and continuation token are passed along to the worker, which always
         // returns a single page.
         return searchUsers_VMM(realmDN, searchPattern, searchProperty, sort, pageSize, requestedProperties, continueFrom);
      }
      catch (EngineRuntimeException e)
      {
         throw e;
      }
      catch (Throwable t)
      {
         throw new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
      }
   }

   public PrincipalInfoSet searchGroups(String realmDN, String searchPattern, PrincipalSearchAttribute searchProperty, PrincipalSearchSortType sort, int pageSize, String[] requestedProperties, String continueFrom) throws NamingException
   {
      try
      {
         // Same delegation as for users, using the group search worker.
         return searchGroups_VMM(realmDN, searchPattern, searchProperty, sort, pageSize,
               requestedProperties, continueFrom);
      }
      catch (EngineRuntimeException e)
      {
         throw e;
      }
      catch (Throwable t)
      {
         throw new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
      }
   }

   /**
    * Builds a get request whose PersonAccount identifier carries only a uniqueId, asks for uid, cn
    * and mail plus parent groups when they are requested, and converts the first returned entity
    * into a UserInfo.
    */
   private UserInfo getUserByUniqueId_VMM(byte[] sid, String[] requestedProperties) throws Throwable
   {
      // convert FileNet binary format SID to VMM string format
      String vmmId = ProviderUtil.getSearchableSidForStringSidAttribute(sid);

      // Every request built in this file starts with this same contexts entry on a fresh root
      // before any entity or control is added.
      DataObject root = SDOHelper.createRootDataObject();

      DataObject contexts = root.createDataObject("contexts");
      contexts.set("key", "useGlobalTransaction");
      contexts.set("value", "false");

      // Identifier
      DataObject entity = SDOHelper.createEntityDataObject(root, null, "PersonAccount");
      // The identifier holds the uniqueId only, so VMM resolves the entity by that id alone.
      DataObject identifier = entity.createDataObject("identifier");
      identifier.set("uniqueId", vmmId);

      // PropertyControl
      addUserProperties_VMM(root, requestedProperties);

      // execSearch returns null when VMM throws EntityNotFoundException, which becomes a null
      // UserInfo here rather than an error.
      root = execSearch(root, false, "look up user by uniqueId");
      if (root == null)
         return null;

      // parse the result
      UserInfo userInfo = null;
      // Only the first entity is used; a get by identifier is expected to return one.
      List entities = root.getList("entities");
      if (entities != null && !entities.isEmpty())
      {
         // obtain the entity
         DataObject userEntity = (DataObject) entities.get(0);
         Type t = userEntity.getType();
         String typeName = t.getName();
         // A uniqueId that belongs to a group comes back typed Group and is rejected here, which
         // lets isSidInThisRealm_VMM fall through to the group lookup.
         if ("PersonAccount".equals(typeName))
            userInfo = createUserInfo_VMM(userEntity, requestedProperties);
      }

      return userInfo;
   }

   /**
    * Group counterpart of getUserByUniqueId_VMM: the entity type is Group, and the property
    * controls also cover members when Users or Groups are requested.
    */
   private GroupInfo getGroupByUniqueId_VMM(byte[] sid, String[] requestedProperties) throws Throwable
   {
      // convert FileNet binary format SID to VMM string format
      String vmmId = ProviderUtil.getSearchableSidForStringSidAttribute(sid);

      DataObject root = SDOHelper.createRootDataObject();

      DataObject contexts = root.createDataObject("contexts");
      contexts.set("key", "useGlobalTransaction");
      contexts.set("value", "false");

      // Identifier
      DataObject entity = SDOHelper.createEntityDataObject(root, null, "Group");
      DataObject identifier = entity.createDataObject("identifier");
      identifier.set("uniqueId", vmmId);

      // PropertyControl
      addGroupProperties_VMM(root, requestedProperties);

      // A missing entity yields null, not an exception, because execSearch absorbs
      // EntityNotFoundException.
      root = execSearch(root, false, "look up group by uniqueId");
      if (root == null)
         return null;

      // parse the result
      GroupInfo groupInfo = null;
      List entities = root.getList("entities");
      if (entities != null && !entities.isEmpty())
      {
         // obtain the entity
         DataObject groupEntity = (DataObject) entities.get(0);
         Type t = groupEntity.getType();
         String typeName = t.getName();
         if ("Group".equals(typeName))
            groupInfo = createGroupInfo_VMM(groupEntity, requestedProperties);
      }

      return groupInfo;
   }

   /**
    * Lookup by DN: the identifier carries uniqueName instead of uniqueId. Short-name, mail and
    * search paths also call this to refetch an entity with membership controls attached.
    */
   private UserInfo getUserByDN_VMM(String userDN, String[] requestedProperties) throws Throwable
   {
      DataObject root = SDOHelper.createRootDataObject();

      DataObject contexts = root.createDataObject("contexts");
      contexts.set("key", "useGlobalTransaction");
      contexts.set("value", "false");

      // Identifier
      DataObject entity = SDOHelper.createEntityDataObject(root, null, "PersonAccount");
      DataObject identifier = entity.createDataObject("identifier");
      // uniqueName receives the DN string exactly as passed in; no normalization happens in this
      // code.
      identifier.set("uniqueName", userDN);

      // PropertyControl
      addUserProperties_VMM(root, requestedProperties);

      root = execSearch(root, false, "look up user by DN");
      if (root == null)
         return null;

      // parse the result
      UserInfo userInfo = null;
      List entities = root.getList("entities");
      if (entities != null && !entities.isEmpty())
      {
         // obtain the entity
         DataObject userEntity = (DataObject) entities.get(0);
         Type t = userEntity.getType();
         String typeName = t.getName();
         if ("PersonAccount".equals(typeName))
            userInfo = createUserInfo_VMM(userEntity, requestedProperties);
      }

      return userInfo;
   }

   /**
    * Group lookup by DN; the other group paths call it for a second round trip when parent groups
    * or members are needed.
    */
   private GroupInfo getGroupByDN_VMM(String groupDN, String[] requestedProperties) throws Throwable
   {
      DataObject root = SDOHelper.createRootDataObject();

      DataObject contexts = root.createDataObject("contexts");
      contexts.set("key", "useGlobalTransaction");
      contexts.set("value", "false");

      // Identifier
      DataObject entity = SDOHelper.createEntityDataObject(root, null, "Group");
      DataObject identifier = entity.createDataObject("identifier");
      // The DN is used as given, the same way as in the user variant.
      identifier.set("uniqueName", groupDN);

      // PropertyControl
      addGroupProperties_VMM(root, requestedProperties);

      root = execSearch(root, false, "look up group by DN");
      if (root == null)
         return null;

      // parse the result
      GroupInfo groupInfo = null;
      List entities = root.getList("entities");
      if (entities != null && !entities.isEmpty())
      {
         // obtain the entity
         DataObject groupEntity = (DataObject) entities.get(0);
         Type t = groupEntity.getType();
         String typeName = t.getName();
         if ("Group".equals(typeName))
            groupInfo = createGroupInfo_VMM(groupEntity, requestedProperties);
      }

      return groupInfo;
   }

   /**
    * Finds a group whose cn equals the short name. When no membership data is requested, the
    * search result is converted directly; otherwise the matched DN is fetched again through
    * getGroupByDN_VMM so the membership controls are applied.
    */
   private GroupInfo getGroupByShortName_VMM(String groupShortName, String[] requestedProperties) throws Throwable
   {
      if (groupShortName == null)
         return null;

      // needOVP is true when any of Users, Groups or MemberOfGroups is requested, since search
      // results built here carry no membership controls.
      boolean needOVP =
         ProviderUtil.needProperty(requestedProperties, "Users") ||
         ProviderUtil.needProperty(requestedProperties, "Groups") ||
         ProviderUtil.needProperty(requestedProperties, "MemberOfGroups");

      DataObject root = SDOHelper.createRootDataObject();

      // Context
      DataObject contexts = root.createDataObject("contexts");
      contexts.set("key", "useGlobalTransaction");
      contexts.set("value", "false");

      // SearchControl
      DataObject searchCtrl = SDOHelper.createControlDataObject(root, null, "SearchControl");
      // The value is enclosed in double quotes if it contains a single quote, and in single quotes
      // otherwise; escapeQuotes then doubles only the enclosing quote character.
      char quote = groupShortName.indexOf('\'') >= 0 ? '"' : '\'';
      String fmt = "@xsi:type='Group' and cn=%s%s%s";
      // The first format inserts the quote characters around a literal "%s" placeholder. For the
      // name "Admins" the raw filter is @xsi:type='Group' and cn='%s', and the second format
      // produces cn='Admins'.
      String rawFilter = String.format(fmt, quote, "%s", quote);
      String filter = String.format(rawFilter, escapeQuotes(groupShortName));
      searchCtrl.setString("expression", filter);
      // Without membership needs, the search returns only cn, which is enough for
      // createGroupInfo_VMM.
      if (needOVP == false)
      {
         List propList = searchCtrl.getList("properties");
         propList.add(ATTR_CN);
      }

      // search
      root = execSearch(root, true, "look up group by short name");
      if (root == null)
         return null;

      // parse the result
      GroupInfo groupInfo = null;
      List entities = root.getList("entities");
      if (entities != null && !entities.isEmpty())
      {
         // Several matches are logged as SECURITY_TOO_MANY_MATCHES with the filter used, but the
         // lookup still goes on with the first entity.
         if (entities.size() > 1)
            logger.error("", new EngineRuntimeException(ExceptionCode.SECURITY_TOO_MANY_MATCHES, new Object[] { groupShortName, "filter", filter }));

         // obtain the entity
         DataObject groupEntity = (DataObject) entities.get(0);
         // Search results carry only the identifier and cn, so any membership data must come from
         // the DN refetch in the else branch.
         if (needOVP == false)
         {
            groupInfo = createGroupInfo_VMM(groupEntity, requestedProperties);
         }
         else
         {
            // obtain the VMM Identifer
            DataObject vmmIdentifier = groupEntity.getDataObject("identifier");
            // The DN is read from the search hit so the second request can address the group by
            // uniqueName.
            String groupDN = vmmIdentifier.getString("uniqueName");

            groupInfo = getGroupByDN_VMM(groupDN, requestedProperties);
         }
      }

      return groupInfo;
   }

   /**
    * A null name returns null without a VMM call. Otherwise a uid filter is built and handed to
    * the shared short-name/mail worker.
    */
   private UserInfo getUserByShortName_VMM(String userShortName, String[] requestedProperties) throws Throwable
   {
      if (userShortName == null)
         return null;

      char quote = userShortName.indexOf('\'') >= 0 ? '"' : '\'';
      // For the name "jdoe" the raw filter becomes @xsi:type='PersonAccount' and uid='%s'; for
      // "O'Neil" the quotes are double, giving uid="%s" before the value is inserted.
      String fmt = "@xsi:type='PersonAccount' and " + ATTR_UID + "=%s%s%s";
      String rawFilter = String.format(fmt, quote, "%s", quote);
      String query = "look up user by short name";

      return getUserByShortNameOrMail_VMM(rawFilter, userShortName, requestedProperties, query);
   }

   /**
    * Doubles the quote character that encloses the given value in a search
    * expression. The enclosing quote is a double quote when the value holds
    * a single quote, and a single quote otherwise.
    */
   private static String escapeQuotes(String value)
   {
      // A single quote in the value means double quotes enclose it, so each double quote is
      // doubled: the value a"b'c becomes a""b'c and the filter reads "a""b'c". Without a single
      // quote, the value is enclosed in single quotes and contains none, so it is returned
      // unchanged.
      if (value.indexOf('\'') >= 0)
         return value.replace("\"", "\"\"");
      return value;
   }

   /**
    * Same flow as the short-name lookup, except that the filter compares the mail attribute with
    * the given UPN.
    */
   private UserInfo getUserByUPN_VMM(String userUpn, String[] requestedProperties) throws Throwable
   {
      if (userUpn == null)
         return null;

      char quote = userUpn.indexOf('\'') >= 0 ? '"' : '\'';
      // The mail attribute name is inserted by string concatenation, so only the quotes and the
      // value are left for the two format passes.
      String fmt = "@xsi:type='PersonAccount' and " + ATTR_EMAIL + "=%s%s%s";
      String rawFilter = String.format(fmt, quote, "%s", quote);
      String query = "look up user by email";

      return getUserByShortNameOrMail_VMM(rawFilter, userUpn, requestedProperties, query);
   }

   /**
    * Look up user by user short name or UPN which is the email address from AD.<br>
    * <br>
    * If attribute <b>MemberOfGroups</b> is not needed, then CE will call VMM with minimum effort.
    * Since the user's parent groups are not needed, we don't need to retrieve member's Distinguished
    * Name from VMM. Other user attributes such as short name, user principal name(UPN) and display
    * name can be retrieved in one VMM call.
    *
    * @return UserInfo
    */
   private UserInfo getUserByShortNameOrMail_VMM(String rawFilter, String userName, String[] requestedProperties, String query) throws Throwable
   {
      // Only MemberOfGroups forces a second round trip for users, since user lookups never request
      // members.
      boolean needOVP = ProviderUtil.needProperty(requestedProperties, "MemberOfGroups");

      DataObject root = SDOHelper.createRootDataObject();

      // Context
      DataObject contexts = root.createDataObject("contexts");
      contexts.set("key", "useGlobalTransaction");
      contexts.set("value", "false");

      // SearchControl
      DataObject srchCtrl = SDOHelper.createControlDataObject(root, null, "SearchControl");
      // rawFilter already contains the quote characters and exactly one %s placeholder, which
      // receives the escaped name here.
      String filter = String.format(rawFilter, escapeQuotes(userName));
      srchCtrl.setString("expression", filter);
      // uid, cn and mail are exactly the properties createUserInfo_VMM reads, so a single search
      // is enough when parent groups are not needed.
      if (needOVP == false)
      {
         List propList = srchCtrl.getList("properties");
         propList.add(ATTR_UID);
         propList.add(ATTR_CN);
         propList.add(ATTR_EMAIL);
      }

      // search
      root = execSearch(root, true, query);
      // A null result means VMM reported no such entity, so no user is returned.
      if (root == null)
         return null;

      // parse the result
      UserInfo userInfo = null;
      List entities  = root.getList("entities");
      if (entities != null && !entities.isEmpty())
      {
         // obtain the first entity (we exspect only one)
         if (entities.size() > 1) // error: too many returned
            logger.error("", new EngineRuntimeException(ExceptionCode.SECURITY_TOO_MANY_MATCHES, new Object[] { userName, "filter", filter }));

         DataObject userEntity = (DataObject) entities.get(0);
         // With MemberOfGroups requested, the user is refetched by DN, where addUserProperties_VMM
         // adds the GroupMembershipControl that fills the groups list.
         if (needOVP == false)
         {
            userInfo = createUserInfo_VMM(userEntity, requestedProperties);
         }
         else
         {
            // obtain the VMM Identifer to make one more round trip to VMM so VMM
            // will return a lot more attributes for that user into the DataObject.
            DataObject vmmIdentifier = userEntity.getDataObject("identifier");
            // The search hit's uniqueName is the DN used for the refetch.
            String userDN = vmmIdentifier.getString("uniqueName");

            // obtain the UserInfo
            userInfo = getUserByDN_VMM(userDN, requestedProperties);
         }
      }

      return userInfo;
   }

   /**
    * Searches users by uid or cn with the caller's pattern, limited to one page of pageSize
    * entries. Each hit is converted directly or refetched by DN, the list is optionally sorted,
    * and the paged resources are then released.
    */
   public PrincipalInfoSet searchUsers_VMM(String realmDN, String searchPattern,
         PrincipalSearchAttribute searchProperty,
         PrincipalSearchSortType sort, int pageSize,
         String[] requestedProperties, String continueFrom) throws Throwable
   {
      PrincipalInfoSet piSet = new PrincipalInfoSet();
      piSet.setGroup(false);
      piSet.setContinueFrom(null); // users can only be returned in one page
      // The set starts empty, so every early return below yields an empty, non-null result.
      piSet.setPrincipalInfos(new PrincipalInfo[0]);

      // parse the search pattern
      if (searchPattern == null)
         return piSet;
      // The quote is chosen from the raw pattern, before any escaping, the same way as in the
      // single-user lookups.
      char quote = searchPattern.indexOf('\'') >= 0 ? '"' : '\'';
      String fmt = "@xsi:type='PersonAccount' and %s=%s%s%s";
      String rawFilter = null;

      // SHORT_NAME searches uid and DISPLAY_NAME searches cn. For the pattern "j*", SHORT_NAME
      // gives @xsi:type='PersonAccount' and uid='j*', with the pattern passed to VMM unchanged.
      if (searchProperty == PrincipalSearchAttribute.SHORT_NAME)
      {
         rawFilter = String.format(fmt, ATTR_UID, quote, "%s", quote);
      }
      else if (searchProperty == PrincipalSearchAttribute.DISPLAY_NAME)
      {
         rawFilter = String.format(fmt, ATTR_CN, quote, "%s", quote);
      }
      else // unknown
      {
         // Any other search attribute returns the empty set without contacting VMM.
         return piSet;
      }

      // list of UserInfos for sorting
      ArrayList<UserInfo> uiList = new ArrayList<UserInfo>();

      DataObject root = SDOHelper.createRootDataObject();

      // Context
      DataObject contexts = root.createDataObject("contexts");
      contexts.set("key", "useGlobalTransaction");
      contexts.set("value", "false");

      // SearchControl
      DataObject srchCtrl = root.createDataObject("controls", "http://www.ibm.com/websphere/wim",
            "SearchControl");
      // The pattern is escaped the same way as in the single-user lookups before it fills the
      // placeholder.
      String filter = String.format(rawFilter, escapeQuotes(searchPattern));
      srchCtrl.setString("expression", filter);
      // Only MemberOfGroups triggers the per-hit DN refetch; each refetch is another VMM call, so
      // a page of n hits costs n+1 calls, plus one more for the resource release.
      boolean needOVP = ProviderUtil.needProperty(requestedProperties, "MemberOfGroups");
      if (needOVP == false)
      {
         List propList = srchCtrl.getList("properties");
         propList.add(ATTR_UID);
         propList.add(ATTR_CN);
         propList.add(ATTR_EMAIL);
      }

      // PageControl
      DataObject pageCtrl = root.createDataObject("controls", "http://www.ibm.com/websphere/wim",
            "PageControl");
      // The page size goes to VMM as given; only the first page is read, because continueFrom is
      // never set on the result.
      pageCtrl.setInt("size", pageSize);

      // execute search
      DataObject result = execSearch(root, true, "search users");
      // A not-found outcome from VMM gives the empty set.
      if (result == null)
         return piSet;

      // the search returns DataObjects
      List entities = result.getList("entities");
      if (entities != null && !entities.isEmpty())
      {
         for (Object entityObj : entities)
         {
            // Null list entries are skipped so they never reach createUserInfo_VMM.
            if (entityObj == null)
               continue;
            DataObject userEntity = (DataObject) entityObj;
            // The direct path can build the UserInfo from the search hit because uid, cn and mail
            // were requested in the search properties.
            if (needOVP == false)
            {
               UserInfo ui = createUserInfo_VMM(userEntity, requestedProperties);
               uiList.add(ui);
            }
            else
            {
               DataObject vmmIdentifier = userEntity.getDataObject("identifier");
               String userDN = vmmIdentifier.getString("uniqueName");
               UserInfo ui = getUserByDN_VMM(userDN, requestedProperties);
               uiList.add(ui);
            }
         }

         // sort the list
         if (sort == PrincipalSearchSortType.ASCENDING || sort == PrincipalSearchSortType.DESCENDING)
            Collections.sort(uiList, new PrincipalComparator(searchProperty, sort, false));

         // convert the list to an array
         PrincipalInfo[] piArr
               = uiList.toArray(new PrincipalInfo[uiList.size()]);
         // Sorting happens only for ASCENDING or DESCENDING; any other sort value keeps the order
         // VMM returned. The resource release that follows runs only when at least one entity came
         // back.
         piSet.setPrincipalInfos(piArr);

         // release resources
         releaseResource_VMM(root, result, srchCtrl, pageCtrl, false);
      }

      return piSet;
   }

   /**
    * Group counterpart of searchUsers_VMM. Both search attributes match against cn, and membership
    * needs trigger a per-hit refetch by DN.
    */
   private PrincipalInfoSet searchGroups_VMM(String realmDN, String searchPattern,
         PrincipalSearchAttribute searchProperty,
         PrincipalSearchSortType sort, int pageSize,
         String[] requestedProperties, String continueFrom) throws Throwable
   {
      PrincipalInfoSet piSet = new PrincipalInfoSet();
      piSet.setGroup(true);
      piSet.setContinueFrom(null); // groups can only be returned in one page
      piSet.setPrincipalInfos(new PrincipalInfo[0]);

      // parse the search pattern
      if (searchPattern == null)
         return piSet;
      char quote = searchPattern.indexOf('\'') >= 0 ? '"' : '\'';
      String fmt = "@xsi:type='Group' and cn=%s%s%s";
      String rawFilter = null;

      // Groups expose only cn here, so SHORT_NAME and DISPLAY_NAME produce the same filter.
      if (searchProperty == PrincipalSearchAttribute.SHORT_NAME ||
          searchProperty == PrincipalSearchAttribute.DISPLAY_NAME)
      {
         rawFilter = String.format(fmt, quote, "%s", quote);
      }
      else // unknown
      {
         return piSet;
      }

      // list of GroupInfos for sorting
      ArrayList<GroupInfo> giList = new ArrayList<GroupInfo>();

      DataObject root = SDOHelper.createRootDataObject();

      // Context
      DataObject contexts = root.createDataObject("contexts");
      contexts.set("key", "useGlobalTransaction");
      contexts.set("value", "false");

      // SearchControl
      DataObject srchCtrl = root.createDataObject("controls", "http://www.ibm.com/websphere/wim",
            "SearchControl");
      String filter = String.format(rawFilter, escapeQuotes(searchPattern));
      srchCtrl.setString("expression", filter);
      // Any of Users, Groups or MemberOfGroups forces the refetch, because the search request
      // carries no member or membership controls.
      boolean needOVP = ProviderUtil.needProperty(requestedProperties, "Users") ||
                        ProviderUtil.needProperty(requestedProperties, "Groups") ||
                        ProviderUtil.needProperty(requestedProperties, "MemberOfGroups");
      if (needOVP == false)
      {
         List propList = srchCtrl.getList("properties");
         // Only cn is requested, since createGroupInfo_VMM reads no other group attribute.
         propList.add(ATTR_CN);
      }

      // PageControl
      DataObject pageCtrl = root.createDataObject("controls", "http://www.ibm.com/websphere/wim",
            "PageControl");
      // As with users, only the first page is read; the result's continueFrom stays null.
      pageCtrl.setInt("size", pageSize);

      // execute search
      DataObject result = execSearch(root, true, "search groups");
      if (result == null)
         return piSet;

      // the search returns DataObjects
      List entities = result.getList("entities");
      if (entities != null && !entities.isEmpty())
      {
         for (Object entityObj : entities)
         {
            if (entityObj == null)
               continue;

            DataObject groupEntity = (DataObject) entityObj;
            if (needOVP == false)
            {
               GroupInfo gi = createGroupInfo_VMM(groupEntity, requestedProperties);
               giList.add(gi);
            }
            else
            {
               DataObject vmmIdentifier = groupEntity.getDataObject("identifier");
               String groupDN = vmmIdentifier.getString("uniqueName");
               GroupInfo gi = getGroupByDN_VMM(groupDN, requestedProperties);
               giList.add(gi);
            }
         }

         // sort the list
         if (sort == PrincipalSearchSortType.ASCENDING || sort == PrincipalSearchSortType.DESCENDING)
            Collections.sort(giList, new PrincipalComparator(searchProperty, sort, true));

         // convert the list to an array
         PrincipalInfo[] piArr
               = giList.toArray(new PrincipalInfo[giList.size()]);
         // The array keeps any sort applied above and replaces the empty initial array.
         piSet.setPrincipalInfos(piArr);

         // release resources
         releaseResource_VMM(root, result, srchCtrl, pageCtrl, true);
      }

      return piSet;
   }

   /**
    * Builds, at most once, a single placeholder RealmInfo named dc=VMMRealm bound to the given
    * provider. The check and the assignment both happen under gRealmInfoArrayLock, so concurrent
    * initializers end up sharing one array.
    */
   private RealmInfo[] resolveRealmInfos_VMM(DirectoryInfo[] dirInfos, DirectoryServiceProvider provider) throws Exception
   {
      synchronized (gRealmInfoArrayLock)
      {
         // An existing non-empty array is kept, which is why only the first provider passed in
         // takes effect.
         if (mRealmInfoArr == null || mRealmInfoArr.length == 0)
         {
            // Besides the realm name and provider, the arguments are fixed vmm* property-name
            // strings and flags; no directory is contacted while building the realm.
            RealmInfo realmInfo = new RealmInfo(
                  "dc=VMMRealm",                // realmName
                  provider,                     // directoryProvider
                  "vmmHost",                    // hostNamePropertyName
                  "vmmPort",                    // portNumberPropertyName
                  "vmmPrincipal",               // bindPrincipalDNPropertyName
                  "vmmCredential",              // bindCredentialPropertyName
                  false,                        // isIndependentRealm
                  null,                         // inviolableMonikerName

                  "vmmUserBaseDN",              // userSearchRootDNPropertyName
                  "vmmUserSearchFilter",        // userSearchFilterPropertyName
                  "vmmUserShortNameAttribute",  // userShortNameAttributePropertyName
                  "vmmUserDisplayNameAttribute",// userDisplayNameAttributePropertyName
                  "vmmUserUniqueIDAttribute",   // userUniqueIDAttributePropertyName

                  "vmmGroupBaseDN",             // groupSearchRootDNPropertyName
                  "vmmGroupSearchFilter",       // groupSearchFilterPropertyName
                  "vmmGroupMembershipFilter",   // membershipFilterPropertyName
                  "vmmGroupShortNameAttribute", // groupShortNameAttributePropertyName
                  "vmmGroupDisplayNameAttribute",//groupDisplayNameAttributePropertyName
                  "vmmGroupUniqueIDAttribute",  // groupUniqueIDAttributePropertyName

                  false);                       // useUniqueIdsForSearch

            mRealmInfoArr = new RealmInfo[] { realmInfo };
         }
      }

      // The field is read after the lock is released; it is non-null here whether it was built now
      // or earlier.
      return mRealmInfoArr;
   }

   /**
    * Requests VMM to return the below standard attributes
    */
   private void addUserProperties_VMM(DataObject root, String[] requestedProperties)
   {
      // The PropertyControl tells VMM which attributes to return for a get; uid, cn and mail cover
      // the short name, display name and email read by createUserInfo_VMM.
      DataObject propCtrl = SDOHelper.createControlDataObject(root, null, "PropertyControl");
      List propList = propCtrl.getList("properties");

      // short name, display name and email address
      propList.add(ATTR_UID);
      propList.add(ATTR_CN);
      propList.add(ATTR_EMAIL);

      // Parent groups are added only when MemberOfGroups is requested, so a plain lookup costs no
      // membership work.
      addPropertiesForParentGroup_VMM(root, requestedProperties);
   }

   private void addGroupProperties_VMM(DataObject root, String[] requestedProperties)
   {
      // Groups need only cn from VMM, since it supplies both the short and the display name.
      DataObject propCtrl = SDOHelper.createControlDataObject(root, null, "PropertyControl");
      List propList = propCtrl.getList("properties");

      // short name and display name
      propList.add(ATTR_CN);

      addPropertiesForParentGroup_VMM(root, requestedProperties);
      // Member control is added separately, so a request asking only for Users or Groups gets
      // members without parent groups.
      addPropertiesForMembers_VMM(root, requestedProperties);
   }

   /**
    * Add 'groups' property if the property <code>MemberOfGroups</code> is needed
    */
   private void addPropertiesForParentGroup_VMM(DataObject root, String[] requestedProperties)
   {
      // The GroupMembershipControl makes VMM fill the entity's groups list, which
      // addParentGroups_VMM reads.
      if (ProviderUtil.needProperty(requestedProperties, "MemberOfGroups"))
      {
         DataObject parentCtrl = SDOHelper.createControlDataObject(root, null, "GroupMembershipControl");
         // cn is requested on each parent group, while the parent group's identifier is what
         // addParentGroups_VMM reads.
         parentCtrl.getList("properties").add(ATTR_CN);

         // The level sent follows mContainNestedParentGroup; the same flag is copied into each
         // built principal so its consumers know which depth the parent list covers.
         if (mContainNestedParentGroup)
            parentCtrl.setInt("level", 0); // performs nested groups call
         else
            parentCtrl.setInt("level", 1); // does not perform nested groups call
      }
   }

   /**
    * Add 'members' property if the property <code>Users</code> or <code>Groups</code> is needed
    */
   private void addPropertiesForMembers_VMM(DataObject root, String[] requestedProperties)
   {
      // Either member kind triggers a single GroupMemberControl; addMembers_VMM later splits the
      // members by entity type.
      if (ProviderUtil.needProperty(requestedProperties, "Users") ||
          ProviderUtil.needProperty(requestedProperties, "Groups"))
      {
         DataObject memberCtrl = SDOHelper.createControlDataObject(root, null, "GroupMemberControl");
         List propList = memberCtrl.getList("properties");
         propList.add(ATTR_CN);
         propList.add(ATTR_UID);
         propList.add(ATTR_EMAIL);
         // Level 1 asks for direct members only, so nested members of member groups are not
         // included.
         memberCtrl.setInt("level", 1);
      }
   }

   /**
    * Get user or group. If it can find the matching principal then return true, otherwise return false.
    */
   private boolean isSidInThisRealm_VMM(RealmInfo realmInfo, byte[] sid) throws Throwable
   {
      //since the user is only checking if the sid resides in current realm or not
      //we just simply return an ID attribute
      String[] requestedProperties = new String[] { "Id" };

      // A minimal property list keeps both lookups to the identifier and basic attributes, without
      // membership controls.
      UserInfo userInfo = getUserByUniqueId_VMM(sid, requestedProperties);
      if (userInfo != null)
         return true;

      // The group lookup runs only when no PersonAccount matched the id; each lookup is a separate
      // VMM call.
      GroupInfo groupInfo = getGroupByUniqueId_VMM(sid, requestedProperties);
      if (groupInfo != null)
         return true;

      return false;
   }

   /**
    * Maps one VMM PersonAccount entity to a UserInfo. Both the DN and the name come from
    * identifier.uniqueName, the id from identifier.uniqueId, and the short name, display name and
    * email from uid, cn and mail.
    */
   private UserInfo createUserInfo_VMM(DataObject userEntity, String[] requestedProperties) throws Exception
   {
      UserInfo userInfo = new UserInfo();

      // obtain the VMM Identifer
      DataObject vmmIdentifier = userEntity.getDataObject("identifier");
      // The DN doubles as the principal name set further below.
      String userDN = vmmIdentifier.getString("uniqueName");
      userInfo.setDistinguishedName(userDN);

      // obtain the objectSID
      String id = vmmIdentifier.getString("uniqueId");
      // The string uniqueId is converted back into the binary SID form the UserInfo carries, the
      // reverse of the conversion done at lookup.
      byte[] sid = ProviderUtil.stringToSidFormat(id);
      userInfo.setId(sid);

      // obtain the short name
      String shortName = userEntity.getString("uid");
      // Attributes that were not returned in the entity come back as null and are stored as null.
      userInfo.setShortName(shortName);

      // display name
      String displayName = userEntity.getString("cn");
      userInfo.setDisplayName(displayName);

      // email address
      String email = userEntity.getString("mail");
      userInfo.setEmailAddress(email);

      // user principal name
      userInfo.setName(userDN);

      // set the 'ContainNestedParentGroups' flag so CE know that the
      // 'MemberOfGroupsIds' property returned by this provider contains all
      // nested group memberships if true.
      userInfo.setContainNestedParentGroups(mContainNestedParentGroup);

      // parent groups
      if (ProviderUtil.needProperty(requestedProperties, "MemberOfGroups"))
         addParentGroups_VMM(userEntity, userInfo, false);

      // MemberOfGroups is filled only when requested; otherwise it is left untouched on the new
      // UserInfo.
      return userInfo;
   }

   private GroupInfo createGroupInfo_VMM(DataObject groupEntity, String[] requestedProperties) throws Exception
   {
      // The three flags are read once and control which optional sections below are filled.
      boolean needParentGroups = ProviderUtil.needProperty(requestedProperties, "MemberOfGroups");
      boolean needMemberUsers = ProviderUtil.needProperty(requestedProperties, "Users");
      boolean needMemberGroups = ProviderUtil.needProperty(requestedProperties, "Groups");

      GroupInfo groupInfo = new GroupInfo();

      // obtain the VMM Identifier
      DataObject vmmIdentifier = groupEntity.getDataObject("identifier");
      // The group DN serves as both the distinguished name and the principal name.
      String groupDN = vmmIdentifier.getString("uniqueName");
      groupInfo.setDistinguishedName(groupDN);

      // obtain the uniqueId
      String id = vmmIdentifier.getString("uniqueId");
      byte[] sid = ProviderUtil.stringToSidFormat(id);
      groupInfo.setId(sid);

      // obtain the shortName
      String shortName = groupEntity.getString("cn");
      // cn supplies both the short name and the display name, so the two always match for groups
      // built here.
      groupInfo.setShortName(shortName);

      // display name is the same as group name
      String displayName = groupEntity.getString("cn");
      groupInfo.setDisplayName(displayName);

      // group principal name
      groupInfo.setName(groupDN);

      // set the 'ContainNestedParentGroups' flag so CE know that the parent group
      // information of this principal contains all nested groups.
      groupInfo.setContainNestedParentGroups(mContainNestedParentGroup);

      // parent groups
      if (needParentGroups)
         addParentGroups_VMM(groupEntity, groupInfo, true);

      // Users and Groups
      if (needMemberUsers || needMemberGroups)
         addMembers_VMM(groupEntity, groupInfo, needMemberUsers, needMemberGroups);

      return groupInfo;
   }

   /**
    * Splits the entity's members list into user DNs and group DNs by entity type name. Types other
    * than Group and PersonAccount, and kinds that were not requested, are skipped.
    */
   private void addMembers_VMM(DataObject entity, GroupInfo groupInfo, boolean needMemberUsers, boolean needMemberGroups) throws Exception
   {
      ArrayList<String> memberUserDNList = new ArrayList<String>();
      ArrayList<String> memberGroupDNList = new ArrayList<String>();

      // The list is filled only when the request carried a GroupMemberControl; an absent or empty
      // list still leads to empty arrays for the requested kinds.
      List members = entity.getList("members");
      if (members != null && !members.isEmpty())
      {
         for (Object obj : members)
         {
            DataObject member = (DataObject) obj;

            DataObject vmmIdentifier = member.getDataObject("identifier");
            String memberDN = vmmIdentifier.getString("uniqueName");

            // The type name decides the bucket; a member typed Group lands in the group list even
            // if the caller asked only for Users, in which case it is dropped.
            String typeName = member.getType().getName();
            if (needMemberGroups && "Group".equals(typeName))
            {
               if (needMemberGroups)
                  memberGroupDNList.add(memberDN);
            }
            else if (needMemberUsers && "PersonAccount".equals(typeName))
            {
               if (needMemberUsers)
                  memberUserDNList.add(memberDN);
            }
         }
      }

      // A requested kind is always set, even when empty, so an empty array means the group has no
      // such members rather than that the data was not fetched.
      if (needMemberUsers)
      {
         String[] arr = memberUserDNList.toArray(new String[memberUserDNList.size()]);
         groupInfo.setUsers(arr);
      }
      if (needMemberGroups)
      {
         String[] arr = memberGroupDNList.toArray(new String[memberGroupDNList.size()]);
         groupInfo.setGroups(arr);
      }
   }

   /**
    * Turns the entity's groups list into the string SIDs of its parent groups, in VMM order and
    * without duplicates, and stores them as MemberOfGroups. The isGroup argument does not change
    * the outcome.
    */
   private void addParentGroups_VMM(DataObject entity, PrincipalInfo principalInfo, boolean isGroup) throws Exception
   {
      // LinkedHashMap does not allow duplicated entry, and remembers the
      // insertion order to match the original VMM group list order. The key
      // is the group SID, and the value is an SidDnPair.
      LinkedHashMap<String, ProviderUtil.SidDnPair> map = new LinkedHashMap<String, ProviderUtil.SidDnPair>();

      // The list is present only when a GroupMembershipControl was sent; with no list the
      // principal gets an empty SID array.
      List groups = entity.getList("groups");
      if (groups != null && !groups.isEmpty())
      {
         for (Object obj : groups)
         {
            DataObject group = (DataObject) obj;
            DataObject vmmIdentifier = group.getDataObject("identifier");
            String groupDN = vmmIdentifier.getString("uniqueName");

            String groupId = vmmIdentifier.getString("uniqueId");
            // Parent ids go through SIDConversion here, whereas the principal's own id goes
            // through ProviderUtil.stringToSidFormat to binary; MemberOfGroups therefore holds SID
            // strings.
            String groupSid = SIDConversion.ldapIdToSid(groupId);

            // When the same SID appears twice, for example once directly and once through nesting,
            // the first DN seen is kept and later ones are ignored.
            if (map.containsKey(groupSid) == false)
            {
               ProviderUtil.SidDnPair pair = new ProviderUtil.SidDnPair(groupSid, groupDN);
               map.put(groupSid, pair);
            }
         }
      }

      // Each SID/DN pair is traced on its own line, and only when there is at least one parent
      // group.
      if (logger.isDetailTraceEnabled())
      {
         Iterator<ProviderUtil.SidDnPair> it = map.values().iterator();
         if (it.hasNext())
         {
            logger.traceDetail("Parent groups:");
            while (it.hasNext())
            {
               String s = it.next().toString();
               logger.traceDetail("    " + s);
            }
         }
      }

      // The keys come back in insertion order, so the SID array follows VMM's order of first
      // appearance.
      Set<String> sidSet = map.keySet();
      String[] sidArr = sidSet.toArray(new String[sidSet.size()]);
      principalInfo.setMemberOfGroups(sidArr);
   }

   /**
    * Releases the paged search resources held by VMM by sending the returned
    * cookie back with a page size of 0.
    *
    * @param root
    *    Searching root DataObject
    * @param result
    *    Returned DataObject
    * @param srchCtrl
    *    SearchControl DataObject
    * @param pageCtrl
    *    PageControl DataObject
    * @param isGroup
    *    true if we're searching groups otherwise false
    * @throws Throwable
    */
   private void releaseResource_VMM(DataObject root, DataObject result,
         DataObject srchCtrl, DataObject pageCtrl, boolean isGroup) throws Throwable
   {
      // The result's controls list is where VMM returns the page response carrying the cookie.
      List controls = result.getList("controls");
      if (controls == null)
         return;

      // The type name is compared case-insensitively, and the loop stops at the first matching
      // control.
      byte[] cookie = null;
      int len = controls.size();
      for (int i = 0; i < len; i++)
      {
         DataObject control = (DataObject) controls.get(i);
         String type = control.getType().getName();
         if ("PageResponseControl".equalsIgnoreCase(type))
         {
            cookie = control.getBytes("cookie");
            break;
         }
      }

      // Without a cookie nothing is sent, since there is no paged state to release.
      if (cookie != null)
      {
         pageCtrl.setBytes("cookie", cookie);
         // The same root is reused, so its contexts entry and page control go out again, now with
         // the cookie and size 0.
         pageCtrl.setInt("size", 0);

         // remove the original SearchControl
         srchCtrl.delete();

         String query = isGroup ? "search groups - release resource"
                                : "search users - release resource";
         // The release is sent as a search, and its result is discarded.
         execSearch(root, true, query);
      }
   }

   /**
    * Runs one VMM call as the system identity and returns the root of the response. It returns
    * null only when VMM threw EntityNotFoundException; other causes are rethrown unwrapped. Around
    * the call it updates the PCH meters and emits timer and detail trace.
    */
   private DataObject execSearch(DataObject root, boolean isSearch, String query) throws Throwable
   {
      DataObject result = null;

      Meter pchLdapSearchRequestsInProgress = null;
      Duration pchLdapSearchDuration = null;
      String pchProviderName = "VMM Provider - VMM API Calls";
      String pchVmmSearch = "VMM Search";

      long sTime = 0;
      long eTime = 0;

      // The trace levels are sampled once, so the before and after logging for a call stay paired
      // even if the levels change during it.
      boolean isDetailTraceEnabled = logger.isDetailTraceEnabled();
      boolean isTimerTraceEnabled = logger.isTimerTraceEnabled();

      try
      {
         if (isDetailTraceEnabled)
         {
            String s = WIMTraceHelper.printDataObject(root);
            String msg = String.format("[%s] data passed to VMM: %s", query, s);
            logger.traceDetail(msg);
         }

         // The start time stays 0 unless timer trace is on, and only then is it passed to logTime.
         if (isTimerTraceEnabled)
            sTime = ProviderUtil.nanoTime();

         // The in-progress meter and duration are looked up on every call, and only while PCH is
         // running.
         if (PCH.isRunning)
         {
            String providerName = pchProviderName;
            pchLdapSearchRequestsInProgress  = PCH.lookupMeterByServerCategory(providerName, pchVmmSearch,
                                                   "Requests In Progress");
            pchLdapSearchDuration            = PCH.lookupDurationByServerCategory(providerName, pchVmmSearch,
                                                   "Requests", "Duration");

            // The counter is incremented before the call and decremented in the finally block, so
            // it drops back even when the call throws.
            pchLdapSearchRequestsInProgress.incrementValue(1);
            pchLdapSearchDuration.start();
         }

         // runAsSystem runs the action under the system identity, so the VMM call does not use the
         // current caller's credentials.
         VMMProviderPrivilegedExceptionAction action = new VMMProviderPrivilegedExceptionAction(root, isSearch);
         try
         {
            // A normal return replaces the null result with VMM's response tree.
            result = (DataObject) ContextManagerFactory.getInstance().runAsSystem(action);
         }
         catch (PrivilegedActionException e)
         {
            Throwable cause = e.getCause();
            if (cause == null) // this should never occur
            {
               // A PrivilegedActionException without a cause is rethrown as is.
               throw e;
            }
            else if (cause instanceof EntityNotFoundException) // move forward
            {
               // Not-found is treated as an empty outcome: result stays null, and each caller maps
               // that to null or an empty set.
               if (logger.isDetailTraceEnabled())
               {
                  StringBuffer buf = new StringBuffer();
                  buf.append("VMM provider catches this exception and moves forward: [");
                  buf.append(cause.getClass().getName()).append(": ");
                  buf.append(cause.getMessage());
                  buf.append(']');
                  String s = buf.toString();
                  logger.traceDetail(s);
               }
            }
            else // the VMM API threw an exception, so throw it.
            {
               // The original VMM exception is thrown rather than the wrapper, so the public catch
               // blocks see its real type.
               throw cause;
            }
         }
      }
      finally
      {
         // PCH.isRunning is read again here; the null checks cover a failed meter lookup and the
         // case where PCH started after the call began.
         if (PCH.isRunning)
         {
            // stop(true) closes the duration sample started before the call.
            if (pchLdapSearchDuration != null)
               pchLdapSearchDuration.stop(true);
            if (pchLdapSearchRequestsInProgress != null)
               pchLdapSearchRequestsInProgress.incrementValue(-1);
         }

         if (isTimerTraceEnabled)
         {
            eTime = ProviderUtil.nanoTime();
            ProviderUtil.logTime(sTime, eTime, logger, "call VMM API", query);
         }

         // The response is printed only when there is one; a not-found or failed call is logged as
         // "null".
         if (isDetailTraceEnabled)
         {
            String s = "null";
            if (result != null)
               s = WIMTraceHelper.printDataObject(result);
            String msg = String.format("[%s] data returned from VMM: %s", query, s);
            logger.traceDetail(msg);
         }
      }

      // Null here always means EntityNotFoundException, because every other failure leaves by an
      // exception.
      return result;
   }

}
