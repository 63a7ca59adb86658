/*
 * A repository object that describes an action by its program id and script text.
 */
package com.fentanix.api.events;

import com.fentanix.api.core.RepositoryObject;

public interface Action extends RepositoryObject {

    String get_ProgId();

    String get_ScriptText();
}
