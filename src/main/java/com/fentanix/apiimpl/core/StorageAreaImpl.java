/*
 * Serves a storage area in two layers. Public get_ accessors read the property collection, while
 * getInternal and setInternal pairs keep another set of values under literal names such as
 * "ClosureDate" and "SizeKBytes". The two layers are read separately; for example,
 * getInternalClosureDate and get_ClosureDate take their values from different sources. Resource
 * status appears in both layers: internally as a ResourceStatus object, and in the collection as
 * its integer code. validateContent hands content checking to ContentElementImpl.
 */
package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.Site;
import com.fentanix.api.admin.StorageArea;
import com.fentanix.api.constants.CachedContentOption;
import com.fentanix.api.constants.PropertyNames;
import com.fentanix.api.constants.ResourceStatus;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.util.Id;

import java.util.Date;

/**
 * Implementation of {@link StorageArea}: its properties are read and written through the object's
 * property collection.
 */
public class StorageAreaImpl extends RepositoryObjectImpl implements StorageArea {

    /**
     * Has the server check the content of a content element of the object in this area.
     *
     * @param object the object holding the content
     * @param elementIndex the index of the content element
     */
    public void validateContent(IndependentlyPersistableObject object, int elementIndex) {
        // Only the connection comes from this area. The object's reference must be an
        // ObjectReferenceBase or the cast throws, and the element index is boxed before the call.
        ContentElementImpl.requestContent(getConnection(), (ObjectReferenceBase) object.getObjectReference(), null,
            Integer.valueOf(elementIndex), true);
    }

    public Date getInternalClosureDate() {
        return (Date) getInternal("ClosureDate");
    }

    /**
     * ElementCount and the size values are kept as Double; a stored value of another type makes
     * the cast throw ClassCastException.
     */
    public Double getInternalElementCount() {
        return (Double) getInternal("ElementCount");
    }

    public Id getInternalIndexAreaId() {
        return (Id) getInternal("IndexAreaId");
    }

    public Integer getInternalKeyIndex() {
        return (Integer) getInternal("KeyIndex");
    }

    public Double getInternalMaxContentElements() {
        return (Double) getInternal("MaxContentElements");
    }

    public Double getInternalMaxSizeKBytes() {
        return (Double) getInternal("MaxSizeKBytes");
    }

    public String getInternalRefcountTableName() {
        return (String) getInternal("RefcountTableName");
    }

    /**
     * The internal status holds the ResourceStatus object itself, unlike get_ResourceStatus, which
     * decodes an integer from the property collection.
     */
    public ResourceStatus getInternalResourceStatus() {
        return (ResourceStatus) getInternal("ResourceStatus");
    }

    public Double getInternalSizeKBytes() {
        return (Double) getInternal("SizeKBytes");
    }

    /**
     * Reads the key written by setInternalOriginalFilestoreId; the setter's name carries the
     * Internal prefix that this getter lacks.
     */
    public Id getOriginalFilestoreId() {
        return (Id) getInternal("OriginalFilestoreId");
    }

    public Date get_ClosureDate() {
        return getProperties().getDateTimeValue(PropertyNames.ClosureDate);
    }

    public Boolean get_CmCompressionEnabled() {
        return getProperties().getBooleanValue(PropertyNames.CmCompressionEnabled);
    }

    public Integer get_CmCompressionThresholdPercent() {
        return getProperties().getInteger32Value(PropertyNames.CmCompressionThresholdPercent);
    }

    public Integer get_CmContentIntegrityOptions() {
        return getProperties().getInteger32Value(PropertyNames.CmContentIntegrityOptions);
    }

    public Integer get_CmStandbyActivationPriority() {
        return getProperties().getInteger32Value(PropertyNames.CmStandbyActivationPriority);
    }

    public String get_DisplayName() {
        return getProperties().getStringValue(PropertyNames.DisplayName);
    }

    public Boolean get_DuplicateSuppressionEnabled() {
        return getProperties().getBooleanValue(PropertyNames.DuplicateSuppressionEnabled);
    }

    public Boolean get_EncryptionEnabled() {
        return getProperties().getBooleanValue(PropertyNames.EncryptionEnabled);
    }

    /**
     * Maximums come back as Double from the float64 property, matching the Double type of the
     * internal MaxContentElements and MaxSizeKBytes values.
     */
    public Double get_MaximumContentElements() {
        return getProperties().getFloat64Value(PropertyNames.MaximumContentElements);
    }

    public Double get_MaximumSizeKBytes() {
        return getProperties().getFloat64Value(PropertyNames.MaximumSizeKBytes);
    }

    public Site get_Site() {
        return (Site) getProperties().getEngineObjectValue(PropertyNames.Site);
    }

    public void setInternalClosureDate(Date value) {
        setInternal("ClosureDate", value);
    }

    /**
     * Takes a primitive double and boxes it, so this setter cannot clear ElementCount to null,
     * unlike setInternalMaxContentElements, which accepts a Double.
     */
    public void setInternalElementCount(double value) {
        setInternal("ElementCount", Double.valueOf(value));
    }

    public void setInternalIndexAreaId(Id value) {
        setInternal("IndexAreaId", value);
    }

    public void setInternalKeyIndex(Integer value) {
        setInternal("KeyIndex", value);
    }

    public void setInternalMaxContentElements(Double value) {
        setInternal("MaxContentElements", value);
    }

    public void setInternalMaxSizeKBytes(Double value) {
        setInternal("MaxSizeKBytes", value);
    }

    public void setInternalOriginalFilestoreId(Id value) {
        setInternal("OriginalFilestoreId", value);
    }

    public void setInternalRefcountTableName(String value) {
        setInternal("RefcountTableName", value);
    }

    public void setInternalResourceStatus(ResourceStatus value) {
        setInternal("ResourceStatus", value);
    }

    /**
     * Boxes a primitive double in the same way as setInternalElementCount, so SizeKBytes can only
     * be set to a number, never to null.
     */
    public void setInternalSizeKBytes(double value) {
        setInternal("SizeKBytes", Double.valueOf(value));
    }

    /**
     * A null code gives null; otherwise the integer is mapped by
     * CachedContentOption.getInstanceFromInt.
     */
    public CachedContentOption get_AllowsContentToBeCached() {
        Integer v = getProperties().getInteger32Value(PropertyNames.AllowsContentToBeCached);
        return v == null ? null : CachedContentOption.getInstanceFromInt(v.intValue());
    }

    // ---- property accessors ----

    public ResourceStatus get_ResourceStatus() {
        Integer v = getProperties().getInteger32Value(PropertyNames.ResourceStatus);
        return v == null ? null : ResourceStatus.getInstanceFromInt(v.intValue());
    }

    /**
     * Stores the constant's integer code, or null for a null value, in the form that
     * get_ResourceStatus reads back and decodes with getInstanceFromInt.
     */
    public void set_ResourceStatus(ResourceStatus value) {
        getProperties().putValue(PropertyNames.ResourceStatus, value == null ? null : Integer.valueOf(value.getValue()));
    }
}
