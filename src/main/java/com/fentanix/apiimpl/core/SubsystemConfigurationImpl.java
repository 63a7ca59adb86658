package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.SubsystemConfiguration;

/**
 * Implementation of {@link SubsystemConfiguration}: its properties are read and written through the object's
 * property collection.
 */
public class SubsystemConfigurationImpl extends DependentObjectImpl implements SubsystemConfiguration {
}
