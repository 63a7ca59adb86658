/*
 * Stand-in for the storage appliance management API's connection to a filer. No appliance is
 * reached: this is a small working replacement that acts on files of a folder as the filer's
 * volumes and keeps their write-once retention times.
 *
 * Setting: the system property netapp.manage.stub.dir names the folder that holds the volumes
 * (default ${java.io.tmpdir}/netapp-stub); the path /vol/<volume>/<file> is <folder>/<volume>/<file>.
 * Point the fixed storage area's local root directory at <folder>/<device root directory> so that
 * the engine writes where the filer looks. Retention times (seconds since 1970) are kept in
 * <folder>/snaplock-retention.properties; a file cannot be deleted before its retention time, and
 * a retention time can only be moved later. As on the filer, a stored time before 1/1/2003
 * (1041379200) stands for that time plus 2^31 seconds, which reaches past 1/19/2038.
 *
 * APIs: system-get-version, file-list-directory-iter-start (path), file-list-directory-iter-end
 * (tag), file-delete-file (path), file-set-snaplock-retention-time (path, retention-time),
 * file-get-snaplock-retention-time (path). The connection settings are kept; no user is checked.
 */
package netapp.manage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * A connection to the filer.
 */
public class NaServer {
    /** The setting naming the folder of the volumes. */
    public static final String STORE_DIR_PROPERTY = "netapp.manage.stub.dir";

    private static final Object STORE_LOCK = new Object();

    private final String host;
    private int style;
    private String adminUser;
    private int snoop;
    private boolean keepAlive;
    private int transportType;
    private int port = -1;
    private boolean closed = false;
    private final Map<String, String[]> iterators = new HashMap<String, String[]>();
    private int nextTag = 1;

    public NaServer(String host) {
        this.host = host;
    }

    public void setStyle(int style) {
        this.style = style;
    }

    public void setAdminUser(String user, String password) {
        this.adminUser = user;
    }

    public void setSnoop(int snoop) {
        this.snoop = snoop;
    }

    public void setKeepAliveEnabled(boolean keepAlive) {
        this.keepAlive = keepAlive;
    }

    public void setTransportType(int transportType) {
        this.transportType = transportType;
    }

    public void setPort(int port) {
        this.port = port;
    }

    /**
     * Runs one API call and returns its reply.
     */
    public NaElement invokeElem(NaElement in) throws NaException, IOException {
        if (closed) {
            throw new NaException("the connection to " + host + " is closed", NaException.CLOSED);
        }
        if (snoop > 0) {
            System.err.println("NaServer " + host + " <- " + in);
        }
        NaElement out = new NaElement("results");
        String api = in.getName();
        if ("system-get-version".equals(api)) {
            out.addNewChild("version", "filer stand-in, volumes in " + storeDir().getPath());
        } else if ("file-list-directory-iter-start".equals(api)) {
            File dir = file(in);
            String[] names = dir.list();
            if (!dir.isDirectory() || names == null) {
                throw new NaException("no such directory: " + in.getChildContent("path"), NaException.NOT_FOUND);
            }
            String tag;
            synchronized (iterators) {
                tag = Integer.toString(nextTag++);
                iterators.put(tag, names);
            }
            out.addNewChild("tag", tag);
            out.addNewChild("records", Integer.toString(names.length));
        } else if ("file-list-directory-iter-end".equals(api)) {
            String tag = in.getChildContent("tag");
            synchronized (iterators) {
                if (tag == null || iterators.remove(tag) == null) {
                    throw new NaException("unknown iterator tag: " + tag, NaException.BAD_TAG);
                }
            }
        } else if ("file-delete-file".equals(api)) {
            File f = file(in);
            synchronized (STORE_LOCK) {
                if (!f.isFile()) {
                    throw new NaException("no such file: " + in.getChildContent("path"), NaException.NOT_FOUND);
                }
                Properties p = retention();
                String key = in.getChildContent("path");
                long until = effective(Long.parseLong(p.getProperty(key, "0")));
                if (until * 1000L > System.currentTimeMillis()) {
                    throw new NaException("the file is retained until " + new java.util.Date(until * 1000L) + ": " + key, NaException.RETENTION);
                }
                if (!f.delete()) {
                    throw new NaException("cannot delete " + key, NaException.IO_FAILED);
                }
                if (p.remove(key) != null) {
                    saveRetention(p);
                }
            }
        } else if ("file-set-snaplock-retention-time".equals(api)) {
            File f = file(in);
            long rt = in.getChildLongValue("retention-time", -1L);
            if (rt < 0L) {
                throw new NaException("retention-time missing or not valid", NaException.BAD_INPUT);
            }
            synchronized (STORE_LOCK) {
                if (!f.isFile()) {
                    throw new NaException("no such file: " + in.getChildContent("path"), NaException.NOT_FOUND);
                }
                Properties p = retention();
                String key = in.getChildContent("path");
                long current = effective(Long.parseLong(p.getProperty(key, "0")));
                if (effective(rt) < current) {
                    throw new NaException("the retention time of " + key + " can only be moved later", NaException.RETENTION);
                }
                p.setProperty(key, Long.toString(rt));
                saveRetention(p);
            }
        } else if ("file-get-snaplock-retention-time".equals(api)) {
            File f = file(in);
            synchronized (STORE_LOCK) {
                if (!f.isFile()) {
                    throw new NaException("no such file: " + in.getChildContent("path"), NaException.NOT_FOUND);
                }
                out.addNewChild("retention-time", retention().getProperty(in.getChildContent("path"), "0"));
            }
        } else {
            throw new NaException("Unable to find API: " + api, NaException.UNKNOWN_API);
        }
        if (snoop > 0) {
            System.err.println("NaServer " + host + " -> " + out);
        }
        return out;
    }

    public void close() {
        closed = true;
        synchronized (iterators) {
            iterators.clear();
        }
    }

    public String toString() {
        return "NaServer[" + host + (port >= 0 ? ":" + port : "") + ", style " + style + ", transport " + transportType
                + ", user " + adminUser + ", keep-alive " + keepAlive + ", volumes in " + storeDir() + "]";
    }

    /**
     * The time in seconds that a stored retention time stands for.
     */
    private static long effective(long stored) {
        return stored > 0L && stored < 1041379200L ? stored + 2147483648L : stored;
    }

    private static File storeDir() {
        return new File(System.getProperty(STORE_DIR_PROPERTY,
                new File(System.getProperty("java.io.tmpdir"), "netapp-stub").getPath()));
    }

    /**
     * The file that a /vol/... path of the call names.
     */
    private static File file(NaElement in) throws NaException {
        String path = in.getChildContent("path");
        if (path == null || !path.startsWith("/vol/") || path.contains("/../") || path.endsWith("/..")) {
            throw new NaException("path missing or not under /vol/: " + path, NaException.BAD_INPUT);
        }
        return new File(storeDir(), path.substring("/vol/".length()));
    }

    private static Properties retention() throws IOException {
        Properties p = new Properties();
        File f = new File(storeDir(), "snaplock-retention.properties");
        if (f.isFile()) {
            InputStream in = new FileInputStream(f);
            try {
                p.load(in);
            } finally {
                in.close();
            }
        }
        return p;
    }

    private static void saveRetention(Properties p) throws IOException {
        File dir = storeDir();
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        File f = new File(dir, "snaplock-retention.properties");
        File tmp = new File(dir, "snaplock-retention.properties.tmp");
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
