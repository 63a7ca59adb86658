package com.fentanix.apiimpl.core;

import com.fentanix.api.action.Delete;
import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.property.Property;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.transport.ChangeRequest;
import com.fentanix.apiimpl.transport.ChangeResponse;
import com.fentanix.apiimpl.transport.ExecuteChangesRequest;
import com.fentanix.apiimpl.transport.ExecuteChangesResponse;
import com.fentanix.apiimpl.transport.RequestBroker;
import com.fentanix.engine.context.ServerSession;
import com.fentanix.engine.recovery.MFDObjectReference;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Base of the objects that are stored on their own. Changes are collected as pending actions
 * and changed properties and sent to the server by {@link #save(RefreshMode)}.
 */
public class IndependentlyPersistableObjectImpl extends IndependentObjectImpl implements IndependentlyPersistableObject {

    private static final long serialVersionUID = 1L;

    /** Internal member holding the copy of the object as stored, see {@link #markAsPreloaded()}. */
    private static final String PRELOADED = "preloaded";

    // ---- changes -----------------------------------------------------------------------------

    /** Marks the object for deletion when it is saved. */
    public void delete() {
        addPendingAction(new Delete());
    }

    /**
     * Sends the pending actions and changed properties to the server; inside the server, content
     * given as streams is uploaded first. Afterwards no actions are pending; with REFRESH the
     * object takes the properties the server returns, otherwise its properties are marked clean.
     */
    public void save(RefreshMode refreshMode) {
        save(refreshMode, null);
    }

    /**
     * Sends the changes as {@link #save(RefreshMode)} does; with REFRESH the server returns the
     * properties the filter selects.
     */
    public void save(RefreshMode refreshMode, PropertyFilter filter) {
        boolean refresh = refreshMode == RefreshMode.REFRESH;
        ConnectionImpl conn = ConnectionImpl.asImpl(getConnection());
        RequestBroker broker = conn.getRequestBroker();
        if (broker instanceof ServerSession) {
            ArrayList uploads = new ArrayList();
            ((ServerSession) broker).getContentToUpload(this, null, uploads);
            ((ServerSession) broker).uploadContent(uploads);
        }
        ChangeRequest cr = new ChangeRequest(getPendingActions(), getObjectReference(), filter, getModifiedProperties(),
            null, getUpdateSequenceNumber());
        cr.setInternalMembers(getInternalMembers());
        ExecuteChangesResponse response = conn.executeChanges(new ExecuteChangesRequest(new ChangeRequest[] { cr }, refresh));
        clearPendingActions();
        ChangeResponse r = response == null || response.getBatch() == null ? null : response.getBatch()[0];
        EngineObjectImpl saved = r == null ? null : r.getEngineObject();
        if (refresh && saved != null) {
            setProperties(saved.getPropertiesImpl());
            if (saved.getObjectId() != null)
                setObjectId(saved.getObjectId());
            setUpdateSequenceNumber(saved.getUpdateSequenceNumber());
        } else {
            getPropertiesImpl().setDirty(false);
        }
    }

    /** @return whether the object has no unsaved changes */
    public Boolean isCurrent() {
        return Boolean.valueOf(getPendingActions().length == 0 && !getPropertiesImpl().isDirty());
    }

    /** @return the access the caller has to the object, as an access mask */
    public Integer getAccessAllowed() {
        return getInternalAccessAllowed();
    }

    /** @return the Id property, or the object's id when the property was not fetched */
    public Id get_Id() {
        Property p = getProperty("Id");
        return p != null ? p.getIdValue() : getObjectId();
    }

    // ---- state kept by the server ------------------------------------------------------------

    /**
     * Keeps a copy of the object as it is now as its stored state, so the server takes it as
     * the preloaded object instead of reading the object again.
     */
    public void markAsPreloaded() {
        setInternal(PRELOADED, null);
        setInternal(PRELOADED, clone());
    }

    /** @return the copy kept by {@link #markAsPreloaded()}, or null */
    public Object getPreloadedObject() {
        return getInternal(PRELOADED);
    }

    /** Records that the object has a row in the sliced table of that name. */
    public void addInternalSlicedTablePresence(String tableName) {
        Set tables = (Set) getInternal("SlicedTablePresence");
        if (tables == null) {
            tables = new HashSet();
            setInternal("SlicedTablePresence", tables);
        }
        tables.add(tableName.toLowerCase(Locale.ENGLISH));
    }

    public boolean hasInternalSlicedTablePresence(String tableName) {
        Set tables = (Set) getInternal("SlicedTablePresence");
        return tables != null && tables.contains(tableName.toLowerCase(Locale.ENGLISH));
    }

    /**
     * @return the object-valued property whose reference to a deleted object does not prevent
     *         this object's deletion (set while the object is deleted by cascade), or null
     */
    public String getIgnoreReflectivePreventAction() {
        return (String) getInternal("IgnoreReflectivePreventAction");
    }

    public void setIgnoreReflectivePreventAction(String propertyName) {
        setInternal("IgnoreReflectivePreventAction", propertyName);
    }

    public byte[] getLockSid() {
        return (byte[]) getInternal("LockSid");
    }

    public void setLockSid(byte[] lockSid) {
        setInternal("LockSid", lockSid);
    }

    public Date getInternalCreateDate() {
        return (Date) getInternal("CreateDate");
    }

    public void setInternalCreateDate(Date date) {
        setInternal("CreateDate", date);
    }

    public Date getInternalDateContentLastAccessed() {
        return (Date) getInternal("DateContentLastAccessed");
    }

    public void setInternalDateContentLastAccessed(Date date) {
        setInternal("DateContentLastAccessed", date);
    }

    public Integer getInternalNextContentUniqueId() {
        return (Integer) getInternal("NextContentUniqueId");
    }

    public void setInternalNextContentUniqueId(Integer id) {
        setInternal("NextContentUniqueId", id);
    }

    public Id getInternalRecoveryItemId() {
        return (Id) getInternal("RecoveryItemId");
    }

    public void setInternalRecoveryItemId(Id id) {
        setInternal("RecoveryItemId", id);
    }

    public List<MFDObjectReference> getInternalRecoveryOriginalObjects() {
        return (List<MFDObjectReference>) getInternal("RecoveryOriginalObjects");
    }

    public void setInternalRecoveryOriginalObjects(List<MFDObjectReference> objects) {
        setInternal("RecoveryOriginalObjects", objects);
    }

    public byte[] getInternalReferralBlob() {
        return (byte[]) getInternal("ReferralBlob");
    }

    public void setInternalReferralBlob(byte[] blob) {
        setInternal("ReferralBlob", blob);
    }

    public Date getInternalRetentionDate() {
        return (Date) getInternal("RetentionDate");
    }

    public void setInternalRetentionDate(Date date) {
        setInternal("RetentionDate", date);
    }

    public Id getInternalStorageAreaId() {
        return (Id) getInternal("StorageAreaId");
    }

    public void setInternalStorageAreaId(Id id) {
        setInternal("StorageAreaId", id);
    }

    public String getInternalStorageLocation() {
        return (String) getInternal("StorageLocation");
    }

    public void setInternalStorageLocation(String location) {
        setInternal("StorageLocation", location);
    }
}
