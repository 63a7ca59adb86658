package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.PropertyTemplateObject;

/**
 * Implementation of {@link PropertyTemplateObject}: its properties are read and written through the object's
 * property collection.
 */
public class PropertyTemplateObjectImpl extends PropertyTemplateImpl implements PropertyTemplateObject {
}
