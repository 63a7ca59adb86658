package com.fentanix.api.util;

import com.fentanix.api.core.RepositoryObject;

/**
 * An object of an object store that carries a sequence number, assigned in the order the
 * objects are created.
 */
public interface CmAbstractSequential extends RepositoryObject
{
    Double get_SequenceNumber();
}
