package com.fentanix.apiimpl.core;

import com.fentanix.api.collection.VersionableSet;
import com.fentanix.api.constants.PropertyNames;
import com.fentanix.api.core.VersionSeries;
import com.fentanix.api.core.Versionable;

/**
 * Implementation of {@link VersionSeries}: its properties are read and written through the object's
 * property collection.
 */
public class VersionSeriesImpl extends RepositoryObjectImpl implements VersionSeries {

    // ---- property accessors ----

    public Versionable get_CurrentVersion() {
        return (Versionable) getProperties().getEngineObjectValue(PropertyNames.CurrentVersion);
    }

    public Versionable get_ReleasedVersion() {
        return (Versionable) getProperties().getEngineObjectValue(PropertyNames.ReleasedVersion);
    }

    public VersionableSet get_Versions() {
        return (VersionableSet) getProperties().getIndependentObjectSetValue(PropertyNames.Versions);
    }
}
