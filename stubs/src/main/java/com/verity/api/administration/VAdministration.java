// Stand-in for the full-text engine client library's administration connection. It connects to
// the administration service whose configuration entry (see com.verity.rpc.LocalServer) has the
// given host and port; the credentials are kept, as the stand-in has no user directory to check
// them against.
package com.verity.api.administration;

import com.verity.rpc.LocalServer;

import java.io.IOException;
import java.util.Properties;

/**
 * A connection to an administration service of the domain.
 */
public class VAdministration {

    private String userId;
    private String password;
    private String domain;
    private String adminHostName;
    private int adminPort = -1;
    private boolean autoDisconnect;
    private String locale;
    private String adminAlias;

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setAdminHostName(String adminHostName) {
        this.adminHostName = adminHostName;
    }

    public void setAdminPort(int adminPort) {
        this.adminPort = adminPort;
    }

    public void setAutoDisconnect(boolean autoDisconnect) {
        this.autoDisconnect = autoDisconnect;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    /**
     * Connects to the administration service at the host and port set before.
     * @throws ConfigurationException when no administration service is configured there
     */
    public void connect() throws ConfigurationException {
        String alias;
        try {
            alias = LocalServer.find("admin", adminHostName, adminPort);
        } catch (IOException e) {
            throw new ConfigurationException("Can't read the administration configuration: " + e.getMessage(), e);
        }
        if (alias == null) {
            throw new ConfigurationException("No administration server at " + adminHostName + ":" + adminPort);
        }
        adminAlias = alias;
    }

    /**
     * Ends the connection.
     */
    public void disconnect() {
        adminAlias = null;
    }

    /**
     * Returns the alias of the administration service connected to.
     */
    public String getAdminAlias() throws ConfigurationException {
        checkConnected();
        return adminAlias;
    }

    /**
     * Returns the aliases of all administration services of the domain.
     */
    public String[] getAdminAliasList() throws ConfigurationException {
        checkConnected();
        return LocalServer.list("admin");
    }

    /**
     * Throws unless connected; the configuration classes call it before they read or write.
     */
    void checkConnected() throws ConfigurationException {
        if (adminAlias == null) {
            throw new ConfigurationException("Not connected to an administration server");
        }
    }

    /**
     * Reads a configuration entry through this connection.
     * @throws ConfigurationException when not connected, or when there is no such entry
     */
    Properties readEntry(String kind, String alias) throws ConfigurationException {
        checkConnected();
        Properties p;
        try {
            p = LocalServer.read(kind, alias);
        } catch (IOException e) {
            throw new ConfigurationException("Can't read " + kind + " configuration " + alias + ": " + e.getMessage(), e);
        }
        if (p == null) {
            throw new ConfigurationException("No " + kind + " configuration named " + alias);
        }
        return p;
    }

    /**
     * Writes a configuration entry through this connection.
     */
    void writeEntry(String kind, String alias, Properties p) throws ConfigurationException {
        checkConnected();
        try {
            LocalServer.write(kind, alias, p);
        } catch (IOException e) {
            throw new ConfigurationException("Can't write " + kind + " configuration " + alias + ": " + e.getMessage(), e);
        }
    }

    /**
     * Lists the aliases of the entries of a kind that belong to an administration service.
     */
    String[] listOnHost(String kind, String hostAlias) throws ConfigurationException {
        checkConnected();
        try {
            return LocalServer.listOnHost(kind, hostAlias);
        } catch (IOException e) {
            throw new ConfigurationException("Can't read " + kind + " configurations: " + e.getMessage(), e);
        }
    }

    /**
     * Reads the port of an entry; null when it has none.
     */
    static Long port(Properties p) {
        String port = p.getProperty("port");
        return port == null || port.trim().length() == 0 ? null : Long.valueOf(port.trim());
    }
}
