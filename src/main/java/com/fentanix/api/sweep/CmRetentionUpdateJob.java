/*
 * A CmSweepJob subtype that redeclares the getter for the include-subclasses-requested flag.
 */
package com.fentanix.api.sweep;

public interface CmRetentionUpdateJob extends CmSweepJob {

    Boolean get_IncludeSubclassesRequested();
}
