package com.fentanix.apiimpl.core;

/**
 * An engine object of the TakeFederatedOwnershipEvent class.
 */
public class TakeFederatedOwnershipEventImpl extends ObjectChangeEventImpl {
}
