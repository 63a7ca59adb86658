/*
 * Containable, replicable repository object; Factory.CustomObject only fetches one by id.
 */
package com.fentanix.api.core;

import com.fentanix.api.replication.Replicable;

public interface CustomObject extends Containable, Replicable {
}
