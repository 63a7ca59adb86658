package com.fentanix.engine.is.rpc;

import com.fentanix.engine.is.fntypes.FN_IS_Boolean;
import com.fentanix.engine.is.fntypes.FN_IS_Cardinal;
import com.fentanix.engine.is.fntypes.FN_IS_DOC_AnnotationID;
import com.fentanix.engine.is.fntypes.FN_IS_DOC_PageRange;
import com.fentanix.engine.is.fntypes.FN_IS_DOC_PageRangeWithSsn;
import com.fentanix.engine.is.fntypes.FN_IS_DocIdAndMode;
import com.fentanix.engine.is.fntypes.FN_IS_GUID;
import com.fentanix.engine.is.fntypes.FN_IS_ErrorTuple;
import com.fentanix.engine.is.fntypes.FN_IS_LongCardinal;
import com.fentanix.engine.is.fntypes.FN_IS_NotifyOption;
import com.fentanix.engine.is.fntypes.FN_IS_String;
import com.fentanix.engine.is.fntypes.FN_IS_ThreePartName;

import java.io.File;

/**
 * Stand-in for the client of the Image Services DOC (document) service. This build carries no implementation
 * of the IS remote procedures (their wire protocol is not known to this code), so every remote
 * operation answers that the IS system is not available: the error tuple
 * FN_IS_RPC_ErrorConstants.IS_LINK_NOT_AVAILABLE, which the SSI layer and the replication provider
 * treat as an unreachable system (a suspended repository that is tried again later). Values that
 * are only held on this side are kept and returned.
 */
public class FN_IS_RPC_DOC_Service extends FN_IS_RPC_AbstractRPCService
{
    private static final String SERVICE = "DOC";

    /** Handle of the document service session; shared by the services of one logon */
    private FN_IS_LongCardinal m_docHandle = new FN_IS_LongCardinal(0L);

    /** Whether the IS system applies security to annotations; learned at logon */
    private boolean m_annotationSecurity = false;

    public FN_IS_RPC_DOC_Service(FN_IS_RPC_SEC_Service secService, FN_IS_RPC_NCH_Service nchService)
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

    public FN_IS_LongCardinal getDocHandle()
    {
        return m_docHandle;
    }

    public void setDocHandle(FN_IS_LongCardinal docHandle)
    {
        m_docHandle = docHandle;
    }

    /**
     * Reserves count new document numbers; the first is returned in firstDocNumber.
     */
    public FN_IS_ErrorTuple allocateIds(FN_IS_Cardinal count, FN_IS_LongCardinal firstDocNumber) throws FN_IS_RPCException
    {
        return FN_IS_RPC_StandIn.notAvailable(SERVICE, "allocateIds");
    }

    /**
     * Copies the pages of a document from optical disk into a cache.
     */
    public FN_IS_ErrorTuple migrateFromOpticalDisk(FN_IS_DOC_PageRange pageRange, FN_IS_ThreePartName cacheName,
            FN_IS_Cardinal migrateOrder, FN_IS_NotifyOption notifyOption, FN_IS_Cardinal migrateStatus,
            FN_IS_Cardinal pagesAvailable, FN_IS_LongCardinal requestId, FN_IS_Cardinal pagesInDoc,
            FN_IS_ThreePartName actualCacheName) throws FN_IS_RPCException
    {
        return FN_IS_RPC_StandIn.notAvailable(SERVICE, "migrateFromOpticalDisk");
    }

    /**
     * Like migrateFromOpticalDisk for a document of another system, also returning the system
     * serial number and document number it has on this system.
     */
    public FN_IS_ErrorTuple migrateWithSsnFromOpticalDisk(FN_IS_DOC_PageRangeWithSsn pageRange,
            FN_IS_ThreePartName cacheName, FN_IS_Cardinal migrateOrder, FN_IS_NotifyOption notifyOption,
            FN_IS_Cardinal migrateStatus, FN_IS_Cardinal pagesAvailable, FN_IS_LongCardinal requestId,
            FN_IS_Cardinal pagesInDoc, FN_IS_ThreePartName actualCacheName, FN_IS_LongCardinal localSsn,
            FN_IS_LongCardinal localDocid) throws FN_IS_RPCException
    {
        return FN_IS_RPC_StandIn.notAvailable(SERVICE, "migrateWithSsnFromOpticalDisk");
    }

    /** @return whether the IS system exports annotations; learned at logon */
    public boolean getExportAnnotationsFlag()
    {
        return m_exportAnnotations;
    }

    /** @return whether the IS system applies security to annotations; learned at logon */
    public boolean getAnnotationSecurityFlag()
    {
        return m_annotationSecurity;
    }

    /**
     * Stores a new document of the given class under the given number, one page per file.
     */
    public FN_IS_ErrorTuple commitNewDocument(FN_IS_LongCardinal docNumber, FN_IS_String docClassName, File[] pages) throws FN_IS_RPCException
    {
        return FN_IS_RPC_StandIn.notAvailable(SERVICE, "commitNewDocument(" + docNumber.getLongCardinal() + ")");
    }

    /**
     * Returns the number of pages of a document in numPages.
     */
    public FN_IS_ErrorTuple getNumPages(FN_IS_LongCardinal docNumber, FN_IS_Cardinal numPages) throws FN_IS_RPCException
    {
        return FN_IS_RPC_StandIn.notAvailable(SERVICE, "getNumPages(" + docNumber.getLongCardinal() + ")");
    }

    /**
     * Deletes documents on behalf of the given object store.
     */
    public FN_IS_ErrorTuple deleteDocuments(FN_IS_DocIdAndMode[] docs, FN_IS_GUID objectStoreGuid) throws FN_IS_RPCException
    {
        return FN_IS_RPC_StandIn.notAvailable(SERVICE, "deleteDocuments(" + docs.length + ")");
    }

    /**
     * Hands documents over to the object store that federates them.
     */
    public FN_IS_ErrorTuple lockdownDocuments(FN_IS_DocIdAndMode[] docs) throws FN_IS_RPCException
    {
        return FN_IS_RPC_StandIn.notAvailable(SERVICE, "lockdownDocuments(" + docs.length + ")");
    }

    /**
     * Deletes one annotation of a page on behalf of the given object store.
     */
    public FN_IS_ErrorTuple deleteAnnotation(FN_IS_LongCardinal docNumber, FN_IS_Cardinal pageNumber,
            FN_IS_DOC_AnnotationID annotationId, FN_IS_GUID objectStoreGuid) throws FN_IS_RPCException
    {
        return FN_IS_RPC_StandIn.notAvailable(SERVICE, "deleteAnnotation(" + docNumber.getLongCardinal() + ")");
    }

    /**
     * Returns in allowed whether the document may be deleted.
     */
    public FN_IS_ErrorTuple isDeleteAllowed(FN_IS_LongCardinal docNumber, FN_IS_Boolean allowed) throws FN_IS_RPCException
    {
        return FN_IS_RPC_StandIn.notAvailable(SERVICE, "isDeleteAllowed(" + docNumber.getLongCardinal() + ")");
    }
}
