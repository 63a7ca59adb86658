package com.fentanix.apiimpl.core;

import com.fentanix.api.constants.PropertyNames;
import com.fentanix.api.sweep.CmAbstractSearchResult;
import com.fentanix.api.sweep.CmBackgroundSearch;

/**
 * Implementation of {@link CmAbstractSearchResult}: its properties are read and written through the object's
 * property collection.
 */
public class CmAbstractSearchResultImpl extends RepositoryObjectImpl implements CmAbstractSearchResult {

    // ---- property accessors ----

    public void set_BackgroundSearch(CmBackgroundSearch value) {
        getProperties().putValue(PropertyNames.BackgroundSearch, value);
    }
}
