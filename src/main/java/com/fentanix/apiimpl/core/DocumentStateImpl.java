/*
 * Adds one value to the base engine object, an original security id, which is kept in the
 * internal-member map rather than in the property collection.
 */
package com.fentanix.apiimpl.core;

import com.fentanix.api.constants.PropertyNames;
import com.fentanix.api.util.Id;

/**
 * An engine object of the DocumentState class.
 */
public class DocumentStateImpl extends EngineObjectImpl {

    public Id getOriginalSecurityId() {
        return (Id) getInternal("OriginalSecurityId");
    }

    public void setOriginalSecurityId(Id value) {
        setInternal("OriginalSecurityId", value);
    }
}
