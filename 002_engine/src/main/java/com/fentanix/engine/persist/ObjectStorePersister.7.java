package com.fentanix.engine.persist;
import com.fentanix.api.admin.IndexJob;
import com.fentanix.api.admin.IndexJobCollectionItem;
import com.fentanix.api.admin.VerityCollection;
import com.fentanix.api.admin.VerityIndexArea;
import com.fentanix.api.collection.IndexJobItemList;
import com.fentanix.api.collection.VerityCollectionList;
import com.fentanix.api.constants.DatabaseType;
import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Property;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.IndexJobImpl;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.cbr.IndexAreaCache;
import com.fentanix.engine.cbr.spi.CSEIndexAreaCache;
import com.fentanix.engine.cbr.spi.IndexPairsCache;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.context.TransactionType;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.metadatacache.PropertyInfo;
import com.fentanix.engine.metadatacache.TableMetadata;
import com.fentanix.engine.schema.TableDef;
import com.fentanix.engine.util.J2EEServerUtil;
import com.fentanix.engine.util.J2EEServerUtilWS;
import com.fentanix.engine.util.Logger;
import java.security.PrivilegedExceptionAction;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.List;

public class ObjectStorePersister extends BaseGCDPersister {
	private static final Logger logger = Logger.getLogger(ObjectStorePersister.class, SubSystem.Engine);

	GCDObject addOn = null;

	// Work gets performed in a separate transaction (created by the
	// privileged run() method)
	class AddOnInstallationFailure implements PrivilegedExceptionAction {
		GCDObject osObj;
		GCDObject aoObj;
		String errReportString;

		AddOnInstallationFailure(GCDObject osObj, GCDObject aoObj, String errReportString) {
			this.osObj = osObj;
			this.aoObj = aoObj;
			this.errReportString = errReportString;
		}

		@Override
		public Object run() {
			// The failure record is written and committed in its own local transaction, separate
			// from the caller's.
			DBContext localTranDBContext = CallState.getCallContext().beginLocalTransaction(gcdObj.getId());
			// Make the local transaction context the exclusive one for this call
			CallState.getCallContext().getExecutionValues().setExclusiveDBContext(localTranDBContext);

			try {
				// status 2: installation failed
				persistInstallationRecords(localTranDBContext, gcdObj.getId(), addOn,
						2, errReportString);
				// The context is committed, closed and nulled so the finally block does not roll
				// it back or close it a second time.
				localTranDBContext.commitConnection();
				localTranDBContext.close();
				localTranDBContext = null;
			} catch (EngineRuntimeException ere) {
				logger.warn(
						"Failure occurred while persisting AddOn installation failure report - continuing...", ere);
			} finally {
				if (localTranDBContext != null) {
					try {
						localTranDBContext.rollbackConnection();
					} catch (Throwable e) {
						logger.error(
								"AddOnInstallationFailure.run: Unable to rollback database context", e);
					}
					try {
						localTranDBContext.close();
					} catch (Throwable e) {
						logger.error(
								"AddOnInstallationFailure.run: Unable to close database context", e);
					}
				}
				// The exclusive context is cleared on every path, so the rest of the call does not
				// keep using this closed context.
				CallState.getCallContext().getExecutionValues().setExclusiveDBContext(null);
			}

			return null;
		}
	}

	/**
	 * Called to physically drop an ObjectStore's database objects.
	 */
	private void dropObjectStore(String schemaName) {
		logger.warn("!!! DROPPING DATABASE OBJECTS !!!");
		DBStatement statement = null;
		DBContext dbContext = getDBContextOfObjectStore(gcdObj.getIdValue(GCDAttributeId.DATABASE_CONNECTION, 0),
				schemaName);
		// On Oracle and DB2 the context is replaced by a new local transaction on the same data
		// source, with the schema set again. Other types use the original context, which is
		// committed or rolled back here only if it is LOCAL.
		if (dbContext.getDBType().equals(DatabaseType.ORACLE) || dbContext.getDBType().equals(DatabaseType.DB2)) {
			Id dbcId = gcdObj.getIdValue(GCDAttributeId.DATABASE_CONNECTION, 0);
			String jndiDataSource = GCDHelper.getDataSourceName(dbcId, false);
			dbContext = CallState.getCallContext().beginLocalTransaction(jndiDataSource, dbContext.getDBType(), false);
			dbContext.setSchemaName(schemaName);
		}
		try {
			// Drop any dynamic (UxyzObj) tables first:
			dropDynamicTables(dbContext);

			// Drop static tables next
			TableMetadata td = new TableMetadata();
			statement = null;
			TableDef tableDef;
			Iterator iterTables = td.getTableDefs().iterator();
			while (iterTables.hasNext()) {
				tableDef = (TableDef) iterTables.next();
				// Abstract tables are skipped here, unlike in dropDynamicTables, where abstract
				// rows are dropped.
				if ((TableMetadata.isAbstractTable(tableDef)) == false) {
					dropTable(dbContext, tableDef.getName());
				}
			}

			// Handle tables in case any slipped through the above process
			dropTable(dbContext, "Upgrade");
			dropTable(dbContext, "ContentQueueLock");

			// Handle sequences
			try {
				if (dbContext.getDBType().equals(DatabaseType.DB2) || dbContext.getDBType().equals(DatabaseType.ORACLE)) {

					logger.warn("Dropping sequence: CISequence");
					statement = new DBStatement(dbContext, true);
					statement.addSQL("DROP SEQUENCE " + dbContext.getQualifiedDBObjectName("CISequence"));
					statement.execute();
					statement.close();

					logger.warn("Dropping sequence: ContentQueueSequence");
					statement = new DBStatement(dbContext, true);
					statement
							.addSQL("DROP SEQUENCE " + dbContext.getQualifiedDBObjectName("ContentQueueSequence"));
					statement.execute();
					statement.close();

					logger.warn("Dropping sequence: ReplSequence");
					statement = new DBStatement(dbContext, true);
					statement.addSQL("DROP SEQUENCE " + dbContext.getQualifiedDBObjectName("ReplSequence"));
					statement.execute();
					statement.close();

					logger.warn("Dropping sequence: AuditSequence");
					statement = new DBStatement(dbContext, true);
					statement
							.addSQL("DROP SEQUENCE " + dbContext.getQualifiedDBObjectName("AuditSequence"));
					statement.execute();
					statement.close();

					logger.warn("Dropping sequence: ScfSequence");
					statement = new DBStatement(dbContext, true);
					statement.addSQL("DROP SEQUENCE " + dbContext.getQualifiedDBObjectName("ScfSequence"));
					statement.execute();
					statement.close();
				}
			} catch (EngineRuntimeException ere) {
				if (!ere.getExceptionCode().equals(ExceptionCode.DB_TABLE_DOES_NOT_EXIST)
						&& !ere.getExceptionCode().equals(ExceptionCode.DB_OBJECT_DOES_NOT_EXIST)) {
					logger.error(
							"The following error was received while dropping database sequences (continuing): ",
							ere);
				}
			} finally {
				if (statement != null) {
					statement.close();
				}
			}

			if (dbContext.getDBType().equals(DatabaseType.DB2)) {
				// Try to drop any sliced tables, continuing until one of them
				// cannot be dropped:
				logger.warn("Attempting drops of any sliced tables... ");
				String[] tableNames = new String[] { "DocVersion", "Generic", "Container" };
				for (int i = 0; i < tableNames.length; i++) {
					String tableName = tableNames[i];
					// Each name returned is fed back in to get the next slice. The chain for a
					// base name stops at the first slice that is absent or cannot be dropped, so
					// slices after a gap are never tried.
					while (((tableName = DBContext.getNextSlicedTableName(tableName)) != null)
							&& (dropTable(dbContext, tableName) != false)) {
					}
				}
			}

			//
			// These drop table statements only occur in the context of a local
			// transaction
			// Make sure to commit our changes before closing
			//
			if (dbContext.getTransactionType().equals(TransactionType.LOCAL)) {
				dbContext.commitConnection();
				dbContext.close();
				dbContext = null;
			}
		} finally {
			// Non-local contexts are neither rolled back nor closed here.
			if ((null != dbContext) && (dbContext.getTransactionType().equals(TransactionType.LOCAL))) {
				try {
					dbContext.rollbackConnection();
				} catch (Throwable e) {
					logger.error("Unable to rollback database context (continuing",
							e);
				}
				try {
					dbContext.close();
				} catch (Throwable e) {
					logger.error("Unable to close database context (continuing",
							e);
				}
			}
		}
		return;
	} // end of dropObjectStore()

	/**
	 * This will discover which dynamic (i.e. UID-named tables) have been created
	 * in the object store and drop them.
	 * @param dbContext
	 */
	private void dropDynamicTables(DBContext dbContext) {
		DBStatement statement = null;
		DBResult res = null;
		statement = new DBStatement(dbContext);
		statement.addSQL("SELECT table_name, table_type FROM "
				+ dbContext.getQualifiedDBObjectName("TableDefinition"));
		try {
			res = statement.execute();
			while (res.nextRow() == true) {
				String tableName = res.getString(0);
				int tableType = res.getInt(1);
				// Rows of type 4 and abstract rows skip this block and are always dropped below.
				// Other rows are dropped only if they are type 2 and their lower-cased name
				// matches the pattern, e.g. "U12ab_Title" becomes "u12ab_title", which matches;
				// "Generic" does not.
				if ((tableType != 4) && !TableMetadata.isAbstractTable(tableType)) {
					if ((tableType == 2) && tableName.toLowerCase().matches("u[0-9,a-f]*_[a-z,0-9,_]+")) {
						dropTable(dbContext, tableName);
					}
					continue;
				}
				dropTable(dbContext, tableName);
				// Type 7 tables also have a sequence, named by TableMetadata.getSequenceName, and
				// it is dropped everywhere except SQL Server. A missing sequence is ignored
				// silently.
				if ((tableType == 7) && !dbContext.getDBType().equals(DatabaseType.MSSQL)) {
					String sequenceName = TableMetadata.getSequenceName(tableName);
					logger.warn("Dropping sequence: " + sequenceName);
					DBStatement seqStatement = new DBStatement(dbContext, true);
					seqStatement.addSQL("DROP SEQUENCE "
							+ dbContext.getQualifiedDBObjectName(sequenceName));
					try {
						seqStatement.execute();
					} catch (EngineRuntimeException ere) {
						if (!ere.getExceptionCode().equals(ExceptionCode.DB_OBJECT_DOES_NOT_EXIST)) {
							logger.error(
									"The following error was received while dropping sequence '"
											+ sequenceName + "' (continuing): ", ere);
						}
					} finally {
						seqStatement.close();
					}
				}
			}
		} catch (EngineRuntimeException ere) {
			if (!ere.getExceptionCode().equals(ExceptionCode.DB_TABLE_DOES_NOT_EXIST)
					&& !ere.getExceptionCode().equals(ExceptionCode.DB_OBJECT_DOES_NOT_EXIST)) {
				logger.error(
						"The following error was received while looking for dynamic tables to drop (continuing): ",
						ere);
			}
			return;
		} finally {
			if (statement != null) {
				statement.close();
			}
		}
	}

	/*
	 * Attempts to drop a table. Will return true if the table was dropped, false
	 * otherwise.
	 */
	private boolean dropTable(DBContext dbContext, String tableName) {
		boolean retVal = false;
		logger.warn("Dropping table: "
				+ dbContext.getQualifiedDBObjectName(tableName));
		DBStatement statement = null;
		statement = new DBStatement(dbContext, true);
		statement.addSQL("DROP TABLE "
				+ dbContext.getQualifiedDBObjectName(tableName));
		try {
			statement.execute();
			retVal = true;
		} catch (EngineRuntimeException ere) {
			if (!ere.getExceptionCode().equals(ExceptionCode.DB_TABLE_DOES_NOT_EXIST)
					&& !ere.getExceptionCode().equals(ExceptionCode.DB_OBJECT_DOES_NOT_EXIST)) {
				logger.error(
						"The following error was received while dropping database tables (continuing): ",
						ere);
			}
			return retVal;
		} finally {
			if (statement != null) {
				statement.close();
			}
		}
		return retVal;
	}

	/**
	 * Waste the CBROnly property from the bag
	 */
	@Override
	protected void sweepBag() {
		// The property is removed before the base sweep runs.
		obj.getProperties().removeFromCache(
				"{a375b12e-27cb-4279-86a6-e59f63b3f27f}".toUpperCase());
		super.sweepBag();
	}

	/**
	 * Builds SymbolicName from DisplayName. Characters that fail the checks are skipped rather
	 * than ending the scan, and the result is capped at 64 kept characters, e.g. "12Days" gives
	 * "Days". An absent or null DisplayName, or one with no usable characters, leaves SymbolicName
	 * unchanged.
	 */
	private void deriveSymbolicName() {
		String displayName;
		StringBuffer tmpSymbolicName;
		if (obj.getProperties().isPropertyPresent("DisplayName")) {
			displayName = obj.getProperties().getStringValue("DisplayName");
			if (displayName == null) {
				return;
			}

			// strip special characters from display name
			// initialize temp symbolic name as empty string so that
			// append will work
			tmpSymbolicName = new StringBuffer();
			int len = 0;
			int tmpLen = 0;
			if (displayName != null) {
				len = displayName.length();
			}

			// loop through the characters in displayname and only add characters
			// that are allowed in symbolic name until we reach max length
			for (int i = 0; (i < len) && (tmpLen < 64); i++) {
				char wc = displayName.charAt(i);
				// Until a strict-alpha character is found, every character is skipped, so leading
				// digits are dropped rather than rejected.
				if (tmpLen == 0) { // first character, must be strictly alpha,
									// not number
					if (MetadataDefinitionPersister.isStrictAlpha(wc)) {
						tmpSymbolicName.append(wc);
						tmpLen++;
					}
				} else { // dont worry, numbers can follow
					if (MetadataDefinitionPersister.isValidSymbolicChar(wc)) {
						tmpSymbolicName.append(wc);
						tmpLen++;
					}
				}
			}

			if (tmpLen > 0) {
				obj.getProperties().putValue("SymbolicName", tmpSymbolicName.toString());
			}
		}
	}

	/**
	 * Validation runs only when no encrypted password is stored, and then with a null password.
	 */
	private void verifyValidDatabasePassword() {
		byte[] encryptedPassword = gcdObj.getBinaryValue(GCDAttributeId.DATABASE_PASSWORD, 0);
		if (encryptedPassword == null) {
			validateDatabasePassword(null);
		}
	}

	/**
	 * Probes with a direct DriverManager connection using the context's URL and user and the given
	 * password. Any SQLException or EngineRuntimeException, including one from getDBContext, is
	 * rethrown as E_DATABASE_ERROR / PERSIST_BAD_DATABASE_PASSWORD. The user is shown as
	 * "<unknown>" if the failure came before the name was read.
	 */
	private void validateDatabasePassword(String password) {
		DBContext dbc;
		String user = null;
		String url = null;
		try {
			dbc = CallState.getCallContext().getDBContext(gcdObj.getId());
			user = dbc.getDatabaseUserName();
			url = dbc.getDatabaseUrl();

			loadDriver(dbc);

			Connection conn = null;
			Statement stmt = null;
			ResultSet rs = null;

			try {
				conn = DriverManager.getConnection(url, user, password);

				stmt = conn.createStatement();
				rs = stmt.executeQuery("select count(*) from " + dbc.getQualifiedDBObjectName("TableDefinition"));

				// count(*) always yields exactly one row, so the first row is read directly.
				rs.next();
				int cnt = rs.getInt(1);

				if (logger.isDetailTraceEnabled()) {
					logger
							.traceDetail("Validated database password persistence by counting "
									+ cnt + " rows in TableDefinition");
				}
			} finally {
				try {
					if (rs != null) {
						rs.close();
					}

					if (stmt != null) {
						stmt.close();
					}

					if (conn != null) {
						conn.close();
					}
				} catch (SQLException e) {
					if (logger.isDetailTraceEnabled()) {
						logger
								.traceDetail("Got the following exception (ignored) during database password validation: "
										+ e.getMessage() + ", errorCode=" + e.getErrorCode());
					}
				}
			}

		} catch (SQLException se) {
			String osName = gcdObj.getStringValue(GCDAttributeId.SYMBOLIC_NAME, 0);
			throw new EngineRuntimeException(se, ExceptionCode.E_DATABASE_ERROR, null,
					ExceptionContext.PERSIST_BAD_DATABASE_PASSWORD, new Object[] { osName, user != null ? user
							: "<unknown>" });
		} catch (EngineRuntimeException ere) {
			String osName = gcdObj.getStringValue(GCDAttributeId.SYMBOLIC_NAME, 0);
			throw new EngineRuntimeException(ere, ExceptionCode.E_DATABASE_ERROR, null,
					ExceptionContext.PERSIST_BAD_DATABASE_PASSWORD, new Object[] { osName, user != null ? user
							: "<unknown>" });
		}
	}

	/**
	 * DB2 and SQL Server drivers can both be overridden by the same config key. Other database
	 * types load nothing. A missing class is only logged, so the later getConnection fails and
	 * surfaces as a bad-password error.
	 */
	private void loadDriver(DBContext dbc) {
		J2EEServerUtil j2eeUtil = J2EEServerUtil.getInstance();
		if (j2eeUtil instanceof J2EEServerUtilWS) { // only worry about this for
													// WebSphere
			String driverClassName = null;
			try {
				if (dbc.getDBType().equals(DatabaseType.DB2)) {
					driverClassName = ConfigValueLookup.getValue("com.engine.db.validationDriverClass",
							"com.ibm.db2.jcc.DB2Driver");
				} else if (dbc.getDBType().equals(DatabaseType.MSSQL)) {
					driverClassName = ConfigValueLookup.getValue("com.engine.db.validationDriverClass",
							"com.microsoft.sqlserver.jdbc.SQLServerDriver");
				}

				if (driverClassName != null) {
					Class.forName(driverClassName);
				}
			} catch (ClassNotFoundException e) {
				if (logger.isWarnEnabled()) {
					logger
							.warn("ClassNotFound exception was caught when attempting driver load driver class: "
									+ driverClassName);
				}
			}
		}
	}

	private void initiateIndexMigration() {

		// The IndexPairs table is created only if missing, and before the job, so the job runs
		// against an existing table.
		if (readyForIndexMigration()) {
			// IndexPairs table needs to be created in this object store if
			// one isn't already present:
			Id osId = obj.getObjectId();
			DBContext dbContext = CallState.getCallContext().getDBContext(osId);
			if (false == tableExists(dbContext, "IndexPairs")) {
				String objectStoreName = GCDHelper.getName(gcdObj);
				IndexPairsCache.createIndexPairsTable(dbContext, objectStoreName);
			}

			createIndexMigrationJob();
		}
	}

	/**
	 * True only when this change turns TextSearchEnabled on while the stored value is not TRUE. It
	 * also requires a Verity domain configuration, at least one text search server, at least one
	 * CSE and one Verity index area, and no migration job in a status other than 4.
	 */
	private boolean readyForIndexMigration() {
		Property tsEnabled = obj.getDirtyProperty("TextSearchEnabled");
		if (null == tsEnabled) {
			return false;
		}
		Boolean tseValue = tsEnabled.getBooleanValue();
		if ((tseValue == null) || Boolean.FALSE.equals(tseValue)) {
			return false;
		}

		Boolean currTtsEnabled = preloadedObject.getProperties().getBooleanValue("TextSearchEnabled");
		if (Boolean.TRUE.equals(currTtsEnabled)) {
			return false;
		}

		// Check if a verity domain configuration is present
		Id eoVDC_Id = gcdObj.getIdValue(GCDAttributeId.VERITY_DOMAIN_CONFIGURATION, 0);
		if (null == eoVDC_Id) {
			return false;
		}

		// Check if a text search server is present
		List tsServers = GCDHelper.getTextSearchServers();
		if ((null == tsServers) || tsServers.isEmpty()) {
			return false;
		}

		Id osId = obj.getObjectId();

		// Check if CBR index areas are present
		CSEIndexAreaCache cascadeIACache = CSEIndexAreaCache.getCSEIndexAreaCacheForObjectStore(osId);
		if (cascadeIACache.getNumIndexAreas() <= 0) {
			return false;
		}

		// Check if Verity index areas are present
		IndexAreaCache verityIACache = IndexAreaCache.getIndexAreaCacheForObjectStore(osId);
		if (verityIACache.getNumVerityIndexAreas() <= 0) {
			return false;
		}

		DBContext dbContext = CallState.getCallContext().getDBContext(osId);
		DBStatement stmt = new DBStatement(dbContext);

		stmt.addSQL("select 1 from " + stmt.getQualifiedDBObjectName("IndexJob") + " where is_migration_job=1 and job_status<>?");
		stmt.addInBinding(Integer.valueOf(4));

		DBResult dbr = null;
		try {
			dbr = stmt.execute();
			// Any matching row means a migration job is already pending, so no second one is
			// started.
			if ((null != dbr) && dbr.nextRow()) {
				return false;
			}

			return true;
		} finally {
			if (null != dbr)
				dbr.close();
			stmt.close();
		}
	}

	private void createIndexMigrationJob() {
		Id osId = preloadedObject.getObjectId();
		ObjectStore os = (ObjectStore) preloadedObject;

		IndexJobItemList indexJobItemList = Factory.IndexJobItem.createList();

		IndexAreaCache verityIACache = IndexAreaCache.getIndexAreaCacheForObjectStore(osId);
		int numIndexAreas = verityIACache.getNumVerityIndexAreas();
		// One IndexJobCollectionItem is added per Verity collection across all Verity index areas.
		// If no collections exist, no job is saved.
		for (int i = 0; i < numIndexAreas; i++) {
			VerityIndexArea via = verityIACache.getVerityIndexArea(i);
			VerityCollectionList vcl = via.get_VerityCollections();
			if ((null != vcl) && !vcl.isEmpty()) {
				Iterator vcli = vcl.iterator();
				while (vcli.hasNext()) {
					VerityCollection vc = (VerityCollection) vcli.next();
					Id vcId = vc.get_Id();
					IndexJobCollectionItem colItem = Factory.IndexJobCollectionItem.createInstance(os);
					colItem.set_IndexationId(vcId);
					indexJobItemList.add(colItem);
				}
			}
		}

		if (!indexJobItemList.isEmpty()) {
			// Create index job objects to address the migration:
			IndexJob indexJob = Factory.IndexJob.createInstance(os);
			indexJob.set_IndexItems(indexJobItemList);
			indexJob.set_DescriptiveText("Index migration job");
			((IndexJobImpl) indexJob).getProperties().putValue("IsMigrationJob", Boolean.TRUE);
			// Access checks are off only for this save and are restored to their prior value in
			// finally, even if the save throws. A caller that had already disabled them keeps that
			// state.
			boolean oldVal = CallState.getCallContext().isPropertyAccessCheckDisabled();
			CallState.getCallContext().setPropertyAccessCheckDisabled(true);
			try {
				indexJob.save(RefreshMode.REFRESH);
			} finally {
				CallState.getCallContext().setPropertyAccessCheckDisabled(oldVal);
			}

			if (logger.isInfoEnabled()) {
				StringBuffer buf = new StringBuffer(200);
				buf
						.append("!!!!! Initiated index migration by creating a migration index job with Id=");
				buf.append(indexJob.get_Id());
				buf.append(", which has ");
				buf.append(indexJob.get_IndexItems().size());
				buf.append(" IndexJobCollectionItem objects.");

				logger.info(buf.toString());
			}
		}
	}

	/**
	  * Validates inter-dependencies between the properties in
	  * preloadedObject. It can be overridden to add rules as required.
	  * <p>
	  */
	@Override
	protected void validateDependents(PropertyInfo propInfo, PropertyImpl prop) {
		super.validateDependents(propInfo, prop);
		String propName = propInfo.getSymbolicPropertyName();

		if (logger.isDetailTraceEnabled()) {
			logger.traceDetail("ObjectStorePersister.validateDependents: validating property - " + propName);
		}

		// Partitioning properties are checked only on update, and only after the base class rules
		// have run.
		if (propInfo.getSymbolicPropertyName().equals("PartitioningProperties")
				&& (executeChangeOp == ExecuteChangeOperation.UPDATE)) {
			validateParitioningProperties(prop);
		}

	}
}
