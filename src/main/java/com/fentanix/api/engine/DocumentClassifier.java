package com.fentanix.api.engine;

import com.fentanix.api.core.Document;

/**
 * Handler that classifies a document from its content.
 */
public interface DocumentClassifier {

    void classify(Document doc);
}
