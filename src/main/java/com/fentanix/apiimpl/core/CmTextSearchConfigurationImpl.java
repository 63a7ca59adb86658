package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.CmTextSearchConfiguration;

/**
 * Implementation of {@link CmTextSearchConfiguration}: its properties are read and written through the object's
 * property collection.
 */
public class CmTextSearchConfigurationImpl extends IndependentlyPersistableObjectImpl implements CmTextSearchConfiguration {
}
