package com.fentanix.api.constants;

import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;

/**
 * Ids of system classes. Each is the same Id as the engine's own constant of that name, so the
 * two can be compared either way.
 */
public final class GuidConstants {

    private GuidConstants() {
    }

    public static final Id Class_Annotation = Constants.Class_Annotation;
    public static final Id Class_CmAbstractQueueEntry = Constants.Class_CmAbstractQueueEntry;
    public static final Id Class_Document = Constants.Class_Document;
    public static final Id Class_ObjectStore = Constants.Class_ObjectStore;
    public static final Id Class_VersionSeries = Constants.Class_VersionSeries;
}
