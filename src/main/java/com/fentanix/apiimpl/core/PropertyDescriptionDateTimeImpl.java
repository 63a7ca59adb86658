package com.fentanix.apiimpl.core;

/**
 * Implementation of the description of a date-time-valued property (the static class
 * PropertyDescriptionDateTime): a {@link PropertyDescriptionImpl}.
 */
public class PropertyDescriptionDateTimeImpl extends PropertyDescriptionImpl {
}
