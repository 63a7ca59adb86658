/*
 * Dependent object exposing one getter for its target object store.
 */
package com.fentanix.api.admin;

import com.fentanix.api.core.DependentObject;
import com.fentanix.api.core.ObjectStore;

public interface CMODApplicationGroup extends DependentObject {

    ObjectStore get_TargetObjectStore();
}
