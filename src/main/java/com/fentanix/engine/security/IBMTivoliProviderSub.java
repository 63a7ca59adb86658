/*
 * Assigns the same attribute names, flags, page size and SID dash positions as IBMTivoliProvider
 * to inherited BaseDirectoryProvider fields. Property-to-attribute maps are then built from those
 * fields in initializeProvider before realm info is resolved from the directory infos.
 * Construction has to come first, since every put copies the current field value into the map.
 */
package com.fentanix.engine.security;

import com.fentanix.api.engine.DirectoryInfo;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;

public class IBMTivoliProviderSub extends BaseDirectoryProvider
{
     public IBMTivoliProviderSub()
     {
          String className = this.getClass().getSimpleName();
          // Passing getSimpleName of the runtime class names the helper after whichever subclass
          // is actually built.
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
          // A missing property, or any value other than false in any case, keeps server-side
          // sorting at its inherited setting.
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
               // For users, only Email is stored under a separate attribute; the other three keys
               // point at the distinguished-name field.
               mUserPropertyToAttributeMap.put("Name", ATTR_DISTINGUISHED_NAME);
               mUserPropertyToAttributeMap.put("DistinguishedName", ATTR_DISTINGUISHED_NAME);
               mUserPropertyToAttributeMap.put("Email", ATTR_EMAIL);
               mUserPropertyToAttributeMap.put("MemberOfGroups", ATTR_DISTINGUISHED_NAME);

               mGroupPropertyToAttributeMap.put("Name", ATTR_DISTINGUISHED_NAME);
               mGroupPropertyToAttributeMap.put("DistinguishedName", ATTR_DISTINGUISHED_NAME);
               mGroupPropertyToAttributeMap.put("MemberOfGroups", ATTR_DISTINGUISHED_NAME);
               // Member groups and member users share one attribute, so both keys map to
               // uniqueMember.
               mGroupPropertyToAttributeMap.put("Groups", ATTR_UNIQUE_MEMBER);
               mGroupPropertyToAttributeMap.put("Users", ATTR_UNIQUE_MEMBER);

               mRealmInfoArr = resolveRealmInfos(dirInfos);
            }
            catch (EngineRuntimeException ere)
            {
               // EngineRuntimeException passes through unchanged, keeping its original code.
               throw (ere);
            }
            catch (Throwable t)
            {
               // Every other failure is wrapped with the unexpected-exception code, so only
               // EngineRuntimeException escapes.
               throw new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
            }
      }

}
