package com.fentanix.apiimpl.core;

/**
 * An engine object of the ClassifyCompleteEvent class.
 */
public class ClassifyCompleteEventImpl extends ObjectChangeEventImpl {
}
