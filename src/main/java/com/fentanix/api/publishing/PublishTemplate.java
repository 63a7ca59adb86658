/*
 * A Document subtype that exposes its name and its list of content elements.
 */
package com.fentanix.api.publishing;

import com.fentanix.api.collection.ContentElementList;
import com.fentanix.api.core.Document;

public interface PublishTemplate extends Document {

    ContentElementList get_ContentElements();

    String get_Name();
}
