package com.fentanix.engine.security;

import com.fentanix.api.engine.DirectoryInfo;
import com.fentanix.api.engine.RealmInfo;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.util.Logger;

/**
 * Directory provider for RadiantOne. The constructor picks LDAP attribute names and options from
 * config values, and initializeProvider maps properties onto those names.
 */
public class RadiantOneProvider extends BaseDirectoryProvider
{
   private static final Logger logger = Logger.getLogger(RadiantOneProvider.class, SubSystem.Security);
   private boolean isUsingActualDN = false;

   public RadiantOneProvider()
   {
      DIRECTORY_PROVIDER_NAME = "RadiantOne";
      
      // Whether to disable RadiantOne's server side sorting
      serverSideSortControlDisabled = ConfigValueLookup.getValue("com.fentanix.security.ldap.serversidesortcontrol.usage", "false").equalsIgnoreCase("false");
      // The default "false" disables the sort control. Any other value, not only "true", enables
      // server-side sorting.
      if (!serverSideSortControlDisabled)
      {
         logger.info("Running RadiantOne with server-side sort enabled");
      }
      
      // Whether to use "actualdn" for getting the DN instead of using ATTR_DISTINGUISHED_NAME
      isUsingActualDN = ConfigValueLookup.getValue("com.fentanix.security.ldap.actualdn.usage", "false").equalsIgnoreCase("true");
      // Only a case-insensitive "true" turns on actualdn mode. Any other value or an absent
      // setting keeps the dummy DN attribute.
      if (isUsingActualDN)
      {
         logger.info("Using RadiantOne's actualdn to lookup DNs");
         
         checkSidAttrDN = false;
         usePrincipalByDNEx = false;
      
         ATTR_DISTINGUISHED_NAME = "actualdn";   
      }
      else
      {
         checkSidAttrDN = true;
         usePrincipalByDNEx = true;
         
         // use the dummy attr so we can get the dn when we can
         ATTR_DISTINGUISHED_NAME = DUMMY_ATTR_DISTINGUISHED_NAME;
      }
      
      ATTR_CN = "cn";
      DEFAULT_ATTR_OBJECT_SID = "uuid";
      
      // Membership is read from uniqueMember both for member-of lookups and for unique-member
      // lookups.
      ATTR_MEMBER_OF = "uniqueMember";
      ATTR_UNIQUE_MEMBER = "uniqueMember";
      ATTR_MEMBER = "member";
      ATTR_EMAIL = "mail";
      ATTR_OBJECT_CLASS = "objectClass";
      ATTR_ENTRY_PERSON = "person";
      
      ATTR_ENTRY_GROUP_OF_NAMES = "groupOfNames";
      ATTR_ENTRY_GROUP_OF_UNIQUE_NAMES = "groupOfUniqueNames";
      NAMING_CONTEXTS = "namingContexts";

      DUPLICATES_LENGTH = 10;
      checkSidAttrDN = !isUsingActualDN;
      defaultLdapPageSize = 499;
      setSidDashIndexes(new Integer[]{11, 13, 15, 17});
   }
   
   /**
    * Fills the property-to-attribute maps and then resolves the realms for the given directories.
    */
   @Override
   public void initializeProvider(DirectoryInfo[] dirInfos)
   {
      try
      {
         // ATTR_DISTINGUISHED_NAME was already chosen by the constructor, so these entries follow
         // the actualdn setting.
         mUserPropertyToAttributeMap.put("Name", ATTR_DISTINGUISHED_NAME);
         mUserPropertyToAttributeMap.put("DistinguishedName", ATTR_DISTINGUISHED_NAME);
         mUserPropertyToAttributeMap.put("Email", ATTR_EMAIL);
         mUserPropertyToAttributeMap.put("MemberOfGroups", ATTR_DISTINGUISHED_NAME);

         // groups
         mGroupPropertyToAttributeMap.put("Name", ATTR_DISTINGUISHED_NAME);
         mGroupPropertyToAttributeMap.put("DistinguishedName", ATTR_DISTINGUISHED_NAME);
         mGroupPropertyToAttributeMap.put("MemberOfGroups", ATTR_DISTINGUISHED_NAME);
         // what attribute to return for group.get("Groups")
         mGroupPropertyToAttributeMap.put("Groups", ATTR_UNIQUE_MEMBER);
         // what attribute to return for group.get("Users")
         mGroupPropertyToAttributeMap.put("Users", ATTR_UNIQUE_MEMBER);

         // initialize realms only after config params initialized above
         mRealmInfoArr = resolveRealmInfos(dirInfos);
      }
      catch (EngineRuntimeException ere)
      {
         // Engine exceptions pass through unchanged. Anything else, including Errors, is wrapped
         // as E_UNEXPECTED_EXCEPTION.
         throw ere;
      }
      catch (Throwable t)
      {
         throw new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
      }
   }
   
   /**
    * These attribute names are always treated as binary SIDs. They are matched case-insensitively.
    */
   private static final String[] BINARY_ATTRS = {
         "objectSid", "objectGUID", "GUID"
   };
   
   /**
    * Returns true for a listed name whatever isGroup is. Any other name is decided by the base
    * class.
    */
   @Override
   protected boolean isSidBinary(String attrName, boolean isGroup, String knownBinarySidAttributeName)
   {
      for (int i = 0; i < BINARY_ATTRS.length; i++)
      {
         if (BINARY_ATTRS[i].equalsIgnoreCase(attrName))
         {
            return true;
         }
      }
      return super.isSidBinary(attrName, isGroup, knownBinarySidAttributeName);
   }
   
   /**
    * @param principalDN - the DN of the user or group as returned from LDAP
    * @param forceMatch - passed on to the base implementation
    * @return the realm for the DN; the first configured realm when actualdn is used
    */
   @Override
   protected RealmInfo getRealmInfoByPrincipalDN(String principalDN, boolean forceMatch)
   {
      // In actualdn mode, principalDN and forceMatch are ignored.
      if (isUsingActualDN)
      {
         // With actualdn only a single realm is supported, so the first realm is returned
         if (mRealmInfoArr.length != 1)
         {
            // A realm count other than one only logs an error; the lookup does not fail.
            logger.error("RadiantOne has com.fentanix.security.ldap.actualdn.usage=true but there are more than one realm configured... proceeding by using the first realm");
         }
         return mRealmInfoArr[0];
      }
      else
      {
         return super.getRealmInfoByPrincipalDN(principalDN, forceMatch);         
      }
   }
}
