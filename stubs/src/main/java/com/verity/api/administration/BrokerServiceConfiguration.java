// Stand-in for the full-text engine client library's broker service configuration. It returns
// what the broker's configuration entry holds (see com.verity.rpc.LocalServer).
package com.verity.api.administration;

import com.verity.api.administration.support.BrokeredService;
import com.verity.rpc.LocalServer;

import java.util.Properties;

/**
 * The configuration of one broker, which spreads searches over its search services.
 */
public class BrokerServiceConfiguration {

    private final Properties entry;

    private BrokerServiceConfiguration(Properties entry) {
        this.entry = entry;
    }

    /**
     * Reads the configuration of the broker with the given alias.
     */
    public static BrokerServiceConfiguration getConfiguration(VAdministration admin, String alias)
            throws ConfigurationException {
        return new BrokerServiceConfiguration(admin.readEntry("broker", alias));
    }

    /**
     * Returns the broker's state; an entry without one is a broker running in this process.
     */
    public String getState() {
        return entry.getProperty("state", "Running");
    }

    public String getHostName() {
        return entry.getProperty("host");
    }

    public Long getPort() {
        return VAdministration.port(entry);
    }

    /**
     * Returns the search services the broker spreads its searches over.
     */
    public BrokeredService[] getChildServerList() {
        String[] children = LocalServer.split(entry.getProperty("children"));
        BrokeredService[] result = new BrokeredService[children.length];
        for (int i = 0; i < children.length; i++) {
            result[i] = new BrokeredService(children[i]);
        }
        return result;
    }
}
