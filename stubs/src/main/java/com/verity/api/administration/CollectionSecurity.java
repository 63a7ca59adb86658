// Stand-in for the full-text engine client library's collection security: it keeps the group
// access list of a collection in the collection's security entry (see com.verity.rpc.LocalServer),
// together with the ticket service that guards it.
package com.verity.api.administration;

import com.verity.rpc.LocalServer;

import java.io.IOException;
import java.util.Properties;

/**
 * Access to collections, set through a ticket service.
 */
public class CollectionSecurity {

    private final VAdministration admin;
    private final String ticketServerSpec;

    /**
     * @param ticketServerSpec host:port of the ticket service
     */
    public CollectionSecurity(VAdministration admin, String ticketServerSpec) {
        this.admin = admin;
        this.ticketServerSpec = ticketServerSpec;
    }

    /**
     * Sets the groups that may search the collection.
     * @throws ConfigurationException when no ticket service is configured at the given host:port
     */
    public void setGroupAccessList(String collection, String[] groups) throws ConfigurationException {
        admin.checkConnected();
        int colon = ticketServerSpec == null ? -1 : ticketServerSpec.lastIndexOf(':');
        try {
            if (colon < 0 || LocalServer.find("ticket", ticketServerSpec.substring(0, colon),
                    Long.parseLong(ticketServerSpec.substring(colon + 1).trim())) == null) {
                throw new ConfigurationException("No ticket server at " + ticketServerSpec);
            }
        } catch (NumberFormatException e) {
            throw new ConfigurationException("No ticket server at " + ticketServerSpec, e);
        } catch (IOException e) {
            throw new ConfigurationException("Can't read the ticket server configuration: " + e.getMessage(), e);
        }
        Properties p = new Properties();
        p.setProperty("ticketServer", ticketServerSpec);
        p.setProperty("groups", LocalServer.join(groups));
        admin.writeEntry("security", collection, p);
    }
}
