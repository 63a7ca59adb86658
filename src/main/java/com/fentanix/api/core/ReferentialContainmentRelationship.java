/*
 * A named containment relationship whose head and tail are both IndependentObject instances.
 */
package com.fentanix.api.core;

public interface ReferentialContainmentRelationship extends ContainmentRelationship {

    String get_ContainmentName();

    IndependentObject get_Head();

    IndependentObject get_Tail();
}
