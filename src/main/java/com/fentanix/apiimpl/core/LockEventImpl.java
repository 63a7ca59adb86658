package com.fentanix.apiimpl.core;

/**
 * An engine object of the LockEvent class.
 */
public class LockEventImpl extends ObjectChangeEventImpl {
}
