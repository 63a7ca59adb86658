package com.fentanix.apiimpl.core;

/**
 * An engine object of the UpdateSecurityEvent class.
 */
public class UpdateSecurityEventImpl extends ObjectChangeEventImpl {
}
