package com.fentanix.apiimpl.core;

/**
 * An engine object of the CmDatabaseConnection class.
 */
public class CmDatabaseConnectionImpl extends IndependentlyPersistableObjectImpl {
}
