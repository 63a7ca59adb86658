package com.fentanix.engine.gcd;

import com.fentanix.api.constants.DatabaseType;
import com.fentanix.api.constants.DomainType;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.constants.Charsets;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.context.DomainContext;
import com.fentanix.engine.context.ServerCallContext;
import com.fentanix.engine.context.TransactionListener;
import com.fentanix.engine.context.TransactionType;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.dbpersist.DBStatementBase;
import com.fentanix.engine.dbpersist.DBStatementDelete;
import com.fentanix.engine.dbpersist.DBStatementInsert;
import com.fentanix.engine.dbpersist.DBStatementList;
import com.fentanix.engine.dbpersist.DBStatementSelect;
import com.fentanix.engine.dbpersist.DBStatementUpdate;
import com.fentanix.engine.dbpersist.DatabaseModel;
import com.fentanix.engine.util.Logger;
import com.fentanix.engine.util.Semaphore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.PrivilegedExceptionAction;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.Date;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

/**
 * Each GCD version is a row in FNGCD keyed by epoch_id, with its XML in gcd_blob. Row zero's
 * last_epoch_id records the newest epoch, and that row is locked to serialize writers.
 */
public class GCDDBPersistence
    extends GCDPersistence
{
	private static final Logger logger = Logger.getLogger(GCDDBPersistence.class, SubSystem.GCD);

	private DatabaseType databaseType = null;
	private GCDVersion committedVersion = null;
	private boolean tablesExist = false;
	/**
	 * Lets only one thread at a time insert or update row zero during table validation.
	 */
	private Semaphore lastEpochLock = new Semaphore();
	
	/**
	 * Static, so it is filled once per JVM by the first construction that has a call context, and
	 * published as a system property.
	 */
	private static String jdbcDriverInfo = null;
	/**
	 * Static, so once any instance finds the extra tables, the others skip checking them.
	 * tablesExist, by contrast, is per instance.
	 */
	private static boolean extraTablesExist = false;
	
	/**
	 * Without a call context nothing is done and databaseType stays null.
	 */
	public GCDDBPersistence(String jndiName, String jndiNameXA)
	{
		// A CallContext will be set if this is Engine.  If no CallContext is available,
		// nothing will be done.
		//
		if (null != CallState.getCallContext())
		{
			// Determine the type of database
			
			databaseType = DBContext.determineDatabaseType(jndiName, jndiNameXA);
    		
    		if (databaseType == null)
    		{
    			throw new EngineRuntimeException(ExceptionCode.E_BAD_PARAMETER, new Object[]{"dbType", databaseType});
    		}
    		
			if (logger.isDetailTraceEnabled())
			{
				logger.traceDetail("GCDinit context: DB=" + databaseType);
			}

			// Get JDBC driver information - only if this is the first time through
			//
			if (jdbcDriverInfo == null)
			{
				DBContext dbc = null;
				String driverClassName = null;

				// Set first so that the finally block publishes a value even if the lookup fails.
				jdbcDriverInfo = "cannot determine driver information";

				try
				{
					if (databaseType.equals(DatabaseType.ORACLE))
					{
						dbc = CallState.getCallContext().beginLocalTransaction(jndiName,databaseType,false);
						driverClassName = "oracle.jdbc.driver.OracleDriver";
						
					}
					else
					{
						dbc = CallState.getCallContext().getDBContextFromJNDIValues(jndiName,jndiNameXA,databaseType);
				
						if (databaseType.equals(DatabaseType.MSSQL))
							driverClassName = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
						else
							driverClassName = "com.ibm.db2.jcc.DB2Driver";
					}

					DatabaseMetaData dmd = dbc.getDBConnection().getMetaData();
					
					jdbcDriverInfo = dmd.getDriverName() + " " + dmd.getDriverVersion();

					// Try to get driver location
					
					if (driverClassName != null)
					{
						try
						{
							// getProtectionDomain can be refused, and getCodeSource can return
							// null, so any Throwable is ignored here.
							jdbcDriverInfo += " loaded from " + Class.forName(driverClassName).getProtectionDomain().getCodeSource().getLocation();
						}
						catch (Throwable t)
						{
							// May fail if not allowed to check the location.  Do nothing.
						}
					}
					
				}
				catch (SQLException se)
				{
					jdbcDriverInfo = "cannot determine: " + se.getMessage();
					logger.warn("Failure occurred retrieving JDBC Driver information - continuing...", se);
				}
				finally
				{
					System.setProperty("com.fentanix.gcd.jdbcdriverinfo", jdbcDriverInfo);
					
					// Only a local transaction is rolled back and closed; a context obtained from
					// the JNDI values is left open.
					if (dbc != null && dbc.getTransactionType().equals(TransactionType.LOCAL))
					{
						try
						{
							dbc.rollbackConnection();
						}
						catch (Throwable t)
						{
							logger.error("Unable to rollback database context", t);
						}
						finally
						{
							try
							{
								dbc.close();
							}
							catch (Throwable t)
							{
								logger.error("Unable to close database context", t);
							}
						}
					}					
				}
			}
		}
	}

	/**
	 * Ensures FNGCD and FNGCD_ADDON exist, creating them when asked, then validates row zero once
	 * per instance and then the two extra tables. If the core tables are not both present,
	 * GCD_DOMAIN_DOES_NOT_EXIST is thrown. If exactly one exists while creating,
	 * GCD_UNEXPECTED_STATE is thrown.
	 */
	private void checkDatabaseTables(boolean createIfNotFound)
	{
		if (!tablesExist)
		{
			boolean gcdTableExists = checkDatabaseTable("FNGCD", createIfNotFound, true);
			
			// FNGCD must hold at least one row. FNGCD_ADDON must hold a row except in tenant
			// domains, where only its existence is checked.
			boolean isTenantDomain = DomainContext.getCurrent().getDomainType().equals(DomainType.TENANT);

			boolean addonTableExists = checkDatabaseTable("FNGCD_ADDON", createIfNotFound, !isTenantDomain);
			
			if (gcdTableExists && addonTableExists)
			{
				// Set lock to ensure that the rest of this section is done only once,
				// so that the LAST_EPOCH_ID column is validated by a single thread.
				
				boolean gotLock = false;
				
				try
				{
					// claimt waits up to 5000 ms. If the lock is not obtained, validation still
					// runs, and the lock is not released because it was never taken.
					if (lastEpochLock.claimt(5000))
					{
						gotLock = true;
					}
					
					// This additional 'tablesExist' check is needed so that if this
					// method was waiting on another thread to get its version
					// check (and it succeeded), it needs to stop and not continue.
					
					if (!tablesExist)
					{
						int retryCount = 0;
						EngineRuntimeException ereToThrow = null;
						
						// Up to five attempts, and only deadlock and re-established-connection
						// errors are retried. The waits are 1, 2, 3, 4 and 5 s, about 15 s in
						// total before the last error is thrown. Any other error is rethrown at
						// once.
						while (retryCount < 5)
						{
							try
							{
								validateRowZero();
								ereToThrow = null;
							}
							catch (EngineRuntimeException ere)
							{
								if (ere.getExceptionCode().equals(ExceptionCode.E_DEADLOCK_ERROR) ||
									ere.getExceptionCode().equals(ExceptionCode.DB_CONNECTION_REESTABLISHED))
								{
									retryCount++;
									ereToThrow = ere;
									
									logger.traceDetail("Sleeping prior to retry " + retryCount + ".  Exception was: " + ere.getMessage());
									
									try
									{
										Thread.sleep(retryCount * 1000); // back off longer on each retry to let the deadlock resolve itself
									}
									catch (InterruptedException ioe){}
									
									continue;
								}
								else
								{
									// rethrow, as this is a different exeption
									logger.error("GCDinit: Error occurred creating/validating last epoch column.", ere);
									throw ere;
								}
							}
							
							//validateRowZero completed successfully
							break;
						}
						
						if (ereToThrow != null)
						{
							logger.error("GCDinit: Error occurred creating/validating last epoch column after " + retryCount + " retries.", ereToThrow);
							// we've exhausted all retries
							throw ereToThrow;
						}
						
						if (logger.isDetailTraceEnabled())
							logger.traceDetail("Successfully checked last epoch column after " + retryCount + " retries.");
					}
					
					// This is set before the lock is released. Threads that were waiting on the
					// lock see it set and skip validation.
					tablesExist = true;
				}
				finally
				{
					if (gotLock)
					{
						lastEpochLock.release();
					}
				}

				if (!extraTablesExist)
				{
					// Now check for additional GCD table support
					
					boolean serversTableExists = checkDatabaseTable("FNGCD_CESERVERS", true, false);
					// The extra tables are always created when missing, whatever createIfNotFound
					// says, and only their existence is checked.
					boolean svrAssgnTableExists = checkDatabaseTable("FNGCD_OSCBROWNERS", true, false);
					
					if (serversTableExists && svrAssgnTableExists)
						extraTablesExist = true;
				}
			}
			else if ((gcdTableExists != addonTableExists) &&
					 createIfNotFound)
			{
				// One of the two GCD tables exists while the other does not.
				throw new EngineRuntimeException(ExceptionCode.GCD_UNEXPECTED_STATE, null);
			}

			// The FNGCD_ADDON table contents are only checked for non-Tenant domains
			//
			if (!tablesExist)
			{
				throw new EngineRuntimeException(ExceptionCode.GCD_DOMAIN_DOES_NOT_EXIST, null, ExceptionContext.GCD_TABLES_NOT_CREATED, null);
			}
		}
	}

	/**
	 * Returns true if the table exists (holding a row when checkContents is set) or was created
	 * here. Only the two does-not-exist codes count as absence; any other error propagates.
	 */
	private boolean checkDatabaseTable(String tableName, boolean createIfNotFound, boolean checkContents)
	{
		boolean tableExists = false;
		// On Oracle, creation runs in its own local transaction so the DDL can be committed below.
		DBContext dbc = getDBContextFromDomainContext(createIfNotFound && databaseType.equals(DatabaseType.ORACLE));
		DBStatementList stmtList = new DBStatementList(dbc);
		
		try
		{
			// Check if the table already exists or not
			//
			DBStatementSelect stmt = new DBStatementSelect(dbc);
			stmt.setFromClause(stmt.getQualifiedDBObjectName(tableName));
			stmt.addToSelectList("1");
			if (!checkContents)
				stmt.appendWhere("1=2"); // frequently used "do nothing" phrase
			stmt.setUseUpdateLock(dbc.getDBType().equals(DatabaseType.DB2));

			try
			{
				DBResult result = stmt.execute();
				boolean gotRow = result.nextRow();
				if ((checkContents && gotRow) || !checkContents)
				{
					tableExists = true;
				}
			}
			catch (EngineRuntimeException ere)
			{
				if (!ere.getExceptionCode().equals(ExceptionCode.DB_TABLE_DOES_NOT_EXIST) &&
					!ere.getExceptionCode().equals(ExceptionCode.DB_OBJECT_DOES_NOT_EXIST))
				{
					// If we get some other error, pass it up the stack; otherwise, do nothing,
					// as we are going to attempt to create the table below.
					//
					throw ere;
				}
			}
			finally
			{
				stmt.close();
			}
			
			// If the table did not exist and we were not asked to create the table,
			// tableExists will be false!
			
			if (!tableExists && createIfNotFound)
			{
				// Table does not exist, so create it
				
				buildTableCreationStatements(tableName, stmtList);
				
				// An unknown table name builds no statements, so the table is reported as missing.
				if (stmtList.size() > 0)
				{
					// The schema must exist before the schema-qualified CREATE TABLE runs. It is
					// created only for a non-empty name that is not already present.
					if (dbc.getSchemaName() != null && dbc.getSchemaName().length() > 0 && !dbc.schemaExists(dbc.getSchemaName()))
					{
						dbc.createSchema(dbc.getSchemaName());
					}

					if (logger.isDetailTraceEnabled())
						logger.traceDetail("GCD creating table: " + tableName);

					stmtList.executeAndCheckStatements();
					
					// Commit the new table right away on a local transaction
					
					if (dbc.getTransactionType().equals(TransactionType.LOCAL))
					{
						if (logger.isDetailTraceEnabled())
							logger.traceDetail("GCD performing manual commit of table: " + tableName);
						
						dbc.commitConnection();
						dbc.close();
						// A null dbc keeps the finally block from rolling back the newly created
						// table.
						dbc = null;
					}

					tableExists = true;
				}
			}
		}
        catch (EngineRuntimeException ere)
        {
            // A uniqueness error while creating is taken to mean another thread or server created
            // the same table concurrently.
            if (createIfNotFound && ere.getExceptionCode().equals(ExceptionCode.DB_NOT_UNIQUE))
            {
                if (logger.isDetailTraceEnabled())
                    logger.traceDetail("GCDinit: Uniqueness exception encountered when creating table: " + tableName + ".  Probably due to race condidtion.  Continuing...");
                
                tableExists = true; // set value and allow 'finally' to execute.
            }
            else
            {
                logger.error("GCDinit: Error occurred checking/creating table: " + tableName + ", " + stmtList, ere);
                throw ere; // rethrow
            }
        }
        catch (RuntimeException re)
        {
            logger.error("GCDinit: Error occurred checking/creating table: " + tableName + ", " + stmtList, re);
            throw re; // rethrow;
        }
        finally
        {
            // 'dbc' is null here if the table creation was already committed
        	
            try
            {
	    		if (stmtList != null)
	    			stmtList.close();
            }
            finally
            {
	            // Only local contexts are rolled back and closed here; any other context belongs
	            // to the call.
	            if (dbc != null && dbc.getTransactionType().equals(TransactionType.LOCAL))
	            {
	            	try
	            	{
						dbc.rollbackConnection();
	            	}
	            	catch (Throwable t)
	            	{
	            		logger.error("Unable to rollback database context", t);
	            	}
	            	finally
	            	{
	            		try
	            		{
							dbc.close();
	            		}
	            		catch (Throwable t)
	            		{
	            			logger.error("Unable to close database context", t);
	            		}
	            	}
	            }
            }
        }
		
		return tableExists;
	}

	/**
	 * Reconciles row zero with the highest stored epoch. With rows 0 (last_epoch_id 7), 8 and 9,
	 * row zero is updated to 9. With a highest epoch of 5, it is reverted to 5. A return of -1
	 * means there is no row zero, so one is inserted.
	 */
	private void validateRowZero()
	{
		DBContext dbc = getDBContextFromDomainContext(false);
		DBStatementList stmtList = new DBStatementList(dbc);
		
		try
		{
			int rowZeroEpoch = getRowZeroLastEpochId();
			// MAX(epoch_id) includes row zero. A table holding only row zero gives 0, and an empty
			// table gives -1.
			int currentHighestEpoch = getEpochIdForRowZero();

			// If row zero is missing from the FNGCD table, insert it with an
			// empty version as BLOB and the highest epoch found in the table
			// as LAST_EPOCH_ID.  Otherwise bring its LAST_EPOCH_ID in line
			// with the highest epoch, but only if that one is non-zero.

			if (rowZeroEpoch == -1) 
			{
				if (logger.isDetailTraceEnabled())
					logger.traceDetail("Inserting row zero - last_epoch_id = " + currentHighestEpoch);

				// epoch="0" matches this row's epoch_id, the same agreement parseVersion demands
				// of every stored version.
				String emptyVersion = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><version epoch=\"0\"><object/></version>";

				ByteArrayOutputStream baos = new ByteArrayOutputStream(128);
				
				try
				{
					baos.write(Charsets.getBytes(emptyVersion));
				}
				catch (IOException ioe)
				{
					// ideally this should never be called
				}

				DBStatementInsert dbsi = new DBStatementInsert(dbc);
				dbsi.setTableName("FNGCD");
				dbsi.addInsertValue("epoch_id",new Integer(0));
				dbsi.addInsertValue("gcd_blob", baos.toByteArray());
				dbsi.addInsertValue("modify_date",new Date());
				// last_epoch_id stays null when no versioned row exists, that is, when the highest
				// epoch is 0 or -1.
				if (currentHighestEpoch > 0)
					dbsi.addInsertValue("last_epoch_id",new Integer(currentHighestEpoch));
				
				stmtList.addStatement(dbsi);
			}
			else if ((currentHighestEpoch > 0) && // ensure the highest epoch is not zero (which happens if only zero row exists)
					 (currentHighestEpoch != rowZeroEpoch)) // Only do this if they are different!
			{
				if (currentHighestEpoch < rowZeroEpoch)
				{
					logger.warn("Reverting GCD version from " + rowZeroEpoch + " to " + currentHighestEpoch + ", probably due to manual rollback.");
				}
				else
				{
					logger.warn("Updating GCD version from " + rowZeroEpoch + " to " + currentHighestEpoch + ", probably due to manual import.");
				}					
				
				DBStatementUpdate dbsu = new DBStatementUpdate(dbc);
				dbsu.addInsertOrUpdateValue("last_epoch_id",new Integer(currentHighestEpoch));
				dbsu.addInsertOrUpdateValue("modify_date",new Date());
				dbsu.appendWhereClause("epoch_id = 0");
				dbsu.setTableName("FNGCD");
				stmtList.addStatement(dbsu);
			}

			if (stmtList.size() > 0)
			{
	            if (logger.isDetailTraceEnabled())
	            {
	                logger.traceDetail("GCD validating last_epoch_id column... ");
	            }

	            stmtList.executeAndCheckStatements();
			}
		}
		catch (RuntimeException re)
		{
			// nothing to do here but rethrow
			throw re;
        }
		finally
		{
			if (stmtList != null)
				stmtList.close();
		}
	}

	/**
	 * Adds DDL for the named table to stmtList without executing it. An unrecognised name adds
	 * nothing.
	 */
	private void buildTableCreationStatements(String tableName, DBStatementList stmtList)
	{
		DBStatement stmt = null;
		DBContext dbContext = stmtList.getDBContext();
		
		if (tableName.equals("FNGCD"))
		{
			if (dbContext.getDBModel().equals(DatabaseModel.DB2zOS) && DBContext.zOSCreateLOBTablespaces)
			{
				// The z/OS sequence runs immediately, before the batched table DDL.
				stmt = new DBStatement(dbContext,true);
				// NO CYCLE with MAXVALUE 999999 means the sequence stops after 999999 values.
				stmt.addSQL("CREATE SEQUENCE " + stmt.getQualifiedDBObjectName(DBContext.zOSLOBSequenceName) +
							" AS INTEGER START WITH 1 MAXVALUE 999999 NO CYCLE ORDER");
				try
				{
					stmt.execute();
				}
				finally
				{
					stmt.close();
				}
			}

			// CREATE TABLE
			
			stmt = stmtList.createDDLStatement();
			
			stmt.addSQL("CREATE TABLE " + stmt.getQualifiedDBObjectName("FNGCD") +
						" (" +
						"epoch_id " + dbContext.getFormatColumnType(DBStatementBase.DATATYPE_INTEGER32,0) + " NOT NULL, " +
						"gcd_blob " + dbContext.getFormatColumnType(DBStatementBase.DATATYPE_BINARY,0) + " NOT NULL, " +
						"modify_date " + dbContext.getFormatColumnType(DBStatementBase.DATATYPE_DATETIME,0) + " NOT NULL, " +
						"last_epoch_id " + dbContext.getFormatColumnType(DBStatementBase.DATATYPE_INTEGER32,0) + " " +
						") " + dbContext.getTableLocationClause(null)
						); // end sql buffer

			// CREATE INDEX IF REQUIRED

			stmt = stmtList.createDDLStatement();
			
			StringBuffer sql = new StringBuffer();
			
			sql.append("CREATE UNIQUE INDEX ");
    		if (DatabaseType.DB2.equals(dbContext.getDBType()) ||
    			DatabaseType.ORACLE.equals(dbContext.getDBType()))
    	    {
    			sql.append(stmt.getQualifiedDBObjectName("I_FNGCD01"));
    		}
    		else
    		{
    			sql.append("I_FNGCD01");
    		}
			sql.append(" ON ");
			sql.append(stmt.getQualifiedDBObjectName("FNGCD"));
			// The unique index allows only one row per epoch. If two writers both try to save
			// epoch N+1, the second insert fails with DB_NOT_UNIQUE, and saveVersion turns that
			// into a false return.
			sql.append(" (epoch_id DESC) ");
			sql.append(dbContext.getIndexLocationClause(null, false, false, true));

			stmt.addSQL(sql.toString());

			// Need to do additional work to set up the LOB
			
			dbContext.getLOBStatements(tableName, "gcd_blob", null, false, stmtList);
		}
		else if (tableName.equals("FNGCD_ADDON"))
		{
			// CREATE TABLE
			
			stmt = stmtList.createDDLStatement();
			
			stmt.addSQL("CREATE TABLE " + stmt.getQualifiedDBObjectName("FNGCD_ADDON") +
						" (" +
						"object_id " + dbContext.getFormatColumnType(DBStatementBase.DATATYPE_ID,0) + " NOT NULL " + 
									   getPrimaryKeyFormat(dbContext) + ", " +
						"creator " + dbContext.getFormatColumnType(DBStatementBase.DATATYPE_STRING,80) + " ," +
						"create_date " + dbContext.getFormatColumnType(DBStatementBase.DATATYPE_DATETIME,0) + " ," +
						"modify_user " + dbContext.getFormatColumnType(DBStatementBase.DATATYPE_STRING,80) + " ," +
						"modify_date " + dbContext.getFormatColumnType(DBStatementBase.DATATYPE_DATETIME,0) + " ," +
						"xml_manifest " + dbContext.getFormatColumnType(DBStatementBase.DATATYPE_STRING,1073741823) + " , " +
						"pre_import_script " + dbContext.getFormatColumnType(DBStatementBase.DATATYPE_STRING,1073741823) + " , " +
						"post_import_script " + dbContext.getFormatColumnType(DBStatementBase.DATATYPE_STRING,1073741823) + " " +
						") " + dbContext.getTableLocationClause(null)
						);
			
			// CREATE INDEX IF REQUIRED
			
			dbContext.getPKIndexStatement(null, tableName, "object_id", stmtList);

			// Need to do additional work to set up the LOB columns
			
			dbContext.getLOBStatements(tableName, "xml_manifest", null, false, stmtList);
			dbContext.getLOBStatements(tableName, "pre_import_script", null, false, stmtList);
			dbContext.getLOBStatements(tableName, "post_import_script", null, false, stmtList);
		}
		else if (tableName.equals("FNGCD_CESERVERS"))
		{
			// CREATE TABLE
			
			stmt = stmtList.createDDLStatement();
			stmt.addSQL("CREATE TABLE " + stmt.getQualifiedDBObjectName("FNGCD_CESERVERS") + " (" +
						"server_instance_id " + dbContext.getFormatColumnType(DBStatementBase.DATATYPE_ID,0) + " NOT NULL " +
													getPrimaryKeyFormat(dbContext) + ", " +
						"site_id " + dbContext.getFormatColumnType(DBStatementBase.DATATYPE_ID,0) + ", " +
						"last_alive_time " + dbContext.getFormatColumnType(DBStatementBase.DATATYPE_DATETIME,0) + ", " +
						"dbg_name " + dbContext.getFormatColumnType(DBStatementBase.DATATYPE_STRING,250) + ") " + 
						dbContext.getTableLocationClause(null)
						);

			// CREATE INDEX IF REQUIRED

			stmt = stmtList.createDDLStatement();
			
			StringBuffer sql = new StringBuffer();
			
			sql.append("CREATE INDEX ");
    		if (DatabaseType.DB2.equals(dbContext.getDBType()) ||
    			DatabaseType.ORACLE.equals(dbContext.getDBType()))
    	    {
    			sql.append(stmt.getQualifiedDBObjectName("I_FNGCD_CESVRS01"));
    		}
    		else
    		{
    			sql.append("I_FNGCD_CESVRS01");
    		}
			sql.append(" ON ");
			sql.append(stmt.getQualifiedDBObjectName("FNGCD_CESERVERS"));
			sql.append(" (site_id ASC) ");
			sql.append(dbContext.getIndexLocationClause(null, false, false, true));

			stmt.addSQL(sql.toString());

			// CREATE ANOTHER INDEX IF REQUIRED

			dbContext.getPKIndexStatement(null, tableName, "server_instance_id", stmtList);
		}
		else if (tableName.equals("FNGCD_OSCBROWNERS"))
		{
			// CREATE TABLE
			
			stmt = stmtList.createDDLStatement();
			stmt.addSQL("CREATE TABLE " + stmt.getQualifiedDBObjectName("FNGCD_OSCBROWNERS") + " (" +
						"object_store_id " + dbContext.getFormatColumnType(DBStatementBase.DATATYPE_ID,0) + " NOT NULL " + 
														  getPrimaryKeyFormat(dbContext) + ", " +
						"site_id " + dbContext.getFormatColumnType(DBStatementBase.DATATYPE_ID,0) + ", " +
						"server_instance_id " + dbContext.getFormatColumnType(DBStatementBase.DATATYPE_ID,0) + ", " +
						"dbg_name " + dbContext.getFormatColumnType(DBStatementBase.DATATYPE_STRING,250) + ") " +
						dbContext.getTableLocationClause(null)
						);
			
			// CREATE INDEX IF REQUIRED
			
			stmt = stmtList.createDDLStatement();
			
			StringBuffer sql = new StringBuffer();
			
			sql.append("CREATE INDEX ");
    		if (DatabaseType.DB2.equals(dbContext.getDBType()) ||
    			DatabaseType.ORACLE.equals(dbContext.getDBType()))
    	    {
    			sql.append(stmt.getQualifiedDBObjectName("I_FNGCD_OSCBROWN01"));
    		}
    		else
    		{
    			sql.append("I_FNGCD_OSCBROWN01");
    		}
			sql.append(" ON ");
			sql.append(stmt.getQualifiedDBObjectName("FNGCD_OSCBROWNERS"));
			sql.append(" (site_id ASC) ");
			sql.append(dbContext.getIndexLocationClause(null, false, false, true));

			stmt.addSQL(sql.toString());

			// CREATE ANOTHER INDEX IF REQUIRED
			
			stmt = stmtList.createDDLStatement();
			
			sql = new StringBuffer();
			
			sql.append("CREATE INDEX ");
    		if (DatabaseType.DB2.equals(dbContext.getDBType()) ||
    			DatabaseType.ORACLE.equals(dbContext.getDBType()))
    	    {
    			sql.append(stmt.getQualifiedDBObjectName("I_FNGCD_OSCBROWN02"));
    		}
    		else
    		{
    			sql.append("I_FNGCD_OSCBROWN02");
    		}
			sql.append(" ON ");
			sql.append(stmt.getQualifiedDBObjectName("FNGCD_OSCBROWNERS"));
			sql.append(" (server_instance_id ASC) ");
			sql.append(dbContext.getIndexLocationClause(null, false, false, true));

			stmt.addSQL(sql.toString());

			// CREATE ANOTHER INDEX IF REQUIRED
			dbContext.getPKIndexStatement(null, tableName, "object_store_id", stmtList);
		}
	}
	
	/**
	 * helper method for defining the primary key based on whether it's Microsoft SQL or not
	 * 
	 * @param dbContext the NOT <code>null</code> DB context
	 * @return the format for the primary key
	 */
	private String getPrimaryKeyFormat(DBContext dbContext)
	{
	    if (DatabaseType.MSSQL == dbContext.getDBType())
	    {
	        return "PRIMARY KEY NONCLUSTERED";
	    }
	    else
	        return "PRIMARY KEY";
	}
	
    /**
     * Reads row zero with an update lock, which holds back other writers of row zero until this
     * context's transaction ends. Returns 0 if row zero is absent.
     */
    @Override
    protected int lockVersion()
    {
        int dbEpochId = 0;
    	
    	checkDatabaseTables(true); // will create tables if needed
    	
        DBStatementSelect stmt = new DBStatementSelect(getDBContext(false));
        stmt.addToSelectList("last_epoch_id");
        stmt.setFromClause(stmt.getQualifiedDBObjectName("FNGCD"));
        stmt.appendWhere("epoch_id = 0");
        stmt.setUseUpdateLock(true);
        stmt.addOutBinding(DBStatementBase.DATATYPE_INTEGER32);
        
        try
        {
        	DBResult result = stmt.execute();
        	if (false != result.nextRow())
            {
        		dbEpochId = result.getInt(0);
    			if (logger.isDetailTraceEnabled())
    			{
    				logger.traceDetail("lockVersion Epoch: " + dbEpochId);
    			}
    		}
        }
        finally
        {
        	stmt.close();
        }

        //
        // Register the commit/rollback listeners once per transaction
        //
        
        if (! TransactionListener.isRegistered(GCDDBPersistence.class.getName()))
        {
            CommitGCDState gcdCommitListener = new CommitGCDState(dbEpochId);
            // Stored per domain id so that saveVersion can find this listener and mark an update
            // as expected.
            CallState.getCallContext().getExecutionValues().setGCDCommitListener(DomainContext.getCurrent().getId(), gcdCommitListener);
            TransactionListener.register(GCDDBPersistence.class.getName(), gcdCommitListener, new RollbackGCDState());
        }
        
        return dbEpochId;
    };

    /**
     * Load the latest version from the database
     */
    @Override
    protected GCDVersion getVersion()
    {
        // Load Highest Epoch
        return loadVersion(0);
    };

    /**
     * A desiredEpochId of 0 means the latest version. If no versions exist, getHighestEpochId
     * returns -1, no row matches, and GCD_DOMAIN_DOES_NOT_EXIST is thrown.
     */
    public GCDVersion loadVersion(int desiredEpochId)
    {
        DBStatementSelect stmt = new DBStatementSelect(getDBContext(false));
        stmt.addToSelectList("epoch_id");
        stmt.addToSelectList("gcd_blob");
        stmt.setFromClause(stmt.getQualifiedDBObjectName("FNGCD"));
        
        if (desiredEpochId == 0)
        {
        	desiredEpochId = getHighestEpochId();
        }
        
        stmt.appendWhere("epoch_id = " + desiredEpochId);
        stmt.addOutBinding(DBStatementBase.DATATYPE_INTEGER32);
        stmt.addOutBinding(DBStatementBase.DATATYPE_STREAM);
        
        try
        {
        	// Get Epoch

        	DBResult result = stmt.execute();
        	
        	if (false == result.nextRow())
        	{
                // Could happen if these were all deleted manually
                throw new EngineRuntimeException(ExceptionCode.GCD_DOMAIN_DOES_NOT_EXIST, null, ExceptionContext.GCD_NO_ROWS_FOUND, null);
            }
        	
        	long dbEpoch = result.getInt(0);
        	byte[] rawGCD = result.getBytes(1);
        	
        	stmt.close();
        	// Closed before parsing. Nulling it keeps the finally block from closing it a second
        	// time.
        	stmt = null;
        	
        	// Parse the object, returning it to the caller.  The epoch from the
        	// database is passed explicitly so it can be checked against the XML.
        	
        	return parseVersion(dbEpoch,rawGCD);
        }
        finally
        {
        	if (stmt != null)
        		stmt.close();
        }
    };

    /**
     * Synchronized because committedVersion is shared by all threads using this instance. A
     * committed version with the same epoch is reused without parsing.
     */
    private synchronized GCDVersion parseVersion(long dbEpoch, byte[] rawGCD)
    {
    	try
    	{
    		if (committedVersion != null &&
    			committedVersion.getEpoch() == dbEpoch)
    		{
    			// Return a copy of the committed version when the transient
    			// cache exists; otherwise return the committed version itself.
    			
    			if (hasTransientCache())
    			{
    				// While a transient cache exists, callers get a new GCDVersion built from the
    				// committed one rather than the committed instance itself.
    				GCDVersion committedCopy = new GCDVersion(committedVersion);
    				
    				if (logger.isDetailTraceEnabled())
    				{
    					logger.traceDetail("loadVersion returning copy of committed version: " + committedCopy +
    							", epoch: " + committedCopy.getEpoch());
    				}
    				return committedCopy;
    			}
    			else
    			{
    				if (logger.isDetailTraceEnabled())
    				{
    					logger.traceDetail("loadVersion re-using committed version: " + committedVersion +
    							", epoch: " + committedVersion.getEpoch());
    				}
    				return committedVersion;
    			}
    		}
    		
    		// Otherwise we must parse the version sent from the database
    		
    		long t1 = System.currentTimeMillis();

    		SAXParserFactory factory = SAXParserFactory.newInstance();
    		// Keeps the parser from resolving external entities referenced in the blob.
    		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    		SAXParser parser = factory.newSAXParser();
        	XMLInput handler = new XMLInput();
        	parser.parse(new ByteArrayInputStream(rawGCD), handler);
        	
        	GCDVersion ver = handler.getGCDVersion();
        	
    		// The epoch attribute in the XML must equal the row's epoch_id.
    		if (ver.getEpoch() != dbEpoch)
    		{
    			throw new EngineRuntimeException(ExceptionCode.GCD_UNEXPECTED_STATE, null,
    					ExceptionContext.GCD_MISMATCHED_EPOCH_IDS, new Object[] {new Long(dbEpoch), new Long(ver.getEpoch())});
    		}
    		
			if (logger.isDetailTraceEnabled())
			{
				logger.traceDetail("loadVersion (parse) Epoch: " + ver.getEpoch() + ", " + (System.currentTimeMillis() - t1) + "ms");
			}
			
			// A version read inside a transaction is not cached as committed, since that
			// transaction may roll back. Only reads made outside a transaction replace
			// committedVersion.
			if (GCDPersistence.isInTransaction())
			{
				if (logger.isDetailTraceEnabled())
				{
					logger.traceDetail("loadVersion using new version: " + ver +
							", epoch: " + ver.getEpoch() + ", dbEpoch: " + dbEpoch +
							", isInTransaction: " + isInTransaction());
				}
			}
			else
			{
				committedVersion = ver;
			
				if (logger.isDetailTraceEnabled())
				{
					logger.traceDetail("loadVersion resetting committed version: " + ver +
							", epoch: " + ver.getEpoch() + ", dbEpoch: " + dbEpoch +
							", isInTransaction: " + isInTransaction());
				}
			}
        	
			return ver;
    	}
    	catch (SAXException e)
    	{
    		throw new EngineRuntimeException(e,ExceptionCode.GCD_CANNOT_LOAD,null);
    	}
    	catch (ParserConfigurationException e)
    	{
    		throw new EngineRuntimeException(e,ExceptionCode.GCD_CANNOT_LOAD,null);
    	}
    	catch (IOException e)
    	{
    		throw new EngineRuntimeException(e,ExceptionCode.GCD_CANNOT_LOAD,null);
    	}
    }
	
    /**
     * Leaves UUID values in a version unaltered.  Assume
     * they are already correct.  Save into the database.
     */
    @Override
    protected boolean saveVersion(GCDVersion ver)
    {
        long thisEpoch = ver.getEpoch();
        int highestEpoch = getHighestEpochId();
        
        if (thisEpoch > 0 &&
            highestEpoch != thisEpoch)
        {
            if (logger.isDetailTraceEnabled())
            {
                logger.traceDetail("saveVersion: version not saved due to epoch mismatch: highestEpoch: " + highestEpoch + " != thisEpoch: " + thisEpoch);
            }
        }
        else
        {
            // change to the next epoch 
            boolean retVal = true;
            
            if (-1L == thisEpoch)
            {
                ver.setEpoch(1);
            }
            else
            {
                ver.setEpoch(thisEpoch+1);
                
                // Tell the commit listener that an update is expected
                
                CommitGCDState gcdCommitListener = (CommitGCDState)
                	CallState.getCallContext().getExecutionValues().
                		getGCDCommitListener(DomainContext.getCurrent().getId());
                
                if (gcdCommitListener != null)
                {
                	// The commit listener passes this flag to GCD.commitState together with the
                	// epoch captured in lockVersion.
                	gcdCommitListener.setUpdateExpected(true);
                	
                	if (logger.isDetailTraceEnabled())
                	{
                		logger.traceDetail("saveVersion: version (" + ver +
                				") epoch incremented to: " + ver.getEpoch() + ", commitListener set to expect update.");
                	}
                }
                else if (logger.isDetailTraceEnabled())
                {
            		logger.traceDetail("saveVersion: version (" + ver +
            				") epoch incremented to: " + ver.getEpoch() + ", no commitListener found.");
                }
            }

            // Deleted objects are purged before serializing, so they are not written to the blob.
            purgeDeletedObjects(ver.getTop());
        	ByteArrayOutputStream baos = prepareVersion(ver);
        	try
        	{
        		storeVersion(ver,baos,true);
        	}
    		catch (EngineRuntimeException ere)
    		{
    			if (ere.getExceptionCode().equals(ExceptionCode.DB_NOT_UNIQUE))
    			{
    				if (logger.isDetailTraceEnabled())
    				{
    					logger.traceDetail("saveVersion: version not saved due to DB_NOT_UNIQUE: epoch = " + ver.getEpoch() +
    							" should reset back to " + thisEpoch);
    				}
    				// When another writer has taken the epoch, ver keeps the incremented epoch and
    				// the method returns false.
    				retVal = false;
    			}
    			else
    			{
    				if (logger.isDetailTraceEnabled())
    				{
    					logger.traceDetail("saveVersion: version not saved due to exception (" + ere.getMessage() +
    							"), epoch = " + ver.getEpoch() + " should reset back to " + thisEpoch);
    				}
    				throw ere;
    			}
    		}
    		finally
    		{
	        	// Close output stream
	        	try
	        	{
	        		baos.close();
	        	}
	        	catch (IOException ioe) {}
    		}
        	
        	return retVal;
        }
        
        return false;
    };

    private ByteArrayOutputStream prepareVersion(GCDVersion ver)
    {
    	// need some output to write in
    	
    	final ByteArrayOutputStream baos = new ByteArrayOutputStream(1048576); // 1mb is a good starting point, as it will take a while 
    																			  // before we need to re-allocate storage

		long t1 = System.currentTimeMillis();
	    XMLOutput.storeAsXML(ver,baos);
	    long t2 = System.currentTimeMillis();
	    
	    if (logger.isDetailTraceEnabled())
	    {
	    	logger.traceDetail("prepareVersion: " + (t2-t1) + " ms");
	    }
    	
    	return baos;
    }
    
    /**
     * Inserts the new version row and points row zero at it, both in the same context. Pruning, if
     * requested, runs afterwards in its own context.
     */
    private void storeVersion(GCDVersion ver, ByteArrayOutputStream baos, boolean pruneOldVersions)
    {
    	// The epoch is narrowed to int, so it must fit an int column value.
    	Integer lastEpochId = new Integer((int)ver.getEpoch());
    	DBContext dbc = getDBContext(true);
        DBStatementInsert stmtInsert = new DBStatementInsert(dbc);
        DBStatementUpdate stmtUpdate = new DBStatementUpdate(dbc);

        try
        {
        	Date modifyDate = new Date();

        	// Insert BLOB into table
        	
            stmtInsert.addInsertValue("epoch_id",lastEpochId);
            stmtInsert.addInsertValue("gcd_blob", baos.toByteArray());
            stmtInsert.addInsertValue("modify_date", modifyDate);
            stmtInsert.setTableName("FNGCD");
    		stmtInsert.execute();
    		
    		//And update the row zero
    		
            stmtUpdate.addInsertOrUpdateValue("last_epoch_id",lastEpochId);
            stmtUpdate.addInsertOrUpdateValue("modify_date", modifyDate);
			stmtUpdate.appendWhereClause("epoch_id = 0");
			stmtUpdate.setTableName("FNGCD");
			stmtUpdate.execute();
            
    		// Perform commit
    		
    		dbc = conditionalCommit(dbc);

     	    if (logger.isDetailTraceEnabled())
    	    {
    	        logger.traceDetail("storeVersion Epoch: " + lastEpochId);
    	    }
        }
        finally
        {
        	stmtInsert.close();
          	stmtUpdate.close();

        	// Conditionally rollback or close
        	
        	conditionalRollback(dbc,"storeVersion");
        }

        if (pruneOldVersions)
        {
        	prunePreviousVersions(lastEpochId.longValue());
        }
    }
    
    /**
     * Leaves UUID values in a version unaltered.  Assume
     * they are already correct.  If makeActive is true, mark as the next epoch
     * and prune old versions; otherwise save it with its own epoch -- no pruning.
     */
    protected void importGCD(GCDVersion ver, boolean makeActive)
    {
        int latestEpoch = getLatestEpoch();

        if (makeActive)
        {
            ver.setEpoch(latestEpoch + 1);
        }
        else if (latestEpoch <= ver.getEpoch() &&
            latestEpoch > 1)
        {
            throw new EngineRuntimeException(ExceptionCode.GCD_CANNOT_SAVE);
        }

    	ByteArrayOutputStream baos = prepareVersion(ver);
    	storeVersion(ver,baos,makeActive);
    }
    
    /**
     * Version information maybe cached.  This can be used to 
     * determine the latest epoch
     */
    @Override
    protected Integer getLatestEpoch()
    {
    	int epoch = getHighestEpochId();
    	
    	if (epoch < 0)
    	{
    		// If this is a new domain, ensure that the epoch will start
    		// at '1'
    		
    		epoch = 1;
    	}
    	
        return epoch;
    }

    /**
     * Keeps a maximum of maxVersions versions of the GCD.  Anything older is pruned.
     * 
     * @param curEpoch The current epoch
     */
    void prunePreviousVersions(long curEpoch)
    {
    	// An epoch lower than maxVersions would give a bound below 1, so nothing could be pruned.
    	if (curEpoch < maxVersions)
    		return;
		
		DBContext dbc = getDBContext(true);
		DBStatementDelete stmt = new DBStatementDelete(dbc);
		
		try
		{
			stmt.setTableName("FNGCD");
			stmt.appendWhereClause("epoch_id > 0 AND epoch_id <= " + (curEpoch - maxVersions));
			
			stmt.execute();
			dbc = conditionalCommit(dbc);
		}
		finally
		{
			stmt.close();
            conditionalRollback(dbc,"prunePreviousVersions");
		}
    }
    
    /**
     * Commits and returns null only for a local context with no exclusive context in the call.
     * Otherwise it returns dbc unchanged, leaving the commit to the enclosing transaction.
     */
    private DBContext conditionalCommit(DBContext dbc)
    {
        // Always commit, except when in a transction...
        
    	if (CallState.getCallContext().getExecutionValues().getExclusiveDBContext() == null)
        {
    		// If we were using 'dbc', commit it.
    		
    		if (dbc.getTransactionType().equals(TransactionType.LOCAL))
    		{
    			dbc.commitConnection();
    			dbc.close();
    			dbc = null;
    		}
        }
    	
    	return dbc;
    }

    /**
     * Uses the same conditions as conditionalCommit, so a context that was not committed there is
     * rolled back and closed here.
     */
    private void conditionalRollback(DBContext dbc, String location)
    {
        if (dbc != null) // test if dbc still defined (will be null if just committed)
        {
        	// If we were using 'dbc', rollback if it's local and not exclusive
        	
        	if (dbc.getTransactionType().equals(TransactionType.LOCAL) &&
            	CallState.getCallContext().getExecutionValues().getExclusiveDBContext() == null)
        	{
        		try
        		{
        			dbc.rollbackConnection();
        		}
        		catch (Throwable t)
        		{
        			logger.error(location + ": Unable to rollback database context", t);
        		}
				finally
				{
					try
					{
	        			dbc.close();
					}
					catch (Throwable t)
					{
						logger.error(location + ": Unable to close database context", t);
					}
				}
        	}
        }
    }
    
    /**
     * Both 0 and -1 are reported as -1, meaning no version exists. Tables are never created here.
     */
    private int getHighestEpochId()
    {
    	checkDatabaseTables(false); // make sure the tables are there (will not create)
    	
    	int value = getRowZeroLastEpochId();
    	
    	if (value == 0)
    		value = -1;
    	
		if (logger.isDetailTraceEnabled())
		{
			logger.traceDetail("getHighestEpochId Epoch: " + value);
		}
    		
		return value;
    }

    private int getRowZeroLastEpochId()
    {
    	DBStatementSelect stmt = new DBStatementSelect(getDBContext(false));
    	stmt.addToSelectList("last_epoch_id");
    	stmt.setFromClause(stmt.getQualifiedDBObjectName("FNGCD"));
    	stmt.appendWhere("epoch_id = 0"); // Get row zero containing the latest epoch id
    	stmt.addOutBinding(DBStatementBase.DATATYPE_INTEGER32);

    	return processEpochResult(stmt);
    }
    
    /**
     * Returns the highest epoch_id in FNGCD, row zero included.
     */
    private int getEpochIdForRowZero()
    {
    	DBStatementSelect stmt = new DBStatementSelect(getDBContext(false));
    	stmt.addToSelectList("epoch_id");
    	String qualifiedTableName = stmt.getQualifiedDBObjectName("FNGCD");
    	stmt.setFromClause(qualifiedTableName);
    	stmt.appendWhere("epoch_id = (SELECT MAX(epoch_id) FROM " + qualifiedTableName + ")");
    	stmt.addOutBinding(DBStatementBase.DATATYPE_INTEGER32);

    	return processEpochResult(stmt);
    }
    
    /**
     * Returns -1 when no row matches.
     */
    private int processEpochResult(DBStatementSelect stmt)
    {
    	try
        {
        	DBResult result = stmt.execute();
        	
        	if (false == result.nextRow())
            {
                // May happen if everything has been deleted
                return -1;
            }

        	return result.getInt(0);
        }
    	finally
    	{
    		stmt.close();
    	}
    }
    
    /**
     * Clears the cached version so the next load parses from the database. It takes the same
     * monitor as parseVersion.
     */
    @Override
    protected void rollbackState()
    {
        synchronized (this)
        {
            committedVersion = null;
        }
    }

    /**
     * An exclusive context is reused only if it belongs to a GCD data store. For an update outside
     * a transaction, a local transaction is begun, and the caller must end it with
     * conditionalCommit and conditionalRollback.
     */
    private DBContext getDBContext(boolean forUpdate)
    {
        DBContext dbContext = null;
        
        // First check if a DBContext exists in the ExecutionValues object obtained from the CallState.  If so,
        // use it.  Otherwise use one based on the current domain context.
        
        if (null == CallState.getCallContext())
        {
            throw new EngineRuntimeException(ExceptionCode.GCD_NO_SERVER_CALL_CONTEXT);
        }
        else
        {
        	dbContext = CallState.getCallContext().getExecutionValues().getExclusiveDBContext();
        	
        	if (dbContext != null)
        	{
        		// Ensure that this exclusive DBContext is a GCD database before using it for anything!
        		
        		if (!GCDHelper.isGCDDataStore(dbContext.getObjectStoreId()))
        		{
        			dbContext = null;
        		}
        	}
        	
        	if (dbContext == null)
            {
        		// For an UPDATE outside a transaction, begin a local transaction on the domain's data source.
        		
            	dbContext = getDBContextFromDomainContext(forUpdate && !isInTransaction());
            }
            
        }
        
        return dbContext;
    }

    /**
     * A local transaction always uses the non-XA data source. The domain's schema name is applied
     * when it is non-null.
     */
    private DBContext getDBContextFromDomainContext(boolean beginLocalTransaction)
    {
        DomainContext domainCtx = DomainContext.getCurrent();
    	if (domainCtx == null || CallState.getCallContext() == null)
    	{
    		throw new EngineRuntimeException(ExceptionCode.GCD_NO_SERVER_CALL_CONTEXT);
    	}
    	else
    	{
    		DBContext dbContext = null;
    		
    		String jndiName = domainCtx.getNonXADataSourceName();
    		String jndiNameXA = domainCtx.getXADataSourceName();
    		String schemaName = domainCtx.getSchemaName();
    		
            if (beginLocalTransaction)
            {
            	// Use the non-XA data source to create a local transaction.
            	
            	dbContext = CallState.getCallContext().beginLocalTransaction(jndiName, databaseType, false);
		    }
		    else
		    {
		    	dbContext = CallState.getCallContext().getDBContextFromJNDIValues(jndiName, jndiNameXA, databaseType);          
		    }
            
            if (schemaName != null)
            {
            	// Apply the domain's schema name
            	dbContext.setSchemaName(schemaName);
            }
		    
		    return dbContext;
    	}
    }
 
    /**
     * Runs at commit and passes the epoch read in lockVersion and whether saveVersion flagged an
     * update.
     */
    class CommitGCDState implements PrivilegedExceptionAction
    {
        int previousEpoch = 0;
        boolean updateExpected = false;
        
        CommitGCDState(int previousEpoch)
        {
            this.previousEpoch = previousEpoch;
        };
        
        public void setUpdateExpected(boolean updated)
        {
        	updateExpected = updated;
        }
        
        @Override
        public Object run()
        {
            GCD.commitState(this.previousEpoch,this.updateExpected);
            return null;
        };
    };

    class RollbackGCDState implements PrivilegedExceptionAction
    {
        @Override
        public Object run()
        {
            GCD.rollbackState();
            return null;
        };
    };

	/**
	 * With no call context there is no transient cache.
	 */
	private static boolean hasTransientCache()
	{
		// Test to see whether or not a transient GCD cache exists
		ServerCallContext scc = CallState.getCallContext();
		
		if (scc == null)
		{
			// No call context, so no transient cache
			return false;
		}
		
		GCDCache transientCache = (GCDCache) scc.getExecutionValues().
				getTransientGCDCache(DomainContext.getCurrent().getId());
		
		return transientCache != null;
	}
}
