/*
 * Serializable root of every collection type here, declaring only isEmpty and iterator.
 */
package com.fentanix.api.collection;

import java.io.Serializable;
import java.util.Iterator;

public interface EngineCollection extends Serializable {

    boolean isEmpty();

    Iterator iterator();
}
