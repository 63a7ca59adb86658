/*
 * Collects changes to IndexRequests rows for one dispatcher batch into up to three batched
 * DBStatements: upgrade, update and delete. Upgrade sets status to 1 and fills the object, class
 * and audit columns; update sets only status and request time; delete removes the row. Each
 * statement is built on its first use and reused for later rows. Callers add rows through the add
 * methods and then call executeStmtBatch, which runs and closes each statement. closeStmtBatch
 * closes whatever is still open, and the per-kind counters feed the summary string.
 */
package com.fentanix.engine.cbr;

import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.util.Logger;

import java.util.Date;

public class CBRDispatcherBatch
{

    private static Logger logger = Logger.getLogger( CBRDispatcherBatch.class,
                    SubSystem.CBR );

    /**
     * Supplies the connection for each statement, the qualified IndexRequests table name and the
     * SQL function for the current UTC date.
     */
    private DBContext dbcntx = null;

    // We use 3 prepared statements for creating an IndexRequest for
    // each of the
    // operations on an indexArea - a) upgrade (to include text in CBR)
    // b) update
    // c) delete
    private DBStatement upgradeIndexRequestStmt = null;
    private DBStatement updateIndexRequestStmt = null;
    private DBStatement deleteIndexRequestStmt = null;
    /**
     * Per-kind counts of rows added, used only by the summary. executeStmtBatch does not reset
     * them, so they keep growing if rows are added after a flush.
     */
    private int numDeletes = 0;
    private int numUpdates = 0;
    private int numUpgrades = 0;
    /**
     * Caller-supplied number, echoed in the summary only.
     */
    private int batchNum = 0;

    public CBRDispatcherBatch( DBContext dbcntx, int batchNum )
    {
        this.dbcntx = dbcntx;
        this.batchNum = batchNum;
    }

    /**
     * The total is the sum of the three counters. For example, 4 updates, 1 delete and 2 upgrades
     * give "containing 7 index requests".
     */
    String getDispatcherBatchSummary()
    {
        StringBuffer summary = new StringBuffer( "Dispatcher batch # " );
        summary.append( this.batchNum );
        summary.append( " containing " );
        summary.append( this.numUpdates + this.numDeletes + this.numUpgrades );
        summary.append( " index requests resulted in " );
        summary.append( "updates = " );
        summary.append( this.numUpdates );
        summary.append( "; deletes = " );
        summary.append( this.numDeletes );
        summary.append( "; upgrades = " );
        summary.append( this.numUpgrades );
        return summary.toString();
    }

    // create a row for upgrading legacy content (non-CBR)
    void addStmtUpgradeIndexRequest( Id objectId, Id requestClassId,
                    long seqnumIdentity )
    {
        // The SQL and optimizer hint are added only on the first call. Later calls only append
        // bindings, so every upgraded row in the batch shares one statement text.
        if ( this.upgradeIndexRequestStmt == null )
        {
            this.upgradeIndexRequestStmt = new DBStatement( dbcntx );
            StringBuilder sb = new StringBuilder();
            sb.append( "UPDATE " );
            sb.append( dbcntx.getQualifiedDBObjectName( "IndexRequests" ) );
            sb.append( " set status = 1, request_time = " );
            sb.append( dbcntx.getCurrentUTCDateFunction() );
            sb.append( ", object_id = ?, object_class_id = ?, " );
            sb.append( "security_id = ?, epoch_id = ?, " );
            sb.append( "creator = ?, create_date = ?, " );
            sb.append( "modify_user = ?, modify_date = ? " );
            sb.append( "WHERE seqnum_identity = ?" );
            this.upgradeIndexRequestStmt.addSQL( sb.toString() );

            // Add an optimizer hint to this statement
            CBRDispatcher.addDeleteOrUpdateHint( this.upgradeIndexRequestStmt );
        }

        // A single timestamp is bound to both create_date and modify_date, so the two columns
        // match in each row.
        Date now = new Date();

        // Add input bindings in the same order as the parameters in the
        // prepared statement
        this.upgradeIndexRequestStmt.addInBinding( objectId );
        this.upgradeIndexRequestStmt.addInBinding( requestClassId );
        // security_id is bound to Id.ZERO_ID and epoch_id to 0 for every upgraded row.
        this.upgradeIndexRequestStmt.addInBinding( Id.ZERO_ID );
        this.upgradeIndexRequestStmt.addInBinding( Integer.valueOf( 0 ) );

        // The system user is bound to both creator and modify_user.
        this.upgradeIndexRequestStmt.addInBinding( CallState.getSystemUser() );
        this.upgradeIndexRequestStmt.addInBinding( now );
        this.upgradeIndexRequestStmt.addInBinding( CallState.getSystemUser() );
        this.upgradeIndexRequestStmt.addInBinding( now );

        // The sequence number comes last because it fills the WHERE placeholder. Moving it would
        // shift every column value by one position.
        this.upgradeIndexRequestStmt.addInBinding( Long.valueOf( seqnumIdentity ) );

        // Add this statement to the batch
        this.upgradeIndexRequestStmt.addBatch();
        this.numUpgrades++;
    }

    // create a row for updating an IndexRequests row
    public void addStmtUpdateIndexRequest( long seqnumIdentity )
    {
        // Built lazily like the upgrade statement, but this one changes only status and
        // request_time, keyed by seqnum_identity.
        if ( this.updateIndexRequestStmt == null )
        {
            this.updateIndexRequestStmt = new DBStatement( dbcntx );
            this.updateIndexRequestStmt.addSQL( "UPDATE "
                            + dbcntx.getQualifiedDBObjectName( "IndexRequests" )
                            + " set status = 1, request_time = "
                            + dbcntx.getCurrentUTCDateFunction()
                            + " WHERE seqnum_identity = ?" );
            // Add an optimizer hint to this statement
            CBRDispatcher.addDeleteOrUpdateHint( this.updateIndexRequestStmt );
        }
        this.updateIndexRequestStmt.addInBinding( Long
                        .valueOf( seqnumIdentity ) );
        this.updateIndexRequestStmt.addBatch();
        this.numUpdates++;
    }

    // create a row for deleting an IndexRequest row
    void addStmtDeleteIndexRequest( long seqnumIdentity )
    {
        // Also built once per batch and keyed by seqnum_identity.
        if ( this.deleteIndexRequestStmt == null )
        {
            this.deleteIndexRequestStmt = new DBStatement( dbcntx );
            this.deleteIndexRequestStmt.addSQL( "DELETE from "
                            + dbcntx.getQualifiedDBObjectName( "IndexRequests" )
                            + " WHERE seqnum_identity = ?" );
            // Add an optimizer hint to this statement
            CBRDispatcher.addDeleteOrUpdateHint( this.deleteIndexRequestStmt );
        }
        this.deleteIndexRequestStmt.addInBinding( Long
                        .valueOf( seqnumIdentity ) );
        this.deleteIndexRequestStmt.addBatch();
        this.numDeletes++;
    }

    public void executeStmtBatch()
    {
        // Statements run in the order update, upgrade, delete. Each is closed and its field
        // cleared, so a later add call builds a fresh statement. If an executeBatch throws, that
        // statement and any later ones stay open for closeStmtBatch.
        if ( this.updateIndexRequestStmt != null )
        {
            this.updateIndexRequestStmt.executeBatch();
            this.updateIndexRequestStmt.close();
            this.updateIndexRequestStmt = null;
        }
        if ( this.upgradeIndexRequestStmt != null )
        {
            this.upgradeIndexRequestStmt.executeBatch();
            this.upgradeIndexRequestStmt.close();
            this.upgradeIndexRequestStmt = null;
        }
        if ( this.deleteIndexRequestStmt != null )
        {
            this.deleteIndexRequestStmt.executeBatch();
            this.deleteIndexRequestStmt.close();
            this.deleteIndexRequestStmt = null;
        }
    }

    public void closeStmtBatch()
    {
        if ( this.updateIndexRequestStmt != null )
        {
            // Close errors are swallowed so that one failing close does not stop the other
            // statements from being closed and cleared.
            try
            {
                this.updateIndexRequestStmt.close();
            }
            catch ( Throwable t )
            {
            }
            this.updateIndexRequestStmt = null;
        }
        if ( this.upgradeIndexRequestStmt != null )
        {
            try
            {
                this.upgradeIndexRequestStmt.close();
            }
            catch ( Throwable t )
            {
            }
            this.upgradeIndexRequestStmt = null;
        }
        if ( this.deleteIndexRequestStmt != null )
        {
            try
            {
                this.deleteIndexRequestStmt.close();
            }
            catch ( Throwable t )
            {
            }
            this.deleteIndexRequestStmt = null;
        }
    }
}
