/*
 * Connection handle given to callers in one of two modes: built with a principal for non-managed
 * use, or with a managed connection and request info when ManagedConnectionImpl hands it out. In
 * managed mode the handle and its managed connection track each other. The managed connection
 * keeps the handle in its set, and the handle keeps a back reference until close or invalidate
 * clears it.
 */
package com.fentanix.engine.jca.impl;

import com.fentanix.apiimpl.transport.Connection;
import com.fentanix.apiimpl.transport.RequestBroker;

import java.security.Principal;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionEvent;

public class ConnectionImpl implements Connection
{
    // For a managed connection
    private ManagedConnectionImpl mc = null;

    private ConnectionRequestInfoImpl connectionRequestInfo;
    // For a non-managed connection.
    private Principal principal = null;

    // Managed connection
    public ConnectionImpl(ManagedConnectionImpl mc, ConnectionRequestInfoImpl cri)
    {
        // NOTE: the mc can be null
        this.mc = mc;
        this.connectionRequestInfo = cri;
    }

    // Non-managed connection
    public ConnectionImpl(Principal principal)
    {
        this.principal = principal;
    }

    /**
     * A stored principal selects the non-managed path; otherwise the principal comes from the
     * request info saved by the managed constructor.
     */
    public RequestBroker getRequestBroker()
    {
        // For non-managed connection
        if (this.principal != null)
        {
            return new RequestBrokerImpl(principal, true);
        }
        return new RequestBrokerImpl(this.connectionRequestInfo.getPrincipal(), true);
    }

    protected ConnectionRequestInfoImpl getConnectionRequestInfo()
    {
        return this.connectionRequestInfo;
    }

    public void close() throws ResourceException
    {
        // For discarded mc
        if (this.mc == null) return;

        // Order matters: the handle leaves the set, and listeners get CONNECTION_CLOSED naming
        // this handle before the back reference is cleared, so a second close returns at once.
        this.mc.removeConnection(this);
        this.mc.sendNotices(ConnectionEvent.CONNECTION_CLOSED, null, this);

        this.invalidate();
    }

    void invalidate()
    {
        this.mc = null;
    }

    /**
     * Moves this handle from its current managed connection into newMc's set; once closed or
     * invalidated it fails with IllegalStateException instead.
     */
    void associateConnection(ManagedConnectionImpl newMc) throws ResourceException
    {
        throwIfInvalid();

        this.mc.removeConnection(this);
        newMc.addConnection(this);

        this.mc = newMc;
    }

    private void throwIfInvalid() throws ResourceException
    {
        if (this.mc == null)
        {
            throw new javax.resource.spi.IllegalStateException("Connection is invalid");
        }
    }
}
