package com.fentanix.engine.is.ssi;

import com.fentanix.engine.is.fntypes.FN_IS_ErrorTuple;
import com.fentanix.engine.is.fntypes.FN_IS_INX_DocClassDesc;
import com.fentanix.engine.is.fntypes.FN_IS_INX_DocClassIndexDesc;
import com.fentanix.engine.is.fntypes.FN_IS_INX_IndexDesc;
import com.fentanix.engine.is.fntypes.FN_IS_Vector;
import com.fentanix.engine.is.fntypes.Log;
import com.fentanix.engine.is.fntypes.SSI_EM_DCLMap;
import com.fentanix.engine.is.fntypes.SSI_Exception;
import com.fentanix.engine.is.rpc.FN_IS_RPCException;

import java.util.ArrayList;
import java.util.List;

/**
 * An administrative session with an IS system: reading its document classes and their
 * properties, and telling it which document classes an object store may use.
 */
public class SSI_EM extends SSI_Base
{
    private static final String CLASS = "SSI_EM";

    public SSI_EM()
    {
    }

    /**
     * Logs on to the IS system.
     * 
     * @param jvmx index of this JVM, or -1 to derive it from tempFileDir
     * @param FCD_GUID id of the fixed content device
     */
    public void logon(String imsName, String userName, String password, String tempFileDir, int jvmx,
            String FCD_GUID) throws SSI_Exception
    {
        g_check_shutdown();
        try
        {
            g_logon(imsName, userName, password, SSI_CLIENT_TYPE_EM, tempFileDir, jvmx, null, FCD_GUID);
        }
        catch (FN_IS_RPCException rpce)
        {
            throw new SSI_Exception(rpce);
        }
        // g_logon returns with the handle lock held.
        b_handle.m_lock_handle.unlock();
    }

    /**
     * Logs off; the handle is freed for reuse. Failures of the services are only logged.
     */
    public void logoff() throws SSI_Exception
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
            b_handle = null;
            h.m_lock_handle.unlock();
            g_lock_handles.lock();
            h.inuse = false;
            g_lock_handles.unlock();
        }
    }

    /**
     * @return the IS id of the named document class, or -1 when the IS system has no such class
     */
    public int getDocClassId(String docClassName) throws SSI_Exception
    {
        FN_IS_INX_DocClassDesc dcl = findDocClass(docClassName);
        return (dcl == null) ? -1 : dcl.getDocClassId().getCardinal();
    }

    /**
     * Lists the properties (indexes) of a document class.
     * 
     * @param docClassName the document class
     * @param options 0 for every index of the class, the only value the callers use
     * @return the descriptions of the indexes, in the order of the class
     */
    public List<FN_IS_INX_IndexDesc> getPropertiesOfDocClass(String docClassName, int options)
        throws SSI_Exception
    {
        FN_IS_INX_DocClassDesc dcl = findDocClass(docClassName);
        if (dcl == null)
        {
            SSI_Exception ex = new SSI_Exception(CLASS + ": unknown document class " + docClassName);
            Object args[] = { docClassName };
            Log.error(Log.INVALID_DOC_CLASS_NAME, ex, args);
            throw ex;
        }

        List<FN_IS_INX_IndexDesc> result = new ArrayList<FN_IS_INX_IndexDesc>();
        g_lockHandle(CLASS + ".getPropertiesOfDocClass");
        b_handle.inprogress = true;
        try
        {
            FN_IS_Vector indexes = dcl.getIndexes();
            int n = (indexes == null) ? 0 : indexes.size();
            for (int i = 0; i < n; i++)
            {
                FN_IS_INX_DocClassIndexDesc dci = (FN_IS_INX_DocClassIndexDesc)indexes.elementAt(i);
                FN_IS_INX_IndexDesc desc = new FN_IS_INX_IndexDesc();
                FN_IS_ErrorTuple err = b_handle.inx.getIndexDesc(dci.getIndexId(), desc);
                if (!err.isSuccess())
                {
                    throw failure(Log.INX_GET_INDEX_DESC_ERROR, err);
                }
                result.add(desc);
            }
        }
        catch (FN_IS_RPCException rpce)
        {
            throw new SSI_Exception(rpce);
        }
        finally
        {
            b_handle.inprogress = false;
            b_handle.m_lock_handle.unlock();
        }
        return result;
    }

    /**
     * Tells the IS system which of its document classes the object store may use. Every class
     * named must exist on the IS system.
     * 
     * @param docClassNames the document classes, or null for none
     */
    public void configDocClasses(String domainName, String domainGuid, String objectStoreName,
            String objectStoreGuid, String[] docClassNames) throws SSI_Exception
    {
        checkLoggedOn("configDocClasses");
        int count = (docClassNames == null) ? 0 : docClassNames.length;
        int[] ids = new int[count];
        for (int i = 0; i < count; i++)
        {
            ids[i] = getDocClassId(docClassNames[i]);
            if (ids[i] < 0)
            {
                SSI_Exception ex = new SSI_Exception(CLASS + ": unknown document class " + docClassNames[i]);
                Object args[] = { docClassNames[i] };
                Log.error(Log.INVALID_DOC_CLASS_NAME, ex, args);
                throw ex;
            }
        }

        SSI_EM_DCLMap map = new SSI_EM_DCLMap(domainName, domainGuid, objectStoreName, objectStoreGuid, ids);
        g_lockHandle(CLASS + ".configDocClasses");
        b_handle.inprogress = true;
        try
        {
            FN_IS_ErrorTuple err = b_handle.inx.configDocClasses(map);
            if (!err.isSuccess())
            {
                throw failure("IS_SSI_8405", err);
            }
        }
        catch (FN_IS_RPCException rpce)
        {
            throw new SSI_Exception(rpce);
        }
        finally
        {
            b_handle.inprogress = false;
            b_handle.m_lock_handle.unlock();
        }
    }

    /**
     * @return the description of the named class from the classes read at logon, or null
     */
    private FN_IS_INX_DocClassDesc findDocClass(String docClassName) throws SSI_Exception
    {
        checkLoggedOn("findDocClass");
        b_ims.lock_DclDesc.lock();
        try
        {
            return (b_ims.dclMap == null) ? null : (FN_IS_INX_DocClassDesc)b_ims.dclMap.get(docClassName);
        }
        finally
        {
            b_ims.lock_DclDesc.unlock();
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

    private static SSI_Exception failure(String key, FN_IS_ErrorTuple err)
    {
        SSI_Exception ex = new SSI_Exception(err);
        Object args[] = { err.getString() };
        Log.error(key, ex, args);
        return ex;
    }
}
