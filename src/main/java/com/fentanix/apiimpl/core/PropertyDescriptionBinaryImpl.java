package com.fentanix.apiimpl.core;

/**
 * Implementation of the description of a binary-valued property (the static class
 * PropertyDescriptionBinary): a {@link PropertyDescriptionImpl}.
 */
public class PropertyDescriptionBinaryImpl extends PropertyDescriptionImpl {
}
