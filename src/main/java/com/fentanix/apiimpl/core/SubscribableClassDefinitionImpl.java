/*
 * Reads a subscribable class definition's audit definitions and its change and text indexing
 * preprocessor definitions as dependent object lists, and its superclass definition as an engine
 * object, all from the property collection. Each result is cast to its typed interface.
 */
package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.ClassDefinition;
import com.fentanix.api.admin.SubscribableClassDefinition;
import com.fentanix.api.collection.AuditDefinitionList;
import com.fentanix.api.collection.CmChangePreprocessorDefinitionList;
import com.fentanix.api.collection.CmTextIndexingPreprocessorDefinitionList;
import com.fentanix.api.constants.PropertyNames;

/**
 * Implementation of {@link SubscribableClassDefinition}: its properties are read and written through the object's
 * property collection.
 */
public class SubscribableClassDefinitionImpl extends ClassDefinitionImpl implements SubscribableClassDefinition {

    // ---- property accessors ----

    public AuditDefinitionList get_AuditDefinitions() {
        // SubListImpl implements AuditDefinitionList and the other typed list interfaces, so one
        // list class can satisfy each of these casts. A value of any other class makes the cast
        // throw ClassCastException.
        return (AuditDefinitionList) getProperties().getDependentObjectListValue(PropertyNames.AuditDefinitions);
    }

    public CmChangePreprocessorDefinitionList get_ChangePreprocessorDefinitions() {
        return (CmChangePreprocessorDefinitionList) getProperties().getDependentObjectListValue(PropertyNames.ChangePreprocessorDefinitions);
    }

    public ClassDefinition get_SuperclassDefinition() {
        return (ClassDefinition) getProperties().getEngineObjectValue(PropertyNames.SuperclassDefinition);
    }

    public CmTextIndexingPreprocessorDefinitionList get_TextIndexingPreprocessorDefinitions() {
        return (CmTextIndexingPreprocessorDefinitionList) getProperties().getDependentObjectListValue(PropertyNames.TextIndexingPreprocessorDefinitions);
    }
}
