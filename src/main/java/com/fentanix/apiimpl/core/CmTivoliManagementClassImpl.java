package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.CmTivoliManagementClass;

/**
 * Implementation of {@link CmTivoliManagementClass}: its properties are read and written through the object's
 * property collection.
 */
public class CmTivoliManagementClassImpl extends DependentObjectImpl implements CmTivoliManagementClass {
}
