package com.fentanix.engine.upgrade;

import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.engine.cbr.CBRConfiguration;
import com.fentanix.engine.upgrade.db.UpgradeDbBase;
import com.fentanix.engine.upgrade.db.UpgradeSchema510To511;

import java.util.HashMap;
import java.util.Map;

public class ObjectStore510Upgrader extends ObjectStoreUpgrader
{
    /**
     * Constructor.
     *
     * @param targetId the Id of the object store to upgrade.
     * @param startPhase starting phase.
     * @param ut the UpgraderTask object that runs this upgrade
     */
    public ObjectStore510Upgrader(Id targetId, String startPhase, UpgraderTask ut)
    {
        super(targetId, startPhase,ut);
    }

    private static final Map<String, String> startToEndPhaseMap = new HashMap<String, String>();
    static
    {
        // "17.1.24 DB" goes to "17.1.24 MISC", which ends at "18.1.81".
        startToEndPhaseMap.put("17.1.24 DB", "17.1.24 MISC");
        startToEndPhaseMap.put("17.1.24 MISC", "18.1.81");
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
        final String inRevisionPrefix = "18.1";

        // Cleanup for prefix "18.1" runs only after upgradeDb has returned.
        if ( "17.1.24 DB".equals( getStartPhase() ))
        {
            // Upgrade schema for 510 to 511
            upgradeDb(inRevisionPrefix);

            // Clean up upgrade objects now that upgrade is complete
            UpgradeDbBase.cleanupOneOSOneRevision(getTargetId(), inRevisionPrefix);
        }
        else if ( "17.1.24 MISC".equals( getStartPhase() ))
        {
            // Miscellaneous schema updates
            UpgradeSchema510To511 upgradeSchema510To511 =
                UpgradeSchema510To511.getInstance(getTargetName(), getDBContext(), inRevisionPrefix);
            upgradeSchema510To511.miscSchemaChange510To511();

            // LCSE objects only produce a warning. The upgrade continues and the phase still
            // advances.
            if (CBRConfiguration.isInvalidLCSEConfiguration(getTargetId())) {
                logger.warn("Legacy Content Engine (LCSE) objects were detected during object store " + getTargetName() +
                        " upgrade. LCSE is not supported in this release. Please check the documentation " +
                        "for the procedure to decommission LCSE and delete the appropriate objects.");
            }
        }
        updateNextPhase();

        logEnd();
    }
}
