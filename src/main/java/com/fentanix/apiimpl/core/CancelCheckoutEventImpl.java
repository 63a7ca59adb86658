package com.fentanix.apiimpl.core;

/**
 * An engine object of the CancelCheckoutEvent class.
 */
public class CancelCheckoutEventImpl extends ObjectChangeEventImpl {
}
