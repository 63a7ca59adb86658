package com.fentanix.engine.upgrade;

import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.engine.content.AdvancedQueuing;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.dbpersist.DBStatementDelete;
import com.fentanix.engine.dbpersist.DBStatementList;
import com.fentanix.engine.upgrade.db.UpgradeDbBase;
import com.fentanix.engine.upgrade.db.UpgradeSchema;
import com.fentanix.engine.upgrade.db.UpgradeSchema520FP2To521;

import java.util.HashMap;
import java.util.Map;

/**
 * This class is an upgrader object with phases to upgrade the target object store from
 * revision 5.2 FP2 to 5.2.1.
 */
public class ObjectStore520FP2Upgrader extends ObjectStoreUpgrader
{
    /**
     * Constructor.
     *
     * @param targetId
     *        the Id of the object store to upgrade.
     * @param startPhase
     *        starting phase.
     * @param ut
     *        the UpgraderTask object that runs this upgrade
     */
    public ObjectStore520FP2Upgrader(Id targetId, String startPhase, UpgraderTask ut)
    {
        super(targetId, startPhase, ut);
    }

    private static final Map<String, String> startToEndPhaseMap = new HashMap<String, String>();
    static {
        startToEndPhaseMap.put("18.3.7 DB", "18.3.7 MISC");
        // The MISC phase ends at the registry's post-load misc phase rather than a revision
        // string.
        startToEndPhaseMap.put("18.3.7 MISC", UpgraderRegistry.PostLoadMiscPhase);
    }

    @Override
    protected void initEndPhase()
    {
        setEndPhase(startToEndPhaseMap.get(this.getStartPhase()));
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public void doUpgrade(int retryCount, ExceptionCode lastExceptionCode)
    {
        this.logStart(retryCount, lastExceptionCode);

        // Fixed revision prefix for every release
        final String inRevisionPrefix = "19.1";

        if ("18.3.7 DB".equals(this.getStartPhase())) {
            // Pre-release corrections run first, before upgradeDb applies the "19.1" schema and
            // before queue sweeps are reset.
            this.upgradeUppercut();

            // Upgrade schema for 5.2.0 FP2 to 5.2.1
            this.upgradeDb(inRevisionPrefix);

            // Reset the maximum failure values for the queue sweeps
            this.upgradeQueueSweeps();

            // Clean up upgrade objects now that upgrade is complete
            UpgradeDbBase.cleanupOneOSOneRevision(this.getTargetId(), inRevisionPrefix);
        }
        else if ("18.3.7 MISC".equals(this.getStartPhase())) {
            // Upgrade miscellaneous schema for 5.2.0 FP2 to 5.2.1
            UpgradeSchema520FP2To521 upgradeSchema520FP2To521 =
                UpgradeSchema520FP2To521.getInstance(this.getTargetName(), this.getDBContext(), inRevisionPrefix);
            upgradeSchema520FP2To521.miscSchemaChange520FP2To521();
        }
        this.updateNextPhase();

        this.logEnd();
    }

    private void upgradeUppercut()
    {
        // Check whether we have a 5.2.1 pre-release schema revision string
        String upperCut = ObjectStoreUpgrader.getSchemaRevisionString(this.getDBContext());

        // Only the exact pre-release string "19.1.16" triggers these changes. Any other value,
        // including null, leaves the schema untouched.
        if (!"19.1.16".equals(upperCut))
            return;

        // Update PropertyDefinition, ColumnDefinition and Sweep tables for 5.2.1 release
        if (this.logger.isDetailTraceEnabled()) {
            this.logger.traceDetail("5.2.1 pre-release detected.  Performing additional changes in local transaction ...");
        }

        final String errorMessage = "Can't update PropertyDefinition, ColumnDefinition and Sweep tables for Uppercut";

        // All five statements run together in one callback, so they succeed or fail as a group
        // within executeInLt.
        UpgradeSchema.UpgradeDbCallBack upgradeDbCallBack = new UpgradeSchema.UpgradeDbCallBack()
        {
            @Override
            public Object doIn(final DBContext dbContext)
            {
                DBStatementList stmts = new DBStatementList(dbContext);

                try {
                    /*
                     * Remove the pre-release PropertyDefinition rows for the
                     * signature properties
                     */
                    DBStatementDelete pdDelStmt = new DBStatementDelete(dbContext);
                    pdDelStmt.setTableName(pdDelStmt.getQualifiedDBObjectName("PropertyDefinition"));
                    pdDelStmt
                        .appendWhere("dbg_display_name IN ('Content Signature Enabled', 'Signature Verification Options')");

                    stmts.addStatement(pdDelStmt);

                    /*
                     * Change ordinal values for PropertyDefinition rows for
                     * StorageArea types
                     */
                    DBStatement updOrdinalStmt = new DBStatement(dbContext);
                    // Shifts storage area ordinals above 30 down by two, matching the two
                    // signature property rows deleted above. For example, 32 becomes 30, and rows
                    // at 30 or below keep their ordinal.
                    updOrdinalStmt.addSQL("UPDATE " + updOrdinalStmt.getQualifiedDBObjectName("PropertyDefinition")
                        + " SET ordinal = ordinal - 2 " + "WHERE dbg_class_name IN "
                        + "('Storage Area','Advanced Storage Area','Database Storage Area',"
                        + "'File Storage Area','Fixed Storage Area') AND ordinal > 30");

                    stmts.addStatement(updOrdinalStmt);

                    /*
                     * Delete the ColumnDefinition row for "signature_enabled"
                     */
                    DBStatementDelete cdDelStmt = new DBStatementDelete(dbContext);
                    cdDelStmt.setTableName(cdDelStmt.getQualifiedDBObjectName("ColumnDefinition"));
                    cdDelStmt.appendWhere("column_name = 'signature_enabled'");

                    stmts.addStatement(cdDelStmt);

                    /*
                     * Update the PropertyDefinition row for "Function Name"
                     */
                    DBStatement updStmt = new DBStatement(dbContext);
                    // Both table_id and column_id come from the single ColumnDefinition row named
                    // 'search_function_name'. If no such row exists both become null, and if
                    // several exist the scalar subquery fails.
                    updStmt.addSQL("UPDATE " + updStmt.getQualifiedDBObjectName("PropertyDefinition") + " SET "
                        + "table_id = (SELECT parent_id FROM " + updStmt.getQualifiedDBObjectName("ColumnDefinition")
                        + " WHERE column_name = 'search_function_name'), column_id = "
                        + "(SELECT object_id FROM " + updStmt.getQualifiedDBObjectName("ColumnDefinition")
                        + " WHERE column_name = 'search_function_name') "
                        + "WHERE dbg_display_name = 'Function Name'");

                    stmts.addStatement(updStmt);

                    /*
                     * Update System Sweep maximum_failures value to 0
                     */
                    DBStatement updAdvQueues = new DBStatement(dbContext);
                    updAdvQueues.addSQL("UPDATE " + updAdvQueues.getQualifiedDBObjectName("Sweep")
                        + " SET maximum_failures = 0 WHERE object_id IN (?, ?, ?)");

                    // Bindings fill the three placeholders in order.
                    updAdvQueues.addInBinding(AdvancedQueuing.knownBackoutQueueSweepId);
                    updAdvQueues.addInBinding(AdvancedQueuing.knownDeletionQueueSweepId);
                    updAdvQueues.addInBinding(AdvancedQueuing.knownReplicationQueueSweepId);

                    stmts.addStatement(updAdvQueues);

                    // Execute the statements
                    stmts.executeAndCheckStatements();

                    // Success, write a trace statement to the log file
                    if (ObjectStore520FP2Upgrader.this.logger.isDetailTraceEnabled()) {
                        ObjectStore520FP2Upgrader.this.logger.traceDetail("5.2.1 pre-release changes have been completed.");
                    }
                }
                finally {
                    // Statements are closed even when execution throws.
                    stmts.close();
                }
                return null;
            }
        };

        // The trace above describes this as a local transaction; errorMessage and the target name
        // are passed for failure reporting.
        UpgradeSchema.executeInLt(upgradeDbCallBack, errorMessage, this.logger, this.getTargetName());
    }

    /**
     * Sets maximum_failures to 0 on every sweep that has a value. Rows holding NULL stay NULL.
     */
    private void upgradeQueueSweeps()
    {
        // Runs on the upgrader's own DB context, not inside executeInLt like upgradeUppercut.
        DBStatementList stmts = new DBStatementList(this.getDBContext());

        try {
            /*
             * Set maximum_failures to 0 for all queue sweeps that have a value,
             * except the thumbnail request sweep.
             */
            DBStatement updQueueSweeps = new DBStatement(this.getDBContext());
            updQueueSweeps.addSQL("UPDATE " + updQueueSweeps.getQualifiedDBObjectName("Sweep")
                + " SET maximum_failures = 0 WHERE maximum_failures IS NOT NULL AND " + " object_class_id <> ?");

            // Thumbnail request sweeps are excluded and keep their maximum_failures.
            updQueueSweeps.addInBinding(Constants.Class_CmThumbnailRequestSweep);

            stmts.addStatement(updQueueSweeps);

            // Execute the statements
            stmts.executeAndCheckStatements();

            // Success, write a trace statement to the log file
            if (this.logger.isDetailTraceEnabled()) {
                this.logger.traceDetail("Queue sweep changes have been completed");
            }
        }
        finally {
            stmts.close();
        }
    }
}
