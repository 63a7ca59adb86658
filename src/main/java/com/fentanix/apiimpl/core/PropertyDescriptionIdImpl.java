package com.fentanix.apiimpl.core;

/**
 * Implementation of the description of a id-valued property (the static class
 * PropertyDescriptionId): a {@link PropertyDescriptionImpl}.
 */
public class PropertyDescriptionIdImpl extends PropertyDescriptionImpl {
}
