/*
 * Repository thumbnail whose image bytes, MIME type and element sequence number are set
 * separately.
 */
package com.fentanix.api.core;

public interface CmThumbnail extends RepositoryObject {

    Boolean get_IsSystemGenerated();

    void set_ElementSequenceNumber(Integer value);

    void set_Image(byte[] value);

    void set_MimeType(String value);
}
