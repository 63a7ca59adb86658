package com.fentanix.apiimpl.core;

import com.fentanix.api.security.Realm;

/**
 * Implementation of {@link Realm}: its properties are read and written through the object's
 * property collection.
 */
public class RealmImpl extends IndependentObjectImpl implements Realm {
}
