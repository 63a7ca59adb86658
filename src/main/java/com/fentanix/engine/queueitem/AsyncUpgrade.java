/*
 * Records and drives asynchronous upgrade work for one object store through two tables: the
 * async_upgrade_state column of DDState and AsyncUpgradeQueueItem rows in QueueItem. The instance
 * path, execute, first deletes queue items of the requested type, then inserts a seed queue item
 * for the known types, and finally folds the type into the stored state through
 * AsyncUpgradeType.markTaskStarted. The static helpers work on a DBContext supplied by the caller
 * or taken from the current CallState, and each closes its statement in a finally block.
 */
package com.fentanix.engine.queueitem;

import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.util.AsyncUpgradeType;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.dbpersist.DBStatementSelect;
import com.fentanix.engine.dbpersist.DBStatementUpdate;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.upgrade.UpgradeLogger;
import com.fentanix.engine.util.Logger;

import java.util.Date;

public class AsyncUpgrade {
    private static final Logger logger = Logger.getLogger( AsyncUpgrade.class, SubSystem.Engine );
    /**
     * Set once by the constructor; execute and createInitialAsyncUpgradeQueueItem run against this
     * context and stamp rows with this user, while the static methods take their own context.
     */
    private DBContext dbc = null;
    private String currentUser = null;


    /**
     * Overwrites DDState.async_upgrade_state with newState and, on every call, also sets id to a
     * newly created Id; no where clause is appended.
     */
    public static void setAsyncUpgradeState( DBContext dbc, int newState )
    {
        DBStatementUpdate update = new DBStatementUpdate( dbc );
        try
        {
            update.setTableName( "DDState" );
            update.appendUpdateClause( "id = ?" );
            update.addUpdateInBinding( Id.createId() );
            update.appendUpdateClause( "async_upgrade_state = ?" );
            update.addUpdateInBinding( new Integer( newState ) );
            update.execute();
        }
        finally
        {
            if( update != null ) update.close();
        }
    }

    /**
     * Sets the state to the constant 7 in two places that must agree: the store's DDState row,
     * through the context from the current CallState, and the UpgradeLogger status keyed by the
     * store name from ObjectStoreCache.
     */
    public static void startAsyncUpgrade( Id osId )
    {
        DBContext dbContext = CallState.getCallContext().getDBContext( osId );
        setAsyncUpgradeState( dbContext, 7 );

        UpgradeLogger.setObjectStoreAsyncUpgradeStatus( ObjectStoreCache.getObjectStoreCache( osId ).getObjectStoreName(),
                                                        7 );
    }

	/**
	 * Reads async_upgrade_state from the first DDState row only, so the store is expected to hold
	 * a DDState row when this is called.
	 */
	public static Integer getAsyncUpgradeState(DBContext dbContext) {
		DBStatementSelect select = new DBStatementSelect(dbContext);
		try {
			String asyncUpgradeState = "async_upgrade_state";
			select.addToSelectList(asyncUpgradeState);
			select.setFromClause( select.getQualifiedDBObjectName( "DDState" ));
			DBResult results = select.execute();
			results.nextRow();
			return results.getInteger(asyncUpgradeState);
		} finally {
			select.close();
		}
	}


    /**
     * Queues an AsyncUpgradeQueueItem for an explicit queued object and user, with the same column
     * layout as createInitialAsyncUpgradeQueueItem; here the context comes from the current
     * CallState for objectStoreId.
     */
    public static void insertAsyncUpgradeQueueItem( Integer asyncUpgradeType, String currentUser,
                                                    Id objectStoreId, Id queuedObjectId, Id queuedObjectIdClass )
    {
        DBContext dbc = CallState.getCallContext().getDBContext( objectStoreId );
        DBStatement stmt = new DBStatement( dbc );
        try
        {
            // One Date serves as both create_date and modify_date, so the two are equal on the new
            // row, while next_retry_date is filled by the database's own current UTC date function
            // rather than a bound value.
            Date now = new Date();
            stmt.addSQL( "INSERT INTO " + stmt.getQualifiedDBObjectName( "QueueItem" )
                         + " (object_class_id, epoch_id, creator, create_date, modify_user, "
                         + "modify_date, object_id, dequeue_host, retry_count, queued_object_id, queued_object_id_class, "
                         + "security_id, event_operation, next_retry_date) VALUES "
                         + "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, " + dbc.getCurrentUTCDateFunction() + ") " );
            stmt.addInBinding( Constants.Class_AsyncUpgradeQueueItem );
            stmt.addInBinding( new Integer( 0 ) );
            stmt.addInBinding( currentUser );
            stmt.addInBinding( now );
            stmt.addInBinding( currentUser );
            stmt.addInBinding( now );
            // object_id is a new Id for every insert, so inserting twice yields two distinct queue
            // items.
            stmt.addInBinding( Id.createId() );
            stmt.addInBinding( "localhost" );
            stmt.addInBinding( new Integer( 7 ) );
            stmt.addInBinding( queuedObjectId );
            stmt.addInBinding( queuedObjectIdClass );
            stmt.addInBinding( Id.ZERO_ID );
            stmt.addInBinding( asyncUpgradeType );
            stmt.execute();
        }
        finally
        {
            stmt.close();
        }
    }


    public AsyncUpgrade( DBContext context, String user )
    {
        dbc = context;
        currentUser = user;
    }


    /**
     * Order matters: clearing first means a rerun of the same type replaces leftover items instead
     * of adding a second seed, and the state is only marked started after the seed row exists. A
     * type other than 2, 8 or 4 gets no seed item but is still cleared and marked started.
     */
    public void execute( int asyncUpgradeType )
    {
        clearAsyncUpgradeQueueItems(dbc, asyncUpgradeType);
        switch( asyncUpgradeType )
        {
        case 2:
            // Each seed item starts at the zero Id with the class to walk, for example class
            // Document for type 4.
            createInitialAsyncUpgradeQueueItem( AsyncUpgradeType.MIME_TYPE_UPGRADE, Constants.Class_DocumentClassificationAction, Id.ZERO_ID );
            break;

        case 8:
            createInitialAsyncUpgradeQueueItem( AsyncUpgradeType.EVENT_UPGRADE, Constants.Class_Event, Id.ZERO_ID );
            break;

        case 4:
            createInitialAsyncUpgradeQueueItem( AsyncUpgradeType.REPLICATION_UPGRADE, Constants.Class_Document, Id.ZERO_ID );
            break;
        }

        addAsyncUpgradeTask(dbc, asyncUpgradeType );
    }
    /**
     * Deletes every AsyncUpgradeQueueItem whose event_operation equals the type; the class id is
     * bound while the int type is written into the SQL text directly.
     */
    public static void clearAsyncUpgradeQueueItems(DBContext dbContext,	int asyncUpgradeType) {
        		DBStatement stmt = new DBStatement(dbContext);
        		try {
        		    stmt.addSQL("delete from " + stmt.getQualifiedDBObjectName("QueueItem")
        			    + " where object_class_id = ? and event_operation = " + asyncUpgradeType);
                    stmt.addInBinding( Constants.Class_AsyncUpgradeQueueItem );

                    if(logger.isDetailTraceEnabled())
                        logger.traceDetail(stmt.getSQL());

                    stmt.execute();
        		} finally {
        			stmt.close();
        		}
        	}

    /**
     * Inserts the first async upgrade queue item for the given upgrade type.
     */
    private void createInitialAsyncUpgradeQueueItem( Integer asyncUpgradeType, Id conversionClass, Id initObjId )
    {
        DBStatement stmt = new DBStatement( dbc );
        try
        {
            Date now = new Date();
            stmt.addSQL( "INSERT INTO " + stmt.getQualifiedDBObjectName( "QueueItem" )
                         + " (object_class_id, epoch_id, creator, create_date, modify_user, "
                         + "modify_date, object_id, dequeue_host, retry_count, queued_object_id, queued_object_id_class, "
                         + "security_id, event_operation, next_retry_date) VALUES "
                         + "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, " + dbc.getCurrentUTCDateFunction() + ") " );
            stmt.addInBinding( Constants.Class_AsyncUpgradeQueueItem );
            stmt.addInBinding( new Integer( 0 ) );
            stmt.addInBinding( currentUser );
            stmt.addInBinding( now );
            stmt.addInBinding( currentUser );
            stmt.addInBinding( now );
            stmt.addInBinding( Id.createId() );
            stmt.addInBinding( "localhost" );
            stmt.addInBinding( new Integer( 7 ) );
            // initObjId fills queued_object_id and conversionClass fills queued_object_id_class.
            stmt.addInBinding( initObjId );
            stmt.addInBinding( conversionClass );
            stmt.addInBinding( Id.ZERO_ID );
            stmt.addInBinding( asyncUpgradeType );
            stmt.execute();
        }
        finally
        {
            stmt.close();
        }

    }


    /**
     * Read-modify-write of the stored state: markTaskStarted combines the current value with the
     * type and the result is written back. The Integer from getAsyncUpgradeState is unboxed to
     * int, so the column must hold a value here.
     */
    public static void addAsyncUpgradeTask( DBContext dbContext, int asyncUpgradeType )
    {
        int currentState = getAsyncUpgradeState( dbContext );
        int newState = AsyncUpgradeType.markTaskStarted( currentState, asyncUpgradeType );
        setAsyncUpgradeState( dbContext, newState );
        if ( logger.isDetailTraceEnabled() )
            logger.traceDetail("Started async upgrade type: " + asyncUpgradeType);
    }

}
