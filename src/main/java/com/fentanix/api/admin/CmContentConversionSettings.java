/*
 * Repository object exposing a single output content type string.
 */
package com.fentanix.api.admin;

import com.fentanix.api.core.RepositoryObject;

public interface CmContentConversionSettings extends RepositoryObject {

    String get_CmOutputContentType();
}
