/*
 * Supplies default settings for directory providers, search providers and content storage as
 * public static fields, and files each constant field in valueByNameMap under a key spelled like
 * that field, so a default can be fetched by name through getValueByName. Class initialization
 * drives the flow: the static block calls initializeValueByName once to fill the map, and after
 * that this class only reads it. A lookup turns the stored object into text with toString, so
 * String entries come back unchanged and the three Boolean entries come back as the text false.
 * The per-provider blocks share one shape of user and group attributes and LDAP search filters,
 * and each non-empty filter takes the looked-up value in its {0} slot.
 */
package com.fentanix.engine.metadatacache;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds default values for directory, search-provider and storage settings, both as fields and
 * through a lookup by field name. The String fields are compile-time constants, so other classes
 * compile their values in. Changing one here takes effect there only once those classes are
 * rebuilt, while lookups by name read this class's current value.
 */
public class StringDefaultValueConstants {
	
	/**
	 * Filed under its own field name, so getValueByName("FN_REPOSITORY_TYPE_DB") returns FNDB and
	 * the FS key returns FNFS. The values are case-sensitive text, and nothing here trims or
	 * normalizes them.
	 */
	public static final String FN_REPOSITORY_TYPE_DB = "FNDB";
    public static final String FN_REPOSITORY_TYPE_FS = "FNFS";
    /**
     * The leading # and the hyphen are part of the value; neither the field nor getValueByName
     * strips or changes them.
     */
    public static final String CREATOR_OWNER_PN = "#CREATOR-OWNER";

	// Search Provider
    public static final String SP_ACTIVE_DIRECTORY_UNIQUE_ID = "objectSid";
    /**
     * Each SP_ prefix has three fields: a unique-ID attribute, a user display-name attribute and a
     * group display-name attribute. Of the 18 display-name fields in this group, 16 hold cn.
     */
    public static final String SP_ACTIVE_DIRECTORY_USER_DISPLAY_NAME = "cn";
    public static final String SP_ACTIVE_DIRECTORY_GROUP_DISPLAY_NAME = "cn";
    /**
     * Each SP_ unique-ID value here equals the USER_UNIQUE_ID_ATTRIBUTE_ value of the matching
     * per-provider block below; for example, this field and USER_UNIQUE_ID_ATTRIBUTE_IBM are both
     * ibm-entryuuid. Nothing ties the pair together, so an edit to one must be repeated in the
     * other to keep them equal.
     */
    public static final String SP_IBM_TIVOLI_UNIQUE_ID = "ibm-entryuuid";
    public static final String SP_IBM_TIVOLI_USER_DISPLAY_NAME = "cn";
    public static final String SP_IBM_TIVOLI_GROUP_DISPLAY_NAME = "cn";
    /**
     * guID keeps its mixed case as written. LDAP matches attribute names without regard to case,
     * so the spelling changes only the text that callers receive.
     */
    public static final String SP_NOVELL_EDIRECTORY_UNIQUE_ID = "guID";
    public static final String SP_NOVELL_EDIRECTORY_USER_DISPLAY_NAME = "cn";
    public static final String SP_NOVELL_EDIRECTORY_GROUP_DISPLAY_NAME = "cn";
    /**
     * Equals both _SUNONE unique-ID fields below. As with every SP_ pair, the value is written
     * twice rather than shared.
     */
    public static final String SP_SUNONE_UNIQUE_ID = "nsuniqueid";
    public static final String SP_SUNONE_USER_DISPLAY_NAME = "cn";
    public static final String SP_SUNONE_GROUP_DISPLAY_NAME = "cn";
    /**
     * SP_ACTIVE_DIRECTORY_ and SP_ADAM_ both use objectSid for the unique ID, but in separate
     * fields, so changing one prefix's default leaves the other as it was.
     */
    public static final String SP_ADAM_UNIQUE_ID = "objectSid";
    public static final String SP_ADAM_USER_DISPLAY_NAME = "cn";
    public static final String SP_ADAM_GROUP_DISPLAY_NAME = "cn";
    /**
     * All three SP_CA_ETRUST_ fields hold cn, so for this prefix the unique-ID default and both
     * display-name defaults name one attribute.
     */
    public static final String SP_CA_ETRUST_UNIQUE_ID = "cn";
    public static final String SP_CA_ETRUST_USER_DISPLAY_NAME = "cn";
    public static final String SP_CA_ETRUST_GROUP_DISPLAY_NAME = "cn";
    /**
     * orclguid is also the user and group unique-ID default of the _OID block below.
     */
    public static final String SP_OID_UNIQUE_ID = "orclguid";
    public static final String SP_OID_USER_DISPLAY_NAME = "cn";
    public static final String SP_OID_GROUP_DISPLAY_NAME = "cn";
    public static final String SP_DOMINO_UNIQUE_ID = "dominounid";
    /**
     * Domino is the only provider whose default display name is displayName; all the others here
     * use cn.
     */
    public static final String SP_DOMINO_USER_DISPLAY_NAME = "displayName";
    public static final String SP_DOMINO_GROUP_DISPLAY_NAME = "displayName";
    /**
     * uuid is also the user and group unique-ID default of the _RADIANTONE block below.
     */
    public static final String SP_RADIANTONE_UNIQUE_ID = "uuid";
    public static final String SP_RADIANTONE_USER_DISPLAY_NAME = "cn";
    public static final String SP_RADIANTONE_GROUP_DISPLAY_NAME = "cn";
	
	/**
	 * The XML declaration names UTF-16, so if this text is turned into bytes, those bytes must be
	 * UTF-16 to agree with it. The ConnectionString value is empty by default.
	 */
	public static final String FCD_GENERIC_CONFIGURATION_PARAMETERS = "<?xml version=\"1.0\" encoding=\"UTF-16\"?><FnProviderAttributes>   <FnProviderAttribute Name=\"ConnectionString\" Id=\"400\" >       <AttrValue Datatype=\"string\" ></AttrValue>   </FnProviderAttribute></FnProviderAttributes>";
	
	/**
	 * The empty strings below are real entries, not absent ones: getValueByName returns "" for
	 * these names. Only DS_TYPE_GENERIC has a non-empty generic default.
	 */
	public static final String DS_HOST = "";
	/**
	 * Empty, so the generic block names no provider class. Every named block below, _VMM and
	 * _CONNECTIONS included, gives a fully qualified class name instead.
	 */
	public static final String DS_PROVIDER_CLASS_GENERIC = "";
	public static final String DS_TYPE_GENERIC = "GenericType";
	public static final String USER_DISPLAY_NAME_GENERIC = "";
	/**
	 * The generic block defines no unique-ID attribute fields. getValueByName therefore returns
	 * null for USER_UNIQUE_ID_ATTRIBUTE_GENERIC and GROUP_UNIQUE_ID_ATTRIBUTE_GENERIC, while the
	 * generic names that do exist return an empty string.
	 */
	public static final String USER_NAME_ATTRIBUTE_GENERIC = "";
	public static final String USER_SEARCH_FILTER_GENERIC = "";
	public static final String GROUP_DISPLAY_NAME_GENERIC = "";
	/**
	 * The empty generic filters have no {0} slot, unlike every non-empty filter in this class.
	 */
	public static final String GROUP_MEMBERSHIP_SEARCH_FILTER_GENERIC = "";
	public static final String GROUP_NAME_ATTRIBUTE_GENERIC = "";
	public static final String GROUP_SEARCH_FILTER_GENERIC = "";

	/**
	 * Provider classes are named by string, so moving or renaming one of those classes is not
	 * caught at compile time.
	 */
	public static final String DS_PROVIDER_CLASS_AD = "com.fentanix.engine.security.ActiveDirectoryProvider";
	/**
	 * The type codes mix case styles across blocks, for example AD, SunOne and CONNECTIONS. Each
	 * is kept exactly as written, so callers get it with its own casing.
	 */
	public static final String DS_TYPE_AD = "AD";
	/**
	 * The name attribute agrees with the attribute that USER_SEARCH_FILTER_AD tests against {0};
	 * both are samAccountName. Every block here keeps that agreement between name attribute and
	 * search filter, for users and for groups, so changing one without the other would make them
	 * test different attributes.
	 */
	public static final String USER_NAME_ATTRIBUTE_AD = "samAccountName";
	public static final String USER_DISPLAY_NAME_AD = "cn";
	/**
	 * {0} is the slot for the name being looked up. The user and group filters differ only in
	 * objectClass, so each search matches only entries of its own kind.
	 */
	public static final String USER_SEARCH_FILTER_AD = "(&(samAccountName={0})(objectClass=user))";
	/**
	 * Same value as SP_ACTIVE_DIRECTORY_UNIQUE_ID, but the search-provider fields and these
	 * per-provider fields are not linked. Changing one set leaves the other as it was, and the
	 * same holds for every provider.
	 */
	public static final String USER_UNIQUE_ID_ATTRIBUTE_AD = "objectSid";
	/**
	 * Users and groups share samAccountName as the name attribute only in this block; every other
	 * named block uses cn for group names.
	 */
	public static final String GROUP_NAME_ATTRIBUTE_AD = "samAccountName";
	public static final String GROUP_DISPLAY_NAME_AD = "cn";
	/**
	 * Worked example: with sales in the {0} slot this reads
	 * (&(samAccountName=sales)(objectClass=group)), which matches only group entries whose
	 * samAccountName is sales.
	 */
	public static final String GROUP_SEARCH_FILTER_AD = "(&(samAccountName={0})(objectClass=group))";
	/**
	 * Active Directory is the only named provider here whose default membership filter is empty.
	 */
	public static final String GROUP_MEMBERSHIP_SEARCH_FILTER_AD = "";
	/**
	 * In every block that gives both, the group unique-ID default equals the user one, as here.
	 */
	public static final String GROUP_UNIQUE_ID_ATTRIBUTE_AD = "objectSid";

	/**
	 * In the _SUNONE block user lookups use uid and group lookups use cn, so the two kinds of
	 * search test different attributes.
	 */
	public static final String DS_PROVIDER_CLASS_SUNONE = "com.fentanix.engine.security.SunOneProvider";
	public static final String DS_TYPE_SUNONE = "SunOne";
	public static final String USER_DISPLAY_NAME_SUNONE = "cn";
	public static final String USER_NAME_ATTRIBUTE_SUNONE = "uid";
	/**
	 * Worked example: with user1 in the {0} slot this becomes (&(objectClass=person)(uid=user1)).
	 * The attribute tested is the same uid that USER_NAME_ATTRIBUTE_SUNONE gives.
	 */
	public static final String USER_SEARCH_FILTER_SUNONE = "(&(objectClass=person)(uid={0}))";
	public static final String USER_UNIQUE_ID_ATTRIBUTE_SUNONE = "nsuniqueid";
	public static final String GROUP_DISPLAY_NAME_SUNONE = "cn";
	/**
	 * Matches only groupOfUniqueNames entries, through uniqueMember, so a groupOfNames entry that
	 * lists the value under member is not found by this default. The {0} slot holds the member
	 * value being searched for.
	 */
	public static final String GROUP_MEMBERSHIP_SEARCH_FILTER_SUNONE = "(&(objectClass=groupOfUniqueNames)(uniqueMember={0}))";
	public static final String GROUP_NAME_ATTRIBUTE_SUNONE = "cn";
	/**
	 * Group search is limited to groupOfUniqueNames, the same class that the membership filter
	 * above tests.
	 */
	public static final String GROUP_SEARCH_FILTER_SUNONE = "(&(objectClass=groupOfUniqueNames)(cn={0}))";
	public static final String GROUP_UNIQUE_ID_ATTRIBUTE_SUNONE = "nsuniqueid";

	/**
	 * The _IBM group search and membership filters accept both groupOfNames and
	 * groupOfUniqueNames, while _SUNONE and _NOVELL each accept only one of the two.
	 */
	public static final String DS_PROVIDER_CLASS_IBM = "com.fentanix.engine.security.IBMTivoliProvider";
	public static final String DS_TYPE_IBM = "IBM";
	public static final String USER_NAME_ATTRIBUTE_IBM = "cn";
	/**
	 * Worked example: with user1 in the {0} slot this reads (&(objectClass=person)(cn=user1)),
	 * testing the same cn that USER_NAME_ATTRIBUTE_IBM gives.
	 */
	public static final String USER_SEARCH_FILTER_IBM = "(&(objectClass=person)(cn={0}))";
	public static final String USER_DISPLAY_NAME_IBM = "cn";
	public static final String USER_UNIQUE_ID_ATTRIBUTE_IBM = "ibm-entryuuid";
	public static final String GROUP_DISPLAY_NAME_IBM = "cn";
	/**
	 * Both {0} slots take the same argument. One member value is matched against member in
	 * groupOfNames entries and against uniqueMember in groupOfUniqueNames entries.
	 */
	public static final String GROUP_MEMBERSHIP_SEARCH_FILTER_IBM = "(|(&(objectclass=groupOfNames)(member={0}))(&(objectclass=groupOfUniqueNames)(uniqueMember={0})))";
	public static final String GROUP_NAME_ATTRIBUTE_IBM = "cn";
	/**
	 * The cn test is joined by AND to an OR of two object classes, so an entry matches when its cn
	 * equals the argument and it is either kind of group. The _CA and _OID blocks carry this exact
	 * text as well.
	 */
	public static final String GROUP_SEARCH_FILTER_IBM = "(&(cn={0})(|(objectClass=groupOfNames)(objectClass=groupOfUniqueNames)))";
	public static final String GROUP_UNIQUE_ID_ATTRIBUTE_IBM = "ibm-entryuuid";

	/**
	 * The _NOVELL block accepts only groupOfNames groups and finds membership through member.
	 */
	public static final String DS_PROVIDER_CLASS_NOVELL = "com.fentanix.engine.security.EDirectoryProvider";
	public static final String DS_TYPE_NOVELL = "Novell";
	public static final String USER_NAME_ATTRIBUTE_NOVELL = "cn";
	public static final String USER_SEARCH_FILTER_NOVELL = "(&(objectClass=person)(cn={0}))";
	public static final String USER_DISPLAY_NAME_NOVELL = "cn";
	public static final String USER_UNIQUE_ID_ATTRIBUTE_NOVELL = "guID";
	public static final String GROUP_DISPLAY_NAME_NOVELL = "cn";
	/**
	 * With a member value in the {0} slot, this matches groupOfNames entries that list it under
	 * member. The _DOMINO membership filter has the same two terms in the other order, and order
	 * inside & does not change the result.
	 */
	public static final String GROUP_MEMBERSHIP_SEARCH_FILTER_NOVELL = "(&(objectClass=groupOfNames)(member={0}))";
	public static final String GROUP_NAME_ATTRIBUTE_NOVELL = "cn";
	public static final String GROUP_SEARCH_FILTER_NOVELL = "(&(objectClass=groupOfNames)(cn={0}))";
	public static final String GROUP_UNIQUE_ID_ATTRIBUTE_NOVELL = "guID";
	
	/**
	 * Here the type code comes before the provider class, the reverse of every other block. All
	 * these fields are constants, so declaration order changes no value.
	 */
	public static final String DS_TYPE_ADAM = "ADAM";
	public static final String DS_PROVIDER_CLASS_ADAM = "com.fentanix.engine.security.AdamDirectoryProvider";
	public static final String USER_DISPLAY_NAME_ADAM = "cn";
	public static final String USER_NAME_ATTRIBUTE_ADAM = "cn";
	public static final String USER_SEARCH_FILTER_ADAM = "(&(objectClass=person)(cn={0}))";
	public static final String USER_UNIQUE_ID_ATTRIBUTE_ADAM = "objectSid";
	public static final String GROUP_DISPLAY_NAME_ADAM = "cn";
	/**
	 * The _ADAM group filters test objectClass=group, the class the _AD group search uses, but
	 * they match group names by cn rather than samAccountName.
	 */
	public static final String GROUP_MEMBERSHIP_SEARCH_FILTER_ADAM = "(&(objectClass=group)(member={0}))";
	public static final String GROUP_NAME_ATTRIBUTE_ADAM = "cn";
	public static final String GROUP_SEARCH_FILTER_ADAM = "(&(objectClass=group)(cn={0}))";
	public static final String GROUP_UNIQUE_ID_ATTRIBUTE_ADAM = "objectSid";

	/**
	 * The _CA block holds the only Boolean fields in the class, three in all, and each defaults to
	 * false.
	 */
	public static final String DS_PROVIDER_CLASS_CA = "com.fentanix.engine.security.ETrustProvider";
	public static final String DS_TYPE_CA = "CA";
	public static final String USER_NAME_ATTRIBUTE_CA = "cn";
	public static final String USER_DISPLAY_NAME_CA = "cn";
	/**
	 * Terms inside an & filter can come in any order without changing which entries match. This
	 * filter therefore selects the same entries as the (&(objectClass=person)(cn={0})) form used
	 * by the _IBM, _NOVELL, _ADAM and _OID blocks.
	 */
	public static final String USER_SEARCH_FILTER_CA = "(&(cn={0})(objectClass=person))";
	/**
	 * The unique ID here is cn, the same attribute used for the name and display name, and it is
	 * marked non-binary. Every other provider uses a separate identifier attribute.
	 */
	public static final String USER_UNIQUE_ID_ATTRIBUTE_CA = "cn";
	/**
	 * Declared as Boolean, not boolean, so it is not a compile-time constant: other classes read
	 * the field at run time instead of compiling false in, and getValueByName returns the text
	 * false for it.
	 */
	public static final Boolean USER_UNIQUE_ID_ATTRIBUTE_IS_BINARY_CA = false;
	public static final String GROUP_NAME_ATTRIBUTE_CA = "cn";
	public static final String GROUP_DISPLAY_NAME_CA = "cn";
	public static final String GROUP_SEARCH_FILTER_CA = "(&(cn={0})(|(objectClass=groupOfNames)(objectClass=groupOfUniqueNames)))";
	/**
	 * Same text as GROUP_MEMBERSHIP_SEARCH_FILTER_OID. GROUP_MEMBERSHIP_SEARCH_FILTER_IBM matches
	 * the same entries with its terms in another order and objectclass in lower case, which LDAP
	 * treats alike.
	 */
	public static final String GROUP_MEMBERSHIP_SEARCH_FILTER_CA = "(|(&(member={0})(objectClass=groupOfNames))(&(uniqueMember={0})(objectClass=groupOfUniqueNames)))";
	public static final String GROUP_UNIQUE_ID_ATTRIBUTE_CA = "cn";
	public static final Boolean GROUP_UNIQUE_ID_ATTRIBUTE_IS_BINARY_CA = false;
	/**
	 * Dynamic-group search defaults to off. CA is the only provider with dynamic-group defaults in
	 * this class.
	 */
	public static final Boolean SEARCH_DYNAMIC_GROUP_CA = false;
	/**
	 * The three dynamic-group fields name a member attribute, a query attribute and an object
	 * class. They hold values even though SEARCH_DYNAMIC_GROUP_CA defaults to false.
	 */
	public static final String DYNAMIC_GROUP_MEMBER_ATTRIBUTE_CA = "uniqueMember";
	public static final String DYNAMIC_GROUP_QUERY_ATTRIBUTE_CA = "dxMemberURL";
	public static final String DYNAMIC_GROUP_OBJECT_CLASS_CA = "dxDynamicGroupOfUniqueNames";

	/**
	 * The _OID group search and membership filters are identical to the _CA ones. The _OID block
	 * differs in the term order of its user filter and in its orclguid unique IDs.
	 */
	public static final String DS_PROVIDER_CLASS_OID = "com.fentanix.engine.security.OIDProvider";
	public static final String DS_TYPE_OID = "OID";
	public static final String USER_DISPLAY_NAME_OID = "cn";
	public static final String USER_NAME_ATTRIBUTE_OID = "cn";
	public static final String USER_SEARCH_FILTER_OID = "(&(objectClass=person)(cn={0}))";
	public static final String USER_UNIQUE_ID_ATTRIBUTE_OID = "orclguid";
	public static final String GROUP_DISPLAY_NAME_OID = "cn";
	public static final String GROUP_MEMBERSHIP_SEARCH_FILTER_OID = "(|(&(member={0})(objectClass=groupOfNames))(&(uniqueMember={0})(objectClass=groupOfUniqueNames)))";
	public static final String GROUP_NAME_ATTRIBUTE_OID = "cn";
	public static final String GROUP_SEARCH_FILTER_OID = "(&(cn={0})(|(objectClass=groupOfNames)(objectClass=groupOfUniqueNames)))";
	public static final String GROUP_UNIQUE_ID_ATTRIBUTE_OID = "orclguid";

	/**
	 * The _DOMINO block finds users and groups by cn but takes display names from displayName, so
	 * the attribute an entry is found by differs from the one shown.
	 */
	public static final String DS_PROVIDER_CLASS_DOMINO = "com.fentanix.engine.security.DominoProvider";
	public static final String DS_TYPE_DOMINO = "Domino";
	public static final String USER_DISPLAY_NAME_DOMINO = "displayName";
	public static final String USER_NAME_ATTRIBUTE_DOMINO = "cn";
	public static final String USER_SEARCH_FILTER_DOMINO = "(&(cn={0})(objectClass=person))";
	public static final String USER_UNIQUE_ID_ATTRIBUTE_DOMINO = "dominounid";
	public static final String GROUP_DISPLAY_NAME_DOMINO = "displayName";
	/**
	 * Only groupOfNames entries with a matching member value qualify; this default does not search
	 * groupOfUniqueNames groups.
	 */
	public static final String GROUP_MEMBERSHIP_SEARCH_FILTER_DOMINO = "(&(member={0})(objectClass=groupOfNames))";
	public static final String GROUP_NAME_ATTRIBUTE_DOMINO = "cn";
	public static final String GROUP_SEARCH_FILTER_DOMINO = "(&(cn={0})(objectClass=groupOfNames))";
	public static final String GROUP_UNIQUE_ID_ATTRIBUTE_DOMINO = "dominounid";
	
	/**
	 * The _RADIANTONE block uses uid for user names, like _SUNONE, and uuid for both unique IDs.
	 */
	public static final String DS_PROVIDER_CLASS_RADIANTONE = "com.fentanix.engine.security.RadiantOneProvider";
	public static final String DS_TYPE_RADIANTONE = "RadiantOne";
	public static final String USER_DISPLAY_NAME_RADIANTONE = "cn";
	public static final String USER_NAME_ATTRIBUTE_RADIANTONE = "uid";
	public static final String USER_SEARCH_FILTER_RADIANTONE = "(&(objectClass=person)(uid={0}))";
	public static final String USER_UNIQUE_ID_ATTRIBUTE_RADIANTONE = "uuid";
	public static final String GROUP_DISPLAY_NAME_RADIANTONE = "cn";
	/**
	 * Unlike the other membership filters, this one has no objectClass term. It matches any entry
	 * whose member or uniqueMember equals the argument.
	 */
	public static final String GROUP_MEMBERSHIP_SEARCH_FILTER_RADIANTONE = "(|(member={0})(uniqueMember={0}))";
	public static final String GROUP_NAME_ATTRIBUTE_RADIANTONE = "cn";
	/**
	 * Accepts three group object classes, including group, which the other multi-class group
	 * filters here do not.
	 */
	public static final String GROUP_SEARCH_FILTER_RADIANTONE = "(&(cn={0})(|(objectClass=groupOfNames)(objectClass=groupOfUniqueNames)(objectClass=group)))";
	public static final String GROUP_UNIQUE_ID_ATTRIBUTE_RADIANTONE = "uuid";

	/**
	 * VMM and Connections have only a class and a type. Looking up attribute or filter defaults
	 * for them by name returns null.
	 */
	public static final String DS_PROVIDER_CLASS_VMM = "com.fentanix.engine.security.VMMProvider";
	public static final String DS_TYPE_VMM = "VMM";

	public static final String DS_PROVIDER_CLASS_CONNECTIONS = "com.fentanix.engine.security.ConnectionsProvider";
	public static final String DS_TYPE_CONNECTIONS = "CONNECTIONS";

	public static final String DEFAULT_AUDITED_DELETE_PREFIX = "FileNetP8";

	// Storage
	public static final String DEFAULT_IICE_FCD_IMPLEMENTATION_CLASS = "com.fentanix.engine.content.fcprovider.iice.IICEFCP";
	/**
	 * Every _FCD_IMPLEMENTATION_CLASS value follows one pattern: a package under
	 * com.fentanix.engine.content.fcprovider and a class name ending in FCP.
	 */
	public static final String DEFAULT_CMOD_FCD_IMPLEMENTATION_CLASS = "com.fentanix.engine.content.fcprovider.cmod.CMODFCP";
	public static final String DEFAULT_IS_FCD_IMPLEMENTATION_CLASS = "com.fentanix.engine.content.fcprovider.is.ImageServicesFCP";
	public static final String DEFAULT_CENTERA_FCD_IMPLEMENTATION_CLASS = "com.fentanix.engine.content.fcprovider.centera.CenteraFCP";
	public static final String DEFAULT_SNAPLOCK_FCD_IMPLEMENTATION_CLASS = "com.fentanix.engine.content.fcprovider.fsb.SnaplockFCP";
	public static final String DEFAULT_TIVOLI_FCD_IMPLEMENTATION_CLASS = "com.fentanix.engine.content.fcprovider.tsm.TsmFCP";
	public static final String DEFAULT_HITACHI_FCD_IMPLEMENTATION_CLASS = "com.fentanix.engine.content.fcprovider.hcp.HitachiFCP";
	/**
	 * _ATMOS and _ISILON name the same generic class, so both defaults select one implementation.
	 * Because they are separate fields, either can be pointed elsewhere without touching the
	 * other.
	 */
	public static final String DEFAULT_ATMOS_FCD_IMPLEMENTATION_CLASS = "com.fentanix.engine.content.fcprovider.generic.GenericFCP";
	public static final String DEFAULT_ISILON_FCD_IMPLEMENTATION_CLASS = "com.fentanix.engine.content.fcprovider.generic.GenericFCP";

	/**
	 * The two viewer defaults are the plain words plugin and applet, and the language default is
	 * the three-letter code ENU. This class stores them as text and checks none of them.
	 */
	public static final String DEFAULT_CMOD_AFP_VIEWER = "plugin";
	public static final String DEFAULT_CMOD_LINE_VIEWER = "applet";
	public static final String DEFAULT_CMOD_LANGUAGE = "ENU";

	/**
	 * Same text as DEFAULT_AUDITED_DELETE_PREFIX, but a separate field, so changing one does not
	 * change the other.
	 */
	public static final String DEFAULT_TSM_APPLICATION_TYPE = "FileNetP8";

	/**
	 * Two port ranges joined by a colon: 9451-9499 and 49152-65535, the second being the standard
	 * dynamic port range. Counting both ends, that is 49 and 16384 ports.
	 */
	public static final String DEFAULT_IBM_TEXT_SEARCH_PORT_RANGE = "9451-9499:49152-65535";
	
	/**
	 * A MIME type with no charset parameter; getValueByName returns the whole string, slash
	 * included.
	 */
	public static final String TEXT_EXTRACTION_TARGET_TYPE = "text/plain";
		 
 	
	// Initializing map of name/value pairs
	protected static final HashMap valueByNameMap = new HashMap();
	static {
		// Static initializers run in text order, so this block runs after every field above it is
		// set. The String fields are compile-time constants and would be in place anyway, but the
		// three Boolean fields are boxed at run time. If this block moved above them, their keys
		// would map to null. The map field must also stay declared before this block, or the block
		// would fill a map that does not exist yet.
		initializeValueByName(valueByNameMap);
	}

	// Util method
	public static String getValueByName(final String constantName) {
		// Keys are the field names spelled exactly, case-sensitive; for example "DS_TYPE_AD" gives
		// "AD". A name that was never put returns null, while the generic entries return an empty
		// string. That lets a caller tell an unknown name from a known name with no default. This
		// class writes the map only during class initialization, which the JVM finishes before any
		// caller can reach this method.
		final Object value = valueByNameMap.get(constantName);
		// For a String entry toString returns that same String; for the Boolean entries it gives
		// the text false. The null check returns null for a name with no entry instead of
		// throwing. A null constantName also ends here, because HashMap.get accepts a null key and
		// finds nothing under it.
		return value == null ? null : value.toString();
	}
	
	// Name/value pairs
	private static void initializeValueByName(final Map map) {
		// Each key is a literal copy of a field name. Renaming a field does not rename its key. A
		// new constant cannot be reached through getValueByName until a matching put is added
		// here. A repeated key would silently replace the earlier value.
		map.put("FN_REPOSITORY_TYPE_DB", StringDefaultValueConstants.FN_REPOSITORY_TYPE_DB);
		map.put("FN_REPOSITORY_TYPE_FS", StringDefaultValueConstants.FN_REPOSITORY_TYPE_FS);
		map.put("CREATOR_OWNER_PN", StringDefaultValueConstants.CREATOR_OWNER_PN);
		// The whole XML text is stored as one value, so a lookup returns it unparsed, declaration
		// included.
		map.put("FCD_GENERIC_CONFIGURATION_PARAMETERS", StringDefaultValueConstants.FCD_GENERIC_CONFIGURATION_PARAMETERS);
		// SearchProvider
		map.put("SP_ACTIVE_DIRECTORY_UNIQUE_ID", StringDefaultValueConstants.SP_ACTIVE_DIRECTORY_UNIQUE_ID);
		// The SP_ entries are put three per provider in the same order as their fields, 27 puts in
		// all.
		map.put("SP_ACTIVE_DIRECTORY_USER_DISPLAY_NAME", StringDefaultValueConstants.SP_ACTIVE_DIRECTORY_USER_DISPLAY_NAME);
		map.put("SP_ACTIVE_DIRECTORY_GROUP_DISPLAY_NAME", StringDefaultValueConstants.SP_ACTIVE_DIRECTORY_GROUP_DISPLAY_NAME);
		map.put("SP_IBM_TIVOLI_UNIQUE_ID", StringDefaultValueConstants.SP_IBM_TIVOLI_UNIQUE_ID);
		map.put("SP_IBM_TIVOLI_USER_DISPLAY_NAME", StringDefaultValueConstants.SP_IBM_TIVOLI_USER_DISPLAY_NAME);
		map.put("SP_IBM_TIVOLI_GROUP_DISPLAY_NAME", StringDefaultValueConstants.SP_IBM_TIVOLI_GROUP_DISPLAY_NAME);
		map.put("SP_NOVELL_EDIRECTORY_UNIQUE_ID", StringDefaultValueConstants.SP_NOVELL_EDIRECTORY_UNIQUE_ID);
		map.put("SP_NOVELL_EDIRECTORY_USER_DISPLAY_NAME", StringDefaultValueConstants.SP_NOVELL_EDIRECTORY_USER_DISPLAY_NAME);
		map.put("SP_NOVELL_EDIRECTORY_GROUP_DISPLAY_NAME", StringDefaultValueConstants.SP_NOVELL_EDIRECTORY_GROUP_DISPLAY_NAME);
		map.put("SP_SUNONE_UNIQUE_ID", StringDefaultValueConstants.SP_SUNONE_UNIQUE_ID);
		map.put("SP_SUNONE_USER_DISPLAY_NAME", StringDefaultValueConstants.SP_SUNONE_USER_DISPLAY_NAME);
		map.put("SP_SUNONE_GROUP_DISPLAY_NAME", StringDefaultValueConstants.SP_SUNONE_GROUP_DISPLAY_NAME);
		map.put("SP_ADAM_UNIQUE_ID", StringDefaultValueConstants.SP_ADAM_UNIQUE_ID);
		map.put("SP_ADAM_USER_DISPLAY_NAME", StringDefaultValueConstants.SP_ADAM_USER_DISPLAY_NAME);
		map.put("SP_ADAM_GROUP_DISPLAY_NAME", StringDefaultValueConstants.SP_ADAM_GROUP_DISPLAY_NAME);
		map.put("SP_CA_ETRUST_UNIQUE_ID", StringDefaultValueConstants.SP_CA_ETRUST_UNIQUE_ID);
		map.put("SP_CA_ETRUST_USER_DISPLAY_NAME", StringDefaultValueConstants.SP_CA_ETRUST_USER_DISPLAY_NAME);
		map.put("SP_CA_ETRUST_GROUP_DISPLAY_NAME", StringDefaultValueConstants.SP_CA_ETRUST_GROUP_DISPLAY_NAME);
		map.put("SP_OID_UNIQUE_ID", StringDefaultValueConstants.SP_OID_UNIQUE_ID);
		map.put("SP_OID_USER_DISPLAY_NAME", StringDefaultValueConstants.SP_OID_USER_DISPLAY_NAME);
		map.put("SP_OID_GROUP_DISPLAY_NAME", StringDefaultValueConstants.SP_OID_GROUP_DISPLAY_NAME);
		map.put("SP_DOMINO_UNIQUE_ID", StringDefaultValueConstants.SP_DOMINO_UNIQUE_ID);
		map.put("SP_DOMINO_USER_DISPLAY_NAME", StringDefaultValueConstants.SP_DOMINO_USER_DISPLAY_NAME);
		map.put("SP_DOMINO_GROUP_DISPLAY_NAME", StringDefaultValueConstants.SP_DOMINO_GROUP_DISPLAY_NAME);
		map.put("SP_RADIANTONE_UNIQUE_ID", StringDefaultValueConstants.SP_RADIANTONE_UNIQUE_ID);
		map.put("SP_RADIANTONE_USER_DISPLAY_NAME", StringDefaultValueConstants.SP_RADIANTONE_USER_DISPLAY_NAME);
		map.put("SP_RADIANTONE_GROUP_DISPLAY_NAME", StringDefaultValueConstants.SP_RADIANTONE_GROUP_DISPLAY_NAME);
		// DS_HOST and the generic entries are put even though their values are empty strings;
		// without these puts their names would return null rather than an empty string.
		map.put("DS_HOST", StringDefaultValueConstants.DS_HOST);
		map.put("DS_PROVIDER_CLASS_GENERIC", StringDefaultValueConstants.DS_PROVIDER_CLASS_GENERIC);
		map.put("DS_TYPE_GENERIC", StringDefaultValueConstants.DS_TYPE_GENERIC);
		map.put("USER_NAME_ATTRIBUTE_GENERIC", StringDefaultValueConstants.USER_NAME_ATTRIBUTE_GENERIC);
		map.put("USER_SEARCH_FILTER_GENERIC", StringDefaultValueConstants.USER_SEARCH_FILTER_GENERIC);
		map.put("USER_DISPLAY_NAME_GENERIC", StringDefaultValueConstants.USER_DISPLAY_NAME_GENERIC);
		map.put("GROUP_DISPLAY_NAME_GENERIC", StringDefaultValueConstants.GROUP_DISPLAY_NAME_GENERIC);
		map.put("GROUP_MEMBERSHIP_SEARCH_FILTER_GENERIC", StringDefaultValueConstants.GROUP_MEMBERSHIP_SEARCH_FILTER_GENERIC);
		map.put("GROUP_NAME_ATTRIBUTE_GENERIC", StringDefaultValueConstants.GROUP_NAME_ATTRIBUTE_GENERIC);
		map.put("GROUP_SEARCH_FILTER_GENERIC", StringDefaultValueConstants.GROUP_SEARCH_FILTER_GENERIC);
		// Each named provider block files 11 entries, except _CA, which files 17 including its
		// Boolean flags and dynamic-group settings. Put order within a block need not follow field
		// order, since a HashMap lookup does not depend on insertion order.
		map.put("DS_PROVIDER_CLASS_AD", StringDefaultValueConstants.DS_PROVIDER_CLASS_AD);
		map.put("DS_TYPE_AD", StringDefaultValueConstants.DS_TYPE_AD);
		map.put("USER_NAME_ATTRIBUTE_AD", StringDefaultValueConstants.USER_NAME_ATTRIBUTE_AD);
		map.put("USER_SEARCH_FILTER_AD", StringDefaultValueConstants.USER_SEARCH_FILTER_AD);
		map.put("USER_DISPLAY_NAME_AD", StringDefaultValueConstants.USER_DISPLAY_NAME_AD);
		map.put("USER_UNIQUE_ID_ATTRIBUTE_AD", StringDefaultValueConstants.USER_UNIQUE_ID_ATTRIBUTE_AD);
		map.put("GROUP_DISPLAY_NAME_AD", StringDefaultValueConstants.GROUP_DISPLAY_NAME_AD);
		map.put("GROUP_MEMBERSHIP_SEARCH_FILTER_AD", StringDefaultValueConstants.GROUP_MEMBERSHIP_SEARCH_FILTER_AD);
		map.put("GROUP_NAME_ATTRIBUTE_AD", StringDefaultValueConstants.GROUP_NAME_ATTRIBUTE_AD);
		map.put("GROUP_SEARCH_FILTER_AD", StringDefaultValueConstants.GROUP_SEARCH_FILTER_AD);
		map.put("GROUP_UNIQUE_ID_ATTRIBUTE_AD", StringDefaultValueConstants.GROUP_UNIQUE_ID_ATTRIBUTE_AD);
		map.put("DS_PROVIDER_CLASS_SUNONE", StringDefaultValueConstants.DS_PROVIDER_CLASS_SUNONE);
		map.put("DS_TYPE_SUNONE", StringDefaultValueConstants.DS_TYPE_SUNONE);
		map.put("USER_NAME_ATTRIBUTE_SUNONE", StringDefaultValueConstants.USER_NAME_ATTRIBUTE_SUNONE);
		map.put("USER_SEARCH_FILTER_SUNONE", StringDefaultValueConstants.USER_SEARCH_FILTER_SUNONE);
		map.put("USER_DISPLAY_NAME_SUNONE", StringDefaultValueConstants.USER_DISPLAY_NAME_SUNONE);
		map.put("USER_UNIQUE_ID_ATTRIBUTE_SUNONE", StringDefaultValueConstants.USER_UNIQUE_ID_ATTRIBUTE_SUNONE);
		map.put("GROUP_DISPLAY_NAME_SUNONE", StringDefaultValueConstants.GROUP_DISPLAY_NAME_SUNONE);
		map.put("GROUP_MEMBERSHIP_SEARCH_FILTER_SUNONE", StringDefaultValueConstants.GROUP_MEMBERSHIP_SEARCH_FILTER_SUNONE);
		map.put("GROUP_NAME_ATTRIBUTE_SUNONE", StringDefaultValueConstants.GROUP_NAME_ATTRIBUTE_SUNONE);
		map.put("GROUP_SEARCH_FILTER_SUNONE", StringDefaultValueConstants.GROUP_SEARCH_FILTER_SUNONE);
		map.put("GROUP_UNIQUE_ID_ATTRIBUTE_SUNONE", StringDefaultValueConstants.GROUP_UNIQUE_ID_ATTRIBUTE_SUNONE);
		map.put("DS_PROVIDER_CLASS_IBM", StringDefaultValueConstants.DS_PROVIDER_CLASS_IBM);
		map.put("DS_TYPE_IBM", StringDefaultValueConstants.DS_TYPE_IBM);
		map.put("USER_NAME_ATTRIBUTE_IBM", StringDefaultValueConstants.USER_NAME_ATTRIBUTE_IBM);
		map.put("USER_SEARCH_FILTER_IBM", StringDefaultValueConstants.USER_SEARCH_FILTER_IBM);
		map.put("USER_DISPLAY_NAME_IBM", StringDefaultValueConstants.USER_DISPLAY_NAME_IBM);
		map.put("USER_UNIQUE_ID_ATTRIBUTE_IBM", StringDefaultValueConstants.USER_UNIQUE_ID_ATTRIBUTE_IBM);
		map.put("GROUP_DISPLAY_NAME_IBM", StringDefaultValueConstants.GROUP_DISPLAY_NAME_IBM);
		map.put("GROUP_MEMBERSHIP_SEARCH_FILTER_IBM", StringDefaultValueConstants.GROUP_MEMBERSHIP_SEARCH_FILTER_IBM);
		map.put("GROUP_NAME_ATTRIBUTE_IBM", StringDefaultValueConstants.GROUP_NAME_ATTRIBUTE_IBM);
		map.put("GROUP_SEARCH_FILTER_IBM", StringDefaultValueConstants.GROUP_SEARCH_FILTER_IBM);
		map.put("GROUP_UNIQUE_ID_ATTRIBUTE_IBM", StringDefaultValueConstants.GROUP_UNIQUE_ID_ATTRIBUTE_IBM);
		map.put("DS_PROVIDER_CLASS_NOVELL", StringDefaultValueConstants.DS_PROVIDER_CLASS_NOVELL);
		map.put("DS_TYPE_NOVELL", StringDefaultValueConstants.DS_TYPE_NOVELL);
		map.put("USER_NAME_ATTRIBUTE_NOVELL", StringDefaultValueConstants.USER_NAME_ATTRIBUTE_NOVELL);
		map.put("USER_SEARCH_FILTER_NOVELL", StringDefaultValueConstants.USER_SEARCH_FILTER_NOVELL);
		map.put("USER_DISPLAY_NAME_NOVELL", StringDefaultValueConstants.USER_DISPLAY_NAME_NOVELL);
		map.put("USER_UNIQUE_ID_ATTRIBUTE_NOVELL", StringDefaultValueConstants.USER_UNIQUE_ID_ATTRIBUTE_NOVELL);
		map.put("GROUP_DISPLAY_NAME_NOVELL", StringDefaultValueConstants.GROUP_DISPLAY_NAME_NOVELL);
		map.put("GROUP_MEMBERSHIP_SEARCH_FILTER_NOVELL", StringDefaultValueConstants.GROUP_MEMBERSHIP_SEARCH_FILTER_NOVELL);
		map.put("GROUP_NAME_ATTRIBUTE_NOVELL", StringDefaultValueConstants.GROUP_NAME_ATTRIBUTE_NOVELL);
		map.put("GROUP_SEARCH_FILTER_NOVELL", StringDefaultValueConstants.GROUP_SEARCH_FILTER_NOVELL);
		map.put("GROUP_UNIQUE_ID_ATTRIBUTE_NOVELL", StringDefaultValueConstants.GROUP_UNIQUE_ID_ATTRIBUTE_NOVELL);
		map.put("DS_PROVIDER_CLASS_ADAM", StringDefaultValueConstants.DS_PROVIDER_CLASS_ADAM);
		map.put("DS_TYPE_ADAM", StringDefaultValueConstants.DS_TYPE_ADAM);
		map.put("USER_NAME_ATTRIBUTE_ADAM", StringDefaultValueConstants.USER_NAME_ATTRIBUTE_ADAM);
		map.put("USER_SEARCH_FILTER_ADAM", StringDefaultValueConstants.USER_SEARCH_FILTER_ADAM);
		map.put("USER_DISPLAY_NAME_ADAM", StringDefaultValueConstants.USER_DISPLAY_NAME_ADAM);
		map.put("USER_UNIQUE_ID_ATTRIBUTE_ADAM", StringDefaultValueConstants.USER_UNIQUE_ID_ATTRIBUTE_ADAM);
		map.put("GROUP_DISPLAY_NAME_ADAM", StringDefaultValueConstants.GROUP_DISPLAY_NAME_ADAM);
		map.put("GROUP_MEMBERSHIP_SEARCH_FILTER_ADAM", StringDefaultValueConstants.GROUP_MEMBERSHIP_SEARCH_FILTER_ADAM);
		map.put("GROUP_NAME_ATTRIBUTE_ADAM", StringDefaultValueConstants.GROUP_NAME_ATTRIBUTE_ADAM);
		map.put("GROUP_SEARCH_FILTER_ADAM", StringDefaultValueConstants.GROUP_SEARCH_FILTER_ADAM);
		map.put("GROUP_UNIQUE_ID_ATTRIBUTE_ADAM", StringDefaultValueConstants.GROUP_UNIQUE_ID_ATTRIBUTE_ADAM);
		map.put("DS_PROVIDER_CLASS_CA", StringDefaultValueConstants.DS_PROVIDER_CLASS_CA);
		map.put("DS_TYPE_CA", StringDefaultValueConstants.DS_TYPE_CA);
		map.put("USER_NAME_ATTRIBUTE_CA", StringDefaultValueConstants.USER_NAME_ATTRIBUTE_CA);
		map.put("USER_DISPLAY_NAME_CA", StringDefaultValueConstants.USER_DISPLAY_NAME_CA);
		map.put("USER_SEARCH_FILTER_CA", StringDefaultValueConstants.USER_SEARCH_FILTER_CA);
		map.put("USER_UNIQUE_ID_ATTRIBUTE_CA", StringDefaultValueConstants.USER_UNIQUE_ID_ATTRIBUTE_CA);
		// This entry and the other two CA flags put Boolean objects, not Strings, into the same
		// raw map.
		map.put("USER_UNIQUE_ID_ATTRIBUTE_IS_BINARY_CA", StringDefaultValueConstants.USER_UNIQUE_ID_ATTRIBUTE_IS_BINARY_CA);
		map.put("GROUP_NAME_ATTRIBUTE_CA", StringDefaultValueConstants.GROUP_NAME_ATTRIBUTE_CA);
		map.put("GROUP_DISPLAY_NAME_CA", StringDefaultValueConstants.GROUP_DISPLAY_NAME_CA);
		map.put("GROUP_SEARCH_FILTER_CA", StringDefaultValueConstants.GROUP_SEARCH_FILTER_CA);
		map.put("GROUP_MEMBERSHIP_SEARCH_FILTER_CA", StringDefaultValueConstants.GROUP_MEMBERSHIP_SEARCH_FILTER_CA);
		map.put("GROUP_UNIQUE_ID_ATTRIBUTE_CA", StringDefaultValueConstants.GROUP_UNIQUE_ID_ATTRIBUTE_CA);
		map.put("GROUP_UNIQUE_ID_ATTRIBUTE_IS_BINARY_CA", StringDefaultValueConstants.GROUP_UNIQUE_ID_ATTRIBUTE_IS_BINARY_CA);
		// Stored as a Boolean like the two binary flags, so getValueByName gives the text false
		// and a caller that needs a flag must parse that text back.
		map.put("SEARCH_DYNAMIC_GROUP_CA", StringDefaultValueConstants.SEARCH_DYNAMIC_GROUP_CA);
		map.put("DYNAMIC_GROUP_MEMBER_ATTRIBUTE_CA", StringDefaultValueConstants.DYNAMIC_GROUP_MEMBER_ATTRIBUTE_CA);
		map.put("DYNAMIC_GROUP_QUERY_ATTRIBUTE_CA", StringDefaultValueConstants.DYNAMIC_GROUP_QUERY_ATTRIBUTE_CA);
		map.put("DYNAMIC_GROUP_OBJECT_CLASS_CA", StringDefaultValueConstants.DYNAMIC_GROUP_OBJECT_CLASS_CA);
		map.put("DS_PROVIDER_CLASS_OID", StringDefaultValueConstants.DS_PROVIDER_CLASS_OID);
		map.put("DS_TYPE_OID", StringDefaultValueConstants.DS_TYPE_OID);
		map.put("USER_NAME_ATTRIBUTE_OID", StringDefaultValueConstants.USER_NAME_ATTRIBUTE_OID);
		map.put("USER_SEARCH_FILTER_OID", StringDefaultValueConstants.USER_SEARCH_FILTER_OID);
		map.put("USER_DISPLAY_NAME_OID", StringDefaultValueConstants.USER_DISPLAY_NAME_OID);
		map.put("USER_UNIQUE_ID_ATTRIBUTE_OID", StringDefaultValueConstants.USER_UNIQUE_ID_ATTRIBUTE_OID);
		map.put("GROUP_DISPLAY_NAME_OID", StringDefaultValueConstants.GROUP_DISPLAY_NAME_OID);
		map.put("GROUP_MEMBERSHIP_SEARCH_FILTER_OID", StringDefaultValueConstants.GROUP_MEMBERSHIP_SEARCH_FILTER_OID);
		map.put("GROUP_NAME_ATTRIBUTE_OID", StringDefaultValueConstants.GROUP_NAME_ATTRIBUTE_OID);
		map.put("GROUP_SEARCH_FILTER_OID", StringDefaultValueConstants.GROUP_SEARCH_FILTER_OID);
		map.put("GROUP_UNIQUE_ID_ATTRIBUTE_OID", StringDefaultValueConstants.GROUP_UNIQUE_ID_ATTRIBUTE_OID);
		map.put("DS_PROVIDER_CLASS_DOMINO", StringDefaultValueConstants.DS_PROVIDER_CLASS_DOMINO);
		map.put("DS_TYPE_DOMINO", StringDefaultValueConstants.DS_TYPE_DOMINO);
		map.put("USER_NAME_ATTRIBUTE_DOMINO", StringDefaultValueConstants.USER_NAME_ATTRIBUTE_DOMINO);
		map.put("USER_SEARCH_FILTER_DOMINO", StringDefaultValueConstants.USER_SEARCH_FILTER_DOMINO);
		map.put("USER_DISPLAY_NAME_DOMINO", StringDefaultValueConstants.USER_DISPLAY_NAME_DOMINO);
		map.put("USER_UNIQUE_ID_ATTRIBUTE_DOMINO", StringDefaultValueConstants.USER_UNIQUE_ID_ATTRIBUTE_DOMINO);
		map.put("GROUP_DISPLAY_NAME_DOMINO", StringDefaultValueConstants.GROUP_DISPLAY_NAME_DOMINO);
		map.put("GROUP_MEMBERSHIP_SEARCH_FILTER_DOMINO", StringDefaultValueConstants.GROUP_MEMBERSHIP_SEARCH_FILTER_DOMINO);
		map.put("GROUP_NAME_ATTRIBUTE_DOMINO", StringDefaultValueConstants.GROUP_NAME_ATTRIBUTE_DOMINO);
		map.put("GROUP_SEARCH_FILTER_DOMINO", StringDefaultValueConstants.GROUP_SEARCH_FILTER_DOMINO);
		map.put("GROUP_UNIQUE_ID_ATTRIBUTE_DOMINO", StringDefaultValueConstants.GROUP_UNIQUE_ID_ATTRIBUTE_DOMINO);
		map.put("DS_PROVIDER_CLASS_RADIANTONE", StringDefaultValueConstants.DS_PROVIDER_CLASS_RADIANTONE);
		map.put("DS_TYPE_RADIANTONE", StringDefaultValueConstants.DS_TYPE_RADIANTONE);
		map.put("USER_NAME_ATTRIBUTE_RADIANTONE", StringDefaultValueConstants.USER_NAME_ATTRIBUTE_RADIANTONE);
		map.put("USER_SEARCH_FILTER_RADIANTONE", StringDefaultValueConstants.USER_SEARCH_FILTER_RADIANTONE);
		map.put("USER_DISPLAY_NAME_RADIANTONE", StringDefaultValueConstants.USER_DISPLAY_NAME_RADIANTONE);
		map.put("USER_UNIQUE_ID_ATTRIBUTE_RADIANTONE", StringDefaultValueConstants.USER_UNIQUE_ID_ATTRIBUTE_RADIANTONE);
		map.put("GROUP_DISPLAY_NAME_RADIANTONE", StringDefaultValueConstants.GROUP_DISPLAY_NAME_RADIANTONE);
		map.put("GROUP_MEMBERSHIP_SEARCH_FILTER_RADIANTONE", StringDefaultValueConstants.GROUP_MEMBERSHIP_SEARCH_FILTER_RADIANTONE);
		map.put("GROUP_NAME_ATTRIBUTE_RADIANTONE", StringDefaultValueConstants.GROUP_NAME_ATTRIBUTE_RADIANTONE);
		map.put("GROUP_SEARCH_FILTER_RADIANTONE", StringDefaultValueConstants.GROUP_SEARCH_FILTER_RADIANTONE);
		map.put("GROUP_UNIQUE_ID_ATTRIBUTE_RADIANTONE", StringDefaultValueConstants.GROUP_UNIQUE_ID_ATTRIBUTE_RADIANTONE);
		// _VMM and _CONNECTIONS file two entries each, one for each field they declare.
		map.put("DS_PROVIDER_CLASS_VMM", StringDefaultValueConstants.DS_PROVIDER_CLASS_VMM);
		map.put("DS_TYPE_VMM", StringDefaultValueConstants.DS_TYPE_VMM);
		map.put("DS_PROVIDER_CLASS_CONNECTIONS", StringDefaultValueConstants.DS_PROVIDER_CLASS_CONNECTIONS);
		map.put("DS_TYPE_CONNECTIONS", StringDefaultValueConstants.DS_TYPE_CONNECTIONS);
		// Put between the provider entries and the storage ones; where it falls in the put
		// sequence has no effect on lookups.
		map.put("DEFAULT_AUDITED_DELETE_PREFIX", StringDefaultValueConstants.DEFAULT_AUDITED_DELETE_PREFIX);
		// Storage
		map.put("DEFAULT_IICE_FCD_IMPLEMENTATION_CLASS", StringDefaultValueConstants.DEFAULT_IICE_FCD_IMPLEMENTATION_CLASS);
		map.put("DEFAULT_CMOD_FCD_IMPLEMENTATION_CLASS", StringDefaultValueConstants.DEFAULT_CMOD_FCD_IMPLEMENTATION_CLASS);
		map.put("DEFAULT_IS_FCD_IMPLEMENTATION_CLASS", StringDefaultValueConstants.DEFAULT_IS_FCD_IMPLEMENTATION_CLASS);
		map.put("DEFAULT_CENTERA_FCD_IMPLEMENTATION_CLASS", StringDefaultValueConstants.DEFAULT_CENTERA_FCD_IMPLEMENTATION_CLASS);
		map.put("DEFAULT_SNAPLOCK_FCD_IMPLEMENTATION_CLASS", StringDefaultValueConstants.DEFAULT_SNAPLOCK_FCD_IMPLEMENTATION_CLASS);
		map.put("DEFAULT_TIVOLI_FCD_IMPLEMENTATION_CLASS", StringDefaultValueConstants.DEFAULT_TIVOLI_FCD_IMPLEMENTATION_CLASS);
		map.put("DEFAULT_HITACHI_FCD_IMPLEMENTATION_CLASS", StringDefaultValueConstants.DEFAULT_HITACHI_FCD_IMPLEMENTATION_CLASS);
		// The _ATMOS and _ISILON entries hold the same class name, so a lookup under either key
		// returns equal text.
		map.put("DEFAULT_ATMOS_FCD_IMPLEMENTATION_CLASS", StringDefaultValueConstants.DEFAULT_ATMOS_FCD_IMPLEMENTATION_CLASS);
		map.put("DEFAULT_ISILON_FCD_IMPLEMENTATION_CLASS", StringDefaultValueConstants.DEFAULT_ISILON_FCD_IMPLEMENTATION_CLASS);
		map.put("DEFAULT_CMOD_AFP_VIEWER", StringDefaultValueConstants.DEFAULT_CMOD_AFP_VIEWER);
		map.put("DEFAULT_CMOD_LINE_VIEWER", StringDefaultValueConstants.DEFAULT_CMOD_LINE_VIEWER);
		map.put("DEFAULT_CMOD_LANGUAGE", StringDefaultValueConstants.DEFAULT_CMOD_LANGUAGE);
		map.put("DEFAULT_TSM_APPLICATION_TYPE", StringDefaultValueConstants.DEFAULT_TSM_APPLICATION_TYPE);
		map.put("DEFAULT_IBM_TEXT_SEARCH_PORT_RANGE", StringDefaultValueConstants.DEFAULT_IBM_TEXT_SEARCH_PORT_RANGE);
		// With this last put, every constant field of the class has an entry under its own name:
		// 166 puts in total.
		map.put("TEXT_EXTRACTION_TARGET_TYPE", StringDefaultValueConstants.TEXT_EXTRACTION_TARGET_TYPE);
	}



}
