/*
 * Partition constraint matching one string value; it redeclares the name getter.
 */
package com.fentanix.api.admin;

public interface CmIndexPartitionConstraintString extends CmIndexPartitionConstraint {

    String get_PartitionPropertyName();

    String get_PartitionStringValue();
}
