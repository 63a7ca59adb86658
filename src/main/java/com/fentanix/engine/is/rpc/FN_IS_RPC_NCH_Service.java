package com.fentanix.engine.is.rpc;

import com.fentanix.engine.is.fntypes.FN_IS_ErrorTuple;
import com.fentanix.engine.is.fntypes.FN_IS_String;
import com.fentanix.engine.is.fntypes.FN_IS_ThreePartName;
import com.fentanix.engine.is.fntypes.FN_IS_NCH_AttributesDesc;
import com.fentanix.engine.is.fntypes.FN_IS_LongCardinal;
import com.fentanix.engine.is.ssi.SSI_Handle;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Stand-in for the client of the Image Services NCH (name service) service. This build carries no implementation
 * of the IS remote procedures (their wire protocol is not known to this code), so every remote
 * operation answers that the IS system is not available: the error tuple
 * FN_IS_RPC_ErrorConstants.IS_LINK_NOT_AVAILABLE, which the SSI layer and the replication provider
 * treat as an unreachable system (a suspended repository that is tried again later). Values that
 * are only held on this side are kept and returned.
 */
public class FN_IS_RPC_NCH_Service extends FN_IS_RPC_AbstractRPCService
{
    private static final String SERVICE = "NCH";

    /** What initializeNCH learns about the IS system; empty until it succeeds */
    private String m_charSet = null;
    private String m_language = null;
    private FN_IS_LongCardinal m_ssn = null;
    private FN_IS_ThreePartName m_defaultCacheName = null;
    private FN_IS_NCH_AttributesDesc m_systemDesc = null;
    private final Vector m_pageCacheList = new Vector();
    private final Map m_serviceNames = new HashMap();
    private final Map m_addresses = new HashMap();
    private final Map m_ports = new HashMap();
    private final Map m_cacheIds = new HashMap();

    public FN_IS_RPC_NCH_Service()
    {
        super();
    }

    /**
     * Looks up the IS system of the given domain and organization.
     */
    public FN_IS_ErrorTuple initializeNCH(FN_IS_String domain, FN_IS_String organization, SSI_Handle handle) throws FN_IS_RPCException
    {
        return FN_IS_RPC_StandIn.notAvailable(SERVICE, "initializeNCH(" + domain.getString() + ":"
                + organization.getString() + ")");
    }

    /** @return the Java name of the IS system's character set */
    public String getCharSet()
    {
        return m_charSet;
    }

    /** @return the character set used for string data of the session */
    public String getLanguage()
    {
        return m_language;
    }

    /** @return the system serial number of the IS system */
    public FN_IS_LongCardinal getSSN()
    {
        return m_ssn;
    }

    /** @return the name of the document server's default page cache */
    public FN_IS_ThreePartName getDefaultCacheName()
    {
        return m_defaultCacheName;
    }

    /** @return the three-part names (String) of the IS system's page caches */
    public Vector getPageCacheList()
    {
        return m_pageCacheList;
    }

    /** @return the attributes of the IS system, including its release level */
    public FN_IS_NCH_AttributesDesc getSystemDesc()
    {
        return m_systemDesc;
    }

    /** @return the name under which the service of the given kind ("DOC", "INX"...) is registered */
    public String getServiceName(String serviceKind)
    {
        return (String)m_serviceNames.get(serviceKind);
    }

    /** @return the host address of the named service */
    public String getAddress(String serviceName)
    {
        return (String)m_addresses.get(serviceName);
    }

    /** @return the host address of the cache with the given id */
    public String getAddress(long cacheId)
    {
        return (String)m_addresses.get(Long.valueOf(cacheId));
    }

    /** @return the port of the named service, or 0 when unknown */
    public int getPort(String serviceName)
    {
        Integer port = (Integer)m_ports.get(serviceName);
        return (port == null) ? 0 : port.intValue();
    }

    /** @return the port of the cache with the given id, or 0 when unknown */
    public int getPort(long cacheId)
    {
        Integer port = (Integer)m_ports.get(Long.valueOf(cacheId));
        return (port == null) ? 0 : port.intValue();
    }

    /** @return the id of the named cache, or 0 when unknown */
    public long getCacheId(String cacheName)
    {
        Long id = (Long)m_cacheIds.get(cacheName);
        return (id == null) ? 0L : id.longValue();
    }
}
