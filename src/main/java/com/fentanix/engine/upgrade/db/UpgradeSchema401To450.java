package com.fentanix.engine.upgrade.db;

import com.fentanix.api.constants.DatabaseType;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBInBindingList;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.dbpersist.DBStatementBase;
import com.fentanix.engine.dbpersist.DBStatementSelect;
import com.fentanix.engine.dbpersist.DBStatementUpdate;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Schema changes for upgrading from 4.0.1 to 4.5.0.
 */
public class UpgradeSchema401To450 extends UpgradeDb
{
    private UpgradeSchema upgradeSchema;
    private UpgradeTableColumnDefinition upgradeTableColumnDefinition;


    private UpgradeSchema401To450(String objectStoreName, DBContext dbContext, String inRevisionPrefix) {
        super(objectStoreName, dbContext, inRevisionPrefix);
        upgradeSchema = UpgradeSchema.getInstance(objectStoreName, dbContext, inRevisionPrefix);
        upgradeTableColumnDefinition = UpgradeTableColumnDefinition.getInstance(objectStoreName, dbContext, inRevisionPrefix);
    }

    /**
     * Get an instance of UpgradeSchema401To450.
     *
     * @return the instance
     */
    public static UpgradeSchema401To450 getInstance(String objectStoreName, DBContext dbContext, String inRevisionPrefix)
    {
        UpgradeSchema401To450 upgradeSchema401To450 = null;

        // Use this function to avoid unnecessary constructing.
        if( needsCreateInstance(dbContext, inRevisionPrefix, UpgradeSchema401To450.class) ) {
            upgradeSchema401To450 = new UpgradeSchema401To450(objectStoreName, dbContext, inRevisionPrefix);
        }

        return getInstance(dbContext, inRevisionPrefix
                , UpgradeSchema401To450.class, upgradeSchema401To450);
    }


    /**
     * Make schema changes from 4.0.1 to 4.5.0.
     */
    public void miscSchemaChange401To450()
    {
        // increase Subscription.prog_id_string to 255
        resizeProgId(dbContext);

        // increase the mime type columns to 96
        resizeMimeTypes(dbContext);

        //copy persistent_bool to persistence_type
        copyPersistentBoolToPersistenceType(dbContext);

        //set is_custom_schema to false for existing tables
        setIsCustomSchemaFalse(dbContext);

        // set the recording level to 2
        setRecordingLevel(dbContext);

        //update certain subscribable class definition classes to be replicable class definition classes
        updateSubscribableCDClassIds();


      // Upgrade sequences to bigint
        upgradeSequencesToBigint(dbContext);

        // update the StoragePolicy property ordinals
        updateStoragePolicyOrdinals(dbContext);

        // make the DequeueHost property not required
        makeDequeueHostNotRequired(dbContext);

        // detect and fix the corrupted property template id
        fixCorruptedPropertyTemplateId(dbContext);

        // fix the ordinals of DefaultInstanceOwner and IsCBREnabled
        fixDefaultInstanceOwnerAndIsCBREnabledOrdinals(dbContext);

    }

    /**
     * Increase Subscription.prog_id_string to 255.
     *
     * @param dbContext DBContext
     */
    void resizeProgId(DBContext dbContext)
    {
        upgradeSchema.resizeStringColumn("Subscription", "prog_id_string", 255);
    }

    /**
     * Increase the mime type length to 96.
     *
     * @param dbContext DBContext
     */
    void resizeMimeTypes(DBContext dbContext)
    {
        // increase PropertyDefinition.max_length for mime_type
        Id mimeTypeId = Constants.Prop_MimeType;
        Object[] bindingValues = {mimeTypeId};
        final String updatePropertyDefinitio = "update "
                + this.dbContext.getQualifiedDBObjectName("PropertyDefinition")
                + " set max_length=96 where primary_id = ?";
        // This sets max_length to 96 on every PropertyDefinition row with the MimeType primary id,
        // whatever its class.
        upgradeSchema.executeDataChangeWithBinding(updatePropertyDefinitio, bindingValues);

        // increase DocVersion.mime_type
        upgradeSchema.resizeStringColumn("DocVersion" , "mime_type", 96);

        // increase subscription.classify_mime_type
        upgradeSchema.resizeStringColumn("Subscription", "classify_mime_type", 96);
    }


    /*
     * Fix the bad property ordinals of DefaultInstanceOwner and IsCBREnabled.
     *
     * @param dbContext DBContext
     */
    private void fixDefaultInstanceOwnerAndIsCBREnabledOrdinals(DBContext dbContext)
    {
        String getOrdinalByPrimaryId = "select ordinal from " + this.dbContext.getQualifiedDBObjectName("PropertyDefinition")
                    + " where primary_id=?";
        Integer dioOrdinal = (Integer)upgradeSchema.getSingleColumnValueBySqlBinding(
                getOrdinalByPrimaryId, Constants.Prop_DefaultInstanceOwner, "ordinal", "getInteger");

        Integer iceOrdinal = (Integer)upgradeSchema.getSingleColumnValueBySqlBinding(
                getOrdinalByPrimaryId, Constants.Prop_IsCBREnabled, "ordinal", "getInteger");

        if (logger.isSummaryTraceEnabled()) {
            logger.traceSummary("dio.ordinal=" + dioOrdinal + " and ice.ordinal=" + iceOrdinal);
        }

        //the ordinal of DefaultInstanceOwner must be less than IsCBREnabled now
        //if dioOrdinal > iceOrdinal, they must be swapped
        if (dioOrdinal.compareTo(iceOrdinal)>0){
            if (logger.isSummaryTraceEnabled()) {
                logger.traceSummary("updating ordinals of DefaultInstanceOwner and IsCBREnabled properties...");
            }
            final String updateOrdinalByPrimaryId = "update " + this.dbContext.getQualifiedDBObjectName("PropertyDefinition")
                        + " set ordinal=? where primary_id=?";

            // Both updates bind values read before the first write, so the swap does not need a
            // temporary ordinal. For example, dio=12 and ice=9 become dio=9 and ice=12.
            Object[] bindingValues = {iceOrdinal,  Constants.Prop_DefaultInstanceOwner};
            upgradeSchema.executeDataChangeWithBinding(updateOrdinalByPrimaryId, bindingValues);

            // The binding array is reused for the second update. Its order is the new ordinal
            // first, then the primary id.
            bindingValues[0] = dioOrdinal;
            bindingValues[1] = Constants.Prop_IsCBREnabled;
            upgradeSchema.executeDataChangeWithBinding(updateOrdinalByPrimaryId, bindingValues);
        }
    }

    /*
     * Fix the corrupted property template.
     *
     * @param dbContext DBContext
     */
    private void fixCorruptedPropertyTemplateId(DBContext dbContext)
    {
      //detect the corrupted property templates
        DBStatement stmt= new DBStatement(dbContext);
        try{
            // Every row found with this id is logged and then rewritten to the id below. When
            // nothing matches, the steps only log and update zero rows, so running this again
            // changes nothing.
            Id wrongCustomObjectTypeId = new Id("{E5B14DD3-FB33-47D1-BBD7-1AB1C2DE0638}");

            //detect corrupted property templates
            stmt.addSQL("select symbolic_name from " + stmt.getQualifiedDBObjectName("GlobalPropertyDef")
                    + " where object_id = ?");
            stmt.addInBinding(wrongCustomObjectTypeId);

            DBResult dbResult = stmt.execute();
            while(dbResult.nextRow()){
                String symbolic_name = dbResult.getString("symbolic_name");
                logger.warn("Property Template " + symbolic_name + " has wrong id "+ wrongCustomObjectTypeId);
            }
            dbResult.close();
            stmt.close();

            //detect corrupted properties
            stmt= new DBStatement(dbContext);
            stmt.addSQL("select dbg_class_name, dbg_display_name from " +
                    stmt.getQualifiedDBObjectName("PropertyDefinition") + " where primary_id = ?");
            stmt.addInBinding(wrongCustomObjectTypeId);

            dbResult = stmt.execute();
            while (dbResult.nextRow()){
                String dbg_class_name = dbResult.getString("dbg_class_name");
                String dbg_display_name = dbResult.getString("dbg_display_name");
                logger.warn("Propery" + dbg_display_name + " of Class " + dbg_class_name
                        + " is using wrong property template id " + wrongCustomObjectTypeId);
            }
            dbResult.close();
            stmt.close();

            //detect corrupted localized string
            stmt = new DBStatement(dbContext);
            stmt.addSQL("select count(*) from " + stmt.getQualifiedDBObjectName("LocalizedString")
                    + " where parent_id = ?");
            stmt.addInBinding(wrongCustomObjectTypeId);

            int count;
            dbResult = stmt.execute();
            // count(*) always returns exactly one row, so nextRow is not checked.
            dbResult.nextRow();
            count = dbResult.getInt(0);
            if (logger.isSummaryTraceEnabled()) {
                logger.traceSummary(count + " LocalizedStrings are using the wrong Property Template id " + wrongCustomObjectTypeId);
            }
            dbResult.close();
            stmt.close();

            //fix the corrupted property template and property
            Id correctCustomObjectTypeId = new Id("{9B64529E-EC72-4DFA-9F6A-7389BD3E031E}");
            // All four updates share this array. The replacement id binds to "set" and the old id
            // binds to "where", in that order.
            Object[] bindingValues = {correctCustomObjectTypeId, wrongCustomObjectTypeId};
            upgradeSchema.executeDataChangeWithBinding("update "
                    + this.dbContext.getQualifiedDBObjectName("GlobalPropertyDef")
                    + " set object_id=? where object_id=?", bindingValues);

            upgradeSchema.executeDataChangeWithBinding("update "
                    + this.dbContext.getQualifiedDBObjectName("PropertyDefinition")
                    + " set primary_id=? where primary_id=?", bindingValues);

            upgradeSchema.executeDataChangeWithBinding("update "
                    + this.dbContext.getQualifiedDBObjectName("LocalizedString")
                    + " set parent_id = ? where parent_id = ?", bindingValues);

            // PropertyDefinition is updated twice, once for primary_id and once for
            // global_prop_id. Each copy keeps the old id in a different column.
            upgradeSchema.executeDataChangeWithBinding("update "
                    + this.dbContext.getQualifiedDBObjectName("PropertyDefinition")
                    + " set global_prop_id=? where global_prop_id=?", bindingValues);


        }finally{
            stmt.close();
        }
    }

    /**
     * Make the DequeueHost property not required.
     *
     * @param dbContext DBContext
     */
    private void makeDequeueHostNotRequired(DBContext dbContext)
    {
        // make the DequeueHost property not required
        Object[] bindingValues = {Constants.Prop_DequeueHost};
        // Only rows with the DequeueHost primary id are changed, in every class that defines it.
        upgradeSchema.executeDataChangeWithBinding("UPDATE "
                + this.dbContext.getQualifiedDBObjectName("PropertyDefinition")
                + " SET value_required_bool=0 WHERE primary_id=?", bindingValues);
    }

    /**
     * Update the StoragePolicy property ordinals.
     *
     * @param dbContext DBContext
     */
    private void updateStoragePolicyOrdinals(DBContext dbContext)
    {
        // Storage Policy
        updateStoragePolicy(dbContext);
    }

    /**
     * Update the ordinals of AuditedEvents and Owner of StoragePolicy.
     *
     * @param dbContext
     */
    private void updateStoragePolicy(DBContext dbContext) {

        DBStatementUpdate stmtUpdate = new DBStatementUpdate(dbContext);

        try {
            stmtUpdate.setTableName("PropertyDefinition");

            // set ordinal to 10
            stmtUpdate.appendUpdateClause("ordinal = ?");
            stmtUpdate.addUpdateInBinding(10);

            // Both where clauses are combined, so only the StoragePolicy copy of AuditedEvents
            // gets ordinal 10.
            stmtUpdate.appendWhereClauseWithBinding( "parent_id = ?", Constants.Class_StoragePolicy);
            stmtUpdate.appendWhereClauseWithBinding( "primary_id = ?", Constants.Prop_AuditedEvents);
            stmtUpdate.execute();

        } finally {
            stmtUpdate.close();
        }


        stmtUpdate = new DBStatementUpdate(dbContext);

        try {
            stmtUpdate.setTableName("PropertyDefinition");

            // set ordinal to 11
            stmtUpdate.appendUpdateClause("ordinal = ?");
            stmtUpdate.addUpdateInBinding(11);

            // Only the StoragePolicy copy of Owner gets ordinal 11.
            stmtUpdate.appendWhereClauseWithBinding( "parent_id = ?", Constants.Class_StoragePolicy);
            stmtUpdate.appendWhereClauseWithBinding( "primary_id = ?", Constants.Prop_Owner);
            stmtUpdate.execute();

        } finally {
            stmtUpdate.close();
        }

    }

    /**
     * Misc DB schema changes (pre miscSchemaChange401To450).
     */
    public void miscSchemaChangePre401To450()
    {
        prepareSequencesUpgradeToBigint();

        makePersistentBoolNullable();

    }


    /**
     * Do changes needed by the sequence upgrade to bigint before the usual schema changes.
     * Only acts when db is db2.
     */
    private void prepareSequencesUpgradeToBigint() {

        if (DatabaseType.DB2.equals(dbContext.getDBType())) {

            //Drop indexes on ContentQueue before renaming the table
            upgradeSchema.dropIndex("ContentQueue", "I_CONTENTQUEUE63");
            upgradeSchema.dropIndex("ContentQueue", "I_CONTENTQUEUE64");
            upgradeSchema.dropIndex("ContentQueue", "I_CONTENTQUEUE65");

            //rename ContentQueue to ContentQueue_temp
            renameTableIfExist(dbContext, "ContentQueue");

        }
    }

    private void renameTableIfExist(DBContext dbContext, String tableName) {
        final String tempTableName = tableName + "_temp";
        final String qualifiedTableName = dbContext.getQualifiedDBObjectName(tableName);

        // The rename is skipped when ContentQueue_temp already exists. A rerun after a partial
        // upgrade therefore neither fails nor overwrites a _temp table that still holds rows.
        if (upgradeSchema.tableExists(tableName) && !upgradeSchema.tableExists(tempTableName)) {
            // DB2 keeps the renamed table in its own schema, so only the old name is qualified.
            final String renameTableSql = "rename table " + qualifiedTableName + " to " + tempTableName;

            UpgradeSchema.UpgradeDbCallBack upgradeDbCallBack = new UpgradeSchema.UpgradeDbCallBack() {
                public Object doIn(DBContext dbContext) {
                	upgradeSchema.executeSchemaChange(dbContext, renameTableSql);
                    return null;
                }
            };

            String errorMessage = "can't rename table " + qualifiedTableName + " to " + tempTableName;
            upgradeSchema.executeDdl( upgradeDbCallBack, errorMessage );
        }
    }

    /**
     * Method to copy data from ContentQueue_temp to ContentQueue, and
     * from ReplicationQueue_temp to ReplicationQueue
     * @param dbContext
     * @param tableName
     */
    private void copyTableIfExist(DBContext dbContext, final String tableName) {
        // The copy needs both the new table and its _temp copy. "select *" maps columns by
        // position, so both tables must have the same columns in the same order.
        if (upgradeSchema.tableExists(tableName) && upgradeSchema.tableExists(tableName + "_temp")) {

            UpgradeSchema.UpgradeDbCallBack upgradeDbCallBack = new UpgradeSchema.UpgradeDbCallBack() {
                public Object doIn(DBContext dbContext) {
                    final String qualifiedTableName = dbContext.getQualifiedDBObjectName(tableName);
                    final String DB2_COPY_TABLE = "insert into " + qualifiedTableName
                    + " (select * from " + qualifiedTableName + "_temp" + ")";
                    DBStatement stmt = new DBStatement(dbContext);
                    try {
                        stmt.addSQL(DB2_COPY_TABLE);
                        stmt.execute();
                    } finally {
                        stmt.close();
                    }

                    return null;
                }
            };

            String errorMessage = "copying table failed: " + tableName;
            upgradeSchema.executeDdl(upgradeDbCallBack, errorMessage);
        }
    }


    /**
     * Method to drop ContentQueue_temp and ReplicationQueue_temp
     * @param dbContext
     * @param tableName
     */
    private void dropTempTableIfExist(DBContext dbContext, final String tableName) {

        // The _temp table is dropped whether or not a copy ran. Call this only after
        // copyTableIfExist for the same table.
        if (upgradeSchema.tableExists(tableName + "_temp")) {
            UpgradeSchema.UpgradeDbCallBack upgradeDbCallBack = new UpgradeSchema.UpgradeDbCallBack() {
                public Object doIn(DBContext dbContext) {
                    String dropTableSql = "drop table " + dbContext.getQualifiedDBObjectName(tableName) + "_temp";
                    upgradeSchema.executeSchemaChange(dbContext, dropTableSql);
                    return null;
                }
            };
            String errorMessage = "can't drop table " + dbContext.getQualifiedDBObjectName(tableName);
            upgradeSchema.executeDdl(upgradeDbCallBack, errorMessage);
        }
    }


    /**
     * Upgrade the sequences and the seqnum columns of IndexRequest, ContentQueue
     * and ReplicationQueue to bigint.
     *
     * @param dbContext
     */
    private void upgradeSequencesToBigint(DBContext dbContext) {
        // On DB2, ContentQueue was already renamed to ContentQueue_temp in prepareSequencesUpgradeToBigint.
        // The steps here must keep this order: create the new bigint tables, rebuild the
        // sequences, copy the rows across, then drop the _temp tables. If a _temp table is dropped
        // before its copy, its queue rows are lost.
        if (DatabaseType.DB2.equals(dbContext.getDBType())) {

            //create new ContentQueue and ReplicationQueue table for DB2
            upgradeSchema.createTableIfNotExists("ContentQueue",false,false);
            upgradeSchema.createTableIfNotExists("ReplicationQueue",false,false);

            //upgrade sequences
            db2SequenceToBigint(dbContext, "cisequence");
            db2SequenceToBigint(dbContext, "contentqueuesequence");
            db2SequenceToBigint(dbContext, "replsequence");

            //copy data from old table ContentQueue_temp into new table ContentQueue
            copyTableIfExist(dbContext, "ContentQueue");
            copyTableIfExist(dbContext, "ReplicationQueue");
            dropTempTableIfExist(dbContext, "ContentQueue");
            dropTempTableIfExist(dbContext, "ReplicationQueue");

        } else if (DatabaseType.MSSQL.equals(dbContext.getDBType())) {
            // Upgrade non-pk seqnum_identity for mssql
            upgradeMSSqlNonPkSeqColumnIfNotDone(
                    dbContext, "IndexRequest", "status", "seqnum_identity", "I_IndexRequest52");

            // Upgrade pk seqnum_identity for mssql
            upgradeMSSqlPkSeqColumnIfNotDone(dbContext, "ContentQueue", "seqnum_identity");

        } else if (DatabaseType.ORACLE.equals(dbContext.getDBType())) {
            oracleSequenceToBigint(dbContext, "cisequence", "IndexRequest", "seqnum_identity");
            oracleSequenceToBigint(dbContext, "contentqueuesequence", "ContentQueue", "seqnum_identity");
            oracleSequenceToBigint(dbContext, "replsequence", "ReplicationQueue", "seqnum_identity");
        }
   }


    /**
     * For Oracle, if the sequence exists, alter it to nomaxvalue and change the
     * sequence number column type to bigint.
     *
     * If the sequence does not exist, create it with nomaxvalue.
     *
     * @param dbContext
     */
    void oracleSequenceToBigint(DBContext dbContext, String sequenceName, String tableName, String columnName) {
        // An existing sequence gets no upper limit, and its column becomes bigint. A missing
        // sequence is created starting at 1, and the table column is left unchanged.
        if (upgradeSchema.sequenceExists(dbContext, sequenceName)) {

            final String alterSequenceNoMaxSql =
                "alter sequence " + dbContext.getQualifiedDBObjectName(sequenceName)+ " nomaxvalue";

            UpgradeSchema.UpgradeDbCallBack upgradeDbCallBack = new UpgradeSchema.UpgradeDbCallBack() {
                public Object doIn(DBContext dbContext) {
                    upgradeSchema.executeSchemaChange(dbContext, alterSequenceNoMaxSql);
                    return null;
                }
            };
            String errorMessage = "can't alter sequence " + sequenceName + " to nomaxvalue";
            upgradeSchema.executeDdl(upgradeDbCallBack, errorMessage);

            changeSeqColumnType(dbContext, tableName, columnName);

        } else {

            //create the sequence if it doesn't exist
            if (logger.isSummaryTraceEnabled()) {
                logger.traceSummary("creating "  + sequenceName + "...");
            }

            final String createSequenceNoMaxSql =
                "create sequence " + dbContext.getQualifiedDBObjectName(sequenceName) + " INCREMENT BY 1 START WITH 1 " +
                "NOMAXVALUE NOCYCLE CACHE 1000 ORDER";

            UpgradeSchema.UpgradeDbCallBack upgradeDbCallBack = new UpgradeSchema.UpgradeDbCallBack() {
                public Object doIn(DBContext dbContext) {
                    upgradeSchema.executeSchemaChange(dbContext, createSequenceNoMaxSql);
                    return null;
                }
            };
            String errorMessage = "can't create sequence " + sequenceName + " with nomaxvalue";
            upgradeSchema.executeDdl(upgradeDbCallBack, errorMessage);
        }

    }


    /**
     * Upgrade the DB2 sequence and setup the appropriate next available value.
     * @param dbContext
     * @param sequenceName
     */
    void db2SequenceToBigint(DBContext dbContext, final String sequenceName) {

        if (upgradeSchema.sequenceExists(dbContext, sequenceName)) {

            //Log the current seqnum number
            final long currentSeqNum = logCurrentSeqNum(dbContext, sequenceName);

            UpgradeSchema.UpgradeDbCallBack upgradeDbCallBack = new UpgradeSchema.UpgradeDbCallBack() {
                public Object doIn(DBContext dbContext) {

                    DBStatement stmt = new DBStatement(dbContext, true);
                    try {
                        //drop the old sequence
                        stmt.addSQL("drop sequence " + stmt.getQualifiedDBObjectName(sequenceName));
                        stmt.execute();
                        stmt.close();

                        //create the sequence as bigint and set the next available value
                        stmt = new DBStatement(dbContext, true);
                        String createNewSeqSql =
                            "CREATE SEQUENCE " + stmt.getQualifiedDBObjectName(sequenceName) + " AS BIGINT START WITH "
                            + (currentSeqNum + 1001) + " INCREMENT BY 1 NO MAXVALUE NO CYCLE CACHE 1000 ORDER";
                        stmt.addSQL(createNewSeqSql);
                        stmt.execute();


                    } finally {
                        stmt.close();
                    }
                    return null;
                }
            };
            String errorMessage = "can't upgrade sequence " + sequenceName;
            upgradeSchema.executeDdl(upgradeDbCallBack, errorMessage);

            // Logging again calls nextval on the rebuilt sequence, so its first value is used
            // here. The first row inserted afterwards gets START WITH + 1.
            logCurrentSeqNum(dbContext, sequenceName);

        } else {
            //create the sequence if it doesn't exist
            UpgradeSchema.UpgradeDbCallBack upgradeDbCallBack = new UpgradeSchema.UpgradeDbCallBack() {
                public Object doIn(DBContext dbContext) {

                    DBStatement stmt = new DBStatement(dbContext, true);
                    try {
                        //create the sequence as bigint starting with 1
                        String createNewSeqSql =
                            "CREATE SEQUENCE " + stmt.getQualifiedDBObjectName(sequenceName) + " AS BIGINT START WITH 1 "
                            + " INCREMENT BY 1 NO MAXVALUE NO CYCLE CACHE 1000 ORDER";
                        stmt.addSQL(createNewSeqSql);
                        stmt.execute();

                    } finally {
                        stmt.close();
                    }
                    return null;
                }
            };
            String errorMessage = "can't create sequence " + sequenceName;
            upgradeSchema.executeDdl(upgradeDbCallBack, errorMessage);

        }
    }

    private long logCurrentSeqNum(DBContext dbContext, String sequenceName)
    {
        DBStatement stmt = new DBStatement(dbContext);
        long currentSeqNum =0;
        try {
            stmt.addSQL("select nextval for " + stmt.getQualifiedDBObjectName(sequenceName)
                    + " from sysibm.sysdummy1");
            DBResult dbResult = stmt.execute();
            // nextval always returns exactly one row from sysibm.sysdummy1, so the row is read
            // without checking.
            dbResult.nextRow();
            try
            {
                // getInt is tried first. If it fails with DB_BAD_DATATYPE, the sequence is taken
                // to be bigint already, and the same column is read again with getLong. Any other
                // failure is wrapped in a RuntimeException and stops the upgrade.
                currentSeqNum = dbResult.getInt(0);
                if (logger.isSummaryTraceEnabled()) {
                    logger.traceSummary("The sequence " + sequenceName + " is currently int type data.");
                }
            }
            catch (Exception e)
            {
                if( (e instanceof EngineRuntimeException) ) {
                    EngineRuntimeException engineRuntimeException = (EngineRuntimeException) e;

                    if ( ExceptionCode.DB_BAD_DATATYPE.equals(engineRuntimeException.getExceptionCode())) {
                        // meaning the sequence is already bigint type
                        currentSeqNum = dbResult.getLong(0);
                        if (logger.isSummaryTraceEnabled()) {
                            logger.traceSummary("The sequence " + sequenceName + " is currently long type data.");
                        }
                    } else {
                        throw new RuntimeException(e);
                    }

                } else {
                    throw new RuntimeException(e);
                }
            }

            if (logger.isSummaryTraceEnabled()) {
                logger.traceSummary("The current value of " + sequenceName + " is: " + currentSeqNum);
            }
            return currentSeqNum;
        } finally {
            stmt.close();
        }
    }

    /**
     * set the size of sequence column to 20.
     * @param dbContext db context.
     * @param tableName the table name.
     * @param columnName the column name.
     */
    void doubleSequenceColumnSize(DBContext dbContext, String tableName, String columnName)
    {
        String qualifiedTableName = dbContext.getQualifiedDBObjectName(tableName);

        // 20 digits are enough to hold any bigint sequence number.
        int newSize = 20;

        if (logger.isSummaryTraceEnabled()) {
            logger.traceSummary("setting integer column " + columnName + " of table " + qualifiedTableName
                    + " as size " + newSize + " ...");
        }

        DatabaseType dbType = dbContext.getDBType();
        DBStatement stmt = new DBStatement(dbContext, true);
        try {

            if (DatabaseType.MSSQL.equals(dbType)) {
                stmt.addSQL("alter table " + qualifiedTableName + " alter column " + columnName
                        + " numeric(" + newSize + ")");
            } else if (DatabaseType.ORACLE.equals(dbType)) {
                stmt.addSQL("alter table " + qualifiedTableName + " modify ("
                        + columnName + " number(" + newSize + "))");
            } else if (DatabaseType.DB2.equals(dbType))   {
                stmt.addSQL("alter table " + qualifiedTableName + " alter column "
                        + columnName + " set data type bigint");
            } else {
                // The statement is closed before the throw. The finally block then closes it a
                // second time.
                stmt.close();
                throw new RuntimeException(dbType + " db type not support.");
            }

            stmt.execute();

        } finally {
            stmt.close();
        }
    }

    /**
     * Update certain system-owned subscribable class definition classes so that their
     * object_class_id is ReplicableClassDefinition instead of SubscribableClassDefinition.
     */
    public void updateSubscribableCDClassIds() {
        //get the ids for the classes that we are interested in
        Id subscribableCDId = Constants.Class_SubscribableClassDefinition;
        Id replicableCDId = Constants.Class_ReplicableClassDefinition;

        if (logger.isSummaryTraceEnabled()) {
            logger.traceSummary("start to update certain subscribable class definition classes" +
                    " to be replicable class definition classes");
        }

        DBStatementUpdate stmtUpdate = new DBStatementUpdate(dbContext);
        try {

            //get the cd class ids that we need to update
            ArrayList<Id> cdIdsToUpdate = getSubscribableClassIdsToUpdate();

            // An empty candidate list returns before any update. The finally block still closes
            // stmtUpdate.
            if (cdIdsToUpdate==null || cdIdsToUpdate.isEmpty()){
                return;
            }

            DBInBindingList inBindingList = new DBInBindingList();

            //update certain subscribable class definition classes to be replicable class definition classes
            stmtUpdate.setTableName("ClassDefinition");

            //object_class_id = ReplicableCD
            stmtUpdate.appendUpdateClause("object_class_id = ?");

            // Bindings must be added in placeholder order: the new class id, the old class id,
            // then the id list twice.
            inBindingList.add(replicableCDId);

            // Only rows still marked SubscribableClassDefinition match, so a second run updates
            // nothing.
            stmtUpdate.appendWhereClause("object_class_id = ?");//SubscribableCD

            inBindingList.add(subscribableCDId);

            String inClause = stmtUpdate.getInClause(cdIdsToUpdate);


            // The same IN list appears twice, so cdIdsToUpdate is bound twice below. A row matches
            // either by its own id or by its root class.
            stmtUpdate.appendWhereClause("(object_id in " + inClause + " or root_class_id in " + inClause + " )");
            inBindingList.addAll(cdIdsToUpdate);
            inBindingList.addAll(cdIdsToUpdate);

            stmtUpdate.setInBindings(inBindingList);
            stmtUpdate.execute();

        } finally {
            stmtUpdate.close();
        }

    }

    /**
     * Get the ids of the system-owned subscribable class definition classes to update,
     * leaving out those whose superclass or root class is one of the exempt classes.
     *
     * @return the class ids to update
     */
    private ArrayList<Id> getSubscribableClassIdsToUpdate() {
        Id subscribableCDId = Constants.Class_SubscribableClassDefinition;
        Id storageAreaId = Constants.Class_StorageArea;
        Id indexAreaId = Constants.Class_IndexArea;
        Id versionSeriesId = Constants.Class_VersionSeries;
        Id publishRequestId = Constants.Class_PublishRequest;

        //the cd class ids that are asserted not to be updated
        ArrayList<Id> cdIdsToExempt = new ArrayList<Id>();
        cdIdsToExempt.add(storageAreaId);
        cdIdsToExempt.add(indexAreaId);
        cdIdsToExempt.add(versionSeriesId);
        cdIdsToExempt.add(publishRequestId);

        //list of candidate class ids to return
        ArrayList<Id> classIds = new ArrayList<Id>();

        DBStatementSelect statementSelect = new DBStatementSelect(dbContext);
        try{
            //select the right candidate classes
            statementSelect.addToSelectList("object_id");
            statementSelect.setFromClause(statementSelect.getQualifiedDBObjectName("ClassDefinition"));
            // Candidates are only system-owned classes that are still SubscribableClassDefinition.
            statementSelect.appendWhereClause("sys_owned_bool = 1");
            statementSelect.appendWhereClauseWithBinding("object_class_id = ?", subscribableCDId);
            DBResult result = statementSelect.execute();
            while(result.nextRow()){
                Id classId = result.getId("object_id");
                classIds.add(classId);
            }
            result.close();
            statementSelect.close();


            //remove the classes that we don't want to change
            //the class ids exempt from changing
            statementSelect.addToSelectList("object_id");
            statementSelect.setFromClause(statementSelect.getQualifiedDBObjectName("ClassDefinition"));
            statementSelect.appendWhereClause("sys_owned_bool = 1");
            statementSelect.appendWhereClauseWithBinding("object_class_id = ?", subscribableCDId);
            // There are four placeholders per IN list because cdIdsToExempt holds four ids. If an
            // exempt class is added, this text must change too, or the bindings will not match.
            statementSelect.appendWhereClause("(superclass_id in (?,?,?,?) or root_class_id in (?,?,?,?))");

            // Each loop binds the exempt ids once, first for superclass_id and then for
            // root_class_id.
            for (Id id: cdIdsToExempt){
                statementSelect.addWhereInBinding(id);
            }
            for (Id id: cdIdsToExempt){
                statementSelect.addWhereInBinding(id);
            }


            result = statementSelect.execute();
            while(result.nextRow()){
                Id classId = result.getId("object_id");
                // This removes a candidate whose superclass or root class is exempt. Ids that were
                // never candidates are ignored by remove.
                classIds.remove(classId);
            }
            result.close();

            if (logger.isSummaryTraceEnabled()) {
                logger.traceSummary("the number of subscribable class definition classes to " +
                        "update: " + classIds.size());
            }

            return classIds;

        } finally {
            statementSelect.close();
        }
    }

    /**
     *
     * Set the recording level to 2.
     *
     * @param dbContext
     */
    private void setRecordingLevel(DBContext dbContext) {
        setInt(dbContext, "AuditDefinition", "recording_level", 2);
    }

    private void setInt(DBContext dbContext, String tableName, String columnName, Integer integer) {
        DBStatementUpdate stmtUpdate = new DBStatementUpdate(dbContext);
        try {
            stmtUpdate.setTableName(tableName);
            // There is no where clause, so every row in the table gets the value.
            stmtUpdate.appendUpdateClause(columnName + " = ?");
            stmtUpdate.addUpdateInBinding(integer);
            stmtUpdate.execute();

        } finally {
            stmtUpdate.close();
        }
    }

    /**
     * Set is_custom_schema for all tables to false in upgrade case.
     *
     * @param dbContext
     */
    private void setIsCustomSchemaFalse(DBContext dbContext) {
        setBoolFalse(dbContext, "DDState", "is_custom_schema");
    }

    private void setBoolFalse(DBContext dbContext, String tableName, String columnName) {
        DBStatementUpdate stmtUpdate = new DBStatementUpdate(dbContext);
        try {
            stmtUpdate.setTableName(tableName);
            // There is no where clause, so every row in the table is set to false.
            stmtUpdate.appendUpdateClause(columnName + " = ?");
            stmtUpdate.addUpdateInBinding(Boolean.FALSE);
            stmtUpdate.execute();

        } finally {
            stmtUpdate.close();
        }
    }


    /**
     * Upgrade to move value from persistent_bool to persistence_type
     *
     * @param dbContext
     */
    private void copyPersistentBoolToPersistenceType(DBContext dbContext) {
        copyPersistentBool(dbContext);
    }


    /**
     * Make the persistent_bool column nullable in PropertyDefinition and GlobalPropertyDef.
     */
    private void makePersistentBoolNullable() {

        final String propertyDefinition = "PropertyDefinition";
        final String globalPropertyDef = "GlobalPropertyDef";
        final String persistentBool = "persistent_bool";

        setBoolColumnNullable(dbContext, propertyDefinition, persistentBool);
        setBoolColumnNullable(dbContext, globalPropertyDef, persistentBool);
    }

    private void setBoolColumnNullable(DBContext dbContext, final String tableName, final String columnName) {

        if (logger.isSummaryTraceEnabled()) {
            logger.traceSummary("start to set " + columnName + " in table " + tableName + " as nullable.");
        }

        UpgradeSchema.UpgradeDbCallBack upgradeDbCallBack = new UpgradeSchema.UpgradeDbCallBack() {
            public Object doIn(DBContext dbContext) {
                final String qualifiedTableName = dbContext.getQualifiedDBObjectName(tableName);
                try {
                    String sql;
                    DatabaseType dbType = dbContext.getDBType();
                    if (DatabaseType.MSSQL.equals(dbType)) {
                        sql = "alter table " + qualifiedTableName + " alter column "
                                    + columnName + " tinyint null";
                    } else if (DatabaseType.ORACLE.equals(dbType)) {
                        sql = "alter table " + qualifiedTableName + " modify ("
                                    + columnName + " null)";
                    } else if (DatabaseType.DB2.equals(dbType)) {
                        sql = "alter table " + qualifiedTableName + " alter column "
                        + columnName + " set default 1";
                    }
                    else {
                        // Only MSSQL, Oracle and DB2 are supported. Any other vendor throws inside
                        // the callback.
                        throw new EngineRuntimeException(ExceptionCode.DB_BAD_DATABASE_VENDOR);
                    }

                    upgradeSchema.executeSchemaChange(dbContext, sql);
                } catch (EngineRuntimeException e) {

                    // Error code 1451 is treated as "already allows NULL" and only logged as a
                    // warning. Every other failure is thrown again and stops the upgrade.
                    if (e.getCause() instanceof SQLException && ((SQLException) e.getCause()).getErrorCode() == 1451) {
                        if (logger.isWarnEnabled()) {
                            logger.warn(columnName + " in table " + qualifiedTableName + " may already allow NULL values, "
                                    + "or the NOT NULL constraint is part of a primary key or check constraint. "
                                    + "If a primary key or check constraint is enforcing the NOT NULL constraint, "
                                    + "then drop that constraint. ");
                        }
                    } else {
                        throw e;
                    }
                }


                return null;
            }
        };

        String errorMessage = "can't set " + columnName + " nullable" ;
        upgradeSchema.executeDdl(upgradeDbCallBack, errorMessage);
    }

    /**
     * Copy persistent_bool to persistence_type in PropertyDefinition and GlobalPropertyDef.
     *
     * @param dbContext
     */
    private void copyPersistentBool(DBContext dbContext) {

        if (logger.isSummaryTraceEnabled()) {
            logger.traceSummary("to copy persistent_bool values to persistence_type.");
        }

        DBStatement stmt = new DBStatement(dbContext);
        try {
            // This copies the value on every row of PropertyDefinition, and below of
            // GlobalPropertyDef. Running it again gives the same result.
            final String updatePropertyDefSQL =
                "update " + stmt.getQualifiedDBObjectName("PropertyDefinition") + " set persistence_type = persistent_bool";
            stmt.addSQL(updatePropertyDefSQL);
            stmt.execute();
            stmt.close();

            stmt = new DBStatement(dbContext);
            final String updateGlobalPropertyDefSql =
                "update " + stmt.getQualifiedDBObjectName("GlobalPropertyDef") + " set persistence_type = persistent_bool";
            stmt.addSQL(updateGlobalPropertyDefSql);
            stmt.execute();

        } finally {
            stmt.close();
        }
    }


     /**
     * Upgrade a mssql column of sequence number type 'int identity' to 'bigint identity'
     * if not done yet.
     *
     * @param dbContext db context.
     * @param tableName the table name.
     * @param indexPreColumn the first column name of the index using the sequence number.
     * @param columnName the sequence number column name.
     * @param indexName the index name using the sequence number.
     */
    void upgradeMSSqlNonPkSeqColumnIfNotDone(
            DBContext dbContext, String tableName, String indexPreColumn, String columnName, String indexName)
    {
        // The column type is checked before and after the change. An already upgraded column is
        // left alone, and a change that did not take effect throws.
        if (!isMSSqlSeqColumnUpgraded(dbContext, tableName, columnName)) {

            upgradeMSSqlNonPkSeqColumn(dbContext, tableName, indexPreColumn, columnName, indexName);

            // check if the upgrade works out, should never happen.
            if (!(isMSSqlSeqColumnUpgraded(dbContext, tableName, columnName))) {
                throw new RuntimeException("ms-sql sequence column should have been upgraded by now.");
            }
        }
    }


    /**
     * Upgrade a mssql pk column of sequence number type 'int identity' to 'bigint identity'
     * if not done yet.
     *
     * @param dbContext db context.
     * @param tableName the table name.
     * @param columnName the column name.
     */
    void upgradeMSSqlPkSeqColumnIfNotDone(DBContext dbContext, String tableName, String columnName)
    {
        if (!(isMSSqlSeqColumnUpgraded(dbContext, tableName, columnName))) {

            upgradeMSSqlPkSeqColumn(dbContext, tableName, columnName);

            // check if the upgrade works out, should never happen.
            if (!(isMSSqlSeqColumnUpgraded(dbContext, tableName, columnName))) {
                throw new RuntimeException("ms-sql sequence column should have been upgraded by now.");
            }
        }
    }

    /**
     * Upgrade a mssql column of sequence number type 'int identity' to 'bigint identity'.
     *
     * @param dbContext db context.
     * @param tableName the table name.
     * @param indexPreColumn the first column name of the index using the sequence number.
     * @param columnName the sequence number column name.
     * @param indexName the index name using the sequence number.
     */
    private void upgradeMSSqlNonPkSeqColumn(
            DBContext dbContext, String tableName, String indexPreColumn, String columnName, String indexName)
    {
        // drop existing index.
        upgradeSchema.dropIndex(tableName, indexName);

        // set seqnum_identity as bigint
        changeSeqColumnType(dbContext, tableName, columnName);

        // recreate the index.
        String indexColumns = indexPreColumn + ", " + columnName;
        upgradeSchema.createIndex(tableName, indexName, indexColumns);
    }

    /**
     * Upgrade a pk seq number 'int identity' to 'bigint identity'.
     *
     * @param dbContext db context.
     * @param tableName the table name.
     * @param columnName the seqence number column.
     */
    void upgradeMSSqlPkSeqColumn(DBContext dbContext, String tableName, String columnName)
    {
        // find the primary key constraint name
        String pkConstraintName = findPKConstraintName(dbContext, tableName);

        // drop primary key constraint.
        String dropPkConstraintSql =
            "alter table " + dbContext.getQualifiedDBObjectName(tableName )
            + " drop constraint " + pkConstraintName;
        // SQL Server will not alter a column that is part of a primary key. The constraint is
        // dropped first and then added back under the same name.
        upgradeSchema.executeSchemaChange(dbContext, dropPkConstraintSql);

        // set seqnum_identity as bigint
        changeSeqColumnType(dbContext, tableName, columnName);

        // reset primary key constraint.
        String resetPkConstraintSql =
            "alter table " + dbContext.getQualifiedDBObjectName(tableName)
            + " add constraint " + pkConstraintName
            + " PRIMARY KEY (" + columnName + ")";
        upgradeSchema.executeSchemaChange(dbContext, resetPkConstraintSql);
    }

    /**
     * Find the primary key constraint, should never be null or empty, or abort.
     *
     * @param dbContext db context.
     * @param tableName the table name.
     * @return the constraint name
     */
    String findPKConstraintName(DBContext dbContext, String tableName)
    {
        String tableIdSql = "select id from sysobjects where name = '" + tableName + "'";
        // This finds the table's object id in sysobjects and then finds the PK object whose parent
        // is that table. The name found is reused so the constraint keeps its name.
        Integer tableId = (Integer) upgradeSchema.getSingleColumnValue(tableIdSql, "id", "getInteger", dbContext);

        String constraintNameSql = "select name from sysobjects where xtype = 'PK' and parent_obj = '" + tableId.intValue() + "'";
        try{
            return (String)upgradeSchema.getSingleColumnValue(constraintNameSql, "name", "getString", dbContext);
        }
        catch (Exception e)
        {
            // should never happen
            throw new RuntimeException("pk constraint should never be null, please see details below.", e);
        }
    }

    /**
     * Change the sequence number column type to bigint.
     *
     * @param dbContext db context.
     * @param tableName the table name.
     * @param columnName the column nane.
     */
    private void changeSeqColumnType(DBContext dbContext, final String tableName, final String columnName)
    {
        // Changing the seq column type to bigint.
        final String columnType = dbContext.getFormatColumnType(DBStatementBase.DATATYPE_INTEGER64, 0);

        if (logger.isSummaryTraceEnabled()) {
            logger.traceSummary(tableName + "." + columnName + " column type is being upgraded to " + columnType + "...");
        }

        UpgradeSchema.UpgradeDbCallBack upgradeDbCallBack = new UpgradeSchema.UpgradeDbCallBack() {
            public Object doIn(DBContext dbContext) {
                final String qualifiedTableName = dbContext.getQualifiedDBObjectName(tableName);
                String sql;
                DatabaseType dbType = dbContext.getDBType();
                if (DatabaseType.MSSQL.equals(dbType)) {
                    sql = "alter table " + qualifiedTableName + " alter column "
                                + columnName + " " + columnType;
                } else if (DatabaseType.ORACLE.equals(dbType)) {
                    sql = "alter table " + qualifiedTableName + " modify ("
                             + columnName + " " + columnType + ")";
                } else if (DatabaseType.DB2.equals(dbType)) {
                    sql = "alter table " + qualifiedTableName + " alter column "
                    + columnName + " set data type " + columnType;
                }
                else {
                    // Only MSSQL, Oracle and DB2 are supported. Any other vendor throws inside the
                    // callback.
                    throw new EngineRuntimeException(ExceptionCode.DB_BAD_DATABASE_VENDOR);
                }

                upgradeSchema.executeSchemaChange(dbContext, sql);
                return null;
            }
        };

        String errorMessage = "can't change " + tableName + "." + columnName + " column type" ;
        upgradeSchema.executeDdl(upgradeDbCallBack, errorMessage);
    }

    /**
     * Test MSSQL sequence number column type to tell if it has been upgraded or not.
     *
     * @param dbContext db context.
     * @param tableName the table name.
     * @param columnName the column name.
     * @return true if sequence number column type is 'bigint indentity', false otherwise
     */
    private boolean isMSSqlSeqColumnUpgraded(DBContext dbContext, String tableName, String columnName)
    {
        final String MSSQL_INT = "int identity";
        final String MSSQL_BIGINT = "bigint identity";

        String typeName = getMSSqlColumnType(dbContext, tableName, columnName);

        if (logger.isSummaryTraceEnabled()){
            logger.traceSummary(tableName + "." + columnName + " column type is: " + typeName);
        }

        // Only "int identity" and "bigint identity" are accepted, without regard to case. Any
        // other value, including null, throws, so an unexpected column type stops the upgrade
        // instead of being altered.
        if ( MSSQL_INT.equalsIgnoreCase(typeName) ) {
            if (logger.isSummaryTraceEnabled())
                logger.traceSummary("sequence number column hasn't been upgraded");
            return false;
        } else if ( MSSQL_BIGINT.equalsIgnoreCase(typeName) ) {
            if (logger.isSummaryTraceEnabled())
                logger.traceSummary("sequence number column has been upgraded");
            return true;
        } else {
            throw new RuntimeException("not valid ms-sql column type: " + typeName);
        }
    }

    /**
     * Since metadata of ms-sql tells little about the column type,
     * we have to get this by running sp_columns procedure.
     *
     * @param dbContext
     * @param tableName
     * @param columnName
     */
    String getMSSqlColumnType(DBContext dbContext, String tableName, String columnName)
    {
        DBStatement stmt = new DBStatement(dbContext);
        try {
            String schemaName = dbContext.getSchemaName();
            // When the schema name is empty, @table_owner is left out and sp_columns matches by
            // table and column name only.
            String tableOwnerClause = UpgradeDbBase.isEmpty(schemaName)
                                    ? ""
                                    : "@table_owner = '" + schemaName + "', ";
            String sql = "sp_columns " + tableOwnerClause + "@table_name = '" + tableName + "', @column_name = '" + columnName + "'";
            stmt.addSQL(sql);
            DBResult dbResult = stmt.execute();
            // Only the first row that sp_columns returns is read.
            dbResult.nextRow();

            String typeName = dbResult.getString("TYPE_NAME");

            return typeName;
        } finally {
            stmt.close();
        }
    }

  }
