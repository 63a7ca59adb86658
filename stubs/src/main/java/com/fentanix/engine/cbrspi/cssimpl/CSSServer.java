// Stand-in for the outside full-text search servers that the engine's text search plug-in talks to
// by host and port. It is the stand-in's own server side, run in this process, and not part of the
// plug-in's API. Lucene does the indexing and searching.
//
// A server answers when its host names this machine (a loopback or local address) and it was not
// shut down through the plug-in since the plug-in last started. Its collections live where the
// engine's index areas say: the collection <name> under the root folder <path> is the Lucene index
// in <path>/<name>. Index fields: "_id" the object id, "_text" all text of an object (its content
// and its property values; the field a query searches when it names none), the content under the
// field name the engine gives, each property under its own name, "_summary" the stored static
// summary and "_highlight" the stored start of the text that hits are highlighted in.
package com.fentanix.engine.cbrspi.cssimpl;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.engine.cbrspi.CSEConnection;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.search.SearcherManager;
import org.apache.lucene.store.FSDirectory;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The in-process search servers: which ones answer, and the collections' open indexes.
 */
final class CSSServer {

    static final String FIELD_ID = "_id";
    static final String FIELD_TEXT = "_text";
    static final String FIELD_SUMMARY = "_summary";
    static final String FIELD_HIGHLIGHT = "_highlight";

    private static final Set<String> shutDown = new HashSet<String>();
    private static final Map<String, Index> indexes = new HashMap<String, Index>();

    private CSSServer() {
    }

    /**
     * The analyzer of every text field and of queries.
     */
    static Analyzer analyzer() {
        return new StandardAnalyzer();
    }

    /**
     * Returns whether the server the connection names answers.
     */
    static boolean isUp(CSEConnection conn) {
        synchronized (shutDown) {
            if (shutDown.contains(key(conn))) {
                return false;
            }
        }
        return isLocal(conn.getHost());
    }

    /**
     * Connects to the server the connection names; fails as a refused connection when it does not
     * answer.
     */
    static void connect(CSEConnection conn) {
        if (!isUp(conn)) {
            throw new EngineRuntimeException(new ConnectException("Connection refused: " + key(conn)),
                    ExceptionCode.CBR_TS_ACCESSING_TEXT_SEARCH_SERVER_FAILED, conn.getHost(), String.valueOf(conn.getPort()));
        }
    }

    /**
     * Stops the server the connection names; it answers again once the plug-in is started anew.
     */
    static void shutdown(CSEConnection conn) {
        connect(conn);
        synchronized (shutDown) {
            shutDown.add(key(conn));
        }
    }

    /**
     * The plug-in's start: every server answers again.
     */
    static void start() {
        synchronized (shutDown) {
            shutDown.clear();
        }
    }

    /**
     * The plug-in's stop: every open index is closed.
     */
    static void stop() throws IOException {
        ArrayList<Index> open;
        synchronized (indexes) {
            open = new ArrayList<Index>(indexes.values());
            indexes.clear();
        }
        for (Index index : open) {
            index.close();
        }
    }

    private static String key(CSEConnection conn) {
        return String.valueOf(conn.getHost()).toLowerCase() + ":" + conn.getPort();
    }

    private static boolean isLocal(String host) {
        if (host == null || host.trim().length() == 0) {
            return false;
        }
        try {
            InetAddress address = InetAddress.getByName(host);
            return address.isLoopbackAddress() || address.isAnyLocalAddress()
                    || NetworkInterface.getByInetAddress(address) != null;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The folder of a collection.
     */
    static File collectionDir(String physicalPath, String indexName) {
        return new File(physicalPath, indexName);
    }

    /**
     * Returns whether the collection's index exists.
     */
    static boolean exists(File dir) throws IOException {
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
     * Returns the open index of an existing collection.
     */
    static Index index(File dir) throws IOException {
        String path = dir.getCanonicalPath();
        synchronized (indexes) {
            Index index = indexes.get(path);
            if (index == null) {
                index = new Index(FSDirectory.open(dir.toPath()));
                indexes.put(path, index);
            }
            return index;
        }
    }

    /**
     * Makes a new, empty collection index.
     */
    static void create(File dir) throws IOException {
        dir.mkdirs();
        IndexWriterConfig cfg = new IndexWriterConfig(analyzer());
        cfg.setOpenMode(IndexWriterConfig.OpenMode.CREATE);
        FSDirectory d = FSDirectory.open(dir.toPath());
        try {
            new IndexWriter(d, cfg).close();
        } finally {
            d.close();
        }
    }

    /**
     * Closes a collection's index and deletes its folder.
     */
    static void delete(File dir) throws IOException {
        Index index;
        synchronized (indexes) {
            index = indexes.remove(dir.getCanonicalPath());
        }
        if (index != null) {
            index.close();
        }
        deleteTree(dir);
    }

    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteTree(c);
            }
        }
        f.delete();
    }

    /**
     * A collection's open index: its writer while this server indexes into it, and the searchers
     * on its last commit.
     */
    static final class Index {

        final FSDirectory directory;
        private IndexWriter writer;
        private SearcherManager searchers;

        Index(FSDirectory directory) {
            this.directory = directory;
        }

        synchronized IndexWriter writer() throws IOException {
            if (writer == null || !writer.isOpen()) {
                IndexWriterConfig cfg = new IndexWriterConfig(analyzer());
                cfg.setOpenMode(IndexWriterConfig.OpenMode.APPEND);
                writer = new IndexWriter(directory, cfg);
            }
            return writer;
        }

        synchronized boolean isOpenForWriting() {
            return writer != null && writer.isOpen();
        }

        synchronized void releaseWriter() throws IOException {
            if (writer != null) {
                writer.close();
                writer = null;
            }
        }

        /**
         * The searchers, refreshed to the last commit.
         */
        synchronized SearcherManager searchers() throws IOException {
            if (searchers == null) {
                searchers = new SearcherManager(directory, null);
            }
            searchers.maybeRefreshBlocking();
            return searchers;
        }

        synchronized void releaseSearchers() throws IOException {
            if (searchers != null) {
                searchers.close();
                searchers = null;
            }
        }

        synchronized void close() throws IOException {
            releaseWriter();
            releaseSearchers();
            directory.close();
        }
    }
}
