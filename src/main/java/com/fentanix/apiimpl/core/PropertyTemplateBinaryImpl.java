package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.PropertyTemplateBinary;

/**
 * Implementation of {@link PropertyTemplateBinary}: its properties are read and written through the object's
 * property collection.
 */
public class PropertyTemplateBinaryImpl extends PropertyTemplateImpl implements PropertyTemplateBinary {
}
