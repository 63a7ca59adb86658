package com.fentanix.apiimpl.core;

/**
 * An engine object of the SubscribedEvent class.
 */
public class SubscribedEventImpl extends EngineObjectImpl {
}
