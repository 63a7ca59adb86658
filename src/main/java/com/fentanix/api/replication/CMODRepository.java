/*
 * An ExternalRepository subtype that exposes a display name and a fixed content device.
 */
package com.fentanix.api.replication;

import com.fentanix.api.admin.FixedContentDevice;

public interface CMODRepository extends ExternalRepository {

    String get_DisplayName();

    FixedContentDevice get_FixedContentDevice();
}
