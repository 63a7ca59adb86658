package com.fentanix.engine.is.rpc;

import com.fentanix.engine.is.fntypes.FN_IS_Boolean;
import com.fentanix.engine.is.fntypes.FN_IS_CSM_ObjectAttr;
import com.fentanix.engine.is.fntypes.FN_IS_CSM_ObjectDesc;
import com.fentanix.engine.is.fntypes.FN_IS_Cardinal;
import com.fentanix.engine.is.fntypes.FN_IS_ErrorTuple;
import com.fentanix.engine.is.fntypes.FN_IS_LongCardinal;
import com.fentanix.engine.is.fntypes.FN_IS_Stream;
import com.fentanix.engine.is.fntypes.FN_IS_String;

/**
 * Stand-in for the client of the Image Services CSM (cache) service. This build carries no implementation
 * of the IS remote procedures (their wire protocol is not known to this code), so every remote
 * operation answers that the IS system is not available: the error tuple
 * FN_IS_RPC_ErrorConstants.IS_LINK_NOT_AVAILABLE, which the SSI layer and the replication provider
 * treat as an unreachable system (a suspended repository that is tried again later). Values that
 * are only held on this side are kept and returned.
 */
public class FN_IS_RPC_CSM_Service extends FN_IS_RPC_AbstractRPCService
{
    private static final String SERVICE = "CSM";

    /** Three-part name of the cache */
    private final FN_IS_String m_cacheName;

    /** Access mode flags of the logon */
    private final FN_IS_Cardinal m_accessMode;

    public FN_IS_RPC_CSM_Service(FN_IS_RPC_SEC_Service secService, FN_IS_String cacheName,
            FN_IS_Cardinal accessMode, FN_IS_RPC_NCH_Service nchService)
    {
        super();
        m_SECObject = secService;
        m_NCHObject = nchService;
        m_cacheName = cacheName;
        m_accessMode = accessMode;
    }

    /** @return the three-part name of the cache */
    public FN_IS_String getCacheName()
    {
        return m_cacheName;
    }

    public FN_IS_ErrorTuple logon() throws FN_IS_RPCException
    {
        return FN_IS_RPC_StandIn.notAvailable(SERVICE, "logon(" + m_cacheName.getString() + ")");
    }

    public FN_IS_ErrorTuple logoff() throws FN_IS_RPCException
    {
        return FN_IS_RPC_StandIn.notAvailable(SERVICE, "logoff");
    }

    /**
     * Opens a cached object; fills in its handle, attributes and checksum.
     */
    public FN_IS_ErrorTuple openCsumObject(FN_IS_CSM_ObjectDesc objectDesc, FN_IS_Cardinal accessMode,
            FN_IS_LongCardinal objectHandle, FN_IS_CSM_ObjectAttr objectAttributes, FN_IS_Boolean csumExists,
            FN_IS_LongCardinal csum) throws FN_IS_RPCException
    {
        return FN_IS_RPC_StandIn.notAvailable(SERVICE, "openCsumObject");
    }

    /**
     * Reads numberOfBytes bytes of an open object from offset into stream.
     */
    public FN_IS_ErrorTuple readObject(FN_IS_LongCardinal objectHandle, FN_IS_LongCardinal offset,
            FN_IS_LongCardinal numberOfBytes, FN_IS_Stream stream, FN_IS_LongCardinal bytesRead) throws FN_IS_RPCException
    {
        return FN_IS_RPC_StandIn.notAvailable(SERVICE, "readObject");
    }

    public FN_IS_ErrorTuple closeObject(FN_IS_LongCardinal objectHandle, FN_IS_Boolean delete) throws FN_IS_RPCException
    {
        return FN_IS_RPC_StandIn.notAvailable(SERVICE, "closeObject");
    }
}
