package com.fentanix.apiimpl.core;

/**
 * Implementation of the description of a string-valued property (the static class
 * PropertyDescriptionString): a {@link PropertyDescriptionImpl}.
 */
public class PropertyDescriptionStringImpl extends PropertyDescriptionImpl {
}
