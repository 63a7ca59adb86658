/*
 * Declares a replicable, containable folder that can create sub-folders and file other persistable
 * objects into itself. It also exposes its creation and modification dates, names, parent, path,
 * permissions and security policy.
 */
package com.fentanix.api.core;

import com.fentanix.api.collection.AccessPermissionList;
import com.fentanix.api.constants.AutoUniqueName;
import com.fentanix.api.constants.DefineSecurityParentage;
import com.fentanix.api.replication.Replicable;
import com.fentanix.api.security.SecurityPolicy;

import java.util.Date;

public interface Folder extends Containable, Replicable {

    Folder createSubFolder(String value);

    /**
     * Files containee into this folder and returns the resulting relationship object. The
     * AutoUniqueName and DefineSecurityParentage constants are passed through as given.
     */
    ReferentialContainmentRelationship file(IndependentlyPersistableObject containee, AutoUniqueName autoUniqueName, String containmentName, DefineSecurityParentage defineSecurityParentage);

    Date get_DateCreated();

    Date get_DateLastModified();

    String get_FolderName();

    String get_Name();

    Folder get_Parent();

    String get_PathName();

    AccessPermissionList get_Permissions();

    SecurityPolicy get_SecurityPolicy();
}
