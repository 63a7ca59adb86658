/*
 * Builds the object tree for a new domain and persists it. createDomain refuses to run when a
 * domain is already available, creates a root object holding the name, id, type, availability and
 * default attributes, then attaches container children. It hands the finished tree, together with
 * an initial security descriptor, to GCD.createTop. Tenant domains get a smaller set of children
 * and copy the master domain's descriptor. Other domain types also get a site, a virtual server, a
 * server instance and one configuration object per subsystem class, each filled from static
 * metadata defaults. Every method is static and works against the current DomainContext.
 */
package com.fentanix.engine.gcd;

import com.fentanix.api.constants.DomainType;
import com.fentanix.api.constants.PermissionSource;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.AceAccess;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.context.DomainContext;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.metadatacache.PropertyInfo;
import com.fentanix.engine.retrieve.SubsystemConfigurationRetriever;
import com.fentanix.engine.security.AccessControlEntry;
import com.fentanix.engine.security.AccessControlList;
import com.fentanix.engine.security.SecurityDescriptor;
import com.fentanix.engine.security.SecurityId;
import com.fentanix.engine.util.Logger;

import java.util.Map;

public class GCDDomainInstaller
{
	private static final Logger logger = Logger.getLogger(GCD.class, SubSystem.GCD);

	/**
	 * Pairs of attribute id and value that createDomainRoot copies onto every new root; element 0
	 * of each pair must be a GCDAttributeId or the cast there fails.
	 */
	private static Object[][] domainDefaults =
	{
		{ GCDAttributeId.SECURITY_CACHE_TIMEOUT, 3600 },
	};

	private GCDDomainInstaller()
	{
	}

	/**
	 * The whole tree is assembled in memory before createTop writes it, so a failure while
	 * building children leaves nothing persisted. A null directoryConfigs gets an empty container
	 * in its place.
	 */
	public static void createDomain(String domainName, Id domainId, GCDObject directoryConfigs, String realmName)
	{
		if (GCD.isDomainAvailable())
		{
			throw new EngineRuntimeException(ExceptionCode.GCD_DOMAIN_ALREADY_EXISTS, null);
		}
		DomainContext domCtx = DomainContext.getCurrent();
		GCDObject newTop = createDomainRoot(domainName, domainId, domCtx.getDomainType(), realmName);
		createDomainChildren(newTop, directoryConfigs, domCtx.getDomainType());
		byte[] initialSecDesc = getInitialSecurityDescriptor(domCtx.getDomainType());

		// Tenant domains are created available; standalone and master domains are not.
		if (domCtx.getDomainType().equals(DomainType.TENANT))
		{
			logger.info("Creating tenant domain '" + domainName + "' ...");
			// Tenant roots are written under the caller's short name and with the availability
			// flag true, matching the IS_AVAILABLE value that createDomainRoot stored for tenants.
			GCD.createTop(newTop, CallState.getCallContext().getSecurityContext().getShortName(), initialSecDesc, true);
		}
		else
		{
			if (domCtx.getDomainType().equals(DomainType.STANDALONE))
			{
				logger.info("Creating P8 domain '" + domainName + "' ...");
			}
			else
			{
				logger.info("Creating master domain '" + domainName + "' ...");
			}
			// Standalone and master roots are written under the fixed principal "setup" with
			// availability false. setDomainSecurity can later rewrite the top with another
			// principal, descriptor and flag.
			GCD.createTop(newTop, "setup", initialSecDesc, false);
		}
	}

	/**
	 * Returns the serialized descriptor that createDomain passes to createTop. Tenants reuse the
	 * master domain's descriptor, and every other type gets a single-entry list built here.
	 */
	private static byte[] getInitialSecurityDescriptor(DomainType domainType)
	{
		SecurityDescriptor defaultSD = null;
		if (domainType.equals(DomainType.TENANT))
		{
			DomainContext curCtx = DomainContext.getCurrent();
			try
			{
				// Switching to the master context makes GCDHelper.getDomain read the master
				// domain. The finally block restores the caller's context even when that read
				// throws, so the tenant context is not lost.
				DomainContext.setCurrent(DomainContext.getMaster());
				defaultSD = GCDHelper.getSecurityDescriptor(GCDHelper.getDomain());
			}
			finally
			{
	            DomainContext.setCurrent(curCtx);
			}
		}
		else
		{
			// Passed unchanged as the access mask of the one allow entry for authenticated users.
			// The descriptor gets null for its first three constructor arguments and only this
			// ACL.
			int restrictedMask = 393219;

			AccessControlEntry ace = new AccessControlEntry(PermissionSource.SOURCE_DEFAULT, AceAccess.ACE_ACCESS_ALLOW, 1, restrictedMask, SecurityId.AUTHENTICATED_USERS_ID);
			AccessControlList acl = new AccessControlList();
			acl.addAce(ace);
			defaultSD = new SecurityDescriptor(null, null, null, acl);
		}
		return defaultSD.toBytes();
	}

	/**
	 * Rewrites the existing top returned by GCD.getTop with the given principal, raw descriptor
	 * bytes and availability flag, through the same createTop call createDomain uses.
	 */
	public static void setDomainSecurity(String principalName, byte[] rawSecDesc, boolean setAvailable)
	{
		GCD.createTop(GCD.getTop(), principalName, rawSecDesc, setAvailable);
	}

	/**
	 * Builds the unsaved root with its flags, type and identifying attributes; it has no children
	 * yet.
	 */
	private static GCDObject createDomainRoot(String domainName, Id domainId, DomainType domainType, String realmName)
	{
		GCDObject newTop = new GCDObject();
		newTop.setFlags(2L);
		newTop.setObjectType(GCDObjectType.DOMAIN);

		newTop.putStringValue(GCDAttributeId.DOMAIN_NAME, domainName);
		newTop.putIdValue(GCDAttributeId.OBJECT_ID, domainId);
		newTop.putIntegerValue(GCDAttributeId.DOMAIN_TYPE, domainType.getValue());
		// True only for tenants, in step with the availability argument createDomain passes to
		// createTop.
		newTop.putBooleanValue(GCDAttributeId.IS_AVAILABLE, domainType.equals(DomainType.TENANT));
		newTop.putStringValue(GCDAttributeId.VERSION_STRING, "5.2.1.0.71");
		// The realm attribute is written only when a name is given; a null realmName leaves it
		// absent.
		if (realmName != null)
		{
			newTop.putStringValue(GCDAttributeId.REALM_NAME, realmName);
		}
		for (int idx = 0; idx < domainDefaults.length; idx++)
		{
			GCDAttributeId attrId = (GCDAttributeId) domainDefaults[idx][0];
			newTop.putValue(attrId, domainDefaults[idx][1]);
		}
		// Runs on the finished root, after every attribute above is set, just before it is
		// returned.
		GCDHelper.resetDomainPKIKeys(newTop);
		return newTop;
	}

	/**
	 * Attaches the containers below the root. Tenants get only object stores, marking sets,
	 * add-ons and directory configurations.
	 */
	private static void createDomainChildren(GCDObject top, GCDObject directoryConfigs, DomainType domainType)
	{
		GCDHelper.addGCDObject(GCDObjectType.OBJECT_STORES, 2L, top);
		GCDHelper.addGCDObject(GCDObjectType.MARKING_SETS, 2L, top);
		GCDHelper.addGCDObject(GCDObjectType.ADDONS, 2L, top);

		if (directoryConfigs == null)
		{
			GCDHelper.addGCDObject(GCDObjectType.DIRECTORY_CONFIGURATIONS, 2L, top);
		}
		else
		{
			// A caller-supplied directory configuration object is attached as it stands instead of
			// an empty container.
			top.addObject(directoryConfigs);
		}
		if (!domainType.equals(DomainType.TENANT))
		{
			GCDHelper.addGCDObject(GCDObjectType.FIXED_CONTENT_DEVICES, 2L, top);
			GCDHelper.addGCDObject(GCDObjectType.CONTENT_CACHE_AREAS, 2L, top);
			GCDHelper.addGCDObject(GCDObjectType.REPLICATION_GROUPS, 2L, top);
			GCDHelper.addGCDObject(GCDObjectType.EXTERNAL_REPOSITORIES, 2L, top);
			GCDHelper.addGCDObject(GCDObjectType.TEXT_SEARCH_SERVERS, 2L, top);
			GCDHelper.addGCDObject(GCDObjectType.DATABASE_CONNECTIONS, 2L, top);
			GCDHelper.addGCDObject(GCDObjectType.EVENT_EXPORT_STORES, 2L, top);
			GCDHelper.addGCDObject(GCDObjectType.AFFINITY_GROUPS, 2L, top);
			addTopologyObjects(top);
			addFactoryConfigurations(top);
		}
	}

	/**
	 * The site is created first because the virtual server is built against it, and the virtual
	 * server must exist before the server instance that references it. The site's first
	 * symbolic-name value is then stored as the current site name.
	 */
	public static void addTopologyObjects(GCDObject domain) {
		GCDObject site = addInitialSite(domain);
		GCDObject virtualServers = GCDHelper.addGCDObject(GCDObjectType.VIRTUAL_SERVERS, 2L, domain);
		GCDObject serverInstances = GCDHelper.addGCDObject(GCDObjectType.SERVER_INSTANCES, 2L, domain);		

		GCDObject vs = ServerConfigHelper.createVirtualServer(virtualServers, site);
		ServerConfigHelper.createServerInstance(serverInstances, vs);
		ServerConfigHelper.storeCurrentSiteName(site.getStringValue(GCDAttributeId.SYMBOLIC_NAME, 0));
	}

	/**
	 * Splits a string such as "JNDIName=ds;JNDINameXA=dsxa" on ';' and then '=' and stores the
	 * local and global transaction data source names as attributes on the domain.
	 */
	private static void addDataSourceNames(GCDObject domain, String connectionString)
	{

		GCDAttribute attr = null;

		String jndiName = null;
		String jndiNameXA = null;

		String[] connectionTokens = connectionString.split(";");
		for (int i = 0; i < connectionTokens.length; i++)
		{
			String[] dsTokens = connectionTokens[i].split("=");

			// Keys are lowercased, so matching ignores case. The XA test must come first because
			// "jndinamexa" also starts with "jndiname" and would otherwise be taken as the local
			// name.
			if (dsTokens[0].toLowerCase().startsWith("jndinamexa"))
			{
				jndiNameXA = dsTokens[1];
				attr = domain.addAttribute(GCDAttributeId.GLOBAL_TRANSACTION_JNDI_NAME);
				attr.addValue(jndiNameXA);
			}
			else if (dsTokens[0].toLowerCase().startsWith("jndiname"))
			{
				jndiName = dsTokens[1];
				attr = domain.addAttribute(GCDAttributeId.LOCAL_TRANSACTION_JNDI_NAME);
				attr.addValue(jndiName);
			}
		}

		if (jndiName == null)
		{
			logger.warn("No JNDIName for local transactions was provided.  Functionality will be limited.");
		}
		else if (jndiNameXA == null)
		{
			// With only a local name given, the global name is derived from it, e.g. "ds" becomes
			// "dsXA".
			attr = domain.addAttribute(GCDAttributeId.GLOBAL_TRANSACTION_JNDI_NAME);
			attr.addValue(jndiName + "XA");
		}
	}

	/**
	 * Creates the subsystem configurations container and adds one configuration object for each
	 * listed metadata class, built by buildConfigObject.
	 */
	private static void addFactoryConfigurations(GCDObject domain)
	{
		GCDObject configs = GCDHelper.addGCDObject(GCDObjectType.SUBSYSTEM_CONFIGURATIONS, 2L, domain);		

		if (logger.isDetailTraceEnabled())
		{
			logger.traceDetail("Loading static metadata prior to initialization of subsystem configuration defaults ...");
		}
		ObjectStoreCache osc = ObjectStoreCache.getStaticObjectStoreCache();

		configs.addObject(buildConfigObject(osc.getClassInfo(Constants.Class_AsyncProcessingConfiguration)), true);
		configs.addObject(buildConfigObject(osc.getClassInfo(Constants.Class_ContentCacheConfiguration)), true);
		configs.addObject(buildConfigObject(osc.getClassInfo(Constants.Class_ContentConfiguration)), true);
		configs.addObject(buildConfigObject(osc.getClassInfo(Constants.Class_ImageServicesImportAgentConfiguration)), true);
		configs.addObject(buildConfigObject(osc.getClassInfo(Constants.Class_PublishingConfiguration)), true);
		configs.addObject(buildConfigObject(osc.getClassInfo(Constants.Class_ServerCacheConfiguration)), true);
		configs.addObject(buildConfigObject(osc.getClassInfo(Constants.Class_TraceLoggingConfiguration)), true);
		configs.addObject(buildConfigObject(osc.getClassInfo(Constants.Class_VerityServerConfiguration)), true);
		configs.addObject(buildConfigObject(osc.getClassInfo(Constants.Class_CFSImportAgentConfiguration)), true);
		configs.addObject(buildConfigObject(osc.getClassInfo(Constants.Class_ReplicationConfiguration)), true);

		configs.addObject(buildConfigObject(osc.getClassInfo(Constants.Class_CmTextSearchConfiguration)), true);
		configs.addObject(buildConfigObject(osc.getClassInfo(Constants.Class_CmAuditingConfiguration)), true);
		configs.addObject(buildConfigObject(osc.getClassInfo(Constants.Class_CmThreadPoolConfiguration)), true);
		configs.addObject(buildConfigObject(osc.getClassInfo(Constants.Class_CmSweepConfiguration)), true);
		configs.addObject(buildConfigObject(osc.getClassInfo(Constants.Class_CmProcessEngineConfiguration)), true);
		configs.addObject(buildConfigObject(osc.getClassInfo(Constants.Class_CmSMTPConfiguration)), true);
		configs.addObject(buildConfigObject(osc.getClassInfo(Constants.Class_CmContentConversionConfiguration)), true);

	}

	/**
	 * Creates one configuration object whose type comes from the class's symbolic name. It sets
	 * system properties and a fresh Id, then copies every property default that is not null.
	 */
	public static GCDObject buildConfigObject(ClassInfo ci)
	{
		if (logger.isDetailTraceEnabled())
		{
			logger.traceDetail("Creating domain-level configuration object '" + ci.getSymbolicClassName() + "'");
		}
		GCDObject gcdObj = new GCDObject();
		gcdObj.setFlags(34L);
		gcdObj.setObjectType(SubsystemConfigurationRetriever.getObjectType(ci.getSymbolicClassName()));

		// Manage system properties.
		GCD.manageSystemProperties(true, gcdObj, CallState.getCallContext().getSecurityContext().getShortName());

		setAttribute(gcdObj, "Id", Id.createId());
		if (ci.getClassId().equals(Constants.Class_TraceLoggingConfiguration))
		{
			// Trace logging configurations get an appender name in addition to their metadata
			// defaults.
			setAttribute(gcdObj, "AppenderNames", "org.apache.log4j.RollingFileAppender");
		}
		for (int i = 0; i < ci.getNumProperties(); i++)
		{
			PropertyInfo pi = ci.getPropertyInfo(i);
			Object dv = pi.getDefaultValue();
			// Properties without a default are skipped and left unset on the object.
			if (dv != null)
			{
				setAttribute(gcdObj, pi.getSymbolicPropertyName(), dv);
			}
		}
		return gcdObj;
	}

	/**
	 * Resolves a symbolic property name through the GCDProperties map to an attribute id and value
	 * index and stores the value at that index. The name must be a key in the map.
	 */
	private static void setAttribute(GCDObject gcdObj, String propertyName, Object value)
	{
		Map gcdProps = SubsystemConfigurationRetriever.GCDProperties;
		GCDHelper.GCDProperty prop = (GCDHelper.GCDProperty) gcdProps.get(propertyName);
        gcdObj.setValue(prop.getAttributeId(), value, prop.getIndex());
		if (logger.isDetailTraceEnabled())
		{
			logger.traceDetail("    Setting property: "+propertyName+", attr: "+prop.getAttributeId()+", value: "+value);
		}
	}

	/**
	 * Uses the fixed initial site id and default names unless ServerConfigHelper.requiredSite is
	 * set. In that case it uses a newly created id, with both names equal to requiredSite.
	 */
	private static GCDObject addInitialSite(GCDObject domain) {
		GCDObject sites = GCDHelper.addGCDObject(GCDObjectType.SITES, 2L, domain);

		Id siteId = GCDSchema.INITIAL_SITE_ID;
		String displayName = "Initial Site";
		String symbolicName = "InitialSite";

		if (ServerConfigHelper.requiredSite != null) {
			siteId = Id.createId();
			displayName = ServerConfigHelper.requiredSite;
			symbolicName = ServerConfigHelper.requiredSite;
		}

		GCDObject initialSite = ServerConfigHelper.createSite(sites, siteId, displayName, symbolicName);

		// Records the new site's id as the domain's default site.
		domain.putIdValue(GCDAttributeId.DEFAULT_SITE, initialSite.getId());

		return initialSite;
	}
}
