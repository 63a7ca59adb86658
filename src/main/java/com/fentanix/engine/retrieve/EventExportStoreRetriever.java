package com.fentanix.engine.retrieve;

import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.PropertyInfo;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * EventExportStoreRetriever - retrieve implementation for EventExportStore
 * directly from the GCD tables.
 */
public class EventExportStoreRetriever extends BaseGCDRetriever {

    /**
     * Shared map from property symbolic name to GCD attribute and value class. getGCDPropertyMap
     * hands out this instance itself, so any change to it affects every retriever of this type.
     */
    public final static Map GCDProperties = new HashMap();

    static {
        GCDProperties.put("Id", new GCDHelper.GCDProperty(GCDAttributeId.OBJECT_ID, Id.class));
        GCDProperties.put("Creator", new GCDHelper.GCDProperty(GCDAttributeId.CREATOR, String.class));
        GCDProperties.put("DateCreated", new GCDHelper.GCDProperty(GCDAttributeId.DATE_CREATED, Date.class));
        GCDProperties.put("DateLastModified", new GCDHelper.GCDProperty(GCDAttributeId.DATE_LAST_MODIFIED, Date.class));
        GCDProperties.put("LastModifier", new GCDHelper.GCDProperty(GCDAttributeId.LAST_MODIFIER, String.class));
        GCDProperties.put("DescriptiveText", new GCDHelper.GCDProperty(GCDAttributeId.DESCRIPTION, String.class));
        GCDProperties.put("DisplayName", new GCDHelper.GCDProperty(GCDAttributeId.DISPLAY_NAME, String.class));
        GCDProperties.put("DatabaseConnection", new GCDHelper.GCDProperty(GCDAttributeId.DATABASE_CONNECTION, null));
        GCDProperties.put("DatabaseSchemaName", new GCDHelper.GCDProperty(GCDAttributeId.DATABASE_SCHEMA_NAME, String.class));
        GCDProperties.put("ExporterType", new GCDHelper.GCDProperty(GCDAttributeId.EVENT_EXPORTER_TYPE, Integer.class));

        // The Source* entries read this store's own PE_DB_* attributes. convertToProperty and
        // attributeToProperty fall back to the source object store's values when these are empty.
        GCDProperties.put("SourceObjectStore", new GCDHelper.GCDProperty(GCDAttributeId.OBJECT_STORE, null));
        GCDProperties.put("SourceDatabaseConnection", new GCDHelper.GCDProperty(GCDAttributeId.PE_DB_CONNECTION, null));
        GCDProperties.put("SourceDatabaseSchemaName", new GCDHelper.GCDProperty(GCDAttributeId.PE_DB_SCHEMA_NAME, String.class));
    }
    /*------------------------------------------------------------------------
     * Method: EventExportStoreRetriever.getGCDPropertyMap
     *----------------------------------------------------------------------*/
    /**
     * getGCDPropertyMap - get GCD Property Map
     * 
     * @return Map
     */
    public Map getGCDPropertyMap() {

        // Returns the static map, not a copy.
        return GCDProperties;
    }

    /*------------------------------------------------------------------------
     * Method: EventExportStoreRetriever.getObjectType
     *----------------------------------------------------------------------*/
    /**
     * getObjectType - get GCD Object Type
     * 
     * @return GCDObjectType
     */
    public GCDObjectType getObjectType() {

        return GCDObjectType.EVENT_EXPORT_STORE;
    }
    /*------------------------------------------------------------------------
     * Method: EventExportStoreRetriever.getParentObjectType
     *----------------------------------------------------------------------*/
    /**
     * getParentObjectType - for the case where the Id we are given is only the
     * Id of the parent object containing the property in question
     * 
     * @param parentClassInfo
     *            ClassInfo of containing object
     * @param parentPropInfo
     *            PropertyInfo of containing object
     * @return GCDObjectType
     */
    protected GCDObjectType getParentObjectType(ClassInfo parentClassInfo, PropertyInfo parentPropInfo) {

        // A null class info or any class other than a database connection is left to the base
        // class.
        if ((parentClassInfo != null) &&
            (parentClassInfo.getClassId().equals(Constants.Class_CmDatabaseConnection))) {
            return GCDObjectType.DATABASE_CONNECTION;
        }

        return super.getParentObjectType(parentClassInfo, parentPropInfo);
    }

    /*------------------------------------------------------------------------
     * Method: EventExportStoreRetriever.getReflectiveAttribute
     *----------------------------------------------------------------------*/
    /**
     * getReflectiveAttribute - get reflective attribute for property
     * 
     * @param ci
     * @param pi
     * @return GCDAttributeId
     */
    protected GCDAttributeId getReflectiveAttribute(ClassInfo ci, PropertyInfo pi) {

        // Only the EventExportStores property of a database connection maps back through this
        // store's DATABASE_CONNECTION attribute. Any other class or property, or a null one, goes
        // to the base class.
        if ((ci != null) &&
            (ci.getClassId().equals(Constants.Class_CmDatabaseConnection)) &&
            (pi != null) &&
            (pi.getPrimaryId().equals(Constants.Prop_EventExportStores))) {
            return GCDAttributeId.DATABASE_CONNECTION;
        }

        return super.getReflectiveAttribute(ci, pi);
    }
    /*------------------------------------------------------------------------
     * Method: EventExportStoreRetriever.convertToProperty
     *----------------------------------------------------------------------*/
    /**
     * convertToProperty - convert object value to property
     * 
     * @param depth
     *            recursion level for recursive calls
     * @param parentReference
     *            object reference with current object as context
     * @param selProp
     *            SelectedProperty struct
     * @param objectValue
     *            object retrieved from gcd table
     * @param objectParent
     *            parent gcd object
     * @param filter
     *            PropertyFilter
     * 
     * @return PropertyImpl converted Property
     */
    protected PropertyImpl convertToProperty(int depth, ObjectReferenceBase parentReference, SelectedProperty selProp, Object objectValue, GCDObject objectParent, PropertyFilter filter) {

        /**
         * if the property is SourceDatabaseConnection and we didn't
         * get one, we need to get it from the object store.
         */
        if (selProp.propertyInfo.getPrimaryId().equals(Constants.Prop_SourceDatabaseConnection)) {
            // Reloads this store's GCD object because the test below reads the stored
            // PE_DB_CONNECTION attribute itself, not the objectValue passed in.
            GCDObject ees = GCDHelper.getObject(gcdId);
            // if the value is empty, pick it up from the object store
                if (null == ees.getIdValue(GCDAttributeId.PE_DB_CONNECTION, 0)) {
                // The fallback applies only when the store has no connection of its own. If the
                // object store or its connection is also missing, objectValue passes through
                // unchanged.
                Id osId = ees.getIdValue(GCDAttributeId.OBJECT_STORE, 0);
                if (osId != null) {
                    GCDObject os = GCDHelper.getObject(osId);
                    Id dbcId = os.getIdValue(GCDAttributeId.DATABASE_CONNECTION, 0);
                    if (dbcId != null)
                        objectValue = dbcId;
                }
            }
        }

        return super.convertToProperty(depth, parentReference, selProp, objectValue, objectParent, filter);
    }

    /*------------------------------------------------------------------------
     * Method: EventExportStoreRetriever.attributeToProperty
     *----------------------------------------------------------------------*/
    /**
     * attributeToProperty - override BaseGCDRetriever since we need to handle
     * some unusual cases
     * 
     * @param selProp
     *            SelectedProperty
     * @param objectParent
     *            gcd parent obj
     * @param gcdProperty
     *            GCDProperty struct
     * @return Property
     */
    protected PropertyImpl attributeToProperty(SelectedProperty selProp, GCDObject objectParent, GCDHelper.GCDProperty gcdProperty) {

        /**
         * if the property is SourceDatabaseSchemaName and we didn't
         * get one, we need to get it from the object store.
         */
        if (selProp.propertyInfo.getPrimaryId().equals(Constants.Prop_SourceDatabaseSchemaName) &&
            (null == objectParent.getStringValue(GCDAttributeId.PE_DB_SCHEMA_NAME, 0))) {
            // Reached only for SourceDatabaseSchemaName when the store's own schema name is null.
            // The object store's DATABASE_SCHEMA_NAME is used instead.
            Id osId = objectParent.getIdValue(GCDAttributeId.OBJECT_STORE, 0);
            if (osId != null) {
                GCDObject os = GCDHelper.getObject(osId);
                String schemaName = os.getStringValue(GCDAttributeId.DATABASE_SCHEMA_NAME, 0);
                if (schemaName != null) {
                    selProp.setValue(schemaName);
                    selProp.setColumnStatus(SelectedProperty.PROCESSED_PROPERTY);
                    // Returns directly, bypassing the base conversion. With no object store or no
                    // schema name there, the base class handles the store's own null value.
                    return createPropertyWithValue(selProp.propertyInfo, selProp.getSettability(), selProp.getValue());
                }
            }
        }

        return super.attributeToProperty(selProp, objectParent, gcdProperty);
    }

}
