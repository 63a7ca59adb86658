/*
 * Subscribable class definition adding external aliases; it redeclares the inherited symbolic name
 * getter.
 */
package com.fentanix.api.admin;

import com.fentanix.api.collection.ExternalClassAliasList;

public interface ReplicableClassDefinition extends SubscribableClassDefinition {

    ExternalClassAliasList get_ExternalAliases();

    String get_SymbolicName();
}
