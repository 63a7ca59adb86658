package com.fentanix.apiimpl.transport;

import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.ObjectReferenceBase;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

/**
 * One chunk of a content upload for an object. The content is a byte array chunk, or an
 * InputStream the server reads on its own. Chunks after the first carry the cookie the previous
 * response returned.
 */
public class PutContentRequest implements Serializable
{
    private static final long serialVersionUID = 1L;

    private ObjectReferenceBase objectReference;
    private boolean isNew;
    private Id storageAreaId;
    private Id storagePolicyId;
    private String retrievalName;
    private Object content;
    private boolean isLastChunk;
    private String continueFrom;
    private String correlationId;

    /**
     * True when this request was read from a stream, so its byte array belongs to this request
     * alone and can be handed on without a copy.
     */
    private transient boolean deserialized = false;

    /**
     * @param objectReference The object the content is for.
     * @param isNew True when the object is not saved yet.
     * @param storageAreaId The storage area to use, or <code>null</code>.
     * @param storagePolicyId The storage policy to use, or <code>null</code>.
     * @param retrievalName The retrieval name of the content element.
     * @param content The chunk (a byte array) or an InputStream.
     * @param isLastChunk True for the last chunk of the element.
     * @param continueFrom The cookie of the previous chunk, or <code>null</code> for the first.
     * @param correlationId The id that matches the response to this request, or <code>null</code>.
     */
    public PutContentRequest(ObjectReferenceBase objectReference, boolean isNew, Id storageAreaId,
            Id storagePolicyId, String retrievalName, Object content, boolean isLastChunk,
            String continueFrom, String correlationId)
    {
        this.objectReference = objectReference;
        this.isNew = isNew;
        this.storageAreaId = storageAreaId;
        this.storagePolicyId = storagePolicyId;
        this.retrievalName = retrievalName;
        this.content = content;
        this.isLastChunk = isLastChunk;
        this.continueFrom = continueFrom;
        this.correlationId = correlationId;
    }

    public ObjectReferenceBase getObjectReference()
    {
        return objectReference;
    }

    public boolean isNew()
    {
        return isNew;
    }

    public Id getStorageAreaId()
    {
        return storageAreaId;
    }

    public void setStorageAreaId(Id storageAreaId)
    {
        this.storageAreaId = storageAreaId;
    }

    public Id getStoragePolicyId()
    {
        return storagePolicyId;
    }

    public String getRetrievalName()
    {
        return retrievalName;
    }

    public Object getContent()
    {
        return content;
    }

    public boolean getIsLastChunk()
    {
        return isLastChunk;
    }

    public String getContinueFrom()
    {
        return continueFrom;
    }

    public String getCorrelationId()
    {
        return correlationId;
    }

    public boolean isDeserialized()
    {
        return deserialized;
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        deserialized = true;
    }
}
