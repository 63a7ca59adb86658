package com.fentanix.api.util;

import com.fentanix.api.core.RepositoryObject;

/**
 * A recovery bin: the container of the recovery items of deleted objects.
 */
public interface CmRecoveryBin extends RepositoryObject
{
}
