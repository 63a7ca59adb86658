package com.fentanix.engine.comm;

import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.transport.comm.StorageDeviceContentOpResponse;
import com.fentanix.apiimpl.transport.comm.StorageDeviceRequest;

import java.io.InputStream;

/**
 * Holds a storage area id and its device ids. Every request and content method returns null, so
 * callers must handle a null result.
 */
public class StorageDeviceRequestHelper
{

    private Id storageAreaId;
    private Id[] storageDeviceIds;
    
    /**
     * The device id array is kept by reference, so later changes to it by the caller are visible
     * here.
     */
    public StorageDeviceRequestHelper(Id storageAreaId, Id[] storageDeviceIds)
    {
        super();
        this.storageAreaId = storageAreaId;
        this.storageDeviceIds = storageDeviceIds;
    }

    /**
     * Placeholder for a content delete request; returns <code>null</code>.
     * @param contentId Content ID
     * @param contentHash Content hash code (if applicable)
     */
    public StorageDeviceRequest createContentDeleteRequest(
        Id contentId,
        Long contentHash)
    {
        return null;
    }

    /**
     * Placeholder for a content backout request; returns <code>null</code>.
     * @param contentId Content ID
     * @param contentHash Content hash code (if applicable)
     */
    public StorageDeviceRequest createContentBackoutRequest(
        Id contentId,
        Long contentHash)
    {
        return null;
    }

    /**
     * Placeholder for a content validation request; returns <code>null</code>.
     * @param contentId Content ID
     * @param contentHash Content hash code (if applicable)
     */
    public StorageDeviceRequest createContentValidateRequest(
        Id contentId,
        Long contentHash,
        long size,
        String signature)
    {
        return null;
    }

    /**
     * Placeholder for an access validation request; returns <code>null</code>.
     */
    public StorageDeviceRequest createAccessValidateRequest()
    {
        return null;
    }
    
    /**
     * Placeholder for a content backout on the given devices; returns <code>null</code>.
     */
    public StorageDeviceContentOpResponse contentBackout(Id[] storageDevices, Id contentId, Long contentHash)
    {
        return null;
    }
    
    /**
     * Placeholder for a content delete on the given devices; returns <code>null</code>.
     */
    public StorageDeviceContentOpResponse contentDelete(Id[] storageDevices, Id contentId, Long contentHash)
    {
        return null;
    }

    /**
     * Placeholder for a content validation on the given devices; returns <code>null</code>.
     */
    public StorageDeviceContentOpResponse contentValidate(
        Id[] storageDevices,
        Id contentId,
        Long contentHash,
        long size,
        String signature)
    {
        return null;
    }

    /**
     * Placeholder for a content creation on the given devices; returns <code>null</code>.
     */
    public StorageDeviceContentOpResponse contentCreate(
        Id[] storageDevices,
        Id contentId,
        Long contentHash,
        InputStream content)
    {
        return null;
    }

    /**
     * Always returns <code>true</code>.
     */
    public boolean canAccessDevice(Id storageDevice)
    {
        // Any id is accepted, including null.
        return true;
    }

}
