package com.fentanix.api.engine;

import com.fentanix.api.core.IndependentlyPersistableObject;

import java.io.InputStream;
import java.util.Map;
import java.util.Set;

/**
 * Services offered to text indexing preprocessors.
 */
public interface TextIndexingPreprocessorServices {

    /**
     * The text extracted from one content element.
     */
    public interface TextExtractionResult {

        InputStream getStream();

        int getExtractionStatus();

        String getLocale();

        void setResult(InputStream stream, int extractionStatus, String locale);
    }

    TextExtractionResult getTextExtract(IndependentlyPersistableObject sourceObject, int elementSequenceNumber,
            Map<String, Set<String>> fields);

    /**
     * Adds a value to the named field of the text that is indexed.
     */
    void addFieldValue(String fieldName, String fieldValue, Map<String, Set<String>> fields);
}
