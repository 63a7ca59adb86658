package com.fentanix.engine.upgrade.db;

import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBInBindingList;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.dbpersist.DBStatementAlter;
import com.fentanix.engine.dbpersist.DBStatementBase;
import com.fentanix.engine.dbpersist.DBStatementList;
import com.fentanix.engine.dbpersist.DBStatementSelect;
import com.fentanix.engine.dbpersist.DBStatementUpdate;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.persist.IndexDefinitionPersister;
import com.fentanix.engine.persist.ObjectStorePersister;
import com.fentanix.engine.schema.TableDef;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Handles unique upgrade steps specific to 5.2.0 FP2 to 5.2.1.
 */
public class UpgradeSchema520FP2To521 extends UpgradeDb {

    /**
     * Helper that runs the SQL changes of this step: bound updates, column checks, column adds and
     * resizes.
     */
    private UpgradeSchema upgradeSchema;

    /**
     * Construct object with given parameters.
     * 
     * @param objectStoreName symbolic name of object store
     * @param dbContext database context object
     * @param inRevisionPrefix optional revision number prefix
     */
    protected UpgradeSchema520FP2To521(String objectStoreName, DBContext dbContext, String inRevisionPrefix) {
        super(objectStoreName, dbContext, inRevisionPrefix);
        // Obtained with the same three arguments as this object, so both work on the same object
        // store and context.
        upgradeSchema = UpgradeSchema.getInstance(objectStoreName, dbContext, inRevisionPrefix);
    }

    /**
     * Build an instance of UpgradeSchema520FP2To521 for use, or return the one
     * already created for this context and revision prefix.
     *
     * @param objectStoreName symbolic name of object store
     * @param dbContext database context object
     * @param inRevisionPrefix optional revision number prefix
     * @return an appropriate instance of UpgradeSchema520FP2To521
     */
    public static UpgradeSchema520FP2To521 getInstance(String objectStoreName, DBContext dbContext, String inRevisionPrefix) {

        // Allocate object
        UpgradeSchema520FP2To521 upgradeSchema520FP2To521 = null;
        if (needsCreateInstance(dbContext, inRevisionPrefix, UpgradeSchema520FP2To521.class)) {
            // Created only when needsCreateInstance says so; otherwise null goes to getInstance,
            // which per its contract then returns an earlier instance or null.
            upgradeSchema520FP2To521 = new UpgradeSchema520FP2To521(objectStoreName, dbContext, inRevisionPrefix);
        }

        // Return object
        return getInstance(dbContext, inRevisionPrefix, UpgradeSchema520FP2To521.class, upgradeSchema520FP2To521);
    }

    /**
     * Perform the miscellaneous schema changes of this upgrade step.
     */
    public void miscSchemaChange520FP2To521() {

        // Transfer applicable add-on records to object store.
        ObjectStorePersister.transferAddOnRecords(dbContext);

        // Add index definitions for existing indexes.
        addMissingIndexDefinitions();

        // Make ClassDescription property searchable.
        makeClassDescriptionSearchable();

        // Add the object_id column to refcount tables if missing.
        upgradeRefcountTables();

        // Set PDF and device passwords read-protected.
        setReadProtected();

        // Allow changes to EventAction property default values.
        allowEventActionDefaultChanges();
        
        // Make HeldUntilDate read-only (in case it was left read-write in some existing object stores).
        setHeldUntilDateReadOnly();

        // Set the required class for the sweep result source object property to EngineObject where it is Subscribable
        updateSweepResultSourceObjectRequiredClass();

        // Point the CmThumbnails property at InputDocument as its reflective property.
        setThumbnailsReflectiveProperty();
        
        // Resize impersonation user string column on Queue Item table
        upgradeSchema.resizeStringColumn("QueueItem","impersonation_user",dbContext.getMaxVarcharSize());

    }

    /**
     * Set the read_protected_bool to true on the OBJECT_ID's:
     *    
     *    PDFMasterPassword, PDFUserPassword, DevicePassword
     */
    private void setReadProtected() {
        // Both updates below bind this one array, so each must keep exactly three placeholders in
        // this order.
        Object[] trueBindingValues = new Object[] {
            Constants.Prop_PDFMasterPassword,
            Constants.Prop_PDFUserPassword,
            Constants.Prop_DevicePassword,
        };
        
        // Flags the global property definitions by object_id; the next update flags every class's
        // copy by primary_id, so both levels end up read-protected.
        upgradeSchema.executeDataChangeWithBinding("UPDATE " + dbContext.getQualifiedDBObjectName("GlobalPropertyDef")
            + " SET read_protected_bool=1 WHERE object_id IN (?,?,?)",
            trueBindingValues);
        
        // Matches every class that defines one of the three properties, not a single row.
        upgradeSchema.executeDataChangeWithBinding("UPDATE " + dbContext.getQualifiedDBObjectName("PropertyDefinition")
            + " SET read_protected_bool=1 WHERE primary_id IN (?,?,?)",
            trueBindingValues);
        
    }

    /**
     * Set the reflective property of the CmThumbnails property definitions to InputDocument.
     */
    private void setThumbnailsReflectiveProperty() {
        // The order follows the placeholders: InputDocument fills reflective_prop_id, CmThumbnails
        // fills primary_id.
        Object[] bindingValues = new Object[] {
            Constants.Prop_InputDocument,
            Constants.Prop_CmThumbnails,
        };

        upgradeSchema.executeDataChangeWithBinding("UPDATE "
                + dbContext.getQualifiedDBObjectName("PropertyDefinition")
                + " SET reflective_prop_id = ? WHERE primary_id = ?",
                bindingValues);
    }
    
    /**
     * Allow Subscription.EventAction property values
     * to be changed.
     */
    private void allowEventActionDefaultChanges() {
        Object[] eventActionId = new Object[] {
            Constants.Prop_EventAction
        };

        // Keyed only by primary_id, so every class's EventAction definition is updated.
        upgradeSchema.executeDataChangeWithBinding("UPDATE "
                + dbContext.getQualifiedDBObjectName("PropertyDefinition")
                + " SET allowed_changes=1 WHERE primary_id=?",
                eventActionId);
    }
    
    /**
     * Set Document.HeldUntilDate property definition settability to "read only" (in case it was left at 
     * "read write" in some existing object stores).
     */
    private void setHeldUntilDateReadOnly() {
        Object[] heldUntilDateId = new Object[] {
            Constants.Prop_HeldUntilDate
        };

        // Updates every class's HeldUntilDate definition; rows already at this value just get it
        // again, so rerunning does no harm.
        upgradeSchema.executeDataChangeWithBinding("UPDATE "
                + dbContext.getQualifiedDBObjectName("PropertyDefinition")
                + " SET settability=3 WHERE primary_id=?",
                heldUntilDateId);
    }

    /**
     * For every storage class with a single instance storage table, upgrade that refcount table.
     */
    private void upgradeRefcountTables() {
        // Closed in the finally block even when the query or an ALTER on a refcount table throws.
        DBStatement stmt = new DBStatement(dbContext);
        stmt.addSQL("SELECT sis_table_name FROM " + stmt.getQualifiedDBObjectName("StorageClass")
                + " WHERE sis_table_name IS NOT NULL");
        try {
            DBResult result = stmt.execute();
            while (result.nextRow()) {
                String tableName = result.getString(0);
                // A table named by several storage classes is visited more than once; the column
                // check makes later visits no-ops.
                upgradeRefcountTable(tableName);
            }
        } finally {
            stmt.close();
        }
    }

    /**
     * Add the object_id column to the given refcount table if it does not exist yet.
     */
    private void upgradeRefcountTable(String tableName) {
        // The existence check makes this step safe to rerun on tables that already have object_id.
        if (!upgradeSchema.columnExists(tableName, "object_id")) {
            upgradeSchema.addSimpleColumn(tableName, "object_id", DBStatementBase.DATATYPE_ID, 0);
        }
    }
  
    /**
     * Sets the required class to Class_EngineObject for the SourceObject property of the
     * sweep result classes, where it is still set to Class_Subscribable.
     */
    private void updateSweepResultSourceObjectRequiredClass() {
        // Placeholder order: new required class, the three sweep result parent classes, the
        // property id, then the current required class.
        Object[] bindingValues = new Object[] {
            Constants.Class_EngineObject,
            Constants.Class_CmSweepResult,
            Constants.Class_CmJobSweepResult,
            Constants.Class_CmPolicySweepResult,
            Constants.Prop_SourceObject,
            Constants.Class_Subscribable,
        };

        // Matching on the current required_class_id leaves rows set to any other class untouched,
        // so rerunning changes nothing.
        upgradeSchema.executeDataChangeWithBinding("UPDATE "
                + dbContext.getQualifiedDBObjectName("PropertyDefinition")
                + " SET required_class_id = ? WHERE parent_id IN (?,?,?) AND primary_id = ? AND required_class_id = ?",
                bindingValues);
    }
    
    /**
     * Map the ClassDescription property definition of each class to the object_class_id
     * column of the class's table, so that ClassDescription is searchable.
     */
    private void makeClassDescriptionSearchable() {

        // The guard avoids building trace text when summary tracing is off.
        if (logger.isSummaryTraceEnabled()) {
            logger.traceSummary("Updating ClassDescription property definitions column_id to object_class_id ...");
        }

        // Query will select the object_class_id column of each class's table.
        DBStatementSelect selectStmt = new DBStatementSelect(dbContext);
        DBStatementList stmtList = new DBStatementList(dbContext);
        try {
            selectStmt.addToSelectList("T1.table_name");
            selectStmt.addToSelectList("T2.symbolic_name");
            selectStmt.addToSelectList("T2.object_id");
            selectStmt.addToSelectList("T0.object_id");

            // Joins each column to its table and each table to the classes stored in it; classes
            // sharing a table each get their own row.
            selectStmt.setFromClause(
                selectStmt.getQualifiedDBObjectName("ColumnDefinition")+" T0"+
                " INNER JOIN "+selectStmt.getQualifiedDBObjectName("TableDefinition")+" T1"+
                " ON T0.parent_id = T1.object_id"+
                " INNER JOIN "+selectStmt.getQualifiedDBObjectName("ClassDefinition")+" T2"+
                " ON T2.table_id = T1.object_id");

            selectStmt.appendWhereClause("T0.column_name = 'object_class_id'");
            // A fixed order keeps the trace output and the update order the same from run to run.
            selectStmt.appendOrderBy("T2.symbolic_name");

            DBResult selectResults = selectStmt.execute();
            while (selectResults.nextRow()) {
                String tableName = selectResults.getString(0);
                String className = selectResults.getString(1);
                Id classId = selectResults.getId(2);
                Id columnId = selectResults.getId(3);

                // Point the ClassDescription property of this class at its table's object_class_id.
                if (logger.isDetailTraceEnabled()) {
                    logger.traceDetail("makeClassDescriptionSearchable: " +
                        "building update statement for mapping '"+className+".ClassDescription' " +
                        "to '"+tableName+".object_class_id'");
                }

                // Updates are only queued here and run after the loop, so nothing is written while
                // the result set is still being read.
                DBStatementUpdate updateStmt = new DBStatementUpdate(dbContext);
                updateStmt.setTableName("PropertyDefinition");
                updateStmt.addInsertOrUpdateValue("column_id", columnId);
                updateStmt.appendWhere("parent_id = ? and primary_id = ?");
                updateStmt.addWhereInBinding(classId);
                updateStmt.addWhereInBinding(Constants.Prop_ClassDescription);

                // With no matching rows the list stays empty.
                stmtList.addStatement(updateStmt);
            }

            // Runs every queued update after the select has been fully read.
            stmtList.executeAndCheckStatements();
            
        } finally {
        
            // Both are closed even when the select or an update throws.
            selectStmt.close();
            stmtList.close();
        }
    }

    /**
     * Add IndexDefinition records for indexes that already exist.
     */
    private void addMissingIndexDefinitions() {

        if (logger.isSummaryTraceEnabled()) {
            logger.traceSummary("Creating IndexDefinition records for existing indexes...");
        }

        // Add index definitions for system indexes.
        UpgradeTableColumnDefinition utcd =
            UpgradeTableColumnDefinition.getInstance(objectStoreName, dbContext, inRevisionPrefix);
        // System indexes come first, then u_ tables, then user indexes.
        Iterator iterTables = tableMetadata.getTableDefs().iterator();
        while (iterTables.hasNext()) {
            TableDef tableDef = (TableDef)iterTables.next();
            utcd.upgradeSystemIndexes(tableDef, true);
        }

        // Add index definitions for the registered u_ tables.
        addOwnTableIndexDefinitions();

        // Add index definitions for user defined indexed properties.
        addUserIndexDefinitions();        
    }

    /**
     * Add index definitions for the u_ tables registered in TableDefinition.
     */
    private void addOwnTableIndexDefinitions () {

        // Stays null unless the object store id is non-zero; the null is passed on to every index
        // definition.
        String  indexLocation       = null;
        Id      osId                = dbContext.getObjectStoreId();

        if (!osId.equals(Id.ZERO_ID)) {
            indexLocation = GCDHelper.getIndexStorageLocation(osId);
        }

        DBStatementSelect stmtSelectTable = new DBStatementSelect(dbContext);
        try {

            // Select the registered u_ tables.
            stmtSelectTable.addToSelectList("table_name");
            stmtSelectTable.addToSelectList("object_id");
            stmtSelectTable.setFromClause(stmtSelectTable.getQualifiedDBObjectName("TableDefinition"));
            // Only table_type 2 rows whose names match the pattern are read.
            stmtSelectTable.appendWhere ("table_type = 2" +
                                     " AND table_name LIKE 'u_%'" );
            DBResult resSelectTable = stmtSelectTable.execute();

            // For each found table, ask IndexDefinitionPersister to add the respective index ...
            while (resSelectTable.nextRow()) {
                String  tableName   = resSelectTable.getString (0);
                Id      tableId     = resSelectTable.getId     (1);

                // The name is built from the "UI_" prefix and the table name, with an empty
                // suffix.
                String  indexName   = dbContext.getIndexName("UI_", tableName, "");

                if (logger.isDetailTraceEnabled()) {
                    logger.traceDetail("addOwnTableIndexDefinitions: Calculated index name '"+indexName+
                                       "' for index on table '"+ dbContext.getQualifiedDBObjectName(tableName) + "'.");
                }

                // Records one index over parent_id, parent_prop_id and ordinal for each table
                // found.
                IndexDefinitionPersister.addIndexDefinition(dbContext, 
                                              indexName, 
                                              tableId, 
                                              "parent_id", 
                                              "parent_prop_id", 
                                              "ordinal",
                                              true, 
                                              false, 
                                              indexLocation);
            }

        } finally {
            stmtSelectTable.close();
        }
    }

    /**
     * Add IndexDefinition records for user defined single indexed columns. Columns of
     * properties listed in compoundIndexMap also get the secondary column and the
     * uniqueness of their compound index.
     */
    private void addUserIndexDefinitions() {
        String indexLocation = null;
        Id osId = dbContext.getObjectStoreId();
        if (!osId.equals(Id.ZERO_ID)) {
            indexLocation = GCDHelper.getIndexStorageLocation(osId);
        }
        DBStatementSelect stmt = new DBStatementSelect(dbContext);
        try {
            DBInBindingList bindings = new DBInBindingList();
            // Binds the value 1 for is_single_indexed, so only single-indexed columns are
            // returned.
            bindings.add(1);
            buildStatement(stmt, "c.is_single_indexed = ?", bindings);
            DBResult result = stmt.execute();
            while (result.nextRow()) {
                result.getId(0); // columnDefId  -- not used
                Id tableId = result.getId(1);
                String columnName = result.getString(2);
                String tableName = result.getString(3);
                String symbolicName = result.getString(4);

                String secondaryColumnName = null;
                boolean isUnique = false;
                // The symbolic name can be null because GlobalPropertyDef is outer-joined; those
                // columns get a plain single-column definition. The key has the form
                // "table.property", for example "UT_ClbTag.ClbTagValue".
                if (symbolicName != null && compoundIndexMap.containsKey(tableName + "." + symbolicName)) {
                    CompoundIndexInfo cii = compoundIndexMap.get(tableName + "." + symbolicName);
                    if (!cii.tableName.equals(tableName)) {
                        logger.warn("Skipping IndexDefinition creation for column '" + columnName + "' of table '" + tableName + "'!");
                        continue;
                    }
                    // Uniqueness comes from the compound entry; columns without an entry stay
                    // non-unique.
                    isUnique = cii.isUnique;

                    // A null secondary property, as for ClbUserSid, gives a single-column index
                    // that can still be unique.
                    if (cii.secondaryProperty != null) {

                        // System properties map directly to known columns.
                        if (systemPropertyColumnMap.containsKey(cii.secondaryProperty)) {
                            // For example, "Creator" resolves directly to the creator column with
                            // no query.
                            secondaryColumnName = systemPropertyColumnMap.get(cii.secondaryProperty);
                        }

                        // Otherwise look up the column of the secondary property on the same table.
                        else {
                            // Looks up the secondary property's column on the same table, for
                            // example ClbTaggedVersionSeries on UT_ClbTag.
                            DBStatementSelect stmtSecondaryName = new DBStatementSelect(dbContext);
                            try {
                                // The outer bindings were already consumed by the outer statement,
                                // so the variable can take new values here.
                                bindings = new DBInBindingList();
                                bindings.add(tableName);
                                bindings.add(cii.secondaryProperty);
                                buildStatement(stmtSecondaryName, "c.dbg_table_name = ? AND t.symbolic_name = ?", bindings);
                                DBResult resultSecondaryName = stmtSecondaryName.execute();
                                while (resultSecondaryName.nextRow()) {
                                    // Index 2 is column_name in buildStatement's select order.
                                    // With several rows the last one wins; with none the name
                                    // stays null and the definition stays single-column.
                                    secondaryColumnName = resultSecondaryName.getString(2);
                                }
                            } finally {
                                stmtSecondaryName.close();
                            }
                        }
                    }
                }
                // The index name is derived from the primary column alone, even when a secondary
                // column is recorded.
                ArrayList<String> columnNames = new ArrayList<String>();
                columnNames.add(columnName);
                String indexName = DBStatementAlter.getIndexName(dbContext, dbContext.getQualifiedDBObjectName(tableName), columnNames);
                if (logger.isDetailTraceEnabled()) {
                    logger.traceDetail("addUserIndexDefinitions: Calculated index name '" + indexName +
                                       "' for index on table '" + dbContext.getQualifiedDBObjectName(tableName) +
                                       "', column '" + columnName + "'.");
                }
                // The third key column is always null for user indexes.
                IndexDefinitionPersister.addIndexDefinition(dbContext, indexName, tableId, columnName, secondaryColumnName, null, isUnique, false, indexLocation);
            }
        } finally {
            stmt.close();
        }
    }

    /**
     * Build a boilerplate select statement, joining ColumnDefinition to PropertyDefinition
     * and (outer) to GlobalPropertyDef for the property's symbolic name.
     *
     * Select the following:
     *    object_id   of column definition
     *    parent_id   of column definition = id of table
     *    column name
     *    table name
     *    symbolic   name of property
     */
    private void buildStatement(DBStatementSelect stmt, String whereClauseFragment, DBInBindingList inBindings) {
        // Callers read results by position, so this select order (0 to 4) must not change.
        stmt.addToSelectList("c.object_id");
        stmt.addToSelectList("c.parent_id");
        stmt.addToSelectList("c.column_name");
        stmt.addToSelectList("c.dbg_table_name");
        stmt.addToSelectList("t.symbolic_name");
        stmt.setFromClause(stmt.getQualifiedDBObjectName("ColumnDefinition") + " c"
                         + " INNER JOIN "+stmt.getQualifiedDBObjectName("PropertyDefinition")+" p"
                         + " ON c.object_id = p.column_id"
                         + " LEFT OUTER JOIN "+stmt.getQualifiedDBObjectName("GlobalPropertyDef")+" t"
                         + " ON p.primary_id = t.object_id");
        stmt.setWhereClauseWithBindings(whereClauseFragment, inBindings);
    }

    /**
     * Table, primary and secondary property and uniqueness of a known compound index.
     */
    private static class CompoundIndexInfo {
        String tableName;
        String primaryProperty;
        String secondaryProperty;
        boolean isUnique;
        CompoundIndexInfo(String tableName, String primaryProperty, String secondaryProperty, boolean isUnique) {
            this.tableName = tableName;
            this.primaryProperty = primaryProperty;
            this.secondaryProperty = secondaryProperty;
            this.isUnique = isUnique;
        }
    }
    /**
     * Keys must equal the table name, a dot and the primary property's symbolic name exactly,
     * since HashMap lookup is case-sensitive.
     */
    private static HashMap<String, CompoundIndexInfo> compoundIndexMap = new HashMap<String, CompoundIndexInfo>();
    static {
        compoundIndexMap.put("UT_ClbRecommendation.ClbRecommendedDocument",    new CompoundIndexInfo("UT_ClbRecommendation",    "ClbRecommendedDocument",       "Id",         false));
        compoundIndexMap.put("UT_ClbRecommendation.ClbRecommendedVersionSeries",new CompoundIndexInfo("UT_ClbRecommendation",    "ClbRecommendedVersionSeries",  "Creator",    true));
        compoundIndexMap.put("UT_ClbRecommendation.ClbSummaryData",             new CompoundIndexInfo("UT_ClbRecommendation",    "ClbSummaryData",               "Id",         false));
        compoundIndexMap.put("UT_ClbTag.ClbTagValue",                           new CompoundIndexInfo("UT_ClbTag",               "ClbTagValue",                  "ClbTaggedVersionSeries", true));
        compoundIndexMap.put("UT_ClbTag.ClbTaggedDocument",                     new CompoundIndexInfo("UT_ClbTag",               "ClbTaggedDocument",            "Id",         false));
        compoundIndexMap.put("UT_ClbTag.ClbSummaryData",                        new CompoundIndexInfo("UT_ClbTag",               "ClbSummaryData",               "Id",         false));
        compoundIndexMap.put("UT_ClbDownloadRecord.ClbDownloadVersionSeries",   new CompoundIndexInfo("UT_ClbDownloadRecord",    "ClbDownloadVersionSeries",     "Id",         false));
        // Example: ClbSummaryData on UT_ClbDownloadRecord pairs with ClbOriginator and is unique.
        compoundIndexMap.put("UT_ClbDownloadRecord.ClbSummaryData",             new CompoundIndexInfo("UT_ClbDownloadRecord",    "ClbSummaryData",               "ClbOriginator", true));
        compoundIndexMap.put("UT_ClbAbstractComment.ClbCommentedDocument",      new CompoundIndexInfo("UT_ClbAbstractComment",   "ClbCommentedDocument",         "Id",         false));
        compoundIndexMap.put("UT_ClbAbstractComment.ClbSummaryData",            new CompoundIndexInfo("UT_ClbAbstractComment",   "ClbSummaryData",               "Id",         false));
        compoundIndexMap.put("UT_ClbFollower.ClbFollowedVersionSeries",         new CompoundIndexInfo("UT_ClbFollower",          "ClbFollowedVersionSeries",     "Creator",    true));
        compoundIndexMap.put("UT_ClbFollower.ClbSummaryData",                   new CompoundIndexInfo("UT_ClbFollower",          "ClbSummaryData",               "Id",         false));
        compoundIndexMap.put("UT_ClbDocumentReview.ClbReviewDocument",          new CompoundIndexInfo("UT_ClbDocumentReview",    "ClbReviewDocument",            "ClbReviewTeamspace",  true));
        compoundIndexMap.put("UT_ClbUserIdentityMapping.ClbUserSid",            new CompoundIndexInfo("UT_ClbUserIdentityMapping", "ClbUserSid",                 null,         true));
    }

    /**
     * Keys must match secondaryProperty values exactly; a matching key skips the column lookup
     * query.
     */
    private static HashMap<String, String> systemPropertyColumnMap;
    static {
        systemPropertyColumnMap = new HashMap<String, String>();
        systemPropertyColumnMap.put("Id",                   "object_id");
        systemPropertyColumnMap.put("Creator",              "creator");
        systemPropertyColumnMap.put("Date Created",         "create_date");
        systemPropertyColumnMap.put("Last Modifier",        "modify_user");
        systemPropertyColumnMap.put("Date Last Modified",   "modify_date");
    }
}
