/*
 * Reads tenant objects from the GCD through the shared GCD retriever, which uses the
 * name-to-attribute map here to turn stored attributes into properties. Collection listing is cut
 * off for callers in a tenant domain. One property, the master admin group, is converted from its
 * stored SID by fetching the group.
 */
package com.fentanix.engine.retrieve;

import com.fentanix.api.constants.DomainType;
import com.fentanix.api.core.Factory;
import com.fentanix.api.security.Group;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.context.DomainContext;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.util.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * TenantRetriever
 * The only property that doesn't map directly from attributeId to property is
 * master admin group.  It is exposed as a DN, but in the GCD it is stored as a
 * SID.  So when reading the property, look up the SID and return the DN.
 */
public class TenantRetriever extends BaseGCDRetriever
{
    // Logger for tracing, etc.
    private static Logger logger = Logger.getLogger(TenantRetriever.class,
                                                    SubSystem.Engine);
    
    /**
     * Keys are property symbolic names, and each GCDProperty pairs a GCD attribute with the Java
     * type its value is read as. DatabaseConnections gives no type, and
     * WorkflowAdministrationMasterGroup is listed as a String although attributeToProperty
     * replaces its value.
     */
    public static final Map GCDProperties = new HashMap();
    static
    {
        GCDProperties.put("Creator", new GCDHelper.GCDProperty(GCDAttributeId.CREATED_BY, String.class));
        GCDProperties.put("DateCreated", new GCDHelper.GCDProperty(GCDAttributeId.TIME_CREATED, Date.class));
        GCDProperties.put("DateLastModified", new GCDHelper.GCDProperty(GCDAttributeId.TIME_MODIFIED, Date.class));
        GCDProperties.put("Id", new GCDHelper.GCDProperty(GCDAttributeId.OBJECT_ID, Id.class));
        GCDProperties.put("LastModifier", new GCDHelper.GCDProperty(GCDAttributeId.MODIFIED_BY, String.class));
        GCDProperties.put("DisplayName", new GCDHelper.GCDProperty(GCDAttributeId.DISPLAY_NAME, String.class));
        GCDProperties.put("SymbolicName", new GCDHelper.GCDProperty(GCDAttributeId.SYMBOLIC_NAME, String.class));
        
        GCDProperties.put("DatabaseConnections", new GCDHelper.GCDProperty(GCDAttributeId.DATABASE_CONNECTION, null));
        GCDProperties.put("DatabaseSchemaName", new GCDHelper.GCDProperty(GCDAttributeId.DATABASE_SCHEMA_NAME, String.class));
        GCDProperties.put("AuthenticationRealmName", new GCDHelper.GCDProperty(GCDAttributeId.REALM_NAME, String.class));
        GCDProperties.put("WorkflowAdministrationMasterGroup", new GCDHelper.GCDProperty(GCDAttributeId.MASTER_ADMIN_GROUP_SID, String.class));
    }
    
    public Map getGCDPropertyMap() { return GCDProperties; }

    public GCDObjectType getObjectType() { return GCDObjectType.TENANT; }
    
    /********************************************************************************************
     * Returns the object instances that match the given constraints.
     * In a TENANT domain, tenants are not visible, so no entries are returned.
     ********************************************************************************************/
    protected List getGCDCollectionEntries(DomainContext domCtx)
    {
        // Any domain type other than TENANT falls through to the superclass listing.
        if (domCtx.getDomainType().equals(DomainType.TENANT))
            return new ArrayList();
        else
            return super.getGCDCollectionEntries(domCtx);
    }
    
    protected PropertyImpl attributeToProperty(SelectedProperty selProp, GCDObject gcdObj, GCDHelper.GCDProperty gcdProperty)
        {
        if (selProp.propertyInfo.getPrimaryId().equals(Constants.Prop_WorkflowAdministrationMasterGroup))
        {
            // This property has to be looked up.
            String magDN = null;
            // Only the first SID value is read; a missing SID leaves the DN null and no group is
            // fetched.
            String magSID = gcdObj.getStringValue(GCDAttributeId.MASTER_ADMIN_GROUP_SID, 0);
            if (magSID != null)
            {
                // The group is fetched through the current call's connection, and its
                // distinguished name replaces the SID as the value.
                Group mag = Factory.Group.fetchInstance(CallState.getCallContext().getConnection(), magSID, null);
                magDN = mag.get_DistinguishedName();
            }
            if (logger.isDetailTraceEnabled())
                logger.traceDetail("TenantRetriever.attributeToProperty() returning DN '" + 
                    magDN + "' from SID '" + magSID + "'.");
            selProp.setValue(magDN);
            // -2: the value has been set
            selProp.setColumnStatus(SelectedProperty.PROCESSED_PROPERTY);
            // Marking the column processed and building the property from the value set above
            // bypasses the superclass mapping for this property.
            return createPropertyWithValue(selProp.propertyInfo, selProp.getSettability(), selProp.getValue());
        }
        else
            return super.attributeToProperty(selProp, gcdObj, gcdProperty);
    }

}
