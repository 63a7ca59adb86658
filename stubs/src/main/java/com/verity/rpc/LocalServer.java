// Stand-in for the servers that the full-text engine client library talks to (administration,
// broker, search, index and ticket services). It is the stand-in's own in-process server side and
// not part of the library's API. Lucene does the indexing and searching.
//
// Setting: the system property "verity.stub.dir" names the folder that holds everything; it
// defaults to "verity-stub" under java.io.tmpdir. Layout:
//   config/<kind>/<alias>.properties    one service configuration, kind is admin, broker, server,
//                                       index or ticket. Keys: host, port, hostAlias (the alias of
//                                       the administration service the service belongs to); admin
//                                       also adminType (1 is the master); broker also state (an
//                                       entry without it is a broker running in this process) and
//                                       children (comma list of the search service aliases it
//                                       brokers); server also its collection list, written by save.
//   config/collection/<adminAlias>/<collection>.properties   a collection configuration
//   config/security/<collection>.properties                   a collection's group access list
//   collections/<collection>/           the collection's Lucene index
//   workspaces/<indexAlias>/<name>/     the workspaces opened on an index service
// An administrator writes the service entries; the client classes read them, and the ones that
// save write them back.
package com.verity.rpc;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.FSDirectory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

/**
 * The stand-in's in-process server side: service configurations, the collections' indexes,
 * workspaces and search tickets, all kept under the folder that "verity.stub.dir" names.
 */
public final class LocalServer {

    /** System property naming the folder that holds configurations, collections and workspaces. */
    public static final String ROOT_PROPERTY = "verity.stub.dir";

    /** Index field holding the document key. */
    public static final String FIELD_KEY = "key";
    /** Index field holding the document text and the text of its zones. */
    public static final String FIELD_BODY = "body";
    /** Stored field holding the start of the document text. */
    public static final String FIELD_SUMMARY = "summary";
    /** Length of the stored summary. */
    public static final int SUMMARY_LENGTH = 500;

    /**
     * Index field holding the text of a zone (an element of a document's token map file).
     */
    public static String zoneField(String zone) {
        return "zone." + zone.toLowerCase();
    }

    /**
     * Index field holding the value of a document field (a line of a bulk insert file), as given.
     */
    public static String valueField(String field) {
        return "field." + field.toLowerCase();
    }

    /**
     * Index field holding the value of a document field that is a whole number, for comparisons.
     */
    public static String numberField(String field) {
        return "number." + field.toLowerCase();
    }

    private static final Object lock = new Object();
    private static final Map<String, IndexWriter> writers = new HashMap<String, IndexWriter>();
    private static final Map<String, String> tickets = new HashMap<String, String>();
    private static final Map<String, String[]> served = new HashMap<String, String[]>();

    private LocalServer() {
    }

    /**
     * Returns the folder named by the setting.
     */
    public static File root() {
        String dir = System.getProperty(ROOT_PROPERTY);
        if (dir == null || dir.length() == 0) {
            dir = System.getProperty("java.io.tmpdir") + File.separator + "verity-stub";
        }
        return new File(dir);
    }

    // ---------------------------------------------------------------- configurations

    private static File configFile(String kind, String alias) {
        return new File(new File(new File(root(), "config"), kind), alias + ".properties");
    }

    /**
     * Reads one configuration entry, or returns null when there is none.
     */
    public static Properties read(String kind, String alias) throws IOException {
        synchronized (lock) {
            File f = configFile(kind, alias);
            if (!f.isFile()) {
                return null;
            }
            Properties p = new Properties();
            InputStream in = new FileInputStream(f);
            try {
                p.load(in);
            } finally {
                in.close();
            }
            return p;
        }
    }

    /**
     * Writes one configuration entry.
     */
    public static void write(String kind, String alias, Properties p) throws IOException {
        synchronized (lock) {
            File f = configFile(kind, alias);
            f.getParentFile().mkdirs();
            OutputStream out = new FileOutputStream(f);
            try {
                p.store(out, kind + " " + alias);
            } finally {
                out.close();
            }
        }
    }

    /**
     * Removes one configuration entry; returns false when there was none.
     */
    public static boolean remove(String kind, String alias) {
        synchronized (lock) {
            return configFile(kind, alias).delete();
        }
    }

    /**
     * Lists the aliases of all entries of a kind, sorted.
     */
    public static String[] list(String kind) {
        synchronized (lock) {
            File[] files = new File(new File(root(), "config"), kind).listFiles();
            List<String> names = new ArrayList<String>();
            if (files != null) {
                for (File f : files) {
                    String n = f.getName();
                    if (f.isFile() && n.endsWith(".properties")) {
                        names.add(n.substring(0, n.length() - ".properties".length()));
                    }
                }
            }
            String[] result = names.toArray(new String[names.size()]);
            Arrays.sort(result);
            return result;
        }
    }

    /**
     * Lists the aliases of the entries of a kind whose hostAlias is the given administration alias.
     */
    public static String[] listOnHost(String kind, String hostAlias) throws IOException {
        List<String> names = new ArrayList<String>();
        for (String alias : list(kind)) {
            Properties p = read(kind, alias);
            if (p != null && hostAlias.equals(p.getProperty("hostAlias"))) {
                names.add(alias);
            }
        }
        return names.toArray(new String[names.size()]);
    }

    /**
     * Finds the alias of the entry of a kind at the given host and port, or returns null.
     */
    public static String find(String kind, String host, long port) throws IOException {
        for (String alias : list(kind)) {
            Properties p = read(kind, alias);
            if (p != null && host != null && host.equalsIgnoreCase(p.getProperty("host"))
                    && String.valueOf(port).equals(p.getProperty("port", "").trim())) {
                return alias;
            }
        }
        return null;
    }

    /**
     * Splits a comma list; an absent or empty value gives an empty array.
     */
    public static String[] split(String value) {
        if (value == null || value.trim().length() == 0) {
            return new String[0];
        }
        String[] parts = value.split(",");
        for (int i = 0; i < parts.length; i++) {
            parts[i] = parts[i].trim();
        }
        return parts;
    }

    /**
     * Joins values into a comma list.
     */
    public static String join(String[] values) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(values[i]);
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- search services

    /**
     * Sets the collections a search service serves from now on (its restart).
     */
    public static void setServed(String serverAlias, String[] collections) {
        synchronized (served) {
            served.put(serverAlias, collections);
        }
    }

    /**
     * Returns the collections a search service serves: those set at its last restart, or, when it
     * was not restarted in this process, the online ones of its saved list (its start). A search
     * service without a configuration entry serves none.
     */
    public static String[] getServed(String serverAlias) throws IOException {
        synchronized (served) {
            String[] s = served.get(serverAlias);
            if (s != null) {
                return s;
            }
        }
        Properties p = read("server", serverAlias);
        return p == null ? new String[0] : onlineCollections(p);
    }

    /**
     * Returns the aliases of the online collections in a search service's saved collection list,
     * which is kept under the keys collections (the count) and collection.N.alias, .indexType,
     * .state and .threads.
     */
    public static String[] onlineCollections(Properties p) {
        List<String> names = new ArrayList<String>();
        int n = Integer.parseInt(p.getProperty("collections", "0").trim());
        for (int i = 0; i < n; i++) {
            if ("online".equalsIgnoreCase(p.getProperty("collection." + i + ".state"))) {
                names.add(p.getProperty("collection." + i + ".alias"));
            }
        }
        return names.toArray(new String[names.size()]);
    }

    // ---------------------------------------------------------------- tickets

    /**
     * Issues a search ticket for a user.
     */
    public static String issueTicket(String user) {
        String ticket = UUID.randomUUID().toString();
        synchronized (tickets) {
            tickets.put(ticket, user);
        }
        return ticket;
    }

    /**
     * Returns true when the ticket was issued and not yet withdrawn.
     */
    public static boolean isTicket(String ticket) {
        synchronized (tickets) {
            return ticket != null && tickets.containsKey(ticket);
        }
    }

    /**
     * Withdraws a ticket; returns false when it was not issued.
     */
    public static boolean withdrawTicket(String ticket) {
        synchronized (tickets) {
            return ticket != null && tickets.remove(ticket) != null;
        }
    }

    // ---------------------------------------------------------------- collections

    /**
     * Returns the index folder of a collection.
     */
    public static File collectionDir(String collection) {
        return new File(new File(root(), "collections"), collection);
    }

    /**
     * Returns true when the collection's index exists.
     */
    public static boolean collectionExists(String collection) throws IOException {
        File dir = collectionDir(collection);
        if (!dir.isDirectory()) {
            return false;
        }
        FSDirectory d = FSDirectory.open(dir.toPath());
        try {
            return DirectoryReader.indexExists(d);
        } finally {
            d.close();
        }
    }

    /**
     * The analyzer used for indexing and for queries.
     */
    public static Analyzer analyzer() {
        return new StandardAnalyzer();
    }

    /**
     * Returns the shared writer of a collection's index, opening it on first use. With create set,
     * the index is made new and empty.
     */
    public static IndexWriter writer(String collection, boolean create) throws IOException {
        synchronized (writers) {
            String path = collectionDir(collection).getAbsolutePath();
            IndexWriter w = writers.get(path);
            if (w != null && (create || !w.isOpen())) {
                if (w.isOpen()) {
                    w.close();
                }
                w.getDirectory().close();
                writers.remove(path);
                w = null;
            }
            if (w == null) {
                File dir = new File(path);
                dir.mkdirs();
                IndexWriterConfig cfg = new IndexWriterConfig(analyzer());
                cfg.setOpenMode(create ? IndexWriterConfig.OpenMode.CREATE
                        : IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
                w = new IndexWriter(FSDirectory.open(dir.toPath()), cfg);
                writers.put(path, w);
            }
            return w;
        }
    }

    /**
     * Closes the writer of a collection and deletes its index folder.
     */
    public static void deleteCollection(String collection) throws IOException {
        synchronized (writers) {
            File dir = collectionDir(collection);
            IndexWriter w = writers.remove(dir.getAbsolutePath());
            if (w != null) {
                if (w.isOpen()) {
                    w.close();
                }
                w.getDirectory().close();
            }
            deleteTree(dir);
        }
    }

    /**
     * Deletes a file or folder with its contents; returns false when it did not exist.
     */
    public static boolean deleteTree(File f) {
        if (!f.exists()) {
            return false;
        }
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteTree(c);
            }
        }
        return f.delete();
    }

    /**
     * Maps a character set name of the engine ("utf8", "sjis", "ksc", "gb", "big5", "1252") or a
     * Java name to a Java character set.
     */
    public static Charset charset(String name) {
        if (name == null) {
            return Charset.forName("UTF-8");
        }
        String n = name.toLowerCase();
        if (n.equals("utf8")) {
            return Charset.forName("UTF-8");
        } else if (n.equals("sjis")) {
            return Charset.forName("Shift_JIS");
        } else if (n.equals("ksc")) {
            return Charset.forName("EUC-KR");
        } else if (n.equals("gb")) {
            return Charset.forName("GB2312");
        } else if (n.equals("big5")) {
            return Charset.forName("Big5");
        } else if (n.equals("1252")) {
            return Charset.forName("windows-1252");
        }
        return Charset.forName(name);
    }
}
