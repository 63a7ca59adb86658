/*
 * Document subtype exposing its version status.
 */
package com.fentanix.api.admin;

import com.fentanix.api.constants.VersionStatus;
import com.fentanix.api.core.Document;

public interface CodeModule extends Document {

    VersionStatus get_VersionStatus();
}
