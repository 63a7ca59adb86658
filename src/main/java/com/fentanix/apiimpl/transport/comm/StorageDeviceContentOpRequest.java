package com.fentanix.apiimpl.transport.comm;

import com.fentanix.api.util.Id;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Map;

/**
 * A request to a server at another site to work on one content item held on one or more of its
 * storage devices: to create, retrieve, delete, back out or validate the content.
 */
public class StorageDeviceContentOpRequest extends CommRequest
{
    private static final long serialVersionUID = 1L;

    /**
     * The operations on a content item.
     */
    public enum Operation
    {
        CREATE_CONTENT,
        RETRIEVE_CONTENT,
        DELETE_CONTENT,
        BACKOUT_CONTENT,
        VALIDATE_CONTENT
    }

    private Id storageAreaId;
    private Id[] storageDeviceId;
    private Id contentId;
    private Long hashSequence;
    private Map<Id, String> identities;
    private Operation operation;
    private transient InputStream content;
    private Boolean asyncReplication;
    private Long contentSize;
    private Integer deleteMethod;
    private Boolean validateSignature;
    private Boolean validateContent;
    private byte[] contentSignature;
    private Long compressedSize;
    private byte[] nonce;
    private Integer keyIndex;

    private StorageDeviceContentOpRequest(Id storageAreaId, Id[] storageDeviceId, Id contentId,
            Long hashSequence, Map<Id, String> identities, Operation operation)
    {
        this.storageAreaId = storageAreaId;
        this.storageDeviceId = storageDeviceId;
        this.contentId = contentId;
        this.hashSequence = hashSequence;
        this.identities = identities;
        this.operation = operation;
    }

    /**
     * A request that creates content on the devices.
     *
     * @param content The content to store.
     * @param asyncReplication True when the content is stored as part of asynchronous replication.
     */
    public StorageDeviceContentOpRequest(Id storageAreaId, Id[] storageDeviceId, Id contentId,
            Long hashSequence, Map<Id, String> identities, InputStream content,
            Boolean asyncReplication, Operation operation)
    {
        this(storageAreaId, storageDeviceId, contentId, hashSequence, identities, operation);
        this.content = content;
        this.asyncReplication = asyncReplication;
    }

    /**
     * A request that retrieves content from the devices.
     *
     * @param contentSize The expected size of the content, or <code>null</code>.
     */
    public StorageDeviceContentOpRequest(Id storageAreaId, Id[] storageDeviceId, Id contentId,
            Long hashSequence, Map<Id, String> identities, Long contentSize, Operation operation)
    {
        this(storageAreaId, storageDeviceId, contentId, hashSequence, identities, operation);
        this.contentSize = contentSize;
    }

    /**
     * A request that deletes or backs out content on the devices.
     *
     * @param deleteMethod How the content is deleted.
     */
    public StorageDeviceContentOpRequest(Id storageAreaId, Id[] storageDeviceId, Id contentId,
            Long hashSequence, Map<Id, String> identities, Integer deleteMethod, Operation operation)
    {
        this(storageAreaId, storageDeviceId, contentId, hashSequence, identities, operation);
        this.deleteMethod = deleteMethod;
    }

    /**
     * A request that validates content on the devices.
     *
     * @param validateSignature True to check the content against its signature.
     * @param contentSize The expected size of the content.
     * @param contentSignature The signature of the content, or <code>null</code>.
     */
    public StorageDeviceContentOpRequest(Id storageAreaId, Id[] storageDeviceId, Id contentId,
            Long hashSequence, Map<Id, String> identities, Boolean validateSignature,
            Long contentSize, byte[] contentSignature, Operation operation)
    {
        this(storageAreaId, storageDeviceId, contentId, hashSequence, identities, operation);
        this.validateSignature = validateSignature;
        this.contentSize = contentSize;
        this.contentSignature = contentSignature;
    }

    public Id getStorageAreaId()
    {
        return storageAreaId;
    }

    /**
     * The ids of the storage devices the operation applies to.
     */
    public Id[] getStorageDeviceId()
    {
        return storageDeviceId;
    }

    public Id getContentId()
    {
        return contentId;
    }

    public Long getHashSequence()
    {
        return hashSequence;
    }

    /**
     * The identity of the content on each device, by device id, or <code>null</code>.
     */
    public Map<Id, String> getIdentities()
    {
        return identities;
    }

    /**
     * The identity of the content on the given device, or <code>null</code>.
     */
    public String getExternalIdentity(Id storageDeviceId)
    {
        return (identities == null) ? null : identities.get(storageDeviceId);
    }

    public Operation getOperation()
    {
        return operation;
    }

    /**
     * The content to store. Its bytes travel inside the serialized form of the request.
     */
    public InputStream getContent()
    {
        return content;
    }

    public Boolean getAsyncReplication()
    {
        return asyncReplication;
    }

    public Long getContentSize()
    {
        return contentSize;
    }

    public void setContentSize(Long contentSize)
    {
        this.contentSize = contentSize;
    }

    public Integer getDeleteMethod()
    {
        return deleteMethod;
    }

    public Boolean getValidateSignature()
    {
        return validateSignature;
    }

    public void setValidateSignature(Boolean validateSignature)
    {
        this.validateSignature = validateSignature;
    }

    public Boolean getValidateContent()
    {
        return validateContent;
    }

    public void setValidateContent(Boolean validateContent)
    {
        this.validateContent = validateContent;
    }

    public byte[] getContentSignature()
    {
        return contentSignature;
    }

    public void setContentSignature(byte[] contentSignature)
    {
        this.contentSignature = contentSignature;
    }

    public Long getCompressedSize()
    {
        return compressedSize;
    }

    public void setCompressedSize(Long compressedSize)
    {
        this.compressedSize = compressedSize;
    }

    public byte[] getNonce()
    {
        return nonce;
    }

    public void setNonce(byte[] nonce)
    {
        this.nonce = nonce;
    }

    public Integer getKeyIndex()
    {
        return keyIndex;
    }

    public void setKeyIndex(Integer keyIndex)
    {
        this.keyIndex = keyIndex;
    }

    private void writeObject(ObjectOutputStream out) throws IOException
    {
        out.defaultWriteObject();
        out.writeObject((content == null) ? null : content.readAllBytes());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        byte[] bytes = (byte[]) in.readObject();
        content = (bytes == null) ? null : new ByteArrayInputStream(bytes);
    }
}
