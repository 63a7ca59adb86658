/*
 * Stand-in for the TSM (Tivoli Storage Manager) client API entry point. No archive server or
 * native library is used: this is a small working replacement that keeps the archived objects
 * on disk and really stores, finds, returns and expires them.
 *
 * Setting: the system property com.ibm.tsm.stub.dir names the folder of the store (default
 * ${java.io.tmpdir}/tsm-stub). It holds
 *   objects/<id>.dat, objects/<id>.properties  each object's bytes and its name, owner, dates and
 *                                              retention state;
 *   filespaces.properties                      the registered filespaces;
 *   mgmtclasses.properties                     the management classes, one a line, written by the
 *                                              administrator as
 *                                              NAME=retainInit,retainVers,retainMin,description
 *                                              (retainInit 0 starts retention at creation, 1 at an
 *                                              activate event; retainVers and retainMin in days,
 *                                              retainVers -1 keeps an object without limit).
 * An object bound to a class that the file does not define is kept without limit.
 * Object names bind to the class DEFAULT unless the sender names one, as no include list is read;
 * each class has one archive copy group, named after the class.
 * An object whose retention has started, is not held and whose expiration date has passed is
 * deleted by the next archive query, as the server's expiry would.
 *
 * Sessions are opened for any node without a password check. No object is ever on tape, so the
 * mount-wait flag of a get changes nothing.
 *
 * Return codes: 0 done, 2 nothing matched, 121 finished, 2200 more data; the stand-in's own
 * failures are 2001 unknown handle, 2002 call out of sequence, 2003 store read or write failed,
 * 2004 bad parameter (tsmRCMsg words them).
 */
package com.ibm.tsm;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * The client API: sessions, transactions, sends, queries, gets and retention events.
 */
public class TsmJavaApi {
    /** The setting naming the store folder. */
    public static final String STORE_DIR_PROPERTY = "com.ibm.tsm.stub.dir";

    private static final short RC_OK = 0;
    private static final short RC_NO_MATCH = 2;
    private static final short RC_FINISHED = 121;
    private static final short RC_MORE_DATA = 2200;
    private static final short RC_BAD_HANDLE = 2001;
    private static final short RC_SEQUENCE = 2002;
    private static final short RC_IO = 2003;
    private static final short RC_BAD_PARAMETER = 2004;

    private static final short QUERY_ARCHIVE = 0;
    private static final short QUERY_MGMT_CLASS = 4;

    private static final short EVENT_ACTIVATE = 0;
    private static final short EVENT_HOLD = 1;
    private static final short EVENT_RELEASE = 2;

    private static final byte NOT_HELD = 1;
    private static final byte HELD = 2;
    private static final byte RETENTION_STARTED = 1;
    private static final byte RETENTION_PENDING = 2;

    private static final String DEFAULT_CLASS = "DEFAULT";
    private static final long DAY_MS = 24L * 60L * 60L * 1000L;

    /** Guards the store folder and the id counter. */
    private static final Object STORE_LOCK = new Object();
    private static final Map<Integer, Session> sessions = new HashMap<Integer, Session>();
    private static int nextHandle = 1;
    private static long nextObjectId = -1L;

    private final String libraryName;

    /**
     * The library name only tells which native library the caller asked for; none is loaded.
     */
    public TsmJavaApi(String libraryName) {
        this.libraryName = libraryName;
    }

    // ------------------------------------------------------------------ process and session

    /**
     * Makes sure the store folder exists.
     */
    public short tsmSetUp(boolean mtFlag, tsmEnvSetUp env) {
        // mtFlag and env are ignored and only the store folder is made; the client API's dsmSetUp
        // takes its option, configuration and log settings from the env structure.
        File dir = objectsDir();
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return RC_IO;
        }
        return RC_OK;
    }

    /**
     * Opens a session for the client node; the owner and the name delimiter are kept with it.
     */
    public short tsmInitEx(tsmInitExIn_t in, tsmInitExOut_t out) {
        // Only the node and owner are read, and no server is contacted, so a session opens
        // whenever the store folder can be made; the client API's dsmInitEx also reads the
        // version, password and option fields and fails when the server cannot be reached.
        if (in == null || out == null || in.clientNodeNameP == null || in.clientNodeNameP.length() == 0) {
            return RC_BAD_PARAMETER;
        }
        if (!objectsDir().isDirectory() && !objectsDir().mkdirs()) {
            return RC_IO;
        }
        Session s = new Session();
        s.node = in.clientNodeNameP;
        s.owner = in.clientOwnerNameP == null ? "" : in.clientOwnerNameP;
        synchronized (sessions) {
            s.handle = nextHandle++;
            sessions.put(Integer.valueOf(s.handle), s);
        }
        out.handle = s.handle;
        return RC_OK;
    }

    /**
     * Ends the session; an open transaction is aborted and open files are closed.
     */
    public short tsmTerminate(int handle) {
        Session s;
        synchronized (sessions) {
            s = sessions.remove(Integer.valueOf(handle));
        }
        if (s == null) {
            return RC_BAD_HANDLE;
        }
        synchronized (s) {
            closeGet(s);
            abortSend(s);
            if (s.txn != null) {
                discard(s.txn);
                s.txn = null;
            }
            s.query = null;
        }
        return RC_OK;
    }

    public short tsmQuerySessInfo(int handle, tsmApiSessInfo info) {
        Session s = session(handle);
        if (s == null) {
            return RC_BAD_HANDLE;
        }
        info.node = s.node;
        info.owner = s.owner;
        info.storeDir = storeDir().getPath();
        // The store sets no limit on the objects of one transaction.
        info.maxObjPerTxn = 0;
        return RC_OK;
    }

    /**
     * Registers the filespace for the session's node; registering it again updates its type.
     */
    public short tsmRegisterFS(int handle, tsmRegFSData reg) {
        Session s = session(handle);
        if (s == null) {
            return RC_BAD_HANDLE;
        }
        if (reg == null || reg.fsName == null || reg.fsName.length() == 0) {
            return RC_BAD_PARAMETER;
        }
        synchronized (STORE_LOCK) {
            File f = new File(storeDir(), "filespaces.properties");
            try {
                Properties p = load(f);
                p.setProperty(s.node + "|" + reg.fsName, reg.fsType == null ? "" : reg.fsType);
                save(p, f);
            } catch (IOException e) {
                return RC_IO;
            }
        }
        return RC_OK;
    }

    /**
     * Words a return code.
     */
    public short tsmRCMsg(short handle, short rc, StringBuffer msg) {
        // The handle is ignored, and the wording is this stub's own text for its eight codes; it
        // is not the message text the client API gives for a return code.
        String text;
        switch (rc) {
        case RC_OK:
            text = "completed";
            break;
        case RC_NO_MATCH:
            text = "no objects matched the query";
            break;
        case RC_FINISHED:
            text = "finished";
            break;
        case RC_MORE_DATA:
            text = "more data is available";
            break;
        case RC_BAD_HANDLE:
            text = "the session handle is not known";
            break;
        case RC_SEQUENCE:
            text = "the call is out of sequence";
            break;
        case RC_IO:
            text = "the store in " + storeDir().getPath() + " could not be read or written";
            break;
        case RC_BAD_PARAMETER:
            text = "a parameter is missing or not valid";
            break;
        default:
            text = "unknown return code";
        }
        msg.append("rc=").append(rc).append(": ").append(text);
        return RC_OK;
    }

    // ------------------------------------------------------------------ transactions and sends

    public short tsmBeginTxn(int handle) {
        Session s = session(handle);
        if (s == null) {
            return RC_BAD_HANDLE;
        }
        synchronized (s) {
            if (s.txn != null) {
                return RC_SEQUENCE;
            }
            s.txn = new Txn();
        }
        return RC_OK;
    }

    /**
     * Ends the transaction: vote 1 commits the objects sent and the events given in it, any other
     * vote discards them. reason gets 0.
     */
    public short tsmEndTxn(int handle, byte vote, dsUint16_t reason) {
        Session s = session(handle);
        if (s == null) {
            return RC_BAD_HANDLE;
        }
        synchronized (s) {
            Txn txn = s.txn;
            if (txn == null) {
                return RC_SEQUENCE;
            }
            s.txn = null;
            if (reason != null) {
                reason.value = 0;
            }
            abortSend(s);
            if (vote != 1) {
                discard(txn);
                return RC_OK;
            }
            try {
                commit(txn);
            } catch (IOException e) {
                discard(txn);
                return RC_IO;
            }
        }
        return RC_OK;
    }

    /**
     * Binds an object name to a management class.
     */
    public short tsmBindMC(int handle, tsmObjName name, short sendType, tsmMcBindKey bindKey) {
        if (session(handle) == null) {
            return RC_BAD_HANDLE;
        }
        if (name == null || bindKey == null) {
            return RC_BAD_PARAMETER;
        }
        // name and sendType are not looked at, and only mcName is set, always to DEFAULT; the
        // client API's dsmBindMC binds by the include statements and also fills the bind key's
        // copy-group flags and destinations.
        bindKey.mcName = DEFAULT_CLASS;
        return RC_OK;
    }

    /**
     * Starts an object and writes the first block of its bytes.
     */
    public short tsmSendObj(int handle, short sendType, tsmSndArchiveData sndData, tsmObjName name, tsmObjAttr attr, DataBlk db) {
        Session s = session(handle);
        if (s == null) {
            return RC_BAD_HANDLE;
        }
        if (name == null || name.fs == null || name.hl == null || name.ll == null) {
            return RC_BAD_PARAMETER;
        }
        synchronized (s) {
            if (s.send != null || s.get != null) {
                return RC_SEQUENCE;
            }
            // sendType is ignored and every object is kept as an archive copy; the client API
            // sends backup or archive objects by it. A send outside a transaction is accepted and
            // committed by tsmEndSendObjEx, where the client API's dsmSendObj must be called
            // between dsmBeginTxn and dsmEndTxn.
            Pending p = new Pending();
            p.id = newObjectId();
            p.meta.setProperty("node", s.node);
            p.meta.setProperty("fs", name.fs);
            p.meta.setProperty("hl", name.hl);
            p.meta.setProperty("ll", name.ll);
            String owner = attr != null && attr.owner != null ? attr.owner : s.owner;
            p.meta.setProperty("owner", owner);
            p.meta.setProperty("descr", sndData != null && sndData.descr != null ? sndData.descr : "");
            String mc = attr != null && attr.mcNameP != null && attr.mcNameP.length() > 0 ? attr.mcNameP : DEFAULT_CLASS;
            p.meta.setProperty("mc", mc);
            p.part = new File(objectsDir(), p.id + ".part");
            try {
                p.out = new FileOutputStream(p.part);
                write(p, db);
            } catch (IOException e) {
                closeQuietly(p.out);
                p.part.delete();
                return RC_IO;
            }
            s.send = p;
        }
        return RC_OK;
    }

    /**
     * Writes the next block of the object being sent.
     */
    public short tsmSendData(int handle, DataBlk db) {
        Session s = session(handle);
        if (s == null) {
            return RC_BAD_HANDLE;
        }
        synchronized (s) {
            if (s.send == null) {
                return RC_SEQUENCE;
            }
            try {
                write(s.send, db);
            } catch (IOException e) {
                abortSend(s);
                return RC_IO;
            }
        }
        return RC_OK;
    }

    /**
     * Ends the object being sent. Inside a transaction it is kept when the transaction commits,
     * outside one at once.
     */
    public short tsmEndSendObjEx(tsmEndSendObjExIn_t in, tsmEndSendObjExOut_t out) {
        Session s = session(in.tsmHandle);
        if (s == null) {
            return RC_BAD_HANDLE;
        }
        synchronized (s) {
            Pending p = s.send;
            if (p == null) {
                return RC_SEQUENCE;
            }
            s.send = null;
            // out is never filled, so fields such as the total of bytes sent stay as the caller
            // left them; the client API's dsmEndSendObjEx reports them there.
            try {
                p.out.close();
                p.out = null;
            } catch (IOException e) {
                p.part.delete();
                return RC_IO;
            }
            if (s.txn != null) {
                s.txn.objects.add(p);
            } else {
                Txn txn = new Txn();
                txn.objects.add(p);
                try {
                    commit(txn);
                } catch (IOException e) {
                    discard(txn);
                    return RC_IO;
                }
            }
        }
        return RC_OK;
    }

    // ------------------------------------------------------------------ retention events

    /**
     * Activates retention (0), holds (1) or releases (2) the listed objects. Inside a transaction
     * the event takes effect when the transaction commits.
     */
    public short tsmRetentionEvent(tsmRetentionEventIn_t in, tsmRetentionEventOut_t out) {
        Session s = session(in.tsmHandle);
        if (s == null) {
            return RC_BAD_HANDLE;
        }
        if (in.objList == null || in.objList.objId == null
                || (in.eventType != EVENT_ACTIVATE && in.eventType != EVENT_HOLD && in.eventType != EVENT_RELEASE)) {
            return RC_BAD_PARAMETER;
        }
        int n = Math.min(in.objList.numObjId, in.objList.objId.length);
        List<Event> events = new ArrayList<Event>();
        for (int i = 0; i < n; i++) {
            long id = in.objList.objId[i].toLong();
            if (!metaFile(id).isFile()) {
                return RC_NO_MATCH;
            }
            Event e = new Event();
            e.id = id;
            e.type = in.eventType;
            events.add(e);
        }
        synchronized (s) {
            Txn txn = s.txn;
            if (txn != null) {
                txn.events.addAll(events);
                return RC_OK;
            }
            txn = new Txn();
            txn.events.addAll(events);
            try {
                commit(txn);
            } catch (IOException e) {
                return RC_IO;
            }
        }
        return RC_OK;
    }

    // ------------------------------------------------------------------ queries

    /**
     * Starts an archive query (type 0) over the session node's objects. Expired objects are
     * deleted first.
     */
    public short tsmBeginQuery(int handle, short queryType, tsmQryArchiveData qry) {
        Session s = session(handle);
        if (s == null) {
            return RC_BAD_HANDLE;
        }
        // Only the archive query is served here (and the management class query in the other
        // overload); any other query type, backup included, gets 2004, where the client API's
        // dsmBeginQuery accepts it.
        if (queryType != QUERY_ARCHIVE || qry == null || qry.objName == null) {
            return RC_BAD_PARAMETER;
        }
        List<Object> rows = new ArrayList<Object>();
        synchronized (STORE_LOCK) {
            try {
                expire();
                File[] files = objectsDir().listFiles();
                if (files != null) {
                    for (File f : files) {
                        String fn = f.getName();
                        if (!fn.endsWith(".properties")) {
                            continue;
                        }
                        long id = Long.parseLong(fn.substring(0, fn.length() - ".properties".length()));
                        Properties m = load(f);
                        if (matches(s, qry, m)) {
                            rows.add(archiveRow(id, m));
                        }
                    }
                }
            } catch (IOException e) {
                return RC_IO;
            }
        }
        return startQuery(s, rows);
    }

    /**
     * Starts a management class query (type 4) over the classes of mgmtclasses.properties.
     */
    public short tsmBeginQuery(int handle, short queryType, tsmQryMCData qry) {
        Session s = session(handle);
        if (s == null) {
            return RC_BAD_HANDLE;
        }
        if (queryType != QUERY_MGMT_CLASS || qry == null) {
            return RC_BAD_PARAMETER;
        }
        List<Object> rows = new ArrayList<Object>();
        try {
            Map<String, MgmtClass> classes = mgmtClasses();
            for (MgmtClass mc : classes.values()) {
                if (qry.mcName == null || qry.mcName.length() == 0 || glob(qry.mcName, mc.name, true)) {
                    rows.add(mc);
                }
            }
        } catch (IOException e) {
            return RC_IO;
        }
        return startQuery(s, rows);
    }

    /**
     * Returns the next archive row: 2200 with a row, 121 at the end, 2 when nothing matched.
     */
    public short tsmGetNextQObj(int handle, tsmQryRespArchiveData rsvp, dsUint32_t actual) {
        Session s = session(handle);
        if (s == null) {
            return RC_BAD_HANDLE;
        }
        synchronized (s) {
            short rc = nextRow(s, ArchiveRow.class);
            if (rc != RC_MORE_DATA) {
                return rc;
            }
            ArchiveRow row = (ArchiveRow) s.row;
            rsvp.objName = row.name;
            rsvp.objId = dsStruct64_t.of(row.id);
            rsvp.insDate = dsmDate.of(row.ins);
            rsvp.expDate = dsmDate.of(row.exp);
            rsvp.objHeld = row.held;
            rsvp.retentionInitiated = row.retinit;
            rsvp.sizeEstimate = dsStruct64_t.of(row.size);
            rsvp.descr = row.descr;
            rsvp.mcName = row.mc;
        }
        if (actual != null) {
            actual.value = 1;
        }
        return RC_MORE_DATA;
    }

    /**
     * Returns the next management class row: 2200 with a row, 121 at the end, 2 when nothing
     * matched.
     */
    public short tsmGetNextQObj(int handle, tsmQryRespMCDetailData rsvp, dsUint32_t actual) {
        Session s = session(handle);
        if (s == null) {
            return RC_BAD_HANDLE;
        }
        synchronized (s) {
            short rc = nextRow(s, MgmtClass.class);
            if (rc != RC_MORE_DATA) {
                return rc;
            }
            MgmtClass mc = (MgmtClass) s.row;
            rsvp.mcName = mc.name;
            rsvp.mcDesc = mc.description;
            rsvp.archDet.cgName = mc.name;
            rsvp.archDet.retainInit = mc.retainInit;
            rsvp.archDet.retainVers = mc.retainVers;
            rsvp.archDet.retainMin = mc.retainMin;
        }
        if (actual != null) {
            actual.value = 1;
        }
        return RC_MORE_DATA;
    }

    public short tsmEndQuery(int handle) {
        Session s = session(handle);
        if (s == null) {
            return RC_BAD_HANDLE;
        }
        synchronized (s) {
            if (s.query == null) {
                return RC_SEQUENCE;
            }
            s.query = null;
            s.row = null;
        }
        return RC_OK;
    }

    // ------------------------------------------------------------------ gets

    /**
     * Starts a get of the listed objects; each must exist.
     */
    public short tsmBeginGetData(int handle, boolean mountWait, short getType, dsmGetList objList) {
        Session s = session(handle);
        if (s == null) {
            return RC_BAD_HANDLE;
        }
        if (objList == null || objList.objId == null) {
            return RC_BAD_PARAMETER;
        }
        synchronized (s) {
            if (s.get != null || s.send != null) {
                return RC_SEQUENCE;
            }
            // getType is ignored and every id is read from the one object folder; the client API's
            // dsmBeginGetData reads backup or archive copies according to it.
            Get g = new Get();
            int n = Math.min(objList.numObjId, objList.objId.length);
            for (int i = 0; i < n; i++) {
                long id = objList.objId[i].toLong();
                if (!dataFile(id).isFile()) {
                    return RC_NO_MATCH;
                }
                g.ids.add(Long.valueOf(id));
            }
            s.get = g;
        }
        return RC_OK;
    }

    /**
     * Opens one object of the get and reads its first block: 2200 when more bytes follow, 121
     * when the block holds the rest.
     */
    public short tsmGetObj(int handle, ObjID objId, DataBlk db) {
        Session s = session(handle);
        if (s == null) {
            return RC_BAD_HANDLE;
        }
        synchronized (s) {
            Get g = s.get;
            if (g == null || g.in != null) {
                return RC_SEQUENCE;
            }
            long id = objId.toLong();
            if (!g.ids.contains(Long.valueOf(id))) {
                return RC_BAD_PARAMETER;
            }
            File f = dataFile(id);
            try {
                g.remaining = f.length();
                g.in = new FileInputStream(f);
            } catch (IOException e) {
                return RC_NO_MATCH;
            }
            return read(g, db);
        }
    }

    /**
     * Reads the next block of the open object: 2200 when more bytes follow, 121 when none do.
     */
    public short tsmGetData(int handle, DataBlk db) {
        Session s = session(handle);
        if (s == null) {
            return RC_BAD_HANDLE;
        }
        synchronized (s) {
            Get g = s.get;
            if (g == null || g.in == null) {
                return RC_SEQUENCE;
            }
            return read(g, db);
        }
    }

    public short tsmEndGetObj(int handle) {
        Session s = session(handle);
        if (s == null) {
            return RC_BAD_HANDLE;
        }
        synchronized (s) {
            Get g = s.get;
            if (g == null || g.in == null) {
                return RC_SEQUENCE;
            }
            closeQuietly(g.in);
            g.in = null;
        }
        return RC_OK;
    }

    public short tsmEndGetData(int handle) {
        Session s = session(handle);
        if (s == null) {
            return RC_BAD_HANDLE;
        }
        synchronized (s) {
            if (s.get == null) {
                return RC_SEQUENCE;
            }
            closeGet(s);
        }
        return RC_OK;
    }

    public String toString() {
        return "TsmJavaApi[" + libraryName + ", store " + storeDir().getPath() + "]";
    }

    // ------------------------------------------------------------------ helpers

    private static Session session(int handle) {
        synchronized (sessions) {
            return sessions.get(Integer.valueOf(handle));
        }
    }

    static File storeDir() {
        return new File(System.getProperty(STORE_DIR_PROPERTY,
                new File(System.getProperty("java.io.tmpdir"), "tsm-stub").getPath()));
    }

    private static File objectsDir() {
        return new File(storeDir(), "objects");
    }

    private static File dataFile(long id) {
        return new File(objectsDir(), id + ".dat");
    }

    private static File metaFile(long id) {
        return new File(objectsDir(), id + ".properties");
    }

    /**
     * The next free object id: one above the highest id in the store.
     */
    private static long newObjectId() {
        synchronized (STORE_LOCK) {
            if (nextObjectId < 0L) {
                long max = 0L;
                File[] files = objectsDir().listFiles();
                if (files != null) {
                    for (File f : files) {
                        String fn = f.getName();
                        int dot = fn.indexOf('.');
                        if (dot > 0) {
                            try {
                                max = Math.max(max, Long.parseLong(fn.substring(0, dot)));
                            } catch (NumberFormatException e) {
                                // not an object file
                            }
                        }
                    }
                }
                nextObjectId = max + 1L;
            }
            return nextObjectId++;
        }
    }

    private static void write(Pending p, DataBlk db) throws IOException {
        if (db != null && db.bufferLen > 0) {
            p.out.write(db.bufferPtr, 0, db.bufferLen);
            p.size += db.bufferLen;
        }
    }

    private static short read(Get g, DataBlk db) {
        int want = Math.min(db.bufferLen, db.bufferPtr.length);
        int got = 0;
        try {
            while (got < want && g.remaining > 0L) {
                int n = g.in.read(db.bufferPtr, got, (int) Math.min(want - got, g.remaining));
                if (n < 0) {
                    g.remaining = 0L;
                    break;
                }
                got += n;
                g.remaining -= n;
            }
        } catch (IOException e) {
            db.numBytes = got;
            return RC_IO;
        }
        db.numBytes = got;
        return g.remaining > 0L ? RC_MORE_DATA : RC_FINISHED;
    }

    private static void closeGet(Session s) {
        if (s.get != null) {
            closeQuietly(s.get.in);
            s.get = null;
        }
    }

    private static void abortSend(Session s) {
        if (s.send != null) {
            closeQuietly(s.send.out);
            s.send.part.delete();
            s.send = null;
        }
    }

    private static void discard(Txn txn) {
        for (Pending p : txn.objects) {
            closeQuietly(p.out);
            p.part.delete();
        }
        txn.objects.clear();
        txn.events.clear();
    }

    /**
     * Keeps the objects of the transaction, with their insert date and the retention state of
     * their class, then applies its events.
     */
    private static void commit(Txn txn) throws IOException {
        synchronized (STORE_LOCK) {
            Map<String, MgmtClass> classes = mgmtClasses();
            long now = System.currentTimeMillis();
            for (Pending p : txn.objects) {
                MgmtClass mc = classes.get(p.meta.getProperty("mc"));
                p.meta.setProperty("ins", Long.toString(now));
                p.meta.setProperty("size", Long.toString(p.size));
                p.meta.setProperty("held", Byte.toString(NOT_HELD));
                long exp = -1L;
                byte retinit = RETENTION_STARTED;
                if (mc != null && mc.retainInit == 1) {
                    retinit = RETENTION_PENDING;
                } else if (mc != null && mc.retainVers >= 0) {
                    exp = now + mc.retainVers * DAY_MS;
                }
                p.meta.setProperty("retinit", Byte.toString(retinit));
                p.meta.setProperty("exp", Long.toString(exp));
                if (!p.part.renameTo(dataFile(p.id))) {
                    throw new IOException("cannot keep " + p.part);
                }
                save(p.meta, metaFile(p.id));
            }
            txn.objects.clear();
            for (Event e : txn.events) {
                File f = metaFile(e.id);
                if (!f.isFile()) {
                    continue;
                }
                Properties m = load(f);
                if (e.type == EVENT_HOLD) {
                    m.setProperty("held", Byte.toString(HELD));
                } else if (e.type == EVENT_RELEASE) {
                    m.setProperty("held", Byte.toString(NOT_HELD));
                } else if (Byte.parseByte(m.getProperty("retinit")) == RETENTION_PENDING) {
                    MgmtClass mc = classes.get(m.getProperty("mc"));
                    long exp = -1L;
                    if (mc != null && mc.retainVers >= 0) {
                        exp = Math.max(now + mc.retainVers * DAY_MS,
                                Long.parseLong(m.getProperty("ins")) + mc.retainMin * DAY_MS);
                    }
                    m.setProperty("retinit", Byte.toString(RETENTION_STARTED));
                    m.setProperty("exp", Long.toString(exp));
                }
                save(m, f);
            }
            txn.events.clear();
        }
    }

    /**
     * Deletes every object whose retention has started, that is not held and whose expiration
     * date has passed. Called with STORE_LOCK held.
     */
    private static void expire() throws IOException {
        File[] files = objectsDir().listFiles();
        if (files == null) {
            return;
        }
        long now = System.currentTimeMillis();
        for (File f : files) {
            String fn = f.getName();
            if (!fn.endsWith(".properties")) {
                continue;
            }
            Properties m = load(f);
            long exp = Long.parseLong(m.getProperty("exp", "-1"));
            if (exp >= 0L && exp <= now
                    && Byte.parseByte(m.getProperty("retinit")) == RETENTION_STARTED
                    && Byte.parseByte(m.getProperty("held")) != HELD) {
                long id = Long.parseLong(fn.substring(0, fn.length() - ".properties".length()));
                dataFile(id).delete();
                f.delete();
            }
        }
    }

    private static boolean matches(Session s, tsmQryArchiveData qry, Properties m) {
        if (!s.node.equals(m.getProperty("node"))) {
            return false;
        }
        tsmObjName n = qry.objName;
        if (!glob(n.fs, m.getProperty("fs"), false) || !glob(n.hl, m.getProperty("hl"), false)
                || !glob(n.ll, m.getProperty("ll"), false)) {
            return false;
        }
        if (qry.owner != null && qry.owner.length() > 0 && !glob(qry.owner, m.getProperty("owner"), false)) {
            return false;
        }
        if (qry.descr != null && qry.descr.length() > 0 && !glob(qry.descr, m.getProperty("descr"), false)) {
            return false;
        }
        long ins = Long.parseLong(m.getProperty("ins"));
        long exp = Long.parseLong(m.getProperty("exp"));
        return within(ins, qry.insDateLowerBound, qry.insDateUpperBound)
                && (exp < 0L || within(exp, qry.expDateLowerBound, qry.expDateUpperBound));
    }

    private static boolean within(long t, dsmDate lower, dsmDate upper) {
        if (lower != null && lower.year > 0 && t < millis(lower)) {
            return false;
        }
        return upper == null || upper.year < 0 || t <= millis(upper);
    }

    private static long millis(dsmDate d) {
        GregorianCalendar c = new GregorianCalendar(d.year, d.month - 1, d.day, d.hour, d.minute, d.second);
        return c.getTimeInMillis();
    }

    /**
     * Matches text against a pattern where * stands for any run of characters and ? for one.
     */
    private static boolean glob(String pattern, String text, boolean ignoreCase) {
        if (pattern == null) {
            return true;
        }
        if (text == null) {
            return false;
        }
        StringBuilder re = new StringBuilder();
        StringBuilder lit = new StringBuilder();
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c == '*' || c == '?') {
                if (lit.length() > 0) {
                    re.append(Pattern.quote(lit.toString()));
                    lit.setLength(0);
                }
                re.append(c == '*' ? ".*" : ".");
            } else {
                lit.append(c);
            }
        }
        if (lit.length() > 0) {
            re.append(Pattern.quote(lit.toString()));
        }
        int flags = Pattern.DOTALL | (ignoreCase ? Pattern.CASE_INSENSITIVE : 0);
        return Pattern.compile(re.toString(), flags).matcher(text).matches();
    }

    private static ArchiveRow archiveRow(long id, Properties m) {
        ArchiveRow r = new ArchiveRow();
        r.id = id;
        r.name = new tsmObjName();
        r.name.fs = m.getProperty("fs");
        r.name.hl = m.getProperty("hl");
        r.name.ll = m.getProperty("ll");
        r.name.objType = 1;
        r.ins = Long.parseLong(m.getProperty("ins"));
        r.exp = Long.parseLong(m.getProperty("exp"));
        r.held = Byte.parseByte(m.getProperty("held"));
        r.retinit = Byte.parseByte(m.getProperty("retinit"));
        r.size = Long.parseLong(m.getProperty("size"));
        r.descr = m.getProperty("descr");
        r.mc = m.getProperty("mc");
        return r;
    }

    private static short startQuery(Session s, List<Object> rows) {
        synchronized (s) {
            if (s.query != null) {
                return RC_SEQUENCE;
            }
            s.query = rows.iterator();
            s.queryEmpty = rows.isEmpty();
            s.row = null;
        }
        return RC_OK;
    }

    private static short nextRow(Session s, Class<?> kind) {
        if (s.query == null) {
            return RC_SEQUENCE;
        }
        if (s.queryEmpty) {
            return RC_NO_MATCH;
        }
        if (!s.query.hasNext()) {
            s.row = null;
            return RC_FINISHED;
        }
        Object row = s.query.next();
        if (!kind.isInstance(row)) {
            return RC_BAD_PARAMETER;
        }
        s.row = row;
        return RC_MORE_DATA;
    }

    /**
     * Reads mgmtclasses.properties; a missing file defines no class.
     */
    private static Map<String, MgmtClass> mgmtClasses() throws IOException {
        Map<String, MgmtClass> classes = new TreeMap<String, MgmtClass>();
        Properties p = load(new File(storeDir(), "mgmtclasses.properties"));
        for (Iterator<?> it = p.keySet().iterator(); it.hasNext();) {
            String name = (String) it.next();
            String[] v = p.getProperty(name).split(",", 4);
            try {
                MgmtClass mc = new MgmtClass();
                mc.name = name;
                mc.retainInit = Integer.parseInt(v[0].trim());
                mc.retainVers = v.length > 1 ? Integer.parseInt(v[1].trim()) : -1;
                mc.retainMin = v.length > 2 ? Long.parseLong(v[2].trim()) : 0L;
                mc.description = v.length > 3 ? v[3].trim() : "";
                classes.put(name, mc);
            } catch (NumberFormatException e) {
                throw new IOException("bad management class line for " + name + ": " + p.getProperty(name));
            }
        }
        return classes;
    }

    private static Properties load(File f) throws IOException {
        Properties p = new Properties();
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

    private static void save(Properties p, File f) throws IOException {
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

    private static void closeQuietly(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // nothing more to do
            }
        }
    }

    private static class Session {
        int handle;
        String node;
        String owner;
        Txn txn;
        Pending send;
        Get get;
        Iterator<Object> query;
        boolean queryEmpty;
        Object row;
    }

    private static class Txn {
        final List<Pending> objects = new ArrayList<Pending>();
        final List<Event> events = new ArrayList<Event>();
    }

    private static class Pending {
        long id;
        final Properties meta = new Properties();
        File part;
        OutputStream out;
        long size;
    }

    private static class Event {
        long id;
        short type;
    }

    private static class Get {
        final List<Long> ids = new ArrayList<Long>();
        InputStream in;
        long remaining;
    }

    private static class ArchiveRow {
        long id;
        tsmObjName name;
        long ins;
        long exp;
        byte held;
        byte retinit;
        long size;
        String descr;
        String mc;
    }

    private static class MgmtClass {
        String name;
        String description;
        int retainInit;
        int retainVers;
        long retainMin;
    }
}
