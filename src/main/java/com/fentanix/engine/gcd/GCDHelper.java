/*
 * Static helpers over the GCD configuration tree. They look up objects by id or name, read the
 * collections kept under container objects, and walk the server topology from sites to virtual
 * servers to server instances. They also find replication groups and their repositories, resolve
 * data source names, and generate domain key pairs. Most methods delegate storage to GCD and read
 * the first value (index 0) of a GCDAttributeId. The only shared state is the two cached ids for
 * this server's instance and virtual server, filled lazily under the class lock. Methods that need
 * master data switch the DomainContext and put the previous one back in a finally block.
 */
package com.fentanix.engine.gcd;

import com.fentanix.api.constants.DatabaseType;
import com.fentanix.api.constants.DomainType;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.util.CeBootstrapAdminUtil;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.context.DomainContext;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.security.SecurityDescriptor;
import com.fentanix.engine.util.Encryption;
import com.fentanix.engine.util.J2EEServerUtil;
import com.fentanix.engine.util.Logger;
import com.fentanix.gcd.BootstrapConfig;
import com.fentanix.gcd.BootstrapConfigException;
import com.fentanix.gcd.BootstrapConfigProperties;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class GCDHelper
{
    private static final Logger logger = Logger.getLogger(GCDHelper.class, SubSystem.GCD);
    /**
     * Id of this server's server-instance object. It is set only by getServerInstance, and only
     * after the name lookup found an object; until then it stays null, so every call retries the
     * lookup.
     */
    private static Id serverInstanceId = null;
    /**
     * Id of this server's virtual-server object, filled the same way as serverInstanceId but by
     * getVirtualServer.
     */
    private static Id virtualServerId = null;

    public static long getEpoch()
    {
        return GCD.getVersion().getEpoch();
    }

    public static String getDomainName()
    {
        return GCD.getTop().getStringValue(GCDAttributeId.DOMAIN_NAME, 0);
    }

    public static void deleteObject(Id id)
    {
        // The object is fetched with flag value 0 and then deleted in the name of the current
        // caller's short name, so a call context with a security context must be present.
        GCDObject obj = GCD.getObject(0L, id);
        GCD.deleteObject(obj, CallState.getCallContext().getSecurityContext().getShortName());
    }

    /**
     * @return The GCD object representing the top of the GCD for the current DomainContext.
     *          When within the context of a tenant, returns the instance for that tenant; when
     *          within the context of the master, returns the GcdMaster version of this object.
     */
    public static GCDObject getDomain()
    {
        return GCD.getTop();
    }

    /**
     * Returns the VerityDomainConfiguration specified within the ObjectStore within the GCD.
     * @param objectStoreId The ObjectStore to query for and return the VerityDomainConfiguration.
     * @return The GCDObject representing the ObjectStore's VerityDomainConfiguration, or null if not specified.
     */
    public static GCDObject getVerityDomainConfiguration(Id objectStoreId)
    {
        GCDObject objectStore = getObject(objectStoreId);
        Id vdc = objectStore.getIdValue(GCDAttributeId.VERITY_DOMAIN_CONFIGURATION, 0);
        return vdc != null ? getObject(vdc) : null;
    }

    /**
     * Passes the type's id and false, so GCD does not fill in system properties for the new
     * object.
     */
    public static GCDObject addGCDObject(GCDObjectType type, long flags, GCDObject parent)
    {
        return addGCDObject(type.getId(), flags, parent, false);
    }

    /**
     * Builds the object in memory, records the type id as its OBJECT_TYPE attribute, optionally
     * has GCD fill system properties in the caller's name, and then attaches it to the parent.
     * With a null parent the object is returned unattached.
     */
    public static GCDObject addGCDObject(Id type, long flags, GCDObject parent, boolean manageSystemProps)
    {
        GCDObject obj = new GCDObject();
        obj.setFlags(flags);
        GCDAttribute attr = obj.addAttribute(GCDAttributeId.OBJECT_TYPE);
        attr.addValue(type);
        if (manageSystemProps)
        {
            GCD.manageSystemProperties(true, obj, CallState.getCallContext().getSecurityContext().getShortName());
        }
        if (null != parent)
        {
            // Only bit value 2 of flags reaches addObject, as its boolean argument. For example,
            // flags 3 gives true and flags 1 gives false.
            parent.addObject(obj, (flags & 2L) != 0L);
        }
        return obj;
    }

    public static GCDObject getObject(Id id)
    {
        return GCD.getObject(0L, id);
    }

    /**
     * Same lookup as getObject, except that E_OBJECT_NOT_FOUND becomes null; an exception with any
     * other code is rethrown unchanged. The replication methods below use this to skip
     * participants whose repository no longer exists.
     */
    public static GCDObject getObjectNoError(Id id)
    {
        try
        {
            return GCD.getObject(0L, id);
        } catch (EngineRuntimeException ere)
        {
            if (ere.getExceptionCode().equals(ExceptionCode.E_OBJECT_NOT_FOUND))
            {
                return null;
            }
            throw ere;
        }
    }

    public static void saveObject(GCDObject obj)
    {
        // The whole object is replaced in GCD, recorded under the current caller's short name.
        GCD.replaceObject(obj, CallState.getCallContext().getSecurityContext().getShortName());
    }

    public static boolean isGCDDataStore(Id dataStoreId)
    {
        // A null id counts as the GCD data store, as does ObjectStoreCache.zeroId; every other id
        // counts as a separate store.
        if (dataStoreId == null)
        {
            return true;
        }
        return dataStoreId.equals(ObjectStoreCache.zeroId);
    }
    public static String getDataSourceName(Id dataStoreId, boolean globalTransaction)
    {
        String dataSourceName = null;
        // The data store's own GCD object is used only when an id is given, it is not Id.ZERO_ID,
        // and a domain exists; in every other case the name comes from the bootstrap global
        // properties in the else branch.
        if ((dataStoreId != null) && (!dataStoreId.equals(Id.ZERO_ID)) && (GCD.domainExists()))
        {
            GCDObject dbc = getObject(dataStoreId);
            // Only object stores are redirected to their DatabaseConnection; an id of any other
            // type, such as a database connection itself, is read directly.
            if (dbc.getObjectType().equals(GCDObjectType.OBJECT_STORE))
            {
                Id dbcId = dbc.getIdValue(GCDAttributeId.DATABASE_CONNECTION, 0);
                if (dbcId != null)
                {
                    dbc = getObject(dbcId);
                }
                else
                {
                    // Without a DatabaseConnection reference, dbc still points at the object
                    // store, so the JNDI attributes below are read from the object store itself.
                    logger.warn("ObjectStore '" + getName(dbc) +
                            "' is not configured to have a DatabaseConnection!  Using JNDI information from " +
                            "ObjectStore object directly.");
                }
            }
            // true selects the global-transaction JNDI name (the XA name in the bootstrap branch);
            // false selects the local-transaction one.
            if (true == globalTransaction)
            {
                dataSourceName = dbc.getStringValue(GCDAttributeId.GLOBAL_TRANSACTION_JNDI_NAME, 0);
            }
            else
            {
                dataSourceName = dbc.getStringValue(GCDAttributeId.LOCAL_TRANSACTION_JNDI_NAME, 0);
            }
        }
        else
        {
            BootstrapConfigProperties props;
            try
            {
                props = BootstrapConfig.getGlobalProperties();
            } catch (BootstrapConfigException ex)
            {
                // A bootstrap read failure becomes an invalid-configuration error whose context
                // names the missing "GCD Connection" parameter, keeping the original exception as
                // cause.
                throw new EngineRuntimeException(ex, ExceptionCode.GCD_INVALID_CONFIGURATION, null, ExceptionContext.GCD_MISSING_BOOTSTRAP_PARAMETER, new Object[] { "GCD Connection" });
            }
            if (true == globalTransaction)
            {
                dataSourceName = props.getXAConnectionName();
            }
            else
            {
                dataSourceName = props.getConnectionName();
            }
        }
        return dataSourceName;
    }

    public static int getDatabaseType(Id dataStoreId)
    {
        // The type is always derived from the local-transaction data source name, whatever
        // transaction kind the caller later uses.
        String dsName = getDataSourceName(dataStoreId, false);
        DatabaseType dbType = DBContext.determineDatabaseType(dsName, null);
        return dbType.getValue();
    }

    public static Id findMatchingObjectStoreId(String nameOrId)
    {
        // Matches by id, then display name, symbolic name and name. Unlike getObjectStoreId, a
        // miss returns null instead of throwing.
        GCDObject obj = getNamedObject(nameOrId, GCDObjectType.OBJECT_STORE, true);
        if (null == obj)
        {
            return null;
        }
        return obj.getId();
    }

    public static Id getObjectStoreId(ObjectReferenceBase orb)
    {
        String nameOrId = orb.getObjectStoreIdentity();
        if (nameOrId != null)
        {
            return getObjectStoreId(nameOrId);
        }
        else
        {
            // A reference without an object-store identity fails as not-found, with the literal
            // text "null" as the message argument.
            throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, null, ExceptionContext.E_OBJECT_STORE_NOT_FOUND, new Object[] { "null" });
        }
    }

    public static Id getObjectStoreId(String nameOrId)
    {
        GCDObject obj = getNamedObject(nameOrId, GCDObjectType.OBJECT_STORE, true);
        if (null == obj)
        {
            throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, null, ExceptionContext.E_OBJECT_STORE_NOT_FOUND, new Object[] { nameOrId });
        }
        return obj.getId();
    }

    public static GCDObject getContainerByObjectType(GCDObjectType objType)
    {
        // Uses the first child of the top object that has the given type. The three false
        // arguments are passed unchanged to getChildren.
        List l = getDomain().getChildren(false, false, false, objType);
        if (l.size() > 0)
        {
            return (GCDObject)l.get(0);
        }
        return null;
    }

    /**
     * Reads the elements of the given type under the container of collectionType. Master-only
     * container types are always read in the master context, whatever the caller's context. The
     * value returned by setCurrent is what the finally block reinstates, so the caller's context
     * comes back even when the read throws. If no container exists, a new empty list is returned,
     * so callers can iterate without a null check.
     */
    public static List getRootedCollection(long flags, GCDObjectType collectionType, GCDObjectType elementType)
    {
        DomainContext curCtx = DomainContext.setCurrent(collectionType.isMasterOnly() ? DomainContext.getMaster() : DomainContext.getCurrent());
        try
        {
            GCDObject containerObj = getContainerByObjectType(collectionType);
            if (containerObj != null)
            {
                return GCD.getCollection(flags, containerObj.getId(), elementType);
            }
        }
        finally
        {
            DomainContext.setCurrent(curCtx);
        }
        return new ArrayList();
    }

    public static List getRawTenants()
    {
        // Each getRaw* method below follows this pattern: note the start time, read one rooted
        // collection with flag value 0, and emit a timer trace with the element count only when
        // timer tracing is on.
        long t1 = System.currentTimeMillis();
        List rawTDs = getRootedCollection(0L, GCDObjectType.TENANTS, GCDObjectType.TENANT);
        if (logger.isTimerTraceEnabled())
        {
            logger.traceTimer("GCD.getRawTenants(" + rawTDs.size() + "): ", t1, System.currentTimeMillis());
        }
        return rawTDs;
    }

    public static List getRawObjectStores()
    {
        long t1 = System.currentTimeMillis();
        // Object stores come from the OBJECT_STORES container under the top object of the current
        // domain, or of the master if that container type is master-only.
        List rawOSs = getRootedCollection(0L, GCDObjectType.OBJECT_STORES, GCDObjectType.OBJECT_STORE);
        if (logger.isTimerTraceEnabled())
        {
            logger.traceTimer("GCD.getRawObjectStores(" + rawOSs.size() + "): ", t1, System.currentTimeMillis());
        }
        return rawOSs;
    }

    public static List getRawDatabaseConnections()
    {
        long t1 = System.currentTimeMillis();
        List rawDBCs = getRootedCollection(0L, GCDObjectType.DATABASE_CONNECTIONS, GCDObjectType.DATABASE_CONNECTION);
        if (logger.isTimerTraceEnabled())
        {
            logger.traceTimer("GCD.getRawDatabaseConnections(" + rawDBCs.size() + "): ", t1, System.currentTimeMillis());
        }
        return rawDBCs;
    }

    public static List getRawContentCacheAreas()
    {
        long t1 = System.currentTimeMillis();
        List rawCCAs = getRootedCollection(0L, GCDObjectType.CONTENT_CACHE_AREAS, GCDObjectType.CONTENT_CACHE_AREA);
        if (logger.isTimerTraceEnabled())
        {
            logger.traceTimer("GCD.getRawContentCacheAreas(" + rawCCAs.size() + "): ", t1, System.currentTimeMillis());
        }
        return rawCCAs;
    }

    public static List getRawIsolatedRegions()
    {
        long t1 = System.currentTimeMillis();
        List rawTDs = getRootedCollection(0L, GCDObjectType.ISOLATED_REGIONS, GCDObjectType.ISOLATED_REGION);
        if (logger.isTimerTraceEnabled())
        {
            logger.traceTimer("GCD.getRawIsolatedRegions(" + rawTDs.size() + "): ", t1, System.currentTimeMillis());
        }
        return rawTDs;
    }

    public static List getRawEventExportStores()
    {
        long t1 = System.currentTimeMillis();
        List rawTDs = getRootedCollection(0L, GCDObjectType.EVENT_EXPORT_STORES, GCDObjectType.EVENT_EXPORT_STORE);
        if (logger.isTimerTraceEnabled())
        {
            logger.traceTimer("GCD.getRawEventExportStores(" + rawTDs.size() + "): ", t1, System.currentTimeMillis());
        }
        return rawTDs;
    }

    public static String getServerInstanceName()
    {
        J2EEServerUtil jsu = J2EEServerUtil.getInstance();
        return jsu.getServerInstanceName();
    }

    public static String getVirtualServerName()
    {
        J2EEServerUtil jsu = J2EEServerUtil.getInstance();
        return jsu.getVirtualServerName();
    }

    /**
     * Double-checked lazy lookup. The fast path runs without the lock once the id is cached;
     * otherwise the id is checked again under the class lock, so concurrent first calls resolve
     * the name once. If no server instance has this server's name, null is returned and the lookup
     * is retried on the next call.
     */
    public static GCDObject getServerInstance()
    {
        GCDObject serverInstance = null;
        if (serverInstanceId != null)
        {
            // Only the id is cached; the object itself is fetched again on every call, so later
            // attribute changes are seen.
            serverInstance = getObject(serverInstanceId);
        }
        else
        {
            synchronized (GCDHelper.class)
            {
                if (serverInstanceId != null)
                {
                    serverInstance = getObject(serverInstanceId);
                }
                else
                {
                    String name = getServerInstanceName();
                    // Only the NAME attribute is compared here, case-insensitively, not the
                    // display or symbolic names.
                    serverInstance = getNamedObject(name, GCDObjectType.SERVER_INSTANCE, GCDAttributeId.NAME);
                    if (serverInstance != null)
                    {
                        serverInstanceId = serverInstance.getId();
                    }
                }
            }
        }
        return serverInstance;
    }

    /**
     * Same double-checked pattern as getServerInstance, keyed by the application server's virtual
     * server name and caching virtualServerId.
     */
    public static GCDObject getVirtualServer()
    {
        GCDObject virtualServer = null;
        if (virtualServerId != null)
        {
            virtualServer = getObject(virtualServerId);
        }
        else
        {
            synchronized (GCDHelper.class)
            {
                if (virtualServerId != null)
                {
                    virtualServer = getObject(virtualServerId);
                }
                else
                {
                    String name = getVirtualServerName();
                    virtualServer = getNamedObject(name, GCDObjectType.VIRTUAL_SERVER, GCDAttributeId.NAME);
                    if (virtualServer != null)
                    {
                        virtualServerId = virtualServer.getId();
                    }
                }
            }
        }
        return virtualServer;
    }

    /**
     * Expands one topology node into its server instances: a server instance gives itself, a
     * virtual server gives its instances, a site gives the instances of each of its virtual
     * servers, and the domain gives those of every site. Any other object type yields an empty
     * list.
     */
    public static List getRelativeServerInstances(GCDObject parent)
    {
        List relativeSis = new ArrayList();
        GCDObjectType type = parent.getObjectType();

        if (type.equals(GCDObjectType.SERVER_INSTANCE))
        {
            relativeSis.add(parent);
        }
        else if (type.equals(GCDObjectType.VIRTUAL_SERVER))
        {
            relativeSis.addAll(getServerInstances(parent.getId()));
        }
        else if (type.equals(GCDObjectType.SITE))
        {
            List vss = getVirtualServers(parent.getId());
            for (int i = 0; i < vss.size(); i++)
            {
                GCDObject vs = (GCDObject)vss.get(i);
                relativeSis.addAll(getServerInstances(vs.getId()));
            }
        }
        else if (type.equals(GCDObjectType.DOMAIN))
        {
            // For the domain case, sites are taken from the global site list rather than from the
            // parent object's children.
            List sites = getSites();
            for (int i = 0; i < sites.size(); i++)
            {
                GCDObject site = (GCDObject)sites.get(i);
                List vss = getVirtualServers(site.getId());
                for (int j = 0; j < vss.size(); j++)
                {
                    GCDObject vs = (GCDObject)vss.get(j);
                    relativeSis.addAll(getServerInstances(vs.getId()));
                }
            }
        }
        return relativeSis;
    }

    /**
     * Returns the target followed by every other server instance that shares at least one
     * HOST_NAMES value with it. For example, a target with hosts {a, b} and another instance with
     * {c, b} gives a two-element list.
     */
    public static List getSameHostServerInstances(GCDObject targetSi)
    {
        List sis = GCDHelper.getRootedCollection(0L, GCDObjectType.SERVER_INSTANCES, GCDObjectType.SERVER_INSTANCE);
        List localSis = new ArrayList();
        HashSet hostNames = new HashSet();

        localSis.add(targetSi);

        GCDAttribute hostNamesAttr = targetSi.getAttribute(GCDAttributeId.HOST_NAMES);
        // A target without host names has nothing to compare, so the result is the target alone.
        if ((hostNamesAttr == null) || (hostNamesAttr.getValuesCount() == 0))
        {
            return localSis;
        }

        for (int i = 0; i < hostNamesAttr.getValuesCount(); i++)
        {
            hostNames.add(hostNamesAttr.getStringValue(i));
        }

        Id targetSiId = targetSi.getId();
        Iterator iter = sis.iterator();
        while (iter.hasNext())
        {
            GCDObject si = (GCDObject)iter.next();

            // The target is already first in the list, so skipping it here avoids adding it a
            // second time.
            if (targetSiId.equals(si.getId()))
            {
                continue;
            }

            hostNamesAttr = si.getAttribute(GCDAttributeId.HOST_NAMES);
            if ((hostNamesAttr != null) && (hostNamesAttr.getValuesCount() != 0))
            {
                for (int i = 0; i < hostNamesAttr.getValuesCount(); i++)
                {
                    if (!hostNames.contains(hostNamesAttr.getStringValue(i)))
                    {
                        continue;
                    }
                    localSis.add(si);
                    // Stopping at the first shared name adds an instance once, even when several
                    // of its host names match.
                    break;
                }
            }
        }

        return localSis;
    }

    /**
     * Scans the whole server-instance collection on each call and keeps those whose first
     * VIRTUAL_SERVER value equals the given id. getRelativeServerInstances therefore rereads the
     * collection once per virtual server.
     */
    public static List getServerInstances(Id virtualServerId)
    {
        List si = getRootedCollection(0L, GCDObjectType.SERVER_INSTANCES, GCDObjectType.SERVER_INSTANCE);
        List a = new ArrayList();
        Iterator i = si.iterator();
        while (i.hasNext())
        {
            GCDObject obj = (GCDObject)i.next();
            GCDAttribute attr = obj.getAttribute(GCDAttributeId.VIRTUAL_SERVER);
            if ((attr != null) && (attr.getIdValue(0).equals(virtualServerId)))
            {
                attr = obj.getAttribute(GCDAttributeId.OBJECT_TYPE);
                a.add(obj);
            }
        }
        return a;
    }

    public static List getVirtualServers(Id siteId)
    {
        // Virtual servers belong to a site through the first value of their SITE attribute;
        // instances without that attribute are left out.
        List vs = getRootedCollection(0L, GCDObjectType.VIRTUAL_SERVERS, GCDObjectType.VIRTUAL_SERVER);
        List a = new ArrayList();
        Iterator i = vs.iterator();
        while (i.hasNext())
        {
            GCDObject obj = (GCDObject)i.next();
            GCDAttribute attr = obj.getAttribute(GCDAttributeId.SITE);
            if ((attr != null) && (attr.getIdValue(0).equals(siteId)))
            {
                a.add(obj);
            }
        }
        return a;
    }

    /**
     * Like getVirtualServers, but a virtual server is kept only when the first value of its
     * EJB_FORWARDING_ENDPOINT attribute is present.
     */
    public static List getVirtualServersSupportingForwarding(Id siteId)
    {
        List vs = getRootedCollection(0L, GCDObjectType.VIRTUAL_SERVERS, GCDObjectType.VIRTUAL_SERVER);
        List a = new ArrayList();
        Iterator i = vs.iterator();
        while (i.hasNext())
        {
            GCDObject obj = (GCDObject)i.next();
            GCDAttribute attr = obj.getAttribute(GCDAttributeId.SITE);
            if ((attr != null) && (attr.getIdValue(0).equals(siteId)))
            {
                GCDAttribute endpoint = obj.getAttribute(GCDAttributeId.EJB_FORWARDING_ENDPOINT);
                if ((endpoint != null) && (endpoint.getStringValue(0) != null))
                {
                    a.add(obj);
                }
            }
        }
        return a;
    }

    /**
     * Each virtual server in the site may hold several comma-separated URLs in its first
     * SERVER_COMMUNICATION_URL value. Each one is trimmed and then rewritten by the current
     * DomainContext's modifyConnectionURL. For example, the value " u1 , u2" adds the two
     * rewritten forms of u1 and u2. The context is captured before getRootedCollection, which puts
     * it back on return.
     */
    public static List<String> getServerCommunicationURLsForSite(Id siteId)
    {
        DomainContext dctx = DomainContext.getCurrent();
        List vs = getRootedCollection(0L, GCDObjectType.VIRTUAL_SERVERS, GCDObjectType.VIRTUAL_SERVER);
        List<String> a = new ArrayList<String>();
        Iterator i = vs.iterator();
        while (i.hasNext())
        {
            GCDObject obj = (GCDObject)i.next();
            GCDAttribute attr = obj.getAttribute(GCDAttributeId.SITE);
            if ((attr != null) && (attr.getIdValue(0).equals(siteId)))
            {
                GCDAttribute endpoint = obj.getAttribute(GCDAttributeId.SERVER_COMMUNICATION_URL);
                if ((endpoint != null) && (endpoint.getStringValue(0) != null))
                {
                    String[] urls = endpoint.getStringValue(0).split(",");
                    for (String url : urls)
                    {
                        a.add(dctx.modifyConnectionURL(url.trim()));
                    }
                }
            }
        }
        return a;
    }

    /**
     * Uniformly randomly select one from more than one server communication URLs
     *
     * @param siteId site ID
     * @return single server communication URL
     */
    public static String getServerCommunicationURLForSite(Id siteId)
    {
        List<String> urlsForSite = getServerCommunicationURLsForSite(siteId);

        // randomly select 1 node
        int numURLs = urlsForSite.size();
        // A list with zero or one entry needs no random choice: zero gives null and one gives the
        // only URL.
        switch (numURLs)
        {
            case 0:
                return null;
            case 1:
                return urlsForSite.get(0);
            default:
                // A new Random seeded with the current time picks an index in the range [0, size);
                // with 3 URLs the index is 0, 1 or 2.
                return urlsForSite.get((new Random(System.currentTimeMillis())).nextInt(urlsForSite.size()));
        }
    }

    /**
     * Fetch the server communication validate certificate flag from the virtual server
     * for a specific URL for the given site ID.
     *
     * @param siteId site ID
     * @param url site URL to fetch the server communication URL from
     * @return boolean value of the SERVER_COMMUNICATION_VALIDATE_CERT property
     */
    public static boolean getServerCommunicationValidateCertForSite(Id siteId, String url)
    {
        List vs = getRootedCollection(0L, GCDObjectType.VIRTUAL_SERVERS, GCDObjectType.VIRTUAL_SERVER);
        Iterator i = vs.iterator();
        // The result stays false unless a matching virtual server has a non-null
        // SERVER_COMMUNICATION_VALIDATE_CERT value.
        boolean commValidateCertEnabled = false;

        // Remove any context portion from the URL (any URL parameters)
        String baseURL = url;
        // The query part is cut off before matching. For example, "x?y=1" becomes "x", and a URL
        // without '?' is used whole.
        if (url.indexOf("?") != -1)
        {
            baseURL = url.substring(0, url.indexOf("?"));
        }

        while (i.hasNext())
        {
            GCDObject obj = (GCDObject)i.next();
            GCDAttribute attr = obj.getAttribute(GCDAttributeId.SITE);
            if ((attr != null) && (attr.getIdValue(0).equals(siteId)))
            {
                GCDAttribute endpoint = obj.getAttribute(GCDAttributeId.SERVER_COMMUNICATION_URL);
                if ((endpoint != null) && (endpoint.getStringValue(0) != null))
                {
                    String endpointURL = endpoint.getStringValue(0);
                    // The base URL is searched for inside the stored attribute text as a whole, so
                    // it also matches when it is one entry of a comma-separated list.
                    if (endpointURL.contains(baseURL))
                    {
                        GCDAttribute commCertValidateGCD = obj.getAttribute(GCDAttributeId.SERVER_COMMUNICATION_VALIDATE_CERT);
                        if (commCertValidateGCD != null)
                        {
                            Boolean commCertValidate = commCertValidateGCD.getBooleanValue(0);
                            if (commCertValidate != null)
                            {
                                commValidateCertEnabled = commCertValidate;
                            }
                        }
                        // The first matching virtual server decides the result, even when it has
                        // no validate-cert value, in which case false is returned.
                        break;
                    }
                }
            }
        }
        return commValidateCertEnabled;
    }

    public static List getSites()
    {
        long t1 = System.currentTimeMillis();
        List rawSites = getRootedCollection(0L, GCDObjectType.SITES, GCDObjectType.SITE);
        if (logger.isTimerTraceEnabled())
        {
            logger.traceTimer("GCD.getSites(" + rawSites.size() + "): ", t1, System.currentTimeMillis());
        }
        return rawSites;
    }

    public static List getTextSearchServers()
    {
        long t1 = System.currentTimeMillis();
        List rawTextSearchServers = getRootedCollection(0L, GCDObjectType.TEXT_SEARCH_SERVERS, GCDObjectType.TEXT_SEARCH_SERVER);
        if (logger.isTimerTraceEnabled())
        {
            logger.traceTimer("GCD.getTextSearchServers(" + rawTextSearchServers.size() + "): ", t1, System.currentTimeMillis());
        }
        return rawTextSearchServers;
    }

    /**
     * Returns null both when the object is not a text search server and when the lookup throws any
     * EngineRuntimeException. The miss is logged at info level, and only when detail tracing is
     * on.
     */
    public static GCDObject getTextSearchServer(Id tsServerId)
    {
        try
        {
            GCDObject gcdObj = GCDHelper.getObject(tsServerId);
            if (!gcdObj.getObjectType().equals(GCDObjectType.TEXT_SEARCH_SERVER))
            {
                return null;
            }
            return gcdObj;
        }
        catch (EngineRuntimeException ere)
        {
            if (logger.isDetailTraceEnabled())
            {
                logger.info("GCD: Could not find TextSearchServer: " + tsServerId);
            }
        }
        return null;
    }

    // For this object store, get the date partition property from its
    // text search partitioning properties collection
    public static GCDObject getTextSearchPartitionDateProperty(Id objectStoreId)
    {
        return getTextSearchPartitionProperty(objectStoreId, GCDObjectType.TEXT_SEARCH_PARTITION_DATE_PROPERTY);
    }

    // For this object store, get the string partition property from its
    // text search partitioning properties collection
    public static GCDObject getTextSearchPartitionStringProperty(Id objectStoreId)
    {
        return getTextSearchPartitionProperty(objectStoreId, GCDObjectType.TEXT_SEARCH_PARTITION_STRING_PROPERTY);
    }

    //
    // For this object store, get the partition property of the given type from its
    // text search partitioning properties collection
    //
    public static GCDObject getTextSearchPartitionProperty(Id objectStoreId, GCDObjectType partPropType)
    {
        long t1 = System.currentTimeMillis();
        GCDObject partitionProperty = null;

        GCDObject gcdObjectStore = GCDHelper.getObject(objectStoreId);
        List children = gcdObjectStore.getChildren(false, false, false, GCDObjectType.TEXT_SEARCH_PARTITIONING_PROPERTIES);
        if (children.size() == 1)
        {
            GCDObject gcdCollection = (GCDObject)children.get(0);
            List partitionProperties = gcdCollection.getChildren(false, false, false, partPropType);
            if (partitionProperties.size() > 0)
            {
                partitionProperty = (GCDObject)partitionProperties.get(0);
            }
        }
        // for logging purposes we retrieve the name of the partition field
        if ((logger.isTimerTraceEnabled() || logger.isDetailTraceEnabled()) && (partitionProperty != null))
        {
            String partitionPropertyName = partitionProperty.getStringValue(GCDAttributeId.PARTITION_PROPERTY_NAME, 0);
            logger.traceTimer("GCD.getTextSearchPartitionProperty(" + partitionPropertyName + "): ", t1, System.currentTimeMillis());
        }
        return partitionProperty;
    }

    /**
     * Retrieve the default Site ID for the current domain.  When the current
     * domain is a tenant and the tenant level default site is not set, this
     * method will fetch the default site from the GcdMaster and return it.
     * @return the Site ID for the configured DefaultSite, or null if none
     *          were found.
     */
    public static Id getDefaultSiteId()
    {
        GCDObject domain = getDomain();
        Id defaultSiteId = domain.getIdValue(GCDAttributeId.DEFAULT_SITE, 0);

        // A tenant that has a DEFAULT_SITE value of its own uses it; the master domain never falls
        // back and may return null.
        if (defaultSiteId == null)
        {
            DomainContext domCtx = DomainContext.getCurrent();
            if (domCtx.getDomainType().equals(DomainType.TENANT))
            {
                // The switch to the master is undone in finally, so a failed master read still
                // leaves the caller in its tenant context.
                DomainContext.setCurrent(DomainContext.getMaster());
                try
                {
                    domain = getDomain();
                    defaultSiteId = domain.getIdValue(GCDAttributeId.DEFAULT_SITE, 0);
                }
                finally
                {
                    DomainContext.setCurrent(domCtx);
                }
            }
        }

        return defaultSiteId;
    }

    public static Id getServerSiteId()
    {
        // get the site id for the server on which the calling code is running
        GCDObject site = getServerSite();
        return site.getId();
    }

    public static GCDObject getServerSite()
    {
        GCDObject vs = null;
        GCDObject site = null;
        // The virtual server comes from the cached lookup by this server's virtual server name;
        // the site is the first SITE value of that virtual server.
        vs = getVirtualServer();
        if (vs == null)
        {
            // Missing virtual server is reported as a ServerInstance lacking its VirtualServer
            // parent.
            throw new EngineRuntimeException(ExceptionCode.GCD_INVALID_CONFIGURATION, null, ExceptionContext.GCD_MISSING_PARENT, new Object[] { "ServerInstance", "VirtualServer" });
        }
        Id id = vs.getIdValue(GCDAttributeId.SITE, 0);
        site = getObject(id);
        if (site == null)
        {
            throw new EngineRuntimeException(ExceptionCode.GCD_INVALID_CONFIGURATION, null, ExceptionContext.GCD_MISSING_PARENT, new Object[] { "VirtualServer", "Site" });
        }
        return site;
    }

    public static List getRawMarkingSets()
    {
        long t1 = System.currentTimeMillis();
        List rawMSs = getRootedCollection(0L, GCDObjectType.MARKING_SETS, GCDObjectType.MARKING_SET);
        if (logger.isTimerTraceEnabled())
        {
            logger.traceTimer("GCD.getRawMarkingSets(" + rawMSs.size() + "): ", t1, System.currentTimeMillis());
        }
        return rawMSs;
    }

    public static List getRawVerityDomainConfigurations()
    {
        long t1 = System.currentTimeMillis();
        List rawMSs = getRootedCollection(0L, GCDObjectType.VERITY_DOMAIN_CONFIGURATIONS, GCDObjectType.VERITY_DOMAIN_CONFIGURATION);
        if (logger.isTimerTraceEnabled())
        {
            logger.traceTimer("GCD.getRawVerityDomainConfigurations(" + rawMSs.size() + "): ", t1, System.currentTimeMillis());
        }
        return rawMSs;
    }

    public static List getRawFixedContentDevices()
    {
        long t1 = System.currentTimeMillis();
        List rawFCDs = getRootedCollection(0L, GCDObjectType.FIXED_CONTENT_DEVICES, GCDObjectType.FIXED_CONTENT_DEVICE);
        if (logger.isTimerTraceEnabled())
        {
            logger.traceTimer("GCD.getRawFixedContentDevices(" + rawFCDs.size() + "): ", t1, System.currentTimeMillis());
        }
        return rawFCDs;
    }

    public static List getReplicationParticipants(Id replicationGroupId)
    {
        // A group id that is not found yields null here, which the overloads below turn into an
        // empty list.
        return getReplicationParticipants(getObjectNoError(replicationGroupId));
    }

    public static List getReplicationParticipants(GCDObject replicationGroup)
    {
        return getReplicationParticipantsByType(replicationGroup, null);
    }

    /**
     * Participants sit under one REPLICATION_PARTICIPANTS child of the group. A null
     * participantType returns all of that child's children; otherwise only children of that type
     * are returned. A null group, or any count of participant collections other than one, gives a
     * new empty list.
     */
    private static List getReplicationParticipantsByType(GCDObject replicationGroup, GCDObjectType participantType)
    {
        if (replicationGroup != null)
        {
            List children = replicationGroup.getChildren(false, false, false, GCDObjectType.REPLICATION_PARTICIPANTS);
            if (children.size() == 1)
            {
                GCDObject gcdCollection = (GCDObject)children.get(0);
                if (participantType == null)
                {
                    return gcdCollection.getChildren();
                }
                return gcdCollection.getChildren(false, false, false, participantType);
            }
        }
        return new ArrayList();
    }

    /**
     * Collects the replication groups that have a participant whose referenced repository has the
     * server's site as its SITE value. The foundPart flag ends the inner loop, so each group is
     * added at most once. Throws, through getServerSiteId, when this server has no virtual server.
     */
    public static List getServerReplicationGroups()
    {
        ArrayList retList = new ArrayList();

        // get the site id for the server on which we are running
        Id serverSiteId = GCDHelper.getServerSiteId();

        // look for replication groups which contain site participants which belong to the server site
        List rgs = GCDHelper.getRootedCollection(0L, GCDObjectType.REPLICATION_GROUPS, GCDObjectType.REPLICATION_GROUP);
        for (int i = 0; i < rgs.size(); i++)
        {
            boolean foundPart = false;
            GCDObject rg = (GCDObject)rgs.get(i);
            // look for site participants in this replication group
            List participants = GCDHelper.getReplicationParticipants(rg);
            for (int j = 0; (j < participants.size()) && (!foundPart); j++)
            {
                GCDObject part = (GCDObject)participants.get(j);
                Id repoId = part.getIdValue(GCDAttributeId.REPL_PARTICIPANT, 0);
                // The REPL_PARTICIPANT value of a participant is the id of its repository.
                GCDObject repo = getObjectNoError(repoId);
                // ignore participants which refer to non-existent repositories
                if (repo != null)
                {
                    // we have a repository participant in this replication group
                    // check if it's a site participant, and if so, check to see if it
                    // is part of the server site
                    Id siteId = repo.getIdValue(GCDAttributeId.SITE, 0);
                    if (serverSiteId.equals(siteId))
                    {
                        // we found a site participant in this replication group
                        // which belongs to the server site
                        retList.add(rg);
                        foundPart = true;
                    }
                }
            }
        }
        return retList;
    }

    public static List getExternalRepositories(List replicationGroups)
    {
        return getRepositories(replicationGroups, GCDObjectType.EXTERNAL_REPOSITORY);
    }

    public static List getObjectStoreRepositories(List replicationGroups)
    {
        return getRepositories(replicationGroups, GCDObjectType.OBJECT_STORE);
    }

    private static List getRepositories(List replicationGroups, GCDObjectType repositoryType)
    {
        // OBJECT_STORE maps to object-store participants; every other repository type, including
        // EXTERNAL_REPOSITORY, maps to external participants.
        GCDObjectType participantType = repositoryType.equals(GCDObjectType.OBJECT_STORE) ? GCDObjectType.OBJECT_STORE_PARTIPANT : GCDObjectType.EXTERNAL_PARTICIPANT;

        // Repositories are listed in group order, then participant order; one reached from two
        // groups appears twice.
        ArrayList retList = new ArrayList();
        for (int i = 0; i < replicationGroups.size(); i++)
        {
            GCDObject rg = (GCDObject)replicationGroups.get(i);
            // look for participants with matching type in this replication group
            List participants = getReplicationParticipantsByType(rg, participantType);
            for (int j = 0; j < participants.size(); j++)
            {
                GCDObject part = (GCDObject)participants.get(j);
                Id repoId = part.getIdValue(GCDAttributeId.REPL_PARTICIPANT, 0);
                GCDObject repo = getObjectNoError(repoId);
                // ignore participants which refer to non-existent repositories
                if (repo != null)
                {
                    // we have a repository participant in this replication group
                    retList.add(repo);
                }
            }
        }
        return retList;
    }

    public static Id getMarkingSetId(String nameOrId)
    {
        // Marking sets are matched by id or display name only, because false turns off the
        // symbolic-name and name passes.
        GCDObject obj = getNamedObject(nameOrId, GCDObjectType.MARKING_SET, false);
        if (null == obj)
        {
            throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, null, ExceptionContext.GCD_MARKINGSET_NOT_FOUND, new Object[] { nameOrId });
        }
        return obj.getId();
    }

    public static Id getFixedContentDeviceId(String nameOrId)
    {
        // Fixed content devices are matched by id or display name only; a miss throws a not-found
        // error naming the input.
        GCDObject obj = getNamedObject(nameOrId, GCDObjectType.FIXED_CONTENT_DEVICE, false);
        if (null == obj)
        {
            throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, null, ExceptionContext.GCD_FIXED_CONTENT_DEVICE_NOT_FOUND, new Object[] { nameOrId });
        }
        return obj.getId();
    }

    /**
     * Retrieves an object by its id or by its display name, optionally also trying its symbolic name and name.
     * @param nameOrId The name or string representation of the id of the object to search for.
     * @param collectionType The type of objects to search by name.
     * @param searchByOtherNames True if symbolic name and name should also be tried, false for display name only.
     * @return The object matching the specified criteria, or null if no such object could be found.
     */
    public static GCDObject getNamedObject(String nameOrId, GCDObjectType collectionType, boolean searchByOtherNames)
    {
        GCDObject obj = getNamedObject(nameOrId, collectionType, GCDAttributeId.DISPLAY_NAME);
        // Each pass goes through the overload below, which may scan the collection twice, so a
        // full miss costs up to six scans and three epoch checks. A string that parses as an Id
        // never reaches name matching in any pass.
        if ((obj == null) && (searchByOtherNames))
        {
            obj = getNamedObject(nameOrId, collectionType, GCDAttributeId.SYMBOLIC_NAME);
            if (obj == null)
            {
                obj = getNamedObject(nameOrId, collectionType, GCDAttributeId.NAME);
            }
        }
        return obj;
    }

    /**
     * Retrieves an object by its id or by a specific attribute.
     * @param nameOrId The name or string representation of the id of the object to search for.
     * @param collectionType The type of objects to search by name.
     * @param attributeId The ID of the attribute to compare against the nameOrId passed in.
     * @return The object matching the specified criteria, or null if no such object could be found.
     */
    public static GCDObject getNamedObject(String nameOrId, GCDObjectType collectionType, GCDAttributeId attributeId)
    {
        // When the string has Id form, only object existence decides the result. An unknown id
        // gives null even if some object's name equals that string.
        Id id = Id.asIdOrNull(nameOrId);
        if (id != null)
        {
            if (GCD.objectExists(id))
            {
                return getObject(id);
            }
            return null;
        }
        // The first scan uses the data as it stands; only on a miss is a second scan made after
        // GCD.checkEpoch, so newly added objects can still be found.
        GCDObject obj = getNamedObjectWithReload(nameOrId, collectionType, attributeId, false);
        if (obj == null)
        {
            obj = getNamedObjectWithReload(nameOrId, collectionType, attributeId, true);
        }
        return obj;
    }
    /**
     * Retrieves an object based on a specific attribute, checking the GCD epoch first if requested to ensure the latest data is used.
     * @param objectName The name to search for, compared case-insensitively.
     * @param collectionType The type of objects to search.
     * @param attributeId The ID of the attribute to compare against the objectName passed in.
     * @param forceReload true if the Domain epoch should be examined before looking up the collection of objects, false if not.
     * @return The object matching the specified criteria, or null if no such object could be found.
     */
    private static GCDObject getNamedObjectWithReload(String objectName, GCDObjectType collectionType, GCDAttributeId attributeId, boolean forceReload)
    {
        if (forceReload)
        {
            GCD.checkEpoch();
        }
        List objs = GCD.getCollectionByType(0L, collectionType);
        Iterator iter = objs.iterator();
        while (iter.hasNext())
        {
            GCDObject obj = (GCDObject)iter.next();
            String name = obj.getStringValue(attributeId, 0);
            // Names are compared case-insensitively, and the first match in collection order wins
            // when two objects share a name.
            if ((name != null) && (name.equalsIgnoreCase(objectName)))
            {
                return obj;
            }
        }
        return null;
    }

    public static SecurityDescriptor getSecurityDescriptor(Id id)
    {
        GCDObject gcdObj = getObject(id);
        return getSecurityDescriptor(gcdObj);
    }
    public static SecurityDescriptor getSecurityDescriptor(GCDObject gcdObj)
    {
        // Returns null when the object has no SECURITY_DESCRIPTOR attribute; otherwise the first
        // value is cast to byte[] and decoded.
        GCDAttribute attr = gcdObj.getAttribute(GCDAttributeId.SECURITY_DESCRIPTOR);
        if (null != attr)
        {
            return SecurityDescriptor.loadFromBytes((byte[])attr.getValue(0));
        }
        return null;
    }

    public static void addListener(GCDListener gcdListener)
    {
        GCD.addListener(gcdListener);
    }

    public static String getSecurityConfigurationUrl(String defaultValue)
    {
        String configVal = null;
        // A bootstrap read failure is ignored, so both a failure and a null URL setting return
        // defaultValue.
        try
        {
            BootstrapConfigProperties props = BootstrapConfig.getGlobalProperties();
            configVal = props.getApplicationServerUrl();
        }
        catch (BootstrapConfigException ex)
        {
        }
        if (configVal == null)
        {
            configVal = defaultValue;
        }
        return configVal;
    }

    public static String getSecurityConfigurationUsername(String defaultValue)
    {
        // Both credential lookups delegate to CeBootstrapAdminUtil with the caller's default.
        return CeBootstrapAdminUtil.getSecurityConfigurationUsername(defaultValue);
    }

    public static String getSecurityConfigurationPassword(String defaultValue)
    {
        return CeBootstrapAdminUtil.getSecurityConfigurationPassword(defaultValue);
    }

    /**
     * Retrieves the name of the object type of the specified object.
     * @param obj
     * @return The name of the object type for the specified object.
     */
    public static String getTypeName(GCDObject obj)
    {
        Id objType = obj.getIdValue(GCDAttributeId.OBJECT_TYPE, 0);
        return GCDSchema.getObjectTypeName(objType);
    }

    /**
     * Constant name of unknown objects
     */
    public static final String gcdUnknownName = "<unknownName>";

    /**
     * Retrieves a human readable name of the specified object by searching for name like attributes
     * within the passed in object: display name, then symbolic name, then name, and for the domain
     * its domain name.
     */
    public static String getName(GCDObject obj)
    {
        String objName = obj.getStringValue(GCDAttributeId.DISPLAY_NAME, 0);
        if (objName == null)
        {
            objName = obj.getStringValue(GCDAttributeId.SYMBOLIC_NAME, 0);
            if (objName == null)
            {
                objName = obj.getStringValue(GCDAttributeId.NAME, 0);
                if (objName == null)
                {
                    // DOMAIN_NAME is tried only for objects whose OBJECT_TYPE is the domain type,
                    // after the three general name attributes all came back null.
                    Id objType = obj.getIdValue(GCDAttributeId.OBJECT_TYPE, 0);
                    if (objType.equals(GCDObjectType.DOMAIN.getId()))
                    {
                        objName = obj.getStringValue(GCDAttributeId.DOMAIN_NAME, 0);
                    }
                }
            }
        }
        if (null == objName)
        {
            return gcdUnknownName;
        }
        return objName;
    }

    /**
     * Retrieve the Site specified for the given GCDObject's database connection
     * information.
     *
     * @param gcdObj the GCDObject
     * @return the Site id the object belongs to.
     */
    public static Id getObjectSiteId(GCDObject gcdObj)
    {
        Id siteId = null;
        Id dbcId = gcdObj.getIdValue(GCDAttributeId.DATABASE_CONNECTION, 0);
        if (dbcId != null)
        {
            GCDObject dbc = getObject(dbcId);
            siteId = dbc.getIdValue(GCDAttributeId.SITE, 0);
        }
        if (siteId == null)
        {
            siteId = gcdObj.getIdValue(GCDAttributeId.SITE, 0);
        }

        return siteId;
    }

    /**
     * Uses a 2048-bit key and the algorithm string "RSA/NONE/PKCS1PADDING".
     */
    public static void resetDomainPKIKeys(GCDObject domain)
    {
        // Defaults are a 2048-bit key and RSA with PKCS1 padding.
        int DEFAULT_PK_KEYSIZE = 2048;
        String DEFAULT_PK_ENCRYPTION_ALGORITHM = "RSA/NONE/PKCS1PADDING";
        resetDomainPKIKeys(domain,DEFAULT_PK_ENCRYPTION_ALGORITHM,DEFAULT_PK_KEYSIZE);
    }

    public static void resetDomainPKIKeys(GCDObject domain, String encryptionAlgorithm, int keySize)
    {
        // The key-pair algorithm is the text before the first '/', so "RSA/NONE/PKCS1PADDING"
        // gives "RSA"; the full string is what ENCRYPTION_ALGORITHM stores.
        String pkAlgorithm = encryptionAlgorithm.split("/")[0];
        KeyPair kp = null;
        try
        {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance(pkAlgorithm);
            kpg.initialize(keySize);
            kp = kpg.generateKeyPair();
            // The encoded private key is passed through Encryption.masterEncrypt before it is
            // stored; the public key is stored in encoded form as is. The values are only put on
            // the domain object passed in.
            byte[] privateKey = kp.getPrivate().getEncoded();
            byte[] encryptedPrivateKey = Encryption.masterEncrypt(privateKey);
            domain.putBinaryValue(GCDAttributeId.PRIVATE_KEY,encryptedPrivateKey);
            domain.putBinaryValue(GCDAttributeId.PUBLIC_KEY,kp.getPublic().getEncoded());
            domain.putStringValue(GCDAttributeId.ENCRYPTION_ALGORITHM, encryptionAlgorithm);
        }
        catch (Exception e)
        {
            // Any failure, such as an unknown algorithm or an unsupported key size, is wrapped as
            // an unexpected-exception error with the original as cause.
            throw new EngineRuntimeException(e, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
        }
    }

    public static String getActualClassName(GCDObject gcdObj, String defaultValue)
    {
        ObjectStoreCache staticMDC = ObjectStoreCache.getStaticObjectStoreCache();
        // The class named in ACTUAL_CLASS_NAME is tried first, then the object type's name. A null
        // result moves on to the next step, and the caller's default is used when both miss.
        ClassInfo aci = staticMDC.getClassInfoNoError(gcdObj.getStringValue(GCDAttributeId.ACTUAL_CLASS_NAME, 0));
        if (aci == null)
        {
            aci = staticMDC.getClassInfoNoError(gcdObj.getObjectType().getName());
        }
        if (aci != null)
        {
            return aci.getSymbolicClassName();
        }
        return defaultValue;
    }

    public static String getTableStorageLocation(Id objectStoreId)
    {
        // Without a domain the storage location is null; with one, the object store must exist or
        // getObject's error reaches the caller.
        if (GCD.domainExists())
        {
            GCDObject obj = getObject(objectStoreId);
            return obj.getStringValue(GCDAttributeId.DB_TABLE_LOCATION, 0);
        }
        return null;
    }

    public static String getIndexStorageLocation(Id objectStoreId)
    {
        if (GCD.domainExists())
        {
            GCDObject obj = getObject(objectStoreId);
            return obj.getStringValue(GCDAttributeId.DB_INDEX_LOCATION, 0);
        }
        return null;
    }

    public static String getLOBStorageLocation(Id objectStoreId)
    {
        if (GCD.domainExists())
        {
            GCDObject obj = getObject(objectStoreId);
            return obj.getStringValue(GCDAttributeId.DB_LOB_LOCATION, 0);
        }
        return null;
    }

    /**
     * Returns false when no domain exists or the attribute has no value; otherwise returns the
     * stored flag.
     */
    public static boolean getForceCaseInsensitiveSearch(Id objectStoreId)
    {
        if (GCD.domainExists())
        {
            GCDObject obj = getObject(objectStoreId);
            Boolean value = obj.getBooleanValue(GCDAttributeId.FORCE_CASE_INSENSITIVE_SEARCH,0);
            if (value != null)
            {
                return value;
            }
        }
        return false;
    }
    
    /**
     * Check to see if VerityDomain is enabled for the given Verity domain Id.
     * @param verityDomainId Verity Domain Id
     * @return boolean value indicating if a master admin server host and port are configured.
     */
    public static boolean isVerityEnabled(Id verityDomainId)
    {
        GCDObject verityDomain = getObject(verityDomainId);
        if (verityDomain != null)
        {
            String verityAdminHost = verityDomain.getStringValue(GCDAttributeId.VERITY_MASTER_ADMIN_SERVER_HOSTNAME, 0);
            int verityAdminPort = verityDomain.getIntegerValue(GCDAttributeId.VERITY_MASTER_ADMIN_SERVER_PORT, 0, 0);
            // Enabled means a host name is present and the port value read with default 0 is
            // positive, so a missing port counts as disabled.
            return ((verityAdminHost != null) && (verityAdminPort > 0));
        }
        return false;
    }

    /**
     * Immutable description of one GCD attribute: its id, the Java type of its value, an optional
     * value index, and an optional extra object. The two-argument constructor leaves useIndex
     * false and index 0; the other two set useIndex true.
     */
    public static class GCDProperty
    {
        protected final GCDAttributeId attrId;
        protected final Class type;
        /**
         * useIndex separates an index given by the caller from the default 0, since 0 is also a
         * valid index.
         */
        protected final boolean useIndex;
        protected final int index;
        /**
         * Stored as given and only handed back through getAuxiliaryInfo.
         */
        protected final Object auxInfo;

        public GCDProperty(GCDAttributeId attrId, Class type)
        {
            this.attrId = attrId;
            this.type = type;
            useIndex = false;
            index = 0;
            auxInfo = null;
        }

        public GCDProperty(GCDAttributeId attrId, Class type, int index)
        {
            this.attrId = attrId;
            this.type = type;
            useIndex = true;
            this.index = index;
            auxInfo = null;
        }

        public GCDProperty(GCDAttributeId attrId, Class type, int index, Object auxInfo)
        {
            this.attrId = attrId;
            this.type = type;
            useIndex = true;
            this.index = index;
            this.auxInfo = auxInfo;
        }

        public GCDAttributeId getAttributeId()
        {
            return attrId;
        }

        public Class getType()
        {
            return type;
        }

        public boolean useIndex()
        {
            return useIndex;
        }

        public int getIndex()
        {
            return index;
        }

        public Object getAuxiliaryInfo()
        {
            return auxInfo;
        }
    }

    /**
     * Retrieve the Tenant Object for the input TenantId
     *
     * @param tenantId - The Tenant Object Id
     * @return - The Tenant GCD Object from the GCDMaster
     */
    public static GCDObject getTenantObject(
            Id tenantId)
    {
        GCDObject tenantObj = null;

        DomainContext domCtx = DomainContext.getCurrent();
        // A tenant caller is switched to the master context for the read and switched back in
        // finally; a master caller reads directly. An unknown tenant id gives null rather than an
        // error.
        boolean isTenant = domCtx.getDomainType().equals(DomainType.TENANT);
        if (isTenant)
        {
            DomainContext.setCurrent(DomainContext.getMaster());
        }
        try
        {
            tenantObj = getObjectNoError(tenantId);
        }
        finally
        {
            if (isTenant)
            {
                DomainContext.setCurrent(domCtx);
            }
        }

        return tenantObj;
    }
}
