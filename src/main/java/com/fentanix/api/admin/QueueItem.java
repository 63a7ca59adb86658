/*
 * Repository object exposing only its retry count.
 */
package com.fentanix.api.admin;

import com.fentanix.api.core.RepositoryObject;

public interface QueueItem extends RepositoryObject {

    Integer get_RetryCount();
}
