package com.fentanix.apiimpl.core;

import com.fentanix.api.security.ActiveMarking;

/**
 * Implementation of {@link ActiveMarking}: its properties are read and written through the object's
 * property collection.
 */
public class ActiveMarkingImpl extends DependentObjectImpl implements ActiveMarking {
}
