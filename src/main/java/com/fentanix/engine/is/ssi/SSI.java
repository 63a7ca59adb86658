package com.fentanix.engine.is.ssi;

import com.fentanix.engine.is.fntypes.FN_IS_Cardinal;
import com.fentanix.engine.is.fntypes.FN_IS_DOC_AnnotationID;
import com.fentanix.engine.is.fntypes.FN_IS_DocIdAndMode;
import com.fentanix.engine.is.fntypes.FN_IS_ErrorTuple;
import com.fentanix.engine.is.fntypes.FN_IS_GUID;
import com.fentanix.engine.is.fntypes.FN_IS_LongCardinal;
import com.fentanix.engine.is.fntypes.FN_IS_String;
import com.fentanix.engine.is.fntypes.FN_IS_ThreePartName;
import com.fentanix.engine.is.fntypes.Log;
import com.fentanix.engine.is.fntypes.SSI_Exception;
import com.fentanix.engine.is.rpc.FN_IS_RPCException;

import java.io.File;

/**
 * A content session with an IS system, as the IS fixed content provider uses it: storing new
 * documents, reading their pages, deleting and locking them down. Each instance holds one logon.
 */
public class SSI extends SSI_Base
{
    private static final String CLASS = "SSI";

    /** Document class of new documents when none is given */
    private String m_defaultDocClass = null;

    public SSI()
    {
    }

    /**
     * Logs on to the IS system.
     * 
     * @param imsName name of the IS system
     * @param defaultDocClass document class of new documents when none is given
     * @param tempFileDir directory of the SSI layer's files
     * @param jvmx index of this JVM, or -1 to derive it from tempFileDir
     * @param localCSMcacheName three-part name of a cache local to this server, or null
     * @param FCD_GUID id of the fixed content device
     */
    public void logon(String imsName, String userName, String password, String defaultDocClass,
            String tempFileDir, int jvmx, String localCSMcacheName, String FCD_GUID)
        throws SSI_Exception
    {
        g_check_shutdown();
        try
        {
            FN_IS_ThreePartName localCache = (localCSMcacheName == null) ? null
                    : new FN_IS_ThreePartName(localCSMcacheName);
            g_logon(imsName, userName, password, SSI_CLIENT_TYPE_CFS_WORKER, tempFileDir, jvmx, localCache, FCD_GUID);
        }
        catch (FN_IS_RPCException rpce)
        {
            throw new SSI_Exception(rpce);
        }
        // g_logon returns with the handle lock held.
        b_handle.m_lock_handle.unlock();
        m_defaultDocClass = defaultDocClass;
    }

    /**
     * Logs off; the handle is freed for reuse.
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
     * @return the IS release level as four numbers
     */
    public long[] getSoftwareVersion() throws SSI_Exception
    {
        checkLoggedOn("getSoftwareVersion");
        return b_handle.nch.getSystemDesc().getReleaseLevelArray();
    }

    /**
     * @return whether the session reads through a cache that is local to this server (one of the
     *         IS system's page caches named at logon)
     */
    public boolean isCachedLocally()
    {
        SSI_Handle h = b_handle;
        return h != null && h.csm_local_inx >= 0;
    }

    /**
     * Stores a new document of the default document class, one page per file.
     * 
     * @return the number of the new document
     */
    public long saveNewDocument(File[] pages) throws SSI_Exception
    {
        return saveNewDocument(pages, m_defaultDocClass);
    }

    /**
     * Stores a new document of the given document class, one page per file.
     * 
     * @return the number of the new document
     */
    public long saveNewDocument(File[] pages, String docClassName) throws SSI_Exception
    {
        checkLoggedOn("saveNewDocument");
        g_lockHandle(CLASS + ".saveNewDocument");
        b_handle.inprogress = true;
        FN_IS_LongCardinal docNumber = null;
        try
        {
            docNumber = g_allocDocNumber();
            FN_IS_ErrorTuple err = b_handle.doc.commitNewDocument(docNumber, new FN_IS_String(docClassName), pages);
            if (!err.isSuccess())
            {
                g_deallocDocNumber(docNumber.getLongCardinal());
                throw failure(Log.DOC_COMMIT_DOCUMENT, err);
            }
            return docNumber.getLongCardinal();
        }
        catch (FN_IS_RPCException rpce)
        {
            if (docNumber != null)
            {
                g_deallocDocNumber(docNumber.getLongCardinal());
            }
            throw new SSI_Exception(rpce);
        }
        finally
        {
            b_handle.inprogress = false;
            b_handle.m_lock_handle.unlock();
        }
    }

    /**
     * @return the number of pages (content elements) of the document; 0 when it has none
     */
    public int getNumContentElts(long docNumber) throws SSI_Exception
    {
        checkLoggedOn("getNumContentElts");
        g_lockHandle(CLASS + ".getNumContentElts");
        try
        {
            FN_IS_Cardinal numPages = new FN_IS_Cardinal(0);
            FN_IS_ErrorTuple err = b_handle.doc.getNumPages(new FN_IS_LongCardinal(docNumber), numPages);
            if (!err.isSuccess())
            {
                throw failure(Log.DOC_FIND_DOCUMENTS, err);
            }
            return numPages.getCardinal();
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

    /**
     * Opens one page of a document for reading.
     * 
     * @param pageNumber number of the page (content element)
     * @param timeoutMsec how long to wait for the page to come into the cache
     */
    public SSI_CE getContentElt(long docNumber, int pageNumber, int timeoutMsec) throws SSI_Exception
    {
        checkLoggedOn("getContentElt");
        try
        {
            return new SSI_CE(b_ims, b_handle, b_handle.ssn, docNumber, pageNumber, timeoutMsec);
        }
        catch (FN_IS_RPCException rpce)
        {
            throw new SSI_Exception(rpce);
        }
    }

    /**
     * Deletes documents; the mode of each tells how it is catalogued.
     * 
     * @param objectStoreGuid id of the object store the request comes from
     */
    public void deleteDocuments(FN_IS_DocIdAndMode[] docs, String objectStoreGuid) throws SSI_Exception
    {
        checkLoggedOn("deleteDocuments");
        g_lockHandle(CLASS + ".deleteDocuments");
        b_handle.inprogress = true;
        try
        {
            FN_IS_ErrorTuple err = b_handle.doc.deleteDocuments(docs, new FN_IS_GUID(objectStoreGuid));
            if (!err.isSuccess())
            {
                throw failure(Log.DOC_DELETE, err);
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
     * Hands the documents over to the object store, which from now on owns them.
     */
    public void lockdown(FN_IS_DocIdAndMode[] docs) throws SSI_Exception
    {
        checkLoggedOn("lockdown");
        g_lockHandle(CLASS + ".lockdown");
        b_handle.inprogress = true;
        try
        {
            FN_IS_ErrorTuple err = b_handle.doc.lockdownDocuments(docs);
            if (!err.isSuccess())
            {
                throw failure(Log.DOC_LOCKDOWN, err);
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
     * Deletes one annotation of a page.
     */
    public void deleteAnnotation(long docNumber, int pageNumber, FN_IS_DOC_AnnotationID annotationId,
            String objectStoreGuid) throws SSI_Exception
    {
        checkLoggedOn("deleteAnnotation");
        g_lockHandle(CLASS + ".deleteAnnotation");
        b_handle.inprogress = true;
        try
        {
            FN_IS_ErrorTuple err = b_handle.doc.deleteAnnotation(new FN_IS_LongCardinal(docNumber),
                    new FN_IS_Cardinal(pageNumber), annotationId, new FN_IS_GUID(objectStoreGuid));
            if (!err.isSuccess())
            {
                throw failure(Log.SSI_DELETE_ANNOTATION_ERROR, err);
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
