/*
 * Holds a publish request: its getters and setters read and write the request's entries in the
 * property collection and make no checks of their own. Object-valued entries, such as the
 * templates, the input document and the output folder, are stored as the objects given and read
 * back through getEngineObjectValue with a cast. The publishing status is stored as its integer
 * value.
 */
package com.fentanix.apiimpl.core;

import com.fentanix.api.constants.PropertyNames;
import com.fentanix.api.constants.PublishingStatus;
import com.fentanix.api.core.Document;
import com.fentanix.api.core.Folder;
import com.fentanix.api.publishing.PublishRequest;
import com.fentanix.api.publishing.PublishStyleTemplate;
import com.fentanix.api.publishing.PublishTemplate;

/**
 * Implementation of {@link PublishRequest}: its properties are read and written through the object's
 * property collection.
 */
public class PublishRequestImpl extends RepositoryObjectImpl implements PublishRequest {

    public String get_ApplyDefinition() {
        return getProperties().getStringValue(PropertyNames.ApplyDefinition);
    }

    public Document get_InputDocument() {
        return (Document) getProperties().getEngineObjectValue(PropertyNames.InputDocument);
    }

    /**
     * Returns the raw Integer, which is null when unset, while the setter takes a primitive int.
     */
    public Integer get_PublishRequestType() {
        return getProperties().getInteger32Value(PropertyNames.PublishRequestType);
    }

    public PublishTemplate get_PublishTemplate() {
        return (PublishTemplate) getProperties().getEngineObjectValue(PropertyNames.PublishTemplate);
    }

    public PublishingStatus get_PublishingStatus() {
        // The status's integer form is mapped back to a PublishingStatus constant; null stays
        // null.
        Integer v = getProperties().getInteger32Value(PropertyNames.PublishingStatus);
        return v == null ? null : PublishingStatus.getInstanceFromInt(v.intValue());
    }

    public void set_ApplyDefinition(String value) {
        getProperties().putValue(PropertyNames.ApplyDefinition, value);
    }

    public void set_InitiatingUser(String value) {
        getProperties().putValue(PropertyNames.InitiatingUser, value);
    }

    public void set_OutputFolder(Folder value) {
        getProperties().putValue(PropertyNames.OutputFolder, value);
    }

    /**
     * Boxed with Integer.valueOf, so get_PublishRequestType reads back the same number: 2 is
     * stored and returned as 2.
     */
    public void set_PublishRequestType(int value) {
        getProperties().putValue(PropertyNames.PublishRequestType, Integer.valueOf(value));
    }

    public void set_PublishStyleTemplate(PublishStyleTemplate value) {
        getProperties().putValue(PropertyNames.PublishStyleTemplate, value);
    }

    public void set_PublishTemplate(PublishTemplate value) {
        getProperties().putValue(PropertyNames.PublishTemplate, value);
    }

    public void set_PublishingStatus(PublishingStatus value) {
        // Writes the constant's integer value, the form get_PublishingStatus expects; a null
        // status writes null.
        getProperties().putValue(PropertyNames.PublishingStatus, value == null ? null : Integer.valueOf(value.getValue()));
    }

    public void set_RetryCount(int value) {
        getProperties().putValue(PropertyNames.RetryCount, Integer.valueOf(value));
    }

    // ---- property accessors ----

    public String get_InitiatingUser() {
        return getProperties().getStringValue(PropertyNames.InitiatingUser);
    }

    public PublishStyleTemplate get_PublishStyleTemplate() {
        // Reads back what set_PublishStyleTemplate stored, cast to PublishStyleTemplate.
        return (PublishStyleTemplate) getProperties().getEngineObjectValue(PropertyNames.PublishStyleTemplate);
    }
}
