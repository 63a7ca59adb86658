package com.fentanix.apiimpl.core;

import com.fentanix.api.collection.AccessPermissionDescriptionList;
import com.fentanix.api.collection.AccessPermissionList;
import com.fentanix.api.collection.ActiveMarkingList;
import com.fentanix.api.collection.AddOnInstallationRecordList;
import com.fentanix.api.collection.AuditDefinitionList;
import com.fentanix.api.collection.ChoiceList;
import com.fentanix.api.collection.CmChangePreprocessorDefinitionList;
import com.fentanix.api.collection.CmIndexDefinitionList;
import com.fentanix.api.collection.CmIndexPartitionConstraintList;
import com.fentanix.api.collection.CmIndexedColumnList;
import com.fentanix.api.collection.CmStorageDeviceConnectionList;
import com.fentanix.api.collection.CmTextIndexingPreprocessorDefinitionList;
import com.fentanix.api.collection.CmTextSearchIndexList;
import com.fentanix.api.collection.CmTimeslotList;
import com.fentanix.api.collection.ColumnDefinitionList;
import com.fentanix.api.collection.ContentElementList;
import com.fentanix.api.collection.DependentObjectList;
import com.fentanix.api.collection.ExternalClassAliasList;
import com.fentanix.api.collection.ExternalIdentityList;
import com.fentanix.api.collection.ExternalPropertyAliasList;
import com.fentanix.api.collection.IndexJobItemList;
import com.fentanix.api.collection.MarkingList;
import com.fentanix.api.collection.PermissionList;
import com.fentanix.api.collection.PropertyDefinitionList;
import com.fentanix.api.collection.PropertyDescriptionList;
import com.fentanix.api.collection.ReplicationParticipantList;
import com.fentanix.api.collection.SecurityTemplateList;
import com.fentanix.api.collection.SiteSettingsList;
import com.fentanix.api.collection.SubscribedEventList;
import com.fentanix.api.collection.VerityCollectionList;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;

import java.util.Collection;
import java.util.List;

/**
 * List of dependent objects held by a list property. One class serves every typed list of
 * dependent objects of the API.
 */
public class SubListImpl extends ListImpl implements DependentObjectList,
        AccessPermissionDescriptionList,
        AccessPermissionList,
        ActiveMarkingList,
        AddOnInstallationRecordList,
        AuditDefinitionList,
        ChoiceList,
        CmChangePreprocessorDefinitionList,
        CmIndexDefinitionList,
        CmIndexPartitionConstraintList,
        CmIndexedColumnList,
        CmStorageDeviceConnectionList,
        CmTextIndexingPreprocessorDefinitionList,
        CmTextSearchIndexList,
        CmTimeslotList,
        ColumnDefinitionList,
        ContentElementList,
        ExternalClassAliasList,
        ExternalIdentityList,
        ExternalPropertyAliasList,
        IndexJobItemList,
        MarkingList,
        PermissionList,
        PropertyDefinitionList,
        PropertyDescriptionList,
        ReplicationParticipantList,
        SecurityTemplateList,
        SiteSettingsList,
        SubscribedEventList,
        VerityCollectionList {

    private static final long serialVersionUID = 1L;

    private boolean readOnly;

    /**
     * @param containedType the API interface of the items, or null
     */
    public SubListImpl(Class containedType) {
        super(containedType);
    }

    /**
     * @param items the items the list starts with, as loaded, or null
     */
    public SubListImpl(List items) {
        super(EngineObjectImpl.class);
        if (items != null)
            for (int i = 0; i < items.size(); i++)
                loadElement(items.get(i));
    }

    /**
     * A list made by applying updates to a stored list.
     *
     * @param containedType the API interface of the items
     * @param original the stored list, its items as they were before the updates
     * @param newItems the items after the updates
     * @param deletedValues items that count as deleted from the stored list, even those that are
     *            in the new items again at another position
     */
    public SubListImpl(Class containedType, ListImpl original, List newItems, List deletedValues) {
        super(containedType, original, newItems, deletedValues);
    }

    /** A read-only list refuses changes; items can still be loaded into it. */
    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    private void checkWritable() {
        if (readOnly)
            throw new EngineRuntimeException(ExceptionCode.E_READ_ONLY);
    }

    public boolean add(Object o) {
        checkWritable();
        return super.add(o);
    }

    public void add(int index, Object o) {
        checkWritable();
        super.add(index, o);
    }

    public boolean addAll(Collection c) {
        checkWritable();
        return super.addAll(c);
    }

    public Object set(int index, Object o) {
        checkWritable();
        return super.set(index, o);
    }

    public Object remove(int index) {
        checkWritable();
        return super.remove(index);
    }

    public boolean remove(Object o) {
        checkWritable();
        return super.remove(o);
    }

    public void clear() {
        checkWritable();
        super.clear();
    }
}
