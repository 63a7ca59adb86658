/*
 * A repository object that gives the initiating user as a string and a publish style template.
 */
package com.fentanix.api.publishing;

import com.fentanix.api.core.RepositoryObject;

public interface PublishRequest extends RepositoryObject {

    String get_InitiatingUser();

    PublishStyleTemplate get_PublishStyleTemplate();
}
