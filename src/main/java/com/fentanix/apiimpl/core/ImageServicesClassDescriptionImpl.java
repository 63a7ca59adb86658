package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.ImageServicesClassDescription;

/**
 * Implementation of {@link ImageServicesClassDescription}: its properties are read and written through the object's
 * property collection.
 */
public class ImageServicesClassDescriptionImpl extends DependentObjectImpl implements ImageServicesClassDescription {
}
