package com.fentanix.apiimpl.core;

/**
 * An engine object of the DocumentClassificationAction class.
 */
public class DocumentClassificationActionImpl extends ActionImpl {
}
