/*
 * Reads a domain's set-valued and object-valued properties through its property collection and
 * fetches domain-level objects by class together with an id or a name. Both fetch methods build a
 * GlobalIdentity that has no object store and pass it, with the filter and this domain's
 * connection, to IndependentObjectImpl.fetchObject. The string form first tries to read the
 * identity as an id.
 */
package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.Site;
import com.fentanix.api.collection.AddOnSet;
import com.fentanix.api.collection.ExternalRepositorySet;
import com.fentanix.api.collection.FixedContentDeviceSet;
import com.fentanix.api.collection.ReplicationGroupSet;
import com.fentanix.api.collection.VerityDomainConfigurationSet;
import com.fentanix.api.constants.PropertyNames;
import com.fentanix.api.core.Domain;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;

/**
 * Implementation of {@link Domain}: its properties are read and written through the object's
 * property collection.
 */
public class DomainImpl extends IndependentlyPersistableObjectImpl implements Domain {

    public AddOnSet get_AddOns() {
        // Each getter casts the property value to its specific type; a value of any other type
        // makes the cast throw ClassCastException.
        return (AddOnSet) getProperties().getIndependentObjectSetValue(PropertyNames.AddOns);
    }

    public Site get_DefaultSite() {
        return (Site) getProperties().getEngineObjectValue(PropertyNames.DefaultSite);
    }

    /** Fetches an object of the domain (not of an object store) by class and id. */
    public IndependentObject fetchObject(String classIdentity, Id objectId, PropertyFilter filter) {
        // The result is cast to IndependentObject, so a fetched object of any other type makes the
        // cast throw ClassCastException.
        return (IndependentObject) IndependentObjectImpl.fetchObject(new GlobalIdentity(classIdentity, objectId), filter,
            getConnection());
    }

    /** Fetches an object of the domain by class and id or name. */
    public IndependentObject fetchObject(String classIdentity, String objectIdentity, PropertyFilter filter) {
        // A string in id form is looked up by id; asIdOrNull gives null for any other string, such
        // as a plain object name, which is then looked up by name.
        Id id = Id.asIdOrNull(objectIdentity);
        ObjectReferenceBase ref = id != null ? new GlobalIdentity(classIdentity, id)
            : new GlobalIdentity(classIdentity, objectIdentity);
        return (IndependentObject) IndependentObjectImpl.fetchObject(ref, filter, getConnection());
    }

    // ---- property accessors ----

    public ExternalRepositorySet get_ExternalRepositories() {
        return (ExternalRepositorySet) getProperties().getIndependentObjectSetValue(PropertyNames.ExternalRepositories);
    }

    public FixedContentDeviceSet get_FixedContentDevices() {
        return (FixedContentDeviceSet) getProperties().getIndependentObjectSetValue(PropertyNames.FixedContentDevices);
    }

    public ReplicationGroupSet get_ReplicationGroups() {
        return (ReplicationGroupSet) getProperties().getIndependentObjectSetValue(PropertyNames.ReplicationGroups);
    }

    public VerityDomainConfigurationSet get_VerityDomainConfigurations() {
        return (VerityDomainConfigurationSet) getProperties().getIndependentObjectSetValue(PropertyNames.VerityDomainConfigurations);
    }
}
