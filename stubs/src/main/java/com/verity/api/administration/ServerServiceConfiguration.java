// Stand-in for the full-text engine client library's search service configuration. It returns
// what the search service's configuration entry holds (see com.verity.rpc.LocalServer), keeps the
// collection list it is given, writes it back on save and serves the saved list after a restart.
package com.verity.api.administration;

import com.verity.api.administration.support.ServerIndex;
import com.verity.rpc.LocalServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The configuration of one search service and the collections attached to it.
 */
public class ServerServiceConfiguration {

    private final VAdministration admin;
    private final String alias;
    private final Properties entry;
    private final List<ServerIndex> collections = new ArrayList<ServerIndex>();

    private ServerServiceConfiguration(VAdministration admin, String alias, Properties entry) {
        this.admin = admin;
        this.alias = alias;
        this.entry = entry;
        int n = Integer.parseInt(entry.getProperty("collections", "0").trim());
        for (int i = 0; i < n; i++) {
            String prefix = "collection." + i + ".";
            ServerIndex si = new ServerIndex();
            si.setAlias(entry.getProperty(prefix + "alias"));
            si.setIndexType(entry.getProperty(prefix + "indexType"));
            si.setState(entry.getProperty(prefix + "state"));
            String threads = entry.getProperty(prefix + "threads");
            si.setThreads(threads == null ? null : Long.valueOf(threads));
            collections.add(si);
        }
    }

    /**
     * Reads the configuration of the search service with the given alias.
     */
    public static ServerServiceConfiguration getConfiguration(VAdministration admin, String alias)
            throws ConfigurationException {
        return new ServerServiceConfiguration(admin, alias, admin.readEntry("server", alias));
    }

    /** Alias of the administration service the search service belongs to. */
    public String getHostAlias() {
        return entry.getProperty("hostAlias");
    }

    /**
     * Returns the collections attached to the search service.
     */
    public ServerIndex[] getCollectionList() {
        return collections.toArray(new ServerIndex[collections.size()]);
    }

    /**
     * Replaces the collection list.
     */
    public void setCollectionList(ServerIndex[] list) {
        collections.clear();
        for (ServerIndex si : list) {
            collections.add(si);
        }
    }

    /**
     * Sets one entry of the collection list; position -1 (or the list's length) appends it.
     */
    public void setCollectionList(int position, ServerIndex si) {
        if (position < 0 || position == collections.size()) {
            collections.add(si);
        } else {
            collections.set(position, si);
        }
    }

    /**
     * Writes the configuration, with its collection list.
     */
    public void save() throws ConfigurationException {
        for (String key : entry.stringPropertyNames()) {
            if (key.startsWith("collection.")) {
                entry.remove(key);
            }
        }
        entry.setProperty("collections", String.valueOf(collections.size()));
        for (int i = 0; i < collections.size(); i++) {
            String prefix = "collection." + i + ".";
            ServerIndex si = collections.get(i);
            put(prefix + "alias", si.getAlias());
            put(prefix + "indexType", si.getIndexType());
            put(prefix + "state", si.getState());
            put(prefix + "threads", si.getThreads() == null ? null : si.getThreads().toString());
        }
        admin.writeEntry("server", alias, entry);
    }

    private void put(String key, String value) {
        if (value != null) {
            entry.setProperty(key, value);
        }
    }

    /**
     * Restarts the search service, which then serves the online collections of its saved list.
     * The service runs in this process, so the restart is done when the call returns, whether or
     * not the caller asks to wait for it.
     */
    public void restart(boolean wait) throws ConfigurationException {
        LocalServer.setServed(alias, LocalServer.onlineCollections(admin.readEntry("server", alias)));
    }
}
