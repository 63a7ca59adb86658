package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.XMLPropertyMappingScript;

/**
 * Implementation of {@link XMLPropertyMappingScript}: its properties are read and written through the object's
 * property collection.
 */
public class XMLPropertyMappingScriptImpl extends DocumentImpl implements XMLPropertyMappingScript {
}
