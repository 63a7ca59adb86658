/*
 * Referential containment relationship that exposes its head and tail objects and its
 * last-modified date.
 */
package com.fentanix.api.core;

import java.util.Date;

public interface DynamicReferentialContainmentRelationship extends ReferentialContainmentRelationship {

    Date get_DateLastModified();

    IndependentObject get_Head();

    IndependentObject get_Tail();
}
