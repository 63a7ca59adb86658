package com.fentanix.engine.security;

import com.fentanix.api.engine.DirectoryInfo;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.util.Logger;

/**
 * Sun One LDAP settings. The constructor only assigns inherited attribute names and flags, and
 * initializeProvider fills the property maps.
 */
public class SunOneProvider extends BaseDirectoryProvider
{

    private static final Logger logger = Logger.getLogger(SunOneProvider.class, SubSystem.Security);

    public SunOneProvider()
    {
        DIRECTORY_PROVIDER_NAME = "SunOne";

        ATTR_CN = "cn";
        ATTR_DISTINGUISHED_NAME = "entrydn";
        
        // In Sun One groups and principals have nsuniqueid instead of objectsid
        DEFAULT_ATTR_OBJECT_SID = "nsuniqueid";
        // In Sun One groups do not have memberof attribute
        ATTR_MEMBER_OF = "uniqueMember";
        // In Sun One groups do not have member attribute
        // we will use uniqueMember attribute in its place
        ATTR_UNIQUE_MEMBER = "uniqueMember";

        ATTR_MEMBER = "member";

        ATTR_EMAIL = "mail";

        /*
         * Attributes used when checking an entry as a group or user
         */
        // For checking an entry as the User Object class
        ATTR_OBJECT_CLASS = "objectClass";

        // For searching user objects
        ATTR_ENTRY_PERSON = "person";
        // For a group object
        ATTR_ENTRY_GROUP_OF_NAMES = "groupOfNames";
        ATTR_ENTRY_GROUP_OF_UNIQUE_NAMES = "groupOfUniqueNames";

        /*
         * Attributes Related to LDAP Referral Support
         */
        // Naming Context
        NAMING_CONTEXTS = "namingContexts";

        /*
         * Referral Support
         */
        SECURITY_SUPPORT_REFERRAL = "com.fentanix.security.SunONE.SupportReferral";
        mSupportReferral = false;
        
        /*
         * Are user objects stored as attributes of their group(s), like NT/NotesSource/etc
         * or are the group(s) stored as an attribute of the user ala Active Directory, 
         * or both?
         */
        // In Sun One only groups have an attribute which lists members
        mIsMembershipAttr = false;

        hasAttrUniqueMemebr = true;
        
        //set defaultLdapPageSize
        defaultLdapPageSize = 999;

        setSidDashIndexes(new Integer[] {11, 15,19});   // SunOne

        // server-side sort control can be disabled through a system property
        String sssControl = System.getProperty("com.fentanix.security.ldap.serversidesortcontrol.usage");
        // Only the value "false", in any case, disables server-side sort. An unset property or any
        // other value leaves the inherited setting.
        if (sssControl != null && sssControl.equalsIgnoreCase("false"))
            serverSideSortControlDisabled= true;
    }
    
    @Override
    public void initializeProvider(DirectoryInfo[] dirInfos)
    {
       try
        {
            //populate attribute maps
            //map Filenet FQN constant to LDAP attribute
            mUserPropertyToAttributeMap.put("Name", ATTR_DISTINGUISHED_NAME);
            mUserPropertyToAttributeMap.put("DistinguishedName", ATTR_DISTINGUISHED_NAME);
            mUserPropertyToAttributeMap.put("Email", ATTR_EMAIL);
            mUserPropertyToAttributeMap.put("MemberOfGroups", ATTR_DISTINGUISHED_NAME);
            //map Filenet FQN constant to LDAP attribute
            mGroupPropertyToAttributeMap.put("Name", ATTR_DISTINGUISHED_NAME);
            mGroupPropertyToAttributeMap.put("DistinguishedName", ATTR_DISTINGUISHED_NAME);
            mGroupPropertyToAttributeMap.put("MemberOfGroups", ATTR_DISTINGUISHED_NAME);
            mGroupPropertyToAttributeMap.put("Groups", ATTR_UNIQUE_MEMBER);
            mGroupPropertyToAttributeMap.put("Users", ATTR_UNIQUE_MEMBER);

            //resolve and store realm info
            mRealmInfoArr = resolveRealmInfos(dirInfos);
        }
        catch (EngineRuntimeException ex)
        {
            // Engine exceptions are rethrown unchanged, keeping their codes. Anything else, Errors
            // included, is wrapped as E_UNEXPECTED_EXCEPTION.
            throw ex;
        }
        catch (Throwable t)
        {
            throw new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
        }

        
    }

}
