/*
 * Content element that adds a settable content location string.
 */
package com.fentanix.api.core;

public interface ContentReference extends ContentElement {

    String get_ContentLocation();

    String get_ContentType();

    void set_ContentLocation(String value);
}
