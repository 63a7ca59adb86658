/*
 * Repository object exposing descriptive text, display name and symbolic name.
 */
package com.fentanix.api.admin;

import com.fentanix.api.core.RepositoryObject;

public interface PropertyTemplate extends RepositoryObject {

    String get_DescriptiveText();

    String get_DisplayName();

    String get_SymbolicName();
}
