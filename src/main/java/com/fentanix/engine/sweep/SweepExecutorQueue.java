/*
 * Runs a queue sweep over a queue table. It starts or joins the sweep row, then repeatedly claims
 * batches of queue rows by stamping them with a lease (held_until_date, lease_holder_id,
 * entry_status 1) and hands the claimed objects to workers. Each worker's per-object results are
 * turned into delete or update actions on those rows. A control row keyed by Id.ZERO_ID is
 * inserted at start and, depending on the serialization level, locked before writes. Pending
 * actions, the scan position and the idle-query count live in instance fields between calls.
 */
package com.fentanix.engine.sweep;

import com.fentanix.api.constants.DatabaseType;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.sweep.CmQueueSweep;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.sweep.handler.SweepHandler;
import com.fentanix.engine.sweep.handler.SweepHandlerResult;
import com.fentanix.engine.tasks.TaskManager;
import com.fentanix.engine.util.Logger;

import java.util.Date;
import java.util.LinkedList;

/**
 * Implements the base executor's abstract steps for a CmQueueSweep. The base class supplies the DB
 * helpers, the SQL fragments for the current database, the pch* timing counters and worker
 * management. This class decides which queue rows each batch claims and how the results are
 * written back.
 */
public class SweepExecutorQueue extends SweepExecutor
{
    // logger for tracing
    private static Logger logger =
                                Logger.getLogger(SweepExecutorQueue.class,
                                                 SubSystem.SweepFramework);

    // held_until_date used for rows that must never be picked up again
    private static final long permanentHeldUntilDateMs =
                                      253401350399000L;
    /**
     * Built once in the constructor from the sweep's display name; it prefixes trace output and
     * names the counter set passed to pchSetup.
     */
    private String pchSweepName = null;  // PCH start/stop call cannot change

    // private members
    private Id lastObjectId = Id.ZERO_ID;
    /**
     * Highest object id of the last successful batch; obtainObjects copies it straight into
     * lastObjectId, which is the scan position used by the select-before-update scheme.
     */
    private Id highObjectId = null;
    /**
     * Queue-table writes waiting to be applied. waitForWorkers appends one or more actions per
     * finished worker, then replaces the list with only the actions whose lock or statement must
     * be retried, so an action can survive across many calls.
     */
    private LinkedList qtActions = new LinkedList();
    /**
     * Consecutive obtainObjects calls that found nothing to claim. Any non-empty batch sets it
     * back to zero, and waitForWorkers also clears it once it passes the base class maximum and
     * the idle sweep's counters are reset.
     */
    private long zeroResultQueries = 0L;
    /**
     * Keeps the select-before-update serialization-level warning to a single log entry per
     * executor instance.
     */
    private boolean warnedOfInvalidSerializationLevel = false;

    // queue table serialization levels
    private static final int serializeNone = 0;
    /**
     * Level 1 takes the control row lock for writes only; obtainObjects passes readFlag true, so
     * at this level batch claims are not locked.
     */
    private static final int serializeDeleteUpdate = 1;
    /**
     * Level 2 locks for every access. lockControlRow also falls back to it for any configured
     * value outside 0 to 2, and the select-before-update scheme warns whenever the configured
     * level is anything else.
     */
    private static final int serializeAll = 2;

    // construction
    //
    public SweepExecutorQueue( CmQueueSweep sweep,
                               Id objectStoreId,
                               SweepHandlerCache handlerCache,
                               SweepConfiguration sweepConfig )
    {
        // base implementation
        super(sweep, objectStoreId, handlerCache, sweepConfig);

        // Must be set before pchSetup below, which registers the status and performance counters
        // under this name.
        this.pchSweepName = "Sweep Queue: " + sweep.get_DisplayName();
        logger.traceDetail( "SweepExecutorQueue, PCH Sweep Name=" +
                                this.pchSweepName );

        // PCH setup for status and performance counters
        //
        pchSetup(this.pchSweepName, getBaseClassName());

    } // end SweepExecutorQueue(table,base,handler)


    /**
     * Abstract method implementations start
     *
     */


    //////////////////////////////////////////////////
    // start or join sweeps
    //////////////////////////////////////////////////
    //
    @Override
	public boolean startOrJoinSweep()
    {
        // The detail trace flag is read once per call so that each guarded log line builds its
        // message only when tracing is on; most methods below open the same way.
        boolean lg = logger.isDetailTraceEnabled();
        if ( lg ) logger.traceDetail(this.pchSweepName + " > startOrJoinSweep, " +
            "sweep=" + getSweepObject().toString() );

        // update string
        StringBuffer sql = new StringBuffer(1024);
        // Start statement. It matches only when start_date IS NULL, the sweep is enabled and the
        // current time is inside its effective window, so a sweep that is already running updates
        // zero rows. On a match it sets start_date, clears end_date, advances epoch_id and zeroes
        // the four current counters.
        sql.append("UPDATE " + getSweepTableName());
        sql.append(" SET start_date = "+getCurrentUTCDateFunction()+",");
        sql.append("end_date = NULL");
        sql.append(",epoch_id = epoch_id + 1, modify_date = " +
                        getCurrentUTCDateFunction());
        sql.append(",current_objects_examined = 0,");
        sql.append("current_objects_failed = 0,");
        sql.append("current_objects_processed = 0,");
        sql.append("current_objects_deferred = 0 ");
        sql.append("WHERE object_id = ? AND start_date IS NULL ");
        sql.append("AND is_enabled = 1 ");
        sql.append("AND (effective_begin_date <= "+getCurrentUTCDateFunction()+" OR effective_begin_date IS NULL) ");
        sql.append("AND (effective_end_date >= "+getCurrentUTCDateFunction()+" OR effective_end_date IS NULL)");
        //
        // update parameterization
        Object[] params = new Object[1];
        params[0] = this.getCmSweepId();

        // select string
        StringBuffer selectSql = new StringBuffer(1024);
        // Join check. It uses the same enabled and effective-window conditions but requires
        // start_date IS NOT NULL, so it finds a sweep row that some caller has already started.
        selectSql.append("SELECT object_id FROM " + getSweepTableName());
        selectSql.append(" WHERE object_id = ? AND start_date IS NOT NULL ");
        selectSql.append("AND is_enabled = 1 ");
        selectSql.append("AND (effective_begin_date <= "+getCurrentUTCDateFunction()+" OR effective_begin_date IS NULL) ");
        selectSql.append("AND (effective_end_date >= "+getCurrentUTCDateFunction()+" OR effective_end_date IS NULL)");
        //
        // select parameterization
        Object[] selectParams = new Object[1];
        selectParams[0] = this.getCmSweepId();

        // insert single control row in the queue table
        DBContext dbContext = getDBContext();
        // The first finally closes the context only when the control row step fails. On success
        // the context stays open for the start and join statements and is closed by the second
        // finally instead.
        boolean closeConnection = false;
        try
        {
            // The control row must exist before any batch is claimed, because lockControlRow
            // throws when it is missing. A false result, for example after losing the insert race
            // on a unique key, leaves the sweep neither started nor joined for this call.
            if ( !insertControlRow(dbContext,getQualifiedBaseTableName()) )
            {
                logger.error("failed to validate/insert the queue " +
                             "table control row");

                closeConnection = true;
                return false;
            }
        }
        catch (Throwable t)
        {
            logger.error("Failed to validate/insert the queue " +
                         "table control row",t);
            closeConnection = true;
            return false;
        }
        finally
        {
            if ( closeConnection ) closeDBContext(dbContext);
        }

        try
        {
            // attempt to start the sweep
            if ( this.pchStarted != null )
                this.pchStarted.start();
            // A positive count means this call moved start_date from NULL, so it owns the start.
            // Zero means the row was already started, disabled or out of its window, and the join
            // query decides between those cases.
            long rows = dbUpdateCount(dbContext,sql.toString(),params,true);
            if ( rows > 0 )
            {
                if ( this.pchStarted != null )
                    this.pchStarted.stop(true);
                if ( lg ) logger.traceDetail("started sweep: " +
                                this.getCmSweepId());
                if ( logger.isSummaryTraceEnabled() )
                    logger.traceSummary( "Started " + this.pchSweepName +
                                             " : " + this.getCmSweepId() );
                return true;
            }
            // if start failed, then join existing sweep
            if ( this.pchJoined != null )
                this.pchJoined.start();
            // Zero rows here means there is no started, enabled, in-window row for this sweep id.
            // Execution then falls through to return false once the finally has closed the
            // connection.
            rows = dbSelectCount(dbContext,selectSql.toString(),
                                              selectParams,true);
            if ( rows > 0 )
            {
                if ( this.pchJoined != null )
                    this.pchJoined.stop(true);
                if ( logger.isSummaryTraceEnabled() )
                    logger.traceSummary( "Joined " + this.pchSweepName +
                                             " : " + this.getCmSweepId() );
                return true;
            }
        }
        finally
        {
            closeDBContext(dbContext);
        }
        if ( lg ) logger.traceDetail("didn't start or join sweep: " +
                        this.getCmSweepId());
        // Reached when neither the start nor the join matched.
        return false;

    } // end startOrJoinSweep


    //////////////////////////////////////////////////
    // reserve SweepHandler objects
    //////////////////////////////////////////////////
    //
    @Override
	public SweepHandler[] reserveHandlers(Object[]       policies,
                                          int            maxWorkers,
                                          SweepExecutor  executor)
    {
        boolean lg = logger.isDetailTraceEnabled();
        if ( lg ) logger.traceDetail(this.pchSweepName + " > reserveHandlers");

        // Handler lookup is left to the base class for the given policies and executor.
        SweepHandler[] handlers = getHandlers(policies,executor);
        return handlers;

    } // end reserveHandlers



    //////////////////////////////////////////////////
    // obtain objects to process
    //////////////////////////////////////////////////
    //
    @Override
	public Object[] obtainObjects(Object[] policies,
                                  int                  maxObjectsX,
                                  SweepCounters        counters,
                                  Id                   batchId,
                                  String               selectProperties)
    {
        boolean lg = logger.isDetailTraceEnabled();

        // determine the actual query scheme
        // select before update
        final int qSchemeSelectBeforeUpdate = 1;
        // update before select
        final int qSchemeUpdateBeforeSelect = 2;
        // update before select, no order by
        final int qSchemeUpdateBeforeNoOrder = 3;

        // use a valid override scheme, otherwise switch to update before
        // select when more objects are wanted than the IN clause limit
        int queryScheme = qSchemeSelectBeforeUpdate; // default value
        // A configured scheme of 1, 2 or 3 always wins. Otherwise the default select-before-update
        // scheme is kept unless the request exceeds the IN-clause limit. Example: with no
        // override, a limit of 1000 and maxObjectsX 1500, scheme 2 is chosen and no cap applies.
        int overrideScheme = getQueueQueryScheme();
        if ( (overrideScheme == qSchemeSelectBeforeUpdate) ||
             (overrideScheme == qSchemeUpdateBeforeSelect) ||
             (overrideScheme == qSchemeUpdateBeforeNoOrder) )
        {
            queryScheme = overrideScheme;
        }
        else if (maxObjectsX > getMaxInClausesInQueueQuery())
        {
            queryScheme = qSchemeUpdateBeforeSelect;
        }

        // if select-before-update scheme, only fetch up to 1000 objects
        // so that the IN clause will have no more than 1000 items
        int maxObjects = maxObjectsX;
        // Only the select scheme builds an IN list from fetched ids, so only it is capped. A
        // request of 2500 becomes 1000, while one of 400 stays 400. The capped value is also the
        // end-of-data threshold checked near the end of the method.
        if ( queryScheme == qSchemeSelectBeforeUpdate )
            maxObjects = maxObjectsX > 1000 ? 1000 : maxObjectsX;

        if ( lg ) logger.traceDetail(this.pchSweepName + " > obtainObjects, " +
            "maxObjects=" + maxObjects + ", queryScheme=" + queryScheme +
            ", batchId=" + batchId);

        // unpack policies array ...
        //
        _assert( policies.length == 1, "policies.length == 1 (obtainObjects)" );
        _assert( policies[0] instanceof CmQueueSweep,
                 "policies[0] instanceof CmQueueSweep (obtainObjects)" );
        // Queue sweeps run with exactly one policy, the sweep itself. Its MaximumFailures is only
        // traced here; the failure limit is applied in addQueueTableActions.
        CmQueueSweep que = (CmQueueSweep) policies[0];

        // Always true for queue sweeps, and passed to both queryBaseTable calls.
        boolean includeSubclasses = true; // constant

        // maximum failures, zero indicates "no maximum"
        int maxFailures = que.get_MaximumFailures();
        if ( lg && maxFailures == 0 ) logger.traceDetail("MaximumFailures is set " +
            "to zero, no maximum will be enforced"); // detail

        // get a new DB connection, close on return
        DBContext dbContext = getDBContext();
        // The outer try closes the connection on every return and throw. The inner try turns a
        // deadlock into a retry result instead of an exception.
        try  // finally (table query only)
        {
            try // convert to sweep version of deadlock exception
            {
                // get the queue table name, base class name
                //
                String baseTableName = getQualifiedBaseTableName();


                // lock the sweep control row, will throw on deadlock
                //
                if ( !lockControlRow(dbContext,baseTableName,true) )
                {
                    if ( lg ) logger.traceDetail("counldn't lock " +
                                                 "the control row, will continue");

                    // A lock refused on deadlock returns the -2 marker with no objects, the same
                    // shape as an empty queue, so the caller just asks again later. At level 0, or
                    // at level 1 for this read, lockControlRow returns true without locking.
                    Object[] rc = new Object[2];
                    rc[0] = -2;
                    rc[1] = null;
                    return rc;
                }

                // get the engine object class id
                String baseClassName = getBaseClassName();
                long rows;
                Id highId = null;
                IndependentlyPersistableObject[] engineObjects =
                    null;

                // query the queue table
                //
                // Select scheme
                //
                if ( queryScheme == qSchemeSelectBeforeUpdate )
                {
                    // entry status condition for table query
                    String whereEntryStatus = " AND (QueueEntryStatus <> 3 OR QueueEntryStatus IS NULL)";

                    // the select scheme expects full queue table serialization,
                    // warn once if another level is configured
                    //
                    if ( getQueueTableSerializationLevel() != serializeAll )
                    {
                        // The select and the following update are separate statements. Without the
                        // level 2 read lock, another executor could select the same rows in
                        // between. The sweep still proceeds after the warning.
                        if ( !this.warnedOfInvalidSerializationLevel )
                        {
                            logger.warn("Queue Sweep [" + this.pchSweepName +
                                        "] is using Select Before Update scheme with an invalid " +
                                        "Queue Table Serialization Level, expected <" +
                                        serializeAll + "> actual value <" +
                                        getQueueTableSerializationLevel() + ">");
                        }
                        // Set even when it is already true, so the warning above is logged at most
                        // once per executor.
                        this.warnedOfInvalidSerializationLevel = true;
                    }
                    long startTm = System.currentTimeMillis();

                    // This filter goes through queryBaseTable and uses property names
                    // (HeldUntilDate, QueueEntryStatus) rather than the column names of the direct
                    // SQL. Rows whose lease has lapsed or was never set qualify, and rows with
                    // fatal status 3 never do.
                    String whereClause = "(Now() > HeldUntilDate OR HeldUntilDate IS NULL)" + whereEntryStatus;
                    // lastObjectId is passed as the scan position and maxObjects as the count.
                    // rsvp[0] holds the fetched objects and rsvp[1] the highest id among them,
                    // which later becomes lastObjectId.
                    Object[] rsvp = queryBaseTable(baseClassName,this.lastObjectId,
                                                       maxObjects,includeSubclasses,
                                                       selectProperties,
                                                       this.pchBaseTableQueries,
                                                       this.pchObjectsObtained,
                                                       this.pchBaseTableFetching,
                                                       whereClause);
                    if ( rsvp == null )
                    {
                        if ( lg ) logger.traceDetail("no objects obtained via queryBaseTable");
                        // A null result means nothing is eligible. The idle streak grows, the open
                        // transaction is committed, and the scan restarts from ZERO_ID, so rows
                        // below the old position whose leases have since lapsed are seen again on
                        // the next call.
                        this.zeroResultQueries++;

                    	// close connection
                    	dbContext.commitConnection();

                        Object[] rc = new Object[2];
                        // start over from the lowest object id after an empty query
                        if ( lg ) logger.traceDetail("set lastObjectId to ZERO_ID " +
                                                     "after zero rows");
                        this.lastObjectId = Id.ZERO_ID;
                        rc[0] = -2;
                        rc[1] = null;
                        return rc;
                    }
                    // Any non-empty fetch ends an idle streak.
                    this.zeroResultQueries = 0L;
                    engineObjects =
                        (IndependentlyPersistableObject[]) rsvp[0];
                    highId = (Id) rsvp[1];

                    // trace base query statistics
                    if ( logger.isModerateTraceEnabled() )
                    {
                        logger.traceModerate(this.pchSweepName + " : " +
                            this.getCmSweepId() + " obtained " +
                            engineObjects.length +
                            " objects from " + baseClassName + " in " +
                            (System.currentTimeMillis() - startTm) +
                            " milliseconds" + ", base Id=" + this.lastObjectId +
                            ", highest Id=" + highId );
                    }

                    // assert at least one item remains
                    _assert( engineObjects != null, "engineObjects != null (obtainObjects)" );
                    _assert( engineObjects.length > 0,
                             "engineObjects.length > 0 (obtainObjects" +
                             "obtainObjects)" );
                    _assert( highId != null, "highId != null (obtainObjects)" );

                    // when query returns objects, set held_until_date,
                    // lease_holder_id, modify_date for selected objects in
                    // the queue table
                    //
                    // queue update query
                    StringBuffer sql = new StringBuffer(1024);
                    // Claims the fetched rows. The lease expiry comes from the database's
                    // lease-duration expression, the batch id becomes lease_holder_id, and
                    // entry_status 1 marks the rows as taken. Every later delete, update and lease
                    // renewal finds the rows through lease_holder_id.
                    sql.append("UPDATE " + baseTableName);
                    sql.append(" SET held_until_date = " +
                               getLeaseUTCDurationFunction());
                    sql.append(", lease_holder_id = ?");
                    sql.append(",modify_date = " + getCurrentUTCDateFunction());
                    sql.append(",entry_status = 1");

                    // where clause, use id in list of ids extracted from query results
                    sql.append(" WHERE object_id IN(?");
                    // One placeholder per object. Example: 3 objects give IN(?,?,?) with params
                    // {batchId, id1, id2, id3}; the batch id comes first because its placeholder
                    // precedes the WHERE clause.
                    for (int r=1; r<engineObjects.length; r++)
                        sql.append(",?");
                    sql.append(")");
                    // parameters
                    Object[] params = new Object[1 + engineObjects.length];
                    params[0] = batchId;
                    for (int r=0; r<engineObjects.length; r++)
                    {
                        params[r+1] = engineObjects[r].getProperties().getIdValue("Id");
                    }

                    // update queue table rows
                    if ( this.pchBaseTableQueryUpdates != null )
                        this.pchBaseTableQueryUpdates.start();
                    rows = dbUpdateCount(dbContext,sql.toString(),params,true);
                    if ( this.pchBaseTableQueryUpdates != null )
                        this.pchBaseTableQueryUpdates.stop(true);

                    //  check rowcount
                    if ( rows != engineObjects.length )
                    {
                        // A count different from the number fetched means some rows changed
                        // between the select and the update, for example they were deleted or
                        // leased by another executor. The batch is not handed to workers,
                        // lastObjectId is not advanced, and any rows leased here stay held until
                        // their lease lapses.
                        logger.warn("queue sweep table update [" +
                                    baseTableName + "] wrong row count, expected " +
                                    engineObjects.length + ", actual " + rows);

                        Object[] rc = new Object[2];
                        rc[0] = -2;
                        rc[1] = null;
                        return rc;
                    }
                }
                //
                // Update/Select schemes
                //
                else // queryScheme == qSchemeUpdateBeforeSelect or qSchemeUpdateBeforeNoOrder
                {
                    // entry status condition for direct query
                    String whereEntryStatus = " AND (entry_status <> 3 OR entry_status IS NULL)";

                    long startTm = System.currentTimeMillis();
                    // determine the DB type
                    DatabaseType dbType = getDatabaseType();

                    // direct query should update all rows, return the
                    // number of rows updated, rows updated constitute the
                    // batch that has been claimed

                    // query string
                    StringBuffer sql = new StringBuffer(1024);

                    // The no-order scheme has no ORDER BY, so which eligible rows are claimed is
                    // left to the database. The top-N clause goes either before the column list or
                    // after the WHERE condition, depending on getSelectTopAfterWhere.
                    if (queryScheme == qSchemeUpdateBeforeNoOrder)
                    {
                        boolean afterWhere = getSelectTopAfterWhere();
                        sql.append("UPDATE " + baseTableName);
                        sql.append(" SET held_until_date = " +
                        		   getLeaseUTCDurationFunction());
                        sql.append(", lease_holder_id = ?");
                        sql.append(",modify_date = " +
                        		   getCurrentUTCDateFunction());
                        sql.append(",entry_status = 1");
                        sql.append(" WHERE object_id IN(SELECT ");
						if (!afterWhere) {
							sql.append(getSelectTopN(dbContext, maxObjects)
									+ " ");
						}
                    	sql.append("object_id FROM " + baseTableName);
                    	sql.append(" WHERE (" + getCurrentUTCDateFunction() +
                    			   " > held_until_date");
                    	sql.append(" OR held_until_date IS NULL)" +
                    			   whereEntryStatus);
                        if (afterWhere) {
                        	sql.append(" " + getSelectTopN(dbContext, maxObjects));
                        }
                    	sql.append(")");
                    }

                    // DB2: update through an ordered sub-select
                    else if ( dbType == DatabaseType.DB2 )
                    {
                        // DB2 form: the update targets an ordered, top-N sub-select directly, so
                        // only the first maxObjects eligible rows by object_id receive the lease
                        // columns.
                        sql.append("UPDATE (SELECT object_id, failure_count, " +
                                   "held_until_date, lease_holder_id");
                        sql.append(", modify_date, entry_status FROM " +
                                   baseTableName);
                        sql.append(" WHERE (" + getCurrentUTCDateFunction() +
                                   " > held_until_date");
                        sql.append(" OR held_until_date IS NULL)" +
                                   whereEntryStatus);
                        sql.append(" ORDER BY object_id " +
                            getSelectTopN(dbContext, maxObjects) + ")");

                        sql.append(" SET held_until_date = " +
                                    getLeaseUTCDurationFunction());
                        sql.append(", lease_holder_id = ?");
                        sql.append(",modify_date = " + getCurrentUTCDateFunction());
                        sql.append(",entry_status = 1");
                    }

                    // ORACLE: order in an inner query, limit by ROWNUM outside
                    else if ( dbType == DatabaseType.ORACLE )
                    {
                        sql.append("UPDATE " + baseTableName);
                        sql.append(" SET held_until_date = " +
                                    getLeaseUTCDurationFunction());
                        sql.append(", lease_holder_id = ?");
                        sql.append(",modify_date = " + getCurrentUTCDateFunction());
                        sql.append(",entry_status = 1");

                        // sub-query begin
                        sql.append(" WHERE object_id IN(SELECT object_id FROM (");
                        sql.append("SELECT object_id FROM " + baseTableName);
                        sql.append(" WHERE (" + getCurrentUTCDateFunction() +
                                   " > held_until_date");
                        sql.append(" OR held_until_date IS NULL)" +
                                   whereEntryStatus);
                        // Oracle form: ROWNUM is assigned before ORDER BY is applied, so the
                        // ordering is done in the inner query and ROWNUM limits it outside. This
                        // keeps the lowest maxObjects eligible ids.
                        sql.append(" ORDER BY object_id) WHERE ROWNUM <= " +
                                   maxObjects + ")");
                    }

                    // MS SQL Server
                    else // DatabaseType.MSSQL (must be)
                    {
                        // Any other database type ends at this assertion. The SQL Server form puts
                        // a top-N sub-select, ordered by object_id, inside the IN clause.
                        _assert( dbType == DatabaseType.MSSQL,
                                 "(dbType == DatabaseType.MSSQL)" );

                        // update string
                        sql.append("UPDATE " + baseTableName);
                        sql.append(" SET held_until_date = " +
                                    getLeaseUTCDurationFunction());
                        sql.append(", lease_holder_id = ?");
                        sql.append(",modify_date = " + getCurrentUTCDateFunction());
                        sql.append(",entry_status = 1");

                        // sub-query begin
                        sql.append(" WHERE object_id IN(SELECT ");
                          sql.append(getSelectTopN(dbContext,maxObjects) + " ");
                        sql.append("object_id FROM " + baseTableName);
                        sql.append(" WHERE (" + getCurrentUTCDateFunction() +
                                   " > held_until_date");
                        sql.append(" OR held_until_date IS NULL)" +
                                   whereEntryStatus);
                        sql.append(" ORDER BY object_id)");

                    }

                    // Only the batch id is bound here; the row limit and the date expressions are
                    // already written into the SQL text.
                    Object[] params = new Object[1];
                    params[0] = batchId;

                    // update queue table rows
                    if ( this.pchBaseTableQueryUpdates != null )
                        this.pchBaseTableQueryUpdates.start();
                    // The update count is the size of the claim. The claimed rows are then found
                    // by their lease holder rather than by an id list.
                    rows = dbUpdateCount(dbContext,sql.toString(),params,true);
                    if ( lg ) logger.traceDetail("updated " + rows + " rows");
                    if ( this.pchBaseTableQueryUpdates != null )
                            this.pchBaseTableQueryUpdates.stop(true);

                    // close connection, this commits the claimed batch
                    // before it is read back
                    dbContext.close();
                    // Cleared once closed, so no later step in this method reuses the closed
                    // context.
                    dbContext = null;

                    //  check rowcount
                    if ( rows == 0 )
                    {
                        if ( lg ) logger.traceDetail("no objects obtained " +
                                                     "via direct query");
                        // Nothing was eligible. As in the select scheme, this counts one idle
                        // query and restarts the scan position.
                        this.zeroResultQueries++;

                        Object[] rc = new Object[2];
                        // start over from the lowest object id after an empty query
                        if ( lg ) logger.traceDetail("set lastObjectId to ZERO_ID " +
                                                     "after zero rows");
                        this.lastObjectId = Id.ZERO_ID;
                        rc[0] = -2;
                        rc[1] = null;
                        return rc;
                    }
                    // actual objects come from table query
                    this.zeroResultQueries = 0L;
                    // Reads back the claimed rows by passing batchId together with the
                    // LeaseHolderId property name, -1 in place of a count and no extra filter,
                    // instead of the lastObjectId scan used by the select scheme.
                    Object[] rsvp = queryBaseTable(baseClassName,batchId,
                                                       -1,includeSubclasses,
                                                       selectProperties,
                                                       this.pchBaseTableQueries,
                                                       this.pchObjectsObtained,
                                                       this.pchBaseTableFetching,
                                                       null,
                                                       "LeaseHolderId");
                    if ( rsvp == null )
                    {
                        if ( lg ) logger.traceDetail("unexpected null rsvp " +
                            "return from queryBaseTable, was expecting to " +
                            "obtain " + rows + " objects, via lease " +
                            "holder id = " + batchId );

                        // The rows were leased but could not be read back. They are not handed to
                        // workers and stay held by this batch id until their lease lapses.
                        Object[] rc = new Object[2];
                        rc[0] = -2;
                        rc[1] = null;
                        return rc;
                    }
                    engineObjects =
                        (IndependentlyPersistableObject[]) rsvp[0];
                    highId = (Id) rsvp[1];

                    // assert at least one item remains
                    _assert( engineObjects != null, "engineObjects != null (obtainObjects)" );
                    _assert( engineObjects.length > 0,
                             "engineObjects.length > 0 (obtainObjects" +
                             "obtainObjects)" );
                    _assert( highId != null, "highId != null (obtainObjects)" );

                    // trace base query statistics
                    if ( logger.isModerateTraceEnabled() )
                     {
                         logger.traceModerate(this.pchSweepName + " : " +
                             this.getCmSweepId() + " obtained " +
                             engineObjects.length +
                             " objects from " + baseClassName + " in " +
                             (System.currentTimeMillis() - startTm) +
                             " milliseconds" + ", base Id=" + this.lastObjectId +
                             ", highest Id=" + highId );
                     }
                }

                // common post-processing tasks
                //
                // save last and high object id
                this.highObjectId = highId;
                // Both schemes reach this point. The high id becomes the next scan position, so
                // the select scheme's next call continues above this batch.
                this.lastObjectId = this.highObjectId;

                // count objects fetched from the queue table
                counters.incExaminedCount(engineObjects.length);
                if ( logger.isTimerTraceEnabled() )
                    logger.traceTimer( counters.toTraceString(true) );

                // second element in the array is
                // the list of objects fetched from the base class table
                Object[] rc = new Object[2];
                // The first slot is -2 on every non-deadlock path. Only a successful batch carries
                // objects in the second slot; the empty, lock-failure and mismatch paths leave it
                // null, and a deadlock returns -3.
                rc[0] = -2;
                rc[1] = engineObjects;

                // set objectId to zero if end-of-data is indicated
                if ( engineObjects.length < maxObjects )
                {
                    if ( lg ) logger.traceDetail("set lastObjectId to ZERO_ID " +
                                                 "after end-of-data");
                    // A short batch means the eligible rows ran out before maxObjects. Example:
                    // with maxObjects 500, fetching 320 objects resets the position to ZERO_ID,
                    // while fetching exactly 500 keeps it at the high id.
                    this.lastObjectId = Id.ZERO_ID;
                }
                return rc;
            }
            catch (EngineRuntimeException e)
            {
                if ( lg ) logger.traceDetail("sweep table query threw: " +
                            e.getLocalizedMessage());

                // Only deadlocks are converted; -3 asks the caller to retry. Any other engine
                // error propagates after the finally has closed the connection.
                if ( e.getExceptionCode() ==
                         ExceptionCode.E_DEADLOCK_ERROR )
                {
                    if ( lg ) logger.traceDetail("will retry deadlocked sweep query");

                    Object[] rc = new Object[2];
                    rc[0] = -3;
                    rc[1] = null;
                    return rc;

                }
                throw e;
            }
        }
        finally  // not on dbContext member for obtain objects
        {
            // keep this with the DB connection scope
            closeDBContext(dbContext);
        }

    } // end obtainObjects


    //////////////////////////////////////////////////
    // workers: wait, start
    //////////////////////////////////////////////////
    //
    // records queue table actions for finished workers and processes them,
    // extends the lease of active workers' rows and writes the sweep
    // counters; returns -20 to continue or a delay value
    @Override
	public long waitForWorkers(LinkedList  workers,
                               int         maxWorkers,
                               SweepCounters counters)
    {
        boolean lg = logger.isDetailTraceEnabled();
        if ( lg ) logger.traceDetail(this.pchSweepName + " > waitForWorkers, " +
            "maxWorkers=" + maxWorkers + ", activeWorkers=" + workers.size());

        //  trivial return, if no workers and qtActions.size() == 0
        //
        // after too many empty queries, reset the idle sweep's counters
        // and wait for queue activity
        if ( workers.size() == 0 && qtActions.size() == 0 )
        {
            // Both lists are empty here. The idle streak is counted in obtainObjects and reset
            // once it passes the maximum. Example: with a maximum of 10, the eleventh consecutive
            // empty query triggers the reset; until then -20 is returned so the caller keeps
            // polling.
            if ( this.zeroResultQueries > super.getMaxZeroResultQueries() )
            {
                if ( lg ) logger.traceDetail("no queue activity (" + super.getMaxZeroResultQueries() + ") queries with zero results");
                // Reset first, so the streak restarts from zero even when the update below throws.
                this.zeroResultQueries = 0L;
                // Zeroes the four current counters on the sweep row without touching start_date or
                // epoch_id, so an idle sweep no longer shows the counts from its last activity.
                StringBuffer sql = new StringBuffer(1024);
                sql.append("UPDATE " + getSweepTableName() + " SET ");
                sql.append("modify_date = " + getCurrentUTCDateFunction());
                sql.append(",current_objects_examined = 0,");
                sql.append("current_objects_processed = 0,");
                sql.append("current_objects_deferred = 0,");
                sql.append("current_objects_failed = 0 ");
                sql.append("WHERE object_id = ?");

                Object[] params = new Object[1];
                params[0] = this.getCmSweepId();

                DBContext dbContext = getDBContext();
                try
                {
                    long rows = dbUpdateCount(dbContext,sql.toString(),params,true);
                    if ( rows > 0 )
                        if ( lg ) logger.traceDetail("reset counters for idle queue sweep: " + getCmSweepId());
                }
                finally
                {
                    dbContext.close();
                }
                // return a delay
                return getWaitForQueueActivityDelay();
            }
            // -20 is the continue value described in the method's header comment.
            return -20L;
        }

        // remove finished workers from the workers list
        LinkedList removedWorkers = removeWorkers();


        // declare variables
        int activeWorkers = workers.size();  // only used in trace calls
        if ( lg ) logger.traceDetail(activeWorkers + " active workers");

        // create a queue table actions record for each removed worker
        if (removedWorkers != null)
        {
            // Each finished worker supplies its batch id, the objects it was given, its per-object
            // results and its completion status. addQueueTableActions turns these into zero or
            // more pending actions.
            for (int i=0; i<removedWorkers.size(); i++)
            {
                SweepWorker w = (SweepWorker) removedWorkers.get(i);
                Id sessionId = w.getBatchId();
                IndependentlyPersistableObject[]
                    objects = w.getEngineObjects();
                SweepHandlerResult[] results = w.getResults();
                Object status = w.getCompletionStatus();
                addQueueTableActions(sessionId,status,results,objects,this.qtActions);
            }
        }
        // process the queue table update/delete actions
        if ( this.qtActions.size() > 0 )
        {
            if ( lg ) logger.traceDetail("process queue table update/delete actions");
            // actions that could not be processed are kept for the next call
            LinkedList nextActions = new LinkedList();
            // The loop drains qtActions completely, trying each action once per call on its own
            // connection. Actions that fail go to nextActions and are swapped back in afterwards,
            // keeping their order for the next call.
            while ( this.qtActions.size() > 0 )
            {
                DBContext dbContext = getDBContext();

                try  // close connection
                {
                    SweepQueueAction action =
                        (SweepQueueAction) this.qtActions.removeFirst();
                    // A false result means a lock or a deadlock stopped the action. The whole
                    // action, including any parts already applied, is kept for another try.
                    if (action.isDeleteAction())
                    {
                        if (!processDeleteAction(dbContext,action))
                            nextActions.add(action);
                    }
                    else
                    {
                        if (!processUpdateAction(dbContext,action))
                            nextActions.add(action);
                    }
                }
                finally
                {
                    closeDBContext(dbContext);
                }
            }
            // reinstate the "next actions"
            this.qtActions = nextActions;
        }

        // get the queue table name, base class name
        String baseTableName = getQualifiedBaseTableName();

        // update the lease and held_until data for all of the active workers
        if ( workers.size() > 0 )
        {
            for (int i=0; i<workers.size(); i++)
            {
                SweepWorker w = (SweepWorker) workers.get(i);
                Id holderId = w.getBatchId();
                // A lease is renewed once half its duration has passed since the worker's last
                // renewal. Example: a 600-second lease renews after 300000 ms; 601 seconds also
                // gives 300 seconds because of integer division.
                long leaseDuration = super.getLeaseDurationSeconds();
                long lastUpdate = w.getLastLeaseUpdateTime();

                // check to see if lease update is due
                if ( System.currentTimeMillis() > lastUpdate +
                        (leaseDuration /2L * 1000L) )
                {
                    if ( lg ) logger.traceDetail("advance the lease on the " +
                            "queue rows for lease holder=" + holderId +
                            ", lease expires in " + (( lastUpdate / 1000L +
                            leaseDuration) - (System.currentTimeMillis() / 1000L)) +
                            " seconds");

                    // update queue table rows using the holder id
                    StringBuffer sql = new StringBuffer(1024);
                    // Extends every row held by this worker's batch. Neither entry_status nor
                    // lease_holder_id is touched.
                    sql.append("UPDATE " + baseTableName);
                    sql.append(" SET held_until_date = " +
                               getLeaseUTCDurationFunction());
                    sql.append(",modify_date = " + getCurrentUTCDateFunction());
                    sql.append(" WHERE lease_holder_id = ?");

                    Object[] params = new Object[1];
                    params[0] = holderId;

                    // lease update method
                    long rows = 0;
                    DBContext dbContext = getDBContext();
                    try
                    {
                        // lock the sweep control row, will throw on deadlock
                        //
                        if ( !lockControlRow(dbContext,baseTableName,false) )
                        {
                            if ( lg ) logger.traceDetail("counldn't lock " +
                                                         "the control row, will retry");

                            // This early return skips the remaining workers and the counter write.
                            // This worker's renewal time is not reset, so its renewal is due again
                            // on the next call.
                            return this.getWaitForWorkersShortDelay();
                        }
                        if ( this.pchLeaseExtended != null )
                            this.pchLeaseExtended.start();
                        rows = dbUpdateCount(dbContext,sql.toString(),params,true);

                        if ( this.pchLeaseExtended != null )
                            this.pchLeaseExtended.stop(true);
                        if ( rows > 0 )
                        {
                            if ( logger.isModerateTraceEnabled() )
                                logger.traceModerate(this.pchSweepName + " : " +
                                    this.getCmSweepId() + " advanced the lease on " +
                                    rows + " rows");
                        }
                        else if ( lg ) logger.traceDetail("lease update, " +
                            "sweepId=" + this.getCmSweepId() +
                            ", didn't update any rows, leaseHolder=" +
                            holderId +
                            ", the batch may have already been processed");
                    }
                    catch (EngineRuntimeException e)
                    {
                        if ( lg ) logger.traceDetail("sweep table update threw: " +
                                    e.getLocalizedMessage());

                        if ( e.getExceptionCode() ==
                                 ExceptionCode.E_DEADLOCK_ERROR )
                        {
                            if ( lg ) logger.traceDetail("will wait and retry deadlocked sweep update");
                            // The same retry path as a refused lock: the renewal is left due and
                            // the caller waits the short delay.
                            return this.getWaitForWorkersShortDelay();
                        }
                        throw e;
                    }
                    finally
                    {
                        closeDBContext(dbContext);
                    }

                    // update worker state
                    w.resetLastLeaseUpdateTime();

                } // end if lease update due
            } // end iterate over active workers
        } // end if active workers > 0

        // generate sql update and update sweep perf table
        String countersText = counters.getSQLUpdateText(true);
        if ( lg ) logger.traceDetail("counters=" + countersText);
        // The counters give a SET fragment, or null when there is nothing to write. endSweep
        // asserts that the same call with false yields null.
        if ( countersText != null )
        {
            StringBuffer sql = new StringBuffer(1024);
            sql.append("UPDATE " + getSweepTableName() + " SET " +
                    countersText);
            sql.append(",modify_date = " + getCurrentUTCDateFunction());
            sql.append(" WHERE object_id = ?");

            Object[] params = new Object[1];
            params[0] = this.getCmSweepId();

            long rows = 0;
            DBContext dbContext = getDBContext();

            try  // lock/finally
            {
                // lock the sweep control row, will throw on deadlock
                //
                if ( !lockControlRow(dbContext,baseTableName,false) )
                {
                    if ( lg ) logger.traceDetail("counldn't lock " +
                                                 "the control row, will wait");

                    // A refused lock leaves the counters untouched, so their values are written on
                    // a later call.
                    return this.getWaitForWorkersShortDelay();
                }
                if ( this.pchCounterUpdates != null )
                    this.pchCounterUpdates.start();
                rows = dbUpdateCount(dbContext,sql.toString(),params,true);
                if ( rows > 0 )
                {
                    if ( this.pchCounterUpdates != null )
                        this.pchCounterUpdates.stop(true);
                    if ( lg ) logger.traceDetail("updated the counters");
                    if ( logger.isModerateTraceEnabled() )
                        logger.traceModerate(this.pchSweepName + " : " +
                            this.getCmSweepId() + " updated " +
                            counters.toTraceString(true));
                    // Counters are cleared after a successful write, so each later write carries
                    // only the activity since this one.
                    counters.reset();  // reset counters for next set
                }
                else
                {
                    // the sweep row may have been deleted
                    //
                    logger.traceDetail("didn't update the counters, " +
                                       "sweep row may have been deleted, resetting " +
                                       "the counters to avoid this update");
                    // Cleared even though nothing was written, so a missing sweep row does not
                    // make every later call repeat the same failing update.
                    counters.reset();
                }
            }
            catch (EngineRuntimeException e)
            {
                if ( lg ) logger.traceDetail("sweep table update threw: " +
                            e.getLocalizedMessage());

                if ( e.getExceptionCode() ==
                         ExceptionCode.E_DEADLOCK_ERROR )
                {
                    if ( lg ) logger.traceDetail("will wait and retry deadlocked sweep update");
                    return this.getWaitForWorkersShortDelay();
                }
                throw e;
            }
            finally
            {
                closeDBContext(dbContext);
            }
        }

        // A free slot returns -20 so the caller can obtain and start another batch; with every
        // slot busy the caller waits the configured delay. Example: maxWorkers 4 with 3 active
        // returns -20, while 4 active returns the delay.
        if ( maxWorkers > workers.size() )
        {
            if ( lg ) logger.traceDetail("returning wfwContinue, " +
                (maxWorkers - workers.size()) + " free workers");

            return -20L;
        }
        else
        {
            if ( lg ) logger.traceDetail("no free worker, returning wfw delay");

            return getWaitForWorkersDelay();
        }

    } // end waitForWorkers



    ///////////////////////////////////////////////////////////
    // start workers
    ///////////////////////////////////////////////////////////
    //
    // use sweep handler interface to start a thread to do the work,
    // manage the appropriate data structures
    @Override
	public void startWorkers(LinkedList      workers,
                             SweepHandler[]  handlers,
                             Object[]        policies,
                             IndependentlyPersistableObject[]
                                             objects,
                             Id              batchId)
    {
        boolean lg = logger.isDetailTraceEnabled();
        // Worker creation is delegated to the base class. The batch id given here is what
        // waitForWorkers later reads back as the lease_holder_id for lease renewals and result
        // actions.
        if ( lg ) logger.traceDetail(this.pchSweepName + " > startWorkers, " +
            "handlers=" + handlers.length + ", batchId=" + batchId);

        // create a worker thread and push it into the workers
        super.startWorker(workers,policies,objects,batchId,
                          handlers,pchSweepName,this);

    } // end startWorkers


    ///////////////////////////////////////////////////////////
    // end sweep - end of object scope
    ///////////////////////////////////////////////////////////
    //
    @Override
	public long endSweep(boolean        endOfData,
                         LinkedList     workers,
                         SweepCounters  counters)
    {
        boolean lg = logger.isDetailTraceEnabled();
        if ( lg ) logger.traceDetail(this.pchSweepName + " > endSweep (queue sweep just returns finished)");

        // assert that counters are zero
        _assert( counters.getSQLUpdateText(false) == null,
                 "counters.getSQLUpdateText() == null)" );

        if ( logger.isSummaryTraceEnabled() )
            logger.traceSummary( "Sweep is out of scope " + this.pchSweepName + " : " +
                           this.getCmSweepId() + " : " + this.getSweepEndState() );
        // Queue sweeps have no end-of-scope work beyond tracing. The assertion above requires that
        // all counters were already written and reset, and -10 is returned unconditionally.
        return -10L;

    } // end endSweep



    ///////////////////////////////////////////////////////////
    // end of sweep report
    ///////////////////////////////////////////////////////////
    //
    // NOT FOR QUEUE SWEEPS
    //
    @Override
	public void endSweepReport()
    {
        // A queue sweep has no end report; a call only logs a warning.
        logger.warn(this.pchSweepName + " > unexpected call to queue sweep endSweepReport");

    } // end endSweepReport


    //////////////////////////////////////////////////
    // outside of timeslot block update to zero counters
    // supplies last timeslot counters
    //////////////////////////////////////////////////
    //
    @Override
	public void outsideOfTimeslotUpdate(SweepCounters counters)
    {
        // no special processing for queue sweeps
        return;

    } // end outsideOfTimeslotUpdate

    // end abstract method implementations






    //////////////////////////////////////////////////
    // internal methods
    //////////////////////////////////////////////////
    //
    // any time a queue table item is inserted,
    // take this opportunity to re-run the queue sweep without waiting
    // for its next scheduled time interval.
    //
    /**
     * notifyQueueInsert
     *
     */
    @Override
    public void notifyQueueInsert()
    {
        boolean lg = logger.isDetailTraceEnabled();
        if ( lg )  // detail
            logger.traceDetail("notifyQueueInsert");

        // No rerun is requested while the sweep is ending. Otherwise the task manager is asked to
        // run this sweep at once rather than at its next interval.
        if ( !isEnding() )  // no rerun during sweep stop
            TaskManager.runTaskNow(this);

    } // end notifyQueueInsert


    /**
     * insertControlRow
     *
     * @param baseTableName = String
     * @return boolean
     */
    private boolean insertControlRow(DBContext   dbContext,
                                     String      baseTableName)
                                     throws Throwable
    {
        boolean lg = logger.isDetailTraceEnabled();
        if ( lg ) logger.traceDetail("insertControlRow, " +
                                     "baseTableName=" + baseTableName);
        // see if the control row exists
        //
        StringBuffer sql = new StringBuffer(1024);
        // The control row is the queue-table row keyed by Id.ZERO_ID. If it already exists nothing
        // is written, so repeated starts insert nothing.
        sql.append("SELECT object_id FROM " + baseTableName);
        sql.append(" WHERE object_id = ?");
        //
        // parameterization
        Object[] params = new Object[1];
        params[0] = Id.ZERO_ID;

        long rows = dbSelectCount(dbContext,sql.toString(),params,true);
        if ( rows > 0 )
        {
            if ( lg ) logger.traceDetail("queue table control " +
                                 "already exists");
            return true;
        }

        // must create it ...
        //
        StringBuffer insertSql = new StringBuffer(1024);
        // Only the key columns, a zero epoch and held_until_date are set. The far-future held date
        // keeps the row out of every claim, because each claim query requires the current time to
        // be past held_until_date or the date to be null.
        insertSql.append("INSERT INTO " + baseTableName);
        insertSql.append(" (object_id, object_class_id, home_id, " +
                         "epoch_id, held_until_date) ");
        insertSql.append("VALUES (?, ?, ?, 0, ?)");

        //
        // parameterization
        Object[] insertParams = new Object[4];
        insertParams[0] = Id.ZERO_ID;
        insertParams[1] = Id.ZERO_ID;
        insertParams[2] = Id.ZERO_ID;
        insertParams[3] = new Date(SweepExecutorQueue.permanentHeldUntilDateMs);

        try
        {
            rows = dbUpdateCount(dbContext,insertSql.toString(),
                                 insertParams,true);
            if ( rows > 0 )
            {
                if ( logger.isModerateTraceEnabled() )
                    logger.traceModerate("Inserted queue control " +
                        "row for table=" + baseTableName);
                return true;
            }
            else
                logger.error("Failed to insert the control row " +
                    "(unexpected 0 rows), sweep not started");
        }
        catch (EngineRuntimeException e)
        {
            // A unique-key violation means another caller inserted the row between the check and
            // this insert. This call returns false and the sweep is not started now; any other
            // error is logged and rethrown.
            if (e.getExceptionCode() == ExceptionCode.DB_NOT_UNIQUE)
            {
                if ( lg ) logger.traceDetail("control row insert " +
                                             "failed (not unique) sweep not started");
                return false;
            }
            else
            {
                logger.error("Failed to insert the queue table control " +
                             "row, table=" + baseTableName,e);
                throw e;
            }
        }
        // Reached only when the insert reported zero rows.
        return false;

    } // end insertControlRow


    /**
     * lockControlRow
     *
     * @param baseTableName = String
     * @param readFlag = boolean
     * @return boolean
     */
    private boolean lockControlRow(DBContext    dbContext,
                                   String       baseTableName,
                                   boolean      readFlag)
    {
        boolean lg = logger.isDetailTraceEnabled();
        //
        // Get/validate sweep table serialization
        //
        int queueTableSerializationLevel =
            super.getQueueTableSerializationLevel();
        // An unknown level is treated as level 2, the strictest one, rather than rejected.
        if ( queueTableSerializationLevel != SweepExecutorQueue.serializeNone &&
             queueTableSerializationLevel != SweepExecutorQueue.serializeDeleteUpdate &&
             queueTableSerializationLevel != SweepExecutorQueue.serializeAll )
            queueTableSerializationLevel = SweepExecutorQueue.serializeAll;

        if ( queueTableSerializationLevel == SweepExecutorQueue.serializeNone )
        {
            if ( lg ) logger.traceDetail("serializationLevel is none, not locking");
            return true;
        }
        // Level 1 skips the lock only for reads. obtainObjects is the one caller passing true, so
        // at this level batch claims run unlocked while deletes, updates, lease renewals and
        // counter writes still lock.
        if ( queueTableSerializationLevel == SweepExecutorQueue.serializeDeleteUpdate &&
             readFlag )
        {
            if ( lg ) logger.traceDetail("serializationLevel is update and readFlag is true, not locking");
            return true;
        }

        if ( lg ) logger.traceDetail("lockControlRow, baseTableName=" + baseTableName);



        // select statement will result in a locked row
        //
        // some databases need the FOR UPDATE clause right after the
        // FROM clause instead of at the end
        boolean beforeWhere = getForUpdateBeforeWhere();

        // assemble the query string
        //
        StringBuffer sql = new StringBuffer(1024);
        // A SELECT with the database's FOR UPDATE clause locks the control row until the
        // connection's transaction ends, so executors sharing the queue table take turns here. The
        // clause goes before or after the WHERE condition as getForUpdateBeforeWhere requires.
        sql.append("SELECT 1 FROM " + baseTableName);
        if ( beforeWhere )
            sql.append(" " + getForUpdateClause());
        sql.append(" WHERE object_id = ?");
        if ( !beforeWhere )
            sql.append(" " + getForUpdateClause());
        //
        // parameterization
        Object[] params = new Object[1];
        params[0] = Id.ZERO_ID;

        // select for update call, includes misc counter and performance calls
        try
        {
            if ( this.pchSweepTableLocks != null )
                this.pchSweepTableLocks.start();
            long rows = dbSelectCount(dbContext,sql.toString(),params,false);
            if ( this.pchSweepTableLocks != null )
                this.pchSweepTableLocks.stop(true);
            if ( rows < 1 )
            {
                // Zero rows means the control row is gone, which no retry can repair, so it is
                // reported as an error instead of a false result.
                logger.error("the queue sweep control row is missing: " + baseTableName);

                // commit any open connection
                dbContext.commitConnection();

                // throw here terminates the sweep
                throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED);
            }
            if ( lg ) logger.traceDetail("locked the control row");
            return true;


        }
        catch (EngineRuntimeException e)
        {
            if ( lg ) logger.traceDetail("queue table lock select threw: " +
                                         e.getLocalizedMessage());

            if (e.getExceptionCode() ==
                    ExceptionCode.E_DEADLOCK_ERROR)
            {
                if ( lg ) logger.traceDetail("will wait and retry deadlocked " +
                                             "sweep queue lock select");
                // False is returned only on deadlock, and every caller treats it as try again
                // later. obtainObjects returns -2, waitForWorkers returns its short delay, and the
                // action methods return false so the action is requeued.
                return false;
            }
            else throw e;
        }

    } // end lockControlRow


    /**
     * processDeleteAction
     *
     * @param dbContext = DBContext
     * @param action = SweepQueueAction
     * @return boolean
     */
    private boolean processDeleteAction(DBContext          dbContext,
                                        SweepQueueAction   action)
    {
        boolean lg = logger.isDetailTraceEnabled();
        if ( lg ) logger.traceDetail("processDeleteAction, action=" +
                                     action.toString());

        // get the queue table name, base class name
        String baseTableName = getQualifiedBaseTableName();
        Id batchId = action.getBatchId();

        // action delete by batch id?
        if ( action.getByBatchId() )
        {
            if ( lg ) logger.traceDetail("delete by batchId=" + batchId);

            // lock the sweep control row, return FALSE
            // if lock could not be obtained
            //
            if ( !lockControlRow(dbContext,baseTableName,false) )
            {
                return false;
            }
            StringBuffer sql = new StringBuffer(1024);
            // Deletes every row still leased by the batch. addQueueTableActions creates this form
            // only when every result in the batch was PROCESSED.
            sql.append("DELETE FROM " + baseTableName);
            sql.append(" WHERE lease_holder_id = ?");

            Object[] params = new Object[1];
            params[0] = batchId;

            // return false on deadlock so that the action is retried
            try
            {
                if ( this.pchDeletesByHolder != null )
                    this.pchDeletesByHolder.start();
                long rows = dbUpdateCount(dbContext,sql.toString(),params,true);
                if ( this.pchDeletesByHolder != null )
                    this.pchDeletesByHolder.stop(true);
                if ( this.pchQueRowsDeletedByHolder != null )
                    this.pchQueRowsDeletedByHolder.recordEvent((int)rows);
                if ( logger.isModerateTraceEnabled() )
                    logger.traceModerate(this.pchSweepName + " : " +
                        this.getCmSweepId() + " deleted " + rows +
                        " rows from " + baseTableName + " by lease_holder_id" );
                return true;
            }
            catch (EngineRuntimeException e)
            {
                if ( lg ) logger.traceDetail("queue table delete threw: " +
                                             e.getLocalizedMessage());

                if ( e.getExceptionCode() ==
                         ExceptionCode.E_DEADLOCK_ERROR )
                {
                    if ( lg ) logger.traceDetail("will wait and retry " +
                                                 "deadlocked sweep queue delete");
                    return false;
                }
                throw e;
            }
        } // end if by batchId

        // else by objectId
        if ( lg ) logger.traceDetail("delete by objectId (batchId=" +
                                     batchId + ")");

        // loop over delete actions by object id
        int count = action.getActionCount();
        long rowsDeleted = 0;
        // Each object gets its own lock and delete. If a later one fails, the method returns false
        // and the whole action is retried; the deletes that already ran then match zero rows,
        // because those rows are gone.
        for (int i=0; i<count; i++)
        {
            // lock the sweep control row, return FALSE
            // if lock could not be obtained
            //
            if ( !lockControlRow(dbContext,baseTableName,false) )
            {
                return false;
            }

            StringBuffer sql = new StringBuffer(1024);
            sql.append("DELETE FROM " + baseTableName);
            // Requiring the batch's lease_holder_id as well as object_id leaves alone a row that
            // was re-leased to a later batch after this lease lapsed.
            sql.append(" WHERE object_id = ? AND lease_holder_id = ?");

            Object[] params = new Object[2];
            params[0] = action.getObjectId(i);
            params[1] = batchId;

            // call control row methods
            try
            {
                // delete always with lease id condition
                if ( this.pchDeletesById != null )
                    this.pchDeletesById.start();
                long rows = dbUpdateCount(dbContext,sql.toString(),params,true);
                if ( this.pchDeletesById != null )
                    this.pchDeletesById.stop(true);
                if ( this.pchQueRowsDeletedById != null )
                    this.pchQueRowsDeletedById.recordEvent((int)rows);
                rowsDeleted += rows;
                if ( lg ) logger.traceDetail("deleted " + rows + " rows from " +
                                    baseTableName + " by object_id: " +
                                    action.getObjectId(i));
            } // end try/catch each sql delete
            catch (EngineRuntimeException e)
            {
                if ( lg ) logger.traceDetail("queue table delete threw: " +
                                             e.getLocalizedMessage());

                if ( e.getExceptionCode() ==
                         ExceptionCode.E_DEADLOCK_ERROR )
                {
                    if ( lg ) logger.traceDetail("will wait and retry " +
                                                 "deadlocked sweep queue delete");
                    return false;
                }
                throw e;
            }
        } // end for loop over delete actions
        if ( logger.isModerateTraceEnabled() )
            logger.traceModerate(this.pchSweepName + " : " +
                this.getCmSweepId() + " deleted " + rowsDeleted  +
                " rows from " + baseTableName + " by object_id");
        return true;

    } // end processDeleteAction


    /**
     * processUpdateAction
     *
     * @param action = SweepQueueAction
     * @return boolean
     */
    private boolean processUpdateAction(DBContext           dbContext,
                                        SweepQueueAction    action)
    {
        boolean lg = logger.isDetailTraceEnabled();
        if ( lg ) logger.traceDetail("processUpdateAction, action=" +
                                      action.toString());

        // get the queue table name, base class name
        String baseTableName = getQualifiedBaseTableName();
        Id batchId = action.getBatchId();

        // action update by batch id?
        if ( action.getByBatchId() )
        {
            boolean deferralBatch = action.isDeferralBatch();
            if ( lg ) logger.traceDetail("update by batchId=" + batchId +
                ", deferral=" + deferralBatch);

            long retrySeconds = 0;
            // A by-batch update comes either from a batch deferred as a whole or from a worker
            // exception. Deferrals wait their requested seconds; for exceptions
            // computeHeldUntilSeconds derives the wait from the sweep's consecutive failure count,
            // the retry interval and the retry maximum.
            if (deferralBatch)
            {
                retrySeconds = action.getBatchDeferralSeconds();
            }
            else
            {
                retrySeconds =
                    computeHeldUntilSeconds(action.getSweepFailureCount(),
                                            super.getRetryWaitIntervalSeconds(),
                                            super.getQueueRetryWaitMax());
            }

            // lock the sweep control row, return FALSE
            // if lock could not be obtained
            //
            if ( !lockControlRow(dbContext,baseTableName,false) )
            {
                return false;
            }
            StringBuffer sql = new StringBuffer(1024);
            // Every row of the batch gets status 2 and the same reason and hold time.
            // failure_count is not raised here, and deferral_count is raised only for deferrals.
            sql.append("UPDATE " + baseTableName);
            sql.append(" SET last_failure_reason = ?");
            sql.append(", entry_status = 2"); // 2 = error status
            sql.append(", held_until_date = " +
                        getUTCDurationFunction(dbContext,retrySeconds));
            sql.append(",epoch_id = epoch_id + 1, modify_date = " +
                        getCurrentUTCDateFunction());
            if (deferralBatch)
                sql.append(", deferral_count = coalesce(deferral_count,0) + 1");
            sql.append(" WHERE lease_holder_id = ?");

            // Placeholders are bound in text order: first the reason, then the lease holder.
            Object[] params = new Object[2];
            params[0] = action.getBatchReasonCode();
            params[1] = batchId;

            // call control row methods
            try
            {
                if ( this.pchUpdatesByHolder != null )
                    this.pchUpdatesByHolder.start();
                long rows = dbUpdateCount(dbContext,sql.toString(),params,true);
                if ( this.pchUpdatesByHolder != null )
                    this.pchUpdatesByHolder.stop(true);
                if ( this.pchQueRowsUpdatedByHolder != null )
                    this.pchQueRowsUpdatedByHolder.recordEvent((int)rows);
                if ( lg ) logger.traceDetail("updated " + rows + " " +
                    baseTableName + " rows by batch_id: " + batchId);
                return true;
            }
            catch (EngineRuntimeException e)
            {
                if ( lg ) logger.traceDetail("queue table update threw: " +
                                             e.getLocalizedMessage());

                if ( e.getExceptionCode() ==
                            ExceptionCode.E_DEADLOCK_ERROR )
                {
                    if ( lg ) logger.traceDetail("will wait and retry " +
                                                 "deadlocked sweep queue update");
                    return false;
                }
                throw e;
            }
        } // end if by batchId

        // else by objectId
        //
        int count = action.getActionCount();
        if ( lg ) logger.traceDetail("update by objectId (batchId=" + batchId + ")" +
            ", objects to update=" + count);

        // loop over update actions by object id, locking the control
        // row for each one; return false if a lock or update must be retried
        long rowsUpdated = 0;
        for (int i=0; i<count; i++)
        {
            // lock the sweep control row, return FALSE
            // if lock could not be obtained
            //
            if ( !lockControlRow(dbContext,baseTableName,false) )
            {
                return false;
            }

            StringBuilder sql = new StringBuilder(1024);
            Object[] params = null;

            sql.append("UPDATE " + baseTableName);
            // A deferral raises deferral_count, clears last_failure_reason and leaves
            // failure_count alone, so deferring never moves an object toward MaximumFailures.
            if (action.getIsDeferral(i))
            {
                sql.append(" SET deferral_count = coalesce(deferral_count,0) + 1, ");
                sql.append("last_failure_reason = null");
                sql.append(", entry_status = 2"); // 2 = error status
                    sql.append(", held_until_date = " +
                                getUTCDurationFunction(dbContext,action.getHeldUntilSeconds(i)));
                if (action.getDeferralData(i) != null)
                    sql.append(", deferral_data = ? ");
                sql.append(",epoch_id = epoch_id + 1, modify_date = " +
                           getCurrentUTCDateFunction());
                sql.append(" WHERE object_id = ? AND lease_holder_id = ?");
                // The optional deferral_data placeholder sits before the WHERE clause, so when
                // present it is bound first, as {data, objectId, batchId}; otherwise the params
                // are {objectId, batchId}.
                if (action.getDeferralData(i) != null)
                {
                    params = new Object[3];
                    params[0] = action.getDeferralData(i);
                    params[1] = action.getObjectId(i);
                    params[2] = batchId;
                }
                else
                {
                    params = new Object[2];
                    params[0] = action.getObjectId(i);
                    params[1] = batchId;
                }
            }
            else // sweep failure count
            {
                // A failure always raises failure_count, the value that addQueueTableActions reads
                // back as FailureCount and compares with MaximumFailures.
                sql.append(" SET failure_count = failure_count + 1, ");
                sql.append("last_failure_reason = ?");
                boolean setDisableRetryMode = action.getDisableRetryFlag(i);
                if ( setDisableRetryMode )
                {
                    // Status 3 together with the permanent held date excludes the row from every
                    // claim query. The date is bound as a parameter rather than computed in SQL.
                    sql.append(", entry_status = 3"); // 3 = fatal
                    sql.append(", held_until_date = ?");
                }
                else // normal handling
                {
                    sql.append(", entry_status = 2"); // 2 = error status
                        sql.append(", held_until_date = " +
                                    getUTCDurationFunction(dbContext,action.getHeldUntilSeconds(i)));
                }
                sql.append(",epoch_id = epoch_id + 1, modify_date = " +
                            getCurrentUTCDateFunction());
                sql.append(" WHERE object_id = ? AND lease_holder_id = ?");

                // if disableRetry
                if ( setDisableRetryMode )
                {
                    // Parameter order follows the text: reason, permanent date, object id, batch
                    // id. Without the flag the date placeholder is absent and the array holds
                    // three entries.
                    params = new Object[4];
                    params[0] = action.getReasonCode(i);
                    params[1] = new Date(SweepExecutorQueue.permanentHeldUntilDateMs);
                    params[2] = action.getObjectId(i);
                    params[3] = batchId;
                }
                else
                {
                    params = new Object[3];
                    params[0] = action.getReasonCode(i);
                    params[1] = action.getObjectId(i);
                    params[2] = batchId;
                }
            }

            // call control row methods
            try
            {
                // update queue table rows
                if ( this.pchUpdatesById != null )
                    this.pchUpdatesById.start();
                long rows = dbUpdateCount(dbContext,sql.toString(),params,true);
                if ( this.pchUpdatesById != null )
                    this.pchUpdatesById.stop(true);
                if ( this.pchQueRowsUpdatedById != null )
                    this.pchQueRowsUpdatedById.recordEvent((int)rows);
                rowsUpdated += rows;
                if ( lg ) logger.traceDetail("updated " + rows + " " + baseTableName +
                                " rows by object_id: " + action.getObjectId(i));

            } // end try/catch each sql
            catch (EngineRuntimeException e)
            {
                if ( lg ) logger.traceDetail("queue table delete threw: " +
                                             e.getLocalizedMessage());

                if ( e.getExceptionCode() ==
                            ExceptionCode.E_DEADLOCK_ERROR )
                {
                    if ( lg ) logger.traceDetail("will wait and retry " +
                                                 "deadlocked sweep queue delete");
                    return false;
                }
                throw e;
            }
        } // end for loop over update actions
        if ( logger.isModerateTraceEnabled() )
            logger.traceModerate(this.pchSweepName + " : " +
                this.getCmSweepId() + " updated " + rowsUpdated + " " +
                baseTableName + " rows by object_id");
        return true;

    } // end processUpdateAction


    /**
     * addQueueTableActions
     *
     * @param batchId         = Id
     * @param workerStatus    = Object
     * @param results         = SweepHandlerResult[]
     * @param objects         = IndependentlyPersistableObject[]
     * @param actions         = LinkedList
     */
    private void addQueueTableActions(Id                           batchId,
                                      Object                       workerStatus,
                                      SweepHandlerResult[]         results,
                                      IndependentlyPersistableObject[]
                                                                   objects,
                                      LinkedList                   actions)
    {
        boolean lg = logger.isDetailTraceEnabled();
        if ( lg ) logger.traceDetail("getQueueTableActions, batchId=" + batchId);

        // did the worker end with an exception?
        if ( workerStatus != null &&
             workerStatus instanceof Throwable )
        {
            // increment the consecutive exception count
            int sweepFailureCount =
                super.incrementExceptionCount();

            // get the reason code
            Throwable t = (Throwable) workerStatus;
            // A worker that ended with a Throwable gets a single by-batch update carrying the
            // Throwable's text and the sweep-wide consecutive exception count. Its results, if
            // any, are not inspected.
            String reasonCode = t.toString();

            if ( lg ) logger.traceDetail("worker reported an exception, " +
                "reason: " + reasonCode + ", sweepFailureCount=" +
                sweepFailureCount);

            // add an update action by batchId
            SweepQueueAction action =
                new SweepQueueAction(batchId,reasonCode,sweepFailureCount);
            actions.add(action);

            // no further processing
            return;
        }

        // if there aren't any status objects then there are no actions to take
        if ( results == null || results.length == 0 )
        {
            if ( lg ) logger.traceDetail("results array is null/empty, no actions to add");
            return;
        }
        int totalCnt = 0;
        int deleteCnt = 0;
        int updateCnt = 0;
        int identicalDeferCnt = 0;
        // A placeholder until a deferral is seen. It is set only from the first result, so later
        // deferrals are compared against the first result's seconds.
        int deferSeconds = -54321;
        String deferReason = null;

        // pre-scan results
        _assert( batchId != null, "batchId != null (getQueueTableActions)" );
        // got a result array, reset exception counter
        super.resetExceptionCount();
        // The pre-scan counts outcomes to choose between a single by-batch action and per-object
        // actions. Null entries are skipped and leave totalCnt below results.length, which rules
        // out both by-batch forms.
        for (int i=0;i<results.length;i++)
        {
            SweepHandlerResult r = results[i];
            if ( r != null )
            {
                totalCnt++;
                int status = r.get();
                switch (status)
                {
                    case SweepHandlerResult.IGNORED: // no action
                        break;
                    case SweepHandlerResult.PROCESSED: // delete
                        deleteCnt++;
                        break;
                    case SweepHandlerResult.FAILED: // retry
                    case SweepHandlerResult.FAILED_NO_RETRY: // permanent failure
                        updateCnt++;
                        break;
                    case SweepHandlerResult.DEFERRED: // deferral
                        updateCnt++;
                        // Only the first result defines the reference deferral. Example: if
                        // results[0] defers 60 s with reason R and no data, a later result
                        // deferring 60 s with no data and reason r counts as identical (case is
                        // ignored); 30 s, or any deferral data, does not.
                        if ( i == 0 )
                        {
                            deferSeconds = r.getDeferralSeconds();
                            deferReason = r.getMessage();
                            // deferral data prevents a batch update
                            if (r.getDeferralData() == null)
                                identicalDeferCnt++;
                        }
                        else if ( r.getDeferralSeconds() == deferSeconds &&
                                  r.getDeferralData() == null &&
                                  sameReason(r.getMessage(),deferReason) )
                        {
                            identicalDeferCnt++; // identical for defer action
                        }
                        break;
                    default:
                        // An unknown status is logged and counted only in totalCnt, so it also
                        // rules out the by-batch forms.
                        logger.error("Invalid SweepHandlerResult status [" +
                                     status + "] detected for queue sweep " +
                                     this.getCmSweepId() + " object=" +
                                     objects[i].getObjectReference());
                } // end switch
            } // end if status object is not null
        } // end for loop to determine counts
        if ( lg ) logger.traceDetail("totalCnt=" + totalCnt +
                            ", deleteCnt=" + deleteCnt + ", updateCnt=" + updateCnt);

        // nothing to delete or update
        if ( deleteCnt == 0 && updateCnt == 0 )
        {
            // Every result was IGNORED or unknown, so nothing changes. The rows keep entry_status
            // 1 and become claimable again once their lease lapses.
            return;
        }

        // delete action - by batch?
        if ( results.length == totalCnt &&
             totalCnt == deleteCnt )
        {
            if ( lg ) logger.traceDetail("add delete action by batchId: " + batchId);
            // Every object was PROCESSED and no entry was null, so one delete by lease_holder_id
            // replaces the per-object deletes. Example: 5 results that are all PROCESSED give a
            // single action.
            SweepQueueAction action =
                new SweepQueueAction(
                    1,
                    batchId,
                    true // delete by batchId
                    );
            actions.add(action);
            // nothing more, return here
            return;
        }
        // update action, deferral case - by batch?
        else if ( results.length == totalCnt &&
                  totalCnt == identicalDeferCnt )
        {
            if ( lg ) logger.traceDetail("add update action by batchId: " + batchId);
            // Every object was deferred identically, so one batch update applies the shared
            // seconds and reason.
            SweepQueueAction action =
                new SweepQueueAction(
                    true, // a deferral
                    batchId,
                    deferSeconds,
                    deferReason
                    );
            actions.add(action);
            // nothing more, return here
            return;
        }
        // addDeleteAction by objectId(s)
        // addUpdateAction by objectId(s)
        //
        SweepQueueAction deleteAction = null;
        SweepQueueAction updateAction = null;
        // The pre-scan guarantees that deleteAction exists whenever a PROCESSED result appears
        // below, and updateAction whenever a FAILED, FAILED_NO_RETRY or DEFERRED one does.
        // Example: 3 PROCESSED and 2 FAILED give one delete action with 3 ids and one update
        // action with 2.
        if ( deleteCnt > 0 )
            deleteAction = new SweepQueueAction(1,
                                                batchId,
                                                false);
        if ( updateCnt > 0 )
            updateAction = new SweepQueueAction(2,
                                                batchId,
                                                false);
        // maximum failure limit from the sweep
        CmQueueSweep sweep = (CmQueueSweep) super.getSweepObject();
        int maximumFailures = sweep.get_MaximumFailures();
        // retry interval
        long retryWaitInterval = super.getRetryWaitIntervalSeconds();
        long retryWaitMax = super.getQueueRetryWaitMax();

        // one status for each object, status may be null
        for (int i=0;i<results.length;i++)
        {
            SweepHandlerResult r = results[i];

            if ( r != null )
            {
                // object id and failure count
                Id objectId = objects[i].getProperties().getIdValue("Id");
                // FailureCount is the value fetched with the batch, before this attempt, so the
                // attempt that just finished is failureCount + 1.
                int failureCount = objects[i].getProperties().getInteger32Value("FailureCount");

                int status = r.get();
                String message = r.getMessage();
                if ( lg ) logger.traceDetail("status=" + status + ", message=" +
                    message + ", failureCount=" + failureCount +
                    ", maximum=" + maximumFailures);
                switch (status)
                {
                    case SweepHandlerResult.PROCESSED: // delete
                        deleteAction.add(objectId);
                        break;
                    case SweepHandlerResult.FAILED: // retry
                        {
                            // held until seconds for a retry
                            long heldUntilSeconds =
                                computeHeldUntilSeconds(failureCount+1,
                                                        retryWaitInterval,
                                                        retryWaitMax);
                            // update action
                            boolean setFailedStatus = false; // failed status?
                            // A MaximumFailures of zero means no limit. Example: with a maximum of
                            // 3, a stored count of 2 gives 3 >= 3 and the object is marked failed,
                            // while a stored count of 1 only schedules a retry.
                            if ( maximumFailures > 0 &&
                                 failureCount + 1 >= maximumFailures )
                            {
                                setFailedStatus = true;
                            }
                            updateAction.add(objectId,
                                             message,
                                             setFailedStatus,
                                             heldUntilSeconds);
                            break;
                        }
                    case SweepHandlerResult.FAILED_NO_RETRY: // permanent failure
                        // A no-retry failure is always marked failed, with zero hold seconds.
                        updateAction.add(objectId,
                                         message,
                                         true /* set failed status */,
                                         0L);
                        break;
                    case SweepHandlerResult.DEFERRED: // deferral
                        // don't increment the failure count for defer
                        updateAction.add(objectId,
                                         r.getDeferralSeconds(),
                                         r.getDeferralData());
                        break;
                    default:
                         break;
                } // end switch statement
            } // end if status object is not null
        } // end forloop assigning actions by objectId
        // add the delete action to the action list
        if (deleteAction != null)
        {
            if ( lg ) logger.traceDetail("add delete action by objectId");
            // The delete action is queued before the update action, and both go after any earlier
            // actions, so waitForWorkers applies them in that order.
            actions.add(deleteAction);
        }
        // add the update action to the action list
        if (updateAction != null)
        {
            if ( lg ) logger.traceDetail("add update action by objectId");
            actions.add(updateAction);
        }
        return;

    } // end addQueueTableActions


    /**
     * sameReason
     *
     * @param v1 = String
     * @param v2 = String
     * @return boolean
     */
    private boolean sameReason(String v1, String v2)
    {
        // NULL to NULL COMPARES AS TRUE!!!
        if (v1 == null && v2 == null)
            return true;
        else if (v1 != null && v2 == null)
            return false;
        else if (v1 == null && v2 != null)
            return false;
        else // both are != null
        {
            // Two non-null reasons match regardless of case; a null matches only another null.
            if (v1.compareToIgnoreCase(v2) == 0)
                return true;
        }
        return false;

    } // end sameReason

} // end public class SweepExecutorQueue
