package com.fentanix.apiimpl.core;

/**
 * Implementation of the class definitions of Document and its subclasses (DocumentClassDefinition): a
 * subscribable class definition.
 */
public class DocumentClassDefinitionImpl extends SubscribableClassDefinitionImpl {
}
