package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.GenericFixedContentDevice;

/**
 * Implementation of {@link GenericFixedContentDevice}: its properties are read and written through the object's
 * property collection.
 */
public class GenericFixedContentDeviceImpl extends FixedContentDeviceImpl implements GenericFixedContentDevice {
}
