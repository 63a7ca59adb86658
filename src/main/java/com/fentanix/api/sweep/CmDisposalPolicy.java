/*
 * A CmSweepPolicy subtype that adds a getter for an owner string.
 */
package com.fentanix.api.sweep;

public interface CmDisposalPolicy extends CmSweepPolicy {

    String get_Owner();
}
