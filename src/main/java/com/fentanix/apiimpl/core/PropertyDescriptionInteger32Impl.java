package com.fentanix.apiimpl.core;

/**
 * Implementation of the description of a integer-valued property (the static class
 * PropertyDescriptionInteger32): a {@link PropertyDescriptionImpl}.
 */
public class PropertyDescriptionInteger32Impl extends PropertyDescriptionImpl {
}
