/*
 * Rewrites stored mime-type values, one batch per queue item, for one object store, moving through
 * the classes DocumentClassificationAction, then Document, then Annotation. Each run selects up to
 * BATCH_SIZE rows whose object_id is above the last one handled. It rewrites any of three
 * recognised short mime values to its long form with one batched UPDATE, then keeps the highest
 * object_id it read. If that batch returned rows, another item is queued for the same class,
 * starting after that id. Otherwise the next class is queued from Id.ZERO_ID, and after Annotation
 * the parent is told the step is finished.
 */
package com.fentanix.engine.queueitem;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.smm.TimerMeasurement;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBInBindingList;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.dbpersist.DBStatementSelect;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.persist.MimeTypeToFileExtMap;
import com.fentanix.engine.util.Logger;

/**
 * Holds the resume point for one batch: the class, its table and the last object_id read. The
 * table name is resolved once in the constructor, so work on a new class is left to the newly
 * queued item.
 */
class MimeTypeAsyncUpgradeHandler {
    private static final Logger logger = AsyncUpgradeQueueItemHandler.logger;

    /**
     * The long forms of the only values that are rewritten.
     */
    private static final String[] LONG_MIME_TYPES = {
        "application/vnd.openxmlformats-officedocument.presentationml.presentation",
        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
        "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
    };

    /**
     * Short forms of LONG_MIME_TYPES, computed per instance. isUpgradeMimeType matches stored
     * values against these.
     */
    private final String[] mimeTypeNames = {
        MimeTypeToFileExtMap.longMimeToShortMime(LONG_MIME_TYPES[0]),
        MimeTypeToFileExtMap.longMimeToShortMime(LONG_MIME_TYPES[1]),
        MimeTypeToFileExtMap.longMimeToShortMime(LONG_MIME_TYPES[2])
    };

    /**
     * Rows read per batch, from config with a default of 500. For example, 1200 rows are read as
     * 500, 500 and 200, and then a fourth batch that finds nothing moves on to the next class.
     */
    private static final int BATCH_SIZE = ConfigValueLookup.getValueAsInt("mimeTypeUpgradeBatchSize", 500);

    private static final String MIME_TYPE_COLUMN_NAME = "mime_type";
    private static final String CLASSIFY_MIME_TYPE_COLUMN_NAME = "classify_mime_type";

    /**
     * Rows rewritten by this instance, added to the shared stats totals at the end of run.
     */
    private long totalUpdates = 0;
    private Id osId;
    /**
     * Keyset cursor: the next batch reads only rows whose object_id is greater than this.
     * Id.ZERO_ID means the start of a class, and null means the last batch found no rows.
     */
    private Id lastObjId;
    private String lastObjClass;
    private String lastObjClassTable;

    private AsyncUpgradeQueueItemHandler parent;

    public MimeTypeAsyncUpgradeHandler(AsyncUpgradeQueueItemHandler parent, Id osId, String lastObjClass, Id lastObjId) {
        this.parent = parent;
        this.osId = osId;
        this.lastObjClass = lastObjClass;
        this.lastObjId = lastObjId;
        this.lastObjClassTable = ObjectStoreCache.getObjectStoreCache(osId).getClassInfo(lastObjClass).getTableName();
    }

    // Fetches a batch of short mime types, converts to long mime types, and updates the database.
    // If we have more batches from this class, then queue it. If not, move to the next class.
    public void run() {
        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail("Mime Type Upgrade - run starting");
        }

        long begin = 0;
        AsyncUpgradeStats stats = null;
        if (logger.isTimerTraceEnabled()) {
            begin = TimerMeasurement.getMillis();
            stats = AsyncUpgradeQueueItemHandler.getAsyncUpgradeStatsCache(osId);
        }

        // The start message is logged only for the first batch of a class, when the cursor is
        // still at ZERO_ID.
        if (logger.isInfoEnabled() && Id.ZERO_ID.equals(lastObjId)) {
            logger.info("Mime Type Upgrade for ObjectStore " + osId +
                " Class " + lastObjClass + " is starting.");
        }

        if (lastObjClass.equals("Document")) {
            upgradeAndQueueNextChunk(MIME_TYPE_COLUMN_NAME, "Annotation");
        } else if (lastObjClass.equals("Annotation")) {
            upgradeAndQueueNextChunk(MIME_TYPE_COLUMN_NAME, null);
            // lastObjClass becomes null only after the Annotation table returns an empty batch, so
            // this is the single point where the upgrade is reported finished. It uses the same
            // code 2 that queueNextChunk passes.
            if (lastObjClass == null) {
                parent.finish(osId, 2);
            }
        } else if (lastObjClass.equals("DocumentClassificationAction")) {
            upgradeAndQueueNextChunk(CLASSIFY_MIME_TYPE_COLUMN_NAME, "Document");
        } else {
            // An unrecognised class stops the run before any database work.
            throw new EngineRuntimeException(ExceptionCode.E_INVALID_ARGUMENT, new Object[]{"QueuedObject class=" + lastObjClass});
        }
        // stats is non-null only if timer tracing was on when run began. The average is appended
        // only for a non-zero total, so no NaN is printed.
        if (stats != null && logger.isTimerTraceEnabled()) {
            stats.totalMimeTime += TimerMeasurement.getMillis() - begin;
            stats.totalMimeUpdates += totalUpdates;
            String timerMsg = "Mime Type Upgrade for ObjectStore " + osId +
                    ": Processing time = " + stats.totalMimeTime + " ms" +
                    ", Total updates = " + stats.totalMimeUpdates;
            if (stats.totalMimeUpdates > 0){
                timerMsg += ", Average = " + ((double) stats.totalMimeTime)/stats.totalMimeUpdates + 
                        " ms per update";
            }
            logger.traceTimer(timerMsg);
        }
        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail("Mime Type Upgrade - run done");
        } 
    }
    
    private void upgradeAndQueueNextChunk(String mimeTypeColumnName, String nextObjClass) {
        upgradeChunk(mimeTypeColumnName);
        // A non-null cursor means the batch returned at least one row. The same class therefore
        // continues even after a short batch, and only the following empty batch switches to the
        // next class.
        if (lastObjId != null) {
            queueNextChunk();
        } else {
            if (logger.isInfoEnabled()) {
                logger.info("Mime Type Upgrade for ObjectStore " + osId +
                    " Class " + lastObjClass + " completed.");
            }
            // A null nextObjClass leaves nothing queued, and run detects this through
            // lastObjClass.
            lastObjClass = nextObjClass;
            if (nextObjClass != null) {
                lastObjId = Id.ZERO_ID;
                queueNextChunk();
            }
        }
    }


    private void queueNextChunk() {
        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail("Mime Type Upgrade - queue next starting");
        }

        // Queue up another transaction to do the next batch of mime types
        AsyncUpgradeQueueItemHandler.queueNextChunk(2, osId,
                lastObjClass, lastObjId, null);
        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail("Mime Type Upgrade - queue next done");
        }
    }

    private void upgradeChunk(String mimeTypeColumnName) {
        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail("Mime Type Upgrade - upgrade chunk starting");
        }

        DBContext dbc = CallState.getCallContext().getDBContext(osId);
        DBStatementSelect select = new DBStatementSelect(dbc);
        DBStatement update = new DBStatement(dbc);

        try {
            // Top-N together with "object_id > ?" and the ordering below gives keyset paging: each
            // batch starts just after the previous batch's highest id.
            select.setTopN(BATCH_SIZE);
            // Give the optimizer a little hint (in Oracle).
            select.setOracleHint("FIRST_ROWS(1)");
            select.addToSelectList("object_id");
            select.addToSelectList(mimeTypeColumnName);
            select.setFromClause(select.getQualifiedDBObjectName(lastObjClassTable));
            DBInBindingList whereVals = new DBInBindingList();
            whereVals.add(lastObjId);
            String where = " object_id > ? ";
            select.setWhereClauseWithBindings(where, whereVals);
            // The ordering makes the last row read the highest id, which becomes the next cursor.
            select.appendOrderBy("object_id");

            if (logger.isDetailTraceEnabled()) {
                logger.traceDetail("Mime Type Upgrade - executing batch select:" + select.getSQL());
            }
            DBResult res = select.execute();
            if (logger.isDetailTraceEnabled()) {
                logger.traceDetail("Mime Type Upgrade - done executing batch select");
            }

            // Prepare the update statement now so it can hold its batch across times through the loop.
            update.addSQL("UPDATE " + update.getQualifiedDBObjectName(lastObjClassTable) +
                    " set " + mimeTypeColumnName + " = ? WHERE object_id = ?");
            int updateCount = 0;
            Id objectId = null;
            String mimeType = null;
            String longMime = null;
            boolean foundRows = false;

            while (res.nextRow()) {
                foundRows = true;
                // objectId is overwritten on every row, so after the loop it holds the id of the
                // last row read.
                objectId = res.getId(0);
                mimeType = res.getString(1);

                // Null values are skipped. The match trims the value and ignores case.
                if (mimeType != null && isUpgradeMimeType(mimeType)) {
                    // Convert the short mime type to a long mime type. This may return a different
                    // reference, or it may return the same one. We'll check the references below.
                    longMime = MimeTypeToFileExtMap.shortMimeToLongMime(mimeType);

                    // The comparison is by reference, so a row is queued for update only when the
                    // lookup hands back a different String object.
                    if (longMime != mimeType) {
                        // Set the new long mime type in our update statement batch.
                        // TODO it may be worthwhile to combine this update with any other updates to the object
                        // during this transaction, such as saves of file system reference counts.
                        update.addInBinding(longMime);
                        update.addInBinding(objectId);
                        update.addBatch();
                        updateCount++;
                    }
                }
            }
            res.close();
            select.close();
            // Nulled so that the finally block does not close the select a second time. The update
            // statement is closed only in the finally block.
            select = null;

            // When nothing in the batch needed changing, no UPDATE is sent at all.
            if (updateCount > 0) {
                if (logger.isDetailTraceEnabled()) {
                    logger.traceDetail("Mime Type Upgrade - executing update:" + update.getSQL());
                }
                // Execute the whole batch of updates at once.
                update.executeBatch();
                if (logger.isDetailTraceEnabled()) {
                    logger.traceDetail("Mime Type Upgrade - done executing update");
                }
            } else {
		// If nothing returned, then set last object id to null.
                if (!foundRows) {
                    objectId = null;
                }
            }

            totalUpdates += updateCount;
            // Advances the cursor to the batch's highest id, or to null when no rows came back.
            // For example, reading ids 101 to 600 leaves 600, so the next select starts at
            // "object_id > 600".
            lastObjId = objectId;

        } finally {
            if (select != null) {
                select.close();
            }
            if (update != null) {
                update.close();
            }
            if (logger.isDetailTraceEnabled()) {
                logger.traceDetail("Mime Type Upgrade - upgrade chunk done");
            }
        }
    }

    /**
     * Trims the stored value and compares it without regard to case against each of the three
     * short forms.
     */
    private boolean isUpgradeMimeType(String mimeTypeValue) {
        for (int i = 0; i < mimeTypeNames.length; i++) {
            if (mimeTypeNames[i].equalsIgnoreCase(mimeTypeValue.trim())) {
                return true;
            }
        }
        return false;
    }
}
