package com.fentanix.engine.is.rpc;

import com.fentanix.engine.is.fntypes.FN_IS_ErrorTuple;
import com.fentanix.engine.is.rpc.util.FN_IS_RPC_ErrorConstants;
import com.fentanix.engine.is.rpc.util.FN_IS_RPC_Logging;

/**
 * The answer of the stand-in IS services (FN_IS_RPC_NCH_Service and the others of this package)
 * to every remote operation: the IS system is not available.
 */
final class FN_IS_RPC_StandIn
{
    private FN_IS_RPC_StandIn()
    {
    }

    /**
     * @param service the service, such as "DOC"
     * @param operation the remote operation asked for
     * @return the error tuple that marks the IS system as not available
     */
    static FN_IS_ErrorTuple notAvailable(String service, String operation)
    {
        FN_IS_RPC_Logging.writeLog("IS service " + service + "." + operation
                + ": no connection to the IS system in this build");
        return new FN_IS_ErrorTuple(FN_IS_RPC_ErrorConstants.IS_LINK_NOT_AVAILABLE);
    }
}
