package com.fentanix.apiimpl.core;

import com.fentanix.api.security.SecurityPrincipal;

/**
 * Implementation of {@link SecurityPrincipal}: its properties are read and written through the object's
 * property collection.
 */
public class SecurityPrincipalImpl extends IndependentObjectImpl implements SecurityPrincipal {
}
