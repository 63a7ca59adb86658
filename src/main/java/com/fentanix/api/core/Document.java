/*
 * Versionable, replicable document that holds a list of content elements, links to child documents
 * through component relationships, and reports its version numbers, status and series.
 * Factory.Document makes one with createInstance, which carries the Create action applied on save,
 * returns an existing one by id or name without a fetch through getInstance, or fetches it with
 * fetchInstance.
 */
package com.fentanix.api.core;

import com.fentanix.api.admin.StorageArea;
import com.fentanix.api.collection.AccessPermissionList;
import com.fentanix.api.collection.ComponentRelationshipSet;
import com.fentanix.api.collection.ContentElementList;
import com.fentanix.api.collection.DocumentSet;
import com.fentanix.api.collection.ExternalIdentityList;
import com.fentanix.api.collection.FolderSet;
import com.fentanix.api.collection.IndependentObjectSet;
import com.fentanix.api.constants.AutoClassify;
import com.fentanix.api.constants.CheckinType;
import com.fentanix.api.constants.CompoundDocumentState;
import com.fentanix.api.constants.VersionStatus;
import com.fentanix.api.replication.Replicable;
import com.fentanix.api.security.SecurityPolicy;

import java.io.InputStream;
import java.util.Date;

public interface Document extends Versionable, Replicable {

    InputStream accessContentStream(int value);

    void changeClass(String value);

    void checkin(AutoClassify autoClassify, CheckinType checkinType);

    IndependentObjectSet get_Annotations();

    DocumentSet get_ChildDocuments();

    /**
     * Each entry is a ComponentRelationship; Factory.ComponentRelationship.createInstance stores
     * this document as its ParentComponent, and set_ChildComponent names the child.
     */
    ComponentRelationshipSet get_ChildRelationships();

    CompoundDocumentState get_CompoundDocumentState();

    ContentElementList get_ContentElements();

    Versionable get_CurrentVersion();

    Date get_DateCreated();

    Date get_DateLastModified();

    ExternalIdentityList get_ExternalReplicaIdentities();

    FolderSet get_FoldersFiledIn();

    Boolean get_IsCurrentVersion();

    Boolean get_IsReserved();

    Boolean get_IsVersioningEnabled();

    Integer get_MajorVersionNumber();

    String get_MimeType();

    Integer get_MinorVersionNumber();

    String get_Name();

    String get_Owner();

    AccessPermissionList get_Permissions();

    byte[] get_PublicationInfo();

    Versionable get_ReleasedVersion();

    /**
     * Factory.SecurityPolicy.fetchInstance fetches such a policy by id.
     */
    SecurityPolicy get_SecurityPolicy();

    /**
     * Factory.StorageArea.getInstance returns a storage area by id without a fetch.
     */
    StorageArea get_StorageArea();

    /**
     * The same series can be reached by id through Factory.VersionSeries.
     */
    VersionSeries get_VersionSeries();

    VersionStatus get_VersionStatus();

    void promoteVersion();

    void set_CompoundDocumentState(CompoundDocumentState value);

    /**
     * Takes a whole ContentElementList, such as one from Factory.ContentElement.createList filled
     * with objects from Factory.ContentTransfer or Factory.ContentReference.
     */
    void set_ContentElements(ContentElementList value);

    void set_ExternalReplicaIdentities(ExternalIdentityList value);

    void set_MimeType(String value);
}
