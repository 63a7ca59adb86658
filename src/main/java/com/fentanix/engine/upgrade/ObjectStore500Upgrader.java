/*
 * Runs one phase of an object store upgrade, chosen by the start phase, and maps each start phase
 * to the phase that follows it. initEndPhase looks up the end phase from the static map, then
 * doUpgrade does that phase's work, calls updateNextPhase and logs the end. The phases chain
 * "16.1.71 DB" to "16.1.71 MISC" to "17.1.24", and post-load misc to timestamp conversion to
 * replication.
 */
package com.fentanix.engine.upgrade;

import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.engine.upgrade.db.UpgradeDbBase;
import com.fentanix.engine.upgrade.db.UpgradeSchema451To460;
import com.fentanix.engine.upgrade.db.UpgradeSchema500To501;

import java.util.HashMap;
import java.util.Map;

public class ObjectStore500Upgrader extends ObjectStoreUpgrader
{
    /**
     * Constructor.
     *
     * @param targetId the Id of the object store to upgrade.
     * @param startPhase starting phase.
     * @param ut the UpgraderTask object that runs this upgrade
     */
    public ObjectStore500Upgrader(Id targetId, String startPhase, UpgraderTask ut)
    {
        super(targetId, startPhase,ut);
    }

    /**
     * Keyed by start phase; a start phase not in the map gives a null end phase, because
     * HashMap.get returns null for a missing key.
     */
    private static final Map<String, String> startToEndPhaseMap = new HashMap<String, String>();
    static
    {
        startToEndPhaseMap.put("16.1.71 DB", "16.1.71 MISC");
        startToEndPhaseMap.put("16.1.71 MISC", "17.1.24");
        startToEndPhaseMap.put(UpgraderRegistry.PostLoadMiscPhase, UpgraderRegistry.TimestampConversionPhase);
        startToEndPhaseMap.put(UpgraderRegistry.TimestampConversionPhase, UpgraderRegistry.UpgradeReplicationPhase);
    }

    @Override
    protected void initEndPhase()
    {
        // For example, start phase "16.1.71 DB" gives end phase "16.1.71 MISC".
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
        final String inRevisionPrefix = "17.1";

        // A start phase that matches no branch does no work here but still reaches updateNextPhase
        // and logEnd.
        if ( "16.1.71 DB".equals( getStartPhase() ))
        {
            // Upgrade schema for 500 to 501
            upgradeDb(inRevisionPrefix);

            // Clean up upgrade objects now that upgrade is complete
            UpgradeDbBase.cleanupOneOSOneRevision(getTargetId(), inRevisionPrefix);
        }
        else if ( "16.1.71 MISC".equals( getStartPhase() ))
        {
            // Miscellaneous schema updates
            UpgradeSchema500To501 upgradeSchema500To501 =
                UpgradeSchema500To501.getInstance(getTargetName(), getDBContext(), inRevisionPrefix);
            upgradeSchema500To501.miscSchemaChange500To501();
        }
        else if ( UpgraderRegistry.PostLoadMiscPhase .equals( getStartPhase() ))
        {
            // Post-load miscellaneous updates
            UpgradeSchema500To501 upgradeSchema500To501 =
                UpgradeSchema500To501.getInstance(getTargetName(), getDBContext(), inRevisionPrefix);
            // The post-load misc phase reuses the same helper type as the MISC phase but calls
            // postLoadMisc instead.
            upgradeSchema500To501.postLoadMisc();
        }
        else if ( UpgraderRegistry.TimestampConversionPhase.equals( getStartPhase() ))
        {
            // Upgrade timestamps
            UpgradeSchema451To460 upgradeSchema451To460 = UpgradeSchema451To460.getInstance(
                    getTargetName(), getDBContext(), "16.1");
            // This phase uses the 451-to-460 helper with the fixed "16.1" prefix rather than
            // inRevisionPrefix.
            upgradeSchema451To460.timestampUpgradeAlternateLock();
        }

        updateNextPhase();

        logEnd();
    }
}
