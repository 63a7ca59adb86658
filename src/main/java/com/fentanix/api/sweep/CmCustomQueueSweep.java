/*
 * A CmQueueSweep subtype that declares no members of its own.
 */
package com.fentanix.api.sweep;

public interface CmCustomQueueSweep extends CmQueueSweep {
}
