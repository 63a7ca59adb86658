/*
 * Stand-in for the archive server web client's server connection. A plain stand-in that lets the
 * callers run: no archive server is reached and no logon is checked.
 *
 * Setting: the system property com.ibm.edms.od.stub.dir names the folder that stands for the
 * archive (default ${java.io.tmpdir}/od-stub); every server name reaches it. Each subfolder with a
 * group.properties file is an application group (see ODApplicationGroup) and holds its documents
 * (see ODHit); holds placed on documents are kept in the group's holds.properties.
 */
package com.ibm.edms.od;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * A connection to the archive.
 */
public class ODServer {
    /** The setting naming the archive folder. */
    public static final String STORE_DIR_PROPERTY = "com.ibm.edms.od.stub.dir";

    private final ODConfig config;
    private String applicationName = null;
    private int port = 0;
    private String serverName = null;
    private String userName = null;
    private boolean loggedOn = false;

    public ODServer(ODConfig config) {
        this.config = config;
    }

    public void initialize(String applicationName) throws ODException {
        if (applicationName == null) {
            throw new ODException(ODException.BAD_PARAMETER, "no application name");
        }
        this.applicationName = applicationName;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getPort() {
        return port;
    }

    public String getServerName() {
        return serverName;
    }

    /**
     * Logs on to the archive; the folder is created when it does not exist.
     */
    public void logon(String server, String user, String password) throws ODException {
        if (applicationName == null) {
            throw new ODException(ODException.NOT_INITIALIZED, "initialize was not called");
        }
        File dir = storeDir();
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new ODException(ODException.IO_FAILED, "cannot create the archive folder " + dir);
        }
        this.serverName = server;
        this.userName = user;
        this.loggedOn = true;
    }

    /**
     * True once the session has logged off.
     */
    public boolean isServerTimedOut() {
        return !loggedOn;
    }

    public void logoff() throws ODException {
        check();
        loggedOn = false;
    }

    public void terminate() throws ODException {
        if (applicationName == null) {
            throw new ODException(ODException.NOT_INITIALIZED, "initialize was not called");
        }
        loggedOn = false;
        applicationName = null;
    }

    public String[] getApplicationGroupNames() throws ODException {
        check();
        List<String> names = new ArrayList<String>();
        File[] dirs = storeDir().listFiles();
        if (dirs != null) {
            Arrays.sort(dirs);
            for (File d : dirs) {
                if (new File(d, "group.properties").isFile()) {
                    names.add(d.getName());
                }
            }
        }
        return names.toArray(new String[names.size()]);
    }

    public ODApplicationGroup getApplicationGroup(String name) throws ODException {
        check();
        if (name == null || name.length() == 0 || name.contains("/") || name.contains("\\") || name.startsWith(".")) {
            throw new ODException(ODException.NO_GROUP, "no application group " + name);
        }
        return group(new File(storeDir(), name));
    }

    public ODApplicationGroup getApplicationGroup(long id) throws ODException {
        check();
        for (String name : getApplicationGroupNames()) {
            ODApplicationGroup g = group(new File(storeDir(), name));
            if (g.getId() == id) {
                return g;
            }
        }
        throw new ODException(ODException.NO_GROUP, "no application group with id " + id);
    }

    /**
     * A folder over the application group with the id.
     */
    public ODFolder buildFolder(int applicationGroupId) throws ODException {
        return new ODFolder(this, getApplicationGroup((long) applicationGroupId));
    }

    public String toString() {
        return "ODServer[" + serverName + ":" + port + ", user " + userName + ", application " + applicationName
                + ", archive " + storeDir() + ", " + config + "]";
    }

    void check() throws ODException {
        if (!loggedOn) {
            throw new ODException(ODException.NOT_LOGGED_ON, "not logged on");
        }
    }

    private static File storeDir() {
        return new File(System.getProperty(STORE_DIR_PROPERTY,
                new File(System.getProperty("java.io.tmpdir"), "od-stub").getPath()));
    }

    private static ODApplicationGroup group(File dir) throws ODException {
        File f = new File(dir, "group.properties");
        if (!f.isFile()) {
            throw new ODException(ODException.NO_GROUP, "no application group " + dir.getName());
        }
        Properties p = new Properties();
        try {
            InputStream in = new FileInputStream(f);
            try {
                p.load(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new ODException(ODException.IO_FAILED, "cannot read " + f + ": " + e);
        }
        return new ODApplicationGroup(dir, p);
    }
}
