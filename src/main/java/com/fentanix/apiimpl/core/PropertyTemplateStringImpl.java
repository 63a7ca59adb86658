package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.PropertyTemplateString;

/**
 * Implementation of {@link PropertyTemplateString}: its properties are read and written through the object's
 * property collection.
 */
public class PropertyTemplateStringImpl extends PropertyTemplateImpl implements PropertyTemplateString {
}
