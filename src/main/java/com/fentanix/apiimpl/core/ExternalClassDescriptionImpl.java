package com.fentanix.apiimpl.core;

import com.fentanix.api.replication.ExternalClassDescription;

/**
 * Implementation of {@link ExternalClassDescription}: its properties are read and written through the object's
 * property collection.
 */
public class ExternalClassDescriptionImpl extends ClassDescriptionImpl implements ExternalClassDescription {
}
