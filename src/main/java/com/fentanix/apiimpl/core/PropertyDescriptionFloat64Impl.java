package com.fentanix.apiimpl.core;

/**
 * Implementation of the description of a float-valued property (the static class
 * PropertyDescriptionFloat64): a {@link PropertyDescriptionImpl}.
 */
public class PropertyDescriptionFloat64Impl extends PropertyDescriptionImpl {
}
