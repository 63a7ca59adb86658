/*
 * Dependent object describing a property: its ids, data type, aliases, settability and symbolic
 * name.
 */
package com.fentanix.api.admin;

import com.fentanix.api.collection.ExternalPropertyAliasList;
import com.fentanix.api.collection.IdList;
import com.fentanix.api.constants.PropertySettability;
import com.fentanix.api.constants.TypeID;
import com.fentanix.api.core.DependentObject;
import com.fentanix.api.util.Id;

public interface PropertyDefinition extends DependentObject {

    /**
     * Alias ids are kept separate from the single primary id below.
     */
    IdList get_AliasIds();

    TypeID get_DataType();

    ExternalPropertyAliasList get_ExternalAliases();

    /**
     * Boxed Boolean, so callers should allow for null.
     */
    Boolean get_IsNameProperty();

    Id get_PrimaryId();

    PropertySettability get_Settability();

    String get_SymbolicName();
}
