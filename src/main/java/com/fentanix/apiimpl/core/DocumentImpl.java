/*
 * Keeps a document's state in three places: typed values in the property collection, values held
 * only in the internal-member map through getInternal and setInternal, and operations such as
 * checkin, checkout, class change, promotion and federated ownership, which are only queued as
 * pending actions and take effect when the object is saved. Reading content first looks for a
 * content transfer element already held in the ContentElements property and otherwise asks the
 * connection for the content. Enumerated properties are stored as their integer values and turned
 * back into constants on read, with null passing through in both directions.
 */
package com.fentanix.apiimpl.core;

import com.fentanix.api.action.ChangeClass;
import com.fentanix.api.action.Checkin;
import com.fentanix.api.action.Checkout;
import com.fentanix.api.action.PromoteVersion;
import com.fentanix.api.action.TakeFederatedOwnership;
import com.fentanix.api.admin.FixedStorageArea;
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
import com.fentanix.api.constants.DocClassificationStatus;
import com.fentanix.api.constants.PropertyNames;
import com.fentanix.api.constants.ReservationType;
import com.fentanix.api.constants.VersionStatus;
import com.fentanix.api.core.Document;
import com.fentanix.api.core.Folder;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.core.VersionSeries;
import com.fentanix.api.core.Versionable;
import com.fentanix.api.property.Properties;
import com.fentanix.api.property.Property;
import com.fentanix.api.replication.ReplicationGroup;
import com.fentanix.api.security.SecurityPolicy;
import com.fentanix.api.util.Id;

import java.io.InputStream;
import java.util.Date;
import java.util.List;

/**
 * Implementation of {@link Document}: its properties are read and written through the object's
 * property collection.
 */
public class DocumentImpl extends VersionableImpl implements Document {

    /**
     * @return the content of the content element at the index
     */
    public InputStream accessContentStream(int index) {
        // ContentElements may be absent or may hold something other than a List, and either case
        // falls through to the request made through the connection.
        Property p = getProperty(PropertyNames.ContentElements);
        if (p != null && p.getObjectValue() instanceof List) {
            List elements = (List) p.getObjectValue();
            // The element is served locally only if the index lies inside the list and the element
            // is a ContentTransferImpl. For example, index 3 in a two-element list, or a
            // non-transfer element at index 0, is not served from the list.
            if (index >= 0 && index < elements.size() && elements.get(index) instanceof ContentTransferImpl)
                return ((ContentTransferImpl) elements.get(index)).accessContentStream();
        }
        // Otherwise the content is requested by the document's reference and the element index,
        // and its client input stream is returned. Negative or out-of-range indexes reach this
        // call unchanged.
        return ContentElementImpl.requestContent(getConnection(), getObjectReference(), null, Integer.valueOf(index), false)
            .getClientInputStream();
    }

    /** Changes the class of the document when it is saved. */
    public void changeClass(String newClass) {
        // Nothing changes now; the ChangeClass action is appended after any actions already
        // pending and is acted on when the object is saved.
        addPendingAction(new ChangeClass(newClass));
    }

    /** Checks the reservation in when it is saved. */
    public void checkin(AutoClassify autoClassify, CheckinType checkinType) {
        // A null autoClassify, or one whose value is 0, passes false and any other value passes
        // true. Only CheckinType.MINOR_VERSION passes true for the second flag, so null or any
        // other type passes false.
        addPendingAction(new Checkin(Boolean.valueOf(autoClassify != null && autoClassify.getValue() != 0),
            Boolean.valueOf(checkinType == CheckinType.MINOR_VERSION)));
    }

    /** Promotes the version when it is saved. */
    public void promoteVersion() {
        addPendingAction(new PromoteVersion());
    }

    /**
     * The internal getters read the internal-member map, not the property collection, so
     * getModifiedProperties never reports these values; an unset value reads as null here.
     */
    public Integer getDynamicCRUpdateStatus() {
        return (Integer) getInternal("DynamicCRUpdateStatus");
    }

    public boolean getIsFinalVersion() {
        // An absent flag reads as false, so callers cannot tell an unset flag from one set to
        // false.
        Boolean v = (Boolean) getInternal("IsFinalVersion");
        return v != null && v.booleanValue();
    }

    public boolean getIsForwardVersion() {
        Boolean v = (Boolean) getInternal("IsForwardVersion");
        return v != null && v.booleanValue();
    }

    public boolean getIsNewSeries() {
        Boolean v = (Boolean) getInternal("IsNewSeries");
        return v != null && v.booleanValue();
    }

    public byte[] getReservationOwnerSid() {
        // The array stored in the map is returned without a copy, so a caller that changes it also
        // changes the stored value.
        return (byte[]) getInternal("ReservationOwnerSid");
    }

    public Id getVersionSeriesId() {
        return (Id) getInternal("VersionSeriesId");
    }

    public int getVersionSeriesOperation() {
        Integer v = (Integer) getInternal("VersionSeriesOperation");
        // An unset operation reads as 0.
        return v == null ? 0 : v.intValue();
    }

    public Date get_ContentRetentionDate() {
        return getProperties().getDateTimeValue(PropertyNames.ContentRetentionDate);
    }

    public ReplicationGroup get_ReplicationGroup() {
        return (ReplicationGroup) getProperties().getEngineObjectValue(PropertyNames.ReplicationGroup);
    }

    public IndependentObject get_Reservation() {
        return (IndependentObject) getProperties().getEngineObjectValue(PropertyNames.Reservation);
    }

    public ReservationType get_ReservationType() {
        // The stored integer is mapped back to a ReservationType constant, and a missing value
        // gives null rather than a default.
        Integer v = getProperties().getInteger32Value(PropertyNames.ReservationType);
        return v == null ? null : ReservationType.getInstanceFromInt(v.intValue());
    }

    /**
     * Passing null removes the map entry, and getDynamicCRUpdateStatus then returns null.
     */
    public void setDynamicCRUpdateStatus(Integer value) {
        setInternal("DynamicCRUpdateStatus", value);
    }

    /**
     * The boolean setters always store a Boolean, so the key is present after the call even for
     * false; only the presence of the entry distinguishes set-false from unset.
     */
    public void setIsFinalVersion(boolean value) {
        setInternal("IsFinalVersion", Boolean.valueOf(value));
    }

    public void setIsForwardVersion(boolean value) {
        setInternal("IsForwardVersion", Boolean.valueOf(value));
    }

    public void setIsNewSeries(boolean value) {
        setInternal("IsNewSeries", Boolean.valueOf(value));
    }

    public void setReservationOwnerSid(byte[] value) {
        setInternal("ReservationOwnerSid", value);
    }

    public void setVersionSeriesId(Id value) {
        setInternal("VersionSeriesId", value);
    }

    /**
     * Stores 0 as an explicit entry, which reads back the same as an unset operation.
     */
    public void setVersionSeriesOperation(int value) {
        setInternal("VersionSeriesOperation", Integer.valueOf(value));
    }

    public void set_ClassificationStatus(DocClassificationStatus value) {
        // Stored as the constant's integer value, which is the form the enum getters convert back;
        // a null status is passed on as null.
        getProperties().putValue(PropertyNames.ClassificationStatus, value == null ? null : Integer.valueOf(value.getValue()));
    }

    public void set_Owner(String value) {
        getProperties().putValue(PropertyNames.Owner, value);
    }

    public void set_OwnerDocument(Document value) {
        // The document object itself is put into the collection; no id or reference is taken from
        // it here.
        getProperties().putValue(PropertyNames.OwnerDocument, value);
    }

    public void set_Permissions(AccessPermissionList value) {
        getProperties().putValue(PropertyNames.Permissions, value);
    }

    public void set_PublicationInfo(byte[] value) {
        getProperties().putValue(PropertyNames.PublicationInfo, value);
    }

    public void set_PublishingSubsidiaryFolder(Folder value) {
        getProperties().putValue(PropertyNames.PublishingSubsidiaryFolder, value);
    }

    public void set_ReplicationGroup(ReplicationGroup value) {
        getProperties().putValue(PropertyNames.ReplicationGroup, value);
    }

    public void set_SecurityPolicy(SecurityPolicy value) {
        getProperties().putValue(PropertyNames.SecurityPolicy, value);
    }

    public void set_SourceDocument(Document value) {
        getProperties().putValue(PropertyNames.SourceDocument, value);
    }

    public void set_StorageArea(FixedStorageArea value) {
        // The setter accepts only a FixedStorageArea, while get_StorageArea returns the value as
        // the wider StorageArea type.
        getProperties().putValue(PropertyNames.StorageArea, value);
    }

    /** Checks the document out when it is saved. */
    public void checkout(ReservationType reservationType, Id reservationId, String reservationClass,
            Properties reservationProperties) {
        // The reservation id travels as its string form, or as null when none is given, and it
        // comes before the reservation type in the action's arguments.
        addPendingAction(new Checkout(reservationId == null ? null : reservationId.toString(), reservationType,
            reservationClass, reservationProperties));
    }

    /** Takes ownership of the federated document when it is saved. */
    public void takeFederatedOwnership() {
        addPendingAction(new TakeFederatedOwnership());
    }

    /** Records the version a reservation was checked out from. */
    public void setCheckoutObject(EngineObjectImpl checkedOut) {
        // Kept in the internal-member map under CheckoutObject rather than as a property; null
        // removes the entry.
        setInternal("CheckoutObject", checkedOut);
    }

    // ---- property accessors ----

    public IndependentObjectSet get_Annotations() {
        // The collection-valued getters return whatever the property holds, cast to the specific
        // set or list type; a value of another type makes the cast throw ClassCastException.
        return getProperties().getIndependentObjectSetValue(PropertyNames.Annotations);
    }

    public DocumentSet get_ChildDocuments() {
        return (DocumentSet) getProperties().getIndependentObjectSetValue(PropertyNames.ChildDocuments);
    }

    public ComponentRelationshipSet get_ChildRelationships() {
        return (ComponentRelationshipSet) getProperties().getIndependentObjectSetValue(PropertyNames.ChildRelationships);
    }

    public CompoundDocumentState get_CompoundDocumentState() {
        // Follows the same integer-to-constant mapping as get_ReservationType: a missing value
        // gives null.
        Integer v = getProperties().getInteger32Value(PropertyNames.CompoundDocumentState);
        return v == null ? null : CompoundDocumentState.getInstanceFromInt(v.intValue());
    }

    public ContentElementList get_ContentElements() {
        // This is the same list that accessContentStream searches for locally held content.
        return (ContentElementList) getProperties().getDependentObjectListValue(PropertyNames.ContentElements);
    }

    public Versionable get_CurrentVersion() {
        return (Versionable) getProperties().getEngineObjectValue(PropertyNames.CurrentVersion);
    }

    public Date get_DateCreated() {
        return getProperties().getDateTimeValue(PropertyNames.DateCreated);
    }

    public Date get_DateLastModified() {
        return getProperties().getDateTimeValue(PropertyNames.DateLastModified);
    }

    public ExternalIdentityList get_ExternalReplicaIdentities() {
        return (ExternalIdentityList) getProperties().getDependentObjectListValue(PropertyNames.ExternalReplicaIdentities);
    }

    public FolderSet get_FoldersFiledIn() {
        return (FolderSet) getProperties().getIndependentObjectSetValue(PropertyNames.FoldersFiledIn);
    }

    /**
     * The Boolean property getters return null when there is no value, unlike the internal flags,
     * which fall back to false.
     */
    public Boolean get_IsCurrentVersion() {
        return getProperties().getBooleanValue(PropertyNames.IsCurrentVersion);
    }

    public Boolean get_IsReserved() {
        return getProperties().getBooleanValue(PropertyNames.IsReserved);
    }

    public Boolean get_IsVersioningEnabled() {
        return getProperties().getBooleanValue(PropertyNames.IsVersioningEnabled);
    }

    public String get_MimeType() {
        return getProperties().getStringValue(PropertyNames.MimeType);
    }

    public String get_Name() {
        return getProperties().getStringValue(PropertyNames.Name);
    }

    public String get_Owner() {
        return getProperties().getStringValue(PropertyNames.Owner);
    }

    public AccessPermissionList get_Permissions() {
        return (AccessPermissionList) getProperties().getDependentObjectListValue(PropertyNames.Permissions);
    }

    public byte[] get_PublicationInfo() {
        return getProperties().getBinaryValue(PropertyNames.PublicationInfo);
    }

    public Versionable get_ReleasedVersion() {
        return (Versionable) getProperties().getEngineObjectValue(PropertyNames.ReleasedVersion);
    }

    public SecurityPolicy get_SecurityPolicy() {
        return (SecurityPolicy) getProperties().getEngineObjectValue(PropertyNames.SecurityPolicy);
    }

    public StorageArea get_StorageArea() {
        return (StorageArea) getProperties().getEngineObjectValue(PropertyNames.StorageArea);
    }

    public VersionStatus get_VersionStatus() {
        Integer v = getProperties().getInteger32Value(PropertyNames.VersionStatus);
        // isReservation reads this same property but compares the raw integer with RESERVATION's
        // value rather than converting it to a constant.
        return v == null ? null : VersionStatus.getInstanceFromInt(v.intValue());
    }

    public void set_CompoundDocumentState(CompoundDocumentState value) {
        // Mirrors get_CompoundDocumentState: the constant is stored as its integer value, and null
        // is passed on as null.
        getProperties().putValue(PropertyNames.CompoundDocumentState, value == null ? null : Integer.valueOf(value.getValue()));
    }

    public void set_ContentElements(ContentElementList value) {
        // Replacing the list also changes which elements accessContentStream can serve without a
        // request.
        getProperties().putValue(PropertyNames.ContentElements, value);
    }

    public void set_ExternalReplicaIdentities(ExternalIdentityList value) {
        getProperties().putValue(PropertyNames.ExternalReplicaIdentities, value);
    }

    public void set_MimeType(String value) {
        getProperties().putValue(PropertyNames.MimeType, value);
    }
}
