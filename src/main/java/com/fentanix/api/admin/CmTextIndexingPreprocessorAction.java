/*
 * Action subtype exposing an output content type, display name and program id.
 */
package com.fentanix.api.admin;

import com.fentanix.api.events.Action;

public interface CmTextIndexingPreprocessorAction extends Action {

    String get_CmOutputContentType();

    String get_DisplayName();

    String get_ProgId();
}
