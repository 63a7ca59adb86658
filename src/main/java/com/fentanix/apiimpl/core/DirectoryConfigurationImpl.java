package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.DirectoryConfiguration;

/**
 * Implementation of {@link DirectoryConfiguration}: its properties are read and written through the object's
 * property collection.
 */
public class DirectoryConfigurationImpl extends DependentObjectImpl implements DirectoryConfiguration {
}
