package com.fentanix.apiimpl.core;

import com.fentanix.api.action.Create;
import com.fentanix.api.admin.AddOn;
import com.fentanix.api.collection.IdList;
import com.fentanix.api.constants.AddOnType;
import com.fentanix.api.constants.PropertyNames;
import com.fentanix.api.util.Id;

import java.io.InputStream;

/**
 * Implementation of {@link AddOn}: its properties are read and written through the object's
 * property collection.
 */
public class AddOnImpl extends IndependentlyPersistableObjectImpl implements AddOn {

    public void set_AddOnType(AddOnType value) {
        getProperties().putValue(PropertyNames.AddOnType, value == null ? null : Integer.valueOf(value.getValue()));
    }

    public void set_DescriptiveText(String value) {
        getProperties().putValue(PropertyNames.DescriptiveText, value);
    }

    public void set_DisplayName(String value) {
        getProperties().putValue(PropertyNames.DisplayName, value);
    }

    public void set_Prerequisites(IdList value) {
        getProperties().putValue(PropertyNames.Prerequisites, value);
    }

    public void set_ScriptType(String value) {
        getProperties().putValue(PropertyNames.ScriptType, value);
    }

    public void set_SupersededAddOnIds(IdList value) {
        getProperties().putValue(PropertyNames.SupersededAddOnIds, value);
    }

    /** Makes the add-on new: it is created with the id when it is saved. */
    public static void addCreatePendingAction(AddOnImpl addOn, Id addOnId) {
        addOn.addPendingAction(new Create(addOn.getClassName(), addOnId.toString(), null, null, null, null));
    }

    /** Sets the data the add-on imports into an object store. */
    public void setImportDataStream(InputStream data) {
        getProperties().putObjectValue(PropertyNames.ImportData, data);
    }

    /** Sets the script run before the import. */
    public void setPreImportScriptStream(InputStream script) {
        getProperties().putObjectValue(PropertyNames.PreImportScript, script);
    }

    /** Sets the script run after the import. */
    public void setPostImportScriptStream(InputStream script) {
        getProperties().putObjectValue(PropertyNames.PostImportScript, script);
    }
}
