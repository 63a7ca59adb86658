package com.fentanix.engine.upgrade;

import com.fentanix.api.constants.DatabaseType;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.dbpersist.DBStatementBase;
import com.fentanix.engine.dbpersist.DBStatementInsert;
import com.fentanix.engine.dbpersist.DBStatementList;
import com.fentanix.engine.dbpersist.DBStatementSelect;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.metadatacache.ObjectStoreCache;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Date;
import java.util.Properties;

/**
 * <code>BaseUpgrader</code> is the superclass for all object store and domain
 * upgrader classes. It contains helper methods for use by object store and
 * domain upgraders, including locking via the <code>Upgrade</code> table and
 * recording completed phases in that table.
 */
public abstract class BaseUpgrader implements Upgrader {
	// Starting phase
	private String startPhase;
	// Ending phase ("run upgrades up to this step before returning...")
	private String endPhase;
	// ID of ObjectStore or Domain important for G.C.D. queries and various connection attributes
	private Id targetId;
	//Target (name) of the Domain or ObjectStore that upgrader works against
	private String targetName;
	/**
	 * False means the target is a domain; the constructor sets this once and rejects any other
	 * G.C.D. object type.
	 */
	private boolean isObjectStore;
	// G.C.D. representation of the Domain or ObjectStore:
	private GCDObject gcdObj;
	// Database context representing a connection for a database transaction:
	private DBContext dbContext = null;
	// Reference to the upgrader task executing this upgrader
	private UpgraderTask ut = null;
	// Phase start date (set by 'logStart'), to be used by Upgrade table insert:
	private Date phaseStartDate = null;
	// Phase end date (set by 'logEnd'), to be used by Upgrade table insert:
	private Date phaseEndDate = null;

	// Following are static constant values for row data insert into upgrade table
	private static final String targetSchema = ObjectStoreCache.getObjectStoreSchemaRevision();
	// Build number read from engine-ver.properties
	private static final String buildNumber = getBuildNumber();
	// Server instance (jvm instance) name to be inserted into 'server_instance' column - value used for historical reference only
	private static final String serverInstance = GCDHelper.getServerInstanceName();

	/**
	 * Logger for upgrade phase progress.
	 */
	protected UpgradeLogger logger;

	private static final String lockTableName = "Upgrade";

	/**
	 * Order matters here: gcdObj and isObjectStore must be set before validateStartPhase, which
	 * picks the object store or domain registry by target type. initEndPhase is a subclass hook
	 * called from this constructor, so subclass instance fields are not yet initialized when it
	 * runs. logger stays null until the last line, so neither validation step nor initEndPhase may
	 * log.
	 */
	protected BaseUpgrader(Id targetId, String phase, UpgraderTask ut) {
		this.targetId = targetId;
		this.startPhase = phase;
		this.ut = ut;
		phaseStartDate = null;
		phaseEndDate = null;

		gcdObj = GCDHelper.getObjectNoError(targetId);
		// The target must exist in the G.C.D.
		if (gcdObj == null) {
			throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND,
					null,
					ExceptionContext.E_UPGRADE_TARGET_NOT_FOUND,
					new Object[] { targetId });
		}

		if (gcdObj.getObjectType().equals(GCDObjectType.OBJECT_STORE)) {
			isObjectStore = true;
		} else if (gcdObj.getObjectType().equals(GCDObjectType.DOMAIN)) {
			// Domain target - nothing more to set
		} else {
			throw new EngineRuntimeException(ExceptionCode.E_INVALID_ARGUMENT,
					new Object[] { "targetId" },
					ExceptionContext.E_INVALID_UPGRADE_TARGET,
					new Object[] { targetId });
		}

		this.targetName = GCDHelper.getName(gcdObj);

		validateStartPhase();
		initEndPhase();

		logger = UpgradeLogger.getLogger(this.getClass(), this.targetName, !this.isObjectStore);
	}

	/**
	 * Takes the upgrade lock and reads the start phase before the registry chooses the class. The
	 * chosen class must have a public (Id, String, UpgraderTask) constructor. Reflection failures
	 * such as a missing constructor are rethrown as E_UNEXPECTED_EXCEPTION.
	 */
	@SuppressWarnings("unchecked")
	static BaseUpgrader getLockedInstance(Id targetId, UpgraderTask ut) {

		String startPhase = getStartPhaseAndLockForUpgrade(targetId);
		Class<? extends BaseUpgrader> baseUpgraderClass = 
			UpgraderRegistry.getUpgraderClass(targetId, startPhase);

		Class[] constParams = { Id.class, String.class, UpgraderTask.class };

		try {
			Constructor<? extends BaseUpgrader> con = baseUpgraderClass.getConstructor(constParams);
			return con.newInstance(targetId, startPhase, ut);
		} catch (EngineRuntimeException ere) {
			throw ere;
		} catch (InvocationTargetException ite) {
			if (ite.getCause() instanceof EngineRuntimeException)
				throw (EngineRuntimeException) ite.getCause();
			throw new EngineRuntimeException(ite, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
		} catch (Exception e) {
			throw new EngineRuntimeException(e, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
		}

	}

	/**
	 * Throws E_INVALID_ARGUMENT when the id is unknown to the G.C.D., is neither an object store
	 * nor a domain, or when the type-specific lookup returns no start phase.
	 */
	private static String getStartPhaseAndLockForUpgrade(Id targetId) {

		String startPhase = null;

		GCDObject gcdObj = GCDHelper.getObjectNoError(targetId);
		if (gcdObj != null) {
			if (gcdObj.getObjectType().equals(GCDObjectType.OBJECT_STORE)) {
				startPhase = ObjectStoreUpgrader.getStartPhaseAndLockForUpgrade(targetId);
			} else if (gcdObj.getObjectType().equals(GCDObjectType.DOMAIN)) {
				startPhase = DomainUpgrader.getStartPhaseAndLockForUpgrade(targetId);
			}
		}

		if (startPhase == null) {
			throw new EngineRuntimeException(ExceptionCode.E_INVALID_ARGUMENT,
					new Object[] { "targetId" },
					ExceptionContext.E_INVALID_UPGRADE_TARGET,
					new Object[] { targetId });
		}

		return startPhase;
	}

	protected abstract void initEndPhase();

	private void validateStartPhase() {
		if (isObjectStore) {
			// Object store upgrader - check that the supplied start phase is a known object store phase...
			if (UpgraderRegistry.isObjectStoreUpgraderPhase(startPhase))
				return;
		} else {
			// Domain upgrader - check that the supplied start phase is a known domain phase...
			if (UpgraderRegistry.isDomainUpgraderPhase(startPhase))
				return;
		}

		// If we haven't returned yet, the initial state doesn't exist...
		throw new EngineRuntimeException(ExceptionCode.E_INVALID_ARGUMENT,
				new Object[] { "startPhase" },
				ExceptionContext.E_INVALID_UPGRADE_START_PHASE,
				new Object[] { startPhase });

	}

	/**
	 * Unlike the start phase, the end phase may also be the registry's final phase, which is not a
	 * start phase.
	 */
	private void validateEndPhase() {
		if (isObjectStore) {
			// Object store upgrader - check that the supplied end phase is a known object store phase...
			if (UpgraderRegistry.isObjectStoreUpgraderPhase(endPhase)
					|| UpgraderRegistry.isFinalObjectStorePhase(endPhase)) {
				return;
			}
		} else {
			// Domain upgrader - check that the supplied end phase is a known domain phase...
			if (UpgraderRegistry.isDomainUpgraderPhase(endPhase)
					|| UpgraderRegistry.isFinalDomainPhase(endPhase)) {
				return;
			}
		}

		// If we haven't returned yet, the end state doesn't exist...
		throw new EngineRuntimeException(ExceptionCode.E_INVALID_ARGUMENT,
				new Object[] { "endPhase" },
				ExceptionContext.E_INVALID_UPGRADE_END_PHASE,
				new Object[] { endPhase });
	}

	String getStartPhase() {
		return startPhase;
	}

	String getEndPhase() {
		return endPhase;
	}

	/**
	 * The phase is assigned before validation, so an invalid phase is stored when the exception is
	 * thrown.
	 */
	void setEndPhase(String phase) {
		endPhase = phase;
		validateEndPhase();
	}

	String getTargetName() {
		return targetName;
	}

	Id getTargetId() {
		return targetId;
	}

	GCDObject getGCDObject() {
		return gcdObj;
	}

	/**
	 * Can return null if the target is no longer found in the G.C.D.
	 */
	GCDObject refreshGCDObject() {
		gcdObj = GCDHelper.getObjectNoError(targetId);
		return gcdObj;
	}

	boolean isObjectStoreUpgrader() {
		return isObjectStore;
	}

	/**
	 * Created lazily and cached for the life of this upgrader; the first call must run inside a
	 * call context.
	 */
	DBContext getDBContext() {
		if (dbContext == null) {
			dbContext = CallState.getCallContext().getDBContext(targetId);
		}
		return dbContext;
	}

	UpgraderTask getUpgraderTask() {
		return ut;
	}

	/**
	 * phaseStartDate is recorded whatever the log level, because postUpgradeTableEntry uses it.
	 * lastExceptionCode is read only when retryCount is non-zero, so it may be null on the first
	 * attempt.
	 */
	void logStart(int retryCount, ExceptionCode lastExceptionCode) {
		// Record the phase start time for the Upgrade table entry
		this.phaseStartDate = new Date();

		if (logger.isInfoEnabled()) {
			boolean isObjectStoreUpgrade = this instanceof ObjectStoreUpgrader;
			String startPhase = getStartPhase();
			String endPhase = getEndPhase();
			if (retryCount == 0) {
				if (isObjectStoreUpgrade) {

					logger.info("Performing object store upgrade sequence from phase '" + startPhase + "' to phase '"
							+ endPhase + "'...");
					if (UpgraderRegistry.isUnsupportedObjectStoreUpgraderPhaseNoJVM(startPhase)) {
						logger.warn("Upgrades from '" + startPhase
								+ "' are not supported but is currently permitted via a JVM property override!");
					}
				} else {
					logger.info("Performing domain upgrade sequence from version '" + startPhase + "' to version '"
							+ endPhase + "'...");
					if (UpgraderRegistry.isUnsupportedDomainUpgraderPhaseNoJVM(startPhase)) {
						logger.warn("Upgrades from '" + startPhase
								+ "' are not supported but is currently permitted via a JVM property override!");
					}

				}
			} else {
				if (isObjectStoreUpgrade) {

					logger.info("Reattempting object store upgrade sequence from phase '" + startPhase
							+ "' to phase '" + endPhase + "', retryCount = " + retryCount + ", lastExceptionCode="
							+ lastExceptionCode.getKey());
					if (UpgraderRegistry.isUnsupportedObjectStoreUpgraderPhaseNoJVM(startPhase)) {
						logger.warn("Upgrades from '" + startPhase
								+ "' are not supported but is currently permitted via a JVM property override!");
					}
				} else {
					logger.info("Reattempting domain upgrade sequence from version '" + startPhase + "' to version '"
							+ endPhase + "', retryCount = " + retryCount + ", lastExceptionCode="
							+ lastExceptionCode.getKey());
					if (UpgraderRegistry.isUnsupportedDomainUpgraderPhaseNoJVM(startPhase)) {
						logger.warn("Upgrades from '" + startPhase
								+ "' are not supported but is currently permitted via a JVM property override!");
					}

				}
			}
		}

	}

	void logEnd() {
		logEnd(true);
	}

	/**
	 * The end date is recorded whether or not the sequence is complete. False means another task
	 * carries on from this phase.
	 */
	void logEnd(boolean isComplete) {
		this.phaseEndDate = new Date();

		if (logger.isInfoEnabled()) {
			if (this instanceof ObjectStoreUpgrader) {
				if (isComplete) {
					logger.info("Completed object store upgrade sequence from phase '" + getStartPhase()
							+ "' to phase '" + getEndPhase() + "'.");
				} else {
					logger.info("Object store upgrade sequence of phase '" + getStartPhase()
							+ "' to be continued by another task ...");
				}
			} else {
				if (isComplete) {
					logger.info("Completed domain upgrade sequence from version '" + getStartPhase()
							+ "' to version '" + getEndPhase() + "'.");
				} else {
					logger.info("Domain upgrade sequence from version '" + getStartPhase()
							+ "' to be continued by another task ...");
				}
			}
		}
	}

	/**
	 * Only object stores get a history row; domains return at once. The row uses the cached
	 * dbContext field and the dates set by logStart and logEnd, which stay null if those were not
	 * called. Insert failures are logged and do not fail the upgrade.
	 */
	void postUpgradeTableEntry() {

		if (!isObjectStore)
			return;

		DBStatementInsert stmtInsert = new DBStatementInsert(dbContext);
		try {
			// Build DB Statement to Insert Row data...
			stmtInsert.setTableName(stmtInsert.getQualifiedDBObjectName(lockTableName));
			stmtInsert.addInsertValue("row_id", Id.createId());
			stmtInsert.addInsertValue("build_number", buildNumber);
			stmtInsert.addInsertValue("target_schema", targetSchema);
			stmtInsert.addInsertValue("phase_name", startPhase);
			stmtInsert.addInsertValue("phase_start_date", phaseStartDate);
			stmtInsert.addInsertValue("phase_end_date", phaseEndDate);
			stmtInsert.addInsertValue("server_instance", serverInstance);

			stmtInsert.execute();
		} catch (java.lang.RuntimeException re) {
			logger
					.warn(
							"BaseUpgrader: Error occurred inserting phase status row in table: " + lockTableName
									+ " (Continuing...) " + stmtInsert,
							re);
			// Log and ignore errors thrown from insert into upgrade table beyond this point:
		} finally {
			if (stmtInsert != null) {
				stmtInsert.close();
			}

		}
	}

	/**
	 * The lock is an update lock on the Upgrade row whose row_id is ZERO_ID, held in the caller's
	 * dbContext transaction. A missing table or missing zero row is created in its own committed
	 * transaction so other tasks can lock it too, and then the lock is taken again. The result of
	 * that second attempt is not checked.
	 */
	protected static void acquireLock(DBContext dbContext, UpgradeLogger logger) {

		boolean lockTableExists = false;
		boolean rowZeroExists = false;
		try {
			if (logger.isDetailTraceEnabled())
				logger.traceDetail("Attempting initial aquisition of table lock...");
			rowZeroExists = getTableLock(dbContext);
			// Reached only when the select ran, which proves the table exists.
			lockTableExists = true;

			// If we are able to aquire the lock - our work is done...
			if (rowZeroExists)
				return;

		} catch (EngineRuntimeException ere) {
			if (!ere.getExceptionCode().equals(ExceptionCode.DB_TABLE_DOES_NOT_EXIST)
					&& !ere.getExceptionCode().equals(ExceptionCode.DB_OBJECT_DOES_NOT_EXIST)) {
				// If the exception is of the not existent variety...
				// - simply note this and then create upgrade-table and zero row entry...
				// Else, otherwise, it is an error - re-throw it...
				throw ere;
			}
		}

		// Table does not exist, create it now...
		if (!lockTableExists) {
			createLockTable(dbContext.getObjectStoreId(), logger);
		}

		// If there was no zero entry we *must* add one so that the lock can be taken on it...
		if (!rowZeroExists) {
			// Create the the table's zero object ID row
			insertZeroIdRow(dbContext.getObjectStoreId(), logger);

			// Following insertion of the zero-id row - we need to attempt the lock again - this time it should work...                      
			if (logger.isDetailTraceEnabled())
				logger.traceDetail("Attempting secondary aquisition of table lock following creation/insertion...");
			getTableLock(dbContext);
		}
	}

	private static void createLockTable(Id targetId, UpgradeLogger logger) {
		// On success dbc is closed and set to null, so the finally block rolls back only on
		// failure or when there was nothing to execute. DB_NOT_UNIQUE means another task created
		// the table concurrently and is ignored.
		DBContext dbc = CallState.getCallContext().beginLocalTransaction(targetId);
		DBStatementList stmtList = new DBStatementList(dbc);
		try {
			buildTableCreationStatement(stmtList);

			// Only execute and commit when there is a creation statement to run
			if (stmtList.size() > 0) {
				if (logger.isDetailTraceEnabled())
					logger.traceDetail("BaseUpgrader: Creating table: " + lockTableName);
				stmtList.executeAndCheckStatements();
				if (logger.isDetailTraceEnabled())
					logger.traceDetail("BaseUpgrader: Performing manual commit of table creation: " + lockTableName);
				dbc.commitConnection();
				dbc.close();
				// Clearing dbc keeps the finally block from rolling back or closing again after
				// the commit.
				dbc = null;
			}

			//                Only pay attention to uniqueness exceptions in which case other process(es) 
			//                might have accidentally raced to create the table - then we can just proceed.
		} catch (EngineRuntimeException ere) {
			if (ere.getExceptionCode().equals(ExceptionCode.DB_NOT_UNIQUE)) {
				if (logger.isDetailTraceEnabled())
					logger
							.traceDetail("BaseUpgrader: Uniqueness exception encountered when creating table: "
									+ lockTableName
									+ ".  Probably due to race condidtion.  Continuing...");
			} else {
				logger.error(
						"BaseUpgrader: Error occurred checking/creating table: " + lockTableName + ", " + stmtList,
						ere);
				throw ere;
			}
		} catch (java.lang.RuntimeException re) {
			logger.error("BaseUpgrader: Error occurred checking/creating table: " + lockTableName + ", " + stmtList, re);
			throw re;
		} finally {
			if (stmtList != null)
				stmtList.close();
			if (dbc != null) {
				try {
					dbc.rollbackConnection();
				} catch (Throwable e) {
					logger.error("Unable to rollback database context", e);
				}
				try {
					dbc.close();
				} catch (Throwable e) {
					logger.error("Unable to close database context", e);
				}
			}
		}
	}

	/**
	 * Commits in a separate local transaction so tasks on other connections see the row. A
	 * DB_NOT_UNIQUE failure means another task inserted it first, and it is ignored.
	 */
	private static void insertZeroIdRow(Id targetId, UpgradeLogger logger)
	{
		DBContext dbc = CallState.getCallContext().beginLocalTransaction(targetId);
		DBStatementInsert stmtInsert = new DBStatementInsert(dbc);
		try {
			// Build the insert of the zero-id row:
			stmtInsert.setTableName(stmtInsert.getQualifiedDBObjectName(lockTableName));
			// Only row_id is set; the other columns are nullable in the created table.
			stmtInsert.addInsertValue("row_id", Id.ZERO_ID);

			stmtInsert.execute();
			// Need to commit insert within upgrade thread to make available to other tasks upgrading against
			// this database...
			if (logger.isDetailTraceEnabled())
				logger.traceDetail("BaseUpgrader: Performing manual commit of zeroId row in table: " + lockTableName);
			dbc.commitConnection();
			dbc.close();
			dbc = null;
			//Only pay attention to uniqueness exceptions in which case other process(es) 
			// might have accidentally raced to create the row - then we can just proceed.
		} catch (EngineRuntimeException ere) {
			if (ere.getExceptionCode().equals(ExceptionCode.DB_NOT_UNIQUE)) {
				if (logger.isDetailTraceEnabled())
					logger.traceDetail("BaseUpgrader: Uniqueness exception encountered when creating zeroId row in table: "
							+ lockTableName
							+ ".  Probably due to race condidtion.  Continuing...");
			} else {
				logger.error("BaseUpgrader: Error occurred creating zeroId row in table: " + lockTableName + " "
						+ stmtInsert, ere);
				throw ere;
			}
		} catch (java.lang.RuntimeException re) {
			logger.error("BaseUpgrader: Error occurred checking/creating table: " + lockTableName + " " + stmtInsert,
					re);
			throw re;
		} finally {
			if (stmtInsert != null)
				stmtInsert.close();
			if (dbc != null) {
				try {
					dbc.rollbackConnection();
				} catch (Throwable e) {
					logger.error("Unable to rollback database context", e);
				}
				try {
					dbc.close();
				} catch (Throwable e) {
					logger.error("Unable to close database context", e);
				}
			}
		}
	}

	/**
	 * Returns true only when the zero row exists. The update lock lasts until the dbContext
	 * transaction ends. If the table is absent, the database error propagates to acquireLock.
	 */
	private static boolean getTableLock(DBContext dbContext) {
		boolean rowZeroExists = false;
		DBStatementSelect stmt = new DBStatementSelect(dbContext);
		stmt.setFromClause(stmt.getQualifiedDBObjectName(lockTableName));
		stmt.addToSelectList("1");
		stmt.appendWhere("row_id = ?");
		stmt.addWhereInBinding(Id.ZERO_ID);
		stmt.setUseUpdateLock(true);

		try {
			DBResult result = stmt.execute();
			rowZeroExists = result.nextRow();
		} finally {
			stmt.close();
		}
		return rowZeroExists;
	}

	private static void buildTableCreationStatement(DBStatementList stmtList) {
		DBStatement stmt = null;

		DBContext dbContext = stmtList.getDBContext();

		stmt = stmtList.createDDLStatement();

		String tableLocation = GCDHelper.getTableStorageLocation(dbContext.getObjectStoreId());
		// row_id is the only NOT NULL column and the primary key; every other column may be null,
		// which the zero-row insert relies on.
		stmt.addSQL("CREATE TABLE " + stmt.getQualifiedDBObjectName(lockTableName) + " ("
				+ "row_id " + dbContext.getFormatColumnType(DBStatementBase.DATATYPE_ID, 0) + " NOT NULL " + getPrimaryKeyFormat(dbContext) + ", "
				+ "build_number " + dbContext.getFormatColumnType(DBStatementBase.DATATYPE_STRING, 64) + ", "
				+ "target_schema " + dbContext.getFormatColumnType(DBStatementBase.DATATYPE_STRING, 64) + ", "
				+ "phase_name " + dbContext.getFormatColumnType(DBStatementBase.DATATYPE_STRING, 64) + ", "
				+ "phase_start_date " + dbContext.getFormatColumnType(DBStatementBase.DATATYPE_DATETIME, 0) + ", "
				+ "phase_end_date " + dbContext.getFormatColumnType(DBStatementBase.DATATYPE_DATETIME, 0) + ", "
				+ "server_instance " + dbContext.getFormatColumnType(DBStatementBase.DATATYPE_STRING, 64) + " "
				+ ") " + dbContext.getTableLocationClause(tableLocation));
	}

	private static String getPrimaryKeyFormat(DBContext dbContext) {
		if (DatabaseType.MSSQL == dbContext.getDBType())
		{
			return "PRIMARY KEY NONCLUSTERED"; 
		}
		else
		{
			return "PRIMARY KEY";
		}
	}

	/**
	 * Runs once, in the static initializer. Returns "Not found" when engine-ver.properties is
	 * missing from the classpath or cannot be read, and null when it has no buildLine entry.
	 */
	private static String getBuildNumber() {

		// engine-ver.properties file contained within the classpath
		ClassLoader cl = BaseUpgrader.class.getClassLoader();
		InputStream is = cl.getResourceAsStream("engine-ver.properties");
		if (is == null) {
			return "Not found";
		}
		Properties rawMap = new Properties();
		try {
			rawMap.load(is);
			is.close();
		} catch (IOException e) {
			return "Not found";
		}

		return rawMap.getProperty("buildLine");
	}

	abstract void updateNextPhase();

}
