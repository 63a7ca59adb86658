/*
 * Builds the directory service providers and realm lists for a domain from its GCD configuration.
 * A refresh runs getRealmInfoMap, then getRealmInfos, then getProviders, which picks the local or
 * master GCD and calls _getProviderList. That method turns each directory configuration into a
 * DirectoryInfo in getDirInfosFromGCD, groups them by provider and initializes each provider.
 * Every refresh replaces the volatile realm and provider fields with newly built collections.
 * Provider instances are kept in directoryProviderMap by class, so later refreshes reuse and
 * re-initialize the same objects.
 */
package com.fentanix.engine.security;

import com.fentanix.api.constants.DomainType;
import com.fentanix.api.engine.DirectoryInfo;
import com.fentanix.api.engine.DirectoryServiceProvider;
import com.fentanix.api.engine.RealmInfo;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.DomainContext;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.util.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DirectoryServiceContextHelper
{
	/**
	 * Shared by all instances; the trace calls below are wrapped in level checks, so their strings
	 * are built only when that trace level is on.
	 */
	protected static final Logger logger = Logger.getLogger(DirectoryServiceContextHelper.class, SubSystem.Security);

	//the domain context
	protected volatile DomainContext domainContext;

	//the RealmInfo Map for fast retrieval of RealmInfo from a RealmName
	protected volatile Map<String, RealmInfo> realmInfoMap;

	//the RealmInfo List
	protected volatile List<RealmInfo> realmInfos;

	//the list of DirectoryServiceProvider for the domain
	protected volatile List<DirectoryServiceProvider> directoryProviders;

	//the Provider Class to Provider Instance Map
	protected volatile Map<Class, DirectoryServiceProvider> directoryProviderMap;

	/**
	 * Each call creates a separate helper with its own caches; with init true the GCD is read at
	 * once, so a configuration error surfaces here as an EngineRuntimeException.
	 */
	protected static DirectoryServiceContextHelper getInstance(DomainContext domCtx, boolean init)
	{
		DirectoryServiceContextHelper helper = new DirectoryServiceContextHelper(domCtx);
		if (init)
			helper.initialize();
		return helper;
	}

	// Creates a helper for the given domain context.
	private DirectoryServiceContextHelper(DomainContext domCtx)
	{
		// Only the context is set here; directoryProviderMap stays null until getDirectoryProvider
		// first runs.
		domainContext = domCtx;
	}

	/**
	 * This method populates the realm to RealmInfo map so that Security has a to map to present the most up to date REalmNames
	 */
	protected void initialize()
	{
		//populate the realm Map
		getRealmInfoMap();
	}

	/**
	 * Keys are ProviderUtil.normalizeDN of the realm name, so lookups must normalize the same way.
	 * Each call builds a new map, so a realm whose normalized name repeats replaces the
	 * earlier entry. Insertion order follows provider order.
	 */
	protected Map<String, RealmInfo> getRealmInfoMap()
	{
		// A LinkedHashMap keeps realms in the order getRealmInfos produced them, which is provider
		// order and then each provider's array order.
		Map<String, RealmInfo> newRealmInfoMap = new LinkedHashMap<String, RealmInfo>();
		List<RealmInfo> realmInfos = getRealmInfos();
		for (RealmInfo realmInfo : realmInfos)
		{
			String key = ProviderUtil.normalizeDN(realmInfo.getRealmName());
			newRealmInfoMap.put(key, realmInfo);
		}
		// The map is fully built before this single volatile write, so a thread that reads the
		// field sees either the previous map or the complete new one.
		realmInfoMap = newRealmInfoMap;
		return newRealmInfoMap;
	}

	/**
	 * Every call re-reads the providers from the GCD and replaces the cached list with their realms. A
	 * provider returning null realms adds nothing.
	 */
	protected List<RealmInfo> getRealmInfos()
	{
		// Calling getProviders here means every realm refresh re-reads the GCD and re-initializes
		// every provider.
		List<RealmInfo> newRealmInfos = new ArrayList<RealmInfo>();
		List<DirectoryServiceProvider> providerList = getProviders();
		for (DirectoryServiceProvider provider : providerList)
		{
			RealmInfo[] realmInfoArr = provider.getRealmInfos();
			if (realmInfoArr == null)
			{
				continue;
			}
			else
			{
				for (RealmInfo realmInfo : realmInfoArr)
					newRealmInfos.add(realmInfo);
			}
		}

		// Replaces the cached list only after it is complete, in the same way as realmInfoMap.
		realmInfos = newRealmInfos;
		return newRealmInfos;
	}

	/**
	 * This method is used for getting the registered providers for the DomainContext
	 */
	private List<DirectoryServiceProvider> getProviders()
	{
		// The master GCD is read only when this helper belongs to the master domain and the
		// thread's current context is a tenant; every other case reads the domain of the current
		// context.
		if (domainContext.getDomainType() == DomainType.MASTER && DomainContext.getCurrent().isTenant())
		{
			directoryProviders = getMasterProviderList();
		}
		else
		{
			directoryProviders = getProviderList();
		}
		// The returned list is the same object now stored in the field, so both are replaced
		// together on the next call.
		return directoryProviders;
	}

	/**
	 *   read the directory provider info from GCD and return DirectoryServiceProvider List.
	 */
	private List<DirectoryServiceProvider> getProviderList()
	{
		if (logger.isDetailTraceEnabled())
			logger.traceDetail("Creating directory provider list for Domain " + domainContext.getSymbolicName());
		GCDObject domain = GCDHelper.getDomain();

		return _getProviderList(false, domain);
	}

	/**
	 *   read the directory provider info from master GCD and return DirectoryServiceProvider List.
	 */
	private List<DirectoryServiceProvider> getMasterProviderList()
	{
		// Reading the master domain needs the master context to be current on this thread for the
		// duration of the GCD read.
		DomainContext masCtx = DomainContext.getMaster();
		List<DirectoryServiceProvider> providerList = null;
		if (logger.isDetailTraceEnabled())
			logger.traceDetail("Creating directory provider list for master domain");
		// setCurrent returns the previous context, which the finally block restores even when the
		// read throws, so the thread is never left in the master context.
		DomainContext curCtx = DomainContext.setCurrent(masCtx);
		try
		{
			GCDObject domain = GCDHelper.getDomain();
			providerList = _getProviderList(false, domain);
		}
		finally
		{
			DomainContext.setCurrent(curCtx);
		}
		return providerList;
	}

	/**
	 * This method is used for getting the registered providers
	 * the input 'validate' indicates whether this method is called for GCD validation
	 */
	protected List<DirectoryServiceProvider> _getProviderList(boolean validate, GCDObject domain)
	{
		// The validate flag only changes the trace text written by getDirInfosFromGCD; the
		// providers are built the same way either way.
		List<DirectoryInfo> dirInfoList = null;

		dirInfoList = getDirInfosFromGCD(validate, domain);

		if (dirInfoList.isEmpty())
		{
			// The type defaults to 0 when the attribute is unset. Example: no configurations and
			// DOMAIN_TYPE 2 gives an empty provider list; no configurations and DOMAIN_TYPE 0
			// throws SECURITY_NO_PROVIDERS_CONFIGURED.
			int domainType = domain.getIntegerValue(GCDAttributeId.DOMAIN_TYPE, 0, 0);
			// domain type 2 may have no directory providers
			if (domainType != 2)
			{
				throw new EngineRuntimeException(ExceptionCode.SECURITY_INVALID_CONFIGURATION, null, ExceptionContext.SECURITY_NO_PROVIDERS_CONFIGURED, null);
			}
		}

		// Gather the DirectoryInfos per DirectoryServiceProvider

		//store the provider to List of DirectoryInfos map
		Map<DirectoryServiceProvider, List<DirectoryInfo>> map = new LinkedHashMap<DirectoryServiceProvider, List<DirectoryInfo>>();
		List<DirectoryInfo> dirInfoListForProvider;
		// Grouping is by provider instance, and getDirectoryProvider returns one instance per
		// class. Example: configurations A1, B1, A2 give A with [A1, A2] and then B with [B1], in
		// order of first appearance.
		for (DirectoryInfo dirInfo : dirInfoList)
		{
			DirectoryServiceProvider provider = dirInfo.getProvider();
			dirInfoListForProvider = map.get(provider);
			if (dirInfoListForProvider == null)
			{
				// Runs once per distinct provider; directoryProviderMap is non-null here because
				// getDirInfosFromGCD created it for any configuration that reached this loop.
				if (!directoryProviderMap.containsKey(provider.getClass()))
					throw new EngineRuntimeException(ExceptionCode.SECURITY_INVALID_CONFIGURATION, null, ExceptionContext.SECURITY_CANNOT_GET_PROVIDERS, null);
				dirInfoListForProvider = new ArrayList<DirectoryInfo>();
				dirInfoListForProvider.add(dirInfo);
				map.put(provider, dirInfoListForProvider);
			}
			else
			{
				dirInfoListForProvider.add(dirInfo);
			}
		}

		// Applies the same domain-type rule as above, but reports SECURITY_CANNOT_GET_PROVIDERS.
		if (map.isEmpty())
		{
			int domainType = domain.getIntegerValue(GCDAttributeId.DOMAIN_TYPE, 0, 0);
			if (domainType != 2)
				throw new EngineRuntimeException(ExceptionCode.SECURITY_INVALID_CONFIGURATION, null, ExceptionContext.SECURITY_CANNOT_GET_PROVIDERS, null);
		}

		List<DirectoryServiceProvider> providerList = new ArrayList<DirectoryServiceProvider>();
		Set<Map.Entry<DirectoryServiceProvider, List<DirectoryInfo>>> set = map.entrySet();
		for (Map.Entry<DirectoryServiceProvider, List<DirectoryInfo>> entry : set)
		{
			DirectoryServiceProvider provider = entry.getKey();
			List<DirectoryInfo> dirInfos = entry.getValue();
			// Each provider receives all of its configurations in one array, in GCD order.
			DirectoryInfo[] dirInfoArr = dirInfos.toArray(new DirectoryInfo[dirInfos.size()]);
			//initialize the provider with the DirectoryInfo objects.
			provider.initialize(dirInfoArr);
			// The result holds each provider once, in the LinkedHashMap's first-seen order.
			providerList.add(provider);
		}

		return providerList;
	}

	/*
	 * Reads the directory configurations below the GCD domain object and builds a DirectoryInfo for each of them.
	 */
	private List<DirectoryInfo> getDirInfosFromGCD(boolean validate, GCDObject domain)
	{
		List<DirectoryInfo> dirInfos = new ArrayList<DirectoryInfo>();

		//all directory service objects should be part of a container like DirectoryConfigurations object (in GCD_Domain container)
		List children = domain.getChildren(false, false, false, GCDObjectType.DIRECTORY_CONFIGURATIONS);
		// Having no DirectoryConfigurations container or more than one is treated as no
		// configuration; the empty list makes the caller apply its domain-type rule.
		if (children.size() != 1)
		{
			//There are no directory providers configured
			return dirInfos;
		}

		//get the DirectoryConfigurations object from GCD_Domain
		GCDObject gcdObj = (GCDObject)children.get(0);

		//get the directory configurations list from the directory configurations object
		List dcList = gcdObj.getChildren();

		if (logger.isDetailTraceEnabled())
		{
			// Built only at detail level; the words appended depend only on the validate flag.
			StringBuffer buf = new StringBuffer(128);

			buf.append("Reading DirectortyConfigurationList from Domain for ");
			if (validate)
				buf.append("validating: ");
			else
				buf.append("GCD retrival: ");
			logger.traceDetail(buf.toString());
			logger.traceDetail("DirectortyConfigurationList size=" + dcList.size());
		}

		for (Iterator it = dcList.iterator(); it.hasNext(); )
		{
			// Only the class, type, and display name are read before the type check, so every
			// configuration needs a loadable provider class.
			GCDObject dc = (GCDObject)it.next();

			String providerName = dc.getStringValue(GCDAttributeId.DISPLAY_NAME, 0);
			String providerType = dc.getStringValue(GCDAttributeId.DIRECTORY_SERVER_TYPE, 0);
			String providerClass = dc.getStringValue(GCDAttributeId.DIRECTORY_SERVER_PROVIDER_CLASS, 0);

			// Loading or instantiating the class can throw, which aborts the whole list rather
			// than skipping this configuration.
			DirectoryServiceProvider provider = getDirectoryProvider(providerClass);

			DirectoryInfo dirInfo;
			String host = null;
			int portVal = 0;
			String port = null;
			String prin = null;
			// These defaults are what VMM and CONNECTIONS configurations pass on: null strings,
			// port 0, and false flags.
			byte[] credBytes = new byte[0];
			String cred = null;
			boolean sslEabled = false;
			String sslFactory = null;
			String userBaseDN = null;
			String userFilter = null;
			String userShortName = null;
			String userDisplayName = null;
			String userUniqueIDAttribute = null;
			String groupBaseDN = null;
			String groupFilter = null;
			String groupMembershipFilter = null;
			String groupShortName = null;
			String groupDisplayName = null;
			String groupUniqueIDAttribute = null;
			boolean restrictMembershipToConfiguredRealms = false;

			// VMM and CONNECTIONS providers carry no LDAP connection settings
			if (!"VMM".equalsIgnoreCase(providerType) && !"CONNECTIONS".equalsIgnoreCase(providerType))
			{
				host = dc.getStringValue(GCDAttributeId.DIRECTORY_SERVER_HOST, 0);
				// A missing port becomes 389 and is then kept as a string, because DirectoryInfo
				// takes the port as text.
				portVal = dc.getIntegerValue(GCDAttributeId.DIRECTORY_SERVER_PORT, 0, 389);
				port = String.valueOf(portVal);
				prin = dc.getStringValue(GCDAttributeId.DIRECTORY_SERVER_USER_NAME, 0);
				credBytes = dc.getBinaryValue(GCDAttributeId.DIRECTORY_SERVER_PASSWORD, 0);
				// The password is stored as bytes and decoded through the current context; in the
				// master branch that context is the master, because getMasterProviderList switched
				// it.
				cred = DomainContext.getCurrent().masterDecryptDecodeString(credBytes);
				sslEabled = dc.getBooleanValue(GCDAttributeId.IS_SSL_ENABLED, 0, false);
				sslFactory = null;

				userBaseDN = dc.getStringValue(GCDAttributeId.USER_BASE_DN, 0);
				userFilter = dc.getStringValue(GCDAttributeId.USER_SEARCH_FILTER, 0);
				userShortName = dc.getStringValue(GCDAttributeId.USER_NAME_ATTRIBUTE, 0);
				userDisplayName = dc.getStringValue(GCDAttributeId.USER_DISPLAY_NAME_ATTRIBUTE, 0);
				// An unset attribute falls back to the type's default, for example "IBM" gives
				// "ibm-entryuuid". getProviderDefault matches the type with exact case, so "ibm"
				// gets no default.
				userUniqueIDAttribute = dc.getStringValue(GCDAttributeId.USER_UNIQUE_ID_ATTRIBUTE, 0, getProviderDefault(providerType, GCDAttributeId.USER_UNIQUE_ID_ATTRIBUTE));
				groupBaseDN = dc.getStringValue(GCDAttributeId.GROUP_BASE_DN, 0);
				groupFilter = dc.getStringValue(GCDAttributeId.GROUP_SEARCH_FILTER, 0);
				groupMembershipFilter = dc.getStringValue(GCDAttributeId.GROUP_MEMBERSHIP_SEARCH_FILTER, 0);
				groupShortName = dc.getStringValue(GCDAttributeId.GROUP_NAME_ATTRIBUTE, 0);
				groupDisplayName = dc.getStringValue(GCDAttributeId.GROUP_DISPLAY_NAME_ATTRIBUTE, 0);
				groupUniqueIDAttribute = dc.getStringValue(GCDAttributeId.GROUP_UNIQUE_ID_ATTRIBUTE, 0, getProviderDefault(providerType, GCDAttributeId.GROUP_UNIQUE_ID_ATTRIBUTE));
				restrictMembershipToConfiguredRealms = dc.getBooleanValue(GCDAttributeId.RESTRICT_MEMBERSHIP_TO_CONFIGURED_REALMS, 0, false);

			}

			// Every string is trimmed and null stays null, so a value of "  ou=x " reaches the
			// provider as "ou=x".
			dirInfo = new DirectoryInfo(
				provider,
				host == null ? null : host.trim(),
				port == null ? null : port.trim(),
				prin == null ? null : prin.trim(),
				cred == null ? null : cred.trim(),
				sslEabled,
				sslFactory == null ? null : sslFactory.trim(),
				userBaseDN == null ? null : userBaseDN.trim(),
				userFilter == null ? null : userFilter.trim(),
				userShortName == null ? null : userShortName.trim(),
				userDisplayName == null ? null : userDisplayName.trim(),
				userUniqueIDAttribute == null ? null : userUniqueIDAttribute.trim(),
				groupBaseDN == null ? null : groupBaseDN.trim(),
				groupFilter == null ? null : groupFilter.trim(),
				groupMembershipFilter == null ? null : groupMembershipFilter.trim(),
				groupShortName == null ? null : groupShortName.trim(),
				groupDisplayName == null ? null : groupDisplayName.trim(),
				groupUniqueIDAttribute == null ? null : groupUniqueIDAttribute.trim(),
				restrictMembershipToConfiguredRealms);

			if (logger.isModerateTraceEnabled())
			{
				// Only whether a credential exists is logged, never its value.
				String password = cred == null ? "<Empty>" : "<...>";
				logger.traceModerate("--- ");
				logger.traceModerate("ProviderName: " + providerName);
				logger.traceModerate("ProviderType: " + providerType);
				logger.traceModerate("ProviderClass: " + providerClass);
				logger.traceModerate("Host: " + host);
				logger.traceModerate("Port: " + port);
				logger.traceModerate("Principal: " + prin);
				logger.traceModerate("Credential (encrypted): " + password);
				logger.traceModerate("IsSSLEnable: " + sslEabled);
				logger.traceModerate("SSLSocketFactory: " + sslFactory);
				logger.traceModerate("UserBaseDN: " + userBaseDN);
				logger.traceModerate("UserSearchFilter: " + userFilter);
				logger.traceModerate("UserShortNameAttribute: " + userShortName);
				logger.traceModerate("UserDisplayNameAttribute: " + userDisplayName);
				logger.traceModerate("UserUniqueIDAttribute: " + userUniqueIDAttribute);
				logger.traceModerate("GroupBaseDN: " + groupBaseDN);
				logger.traceModerate("GroupSearchFilter: " + groupFilter);
				logger.traceModerate("GroupMembershipSearchFilter: " + groupMembershipFilter);
				logger.traceModerate("GroupShortNameAttribute: " + groupShortName);
				logger.traceModerate("GroupDisplayNameAttribute: " + groupDisplayName);
				logger.traceModerate("GroupUniqueIdAttribute: " + groupUniqueIDAttribute);
				logger.traceModerate("RestrictMembershipToConfiguredRealms: " + restrictMembershipToConfiguredRealms);
			}

			// A directory of type Active Directory may have additional properties.
			if ("AD".equalsIgnoreCase(providerType))
			{

				// An unset timeout becomes 500. gcHost and gcPort are passed through without
				// trimming, unlike the common fields above.
				int timeout = dc.getIntegerValue(GCDAttributeId.CONNECTION_TIMEOUT, 0, 500);
				boolean retAsDN = dc.getBooleanValue(GCDAttributeId.RETURN_NAME_AS_DN, 0, false);
				boolean crossForest = dc.getBooleanValue(GCDAttributeId.SEARCH_CROSS_FOREST_GROUP_MEMBERSHIP, 0, false);
				boolean upnShortNames = dc.getBooleanValue(GCDAttributeId.ALLOW_EMAIL_OR_UPN_SHORT_NAMES, 0, false);
				String gcHost = dc.getStringValue(GCDAttributeId.GC_HOST, 0);
				String gcPort = dc.getStringValue(GCDAttributeId.GC_PORT, 0);

				//set the AD specific configuration options in the DirectoryInfo
				dirInfo.setADConnectionTimeout(timeout);
				dirInfo.setADReturnNameAsDN(retAsDN);
				dirInfo.setADSearchCrossForestGroupMembership(crossForest);
				dirInfo.setADAllowEmailOrUPNShortNames(upnShortNames);

				dirInfo.setGCHost(gcHost);
				dirInfo.setGCPort(gcPort);

				//the DNS site is read from the server site object, not from the directory configuration
				GCDObject gcdObjSite = GCDHelper.getServerSite();
				String dnsSite = null;
				if (gcdObjSite != null)
				{
					dnsSite = gcdObjSite.getStringValue(GCDAttributeId.ACTIVE_DIRECTORY_SITE_DNS, 0);
					dirInfo.setADDNSSite(dnsSite == null ? null : dnsSite.trim());
				}

				if (logger.isDetailTraceEnabled())
				{
					logger.traceDetail("ConnectionTimeout: " + timeout);
					logger.traceDetail("ReturnNameAsND: " + retAsDN);
					logger.traceDetail("SearchCrossForestGroupMembership: " + crossForest);
					logger.traceDetail("AllowEmailOrUPNShortNames: " + upnShortNames);
					logger.traceDetail("GCHost: " + gcHost);
					logger.traceDetail("GCPort: " + gcPort);
					logger.traceDetail("DNSSite: " + dnsSite);
				}

			}
			// A directory of type CA may have additional properties
			else if ("CA".equalsIgnoreCase(providerType))
			{
				// Unset binary and dynamic-group flags default to false, and the dynamic-group
				// strings may be null.
				boolean userUniqueIDAttributeIsBinary = dc.getBooleanValue(GCDAttributeId.USER_UNIQUE_ID_ATTRIBUTE_IS_BINARY, 0, false);
				boolean groupUniqueIDAttributeIsBinary = dc.getBooleanValue(GCDAttributeId.GROUP_UNIQUE_ID_ATTRIBUTE_IS_BINARY, 0, false);
				boolean searchDynamicGroup = dc.getBooleanValue(GCDAttributeId.SEARCH_DYNAMIC_GROUP, 0, false);
				String dynamicGroupMemberAttribute = dc.getStringValue(GCDAttributeId.DYNAMIC_GROUP_MEMBER_ATTRIBUTE, 0);
				String dynamicGroupQueryAttribute = dc.getStringValue(GCDAttributeId.DYNAMIC_GROUP_QUERY_ATTRIBUTE, 0);
				String dynamicGroupObjectClass = dc.getStringValue(GCDAttributeId.DYNAMIC_GROUP_OBJECT_CLASS, 0);
				// Replaces the DirectoryInfo built above with the longer constructor. Its argument
				// order differs: the restrict-membership flag comes before the group unique ID
				// attribute, and each unique ID is followed by its binary flag.
				dirInfo = new DirectoryInfo(
					provider,
					host == null ? null : host.trim(),
					port == null ? null : port.trim(),
					prin == null ? null : prin.trim(),
					cred == null ? null : cred.trim(),
					sslEabled,
					sslFactory == null ? null : sslFactory.trim(),
					userBaseDN == null ? null : userBaseDN.trim(),
					userFilter == null ? null : userFilter.trim(),
					userShortName == null ? null : userShortName.trim(),
					userDisplayName == null ? null : userDisplayName.trim(),
					userUniqueIDAttribute == null ? null : userUniqueIDAttribute.trim(),
					userUniqueIDAttributeIsBinary,
					groupBaseDN == null ? null : groupBaseDN.trim(),
					groupFilter == null ? null : groupFilter.trim(),
					groupMembershipFilter == null ? null : groupMembershipFilter.trim(),
					groupShortName == null ? null : groupShortName.trim(),
					groupDisplayName == null ? null : groupDisplayName.trim(),
					restrictMembershipToConfiguredRealms,
					groupUniqueIDAttribute == null ? null : groupUniqueIDAttribute.trim(),
					groupUniqueIDAttributeIsBinary,
					searchDynamicGroup,
					dynamicGroupMemberAttribute == null ? null : dynamicGroupMemberAttribute.trim(),
					dynamicGroupQueryAttribute == null ? null : dynamicGroupQueryAttribute.trim(),
					dynamicGroupObjectClass == null ? null : dynamicGroupObjectClass.trim()
				);

				if (logger.isModerateTraceEnabled())
				{
					logger.traceModerate("UserUniqueIDAttribute: " + userUniqueIDAttribute);
					logger.traceModerate("UserUniqueIDAttributeIsBinary: " + userUniqueIDAttributeIsBinary);
					logger.traceModerate("GroupUniqueIDAttribute: " + groupUniqueIDAttribute);
					logger.traceModerate("GroupUniqueIDAttributeIsBinary: " + groupUniqueIDAttributeIsBinary);
					logger.traceModerate("SearchDynamicGroup: " + searchDynamicGroup);
					logger.traceModerate("DynamicGroupMemberAttribute: " + dynamicGroupMemberAttribute);
					logger.traceModerate("DynamicGroupQueryAttribute: " + dynamicGroupQueryAttribute);
					logger.traceModerate("DynamicGroupObjectClass: " + dynamicGroupObjectClass);
				}
			}
			// Exactly one DirectoryInfo is added per configuration child; for AD it is the object
			// changed by the setters, and for CA it is the rebuilt one.
			dirInfos.add(dirInfo);
		}
		return dirInfos;
	}

	/**
	 * this method provides the provider specific default unique ID attribute name
	 */
	private static String getProviderDefault(String providerType, GCDAttributeId attr)
	{
		// The type is compared with exact case, and any type or attribute not listed returns null,
		// which leaves the GCD getter with no default. Example: "SunOne" with
		// GROUP_UNIQUE_ID_ATTRIBUTE gives "nsuniqueid".
		if (providerType.equals("AD"))
		{
			if (attr.equals(GCDAttributeId.USER_UNIQUE_ID_ATTRIBUTE))
				return "objectSid";

			else if (attr.equals(GCDAttributeId.GROUP_UNIQUE_ID_ATTRIBUTE))
				return "objectSid";

			else
				return null;
		}
		else if (providerType.equals("SunOne"))
		{
			if (attr.equals(GCDAttributeId.USER_UNIQUE_ID_ATTRIBUTE))
				return "nsuniqueid";

			else if (attr.equals(GCDAttributeId.GROUP_UNIQUE_ID_ATTRIBUTE))
				return "nsuniqueid";
			else
				return null;
		}
		else if (providerType.equals("IBM"))
		{
			if (attr.equals(GCDAttributeId.USER_UNIQUE_ID_ATTRIBUTE))
				return "ibm-entryuuid";

			else if (attr.equals(GCDAttributeId.GROUP_UNIQUE_ID_ATTRIBUTE))
				return "ibm-entryuuid";
			else
				return null;
		}
		else if (providerType.equals("Novell"))
		{
			if (attr.equals(GCDAttributeId.USER_UNIQUE_ID_ATTRIBUTE))
				return "guID";

			else if (attr.equals(GCDAttributeId.GROUP_UNIQUE_ID_ATTRIBUTE))
				return "guID";
			else
				return null;
		}
		else if (providerType.equals("ADAM"))
		{
			if (attr.equals(GCDAttributeId.USER_UNIQUE_ID_ATTRIBUTE))
				return "objectSid";

			else if (attr.equals(GCDAttributeId.GROUP_UNIQUE_ID_ATTRIBUTE))
				return "objectSid";
			else
				return null;
		}
		else if (providerType.equals("CA"))
		{
			if (attr.equals(GCDAttributeId.USER_UNIQUE_ID_ATTRIBUTE))
				return "cn";

			else if (attr.equals(GCDAttributeId.GROUP_UNIQUE_ID_ATTRIBUTE))
				return "cn";
			else
				return null;
		}
		else if (providerType.equals("OID"))
		{
			if (attr.equals(GCDAttributeId.USER_UNIQUE_ID_ATTRIBUTE))
				return "orclguid";

			else if (attr.equals(GCDAttributeId.GROUP_UNIQUE_ID_ATTRIBUTE))
				return "orclguid";
			else
				return null;
		}
		else if (providerType.equals("Domino"))
		{
			if (attr.equals(GCDAttributeId.USER_UNIQUE_ID_ATTRIBUTE))
				return "dominounid";

			else if (attr.equals(GCDAttributeId.GROUP_UNIQUE_ID_ATTRIBUTE))
				return "dominounid";
			else
				return null;
		}
		else
		{
			return null;
		}
	}

	// Returns the single cached provider instance for the given class name, creating it on first use.
	private DirectoryServiceProvider getDirectoryProvider(String className)
	{
		// The map is created once and kept across refreshes, so each provider class is
		// instantiated at most once per helper.
		if (directoryProviderMap == null)
		{
			directoryProviderMap = new LinkedHashMap<Class, DirectoryServiceProvider>();
		}

		try
		{
			// Class.forName throws for a null or unknown name, and that exception is caught below
			// and wrapped.
			Class clz = Class.forName(className);
			DirectoryServiceProvider provider = directoryProviderMap.get(clz);
			if (provider == null)
			{
				// newInstance needs an accessible no-argument constructor; a class that is not a
				// DirectoryServiceProvider fails at this cast.
				provider = (DirectoryServiceProvider)clz.newInstance();
				directoryProviderMap.put(clz, provider);
			}
			return provider;
		}
		catch (Exception ex)
		{
			// Every loading, instantiation, or cast failure becomes an E_UNEXPECTED_EXCEPTION that
			// wraps the cause.
			throw new EngineRuntimeException(ex, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
		}
	}
}
