/*
 * A repository object that holds a list of security templates.
 */
package com.fentanix.api.security;

import com.fentanix.api.collection.SecurityTemplateList;
import com.fentanix.api.core.RepositoryObject;

public interface SecurityPolicy extends RepositoryObject {

    SecurityTemplateList get_SecurityTemplates();
}
