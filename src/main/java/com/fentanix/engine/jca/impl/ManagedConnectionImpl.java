/*
 * Physical-connection side of the adapter: it hands out ConnectionImpl handles, keeps them in a
 * set, and tells registered listeners about connection events. Handles call back through
 * addConnection, removeConnection and sendNotices, so closing a handle updates this set and fires
 * CONNECTION_CLOSED. Both destroy and cleanup invalidate every outstanding handle. destroy also
 * marks this object unusable, after which getConnection, cleanup, associateConnection and
 * getMetaData throw IllegalStateException. XA and local transactions are not offered.
 */
package com.fentanix.engine.jca.impl;

import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.util.Logger;

import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.LocalTransaction;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.resource.spi.ManagedConnectionMetaData;
import javax.security.auth.Subject;
import javax.transaction.xa.XAResource;

/**
 * This is a rarely used interface unless it's needed to handle some complexity in a resource adapter.
 * 
 */
public class ManagedConnectionImpl implements ManagedConnection
{
    static Logger logger = Logger.getLogger(ManagedConnectionImpl.class, SubSystem.Engine);

    private ManagedConnectionFactory mcf = null;
    private PrintWriter logWriter = null;

    private boolean destroyed = false;
    /**
     * Listeners are kept in registration order, and sendNotices calls them in that order.
     */
    private Vector connectionEventListeners = new Vector();

    // They are used to properly associate a matching connection
    Subject subject = null;
    /**
     * Package-visible so that matchManagedConnections in the factory can compare them with an
     * incoming request.
     */
    ConnectionRequestInfo cxRequestInfo = null;

    // Keeping a reference to the connection handles so they can be invalidated.
    private Set connections = new HashSet();

    public ManagedConnectionImpl(ManagedConnectionFactory mcf, Subject sub, ConnectionRequestInfo info)
    {
        this.mcf = mcf;
        this.subject = sub;
        this.cxRequestInfo = info;
    }

    public Object getConnection(Subject sub, ConnectionRequestInfo info) throws ResourceException
    {
        // NOTE: non-managed connection usually comes in as null
        if (logger.isDetailTraceEnabled())
        {
            logger.traceDetail("Getting a connection handle from a managed connection.");
            logger.traceDetail("Managed connection Subject: " + sub);
            logger.traceDetail("Managed connection CRI: " + info);
        }
        throwIfDestroyed();

        // The cast lets null info through, as from the default connection manager, but any info
        // that is not a ConnectionRequestInfoImpl fails with ClassCastException. Each call makes a
        // new handle, so several handles can share one managed connection.
        ConnectionImpl con = new ConnectionImpl(this, (ConnectionRequestInfoImpl) info);

        this.addConnection(con);

        return con;
    }

    public void destroy() throws ResourceException
    {
        // Repeated destroy calls return at once instead of throwing, unlike cleanup, which throws
        // after destroy.
        if (this.destroyed) return;

        this.destroyed = true;
        this.invalidateConnections();
    }

    public void cleanup() throws ResourceException
    {
        throwIfDestroyed();
        // Cleanup invalidates the handles but leaves destroyed false, so this managed connection
        // can hand out handles again.
        this.invalidateConnections();
    }

    public void associateConnection(Object connection) throws ResourceException
    {
        throwIfDestroyed();

        if (connection instanceof ConnectionImpl)
        {
            ConnectionImpl con = (ConnectionImpl) connection;
            // The handle moves itself from its previous managed connection into this one's set.
            con.associateConnection(this);
            return;
        }

        throw new javax.resource.spi.IllegalStateException("Invalid connection object: " + connection);
    }

    public void addConnectionEventListener(ConnectionEventListener listener)
    {
        this.connectionEventListeners.add(listener);
    }

    public void removeConnectionEventListener(ConnectionEventListener listener)
    {
        this.connectionEventListeners.remove(listener);
    }

    public XAResource getXAResource() throws ResourceException
    {
        throw new NotSupportedException("XAResource is not supported.");
    }

    public LocalTransaction getLocalTransaction() throws ResourceException
    {
        throw new NotSupportedException("LocalTransaction is not supported.");
    }

    public ManagedConnectionMetaData getMetaData() throws ResourceException
    {
        throwIfDestroyed();

        return new ManagedConnectionMetaDataImpl(this);
    }

    public void setLogWriter(PrintWriter out) throws ResourceException
    {
        this.logWriter = out;
    }

    public PrintWriter getLogWriter() throws ResourceException
    {
        return this.logWriter;
    }

    public ManagedConnectionFactory getManagedConnectionFactory()
    {
        return this.mcf;
    }

    void addConnection(ConnectionImpl con)
    {
        this.connections.add(con);
    }

    void removeConnection(ConnectionImpl con)
    {
        this.connections.remove(con);
    }

    void sendNotices(int event, Exception ex, ConnectionImpl conn)
    {
        // The event carries an exception only when one is given, and it names the handle when one
        // is passed, so listeners can tell which handle closed.
        ConnectionEvent ce = (ex == null) ? new ConnectionEvent(this, event) : new ConnectionEvent(this, event, ex);

        if (conn != null) ce.setConnectionHandle(conn);

        Iterator it = this.connectionEventListeners.iterator();
        while (it.hasNext())
        {
            ConnectionEventListener cel = (ConnectionEventListener) it.next();

            // For creating more meaningful msgs
            switch (event)
            {
                case ConnectionEvent.CONNECTION_CLOSED:
                    cel.connectionClosed(ce);
                    break;
                case ConnectionEvent.LOCAL_TRANSACTION_STARTED:
                    cel.localTransactionStarted(ce);
                    break;
                case ConnectionEvent.LOCAL_TRANSACTION_COMMITTED:
                    cel.localTransactionCommitted(ce);
                    break;
                case ConnectionEvent.LOCAL_TRANSACTION_ROLLEDBACK:
                    cel.localTransactionRolledback(ce);
                    break;
                case ConnectionEvent.CONNECTION_ERROR_OCCURRED:
                    cel.connectionErrorOccurred(ce);
                    break;
                default:
                    // An unknown code throws only on reaching a listener. With no listeners, a
                    // code such as 99 returns silently; with any listener it throws before that
                    // listener is called.
                    throw new IllegalArgumentException("Illegal event: " + event);
            }
        }
    }

    private void throwIfDestroyed() throws ResourceException
    {
        if (this.destroyed)
        {
            throw new javax.resource.spi.IllegalStateException("Managed connection is closed");
        }
    }

    private void invalidateConnections() throws ResourceException
    {
        // Invalidate connections that have been sent out
        Iterator it = this.connections.iterator();
        while (it.hasNext())
        {
            ConnectionImpl conn = (ConnectionImpl) it.next();
            // invalidate only clears the handle's back reference and leaves this set unchanged
            // during iteration. A later close on that handle then returns early, and clear empties
            // the set afterwards.
            conn.invalidate();
        }
        this.connections.clear();
    }
}
