/*
 * Dependent object naming a property used for partitioning.
 */
package com.fentanix.api.admin;

import com.fentanix.api.core.DependentObject;

public interface CmTextSearchPartitionProperty extends DependentObject {

    String get_PartitionPropertyName();
}
