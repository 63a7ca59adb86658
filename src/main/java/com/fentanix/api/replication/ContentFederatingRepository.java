/*
 * An ExternalRepository subtype whose one added getter returns a fixed content device.
 */
package com.fentanix.api.replication;

import com.fentanix.api.admin.FixedContentDevice;

public interface ContentFederatingRepository extends ExternalRepository {

    FixedContentDevice get_FixedContentDevice();
}
