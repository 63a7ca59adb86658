/*
 * Reads the properties of a Verity index area, which extends the general index area, from the
 * object's inherited property collection by property name. Counts come back as Integer. Directory
 * paths and the template type come back as strings, and the server name lists as string lists.
 */
package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.Site;
import com.fentanix.api.admin.VerityIndexArea;
import com.fentanix.api.collection.StringList;
import com.fentanix.api.collection.VerityCollectionList;
import com.fentanix.api.constants.PropertyNames;
import com.fentanix.api.constants.ResourceStatus;

/**
 * Implementation of {@link VerityIndexArea}: its properties are read and written through the object's
 * property collection.
 */
public class VerityIndexAreaImpl extends IndexAreaImpl implements VerityIndexArea {

    // ---- property accessors ----

    public Integer get_MaxCollections() {
        return getProperties().getInteger32Value(PropertyNames.MaxCollections);
    }

    public String get_RootDirectoryPath() {
        return getProperties().getStringValue(PropertyNames.RootDirectoryPath);
    }

    public Integer get_SearchServersToAttach() {
        return getProperties().getInteger32Value(PropertyNames.SearchServersToAttach);
    }

    public String get_TempDirectoryPath() {
        return getProperties().getStringValue(PropertyNames.TempDirectoryPath);
    }

    public String get_TemplateType() {
        return getProperties().getStringValue(PropertyNames.TemplateType);
    }

    /**
     * The dependent object list held under VerityCollections is cast to VerityCollectionList, so
     * the collection must hold that list type or the cast throws ClassCastException.
     */
    public VerityCollectionList get_VerityCollections() {
        return (VerityCollectionList) getProperties().getDependentObjectListValue(PropertyNames.VerityCollections);
    }

    public StringList get_VerityIndexServers() {
        return getProperties().getStringListValue(PropertyNames.VerityIndexServers);
    }

    public StringList get_VeritySearchServers() {
        return getProperties().getStringListValue(PropertyNames.VeritySearchServers);
    }
}
