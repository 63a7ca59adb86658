package com.fentanix.engine.upgrade;

import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.engine.upgrade.db.UpgradeDbBase;
import com.fentanix.engine.upgrade.db.UpgradeSchema520To520FP1;

import java.util.HashMap;
import java.util.Map;

/**
 * This class is an upgrader object with phases to upgrade the target object store from
 * revision 5.2 to 5.2 FP1.
 */
public class ObjectStore520Upgrader extends ObjectStoreUpgrader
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
    public ObjectStore520Upgrader(Id targetId, String startPhase, UpgraderTask ut)
    {
        super(targetId, startPhase, ut);
    }

    private static final Map<String, String> startToEndPhaseMap = new HashMap<String, String>();
    static {
        // "18.1.81 DB" goes to "18.1.81 MISC", which ends at "18.2.2".
        startToEndPhaseMap.put("18.1.81 DB", "18.1.81 MISC");
        startToEndPhaseMap.put("18.1.81 MISC", "18.2.2");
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

        // Fixed revision prefix for every release
        final String inRevisionPrefix = "18.2";

        // Cleanup for prefix "18.2" runs only after upgradeDb has returned.
        if ( "18.1.81 DB".equals( getStartPhase() ))
        {
            // Upgrade schema for 5.2 to 5.2 patch 1
            upgradeDb( inRevisionPrefix );

            // Clean up upgrade objects now that upgrade is complete
            UpgradeDbBase.cleanupOneOSOneRevision(getTargetId(), inRevisionPrefix);
        }
        else if ( "18.1.81 MISC".equals( getStartPhase() ))
        {
            // Upgrade miscellaneous schema for 5.2 to 5.2 patch 1
            UpgradeSchema520To520FP1 upgradeSchema520To520FP1 =
                UpgradeSchema520To520FP1.getInstance( getTargetName(), getDBContext(), inRevisionPrefix );
            upgradeSchema520To520FP1.miscSchemaChange520To520FP1();
        }
        // Also reached when the start phase matches no branch.
        updateNextPhase();

        logEnd();
    }
}
