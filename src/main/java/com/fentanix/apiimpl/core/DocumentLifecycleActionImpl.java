package com.fentanix.apiimpl.core;

/**
 * An engine object of the DocumentLifecycleAction class.
 */
public class DocumentLifecycleActionImpl extends ActionImpl {
}
