package com.fentanix.apiimpl.core;

import com.fentanix.api.constants.PropertyNames;
import com.fentanix.api.core.CmThumbnail;

/**
 * Implementation of {@link CmThumbnail}: its properties are read and written through the object's
 * property collection.
 */
public class CmThumbnailImpl extends RepositoryObjectImpl implements CmThumbnail {

    // ---- property accessors ----

    public Boolean get_IsSystemGenerated() {
        return getProperties().getBooleanValue(PropertyNames.IsSystemGenerated);
    }

    public void set_ElementSequenceNumber(Integer value) {
        getProperties().putValue(PropertyNames.ElementSequenceNumber, value);
    }

    public void set_Image(byte[] value) {
        getProperties().putValue(PropertyNames.Image, value);
    }

    public void set_MimeType(String value) {
        getProperties().putValue(PropertyNames.MimeType, value);
    }
}
