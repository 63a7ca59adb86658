// Stand-in for the full-text engine client library's index service configuration. It returns what
// the index service's configuration entry holds (see com.verity.rpc.LocalServer).
package com.verity.api.administration;

import java.util.Properties;

/**
 * The configuration of one index service, which the indexer contexts log on to.
 */
public class IndexServiceConfiguration {

    private final String alias;
    private final Properties entry;

    private IndexServiceConfiguration(String alias, Properties entry) {
        this.alias = alias;
        this.entry = entry;
    }

    /**
     * Reads the configuration of the index service with the given alias.
     */
    public static IndexServiceConfiguration getConfiguration(VAdministration admin, String alias)
            throws ConfigurationException {
        return new IndexServiceConfiguration(alias, admin.readEntry("index", alias));
    }

    public String getAlias() {
        return alias;
    }

    /** Alias of the administration service the index service belongs to. */
    public String getHostAlias() {
        return entry.getProperty("hostAlias");
    }

    public String getHostName() {
        return entry.getProperty("host");
    }

    public Long getPort() {
        return VAdministration.port(entry);
    }
}
