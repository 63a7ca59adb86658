package com.fentanix.engine.context;

import com.fentanix.api.collection.DependentObjectList;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.property.Properties;
import com.fentanix.api.property.Property;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.ContentTransferImpl;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.apiimpl.transport.ExecuteChangesRequest;
import com.fentanix.apiimpl.transport.ExecuteChangesResponse;
import com.fentanix.apiimpl.transport.PutContentRequest;
import com.fentanix.apiimpl.transport.PutContentResponse;
import com.fentanix.engine.content.PutContentHandler;
import com.fentanix.engine.jca.impl.RequestBrokerImpl;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * The session through which API calls made inside the server reach the engine
 * directly, without a transport. Content that objects carry as streams is
 * uploaded here, in the current call, before the objects are saved: each
 * stream is stored as an upload and the element's Content value is replaced
 * by the upload's cookie, which the save then finalizes.
 * <p>
 * It is the request broker of connections used on a thread that runs a server
 * call: SessionLocator makes one there, for the principal of that call.
 */
public class ServerSession extends RequestBrokerImpl
{
    /** Name of the content value property of a content transfer. */
    private static final String CONTENT = "Content";

    /**
     * A content transfer whose content stream waits to be uploaded.
     */
    public static class ContentUpload
    {
        private IndependentlyPersistableObject owner;
        private ContentTransferImpl contentTransfer;
        private InputStream stream;
        private Id storageAreaId;

        ContentUpload(IndependentlyPersistableObject owner, ContentTransferImpl contentTransfer,
                      InputStream stream, Id storageAreaId)
        {
            this.owner = owner;
            this.contentTransfer = contentTransfer;
            this.stream = stream;
            this.storageAreaId = storageAreaId;
        }
    }

    ServerSession()
    {
        super(CallState.getCallContext().getSecurityContext().getPrincipal());
    }

    /**
     * Saves the objects in the current call's distributed transaction; without one, as a
     * container-managed call that requires a transaction, in a transaction of its own that is
     * committed when the save succeeds and rolled back when it fails.
     */
    @Override
    public ExecuteChangesResponse executeChanges(ExecuteChangesRequest request)
    {
        ServerCallContext scc = CallState.getCallContext();
        if (scc == null || scc.isInDistributedTransaction())
            return super.executeChanges(request);
        CEMPUserTransaction transaction = scc.getUserTransaction();
        try
        {
            transaction.begin();
        }
        catch (Exception e)
        {
            throw new EngineRuntimeException(e, ExceptionCode.E_TRANSACTION_FAILURE, null);
        }
        boolean saved = false;
        try
        {
            ExecuteChangesResponse response = super.executeChanges(request);
            saved = true;
            transaction.commit();
            return response;
        }
        finally
        {
            if (!saved)
                transaction.rollback();
        }
    }

    /**
     * Collects the content transfers of the object whose content is still a
     * stream (a capture source not yet uploaded).
     *
     * @param obj the object holding the content elements
     * @param storageAreaId the storage area to upload to, or null for the object's own
     * @param uploads receives one ContentUpload per stream found
     */
    public void getContentToUpload(IndependentlyPersistableObject obj, Id storageAreaId, ArrayList uploads)
    {
        Properties props = obj.getProperties();
        if (!props.isPropertyPresent("ContentElements"))
            return;

        Id saId = storageAreaId;
        if (saId == null && props.isPropertyPresent("StorageArea"))
        {
            Object sa = props.getObjectValue("StorageArea");
            if (sa instanceof EngineObjectImpl)
                saId = ((EngineObjectImpl) sa).getObjectId();
        }

        DependentObjectList elements = props.getDependentObjectListValue("ContentElements");
        if (elements == null)
            return;

        for (Iterator it = elements.iterator(); it.hasNext();)
        {
            Object element = it.next();
            if (!(element instanceof ContentTransferImpl))
                continue;
            ContentTransferImpl ct = (ContentTransferImpl) element;
            Property content = ct.getDirtyPropertyWithValueSet(CONTENT);
            if (content != null && content.getObjectValue() instanceof InputStream)
            {
                uploads.add(new ContentUpload(obj, ct, (InputStream) content.getObjectValue(), saId));
            }
        }
    }

    /**
     * Uploads the collected streams. Each stream is read to its end and closed;
     * its element's Content value becomes the cookie of the stored upload.
     *
     * @param uploads the ContentUpload entries from getContentToUpload
     */
    public void uploadContent(ArrayList uploads)
    {
        for (Iterator it = uploads.iterator(); it.hasNext();)
        {
            ContentUpload upload = (ContentUpload) it.next();
            EngineObjectImpl owner = (EngineObjectImpl) upload.owner;
            String retrievalName = upload.contentTransfer.getProperties().isPropertyPresent("RetrievalName")
                    ? upload.contentTransfer.get_RetrievalName() : null;

            PutContentRequest request = new PutContentRequest(
                    owner.getObjectReference(), owner.isNew(),
                    upload.storageAreaId, null, retrievalName, upload.stream, true, null, null);
            PutContentResponse response = new PutContentResponse();
            PutContentHandler.putContent(request, response);

            upload.contentTransfer.getProperties().putValue(CONTENT, response.getContinueFrom());
        }
    }
}
