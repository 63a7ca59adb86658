package com.fentanix.engine.upgrade.db;

import com.fentanix.api.util.Id;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.dbpersist.DBStatementBase;
import com.fentanix.engine.gcd.GCD;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObject;

/**
 * Upgrades 5.1.0 to 5.1.1.
 */
public class UpgradeSchema510To511 extends UpgradeDb
{	
	private UpgradeSchema upgradeSchema = null;    
    protected UpgradeSchema510To511(String objectStoreName, DBContext dbContext, String inRevisionPrefix)
    {
    	super(objectStoreName, dbContext, inRevisionPrefix);
        
        upgradeSchema = UpgradeSchema.getInstance(objectStoreName, dbContext, inRevisionPrefix);
    }

    public static UpgradeSchema510To511 getInstance(String objectStoreName, DBContext dbContext, String inRevisionPrefix)
    {
        UpgradeSchema510To511 upgradeSchema510To511 = null;
        if (needsCreateInstance(dbContext, inRevisionPrefix, UpgradeSchema510To511.class))
        {
        	upgradeSchema510To511 = new UpgradeSchema510To511(objectStoreName, dbContext, inRevisionPrefix);
        }

        return getInstance(dbContext, inRevisionPrefix, UpgradeSchema510To511.class, upgradeSchema510To511);
    }
    
    /**
     * This method executes the 5.1.0 to 5.1.1 schema changes.
     */
    public void miscSchemaChange510To511()
    {
		//populate DDState table
		Id osId = dbContext.getObjectStoreId();
		// There is no where clause, so every DDState row gets this store id and epoch 0.
		Object[] bindingValues = new Object[] { osId, 0 };
		String updateSQL = "UPDATE " + dbContext.getQualifiedDBObjectName("DDState") + " SET store_id=?, subscription_epoch=?";
		
		upgradeSchema.executeDataChangeWithBinding(updateSQL, bindingValues);
		
		GCDObject osObject = GCDHelper.getObject(osId);
		// -1 is returned when the attribute is unset. Only then is it set to 1, and an existing
		// value is kept.
		int summaryType = osObject.getIntegerValue(GCDAttributeId.CBR_SUMMARY_TYPE, 0, -1);
		if (summaryType == -1)
		{
			//set the CBR summary type to 1 when it is not set, locking the GCD first
	        GCD.lockGCD();
	        
	        //update object properties
	        osObject.setValue(GCDAttributeId.CBR_SUMMARY_TYPE, 1, 0);
	        // The object is written back after GCD.lockGCD has been called.
	        GCD.replaceObject(osObject, GCDHelper.getSecurityConfigurationUsername(null));			
		}
		
		//setup refcount tables for any sis enabled storage classes
		applyCompressionSisUpdates();		
		
		//drop the I_INDEXREQUESTS52 and I_INDEXREQUESTS53 indices on the IndexRequests table
		upgradeSchema.dropIndex(dbContext.getQualifiedDBObjectName("IndexRequests"), "I_INDEXREQUESTS52");
		upgradeSchema.dropIndex(dbContext.getQualifiedDBObjectName("IndexRequests"), "I_INDEXREQUESTS53");
		
		//Set home_id to ZERO_ID in IndexRequests rows whose index_area_id is ZERO_ID
		bindingValues[0] = Id.ZERO_ID;
		bindingValues[1] = Id.ZERO_ID;
		updateSQL = "UPDATE " + dbContext.getQualifiedDBObjectName("IndexRequests") + " SET home_id=? WHERE index_area_id=?";
		upgradeSchema.executeDataChangeWithBinding(updateSQL,bindingValues);
	}

	private void applyCompressionSisUpdates() {
		//setup refcount tables for any sis enabled storage classes
		//iterate through storage classes and find ones that have a refcount table
		DBStatement stmt = new DBStatement(dbContext);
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
		//add compressed_size column if necessary
		if(!upgradeSchema.columnExists(tableName, "compressed_size"))
		{
			// The column is added only when missing, so an existing compressed_size column is left
			// as is.
			upgradeSchema.addSimpleColumn(tableName, "compressed_size", DBStatementBase.DATATYPE_INTEGER64, 0);
		}
	}	

}
