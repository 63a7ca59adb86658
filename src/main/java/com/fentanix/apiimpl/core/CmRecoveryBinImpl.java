package com.fentanix.apiimpl.core;

import com.fentanix.api.util.CmRecoveryBin;

/**
 * Implementation of {@link CmRecoveryBin}: its properties are read and written through the object's
 * property collection.
 */
public class CmRecoveryBinImpl extends RepositoryObjectImpl implements CmRecoveryBin {
}
