/*
 * Carries a metadata search result as a serializable bean, the value getSearchMetadata returns.
 * The no-argument constructor leaves both fields null and the setters fill them in, so a reader
 * must allow for either one being unset.
 */
package com.fentanix.apiimpl.transport;

import com.fentanix.api.collection.IndependentObjectSet;

import java.io.Serializable;

/**
 * The class descriptions a metadata search found, with the metadata epoch they belong to.
 */
public class MetadataSearchResponse implements Serializable
{
    private static final long serialVersionUID = 1L;

    private IndependentObjectSet classDescriptionSet;
    /**
     * Stored as given, with no check that it matches the class description set.
     */
    private String metadataEpochId;

    public MetadataSearchResponse()
    {
    }

    public IndependentObjectSet getClassDescriptionSet()
    {
        return classDescriptionSet;
    }

    public void setClassDescriptionSet(IndependentObjectSet classDescriptionSet)
    {
        this.classDescriptionSet = classDescriptionSet;
    }

    public String getMetadataEpochId()
    {
        return metadataEpochId;
    }

    public void setMetadataEpochId(String metadataEpochId)
    {
        this.metadataEpochId = metadataEpochId;
    }
}
