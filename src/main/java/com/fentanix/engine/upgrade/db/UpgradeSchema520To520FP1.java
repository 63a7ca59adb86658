package com.fentanix.engine.upgrade.db;

import com.fentanix.api.constants.DatabaseType;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBStatementBase;

/**
 * Handles unique upgrade steps specific to 5.2.0 to 5.2.0 FP1.
 */
public class UpgradeSchema520To520FP1 extends UpgradeDb {

    private UpgradeSchema upgradeSchema;

    /**
     * Construct object with given parameters.
     * 
     * @param objectStoreName symbolic name of object store
     * @param dbContext database context object
     * @param inRevisionPrefix optional revision number prefix
     */
    protected UpgradeSchema520To520FP1(String objectStoreName, DBContext dbContext, String inRevisionPrefix) {
        super(objectStoreName, dbContext, inRevisionPrefix);
        // Obtained with the same arguments as this object, so both share one object store and
        // context.
        upgradeSchema = UpgradeSchema.getInstance(objectStoreName, dbContext, inRevisionPrefix);
    }

    /**
     * Build an instance of UpgradeSchema520To520FP1 for use, or return the one
     * already created for this context and revision prefix.
     *
     * @param objectStoreName symbolic name of object store
     * @param dbContext database context object
     * @param inRevisionPrefix optional revision number prefix
     * @return an appropriate instance of UpgradeSchema520To520FP1
     */
    public static UpgradeSchema520To520FP1 getInstance(String objectStoreName, DBContext dbContext, String inRevisionPrefix) {

        // Allocate object
        UpgradeSchema520To520FP1 upgradeSchema520To520FP1 = null;
        if (needsCreateInstance(dbContext, inRevisionPrefix, UpgradeSchema520To520FP1.class)) {
            // Created only when needsCreateInstance says so; otherwise null goes to getInstance,
            // which returns an earlier instance or null.
            upgradeSchema520To520FP1 = new UpgradeSchema520To520FP1(objectStoreName, dbContext, inRevisionPrefix);
        }

        // Return object
        return getInstance(dbContext, inRevisionPrefix, UpgradeSchema520To520FP1.class, upgradeSchema520To520FP1);
    }

    /**
     * Perform the miscellaneous schema changes of this upgrade step.
     */
    public void miscSchemaChange520To520FP1() {

        // Set the security propagation of the PredecessorTask property definitions.
        Object[] bindingValues = new Object[] {Constants.Prop_PredecessorTask};

        // Keyed only by primary_id, so every class's PredecessorTask definition is updated, and
        // rerunning repeats the same value.
        upgradeSchema.executeDataChangeWithBinding("UPDATE "
                + dbContext.getQualifiedDBObjectName("PropertyDefinition")
                + " SET security_propagation=8 WHERE primary_id=?",
                bindingValues);

        // Upgrade CBR columns if on Oracle and the database has the right tables
        if (DatabaseType.ORACLE.equals(upgradeSchema.dbContext.getDBType()) &&
        		upgradeSchema.tableExists("CBRTempDataTextSearch")) {
        	// Runs only on Oracle and only when the CBR table exists, so other stores skip it.
        	upgradeSchema.resizeStringColumn("CBRTempDataTextSearch", "summary", 1024);
        	// The existence check lets this step run again without a duplicate column error.
        	if (!upgradeSchema.columnExists("CBRTempDataTextSearch", "highlight_blob")) {
        		upgradeSchema.addSimpleColumn("CBRTempDataTextSearch", "highlight_blob", DBStatementBase.DATATYPE_BINARY, 2050);
        	}
        }
    }

}
