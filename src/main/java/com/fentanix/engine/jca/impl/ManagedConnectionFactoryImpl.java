/*
 * Builds the connection factory and the managed connections for this adapter, and picks an
 * existing managed connection for reuse. createConnectionFactory wraps this factory with the
 * container's connection manager, or with null so that ConnectionFactoryImpl falls back to its
 * default manager. createManagedConnection saves the subject and request info on the new
 * ManagedConnectionImpl, and matchManagedConnections later compares against those same two fields.
 * Both methods trace the principals involved when detail tracing is on.
 */
package com.fentanix.engine.jca.impl;

import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.util.Logger;

import java.io.PrintWriter;
import java.io.Serializable;
import java.security.Principal;
import java.util.Iterator;
import java.util.Set;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.security.auth.Subject;

/**
 * ManagedConnectionFactory implementation
 * 
 * 
 */
public class ManagedConnectionFactoryImpl implements ManagedConnectionFactory, Serializable
{
    static Logger logger = Logger.getLogger(ManagedConnectionFactoryImpl.class, SubSystem.Engine);

    /**
     * Transient, so it is not kept when the factory is serialized; it is only set and read through
     * setLogWriter and getLogWriter.
     */
    private transient PrintWriter logWriter = null;

    public ManagedConnectionFactoryImpl()
    {
        if (logger.isDetailTraceEnabled()) logger.traceDetail("Creating a managed connection factory; hash code = " + this.hashCode());
    }

    public Object createConnectionFactory(ConnectionManager cm) throws ResourceException
    {
        if (logger.isDetailTraceEnabled()) logger.traceDetail("Creating a connection factory from the app-server's connection manager " + String.valueOf(cm));
        return new ConnectionFactoryImpl(this, cm);
    }

    public Object createConnectionFactory() throws ResourceException
    {
        logger.traceDetail("Creating a connection factory from the default connection manager");

        return new ConnectionFactoryImpl(this, null);
    }

    public ManagedConnection createManagedConnection(Subject subject, ConnectionRequestInfo cxRequestInfo)
            throws ResourceException
    {
        // NOTE: app server could send in a non-null subject
        logger.traceDetail("Creating a managed connection");
        logSecurityInfo(subject, cxRequestInfo);

        // NOTE: We need to save subject and cxRequestInfo, so connection can be
        // matched at matchManagedConnections.
        return new ManagedConnectionImpl(this, subject, cxRequestInfo);
    }

    public ManagedConnection matchManagedConnections(Set connectionSet, Subject subject,
            ConnectionRequestInfo cxRequestInfo) throws ResourceException
    {
        logger.traceDetail("Searching for an existing managed connection");
        logSecurityInfo(subject, cxRequestInfo);

        ManagedConnectionImpl mc = null;

        Iterator it = connectionSet.iterator();
        while (it.hasNext())
        {
            Object obj = it.next();
            if (obj instanceof ManagedConnectionImpl)
            {
                mc = (ManagedConnectionImpl) obj;

                // A managed connection created with a null subject or null request info is
                // skipped, so those made through ConnectionManagerImpl, which passes a null
                // subject, are never returned here.
                if (mc.subject != null && mc.cxRequestInfo != null)
                {
                    // Subject and request info must both be equal; for ConnectionRequestInfoImpl
                    // that means equal principals. The first match in the set's iteration order
                    // wins.
                    if (mc.subject.equals(subject) && mc.cxRequestInfo.equals(cxRequestInfo))
                    {
                        // Returns connection found
                        return mc;
                    }
                }
            }
        }

        // Null reports that no connection in the set fits this subject and request.
        return null;
    }

    public void setLogWriter(PrintWriter out) throws ResourceException
    {
        this.logWriter = out;
    }

    public PrintWriter getLogWriter() throws ResourceException
    {
        return this.logWriter;
    }

    /**
     * Identity equality and hash code: each factory instance is distinct, even if two were built
     * the same way.
     */
    public boolean equals(Object other)
    {
        return super.equals(other);
    }

    public int hashCode()
    {
        return super.hashCode();
    }

    private void logSecurityInfo(Subject subject, ConnectionRequestInfo cxRequestInfo)
    {
        if (logger.isDetailTraceEnabled())
        {
            StringBuffer msg = new StringBuffer();
            if (subject != null)
            {
                Set principals = subject.getPrincipals();
                Iterator it = principals.iterator();
                while (it.hasNext())
                {
                    Principal p = (Principal) it.next();
                    msg.append("Principal name = " + p.getName());
                }
            }
            else
            {
                msg.append("Subject = null");
            }
            msg.append("; ");
            if (cxRequestInfo != null)
            {
                // Assumes the request info is a ConnectionRequestInfoImpl with a non-null
                // principal; any other type fails the cast. Example: subject principals a and b
                // with info for c give "Principal name = aPrincipal name = b; Principal name = c",
                // since subject entries get no separator.
                ConnectionRequestInfoImpl cri = (ConnectionRequestInfoImpl) cxRequestInfo;
                msg.append("Principal name = " + cri.getPrincipal().getName());
            }
            else
            {
                msg.append("ConnectionRequestInfo = null");
            }

            logger.traceDetail(msg.toString());
        }
    }
}
