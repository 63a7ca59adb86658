package com.fentanix.apiimpl.core;

import com.fentanix.api.constants.PropertyNames;
import com.fentanix.api.core.VersionSeries;
import com.fentanix.api.core.Versionable;

/**
 * Implementation of {@link Versionable}: its properties are read and written through the object's
 * property collection.
 */
public class VersionableImpl extends ContainableImpl implements Versionable {

    // ---- property accessors ----

    public Integer get_MajorVersionNumber() {
        return getProperties().getInteger32Value(PropertyNames.MajorVersionNumber);
    }

    public Integer get_MinorVersionNumber() {
        return getProperties().getInteger32Value(PropertyNames.MinorVersionNumber);
    }

    public VersionSeries get_VersionSeries() {
        return (VersionSeries) getProperties().getEngineObjectValue(PropertyNames.VersionSeries);
    }
}
