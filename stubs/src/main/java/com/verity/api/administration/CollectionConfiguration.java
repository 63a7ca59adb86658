// Stand-in for the full-text engine client library's collection configuration. It keeps what it
// is given, writes it as the collection's entry on an administration service (see
// com.verity.rpc.LocalServer), creates the collection's index for a new collection and deletes it
// again; the statistics are counted from the index.
package com.verity.api.administration;

import com.verity.api.administration.support.CollectionStatistics;
import com.verity.api.administration.support.VdkSettings;
import com.verity.rpc.LocalServer;

import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.store.FSDirectory;

import java.io.IOException;
import java.util.Properties;

/**
 * The configuration of one collection on one administration service.
 */
public class CollectionConfiguration {

    private final VAdministration admin;
    private boolean initialCreate;
    private String styleAlias;
    private String alias;
    private String path;
    private VdkSettings vdkSettings;
    private String hostAlias;
    private String documentAccess;
    private boolean deleted;
    private boolean deleteData;

    /**
     * Starts the configuration of a collection that {@link #save(boolean)} creates.
     */
    public CollectionConfiguration(VAdministration admin) {
        this.admin = admin;
    }

    /**
     * Reads the configuration of a collection on an administration service.
     */
    public static CollectionConfiguration getConfiguration(VAdministration admin, String hostAlias, String alias)
            throws ConfigurationException {
        Properties p = admin.readEntry("collection/" + hostAlias, alias);
        CollectionConfiguration cc = new CollectionConfiguration(admin);
        cc.alias = alias;
        cc.hostAlias = hostAlias;
        cc.styleAlias = p.getProperty("styleAlias");
        cc.path = p.getProperty("path");
        cc.documentAccess = p.getProperty("documentAccess");
        if (p.getProperty("locale") != null) {
            cc.vdkSettings = new VdkSettings();
            cc.vdkSettings.setLocale(p.getProperty("locale"));
        }
        return cc;
    }

    /** Marks the configuration as the one that creates the collection. */
    public void setInitialCreate(boolean initialCreate) {
        this.initialCreate = initialCreate;
    }

    public void setStyleAlias(String styleAlias) {
        this.styleAlias = styleAlias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setVdkSettings(VdkSettings vdkSettings) {
        this.vdkSettings = vdkSettings;
    }

    /** Sets the alias of the administration service the collection is configured on. */
    public void setHostAlias(String hostAlias) {
        this.hostAlias = hostAlias;
    }

    public void setDocumentAccess(String documentAccess) {
        this.documentAccess = documentAccess;
    }

    /**
     * Marks the collection for deletion by the next {@link #save()}; with deleteData its index is
     * deleted too.
     */
    public void delete(boolean deleteData) {
        this.deleted = true;
        this.deleteData = deleteData;
    }

    /**
     * Writes the configuration, or removes it when marked for deletion.
     */
    public void save() throws ConfigurationException {
        save(false);
    }

    /**
     * Writes the configuration; with newCollection the collection's index is created new and empty,
     * otherwise an existing collection is configured on one more administration service. A
     * configuration marked for deletion is removed instead.
     * @throws ConfigurationException when the administration service is unknown, or the collection
     *         to create is configured there already
     */
    public void save(boolean newCollection) throws ConfigurationException {
        if (alias == null || hostAlias == null) {
            throw new ConfigurationException("A collection needs an alias and a host alias");
        }
        String kind = "collection/" + hostAlias;
        try {
            if (deleted) {
                admin.checkConnected();
                LocalServer.remove(kind, alias);
                if (deleteData) {
                    LocalServer.deleteCollection(alias);
                }
                return;
            }
            admin.readEntry("admin", hostAlias);
            if (initialCreate && LocalServer.read(kind, alias) != null) {
                throw new ConfigurationException("Collection " + alias + " exists on " + hostAlias);
            }
            Properties p = new Properties();
            put(p, "styleAlias", styleAlias);
            put(p, "path", path);
            put(p, "documentAccess", documentAccess);
            put(p, "locale", vdkSettings == null ? null : vdkSettings.getLocale());
            if (newCollection) {
                LocalServer.writer(alias, true).commit();
            }
            admin.writeEntry(kind, alias, p);
        } catch (IOException e) {
            throw new ConfigurationException("Can't save collection " + alias + ": " + e.getMessage(), e);
        }
    }

    private static void put(Properties p, String key, String value) {
        if (value != null) {
            p.setProperty(key, value);
        }
    }

    /**
     * Counts the documents of the collection's index.
     */
    public CollectionStatistics getStatistics() throws ConfigurationException {
        try {
            if (!LocalServer.collectionExists(alias)) {
                throw new ConfigurationException("Collection " + alias + " has no index");
            }
            FSDirectory dir = FSDirectory.open(LocalServer.collectionDir(alias).toPath());
            try {
                DirectoryReader reader = DirectoryReader.open(dir);
                try {
                    return new CollectionStatistics(reader.numDocs());
                } finally {
                    reader.close();
                }
            } finally {
                dir.close();
            }
        } catch (IOException e) {
            throw new ConfigurationException("Can't read collection " + alias + ": " + e.getMessage(), e);
        }
    }
}
