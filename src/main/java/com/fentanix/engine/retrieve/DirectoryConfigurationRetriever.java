/*
 * Loads the directory configurations attached to a domain in the GCD and turns them into engine
 * dependent objects. Two static maps are built when the class loads: one maps property names to
 * GCD attribute ids and value types, the other maps symbolic class names to specific GCD object
 * types. A call to the four-argument getDependentList passes through the inherited
 * getDependentList. That method first calls validateParentObject, which rejects any parent that is
 * not a Domain. It then uses getObjectType to fetch the parent's configurations collection, and
 * converts each child with the property map from getGCDPropertyMap.
 */
package com.fentanix.engine.retrieve;

import com.fentanix.api.admin.DirectoryConfiguration;
import com.fentanix.api.collection.EngineCollection;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.metadatacache.ObjectStoreCache;

import java.util.HashMap;
import java.util.Map;

/**
 * This class loads the DirectoryConfiguration dependents of a domain from the GCD.
 */
public class DirectoryConfigurationRetriever extends DependentGCDRetriever
{
    /**
     * Maps each property name to a GCDProperty holding the GCD attribute id and the Java type the
     * value is read as. The inherited getDependentList hands this map to convertToProperties for
     * every child, so only names present here can be loaded.
     */
    public static final Map GCDProperties = new HashMap();
    
    /**
     * Runs once when the class is loaded, so the map is fully filled before any retriever instance
     * can use it.
     */
    static
    {
        // The dependent's Id property is read from the child's own OBJECT_ID attribute, not from
        // the parent.
        DirectoryConfigurationRetriever.GCDProperties.put("Id", 
                new GCDHelper.GCDProperty(GCDAttributeId.OBJECT_ID, Id.class));
        DirectoryConfigurationRetriever.GCDProperties.put("ConnectionTimeout",
                new GCDHelper.GCDProperty(GCDAttributeId.CONNECTION_TIMEOUT, Integer.class));
        DirectoryConfigurationRetriever.GCDProperties.put("DirectoryServerHost",
                new GCDHelper.GCDProperty(GCDAttributeId.DIRECTORY_SERVER_HOST, String.class));
        // Unlike the other text-like settings, the password is typed as byte[], so callers receive
        // raw bytes rather than a String.
        DirectoryConfigurationRetriever.GCDProperties.put("DirectoryServerPassword",
                new GCDHelper.GCDProperty(GCDAttributeId.DIRECTORY_SERVER_PASSWORD, byte[].class));
        DirectoryConfigurationRetriever.GCDProperties.put("DirectoryServerPort",
                new GCDHelper.GCDProperty(GCDAttributeId.DIRECTORY_SERVER_PORT, Integer.class));
        DirectoryConfigurationRetriever.GCDProperties.put("DirectoryServerProviderClass",
                new GCDHelper.GCDProperty(GCDAttributeId.DIRECTORY_SERVER_PROVIDER_CLASS, String.class));
        DirectoryConfigurationRetriever.GCDProperties.put("DirectoryServerType",
                new GCDHelper.GCDProperty(GCDAttributeId.DIRECTORY_SERVER_TYPE, String.class));
        DirectoryConfigurationRetriever.GCDProperties.put("DirectoryServerUserName",
                new GCDHelper.GCDProperty(GCDAttributeId.DIRECTORY_SERVER_USER_NAME, String.class));
        DirectoryConfigurationRetriever.GCDProperties.put("DisplayName",
                new GCDHelper.GCDProperty(GCDAttributeId.DISPLAY_NAME, String.class));
        DirectoryConfigurationRetriever.GCDProperties.put("GroupBaseDN",
                new GCDHelper.GCDProperty(GCDAttributeId.GROUP_BASE_DN, String.class));
        DirectoryConfigurationRetriever.GCDProperties.put("GroupDisplayNameAttribute",
                new GCDHelper.GCDProperty(GCDAttributeId.GROUP_DISPLAY_NAME_ATTRIBUTE, String.class));
        DirectoryConfigurationRetriever.GCDProperties.put("GroupMembershipSearchFilter",
                new GCDHelper.GCDProperty(GCDAttributeId.GROUP_MEMBERSHIP_SEARCH_FILTER, String.class));
        DirectoryConfigurationRetriever.GCDProperties.put("GroupNameAttribute",
                new GCDHelper.GCDProperty(GCDAttributeId.GROUP_NAME_ATTRIBUTE, String.class));
        DirectoryConfigurationRetriever.GCDProperties.put("GroupSearchFilter",
                new GCDHelper.GCDProperty(GCDAttributeId.GROUP_SEARCH_FILTER, String.class));
        DirectoryConfigurationRetriever.GCDProperties.put("ReturnNameAsDN",
                new GCDHelper.GCDProperty(GCDAttributeId.RETURN_NAME_AS_DN, Boolean.class));
        DirectoryConfigurationRetriever.GCDProperties.put("SearchCrossForestGroupMembership",
                new GCDHelper.GCDProperty(GCDAttributeId.SEARCH_CROSS_FOREST_GROUP_MEMBERSHIP, Boolean.class));
        DirectoryConfigurationRetriever.GCDProperties.put("AllowEmailOrUPNShortNames",
                new GCDHelper.GCDProperty(GCDAttributeId.ALLOW_EMAIL_OR_UPN_SHORT_NAMES, Boolean.class));
        DirectoryConfigurationRetriever.GCDProperties.put("UserBaseDN",
                new GCDHelper.GCDProperty(GCDAttributeId.USER_BASE_DN, String.class));
        DirectoryConfigurationRetriever.GCDProperties.put("UserDisplayNameAttribute",
                new GCDHelper.GCDProperty(GCDAttributeId.USER_DISPLAY_NAME_ATTRIBUTE, String.class));
        DirectoryConfigurationRetriever.GCDProperties.put("UserNameAttribute",
                new GCDHelper.GCDProperty(GCDAttributeId.USER_NAME_ATTRIBUTE, String.class));
        DirectoryConfigurationRetriever.GCDProperties.put("UserSearchFilter",
                new GCDHelper.GCDProperty(GCDAttributeId.USER_SEARCH_FILTER, String.class));
        DirectoryConfigurationRetriever.GCDProperties.put("ActiveDirectorySiteDNS",
                new GCDHelper.GCDProperty(GCDAttributeId.ACTIVE_DIRECTORY_SITE_DNS, String.class));
        DirectoryConfigurationRetriever.GCDProperties.put("IsSSLEnabled",
                new GCDHelper.GCDProperty(GCDAttributeId.IS_SSL_ENABLED, Boolean.class));
        DirectoryConfigurationRetriever.GCDProperties.put("UserUniqueIDAttribute",
                new GCDHelper.GCDProperty(GCDAttributeId.USER_UNIQUE_ID_ATTRIBUTE, String.class));
        DirectoryConfigurationRetriever.GCDProperties.put("UserUniqueIDAttributeIsBinary",
                new GCDHelper.GCDProperty(GCDAttributeId.USER_UNIQUE_ID_ATTRIBUTE_IS_BINARY, Boolean.class));
        DirectoryConfigurationRetriever.GCDProperties.put("GroupUniqueIDAttribute",
                new GCDHelper.GCDProperty(GCDAttributeId.GROUP_UNIQUE_ID_ATTRIBUTE, String.class));
        DirectoryConfigurationRetriever.GCDProperties.put("GroupUniqueIDAttributeIsBinary",
                new GCDHelper.GCDProperty(GCDAttributeId.GROUP_UNIQUE_ID_ATTRIBUTE_IS_BINARY, Boolean.class));
        DirectoryConfigurationRetriever.GCDProperties.put("SearchDynamicGroup",
                new GCDHelper.GCDProperty(GCDAttributeId.SEARCH_DYNAMIC_GROUP, Boolean.class));
        DirectoryConfigurationRetriever.GCDProperties.put("DynamicGroupMemberAttribute",
                new GCDHelper.GCDProperty(GCDAttributeId.DYNAMIC_GROUP_MEMBER_ATTRIBUTE, String.class));
        DirectoryConfigurationRetriever.GCDProperties.put("DynamicGroupQueryAttribute",
                new GCDHelper.GCDProperty(GCDAttributeId.DYNAMIC_GROUP_QUERY_ATTRIBUTE, String.class));
        DirectoryConfigurationRetriever.GCDProperties.put("DynamicGroupObjectClass",
                new GCDHelper.GCDProperty(GCDAttributeId.DYNAMIC_GROUP_OBJECT_CLASS, String.class));
        DirectoryConfigurationRetriever.GCDProperties.put("RestrictMembershipToConfiguredRealms",
                new GCDHelper.GCDProperty(GCDAttributeId.RESTRICT_MEMBERSHIP_TO_CONFIGURED_REALMS, Boolean.class));
        DirectoryConfigurationRetriever.GCDProperties.put("GCHost",
                new GCDHelper.GCDProperty(GCDAttributeId.GC_HOST, String.class));
        DirectoryConfigurationRetriever.GCDProperties.put("GCPort",
                new GCDHelper.GCDProperty(GCDAttributeId.GC_PORT, String.class));
    }

    /**
     * Keys are the symbolic class names of the directory configuration variants, and values are
     * the matching GCD object types. Only the static getObjectType(String) reads it.
     */
    private static final Map NameToObjectType;
    
    static
    {
        // Assigned inside the static block rather than at the declaration; because the field is
        // final, this is its only assignment.
        NameToObjectType = new HashMap();
        
        // Lookups use exact, case-sensitive string matching, so a key must equal the symbolic
        // class name character for character.
        NameToObjectType.put("DirectoryConfiguration", GCDObjectType.DIRECTORY_CONFIGURATION);
        NameToObjectType.put("DirectoryConfigurationAD", GCDObjectType.DIRECTORY_CONFIGURATION_AD);
        NameToObjectType.put("DirectoryConfigurationSunOne", GCDObjectType.DIRECTORY_CONFIGURATION_SUNONE);
        NameToObjectType.put("DirectoryConfigurationIBM", GCDObjectType.DIRECTORY_CONFIGURATION_IBM);
        NameToObjectType.put("DirectoryConfigurationNovell", GCDObjectType.DIRECTORY_CONFIGURATION_NOVELL);
        NameToObjectType.put("DirectoryConfigurationAdam", GCDObjectType.DIRECTORY_CONFIGURATION_ADAM);
        NameToObjectType.put("DirectoryConfigurationCA", GCDObjectType.DIRECTORY_CONFIGURATION_CA);
        NameToObjectType.put("CmDirectoryConfigurationOID", GCDObjectType.DIRECTORY_CONFIGURATION_OID);
        NameToObjectType.put("CmDirectoryConfigurationDomino", GCDObjectType.DIRECTORY_CONFIGURATION_DOMINO);
        NameToObjectType.put("CmDirectoryConfigurationRadiantOne", GCDObjectType.DIRECTORY_CONFIGURATION_RADIANTONE);
        NameToObjectType.put("CmDirectoryConfigurationVMM", GCDObjectType.DIRECTORY_CONFIGURATION_VMM);
        NameToObjectType.put("CmDirectoryConfigurationConnections", GCDObjectType.DIRECTORY_CONFIGURATION_CONNECTIONS);
    }

    /**
     * Returns the shared static map itself rather than a copy. The same instance serves every
     * retriever and every child converted.
     */
    public Map       getGCDPropertyMap()
    {
        return DirectoryConfigurationRetriever.GCDProperties;
    }
    
    /**
     * This overridden method returns the type of object
     * that this class retrieves.
     * @return The GCDObjectType of the directory configurations collection
     */
    public GCDObjectType getObjectType()
    {
        // Names the collection type, not a single configuration type. The inherited getCollection
        // passes it to parentObj.getChildren, and the base loop runs only when exactly one such
        // collection comes back; its children are the individual configurations. For example, a
        // domain whose single collection holds three configurations yields three objects with
        // indexes 0, 1 and 2. Zero or two collections yield an empty list.
        return GCDObjectType.DIRECTORY_CONFIGURATIONS;
    }
    
    /**
     * This static variant takes the symbolic class name and
     * returns the corresponding GCDObjectType (used in GCD calls).
     * 
     * @param  name The current (symbolic) class name
     * @return The corresponding GCDObjectType enum 
     */
    public static GCDObjectType getObjectType(String name)
    {
        // Returns null for a name that is not a key, because HashMap.get returns null when the key
        // is missing. The cast is needed because the map is raw.
        return (GCDObjectType) DirectoryConfigurationRetriever.NameToObjectType.get(name);
    }
    
    /**
     * The inherited getDependentList calls this before it builds any identity or reads any
     * children. A wrong parent therefore fails before any work is done.
     */
    protected void validateParentObject(Id objType, String parentName)
    {
    	// parentName comes from GCDSchema.getObjectTypeName applied to the parent's OBJECT_TYPE,
    	// and the comparison with "Domain" is exact and case-sensitive.
    	if (!parentName.equals("Domain"))
    	{
			// We can only load DirectoryConfiguration objects wherever their parent is a domain.
    		throw new EngineRuntimeException(ExceptionCode.E_INVALID_OBJECT_TYPE,
    				objType);
    	}
    }
    
    /**
     * Entry point used by callers that know only the parent. It fixes the element class and the
     * parent property name used by the inherited builder.
     */
    protected EngineCollection getDependentList(ObjectStoreCache osc, int recLevel,
    		GCDObject parentObj, PropertyFilter filter)
    {
    	// The name "DirectoryConfigurations" becomes part of each dependent's identity, together
    	// with the parent's GlobalIdentity and the child's position. Changing it changes how every
    	// returned configuration is referenced.
    	return super.getDependentList(osc, recLevel, parentObj, filter,
    			DirectoryConfiguration.class, "DirectoryConfigurations");
    }
}
