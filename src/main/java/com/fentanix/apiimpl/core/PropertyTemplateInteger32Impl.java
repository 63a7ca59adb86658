package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.PropertyTemplateInteger32;

/**
 * Implementation of {@link PropertyTemplateInteger32}: its properties are read and written through the object's
 * property collection.
 */
public class PropertyTemplateInteger32Impl extends PropertyTemplateImpl implements PropertyTemplateInteger32 {
}
