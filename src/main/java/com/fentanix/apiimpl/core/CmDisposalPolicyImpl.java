package com.fentanix.apiimpl.core;

import com.fentanix.api.constants.PropertyNames;
import com.fentanix.api.sweep.CmDisposalPolicy;

/**
 * Implementation of {@link CmDisposalPolicy}: its properties are read and written through the object's
 * property collection.
 */
public class CmDisposalPolicyImpl extends CmSweepPolicyImpl implements CmDisposalPolicy {

    // ---- property accessors ----

    public String get_Owner() {
        return getProperties().getStringValue(PropertyNames.Owner);
    }
}
