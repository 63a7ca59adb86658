package com.fentanix.engine.jca.impl;

import com.fentanix.apiimpl.transport.Connection;
import com.fentanix.apiimpl.transport.ConnectionFactory;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.engine.init.StartupUtility;

import java.io.Serializable;
import java.security.Principal;
import java.util.HashMap;

import javax.naming.Reference;
import javax.resource.Referenceable;
import javax.resource.ResourceException;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnectionFactory;

/**
 * Connection factory handed out by the ManagedConnectionFactory; it hands out
 * either managed or non-managed connections.
 * 
 */
public class ConnectionFactoryImpl implements ConnectionFactory, Serializable, Referenceable
{
    // The instance saved in the context
    private ManagedConnectionFactory mcf = null;
    // The connection manager in the container
    private ConnectionManager cm = null;

    /**
     * Null until the container calls setReference.
     */
    private Reference ref = null;

    public ConnectionFactoryImpl(ManagedConnectionFactory mcf, ConnectionManager cm)
    {
        this.mcf = mcf;
        // Falls back to the default connection manager when none is given.
        this.cm = cm != null ? cm : new ConnectionManagerImpl();
    }

    /**
     * Read once per factory as it is constructed. It defaults to false, which selects non-managed
     * connections.
     */
    private boolean useManagedConnections = ConfigValueLookup.getValueAsBoolean("com.fentanix.engine.ra.managedconnect",
	    false);

    public Connection getConnection(Principal principal) throws ResourceException
    {
	Connection con = null;
	// The managed path goes through the connection manager, which is ConnectionManagerImpl when
	// the container gave none. The handle then comes from the managed connection factory.
	if (this.useManagedConnections)
	{
	    // Creates the helper class holding the principal
	    ConnectionRequestInfo info = new ConnectionRequestInfoImpl(principal);
	    con = (Connection) this.cm.allocateConnection(this.mcf, info);
	}
	else
	{
	    // Non-managed handles have no managed connection, so close() on them sends no events.
	    con = new ConnectionImpl(principal);
	}
	return con;
    }

    public Reference getReference()
    {
	return this.ref;
    }

    public void setReference(Reference ref)
    {
	this.ref = ref;
    }

    public void start(HashMap startupContext)
    {
	StartupUtility.startASSystem(startupContext);

    }

    public void destroy()
    {
	StartupUtility.destroy();

    }

    public void setup(HashMap startupContext)
    {
    }

}
