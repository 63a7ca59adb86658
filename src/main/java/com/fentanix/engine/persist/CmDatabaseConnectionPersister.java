package com.fentanix.engine.persist;

import com.fentanix.api.action.Create;
import com.fentanix.api.constants.DatabaseType;
import com.fentanix.api.constants.PropertyState;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.GlobalIdentity;
import com.fentanix.apiimpl.core.ObjectFactory;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.property.PropertiesImpl;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.gcd.GCD;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.retrieve.CmDatabaseConnectionRetriever;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Persist changes to DatabaseConnections.
 */
public class CmDatabaseConnectionPersister extends BaseGCDPersister
{ 
    public void reset()
    {
        super.reset();
    }

    protected Map getGCDPropertyMap()
    {
        return CmDatabaseConnectionRetriever.GCDProperties;
    }

    protected GCDObjectType getContainingCollectionType()
    {
        return GCDObjectType.DATABASE_CONNECTIONS;
    }

    protected void initializeNewObject(Create createAction)
    {
        super.initializeNewObject(createAction);

        // buildDatabaseConnection sets the same object type and replication flags, so keep both
        // paths in step.
        gcdObj.setObjectType(GCDObjectType.DATABASE_CONNECTION);
            
        /* Set Replication flags */
        gcdObj.setFlags(16L);
    }
    
    protected void preExecuteChange()
    {
        // On create, an absent or empty Site becomes a reference to the default site. This is done
        // before the base pre-change work so that work sees the filled-in value.
        if (executeChangeOp == ExecuteChangeOperation.CREATE)
        {
            if (!obj.getProperties().isPropertyPresent("Site") || obj.getProperties().get("Site").getState().equals(PropertyState.NO_VALUE))
            {
		        GlobalIdentity siteReference = ObjectFactory.getGlobalReference("Site", GCDHelper.getDefaultSiteId());
		        PropertiesImpl pi = obj.getProperties();
		        pi.putObjectValue("Site", siteReference);
            }
        }

        super.preExecuteChange();
    }

    /**
     * Deletion is refused with E_OBJECT_REFERENCED while any object store, isolated region or
     * event export store names this connection in the first value of its DATABASE_CONNECTION
     * attribute. The base delete runs only after all three scans pass.
     */
    protected void executeDelete()
    {
        // determine all object stores which are configured to use this database connection and fail if any are found
        // retrieve all object stores
        List dbcRefs = GCD.getCollectionByType(0, GCDObjectType.OBJECT_STORE);
        for (int i = 0; i < dbcRefs.size(); i++)
        {
            GCDObject gcdobj = (GCDObject)dbcRefs.get(i);
            Id dbcId = gcdobj.getIdValue(GCDAttributeId.DATABASE_CONNECTION, 0);
            // see if this object store refers to this database connection
            if (dbcId != null && dbcId.equals(obj.getObjectId()))
            {
                throw new EngineRuntimeException(ExceptionCode.E_OBJECT_REFERENCED, null);
            }
        }
        // also check isolated regions
        dbcRefs = GCD.getCollectionByType(0, GCDObjectType.ISOLATED_REGION);
        for (int i = 0; i < dbcRefs.size(); i++)
        {
            GCDObject gcdobj = (GCDObject)dbcRefs.get(i);
            Id dbcId = gcdobj.getIdValue(GCDAttributeId.DATABASE_CONNECTION, 0);
            // see if this isolated region refers to this database connection
            if (dbcId != null && dbcId.equals(obj.getObjectId()))
            {
                throw new EngineRuntimeException(ExceptionCode.E_OBJECT_REFERENCED, null);
            }
        }
        // also check Event Export Stores
        dbcRefs = GCD.getCollectionByType(0, GCDObjectType.EVENT_EXPORT_STORE);
        for (int i = 0; i < dbcRefs.size(); i++)
        {
            GCDObject gcdobj = (GCDObject)dbcRefs.get(i);
            Id dbcId = gcdobj.getIdValue(GCDAttributeId.DATABASE_CONNECTION, 0);
            // see if this event export store refers to this database connection
            if (dbcId != null && dbcId.equals(obj.getObjectId()))
            {
                throw new EngineRuntimeException(ExceptionCode.E_OBJECT_REFERENCED, null);
            }
        }
        
        // persist the deletion
        super.executeDelete();
    }
    

    /**
     * The JNDI checks run only on create or update, and only when at least one of the two JNDI
     * names is dirty.
     */
    protected void verifyProperties()
    {
        super.verifyProperties();
                
        if (executeChangeOp == ExecuteChangeOperation.CREATE || executeChangeOp == ExecuteChangeOperation.UPDATE)
        {
            PropertiesImpl pi = obj.getProperties();

            if (pi.isPropertyPresent("JNDIDataSource") && pi.get("JNDIDataSource").isDirty() 
                || pi.isPropertyPresent("JNDIXADataSource") && pi.get("JNDIXADataSource").isDirty())
            {
                // A property absent from the property set counts as null, which skips both its
                // uniqueness check and its connection test.
                String jndiDS = pi.isPropertyPresent("JNDIDataSource")
                                        ? pi.getStringValue("JNDIDataSource") : null;
                String jndiXADS = pi.isPropertyPresent("JNDIXADataSource")
                                        ? pi.getStringValue("JNDIXADataSource") : null;
                
                // check that there are no existing database connections which have the same jndi name for data sources
                List irs = GCD.getCollectionByType(0, GCDObjectType.DATABASE_CONNECTION);
                Iterator iter = irs.iterator();
                while (iter.hasNext())
                {
                    GCDObject dbConnection = (GCDObject)iter.next();
                    // ignore self
                    if (obj.getObjectId().equals(dbConnection.getId()))
                        continue;
                    
                    // Both names are compared whenever either is dirty, ignoring case. The local
                    // name is matched only against other connections' local names, and the XA name
                    // only against their XA names. Skipping self lets an object keep its own
                    // names.
                    if (jndiDS != null && jndiDS.equalsIgnoreCase(dbConnection.getStringValue(GCDAttributeId.LOCAL_TRANSACTION_JNDI_NAME, 0))
                        || jndiXADS != null && jndiXADS.equalsIgnoreCase(dbConnection.getStringValue(GCDAttributeId.GLOBAL_TRANSACTION_JNDI_NAME, 0)))
                    {
                        throw new EngineRuntimeException(ExceptionCode.E_NOT_UNIQUE, null, ExceptionContext.PERSIST_DATABASE_CONNECTION_NOT_UNIQUE, null);
                    }
                }

                // A connection test runs only for a name that changed. Any Throwable, checked or
                // not, becomes E_DATABASE_ERROR naming the property and its value.
                if (jndiDS != null && pi.get("JNDIDataSource").isDirty())
                {
                    try
                    {
                        // make sure that a connection can be obtained
                        CallState.getCallContext().isValidNonXADataSource(jndiDS);
                    }
                    catch (Throwable t)
                    {
                        // if connection cannot be obtained, throw invalid jndi name exception
                        throw new EngineRuntimeException(t, ExceptionCode.E_DATABASE_ERROR, null, ExceptionContext.PERSIST_INVALID_PROPERTY_VALUE, new Object [] {"JNDIDataSource", jndiDS});
                    }
                }

                if (jndiXADS != null && pi.get("JNDIXADataSource").isDirty())
                {
                    try
                    {
                        // The database type comes from the local data source name even when only
                        // the XA name changed. Both names are passed on for the schema check.
                        DatabaseType dbType = DBContext.determineDatabaseType(jndiDS, null);

                        // make sure that a connection can be obtained and that the default schema name is not null
                        ObjectStorePersister.getDefaultSchemaName(jndiDS, jndiXADS, dbType);
                    }
                    catch (Throwable t)
                    {
                        // if connection cannot be obtained, throw invalid jndi name exception
                        throw new EngineRuntimeException(t, ExceptionCode.E_DATABASE_ERROR, null, ExceptionContext.PERSIST_INVALID_PROPERTY_VALUE, new Object [] {"JNDIXADataSource", jndiXADS});
                    }
                }
                
                // On update, every object store that uses this connection must still validate its
                // schema against the current names. On failure the error names that store and
                // schema. Only EngineRuntimeException is rewrapped here.
                if (executeChangeOp == ExecuteChangeOperation.UPDATE)
                {
                    // make sure that the new jndi name is legitimate for all object stores which are configured to use
                    // this database connection.
                    
                    // retrieve all object stores
                    List dbcRefs = GCD.getCollectionByType(0, GCDObjectType.OBJECT_STORE);
                    for (int i = 0; i < dbcRefs.size(); i++)
                    {
                        GCDObject osObj = (GCDObject)dbcRefs.get(i);
                        Id dbcId = osObj.getIdValue(GCDAttributeId.DATABASE_CONNECTION, 0);
                        // see if this object store refers to this database connection
                        if (dbcId != null && dbcId.equals(obj.getObjectId()))
                        {
                            Id osId = osObj.getId();
                            String schemaName = osObj.getStringValue(GCDAttributeId.DATABASE_SCHEMA_NAME, 0);
                            try
                            {
                                DatabaseType dbType = DBContext.determineDatabaseType(jndiDS, null);
                                
                                // check the the specified schema is legitimately associated with the new DBC.
                                ObjectStorePersister.validateSchemaStoreId(jndiDS, jndiXADS, dbType, schemaName, osId);
                            }
                            catch (EngineRuntimeException ere)
                            {
                                String osName = GCDHelper.getName(osObj);
                                throw new EngineRuntimeException(ere, ExceptionCode.E_DATABASE_ERROR, null, ExceptionContext.PERSIST_CANT_VALIDATE_DATABASE_CONNECTION, new Object [] {osName, schemaName});
                            }
                        }
                    }
                    
                    // check whether the XA data source is being cleared
                    if (pi.isPropertyPresent("JNDIXADataSource") && pi.get("JNDIXADataSource").isDirty()
                        && pi.get("JNDIXADataSource").getState().equals(PropertyState.NO_VALUE))
                    {
                        // cannot clear XA data source if an object store is using this DBC
                        dbcRefs = GCD.getCollectionByType(0, GCDObjectType.OBJECT_STORE);
                        // Clearing the XA name is rejected with E_CONSTRAINT_VIOLATED while any
                        // object store or isolated region uses this connection.
                        for (int i = 0; i < dbcRefs.size(); i++)
                        {
                            GCDObject osObj = (GCDObject)dbcRefs.get(i);
                            Id dbcId = osObj.getIdValue(GCDAttributeId.DATABASE_CONNECTION, 0);
                            // see if this object store refers to this database connection
                            if (dbcId != null && dbcId.equals(obj.getObjectId()))
                            {
                                throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED, null, ExceptionContext.PERSIST_MISSING_XA_DATA_SOURCE, null);
                            }
                        }
                        
                        // also check isolated regions
                        dbcRefs = GCD.getCollectionByType(0, GCDObjectType.ISOLATED_REGION);
                        for (int i = 0; i < dbcRefs.size(); i++)
                        {
                            GCDObject irObj = (GCDObject)dbcRefs.get(i);
                            Id dbcId = irObj.getIdValue(GCDAttributeId.DATABASE_CONNECTION, 0);
                            // see if this isolated region refers to this database connection
                            if (dbcId != null && dbcId.equals(obj.getObjectId()))
                            {
                                throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED, null, ExceptionContext.PERSIST_MISSING_XA_DATA_SOURCE, null);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Helper method to create the database connection record.
     * 
     * @param siteId Site id on which this DBC is to be created. 
     * @param jndiDSName JNDI data source name. 
     * @param jndiXADSName JNDI XA data source name.  Can be null. 
     * @param validateDataSource Validate against the database during creation. 
     * @return a GCDObject with the validated properties for the database connection.
     */
    public static GCDObject buildDatabaseConnection(
    	Id siteId, 
    	String jndiDSName, 
    	String jndiXADSName,
    	boolean validateDataSource)
    {
   		// Only the local data source is tested here, and a failure reports E_BAD_VALUE rather than
   		// E_DATABASE_ERROR. No uniqueness check against existing connections is made.
   		if(validateDataSource)
   		{
   			try
   			{
   				// make sure that a connection can be obtained
   				CallState.getCallContext().isValidNonXADataSource(jndiDSName);
   			}
   			catch (Throwable t)
   			{
   				// if connection cannot be obtained, throw invalid jndi name exception
   				throw new EngineRuntimeException(t, ExceptionCode.E_BAD_VALUE, null, ExceptionContext.PERSIST_INVALID_PROPERTY_VALUE, new Object [] {"JNDIDataSource", jndiDSName});
   			}
   		}
   		
        GCDObject dbc = new GCDObject();

        dbc.setObjectType(GCDObjectType.DATABASE_CONNECTION);

        /* Set Replication flags */
        dbc.setFlags(16L);
        
        // Each call makes a new random id, so two calls with the same names yield two distinct
        // records.
        dbc.putIdValue(GCDAttributeId.OBJECT_ID, Id.createId());

        // The display name is the local JNDI name. A null XA name is stored as given.
        dbc.putStringValue(GCDAttributeId.DISPLAY_NAME, jndiDSName);
        
        dbc.putStringValue(GCDAttributeId.LOCAL_TRANSACTION_JNDI_NAME, jndiDSName);
        
        dbc.putStringValue(GCDAttributeId.GLOBAL_TRANSACTION_JNDI_NAME, jndiXADSName);

        dbc.putIdValue(GCDAttributeId.SITE, siteId);

        // Runs last, on the fully populated record, using the caller's short name.
        GCD.manageSystemProperties(true, dbc, CallState.getCallContext().getSecurityContext().getShortName());

        return dbc;
    }
}
