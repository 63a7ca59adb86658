/*
 * A CmSweepJob subtype that redeclares its display name getter.
 */
package com.fentanix.api.sweep;

public interface CmCustomSweepJob extends CmSweepJob {

    String get_DisplayName();
}
