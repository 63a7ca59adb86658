package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.PropertyTemplateId;

/**
 * Implementation of {@link PropertyTemplateId}: its properties are read and written through the object's
 * property collection.
 */
public class PropertyTemplateIdImpl extends PropertyTemplateImpl implements PropertyTemplateId {
}
