/*
 * Reads and writes a text search server's properties through its property collection. The mode and
 * status enumerations are stored as 32-bit integer codes, and the status code is turned back into
 * its enumeration on read. The credential bytes go through setInternal under their own key instead
 * of the property collection.
 */
package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.CmTextSearchServer;
import com.fentanix.api.collection.StringList;
import com.fentanix.api.constants.PropertyNames;
import com.fentanix.api.constants.TextSearchServerMode;
import com.fentanix.api.constants.TextSearchServerStatus;

/**
 * Implementation of {@link CmTextSearchServer}: its properties are read and written through the object's
 * property collection.
 */
public class CmTextSearchServerImpl extends IndependentlyPersistableObjectImpl implements CmTextSearchServer {

    public TextSearchServerStatus get_TextSearchServerStatus() {
        Integer v = getProperties().getInteger32Value(PropertyNames.TextSearchServerStatus);
        // A missing status stays null and is not decoded; otherwise the stored integer is mapped
        // back with getInstanceFromInt.
        return v == null ? null : TextSearchServerStatus.getInstanceFromInt(v.intValue());
    }

    public void setInternalTextSearchCredential(byte[] value) {
        // Stored as an internal value keyed "TextSearchCredential", apart from the property
        // accessors below.
        setInternal("TextSearchCredential", value);
    }

    // ---- property accessors ----

    public StringList get_SupportedLanguages() {
        return getProperties().getStringListValue(PropertyNames.SupportedLanguages);
    }

    public void set_TextSearchServerMode(TextSearchServerMode value) {
        // Stores the enumeration's integer code; a null enumeration is stored as null instead of
        // being dereferenced.
        getProperties().putValue(PropertyNames.TextSearchServerMode, value == null ? null : Integer.valueOf(value.getValue()));
    }

    public void set_TextSearchServerStatus(TextSearchServerStatus value) {
        // Writes the integer code that get_TextSearchServerStatus decodes, so a value set here
        // reads back as the instance getInstanceFromInt returns for that code.
        getProperties().putValue(PropertyNames.TextSearchServerStatus, value == null ? null : Integer.valueOf(value.getValue()));
    }
}
