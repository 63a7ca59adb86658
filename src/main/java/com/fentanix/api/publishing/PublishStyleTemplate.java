/*
 * A Document subtype that adds one getter, a provider ID string.
 */
package com.fentanix.api.publishing;

import com.fentanix.api.core.Document;

public interface PublishStyleTemplate extends Document {

    String get_ProviderID();
}
