package com.fentanix.engine.upgrade.db;

import com.fentanix.api.admin.FixedStorageArea;
import com.fentanix.api.collection.StorageAreaSet;
import com.fentanix.api.constants.DeviceRetentionMode;
import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.core.Domain;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.core.StorageAreaImpl;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.dbpersist.DBStatementBase;
import com.fentanix.engine.dbpersist.DBStatementUpdate;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.persist.RetentionHelper;

import java.util.Iterator;

/**
 * Upgrades 5.0.0 to 5.0.1. Schema and data changes run in miscSchemaChange500To501, and fixed
 * storage areas are revalidated in postLoadMisc.
 */
public class UpgradeSchema500To501 extends UpgradeDb
{	
	private UpgradeSchema upgradeSchema = null;    
    protected UpgradeSchema500To501(String objectStoreName, DBContext dbContext, String inRevisionPrefix)
    {
    	super(objectStoreName, dbContext, inRevisionPrefix);
        
        upgradeSchema = UpgradeSchema.getInstance(objectStoreName, dbContext, inRevisionPrefix);
    }

    public static UpgradeSchema500To501 getInstance(String objectStoreName, DBContext dbContext, String inRevisionPrefix)
    {
        UpgradeSchema500To501 upgradeSchema500To501 = null;
        if (needsCreateInstance(dbContext, inRevisionPrefix, UpgradeSchema500To501.class))
        {
        	upgradeSchema500To501 = new UpgradeSchema500To501(objectStoreName, dbContext, inRevisionPrefix);
        }

        return getInstance(dbContext, inRevisionPrefix, UpgradeSchema500To501.class, upgradeSchema500To501);
    }
    
    /**
     * This method executes the 5.0.0 to 5.0.1 schema changes.
     */
    public void miscSchemaChange500To501()
    {
		// Clear global_prop_id on system-owned property definitions.
		Object[] bindingValues = new Object[] { Boolean.TRUE };
		// The is-not-null filter makes a rerun touch no rows. Only system-owned definitions lose
		// their global_prop_id.
		String updateSQL = "UPDATE " + dbContext.getQualifiedDBObjectName("PropertyDefinition") + 
		" SET global_prop_id=null" +
		" WHERE sys_owned_bool=? and global_prop_id is not null";		
		upgradeSchema.executeDataChangeWithBinding(updateSQL, bindingValues);
		
		//Remove the WORKQUEUE table
		String tableName = "WorkQueue";
        // The WorkQueue column definitions are removed before the table itself.
        upgradeSchema.dropTableColumnDefinition(tableName);
        upgradeSchema.dropTableIfExists(tableName, false);

        DBStatementUpdate update = new DBStatementUpdate(dbContext);
        try
        {

        	//make the versionable class definition a subclass of the replicable class definition
        	update.setTableName("ClassDefinition");
        	// This adds a second binding. The new superclass id is bound before the object id in
        	// the where clause.
        	update.appendUpdateClause("superclass_id = ?");
        	update.addUpdateInBinding(Constants.Class_ReplicableClassDefinition);
        	update.appendWhereClauseWithBinding("object_id = ?", Constants.Class_VersionableClassDefinition);
        	update.execute();
        }
        finally
        {
        	update.close();
        }
		
		upgradeSchema.createSequence(dbContext, "ScfSequence",DBStatementBase.DATATYPE_INTEGER32);

		//initialize master key if necessary
		ObjectStoreCache.initializeMasterKey(dbContext);

		//Make sure we apply the SIS updates needed for encryption
		applyEncryptionSisUpdates();
		
	}

	private void applyEncryptionSisUpdates() {
		//setup Content table
		upgradeSchema.resizeStringColumn("Content", "element_id", 48, true);
		
		//setup ContentUpload table
		upgradeSchema.resizeStringColumn("ContentUpload", "element_id", 48, true);
		
		//setup refcount tables for any sis enabled storage classes
		//iterate through storage classes and find ones that have a refcount table
		DBStatement stmt = new DBStatement(dbContext);
		// Storage classes without a refcount table are filtered out. Each refcount table is
		// altered while the result is still open.
		stmt.addSQL("SELECT sis_table_name FROM " + stmt.getQualifiedDBObjectName("StorageClass") + " WHERE sis_table_name IS NOT NULL");
		try
		{
			DBResult result = stmt.execute();
			
			while (result.nextRow())
			{
				String tableName = result.getString(0);
				
				//ALTER the sis refcount tables
				upgradeRefcountTable(tableName);
			}
		}
		finally
		{
			stmt.close();
		}
	}    

	private void upgradeRefcountTable(String tableName)
	{
		//increase the size of "content_sig" column to 36
		upgradeSchema.resizeBinaryColumn(tableName, "content_sig", 36, true, false);

		//add scf_data column if necessary
		if(!upgradeSchema.columnExists(tableName, "scf_data"))
		{
			// The column is added only when missing, so a rerun leaves an existing scf_data column
			// as is.
			upgradeSchema.addSimpleColumn(tableName, "scf_data", DBStatementBase.DATATYPE_BINARY, 32);
		}
	}

	

	public void postLoadMisc() 
	{
		// Validate the retention mode of all fixed storage areas and save them.
		Id osId = GCDHelper.getObjectStoreId(objectStoreName);
		
		// This needs a current call context to supply the domain for the API fetch.
		Domain domain = CallState.getCallContext().getDomain();
        ObjectStore objectStore = Factory.ObjectStore.fetchInstance(domain,osId,null);
		StorageAreaSet sas=objectStore.get_StorageAreas();
		// A null set means there is nothing to validate.
		if (sas == null)
		{
			return;
		}
		Iterator storageAreas = sas.iterator();
		
		while(storageAreas != null && storageAreas.hasNext())
		{
			StorageAreaImpl storageArea=(StorageAreaImpl)storageAreas.next();

			if(! (storageArea instanceof FixedStorageArea)) 
			{
				continue;
			}
			
			// Skip validation when the retention mode is already ALIGNED or NOT_ALIGNED.
			boolean skipValidation = false;
			FixedStorageArea fsa = (FixedStorageArea)storageArea;			
			// If the property is not present, the area is validated.
			if (fsa.getProperties().isPropertyPresent("CmDeviceRetentionMode"))
			{
				DeviceRetentionMode rtm = fsa.get_CmDeviceRetentionMode();
				if (rtm != null && (rtm.equals(DeviceRetentionMode.ALIGNED) || rtm.equals(DeviceRetentionMode.NOT_ALIGNED)))
				{
					skipValidation = true;
					
					if (logger.isSummaryTraceEnabled())
					{
						logger.traceSummary("Skipping retention mode validation on fixed storage area: '" + fsa.get_DisplayName() + "'...");
					}										
				}
			}
			
			if (!skipValidation)
			{
				RetentionHelper.validateRetentionMode(storageArea,osId,false,true);
				// Each validated area is saved with REFRESH, one save per area.
				storageArea.save(RefreshMode.REFRESH);
			}			
			
		}
	}

}
