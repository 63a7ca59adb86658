package com.fentanix.apiimpl.meta;

import com.fentanix.api.constants.MergeMode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.GlobalIdentity;
import com.fentanix.apiimpl.core.ObjectReferenceBase;

/**
 * Reference to a class description seen through a merged search scope: the same class over
 * several object stores, merged by union or intersection.
 */
public class SearchScopeIdentity extends ObjectReferenceBase {

    private static final long serialVersionUID = 1L;

    private Id objectId;
    private GlobalIdentity[] objectStores;
    private MergeMode mergeMode;

    public SearchScopeIdentity(String classIdentity, Id objectId, GlobalIdentity[] objectStores,
            MergeMode mergeMode) {
        super(classIdentity);
        this.objectId = objectId;
        this.objectStores = objectStores;
        this.mergeMode = mergeMode;
    }

    public Id getObjectId() {
        return objectId;
    }

    public String getObjectIdentity() {
        return objectId == null ? null : objectId.toString();
    }

    /** The first store of the scope. */
    public String getObjectStoreIdentity() {
        return objectStores == null || objectStores.length == 0 ? null : objectStores[0].getObjectIdentity();
    }

    public GlobalIdentity getObjectStoreReference() {
        return objectStores == null || objectStores.length == 0 ? null : objectStores[0];
    }
}
