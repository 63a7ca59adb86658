package com.fentanix.engine.jca.impl;

import com.fentanix.engine.gcd.GCDSchema;

import java.security.Principal;
import java.util.Iterator;

import javax.resource.ResourceException;
import javax.resource.spi.ManagedConnectionMetaData;

/**
 * Describes the engine behind a managed connection and the user the
 * connection was made for.
 */
public class ManagedConnectionMetaDataImpl implements ManagedConnectionMetaData
{
    private ManagedConnectionImpl mc;

    public ManagedConnectionMetaDataImpl(ManagedConnectionImpl mc)
    {
        this.mc = mc;
    }

    public String getEISProductName() throws ResourceException
    {
        return "Content Engine";
    }

    /**
     * The version of the engine's global configuration schema.
     */
    public String getEISProductVersion() throws ResourceException
    {
        return GCDSchema.DOMAIN_CURRENT_VERSION;
    }

    /**
     * No limit on the number of connections.
     */
    public int getMaxConnections() throws ResourceException
    {
        return 0;
    }

    /**
     * The principal of the connection request, else the first principal of the
     * subject; null when the connection was made for neither.
     */
    public String getUserName() throws ResourceException
    {
        if (mc.cxRequestInfo instanceof ConnectionRequestInfoImpl)
        {
            Principal p = ((ConnectionRequestInfoImpl) mc.cxRequestInfo).getPrincipal();
            if (p != null)
                return p.getName();
        }
        if (mc.subject != null)
        {
            Iterator it = mc.subject.getPrincipals().iterator();
            if (it.hasNext())
                return ((Principal) it.next()).getName();
        }
        return null;
    }
}
