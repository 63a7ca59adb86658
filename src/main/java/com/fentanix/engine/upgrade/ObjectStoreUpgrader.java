package com.fentanix.engine.upgrade;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.ObjectStoreImpl;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatementSelect;
import com.fentanix.engine.dbpersist.DBStatementUpdate;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.metadatacache.TableMetadata;
import com.fentanix.engine.persist.ObjectStorePersister;
import com.fentanix.engine.upgrade.db.UpgradeClassPropertyDef;
import com.fentanix.engine.upgrade.db.UpgradeSchema;
import com.fentanix.engine.upgrade.db.UpgradeTableColumnDefinition;
import com.fentanix.engine.util.EngineObjectFactory;

/**
 * Base for upgraders that move an object store through schema phases, tracked in the single
 * DDState row's schema_revision_string.
 */
public abstract class ObjectStoreUpgrader extends BaseUpgrader
{
    public static final TableMetadata tableMetadata = new TableMetadata();

    protected ObjectStoreUpgrader(Id targetId, String startPhase, UpgraderTask upgraderTask)
    {
        super(targetId, startPhase, upgraderTask);
    }

    /**
     * Returns the phase the upgrade starts from, read from DDState only after the object store
     * lock is held. Intra-release revisions are mapped to the '18.3.7 DB' phase.
     */
    static String getStartPhaseAndLockForUpgrade(Id targetId)
    {
        String objectStoreName = GCDHelper.getName(GCDHelper.getObject(targetId));
        UpgradeLogger logger = UpgradeLogger.getLogger(ObjectStoreUpgrader.class, objectStoreName, false);
        String startPhase = null;

        DBContext dbContext = CallState.getCallContext().getDBContext(targetId);
        // Must run before the lock and the DDState read, because the DDState query qualifies the
        // table name through this context.
        setSchemaName(dbContext, targetId);

        // Lock the object store for upgrade.
        acquireLock(dbContext, logger);

        // Access the DDState table just after locking.  We
        // accomplish that through a callback class.
        UpgradeSchema.UpgradeDbCallBack upgradeDbCallBack = new UpgradeSchema.UpgradeDbCallBack()
        {
            public Object doIn(DBContext dbContext)
            {
                return getSchemaRevisionString(dbContext);
            }
        };

        String errorMessage = "can't get schema_revision_string from ddstate.";
        startPhase = (String)UpgradeSchema.executeZosQueryInLt(upgradeDbCallBack, errorMessage, dbContext, logger, objectStoreName);

        if (UpgraderRegistry.isObjectStoreIntraReleasePhase(startPhase))
        {
            logger.info("Intra-release upgrade detected from schema revision '"
                    + startPhase + "'.  Upgrade will start from revision '"
                    + "18.3.7 DB"
                    + "'.");

            // For an intra-release upgrade, start from the '18.3.7 DB' phase.
            startPhase = "18.3.7 DB";
        }

        return startPhase;
    }

    /**
     * Uses the schema name stored on the object store's GCD object. Falls back to the default
     * derived from the object store id when that object is missing or the attribute is null.
     */
    static void setSchemaName(DBContext dbContext, Id osId)
    {
        String schemaName = null;
        GCDObject osObject = GCDHelper.getObjectNoError(osId);
        if (osObject != null)
            schemaName = osObject.getStringValue(GCDAttributeId.DATABASE_SCHEMA_NAME, 0);
        if (schemaName == null)
            schemaName = ObjectStorePersister.getDefaultSchemaName(osId);

        dbContext.setSchemaName(schemaName);
    }

    /**
     * Compares only the first two dot-separated parts as integers. Anything after the second dot
     * is never parsed, so "18.3.7 DB" against "18.3" is true. Comparison is numeric: "18.2"
     * against "18.10" is false. Non-numeric leading parts throw NumberFormatException. Equal first
     * parts with no second part throw ArrayIndexOutOfBoundsException.
     */
    public static boolean isAtLeastSchemaRevision(String sourceSchemaRevision, String targetSchemaRevision)
    {
        boolean isAtLeast = false;

        // caller should know the format of source, target revision string
        // the format of revision string should be left.right
        // compare left number first, then compare right
        String[] sourceSchemaParts = sourceSchemaRevision.split("\\.");
        String[] targetSchemaParts = targetSchemaRevision.split("\\.");

        int sourcePrimary = Integer.parseInt(sourceSchemaParts[0]);
        int targetPrimary = Integer.parseInt(targetSchemaParts[0]);

        if (sourcePrimary < targetPrimary)
            isAtLeast = false;
        else if (sourcePrimary > targetPrimary)
            isAtLeast = true;
        else
        {
            // compare second number when first is same
            int sourceSecondary = Integer.parseInt(sourceSchemaParts[1]);
            int targetSecondary = Integer.parseInt(targetSchemaParts[1]);
            if (sourceSecondary < targetSecondary)
                isAtLeast = false;
            else
                isAtLeast = true;
        }

        return isAtLeast;
    }

    /**
     * Records the end phase as the new revision and expects exactly one DDState row to change. The
     * same condition both issues a new revision id and flushes the cache.
     */
    void updateNextPhase()
    {
        DBStatementUpdate update = new DBStatementUpdate(getDBContext());
        try
        {
            update.setTableName("DDState");
            update.appendUpdateClause("schema_revision_string = ?");
            update.addUpdateInBinding(getEndPhase());

            if (UpgraderRegistry.isPostLoadPhase(getStartPhase()) || UpgraderRegistry.isFinalObjectStorePhase(getEndPhase()))
            {
                // Issue a new schema revision ID when crossing over the Post-ramp-up
                // Phase or finishing Post-ramp-up.
                update.appendUpdateClause("id = ?");
                update.addUpdateInBinding(Id.createId());
            }

            update.setExpectedRowsAffected(1, 1);
            update.execute();
        }
        finally
        {
            update.close();
        }

        // Runs only after the update has executed and the statement is closed, so the flush
        // follows the new revision being written.
        if (UpgraderRegistry.isPostLoadPhase(getStartPhase()) || UpgraderRegistry.isFinalObjectStorePhase(getEndPhase()))
        {
            // Flush the schema cache for this object store after crossing the
            // Post-ramp-up Phase or completing the Post-ramp-up phase.
            ObjectStoreCache.flushCache(getTargetId());
        }
    }

    /**
     * True only when the start phase already equals the final phase, meaning no work remains.
     */
    public boolean isComplete()
    {
        return (UpgraderRegistry.getFinalObjectStorePhase().equals(getStartPhase()));
    }

    protected ObjectStoreImpl getObjectStoreInstance()
    {
        return (ObjectStoreImpl)EngineObjectFactory.getInstance("ObjectStore", getTargetId());
    }

    /**
     * Upgrade the TableColumnDefinition and ClassPropertyDef tables for the given schema revision.
     * @param  inRevisionPrefix  Database applied schema revision
     */
    protected void upgradeDb(String inRevisionPrefix)
    {
        // Upgrade the TableColumnDefinition table for a given class definition
        UpgradeTableColumnDefinition.getInstance(getTargetName(), getDBContext(), inRevisionPrefix).upgradeTableColumnIndex();

        // Upgrade the ClassPropertyDef table for a given class definition
        UpgradeClassPropertyDef.getInstance(getTargetName(), getDBContext(), inRevisionPrefix).upgradeClassPropertyDef();
    }

    /**
     * Obtain the current schema revision string from the DDState table row that should exist for every object store.
     * @param dbContext  The database context to use for the query.
     * @return  Current schema revision string value.
     */
    protected static String getSchemaRevisionString(DBContext dbContext)
    {
        DBStatementSelect stmt = null;
        try
        {
            stmt = new DBStatementSelect(dbContext);
            stmt.addToSelectList("schema_revision_string");
            stmt.setFromClause(stmt.getQualifiedDBObjectName("DDState"));
            DBResult res = stmt.execute();
            // An object store without a DDState row is an error. Only the first row is read.
            if (!res.nextRow())
                throw new EngineRuntimeException(ExceptionCode.METADATA_NO_DDSTATE);
            return res.getString(0);
        }
        finally
        {
            if (stmt != null)
                stmt.close();
        }
    }
}
