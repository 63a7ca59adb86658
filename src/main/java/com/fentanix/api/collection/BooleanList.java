/*
 * Engine collection that is also a raw java.util.List, adding nothing.
 */
package com.fentanix.api.collection;

import java.util.List;

public interface BooleanList extends EngineCollection, List {
}
