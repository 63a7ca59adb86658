/*
 * Repository object base for storage areas, with read/write resource status and content
 * validation.
 */
package com.fentanix.api.admin;

import com.fentanix.api.constants.ResourceStatus;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.RepositoryObject;

public interface StorageArea extends RepositoryObject {

    ResourceStatus get_ResourceStatus();

    void set_ResourceStatus(ResourceStatus value);

    /**
     * The element index is a primitive int, so it cannot be null.
     */
    void validateContent(IndependentlyPersistableObject object, int elementIndex);
}
