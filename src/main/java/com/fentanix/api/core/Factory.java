package com.fentanix.api.core;

import com.fentanix.api.action.Create;
import com.fentanix.api.collection.AccessPermissionList;
import com.fentanix.api.collection.ContentElementList;
import com.fentanix.api.collection.IndependentObjectSet;
import com.fentanix.api.collection.IndexJobItemList;
import com.fentanix.api.collection.PropertyDefinitionList;
import com.fentanix.api.constants.ComponentRelationshipType;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.collection.BinaryListImpl;
import com.fentanix.apiimpl.collection.BooleanListImpl;
import com.fentanix.apiimpl.collection.DateTimeListImpl;
import com.fentanix.apiimpl.collection.Float64ListImpl;
import com.fentanix.apiimpl.collection.IdListImpl;
import com.fentanix.apiimpl.collection.Integer32ListImpl;
import com.fentanix.apiimpl.collection.StringListImpl;
import com.fentanix.apiimpl.core.ConnectionImpl;
import com.fentanix.apiimpl.core.DomainImpl;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.GlobalIdentity;
import com.fentanix.apiimpl.core.ObjectFactory;
import com.fentanix.apiimpl.core.ObjectStoreImpl;
import com.fentanix.apiimpl.core.SubListImpl;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Makes the objects of the API: one nested class per class, whose static methods return an
 * instance without fetching it (getInstance), fetch it from the server (fetchInstance), or return
 * a new object that is created when it is saved (createInstance). An object of a subclass is made
 * as the implementation of the class the nested class stands for.
 */
public class Factory {

    private Factory() {
    }

    /**
     * Returns the object of an object store; the class is the base class when classId is null.
     */
    static EngineObjectImpl getObject(com.fentanix.api.core.ObjectStore os, String classId, String baseClass, Id id) {
        return ObjectFactory.getInstance((ObjectStoreImpl) os, classId == null ? baseClass : classId,
            new String[] { baseClass }, id);
    }

    static EngineObjectImpl getObject(com.fentanix.api.core.ObjectStore os, String classId, String baseClass, String nameOrPath) {
        return ObjectFactory.getInstance((ObjectStoreImpl) os, classId == null ? baseClass : classId,
            new String[] { baseClass }, nameOrPath);
    }

    /**
     * Returns a new object of an object store, carrying the Create action that creates it on save.
     */
    static EngineObjectImpl createObject(com.fentanix.api.core.ObjectStore os, String classId, String baseClass, Id id) {
        String className = classId == null ? baseClass : classId;
        return ObjectFactory.createInstance(
            ObjectFactory.getRepositoryReference(className, (GlobalIdentity) os.getObjectReference(), id),
            new String[] { baseClass }, (ConnectionImpl) os.getConnection(),
            new Create(className, id.toString(), null, null, null, null));
    }

    /**
     * Returns the object of the domain, by id.
     */
    static EngineObjectImpl getGlobal(com.fentanix.api.core.Domain domain, String className, Id id) {
        return ObjectFactory.getInstance((ConnectionImpl) domain.getConnection(), className,
            new String[] { className }, id, (DomainImpl) domain);
    }

    /**
     * Returns the object of the domain, by name.
     */
    static EngineObjectImpl getGlobal(com.fentanix.api.core.Domain domain, String className, String name) {
        return ObjectFactory.getInstance((ConnectionImpl) domain.getConnection(), className,
            new String[] { className }, name, (DomainImpl) domain);
    }

    /**
     * Returns a new object of the domain, carrying the Create action that creates it on save.
     */
    static EngineObjectImpl createGlobal(com.fentanix.api.core.Domain domain, String classId, String baseClass) {
        String className = classId == null ? baseClass : classId;
        Id id = Id.createId();
        return ObjectFactory.createInstance(ObjectFactory.getGlobalReference(className, id),
            new String[] { baseClass }, (ConnectionImpl) domain.getConnection(),
            new Create(className, id.toString(), null, null, null, null));
    }

    /**
     * Fetches the properties the filter selects (the server's default when it is null).
     */
    static EngineObjectImpl fetch(EngineObjectImpl object, PropertyFilter filter) {
        ((IndependentObject) object).refresh(filter);
        return object;
    }

    /**
     * Makes objects of class Annotation.
     */
    public static class Annotation {

        private Annotation() {
        }

        /**
         * Returns a new object of the class (the base class when classId is null), created when it is saved.
         */
        public static com.fentanix.api.core.Annotation createInstance(com.fentanix.api.core.ObjectStore os, String classId) {
            return (com.fentanix.api.core.Annotation) createObject(os, classId, "Annotation", Id.createId());
        }
    }

    /**
     * Makes objects of class ClassDefinition.
     */
    public static class ClassDefinition {

        private ClassDefinition() {
        }

        /**
         * Fetches the object with the given name, or the given path when it starts with "/".
         */
        public static com.fentanix.api.admin.ClassDefinition fetchInstance(com.fentanix.api.core.ObjectStore os, String nameOrPath, PropertyFilter filter) {
            return (com.fentanix.api.admin.ClassDefinition) fetch(getObject(os, "ClassDefinition", "ClassDefinition", nameOrPath), filter);
        }
    }

    /**
     * Makes objects of class ClassDescription.
     */
    public static class ClassDescription {

        private ClassDescription() {
        }

        /**
         * Fetches the object with the given id.
         */
        public static com.fentanix.api.meta.ClassDescription fetchInstance(com.fentanix.api.core.ObjectStore os, Id id, PropertyFilter filter) {
            return (com.fentanix.api.meta.ClassDescription) fetch(getObject(os, "ClassDescription", "ClassDescription", id), filter);
        }

        /**
         * Fetches the object with the given name, or the given path when it starts with "/".
         */
        public static com.fentanix.api.meta.ClassDescription fetchInstance(com.fentanix.api.core.ObjectStore os, String nameOrPath, PropertyFilter filter) {
            return (com.fentanix.api.meta.ClassDescription) fetch(getObject(os, "ClassDescription", "ClassDescription", nameOrPath), filter);
        }

        /**
         * Returns the object with the given name without fetching it.
         */
        public static com.fentanix.api.meta.ClassDescription getInstance(com.fentanix.api.core.ObjectStore os, String name) {
            return (com.fentanix.api.meta.ClassDescription) getObject(os, "ClassDescription", "ClassDescription", name);
        }
    }

    /**
     * Makes objects of class CmAbstractPersistable.
     */
    public static class CmAbstractPersistable {

        private CmAbstractPersistable() {
        }

        /**
         * Returns a new object of the class (the base class when classId is null), created when it is saved.
         */
        public static com.fentanix.api.core.CmAbstractPersistable createInstance(com.fentanix.api.core.ObjectStore os, String classId) {
            return (com.fentanix.api.core.CmAbstractPersistable) createObject(os, classId, "CmAbstractPersistable", Id.createId());
        }

        /**
         * Returns a new object with the given id, created when it is saved.
         */
        public static com.fentanix.api.core.CmAbstractPersistable createInstance(com.fentanix.api.core.ObjectStore os, String classId, Id id) {
            return (com.fentanix.api.core.CmAbstractPersistable) createObject(os, classId, "CmAbstractPersistable", id);
        }

        /**
         * Fetches the object of the given class with the given id.
         */
        public static com.fentanix.api.core.CmAbstractPersistable fetchInstance(com.fentanix.api.core.ObjectStore os, String classId, Id id, PropertyFilter filter) {
            return (com.fentanix.api.core.CmAbstractPersistable) fetch(getObject(os, classId, "CmAbstractPersistable", id), filter);
        }

        /**
         * Returns the object of the given class (the base class when classId is null) without fetching it.
         */
        public static com.fentanix.api.core.CmAbstractPersistable getInstance(com.fentanix.api.core.ObjectStore os, String classId, Id id) {
            return (com.fentanix.api.core.CmAbstractPersistable) getObject(os, classId, "CmAbstractPersistable", id);
        }
    }

    /**
     * Makes objects of class CmAbstractQueueEntry.
     */
    public static class CmAbstractQueueEntry {

        private CmAbstractQueueEntry() {
        }

        /**
         * Returns a new object of the class (the base class when classId is null), created when it is saved.
         */
        public static com.fentanix.api.admin.CmAbstractQueueEntry createInstance(com.fentanix.api.core.ObjectStore os, String classId) {
            return (com.fentanix.api.admin.CmAbstractQueueEntry) createObject(os, classId, "CmAbstractQueueEntry", Id.createId());
        }
    }

    /**
     * Makes objects of class CmAbstractSearchResult.
     */
    public static class CmAbstractSearchResult {

        private CmAbstractSearchResult() {
        }

        /**
         * Returns a new object with the given id, created when it is saved.
         */
        public static com.fentanix.api.sweep.CmAbstractSearchResult createInstance(com.fentanix.api.core.ObjectStore os, String classId, Id id) {
            return (com.fentanix.api.sweep.CmAbstractSearchResult) createObject(os, classId, "CmAbstractSearchResult", id);
        }
    }

    /**
     * Makes objects of class CmAbstractSequential.
     */
    public static class CmAbstractSequential {

        private CmAbstractSequential() {
        }

        /**
         * Returns a new object of the class (the base class when classId is null), created when it is saved.
         */
        public static com.fentanix.api.util.CmAbstractSequential createInstance(com.fentanix.api.core.ObjectStore os, String classId) {
            return (com.fentanix.api.util.CmAbstractSequential) createObject(os, classId, "CmAbstractSequential", Id.createId());
        }
    }

    /**
     * Makes objects of class CmContentConversionSettings.
     */
    public static class CmContentConversionSettings {

        private CmContentConversionSettings() {
        }

        /**
         * Returns a new object of the class (the base class when classId is null), created when it is saved.
         */
        public static com.fentanix.api.admin.CmContentConversionSettings createInstance(com.fentanix.api.core.ObjectStore os, String classId) {
            return (com.fentanix.api.admin.CmContentConversionSettings) createObject(os, classId, "CmContentConversionSettings", Id.createId());
        }
    }

    /**
     * Makes objects of class CmDisposalPolicy.
     */
    public static class CmDisposalPolicy {

        private CmDisposalPolicy() {
        }

        /**
         * Fetches the object with the given id.
         */
        public static com.fentanix.api.sweep.CmDisposalPolicy fetchInstance(com.fentanix.api.core.ObjectStore os, Id id, PropertyFilter filter) {
            return (com.fentanix.api.sweep.CmDisposalPolicy) fetch(getObject(os, "CmDisposalPolicy", "CmDisposalPolicy", id), filter);
        }
    }

    /**
     * Makes objects of class CmStorageDevice.
     */
    public static class CmStorageDevice {

        private CmStorageDevice() {
        }

        /**
         * Fetches the object with the given id.
         */
        public static com.fentanix.api.admin.CmStorageDevice fetchInstance(com.fentanix.api.core.ObjectStore os, Id id, PropertyFilter filter) {
            return (com.fentanix.api.admin.CmStorageDevice) fetch(getObject(os, "CmStorageDevice", "CmStorageDevice", id), filter);
        }
    }

    /**
     * Makes objects of class CmTask.
     */
    public static class CmTask {

        private CmTask() {
        }

        /**
         * Returns a new object of the class (the base class when classId is null), created when it is saved.
         */
        public static com.fentanix.api.core.CmTask createInstance(com.fentanix.api.core.ObjectStore os, String classId) {
            return (com.fentanix.api.core.CmTask) createObject(os, classId, "CmTask", Id.createId());
        }

        /**
         * Returns the object of the given class (the base class when classId is null) without fetching it.
         */
        public static com.fentanix.api.core.CmTask getInstance(com.fentanix.api.core.ObjectStore os, String classId, Id id) {
            return (com.fentanix.api.core.CmTask) getObject(os, classId, "CmTask", id);
        }
    }

    /**
     * Makes objects of class CmTaskRelationship.
     */
    public static class CmTaskRelationship {

        private CmTaskRelationship() {
        }

        /**
         * Returns a new object of the class (the base class when classId is null), created when it is saved.
         */
        public static com.fentanix.api.core.CmTaskRelationship createInstance(com.fentanix.api.core.ObjectStore os, String classId) {
            return (com.fentanix.api.core.CmTaskRelationship) createObject(os, classId, "CmTaskRelationship", Id.createId());
        }
    }

    /**
     * Makes objects of class CmThumbnail.
     */
    public static class CmThumbnail {

        private CmThumbnail() {
        }

        /**
         * Returns a new object of the class (the base class when classId is null), created when it is saved.
         */
        public static com.fentanix.api.core.CmThumbnail createInstance(com.fentanix.api.core.ObjectStore os, String classId) {
            return (com.fentanix.api.core.CmThumbnail) createObject(os, classId, "CmThumbnail", Id.createId());
        }
    }

    /**
     * Makes objects of class CmThumbnailRequest.
     */
    public static class CmThumbnailRequest {

        private CmThumbnailRequest() {
        }

        /**
         * Returns a new object of the class (the base class when classId is null), created when it is saved.
         */
        public static com.fentanix.api.sweep.CmThumbnailRequest createInstance(com.fentanix.api.core.ObjectStore os, String classId) {
            return (com.fentanix.api.sweep.CmThumbnailRequest) createObject(os, classId, "CmThumbnailRequest", Id.createId());
        }
    }

    /**
     * Makes objects of class ComponentRelationship.
     */
    public static class ComponentRelationship {

        private ComponentRelationship() {
        }

        /**
         * Returns a new component relationship of the given type below parentComponent; label is the label
         * a dynamic label relationship binds by, or null.
         */
        public static com.fentanix.api.core.ComponentRelationship createInstance(com.fentanix.api.core.ObjectStore os, String classId,
                ComponentRelationshipType relationshipType, com.fentanix.api.core.Document parentComponent, String label) {
            com.fentanix.api.core.ComponentRelationship cr = (com.fentanix.api.core.ComponentRelationship) createObject(os, classId, "ComponentRelationship", Id.createId());
            cr.getProperties().putValue("ComponentRelationshipType", Integer.valueOf(relationshipType.getValue()));
            cr.getProperties().putValue("ParentComponent", parentComponent);
            if (label != null) {
                cr.getProperties().putValue("LabelBindValue", label);
            }
            return cr;
        }

        /**
         * Fetches the object with the given id.
         */
        public static com.fentanix.api.core.ComponentRelationship fetchInstance(com.fentanix.api.core.ObjectStore os, Id id, PropertyFilter filter) {
            return (com.fentanix.api.core.ComponentRelationship) fetch(getObject(os, "ComponentRelationship", "ComponentRelationship", id), filter);
        }

        /**
         * Returns the object of the given class (the base class when classId is null) without fetching it.
         */
        public static com.fentanix.api.core.ComponentRelationship getInstance(com.fentanix.api.core.ObjectStore os, String classId, Id id) {
            return (com.fentanix.api.core.ComponentRelationship) getObject(os, classId, "ComponentRelationship", id);
        }
    }

    /**
     * Makes objects of class CustomObject.
     */
    public static class CustomObject {

        private CustomObject() {
        }

        /**
         * Fetches the object with the given id.
         */
        public static com.fentanix.api.core.CustomObject fetchInstance(com.fentanix.api.core.ObjectStore os, Id id, PropertyFilter filter) {
            return (com.fentanix.api.core.CustomObject) fetch(getObject(os, "CustomObject", "CustomObject", id), filter);
        }
    }

    /**
     * Makes objects of class Document.
     */
    public static class Document {

        private Document() {
        }

        /**
         * Returns a new object of the class (the base class when classId is null), created when it is saved.
         */
        public static com.fentanix.api.core.Document createInstance(com.fentanix.api.core.ObjectStore os, String classId) {
            return (com.fentanix.api.core.Document) createObject(os, classId, "Document", Id.createId());
        }

        /**
         * Fetches the object with the given id.
         */
        public static com.fentanix.api.core.Document fetchInstance(com.fentanix.api.core.ObjectStore os, Id id, PropertyFilter filter) {
            return (com.fentanix.api.core.Document) fetch(getObject(os, "Document", "Document", id), filter);
        }

        /**
         * Fetches the object with the given name, or the given path when it starts with "/".
         */
        public static com.fentanix.api.core.Document fetchInstance(com.fentanix.api.core.ObjectStore os, String nameOrPath, PropertyFilter filter) {
            return (com.fentanix.api.core.Document) fetch(getObject(os, "Document", "Document", nameOrPath), filter);
        }

        /**
         * Returns the object of the given class (the base class when classId is null) without fetching it.
         */
        public static com.fentanix.api.core.Document getInstance(com.fentanix.api.core.ObjectStore os, String classId, Id id) {
            return (com.fentanix.api.core.Document) getObject(os, classId, "Document", id);
        }

        /**
         * Returns the object of the given class with the given name or path without fetching it.
         */
        public static com.fentanix.api.core.Document getInstance(com.fentanix.api.core.ObjectStore os, String classId, String nameOrPath) {
            return (com.fentanix.api.core.Document) getObject(os, classId, "Document", nameOrPath);
        }
    }

    /**
     * Makes objects of class Folder.
     */
    public static class Folder {

        private Folder() {
        }

        /**
         * Fetches the object with the given id.
         */
        public static com.fentanix.api.core.Folder fetchInstance(com.fentanix.api.core.ObjectStore os, Id id, PropertyFilter filter) {
            return (com.fentanix.api.core.Folder) fetch(getObject(os, "Folder", "Folder", id), filter);
        }

        /**
         * Fetches the object with the given name, or the given path when it starts with "/".
         */
        public static com.fentanix.api.core.Folder fetchInstance(com.fentanix.api.core.ObjectStore os, String nameOrPath, PropertyFilter filter) {
            return (com.fentanix.api.core.Folder) fetch(getObject(os, "Folder", "Folder", nameOrPath), filter);
        }

        /**
         * Returns the object of the given class (the base class when classId is null) without fetching it.
         */
        public static com.fentanix.api.core.Folder getInstance(com.fentanix.api.core.ObjectStore os, String classId, Id id) {
            return (com.fentanix.api.core.Folder) getObject(os, classId, "Folder", id);
        }
    }

    /**
     * Makes objects of class SecurityPolicy.
     */
    public static class SecurityPolicy {

        private SecurityPolicy() {
        }

        /**
         * Fetches the object with the given id.
         */
        public static com.fentanix.api.security.SecurityPolicy fetchInstance(com.fentanix.api.core.ObjectStore os, Id id, PropertyFilter filter) {
            return (com.fentanix.api.security.SecurityPolicy) fetch(getObject(os, "SecurityPolicy", "SecurityPolicy", id), filter);
        }
    }

    /**
     * Makes objects of class StorageArea.
     */
    public static class StorageArea {

        private StorageArea() {
        }

        /**
         * Returns the object with the given id without fetching it.
         */
        public static com.fentanix.api.admin.StorageArea getInstance(com.fentanix.api.core.ObjectStore os, Id id) {
            return (com.fentanix.api.admin.StorageArea) getObject(os, "StorageArea", "StorageArea", id);
        }
    }

    /**
     * Makes objects of class Subscription.
     */
    public static class Subscription {

        private Subscription() {
        }

        /**
         * Fetches the object with the given id.
         */
        public static com.fentanix.api.events.Subscription fetchInstance(com.fentanix.api.core.ObjectStore os, Id id, PropertyFilter filter) {
            return (com.fentanix.api.events.Subscription) fetch(getObject(os, "Subscription", "Subscription", id), filter);
        }
    }

    /**
     * Makes objects of class TableDefinition.
     */
    public static class TableDefinition {

        private TableDefinition() {
        }

        /**
         * Returns the object with the given id without fetching it.
         */
        public static com.fentanix.api.admin.TableDefinition getInstance(com.fentanix.api.core.ObjectStore os, Id id) {
            return (com.fentanix.api.admin.TableDefinition) getObject(os, "TableDefinition", "TableDefinition", id);
        }
    }

    /**
     * Makes objects of class VersionSeries.
     */
    public static class VersionSeries {

        private VersionSeries() {
        }

        /**
         * Fetches the object with the given id.
         */
        public static com.fentanix.api.core.VersionSeries fetchInstance(com.fentanix.api.core.ObjectStore os, Id id, PropertyFilter filter) {
            return (com.fentanix.api.core.VersionSeries) fetch(getObject(os, "VersionSeries", "VersionSeries", id), filter);
        }

        /**
         * Returns the object with the given id without fetching it.
         */
        public static com.fentanix.api.core.VersionSeries getInstance(com.fentanix.api.core.ObjectStore os, Id id) {
            return (com.fentanix.api.core.VersionSeries) getObject(os, "VersionSeries", "VersionSeries", id);
        }
    }

    /**
     * Makes objects of class IndexJob.
     */
    public static class IndexJob {

        private IndexJob() {
        }

        /**
         * Returns a new object, created when it is saved.
         */
        public static com.fentanix.api.admin.IndexJob createInstance(com.fentanix.api.core.ObjectStore os) {
            return (com.fentanix.api.admin.IndexJob) createObject(os, null, "IndexJob", Id.createId());
        }
    }

    /**
     * Makes objects of class AddOn.
     */
    public static class AddOn {

        private AddOn() {
        }

        /**
         * Fetches the add-on that supersedes the given one, following the chain of add-ons that
         * supersede each other; the add-on itself when none supersedes it.
         */
        public static com.fentanix.api.admin.AddOn fetchSupersedingInstance(com.fentanix.api.core.Domain domain, Id addOnId, PropertyFilter filter) {
            PropertyFilter pf = new PropertyFilter();
            pf.addIncludeProperty(1, null, null, "AddOns Id SupersededAddOnIds", null);
            IndependentObjectSet addOns = domain.fetchProperty("AddOns", pf).getIndependentObjectSetValue();
            Id current = addOnId;
            Set<Id> seen = new HashSet<Id>();
            boolean superseded = true;
            while (superseded && seen.add(current)) {
                superseded = false;
                for (Iterator it = addOns.iterator(); it.hasNext();) {
                    IndependentlyPersistableObject addOn = (IndependentlyPersistableObject) it.next();
                    com.fentanix.api.collection.IdList ids = addOn.getProperties().getIdListValue("SupersededAddOnIds");
                    if (ids != null && ids.contains(current)) {
                        current = addOn.get_Id();
                        superseded = true;
                        break;
                    }
                }
            }
            return fetchInstance(domain, current, filter);
        }

        /**
         * Fetches the object with the given id.
         */
        public static com.fentanix.api.admin.AddOn fetchInstance(com.fentanix.api.core.Domain domain, Id id, PropertyFilter filter) {
            return (com.fentanix.api.admin.AddOn) fetch(getGlobal(domain, "AddOn", id), filter);
        }
    }

    /**
     * Makes objects of class DITARenditionEngineConnection.
     */
    public static class DITARenditionEngineConnection {

        private DITARenditionEngineConnection() {
        }

        /**
         * Returns the object with the given id without fetching it.
         */
        public static com.fentanix.api.admin.DITARenditionEngineConnection getInstance(com.fentanix.api.core.Domain domain, Id id) {
            return (com.fentanix.api.admin.DITARenditionEngineConnection) getGlobal(domain, "DITARenditionEngineConnection", id);
        }
    }

    /**
     * Makes objects of class ExternalRepository.
     */
    public static class ExternalRepository {

        private ExternalRepository() {
        }

        /**
         * Fetches the object with the given id.
         */
        public static com.fentanix.api.replication.ExternalRepository fetchInstance(com.fentanix.api.core.Domain domain, Id id, PropertyFilter filter) {
            return (com.fentanix.api.replication.ExternalRepository) fetch(getGlobal(domain, "ExternalRepository", id), filter);
        }
    }

    /**
     * Makes objects of class FixedContentDevice.
     */
    public static class FixedContentDevice {

        private FixedContentDevice() {
        }

        /**
         * Fetches the object with the given id.
         */
        public static com.fentanix.api.admin.FixedContentDevice fetchInstance(com.fentanix.api.core.Domain domain, Id id, PropertyFilter filter) {
            return (com.fentanix.api.admin.FixedContentDevice) fetch(getGlobal(domain, "FixedContentDevice", id), filter);
        }
    }

    /**
     * Makes objects of class ImageServicesRepository.
     */
    public static class ImageServicesRepository {

        private ImageServicesRepository() {
        }

        /**
         * Returns a new object of the class (the base class when classId is null), created when it is saved.
         */
        public static com.fentanix.api.replication.ImageServicesRepository createInstance(com.fentanix.api.core.Domain domain, String classId) {
            return (com.fentanix.api.replication.ImageServicesRepository) createGlobal(domain, classId, "ImageServicesRepository");
        }

        /**
         * Returns the object with the given id without fetching it.
         */
        public static com.fentanix.api.replication.ImageServicesRepository getInstance(com.fentanix.api.core.Domain domain, Id id) {
            return (com.fentanix.api.replication.ImageServicesRepository) getGlobal(domain, "ImageServicesRepository", id);
        }
    }

    /**
     * Makes objects of class ObjectStore.
     */
    public static class ObjectStore {

        private ObjectStore() {
        }

        /**
         * Fetches the object with the given id.
         */
        public static com.fentanix.api.core.ObjectStore fetchInstance(com.fentanix.api.core.Domain domain, Id id, PropertyFilter filter) {
            return (com.fentanix.api.core.ObjectStore) fetch(getGlobal(domain, "ObjectStore", id), filter);
        }

        /**
         * Fetches the object with the given name.
         */
        public static com.fentanix.api.core.ObjectStore fetchInstance(com.fentanix.api.core.Domain domain, String name, PropertyFilter filter) {
            return (com.fentanix.api.core.ObjectStore) fetch(getGlobal(domain, "ObjectStore", name), filter);
        }

        /**
         * Returns the object with the given id without fetching it.
         */
        public static com.fentanix.api.core.ObjectStore getInstance(com.fentanix.api.core.Domain domain, Id id) {
            return (com.fentanix.api.core.ObjectStore) getGlobal(domain, "ObjectStore", id);
        }

        /**
         * Returns the object with the given name without fetching it.
         */
        public static com.fentanix.api.core.ObjectStore getInstance(com.fentanix.api.core.Domain domain, String name) {
            return (com.fentanix.api.core.ObjectStore) getGlobal(domain, "ObjectStore", name);
        }
    }

    /**
     * Makes objects of class ReplicationGroup.
     */
    public static class ReplicationGroup {

        private ReplicationGroup() {
        }

        /**
         * Returns a new object of the class (the base class when classId is null), created when it is saved.
         */
        public static com.fentanix.api.replication.ReplicationGroup createInstance(com.fentanix.api.core.Domain domain, String classId) {
            return (com.fentanix.api.replication.ReplicationGroup) createGlobal(domain, classId, "ReplicationGroup");
        }

        /**
         * Fetches the object with the given id.
         */
        public static com.fentanix.api.replication.ReplicationGroup fetchInstance(com.fentanix.api.core.Domain domain, Id id, PropertyFilter filter) {
            return (com.fentanix.api.replication.ReplicationGroup) fetch(getGlobal(domain, "ReplicationGroup", id), filter);
        }

        /**
         * Returns the object with the given id without fetching it.
         */
        public static com.fentanix.api.replication.ReplicationGroup getInstance(com.fentanix.api.core.Domain domain, Id id) {
            return (com.fentanix.api.replication.ReplicationGroup) getGlobal(domain, "ReplicationGroup", id);
        }
    }

    /**
     * Makes objects of class ServerInstance.
     */
    public static class ServerInstance {

        private ServerInstance() {
        }

        /**
         * Fetches the object with the given id.
         */
        public static com.fentanix.api.admin.ServerInstance fetchInstance(com.fentanix.api.core.Domain domain, Id id, PropertyFilter filter) {
            return (com.fentanix.api.admin.ServerInstance) fetch(getGlobal(domain, "ServerInstance", id), filter);
        }

        /**
         * Returns the object with the given id without fetching it.
         */
        public static com.fentanix.api.admin.ServerInstance getInstance(com.fentanix.api.core.Domain domain, Id id) {
            return (com.fentanix.api.admin.ServerInstance) getGlobal(domain, "ServerInstance", id);
        }
    }

    /**
     * Makes objects of class Site.
     */
    public static class Site {

        private Site() {
        }

        /**
         * Fetches the object with the given id.
         */
        public static com.fentanix.api.admin.Site fetchInstance(com.fentanix.api.core.Domain domain, Id id, PropertyFilter filter) {
            return (com.fentanix.api.admin.Site) fetch(getGlobal(domain, "Site", id), filter);
        }
    }

    /**
     * Makes objects of class VerityDomainConfiguration.
     */
    public static class VerityDomainConfiguration {

        private VerityDomainConfiguration() {
        }

        /**
         * Fetches the object with the given id.
         */
        public static com.fentanix.api.admin.VerityDomainConfiguration fetchInstance(com.fentanix.api.core.Domain domain, Id id, PropertyFilter filter) {
            return (com.fentanix.api.admin.VerityDomainConfiguration) fetch(getGlobal(domain, "VerityDomainConfiguration", id), filter);
        }
    }

    /**
     * Makes objects of class CmTextSearchServer.
     */
    public static class CmTextSearchServer {

        private CmTextSearchServer() {
        }

        /**
         * Fetches the object with the given id.
         */
        public static com.fentanix.api.admin.CmTextSearchServer fetchInstance(com.fentanix.api.core.Domain domain, Id id, PropertyFilter filter) {
            return (com.fentanix.api.admin.CmTextSearchServer) fetch(getGlobal(domain, "CmTextSearchServer", id), filter);
        }
    }

    /**
     * Makes objects of class VirtualServer.
     */
    public static class VirtualServer {

        private VirtualServer() {
        }

        /**
         * Fetches the object with the given name.
         */
        public static com.fentanix.api.admin.VirtualServer fetchInstance(com.fentanix.api.core.Domain domain, String name, PropertyFilter filter) {
            return (com.fentanix.api.admin.VirtualServer) fetch(getGlobal(domain, "VirtualServer", name), filter);
        }
    }

    /**
     * Makes connections.
     */
    public static class Connection {

        private Connection() {
        }

        /**
         * Returns a connection to the server at the given URI.
         */
        public static com.fentanix.api.core.Connection getConnection(String uri) {
            return new ConnectionImpl(uri);
        }
    }

    /**
     * Makes domain objects.
     */
    public static class Domain {

        private Domain() {
        }

        /**
         * Returns the domain with the given name (the connection's domain when name is null) without fetching
         * it.
         */
        public static com.fentanix.api.core.Domain getInstance(com.fentanix.api.core.Connection connection, String name) {
            return (com.fentanix.api.core.Domain) ObjectFactory.getInstance((ConnectionImpl) connection, "Domain", null, name, null);
        }

        /**
         * Fetches the domain with the given name (the connection's domain when name is null).
         */
        public static com.fentanix.api.core.Domain fetchInstance(com.fentanix.api.core.Connection connection, String name,
                PropertyFilter filter) {
            return (com.fentanix.api.core.Domain) fetch(
                ObjectFactory.getInstance((ConnectionImpl) connection, "Domain", null, name, null), filter);
        }
    }

    /**
     * Makes Group objects.
     */
    public static class Group {

        private Group() {
        }

        /**
         * Fetches the principal with the given name (short name, distinguished name or id).
         */
        public static com.fentanix.api.security.Group fetchInstance(com.fentanix.api.core.Connection connection, String name,
                PropertyFilter filter) {
            return (com.fentanix.api.security.Group) fetch(ObjectFactory.getInstance((ConnectionImpl) connection, "Group",
                new String[] { "Group" }, name, null), filter);
        }
    }

    /**
     * Makes SecurityPrincipal objects.
     */
    public static class SecurityPrincipal {

        private SecurityPrincipal() {
        }

        /**
         * Fetches the principal with the given name (short name, distinguished name or id).
         */
        public static com.fentanix.api.security.SecurityPrincipal fetchInstance(com.fentanix.api.core.Connection connection, String name,
                PropertyFilter filter) {
            return (com.fentanix.api.security.SecurityPrincipal) fetch(ObjectFactory.getInstance((ConnectionImpl) connection, "SecurityPrincipal",
                new String[] { "SecurityPrincipal" }, name, null), filter);
        }
    }

    /**
     * Makes User objects.
     */
    public static class User {

        private User() {
        }

        /**
         * Fetches the principal with the given name (short name, distinguished name or id).
         */
        public static com.fentanix.api.security.User fetchInstance(com.fentanix.api.core.Connection connection, String name,
                PropertyFilter filter) {
            return (com.fentanix.api.security.User) fetch(ObjectFactory.getInstance((ConnectionImpl) connection, "User",
                new String[] { "User" }, name, null), filter);
        }

        /**
         * Fetches the user the connection runs as: the CurrentUser property of the entire network.
         */
        public static com.fentanix.api.security.User fetchCurrent(com.fentanix.api.core.Connection connection, PropertyFilter filter) {
            IndependentObject network = (IndependentObject) ObjectFactory.getInstance((ConnectionImpl) connection,
                "EntireNetwork", null, (Id) null, null);
            return (com.fentanix.api.security.User) network.fetchProperty("CurrentUser", filter).getEngineObjectValue();
        }
    }

    /**
     * Makes AccessPermission objects.
     */
    public static class AccessPermission {

        private AccessPermission() {
        }

        /**
         * Returns a new AccessPermission, to be added to a list property.
         */
        public static com.fentanix.api.security.AccessPermission createInstance() {
            return (com.fentanix.api.security.AccessPermission) ObjectFactory.getDependentInstance(null, "AccessPermission", null, null, null, null);
        }

        /**
         * Returns an empty list of access permissions.
         */
        public static AccessPermissionList createList() {
            return new SubListImpl(com.fentanix.api.security.AccessPermission.class);
        }
    }

    /**
     * Makes ContentReference objects.
     */
    public static class ContentReference {

        private ContentReference() {
        }

        /**
         * Returns a new ContentReference, to be added to a list property.
         */
        public static com.fentanix.api.core.ContentReference createInstance() {
            return (com.fentanix.api.core.ContentReference) ObjectFactory.getDependentInstance(null, "ContentReference", null, null, null, null);
        }
    }

    /**
     * Makes ContentTransfer objects.
     */
    public static class ContentTransfer {

        private ContentTransfer() {
        }

        /**
         * Returns a new ContentTransfer, to be added to a list property.
         */
        public static com.fentanix.api.core.ContentTransfer createInstance() {
            return (com.fentanix.api.core.ContentTransfer) ObjectFactory.getDependentInstance(null, "ContentTransfer", null, null, null, null);
        }
    }

    /**
     * Makes LocalizedString objects.
     */
    public static class LocalizedString {

        private LocalizedString() {
        }

        /**
         * Returns a new LocalizedString, to be added to a list property.
         */
        public static com.fentanix.api.admin.LocalizedString createInstance() {
            return (com.fentanix.api.admin.LocalizedString) ObjectFactory.getDependentInstance(null, "LocalizedString", null, null, null, null);
        }
    }

    /**
     * Makes IndexJobCollectionItem objects.
     */
    public static class IndexJobCollectionItem {

        private IndexJobCollectionItem() {
        }

        /**
         * Returns a new item of an index job of the object store, to be added to the job's item list.
         */
        public static com.fentanix.api.admin.IndexJobCollectionItem createInstance(com.fentanix.api.core.ObjectStore os) {
            return (com.fentanix.api.admin.IndexJobCollectionItem) ObjectFactory.getDependentInstance((ConnectionImpl) os.getConnection(), "IndexJobCollectionItem", null,
                null, null, null);
        }
    }

    /**
     * Makes lists of index job items.
     */
    public static class IndexJobItem {

        private IndexJobItem() {
        }

        /**
         * Returns an empty list of index job items.
         */
        public static IndexJobItemList createList() {
            return new SubListImpl(com.fentanix.api.admin.IndexJobItem.class);
        }
    }

    /**
     * Makes lists of content elements.
     */
    public static class ContentElement {

        private ContentElement() {
        }

        /**
         * Returns an empty list of content elements.
         */
        public static ContentElementList createList() {
            return new SubListImpl(com.fentanix.api.core.ContentElement.class);
        }
    }

    /**
     * Makes lists of property definitions.
     */
    public static class PropertyDefinition {

        private PropertyDefinition() {
        }

        /**
         * Returns an empty list of property definitions.
         */
        public static PropertyDefinitionList createList() {
            return new SubListImpl(com.fentanix.api.admin.PropertyDefinition.class);
        }
    }

    /**
     * Makes BinaryLists.
     */
    public static class BinaryList {

        private BinaryList() {
        }

        /**
         * Returns an empty list.
         */
        public static com.fentanix.api.collection.BinaryList createList() {
            return new BinaryListImpl(null);
        }
    }

    /**
     * Makes BooleanLists.
     */
    public static class BooleanList {

        private BooleanList() {
        }

        /**
         * Returns an empty list.
         */
        public static com.fentanix.api.collection.BooleanList createList() {
            return new BooleanListImpl(null);
        }
    }

    /**
     * Makes DateTimeLists.
     */
    public static class DateTimeList {

        private DateTimeList() {
        }

        /**
         * Returns an empty list.
         */
        public static com.fentanix.api.collection.DateTimeList createList() {
            return new DateTimeListImpl(null);
        }
    }

    /**
     * Makes Float64Lists.
     */
    public static class Float64List {

        private Float64List() {
        }

        /**
         * Returns an empty list.
         */
        public static com.fentanix.api.collection.Float64List createList() {
            return new Float64ListImpl(null);
        }
    }

    /**
     * Makes IdLists.
     */
    public static class IdList {

        private IdList() {
        }

        /**
         * Returns an empty list.
         */
        public static com.fentanix.api.collection.IdList createList() {
            return new IdListImpl(null);
        }
    }

    /**
     * Makes Integer32Lists.
     */
    public static class Integer32List {

        private Integer32List() {
        }

        /**
         * Returns an empty list.
         */
        public static com.fentanix.api.collection.Integer32List createList() {
            return new Integer32ListImpl(null);
        }
    }

    /**
     * Makes StringLists.
     */
    public static class StringList {

        private StringList() {
        }

        /**
         * Returns an empty list.
         */
        public static com.fentanix.api.collection.StringList createList() {
            return new StringListImpl(null);
        }
    }
}
