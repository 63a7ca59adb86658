/*
 * Repository object exposing the set of storage areas it covers.
 */
package com.fentanix.api.admin;

import com.fentanix.api.collection.StorageAreaSet;
import com.fentanix.api.core.RepositoryObject;

public interface StoragePolicy extends RepositoryObject {

    StorageAreaSet get_StorageAreas();
}
