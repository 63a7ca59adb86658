/*
 * Base of the set types; unlike the lists it is no java.util.List.
 */
package com.fentanix.api.collection;

public interface IndependentObjectSet extends EngineCollection {
}
