package com.fentanix.engine.upgrade;

import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DatabaseModel;
import com.fentanix.engine.upgrade.db.UpgradeDbBase;
import com.fentanix.engine.upgrade.db.UpgradeSchema450To451;

import java.util.HashMap;
import java.util.Map;

public class ObjectStore450Upgrader extends ObjectStoreUpgrader
{

    /**
     * Constructor.
     * 
     * @param targetId the Id of the object store to upgrade.
     * @param startPhase starting phase.
     * @param ut the UpgraderTask object that runs this upgrade
     */
    public ObjectStore450Upgrader(Id targetId, String startPhase, UpgraderTask ut)
    {
        super(targetId, startPhase, ut);
    }

    /**
     * Maps each start phase to the phase recorded once it finishes. A start phase that is not
     * listed gives a null end phase.
     */
    private static final Map<String, String> startToEndPhaseMap = new HashMap<String, String>();
    static {
        startToEndPhaseMap.put("14.1.47 DB", "14.1.47 IR");
        startToEndPhaseMap.put("14.1.47 IR", "15.1.30");
    }

    @Override
    protected void initEndPhase()
    {
        setEndPhase(startToEndPhaseMap.get(getStartPhase()));
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public void doUpgrade(int retryCount, ExceptionCode lastExceptionCode)
    {
        logStart(retryCount, lastExceptionCode);

        // Fixed revision prefix per CM release
        final String inRevisionPrefix = "15.1";

        DBContext dbContext = getDBContext();
        UpgradeSchema450To451 upgradeSchema450To451 = UpgradeSchema450To451.getInstance(
                getTargetName(), dbContext, inRevisionPrefix);
        if ("14.1.47 DB".equals(getStartPhase()))
        {
            // upgrade DDState table for z/OS
            if (DatabaseModel.DB2zOS.equals(dbContext.getDBModel())
                    && !upgradeSchema450To451.isDDStateUpgraded())
            {
                // On DB2 for z/OS the DDState upgrade is the only work done in this pass.
                // Returning before updateNextPhase leaves the start phase unchanged, so the next
                // run repeats it, sees isDDStateUpgraded true and goes on to the schema changes.
                logDDStateUpgrade();
                upgradeSchema450To451.ddStateUpgrade();
                logEnd(false);  // this is the complete and only updates for this phase
                return;
            }

            // The preparatory changes must come before upgradeDb, and cleanup only follows a
            // finished schema upgrade.
            upgradeSchema450To451.miscSchemaChangePre450To451();
            // Upgrade DB schema
            upgradeDb(inRevisionPrefix);

            // Miscellaneous schema updates
            upgradeSchema450To451.miscSchemaChange450To451();

            // Clean up upgrade objects now that upgrade is complete
            UpgradeDbBase.cleanupOneOSOneRevision(getTargetId(), inRevisionPrefix);
        }
        else if ("14.1.47 IR".equals(getStartPhase()))
        {
            upgradeSchema450To451.indexRequestUpgrade();
        }
        updateNextPhase();

        logEnd();
    }

    private void logDDStateUpgrade()
    {
        if (logger.isInfoEnabled())
        {
            logger.info("Upgrading DDState table...");
        }
    }

}
