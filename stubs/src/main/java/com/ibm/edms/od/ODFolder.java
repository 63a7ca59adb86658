/*
 * Stand-in for the archive server web client's folder. Part of a plain stand-in of the client
 * that lets the callers run (see ODServer): no archive server is reached; the documents are read
 * from the folder named by the system property com.ibm.edms.od.stub.dir.
 */
package com.ibm.edms.od;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.Vector;

/**
 * A folder over one application group: it finds the group's documents again by id and keeps the
 * holds placed on them in the group's holds.properties.
 */
public class ODFolder {
    private final ODServer server;
    private final ODApplicationGroup group;
    private boolean open = true;

    ODFolder(ODServer server, ODApplicationGroup group) {
        this.server = server;
        this.group = group;
    }

    public ODHit recreateHit(String docId) throws ODException {
        check();
        return new ODHit(group, docId);
    }

    /**
     * Places a hold on each hit of the vector.
     */
    public void CFSODAddHits(Vector hits) throws ODException {
        holds(hits, true);
    }

    /**
     * Releases the hold of each hit of the vector.
     */
    public void CFSODReleaseHits(Vector hits) throws ODException {
        holds(hits, false);
    }

    public void close() throws ODException {
        check();
        open = false;
    }

    private void check() throws ODException {
        if (!open) {
            throw new ODException(ODException.BAD_PARAMETER, "the folder of application group " + group.getName() + " is closed");
        }
        server.check();
    }

    private void holds(Vector hits, boolean hold) throws ODException {
        check();
        File f = new File(group.dir, "holds.properties");
        synchronized (ODFolder.class) {
            try {
                Properties p = new Properties();
                if (f.isFile()) {
                    InputStream in = new FileInputStream(f);
                    try {
                        p.load(in);
                    } finally {
                        in.close();
                    }
                }
                for (Object o : hits) {
                    if (!(o instanceof ODHit)) {
                        throw new ODException(ODException.BAD_PARAMETER, "not a hit: " + o);
                    }
                    String id = ((ODHit) o).getDocId();
                    if (hold) {
                        p.setProperty(id, "held");
                    } else {
                        p.remove(id);
                    }
                }
                OutputStream out = new FileOutputStream(f);
                try {
                    p.store(out, "documents on hold");
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                throw new ODException(ODException.IO_FAILED, "cannot keep the holds in " + f + ": " + e);
            }
        }
    }
}
