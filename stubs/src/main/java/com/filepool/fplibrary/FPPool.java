/*
 * Stand-in for the content-addressed store (CAS) client library's pool, the connection to a
 * cluster. No cluster or native library is used: this is a small working replacement that keeps
 * clips and blobs on disk and really stores, returns and deletes them.
 *
 * Setting: the system property com.filepool.fplibrary.stub.dir names the folder that is the
 * cluster (default ${java.io.tmpdir}/fplibrary-stub); every connection string reaches it. It holds
 *   cluster.properties   the cluster's id and name and its capabilities, as
 *                        capability.<name>.<attribute>=<value>; written with what this stand-in
 *                        does when the folder is first used, and read from then on, so an
 *                        administrator may change them (for example capability.retention.default,
 *                        the pool's default retention in seconds);
 *   clips/<id>.clip      each clip: its name, dates, retention, attributes and tag tree;
 *   blobs/<address>      each blob, named by the SHA-256 of its bytes;
 *   deletions.log        the reasons given to audited deletes.
 * A clip's id is the SHA-256 of its content (name, creation date, retention, attributes, tags and
 * blob addresses), so a clip written again unchanged keeps its id and a changed one gets a new id;
 * holds and the trigger of event based retention are kept beside the content and do not change it.
 * The cluster's time is this machine's clock.
 */
package com.filepool.fplibrary;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

/**
 * A connection to the cluster, with its options.
 */
public class FPPool {
    /** The setting naming the cluster folder. */
    public static final String STORE_DIR_PROPERTY = "com.filepool.fplibrary.stub.dir";

    static final Object STORE_LOCK = new Object();

    private static final Map<String, Integer> globalOptions = new HashMap<String, Integer>();
    private static String applicationName = null;
    private static String applicationVersion = null;

    private final String connectionString;
    private final Map<String, Integer> options = new HashMap<String, Integer>();
    private boolean closed = false;

    /**
     * Makes sure the cluster folder can be used.
     */
    public static void LoadFPLibrary() throws FPLibraryException {
        clusterSettings();
        FPLogging.log("library loaded, cluster folder " + storeDir());
    }

    /**
     * Names the application; audited deletes record it with their reason.
     */
    public static void RegisterApplication(String name, String version) throws FPLibraryException {
        if (name == null || name.length() == 0) {
            throw new FPLibraryException(FPLibraryException.BAD_PARAMETER, "no application name");
        }
        synchronized (FPPool.class) {
            applicationName = name;
            applicationVersion = version;
        }
    }

    public static void setGlobalOption(String option, int value) throws FPLibraryException {
        if (option == null || option.length() == 0) {
            throw new FPLibraryException(FPLibraryException.BAD_PARAMETER, "no option name");
        }
        synchronized (globalOptions) {
            globalOptions.put(option.toLowerCase(), Integer.valueOf(value));
        }
    }

    /**
     * Returns a global option that was set; an option never set is an error.
     */
    public static int getGlobalOption(String option) throws FPLibraryException {
        Integer v;
        synchronized (globalOptions) {
            v = option == null ? null : globalOptions.get(option.toLowerCase());
        }
        if (v == null) {
            throw new FPLibraryException(FPLibraryException.BAD_PARAMETER, "global option not set: " + option);
        }
        return v.intValue();
    }

    public FPPool(String connectionString) throws FPLibraryException {
        if (connectionString == null || connectionString.trim().length() == 0) {
            throw new FPLibraryException(FPLibraryException.BAD_PARAMETER, "no connection string");
        }
        this.connectionString = connectionString;
        clusterSettings();
        FPLogging.log("pool opened: " + connectionString);
    }

    public void setOption(String option, Integer value) throws FPLibraryException {
        checkOpen();
        if (option == null || option.length() == 0 || value == null) {
            throw new FPLibraryException(FPLibraryException.BAD_PARAMETER, "option name or value missing");
        }
        synchronized (options) {
            options.put(option.toLowerCase(), value);
        }
    }

    /**
     * Returns an option that was set. "collisionavoidance" is 0 (off) until set: blobs with the
     * same bytes share one address.
     */
    public int getOption(String option) throws FPLibraryException {
        checkOpen();
        Integer v;
        synchronized (options) {
            v = option == null ? null : options.get(option.toLowerCase());
        }
        if (v == null && "collisionavoidance".equalsIgnoreCase(option)) {
            return 0;
        }
        if (v == null) {
            throw new FPLibraryException(FPLibraryException.BAD_PARAMETER, "pool option not set: " + option);
        }
        return v.intValue();
    }

    /**
     * Returns a capability from cluster.properties; one that is not listed is not offered.
     */
    public String getCapability(String name, String attribute) throws FPLibraryException {
        checkOpen();
        String v = clusterSettings().getProperty("capability." + name + "." + attribute);
        if (v == null) {
            throw new FPLibraryException(FPLibraryException.NO_CAPABILITY, "capability not offered: " + name + "/" + attribute);
        }
        return v;
    }

    public long getClusterTime() throws FPLibraryException {
        checkOpen();
        return System.currentTimeMillis();
    }

    public FPPoolInfo getPoolInfo() throws FPLibraryException {
        checkOpen();
        Properties p = clusterSettings();
        File dir = storeDir();
        return new FPPoolInfo(p.getProperty("cluster.id"), p.getProperty("cluster.name"), dir.getTotalSpace(),
                dir.getUsableSpace(), p.getProperty("cluster.replica", ""), p.getProperty("cluster.version", ""));
    }

    public void Close() throws FPLibraryException {
        checkOpen();
        closed = true;
        FPLogging.log("pool closed: " + connectionString);
    }

    public String toString() {
        return "FPPool[" + connectionString + " -> " + storeDir() + "]";
    }

    // ------------------------------------------------------------------ package helpers

    void checkOpen() throws FPLibraryException {
        if (closed) {
            throw new FPLibraryException(FPLibraryException.HANDLE_CLOSED, "the pool is closed");
        }
    }

    /**
     * The pool default retention in seconds, from capability.retention.default.
     */
    long defaultRetention() throws FPLibraryException {
        String v = clusterSettings().getProperty("capability.retention.default", "0");
        try {
            return Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            throw new FPLibraryException(FPLibraryException.BAD_PARAMETER, "bad default retention: " + v);
        }
    }

    boolean allows(String capability) throws FPLibraryException {
        return "true".equalsIgnoreCase(clusterSettings().getProperty("capability." + capability + ".allowed"));
    }

    static String application() {
        synchronized (FPPool.class) {
            return applicationName == null ? "" : applicationName + " " + (applicationVersion == null ? "" : applicationVersion);
        }
    }

    static File storeDir() {
        return new File(System.getProperty(STORE_DIR_PROPERTY,
                new File(System.getProperty("java.io.tmpdir"), "fplibrary-stub").getPath()));
    }

    static File clipsDir() {
        return new File(storeDir(), "clips");
    }

    static File blobsDir() {
        return new File(storeDir(), "blobs");
    }

    /**
     * Reads cluster.properties, writing it first when the folder is new.
     */
    static Properties clusterSettings() throws FPLibraryException {
        synchronized (STORE_LOCK) {
            File dir = storeDir();
            File f = new File(dir, "cluster.properties");
            try {
                if (!f.isFile()) {
                    if (!clipsDir().isDirectory() && !clipsDir().mkdirs() || !blobsDir().isDirectory() && !blobsDir().mkdirs()) {
                        throw new IOException("cannot create " + dir);
                    }
                    Properties p = new Properties();
                    p.setProperty("cluster.id", UUID.randomUUID().toString());
                    p.setProperty("cluster.name", dir.getName());
                    p.setProperty("cluster.version", "stand-in");
                    p.setProperty("cluster.replica", "");
                    // What the stand-in does: it reads, writes, tells whether a clip exists,
                    // deletes and purges; clips get no retention unless they ask for one; event
                    // based retention works; blobs are named by their SHA-256; audited deletes are
                    // logged.
                    p.setProperty("capability.read.allowed", "true");
                    p.setProperty("capability.write.allowed", "true");
                    p.setProperty("capability.exist.allowed", "true");
                    p.setProperty("capability.delete.allowed", "true");
                    p.setProperty("capability.purge.allowed", "true");
                    p.setProperty("capability.retention.default", "0");
                    p.setProperty("capability.compliance.ebr", "true");
                    p.setProperty("capability.blobnaming.supported-schemes", "SHA-256");
                    p.setProperty("capability.deletionlogging.supported", "true");
                    store(p, f);
                }
                return load(f);
            } catch (IOException e) {
                throw new FPLibraryException(FPLibraryException.STORE_FAILED, "cannot use the cluster folder " + dir, e);
            }
        }
    }

    static Properties load(File f) throws IOException {
        Properties p = new Properties();
        InputStream in = new FileInputStream(f);
        try {
            p.load(in);
        } finally {
            in.close();
        }
        return p;
    }

    static void store(Properties p, File f) throws IOException {
        File tmp = new File(f.getPath() + ".tmp");
        OutputStream out = new FileOutputStream(tmp);
        try {
            p.store(out, null);
        } finally {
            out.close();
        }
        if (!tmp.renameTo(f)) {
            f.delete();
            if (!tmp.renameTo(f)) {
                throw new IOException("cannot write " + f);
            }
        }
    }
}
