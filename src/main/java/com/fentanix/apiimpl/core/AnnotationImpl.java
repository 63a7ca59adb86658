/*
 * Gives typed access to an annotation's properties: the object it annotates and the number of that
 * object's content element, its own content elements, its storage area and its last modifier.
 * Getters that return objects cast what the property collection gives to the interface type, so a
 * value of another type stored under that name fails with ClassCastException. The setters store
 * values unchanged under the same names the getters read.
 */
package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.StorageArea;
import com.fentanix.api.collection.ContentElementList;
import com.fentanix.api.collection.ExternalIdentityList;
import com.fentanix.api.constants.PropertyNames;
import com.fentanix.api.core.Annotation;
import com.fentanix.api.core.IndependentObject;

/**
 * Implementation of {@link Annotation}: its properties are read and written through the object's
 * property collection.
 */
public class AnnotationImpl extends ReplicableImpl implements Annotation {

    public String get_LastModifier() {
        return getProperties().getStringValue(PropertyNames.LastModifier);
    }

    // ---- property accessors ----

    public Integer get_AnnotatedContentElement() {
        return getProperties().getInteger32Value(PropertyNames.AnnotatedContentElement);
    }

    public IndependentObject get_AnnotatedObject() {
        // The value comes back as an engine object and is narrowed to IndependentObject by a cast.
        return (IndependentObject) getProperties().getEngineObjectValue(PropertyNames.AnnotatedObject);
    }

    public ContentElementList get_ContentElements() {
        return (ContentElementList) getProperties().getDependentObjectListValue(PropertyNames.ContentElements);
    }

    public StorageArea get_StorageArea() {
        return (StorageArea) getProperties().getEngineObjectValue(PropertyNames.StorageArea);
    }

    public void set_AnnotatedContentElement(Integer value) {
        getProperties().putValue(PropertyNames.AnnotatedContentElement, value);
    }

    /**
     * Nothing here checks that the object and the element number set through
     * set_AnnotatedContentElement belong together, because each is stored on its own.
     */
    public void set_AnnotatedObject(IndependentObject value) {
        getProperties().putValue(PropertyNames.AnnotatedObject, value);
    }

    public void set_ContentElements(ContentElementList value) {
        getProperties().putValue(PropertyNames.ContentElements, value);
    }
}
