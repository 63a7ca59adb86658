/*
 * Declares getters for an annotation's annotated object and content element, its content elements,
 * external replica identities and storage area, but setters for only the first three; it extends
 * Replicable.
 */
package com.fentanix.api.core;

import com.fentanix.api.admin.StorageArea;
import com.fentanix.api.collection.ContentElementList;
import com.fentanix.api.collection.ExternalIdentityList;
import com.fentanix.api.replication.Replicable;

public interface Annotation extends Replicable {

    Integer get_AnnotatedContentElement();

    IndependentObject get_AnnotatedObject();

    ContentElementList get_ContentElements();

    ExternalIdentityList get_ExternalReplicaIdentities();

    StorageArea get_StorageArea();

    void set_AnnotatedContentElement(Integer value);

    void set_AnnotatedObject(IndependentObject value);

    void set_ContentElements(ContentElementList value);
}
