package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.CmContentConversionConfiguration;

/**
 * Implementation of {@link CmContentConversionConfiguration}: its properties are read and written through the
 * object's property collection.
 */
public class CmContentConversionConfigurationImpl extends SubsystemConfigurationImpl implements CmContentConversionConfiguration {
}
