/*
 * Dependent object giving a content type and its element sequence number.
 */
package com.fentanix.api.core;

public interface ContentElement extends DependentObject {

    String get_ContentType();

    Integer get_ElementSequenceNumber();

    void set_ContentType(String value);
}
