package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.PropertyTemplateDateTime;

/**
 * Implementation of {@link PropertyTemplateDateTime}: its properties are read and written through the object's
 * property collection.
 */
public class PropertyTemplateDateTimeImpl extends PropertyTemplateImpl implements PropertyTemplateDateTime {
}
