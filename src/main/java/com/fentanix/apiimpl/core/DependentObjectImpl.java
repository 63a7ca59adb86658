package com.fentanix.apiimpl.core;

import com.fentanix.api.core.DependentObject;

/**
 * Implementation of {@link DependentObject}: its properties are read and written through the object's
 * property collection.
 */
public class DependentObjectImpl extends EngineObjectImpl implements DependentObject {
}
