/*
 * Holds one link to a text indexing preprocessor action. The link is read from the property
 * collection of the EngineObjectImpl base and cast to CmTextIndexingPreprocessorAction.
 */
package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.CmTextIndexingPreprocessorAction;
import com.fentanix.api.constants.PropertyNames;

/**
 * An engine object of the CmTextIndexingPreprocessorDefinition class.
 */
public class CmTextIndexingPreprocessorDefinitionImpl extends EngineObjectImpl {

    public CmTextIndexingPreprocessorAction get_TextIndexingPreprocessorAction() {
        return (CmTextIndexingPreprocessorAction) getProperties().getEngineObjectValue(PropertyNames.TextIndexingPreprocessorAction);
    }
}
