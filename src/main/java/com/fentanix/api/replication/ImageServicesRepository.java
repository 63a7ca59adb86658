/*
 * An ExternalRepository that can also be changed: the display name, fixed content device and site
 * have setters, and the first two can also be read.
 */
package com.fentanix.api.replication;

import com.fentanix.api.admin.FixedContentDevice;
import com.fentanix.api.admin.Site;

public interface ImageServicesRepository extends ExternalRepository {

    String get_DisplayName();

    FixedContentDevice get_FixedContentDevice();

    void set_DisplayName(String value);

    void set_FixedContentDevice(FixedContentDevice value);

    void set_Site(Site value);
}
