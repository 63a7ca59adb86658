package com.fentanix.engine.jca.impl;

import java.io.Serializable;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;

/**
 * A default connection manager if none is installed by the container
 * 
 * 
 */
public class ConnectionManagerImpl implements ConnectionManager, Serializable
{
    public Object allocateConnection(ManagedConnectionFactory mcf, ConnectionRequestInfo info) throws ResourceException
    {
        System.out.println("Default CM allocates a con");

        // Since it defaults to a non-managed mode, mc has the info for now.
        // We can discard mc. See ManagedConnectionImpl#getConnection
        ManagedConnection mc = mcf.createManagedConnection(null, info);
        // Each call builds a new managed connection with a null subject and no listeners, so
        // nothing is pooled, matched or notified on close.
        Object con = mc.getConnection(null, info);

        return con;
    }

}
