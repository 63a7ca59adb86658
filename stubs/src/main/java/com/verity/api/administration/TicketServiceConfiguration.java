// Stand-in for the full-text engine client library's ticket service configuration. It returns
// what the ticket service's configuration entry holds (see com.verity.rpc.LocalServer).
package com.verity.api.administration;

import java.util.Properties;

/**
 * The configuration of one ticket service, which checks access to collections.
 */
public class TicketServiceConfiguration {

    private final Properties entry;

    private TicketServiceConfiguration(Properties entry) {
        this.entry = entry;
    }

    /**
     * Reads the configuration of the ticket service with the given alias.
     */
    public static TicketServiceConfiguration getConfiguration(VAdministration admin, String alias)
            throws ConfigurationException {
        return new TicketServiceConfiguration(admin.readEntry("ticket", alias));
    }

    public String getHostName() {
        return entry.getProperty("host");
    }

    public Long getPort() {
        return VAdministration.port(entry);
    }
}
