/*
 * Repository object whose only declared member is its indexing request status.
 */
package com.fentanix.api.admin;

import com.fentanix.api.constants.IndexRequestStatus;
import com.fentanix.api.core.RepositoryObject;

public interface CmIndexRequest extends RepositoryObject {

    IndexRequestStatus get_IndexRequestStatus();
}
