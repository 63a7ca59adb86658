/*
 * Dependent object pairing a locale name with its text, both of which can be read and written.
 */
package com.fentanix.api.admin;

import com.fentanix.api.core.DependentObject;

public interface LocalizedString extends DependentObject {

    String get_LocaleName();

    String get_LocalizedText();

    void set_LocaleName(String value);

    void set_LocalizedText(String value);
}
