package com.fentanix.engine.content;

import com.fentanix.api.constants.DatabaseType;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.metadatacache.TableMetadata;
import com.fentanix.engine.schema.TableDef;
import com.fentanix.engine.util.Logger;

import java.util.Iterator;

/**
 * Create External Content area for Database.
 */
public class DatabaseContentAreaCreator {
    private static Logger logger = Logger.getLogger(DatabaseContentAreaCreator.class, SubSystem.ContentStorage);

    /**
     * create database storage area table
     * 
     * @param contentAreaId area id
     * @param datasourceNameNonXA non-xa datasource jndi name
     * @param datasourceNameXA xa datasource jndi name
     * @param databaseType database server type
     */
    public static void createDatabaseArea(Id contentAreaId,
            String datasourceNameNonXA, String datasourceNameXA,
            DatabaseType databaseType) {
    	// table name
    	String tableName = getExternalTableName(databaseType, contentAreaId);
    	DBContext dbContext = null;

    	// whether we need create local transaction in-house
    	boolean isLocalTxBegun = false;

        // On Oracle the table is created in a local transaction on the non-XA datasource that this
        // method commits, rolls back and closes; other databases use the call context's
        // connection, which is left open here.
        if(databaseType.equals(DatabaseType.ORACLE))
        {
        	// always begin local transaction regardless of XA or non-XA
        	isLocalTxBegun = true;
        	
            dbContext = CallState.getCallContext().beginLocalTransaction(datasourceNameNonXA, 
            		databaseType, false);
        }
        else 
        {
            dbContext = CallState.getCallContext().
            	getDBContextFromJNDIValues(datasourceNameNonXA, datasourceNameXA, databaseType);
        }

		// database-specific logic is located in TableMetadata and TableDef:
		// create content table
        boolean rollback = true;
        
        try {
            // Create metadata, we will need to retrieve table column and constraint info
            TableMetadata tableData = new TableMetadata();
            
            Iterator iterTables = tableData.getTableDefs().iterator();
            while ( iterTables.hasNext() ) {
            	TableDef tableDef = (TableDef)iterTables.next();
        		// Only the definition named "Content" is used, created under the area-specific
        		// name; the loop stops at the first match, and nothing is created if none matches.
        		if(tableDef.getName().equals("Content")) {
        			tableData.createTable(dbContext, tableDef, tableName);

        			// set table as text in row
            		dbContext.setTextInRow(tableName, "7000");

        			break;
        		}
            }            
            
			// for ORACLE database using local transaction, commit external sql
			if(isLocalTxBegun) {
				if (logger.isModerateTraceEnabled()) {
					logger.traceModerate("DatabaseContentAreaCreator performing manual commit to create database storage area table.");
				}
				dbContext.commitConnection();
				// Cleared only once the commit succeeded, so any failure before it makes the
				// finally block roll back.
				rollback = false;
			}
        }
        catch( RuntimeException re ) {
        	// Every RuntimeException from table creation or commit is reported as
        	// E_UNEXPECTED_EXCEPTION with the create-table context.
        	EngineRuntimeException ex = new EngineRuntimeException(re, ExceptionCode.E_UNEXPECTED_EXCEPTION, null,
        			ExceptionContext.CONTENT_FAILED_TO_CREATE_CONTENT_TABLE, null);
            logger.logError(ex);
            throw ex;
        }
        finally {
        	// Only a connection this method opened is rolled back and closed.
        	if(dbContext != null && isLocalTxBegun) {
        		if (rollback) {
        			dbContext.rollbackConnection(); 
        		}
        		dbContext.close();
        	}
        }
    }

    /**
	 * utility method to get the external table name: Content_<db area id>
	 * with invalid characters removed; for Oracle the table name is
	 * truncated to 29 characters
	 * 
	 * @param databaseType
	 *            database type
	 * @param areaId
	 *            database content area id
	 * @return external table name
	 */
    protected static String getExternalTableName(DatabaseType databaseType, Id areaId) {
        StringBuffer tableName = new StringBuffer("Content_"+ areaId);

        // Remove invalid characters from the table name
        for (int idx = 0; idx < tableName.length(); idx++) {
            char ch = tableName.charAt(idx);

            // illegal chars are defined to be neither alphanumeric nor '_'
            if (false == Character.isLetterOrDigit(ch) &&
                '_' != ch) {
                // Deleting shifts the following characters left by one.
                tableName.delete(idx, idx + 1);
            }
        }

		String externalTableName = null;
		if (databaseType.equals(DatabaseType.ORACLE)) {
			// Keeps the first 29 characters; "Content_" uses 8 of them, leaving 21 for the area
			// id.
			externalTableName = tableName.substring(0, 29);
		} else {
			externalTableName = tableName.toString();
		}
		return externalTableName;
    }

}
