package com.fentanix.apiimpl.meta;

import com.fentanix.api.constants.MergeMode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.ClassDescriptionImpl;
import com.fentanix.apiimpl.core.ConnectionImpl;
import com.fentanix.apiimpl.core.GlobalIdentity;

/**
 * The description of a class as searched over a merged scope of several object stores.
 */
public class SearchableClassDescription extends ClassDescriptionImpl {

    private static final long serialVersionUID = 1L;

    /**
     * @return the description (not fetched) of the class over the object stores of the scope,
     *         merged by the merge mode
     */
    public static SearchableClassDescription getSearchableClassDescriptionInstance(ConnectionImpl connection, Id classId,
            GlobalIdentity[] objectStores, MergeMode mergeMode) {
        SearchableClassDescription cd = new SearchableClassDescription();
        SearchScopeIdentity ref = new SearchScopeIdentity("ClassDescription", classId, objectStores, mergeMode);
        cd.setClassName("ClassDescription");
        cd.setObjectReference(ref);
        cd.setObjectId(classId);
        cd.setConnection(connection);
        return cd;
    }
}
