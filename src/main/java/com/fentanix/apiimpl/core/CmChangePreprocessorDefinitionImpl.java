package com.fentanix.apiimpl.core;

/**
 * An engine object of the CmChangePreprocessorDefinition class.
 */
public class CmChangePreprocessorDefinitionImpl extends EngineObjectImpl {
}
