package com.fentanix.apiimpl.core;

/**
 * An engine object of the FreezeEvent class.
 */
public class FreezeEventImpl extends ObjectChangeEventImpl {
}
