/*
 * Content element carrying bytes: setCaptureSource supplies an input stream as its source,
 * accessContentStream reads content back, and Factory.ContentTransfer.createInstance makes new
 * ones.
 */
package com.fentanix.api.core;

import java.io.InputStream;

public interface ContentTransfer extends ContentElement {

    InputStream accessContentStream();

    Double get_ContentSize();

    String get_ContentType();

    Integer get_ElementSequenceNumber();

    String get_RetrievalName();

    void setCaptureSource(InputStream value);

    void set_ContentType(String value);

    void set_RetrievalName(String value);
}
