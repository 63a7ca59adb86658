package com.fentanix.engine.is.rpc.util;

/**
 * Error numbers the RPC layer treats specially.
 */
public class FN_IS_RPC_ErrorConstants
{
    private FN_IS_RPC_ErrorConstants()
    {
    }

    /**
     * Error reported by this client itself when no connection to the IS system can be had
     * (category 255, function 255, number 1).
     */
    public static final long IS_LINK_NOT_AVAILABLE = 0xFFFF0001L;

    /**
     * Error numbers that mean the IS system is not available; an exception carrying one of them
     * is marked so, and the callers suspend replication and retry later. The numbers the IS
     * system itself reports for this are not known to this code, so only this client's own is
     * listed.
     */
    public static final long[] IMS_NOT_AVAILABLE = { IS_LINK_NOT_AVAILABLE };
}
