/*
 * Partition constraint bounded by start and end dates; it redeclares the inherited name getter.
 */
package com.fentanix.api.admin;

import java.util.Date;

public interface CmIndexPartitionConstraintDate extends CmIndexPartitionConstraint {

    Date get_EndDate();

    String get_PartitionPropertyName();

    Date get_StartDate();
}
