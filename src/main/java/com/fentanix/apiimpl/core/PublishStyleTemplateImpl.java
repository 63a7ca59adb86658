package com.fentanix.apiimpl.core;

import com.fentanix.api.constants.PropertyNames;
import com.fentanix.api.publishing.PublishStyleTemplate;

/**
 * Implementation of {@link PublishStyleTemplate}: its properties are read and written through the object's
 * property collection.
 */
public class PublishStyleTemplateImpl extends DocumentImpl implements PublishStyleTemplate {

    public byte[] get_TransformationOptions() {
        return getProperties().getBinaryValue(PropertyNames.TransformationOptions);
    }

    // ---- property accessors ----

    public String get_ProviderID() {
        return getProperties().getStringValue(PropertyNames.ProviderID);
    }
}
