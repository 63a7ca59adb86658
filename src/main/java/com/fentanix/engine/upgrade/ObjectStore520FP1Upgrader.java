package com.fentanix.engine.upgrade;

import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.engine.upgrade.db.UpgradeDbBase;
import com.fentanix.engine.upgrade.db.UpgradeSchema520FP1To520FP2;

import java.util.HashMap;
import java.util.Map;

public class ObjectStore520FP1Upgrader extends ObjectStoreUpgrader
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
    public ObjectStore520FP1Upgrader(Id targetId, String startPhase, UpgraderTask ut)
    {
        super(targetId, startPhase, ut);
    }

    private static final Map<String, String> startToEndPhaseMap = new HashMap<String, String>();
    static {
        // "18.2.2 DB" goes to "18.2.2 MISC", which ends at "18.3.7".
        startToEndPhaseMap.put("18.2.2 DB", "18.2.2 MISC");
        startToEndPhaseMap.put("18.2.2 MISC", "18.3.7");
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
        final String inRevisionPrefix = "18.3";

        // Upgrade objects for prefix "18.3" are cleaned up only after upgradeDb has returned.
        if ( "18.2.2 DB".equals( getStartPhase() ))
        {
            // Upgrade schema for 5.2 FP1 to 5.2 FP2
            upgradeDb( inRevisionPrefix );

            // Clean up upgrade objects now that upgrade is complete
            UpgradeDbBase.cleanupOneOSOneRevision(getTargetId(), inRevisionPrefix);
        }
        else if ( "18.2.2 MISC".equals( getStartPhase()))
        {
            // Upgrade miscellaneous schema for 5.2 FP1 to 5.2 FP2
            UpgradeSchema520FP1To520FP2 upgradeSchema520FP1To520FP2 =
                UpgradeSchema520FP1To520FP2.getInstance( getTargetName(), getDBContext(), inRevisionPrefix );
            upgradeSchema520FP1To520FP2.miscSchemaChange520FP1To520FP2();
        }
        // Also reached when the start phase matches no branch.
        updateNextPhase();

        logEnd();
    }
}
