package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.CmAuditDispositionPolicy;
import com.fentanix.api.constants.PropertyNames;

/**
 * Implementation of {@link CmAuditDispositionPolicy}: its properties are read and written through the object's
 * property collection.
 */
public class CmAuditDispositionPolicyImpl extends IndependentlyPersistableObjectImpl implements CmAuditDispositionPolicy {

    // ---- property accessors ----

    public Integer get_CompletionWaitInterval() {
        return getProperties().getInteger32Value(PropertyNames.CompletionWaitInterval);
    }

    public String get_DispositionRule() {
        return getProperties().getStringValue(PropertyNames.DispositionRule);
    }
}
