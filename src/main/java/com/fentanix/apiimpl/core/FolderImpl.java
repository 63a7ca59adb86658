/*
 * Represents a folder and builds new objects tied to it. createSubFolder and file each make an
 * unsaved object through newObject, which assigns a fresh id and a Create action in this folder's
 * object store, and then set the properties that link that object to this folder. Security changes
 * are either put as properties or queued as a pending action for the save. The remaining getters
 * read the property collection.
 */
package com.fentanix.apiimpl.core;

import com.fentanix.api.action.ApplySecurityTemplate;
import com.fentanix.api.action.Create;
import com.fentanix.api.collection.AccessPermissionList;
import com.fentanix.api.collection.ExternalIdentityList;
import com.fentanix.api.constants.AutoUniqueName;
import com.fentanix.api.constants.DefineSecurityParentage;
import com.fentanix.api.constants.PropertyNames;
import com.fentanix.api.core.Folder;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.ReferentialContainmentRelationship;
import com.fentanix.api.security.SecurityPolicy;
import com.fentanix.api.util.Id;

import java.util.Date;

/**
 * Implementation of {@link Folder}: its properties are read and written through the object's
 * property collection.
 */
public class FolderImpl extends ContainableImpl implements Folder {

    /**
     * @return a new folder in this folder, created when it is saved
     */
    public Folder createSubFolder(String folderName) {
        // The new folder shares this folder's store and connection, and its Create action gets
        // null for both the auto-unique and security-parentage flags.
        FolderImpl folder = (FolderImpl) newObject("Folder", null, null);
        folder.getProperties().putValue(PropertyNames.FolderName, folderName);
        // Setting Parent to this folder is what places the new folder here. Nothing is sent until
        // the returned folder is saved.
        folder.getProperties().putValue(PropertyNames.Parent, this);
        return folder;
    }

    /**
     * @return a new relationship that files the object in this folder, created when it is saved
     *         (a dynamic one for a document, so it follows the document's current version)
     */
    public ReferentialContainmentRelationship file(IndependentlyPersistableObject containee, AutoUniqueName autoUniqueName,
            String containmentName, DefineSecurityParentage defineSecurityParentage) {
        // Only a DocumentImpl gets the dynamic relationship class; every other containee gets the
        // plain one.
        String className = containee instanceof DocumentImpl ? "DynamicReferentialContainmentRelationship"
            : "ReferentialContainmentRelationship";
        // The flags become Boolean values for the Create action. Auto-unique is true only for
        // AUTO_UNIQUE. Security parentage is true when the constant's int value is nonzero, so a
        // null constant gives false.
        ReferentialContainmentRelationshipImpl rcr = (ReferentialContainmentRelationshipImpl) newObject(className,
            Boolean.valueOf(autoUniqueName == AutoUniqueName.AUTO_UNIQUE),
            Boolean.valueOf(defineSecurityParentage != null && defineSecurityParentage.getValue() != 0));
        // Head holds the object being filed and Tail holds this folder.
        rcr.getProperties().putValue(PropertyNames.Head, containee);
        rcr.getProperties().putValue(PropertyNames.Tail, this);
        // With a null containment name the property is not set at all, rather than being set to
        // null.
        if (containmentName != null)
            rcr.getProperties().putValue(PropertyNames.ContainmentName, containmentName);
        return rcr;
    }

    /** Makes a new object of the class in this folder's object store, with a new id. */
    private EngineObjectImpl newObject(String className, Boolean autoUniqueName, Boolean defineSecurityParentage) {
        // The fresh id goes both to the Create action, as a string, and to the RepositoryIdentity,
        // so both carry the same id.
        Id id = Id.createId();
        Create create = new Create(className, id.toString(), autoUniqueName, null, defineSecurityParentage, null);
        // The identity carries this folder's object store reference, so the new object is created
        // in the same store over the same connection.
        return ObjectFactory.createInstance(new RepositoryIdentity(className, getObjectStoreReference(), id), null,
            getConnection(), create);
    }

    public String get_Name() {
        return getProperties().getStringValue(PropertyNames.Name);
    }

    public void set_Permissions(AccessPermissionList value) {
        getProperties().putValue(PropertyNames.Permissions, value);
    }

    public void set_SecurityPolicy(SecurityPolicy value) {
        getProperties().putValue(PropertyNames.SecurityPolicy, value);
    }

    /** Applies the security template when the folder is saved. */
    public void applySecurityTemplate(Id templateId) {
        // The template id is queued as a pending action rather than applied now, so nothing
        // changes until the folder is saved.
        addPendingAction(new ApplySecurityTemplate(templateId));
    }

    // ---- property accessors ----

    public Date get_DateCreated() {
        return getProperties().getDateTimeValue(PropertyNames.DateCreated);
    }

    public Date get_DateLastModified() {
        return getProperties().getDateTimeValue(PropertyNames.DateLastModified);
    }

    public ExternalIdentityList get_ExternalReplicaIdentities() {
        return (ExternalIdentityList) getProperties().getDependentObjectListValue(PropertyNames.ExternalReplicaIdentities);
    }

    public String get_FolderName() {
        return getProperties().getStringValue(PropertyNames.FolderName);
    }

    public Folder get_Parent() {
        return (Folder) getProperties().getEngineObjectValue(PropertyNames.Parent);
    }

    public String get_PathName() {
        return getProperties().getStringValue(PropertyNames.PathName);
    }

    public AccessPermissionList get_Permissions() {
        return (AccessPermissionList) getProperties().getDependentObjectListValue(PropertyNames.Permissions);
    }

    public SecurityPolicy get_SecurityPolicy() {
        return (SecurityPolicy) getProperties().getEngineObjectValue(PropertyNames.SecurityPolicy);
    }
}
