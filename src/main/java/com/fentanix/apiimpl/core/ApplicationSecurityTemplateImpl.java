package com.fentanix.apiimpl.core;

import com.fentanix.api.security.ApplicationSecurityTemplate;

/**
 * Implementation of {@link ApplicationSecurityTemplate}: its properties are read and written through the object's
 * property collection.
 */
public class ApplicationSecurityTemplateImpl extends SecurityTemplateImpl implements ApplicationSecurityTemplate {
}
