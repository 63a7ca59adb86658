/*
 * Base of the dependent object lists, joining EngineCollection with raw java.util.List.
 */
package com.fentanix.api.collection;

import java.util.List;

public interface DependentObjectList extends EngineCollection, List {
}
