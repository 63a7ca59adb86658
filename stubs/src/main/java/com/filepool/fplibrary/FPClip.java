/*
 * Stand-in for the content-addressed store client library's clip (C-Clip). Part of the small
 * working replacement in this package: clips are kept as files in the cluster folder named by the
 * system property com.filepool.fplibrary.stub.dir (see FPPool).
 */
package com.filepool.fplibrary;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * A clip: a named description with attributes, retention settings and a tree of tags that refer
 * to blobs. Retention periods are in seconds; 0 means none, -1 forever and -2 (the value of a clip
 * that never set one) the pool's default.
 */
public class FPClip {
    private final FPPool pool;
    private String clipId = null;
    private String name;
    private long creationDate;
    private long retentionPeriod = -2L;
    private boolean ebrEnabled = false;
    private long ebrMinPeriod = 0L;
    private long ebrEventTime = 0L;
    private long ebrPeriod = 0L;
    private final Map<String, Boolean> holds = new TreeMap<String, Boolean>();
    private final Map<String, String> descriptionAttributes = new LinkedHashMap<String, String>();
    final FPTag.Node top;
    private Iterator<FPTag.Node> fetch = null;
    private boolean closed = false;

    /**
     * Creates a new clip; it is kept in the store by Write.
     */
    public FPClip(FPPool pool, String name) throws FPLibraryException {
        if (pool == null || name == null) {
            throw new FPLibraryException(FPLibraryException.BAD_PARAMETER, "pool or clip name missing");
        }
        pool.checkOpen();
        this.pool = pool;
        this.name = name;
        this.creationDate = pool.getClusterTime();
        this.top = new FPTag.Node(null, name);
    }

    /**
     * Opens a clip of the store; the open mode does not change what can be done with it.
     */
    public FPClip(FPPool pool, String clipId, int openMode) throws FPLibraryException {
        if (pool == null || clipId == null) {
            throw new FPLibraryException(FPLibraryException.BAD_PARAMETER, "pool or clip id missing");
        }
        pool.checkOpen();
        if (!pool.allows("read")) {
            throw new FPLibraryException(FPLibraryException.NOT_ALLOWED, "the cluster does not allow reads");
        }
        this.pool = pool;
        Properties p = loadClip(clipId);
        this.clipId = clipId;
        this.name = p.getProperty("name");
        this.creationDate = Long.parseLong(p.getProperty("creation"));
        this.retentionPeriod = Long.parseLong(p.getProperty("retention"));
        this.ebrEnabled = Boolean.parseBoolean(p.getProperty("ebr.enabled"));
        this.ebrMinPeriod = Long.parseLong(p.getProperty("ebr.minperiod"));
        this.ebrEventTime = Long.parseLong(p.getProperty("ebr.event"));
        this.ebrPeriod = Long.parseLong(p.getProperty("ebr.period"));
        int n = Integer.parseInt(p.getProperty("attr.count"));
        for (int i = 0; i < n; i++) {
            descriptionAttributes.put(p.getProperty("attr." + i + ".name"), p.getProperty("attr." + i + ".value"));
        }
        for (String key : p.stringPropertyNames()) {
            if (key.startsWith("hold.")) {
                holds.put(key.substring(5), Boolean.valueOf(p.getProperty(key)));
            }
        }
        this.top = FPTag.Node.read(p);
    }

    public static boolean Exists(FPPool pool, String clipId) throws FPLibraryException {
        pool.checkOpen();
        if (!pool.allows("exist")) {
            throw new FPLibraryException(FPLibraryException.NOT_ALLOWED, "the cluster does not allow exist checks");
        }
        return clipId != null && clipFile(clipId).isFile();
    }

    /**
     * Deletes the clip unless a hold or its retention forbids it. Blobs that no other clip refers
     * to go with it.
     */
    public static void Delete(FPPool pool, String clipId) throws FPLibraryException {
        delete(pool, clipId, null);
    }

    /**
     * Deletes like Delete and records the reason in deletions.log. No option is known; a
     * non-zero value is refused.
     */
    public static void AuditedDelete(FPPool pool, String clipId, String reason, long options) throws FPLibraryException {
        if (options != 0L) {
            throw new FPLibraryException(FPLibraryException.BAD_PARAMETER, "unknown audited delete option " + options);
        }
        delete(pool, clipId, reason == null ? "" : reason);
    }

    public String getClipID() throws FPLibraryException {
        checkOpen();
        return clipId;
    }

    public String getName() throws FPLibraryException {
        checkOpen();
        return name;
    }

    public long getCreationDate() throws FPLibraryException {
        checkOpen();
        return creationDate;
    }

    public long getRetentionPeriod() throws FPLibraryException {
        checkOpen();
        return retentionPeriod;
    }

    public void setRetentionPeriod(long seconds) throws FPLibraryException {
        checkOpen();
        if (seconds < -2L) {
            throw new FPLibraryException(FPLibraryException.BAD_PARAMETER, "bad retention period " + seconds);
        }
        retentionPeriod = seconds;
    }

    /**
     * Turns on event based retention; the clip is kept until an event is triggered and the
     * period given then has passed, at least minPeriod seconds.
     */
    public void enableEBRWithPeriod(long minPeriod) throws FPLibraryException {
        checkOpen();
        if (minPeriod < 0L) {
            throw new FPLibraryException(FPLibraryException.BAD_PARAMETER, "bad event based retention period " + minPeriod);
        }
        ebrEnabled = true;
        ebrMinPeriod = minPeriod;
        ebrPeriod = minPeriod;
    }

    /**
     * Triggers the event of event based retention now; kept by the next Write.
     */
    public void triggerEBREventWithPeriod(long period) throws FPLibraryException {
        checkOpen();
        if (!ebrEnabled) {
            throw new FPLibraryException(FPLibraryException.BAD_PARAMETER, "event based retention is not enabled on the clip");
        }
        if (ebrEventTime != 0L) {
            throw new FPLibraryException(FPLibraryException.BAD_PARAMETER, "the event was already triggered");
        }
        ebrEventTime = pool.getClusterTime();
        ebrPeriod = Math.max(period, ebrMinPeriod);
    }

    public boolean isEBREnabled() throws FPLibraryException {
        checkOpen();
        return ebrEnabled;
    }

    /**
     * The trigger time in milliseconds, 0 while not triggered.
     */
    public long getEBREventTime() throws FPLibraryException {
        checkOpen();
        return ebrEventTime;
    }

    public long getEBRPeriod() throws FPLibraryException {
        checkOpen();
        return ebrPeriod;
    }

    public boolean getRetentionHold() throws FPLibraryException {
        checkOpen();
        return holds.containsValue(Boolean.TRUE);
    }

    /**
     * Sets or releases the hold of the given id on the stored clip at once.
     */
    public void setRetentionHold(boolean hold, String holdId) throws FPLibraryException {
        checkOpen();
        if (clipId == null || holdId == null || holdId.length() == 0) {
            throw new FPLibraryException(FPLibraryException.BAD_PARAMETER, "hold id missing or clip not written");
        }
        synchronized (FPPool.STORE_LOCK) {
            Properties p = loadClip(clipId);
            if (hold) {
                holds.put(holdId, Boolean.TRUE);
                p.setProperty("hold." + holdId, "true");
            } else {
                holds.remove(holdId);
                p.remove("hold." + holdId);
            }
            saveClip(clipId, p);
        }
    }

    public String getDescriptionAttribute(String attrName) throws FPLibraryException {
        checkOpen();
        String v = descriptionAttributes.get(attrName);
        if (v == null) {
            throw new FPLibraryException(FPLibraryException.ATTR_NOT_FOUND, "attribute not on the clip: " + attrName);
        }
        return v;
    }

    public void setDescriptionAttribute(String attrName, String value) throws FPLibraryException {
        checkOpen();
        if (attrName == null || attrName.length() == 0 || value == null) {
            throw new FPLibraryException(FPLibraryException.BAD_PARAMETER, "attribute name or value missing");
        }
        descriptionAttributes.put(attrName, value);
    }

    /**
     * The description attributes as name, value, name, value...
     */
    public String[] getDescriptionAttributes() throws FPLibraryException {
        checkOpen();
        List<String> l = new ArrayList<String>();
        for (Map.Entry<String, String> e : descriptionAttributes.entrySet()) {
            l.add(e.getKey());
            l.add(e.getValue());
        }
        return l.toArray(new String[l.size()]);
    }

    public int getNumDescriptionAttributes() throws FPLibraryException {
        checkOpen();
        return descriptionAttributes.size();
    }

    public FPTag getTopTag() throws FPLibraryException {
        checkOpen();
        return new FPTag(this, top);
    }

    /**
     * Returns the tags below the top tag one by one, depth first, then null.
     */
    public FPTag FetchNext() throws FPLibraryException {
        checkOpen();
        if (fetch == null) {
            fetch = top.descendants().iterator();
        }
        return fetch.hasNext() ? new FPTag(this, fetch.next()) : null;
    }

    public int getNumTags() throws FPLibraryException {
        checkOpen();
        return top.descendants().size();
    }

    public int getNumBlobs() throws FPLibraryException {
        checkOpen();
        int n = 0;
        for (FPTag.Node t : top.descendants()) {
            if (t.blob != null) {
                n++;
            }
        }
        return n;
    }

    public long getTotalSize() throws FPLibraryException {
        checkOpen();
        long n = 0L;
        for (FPTag.Node t : top.descendants()) {
            if (t.blob != null) {
                n += t.size;
            }
        }
        return n;
    }

    /**
     * Keeps the clip in the store and returns its id, the address of its content.
     */
    public String Write() throws FPLibraryException {
        checkOpen();
        if (!pool.allows("write")) {
            throw new FPLibraryException(FPLibraryException.NOT_ALLOWED, "the cluster does not allow writes");
        }
        Properties p = describe();
        String id = address(p);
        synchronized (FPPool.STORE_LOCK) {
            saveClip(id, p);
        }
        clipId = id;
        FPLogging.log("clip written: " + id + " (" + name + ")");
        return id;
    }

    /**
     * Writes the clip's description, as it is kept in the store, to the stream.
     */
    public void RawRead(OutputStream out) throws FPLibraryException {
        checkOpen();
        try {
            // The description goes out in Java properties text format here, whereas the store
            // client library's raw read gives the clip's XML descriptor.
            describe().store(out, clipId == null ? name : clipId);
        } catch (IOException e) {
            throw new FPLibraryException(FPLibraryException.STORE_FAILED, "cannot write the clip description", e);
        }
    }

    public void Close() throws FPLibraryException {
        checkOpen();
        closed = true;
    }

    public String toString() {
        return "FPClip[" + name + ", " + (clipId == null ? "not written" : clipId) + "]";
    }

    // ------------------------------------------------------------------ package helpers

    void checkOpen() throws FPLibraryException {
        if (closed) {
            throw new FPLibraryException(FPLibraryException.HANDLE_CLOSED, "the clip is closed");
        }
    }

    FPPool getPool() {
        return pool;
    }

    /**
     * The clip's content followed by its holds and event trigger.
     */
    private Properties describe() {
        Properties p = new Properties();
        p.setProperty("name", name);
        p.setProperty("creation", Long.toString(creationDate));
        p.setProperty("retention", Long.toString(retentionPeriod));
        p.setProperty("ebr.enabled", Boolean.toString(ebrEnabled));
        p.setProperty("ebr.minperiod", Long.toString(ebrMinPeriod));
        int i = 0;
        for (Map.Entry<String, String> e : descriptionAttributes.entrySet()) {
            p.setProperty("attr." + i + ".name", e.getKey());
            p.setProperty("attr." + i + ".value", e.getValue());
            i++;
        }
        p.setProperty("attr.count", Integer.toString(i));
        top.write(p);
        // not part of the content address
        p.setProperty("ebr.event", Long.toString(ebrEventTime));
        p.setProperty("ebr.period", Long.toString(ebrPeriod));
        for (Map.Entry<String, Boolean> e : holds.entrySet()) {
            if (e.getValue().booleanValue()) {
                p.setProperty("hold." + e.getKey(), "true");
            }
        }
        return p;
    }

    /**
     * The SHA-256 of the content keys, in key order, as upper-case hex.
     */
    private static String address(Properties p) throws FPLibraryException {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            for (String key : new TreeMap<Object, Object>(p).keySet().toArray(new String[0])) {
                if (key.startsWith("hold.") || key.equals("ebr.event") || key.equals("ebr.period")) {
                    continue;
                }
                String v = p.getProperty(key);
                md.update((key.length() + ":" + key + v.length() + ":" + v).getBytes(StandardCharsets.UTF_8));
            }
            return FPTag.hex(md.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new FPLibraryException(FPLibraryException.STORE_FAILED, "no SHA-256", e);
        }
    }

    private static File clipFile(String clipId) {
        return new File(FPPool.clipsDir(), clipId.replaceAll("[^A-Za-z0-9]", "_") + ".clip");
    }

    private static Properties loadClip(String clipId) throws FPLibraryException {
        File f = clipFile(clipId);
        if (!f.isFile()) {
            throw new FPLibraryException(FPLibraryException.CLIP_NOT_FOUND, "clip not found: " + clipId);
        }
        try {
            return FPPool.load(f);
        } catch (IOException e) {
            throw new FPLibraryException(FPLibraryException.STORE_FAILED, "cannot read clip " + clipId, e);
        }
    }

    private static void saveClip(String clipId, Properties p) throws FPLibraryException {
        try {
            FPPool.store(p, clipFile(clipId));
        } catch (IOException e) {
            throw new FPLibraryException(FPLibraryException.STORE_FAILED, "cannot write clip " + clipId, e);
        }
    }

    private static void delete(FPPool pool, String clipId, String reason) throws FPLibraryException {
        pool.checkOpen();
        if (!pool.allows("delete")) {
            throw new FPLibraryException(FPLibraryException.NOT_ALLOWED, "the cluster does not allow deletes");
        }
        synchronized (FPPool.STORE_LOCK) {
            FPClip clip = new FPClip(pool, clipId, 1);
            String blocked = clip.retentionBlocks(pool.getClusterTime());
            if (blocked != null) {
                throw new FPLibraryException(FPLibraryException.RETENTION_NOT_EXPIRED, "clip " + clipId + " cannot be deleted: " + blocked);
            }
            if (!clipFile(clipId).delete()) {
                throw new FPLibraryException(FPLibraryException.STORE_FAILED, "cannot delete clip " + clipId);
            }
            collectBlobs(clip);
            if (reason != null) {
                try {
                    Writer w = new FileWriter(new File(FPPool.storeDir(), "deletions.log"), true);
                    try {
                        w.write(new Date() + "\t" + clipId + "\t" + FPPool.application() + "\t" + reason + System.lineSeparator());
                    } finally {
                        w.close();
                    }
                } catch (IOException e) {
                    throw new FPLibraryException(FPLibraryException.STORE_FAILED, "cannot log the delete of " + clipId, e);
                }
            }
        }
        FPLogging.log("clip deleted: " + clipId);
    }

    /**
     * Why retention keeps the clip at the given time, or null when it may go.
     */
    private String retentionBlocks(long now) throws FPLibraryException {
        if (holds.containsValue(Boolean.TRUE)) {
            return "it is on hold";
        }
        if (ebrEnabled) {
            if (ebrEventTime == 0L) {
                return "its retention event has not been triggered";
            }
            if (ebrEventTime + ebrPeriod * 1000L > now) {
                return "its event based retention runs until " + new Date(ebrEventTime + ebrPeriod * 1000L);
            }
        }
        long period = retentionPeriod == -2L ? pool.defaultRetention() : retentionPeriod;
        if (period == -1L) {
            return "its retention is infinite";
        }
        if (period > 0L && creationDate + period * 1000L > now) {
            return "its retention runs until " + new Date(creationDate + period * 1000L);
        }
        return null;
    }

    /**
     * Deletes the blobs of a deleted clip that no remaining clip refers to.
     */
    private static void collectBlobs(FPClip clip) throws FPLibraryException {
        java.util.Set<String> blobs = new java.util.HashSet<String>();
        for (FPTag.Node t : clip.top.descendants()) {
            if (t.blob != null) {
                blobs.add(t.blob);
            }
        }
        if (blobs.isEmpty()) {
            return;
        }
        File[] files = FPPool.clipsDir().listFiles();
        if (files != null) {
            for (File f : files) {
                if (!f.getName().endsWith(".clip")) {
                    continue;
                }
                try {
                    Properties p = FPPool.load(f);
                    for (String key : p.stringPropertyNames()) {
                        if (key.endsWith(".blob")) {
                            blobs.remove(p.getProperty(key));
                        }
                    }
                } catch (IOException e) {
                    throw new FPLibraryException(FPLibraryException.STORE_FAILED, "cannot read " + f, e);
                }
            }
        }
        for (String b : blobs) {
            FPTag.blobFile(b).delete();
        }
    }
}
