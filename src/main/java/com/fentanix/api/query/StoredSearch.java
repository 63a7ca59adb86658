/*
 * A Document whose content is read as a stream chosen by an int argument.
 */
package com.fentanix.api.query;

import com.fentanix.api.core.Document;

import java.io.InputStream;

public interface StoredSearch extends Document {

    InputStream accessContentStream(int value);
}
