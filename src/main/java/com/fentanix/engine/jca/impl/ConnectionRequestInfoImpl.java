/*
 * Carries the caller's principal as connection request info so that managed connections can be
 * matched on it; equality and hash code both come from the principal alone.
 */
package com.fentanix.engine.jca.impl;

import java.security.Principal;

import javax.resource.spi.ConnectionRequestInfo;

/**
 * This class is needed because the principal is needed at matchManagedConnections
 * method.
 * 
 */

public class ConnectionRequestInfoImpl implements ConnectionRequestInfo
{
    private Principal principal;

    public ConnectionRequestInfoImpl(Principal principal)
    {
        this.principal = principal;
    }

    // Equal when both hold equal principals.
    public boolean equals(Object other)
    {
        if (other == this)
        {
            return true;
        }

        if (other instanceof ConnectionRequestInfoImpl)
        {
            // Two distinct instances holding equal principals count as equal; the principal must
            // be non-null here and in hashCode.
            return this.principal.equals(((ConnectionRequestInfoImpl) other).principal);
        }

        return false;
    }

    public int hashCode()
    {
        return this.principal.hashCode();
    }

    public Principal getPrincipal()
    {
        return this.principal;
    }

    public String toString()
    {
        return new StringBuilder()
                .append(this.getClass()).append('@').append(System.identityHashCode(this)).append(" Principal: ").append(this.principal)
                .toString();
    }
}
