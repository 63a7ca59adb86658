package com.fentanix.engine.is.rpc;

import com.fentanix.engine.is.fntypes.FN_IS_Cardinal;
import com.fentanix.engine.is.fntypes.FN_IS_ErrorTuple;
import com.fentanix.engine.is.fntypes.FN_IS_GUID;
import com.fentanix.engine.is.fntypes.FN_IS_INX_IndexDesc;
import com.fentanix.engine.is.fntypes.FN_IS_Vector;
import com.fentanix.engine.is.fntypes.SSI_EM_DCLMap;

/**
 * Stand-in for the client of the Image Services INX (index) service. This build carries no implementation
 * of the IS remote procedures (their wire protocol is not known to this code), so every remote
 * operation answers that the IS system is not available: the error tuple
 * FN_IS_RPC_ErrorConstants.IS_LINK_NOT_AVAILABLE, which the SSI layer and the replication provider
 * treat as an unreachable system (a suspended repository that is tried again later). Values that
 * are only held on this side are kept and returned.
 */
public class FN_IS_RPC_INX_Service extends FN_IS_RPC_AbstractRPCService
{
    private static final String SERVICE = "INX";

    public FN_IS_RPC_INX_Service(FN_IS_RPC_SEC_Service secService, FN_IS_RPC_NCH_Service nchService)
    {
        super();
        m_SECObject = secService;
        m_NCHObject = nchService;
    }

    public FN_IS_ErrorTuple logon() throws FN_IS_RPCException
    {
        return FN_IS_RPC_StandIn.notAvailable(SERVICE, "logon");
    }

    public FN_IS_ErrorTuple logoff() throws FN_IS_RPCException
    {
        return FN_IS_RPC_StandIn.notAvailable(SERVICE, "logoff");
    }

    /**
     * Fills allDcls with the descriptions (FN_IS_INX_DocClassDesc) of all document classes.
     */
    public FN_IS_ErrorTuple getAllDclDescs(FN_IS_Vector allDcls) throws FN_IS_RPCException
    {
        return FN_IS_RPC_StandIn.notAvailable(SERVICE, "getAllDclDescs");
    }

    /**
     * Fills dclList with the default settings of all document classes.
     */
    public FN_IS_ErrorTuple getAllDCLDefaults(FN_IS_Vector dclList) throws FN_IS_RPCException
    {
        return FN_IS_RPC_StandIn.notAvailable(SERVICE, "getAllDCLDefaults");
    }

    /**
     * getAllDCLDefaults for IS systems older than release 4.0.50.
     */
    public FN_IS_ErrorTuple getAllDCLDefaults_old(FN_IS_Vector dclList) throws FN_IS_RPCException
    {
        return FN_IS_RPC_StandIn.notAvailable(SERVICE, "getAllDCLDefaults_old");
    }

    /**
     * Fills indexDesc with the description of the index (property) with the given id.
     */
    public FN_IS_ErrorTuple getIndexDesc(FN_IS_Cardinal indexId, FN_IS_INX_IndexDesc indexDesc) throws FN_IS_RPCException
    {
        return FN_IS_RPC_StandIn.notAvailable(SERVICE, "getIndexDesc(" + indexId.getCardinal() + ")");
    }

    /**
     * Records which document classes the object store of the map may use.
     */
    public FN_IS_ErrorTuple configDocClasses(SSI_EM_DCLMap dclMap) throws FN_IS_RPCException
    {
        return FN_IS_RPC_StandIn.notAvailable(SERVICE, "configDocClasses");
    }

    /**
     * Tells the IS system about a replication group operation of the object store.
     */
    public FN_IS_ErrorTuple replicationGroupAction(FN_IS_GUID objectStoreGuid, FN_IS_Cardinal action) throws FN_IS_RPCException
    {
        return FN_IS_RPC_StandIn.notAvailable(SERVICE, "replicationGroupAction(" + action.getCardinal() + ")");
    }
}
