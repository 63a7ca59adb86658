/*
 * Redeclares getStringListValue from Property with the same return type, adding nothing else.
 */
package com.fentanix.api.property;

import com.fentanix.api.collection.StringList;

public interface PropertyStringList extends Property {

    StringList getStringListValue();
}
