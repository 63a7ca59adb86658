package com.fentanix.engine.persist;

import com.fentanix.api.constants.PropertyState;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.dbpersist.DBStatementInsert;
import com.fentanix.engine.dbpersist.DBStatementUpdate;
import com.fentanix.engine.dbpersist.DBStatementUpdateOrInsert;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.metadatacache.PropertyInfo;
import com.fentanix.engine.queueitem.QueueItemManager;
import com.fentanix.engine.security.AccessManager;
import com.fentanix.engine.security.SDCacheEntry;
import com.fentanix.engine.security.SecurityDescriptor;

/**
 * Queue Item base persister
 */
public class QueueItemPersister extends IndependentPersister
{
    /** The column name corresponding to the serialized data property. */
    public static final String COLUMN_SERIALIZED_DATA   = "serialized_data";
    
    /** The column name corresponding to the next retry date property. */
    public static final String COLUMN_NEXT_RETRY_DATE   = "next_retry_date";
    
    /** The column name corresponding to the event_operation property. */
    public static final String COLUMN_EVENT_OPERATION   = "event_operation";

    /** The column name corresponding to the impersonation_user property. */
    public static final String COLUMN_IMPERSONATION_USER   = "impersonation_user";

    /**
     * {@inheritDoc}
     */
    public void reset()
    {
        super.reset();
    }

    /**
     * {@inheritDoc}
     * @see com.fentanix.engine.persist.IndependentPersister#buildInsertStatements(com.fentanix.engine.dbpersist.DBStatementInsert)
     */
    protected void buildInsertStatements(DBStatementInsert sql)
    {
        // Serialized data is taken out of the property cache before the superclass builds the
        // insert. The local reference keeps its value, and the column is written from it below.
        PropertyImpl prop = (PropertyImpl)obj.getProperties().get( COLUMN_SERIALIZED_DATA );
        if( null != prop && PropertyState.VALUE == prop.getState() )
        {
            obj.getProperties().removeFromCache( COLUMN_SERIALIZED_DATA );
        }
        PropertyImpl propEventOp = null;
        // event_operation is only read when present, and then gets the same remove-then-write
        // treatment as serialized data.
        if( true == obj.getProperties().isPropertyPresent( COLUMN_EVENT_OPERATION ))
        {
            propEventOp = (PropertyImpl)obj.getProperties().get( COLUMN_EVENT_OPERATION );
            if( null != propEventOp && PropertyState.VALUE == propEventOp.getState() )
            {
                obj.getProperties().removeFromCache( COLUMN_EVENT_OPERATION );
            }
        }
        // Call our superclass so normal insert processing is done ...
        super.buildInsertStatements( sql );

        // prop still holds its value after removal from the cache, so the column is filled from it
        // here.
        if( null != prop && PropertyState.VALUE == prop.getState() )
        {
            sql.addInsertValue( COLUMN_SERIALIZED_DATA, prop.getBinaryValue() );
        }
        if( null != propEventOp && PropertyState.VALUE == propEventOp.getState() )
        {
            sql.addInsertValue( COLUMN_EVENT_OPERATION, propEventOp.getInteger32Value() );
        }
        // Impersonation needs to be persisted as well
        sql.addInsertValue( COLUMN_IMPERSONATION_USER, 
                CallState.getCallContext().getSecurityContext().getPrincipal().getName());

        // A new item's next retry date is the database's current UTC time, added as an SQL
        // expression rather than a bound Java value.
        sql.addInsertOrUpdateExpr( COLUMN_NEXT_RETRY_DATE, sql.getDBContext().getCurrentUTCDateFunction() );
    }

    /**
     * {@inheritDoc}
     */
    protected void buildUpdateStatements(DBStatementUpdate sql)
    {
        // Retry count prop
        PropertyImpl permsProp = (PropertyImpl)obj.getProperty( "RetryCount" );
        // Call our superclass so normal update processing is done ...
        super.buildUpdateStatements( sql );

        // Check if retry count is being updated
        if( null != permsProp && permsProp.isDirty() )
        {
            // Only a dirty RetryCount touches the retry date, and a count of 0 leaves the column
            // unchanged.
            int retryCount = permsProp.getInteger32Value();
            // When retry count > 0 we store the current UTC date in the next retry date column.
            if( retryCount > 0 )
            {
                sql.addInsertOrUpdateExpr( COLUMN_NEXT_RETRY_DATE, sql.getDBContext().getCurrentUTCDateFunction() );
            }
        }
    }
    
    /**
     * @param sql the statement to add security values/changes to
     */
    protected void applyNewSecurity( DBStatementUpdateOrInsert sql )
    {
        // Queue items always store the zero id as security_id, whatever security the object
        // carries.
        sql.addInsertOrUpdateValue( "security_id", ObjectStoreCache.zeroId );
    }

    /**
     * {@inheritDoc}
     */
    public void preChangeSecurity()
    {
        // Retrieve the default instance security descriptor.
        SecurityDescriptor defaultInstanceSD = getSecDesc( classInfo.getDefaultInstanceSecurityId() );

        // The descriptor is derived from the class default instance security under a freshly
        // created id, not read from the object.
        originalSDCE = new SDCacheEntry( Id.createId(), SecurityDescriptor.createFromDefault( defaultInstanceSD, null ));

        SecurityDescriptor accessSD = originalSDCE.getSecurityDescriptor();

        // Effective access is computed against that default-derived descriptor only.
        effectiveAccess = AccessManager.getEffectiveAccess( getDBContext().getObjectStoreId(), accessSD, null );
    }
    
    /**
     * {@inheritDoc}
     */
    protected void preExecuteChange()
    {
        PropertyImpl prop = (PropertyImpl)obj.getProperties().get( "RetryCount" );
        if( null != prop && prop.isDirty() )
        {
            int retryCount = prop.getInteger32Value();
            // Accepted range is 0 to 16 inclusive, so -1 or 17 fails with E_INVALID_ARGUMENT
            // before any superclass processing.
            if( retryCount < 0 || retryCount > 16 )
            {
                throw new EngineRuntimeException( ExceptionCode.E_INVALID_ARGUMENT, "RetryCount" );
            }
        }
        // Now call our superclass
        super.preExecuteChange();
        // Now register a listener for the object when committed if needed
        if(( ExecuteChangeOperation.UPDATE == executeChangeOp ) && ( null != prop ) && ( prop.isDirty() ))
        {
            // The listener is registered only for updates that change RetryCount, never for
            // creates.
            QueueItemManager.registerListener( getObjectStoreId() );
        }
    }
    
    /**
     * {@inheritDoc}
     */
    protected String getObjectActualClassName( PropertyInfo propInfo, ObjectReferenceBase objectReference )
    {
        String actualClassName = null;

        // If this is QueuedObject propety then try to retrieve class name from the associated object
        if( propInfo.getSymbolicPropertyName().equals( "QueuedObject" ) && 
            objectReference != null && objectReference.getClassIdentity() != null )
        {
            // The reference's own class is used only for QueuedObject with a known class identity.
            // A null reference or identity falls through to the superclass.
            actualClassName = objectReference.getClassIdentity();
        }
        else
        {
            actualClassName = super.getObjectActualClassName( propInfo, objectReference );
        }
        return actualClassName;
    }
}
