// Stand-in for the full-text engine client library's search through a broker. The broker is the
// one whose configuration entry (see com.verity.rpc.LocalServer) has the host and port set; it
// searches the collections its search services serve, in their Lucene indexes, with the query read
// as SimpleQuery describes. Tickets are issued to the user name set; the stand-in has no user
// directory to check the password against.
package com.verity.search;

import com.verity.rpc.LocalServer;

import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.MultiReader;
import org.apache.lucene.index.QueryTimeoutImpl;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.TopScoreDocCollectorManager;
import org.apache.lucene.store.FSDirectory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

/**
 * One search: the broker, the logon, the collections, the fields to return and the query.
 */
public class VSearch {

    /** Error code of a collection that no search service of the broker serves. */
    private static final int COLLECTION_NOT_SERVED = -33;

    private int serverTimeout;
    private String serverSpec;
    private String k2Ticket;
    private String k2UserName;
    private String k2Password;
    private String k2Domain;
    private final List<String> collections = new ArrayList<String>();
    private final List<String> fields = new ArrayList<String>();
    private int docsStart;
    private int docsCount;
    private int maxDocCount;
    private int maxSearchTime;
    private String charMap;
    private String queryParser;
    private String queryText;

    public void setServerTimeout(int serverTimeout) {
        this.serverTimeout = serverTimeout;
    }

    /** Sets the broker as host:port. */
    public void setServerSpec(String serverSpec) {
        this.serverSpec = serverSpec;
    }

    public String getServerSpec() {
        return serverSpec;
    }

    public void setK2Ticket(String k2Ticket) {
        this.k2Ticket = k2Ticket;
    }

    public void setK2UserName(String k2UserName) {
        this.k2UserName = k2UserName;
    }

    public void setK2Password(String k2Password) {
        this.k2Password = k2Password;
    }

    public void setK2Domain(String k2Domain) {
        this.k2Domain = k2Domain;
    }

    /**
     * Logs the user name set on at the broker.
     * @return the ticket that later searches use
     * @throws IllegalStateException when no user name is set or there is no broker at the server spec
     */
    public String k2Login() {
        if (k2UserName == null) {
            throw new IllegalStateException("No user name to log on with");
        }
        try {
            broker();
        } catch (IOException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        return LocalServer.issueTicket(k2Domain == null ? k2UserName : k2Domain + "\\" + k2UserName);
    }

    /**
     * Withdraws a ticket.
     * @throws IllegalArgumentException when the ticket was not issued or is withdrawn already
     */
    public void k2Logoff(String ticket) {
        if (!LocalServer.withdrawTicket(ticket)) {
            throw new IllegalArgumentException("Unknown ticket");
        }
    }

    /**
     * Checks a ticket: 0 when it is valid, -1 when it was not issued or is withdrawn.
     */
    public int checkK2Ticket(String ticket) {
        return LocalServer.isTicket(ticket) ? 0 : -1;
    }

    public void addCollection(String collection) {
        collections.add(collection);
    }

    public void removeAllFields() {
        fields.clear();
    }

    /**
     * Asks for a field in each document: K2DOCKEY (the document key), VdkSummary (the start of the
     * text), Score, or a field of the bulk insert file.
     */
    public void addField(String field) {
        fields.add(field);
    }

    /** Sets the position of the first document returned, from 1. */
    public void setDocsStart(int docsStart) {
        this.docsStart = docsStart;
    }

    /** Sets how many documents are returned at most. */
    public void setDocsCount(int docsCount) {
        this.docsCount = docsCount;
    }

    /** Sets how many of the best documents are considered at most; 0 for no limit. */
    public void setMaxDocCount(int maxDocCount) {
        this.maxDocCount = maxDocCount;
    }

    /** Sets the time limit of the search in milliseconds; 0 for none. */
    public void setMaxSearchTime(int maxSearchTime) {
        this.maxSearchTime = maxSearchTime;
    }

    /** Sets the character set of the results; they are Java strings here. */
    public void setCharMap(String charMap) {
        this.charMap = charMap;
    }

    /** Sets the name of the query parser; all names read the query as SimpleQuery describes. */
    public void setQueryParser(String queryParser) {
        this.queryParser = queryParser;
    }

    public String getQueryParser() {
        return queryParser;
    }

    public void setQueryText(String queryText) {
        this.queryText = queryText;
    }

    /**
     * Runs the search.
     * @throws IOException when there is no running broker at the server spec, the ticket set is not
     *         valid or an index can't be read
     * @throws IllegalArgumentException when the query text is not a query
     */
    public Result getResult() throws IOException {
        Properties broker = broker();
        if (!"Running".equals(broker.getProperty("state", "Running"))) {
            throw new IOException("Broker at " + serverSpec + " is not running");
        }
        if (k2Ticket != null && !LocalServer.isTicket(k2Ticket)) {
            throw new IOException("Ticket is not valid");
        }
        Query query = SimpleQuery.parse(queryText, LocalServer.analyzer());

        Set<String> served = new HashSet<String>();
        for (String server : LocalServer.split(broker.getProperty("children"))) {
            served.addAll(Arrays.asList(LocalServer.getServed(server)));
        }
        AuthenticationFailures failures = new AuthenticationFailures();
        List<FSDirectory> dirs = new ArrayList<FSDirectory>();
        List<IndexReader> readers = new ArrayList<IndexReader>();
        MultiReader reader = null;
        try {
            for (String c : collections) {
                if (!served.contains(c) || !LocalServer.collectionExists(c)) {
                    failures.add(new AuthenticationFailure(c, COLLECTION_NOT_SERVED,
                            "Collection " + c + " is not served through broker " + serverSpec));
                    continue;
                }
                FSDirectory dir = FSDirectory.open(LocalServer.collectionDir(c).toPath());
                dirs.add(dir);
                readers.add(DirectoryReader.open(dir));
            }
            Vector<Document> documents = new Vector<Document>();
            if (readers.isEmpty()) {
                return new Result(0, documents, null, failures);
            }
            reader = new MultiReader(readers.toArray(new IndexReader[readers.size()]), false);
            IndexSearcher searcher = new IndexSearcher(reader);
            if (maxSearchTime > 0) {
                searcher.setTimeout(new QueryTimeoutImpl(maxSearchTime));
            }
            int first = Math.max(docsStart, 1) - 1;
            long end = (long) first + docsCount;
            if (maxDocCount > 0 && end > maxDocCount) {
                end = maxDocCount;
            }
            int window = (int) Math.max(1, Math.min(end, Integer.MAX_VALUE - 1));
            TopDocs top = searcher.search(query, new TopScoreDocCollectorManager(window, Integer.MAX_VALUE));
            ScoreDoc[] hits = top.scoreDocs;
            float best = hits.length > 0 && hits[0].score > 0 ? hits[0].score : 1f;
            for (int i = first; i < hits.length && i < end; i++) {
                org.apache.lucene.document.Document stored = searcher.storedFields().document(hits[i].doc);
                String score = String.format(Locale.ROOT, "%.4f", hits[i].score / best);
                documents.add(new Document(fieldsOf(stored, score), score));
            }
            String warning = searcher.timedOut()
                    ? "Search time limit of " + maxSearchTime + " msecs reached, the result may be incomplete" : null;
            return new Result((int) Math.min(top.totalHits.value, Integer.MAX_VALUE), documents, warning, failures);
        } finally {
            if (reader != null) {
                reader.close();
            }
            for (IndexReader r : readers) {
                r.close();
            }
            for (FSDirectory d : dirs) {
                d.close();
            }
        }
    }

    /**
     * Returns the fields asked for of a stored document.
     */
    private Map<String, String> fieldsOf(org.apache.lucene.document.Document stored, String score) {
        Map<String, String> result = new HashMap<String, String>();
        for (String f : fields) {
            String value;
            if (f.equalsIgnoreCase("K2DOCKEY")) {
                value = stored.get(LocalServer.FIELD_KEY);
            } else if (f.equalsIgnoreCase("VdkSummary")) {
                value = stored.get(LocalServer.FIELD_SUMMARY);
            } else if (f.equalsIgnoreCase("Score")) {
                value = score;
            } else {
                value = stored.get(LocalServer.valueField(f));
            }
            if (value != null) {
                result.put(f.toUpperCase(), value);
            }
        }
        return result;
    }

    /**
     * Reads the configuration entry of the broker at the server spec.
     */
    private Properties broker() throws IOException {
        int colon = serverSpec == null ? -1 : serverSpec.lastIndexOf(':');
        String alias = null;
        if (colon > 0) {
            try {
                alias = LocalServer.find("broker", serverSpec.substring(0, colon),
                        Long.parseLong(serverSpec.substring(colon + 1).trim()));
            } catch (NumberFormatException e) {
                alias = null;
            }
        }
        Properties p = alias == null ? null : LocalServer.read("broker", alias);
        if (p == null) {
            throw new IOException("No broker at " + serverSpec);
        }
        return p;
    }
}
