package com.fentanix.apiimpl.core;

import com.fentanix.api.replication.ExternalPropertyDescription;

/**
 * Implementation of {@link ExternalPropertyDescription}: its properties are read and written through the object's
 * property collection.
 */
public class ExternalPropertyDescriptionImpl extends PropertyDescriptionImpl implements ExternalPropertyDescription {
}
