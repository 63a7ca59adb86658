package com.fentanix.engine.upgrade;

import com.fentanix.api.constants.DatabaseType;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.gcd.GCD;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.upgrade.db.UpgradeDbBase;
import com.fentanix.engine.upgrade.db.UpgradeSchema451To460;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ObjectStore451Upgrader extends ObjectStoreUpgrader
{
    /**
     * Constructor.
     *
     * @param targetId the Id of the object store to upgrade.
     * @param startPhase starting phase.
     * @param ut the UpgraderTask object that runs this upgrade
     */
    public ObjectStore451Upgrader(Id targetId, String startPhase, UpgraderTask ut)
    {
        super(targetId, startPhase,ut);
    }

    private static final Map<String, String> startToEndPhaseMap = new HashMap<String, String>();
    static
    {
        // Start revisions "15.1.30" and "15.1.31" take identical steps, and both MISC phases end
        // at "16.1.71".
        startToEndPhaseMap.put("15.1.30 DB", "15.1.30 MISC");
        startToEndPhaseMap.put("15.1.31 DB", "15.1.31 MISC");
        startToEndPhaseMap.put("15.1.30 MISC", "16.1.71");
        startToEndPhaseMap.put("15.1.31 MISC", "16.1.71");
    }

    @Override
    protected void initEndPhase()
    {
        // Databases other than Oracle skip the timestamp conversion phase
        DBContext dbContext = getDBContext();
        String endPhase = startToEndPhaseMap.get(getStartPhase());
        // A non-Oracle database skips the timestamp conversion phase: the map is followed one more
        // step from that phase to the phase after it.
        if (!DatabaseType.ORACLE.equals(dbContext.getDBType()) &&
                UpgraderRegistry.TimestampConversionPhase.equalsIgnoreCase(endPhase))
            endPhase = startToEndPhaseMap.get(endPhase);


        setEndPhase(endPhase);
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
        final String inRevisionPrefix = "16.1";

        UpgradeSchema451To460 upgradeSchema451To460 = UpgradeSchema451To460.getInstance(
                getTargetName(), getDBContext(), inRevisionPrefix);
        if ( "15.1.30 DB".equals( getStartPhase() )||
                "15.1.31 DB".equals( getStartPhase() ))
        {
            // Miscellaneous schema preparatory updates
            upgradeSchema451To460.miscSchemaChangePre451To460();

            // Upgrade schema for 451 to 460
            upgradeDb(inRevisionPrefix);

            // Clean up upgrade objects now that upgrade is complete
            UpgradeDbBase.cleanupOneOSOneRevision(getTargetId(), inRevisionPrefix);
        }
        else if ( "15.1.30 MISC".equals( getStartPhase() ) ||
                "15.1.31 MISC".equals( getStartPhase() ))
        {
            // Miscellaneous schema updates
            upgradeSchema451To460.miscSchemaChange451To460();
            // Runs after the miscellaneous schema changes in the same MISC phase.
            verityUpgrade();
        }
        updateNextPhase();

        logEnd();
    }

    /**
     * Verity upgrade.
     *
     */
    private void verityUpgrade()
    {
        // Determine if the object store has VDC
        GCDObject os = GCDHelper.getObject(getTargetId());
        Id vdc = os.getIdValue(GCDAttributeId.VERITY_DOMAIN_CONFIGURATION, 0);
        // A store that already has a VDC keeps it and the GCD is not written.
        if (vdc != null)
            return;

        // Get the VDC using raw query
        List vdcs = GCDHelper.getRawVerityDomainConfigurations();
        // The owning store can be chosen only when exactly one VDC exists. A null result, none or
        // several leave the store unchanged.
        if (vdcs == null || vdcs.size() != 1)
        {
            // Unable to determine which OS owns VDC
            return;
        }

        // Update GCD with the VDC id
        if (isVerityEnabled())
        {
            GCDObject vdcObj = (GCDObject) vdcs.get(0);
            os.putIdValue(GCDAttributeId.VERITY_DOMAIN_CONFIGURATION, vdcObj.getId());
            // Writes the changed object store back to the GCD under the caller's short name.
            GCD.replaceObject(os, CallState.getCallContext().getSecurityContext().getShortName());
        }
    }

    /**
     * Determines if Verity indexing is enabled for this object store.
     *
     * @return true = Verity enabled
     */
    private boolean isVerityEnabled()
    {
        boolean verityEnabled = false;

        DBStatement stmt = new DBStatement(getDBContext());
        try
        {
            stmt.addSQL("select count(*) from " + stmt.getQualifiedDBObjectName("IndexArea")
                    + " where object_class_id = ?");
            stmt.addInBinding(Constants.Class_VerityIndexArea);

            DBResult res = stmt.execute();
            // count(*) always yields exactly one row, so the result of nextRow is not checked.
            res.nextRow();
            int cnt = res.getInt(0);
            // Any Verity index area row marks the store as Verity enabled.
            verityEnabled = (cnt > 0);
        }
        finally
        {
            // Closed even when the query throws.
            stmt.close();
        }

        return verityEnabled;
    }
}
