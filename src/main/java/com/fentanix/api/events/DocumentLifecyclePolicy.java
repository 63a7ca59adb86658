/*
 * Repository object that stands for a document lifecycle policy and declares no members.
 */
package com.fentanix.api.events;

import com.fentanix.api.core.RepositoryObject;

public interface DocumentLifecyclePolicy extends RepositoryObject {
}
