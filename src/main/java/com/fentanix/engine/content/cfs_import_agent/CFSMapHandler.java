package com.fentanix.engine.content.cfs_import_agent;

import com.fentanix.api.constants.DatabaseType;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.dbpersist.DBStatementInsert;
import com.fentanix.engine.dbpersist.DBStatementUpdate;
import com.fentanix.engine.util.Logger;

import java.util.HashMap;

/**
 * CFSMapHandler provides the interface to the storage neutral CFS_REPOSITORY_MAP table.
 */
public class CFSMapHandler {
  /**
   * Logger instance.
   */
  private static Logger logger = Logger.getLogger(CFSMapHandler.class, SubSystem.CFSImportAgent);

  /** CFS Map Type: Object Store to ApplicationGroup */
  public static final int CFS_MAPTYPE_OBJECTSTORE_TO_APPGROUP = 200;

  /**
   * Data Source JNDI Name
   */
  private String jndiName = null;

  /**
   * XA Data Source JNDI Name
   */
  private String jndiNameXA = null;

  /**
   * These fields hold the row most recently read by selectRow and are cleared before each select.
   * mapP8Ident reads them right after its select, so they describe that call's row only.
   */
  private String external_ident = null;
  private String p8_ident = null;
  private int enabled = 0;
  private int map_type = 0;
  private long epoch_id = 0;

  /**
   * The CFSMapHandler constructor
   *
   * @param jndiName JNDI name of the data source
   * @param jndiNameXA JNDI name of the XA data source
   */
  public CFSMapHandler(String jndiName, String jndiNameXA) {
    this.jndiName = jndiName;
    this.jndiNameXA = jndiNameXA;
  }

  /**
   * Maps the external repository identifier to a p8 identifier.
   *
   * @param p8Id (may be null) identifier of the object in the IBM FileNet P8 repository
   * @param exId identifier of the object in the external repository (CFS-EN)
   * @param mapType CFS_MAPTYPE_OBJECTSTORE_TO_APPGROUP is the mapType we use.
   */
  public void mapP8Ident(String p8Id, String exId, int mapType) {
    logger.traceDetail("mapP8Ident");
    logger.traceDetail("mapType: " + mapType + " p8Id: " + p8Id + " exId: " + exId);

    boolean userTransaction = true;
    boolean rethrowExceptions = true;
    DatabaseType type = DBContext.determineDatabaseType(jndiName, jndiNameXA);

    DBContext con = CFSImportAgentDispatcher.getDBContext(
        logger, type, jndiName, jndiNameXA, userTransaction, rethrowExceptions);

    // Besides reporting whether the row exists, this loads the fields used below: p8_ident for the
    // check, and map_type and epoch_id for the update.
    boolean exists = selectRow(con, exId, mapType);
    // On an existing row, a null p8Id skips the check and leads updateRow to disable the mapping.
    // A non-null p8Id that differs from the stored one is rejected.
    if (true == exists) {
      // the p8 identifier of an existing mapping cannot be changed
      if ((p8Id != null) && !p8Id.equals(p8_ident)) {
        logger.traceDetail("failed to update cfs_repository_map p8Id cannot be changed");

        throw new EngineRuntimeException(ExceptionCode.CONTENT_CFS_DB_ERROR, null,
            ExceptionContext.CONTENT_CFS_FDB_UPDATE_P8_IDENT,
            fmtErrorContext(external_ident, map_type, epoch_id));
      }
      // The stored p8_ident is never rewritten here. p8Id only decides the enabled flag. The epoch
      // read by selectRow is passed on, so a change made by someone else since the read makes the
      // update fail.
      updateRow(con, p8Id, exId, map_type, epoch_id);
    } else {
      // A new row always starts enabled with epoch 0.
      insertRow(con, p8Id, exId, mapType);
    }

  }

  /**
   * Load the map table into memory, external identifier to p8 identifier.
   * <p>
   * If the external identifier parameter is null then the entire map table (for a particular map type) is loaded.
   * Otherwise just the row that matches the provided external identifier.
   *
   * @param mapType CFS_MAPTYPE_OBJECTSTORE_TO_APPGROUP is the mapType we use.
   *
   * @param exId (may be null) identifier of the object in the external repository (CFS-EN)
   *
   * @return hashmap of external idents to p8 idents
   */
  public HashMap loadObjects(int mapType, String exId) {
    logger.traceDetail("loadObjects");
    logger.traceDetail("mapType: " + mapType + " exId: " + exId);

    boolean userTransaction = true;
    boolean rethrowExceptions = true;
    DatabaseType type = DBContext.determineDatabaseType(jndiName, jndiNameXA);

    DBContext con = CFSImportAgentDispatcher.getDBContext(
        logger, type, jndiName, jndiNameXA, userTransaction, rethrowExceptions);

    // A null exId returns every enabled row of the map type. Otherwise at most the matching row is
    // returned. Disabled rows never appear in the map.
    HashMap mapping = selectRows(con, mapType, exId);

    return mapping;

  }

  /**
   * Selects a row from the map table
   */
  private boolean selectRow(DBContext dbContext,
      String exId, int mapType) {

    logger.traceDetail("selectRow");

    boolean exists = false;

    // Without this, a miss would leave the previous call's values in the fields.
    resetValues();

    StringBuffer sql = new StringBuffer(2048);
    sql.append("SELECT external_ident, p8_ident, map_type, enabled, epoch_id FROM ");
    sql.append("cfs_repository_map");
    sql.append(" WHERE external_ident = ? AND map_type = ?");

    String select = sql.toString();
    logger.traceDetail("SQL: " + select);

    DBStatement selectStmt = null;
    try {
      selectStmt = new DBStatement(dbContext);
      selectStmt.addSQL(select);
      selectStmt.addInBinding(exId);
      selectStmt.addInBinding(Integer.valueOf(mapType));

      DBResult selectResults = selectStmt.execute();

      if (selectResults.nextRow()) {
        exists = true;
        external_ident = selectResults.getString(0);
        p8_ident = selectResults.getString(1);
        map_type = selectResults.getInt(2);
        enabled = selectResults.getInt(3);
        epoch_id = selectResults.getLong(4);

        logger.traceDetail("external_ident: " + external_ident
            + ", p8_ident: " + p8_ident + ", map_type: " + map_type
            + ", enabled: " + enabled + ", epoch_id: " + epoch_id);
      }
      else {
        logger.traceDetail("query returned zero matching rows" + " for the external id: " + exId);
      }
    }
    finally {
      if (selectStmt != null) {
        selectStmt.close();
      }
    }

    return exists;
  }

  /**
   * Selects all the row from the map table into a hash map from external id to p8 id
   */
  private HashMap selectRows(DBContext dbContext,
      int mapType, String exId) {

    logger.traceDetail("selectRow");

    // how many rows are selected?
    int count = 0;

    HashMap mapping = new HashMap();

    StringBuffer sql = new StringBuffer(2048);
    sql.append("SELECT external_ident, p8_ident FROM ");
    sql.append("cfs_repository_map");
    // Rows disabled by updateRow (null p8Id) are left out of every load.
    sql.append(" WHERE map_type = ? AND enabled = 1");
    if (exId != null) {
      // Placeholder order must match the binding order below: map_type first, then external_ident.
      sql.append(" AND external_ident = ?");
    }

    String select = sql.toString();
    logger.traceDetail("SQL: " + select);

    DBStatement selectStmt = null;
    try {
      selectStmt = new DBStatement(dbContext);
      selectStmt.addSQL(select);
      selectStmt.addInBinding(Integer.valueOf(mapType));
      if (exId != null) {
        selectStmt.addInBinding(exId);
      }

      DBResult selectResults = selectStmt.execute();

      // when external ID is provided as input, it is expected to return 1 or O rows.
      // when external ID is not provided, may return multiple rows
      while (selectResults.nextRow()) {

        count++;
        String externalIdent = selectResults.getString(0);
        String p8Ident = selectResults.getString(1);

        // If external_ident repeats, the last row read wins.
        mapping.put(externalIdent, p8Ident);

        if (logger.isDetailTraceEnabled()) {
          logger.traceDetail("external_ident: " + externalIdent + ", p8_ident: " + p8Ident);
        }

      }

      logger.traceDetail("query returned " + count + " matching rows");
    }
    finally {
      if (selectStmt != null) {
        selectStmt.close();
      }
    }

    return mapping;
  }

  /**
   * Creates a mapping in the repository map for external id to p8 id.
   * The map type is typically CFS_MAPTYPE_OBJECTSTORE_TO_APPGROUP
   * and the external_ident is typically the object store id.
   */
  private void insertRow(DBContext dbContext, String p8Id, String exId, int mapType) {

    logger.traceDetail("insertRow");

    // This only logs. The insert still goes ahead with a null p8_ident.
    if (p8Id == null) {
      // This should never be the case.
      logger.error("p8Id is null, it should not be null when mapping to an external repository");
    }

    DBStatementInsert insertStmt = new DBStatementInsert(dbContext);

    insertStmt.setTableName("cfs_repository_map");

    insertStmt.addInsertValue("external_ident", exId);
    insertStmt.addInsertValue("p8_ident", p8Id);
    insertStmt.addInsertValue("map_type", Integer.valueOf(mapType));
    insertStmt.addInsertValue("enabled", Integer.valueOf(1));
    insertStmt.addInsertValue("epoch_id", Long.valueOf(0));

    logger.traceDetail("SQL: " + insertStmt.getSQL());

    int insertCount;
    try {
      insertCount = insertStmt.executeCount();
    }
    finally {
      insertStmt.close();
    }

    logger.traceDetail("inserted " + insertCount + " rows into " + "cfs_repository_map");

  }

  /**
   * Updates a mapping in the repository map for external id to p8 id.
   * The map type is typically CFS_MAPTYPE_OBJECTSTORE_TO_APPGROUP
   * and the external_ident is typically the object store id.
   */
  private void updateRow(DBContext dbContext, String p8Id, String exId, int mapType, long epochId) {

    logger.traceDetail("updateRow");

    int enabledFlag = 1;
    if (p8Id == null) {
      enabledFlag = 0;
    }

    DBStatementUpdate updateStmt = new DBStatementUpdate(dbContext);

    updateStmt.setTableName("cfs_repository_map");

    // Putting epoch_id in the WHERE clause makes this an optimistic check. If another writer
    // changed the row after it was read, no row matches.
    updateStmt.appendWhereClause("external_ident = ? AND map_type = ? AND epoch_id = ?");
    updateStmt.addWhereInBinding(exId);
    updateStmt.addWhereInBinding(mapType);
    updateStmt.addWhereInBinding(epochId);

    updateStmt.addInsertOrUpdateValue("enabled", Integer.valueOf(enabledFlag));
    // For example, a row read at epoch 4 is written as epoch 5. A second writer still holding 4
    // then updates 0 rows and gets the epoch error.
    long newEpochId = epochId + 1;
    updateStmt.addInsertOrUpdateValue("epoch_id", Long.valueOf(newEpochId));

    logger.traceDetail("SQL: " + updateStmt.getSQL());

    // number of rows updated should be exactly 1
    int updateCount;
    // The statement is closed before the count check, so the exception below does not skip the
    // close.
    try {
      updateCount = updateStmt.executeCount();
    }
    finally {
      updateStmt.close();
    }

    if (updateCount != 1) {
      logger.traceDetail("failed to update cfs_repository_map epochId changed since the row was " +
          "read");

      throw new EngineRuntimeException(ExceptionCode.CONTENT_CFS_DB_ERROR, null,
          ExceptionContext.CONTENT_CFS_FDB_UPDATE_EPOCH,
          fmtErrorContext(exId, mapType, epochId));
    }

  }

  /**
   * Reset the database values to their initial state
   */
  private void resetValues() {
    external_ident = null;
    p8_ident = null;
    map_type = 0;
    enabled = 0;
    epoch_id = 0;
  }

  /**
   * Builds the error context for the EngineRuntimeException
   */
  private Object[] fmtErrorContext(String exId, int mapType, long epochId) {
    // Context order: table name, external id, map type, epoch id.
    Object obj[] = new Object[4];

    obj[0] = "cfs_repository_map";
    obj[1] = exId;
    obj[2] = mapType;
    obj[3] = epochId;

    return obj;
  }

}
