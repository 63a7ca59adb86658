package com.fentanix.apiimpl.transport;

import com.fentanix.apiimpl.core.ObjectReferenceBase;

import java.io.Serializable;

/**
 * One item of a get-content batch: which content element of which object to read, and which part
 * of it. The element is named by its sequence number or, without one, by its index in the
 * object's content element list.
 */
public class ContentRequest implements Serializable
{
    private static final long serialVersionUID = 1L;

    private ObjectReferenceBase objectReference;
    private Integer elementSequenceNumber;
    private Integer itemIndex;
    private Long startOffset;
    private Integer maxBytes;
    private String continueFrom;
    private String correlationId;
    private ContentElementInfoData contentElementInfoData;

    /**
     * @param objectReference The object holding the content.
     * @param elementSequenceNumber The sequence number of the element, or <code>null</code>.
     * @param itemIndex The index of the element when no sequence number is given, or <code>null</code>.
     * @param startOffset The offset to read from, or <code>null</code>.
     * @param maxBytes The most bytes to return, or <code>null</code> for the server's limit.
     * @param continueFrom The cookie of the previous chunk, or <code>null</code> for the first.
     * @param correlationId The id that matches the response to this request, or <code>null</code>.
     * @param contentElementInfoData The element's storage information, sent by another server
     *        instead of the object's properties, or <code>null</code>.
     */
    public ContentRequest(ObjectReferenceBase objectReference, Integer elementSequenceNumber,
            Integer itemIndex, Long startOffset, Integer maxBytes, String continueFrom,
            String correlationId, ContentElementInfoData contentElementInfoData)
    {
        this.objectReference = objectReference;
        this.elementSequenceNumber = elementSequenceNumber;
        this.itemIndex = itemIndex;
        this.startOffset = startOffset;
        this.maxBytes = maxBytes;
        this.continueFrom = continueFrom;
        this.correlationId = correlationId;
        this.contentElementInfoData = contentElementInfoData;
    }

    public ObjectReferenceBase getObjectReference()
    {
        return objectReference;
    }

    public Integer getElementSequenceNumber()
    {
        return elementSequenceNumber;
    }

    public Integer getItemIndex()
    {
        return itemIndex;
    }

    public Long getStartOffset()
    {
        return startOffset;
    }

    public Integer getMaxBytes()
    {
        return maxBytes;
    }

    public String getContinueFrom()
    {
        return continueFrom;
    }

    public String getCorrelationId()
    {
        return correlationId;
    }

    public ContentElementInfoData getContentElementInfoData()
    {
        return contentElementInfoData;
    }
}
