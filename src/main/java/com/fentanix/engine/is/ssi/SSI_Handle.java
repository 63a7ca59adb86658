package com.fentanix.engine.is.ssi;

import com.fentanix.engine.is.fntypes.FN_IS_GUID;
import com.fentanix.engine.is.fntypes.FN_IS_LongCardinal;
import com.fentanix.engine.is.fntypes.FN_IS_String;
import com.fentanix.engine.is.rpc.FN_IS_RPC_CSM_Service;
import com.fentanix.engine.is.rpc.FN_IS_RPC_DOC_Service;
import com.fentanix.engine.is.rpc.FN_IS_RPC_INX_Service;
import com.fentanix.engine.is.rpc.FN_IS_RPC_NCH_Service;
import com.fentanix.engine.is.rpc.FN_IS_RPC_SEC_Service;
import com.fentanix.engine.is.ssi.util.SSI_IMS;

import java.util.Vector;

/**
 * One slot of the SSI handle table: the services of one logon to an IS system. SSI_Base
 * allocates, fills and frees the slots; a slot is reused once it is no longer in use.
 */
public class SSI_Handle
{
    /** Position of the slot in the handle table */
    public int self_inx = -1;

    /** The slot holds a logon */
    public volatile boolean inuse = false;

    /** An operation that must not be interrupted runs on the logon */
    public volatile boolean inprogress = false;

    /** Kind of client (SSI_Base.SSI_CLIENT_TYPE_*) */
    public int client_type;

    /** Terminal name sent with the logon; fixed when the slot is created */
    public FN_IS_String terminalName;

    /** Fixed content device the logon belongs to */
    public FN_IS_GUID FCD_GUID;

    /** System serial number of the IS system */
    public FN_IS_LongCardinal ssn;

    /** The IS system the logon belongs to */
    public SSI_IMS m_ims;

    /** Serializes the operations on this logon */
    public SSI_BCB m_lock_handle = new SSI_BCB();

    public FN_IS_RPC_NCH_Service nch;
    public FN_IS_RPC_SEC_Service sec;
    public FN_IS_RPC_DOC_Service doc;
    /** Second document service that shares the handle of doc */
    public FN_IS_RPC_DOC_Service doc_fb;
    public FN_IS_RPC_INX_Service inx;

    /** The cache service documents are stored and read through */
    public FN_IS_RPC_CSM_Service csm;

    /** Cache services by position in the IS system's page cache list; null until logged on */
    public Vector csm_svc;

    /** Number of page caches of the IS system */
    public int num_csm_svc = 0;

    /** Position of csm in csm_svc */
    public int csm_inx = -1;

    /** Position of the cache that is local to this server, or -1 */
    public int csm_local_inx = -1;

    /** Position of the document server's default cache */
    public int csm_doc_svr_inx = -1;
}
