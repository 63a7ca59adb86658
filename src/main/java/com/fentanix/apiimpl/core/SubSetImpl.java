package com.fentanix.apiimpl.core;

import com.fentanix.api.collection.AddOnSet;
import com.fentanix.api.collection.ClassDescriptionSet;
import com.fentanix.api.collection.CmAuditDispositionPolicySet;
import com.fentanix.api.collection.CmSweepRelationshipSet;
import com.fentanix.api.collection.CmTaskRelationshipSet;
import com.fentanix.api.collection.ComponentRelationshipSet;
import com.fentanix.api.collection.DocumentSet;
import com.fentanix.api.collection.ExternalRepositorySet;
import com.fentanix.api.collection.FixedContentDeviceSet;
import com.fentanix.api.collection.FolderSet;
import com.fentanix.api.collection.GroupSet;
import com.fentanix.api.collection.IndependentObjectSet;
import com.fentanix.api.collection.PropertyTemplateSet;
import com.fentanix.api.collection.RealmSet;
import com.fentanix.api.collection.ReplicationGroupSet;
import com.fentanix.api.collection.SecurityPrincipalSet;
import com.fentanix.api.collection.StorageAreaSet;
import com.fentanix.api.collection.StoragePolicySet;
import com.fentanix.api.collection.UserSet;
import com.fentanix.api.collection.VerityDomainConfigurationSet;
import com.fentanix.api.collection.VersionableSet;
import com.fentanix.apiimpl.collection.AbstractEngineSet;

import java.util.List;

/**
 * Set of independent objects held by a set property or returned by a search. One class serves
 * every typed set of the API.
 */
public class SubSetImpl extends AbstractEngineSet implements IndependentObjectSet,
        AddOnSet,
        ClassDescriptionSet,
        CmAuditDispositionPolicySet,
        CmSweepRelationshipSet,
        CmTaskRelationshipSet,
        ComponentRelationshipSet,
        DocumentSet,
        ExternalRepositorySet,
        FixedContentDeviceSet,
        FolderSet,
        GroupSet,
        PropertyTemplateSet,
        RealmSet,
        ReplicationGroupSet,
        SecurityPrincipalSet,
        StorageAreaSet,
        StoragePolicySet,
        UserSet,
        VerityDomainConfigurationSet,
        VersionableSet {

    private static final long serialVersionUID = 1L;

    /**
     * @param containedType the API interface of the items, or null
     * @param items the items of the first page; the set keeps and extends this list
     */
    public SubSetImpl(Class containedType, List items) {
        super(containedType, items);
    }
}
