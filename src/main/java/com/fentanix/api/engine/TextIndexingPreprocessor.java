package com.fentanix.api.engine;

import com.fentanix.api.admin.CmTextIndexingPreprocessorAction;
import com.fentanix.api.core.IndependentlyPersistableObject;

import java.util.Map;
import java.util.Set;

/**
 * Handler that prepares the text of an object before it is indexed.
 */
public interface TextIndexingPreprocessor {

    String getOutputContentType();

    /**
     * Returns true if the handler supplied the text in result.
     */
    boolean preprocess(CmTextIndexingPreprocessorAction action, TextIndexingPreprocessorServices services,
            IndependentlyPersistableObject sourceObject, Map<String, Set<String>> fields,
            TextIndexingPreprocessorServices.TextExtractionResult result);
}
