package com.fentanix.apiimpl.core;

/**
 * Implementation of the description of a object-valued property (the static class
 * PropertyDescriptionObject): a {@link PropertyDescriptionImpl}.
 */
public class PropertyDescriptionObjectImpl extends PropertyDescriptionImpl {
}
