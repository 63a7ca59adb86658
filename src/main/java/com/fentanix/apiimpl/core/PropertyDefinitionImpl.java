/*
 * Describes one property of a class. Most values come from the property collection, but
 * AllowedChanges, DbgDisplayName, InheritedBool and SecurityPropagation are kept through
 * getInternal and setInternal under string keys. The internal primitive getters turn an unset
 * value into false or 0, so callers cannot tell an unset value from a stored false or zero.
 * Enumeration-valued properties such as the data type and settability are held as integers and
 * mapped back to constants on read.
 */
package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.PropertyDefinition;
import com.fentanix.api.collection.ExternalPropertyAliasList;
import com.fentanix.api.collection.IdList;
import com.fentanix.api.constants.PropertyNames;
import com.fentanix.api.constants.PropertySettability;
import com.fentanix.api.constants.TypeID;
import com.fentanix.api.util.Id;

/**
 * Implementation of {@link PropertyDefinition}: its properties are read and written through the object's
 * property collection.
 */
public class PropertyDefinitionImpl extends DependentObjectImpl implements PropertyDefinition {

    public boolean getAllowedChanges() {
        // An unset entry reads as false; a stored value that is not a Boolean fails the cast.
        Boolean v = (Boolean) getInternal("AllowedChanges");
        return v != null && v.booleanValue();
    }

    public String getDbgDisplayName() {
        return (String) getInternal("DbgDisplayName");
    }

    public boolean getInheritedBool() {
        Boolean v = (Boolean) getInternal("InheritedBool");
        return v != null && v.booleanValue();
    }

    public int getSecurityPropagation() {
        // Gives 0 when the key was never set.
        Integer v = (Integer) getInternal("SecurityPropagation");
        return v == null ? 0 : v.intValue();
    }

    public Boolean get_IsSystemOwned() {
        return getProperties().getBooleanValue(PropertyNames.IsSystemOwned);
    }

    public Boolean get_IsValueRequired() {
        return getProperties().getBooleanValue(PropertyNames.IsValueRequired);
    }

    /**
     * Boxed so that the internal store holds the same Boolean type the getter casts back to.
     */
    public void setAllowedChanges(boolean value) {
        setInternal("AllowedChanges", Boolean.valueOf(value));
    }

    public void setDbgDisplayName(String value) {
        setInternal("DbgDisplayName", value);
    }

    public void setInheritedBool(boolean value) {
        setInternal("InheritedBool", Boolean.valueOf(value));
    }

    public void setSecurityPropagation(int value) {
        setInternal("SecurityPropagation", Integer.valueOf(value));
    }

    public void set_Settability(PropertySettability value) {
        // Stores the constant's integer value, which get_Settability turns back into a constant;
        // passing null writes null.
        getProperties().putValue(PropertyNames.Settability, value == null ? null : Integer.valueOf(value.getValue()));
    }

    // ---- property accessors ----

    public IdList get_AliasIds() {
        return getProperties().getIdListValue(PropertyNames.AliasIds);
    }

    public TypeID get_DataType() {
        // The integer is mapped to a TypeID constant; the result is null when the property has no
        // value.
        Integer v = getProperties().getInteger32Value(PropertyNames.DataType);
        return v == null ? null : TypeID.getInstanceFromInt(v.intValue());
    }

    public ExternalPropertyAliasList get_ExternalAliases() {
        return (ExternalPropertyAliasList) getProperties().getDependentObjectListValue(PropertyNames.ExternalAliases);
    }

    public Boolean get_IsNameProperty() {
        return getProperties().getBooleanValue(PropertyNames.IsNameProperty);
    }

    public Id get_PrimaryId() {
        return getProperties().getIdValue(PropertyNames.PrimaryId);
    }

    public PropertySettability get_Settability() {
        Integer v = getProperties().getInteger32Value(PropertyNames.Settability);
        return v == null ? null : PropertySettability.getInstanceFromInt(v.intValue());
    }

    public String get_SymbolicName() {
        return getProperties().getStringValue(PropertyNames.SymbolicName);
    }
}
