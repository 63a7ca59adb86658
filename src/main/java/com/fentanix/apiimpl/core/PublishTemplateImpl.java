package com.fentanix.apiimpl.core;

import com.fentanix.api.publishing.PublishTemplate;

/**
 * Implementation of {@link PublishTemplate}: its properties are read and written through the object's
 * property collection.
 */
public class PublishTemplateImpl extends DocumentImpl implements PublishTemplate {
}
