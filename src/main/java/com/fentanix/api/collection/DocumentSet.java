/*
 * Independent object set type that adds no members of its own.
 */
package com.fentanix.api.collection;

public interface DocumentSet extends IndependentObjectSet {
}
