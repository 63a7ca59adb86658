/*
 * Class definition subtype adding audit definitions, the two kinds of preprocessor definitions and
 * a superclass link.
 */
package com.fentanix.api.admin;

import com.fentanix.api.collection.AuditDefinitionList;
import com.fentanix.api.collection.CmChangePreprocessorDefinitionList;
import com.fentanix.api.collection.CmTextIndexingPreprocessorDefinitionList;

public interface SubscribableClassDefinition extends ClassDefinition {

    AuditDefinitionList get_AuditDefinitions();

    CmChangePreprocessorDefinitionList get_ChangePreprocessorDefinitions();

    /**
     * Returns the plain ClassDefinition type, not the subscribable subtype, so a cast is needed to
     * reach those members.
     */
    ClassDefinition get_SuperclassDefinition();

    CmTextIndexingPreprocessorDefinitionList get_TextIndexingPreprocessorDefinitions();
}
