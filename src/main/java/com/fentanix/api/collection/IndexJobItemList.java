/*
 * Dependent object list type that adds no members of its own.
 */
package com.fentanix.api.collection;

public interface IndexJobItemList extends DependentObjectList {
}
