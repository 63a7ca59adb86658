/*
 * Runs a replication session against an IS system through the logon slot that SSI_Base allocates
 * and keeps in b_handle. The session logs on as a pull-daemon client, and every operation first
 * checks for shutdown and that a logon exists. Operations that call the INX or DOC services take
 * the handle lock through g_lockHandle and release it in finally. The two flag getters and
 * getSoftwareVersion read the services without taking that lock.
 */
package com.fentanix.engine.is.ssi;

import com.fentanix.engine.is.fntypes.FN_IS_Boolean;
import com.fentanix.engine.is.fntypes.FN_IS_Cardinal;
import com.fentanix.engine.is.fntypes.FN_IS_ErrorTuple;
import com.fentanix.engine.is.fntypes.FN_IS_GUID;
import com.fentanix.engine.is.fntypes.FN_IS_LongCardinal;
import com.fentanix.engine.is.fntypes.FN_IS_ThreePartName;
import com.fentanix.engine.is.fntypes.Log;
import com.fentanix.engine.is.fntypes.SSI_Exception;
import com.fentanix.engine.is.rpc.FN_IS_RPCException;
import com.fentanix.engine.is.ssi.util.SSI_ConnectionParameters;

/**
 * A session with an IS system for replication: the IS release level and annotation settings,
 * replication group operations and the check whether a document may be deleted.
 */
public class SSI_PD extends SSI_Base implements SSI_Worker
{
    private static final String CLASS = "SSI_PD";

    public SSI_PD()
    {
    }

    public void logon(SSI_ConnectionParameters cp) throws SSI_Exception
    {
        g_check_shutdown();
        try
        {
            // A null cache name means there is no local cache, so isCachedLocally-style checks on
            // csm_local_inx stay at -1.
            FN_IS_ThreePartName localCache = (cp.cacheName == null) ? null : new FN_IS_ThreePartName(cp.cacheName);
            g_logon(cp.isNCHName, cp.userName, cp.password, SSI_CLIENT_TYPE_PULL_DEMON, cp.tempFileDir,
                    cp.javaVirtualMachine, localCache, cp.fixedContentDeviceId);
        }
        catch (FN_IS_RPCException rpce)
        {
            throw new SSI_Exception(rpce);
        }
        // g_logon returns with the handle lock held.
        b_handle.m_lock_handle.unlock();
    }

    /**
     * Does nothing when not logged on; otherwise it waits for the handle lock so that it never
     * logs off in the middle of a running operation.
     */
    public void logoff()
    {
        SSI_Handle h = b_handle;
        if (h == null)
        {
            return;
        }
        h.m_lock_handle.lock();
        try
        {
            g_logoff(h);
        }
        finally
        {
            // The slot is detached and freed in finally, so it is released even when g_logoff
            // throws. Clearing b_handle first makes later calls fail in checkLoggedOn.
            b_handle = null;
            h.m_lock_handle.unlock();
            g_lock_handles.lock();
            // inuse is cleared under g_lock_handles, the same lock under which SSI_Base hands out
            // free slots.
            h.inuse = false;
            g_lock_handles.unlock();
        }
    }

    public long[] getSoftwareVersion() throws SSI_Exception
    {
        checkLoggedOn("getSoftwareVersion");
        return b_handle.nch.getSystemDesc().getReleaseLevelArray();
    }

    public boolean getExportAnnotationsFlag() throws SSI_Exception
    {
        checkLoggedOn("getExportAnnotationsFlag");
        return b_handle.doc.getExportAnnotationsFlag();
    }

    public boolean get_AnnotationSecurityFlag() throws SSI_Exception
    {
        checkLoggedOn("get_AnnotationSecurityFlag");
        return b_handle.doc.getAnnotationSecurityFlag();
    }

    /**
     * A failed error tuple is only logged and then returned, so the caller must test isSuccess
     * itself; only an RPC failure throws.
     */
    public FN_IS_ErrorTuple replicationGroupAction(String objectStoreGuid, int action) throws SSI_Exception
    {
        checkLoggedOn("replicationGroupAction");
        g_lockHandle(CLASS + ".replicationGroupAction");
        // Marks the logon as running an operation that must not be interrupted; finally resets it
        // on every path.
        b_handle.inprogress = true;
        try
        {
            FN_IS_ErrorTuple err = b_handle.inx.replicationGroupAction(new FN_IS_GUID(objectStoreGuid),
                    new FN_IS_Cardinal(action));
            if (!err.isSuccess())
            {
                Object args[] = { err.getString() };
                Log.error(Log.INX_REPLICATION_GROUP_ACTION_ERROR, new SSI_Exception(err), args);
            }
            return err;
        }
        catch (FN_IS_RPCException rpce)
        {
            SSI_Exception ex = new SSI_Exception(rpce);
            Log.error(Log.INX_REPLICATION_GROUP_ACTION_EXCEP, ex);
            throw ex;
        }
        finally
        {
            b_handle.inprogress = false;
            b_handle.m_lock_handle.unlock();
        }
    }

    public boolean docIsDeleteAble(long docNumber) throws SSI_Exception
    {
        checkLoggedOn("docIsDeleteAble");
        g_lockHandle(CLASS + ".docIsDeleteAble");
        try
        {
            // Starts as false and is filled in by isDeleteAllowed; it is read only after a
            // successful tuple.
            FN_IS_Boolean allowed = new FN_IS_Boolean(false);
            FN_IS_ErrorTuple err = b_handle.doc.isDeleteAllowed(new FN_IS_LongCardinal(docNumber), allowed);
            // Unlike replicationGroupAction, a failed tuple here is thrown rather than returned.
            if (!err.isSuccess())
            {
                SSI_Exception ex = new SSI_Exception(err);
                Object args[] = { err.getString() };
                Log.error(Log.INX_DOC_IS_DELETE_ABLE_ERROR, ex, args);
                throw ex;
            }
            return allowed.getBoolean();
        }
        catch (FN_IS_RPCException rpce)
        {
            throw new SSI_Exception(rpce);
        }
        finally
        {
            b_handle.m_lock_handle.unlock();
        }
    }

    private void checkLoggedOn(String method) throws SSI_Exception
    {
        g_check_shutdown();
        if (b_handle == null)
        {
            SSI_Exception ex = new SSI_Exception(CLASS + "." + method + ": not logged on");
            Log.error("IS_SSI_8408", ex);
            throw ex;
        }
    }
}
