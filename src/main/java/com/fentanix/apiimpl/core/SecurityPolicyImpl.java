package com.fentanix.apiimpl.core;

import com.fentanix.api.collection.SecurityTemplateList;
import com.fentanix.api.constants.PropertyNames;
import com.fentanix.api.security.SecurityPolicy;

/**
 * Implementation of {@link SecurityPolicy}: its properties are read and written through the object's
 * property collection.
 */
public class SecurityPolicyImpl extends RepositoryObjectImpl implements SecurityPolicy {

    // ---- property accessors ----

    public SecurityTemplateList get_SecurityTemplates() {
        return (SecurityTemplateList) getProperties().getDependentObjectListValue(PropertyNames.SecurityTemplates);
    }
}
