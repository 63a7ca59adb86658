package com.fentanix.apiimpl.core;

/**
 * An engine object of the UnlockEvent class.
 */
public class UnlockEventImpl extends ObjectChangeEventImpl {
}
