/*
 * Configures a BaseDirectoryProvider subclass for an LDAP directory. The constructor fills
 * inherited base-class fields with attribute names, provider flags, page size and SID dash
 * positions. initializeProvider later maps user and group property names onto those attribute
 * fields and resolves realm info from the given directory infos. The constructor must run first,
 * because each map stores the field's value at put time.
 */
package com.fentanix.engine.security;

import com.fentanix.api.engine.DirectoryInfo;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;

public class IBMTivoliProvider extends BaseDirectoryProvider
{
     public IBMTivoliProvider()
     {
          String className = this.getClass().getSimpleName();
          // The helper is named after the runtime class, so a subclass passes its own simple name.
          mLdapHelper = new LdapHelper(className);
               
          ATTR_CN = "cn";
          ATTR_DISTINGUISHED_NAME = DUMMY_ATTR_DISTINGUISHED_NAME;
          DEFAULT_ATTR_OBJECT_SID = "ibm-entryuuid";

          
          ATTR_UNIQUE_MEMBER = "uniqueMember";
          ATTR_MEMBER = "member";
          ATTR_EMAIL = "mail";

          ATTR_OBJECT_CLASS = "objectClass";
          ATTR_ENTRY_PERSON = "person";
          ATTR_ENTRY_GROUP_OF_NAMES = "groupOfNames";

          NAMING_CONTEXTS = "namingContexts";

          SECURITY_SUPPORT_REFERRAL = "com.fentanix.security.IBMTivoli.SupportReferral";

          DUPLICATES_LENGTH = 10;

               
          // Initialize fields
          DIRECTORY_PROVIDER_NAME = "IBM Tivoli Directory";
          checkSidAttrDN = true;
          usePrincipalByDNEx = true;
          binarySidAttributeName = null;
          hasFailoverSupport = true;
          String sssControl = System.getProperty("com.fentanix.security.ldap.serversidesortcontrol.usage");
          // Only a value equal to false, ignoring case, disables server-side sorting; an absent or
          // other value leaves the inherited setting untouched.
          if (sssControl != null && sssControl.equalsIgnoreCase("false")) {
        	  serverSideSortControlDisabled = true;
          }
          defaultLdapPageSize = 499;
          
          //
          // positions of the dashes in the SID string
          //
          setSidDashIndexes( new Integer[] {11, 13, 15, 17} );

     }
     
     @Override
     protected void initializeProvider(DirectoryInfo[] dirInfos) throws EngineRuntimeException
     {
            try
            {
               // Name, DistinguishedName and MemberOfGroups all resolve to the distinguished-name
               // field; for users, only Email maps to a separate attribute.
               mUserPropertyToAttributeMap.put("Name", ATTR_DISTINGUISHED_NAME);
               mUserPropertyToAttributeMap.put("DistinguishedName", ATTR_DISTINGUISHED_NAME);
               mUserPropertyToAttributeMap.put("Email", ATTR_EMAIL);
               mUserPropertyToAttributeMap.put("MemberOfGroups", ATTR_DISTINGUISHED_NAME);

               mGroupPropertyToAttributeMap.put("Name", ATTR_DISTINGUISHED_NAME);
               mGroupPropertyToAttributeMap.put("DistinguishedName", ATTR_DISTINGUISHED_NAME);
               mGroupPropertyToAttributeMap.put("MemberOfGroups", ATTR_DISTINGUISHED_NAME);
               // Groups and Users are both read from the same uniqueMember attribute.
               mGroupPropertyToAttributeMap.put("Groups", ATTR_UNIQUE_MEMBER);
               mGroupPropertyToAttributeMap.put("Users", ATTR_UNIQUE_MEMBER);

               mRealmInfoArr = resolveRealmInfos(dirInfos);
            }
            catch (EngineRuntimeException ere)
            {
               throw (ere);
            }
            catch (Throwable t)
            {
               // Any other Throwable, errors included, is wrapped, so callers only ever receive
               // EngineRuntimeException.
               throw new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
            }
      }

}
