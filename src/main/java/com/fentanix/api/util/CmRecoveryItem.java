package com.fentanix.api.util;

import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.RepositoryObject;

/**
 * A recovery item: what a recoverable delete keeps of a deleted object, in a recovery bin, so
 * that the object can be recovered.
 */
public interface CmRecoveryItem extends RepositoryObject
{
    IndependentlyPersistableObject get_OriginalObject();

    CmRecoveryBin get_RecoveryBin();
}
