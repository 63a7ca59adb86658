// Stand-in for the full-text engine client library's administration service configuration. It
// returns what the service's configuration entry holds (see com.verity.rpc.LocalServer); the
// lists name the services and collections that belong to this administration service.
package com.verity.api.administration;

import com.verity.rpc.LocalServer;

import java.util.Properties;

/**
 * The configuration of one administration service (one host of the domain).
 */
public class AdminServiceConfiguration {

    private final VAdministration admin;
    private final String alias;
    private final Properties entry;

    private AdminServiceConfiguration(VAdministration admin, String alias, Properties entry) {
        this.admin = admin;
        this.alias = alias;
        this.entry = entry;
    }

    /**
     * Reads the configuration of the administration service with the given alias.
     */
    public static AdminServiceConfiguration getConfiguration(VAdministration admin, String alias)
            throws ConfigurationException {
        return new AdminServiceConfiguration(admin, alias, admin.readEntry("admin", alias));
    }

    /**
     * Returns the administration type; 1 is the master administration service.
     */
    public int getAdminType() throws ConfigurationException {
        String type = entry.getProperty("adminType");
        if (type == null) {
            throw new ConfigurationException("Administration server " + alias + " has no adminType");
        }
        return Integer.parseInt(type.trim());
    }

    public String getHostName() {
        return entry.getProperty("host");
    }

    public Long getPort() {
        return VAdministration.port(entry);
    }

    /** Aliases of the brokers on this host. */
    public String[] getBrokerAliasList() throws ConfigurationException {
        return admin.listOnHost("broker", alias);
    }

    /** Aliases of the search services on this host. */
    public String[] getServerAliasList() throws ConfigurationException {
        return admin.listOnHost("server", alias);
    }

    /** Aliases of the index services on this host. */
    public String[] getIndexServerAliasList() throws ConfigurationException {
        return admin.listOnHost("index", alias);
    }

    /** Aliases of the ticket services on this host. */
    public String[] getTicketAliasList() throws ConfigurationException {
        return admin.listOnHost("ticket", alias);
    }

    /** Aliases of the collections configured on this host. */
    public String[] getCollectionAliasList() throws ConfigurationException {
        admin.checkConnected();
        return LocalServer.list("collection/" + alias);
    }
}
