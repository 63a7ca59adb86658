package com.fentanix.engine.is.rpc;

import com.fentanix.engine.is.rpc.util.FN_IS_PED_Cache;

/**
 * Stand-in for the client of the Image Services PED service. This build carries no implementation
 * of the IS remote procedures (their wire protocol is not known to this code), so every remote
 * operation answers that the IS system is not available: the error tuple
 * FN_IS_RPC_ErrorConstants.IS_LINK_NOT_AVAILABLE, which the SSI layer and the replication provider
 * treat as an unreachable system (a suspended repository that is tried again later). Values that
 * are only held on this side are kept and returned.
 */
public class FN_IS_RPC_PED_Service extends FN_IS_RPC_AbstractRPCService
{
    private final FN_IS_PED_Cache m_cache;

    public FN_IS_RPC_PED_Service(FN_IS_PED_Cache cache, FN_IS_RPC_NCH_Service nchService)
    {
        super();
        m_cache = cache;
        m_NCHObject = nchService;
    }
}
