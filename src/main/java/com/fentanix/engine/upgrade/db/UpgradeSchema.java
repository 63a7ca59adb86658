/*
 * Applies one-off schema changes to an object store's tables during an upgrade, on MSSQL, Oracle
 * and DB2. Each change is built as an UpgradeDbCallBack and passed to executeDdl, executeInLt or
 * executeZosQueryInLt, which decide whether it runs on this instance's context or in a separate
 * local transaction that commits, or rolls back on EngineRuntimeException. The tableExists,
 * columnExists and sequenceExists probes run a statement and treat "does not exist" error codes as
 * false, so the create and drop helpers can be repeated without failing on objects already in
 * place. Other helpers edit the metadata rows in ColumnDefinition, TableDefinition,
 * ClassDefinition and PropertyDefinition to match the physical changes.
 */
package com.fentanix.engine.upgrade.db;

import com.fentanix.api.constants.DatabaseType;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.constants.PropConstraintsConsts;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBInBindingList;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.dbpersist.DBStatementBase;
import com.fentanix.engine.dbpersist.DBStatementDelete;
import com.fentanix.engine.dbpersist.DBStatementList;
import com.fentanix.engine.dbpersist.DBStatementSelect;
import com.fentanix.engine.dbpersist.DBStatementUpdate;
import com.fentanix.engine.dbpersist.DatabaseModel;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.metadatacache.StaticMetadataLoader;
import com.fentanix.engine.metadatacache.TableMetadata;
import com.fentanix.engine.schema.ColumnDef;
import com.fentanix.engine.schema.MetaClass;
import com.fentanix.engine.schema.MetaProperty;
import com.fentanix.engine.schema.TableDef;
import com.fentanix.engine.upgrade.UpgradeLogger;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Shares dbContext, logger, tableMetadata, objectStoreName and inRevisionPrefix with UpgradeDb,
 * and every helper here reads them.
 */
public class UpgradeSchema extends UpgradeDb {

    /**
     * A unit of database work that receives the context it must use, which is either this
     * instance's dbContext or a new local-transaction context. Whatever doIn returns is passed
     * back unchanged by the execute helpers.
     */
    public static interface UpgradeDbCallBack {
        public Object doIn(DBContext dbContext);
    }

    /**
     * A new UpgradeSchema is built only when the inherited needsCreateInstance check returns true.
     * Otherwise null is passed on, and the inherited getInstance supplies the instance that is
     * returned.
     */
    public static UpgradeSchema getInstance(String objectStoreName, DBContext dbContext, String inRevisionPrefix) {
        UpgradeSchema upgradeSchema = null;
        boolean needsCreateInstance = needsCreateInstance(dbContext, inRevisionPrefix, UpgradeSchema.class);
        if (needsCreateInstance) {
            upgradeSchema = new UpgradeSchema(objectStoreName, dbContext, inRevisionPrefix);
        }
        // Passes in the candidate, which may be null, and returns whatever the inherited lookup
        // gives back.
        upgradeSchema = getInstance(dbContext, inRevisionPrefix, UpgradeSchema.class, upgradeSchema);
        return upgradeSchema;
    }

    private UpgradeSchema(String objectStoreName, DBContext dbContext, String inRevisionPrefix) {
        super(objectStoreName, dbContext, inRevisionPrefix);
    }

    /**
     * Drops three indexes, makes the sequence-number columns in Annotation, DocVersion and Content
     * nullable, and on Oracle changes CISEQUENCE to cache 1000 values in order.
     */
    void miscSchemaChange() {

        String annotationTable = "Annotation";
        String annotationPiIdx = "I_Annotation44";
        String docVersionTable = "DocVersion";
        String docVersionPiIdx = "I_DocVersion43";
        String contentTable = "Content";
        String contentCiSeqNoIdx = "I_Content42";

        String ciSeqNoColumn = "ci_sequence_no";
        String piSeqNoColumn = "pi_sequence_no";

        // The three drops run before the column changes below. dropIndex tolerates an index that
        // is already gone, so this step can be repeated.
        dropIndex(annotationTable, annotationPiIdx);
        dropIndex(docVersionTable, docVersionPiIdx);
        dropIndex(contentTable, contentCiSeqNoIdx);

        setIntColumnNullable(annotationTable, piSeqNoColumn);

        setIntColumnNullable(docVersionTable, piSeqNoColumn);

        // On MSSQL the Content column is left unchanged, while Annotation and DocVersion are still
        // altered.
        if (!(DatabaseType.MSSQL).equals(dbContext.getDBType())) {
            setIntColumnNullable(contentTable, ciSeqNoColumn);
        }

        // altering the sequence cache and order for Oracle only.
        if (DatabaseType.ORACLE.equals(dbContext.getDBType())) {
            if (logger.isSummaryTraceEnabled()) {
                logger.traceSummary("altering cisequence cache 1000 order...");
            }
            // The true flag is the same one passed by every DDL statement in this class.
            DBStatement stmt = new DBStatement(dbContext, true);
            try {
                stmt.addSQL("ALTER SEQUENCE " + stmt.getQualifiedDBObjectName("CISEQUENCE") + " CACHE 1000 ORDER");
                stmt.execute();
            } finally {
                stmt.close();
            }
        }

    }

    /**
     * Builds one vendor-specific ALTER statement for the column. Any database type other than
     * MSSQL, Oracle or DB2 raises a RuntimeException before anything is executed.
     */
    private void setIntColumnNullable(String tableName, String columnName) {
        String qualifiedTableName = dbContext.getQualifiedDBObjectName(tableName);
        if (logger.isSummaryTraceEnabled()) {
            logger.traceSummary("start to set " + columnName + " in table " + qualifiedTableName + " as nullable.");
        }
        DatabaseType dbType = dbContext.getDBType();
        DBStatement stmt = new DBStatement(dbContext, true);
        try {
            // MSSQL restates the full type ("int null"), while Oracle's MODIFY only needs the
            // column and the null keyword.
            if (DatabaseType.MSSQL.equals(dbType)) {
                stmt.addSQL("alter table " + qualifiedTableName + " alter column " + columnName + " int null");
            } else if (DatabaseType.ORACLE.equals(dbType)) {
                stmt.addSQL("alter table " + qualifiedTableName + " modify (" + columnName + " null)");
            } else if (DatabaseType.DB2.equals(dbType)) {
                // On DB2 the statement sets the column default to 0 instead of changing
                // nullability.
                stmt.addSQL("alter table " + qualifiedTableName + " alter column " + columnName + " set default 0");
            } else {
                stmt.close();
                throw new RuntimeException(dbType + " db type not support.");
            }
            stmt.execute();
        } finally {
            stmt.close();
        }
    }

    /**
     * Removes an index using the DROP INDEX syntax of the vendor. A missing index is logged and
     * skipped rather than treated as an error.
     */
    void dropIndex(final String tableName, final String indexName) {
        if (logger.isSummaryTraceEnabled()) {
            logger.traceSummary("start to drop " + indexName + " in table " + tableName);
        }
        DatabaseType dbType = dbContext.getDBType();
        // MSSQL is checked against table metadata first and returns early if the index is absent.
        // Oracle and DB2 instead rely on the DB_OBJECT_DOES_NOT_EXIST code being caught below.
        if (DatabaseType.MSSQL.equals(dbType) && !tableMetadata.existsIndex(dbContext, tableName, indexName)) {
            if (logger.isSummaryTraceEnabled()) {
                logger.traceSummary(indexName + " in table " + tableName + " already dropped.");
            }
            return;
        }
        // The callback reads the enclosing dbType, not the context it is handed. Both contexts
        // normally belong to the same store, so the dialect matches.
        UpgradeDbCallBack upgradeDbCallBack = new UpgradeDbCallBack() {
            public Object doIn(DBContext dbContext) {
                DBStatement stmt = new DBStatement(dbContext, true);
                try {

                    if (DatabaseType.MSSQL.equals(dbType)) {
                        stmt.addSQL("drop index " + stmt.getQualifiedDBObjectName(tableName) + "." + indexName);
                    } else if (DatabaseType.ORACLE.equals(dbType) || DatabaseType.DB2.equals(dbType)) {
                        // Oracle and DB2 qualify the index name itself, whereas MSSQL names it as
                        // table.index.
                        stmt.addSQL("drop index " + stmt.getQualifiedDBObjectName(indexName));
                    } else {
                        throw new RuntimeException(dbType + " db type not support.");
                    }
                    stmt.execute();
                    if (logger.isSummaryTraceEnabled()) {
                        logger.traceSummary(indexName + " in table " + tableName + " has been dropped.");
                    }
                } catch (EngineRuntimeException ere) {
                    // Only a missing object is absorbed; every other engine error goes on to
                    // executeDdl's caller.
                    if (ere.getExceptionCode().equals(ExceptionCode.DB_OBJECT_DOES_NOT_EXIST)) {
                        if (logger.isSummaryTraceEnabled()) {
                            logger.traceSummary("Index " + indexName + " in table " + tableName + " does not exist.");
                        }
                        return null;
                    }
                    throw ere;
                } finally {
                    stmt.close();
                }
                return null;
            }
        };
        String errorMessage = "can't drop index " + indexName;
        executeDdl(upgradeDbCallBack, errorMessage);
    }

    /**
     * Does nothing when the table does not exist. This keeps the upgrade from creating columns on
     * tables that were never created.
     */
    void addColumnIfNotExists(TableDef tableDef, ColumnDef columnDef) {

        String tableName = tableDef.getName();
        // Each existence probe is a separate query, so a concurrent creation between the probe and
        // the add can still occur. addColumn's DB_NOT_UNIQUE handling covers that case.
        if (!tableExists(tableName)) {
            return;
        }
        boolean columnExists = columnExists(tableName, columnDef.getName());
        if (!columnExists) {
            addColumn(tableDef, columnDef);
        }
    }

    /**
     * Adds one column described by the schema definition, including any NOT NULL constraint and
     * any default derived by getColumnDefSqlString.
     */
    void addColumn(TableDef tableDef, final ColumnDef columnDef) {

        final String tableName = tableDef.getName();

        final String columnName = columnDef.getName();
        UpgradeDbCallBack upgradeDbCallBack = new UpgradeDbCallBack() {
            public Object doIn(DBContext dbContext) {
                try {
                    StringBuffer sql = new StringBuffer();
                    sql.append("ALTER TABLE " + dbContext.getQualifiedDBObjectName(tableName) + " ADD ");
                    sql.append(getColumnDefSqlString(tableName, columnDef) + " ");
                    executeSchemaChange(dbContext, sql.toString());
                } catch (EngineRuntimeException e) {
                    // The database reports an already existing column name as DB_NOT_UNIQUE. That
                    // is treated as success, so re-running the upgrade step is harmless.
                    if (ExceptionCode.DB_NOT_UNIQUE.equals(e.getExceptionCode())) {
                        if (logger.isSummaryTraceEnabled()) {
                            logger.traceSummary("column " + tableName + "." + columnName + " was already created.");
                        }
                        return null;
                    }
                    throw e;
                }
                return null;
            }
        };

        String errorMessage = "can't add column " + columnDef.getName() + " into " + tableName;

        executeDdl(upgradeDbCallBack, errorMessage);
    }

    /**
     * Runs a single fully qualified DDL string on the given context, tracing the SQL before
     * execution. The statement is always closed, even when execute throws.
     */
    void executeSchemaChange(DBContext dbContext, String qualifiedSQL) {
        DBStatement stmt = new DBStatement(dbContext, true);
        try {
            stmt.addSQL(qualifiedSQL);
            if (logger.isSummaryTraceEnabled()) {
                logger.traceSummary(qualifiedSQL);
            }
            stmt.execute();
        } finally {
            stmt.close();
        }
    }

    /**
     * Runs a DML statement with positional bindings on this instance's dbContext, outside any
     * callback or local transaction. The values must be listed in the same order as the ? markers.
     */
    void executeDataChangeWithBinding(String qualifiedSQL, Object... bindingValues) {
        DBStatement statement = new DBStatement(this.dbContext);
        try {
            DBInBindingList valuesList = new DBInBindingList();
            // Arrays.asList keeps the varargs order, and that order matches the markers left to
            // right.
            valuesList.addAll(Arrays.asList(bindingValues));
            statement.addInBindingSQL(valuesList, qualifiedSQL);
            if (logger.isSummaryTraceEnabled()) {
                logger.traceSummary(statement.getSQL());
                logger.traceSummary("Binding values: " + Arrays.toString(bindingValues));
            }
            statement.execute();
        } finally {
            statement.close();
        }
    }

    /**
     * Returns true when the column can be selected, and false when the column or the whole table
     * is missing. The probe runs inside a local transaction only on DB2 z/OS.
     */
    public boolean columnExists(final String tableName, final String columnName) {
        UpgradeDbCallBack upgradeDbCallBack = new UpgradeDbCallBack() {
            public Object doIn(DBContext dbContext) {
                DBStatementSelect stmt = new DBStatementSelect(dbContext);
                try {
                    stmt.addToSelectList(columnName);
                    stmt.setFromClause(stmt.getQualifiedDBObjectName(tableName));
                    // "0=1" makes the query return no rows, so it only checks that the column name
                    // resolves without reading any data.
                    stmt.appendWhere("0=1");
                    stmt.setFetchSize(1);
                    stmt.execute();
                    return true;
                } catch (EngineRuntimeException e) {
                    if (ExceptionCode.DB_COLUMN_DOES_NOT_EXIST.equals(e.getExceptionCode())) {
                        return false;
                    }
                    // A missing table also yields false, so callers cannot tell a missing table
                    // from a missing column with this method.
                    if (ExceptionCode.DB_OBJECT_DOES_NOT_EXIST.equals(e.getExceptionCode())) {
                        return false;
                    }
                    throw e;
                } finally {
                    stmt.close();
                }
            }
        };
        String errorMessage = "can't check existence for " + tableName + "." + columnName;

        // The callback returns a Boolean on every non-throwing path, so the cast cannot fail on a
        // normal return.
        return (Boolean) executeZosQueryInLt(upgradeDbCallBack, errorMessage, dbContext, logger, objectStoreName);
    }

    /**
     * Reads the table, index and LOB storage locations and the force-case-insensitive-search flag
     * for this object store, then lets table metadata build and run the CREATE TABLE.
     */
    private void createTable(DBContext dbContext, TableDef tableDef, boolean includeUserDefinedColumns) {

        // The object store id is looked up by name on every call; nothing is cached between calls.
        Id objectStoreId = GCDHelper.getObjectStoreId(objectStoreName);
        String tableLocation = GCDHelper.getTableStorageLocation(objectStoreId);
        String indexLocation = GCDHelper.getIndexStorageLocation(objectStoreId);
        String lobLocation = GCDHelper.getLOBStorageLocation(objectStoreId);
        boolean fcisValue = GCDHelper.getForceCaseInsensitiveSearch(objectStoreId);
        tableMetadata.createTable(dbContext, tableDef, tableDef.getName(), tableLocation, indexLocation, lobLocation,
                fcisValue, null, false, includeUserDefinedColumns);
    }

    /**
     * Creates the named table from its definition in tableMetadata when it is not present yet. A
     * null or empty name, or an existing table, returns at once.
     */
    void createTableIfNotExists(final String tableName, boolean inLocalTransactionRegardless, final boolean includeUserDefinedColumns) {
        if (isEmpty(tableName)) {
            return;
        }
        if (tableExists(tableName)) {
            return;
        }

        UpgradeDbCallBack upgradeDbCallBack = new UpgradeDbCallBack() {
            public Object doIn(DBContext dbContext) {
                if (logger.isSummaryTraceEnabled()) {
                    logger.traceSummary("creating table " + tableName);
                }
                // The name match ignores case and stops at the first match. If no definition
                // matches, the callback quietly creates nothing.
                for (Iterator iterator = tableMetadata.getTableDefs().iterator(); iterator.hasNext();) {
                    TableDef thisTableDef = (TableDef) iterator.next();
                    if (tableName.equalsIgnoreCase(thisTableDef.getName())) {
                        createTable(dbContext, thisTableDef, includeUserDefinedColumns);
                        break;
                    }
                }

                return null;
            }
        };

        String errorMessage = "can't create table " + tableName;

        // The flag forces the instance-level executeInLt, which still runs inline when the call
        // stack qualifies. Otherwise the executeDdl policy decides.
        if (inLocalTransactionRegardless) {
            executeInLt(upgradeDbCallBack, errorMessage);
        } else {
            executeDdl(upgradeDbCallBack, errorMessage);
        }
    }

    /**
     * Builds every index statement for the table through tableMetadata and runs them one at a
     * time. An index that already exists does not stop the remaining ones.
     */
    void createIndices(final TableDef tableDef, final boolean honorAddedInRevision) {
        UpgradeDbCallBack upgradeDbCallBack = new UpgradeDbCallBack() {
            public Object doIn(DBContext dbContext) {
                Id objectStoreId = GCDHelper.getObjectStoreId(objectStoreName);
                String tableName = tableDef.getName();
                String indexLocation = GCDHelper.getIndexStorageLocation(objectStoreId);
                boolean fcisValue = GCDHelper.getForceCaseInsensitiveSearch(objectStoreId);
                DBStatementList stmtList = new DBStatementList(dbContext);
                try {
                    // Passing inRevisionPrefix limits creation to indexes tagged with that
                    // revision. Passing null lets createTableIndices build all of them.
                    if (honorAddedInRevision) {
                        tableMetadata.createTableIndices(dbContext, tableDef, tableName, indexLocation, fcisValue, stmtList, false,
                                inRevisionPrefix, logger);
                    } else {
                        tableMetadata.createTableIndices(dbContext, tableDef, tableName, indexLocation, fcisValue, stmtList, false, null,
                                logger);
                    }
                    // Each statement is closed right after it runs, then the list is closed in the
                    // outer finally as well.
                    for (Iterator iter = stmtList.getStatements().iterator(); iter.hasNext();) {
                        DBStatement statement = (DBStatement) iter.next();
                        try {
                            statement.execute();
                        } catch (EngineRuntimeException e) {
                            // DB_NOT_UNIQUE is logged and the loop moves on. Any other error stops
                            // the loop and leaves later indexes uncreated.
                            if (ExceptionCode.DB_NOT_UNIQUE.equals(e.getExceptionCode())) {
                                if (logger.isSummaryTraceEnabled()) {
                                    logger.traceSummary(statement.getSQL()
                                            + " failed with DB_NOT_UNIQUE error. A matching index may already exist.");
                                }
                            } else {
                                throw e;
                            }
                        } finally {
                            statement.close();
                        }
                    }
                } finally {
                    if (stmtList != null) {
                        stmtList.close();
                    }
                }
                return null;
            }
        };

        String errorMessage = "Failed creating indices for table " + tableDef.getName();
        executeDdl(upgradeDbCallBack, errorMessage);

    }

    /**
     * Drops the table only when a null or empty name is not given and the probe finds the table.
     * The transaction choice follows the same rule as createTableIfNotExists.
     */
    void dropTableIfExists(final String tableName, boolean inLocalTransactionRegardless) {

        if (isEmpty(tableName)) {
            return;
        }
        if (!tableExists(tableName)) {
            return;
        }

        // The callback builds the qualified name from the context it is handed, so it works
        // whether that is dbContext or a new local-transaction context.
        UpgradeDbCallBack upgradeDbCallBack = new UpgradeDbCallBack() {
            public Object doIn(DBContext dbContext) {

                if (logger.isSummaryTraceEnabled()) {
                    logger.traceSummary("dropping table " + tableName);
                }
                String dropTableSql = "drop table " + dbContext.getQualifiedDBObjectName(tableName);
                executeSchemaChange(dbContext, dropTableSql);
                return null;
            }
        };

        String errorMessage = "can't drop table " + tableName;

        if (inLocalTransactionRegardless) {
            executeInLt(upgradeDbCallBack, errorMessage);
        } else {
            executeDdl(upgradeDbCallBack, errorMessage);
        }

        return;
    }

    /**
     * Runs "select 1 from" the table, counting any successful execution as existence. A
     * table-missing or object-missing error code gives false, and other errors are rethrown.
     */
    public boolean tableExists(final String tableName) {

        UpgradeDbCallBack upgradeDbCallBack = new UpgradeDbCallBack() {
            public Object doIn(DBContext dbContext) {
                DBStatement stmt = new DBStatement(dbContext);
                try {
                    // No rows are read, so an empty table still counts as existing.
                    stmt.addSQL("select 1 from " + stmt.getQualifiedDBObjectName(tableName));
                    stmt.execute();
                    return true;
                } catch (EngineRuntimeException e) {
                    if (ExceptionCode.DB_TABLE_DOES_NOT_EXIST.equals(e.getExceptionCode())) {
                        return false;
                    }
                    if (ExceptionCode.DB_OBJECT_DOES_NOT_EXIST.equals(e.getExceptionCode())) {
                        return false;
                    }
                    throw e;
                } finally {
                    stmt.close();
                }
            }
        };

        String errorMessage = "can't check table existence for " + tableName;

        return (Boolean) executeZosQueryInLt(upgradeDbCallBack, errorMessage, dbContext, logger, objectStoreName);
    }

    /**
     * Starts from the metadata column clause. For NOT NULL columns it adds a DEFAULT taken from
     * the owning class's property definition, so existing rows get a value when the column is
     * added.
     */
    private String getColumnDefSqlString(String tableName, ColumnDef columnDef) {

        StringBuffer columnDefSqlString = new StringBuffer();
        columnDefSqlString.append(tableMetadata.getColumnDefCreateString(tableName, columnDef, dbContext));

        // Nullable columns get no default and are returned exactly as tableMetadata produced them.
        if (false == columnDef.getAllowsNull()) {
            String defaultValue = getColumnDefaultValue(columnDef, tableMetadata);
            if (defaultValue != null) {
                String defaultClause = "DEFAULT " + defaultValue + " ";
                // Oracle needs DEFAULT before the constraint, so "c NUMBER NOT NULL" becomes "c
                // NUMBER DEFAULT 5 NOT NULL". The other vendors append DEFAULT at the end instead.
                if (dbContext.getDBType().equals(DatabaseType.ORACLE)) {
                    int indexOfNotNull = columnDefSqlString.indexOf("NOT NULL");
                    columnDefSqlString.insert(indexOfNotNull, defaultClause);
                } else {
                    columnDefSqlString.append(defaultClause);
                }
            } else {
                // With no derived default, two DDState columns are handled by name.
                // index_area_epoch gets DEFAULT 0, and async_upgrade_state has its NOT NULL
                // removed.
                if ("DDState".equals(tableName)) {
                    if ("index_area_epoch".equalsIgnoreCase(columnDef.getName().trim())) {
                        columnDefSqlString.append("DEFAULT 0 ");
                    } else if ("async_upgrade_state".equalsIgnoreCase(columnDef.getName().trim())) {
                        // delete excludes its end index, so the final character is kept. For
                        // example, "x INT NOT NULL " becomes "x INT  ", dropping NOT NULL but
                        // keeping the trailing space.
                        int indexNotNull = columnDefSqlString.indexOf("NOT NULL");
                        if (indexNotNull >= 0) {
                            columnDefSqlString.delete(indexNotNull, columnDefSqlString.length() - 1);
                        }
                    }
                }
            }
        }
        return columnDefSqlString.toString();
    }

    /**
     * Searches the root class definitions stored in the column's table for a property bound to
     * this column. It converts the first non-null processed default into SQL literal text, or
     * returns null.
     */
    private String getColumnDefaultValue(ColumnDef columnDef, TableMetadata tableMetaData) {
        Integer tableId = columnDef.getTableId();

        for (Iterator classDefs = tableMetaData.getClassDefs().iterator(); classDefs.hasNext();) {
            MetaClass classDef = (MetaClass) classDefs.next();
            // Only classes whose table id equals the column's table id are considered.
            if (!classDef.getTableId().equals(tableId)) {
                continue;
            }
            // Subclasses are skipped, so only a root class's property default is used.
            if (classDef.getNotRoot()) {
                continue;
            }

            MetaProperty propertyDef = getProperty(classDef, columnDef);

            if (propertyDef != null) {
                int dataType = PropConstraintsConsts.convertConstant(columnDef.getDatatype());

                String defaultValueString = propertyDef.getDefaultValue();
                Object defaultValue = StaticMetadataLoader.processDefaultValue(dataType, defaultValueString);
                if (defaultValue != null) {
                    // Booleans become 1 or 0, for example true becomes "1", because the literal is
                    // written directly into the DDL.
                    if (defaultValue instanceof Boolean) {
                        return ((Boolean) defaultValue).booleanValue() ? "1" : "0";
                    }

                    // An Id default returns null immediately, which also ends the search over any
                    // remaining classes.
                    if (defaultValue instanceof Id) {
                        return null; // guid as default value not supported.
                    }

                    return defaultValue.toString();
                }
            }
        }

        return null;
    }

    /**
     * Returns the class property whose column id equals the column definition's id, or null when
     * there is no match or the class has no property list.
     */
    private MetaProperty getProperty(MetaClass classDef, ColumnDef columnDef) {
        if (classDef.getProperties() != null) {
            for (Iterator properties = classDef.getProperties().getProperty().iterator(); properties.hasNext();) {
                MetaProperty property = (MetaProperty) properties.next();

                // The comparison calls equals on the column's id, so columnDef.getId() must not be
                // null, while a property's column id may be.
                if (columnDef.getId().equals(property.getColumnId())) {
                    return property;
                }
            }
        }

        return null;
    }

    // get all successor classes, recursively.
    public static ArrayList<Id> getSuccessorClassIds(final Id superClassId, final DBContext dbContext) {
        // Collects the direct children first, then appends each child's descendants in child
        // order. For example, if A has children B and C and B has child D, the result for A is [B,
        // C, D].
        DBStatementSelect stmtSelect = new DBStatementSelect(dbContext);
        ArrayList<Id> successors = new ArrayList<Id>();
        ArrayList<Id> children = new ArrayList<Id>();
        try {
            stmtSelect.addToSelectList("object_id");
            stmtSelect.setFromClause(stmtSelect.getQualifiedDBObjectName("ClassDefinition"));
            stmtSelect.appendWhereClauseWithBinding("superclass_id = ?", superClassId);
            DBResult result = stmtSelect.execute();
            while (result.nextRow()) {
                Id childId = result.getId("object_id");
                successors.add(childId);
                children.add(childId);
            }
        } finally {
            // The select is closed before recursing, so each level holds at most one open
            // statement while it descends.
            stmtSelect.close();
        }
        // Recursion is driven by the separate children list, since successors keeps growing as
        // descendants are appended.
        for (Id parentId : children) {
            successors.addAll(getSuccessorClassIds(parentId, dbContext));
        }
        return successors;
    }

    /**
     * Deletes one property definition for primaryId, located by its ordinal, from the
     * PropertyTemplate class and every subclass. It then shifts the higher ordinals down so each
     * class's ordinals stay contiguous.
     */
    void removePersistentProp(Id primaryId) {
        if (logger.isSummaryTraceEnabled()) {
            logger.traceSummary("removing duplicate IsPersistent/PersistenceType property definition.");
        }
        final Id parentId = Constants.Class_PropertyTemplate; // class id of
                                                              // PropertyTemplate.
        final String ORDINAL = "ordinal";
        final String PROPERTY_DEFINITION = "PropertyDefinition";
        final String DBG_DISPLAY_NAME = "dbg_display_name";
        final String DBG_CLASS_NAME = "dbg_class_name";
        DBStatementSelect stmtSelect = new DBStatementSelect(dbContext);
        DBStatementDelete stmtDelete = new DBStatementDelete(dbContext);
        DBStatementUpdate stmtUpdate = new DBStatementUpdate(dbContext);
        try {
            stmtSelect.addToSelectList(ORDINAL);
            stmtSelect.setFromClause(stmtSelect.getQualifiedDBObjectName(PROPERTY_DEFINITION));
            // The three conditions are combined; only the definition whose value_required_bool is
            // false is chosen for removal.
            stmtSelect.appendWhereClauseWithBinding("parent_id = ?", parentId);
            stmtSelect.appendWhereClauseWithBinding("primary_id = ?", primaryId);
            stmtSelect.appendWhereClauseWithBinding("value_required_bool = ?", Boolean.FALSE);
            DBResult dbResult = stmtSelect.execute();
            // No match means there is nothing to remove; the finally block still closes all three
            // statements.
            if (!dbResult.nextRow()) {
                if (logger.isSummaryTraceEnabled()) {
                    logger.traceSummary("no duplicate IsPersistent/PersistenceType property defintion found.");
                }
                return;
            }
            // Only the first matching row is used, and its ordinal is applied to every class
            // below.
            int ordinalToDelete = dbResult.getInt(ORDINAL);
            dbResult.close();
            stmtSelect.close();
            // The class list holds all subclasses plus PropertyTemplate itself, so the same
            // ordinal slot is removed from each class.
            ArrayList<Id> allPropertyTemplateClassIds = getSuccessorClassIds(parentId, dbContext);
            allPropertyTemplateClassIds.add(parentId);

            // Each class gets a fresh select used only for the trace message. The delete and
            // update statements are reused across iterations.
            for (Id classId : allPropertyTemplateClassIds) {

                stmtSelect = new DBStatementSelect(dbContext);
                stmtSelect.addToSelectList(DBG_DISPLAY_NAME);
                stmtSelect.addToSelectList(DBG_CLASS_NAME);
                stmtSelect.setFromClause(stmtSelect.getQualifiedDBObjectName(PROPERTY_DEFINITION));
                stmtSelect.appendWhereClauseWithBinding("parent_id = ?", classId);
                stmtSelect.appendWhereClauseWithBinding("primary_id = ?", primaryId);
                stmtSelect.appendWhereClauseWithBinding("ordinal = ?", ordinalToDelete);
                dbResult = stmtSelect.execute();
                dbResult.nextRow();
                String dbgDisplayName = dbResult.getString(DBG_DISPLAY_NAME);
                String dbgClassName = dbResult.getString(DBG_CLASS_NAME);
                if (logger.isSummaryTraceEnabled()) {
                    logger.traceSummary("deleting " + dbgDisplayName + " of " + dbgClassName + " with ordinal number "
                            + ordinalToDelete + "...");
                }
                stmtSelect.close();
                // Deletes the row with the chosen ordinal for this class and primaryId only.
                stmtDelete.setTableName(PROPERTY_DEFINITION);
                stmtDelete.appendWhereClauseWithBinding("parent_id = ?", classId);
                stmtDelete.appendWhereClauseWithBinding("primary_id = ?", primaryId);
                stmtDelete.appendWhereClauseWithBinding("ordinal = ?", ordinalToDelete);
                stmtDelete.execute();
                stmtDelete.close();
                // For example, ordinals 0 to 5 with 3 deleted: 4 and 5 become 3 and 4. The update
                // matches parent_id only, so every property above that ordinal in the class is
                // renumbered.
                stmtUpdate.setTableName(PROPERTY_DEFINITION);
                stmtUpdate.appendUpdateClause("ordinal = ordinal - 1");
                stmtUpdate.appendWhereClauseWithBinding("parent_id = ?", classId);
                stmtUpdate.appendWhereClauseWithBinding("ordinal > ?", ordinalToDelete);
                stmtUpdate.execute();
            }
        } finally {
            stmtSelect.close();
            stmtDelete.close();
            stmtUpdate.close();
        }
    }

    /**
     * Removes the duplicate definition whose primary id is Prop_IsPersistent, using
     * removePersistentProp.
     */
    void removePersistenceType() {
        removePersistentProp(Constants.Prop_IsPersistent);
    }

    /**
     * Creates an index over the given comma-separated column list. An index that already exists is
     * logged rather than raised.
     */
    void createIndex(final String tableName, final String indexName, final String columnNames) {
        UpgradeDbCallBack upgradeDbCallBack = new UpgradeDbCallBack() {
            public Object doIn(DBContext dbContext) {
                String qualifiedIndexName = indexName;
                // MSSQL takes the bare index name, since its indexes belong to their table. Oracle
                // and DB2 qualify the index name with the schema.
                if (!DatabaseType.MSSQL.equals(dbContext.getDBType())) {
                    qualifiedIndexName = dbContext.getQualifiedDBObjectName(indexName);
                }
                String qualifiedTableName = dbContext.getQualifiedDBObjectName(tableName);
                String sql = "CREATE INDEX " + qualifiedIndexName + " on " + qualifiedTableName + " (" + columnNames + ")";

                try {
                    executeSchemaChange(dbContext, sql);
                } catch (EngineRuntimeException e) {
                    // DB_NOT_UNIQUE here means the index already exists, which makes the call
                    // repeatable.
                    if (ExceptionCode.DB_NOT_UNIQUE.equals(e.getExceptionCode())) {
                        if (logger.isSummaryTraceEnabled()) {
                            logger.traceSummary("Index " + qualifiedIndexName + " in table " + qualifiedTableName
                                    + " already exists.");
                        }
                    } else {
                        throw e;
                    }
                }
                return null;
            }
        };
        String errorMessage = "can't create index on table " + tableName + " column(s) " + columnNames;
        executeDdl(upgradeDbCallBack, errorMessage);
    }

    /**
     * Runs the query on the given context and reads one column of the first row through the named
     * DBResult getter, for example "getString". It returns null when there are no rows.
     */
    Object getSingleColumnValue(String qualifiedSQL, String columnName, String dbResultMethodName, DBContext dbContext) {
        DBStatement stmt = new DBStatement(dbContext);
        try {
            stmt.addSQL(qualifiedSQL);
            DBResult dbResult = stmt.execute();
            boolean exist = dbResult.nextRow();
            if (!exist) {
                return null;
            }

            // The method is looked up by name with a single String parameter, so the name must
            // match a DBResult getter with that signature.
            Method dbResultMethod = DBResult.class.getMethod(dbResultMethodName, String.class);
            Object columnValue = dbResultMethod.invoke(dbResult, new Object[] { columnName });
            return columnValue;
        } catch (Exception exception) {
            throw new RuntimeException(exception);
        } finally {
            stmt.close();
        }
    }

    /**
     * Same as getSingleColumnValue, but on this instance's dbContext with one bound value for the
     * query's single ? marker.
     */
    Object getSingleColumnValueBySqlBinding(String qualifiedSQL, Object bindingValue, String columnName, String dbResultMethodName) {
        DBStatement stmt = new DBStatement(this.dbContext);
        try {
            stmt.addSQL(qualifiedSQL);
            // Exactly one value is bound, so the SQL must contain exactly one marker.
            stmt.addInBinding(bindingValue);
            DBResult dbResult = stmt.execute();
            boolean exist = dbResult.nextRow();
            if (!exist) {
                return null;
            }

            Method dbResultMethod = DBResult.class.getMethod(dbResultMethodName, String.class);
            Object columnValue = dbResultMethod.invoke(dbResult, new Object[] { columnName });
            return columnValue;
        } catch (Exception exception) {
            throw new RuntimeException(exception);
        } finally {
            stmt.close();
        }
    }

    /**
     * Adds a nullable column of the given engine data type and size. The type text comes from the
     * context's type formatter, and the ALTER syntax is chosen per vendor.
     */
    void addSimpleColumn(final String tableName, final String columnName, final int dataType, final int columnSize) {

        UpgradeDbCallBack upgradeDbCallBack = new UpgradeDbCallBack() {
            public Object doIn(DBContext dbContext) {
                DatabaseType dbType = dbContext.getDBType();
                String qualifiedTableName = dbContext.getQualifiedDBObjectName(tableName);

                String sql;
                // Any other vendor gets DB_BAD_DATABASE_VENDOR before any SQL is run.
                String columnDef = dbContext.getFormatColumnType(dataType, columnSize);
                if (DatabaseType.MSSQL.equals(dbType)) {
                    sql = "ALTER TABLE " + qualifiedTableName + " ADD " + columnName + " " + columnDef + " NULL";
                } else if (DatabaseType.ORACLE.equals(dbType)) {
                    sql = "ALTER TABLE " + qualifiedTableName + " ADD (" + columnName + " " + columnDef + " NULL)";
                } else if (DatabaseType.DB2.equals(dbType)) {
                    // DB2 leaves out an explicit NULL; the other two vendors state it.
                    sql = "ALTER TABLE " + qualifiedTableName + " ADD COLUMN " + columnName + " " + columnDef;
                } else {
                    throw new EngineRuntimeException(ExceptionCode.DB_BAD_DATABASE_VENDOR);
                }
                executeSchemaChange(dbContext, sql);
                return null;
            }
        };

        String errorMessage = "can't add " + columnName + " to " + tableName;

        executeDdl(upgradeDbCallBack, errorMessage);
    }

    /**
     * Resizes without forcing NOT NULL.
     */
    void resizeStringColumn(String tableName, String columnName, int newSize) {
        resizeStringColumn(tableName, columnName, newSize, false);
    }

    /**
     * Changes a string column's length, then records the new size in ColumnDefinition.
     * forceNotNull only has an effect on MSSQL, which must restate nullability when altering a
     * column.
     */
    void resizeStringColumn(final String tableName, final String columnName, final int newSize, final boolean forceNotNull) {

        UpgradeDbCallBack upgradeDbCallBack = new UpgradeDbCallBack() {
            public Object doIn(DBContext dbContext) {
                String qualifiedTableName = dbContext.getQualifiedDBObjectName(tableName);
                DatabaseType dbType = dbContext.getDBType();

                String sql;
                if (DatabaseType.MSSQL.equals(dbType)) {
                    sql = "alter table " + qualifiedTableName + " alter column " + columnName + " nvarchar(" + newSize + ")";
                    if (forceNotNull) {
                        sql += " NOT NULL";
                    }
                } else if (DatabaseType.ORACLE.equals(dbType)) {
                    // Oracle is given three times the requested size, for example 100 becomes
                    // varchar2(300). MSSQL and DB2 use the number unchanged.
                    sql = "alter table " + qualifiedTableName + " modify (" + columnName + " varchar2(" + (newSize * 3) + "))";
                } else if (DatabaseType.DB2.equals(dbType)) {
                    sql = "alter table " + qualifiedTableName + " alter column " + columnName + " set data type vargraphic(" + newSize
                            + ")";
                } else {
                    throw new EngineRuntimeException(ExceptionCode.DB_BAD_DATABASE_VENDOR);
                }
                executeSchemaChange(dbContext, sql);

                return null;
            }
        };

        String errorMessage = "can't resize " + tableName + "." + columnName;
        executeDdl(upgradeDbCallBack, errorMessage);

        // The metadata update runs after the DDL and stores newSize itself, not the tripled Oracle
        // value. Bindings follow the marker order: size, table, column.
        Object[] bindingValues = new Object[] { newSize, tableName, columnName };
        executeDataChangeWithBinding("update " + dbContext.getQualifiedDBObjectName("ColumnDefinition")
                + " set column_size=? where dbg_table_name=? and column_name=?", bindingValues);
    }

    /**
     * Changes a binary column's length per vendor. The ColumnDefinition row is updated only when
     * updateColumnDef is true.
     */
    void resizeBinaryColumn(final String tableName, final String columnName, final int newSize, final boolean forceNotNull,
            final boolean updateColumnDef) {
        UpgradeDbCallBack upgradeDbCallBack = new UpgradeDbCallBack() {
            public Object doIn(DBContext dbContext) {
                String qualifiedTableName = dbContext.getQualifiedDBObjectName(tableName);
                DatabaseType dbType = dbContext.getDBType();

                String sql;
                if (DatabaseType.MSSQL.equals(dbType)) {
                    sql = "ALTER TABLE " + qualifiedTableName + " ALTER COLUMN " + columnName + " varbinary(" + newSize + ")";
                    if (forceNotNull) {
                        sql += " NOT NULL";
                    }
                } else if (DatabaseType.ORACLE.equals(dbType)) {
                    sql = "ALTER TABLE " + qualifiedTableName + " MODIFY (" + columnName + " raw(" + newSize + "))";
                } else if (DatabaseType.DB2.equals(dbType)) {
                    sql = "ALTER TABLE " + qualifiedTableName + " ALTER COLUMN " + columnName + " SET DATA TYPE varchar(" + newSize
                            + ") FOR BIT DATA";
                } else {
                    throw new EngineRuntimeException(ExceptionCode.DB_BAD_DATABASE_VENDOR);
                }
                executeSchemaChange(dbContext, sql);

                return null;
            }
        };

        String errorMessage = "can't resize " + tableName + "." + columnName;
        executeDdl(upgradeDbCallBack, errorMessage);

        // Without this flag the physical column changes while the recorded column_size stays as it
        // was.
        if (updateColumnDef) {
            Object[] bindingValues = new Object[] { newSize, tableName, columnName };
            executeDataChangeWithBinding("UPDATE " + dbContext.getQualifiedDBObjectName("ColumnDefinition")
                    + " SET column_size=? WHERE dbg_table_name=? AND column_name=?", bindingValues);
        }
    }

    /**
     * Checks for a ColumnDefinition row with this parent and column name. Bindings are added in
     * the order the two ? markers appear.
     */
    public boolean existsColumnDefinition(Id parentId, String columnName) {
        DBInBindingList bindingList = new DBInBindingList();
        bindingList.add(parentId);
        bindingList.add(columnName);

        // The table name is passed unqualified to checkExists.
        return dbContext.checkExists("ColumnDefinition", "parent_id = ? and column_name = ?", bindingList);
    }

    /**
     * True when a ClassDefinition row with this object id exists.
     */
    public boolean existsClassDefinition(Id objectId) {
        DBInBindingList bindingList = new DBInBindingList();
        bindingList.add(objectId);

        return dbContext.checkExists("ClassDefinition", "object_id = ?", bindingList);
    }

    /**
     * Deletes every ColumnDefinition row owned by the named table. When TableDefinition has no row
     * for that name, the method returns without doing anything.
     */
    public void dropColumnDefintions(String tableName) {
        Id tableId = getTableId(tableName);
        // This depends on the TableDefinition row still existing, which is why
        // dropTableColumnDefinition calls this method first.
        if (tableId == null) {
            return;
        }
        DBStatementDelete stmt = new DBStatementDelete(dbContext);
        try {
            stmt.setTableName("ColumnDefinition");

            stmt.appendWhereClauseWithBinding("parent_id = ?", tableId);
            stmt.execute();
        } finally {
            stmt.close();
        }
    }

    /**
     * Looks up the table's object_id by exact table_name. It returns null and traces the SQL when
     * no row matches.
     */
    public Id getTableId(String tableName) {
        DBStatement stmt = new DBStatement(dbContext);
        try {
            String sql = "select object_id from " + stmt.getQualifiedDBObjectName("TableDefinition") + " where table_name = ?";
            stmt.addSQL(sql);
            stmt.addInBinding(tableName);
            DBResult result = stmt.execute();
            // Only the first row is read if several share the name.
            if (result != null && result.nextRow()) {
                return result.getId("object_id");
            }
            if (logger.isSummaryTraceEnabled()) {
                logger.traceSummary("no result from: " + sql);
            }
            return null;
        } finally {
            stmt.close();
        }

    }

    /**
     * True when a TableDefinition row with this exact name exists.
     */
    public boolean existsTableDefinition(String tableName) {
        DBInBindingList bindingList = new DBInBindingList();
        bindingList.add(tableName);

        return dbContext.checkExists("TableDefinition", "table_name = ?", bindingList);

    }

    /**
     * Deletes the TableDefinition row or rows with this name, without touching the dependent
     * ColumnDefinition rows.
     */
    public void dropTableDefinition(String tableName) {
        DBStatementDelete stmt = new DBStatementDelete(dbContext);
        try {
            stmt.setTableName("TableDefinition");
            stmt.appendWhereClauseWithBinding("table_name = ?", tableName);
            stmt.execute();
        } finally {
            stmt.close();
        }

    }

    /**
     * When any frame on the current call stack belongs to a class under com.fentanix.upgrader, the
     * callback runs directly on this instance's context, with no local transaction, commit or
     * rollback. Otherwise it goes to the static version, which opens its own local transaction.
     */
    public Object executeInLt(UpgradeDbCallBack upgradeDbCallBack, String errorMessage) {
        // Scans every frame of the current thread's stack on each call, so the result depends on
        // who called, not on any stored state.
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        for (int i = 0; i < stackTraceElements.length; i++) {
            if (stackTraceElements[i].getClassName().startsWith("com.fentanix.upgrader")) {
                if (logger.isSummaryTraceEnabled()) {
                    logger.traceSummary("this is an upgrade from 3.5.2, so by-pass local transaction.");
                }
                return upgradeDbCallBack.doIn(dbContext);
            }
        }
        return executeInLt(upgradeDbCallBack, errorMessage, logger, objectStoreName);
    }

    /**
     * Opens a local transaction on the object store's connection, runs the callback there, and
     * commits. On EngineRuntimeException it logs, attempts a rollback, and rethrows the original
     * error.
     */
    public static Object executeInLt(UpgradeDbCallBack upgradeDbCallBack, String errorMessage, UpgradeLogger logger, String objectStoreName) {
        // The context comes from the current call state, so it is separate from any dbContext the
        // caller holds. Work done here does not see the caller's uncommitted changes.
        DBContext context = CallState.getCallContext().beginLocalTransaction(GCDHelper.getObjectStoreId(objectStoreName));
        try {
            Object object = upgradeDbCallBack.doIn(context);
            context.commitConnection();
            return object;
        } catch (EngineRuntimeException ex) {
            logger.error(errorMessage, ex);
            try {
                context.rollbackConnection();
                if (logger.isSummaryTraceEnabled()) {
                    logger.traceSummary("rolled back.");
                }
            } catch (Throwable t2) {
                logger.error("can't roll back.", t2);
            }
            // A failed rollback is logged and absorbed, so callers always see the original error.
            throw ex;
        } finally {
            context.close();
        }
    }

    /**
     * When the context reports that DDL needs a local transaction, the callback goes through the
     * instance executeInLt, including its stack check. Otherwise it runs directly on dbContext.
     */
    public Object executeDdl(UpgradeDbCallBack upgradeDbCallBack, String errorMessage) {
        if (dbContext.ddlInLocalTransaction()) {
            return executeInLt(upgradeDbCallBack, errorMessage);
        } else {
            return upgradeDbCallBack.doIn(dbContext);
        }
    }

    /**
     * Wraps one raw DDL string in a callback and runs it under the executeDdl policy, using the
     * SQL as the error message.
     */
    public Object executeSchemaChangeInDdl(final String qualifiedSQL) {
        UpgradeDbCallBack upgradeDbCallBack = new UpgradeDbCallBack() {
            public Object doIn(DBContext dbContext) {
                executeSchemaChange(dbContext, qualifiedSQL);
                return null;
            }
        };

        String errorMessage = "sql failed: " + qualifiedSQL;
        return executeDdl(upgradeDbCallBack, errorMessage);

    }

    /**
     * On DB2 z/OS, queries go through the static executeInLt, which bypasses the stack check and
     * always opens a local transaction. On every other model they run inline on the given context.
     */
    public static Object executeZosQueryInLt(UpgradeDbCallBack upgradeDbCallBack, String errorMessage, DBContext dbContext,
            UpgradeLogger logger, String objectStoreName) {
        // The decision uses the database model, not the vendor type, so other DB2 models take the
        // inline path.
        if (DatabaseModel.DB2zOS.equals(dbContext.getDBModel())) {
            return executeInLt(upgradeDbCallBack, errorMessage, logger, objectStoreName);
        }

        return upgradeDbCallBack.doIn(dbContext);
    }

    /**
     * Creates a sequence starting at 1 and increasing by 1 with no maximum, when it is missing.
     * MSSQL returns immediately and no sequence is created.
     */
    public void createSequence(DBContext dbContext, final String sequenceName, final int dataType) {
        // The check uses the passed context, not this instance's dbContext.
        if (DatabaseType.MSSQL.equals(dbContext.getDBType())) {
            return;
        }

        if (!sequenceExists(dbContext, sequenceName)) {
            UpgradeDbCallBack upgradeDbCallBack = new UpgradeDbCallBack() {
                public Object doIn(DBContext dbContext) {
                    String createSequenceNoMaxSql = null;

                    if (DatabaseType.ORACLE.equals(dbContext.getDBType())) {
                        createSequenceNoMaxSql = "CREATE SEQUENCE " + dbContext.getQualifiedDBObjectName(sequenceName)
                                + " INCREMENT BY 1 START WITH 1 " + "NOMAXVALUE NOCYCLE CACHE 1000 ORDER";
                    } else if (DatabaseType.DB2.equals(dbContext.getDBType())) {
                        String dbType;
                        // DATATYPE_INTEGER32 gives an INT sequence; any other code gives BIGINT. Oracle
                        // sequences take no type clause.
                        if (dataType == DBStatementBase.DATATYPE_INTEGER32) {
                            dbType = "INT";
                        } else {
                            dbType = "BIGINT";
                        }
                        createSequenceNoMaxSql = "CREATE SEQUENCE " + dbContext.getQualifiedDBObjectName(sequenceName) + " AS " + dbType
                                + " START WITH 1 " + " INCREMENT BY 1 NO MAXVALUE NO CYCLE CACHE 1000 ORDER";
                    }
                    executeSchemaChange(dbContext, createSequenceNoMaxSql);
                    return null;
                }
            };

            String errorMessage = "Can't create sequence " + sequenceName;
            executeDdl(upgradeDbCallBack, errorMessage);
        }
    }

    /**
     * Probes by selecting the next value of the sequence with each vendor's syntax. An
     * object-missing error means false, and any other vendor is rejected with
     * DB_BAD_DATABASE_VENDOR.
     */
    protected boolean sequenceExists(DBContext dbContext, final String sequenceName) {
        UpgradeDbCallBack upgradeDbCallBack = new UpgradeDbCallBack() {
            public Object doIn(DBContext dbContext) {
                StringBuffer selectNextVal = new StringBuffer();
                // Oracle selects seq.nextval from dual, while DB2 uses "nextval for" seq from
                // sysibm.sysdummy1.
                if (DatabaseType.ORACLE.equals(dbContext.getDBType())) {
                    selectNextVal.append("select ").append(dbContext.getQualifiedDBObjectName(sequenceName)).append(".nextval from dual");
                } else if (DatabaseType.DB2.equals(dbContext.getDBType())) {
                    selectNextVal.append("select nextval for ").append(dbContext.getQualifiedDBObjectName(sequenceName))
                            .append(" from sysibm.sysdummy1");
                } else {
                    throw new EngineRuntimeException(ExceptionCode.DB_BAD_DATABASE_VENDOR);
                }
                DBStatement stmt = new DBStatement(dbContext);
                try {
                    stmt.addSQL(selectNextVal.toString());
                    stmt.execute();
                    return true;
                } catch (EngineRuntimeException e) {
                    // Only the object-missing code becomes false; other errors propagate through
                    // executeZosQueryInLt.
                    if (ExceptionCode.DB_OBJECT_DOES_NOT_EXIST.equals(e.getExceptionCode())) {
                        return false;
                    }

                    throw e;
                } finally {
                    stmt.close();
                }

            }
        };

        String errorMessage = "can't check sequence existence for " + sequenceName;

        return (Boolean) executeZosQueryInLt(upgradeDbCallBack, errorMessage, dbContext, logger, objectStoreName);
    }

    /**
     * Removes the column definitions before the table definition, because dropColumnDefintions
     * finds the table id through the TableDefinition row that the second call deletes.
     */
    void dropTableColumnDefinition(String tableName) {
        dropColumnDefintions(tableName);
        dropTableDefinition(tableName);

    }

}
