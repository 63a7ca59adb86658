package com.fentanix.apiimpl.core;

import com.fentanix.api.constants.PropertyNames;
import com.fentanix.api.core.Connection;
import com.fentanix.api.core.ContentElement;
import com.fentanix.apiimpl.transport.ContentRequest;
import com.fentanix.apiimpl.transport.ContentResponse;
import com.fentanix.apiimpl.transport.GetContentRequest;
import com.fentanix.apiimpl.transport.GetContentResponse;

/**
 * Implementation of {@link ContentElement}: its properties are read and written through the object's
 * property collection.
 */
public class ContentElementImpl extends DependentObjectImpl implements ContentElement {

    /**
     * Asks the server for the content of an element of an object.
     *
     * @param object the object holding the content elements
     * @param elementSequenceNumber the element's sequence number, or null
     * @param itemIndex the element's index in the object's list, or null
     * @param validateOnly whether the content is only checked, not returned
     * @return the server's answer, which carries the content stream unless only validated
     */
    static ContentResponse requestContent(Connection connection, ObjectReferenceBase object,
            Integer elementSequenceNumber, Integer itemIndex, boolean validateOnly) {
        ConnectionImpl conn = ConnectionImpl.asImpl(connection);
        ContentRequest request = new ContentRequest(object, elementSequenceNumber, itemIndex, null, null, null, null, null);
        GetContentResponse response = conn.getContent(new GetContentRequest(new ContentRequest[] { request },
            validateOnly, false));
        ContentResponse r = response.getBatch()[0];
        if (r.getException() != null)
            throw r.getException();
        return r;
    }

    // ---- property accessors ----

    public String get_ContentType() {
        return getProperties().getStringValue(PropertyNames.ContentType);
    }

    public Integer get_ElementSequenceNumber() {
        return getProperties().getInteger32Value(PropertyNames.ElementSequenceNumber);
    }

    public void set_ContentType(String value) {
        getProperties().putValue(PropertyNames.ContentType, value);
    }
}
