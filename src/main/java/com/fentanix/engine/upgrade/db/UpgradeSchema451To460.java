package com.fentanix.engine.upgrade.db;

import com.fentanix.api.constants.DatabaseType;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBInBindingList;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.dbpersist.DBStatementBase;
import com.fentanix.engine.dbpersist.DBStatementUpdate;
import com.fentanix.engine.queueitem.AsyncUpgrade;
import com.fentanix.engine.schema.TableDef;

import java.util.ArrayList;
import java.util.List;

/**
 * Upgrades an object store schema from 4.5.1 to 4.6.0. On Oracle, the date-to-timestamp conversion
 * is split between a primary pass and timestampUpgradeAlternateLock.
 */
public class UpgradeSchema451To460 extends UpgradeDb
{	
	private UpgradeSchema upgradeSchema = null;    
    protected UpgradeSchema451To460(String objectStoreName, DBContext dbContext, String inRevisionPrefix)
    {
    	super(objectStoreName, dbContext, inRevisionPrefix);
        
        // All DDL below goes through this shared UpgradeSchema helper for the same object store,
        // context and revision prefix.
        upgradeSchema = UpgradeSchema.getInstance(objectStoreName, dbContext, inRevisionPrefix);
    }

    public static UpgradeSchema451To460 getInstance(String objectStoreName, DBContext dbContext, String inRevisionPrefix)
    {
        UpgradeSchema451To460 upgradeSchema451To460 = null;
        // An instance is built only when needsCreateInstance allows it. Otherwise null is passed
        // on, and getInstance decides what is returned.
        if (needsCreateInstance(dbContext, inRevisionPrefix, UpgradeSchema451To460.class))
        {
        	upgradeSchema451To460 = new UpgradeSchema451To460(objectStoreName, dbContext, inRevisionPrefix);
        }

        return getInstance(dbContext, inRevisionPrefix, UpgradeSchema451To460.class, upgradeSchema451To460);
    }

    /**
     * This method executes the schema changes that have to be made
     * before the other 4.5.1 to 4.6.0 schema changes.
     */
    public void miscSchemaChangePre451To460()
    {
	    DatabaseType dbType = dbContext.getDBType();
	    
	    //Move the Event table aside if it has more than 500k rows and no audit_sequence column yet.
	    if (DatabaseType.MSSQL.equals(dbType))
	    {
	    	String tableName = "Event";
	    	// The check on audit_sequence means a rerun after the column exists skips the rename
	    	// entirely.
	    	if (!upgradeSchema.columnExists(tableName, "audit_sequence"))
	    	{
	    		boolean deleteForced = tooManyRows(tableName, "object_id", 500000L, 30, dbContext, logger);
	    		if (deleteForced)
	    		{	    			
	    			// The rename must come before createTableIfNotExists. Otherwise Event would
	    			// still exist and no new table would be made. The old rows stay in
	    			// LegacyEvent.
	    			String sql = "exec sp_rename 'Event', 'LegacyEvent'";
	    			upgradeSchema.executeSchemaChange(dbContext,  sql);
	    			new AsyncUpgrade(dbContext, "auto-upgrader").execute(8);
	    			
	    			//Create a new Event table in place of the renamed one
	    			upgradeSchema.createTableIfNotExists("Event", false, true);
	    		}
	    	}	    	
	    }
    }

    /**
     * This method executes the remaining 4.5.1 to 4.6.0 schema changes.
     */
    public void miscSchemaChange451To460()
    {
    	DatabaseType dbType = dbContext.getDBType();
	    
	    if (DatabaseType.MSSQL.equals(dbType))
	    {
	    	//drop the CISEQUENCE table
	    	upgradeSchema.dropTableIfExists("CISEQUENCE", false);
	    }
	    
	    if (DatabaseType.DB2.equals(dbType))
	    {
	    	//Alter the table to indicate that the table is either empty or that the cardinality is small
	    	String sql = "ALTER TABLE " +  dbContext.getQualifiedDBObjectName("IndexRequests") + " VOLATILE CARDINALITY";
	    	upgradeSchema.executeSchemaChangeInDdl(sql);
	    	
	    	//Alter the table to indicate that the table is either empty or that the cardinality is small
	    	sql = "ALTER TABLE " +  dbContext.getQualifiedDBObjectName("ContentQueue") + " VOLATILE CARDINALITY";
	    	upgradeSchema.executeSchemaChangeInDdl(sql);
	    	
	       	//Alter the table to indicate that the table is either empty or that the cardinality is small
	    	sql = "ALTER TABLE " +  dbContext.getQualifiedDBObjectName("ReplicationQueue") + " VOLATILE CARDINALITY";
	    	upgradeSchema.executeSchemaChangeInDdl(sql);	    	
	    }
	    
	    //Resize these string columns to 1333 on Oracle
	    if (DatabaseType.ORACLE.equals(dbType))
	    {    		
	    	upgradeSchema.resizeStringColumn("GlobalPropertyDef", "default_string", 1333);
	    	upgradeSchema.resizeStringColumn("PropertyDefinition", "default_string", 1333);
	    	upgradeSchema.resizeStringColumn("ListOfString", "element_value", 1333);	    	
	    	upgradeSchema.resizeStringColumn("LocalizedString", "text", 1333);
	    	upgradeSchema.resizeStringColumn("DocumentState", "state_name", 1333);
	    }	    
	    
	    // Only rows still at settability 2 become 0, so a rerun changes nothing. The variable is
	    // reused for all three updates.
	    DBStatementUpdate stmtUpdate = new DBStatementUpdate(dbContext);
        try
        {
            stmtUpdate.setTableName("PropertyDefinition");
            stmtUpdate.appendUpdateClause("settability = 0");
            stmtUpdate.appendWhere("settability = 2");
            stmtUpdate.appendWhereClauseWithBinding("primary_id = ?", Constants.Prop_StoragePolicy);
            stmtUpdate.execute();
            stmtUpdate.close();
            
            stmtUpdate = new DBStatementUpdate(dbContext);
            stmtUpdate.setTableName("PropertyDefinition");
            stmtUpdate.appendUpdateClause("settability = 0");
            stmtUpdate.appendWhere("settability = 2");
            stmtUpdate.appendWhereClauseWithBinding("primary_id = ?", Constants.Prop_SecurityProxyType);
            stmtUpdate.execute();
            stmtUpdate.close();          
            
            //Remove the copy_to_reservation flag for the replication group property.
            stmtUpdate = new DBStatementUpdate(dbContext);
            stmtUpdate.setTableName("PropertyDefinition");
            // There is no settability filter here, so the flag is cleared whatever its current
            // value.
            stmtUpdate.appendUpdateClause("copy_to_reservation = 0");            
            stmtUpdate.appendWhereClauseWithBinding("primary_id = ?", Constants.Prop_ReplicationGroup);
            stmtUpdate.execute();
            
        }
        finally
        {
            stmtUpdate.close();
        }
	    
	    //We need to reset sup_user_props for ObjectChangeEvent class.
        stmtUpdate = new DBStatementUpdate(dbContext);
        try
        {
        	stmtUpdate.setTableName("ClassDefinition");
        	stmtUpdate.appendUpdateClause("sup_user_props = 1");                
        	//set ObjectChangeEvent and its direct subclasses to true
        	DBInBindingList objectChangeEventIds = new DBInBindingList();
        	objectChangeEventIds.add(Constants.Class_ObjectChangeEvent);
        	// The same id is added twice because the where clause has two placeholders. One
        	// matches the class itself, the other its direct subclasses. Deeper subclasses are not
        	// matched.
        	objectChangeEventIds.add(Constants.Class_ObjectChangeEvent);
        	stmtUpdate.setWhereClauseWithBindings("object_id = ? OR superclass_id = ?", objectChangeEventIds);
        	stmtUpdate.execute();
        }
        finally
        {
        	stmtUpdate.close();
        }
	    
		//If any audit definition has no enabled_bool value, set enabled_bool on all of them
		String auditDefinitionTable = "AuditDefinition";
		// One null enabled_bool is enough to trigger the update. The update has no where clause,
		// so every row is set to 1, including rows that held 0.
		if (dbContext.checkExists(auditDefinitionTable, "enabled_bool is null", null))
		{
	        stmtUpdate = new DBStatementUpdate(dbContext);
	        try
	        {
	            stmtUpdate.setTableName(auditDefinitionTable);
	            stmtUpdate.appendUpdateClause("enabled_bool = 1");            
	            stmtUpdate.execute();
	        }
	        finally
	        {
	            stmtUpdate.close();
	        }				
		}

		upgradeSchema.createSequence(dbContext, "AuditSequence", DBStatementBase.DATATYPE_INTEGER64);
		
		// Only tables outside tablesUsingAlternateLock are converted here. The listed tables are
		// left to timestampUpgradeAlternateLock.
		if (DatabaseType.ORACLE.equals(dbType)) {
			timestampUpgradePrimaryLock();
		}
	}
    
    /** The tables whose timestamp upgrade is done separately in timestampUpgradeAlternateLock. */
	private static final ArrayList<String> tablesUsingAlternateLock;
    static {
    	// Names are upper case because timestampUpgrade compares them against
    	// tableName.toUpperCase().
    	tablesUsingAlternateLock = new ArrayList<String>();
    	tablesUsingAlternateLock.add("QUEUEITEM");
    	tablesUsingAlternateLock.add("PROPERTYDEFINITION");
    	tablesUsingAlternateLock.add("CLASSDEFINITION");
    	tablesUsingAlternateLock.add("AUDITDEFINITION");
    	tablesUsingAlternateLock.add("EVENT");
    }
    
	private void timestampUpgradePrimaryLock() {
		DatabaseType dbType = dbContext.getDBType();
		// The Oracle check is repeated so a call on another database does nothing.
		if (!DatabaseType.ORACLE.equals(dbType))
			return;

		timestampUpgrade(true, null);
	}

	// Converts the date columns of the alternate lock tables
	// (Event, QueueItem, PropertyDefinition, ClassDefinition, AuditDefinition)
	// to timestamp on Oracle.
	public void timestampUpgradeAlternateLock() {
		DatabaseType dbType = dbContext.getDBType();
		if (!DatabaseType.ORACLE.equals(dbType))
			return;

		/**
		 * if Event and ClassDefinition already have been upgraded to use
		 * timestamp, then this upgrade step has been done.
       **/
		boolean eventHasTimestamp = hasTimestamp("Event", "create_date");
		// ClassDefinition's create_date is the only check for the non-Event tables. QueueItem,
		// PropertyDefinition and AuditDefinition are not checked separately.
		boolean othersHaveTimestamp = hasTimestamp("ClassDefinition", "create_date");
		if (eventHasTimestamp && othersHaveTimestamp) {
			if (logger.isDetailTraceEnabled()) {
				logger.traceDetail("Oracle TIMESTAMP upgrade has already taken place - skipping alternate lock tables (Event, QueueItem, etc.).");
			}
			return;
		}
		
		/**
		 * If the Event table has not been converted yet and has more than 500k rows,
		 * it is left for the DBA to convert.
       **/		
		boolean deleteForced = false;
		// deleteForced stays false when Event is already converted, so the index drop and rebuild
		// run only for an unconverted Event.
		if (!eventHasTimestamp)
		{
			deleteForced = tooManyRows("Event", "object_id", 500000L, 30, dbContext, logger);
			if (!deleteForced)
			{
	            //We need to drop the following indices as they prevent modification of the column.
	            // ORA-30556: functional index is defined on the column to be modified
	            upgradeSchema.dropIndex("Event", "I_Event48");                
	            upgradeSchema.dropIndex("Event", "I_Event83");                
			}
			else
			{
				/**
				 * The Event table is too large to convert here; the DBA has to
				 * convert it and fix its indices.
				 **/
				logger.error( "DBA should manually drop indices I_Event48 and I_Event83, convert date column to timestamp and recreate them on Event table.");
			}
		}

		// Event is skipped when it is already converted or left to the DBA. The other alternate
		// lock tables are still converted either way.
		timestampUpgrade(false, (deleteForced || eventHasTimestamp) ? "Event" : null);
		
		// Indices are recreated only in the case where they were dropped above.
		if (!deleteForced && !eventHasTimestamp)
		{
			TableDef theTableDef = null;
			List tableDefs = this.tableMetadata.getTableDefs();
			// The name match ignores case. If no Event definition is found, theTableDef stays null
			// and is still passed to createIndices.
			for(Object tableDefObject:tableDefs) {
				TableDef tableDef = (TableDef)tableDefObject;
				if("Event".equalsIgnoreCase(tableDef.getName())) {
					theTableDef = tableDef;
					break;
				}
			}
			upgradeSchema.createIndices(theTableDef, false);
		}
	}
    	
	private boolean hasTimestamp(String tableName, String columnName) {

		boolean hasTimestamp = false;
		// Names are upper-cased to match how Oracle's dictionary stores unquoted identifiers.
		String sqlCheckDataType = "SELECT data_type FROM all_tab_columns WHERE table_name = "
				+ "'" + tableName.toUpperCase() + "'"
				+ " AND column_name = '" + columnName.toUpperCase() + "'"
				+ " AND owner = '" + dbContext.getSchemaName().toUpperCase()
				+ "'";
		DBStatement stmt = new DBStatement(dbContext);
		try {
			stmt.addSQL(sqlCheckDataType);
			DBResult result = stmt.execute();
			// With no row, the result is false. Only the first row is read.
			if (result.nextRow()) {
				String dataType = result.getString(0);
				// startsWith also accepts types with precision, e.g. TIMESTAMP(6).
				if (dataType != null && dataType.toUpperCase().startsWith("TIMESTAMP")) {
					hasTimestamp = true;
				}
			}
		}
		finally {
			stmt.close();
		}

		return hasTimestamp;

	}

	/**
	 * With primaryLock true, every datatype 3 column outside the alternate list is converted. With
	 * false, only columns in listed tables are. A non-blank tableToSkip excludes one table,
	 * matched ignoring case.
	 */
	private void timestampUpgrade(boolean primaryLock, String tableToSkip) {

		DBStatement stmt = new DBStatement(dbContext);
		// Select the table and column names of all
		// column definitions with column_datatype 3.

		String select = "SELECT DISTINCT t.table_name, c.column_name FROM "
            + stmt.getQualifiedDBObjectName("TableDefinition") + " t INNER JOIN "
            + stmt.getQualifiedDBObjectName("ColumnDefinition") + " c ON t.object_id=c.parent_id "
            + "WHERE c.column_datatype=3 ORDER BY t.table_name, c.column_name"; 

		// Collect the rows first and close the stmt,
		// then upgrade the columns.
		ArrayList<String[]> tableColumns = new ArrayList<String[]>();
		try {

			stmt.addSQL(select);
			DBResult result = stmt.execute();

			while (result.nextRow()) {

				String tableName = result.getString(0);

				// tableToSkip processing
				if (tableToSkip != null && tableToSkip.trim().length() != 0) {
					if (tableToSkip.equalsIgnoreCase(tableName)) {
						continue;
					}
				}

				// primary lock or not logic
				if (primaryLock) {
					// skip the alternate lock tables - handle later
					if (tablesUsingAlternateLock.contains(tableName.toUpperCase())) {
						continue;
					}
				}
				else {
					// only handle the alternate lock tables
					if (!tablesUsingAlternateLock.contains(tableName.toUpperCase())) {
						continue;
					}
				}

				// add the table, column to our list for upgrading outside this loop
				String columnName = result.getString(1);
				tableColumns.add(new String[] { tableName, columnName });
			}
		}
		finally {
			stmt.close();
		}

		// Conversion starts only after stmt is closed, so no result set is open while the DDL
		// runs.
		for (String[] tableColumn : tableColumns) {
			singleTimestampColumnUpgrade(tableColumn[0], tableColumn[1]);
		}
	}
	
	private void singleTimestampColumnUpgrade(final String tableName, final String columnName) {

		// Columns recorded in ColumnDefinition but absent from the table are skipped instead of
		// failing.
		if (!upgradeSchema.columnExists(tableName, columnName)) {
			if (logger.isDetailTraceEnabled()) {
        		logger.traceDetail(columnName+" column doesn't exist in table "+tableName);
        	}
			return;
		}

		UpgradeSchema.UpgradeDbCallBack upgradeDbCallBack = new UpgradeSchema.UpgradeDbCallBack() {

			@Override
			public Object doIn(DBContext dbContext) {

				// The callback's own dbContext parameter shadows the field here.
				final String convert = "ALTER TABLE " + dbContext.getQualifiedDBObjectName(tableName) +
						" MODIFY " + columnName + " timestamp";

				try {
					upgradeSchema.executeSchemaChange(dbContext, convert);
					return null;
	        	}
				catch (EngineRuntimeException e) {

					// if we failed to change the column due to ORA-30556 
					// the entire schema-upgrade should not fail, so we simply log the error and continue
					if (ExceptionCode.E_CONSTRAINT_VIOLATED.equals(e.getExceptionCode())) {

						logger.error(
								"Date to Timestamp column conversion failed for column " + columnName
								+ " on table " + tableName 
								+ ". The most likely reason is oracle error 30556: functional index is defined on the column to be modified, "
								+ "in which case DBA should manually drop the index, convert the date column to timestamp and recreate the index.");
						return null;
					}
					else {
						// Only E_CONSTRAINT_VIOLATED is logged and swallowed. Any other failure is
						// rethrown.
						throw e;
					}
				}
			}
		};

		String errorMessage = "can't convert " + columnName + " to timestamp in table " + tableName;
		upgradeSchema.executeDdl(upgradeDbCallBack, errorMessage);
	}	
}
