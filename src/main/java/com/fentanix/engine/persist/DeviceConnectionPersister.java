/*
 * Persists a storage device connection as a dependent object of a storage area persister, sharing
 * that parent's statement list, database context and cache. Each change first runs the inherited
 * dependent processing. It then cascades into the connection's own SiteSettings dependent list.
 * Finally it makes sure a commit action is registered for the object store, so that connectivity
 * tasks are notified of connector changes.
 */
package com.fentanix.engine.persist;

import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.content.replication.ConnectivityTask;
import com.fentanix.engine.context.TransactionListener;
import com.fentanix.engine.util.Logger;

import java.security.PrivilegedExceptionAction;

public class DeviceConnectionPersister extends DependentPersister
{
    private static final Logger logger = Logger.getLogger( DeviceConnectionPersister.class, SubSystem.Engine );

    @Override
    public void reset()
    {
        super.reset();
    }

    public DeviceConnectionPersister( StorageAreaPersister storageAreaPersister )
    {
        super( Constants.Class_CmStorageDeviceConnection, storageAreaPersister );
    }

    @Override
    protected void preExecuteChange()
    {
        super.preExecuteChange();

        // Built with this persister as its parent, so the settings persister takes the connection
        // now being changed as its parent object and inherits this persister's change operation,
        // statement list and cache.
        DependentPersister settingsPersister =
            new DependentPersister( Constants.Class_CmReplicaSynchronizationSiteSettings, this );
        settingsPersister.preChangeDependentList( Constants.Prop_SiteSettings );

        registerListener( getObjectStoreId() );
    }

    protected static void registerListener( Id objectStoreId )
    {
        // The name joins the class name and the object store id, so the isRegistered check skips a
        // second registration when another change in the same object store has already added the
        // commit action.
        String listenerName = DeviceConnectionPersister.class.getName() + objectStoreId;

        if ( !TransactionListener.isRegistered( listenerName ) )
        {
            ConnectorCommitAction commitAction = new ConnectorCommitAction( objectStoreId );

            TransactionListener.register( listenerName, commitAction, null );
        }
    }

    private static class ConnectorCommitAction implements PrivilegedExceptionAction
    {
        private Id objectStoreId = null;

        public ConnectorCommitAction( Id objectStoreId )
        {
            this.objectStoreId = objectStoreId;
        }

        @Override
        public Object run()
        {
            if ( logger.isDetailTraceEnabled() )
            {
                logger.traceDetail( "DeviceConnectionPersister.ConnectorCommitAction, objectStoreId: "
                    + objectStoreId );
            }

            // Runs as the registered commit action and passes only the object store id captured at
            // construction.
            ConnectivityTask.notifyConnectorChange( objectStoreId);

            return null;
        }
    }
}
