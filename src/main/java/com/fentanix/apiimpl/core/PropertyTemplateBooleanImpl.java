package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.PropertyTemplateBoolean;

/**
 * Implementation of {@link PropertyTemplateBoolean}: its properties are read and written through the object's
 * property collection.
 */
public class PropertyTemplateBooleanImpl extends PropertyTemplateImpl implements PropertyTemplateBoolean {
}
