/*
 * Serves database connection objects from the Global Configuration Datastore. A static table maps
 * property names to GCD attribute ids and value types, and getGCDPropertyMap and getObjectType
 * expose that table and the connection object type. For a tenant domain only the tenant's own
 * connection is listed. DatabaseType is computed from the two JNDI names rather than read as
 * stored. References from object stores, isolated regions, event export stores and tenants resolve
 * to a connection id read from the parent's GCD attribute.
 */
package com.fentanix.engine.retrieve;

import com.fentanix.api.constants.DatabaseType;
import com.fentanix.api.constants.DomainType;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.DomainContext;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.gcd.GCDAttribute;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.PropertyInfo;
import com.fentanix.engine.util.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fetches information about a database connection from the Global Configuration
 * Datastore (GCD).
 * 
 * @exclude
 */
public class CmDatabaseConnectionRetriever extends BaseGCDRetriever
{

    /**
     * Map of GCD properties.
     */
    public static final Map GCDProperties;

    private static final Logger logger = Logger.getLogger(CmDatabaseConnectionRetriever.class, SubSystem.Engine);

    // sets up the GCDProperties map
    static
    {

        // Built once at class load and shared by every instance. Each entry pairs a GCD attribute
        // id with the Java type of its value. Site has a null type, and the placeholders have
        // neither id nor type.
        GCDProperties = new HashMap();
        
        // standard metadata
        GCDProperties.put("Id", new GCDHelper.GCDProperty(GCDAttributeId.OBJECT_ID, Id.class));
        GCDProperties.put("Creator", new GCDHelper.GCDProperty(GCDAttributeId.CREATOR, String.class));
        GCDProperties.put("DateCreated", new GCDHelper.GCDProperty(GCDAttributeId.DATE_CREATED, Date.class));
        GCDProperties.put("DateLastModified", new GCDHelper.GCDProperty(GCDAttributeId.DATE_LAST_MODIFIED, Date.class));
        GCDProperties.put("LastModifier", new GCDHelper.GCDProperty(GCDAttributeId.LAST_MODIFIER, String.class));
        GCDProperties.put("DisplayName", new GCDHelper.GCDProperty(GCDAttributeId.DISPLAY_NAME, String.class));
        GCDProperties.put("DescriptiveText", new GCDHelper.GCDProperty(GCDAttributeId.DESCRIPTION, String.class));        
        GCDProperties.put("Site", new GCDHelper.GCDProperty(GCDAttributeId.SITE, null));
        
        // interesting properties
        GCDProperties.put("JNDIDataSource", new GCDHelper.GCDProperty(GCDAttributeId.LOCAL_TRANSACTION_JNDI_NAME, String.class));
        GCDProperties.put("JNDIXADataSource", new GCDHelper.GCDProperty(GCDAttributeId.GLOBAL_TRANSACTION_JNDI_NAME, String.class));
        GCDProperties.put("DatabaseType", new GCDHelper.GCDProperty(GCDAttributeId.DATABASE_TYPE, Integer.class));

        // Not supported on database connections -- we just need placeholders for them.
        GCDProperties.put("ObjectStores", new GCDHelper.GCDProperty(null, null));
        GCDProperties.put("IsolatedRegions", new GCDHelper.GCDProperty(null, null));
        GCDProperties.put("EventExportStores", new GCDHelper.GCDProperty(null, null));
    }
    
    /**
     * Gets the map of GCD properties.
     * 
     * @return the GCDProperties
     */
    public Map getGCDPropertyMap()
    {
        return CmDatabaseConnectionRetriever.GCDProperties;
    }

    /**
     * Gets the GCD object type.
     * 
     * @return the GCD object type of this retriever
     */
    public GCDObjectType getObjectType()
    {
    	return GCDObjectType.DATABASE_CONNECTION;
    }

    /**
     * Gets a List of GCD objects that should be included in the query, given the domain context.
     * 
     * @param domCtx the context of the operation
     * @return a list of GCDObjects
     */
    protected List getGCDCollectionEntries(DomainContext domCtx)
    {
    	// A tenant sees at most one entry: the connection named by the tenant's
    	// DATABASE_CONNECTION attribute. The list is empty when the tenant object is missing or
    	// getObjectNoError finds no connection. Other domain types use the base listing.
    	if (domCtx.getDomainType().equals(DomainType.TENANT))
        {
            ArrayList entries = new ArrayList();
            
            GCDObject tenantObj = GCDHelper.getTenantObject(domCtx.getId());
            if (tenantObj != null)
            {
                // Index 0 takes the first value of the attribute.
                Id dbcId = tenantObj.getIdValue(GCDAttributeId.DATABASE_CONNECTION, 0);
                GCDObject tenantDBC = GCDHelper.getObjectNoError(dbcId);
                if (tenantDBC != null)
                    entries.add(tenantDBC);
            }
            
            return entries;
        }

        return super.getGCDCollectionEntries(domCtx);
    }

    /**
     * Translates a GCD attribute to a Property.
     * 
     * @param selProp the SelectedProperty to convert
     * @param gcdObj the GCDObject containing the Attribute
     * @param gcdProperty the GCDHelper.GCDProperty corresponding to the attribute
     * @return the Property that was produced
     */   
    protected PropertyImpl attributeToProperty(SelectedProperty selProp,              
                                               GCDObject gcdObj,
                                               GCDHelper.GCDProperty gcdProperty)
    {
        if (selProp.propertyInfo.getPrimaryId().equals(Constants.Prop_DatabaseType))
        {
            // The type is derived from the local and XA JNDI names, so the DATABASE_TYPE attribute
            // mapped above is not consulted on this path.
            String jndiDataSource = gcdObj.getStringValue(GCDAttributeId.LOCAL_TRANSACTION_JNDI_NAME, 0);
            String jndiXADataSource = gcdObj.getStringValue(GCDAttributeId.GLOBAL_TRANSACTION_JNDI_NAME, 0);
        	
            Integer propVal = null;

            try
            {
                DatabaseType dbType = DBContext.determineDatabaseType(jndiDataSource, jndiXADataSource);
                propVal = dbType.getValue();
            }
            catch(EngineRuntimeException ere)
            {
            	// A failure to determine the type is logged, and the property gets null instead of
            	// failing the fetch.
            	logger.warn("The following error was encountered while trying to determine the DatabaseType for DatabaseConnection '" + GCDHelper.getName(gcdObj) + "'.  A null property value will be returned.", ere);
            }
            
        	// The value is set on the selection and marked processed, and is also returned wrapped
        	// as a property.
        	PropertyImpl propImpl =  createPropertyWithValue(selProp.propertyInfo, selProp.getSettability(), propVal);

        	selProp.setValue(propVal);
            selProp.setColumnStatus(SelectedProperty.PROCESSED_PROPERTY);

        	return propImpl;
        }
       
        return super.attributeToProperty(selProp, gcdObj, gcdProperty);
    }

	protected Id getIdFromParentReference(Id objectId, ClassInfo parentClass, PropertyInfo pi)
	{
		// Handles DatabaseConnection on object stores, isolated regions, event export stores and
		// tenants, plus SourceDatabaseConnection on event export stores. Any other reference, or a
		// null pi, goes to the base lookup.
		if (pi != null && 
				(
					(
						(Constants.Class_ObjectStore.equals(parentClass.getClassId()) ||
						 Constants.Class_IsolatedRegion.equals(parentClass.getClassId()) ||
						 Constants.Class_CmEventExportStore.equals(parentClass.getClassId()) ||
						 Constants.Class_CmTenant.equals(parentClass.getClassId()) ) &&
                        pi.getPrimaryId().equals(Constants.Prop_DatabaseConnection)
					) ||
				    (
					    Constants.Class_CmEventExportStore.equals(parentClass.getClassId()) &&
					    pi.getPrimaryId().equals(Constants.Prop_SourceDatabaseConnection)
				    )
				)
		   )
		{		
			Id dbcId = null;
			GCDObject parentObj = GCDHelper.getObject(objectId);

			if (parentObj != null)
			{
				GCDAttribute attr;
				// SourceDatabaseConnection reads PE_DB_CONNECTION instead.
				if (pi.getPrimaryId().equals(Constants.Prop_DatabaseConnection))
				{
					attr = parentObj.getAttribute(GCDAttributeId.DATABASE_CONNECTION);
				}
				else
				{
					attr = parentObj.getAttribute(GCDAttributeId.PE_DB_CONNECTION);
				}
				
				if (attr != null)
				{
					dbcId = attr.getIdValue(0);
				}
			}
					
			// Null when the parent object or its attribute is absent. Otherwise it is the
			// attribute's first id value.
			return dbcId;
		}

		return super.getIdFromParentReference(objectId, parentClass, pi);
	}    
    
}
