/*
 * Keeps this server's place in the GCD topology and reads per-server settings from it, walking
 * server instance, then virtual server, then site, then domain, and returning the first
 * configuration object of the requested type. At startup checkTopologyObjects picks or creates the
 * site first, then the virtual server linked to it, then the server instance linked to that, and
 * finally records the resolved site name in a properties file that later startups read back. Trace
 * logging settings are applied by comparing each new configuration with the previous one and with
 * static fields holding the last applied values. The query-size methods combine a caller's request
 * with limits from the server cache configuration.
 */
package com.fentanix.engine.gcd;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.apiimpl.util.TraceFlag;
import com.fentanix.engine.context.DomainContext;
import com.fentanix.engine.retrieve.SubsystemConfigurationRetriever;
import com.fentanix.engine.util.J2EEServerUtil;
import com.fentanix.engine.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * All members are static, so the cached topology properties and the current trace settings are
 * shared by every caller in the JVM.
 */
public abstract class ServerConfigHelper
{
    private static final Logger logger = Logger.getLogger(ServerConfigHelper.class, SubSystem.GCD);
    private static final String siteNameProp = "SiteName";
    /**
     * Read once when the class loads, and null when the setting is absent. A non-null value makes
     * startup find or create that site and move an existing virtual server onto it.
     */
    protected static final String requiredSite = ConfigValueLookup.getValue("com.fentanix.gcd.SiteName", null);
    private static final String topologyNamesFile = "topology.names";
    /**
     * Filled lazily by getCurrentSiteName and changed in memory by storeCurrentSiteName before the
     * file is rewritten.
     */
    private static final Properties topologyProps = new Properties();
    /**
     * Set to true even when reading the file fails, so the file is read at most once per JVM.
     */
    private static boolean topologyPropsLoaded = false;
    /**
     * These hold the last applied trace settings. updateTraceLoggingConfiguration compares new
     * values with them to decide whether the appenders need reconfiguring.
     */
    private static boolean curLoggingEnabled = false;
    private static String curAppenderNames = "";
    private static String curOutputLocation = "";
    private static final String defaultTraceLog = "p8_server_trace.log";
    private static boolean skipTLC = false;

    static {
      // Only the text "true", in any letter case, bypasses trace configuration. Any other value,
      // including the "false" default, leaves it active.
      String skipTLCString = ConfigValueLookup.getValue("skipTLC", "false");
      if (skipTLCString.equalsIgnoreCase("true")) {
        logger.warn("TraceLoggingConfiguration functionality is being bypassed via command-line argument.  This is probably intentional.");
        skipTLC = true;
      }
    }

    /**
     * Resolves against this JVM's own server instance and throws GCD_INVALID_CONFIGURATION when no
     * server instance exists yet.
     */
    public static GCDObject getConfigObject(GCDObjectType configType)
    {
        return getConfigOrParent(false, configType);
    }

    /**
     * Collects matches from every level, not just the nearest one. The domain comes first, then
     * each site followed depth-first by its virtual servers and each of their server instances. A
     * level without that configuration type adds nothing, so an empty list means no level defines
     * it.
     */
    public static List getConfigObjectInstances(GCDObjectType configType)
    {
        List configObjInstances = new ArrayList();
        GCDObject domain = GCDHelper.getDomain();
        GCDObject configObj = getSubsystemConfigurationObject(domain, configType);

        if (configObj != null) {
            configObjInstances.add(configObj);
        }

      List sites = GCDHelper.getSites();
        for (int i = 0; i < sites.size(); i++)
        {
            GCDObject site = (GCDObject)sites.get(i);
            configObj = getSubsystemConfigurationObject(site, configType);

            if (configObj != null) {
                configObjInstances.add(configObj);
            }

          List vss = GCDHelper.getVirtualServers(site.getId());
            for (int j = 0; j < vss.size(); j++)
            {
                GCDObject vs = (GCDObject)vss.get(j);
                configObj = getSubsystemConfigurationObject(vs, configType);

                if (configObj != null) {
                    configObjInstances.add(configObj);
                }

              List sis = GCDHelper.getServerInstances(vs.getId());
                for (int k = 0; k < sis.size(); k++)
                {
                    GCDObject si = (GCDObject)sis.get(k);
                    configObj = getSubsystemConfigurationObject(si, configType);

                    if (configObj != null) {
                        configObjInstances.add(configObj);
                    }
                }
            }
        }

        return configObjInstances;
    }

    /**
     * Returns null when no level from the given instance up to the domain holds the configuration.
     */
    public static GCDAttribute getConfigAttribute(GCDObjectType configType, GCDAttributeId attrId, GCDObject serverInstance)
    {
        GCDObject config = getConfigOrParent(false, configType, serverInstance);

        if (config != null) {
            return config.getAttribute(attrId);
        }

        return null;
    }

    private static GCDObject getConfigOrParent(boolean returnParent, GCDObjectType configType)
    {
        // setCurrent's return value is kept so the finally block can restore the caller's context
        // even when an exception is thrown.
        DomainContext curCtx = DomainContext.setCurrent(DomainContext.getMaster());
        try {
            GCDObject si = GCDHelper.getServerInstance();

            if (si == null) {
                throw new EngineRuntimeException(ExceptionCode.GCD_INVALID_CONFIGURATION, null, ExceptionContext.GCD_MISSING_SERVER_INSTANCE, null);
            }

            return getConfigOrParent(returnParent, configType, si);
        }
        finally
        {
            DomainContext.setCurrent(curCtx);
        }
    }

    /**
     * When returnParent is true, the result is the topology object holding the configuration, not
     * the configuration itself. For example, if the server instance has none but its virtual
     * server does, the result is that virtual server's configuration, or the virtual server itself
     * when returnParent is true. A broken parent link throws instead of skipping a level.
     */
    private static GCDObject getConfigOrParent(boolean returnParent, GCDObjectType configType, GCDObject serverInstance)
    {
        DomainContext curCtx = DomainContext.setCurrent(DomainContext.getMaster());
        try {
            GCDObject config = null;
            GCDObject si = serverInstance;

            config = getSubsystemConfigurationObject(si, configType);
            if (config != null) {
                return returnParent ? si : config;
            }

            // Only the first value of the VIRTUAL_SERVER attribute is followed. Site lookup below
            // does the same.
            Id id = si.getIdValue(GCDAttributeId.VIRTUAL_SERVER, 0);
            GCDObject vs = GCDHelper.getObject(id);

            if (vs == null) {
                throw new EngineRuntimeException(ExceptionCode.GCD_INVALID_CONFIGURATION, null, ExceptionContext.GCD_MISSING_PARENT, new Object[] { "ServerInstance", "VirtualServer" });
            }

            config = getSubsystemConfigurationObject(vs, configType);
            if (config != null) {
                return returnParent ? vs : config;
            }

            id = vs.getIdValue(GCDAttributeId.SITE, 0);
            GCDObject site = GCDHelper.getObject(id);

            if (site == null) {
                throw new EngineRuntimeException(ExceptionCode.GCD_INVALID_CONFIGURATION, null, ExceptionContext.GCD_MISSING_PARENT, new Object[] { "VirtualServer", "Site" });
            }

            config = getSubsystemConfigurationObject(site, configType);
            if (config != null) {
                return returnParent ? site : config;
            }

            // The domain is fetched directly rather than through a link from the site.
            GCDObject domain = GCDHelper.getDomain();
            if (domain == null) {
                throw new EngineRuntimeException(ExceptionCode.GCD_INVALID_CONFIGURATION, null, ExceptionContext.GCD_MISSING_PARENT, new Object[] { "Site", "Domain" });
            }

            config = getSubsystemConfigurationObject(domain, configType);

            if (config != null) {
                return returnParent ? domain : config;
            }
            // No level holds this configuration type, so callers such as getQueryPageSize fall
            // back to built-in defaults.
            return null;
        }
        finally {
            DomainContext.setCurrent(curCtx);
        }
    }

    /**
     * Accepts exactly one matching child. Both zero and more than one subsystem-configuration
     * collections give null, so that level counts as having no configuration.
     */
    public static GCDObject getSubsystemConfigurationCollection(GCDObject parentObj)
    {
        List children = parentObj.getChildren(false, false, false, GCDObjectType.SUBSYSTEM_CONFIGURATIONS);

        if (1 == children.size()) {
            return (GCDObject)children.get(0);
        }
        return null;
    }

    /**
     * Matches on the first id value of each child's OBJECT_TYPE attribute and returns the first
     * match. The match is fetched again through GCDHelper.getObject by its id rather than returned
     * as the child instance.
     */
    public static GCDObject getSubsystemConfigurationObject(GCDObject parentObj, GCDObjectType configType)
    {
        GCDObject configCollection = getSubsystemConfigurationCollection(parentObj);

        if (configCollection != null) {
            List configs = configCollection.getChildren();

            for (int i = 0; i < configs.size(); i++) {
                GCDObject config = (GCDObject)configs.get(i);
                GCDAttribute attr = config.getAttribute(GCDAttributeId.OBJECT_TYPE);

                if ((attr != null) && (configType.getId().equals(attr.getIdValue(0)))) {
                    return GCDHelper.getObject(config.getId());
                }
            }
        }

        return null;
    }

    public static void checkTopologyObjects()
    {
        // The order matters: the virtual server needs a site to link to, and the server instance
        // needs the virtual server.
        GCDObject vsSite = setupVirtualServerSite();
        GCDObject vs = setupVirtualServer(vsSite);
        setupServerInstance(vs);

        String siteName = null;
        // The site is read back from the virtual server because an existing virtual server may
        // point at a different site than the one chosen above, or may just have been moved. Only
        // the site it actually uses is stored.
        vsSite = GCDHelper.getObjectNoError(vs.getIdValue(GCDAttributeId.SITE, 0));
        if (vsSite != null) {
            siteName = vsSite.getStringValue(GCDAttributeId.SYMBOLIC_NAME, 0);
        }
        storeCurrentSiteName(siteName);
    }

    /**
     * Chooses the site by precedence. A required site comes first and is created when missing; for
     * example, a required site "East" that is not found is created with both display and symbolic
     * name "East". Without a required site, the name stored in the topology file is used. The
     * default site is used when neither gives a match.
     */
    static GCDObject setupVirtualServerSite()
    {
        GCDObject site = null;

        if (requiredSite != null)
        {
            site = GCDHelper.getNamedObject(requiredSite, GCDObjectType.SITE, true);
            if (site == null) {
                GCDObject sites = GCDHelper.getContainerByObjectType(GCDObjectType.SITES);
                site = createSite(sites, Id.createId(), requiredSite, requiredSite);
            }
        } else {
            String siteName = getCurrentSiteName();

            if (siteName != null) {
                site = GCDHelper.getNamedObject(siteName, GCDObjectType.SITE, true);
            }
        }

        if (site == null) {
            site = GCDHelper.getObject(GCDHelper.getDefaultSiteId());
        }

        return site;
    }

    /**
     * Uses one of two persistence paths. When the domain exists, a detached object is built and
     * added under the container with GCD.addObject. Otherwise addGCDObject attaches it to the
     * container and only system properties are managed. Both paths set the same flags value as the
     * ones passed to addGCDObject.
     */
    static GCDObject createSite(GCDObject sites, Id siteId, String displayName, String symbolicName)
    {
        logger.info("Creating Site '" + symbolicName + "'.");

        GCDObject site = null;
        if (GCD.domainExists())
            site = new GCDObject();
        else {
            site = GCDHelper.addGCDObject(GCDObjectType.SITE, 48L, sites);
        }
        site.setObjectType(GCDObjectType.SITE);
        site.setFlags(48L);
        site.putIdValue(GCDAttributeId.OBJECT_ID, siteId);
        site.putStringValue(GCDAttributeId.DISPLAY_NAME, displayName);
        site.putStringValue(GCDAttributeId.SYMBOLIC_NAME, symbolicName);

        if (GCD.domainExists()) {
            GCD.addObject(sites.getId(), site, GCDHelper.getSecurityConfigurationUsername("setup"));
        }
        else {
            GCD.manageSystemProperties(true, site, GCDHelper.getSecurityConfigurationUsername("setup"));
        }

        return site;
    }

    private static GCDObject setupVirtualServer(GCDObject site)
    {
        boolean created = false;
        // The lookup is repeated after lockGCD, so only a server that still finds no virtual
        // server under the lock creates one.
        GCDObject vs = GCDHelper.getVirtualServer();

        if (vs == null)
        {
            GCD.lockGCD();

            vs = GCDHelper.getVirtualServer();

            if (vs == null) {
                try {
                    // Waits two seconds before creating the virtual server. Any exception from the
                    // sleep, including an interrupt, is ignored.
                    Thread.sleep(2000L);
                }
                catch (Exception e) {
                }
                GCDObject vsContainer = GCDHelper.getContainerByObjectType(GCDObjectType.VIRTUAL_SERVERS);

                // When the container is missing, nothing is created and null is returned.
                if (vsContainer != null) {
                    vs = createVirtualServer(vsContainer, site);
                    created = true;
                }
            }

        }

        // Applies only to a virtual server that already existed. If its site's symbolic name
        // differs from the required site, it is re-pointed and saved. Nothing changes when the
        // required site itself cannot be found.
        if ((vs != null) && (!created) && (requiredSite != null))
        {
            GCDObject reqSite = GCDHelper.getNamedObject(requiredSite, GCDObjectType.SITE, true);
            if (reqSite != null)
            {
                Id vsSiteId = vs.getIdValue(GCDAttributeId.SITE, 0);
                GCDObject vsSite = GCDHelper.getObjectNoError(vsSiteId);
                if (vsSite != null)
                {
                    String currentNameInUse = vsSite.getStringValue(GCDAttributeId.SYMBOLIC_NAME, 0);

                    if (!requiredSite.equals(currentNameInUse)) {
                        logger.info("Associating VirtualServer '" + GCDHelper.getVirtualServerName() + "' to Site '" + requiredSite + "' per JVM property setting.");
                        vs.putIdValue(GCDAttributeId.SITE, reqSite.getId());
                        GCD.replaceObject(vs, GCDHelper.getSecurityConfigurationUsername(null));                    }
                }
            }
        }

        return vs;
    }

    /**
     * Follows the same two persistence paths as createSite, using a new random id and the
     * configured virtual server name.
     */
    static GCDObject createVirtualServer(GCDObject virtualServers, GCDObject site)
    {
        String virtualServerName = GCDHelper.getVirtualServerName();
        logger.info("Creating VirtualServer '" + virtualServerName + "' and associating it to Site '" + GCDHelper.getName(site) + "'.");

        GCDObject vs = null;
        if (GCD.domainExists())
            vs = new GCDObject();
        else {
            vs = GCDHelper.addGCDObject(GCDObjectType.VIRTUAL_SERVER, 48L, virtualServers);
        }
        vs.setObjectType(GCDObjectType.VIRTUAL_SERVER);
        vs.putIdValue(GCDAttributeId.OBJECT_ID, Id.createId());
        vs.putStringValue(GCDAttributeId.NAME, virtualServerName);
        vs.putIdValue(GCDAttributeId.SITE, site.getId());

        if (GCD.domainExists()) {
            GCD.addObject(virtualServers.getId(), vs, GCDHelper.getSecurityConfigurationUsername(null));
        }
        else {
            GCD.manageSystemProperties(true, vs, GCDHelper.getSecurityConfigurationUsername("setup"));
        }

        return vs;
    }

    /**
     * A missing instance is created under the lock with the same double lookup used for virtual
     * servers. An existing instance has its host names and virtual server link brought up to date,
     * and it is saved once with replaceObject only when something changed.
     */
    private static GCDObject setupServerInstance(GCDObject vs)
    {
        String virtualServerName = vs.getStringValue(GCDAttributeId.NAME, 0);
        GCDObject si = GCDHelper.getServerInstance();

        if (si == null)
        {
            GCD.lockGCD();

            si = GCDHelper.getServerInstance();

            if (si == null) {
                GCDObject siContainer = GCDHelper.getContainerByObjectType(GCDObjectType.SERVER_INSTANCES);

                if (siContainer != null)
                    si = createServerInstance(siContainer, vs);
            }
        }
        else {
            boolean replaceRequired = false;

            String serverInstanceName = GCDHelper.getName(si);
            List hostNames = getHostNames();
            GCDAttribute hostAttr = si.getAttribute(GCDAttributeId.HOST_NAMES);

            if ((hostAttr == null) || (hostAttr.getValuesCount() == 0))
            {
                setHostNames(si, hostNames);
                logger.info("Setting HostNames on ServerInstance '" + serverInstanceName + "'.");
                replaceRequired = true;
            }
            else
            {
                // The names count as unchanged only when the counts are equal and every stored
                // name is in the current list. For example, stored [a, b] against current [a, c]
                // stops at b and forces a replace.
                if (hostAttr.getValuesCount() == hostNames.size()) {
                    for (int i = 0; i < hostAttr.getValuesCount(); i++) {
                        String hostName = hostAttr.getStringValue(i);

                        if (!hostNames.contains(hostName)) {
                            replaceRequired = true;
                            break;
                        }

                    }

                }
                else
                {
                    replaceRequired = true;
                }
                if (replaceRequired) {
                    setHostNames(si, hostNames);
                    logger.info("Updating HostNames on ServerInstance '" + serverInstanceName + "'.");
                }

            }

            // Also covers an instance moved to another virtual server, or one that has no link at
            // all.
            Id vsId = si.getIdValue(GCDAttributeId.VIRTUAL_SERVER, 0);
            if ((vsId == null) || (!vsId.equals(vs.getId()))) {
                logger.info("Associating ServerInstance '" + serverInstanceName + "' to VirtualServer '" + virtualServerName + "'.");
                si.putIdValue(GCDAttributeId.VIRTUAL_SERVER, vs.getId());
                replaceRequired = true;
            }

            if (replaceRequired) {
                GCD.replaceObject(si, GCDHelper.getSecurityConfigurationUsername(null));            }
        }

        return si;
    }

    static GCDObject createServerInstance(GCDObject serverInstances, GCDObject vs)
    {
        String serverInstanceName = GCDHelper.getServerInstanceName();
        logger.info("Creating ServerInstance '" + serverInstanceName + "' and associating it to VirtualServer '" + GCDHelper.getName(vs) + "'.");

        GCDObject si = null;
        if (GCD.domainExists())
            si = new GCDObject();
        else {
            si = GCDHelper.addGCDObject(GCDObjectType.SERVER_INSTANCE, 48L, serverInstances);
        }
        si.setObjectType(GCDObjectType.SERVER_INSTANCE);
        si.putIdValue(GCDAttributeId.OBJECT_ID, Id.createId());
        si.putStringValue(GCDAttributeId.NAME, serverInstanceName);
        si.putIdValue(GCDAttributeId.VIRTUAL_SERVER, vs.getId());

        // Host names are filled in before the object is saved, so a new instance is stored with
        // them.
        setHostNames(si, getHostNames());

        if (GCD.domainExists()) {
            GCD.addObject(serverInstances.getId(), si, GCDHelper.getSecurityConfigurationUsername(null));
        }
        else {
            GCD.manageSystemProperties(true, si, GCDHelper.getSecurityConfigurationUsername("setup"));
        }

        return si;
    }

    /**
     * Resolves the local host's canonical name, then every address for that name, and keeps each
     * address's canonical name once. If resolution fails, a warning is logged and whatever was
     * gathered, possibly an empty list, is returned.
     */
    private static List getHostNames()
    {
        ArrayList hostNames = new ArrayList();
        try
        {
            InetAddress localHost = InetAddress.getLocalHost();
            InetAddress[] addrs = InetAddress.getAllByName(localHost.getCanonicalHostName());
            for (int i = 0; i < addrs.length; i++) {
                if (!hostNames.contains(addrs[i].getCanonicalHostName())) {
                    hostNames.add(addrs[i].getCanonicalHostName());
                }
            }
        }
        catch (UnknownHostException e) {
            logger.warn("The following exception was encountered acquiring the server instance's host names: ", e);
        }

        return hostNames;
    }

    /**
     * Replaces all existing values and adds the attribute first when it is absent. Nothing is
     * saved here; callers persist the object.
     */
    private static void setHostNames(GCDObject serverInstance, List hostNames)
    {
        GCDAttribute hostAttr = serverInstance.getAttribute(GCDAttributeId.HOST_NAMES);

        if (hostAttr == null) {
            hostAttr = serverInstance.addAttribute(GCDAttributeId.HOST_NAMES);
        }

        hostAttr.deleteAllValues();
        for (int i = 0; i < hostNames.size(); i++)
            hostAttr.addValue(hostNames.get(i));
    }

    /**
     * Takes the object returned by the previous call and returns the current one. When trace
     * configuration is bypassed, its argument comes back unchanged. Work is done only when the
     * configuration is new, is a different object, or has a different last-modified date. Because
     * a null result is returned when no configuration is found, the next call that finds one
     * treats it as a first call.
     */
    public static GCDObject updateTraceLoggingConfiguration(GCDObject lastTLCObj)
    {
        if (skipTLC) {
          return lastTLCObj;
        }

        GCDObject thisTLCObj = getConfigObject(GCDObjectType.TRACE_LOGGING_CONFIGURATION);

        if ((thisTLCObj != null) && ((lastTLCObj == null) || (!lastTLCObj.getId().equals(thisTLCObj.getId())) || (!lastTLCObj.getDateValue(GCDAttributeId.DATE_LAST_MODIFIED, 0).equals(thisTLCObj.getDateValue(GCDAttributeId.DATE_LAST_MODIFIED, 0)))))
        {
            boolean loggingEnabled = thisTLCObj.getBooleanValue(GCDAttributeId.TRACE_LOGGING_ENABLED, 0, false);

            // Skips the update only when logging stays disabled and a previous object exists. Any
            // change of enabled state, or logging being enabled, reapplies the settings.
            if ((loggingEnabled != curLoggingEnabled) || (loggingEnabled) || (lastTLCObj == null))
            {
                curLoggingEnabled = loggingEnabled;
                String appenders = thisTLCObj.getStringValue(GCDAttributeId.APPENDER_NAMES, 0);
                if (appenders == null) {
                    appenders = "";
                }

                // The tracked names are updated before the decision, so the same names are not
                // reapplied later. The comparison ignores letter case.
                boolean updateAppenders = !appenders.equalsIgnoreCase(curAppenderNames);
                curAppenderNames = appenders;

                boolean updateOutputLocation = false;
                String outputLocation = thisTLCObj.getStringValue(GCDAttributeId.OUTPUT_LOCATION, 0);
                if (outputLocation == null) {
                    outputLocation = "";
                }

                updateOutputLocation = !outputLocation.equalsIgnoreCase(curOutputLocation);
                curOutputLocation = outputLocation;
                if ((updateAppenders) || (updateOutputLocation) || (lastTLCObj == null))
                {
                    // Empty appender names fall back to log4j's RollingFileAppender.
                    if (appenders.length() == 0) {
                        appenders = "org.apache.log4j.RollingFileAppender";
                    }
                    // Names are split on commas without trimming, so spaces stay part of each
                    // name.
                    Logger.configureTraceAppenders(appenders.split(","), getOutputFileName(outputLocation));
                }

                enableLoggers(thisTLCObj);
            }
        }

        return thisTLCObj;
    }

    /**
     * An empty location uses the server's temporary files directory. For example, "/var/log"
     * becomes "/var/log" plus the separator plus "p8_server_trace.log".
     */
    private static String getOutputFileName(String outputLocation)
    {
        if ((outputLocation == null) || (outputLocation.length() == 0)) {
            outputLocation = J2EEServerUtil.getInstance().getTemporaryFilesDirectory();
        }

        return outputLocation + File.separator + "p8_server_trace.log";
    }

    /**
     * Handles each GCD property mapped to TRACE_FLAGS. The flag word is read at that property's
     * index, defaulting to 0, and the subsystem comes from the property's auxiliary info. Bit 1
     * switches the timer. Among bits 8, 4 and 2, the highest one set picks detail, moderate or
     * summary, and the other levels are removed or disabled. For example, flags 6 (4 and 2) gives
     * moderate: summary removed, moderate on, detail off. While logging is disabled, every check
     * is false, so only the final branch runs.
     */
    private static void enableLoggers(GCDObject tlcObj)
    {
        Map gcdProps = SubsystemConfigurationRetriever.GCDProperties;
        Iterator iter = gcdProps.values().iterator();
        while (iter.hasNext()) {
            GCDHelper.GCDProperty prop = (GCDHelper.GCDProperty)iter.next();
            if (prop.getAttributeId() == GCDAttributeId.TRACE_FLAGS) {
                int traceFlags = tlcObj.getIntegerValue(prop.getAttributeId(), prop.getIndex(), 0);

                SubSystem subSystem = (SubSystem)prop.getAuxiliaryInfo();

                Logger.enableTraceLogger(subSystem, TraceFlag.Timer, enableTracing(traceFlags & 1));

                if (enableTracing(traceFlags & 0x8)) {
                    Logger.removeTraceLoggerLevel(subSystem, TraceFlag.Summary);
                    Logger.removeTraceLoggerLevel(subSystem, TraceFlag.Moderate);
                    Logger.enableTraceLogger(subSystem, TraceFlag.Detail, true);
                }
                else if (enableTracing(traceFlags & 0x4)) {
                    Logger.removeTraceLoggerLevel(subSystem, TraceFlag.Summary);
                    Logger.enableTraceLogger(subSystem, TraceFlag.Moderate, true);
                    Logger.enableTraceLogger(subSystem, TraceFlag.Detail, false);
                }
                else if (enableTracing(traceFlags & 0x2)) {
                    Logger.enableTraceLogger(subSystem, TraceFlag.Summary, true);
                    Logger.removeTraceLoggerLevel(subSystem, TraceFlag.Moderate);
                    Logger.enableTraceLogger(subSystem, TraceFlag.Detail, false);
                }
                else {
                    Logger.removeTraceLoggerLevel(subSystem, TraceFlag.Summary);
                    Logger.removeTraceLoggerLevel(subSystem, TraceFlag.Moderate);
                    Logger.enableTraceLogger(subSystem, TraceFlag.Detail, false);
                }

            }

        }

    }

    /**
     * A set bit counts only while trace logging is enabled overall.
     */
    private static boolean enableTracing(int traceFlag)
    {
        return traceFlag != 0 ? curLoggingEnabled : false;
    }

    /**
     * The default is 500. With a configuration, a null or non-positive request takes the
     * configured default, or 500 if that is missing or non-positive. A positive request is capped
     * by a maximum of zero or more; for example, a request of 1000 with maximum 800 gives 800.
     * Without a configuration, the request is returned as given, even when it is zero or negative.
     */
    public static int getQueryPageSize(Integer requestedPageSize)
    {
        int pageSize = requestedPageSize != null ? requestedPageSize.intValue() : 500;

        GCDObject obj = getConfigObject(GCDObjectType.SERVER_CACHE_CONFIGURATION);
        if (obj != null)
        {
            if ((requestedPageSize == null) || (pageSize <= 0))
            {
                pageSize = obj.getIntegerValue(GCDAttributeId.QUERY_PAGE_DEFAULT_SIZE, 0, -1);
                if (pageSize <= 0) {
                    pageSize = 500;
                }
            }
            else
            {
                int tmp = obj.getIntegerValue(GCDAttributeId.QUERY_PAGE_MAX_SIZE, 0, -1);
                if ((tmp >= 0) && (pageSize > tmp)) {
                    pageSize = tmp;
                }
            }
        }

        return pageSize;
    }

    /**
     * The cap is the configured maximum, or 5000 when there is no configuration or the value is
     * non-positive. A request of 8000 with no configuration gives 5000. Smaller requests, negative
     * ones included, come back unchanged.
     */
    public static int getNonPagedQueryMaxSize(int requestedMax)
    {
        GCDObject obj = getConfigObject(GCDObjectType.SERVER_CACHE_CONFIGURATION);
        int max = 5000;
        if (obj != null)
        {
            max = obj.getIntegerValue(GCDAttributeId.NON_PAGED_QUERY_MAX_SIZE, 0, -1);
            if (max <= 0) {
                max = 5000;
            }
        }
        if (requestedMax > max) {
            return max;
        }
        return requestedMax;
    }

    /**
     * A count of 0 means use the configured default. A positive default is used as given, 0 stays
     * 0, and a negative or missing default becomes 2000000000. A positive result is then capped by
     * a positive maximum, forced to 0 by a maximum of 0, and left alone by a negative one. For
     * example, input 0, default -1 and maximum 10000 gives 10000. Without a configuration, the
     * input is returned unchanged.
     */
    public static int getQueryResultCount(int sqlOptionCount)
    {
        int count = sqlOptionCount;
        GCDObject obj = getConfigObject(GCDObjectType.SERVER_CACHE_CONFIGURATION);

        if (obj != null) {
            if (sqlOptionCount == 0)
            {
                int defaultCount = obj.getIntegerValue(GCDAttributeId.QUERY_DEFAULT_RESULT_COUNT, 0, -1);
                if (defaultCount > 0) {
                    count = defaultCount;
                }
                else if (defaultCount == 0) {
                    count = 0;
                } else {
                    count = 2000000000;
                }
            }

            if (count > 0)
            {
                int max = obj.getIntegerValue(GCDAttributeId.QUERY_MAX_RESULT_COUNT, 0, -1);
                if (max > 0) {
                    count = count > max ? max : count;
                }
                else if (max == 0)
                    count = 0;
            }
        }
        return count;
    }

    /**
     * The file sits in the parent of the temporary files directory. createNewFile returns true
     * only when it has just created an empty file, and then nothing is loaded. Any failure is
     * logged and the name is treated as unknown.
     */
    private static String getCurrentSiteName()
    {
        if (!topologyPropsLoaded)
        {
            File fTempDir = new File(J2EEServerUtil.getInstance().getTemporaryFilesDirectory());
            File fTopologyNames = new File(fTempDir.getParent() + File.separator + "topology.names");

            try
            {
                if (!fTopologyNames.createNewFile()) {
                    FileInputStream fis = new FileInputStream(fTopologyNames);
                    try
                    {
                        topologyProps.load(fis);
                    }
                    finally
                    {
                        fis.close();
                    }
                }
            }
            catch (Throwable t) {
                logger.warn("The following exception occurred while attempting to read file '" + fTopologyNames.getAbsolutePath() + ".  Process continuing... ", t);
            }

            topologyPropsLoaded = true;
        }

        return topologyProps.getProperty("SiteName", null);
    }

    /**
     * Writes only when the name is non-null and differs from the stored one. The in-memory value
     * is updated before the file is rewritten, so it stays even when writing fails and the failure
     * is only logged.
     */
    protected static void storeCurrentSiteName(String siteName)
    {
        String currentNameInFile = getCurrentSiteName();

        if ((siteName != null) && (!siteName.equals(currentNameInFile)))
        {
            topologyProps.setProperty("SiteName", siteName);

            File fTempDir = new File(J2EEServerUtil.getInstance().getTemporaryFilesDirectory());
            File fTopologyNames = new File(fTempDir.getParent() + File.separator + "topology.names");

            String header = " This file stores the name of the site used by this virtual server, and is used if the virtual server's name changes so that the virtual server gets added to the appropriate site.\n";
            try
            {
                FileOutputStream fos = new FileOutputStream(fTopologyNames);
                try
                {
                    topologyProps.store(fos, header);
                }
                finally
                {
                    fos.close();
                }
            }
            catch (Throwable t) {
                logger.warn("The following exception occurred while attempting to write file '" + fTopologyNames.getAbsolutePath() + ".  Process continuing... ", t);
            }
        }
    }
}
