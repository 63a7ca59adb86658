package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.PropertyTemplateFloat64;

/**
 * Implementation of {@link PropertyTemplateFloat64}: its properties are read and written through the object's
 * property collection.
 */
public class PropertyTemplateFloat64Impl extends PropertyTemplateImpl implements PropertyTemplateFloat64 {
}
