/*
 * Persists index definitions that belong to a table definition, turning the creation or deletion
 * of a definition into database index DDL plus metadata row updates. On a change, preExecuteChange
 * sends create and delete operations to handleCreation or handleDeletion. These validate the
 * definition against the parent table held by the TableDefinitionPersister, choose or generate the
 * index name and settle case-insensitive search. They then queue CREATE or DROP INDEX work and
 * is_single_indexed updates on the shared statement list. After that the superclass step runs and
 * the indexed columns go to an IndexedColumnPersister, while the static helpers add or drop
 * IndexDefinition and IndexedColumn rows directly through a DBContext and keep per-table ordinals
 * dense.
 */
package com.fentanix.engine.persist;

import com.fentanix.api.admin.CmIndexDefinition;
import com.fentanix.api.admin.CmIndexedColumn;
import com.fentanix.api.admin.ColumnDefinition;
import com.fentanix.api.admin.TableDefinition;
import com.fentanix.api.collection.CmIndexDefinitionList;
import com.fentanix.api.collection.CmIndexedColumnList;
import com.fentanix.api.collection.ColumnDefinitionList;
import com.fentanix.api.constants.DatabaseType;
import com.fentanix.api.constants.SortOrder;
import com.fentanix.api.constants.TypeID;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Property;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.core.CmIndexDefinitionImpl;
import com.fentanix.apiimpl.core.CmIndexedColumnImpl;
import com.fentanix.apiimpl.core.TableDefinitionImpl;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.property.PropertyEngineObjectListImpl;
import com.fentanix.apiimpl.property.PropertyUpdateList;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBInBindingList;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.dbpersist.DBStatementAlter;
import com.fentanix.engine.dbpersist.DBStatementDelete;
import com.fentanix.engine.dbpersist.DBStatementInsert;
import com.fentanix.engine.dbpersist.DBStatementList;
import com.fentanix.engine.dbpersist.DBStatementSelect;
import com.fentanix.engine.dbpersist.DBStatementUpdate;
import com.fentanix.engine.dbpersist.DatabaseModel;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.util.Logger;
import com.fentanix.engine.util.PropertyMerge;

import java.util.ArrayList;
import java.util.List;

/**
 * Relies on the TableDefinitionPersister given at construction for the owning table object, its
 * preloaded definition and its reference index definitions; each pass works on the definition in
 * obj for the operation in executeChangeOp.
 */
public class IndexDefinitionPersister extends DependentPersister
{
    private static final Logger logger = Logger.getLogger(IndexDefinitionPersister.class, SubSystem.Engine);
    /**
     * Read once when the class loads, with 10 as the default argument; it bounds the loop in
     * generateUniqueIndexName, whose counter starts at 2, so the default allows eight name checks.
     */
    private static final int maxIndexNameGenerationAttempts = ConfigValueLookup.getValueAsInt("com.fentanix.engine.maxIndexNameGenerationAttampts", 10);

    /**
     * Parent persister for the owning table; its obj supplies the table id and TableName, and its
     * preloadedObject supplies the column definitions used for data type lookup.
     */
    private TableDefinitionPersister tdp = null;

    /**
     * Only delegates to the superclass; the tdp link set in the constructor is kept across resets.
     */
    @Override
    public void reset()
    {
        super.reset();
    }

    /**
     * Registers as a dependent persister of the CmIndexDefinition class under the table persister,
     * and keeps a typed reference to it for the table-specific calls below.
     */
    public IndexDefinitionPersister(TableDefinitionPersister tdp)
    {
        super(Constants.Class_CmIndexDefinition, tdp);
        this.tdp = tdp;
    }

    @Override
    protected void preExecuteChange()
    {
        // The create and delete handlers run before super.preExecuteChange, so a failed validation
        // throws before the superclass step is reached.
        if (executeChangeOp == ExecuteChangeOperation.CREATE)
        {
            handleCreation();
        }

        if (executeChangeOp == ExecuteChangeOperation.DELETE)
        {
            handleDeletion();
        }

        super.preExecuteChange();
        // The indexed columns are handed on as a dependent list of this definition together with
        // the owning table's id; this happens whatever executeChangeOp is, not only for create and
        // delete.
        IndexedColumnPersister indexedColumnPersister = new IndexedColumnPersister(this, tdp.obj.getObjectId());
        indexedColumnPersister.preChangeDependentList(Constants.Prop_IndexedColumns);
    }

    /**
     * Validates the new index definition and creates the database index for it.
     */
    private void handleCreation()
    {
        // Table id and name come from the parent persister's object, not from the index
        // definition; the name feeds the DDL, name generation and error messages.
        Id tableId = tdp.obj.getObjectId();
        final String tableName = tdp.obj.getProperties().getStringValue("TableName");
        ArrayList<String> columnNames = new ArrayList<String>();
        ArrayList<SortOrder> sortOrders = new ArrayList<SortOrder>();
        ArrayList<TypeID> dataTypes = new ArrayList<TypeID>();
        boolean hasStringValuedColumns = false;
        String singleIndexColumnName = null;
        Boolean uniqueIndex = Boolean.FALSE;
        String indexLocation = null;
        CmIndexDefinitionImpl cid = (CmIndexDefinitionImpl) obj;
        // Uniqueness is taken only from a dirty RequiresUniqueElements value; if that property is
        // unset, unchanged or false, the index is created non-unique.
        Property prop = cid.getDirtyPropertyWithValueSet("RequiresUniqueElements");
        if (prop != null && prop.getBooleanValue().equals(Boolean.TRUE))
        {
            uniqueIndex = Boolean.TRUE;
        }
        // Get the list of cols.  If not present, no index is created.
        prop = cid.getPropertyWithValueSet("IndexedColumns");
        if (prop != null)
        {
            // Counts the INCLUDE columns (sort order 0) seen so far; it is both the offset used to
            // insert keyed columns ahead of them and the total checked against the column count
            // below.
            int numNoneSortOrders = 0;
            CmIndexedColumnList icl = (CmIndexedColumnList) prop.getDependentObjectListValue();
            for (int i = 0; i < icl.size(); i++)
            {
                CmIndexedColumnImpl ic = (CmIndexedColumnImpl) icl.get(i);
                String columnName = ic.get_ColumnName();
                // A column with no SortOrder set defaults to ASCENDING and therefore counts as a
                // keyed column.
                SortOrder sortOrder = SortOrder.ASCENDING;
                prop = ic.getPropertyWithValueSet("SortOrder");
                if (prop != null)
                {
                    sortOrder = SortOrder.getInstanceFromInt(prop.getInteger32Value());
                    if (sortOrder.getValue() == 0)
                    {
                        numNoneSortOrders++;
                    }
                }
                // A sort order value of 0 (NONE) marks an INCLUDE column.  Keyed
                // columns are kept ahead of all INCLUDE columns seen so far.
                if ((numNoneSortOrders > 0) && (sortOrder.getValue() != 0))
                {
                    // Inserting at size minus the INCLUDE count puts the keyed column just before
                    // the INCLUDE block, with both lists kept in step. Example: A ascending, B
                    // none, C descending gives [A], then [A, B], then C inserted at 2 - 1 = 1, so
                    // [A, C, B].
                    sortOrders.add((sortOrders.size() - numNoneSortOrders), sortOrder);
                    columnNames.add((columnNames.size() - numNoneSortOrders), columnName);
                }
                else
                {
                    sortOrders.add(sortOrder);
                    columnNames.add(columnName);
                }
            }
            // Also true for an empty IndexedColumns list, where both counts are zero, so every
            // created index needs at least one keyed column. Example: two columns both with sort
            // order NONE gives 2 == 2 and throws.
            if (numNoneSortOrders == columnNames.size())
            {
                throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED, null,
                    ExceptionContext.PERSIST_ONE_KEYED_COLUMN_REQUIRED, null);
            }
            // On DB2, INCLUDE columns are only allowed on unique indexes.
            if ((numNoneSortOrders > 0) && getDBContext().getDBType().equals(DatabaseType.DB2) && !uniqueIndex)
            {
                throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED, null,
                    ExceptionContext.PERSIST_DB2_INCLUDE_REQUIRES_UNIQUE, null);
            }

            // Look up the data type of each indexed column
            for (int i = 0; i < columnNames.size(); i++)
            {
                // Walks the reordered list, so dataTypes lines up position for position with
                // columnNames and sortOrders when all three reach createIndex.
                String columnName = columnNames.get(i);
                // The lookup is case-insensitive against the preloaded table definition; an
                // unknown name fails with both the column and the table name in the error.
                ColumnDefinition cd = getColumnDefinition(columnName);
                if (cd == null)
                {
                    throw new EngineRuntimeException(ExceptionCode.E_BAD_VALUE, null,
                        ExceptionContext.PERSIST_INDEXED_COLUMN_NOT_FOUND, new Object[]
                    {
                        columnName, tableName
                    });
                }
                // A missing data type is treated as LONG; only a STRING column sets
                // hasStringValuedColumns, which later decides whether case-insensitive search can
                // stay on.
                TypeID dataType = cd.get_DataType();
                if (dataType == null)
                {
                    //
                    // null is treated as LONG
                    //
                    dataType = TypeID.LONG;
                }
                else if (dataType.equals(TypeID.STRING))
                {
                    //
                    // we have encountered the specification of a string column for an index
                    //
                    hasStringValuedColumns = true;
                }
                dataTypes.add(dataType);
            }
            // get new index name - otherwise use explicit value
            String indexName = null;
            // A one-column index records its column so that is_single_indexed can be set after the
            // DDL; a one-column index on object_id, in any letter case, is refused.
            if (columnNames.size() == 1)
            {
                singleIndexColumnName = columnNames.get(0);
                if (singleIndexColumnName.equalsIgnoreCase("object_id"))
                {
                    throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED, null,
                        ExceptionContext.PERSIST_NO_OBJECT_ID_SINGLE_INDEX, null);
                }
            }
            // A name is generated only when IndexName was not set on this change; an explicit name
            // is used as given, without the existence probing done for generated names.
            prop = cid.getDirtyPropertyWithValueSet("IndexName");
            if (prop == null)
            {
                indexName = generateUniqueIndexName(cid, stmtList.getDBContext(), tableId, tableName, columnNames);
            }
            else
            {
                indexName = prop.getStringValue();
            }
            // With no explicit storage location, the object store default from the GCD is used and
            // copied onto the definition. On DB2 for LUW it is not copied, but the local value
            // still reaches createIndex.
            prop = cid.getDirtyPropertyWithValueSet("DatabaseIndexStorageLocation");
            if (prop == null)
            {
                Id osId = getDBContext().getObjectStoreId();
                indexLocation = GCDHelper.getIndexStorageLocation(osId);
                if (indexLocation != null && !getDBContext().getDBModel().equals(DatabaseModel.DB2LUW))
                {
                    cid.getPropertiesImpl().putValue("DatabaseIndexStorageLocation", indexLocation);
                }
            }
            else
            {
                indexLocation = prop.getStringValue();
                // An explicit location is discarded on DB2 for LUW: both the local value and the
                // stored property become null, so createIndex receives no location.
                if (indexLocation != null && getDBContext().getDBModel().equals(DatabaseModel.DB2LUW))
                {
                    logger.info("DatabaseIndexStorageLocation only applies to "
                        + "table creation statements on DB2 for LUW.  "
                        + "DatabaseIndexStorageLocation is being set to null "
                        + "on index '" + tableName + "." + indexName + "'.");
                    indexLocation = null;
                    cid.getPropertiesImpl().putValue("DatabaseIndexStorageLocation", indexLocation);
                }
            }
            
            // Needs the final index name for its log messages and the string-column flag from the
            // type loop, so it must run after both; the value it returns is what createIndex
            // receives.
            final Boolean caseInsensitive = handleFcisValue(cid, indexName, hasStringValuedColumns);

            // no two indexes on the table may have the same keyed columns
            validateKeyedColumnSets(tableName, indexName, columnNames, sortOrders);

            // create index - check for previous existence
            final boolean indexExists = getDBContext().indexExists(tableName, indexName);

            // An index already present in the database under this name is not recreated, but the
            // is_single_indexed update below is queued either way.
            if (!indexExists)
            {
                // The CREATE INDEX goes through the shared stmtList, with the Oracle flag taken
                // from the database type; the column, sort order and type lists are passed in the
                // order built above.
                DBStatementAlter dbsa = DBStatementAlter.getInstance(stmtList, getDBContext().getDBType().equals(DatabaseType.ORACLE), true);
                dbsa.setTableName(tableName);
                dbsa.setExpectedRowsAffected(0, -1);
                dbsa.createIndex(indexName, columnNames, sortOrders, dataTypes, uniqueIndex, caseInsensitive, indexLocation);
                dbsa.process();
            }

            // Mark the column as being part of an index
            if (singleIndexColumnName != null)
            {
                // UPDATE ColumnDefinition SET is_single_indexed = 1 WHERE
                // column_name = 'singleIndexColumnName'
                // AND
                // parent_id = tableId
                DBStatementUpdate bcStmt = new DBStatementUpdate(getDBContext());
                // The update is added to stmtList rather than executed here; binding both
                // column_name and parent_id limits it to this table's row for the column.
                bcStmt.setTableName("ColumnDefinition");
                bcStmt.appendUpdateClause("is_single_indexed = 1");
                bcStmt.appendWhereClauseWithBinding("column_name = ?", singleIndexColumnName);
                bcStmt.appendWhereClauseWithBinding("parent_id = ?", tableId);
                stmtList.addStatement(bcStmt);
            }
        }
    }

    /**
     * Generates an index name that is not yet registered for the table, trying numbered
     * variants up to the configured number of attempts, and stores it as the IndexName
     * property of the index definition.
     *
     * @param cid
     * @param dbContext
     * @param tableId
     * @param tableName
     * @param columnNames
     */
    private String generateUniqueIndexName(
        final CmIndexDefinitionImpl cid,
        final DBContext dbContext,
        final Id tableId,
        final String tableName,
        final List<String> columnNames)
    {
        // The base name is derived from the table and column names; if it is null, nothing is
        // probed or stored and null goes back to handleCreation.
        String indexName = DBStatementAlter.getIndexName(dbContext, tableName, columnNames);
        if (indexName != null)
        {
            boolean isUnique = false;
            // Each pass checks the current candidate against this table's IndexDefinition rows
            // and, if it is taken, derives the next candidate with suffix i. With the default of
            // 10, the base name and suffixes 2 through 8 are checked; if all are taken, the loop
            // ends with isUnique false and holding the suffix 9 name.
            for (int i = 2; i < maxIndexNameGenerationAttempts; i++)
            {
                DBInBindingList bindings = new DBInBindingList();
                bindings.add(tableId);
                bindings.add(indexName);

                // Only the metadata table is consulted here, not the physical database index, and
                // only rows whose parent is this table count.
                if (!dbContext.checkExists("IndexDefinition", "parent_id = ? AND index_name = ?", bindings))
                {
                    isUnique = true;
                    break;
                }

                indexName = DBStatementAlter.getIndexName(dbContext, tableName, columnNames, String.valueOf(i));
            }

            // When no free name is found, a warning is logged but the last candidate is still
            // stored and returned; the message announces a DB_NOT_UNIQUE exception to follow.
            if (!isUnique) // index entry for this table and indexName exists
            {
                // The reported count is the maximum minus 2, which equals the number of suffixed
                // candidates the loop derives, for example 8 for suffixes 2 through 9 with the
                // default of 10.
                logger.warn(new StringBuilder().append("A unique index name could not be generated after ")
                    .append(maxIndexNameGenerationAttempts - 2)
                    .append(" additional attempts!  The last generated name was '").append(indexName)
                    .append("' for table '").append(tableName)
                    .append("'.  Try setting the IndexName property on the IndexDefinition instance instead.  This warning will ")
                    .append("be followed by a DB_NOT_UNIQUE exception for this reason.").toString());
            }

            // Record the generated name on the index definition.
            cid.getPropertiesImpl().putValue("IndexName", indexName);
        }
        return indexName;
    }

    /**
     * Refuses to delete a definition whose reference copy in the table persister is system owned,
     * clears is_single_indexed for a one-column index, and drops the database index if one with
     * the stored name exists.
     */
    private void handleDeletion()
    {
        Id tableId = tdp.obj.getObjectId();
        final String tableName = tdp.obj.getProperties().getStringValue("TableName");
        // The reference definition is looked up by the change's original position in the table's
        // list; if none is found, the system-owned check is skipped.
        CmIndexDefinition referenceIndexDefinition = tdp.getReferenceIndexDefinition(currentChange.getOrigIndex());
        CmIndexDefinitionImpl cid = (CmIndexDefinitionImpl) obj;
        if (referenceIndexDefinition != null)
        {
            if (referenceIndexDefinition.get_IsSystemOwned())
            {
                throw new EngineRuntimeException(
                    ExceptionCode.E_CONSTRAINT_VIOLATED, null,
                    ExceptionContext.PERSIST_INDEX_DEFINITION_IS_SYSTEM_OWNED, new Object[]
                {
                    referenceIndexDefinition.get_IndexName()
                });
            }
        }
        String singleIndexColumnName = null;
        // Only a one-column definition clears the flag; with several columns or no IndexedColumns
        // value, no column update is queued.
        Property prop = cid.getPropertyWithValueSet("IndexedColumns");
        if (prop != null)
        {
            CmIndexedColumnList icl = (CmIndexedColumnList) prop.getDependentObjectListValue();
            if (icl.size() == 1)
            {
                CmIndexedColumnImpl ic = (CmIndexedColumnImpl) icl.get(0);
                String columnName = ic.get_ColumnName();
                singleIndexColumnName = columnName;
            }
        }
        // Mark the column as no longer being part of an index
        if (singleIndexColumnName != null)
        {
            // UPDATE ColumnDefinition SET is_single_indexed = 0 WHERE column_name = 'singleIndexColumnName'
            // AND
            // parent_id = tableId
            DBStatementUpdate bcStmt = new DBStatementUpdate(getDBContext());
            bcStmt.setTableName("ColumnDefinition");
            bcStmt.appendUpdateClause("is_single_indexed = 0");
            bcStmt.appendWhereClauseWithBinding("column_name = ?", singleIndexColumnName);
            bcStmt.appendWhereClauseWithBinding("parent_id = ?", tableId);
            stmtList.addStatement(bcStmt);
        }

        // The name comes from the definition being deleted, not from the reference copy; if the
        // database has no such index, the drop is skipped and only the metadata update remains.
        final String indexName = cid.get_IndexName();

        // drop index check
        final boolean indexExists = getDBContext().indexExists(tableName, indexName);

        if (indexExists)
        {
            DBStatementAlter dbsa = DBStatementAlter.getInstance(stmtList, getDBContext().getDBType().equals(DatabaseType.ORACLE), true);
            dbsa.setTableName(tableName);
            dbsa.setExpectedRowsAffected(0, -1);
            dbsa.dropIndex(indexName);
            dbsa.process();
        }
    }

    /**
     * Determines the ForCaseInsensitiveSearch value of the index and stores it on the definition.
     *
     * @param cid
     * @param indexName
     * @param hasStringValuedColumns
     *
     * @return non-null boolean "FCIS property" for this index
     */
    private Boolean handleFcisValue(
        final CmIndexDefinitionImpl cid,
        final String indexName,
        final boolean hasStringValuedColumns)
    {
        Boolean caseInsensitive = null;

        // Only a value set on this change counts as explicit; otherwise the object store default
        // path below applies.
        final Property prop = cid.getDirtyPropertyWithValueSet("ForCaseInsensitiveSearch");

        if (prop != null)
        {
            caseInsensitive = prop.getBooleanValue();

            if (caseInsensitive) // && !this.hasStringValuedColumns will be handled below.
            {
                //
                // the requested value is turned off when
                // 1) we have no string valued colums
                // 2) the database is already case-insensitive
                // 3) the target database does not support expression indexes (e.g., lower(columnname))
                //
                if (!hasStringValuedColumns)
                {
                    if (logger.isDetailTraceEnabled())
                    {

                        logger.traceDetail("String valued column(s) are required ForCaseInsensitiveSearch on index '"
                            + indexName + "'.  Setting value to False.");

                    }
                    caseInsensitive = Boolean.FALSE;
                }
                else
                {
                    // The two checks are independent, so either one alone turns the value off, and
                    // each logs its own reason at info level.
                    if (!getOSCache().isCaseSensitive())
                    {
                        logger.info("The underlying database is already case-insensitive. As a result, "
                            + "ForCaseInsensitiveSearch is being set to False on CmIndexDefinition '"
                            + indexName + "'.");

                        caseInsensitive = Boolean.FALSE;
                    }

                    if (!getDBContext().getSupportsCaseInsensitiveIndexes())
                    {
                        logger.info("The underlying database version does not support expression-based indexes (e.g., LOWER(columnName)).  "
                            + "As a result, ForCaseInsensitiveSearch is being set to False on CmIndexDefinition '"
                            + indexName + "'.");

                        caseInsensitive = Boolean.FALSE;
                    }
                }
            }
        }
        else
        {
            // property is not set. Use the object store's default
            caseInsensitive = getDefaultCaseInsensitiveSearch(getOSCache()) && hasStringValuedColumns;

            // The default is true only when the store default is on, the store is case sensitive
            // and at least one column is a string; a database without expression index support
            // then forces it off. Example: store default on, case-sensitive store, one STRING
            // column and no such support gives false.
            if (caseInsensitive && !getDBContext().getSupportsCaseInsensitiveIndexes())
            {
                if (logger.isDetailTraceEnabled())
                {

                    logger.traceDetail("The underlying database version does not support expression-based indexes (e.g., LOWER(columnName)).  "
                        + "As a result, ForCaseInsensitiveSearch is being defaulted to False on CmIndexDefinition '"
                        + indexName + "'.");

                }
                caseInsensitive = Boolean.FALSE;
            }
        }

        // save the fcis value of this index
        cid.getPropertiesImpl().putValue("ForCaseInsensitiveSearch", caseInsensitive);

        return caseInsensitive;
    }

    /*
     * no two indexes on the table may have the same keyed columns in the same order
     */
    private void validateKeyedColumnSets(
        final String tableName,
        final String indexName,
        final ArrayList<String> columnNames,
        final ArrayList<SortOrder> sortOrders)
    {
        //
        // extract this id and assemble this keyedColumnSet
        //
        Id thisId = obj.getObjectId();

        // Keyed entries are built as the lower-cased column name, a colon and the sort order's
        // string form, so names that differ only in case match, while the same column with another
        // sort order does not.
        ArrayList<String> thisKeyedColumns = new ArrayList<String>();

        for (int i = 0; i < columnNames.size(); i++)
        {
            // sortOrder NONE indexed columns are not keyed columns.
            SortOrder order = sortOrders.get(i);
            if (!order.equals(SortOrder.NONE))
            {
                StringBuffer keyedColumn = new StringBuffer(columnNames.get(i).toLowerCase());
                keyedColumn.append(":"); //$NON-NLS-1$
                keyedColumn.append(order.toString());

                thisKeyedColumns.add(keyedColumn.toString());
            }
        }

        // Compares against every index definition the parent table object holds; the definition
        // with this object id is skipped.
        CmIndexDefinitionList idl = ((TableDefinition) tdp.obj).get_IndexDefinitions();

        for (int i = 0; i < idl.size(); i++)
        {
            CmIndexDefinitionImpl id = (CmIndexDefinitionImpl) idl.get(i);

            // no comparison with self!
            if (!(thisId.equals(id.getObjectId())))
            {
                ArrayList<String> thatKeyedColumns = new ArrayList<String>();

                Property indexedColumnsProp = id.getProperty("IndexedColumns");
                // A pending update list on another definition is converted and put back as a plain
                // engine object list so that get_IndexedColumns can read it; this replaces that
                // definition's property in place.
                if (indexedColumnsProp instanceof PropertyUpdateList)
                {
                    @SuppressWarnings("unchecked")
                    PropertyEngineObjectListImpl peoc = PropertyMerge.convertForCreate((PropertyUpdateList) indexedColumnsProp);
                    id.getPropertiesImpl().put(peoc);
                }
                CmIndexedColumnList icl = id.get_IndexedColumns();

                for (int j = 0; j < icl.size(); j++)
                {
                    CmIndexedColumn ic = (CmIndexedColumn) icl.get(j);

                    // A column of another definition without SortOrder counts as ASCENDING, the
                    // same default that handleCreation applies to this one.
                    SortOrder order = SortOrder.ASCENDING;
                    if (ic.getProperties().isPropertyPresent("SortOrder"))
                    {
                        // ASCENDING is used when SortOrder is not present.
                        order = ic.get_SortOrder();
                    }
                    // sortOrder NONE indexed columns are not keyed columns.
                    if (!order.equals(SortOrder.NONE))
                    {
                        StringBuffer keyedColumn = new StringBuffer(ic.get_ColumnName().toLowerCase());
                        keyedColumn.append(":"); //$NON-NLS-1$
                        keyedColumn.append(order.toString());

                        thatKeyedColumns.add(keyedColumn.toString());
                    }
                }

                // inefficient search 
                if (thisKeyedColumns.size() == thatKeyedColumns.size())
                {
                    // Sets match only when, at equal length, the entries at every position are
                    // equal, so column order matters. Example: (a asc, b asc) against (b asc, a
                    // asc) differ at position 0 and pass, while (a asc plus an INCLUDE column)
                    // against (a asc) match and throw.
                    boolean allMatch = true;

                    for (int j = 0; j < thisKeyedColumns.size() && allMatch; j++)
                    {
                        if (!(thisKeyedColumns.get(j).equals(thatKeyedColumns.get(j))))
                        {
                            allMatch = false;
                        }
                    }

                    if (allMatch) // exception case!
                    {
                        StringBuffer keyedColumns = new StringBuffer();

                        for (int j = 0; j < thisKeyedColumns.size(); j++)
                        {
                            if (j > 0)
                            {
                                keyedColumns.append(","); //$NON-NLS-1$
                            }
                            // The message lists column names only, taking each entry up to its
                            // colon and joining the names with commas.
                            String columnName = thisKeyedColumns.get(j).split(":")[0]; //$NON-NLS-1$
                            keyedColumns.append(columnName);
                        }

                        throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED, null,
                            ExceptionContext.PERSIST_DUPLICATE_KEYED_COLUMNS, new Object[]
                        {
                            indexName, keyedColumns.toString(), tableName
                        });
                    }
                }
            }
        }
    }

    /**
     * Linear, case-insensitive search of the preloaded table definition's columns; returns the
     * first match, or null when no column has the name.
     */
    private ColumnDefinition getColumnDefinition(String columnName)
    {
        TableDefinitionImpl tdi = (TableDefinitionImpl) tdp.preloadedObject;
        ColumnDefinitionList cdl = tdi.get_ColumnDefinitions();
        for (int i = 0; i < cdl.size(); i++)
        {
            ColumnDefinition cd = (ColumnDefinition) cdl.get(i);
            if (cd.get_ColumnName().equalsIgnoreCase(columnName))
            {
                return cd;
            }
        }
        return null;
    }

    /**
     * Inserts metadata rows for a one- to three-column index outside the persister flow: an
     * IndexDefinition row and one IndexedColumn row per given column, each with sort_order 1.
     * Nothing is inserted if any IndexDefinition row already has this name, whatever its table,
     * and no database index is created here.
     */
    public static void addIndexDefinition(DBContext dbContext, String indexName, Id tableId,
        String columnName, String secondaryColumnName, String tertiaryColumnName, boolean isUnique,
        boolean isCaseInsensitive, String indexLocation)
    {
        // Skip if an IndexDefinition with this name already exists.
        DBInBindingList bindings = new DBInBindingList();
        bindings.add(indexName);
        if (dbContext.checkExists(dbContext.getQualifiedDBObjectName("IndexDefinition"), "index_name = ?", bindings))
        {
            return;
        }
        // The new row takes the table's current definition count as its ordinal, so it lands after
        // the existing ones when their ordinals run from 0 without gaps.
        int ordinal = numCurrentIndexDefinitions(dbContext, tableId);

        // All inserts are queued on one list and executed together; the finally block closes the
        // list whether or not execution throws.
        DBStatementList stmtList = new DBStatementList(dbContext);
        try
        {
            DBStatementInsert stmt = new DBStatementInsert(dbContext);
            stmt.setTableName("IndexDefinition");
            Id indexDefId = Id.createId();
            stmt.addInsertValue("object_id", indexDefId);
            stmt.addInsertValue("object_class_id", Constants.Class_CmIndexDefinition);
            stmt.addInsertValue("parent_id", tableId);
            stmt.addInsertValue("parent_prop_id", Constants.Prop_IndexDefinitions);
            stmt.addInsertValue("ordinal", Integer.valueOf(ordinal));
            stmt.addInsertValue("index_name", indexName);
            // Rows added by this helper are marked as not system owned, so handleDeletion does not
            // refuse them on that ground.
            stmt.addInsertValue("sys_owned_bool", Integer.valueOf(0));
            if (indexLocation != null)
            {
                stmt.addInsertValue("storage_location", indexLocation);
            }
            stmt.addInsertValue("unique_bool", Boolean.valueOf(isUnique));
            stmt.addInsertValue("case_insensitive", Boolean.valueOf(isCaseInsensitive));
            stmtList.addStatement(stmt);

            stmt = new DBStatementInsert(dbContext);
            stmt.setTableName("IndexedColumn");
            stmt.addInsertValue("object_id", Id.createId());
            stmt.addInsertValue("object_class_id", Constants.Class_CmIndexedColumn);
            // Each column row points at the new definition through indexDefId, and its ordinal
            // gives its position in the index: 0, 1 and 2 for the primary, secondary and tertiary
            // columns.
            stmt.addInsertValue("parent_id", indexDefId);
            stmt.addInsertValue("parent_prop_id", Constants.Prop_IndexedColumns);
            stmt.addInsertValue("ordinal", Integer.valueOf(0));
            stmt.addInsertValue("table_id", tableId);
            stmt.addInsertValue("column_name", columnName);
            int sortOrder = 1;
            stmt.addInsertValue("sort_order", Integer.valueOf(sortOrder));
            stmtList.addStatement(stmt);

            if (secondaryColumnName != null)
            {
                stmt = new DBStatementInsert(dbContext);
                stmt.setTableName("IndexedColumn");
                stmt.addInsertValue("object_id", Id.createId());
                stmt.addInsertValue("object_class_id", Constants.Class_CmIndexedColumn);
                stmt.addInsertValue("parent_id", indexDefId);
                stmt.addInsertValue("parent_prop_id", Constants.Prop_IndexedColumns);
                stmt.addInsertValue("ordinal", Integer.valueOf(1));
                stmt.addInsertValue("table_id", tableId);
                stmt.addInsertValue("column_name", secondaryColumnName);
                stmt.addInsertValue("sort_order", Integer.valueOf(sortOrder));
                stmtList.addStatement(stmt);
            }

            // The tertiary column always takes ordinal 2, even when no secondary column was given.
            if (tertiaryColumnName != null)
            {
                stmt = new DBStatementInsert(dbContext);
                stmt.setTableName("IndexedColumn");
                stmt.addInsertValue("object_id", Id.createId());
                stmt.addInsertValue("object_class_id", Constants.Class_CmIndexedColumn);
                stmt.addInsertValue("parent_id", indexDefId);
                stmt.addInsertValue("parent_prop_id", Constants.Prop_IndexedColumns);
                stmt.addInsertValue("ordinal", Integer.valueOf(2));
                stmt.addInsertValue("table_id", tableId);
                stmt.addInsertValue("column_name", tertiaryColumnName);
                stmt.addInsertValue("sort_order", Integer.valueOf(sortOrder));
                stmtList.addStatement(stmt);
            }

            stmtList.executeAndCheckStatements();
        }
        finally
        {
            stmtList.close();
        }
    }

    /**
     * Removes metadata for every IndexDefinition of the table with this name: for each match, its
     * row and its IndexedColumn rows are deleted and the table's later ordinals shift down. The
     * database index itself is not dropped here.
     */
    public static void dropIndexDefinition(DBContext dbContext, String indexName, Id tableId)
    {
        DBStatementSelect stmt = new DBStatementSelect(dbContext);
        try
        {
            stmt.addToSelectList("object_id");
            stmt.addToSelectList("ordinal");
            stmt.setFromClause(stmt.getQualifiedDBObjectName("IndexDefinition"));
            DBInBindingList bindings = new DBInBindingList();
            bindings.add(indexName);
            bindings.add(tableId);
            stmt.setWhereClauseWithBindings("index_name = ? AND parent_id = ?", bindings);
            DBResult result = stmt.execute();
            while (result.nextRow())
            {
                Id indexId = result.getId(0);
                int ordinal = result.getInt(1);

                // Each match gets its own statement list, executed and closed before the next
                // result row is read.
                DBStatementList dropStmts = new DBStatementList(dbContext);
                try
                {
                    DBStatementDelete dropStmt = new DBStatementDelete(dbContext);
                    dropStmt.setTableName(dropStmt.getQualifiedDBObjectName("IndexDefinition"));
                    dropStmt.appendWhereClauseWithBinding("object_id = ?", indexId);
                    dropStmts.addStatement(dropStmt);

                    dropStmt = new DBStatementDelete(dbContext);
                    dropStmt.setTableName(dropStmt.getQualifiedDBObjectName("IndexedColumn"));
                    dropStmt.appendWhereClauseWithBinding("parent_id = ?", indexId);
                    dropStmts.addStatement(dropStmt);

                    DBStatementUpdate updateStmt = new DBStatementUpdate(dbContext);
                    updateStmt.setTableName(updateStmt.getQualifiedDBObjectName("IndexDefinition"));
                    // This decrements every IndexDefinition ordinal of the same table greater than the removed one.
                    // The statement accepts any number of affected rows.
                    updateStmt.appendUpdateClause("ordinal = ordinal - 1");
                    // Example: with ordinals 0, 1, 2 and 3 and ordinal 1 removed, 2 and 3 become 1
                    // and 2, leaving 0, 1, 2, which keeps the count-based ordinal used by
                    // addIndexDefinition valid.
                    updateStmt.appendWhere("ordinal > " + ordinal);
                    updateStmt.appendWhereClauseWithBinding("parent_id = ?", tableId);
                    updateStmt.setExpectedRowsAffected(-1, -1);
                    dropStmts.addStatement(updateStmt);

                    dropStmts.executeAndCheckStatements();
                }
                finally
                {
                    dropStmts.close();
                }
            }
        }
        finally
        {
            stmt.close();
        }
    }

    /**
     * Reads the object store's force-case-insensitive-search attribute from the GCD and returns
     * true only when it is set to true and the store is case sensitive; a missing value gives
     * false. handleFcisValue uses it when the property is not set.
     */
    public static boolean getDefaultCaseInsensitiveSearch(final ObjectStoreCache osc)
    {
        boolean defaultValue = false;

        final GCDObject os = GCDHelper.getObject(osc.getObjectStoreId());
        final Boolean fcisValue = os.getBooleanValue(GCDAttributeId.FORCE_CASE_INSENSITIVE_SEARCH, 0);

        if (fcisValue != null && fcisValue.booleanValue() == true && osc.isCaseSensitive())
        {
            defaultValue = true;
        }

        return defaultValue;
    }

    /**
     * Counts the IndexDefinition rows whose parent is the table and returns 0 if the query yields
     * no row; the statement is closed in the finally block. addIndexDefinition uses the count as
     * the next ordinal.
     */
    private static int numCurrentIndexDefinitions(DBContext dbContext, Id tableId)
    {
        int count = 0;

        DBStatement stmt = new DBStatement(dbContext);
        try
        {
            stmt.addSQL("SELECT count(*) FROM " + stmt.getQualifiedDBObjectName("IndexDefinition")
                + " WHERE parent_id = ?");
            stmt.addInBinding(tableId);
            DBResult dbResult = stmt.execute();
            if (dbResult.nextRow())
            {
                count = dbResult.getInt(0);
            }
            dbResult.close();
        }
        finally
        {
            stmt.close();
        }
        return count;
    }
}
