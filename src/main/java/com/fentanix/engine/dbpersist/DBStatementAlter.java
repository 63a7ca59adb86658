/*
 * Builds and runs one DDL statement per instance for Oracle, SQL Server or DB2. The builder
 * methods each pick a single action (create or drop a table, add, modify or drop columns, create
 * or drop an index), record columns in a shared list and set curAction, which later calls check so
 * actions are not mixed. getSQL renders dialect-specific text from that state and caches it.
 * Follow-up statements, such as table indexes or DB2 z/OS LOB statements, are queued in postStmts.
 * process() then queues everything on the statement list and, for a local transaction or immediate
 * mode, executes, commits or rolls back, and closes.
 */
package com.fentanix.engine.dbpersist;

import com.fentanix.api.constants.DatabaseType;
import com.fentanix.api.constants.SortOrder;
import com.fentanix.api.constants.TypeID;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class DBStatementAlter extends DBStatementBase {

   private static final Logger logger;

   static
   {
       logger = Logger.getLogger(DBStatementAlter.class, SubSystem.Database);
   }

   /**
    * Read once when the class loads. It is appended inside LOWER(...) for case-insensitive string
    * index keys only when the database model is DB2 z/OS.
    */
   public static final String caseInsensitiveIndexLocaleParam = ConfigValueLookup.getValue(
		   "com.fentanix.engine.CIIndexLocaleParamZOS", "' '");

   String sqlStmt = null;
   String tableName = null;
   String baseTableName = null;
   ArrayList<DBStatementAlter.ColumnInfo> columns = new ArrayList<DBStatementAlter.ColumnInfo>();
   /**
    * When non-null, these statements are added ahead of this one in process and closed and cleared
    * after execution.
    */
   DBStatementList preStmts = null;
   /**
    * Created lazily by addTableIndex and by addNewColumn for DB2 z/OS LOB columns; process queues
    * them after this statement, so they run once the table or column exists.
    */
   DBStatementList postStmts = null;
   DBStatementList stmtList = null;
   /**
    * When true, stmtList belongs to a freshly begun local transaction that process commits or
    * rolls back and then closes.
    */
   boolean useLocalTxn = false;
   boolean processImmediately = false;
   /**
    * Per-instance storage overrides; each getter falls back to the object store default from
    * GCDHelper when its field is null.
    */
   String tableLoc = null;
   String indexLoc = null;
   String lobLoc = null;
   Boolean isUniqueIndex = Boolean.FALSE;
   Boolean isCaseInsensitive = Boolean.FALSE;
   /**
    * Location passed to createIndex, separate from indexLoc; used only for ACTION_INDEX_ADD, and a
    * null value falls back to getIndexStorageLocation.
    */
   String indexLocation = null;
   String indexName = null;
   /**
    * The low nibble is the operation and the high nibble the target. Masking with
    * ACTION_TARGET_MASK separates them: ACTION_INDEX_DROP 0x13 & 0xF0 = 0x10 (index),
    * ACTION_ALTER_MODIFY 0x02 & 0xF0 = 0 (table), and ACTION_TABLE_DROP 0x23 & 0xF0 = 0x20, which
    * matches neither target, so getSQL writes no column list for it.
    */
   static final int ACTION_NONE = 0;
   static final int ACTION_ALTER_ADD = 0x1;
   static final int ACTION_ALTER_MODIFY = 0x2;
   static final int ACTION_ALTER_DROP = 0x3;
   static final int ACTION_TABLE_CREATE = 0x4;
   static final int ACTION_INDEX_ADD = 0x11;
   static final int ACTION_INDEX_MODIFY = 0x12;
   static final int ACTION_INDEX_DROP = 0x13;
   static final int ACTION_TABLE_DROP = 0x23;
   static final int ACTION_TARGET_MASK = 0xF0;
   static final int ACTION_TARGET_TABLE = 0x0;
   static final int ACTION_TARGET_INDEX = 0x10;
   /**
    * Any value other than CONSTR_ALLOWS_NULL produces NOT NULL; CONSTR_PRIMARY_KEY also produces
    * PRIMARY KEY with an index location clause.
    */
   static final int CONSTR_ALLOWS_NULL = 0;
   static final int CONSTR_NOT_NULL = 1;
   static final int CONSTR_PRIMARY_KEY = 2;
   /**
    * createIndex stores SortOrder.getValue() directly in ColumnInfo, and buildIndexCreateStatement
    * compares that against these codes.
    */
   static final int SORT_NONE = 0;
   static final int SORT_ASCENDING = 1;
   static final int SORT_DESCENDING = 2;
   /**
    * Starts at ACTION_NONE and is set by the first builder call; later builder calls check it and
    * throw when they would mix actions.
    */
   int curAction = ACTION_NONE;

   /**
    * One entry per column in the statement; for an index drop the name field holds the index name
    * instead.
    */
   private static class ColumnInfo {

      String columnName;
      int dataType;
      int columnSize;
      int constraint;
      int sortOrder;

      ColumnInfo(String name, int type, int size, int constr, int sortOrder) {
         if (name == null) {
            throw new EngineRuntimeException(ExceptionCode.E_INVALID_ARGUMENT, null, ExceptionContext.DB_COLUMN_NAME_REQUIRED, null);
         }
         // String columns (type 8) require a size.
         if (type == DBStatementBase.DATATYPE_STRING && size == 0) {
            throw new EngineRuntimeException(ExceptionCode.E_INVALID_ARGUMENT, null, ExceptionContext.DB_COLUMN_SIZE_REQUIRED, null);
         }
         this.columnName = name;
         this.dataType = type;
         this.columnSize = size;
         this.constraint = constr;
         this.sortOrder = sortOrder;
      }

      /**
       * Defaults to a nullable, ascending column.
       */
      ColumnInfo(String name, int type, int size) {
         this(name, type, size, CONSTR_ALLOWS_NULL, SORT_ASCENDING);
      }
   }

   /**
    * Whether the DDL runs in its own local transaction comes from the context's
    * ddlInLocalTransaction setting.
    */
   public static DBStatementAlter getInstance(DBStatementList stmtList) {
      DBContext dbContext = stmtList.getDBContext();
      return getInstance(stmtList, dbContext.ddlInLocalTransaction());
   }

   /**
    * With a local transaction, the caller's list is replaced by one bound to a newly begun local
    * transaction on the same object store, so the DDL commits apart from the caller's work.
    * Otherwise the statement joins the caller's list and runs whenever that list runs.
    */
   public static DBStatementAlter getInstance(DBStatementList stmtList, boolean useLocalTransaction) {
      DBContext dbContext = stmtList.getDBContext();
      if (useLocalTransaction) {
         stmtList = new DBStatementList(CallState.getCallContext().beginLocalTransaction(dbContext.getObjectStoreId()));
      }
      return new DBStatementAlter(stmtList, useLocalTransaction, false);
   }

   /**
    * processImmediate without a local transaction gives a fresh list on the current context, so
    * process executes it at once but does not commit it.
    */
   public static DBStatementAlter getInstance(DBStatementList stmtList, boolean useLocalTransaction, boolean processImmediate) {
      DBContext dbContext = stmtList.getDBContext();
      if (useLocalTransaction) {
         stmtList = new DBStatementList(CallState.getCallContext().beginLocalTransaction(dbContext.getObjectStoreId()));
      } else if (processImmediate) {
         // For processImmediate case, just create a new stmt list associated with the current connection.
         stmtList = new DBStatementList(dbContext);
      }
      return new DBStatementAlter(stmtList, useLocalTransaction, processImmediate);
   }

   /**
    * Always runs in a new local transaction on the given object store.
    */
   public static DBStatementAlter getInstance(Id objectStoreId) {
      DBStatementList stmtList = new DBStatementList(CallState.getCallContext().beginLocalTransaction(objectStoreId));
      return new DBStatementAlter(stmtList, true, false);
   }

   protected DBStatementAlter() {
   }

   private DBStatementAlter(DBStatementList stmtListVal, boolean useLocalTransaction, boolean processImmediate) {
      // The context is taken from the possibly replaced list, so the SQL is built for the
      // connection that will run it.
      super(stmtListVal.getDBContext(), true);
      this.stmtList = stmtListVal;
      this.useLocalTxn = useLocalTransaction;
      this.processImmediately = processImmediate;
   }

   /**
    * get an index name for the given index columns.
    */
   public static String getIndexName(DBContext dbContext, String tableName, List<String> columnNames) {
      // Uses an empty differentiator, so a single-column index gets an empty suffix.
      return DBStatementAlter.getIndexName(dbContext, tableName, columnNames, "");
   }

   /**
    * get an index name for the given index columns.
    */
   public static String getIndexName(DBContext dbContext, String tableName, List<String> columnNames, String differentiator) {
      // columnNames must be non-empty. The prefix hashes the table name, the suffix hashes the
      // columns after the first, and the DB context assembles the final name from these parts and
      // the first column.
      String prefix = getIndexPrefix(tableName, columnNames.get(0));
      String suffix = getIndexSuffix(columnNames, differentiator);
      return dbContext.getIndexName(prefix, columnNames.get(0), suffix);
   }

   /**
    * Example with the default mask 0xFFF: if the table name's hashCode masks to 0x2a, the hex
    * string "2a" is padded to "02a" and the result is "UI02a_". With 0xFFFF, maskLen is 6 - 2 = 4
    * digits.
    */
   private static String getIndexPrefix(String qualifiedTableName, String indexedColumn) {
      String strHashMask;
      Integer hashMask;
      int maskLen;
      int numericPart;

      // Columns named like user properties get the plain 'UI_' prefix.
      if (indexedColumn.toLowerCase().matches("u[0-9,a-f]*_[a-z,0-9,_]+")) {
         return "UI_";
      } // else

      strHashMask = ConfigValueLookup.getValue(
			"com.fentanix.engine.persist.indexNameHashMask", "0xFFF");
      try {
         hashMask = Integer.decode(strHashMask);
         // Only these three masks are accepted; any other decoded value falls back to 0xFFF with a
         // three-digit width.
         if (hashMask != 0xFFF && hashMask != 0xFFFF && hashMask != 0xFFFFF) {
            System.out.println("com.fentanix.engine.persist.indexNameHashMask '" + strHashMask
               + "' must be one of 0xFFF, 0xFFFF, 0xFFFFF.  Using '0xFFF'");
            hashMask = 0xFFF;
            maskLen = 3;
         } else {
            // Subtract two for literal "0x"
            maskLen = strHashMask.length() - 2;
         }
      } catch (Throwable t) {
         // Any decode failure also falls back to the three-digit 0xFFF mask.
         System.out.println("Decode of indexNameHashMask '" + strHashMask + "' failed.  " +
            "Using '0xFFF'");
         hashMask = 0xFFF;
         maskLen = 3;
      }
      
      // The mask clears the sign bit of a negative hashCode and limits the value to maskLen hex
      // digits.
      numericPart = qualifiedTableName.hashCode() & hashMask;
      StringBuffer prefix = new StringBuffer(Integer.toHexString(numericPart));
      // Left-pads with zeros so every prefix for a given mask has the same width.
      while (prefix.length() < maskLen) {
         prefix.insert(0, '0');
      }
      prefix.insert(0, "UI");
      prefix.append("_");
      return prefix.toString();
   } // getIndexPrefix

   /**
    * Example: for columns [A, B, C] the tail "BC" is hashed, masked to 0xFFFF, padded to four hex
    * digits and followed by the differentiator. Tail names are joined without a separator, so
    * tails [B, CD] and [BC, D] give the same suffix. With one column the suffix is the
    * differentiator alone.
    */
   private static String getIndexSuffix(List<String> columnNames, String differentiator) {
      String suffix;
      if(columnNames != null && columnNames.size()>1) {
         StringBuffer suffixParts = new StringBuffer("");
         for(int i = 1;i<columnNames.size();i++) {
             suffixParts.append(columnNames.get(i));
         }
         int suffixInt = (suffixParts.toString().hashCode()) & 0xFFFF;
         StringBuffer thissuffix = new StringBuffer(Integer.toHexString(suffixInt));
         while(thissuffix.length()<4) {
             thissuffix.insert(0, '0');
         }
         thissuffix.append(differentiator);
         suffix = thissuffix.toString();
      } else {
         suffix =  differentiator;
      }
      return suffix;
   }

   /**
    * The text is cached after the first successful build, so builder or location changes made
    * afterward are not reflected. Validation runs before any text is written.
    */
   public String getSQL() {
      if (sqlStmt != null) {
         return sqlStmt;
      }
      if (tableName == null) {
         throw new EngineRuntimeException(ExceptionCode.DB_INVALID_EXECUTION, null,
                 ExceptionContext.DB_NO_TABLE_SPECIFIED, null);
      }
      // Only the two drop actions may have no columns; dropIndex still adds a placeholder entry.
      if (columns.size() == 0 && curAction != ACTION_TABLE_DROP && curAction != ACTION_INDEX_DROP) {
         throw new EngineRuntimeException(ExceptionCode.DB_INVALID_EXECUTION, null,
                 ExceptionContext.DB_NO_COLUMN_SPECIFIED, null);
      }
      if((curAction == ACTION_INDEX_ADD || curAction == ACTION_INDEX_DROP) && indexName==null) {
          // If we're creating or dropping an index, the index name has to be set.
          throw new EngineRuntimeException(ExceptionCode.E_INVALID_ARGUMENT, new Object[] {"indexName cannot be null."});
      }
      StringBuffer alterText = new StringBuffer();
      // Only these three database types write a leading clause; for any other type the text starts
      // directly with the column list.
      if (dbContext.getDBType().equals(DatabaseType.ORACLE)) {
         switch (curAction) {
            case ACTION_ALTER_ADD: {
               // Add one or more columns.
               alterText.append("ALTER TABLE " + tableName + " ADD (");
               break;
            }
            case ACTION_ALTER_MODIFY: {
               // Modify a single column, adding constraints, changing the size, etc.
               alterText.append("ALTER TABLE " + tableName + " MODIFY (");
               break;
            }
            case ACTION_ALTER_DROP: {
               // Drop.
               throw new EngineRuntimeException(ExceptionCode.DB_INVALID_EXECUTION, null,
                       ExceptionContext.DB_NO_DROP_ON_ORACLE, null);
            }
            case ACTION_TABLE_CREATE: {
               alterText.append("CREATE TABLE " + tableName + " (");
               break;
            }
            case ACTION_INDEX_ADD: {
               buildIndexCreateStatement(alterText,indexName,isUniqueIndex,isCaseInsensitive,Boolean.FALSE,columns,this.indexLocation);
               break;
            }
            case ACTION_INDEX_DROP: {
               // Oracle and DB2 drop an index by its schema-qualified name, whereas SQL Server
               // uses the table.index form.
               alterText.append("DROP INDEX " + dbContext.getQualifiedDBObjectName(indexName));
               break;
            }
            case ACTION_TABLE_DROP: {
               alterText.append("DROP TABLE " + tableName);
               break;
            }
         }
      } else if (dbContext.getDBType().equals(DatabaseType.MSSQL)) {
         switch (curAction) {
            case ACTION_ALTER_ADD: {
               // Add one or more columns.
               alterText.append("ALTER TABLE " + tableName + " ADD ");
               break;
            }
            case ACTION_ALTER_MODIFY: {
               // Modify a single column, adding constraints, changing the size, etc.
               alterText.append("ALTER TABLE " + tableName + " ALTER COLUMN ");
               break;
            }
            case ACTION_ALTER_DROP:	{
               // Drop.
               alterText.append("ALTER TABLE " + tableName + " DROP COLUMN ");
               break;
            }
            case ACTION_TABLE_CREATE: {
               alterText.append("CREATE TABLE " + tableName + " (");
               break;
            }
            case ACTION_INDEX_ADD: {
               // Index cases are fully written by buildIndexCreateStatement; their target bits are
               // 0x10, so the column loop below skips them.
               buildIndexCreateStatement(alterText,indexName,isUniqueIndex,isCaseInsensitive,Boolean.FALSE,columns,this.indexLocation);
               break;
            }
            case ACTION_INDEX_DROP: {
               alterText.append("DROP INDEX " + tableName + "." + indexName);
               break;
            }
            case ACTION_TABLE_DROP: {
               alterText.append("DROP TABLE " + tableName);
               break;
            }
         }
      } else if (dbContext.getDBType().equals(DatabaseType.DB2)) {
         switch (curAction) {
            case ACTION_ALTER_ADD: {
               // Add one or more columns.
               alterText.append("ALTER TABLE " + tableName + " ADD COLUMN ");
               break;
            }
            case ACTION_ALTER_MODIFY: {
               // Modify a single column, adding constraints, changing the size, etc.
               alterText.append("ALTER TABLE " + tableName + " ALTER COLUMN ");
               break;
            }
            case ACTION_ALTER_DROP: {
               // Drop.
               throw new EngineRuntimeException(ExceptionCode.DB_INVALID_EXECUTION, null,
                       ExceptionContext.DB_NO_DROP_ON_DB2, null);
            }
            case ACTION_TABLE_CREATE: {
               alterText.append("CREATE TABLE " + tableName + " (");
               break;
            }
            case ACTION_INDEX_ADD: {
               buildIndexCreateStatement(alterText,indexName,isUniqueIndex,isCaseInsensitive,Boolean.FALSE,columns,this.indexLocation);
               break;
            }
            case ACTION_INDEX_DROP: {
               alterText.append("DROP INDEX " + dbContext.getQualifiedDBObjectName(indexName));
               break;
            }
            case ACTION_TABLE_DROP: {
               alterText.append("DROP TABLE " + tableName);
               break;
            }
         }
      }
      // If any action specified is a table action:
      if ((curAction & ACTION_TARGET_MASK) == ACTION_TARGET_TABLE) {
         StringBuffer lobColumns = new StringBuffer("");
         for (int i = 0; i < columns.size(); i++) {
            if (i > 0) {
               // DB2 repeats the clause for each column, for example "ALTER TABLE T ADD COLUMN A
               // ... ADD COLUMN B ...", while the other databases and every CREATE separate
               // columns with commas.
               if (dbContext.getDBType().equals(DatabaseType.DB2) && curAction != ACTION_TABLE_CREATE) {
                  if (curAction == ACTION_ALTER_ADD) {
                     alterText.append("ADD COLUMN ");
                  } else if (curAction == ACTION_ALTER_MODIFY) {
                     alterText.append("ALTER COLUMN ");
                  }
               } else {
                  alterText.append(", ");
               }
            }
            DBStatementAlter.ColumnInfo ci = columns.get(i);
            alterText.append(ci.columnName);
            // In the case of Drop, don't append a datatype.
            if (curAction != ACTION_ALTER_DROP) {
               // DB2 changes a column's type with "ALTER COLUMN X SET DATA TYPE <type>".
               if (curAction == ACTION_ALTER_MODIFY && dbContext.getDBType().equals(DatabaseType.DB2)) {
                  alterText.append(" SET DATA TYPE");
               }
               // The DB context turns the engine data type and size into the database's type
               // syntax.
               alterText.append(" " + dbContext.getFormatColumnType(ci.dataType, ci.columnSize));

			      // Collect LOB columns for the LOB storage clause on create, or on Oracle column adds.
			      if ((curAction == ACTION_TABLE_CREATE || (dbContext.getDBType().equals(DatabaseType.ORACLE)
                         && curAction == ACTION_ALTER_ADD))
                      && dbContext.isLOBColumn(ci.dataType, ci.columnSize)) {
                  if (lobColumns.length() > 0) {
				   	   lobColumns.append(", ");
                  }
			         lobColumns.append(ci.columnName);
		   	   }
            }
            // SQL Server writes an explicit NULL on add, create and modify; Oracle does so only on
            // add and create; DB2 writes nothing for nullable columns. A drop column carries
            // ALLOWS_NULL from the short constructor and so gets no suffix.
            if (ci.constraint == CONSTR_ALLOWS_NULL) {
               if (dbContext.getDBType().equals(DatabaseType.MSSQL)) {
                  if (curAction == ACTION_ALTER_ADD || curAction == ACTION_TABLE_CREATE || curAction == ACTION_ALTER_MODIFY) {
                     alterText.append(" NULL");
                  }
               } else if (dbContext.getDBType().equals(DatabaseType.ORACLE)) {
                  if (curAction == ACTION_ALTER_ADD || curAction == ACTION_TABLE_CREATE) {
                     alterText.append(" NULL");
                  }
               }
            } else {
               alterText.append(" NOT NULL");
            }
            // The primary-key index is placed in the instance's index location or the object store
            // default.
            if (ci.constraint == CONSTR_PRIMARY_KEY) {
               alterText.append(" PRIMARY KEY ");
               String indexLocation = getIndexStorageLocation(dbContext.getObjectStoreId());
               alterText.append(dbContext.getIndexLocationClause(indexLocation, false, true, true));
            }
         }
         // For DB2 slice tables, add an unenforced foreign key on the first column to the base table.
         if (baseTableName != null && dbContext.getDBType().equals(DatabaseType.DB2)) {
            ColumnInfo ci = columns.get(0);
            alterText.append(", CONSTRAINT FK_");
            String unqualifiedTableName = getUnqualifiedDBObjectName(tableName);
            alterText.append(unqualifiedTableName.toUpperCase().
                    substring(0, Math.min(15, unqualifiedTableName.length())));
            alterText.append(" FOREIGN KEY (").append(ci.columnName).append(")");
            alterText.append(" REFERENCES ").append(baseTableName);
            alterText.append(" (OBJECT_ID) NOT ENFORCED ENABLE QUERY OPTIMIZATION");
         }

         // Close the open column list parenthesis.
         if (dbContext.getDBType().equals(DatabaseType.ORACLE) || curAction == ACTION_TABLE_CREATE) {
            alterText.append(") ");
         }

         // Append the storage location clauses.
         if (curAction == ACTION_TABLE_CREATE
                 || (dbContext.getDBType().equals(DatabaseType.ORACLE) && curAction == ACTION_ALTER_ADD)) {

            // Only a new table gets table and table-level index location clauses; an Oracle column
            // add gets just the LOB clause.
            if (curAction == ACTION_TABLE_CREATE) {
               String tableLocation = getTableStorageLocation(dbContext.getObjectStoreId());
               alterText.append(dbContext.getTableLocationClause(tableLocation));

               String indexLocation = getIndexStorageLocation(dbContext.getObjectStoreId());
               alterText.append(dbContext.getIndexLocationClause(indexLocation, true, false, true));
            }

            String lobLocation = getLOBStorageLocation(dbContext.getObjectStoreId());
            // Receives the comma-separated LOB column names collected above, which may be empty.
            alterText.append(dbContext.getLOBLocationClause(lobLocation, lobColumns.toString()));
         }
      }
      sqlStmt = alterText.toString();
      return sqlStmt;
   }  // getSQL

   /**
    * Example on DB2 with columns A ASC, B ASC, C NONE, D NONE: "CREATE INDEX s.I ON T (A ASC, B
    * ASC) INCLUDE (C, D) " followed by the location clause. Oracle has no INCLUDE, so C and D
    * simply join the key list. A first column with no sort order is written as a key column and
    * counts toward numNoneSortOrders, so no INCLUDE list is opened later.
    */
   private void buildIndexCreateStatement(StringBuffer alterText,String indexName, Boolean isUnique, Boolean isCaseInsensitive, Boolean isClustered, List<ColumnInfo> columns,String indexLocation) {
      String qualifiedIndexName = indexName;
      if (dbContext.getDBType().equals(DatabaseType.ORACLE) || dbContext.getDBType().equals(DatabaseType.DB2)) {
         qualifiedIndexName = dbContext.getQualifiedDBObjectName(indexName);
      }
      alterText.append("CREATE ");
      // Null-safe, so a null uniqueness flag means a non-unique index.
      if ((null != isUnique) && isUnique.booleanValue()) {
         alterText.append("UNIQUE ");
      }
      // SQL Server marks clustering before INDEX, while DB2 adds CLUSTER after the column list.
      if (dbContext.getDBType().equals(DatabaseType.MSSQL) && (null != isClustered) && isClustered.booleanValue()) {
         alterText.append("CLUSTERED ");
      }
      alterText.append("INDEX " + qualifiedIndexName + " ON " + tableName + " (");
      int numNoneSortOrders = 0;
      boolean isKeyedColumn = true;
      for (int i = 0; i < columns.size(); i++) {
         String columnName = columns.get(i).columnName;
         int sortOrder = columns.get(i).sortOrder;
         int dataType = columns.get(i).dataType;
         if (i > 0) {
            // The first column without a sort order starts the non-keyed (included) columns.
            if (sortOrder == DBStatementAlter.SORT_NONE && numNoneSortOrders == 0) {
               isKeyedColumn = false;
               if (dbContext.getDBType().equals(DatabaseType.ORACLE)) {
                  alterText.append(", ");
               } else {
                  alterText.append(") INCLUDE (");
               }
            } else {
               alterText.append(", ");
            }
         }
         // For case insensitive column, if it's a string column, add lower() function to it.
         if (isKeyedColumn && isCaseInsensitive && dataType == DBStatementBase.DATATYPE_STRING) {
            alterText.append("LOWER(");
         }
         alterText.append(columnName);
         if (isKeyedColumn && isCaseInsensitive && dataType == DBStatementBase.DATATYPE_STRING) {
        	// Needed only for DB2 zOS
        	if(dbContext.getDBModel().equals(DatabaseModel.DB2zOS))
        		alterText.append(",").append(caseInsensitiveIndexLocaleParam);
            alterText.append(")");
         }
         if (sortOrder == DBStatementAlter.SORT_ASCENDING) {
            alterText.append(" ASC");
         } else if (sortOrder == DBStatementAlter.SORT_DESCENDING) {
            alterText.append(" DESC");
         } else if (sortOrder == DBStatementAlter.SORT_NONE) {
            numNoneSortOrders++;
         }
      }
      alterText.append(") ");
      // For DB2 - have to define index as a clustered index using syntax following the column definitions.
      if(dbContext.getDBType().equals(DatabaseType.DB2)) {
         if ((null != isClustered) && isClustered.booleanValue()) {
            alterText.append(" CLUSTER ");
         }
      }
      // A null location falls back to the instance override, then to the object store default.
      if (indexLocation == null) {
			indexLocation = getIndexStorageLocation(dbContext.getObjectStoreId());			
	  }
      alterText.append(dbContext.getIndexLocationClause(indexLocation, false, false, true));
   }

   /**
    * DDL text carries no bind parameters, so all binding methods report none.
    */
   public Object getInBinding(int index) {
      return null;
   }

   public int getInBindingSize() {
      return 0;
   }

   void resetInBindings() {
      // no-op
   }

   /**
    * Location setters must be called before getSQL, because the text is cached once built.
    */
   public void setTableLocation(String tableLocation) {
      this.tableLoc = tableLocation;
   }

   public void setIndexLocation(String indexLocation) {
      this.indexLoc = indexLocation;
   }

   public void setLobLocation(String lobLocation) {
      this.lobLoc = lobLocation;
   }

   /**
    * ALTER and index actions rely on this to set the table. For DB2 z/OS LOB columns it must
    * precede addNewColumn, which passes tableName to getLOBStatements.
    */
   public void setTableName(String table) {
      this.tableName = getQualifiedDBObjectName(table);
   }

   public void createTable(String table) {
      createSliceTable(table, null);
   }

   /**
    * Allowed only as the first action. A base table marks a slice table, which gets the DB2
    * foreign key to the base table.
    */
   public void createSliceTable(String table, String baseTable) {
      if (curAction != ACTION_NONE) {
         throw new EngineRuntimeException(ExceptionCode.DB_INVALID_EXECUTION, null);
      } else {
         curAction = ACTION_TABLE_CREATE;
      }
      this.tableName = getQualifiedDBObjectName(table);
      this.baseTableName = getQualifiedDBObjectName(baseTable);
   }

   /**
    * Valid only after createSliceTable or createTable. The comma-separated names are trimmed and
    * become ascending, case-sensitive index columns. The CREATE INDEX goes to postStmts so it runs
    * after the CREATE TABLE.
    */
   public void addTableIndex(boolean isUnique, boolean isClustered, String columns) {
      if (curAction != ACTION_TABLE_CREATE) {
         throw new EngineRuntimeException(ExceptionCode.DB_INVALID_EXECUTION, null);
      }
      String indexName = dbContext.getIndexName("UI_", tableName, "");
      ArrayList<DBStatementAlter.ColumnInfo> columnList = new ArrayList<DBStatementAlter.ColumnInfo>();
      String[] columnsAry = columns.split(",");
      for (int i = 0; i < columnsAry.length; i++) {
         String column = columnsAry[i].trim();
         DBStatementAlter.ColumnInfo colInfo = new DBStatementAlter.ColumnInfo(column, 0, 0);
         columnList.add(colInfo);
      }
      StringBuffer tableIndexText = new StringBuffer();
      buildIndexCreateStatement(tableIndexText, indexName, isUnique, Boolean.FALSE, isClustered, columnList, null);
      DBStatement addStmt = new DBStatement(stmtList.getDBContext(), true);
      addStmt.addSQL(tableIndexText.toString());
      if (postStmts == null) {
         postStmts = new DBStatementList(stmtList.getDBContext());
      }
      postStmts.addStatement(addStmt);
   }


   /**
    * Allowed only as the first action; no columns are needed.
    */
   public void dropTable(String table) {
      if (curAction != ACTION_NONE) {
         throw new EngineRuntimeException(ExceptionCode.DB_INVALID_EXECUTION, null);
      } else {
         curAction = ACTION_TABLE_DROP;
      }
      this.tableName = getQualifiedDBObjectName(table);
   }


   /**
    * Valid from ACTION_NONE, ACTION_ALTER_ADD or ACTION_TABLE_CREATE. A create stays a create, and
    * otherwise the action becomes an add. On DB2 z/OS each LOB column also queues the context's
    * LOB statements into postStmts, using the index storage location.
    */
   public void addNewColumn(String columnName, int dataType, int columnSize, boolean allowNulls) {
      if (curAction != ACTION_NONE
              && curAction != ACTION_ALTER_ADD
              && curAction != ACTION_TABLE_CREATE) {
         throw new EngineRuntimeException(ExceptionCode.DB_INVALID_EXECUTION, null,
                 ExceptionContext.DB_NO_MIXEDMODE_COLUMN_CREATES, null);
      }
      columns.add(new ColumnInfo(columnName, dataType, columnSize, allowNulls ? CONSTR_ALLOWS_NULL : CONSTR_NOT_NULL, DBStatementAlter.SORT_ASCENDING));
      curAction = curAction == ACTION_TABLE_CREATE ? curAction : ACTION_ALTER_ADD;
      if (dbContext.isLOBColumn(dataType, columnSize)) {
         if (dbContext.getDBModel().equals(DatabaseModel.DB2zOS)) {
            if (postStmts == null) {
               postStmts = new DBStatementList(stmtList.getDBContext());
            }
            String indexLocation = getIndexStorageLocation(dbContext.getObjectStoreId());
            dbContext.getLOBStatements(tableName, columnName, indexLocation, false, postStmts);
	      }
      }
   }


   public void addNewColumn(String columnName, int dataType, int columnSize) {
      addNewColumn(columnName, dataType, columnSize, true);
   }


   public void addNewColumn(String columnName, int dataType) {
      addNewColumn(columnName, dataType, 0, true);
   }


   /**
    * Follows the same action rules as addNewColumn, but the column is NOT NULL PRIMARY KEY and no
    * LOB statements are queued.
    */
   public void addPrimaryKeyColumn(String columnName, int dataType, int columnSize) {
      if (curAction != ACTION_NONE
              && curAction != ACTION_ALTER_ADD
              && curAction != ACTION_TABLE_CREATE) {
         throw new EngineRuntimeException(ExceptionCode.DB_INVALID_EXECUTION, null,
                 ExceptionContext.DB_NO_MIXEDMODE_COLUMN_CREATES, null);
      }
      columns.add(new ColumnInfo(columnName, dataType, columnSize, CONSTR_PRIMARY_KEY, DBStatementAlter.SORT_ASCENDING));
      curAction = curAction == ACTION_TABLE_CREATE ? curAction : ACTION_ALTER_ADD;
   }


   /**
    * Repeating the same column replaces its entry, so the last call's type and size win; naming a
    * different column throws.
    */
   public void addModifyColumn(String columnName, int dataType, int columnSize) {
      if (curAction != ACTION_NONE && curAction != ACTION_ALTER_MODIFY) {
         throw new EngineRuntimeException(ExceptionCode.DB_INVALID_EXECUTION, null,
                 ExceptionContext.DB_NO_MIXEDMODE_COLUMN_MODS, null);
      }
      if (curAction == ACTION_ALTER_MODIFY) {
         // Only one column may be modified per statement.
         if (columns.size() > 0 && !(columns.get(0).columnName.equals(columnName))) {
            throw new EngineRuntimeException(ExceptionCode.DB_INVALID_EXECUTION, null,
                    ExceptionContext.DB_NO_MULTIPLE_COLUMN_MODS, null);
         }
         columns.set(0, new ColumnInfo(columnName, dataType, columnSize));
      } else {
         columns.add(new ColumnInfo(columnName, dataType, columnSize));
      }
      curAction = ACTION_ALTER_MODIFY;
   }


   public void addModifyColumn(String columnName, int dataType) {
      addModifyColumn(columnName, dataType, 0);
   }

   /**
    * Several columns may be dropped in one statement, for example "ALTER TABLE T DROP COLUMN A, B"
    * on SQL Server; getSQL rejects drops on Oracle and DB2.
    */
   public void addDropColumn(String columnName) {
      if (curAction != ACTION_NONE && curAction != ACTION_ALTER_DROP) {
         throw new EngineRuntimeException(ExceptionCode.DB_INVALID_EXECUTION, null,
                 ExceptionContext.DB_NO_MIXEDMODE_COLUMN_DROPS, null);
      }
      // For DropColumn action, only the column name is used; the data type is arbitrary.
      columns.add(new ColumnInfo(columnName, DBStatementBase.DATATYPE_INTEGER32, 0));
      curAction = ACTION_ALTER_DROP;
   }

   /**
    * The index fields are assigned before the checks, so a rejected call still overwrites them.
    * Only names and sort orders are checked for equal length, but data types are read by the same
    * index. 0xFFFFFFFF is -1 as an int; it passes the string-size check and is not used in index
    * SQL.
    */
   public void createIndex(String indexName, ArrayList<String> columnNames, ArrayList<SortOrder> columnSortOrders, ArrayList<TypeID> columnDataTypes, Boolean uniqueIndex, Boolean caseInsensitive, String indexLocation) {
      this.isUniqueIndex = uniqueIndex;
      this.isCaseInsensitive = caseInsensitive;
      this.indexLocation = indexLocation;
      this.indexName = indexName;
      if (curAction != ACTION_NONE && curAction != ACTION_INDEX_ADD) {
         throw new EngineRuntimeException(ExceptionCode.DB_INVALID_EXECUTION, null,
                 ExceptionContext.DB_NO_MIXEDMODE_INDEX_CREATES, null);
      }
      // Combined with the check above, a second createIndex on the same instance always throws.
      if (curAction == ACTION_INDEX_ADD) {
         // Only one index-related statement per instance.
         throw new EngineRuntimeException(ExceptionCode.DB_INVALID_EXECUTION, null,
                 ExceptionContext.DB_NO_MULTIPLE_COLUMN_MODS, null);
      }
      if(columnNames.size() != columnSortOrders.size()) {
         throw new EngineRuntimeException(ExceptionCode.E_INVALID_ARGUMENT, new Object[] {"ArrayLists must be parallel"});
      }
      for(int i=0;i<columnNames.size();i++) {
         columns.add(new ColumnInfo(columnNames.get(i), columnDataTypes.get(i).getValue(), 0xFFFFFFFF,CONSTR_ALLOWS_NULL,columnSortOrders.get(i).getValue()));
      }
      curAction = ACTION_INDEX_ADD;
   }

   /**
    * Builds a single ascending, non-unique index whose name comes from getIndexName. tableName
    * must already be set, since the prefix hashes it.
    */
   public void createColumnIndex(String columnName, TypeID dataType, Boolean caseInsensitive) {
      ArrayList<String> columnNames = new ArrayList<String>();
      columnNames.add(columnName);
      ArrayList<SortOrder> sortOrders = new ArrayList<SortOrder>();
      sortOrders.add(SortOrder.ASCENDING);
      ArrayList<TypeID> dataTypes = new ArrayList<TypeID>();
      dataTypes.add(dataType);
      this.createIndex(getIndexName(dbContext, tableName, columnNames), columnNames, sortOrders, dataTypes, Boolean.FALSE, caseInsensitive, null);
   }

   /**
    * Allowed only as the first action, and at most once per instance.
    */
   public void dropIndex(String indexName) {
      if (curAction != ACTION_NONE && curAction != ACTION_INDEX_DROP) {
         throw new EngineRuntimeException(ExceptionCode.DB_INVALID_EXECUTION, null,
                 ExceptionContext.DB_NO_MIXEDMODE_INDEX_DROPS, null);
      }
      if (curAction == ACTION_INDEX_DROP) {
         throw new EngineRuntimeException(ExceptionCode.DB_INVALID_EXECUTION, null,
                 ExceptionContext.DB_NO_MULTIPLE_COLUMN_MODS, null);
      }
      if(indexName == null) {
          throw new EngineRuntimeException(ExceptionCode.E_INVALID_ARGUMENT, new Object[] {"indexName cannot be null."});
      }
      this.indexName = indexName;
      // we set the indexName aside and add one arbitrary column:
      columns.add(new ColumnInfo(indexName, DBStatementBase.DATATYPE_INTEGER32,0));
      curAction = ACTION_INDEX_DROP;
   }

   /**
    * Runs with no additional SQL.
    */
   public void process() {
      process(null, null, false);
   }

   /**
    * Statements are queued as pre, this one, post, then the optional additional SQL. Without a
    * local transaction or immediate mode, nothing runs here; the caller's list executes them
    * later.
    */
   public void process(String additionalSql, DBInBindingList bindings, boolean isAdditionalSqlDDL) {
      // For DDL statements not to be executed in local transaction, only add it to the main
      // stmt list.
      if (preStmts != null) {
         stmtList.addStatements(preStmts);
      }
      stmtList.addStatement(this);
      if (postStmts != null) {
         stmtList.addStatements(postStmts);
      }
      DBContext dbCntxt = stmtList.getDBContext();
      if (useLocalTxn || processImmediately) {
         if (additionalSql != null) {
            DBStatement sql = new DBStatement(dbCntxt, isAdditionalSqlDDL);
            if (bindings != null) {
               sql.addInBindingSQL(bindings, additionalSql);
            } else {
               sql.addSQL(additionalSql);
            }
            stmtList.addStatement(sql);
         }
         try {
            try {
               // One getNextResult per queued statement drives each one to execution in order.
               for (int i = 0; i < stmtList.size(); i++) {
                  stmtList.getNextResult();
               }
            } catch (EngineRuntimeException ere) {
               // On failure the list is closed before rollback, and only a local transaction is
               // rolled back; a shared connection is left to the caller.
               stmtList.close();
               if (useLocalTxn) {
                  dbCntxt.rollbackConnection();
               }
               throw ere;
            } finally {
               // Closing the lists here also releases the queued pre and post statements and
               // clears them, so the instance holds none after process.
               stmtList.close(); // Always close - must be thru before we can commit
               if (preStmts != null) {
                  preStmts.close();
                  preStmts = null;
               }
               if (postStmts != null) {
                  postStmts.close();
                  postStmts = null;
               }

            }
            // The commit happens only after every statement succeeded and the lists were closed.
            if (useLocalTxn) {
               dbCntxt.commitConnection();
            }
         } finally {
            if (useLocalTxn) {
               // The local transaction's context is closed whether the commit succeeded or an
               // exception was thrown.
               dbCntxt.close(); // Always close the local transaction context.
            }
         }
      }
   }

   /**
    * The instance override takes precedence over the object store's configured location.
    */
   private String getTableStorageLocation(Id osId) {
      if (tableLoc != null) {
         return tableLoc;
      }
      return GCDHelper.getTableStorageLocation(osId);
   }

   private String getIndexStorageLocation(Id osId) {
      if (indexLoc != null) {
         return indexLoc;
      }
      return GCDHelper.getIndexStorageLocation(osId);
   }

   private String getLOBStorageLocation(Id osId) {
      if (lobLoc != null) {
         return lobLoc;
      }
      return GCDHelper.getLOBStorageLocation(osId);
   }
}
