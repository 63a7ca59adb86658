/*
 * Exposes a class definition. The security Ids, the root class Id and a system-owned flag are kept
 * as internal values. Its display and symbolic names, persistence, subclass and property-addition
 * permissions, default instance permissions, property definitions and table definition are read
 * through the property collection. Internal values are read back by casting what getInternal
 * returns, so each must be stored through its matching setter with the right type.
 */
package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.ClassDefinition;
import com.fentanix.api.admin.TableDefinition;
import com.fentanix.api.collection.AccessPermissionList;
import com.fentanix.api.collection.PropertyDefinitionList;
import com.fentanix.api.constants.PropertyNames;
import com.fentanix.api.util.Id;

/**
 * Implementation of {@link ClassDefinition}: its properties are read and written through the object's
 * property collection.
 */
public class ClassDefinitionImpl extends RepositoryObjectImpl implements ClassDefinition {

    /**
     * A value stored under this key as anything other than an Id would make the cast throw
     * ClassCastException.
     */
    public Id getDefaultSecurityId() {
        return (Id) getInternal("DefaultSecurityId");
    }

    public Id getRootClassId() {
        return (Id) getInternal("RootClassId");
    }

    public Id getSecurityId() {
        return (Id) getInternal("SecurityId");
    }

    /**
     * An unset SystemOwned reads as false, so a class counts as not system-owned until
     * setSystemOwned(true) is called.
     */
    public boolean getSystemOwned() {
        Boolean v = (Boolean) getInternal("SystemOwned");
        return v != null && v.booleanValue();
    }

    public Boolean get_AllowsSubclasses() {
        return getProperties().getBooleanValue(PropertyNames.AllowsSubclasses);
    }

    public String get_DisplayName() {
        return getProperties().getStringValue(PropertyNames.DisplayName);
    }

    public Boolean get_IsCBREnabled() {
        return getProperties().getBooleanValue(PropertyNames.IsCBREnabled);
    }

    public Boolean get_IsPersistent() {
        return getProperties().getBooleanValue(PropertyNames.IsPersistent);
    }

    /**
     * The count is read and written as a boxed Integer, so null can be stored and returned.
     */
    public Integer get_ProtectedPropertyCount() {
        return getProperties().getInteger32Value(PropertyNames.ProtectedPropertyCount);
    }

    public TableDefinition get_TableDefinition() {
        return (TableDefinition) getProperties().getEngineObjectValue(PropertyNames.TableDefinition);
    }

    /**
     * DefaultSecurityId and SecurityId are separate internal keys, and setting one leaves the
     * other unchanged.
     */
    public void setDefaultSecurityId(Id value) {
        setInternal("DefaultSecurityId", value);
    }

    public void setRootClassId(Id value) {
        setInternal("RootClassId", value);
    }

    public void setSecurityId(Id value) {
        setInternal("SecurityId", value);
    }

    public void setSystemOwned(boolean value) {
        setInternal("SystemOwned", Boolean.valueOf(value));
    }

    public void set_ProtectedPropertyCount(Integer value) {
        getProperties().putValue(PropertyNames.ProtectedPropertyCount, value);
    }

    /**
     * The table definition is stored as given, under the same name that get_TableDefinition casts
     * back from.
     */
    public void set_TableDefinition(TableDefinition value) {
        getProperties().putValue(PropertyNames.TableDefinition, value);
    }

    // ---- property accessors ----

    public Boolean get_AllowsPropertyAdditions() {
        return getProperties().getBooleanValue(PropertyNames.AllowsPropertyAdditions);
    }

    public AccessPermissionList get_DefaultInstancePermissions() {
        // The dependent-object list is cast to AccessPermissionList, so it must have been stored
        // as that type.
        return (AccessPermissionList) getProperties().getDependentObjectListValue(PropertyNames.DefaultInstancePermissions);
    }

    public PropertyDefinitionList get_PropertyDefinitions() {
        return (PropertyDefinitionList) getProperties().getDependentObjectListValue(PropertyNames.PropertyDefinitions);
    }

    public String get_SymbolicName() {
        return getProperties().getStringValue(PropertyNames.SymbolicName);
    }
}
