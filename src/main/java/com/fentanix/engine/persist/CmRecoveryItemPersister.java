/*
 * Persists recovery items and drives recoverable delete, purge and recovery of the objects they
 * hold. On CREATE, preExecuteChange starts a root recoverable delete for the item's original
 * object and copies Original* properties onto the item. It then deletes and saves the original and
 * keeps the serialized bytes, which buildInsertStatements writes into the item's row;
 * postExecuteChange then stops the root recoverable delete. On DELETE it purges the first original
 * object unless the pending action marks an auto cleanup. On UPDATE with Recover or Checkout it
 * restores each original through its recovery persister, then switches this persister to DELETE so
 * the item itself is removed.
 */
package com.fentanix.engine.persist;

import com.fentanix.api.action.Checkout;
import com.fentanix.api.action.Delete;
import com.fentanix.api.action.PendingAction;
import com.fentanix.api.action.Recover;
import com.fentanix.api.collection.VersionableSet;
import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.constants.TraceFlag;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.ObjectReference;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Properties;
import com.fentanix.api.property.Property;
import com.fentanix.api.util.CmRecoveryItem;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.core.CmRecoveryItemImpl;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.IndependentlyPersistableObjectImpl;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.apiimpl.core.VersionSeriesImpl;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.apiimpl.transport.ChangeRequest;
import com.fentanix.apiimpl.transport.ChangeResponse;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.context.ServerCallContext;
import com.fentanix.engine.dbpersist.DBStatementInsert;
import com.fentanix.engine.metadatacache.PropertyInfo;
import com.fentanix.engine.recovery.MFDObjectReference;
import com.fentanix.engine.recovery.RecoverableDeleteContext;
import com.fentanix.engine.retrieve.IndependentClassRetriever;
import com.fentanix.engine.security.SecurityServer;
import com.fentanix.engine.util.Logger;

import java.util.Iterator;
import java.util.List;

/**
 * The persister for the CmRecoveryItem object.
 *  
 */
public class CmRecoveryItemPersister extends SubscribablePersister
{

    /**
     * Logger - [Engine]
     */
    private static final Logger logger = Logger.getLogger( CmRecoveryItemPersister.class, SubSystem.Engine );
    /**
     * Object stream bytes taken from the recoverable delete context during CREATE and written to
     * the deleted_object_blob column on insert; null until preExecuteChange fills it and again
     * after reset, in which case null is passed to the insert.
     */
    protected byte[] serializedObjects = null;

    @Override
    public void reset()
    {
        // Cleared so a reused persister does not write a previous item's blob into the next
        // insert.
        serializedObjects = null;
        super.reset();
    }

    @Override
    protected void preExecuteChange()
    {
        if ( this.executeChangeOp == ExecuteChangeOperation.CREATE )
        {
            // 1. Get original object
            PropertyImpl originalProp = (PropertyImpl) this.obj.getProperties().find( "OriginalObject" );
            ObjectReference ref = null;
            if ( originalProp != null )
            {
                ref = originalProp.getObjectReference();
            }

            // 2. Delete the original object
            CmRecoveryItemImpl item = (CmRecoveryItemImpl) this.obj;
            IndependentlyPersistableObject oriObject = item.get_OriginalObject();

            // Fails with E_OBJECT_NOT_FOUND before the root recoverable delete is started, so
            // nothing needs stopping in postExecuteChange.
            if ( oriObject == null )
            {
                throw new EngineRuntimeException( ExceptionCode.E_OBJECT_NOT_FOUND, null,
                        ExceptionContext.PERSIST_RECOVERABLE_DELETE_ORIGINAL_OBJECT_IS_NULL, null );
            }

            // The root delete must be initialised before the call context's recoverable delete
            // context is read; its root object then supplies OriginalClassId and replaces the
            // OriginalObject value set on the item.
            RecoverableDeleteContext.initRootRecoverableDelete( item );
            RecoverableDeleteContext deleteContext = CallState.getCallContext().getRecoverableDeleteContext();
            Properties props = item.getProperties();
            props.putValue( "OriginalClassId", deleteContext.getRootObject().get_ClassDescription().get_Id() );
            props.putObjectValue( "OriginalObject", deleteContext.getRootObject() );

            // For the properties OriginalName, OriginalCreator, OriginalDateCreated, OriginalLastModifier
            // and OriginalDateLastModified we need to make sure that if the object is a VersionSerie then we take the
            // properties from the ReleasedVersion or CurrentVersion or any Version
            EngineObjectImpl originalObject = deleteContext.getRootObject();
            // A version series takes its Original* values from a version: the released version,
            // else the current version, else the first one from get_Versions; for example a series
            // with no released version but a current version uses the current version's Name and
            // Creator.
            if (originalObject instanceof VersionSeriesImpl) {

            	// 1. Try to get Released Version
            	EngineObjectImpl theVersion = (EngineObjectImpl) ((VersionSeriesImpl) originalObject).get_ReleasedVersion();
            	
            	// 2. If it is null try to get Current Version
            	if ( null == theVersion ) {
            		theVersion = (EngineObjectImpl) ((VersionSeriesImpl) originalObject).get_CurrentVersion();
            	}
            	
            	// 3. If it is still Null get any other object version  
            	if ( null == theVersion ) {
            		VersionableSet vSet = ((VersionSeriesImpl) originalObject).get_Versions();
            		Iterator it = vSet.iterator();          		
            		theVersion = (EngineObjectImpl) it.next();
            	}
            	
            	// Overwrite the value of the VerSerie if we have been able to get a version object
            	if ( null != theVersion ) {
            		// Only the local variable changes; OriginalObject and OriginalClassId above
            		// still refer to the series itself.
            		originalObject = theVersion;
            	}
            }
            
            // Now we have the object whose properties should be taken to fill the Names, Creator, etc.
            // Set all OriginalX properties on the recovery item. Do not set anything for those properties not fetched.
            if ( originalObject.getProperties().find( "Name" ) != null )
            {
                // Each Original* property is copied only when the source property was fetched
                // (find returns non-null); unfetched ones stay unset on the item rather than being
                // set to null.
                props.putValue( "OriginalName", originalObject.getProperties().getStringValue( "Name" ) );
            }
            if ( originalObject.getProperties().find( "Creator" ) != null )
            {
                props.putValue( "OriginalCreator", originalObject.getProperties().getStringValue( "Creator" ) );
            }
            if ( originalObject.getProperties().find( "DateCreated" ) != null )
            {
                props.putValue( "OriginalDateCreated", originalObject.getProperties().getDateTimeValue( "DateCreated" ) );
            }
            if ( originalObject.getProperties().find( "LastModifier" ) != null )
            {
                props.putValue( "OriginalLastModifier", originalObject.getProperties().getStringValue( "LastModifier" ) );
            }
            if ( originalObject.getProperties().find( "DateLastModified" ) != null )
            {
                props.putValue( "OriginalDateLastModified", originalObject.getProperties().getDateTimeValue( "DateLastModified" ) );
            }

            // Delete the orig obj
            oriObject.delete();
            // The delete is saved while the recoverable delete context is active; the stream bytes
            // and object count are read only after this save returns.
            oriObject.save( RefreshMode.NO_REFRESH );

            // Retrieve recoverable delete objects persistence bytes to be stored in the recovery item's row
            this.serializedObjects = deleteContext.getObjectStreamBytes();

            // Stored beside the blob so the item records how many objects the serialized bytes
            // hold.
            props.putValue( "RecoverableObjectsCount", deleteContext.getObjectCount() );

        }
        // * Case where we are deleting the Recovery item:
        // * - Unless this is an auto cleanup, the first original object is deleted from the Recovery bin
        else if ( this.executeChangeOp == ExecuteChangeOperation.DELETE )
        {
            CmRecoveryItemImpl item = (CmRecoveryItemImpl) this.obj;

            // A missing is_auto_cleanup value counts as false, so an ordinary delete of the item
            // also purges its original object.
            Boolean isAutoCleanup = curPendingAction.getBooleanValue( "is_auto_cleanup" );
            if ( isAutoCleanup == null )
            {
                isAutoCleanup = false;
            }

            // If is an automated cleanup:
            // - Do not delete the original object
            if ( !isAutoCleanup )
            {
                // 1. Get original object
                List<MFDObjectReference> originalObjects = item.getInternalRecoveryOriginalObjects();
                // An item without any original reference cannot be purged; the exception carries
                // the item's id.
                if ( originalObjects.size() < 1 )
                {
                    throw new EngineRuntimeException( ExceptionCode.E_OBJECT_NOT_FOUND, null, ExceptionContext.PERSIST_RECOVERYITEM_WITHOUT_ORIGINAL_OBJECT, new Object[] { this.obj.getObjectId() } );
                }

                // 2. Pick first orig
                MFDObjectReference ref = originalObjects.get( 0 );

                // 3. Delete original from recovery bin op
                ServerCallContext svrContext = CallState.getCallContext();

                // Forcing load of objects marked for deletion lets the retriever find the
                // original, which the recoverable delete left marked deleted; the purging item is
                // published on the context for the delete below. Both are reset in finally even
                // when retrieval or save throws, the flag to its previous value and the item to
                // null.
                boolean old = svrContext.setForceLoadMarkForDeleted( true );
                svrContext.setPurgingRecoveryItem( (CmRecoveryItem) this.obj );
                IndependentlyPersistableObjectImpl engObj = null;
                try
                {
                    // Retrieved with the static preload filter and then marked preloaded before
                    // the delete and save run.
                    engObj = (IndependentlyPersistableObjectImpl) IndependentClassRetriever.getObject( ref.getReference(), IndependentPersister.getStaticPreloadFilter(), null, null, false,
                            false );
                    engObj.markAsPreloaded();
                    engObj.delete();
                    engObj.save( RefreshMode.NO_REFRESH );
                }
                finally
                {
                    svrContext.setForceLoadMarkForDeleted( old );
                    svrContext.setPurgingRecoveryItem( null );
                }
            }
        }
        else if ( this.executeChangeOp == ExecuteChangeOperation.UPDATE )
        {
            // Only Recover or Checkout actions restore objects; any other update skips straight to
            // the security handling and the superclass.
            if ( curPendingAction instanceof Recover || curPendingAction instanceof Checkout )
            {
                if ( this.logger.isDetailTraceEnabled() )
                    logger.traceDetail( " recovering object " + this.obj.getObjectId() );
                CmRecoveryItemImpl item = (CmRecoveryItemImpl) this.obj;
                List<MFDObjectReference> originalObjects = item.getInternalRecoveryOriginalObjects();
                // Each original reference is restored in list order; its status decides below
                // whether a failure stops the whole recovery.
                for (Iterator<MFDObjectReference> itr2 = originalObjects.iterator(); itr2.hasNext();)
                {
                    MFDObjectReference engObjRef = itr2.next();
                    ObjectReference objectRef = engObjRef.getReference();
                    short status = engObjRef.getStatus();
                    try
                    {
                        // Retrieve the object with security checking disabled.
                        boolean isDisabled = CallState.getCallContext().setSecurityCheckingDisabled( true );
                        EngineObjectImpl engObj = null;
                        try
                        {
                            engObj = (EngineObjectImpl) IndependentClassRetriever.getObject( objectRef, null, null, null, false,
                                    false );
                        }
                        finally
                        {
                            CallState.getCallContext().setSecurityCheckingDisabled( isDisabled );
                        }

                        // the recovery persister of the object will do the actual work.
                        PendingAction act = new Recover( null );
                        // The Recover action passed to the object's own recovery persister carries
                        // this item and the containment name the object had before deletion.
                        act.putValue( "recovery_item", this.obj );
                        act.putValue( "original_containment_name", engObjRef.getFileName() );

                        ChangeRequest cr = new ChangeRequest( new PendingAction[] { act }, (ObjectReferenceBase) objectRef, null, null, null, null );

                        PersisterBase pb = PersisterBase.getRecoveryInstance( engObj );

                        pb.executeChange( cr, new ChangeResponse(), false );
                    }
                    catch (EngineRuntimeException e)
                    {
                        // Failures for objects with status 0 or 1 abort the recovery; all others are only logged.
                        if ( status == 0 )
                        {
                            throw e;
                        }
                        else if ( status == 1 )
                        {
                            throw e;
                        }
                        else
                        {
                            // Failures for any other status are logged and the loop goes on with
                            // the next reference, so the item is still switched to DELETE
                            // afterwards.
                            logger.warn( "failure to restore the object ", e );
                        }
                    }
                }

                // turning on the delete operation so we can clean up the recovery item from recovery bin
                executeChangeOp = ExecuteChangeOperation.DELETE;
                // The DELETE purge branch above has already been passed and is not re-entered, so
                // the originals just restored are not purged; the changed operation and the Delete
                // action marked from recover are what the security check below,
                // super.preExecuteChange and postExecuteChange see.
                curPendingAction = new Delete();
                curPendingAction.putValue( "from", "recover" );

            }
        }

        // ***** Security Properties *****
        if ( ( this.executeChangeOp == ExecuteChangeOperation.CREATE ) || ( this.executeChangeOp == ExecuteChangeOperation.UPDATE ) )
        {
            // Recovered items reach this point as DELETE after the switch above, so only creates
            // and non-recovering updates touch the security descriptor.
            preChangeSecurityProps();
        }

        super.preExecuteChange();
    }

    /**
     * During CREATE the class name is resolved through SecurityServer with its flag set to true;
     * every other operation uses the superclass lookup.
     */
    @Override
    protected String getObjectActualClassName( PropertyInfo propInfo, ObjectReferenceBase orb )
    {
        if ( this.executeChangeOp == ExecuteChangeOperation.CREATE )
        {
            return SecurityServer.getObjectActualClassName( propInfo, orb, true );
        }
        else
        {
            return super.getObjectActualClassName( propInfo, orb );
        }
    }

    @Override
    protected void postExecuteChange()
    {
        // The superclass post-processing runs first, then the root recoverable delete that
        // preExecuteChange started for a CREATE is stopped.
        super.postExecuteChange();

        if ( this.executeChangeOp == ExecuteChangeOperation.CREATE )
        {
            RecoverableDeleteContext.stopRootRecoverableDelete();
        }
        else if ( this.executeChangeOp == ExecuteChangeOperation.DELETE )
        {
            // no operation
        }

    }

    /**
     * Acts only when InheritRecoveryBinPermissions is dirty with a value set;
     * getModifiableSecurity is called before newSD is used.
     */
    private void preChangeSecurityProps()
    {
        Property protProp = this.obj.getDirtyPropertyWithValueSet( "InheritRecoveryBinPermissions" );
        if ( protProp != null )
        {
            getModifiableSecurity();

            // True removes the recovery bin from the protected-from list of the new descriptor,
            // false adds it.
            if ( protProp.getBooleanValue() )
            {
                this.newSD.removeProtectedFrom( Constants.Prop_RecoveryBin );
            }
            else
            {
                this.newSD.addProtectedFrom( Constants.Prop_RecoveryBin );
            }
        }

    }

    @Override
    protected void buildInsertStatements( DBStatementInsert sql )
    {
        // Add the serialized entity to the insert statement
        super.buildInsertStatements( sql );
        // The blob column is added after the superclass has added its own insert values.
        addToInsertStatements( sql );
    }

    private void addToInsertStatements( DBStatementInsert sql )
    {
        // add recoveryObjects to sql
        sql.addInsertValue( "deleted_object_blob", this.serializedObjects );
    }

    /**
     * Flag values 2, 4 and 8 map to summary, moderate and detail tracing, each logged only if that
     * level is enabled; any other value logs nothing. Each message is prefixed with the item's
     * object id.
     */
    private void logTrace( TraceFlag traceFlag, String msg )
    {
        // Trace flag values: 2 -> summary, 4 -> moderate, 8 -> detail
        int flag = traceFlag.getValue();
        String header = "CmRecoveryItem ID: " + this.obj.getObjectId() + " -- ";

        switch ( flag )
        {
        case 2:
            if ( logger.isSummaryTraceEnabled() )
                logger.traceSummary( header + msg );
            break;
        case 4:
            if ( logger.isModerateTraceEnabled() )
                logger.traceModerate( header + msg );
            break;
        case 8:
            if ( logger.isDetailTraceEnabled() )
                logger.traceDetail( header + msg );
            break;
        default:
            break;
        }
    }
}
