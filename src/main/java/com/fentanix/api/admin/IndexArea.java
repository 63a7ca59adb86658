/*
 * Independently persistable index area exposing its names, site and resource status. Status is
 * readable and writable.
 */
package com.fentanix.api.admin;

import com.fentanix.api.constants.ResourceStatus;
import com.fentanix.api.core.IndependentlyPersistableObject;

public interface IndexArea extends IndependentlyPersistableObject {

    String get_DisplayName();

    String get_Name();

    ResourceStatus get_ResourceStatus();

    Site get_Site();

    /**
     * Boxed return type permits null, so check it before unboxing.
     */
    Boolean isCurrent();

    void set_ResourceStatus(ResourceStatus value);
}
