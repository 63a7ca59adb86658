/*
 * Stands in for the application server's user principal: a user name.
 */
package host;

import java.io.Serializable;
import java.security.Principal;

public final class HostPrincipal implements Principal, Serializable
{
    private final String name;

    public HostPrincipal(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public boolean equals(Object o)
    {
        return (o instanceof HostPrincipal) && ((HostPrincipal) o).name.equals(name);
    }

    public int hashCode()
    {
        return name.hashCode();
    }

    public String toString()
    {
        return name;
    }
}
