/*
 * Independently persistable text search server listing its supported languages. Its mode and
 * status can be set through this interface.
 */
package com.fentanix.api.admin;

import com.fentanix.api.collection.StringList;
import com.fentanix.api.constants.TextSearchServerMode;
import com.fentanix.api.constants.TextSearchServerStatus;
import com.fentanix.api.core.IndependentlyPersistableObject;

public interface CmTextSearchServer extends IndependentlyPersistableObject {

    StringList get_SupportedLanguages();

    /**
     * Setters only: no getters for mode or status are declared here.
     */
    void set_TextSearchServerMode(TextSearchServerMode value);

    void set_TextSearchServerStatus(TextSearchServerStatus value);
}
