/*
 * Brings an object store's schema metadata up to the table, column and index definitions held in
 * tableMetadata, writing both catalog rows (TableDefinition, ColumnDefinition) and physical tables
 * or columns through upgradeSchema. upgradeTableColumnIndex walks every table def. For each new,
 * non-abstract table it inserts a TableDefinition row if none exists and creates the table, then
 * upgrades that table's columns and indexes. getTableDefs expands an abstract table, or
 * ListOfString, into the concrete tables recorded in TableDefinition, so each new column or index
 * reaches every one of them. New ColumnDefinition rows are inserted at their list position after
 * the ordinals that follow are updated.
 */
package com.fentanix.engine.upgrade.db;

import com.fentanix.api.constants.DatabaseType;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.constants.PropConstraintsConsts;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatementInsert;
import com.fentanix.engine.dbpersist.DBStatementSelect;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.metadatacache.TableMetadata;
import com.fentanix.engine.schema.ColumnDef;
import com.fentanix.engine.schema.IndexDefinition;
import com.fentanix.engine.schema.TableDef;
import com.fentanix.engine.upgrade.ObjectStoreUpgrader;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Upgrades each column in the DBRI.
 *
 */
public class UpgradeTableColumnDefinition extends UpgradeDb
{
    /**
     * Helper built in the constructor for the same object store, context and revision prefix; it
     * does the existence checks and the table, column and index creation used throughout.
     */
    private UpgradeSchema upgradeSchema = null;

    /**
     * Minimal TableDef for concrete tables read back from TableDefinition; getTableDefs sets only
     * guid, name, id and table type, so the other fields keep their defaults.
     */
    private static class UGTableDef implements TableDef
    {
        private String inRevision = null;
        public String getInRevision()               { return inRevision; }
        public void   setInRevision(String value)   { inRevision = value; }

        private String guid = null;
        public String getGuid()                     { return guid; }
        public void   setGuid(String value)         { guid = value; }

        private String defineName = null;
        public String getDefineName()               { return defineName; }
        public void   setDefineName(String value)   { defineName = value; }

        private String tableType = null;
        public String getTableType()                { return tableType; }
        public void   setTableType(String value)    { tableType = value; }

        /**
         * Defaults to FALSE rather than null, so getIsQueue returns a non-null value unless a
         * caller sets null.
         */
        private Boolean isQueue = Boolean.FALSE;
        public Boolean getIsQueue()                 { return isQueue; }
        public void   setIsQueue(Boolean value)     { isQueue = value; }

        private String name = null;
        public String getName()                     { return name; }
        public void   setName(String value)         { name = value; }

        /**
         * Stays -1 until set; getTableDefs copies the id of the table def being expanded.
         */
        private int id = -1;
        public int getId()                          { return id; }
        public void   setId(int value)              { id = value; }


    }

    /**
     * Private, so instances come only through getInstance.
     */
    private UpgradeTableColumnDefinition(String objectStoreName,
                                         DBContext dbContext,
                                         String inRevisionPrefix)
    {
        super(objectStoreName, dbContext, inRevisionPrefix);
        this.upgradeSchema = UpgradeSchema.getInstance(objectStoreName, dbContext, inRevisionPrefix);
    }

    /**
     * Builds a new instance only when needsCreateInstance reports one is needed for this context,
     * prefix and class; otherwise null is passed and the base getInstance supplies the result.
     */
    public static UpgradeTableColumnDefinition getInstance(String objectStoreName,
                                                           DBContext dbContext,
                                                           String inRevisionPrefix)
    {
        UpgradeTableColumnDefinition upgradeTableColumnDefinition = null;
        if (needsCreateInstance(dbContext, inRevisionPrefix, UpgradeTableColumnDefinition.class))
        {
            upgradeTableColumnDefinition = new UpgradeTableColumnDefinition(objectStoreName, dbContext, inRevisionPrefix);
        }
        return getInstance(dbContext, inRevisionPrefix, UpgradeTableColumnDefinition.class, upgradeTableColumnDefinition);
    }

    /**
     * Main entry point for DBRI column upgrade
     */
    public void upgradeTableColumnIndex()
    {
        if (logger.isSummaryTraceEnabled())
            logger.traceSummary("start table column upgrade.");


        // Every table def in the metadata is visited, including old and abstract ones, because
        // existing tables can still gain new columns or indexes.
        Iterator iterTables = tableMetadata.getTableDefs().iterator();
        while (iterTables.hasNext())
        {
            TableDef tableDef = (TableDef)iterTables.next();
            String tableName = tableDef.getName();

            // Abstract tables get no TableDefinition row or physical table here; their new columns
            // and indexes reach the concrete tables through getTableDefs instead.
            if (isNewTableDef(tableDef) && !TableMetadata.isAbstractTable(tableDef))
            {
                // Checking first keeps a repeated upgrade run from inserting a second
                // TableDefinition row for the same table name.
                if (!upgradeSchema.existsTableDefinition(tableName))
                {
                    DBStatementInsert stmt = new DBStatementInsert(dbContext);
                    try
                    {
                        stmt.setTableName("TableDefinition");
                        stmt.addInsertValue("object_id", new Id(tableDef.getGuid()));
                        stmt.addInsertValue("object_class_id", Constants.Class_TableDefinition);
                        // Copies the security_id of the ClassDefinition table's row; if that row
                        // is absent the value is null.
                        stmt.addInsertValue("security_id", getTableDefSecurityIds());
                        Integer epochId = new Integer(0);
                        stmt.addInsertValue("epoch_id", epochId);
                        // add timestamp
                        Timestamp now = new Timestamp(System.currentTimeMillis());
                        stmt.addInsertValue("create_date", now);
                        // add the other attributes
                        stmt.addInsertValue("table_name", tableName);
                        // table_type is stored as the integer that convertConstant derives from
                        // the def's string constant.
                        stmt.addInsertValue("table_type", Integer.valueOf(PropConstraintsConsts.convertConstant(tableDef.getTableType())));
                        // execute
                        if (logger.isSummaryTraceEnabled())
                            logger.traceSummary("adding table definition: " + tableName);

                        // If execute throws, the finally block still closes the statement and the
                        // exception propagates, skipping table creation for this table.
                        stmt.execute();
                    }
                    finally
                    {
                        stmt.close();
                    }
                }
                // Runs even when the row already existed, so a table whose catalog row exists but
                // whose physical table does not is still created.
                upgradeSchema.createTableIfNotExists(tableName, false, false);
            }

            // Columns are done before indexes, so indexes are built on tables that already have
            // their new columns.
            upgradeSystemColumns(tableDef);
            upgradeSystemIndexes(tableDef, false);
        }

        if (logger.isSummaryTraceEnabled())
            logger.traceSummary("table column upgrade done.");
    }

    /**
     * Reads security_id from the TableDefinition row named ClassDefinition; only the first row is
     * used, and null is returned when there is none.
     */
    private Id getTableDefSecurityIds()
    {
        DBStatementSelect stmt = new DBStatementSelect(dbContext);

        try
        {
            stmt.addToSelectList("security_id");
            stmt.setFromClause(stmt.getQualifiedDBObjectName("TableDefinition"));
            stmt.appendWhereClause("table_name = 'ClassDefinition'");

            DBResult result = stmt.execute();
            Id id = result.nextRow() ? result.getId("security_id") : null;
            return id;
        }
        finally
        {
            stmt.close();
        }
    }

    /**
     * Returns the concrete tables a def stands for. An abstract def becomes every TableDefinition
     * row of its table type, without the def itself. ListOfString becomes itself plus the matching
     * user list tables. Any other def is returned alone.
     */
    private List<TableDef> getTableDefs(TableDef tableDef)
    {
        ArrayList<TableDef> tableDefs = new ArrayList<TableDef>();
        // tableType is an int, so concatenating it into the WHERE clauses below needs no quoting.
        int tableType = PropConstraintsConsts.convertConstant(tableDef.getTableType());

        boolean isAbstractTable = TableMetadata.isAbstractTable(tableDef);
        if (isAbstractTable)
        {
            DBStatementSelect stmt = new DBStatementSelect(dbContext);

            try
            {
                stmt.addToSelectList("object_id");
                stmt.addToSelectList("table_name");
                stmt.setFromClause(stmt.getQualifiedDBObjectName("TableDefinition"));
                stmt.appendWhereClause("table_type = " + tableType);
                DBResult result = stmt.execute();
                while (result.nextRow())
                {
                    TableDef concreteTableDef = new UGTableDef();
                    concreteTableDef.setGuid(result.getId("object_id").toString());
                    concreteTableDef.setName(result.getString("table_name"));
                    // Each concrete def takes the id of the def it came from, so later metadata
                    // lookups by id go to the source def's entries.
                    concreteTableDef.setId(tableDef.getId());
                    concreteTableDef.setTableType(String.valueOf(tableType));
                    tableDefs.add(concreteTableDef);
                }
            }
            finally
            {
                stmt.close();
            }
        }
        // Besides ListOfString itself, the user list tables (u<n>_...) of the same
        // table type are looked up in TableDefinition and upgraded as well.
        else if (tableDef.getName().equals("ListOfString"))
        {
            tableDefs.add(tableDef);
            DBStatementSelect stmt = new DBStatementSelect(dbContext);

            try
            {
                stmt.addToSelectList("object_id");
                stmt.addToSelectList("table_name");
                stmt.setFromClause(stmt.getQualifiedDBObjectName("TableDefinition"));
                // The LIKE filter only narrows rows to names starting with u; the regex below
                // decides which are user list tables.
                stmt.appendWhereClause("table_type = " + tableType + " AND LOWER(table_name) like 'u%'");
                DBResult result = stmt.execute();
                while (result.nextRow())
                {
                    String tableName = result.getString("table_name");
                    // For example u12_mylist and u_x match, since the digits may be absent;
                    // userlist and u12list do not, because an underscore must follow the digits.
                    // The comma inside the brackets is matched literally.
                    if (tableName.toLowerCase().matches("u[0-9]*_[a-z,0-9,_]+"))
                    {
                        TableDef concreteTableDef = new UGTableDef();
                        concreteTableDef.setGuid(result.getId("object_id").toString());
                        concreteTableDef.setName(tableName);
                        concreteTableDef.setId(tableDef.getId());
                        concreteTableDef.setTableType(String.valueOf(tableType));
                        tableDefs.add(concreteTableDef);
                    }
                    else
                    {
                        if (logger.isDetailTraceEnabled())
                            logger.traceDetail("skipping list table '" + tableName + "'...");
                    }
                }
            }
            finally
            {
                stmt.close();
            }
        }
        else
        {
            tableDefs.add(tableDef);
        }

        return tableDefs;
    }

    /**
     * Column defs are fetched at index getId() - 1, so table ids are taken as starting at 1.
     * ordinal counts every column in the list, old or new, so a new column gets its true position:
     * with A (old) then B (new), B is inserted at ordinal 1.
     */
    public void upgradeSystemColumns(TableDef tableDef)
    {
        List<TableDef> tableDefs = null;
        Iterator<ColumnDef> colDefs = tableMetadata.getColumnDefs()[tableDef.getId() - 1].iterator();
        int ordinal = 0;
        while (colDefs.hasNext())
        {
            ColumnDef columnDef = colDefs.next();
            if (isNewColumnDef(columnDef))
            {
                // Expansion runs at most once per call, and only when some column is new, which
                // avoids the TableDefinition queries for unchanged tables.
                if (tableDefs == null)
                    tableDefs = getTableDefs(tableDef);
        
                String columnName = columnDef.getName();
                Iterator<TableDef> tableDefIter = tableDefs.iterator();
                while (tableDefIter.hasNext())
                {
                    TableDef concreteTableDef = tableDefIter.next();
                    Id tableId = new Id(concreteTableDef.getGuid());
                    // The catalog row is added only when missing, but addColumnIfNotExists is
                    // still called, so a physical column missing behind an existing row is added
                    // too.
                    if (!upgradeSchema.existsColumnDefinition(tableId, columnName))
                        shiftAndInsertColumnDefinition(concreteTableDef, columnDef, ordinal);

                    upgradeSchema.addColumnIfNotExists(concreteTableDef, columnDef);
                }
            }
            ordinal++;
        }
    }

    /**
     * Same pattern as the column upgrade, for indexes. With isUnconditional true every index is
     * processed, createIndices is skipped, and only the index definition rows are written. ordinal
     * counts every index in the list, including unprocessed ones.
     */
    public void upgradeSystemIndexes(TableDef tableDef, boolean isUnconditional)
    {
        List<TableDef> tableDefs = null;
        List<TableMetadata.IndexData> listIndices = tableMetadata.getTableIndexData(tableDef.getId());
        // A table with null or empty index data has nothing to do, so it returns before any
        // expansion query.
        if (listIndices == null || listIndices.isEmpty())
            return;

        Iterator<TableMetadata.IndexData> indexDataIter = listIndices.iterator();
        int ordinal = 0;
        while (indexDataIter.hasNext())
        {
            TableMetadata.IndexData indexData = indexDataIter.next();
            IndexDefinition indexDef = indexData.getDefinition();
            if (isNewIndexDef(indexDef) || isUnconditional)
            {
                if (tableDefs == null)
                    tableDefs = getTableDefs(tableDef);

                Iterator<TableDef> tableDefIter = tableDefs.iterator();
                while (tableDefIter.hasNext())
                {
                    TableDef concreteTableDef = tableDefIter.next();
                    Id tableId = new Id(concreteTableDef.getGuid());
                    String tableName = concreteTableDef.getName();

                    // Runs once per new index and concrete table; the true flag is passed on to
                    // upgradeSchema as is.
                    if (!isUnconditional)
                        upgradeSchema.createIndices(concreteTableDef, true);
                    
                    // Index definition rows are written only when the input revision prefix is at
                    // least 19.1; the storage location and case-insensitive flag are read from the
                    // GCD again for each table and index.
                    if (ObjectStoreUpgrader.isAtLeastSchemaRevision(this.inRevisionPrefix, "19.1"))
                    {
                        Id objectStoreId = GCDHelper.getObjectStoreId(this.objectStoreName);
                        String indexLocation = GCDHelper.getIndexStorageLocation(objectStoreId);
                        boolean fcisValue = GCDHelper.getForceCaseInsensitiveSearch(objectStoreId);
                        tableMetadata.insertIndexDefinitions(dbContext, tableName, tableId, concreteTableDef, ordinal, indexLocation, fcisValue);
                    }
                }
            }
            ordinal++;
        }
    }

    /**
     * Updates the ordinals of the table's ColumnDefinition rows from the given ordinal onward
     * before inserting, so the new row can take that position.
     */
    private void shiftAndInsertColumnDefinition(TableDef tableDef, ColumnDef colDef, int ordinal)
    {
        tableMetadata.updateFollowingOrdinals(dbContext, new Id(tableDef.getGuid()), "ColumnDefinition", ordinal);

        DBStatementInsert stmt = new DBStatementInsert(dbContext);
        try
        {
            stmt.setTableName("ColumnDefinition");

            int tableType = PropConstraintsConsts.convertConstant(tableDef.getTableType());
            // A fresh object_id is made when the column belongs to an abstract table, since the
            // same column def is inserted for several concrete tables and its own id would repeat
            // across their rows.
            if (TableMetadata.isAbstractTable(tableMetadata.getTableDef(colDef.getTableId())))
            {
                stmt.addInsertValue("object_id", Id.createId());
            }
            // user list tables get their own column id
            else if (tableType == 2 && 
                tableDef.getName().toLowerCase().matches("u[0-9]*_[a-z,0-9,_]+"))
            {
                // Same reason for user list tables of type 2, which share the ListOfString column
                // defs.
                stmt.addInsertValue("object_id", Id.createId());
            }
            else
            {
                // Any other table uses the column def's own id as the row id.
                stmt.addInsertValue("object_id", new Id(colDef.getId()));
            }

            stmt.addInsertValue("object_class_id", Constants.Class_ColumnDefinition);
            stmt.addInsertValue("parent_id", new Id(tableDef.getGuid()));
            stmt.addInsertValue("parent_prop_id", Constants.Prop_ColumnDefinitions);

            stmt.addInsertValue("ordinal", Integer.valueOf(ordinal));
            stmt.addInsertValue("dbg_table_name", tableDef.getName());
            stmt.addInsertValue("column_name", colDef.getName());

            // make sure some column attributes make sense.
            Integer dataType = PropConstraintsConsts.convertConstant(colDef.getDatatype());
            // A size of -1 means no size was given, which the datatype 21 check below relies on.
            int colSize = PropConstraintsConsts.convertConstant(colDef.getSize());
            stmt.addInsertValue("allows_null_bool", colDef.getAllowsNull());
            // allows_user_index is 1 only when the column allows it and the database reports that
            // this datatype and size can be indexed; otherwise 0.
            if (colDef.getAllowsUserIndex() && dbContext.isColumnIndexable(dataType, colSize))
                stmt.addInsertValue("allows_user_index", Integer.valueOf(1));
            else
                stmt.addInsertValue("allows_user_index", Integer.valueOf(0));

            stmt.addInsertValue("is_system_owned", Integer.valueOf(1));
            // prop_id is always the column def's id, even when object_id is freshly generated, so
            // the row stays linked to its property.
            stmt.addInsertValue("prop_id", new Id(colDef.getId()));

            // datatype 21 without a size is stored as datatype 1 with size 8
            if (21 == dataType.intValue() && colSize == -1)
            {
                // dataType itself stays 21, so neither size branch below runs and column_size 8 is
                // not written a second time.
                stmt.addInsertValue("column_datatype", Integer.valueOf(1));
                stmt.addInsertValue("column_size", Integer.valueOf(8));
            }
            else
            {
                stmt.addInsertValue("column_datatype", dataType);
            }

            // For datatype 8 a size of 0 is replaced by the database's maximum varchar size; any
            // other value is stored unchanged.
            if (8 == dataType.intValue())
            {
                if (0 == colSize)
                    colSize = dbContext.getMaxVarcharSize();
                stmt.addInsertValue("column_size", Integer.valueOf(colSize));
            }
            else if (1 == dataType.intValue() && colSize > 0)
            {
                    // sizes beyond the DB2 or Oracle limit are stored without a column size
                    if (dbContext.getDBType().equals(DatabaseType.DB2) && colSize > 32672)
                        colSize = 0;
                    else if (dbContext.getDBType().equals(DatabaseType.ORACLE) && colSize >= 2000)
                        colSize = 0;

                    // After clamping, only a positive size is stored: on Oracle a size of 4000
                    // becomes 0 and no column_size is written, while on DB2 32672 is kept and
                    // 32673 is dropped.
                    if (colSize > 0)
                        stmt.addInsertValue("column_size", Integer.valueOf(colSize));
            }

            if (logger.isSummaryTraceEnabled())
                logger.traceSummary("adding column definition: " + tableDef.getName() + "." + colDef.getName());

            // The finally block closes the statement whether or not the insert succeeds.
            stmt.execute();
        }
        finally
        {
            stmt.close();
        }
    }
}
