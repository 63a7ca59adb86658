/*
 * Gives a content transfer element's content. It comes from the value held locally on the Content
 * property, or else from the server through requestContent, asked for the element named by its
 * parent reference, list index and sequence number. setCaptureSource supplies content to store.
 * Size, retrieval name and sequence number also exist as internal values, kept apart from the
 * ContentSize and RetrievalName properties.
 */
package com.fentanix.apiimpl.core;

import com.fentanix.api.constants.PropertyNames;
import com.fentanix.api.core.ContentTransfer;
import com.fentanix.api.property.Property;
import com.fentanix.apiimpl.property.PropertyImpl;

import java.io.InputStream;

/**
 * Implementation of {@link ContentTransfer}: its properties are read and written through the object's
 * property collection.
 */
public class ContentTransferImpl extends ContentElementImpl implements ContentTransfer {

    /**
     * @return the content: the stream or bytes the element holds, or else the stored content,
     *         read from the server
     */
    public InputStream accessContentStream() {
        // A locally held instance value is returned first; the server is asked only when there is
        // none.
        Property p = getProperty(PropertyNames.Content);
        if (p instanceof PropertyImpl && ((PropertyImpl) p).getInstanceValue() != null)
            return ((PropertyImpl) p).getInputStreamValue();
        // Parent and index come from the element's own reference only when it is a
        // DependentIdentity; otherwise both stay null and are sent as null.
        ObjectReferenceBase ref = getObjectReference();
        ObjectReferenceBase parent = null;
        Integer index = null;
        if (ref instanceof DependentIdentity) {
            parent = (ObjectReferenceBase) ((DependentIdentity) ref).getParentReference();
            index = ((DependentIdentity) ref).getIndex();
        }
        // The sequence number is sent only if the property is present, and null otherwise.
        Property seq = getProperty(PropertyNames.ElementSequenceNumber);
        // validateOnly is false so the response carries the stream that is returned.
        return requestContent(getConnection(), parent, seq == null ? null : seq.getInteger32Value(), index, false)
            .getClientInputStream();
    }

    /** Sets the content to be stored from the stream. */
    public void setCaptureSource(InputStream source) {
        // Put as an object value on Content, where accessContentStream looks for it first.
        getProperties().putObjectValue(PropertyNames.Content, source);
    }

    public Long getInternalContentSize() {
        // The cast needs a Long under this key, as setInternalContentSize stores it.
        return (Long) getInternal("ContentSize");
    }

    public String getInternalRetrievalName() {
        return (String) getInternal("RetrievalName");
    }

    public Integer getInternalSequenceNumber() {
        return (Integer) getInternal("SequenceNumber");
    }

    public void setInternalContentSize(Long value) {
        setInternal("ContentSize", value);
    }

    public void setInternalRetrievalName(String value) {
        setInternal("RetrievalName", value);
    }

    public void setInternalSequenceNumber(Integer value) {
        setInternal("SequenceNumber", value);
    }

    // ---- property accessors ----

    public Double get_ContentSize() {
        // The ContentSize property is read as a 64-bit float, while the internal content size is a
        // Long.
        return getProperties().getFloat64Value(PropertyNames.ContentSize);
    }

    public String get_RetrievalName() {
        return getProperties().getStringValue(PropertyNames.RetrievalName);
    }

    public void set_RetrievalName(String value) {
        getProperties().putValue(PropertyNames.RetrievalName, value);
    }
}
