/*
 * Brings the CFS database schema to revision 1, which is stored as the revision column of the
 * cfs_state row whose state_code is 1000. upgrade opens a writable context with local autocommit,
 * passes it to doUpgrade and always closes it. doUpgrade reads the stored revision. When no
 * revision can be read, it creates the state table and a revision-0 row, then applies the
 * Oracle-only column changes and raises the row to 1. The query and update helpers commit or roll
 * back the shared context themselves, and executeStatements does so when the transaction type is
 * LOCAL. A confirmed revision 1 is cached per instance.
 */
package com.fentanix.engine.content.cfs_import_agent;

import com.fentanix.api.constants.DatabaseType;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.TransactionType;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.dbpersist.DBStatementBase;
import com.fentanix.engine.dbpersist.DBStatementList;
import com.fentanix.engine.dbpersist.DBStatementUpdate;
import com.fentanix.engine.util.Logger;

/**
 * Provides upgrade capabilities for the CFS Database.
 */

public class CFSDatabaseUpgrader {

	private static Logger logger = Logger.getLogger(CFSDatabaseUpgrader.class, SubSystem.CFSImportAgent);
	private static final String clsnm = "CFSDatabaseUpgrader ";

	/**
	 * Sentinel that selectRevisionRow returns when the revision row is absent or cannot be read;
	 * doUpgrade takes it as the signal to build the state table and its row.
	 */
	private static final int unknownSchemaRevision = -97;
	/**
	 * Set only after revision 1 is read or written; once true, upgrade returns at once without
	 * opening a context, and nothing in this class resets it.
	 */
	private boolean databaseIsCurrent = false;
	private String fdbJndiName = null;
	private String fdbJndiNameXA = null;
	private Id fixedDeviceId = null;
	private String stateTableName = "cfs_state";

	/**
	 * Constructs the object by saving all parameters.
	 * 
	 * @param jndiName is the FixedDatabase's data source JNDI name
	 * @param fixedDeviceId is the objectId for the CFS Device
	 */	
	public CFSDatabaseUpgrader(String jndiName, String jndiNameXA, Id fixedDeviceId) {
		fdbJndiName = jndiName;
		fdbJndiNameXA = jndiNameXA;
		this.fixedDeviceId = fixedDeviceId;
	}
	
	/**
	 * Upgrades the CFS database schema to the current revision if needed.
	 * 
	 * @param databaseType identifies the type of database system
	 * @return true if the upgrade was successful
	 */	
	protected boolean upgrade(DatabaseType databaseType) {
		
		// short-circuit the processing if it is already known that the database is current.
		if (databaseIsCurrent) {
			return true;
		}
		
		boolean s = false;
		// The context is closed in the finally block even if doUpgrade throws.
		DBContext dbContext = CFSImportAgentDispatcher.getDBContext(logger 
				,databaseType 
				,fdbJndiName
				,fdbJndiNameXA
				,false // no read only
				,true // autocommit (local)
				);
		try {
			s = doUpgrade(databaseType, dbContext);
		} finally {
			dbContext.close();
		}
		return s;
	}
	
	private boolean doUpgrade(DatabaseType databaseType, DBContext dbContext) {

		boolean s, st;
		boolean lg = logger.isDetailTraceEnabled();

		if (lg) {
			logger.traceDetail(clsnm + "first call to upgrade method");
		}
		int revision = selectStateCodeRow(dbContext);
		if (lg) {
			logger.traceDetail(clsnm + "version from cfs_state table=" +revision );
		}

		// Revision 1 is the only level this code knows; a higher value means a newer schema, which
		// is left untouched and reported as failure.
		if (revision == 1) {
			this.databaseIsCurrent = true;
			return true;
		} else if (revision > 1) {
			logger.warn(clsnm + "the CFS schema revision [" + revision 
					+ "] is beyond the version supported by this CFS Import Agent [" + 1 + "]");
			return false;
		}

		// Any other value below 1, such as 0 from an earlier inserted row, skips table creation
		// and goes straight to the schema changes; for example -97 leads to table creation, a row
		// at 0, the alterations, then an update to 1.
		if (revision == unknownSchemaRevision) {
			// create the cfs_state table
			if (lg) {
				logger.traceDetail(clsnm + "attempt to create cfs_state table");
			}
			st = createStateTable(dbContext);
			if (!st) {
				if (lg) {
					logger.traceDetail(clsnm + "failed to create the cfs_state table");
				}
				return false;
			}
		}

		logger.info(clsnm + "start auto upgrade of CFS Database to current revision");
		// Schema changes run before the revision is raised, so if they fail the stored revision
		// stays below 1 and the next call tries them again.
		st = upgradeSchemaToVersion1(databaseType, dbContext);
		if (!st) {
			logger.traceDetail(clsnm + "failed to upgrade the CFS database schema");
			return false;
		}

		// update the revision level
		s = updateStateCodeRow(dbContext);
		if (s) {
			logger.info(clsnm + "completed auto upgrade of CFS Database schema");
			this.databaseIsCurrent = true;
		}

		return s;
	}

	private boolean upgradeSchemaToVersion1(DatabaseType databaseType, DBContext dbContext) {
		boolean st;
		boolean status = true;
		boolean lg = logger.isDetailTraceEnabled();

		// pre-version 1 modifications
		if (databaseType != DatabaseType.ORACLE) {
			if (lg) {
				logger.traceDetail(clsnm + "upgradeSchemaToVersion1 not needed for " + databaseType.toString());
			}			
			return true;
		}

		// Oracle JDBC needs proper timestamp column definitions
		st = upgradeOracleTimestamp(dbContext, "cfs_imp_session", new String[] {"lock_time"});
		if (!st) { status = false; }
		
		st = upgradeOracleTimestamp(dbContext, "cfs_imp_queue_error", new String[] {"create_date"});
		if (!st) { status = false; }
		
		st = upgradeOracleTimestamp(dbContext, "fdb_version_series", new String[] {"create_date", "modify_date", "lock_time"});
		if (!st) { status = false; }
		
		return status;
	}

	private boolean upgradeOracleTimestamp(DBContext dbContext, String table, String[] columns) {
		boolean st;
		boolean lg = logger.isDetailTraceEnabled();
		// get datetime type
		String dateFmt = dbContext.getFormatColumnType(DBStatementBase.DATATYPE_DATETIME, 0);
		StringBuffer sql = new StringBuffer(1024);
		sql.append("ALTER TABLE " + table + " MODIFY (");
		// Builds a comma-separated column list; for fdb_version_series with datetime type T the
		// statement becomes ALTER TABLE fdb_version_series MODIFY (create_date T, modify_date T,
		// lock_time T).
		for (int i=0; i<columns.length; i++){
			if (i>0) {
				// add comma after the first column
				sql.append(", " + columns[i] + " " + dateFmt);
			} else {
				sql.append(columns[i] + " " + dateFmt);
			}
		}
		sql.append(")");
		if (lg) {
			logger.traceDetail(clsnm + "alter table statement: " + sql.toString());
		}
		// execute the statement
		DBStatementList stmtList = new DBStatementList(dbContext);

		DBStatement stmt = stmtList.createStatement();
		stmt.addSQL(sql.toString());
		st = executeStatements(stmtList, dbContext);
		if (lg) {
			logger.traceDetail(clsnm + "executeStatements returned: " +st);
		}
		return st;
	}

	private int selectStateCodeRow(DBContext dbContext) {
		// the default state code is 1000

		return selectRevisionRow(dbContext, 1000);
	}

	private int selectRevisionRow(DBContext dbContext, int stateCode) {
		boolean lg = logger.isDetailTraceEnabled();

		String sql = "SELECT revision FROM " + this.stateTableName + " WHERE state_code = " + stateCode;
		if (lg) {
			logger.traceDetail(clsnm + "selectVersionRow, code=" + stateCode + ", SQL=" + sql);
		}

		// could be any revision level (e.g., -97 for unknown)
		int revision = unknownSchemaRevision;
		DBStatement selectStmt = null;
		DBResult selectResults = null;
		try {
			selectStmt = new DBStatement(dbContext);
			selectStmt.addSQL(sql);
			selectResults = selectStmt.execute();
			// read the row if it exists
			while (selectResults.nextRow()) {
				revision = selectResults.getInt(0);
				if (lg) {
					logger.traceDetail(clsnm + "found revision row=" +revision);
				}
			}
			selectResults.close();
			return revision;
		} catch (Throwable t) {
			logger.traceDetail(clsnm + "failed to obtain cfs_state schema revision: " + t.getLocalizedMessage());
			return unknownSchemaRevision;
		} finally {
			if (selectStmt != null) {
				selectStmt.close();
			}
			dbContext.commitConnection();
		}
	}

	private boolean updateStateCodeRow(DBContext dbContext) {
		return updateRevisionRow(dbContext, 1000, 1);
	}

	private boolean updateRevisionRow(DBContext dbContext, int stateCode, int revision) {
		boolean lg = logger.isDetailTraceEnabled();
		if (lg) {
			logger.traceDetail(clsnm + "updateRevisionRow, code=" + stateCode + ", revision=" + revision);
		}

		boolean rollback = false;
		DBStatementUpdate updateStmt = null;
		try {
			updateStmt = new DBStatementUpdate(dbContext);
			updateStmt.setTableName(stateTableName);
			// The revision < condition keeps a newer value from being lowered and makes a repeat a
			// no-op: with the row already at 1, no row matches and the method returns false.
			updateStmt.appendWhereClause("state_code = " + stateCode + " AND revision < " + revision);
			updateStmt.addInsertOrUpdateValue("revision", Integer.valueOf(revision));
			int count = updateStmt.executeCount();
			if (lg) {
				logger.traceDetail(clsnm + "updated " + count + " rows");
			}
			// Exactly one row must change; any other count is reported as failure but is still
			// committed, since only an exception triggers rollback.
			if (count == 1) {
				return true;
			} else {
				return false;
			}
		} catch (Throwable t) {
			logger.traceDetail(clsnm + "failed to update cfs_state schema revision: " + t.getLocalizedMessage());
			rollback = true;
			return false;
		} finally {
			if (updateStmt != null) {
				updateStmt.close();
			}
			if (rollback) {
				dbContext.rollbackConnection();
			} else {
				dbContext.commitConnection();
			}
		}
	}

	private boolean createStateTable(DBContext dbContext) {
		boolean st;
		DBStatementList stmtList;
		boolean lg = logger.isDetailTraceEnabled();
		if (lg) {
			logger.traceDetail(clsnm + "createStateTable");
		}

		// get a db creator for the DatabaseType being used
		CFSDatabaseCreator dbCreator = new CFSDatabaseCreator(fdbJndiName,fdbJndiNameXA, fixedDeviceId);
		// The creator is prepared with the context's literals before it builds any statement for
		// this database type.
		dbCreator.setupDbLiterals(dbContext);

		// test if state table exists
		if (checkStateTable(dbContext)) {
			if (lg) {
				logger.traceDetail(clsnm + "the state table already exists");
			}
		} else {
			// no state table exists, create it
			// get a db statement list
			stmtList = new DBStatementList(dbContext);
			dbCreator.createState(stmtList, stateTableName);

			// execute the statement
			st = executeStatements(stmtList, dbContext);
			if (lg) {
				logger.traceDetail(clsnm + "createState table returned " + st);
			}
		}

		// invoke the insertSchemaRevision method
		// get a db statement list
		stmtList = new DBStatementList(dbContext);
		// A row at revision 0 is inserted whether the table was found or just created; the
		// method's result is the result of this insert.
		dbCreator.insertSchemaRevision(stmtList, stateTableName, 0);

		// execute the statement
		st = executeStatements(stmtList, dbContext);
		if (lg) {
			logger.traceDetail(clsnm + "insertSchemaRevision returned " + st);
		}

		return st;
	}

	private boolean checkStateTable(DBContext dbContext) {
		boolean lg = logger.isDetailTraceEnabled();
		if (lg) {
			logger.traceDetail(clsnm + "checkStateTable");
		}

		// attempted select is 'SELECT 1 FROM <stateTableName>'

		String sql = "SELECT 1 FROM " + this.stateTableName;
		DBStatement selectStmt = null;
		DBResult selectResults = null;
		boolean exists = false;
		try {
			selectStmt = new DBStatement(dbContext);
			selectStmt.addSQL(sql);
			selectResults = selectStmt.execute();
			// the select succeeded, so the table exists even if it holds no rows
			exists = true;
			while (selectResults.nextRow()) {
				selectResults.getInt(0);
				exists = true;
				if (lg) {
					logger.traceDetail(clsnm + "found 1 row, table exists");
				}
			}
			selectResults.close();
		} catch (Throwable t) {
			// Returns false if execute itself failed, but true if the failure came later while
			// reading rows, since exists is set right after execute.
			logger.traceDetail("caught exception trying to test table " + stateTableName + ", assume it doesn't exist: " + t.getLocalizedMessage());
			return exists;
		} finally {
			if (selectStmt != null) {
				selectStmt.close();
			}
			dbContext.commitConnection();
		}

		return exists;
	}

	private boolean executeStatements(DBStatementList stmtList, DBContext dbContext) {

		boolean rollback = false;
		try {
			// On success the list is closed and set to null so the finally block does not close it
			// a second time.
			stmtList.executeAndCheckStatements();
			stmtList.close();
			stmtList = null;
			return true;
		} catch (Throwable t) {
			// consume the exception
			rollback = true;
			logger.error("failed to execute the CFS SQL statements: " + fdbJndiName, t);
			return false;
		} finally {
			if (stmtList != null) {
				stmtList.close();
			}
			// Commit or rollback happens only for LOCAL transactions; otherwise the context is
			// left as is.
			if (dbContext.getTransactionType().equals(TransactionType.LOCAL)) {
				if (rollback) {
					dbContext.rollbackConnection();
				} else {
					dbContext.commitConnection();
				}
			}
		}
	}

}
