package com.fentanix.apiimpl.transport;

import com.fentanix.api.util.Id;

import java.io.Serializable;

/**
 * The storage information of one content element, in a form a server can send to another server
 * so that the receiver can read the element without fetching the object: where the element is
 * stored (storage area, content id, sizes, signature, encryption key) and how it is named.
 */
public class ContentElementInfoData implements Serializable
{
    private static final long serialVersionUID = 1L;

    private Id storageAreaId;
    private Id classId;
    private String retrievalName;
    private boolean isUpgradedObject;
    private byte[] referralBlob;
    private Id uploadId;
    private long contentSize;
    private byte[] signature;
    private boolean singleInstanced;
    private int keyIndex;
    private byte[] nonce;
    private long compressedSize;

    public ContentElementInfoData()
    {
    }

    public Id getStorageAreaId()
    {
        return storageAreaId;
    }

    public void setStorageAreaId(Id storageAreaId)
    {
        this.storageAreaId = storageAreaId;
    }

    /**
     * The class of the object holding the element.
     */
    public Id getClassId()
    {
        return classId;
    }

    public void setClassId(Id classId)
    {
        this.classId = classId;
    }

    public String getRetrievalName()
    {
        return retrievalName;
    }

    public void setRetrievalName(String retrievalName)
    {
        this.retrievalName = retrievalName;
    }

    public boolean getIsUpgradedObject()
    {
        return isUpgradedObject;
    }

    public void setIsUpgradedObject(boolean isUpgradedObject)
    {
        this.isUpgradedObject = isUpgradedObject;
    }

    /**
     * The object's referral blob, for content held on a fixed content device.
     */
    public byte[] getReferralBlob()
    {
        return referralBlob;
    }

    public void setReferralBlob(byte[] referralBlob)
    {
        this.referralBlob = referralBlob;
    }

    /**
     * The id the content was stored under.
     */
    public Id getUploadId()
    {
        return uploadId;
    }

    public void setUploadId(Id uploadId)
    {
        this.uploadId = uploadId;
    }

    public long getContentSize()
    {
        return contentSize;
    }

    public void setContentSize(long contentSize)
    {
        this.contentSize = contentSize;
    }

    public byte[] getSignature()
    {
        return signature;
    }

    public void setSignature(byte[] signature)
    {
        this.signature = signature;
    }

    public boolean isSingleInstanced()
    {
        return singleInstanced;
    }

    public void setSingleInstanced(boolean singleInstanced)
    {
        this.singleInstanced = singleInstanced;
    }

    public int getKeyIndex()
    {
        return keyIndex;
    }

    public void setKeyIndex(int keyIndex)
    {
        this.keyIndex = keyIndex;
    }

    public byte[] getNonce()
    {
        return nonce;
    }

    public void setNonce(byte[] nonce)
    {
        this.nonce = nonce;
    }

    public long getCompressedSize()
    {
        return compressedSize;
    }

    public void setCompressedSize(long compressedSize)
    {
        this.compressedSize = compressedSize;
    }
}
