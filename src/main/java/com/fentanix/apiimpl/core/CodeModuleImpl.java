package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.CodeModule;

/**
 * Implementation of {@link CodeModule}: its properties are read and written through the object's
 * property collection.
 */
public class CodeModuleImpl extends DocumentImpl implements CodeModule {
}
