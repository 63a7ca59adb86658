package com.fentanix.engine.is.rpc;

import com.fentanix.engine.is.fntypes.FN_IS_ErrorTuple;
import com.fentanix.engine.is.fntypes.FN_IS_GUID;
import com.fentanix.engine.is.fntypes.FN_IS_LongCardinal;
import com.fentanix.engine.is.fntypes.FN_IS_SEC_SecurityInfo;
import com.fentanix.engine.is.fntypes.FN_IS_String;
import com.fentanix.engine.is.fntypes.FN_IS_ThreePartName;

/**
 * Stand-in for the client of the Image Services SEC (security) service. This build carries no implementation
 * of the IS remote procedures (their wire protocol is not known to this code), so every remote
 * operation answers that the IS system is not available: the error tuple
 * FN_IS_RPC_ErrorConstants.IS_LINK_NOT_AVAILABLE, which the SSI layer and the replication provider
 * treat as an unreachable system (a suspended repository that is tried again later). Values that
 * are only held on this side are kept and returned.
 */
public class FN_IS_RPC_SEC_Service extends FN_IS_RPC_AbstractRPCService
{
    private static final String SERVICE = "SEC";

    public FN_IS_RPC_SEC_Service(FN_IS_RPC_NCH_Service nchService)
    {
        super();
        m_NCHObject = nchService;
    }

    /**
     * Logs the user on to the IS system.
     */
    public FN_IS_ErrorTuple logon(FN_IS_String user, FN_IS_String password, FN_IS_String terminalName,
            FN_IS_String domain, FN_IS_String organization, FN_IS_GUID fcdGuid, FN_IS_RPC_PED_Service ped) throws FN_IS_RPCException
    {
        return FN_IS_RPC_StandIn.notAvailable(SERVICE, "logon(" + user.getString() + ")");
    }

    public FN_IS_ErrorTuple logoff() throws FN_IS_RPCException
    {
        return FN_IS_RPC_StandIn.notAvailable(SERVICE, "logoff");
    }

    /**
     * Fills info with what the IS system holds about the security object given by name or, when
     * the name is null, by id.
     */
    public FN_IS_ErrorTuple getSecurityInfo(FN_IS_ThreePartName name, FN_IS_LongCardinal id,
            FN_IS_SEC_SecurityInfo info) throws FN_IS_RPCException
    {
        return FN_IS_RPC_StandIn.notAvailable(SERVICE, "getSecurityInfo(" + id.getLongCardinal() + ")");
    }
}
