package com.fentanix.apiimpl.core;

/**
 * An engine object of the CheckoutEvent class.
 */
public class CheckoutEventImpl extends ObjectChangeEventImpl {
}
