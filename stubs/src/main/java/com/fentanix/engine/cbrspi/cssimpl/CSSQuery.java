// Stand-in for a query on a collection of an outside full-text search server, as its client
// plug-in (see CSECascadeFactory) offers it. The engine sends the query in Lucene's query syntax
// (cbr.spi.CSEQueryForSPI: "Prop:(text) AND cemp_partition_date:[a TO b]"); Lucene's classic query
// parser reads it, a term without a field searches all text of an object. Rows come in score
// order; a continuation is the number of rows already read. Hits are highlighted in the stored
// start of an object's text when the collection was indexed with highlighting.
package com.fentanix.engine.cbrspi.cssimpl;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.engine.cbrspi.CSEQuery;
import com.fentanix.engine.cbrspi.CSEQueryResultSet;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.QueryTimeoutImpl;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryVisitor;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.SearcherManager;
import org.apache.lucene.search.TermInSetQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.automaton.ByteRunAutomaton;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

class CSSQuery implements CSEQuery {

    private final File dir;
    private boolean useSynonym;
    private boolean returnHighlight;
    private int fragmentSize;

    CSSQuery(File dir) {
        this.dir = dir;
    }

    public CSEQueryResultSet search(String searchString, String queryLanguage, boolean isContinuable,
                                    String continueFrom, int rowLimit, long timeLimit, boolean orderByScore,
                                    boolean returnSummary, boolean returnScore) {
        int offset = 0;
        if (continueFrom != null && continueFrom.trim().length() > 0) {
            try {
                offset = Integer.parseInt(continueFrom.trim());
            } catch (NumberFormatException e) {
                offset = -1;
            }
            if (offset < 0) {
                throw new EngineRuntimeException(ExceptionCode.RETRIEVE_BAD_CONTINUATION_STRING, continueFrom);
            }
        }
        return run(parse(searchString), offset, rowLimit, timeLimit, returnSummary);
    }

    public CSEQueryResultSet searchScalar(String searchString, String queryLanguage, boolean orderByScore,
                                          boolean returnSummary, boolean returnScore, long timeLimit,
                                          ArrayList<Id> objectsToSearch) {
        List<BytesRef> ids = new ArrayList<BytesRef>();
        for (Id id : objectsToSearch) {
            ids.add(new BytesRef(id.toString()));
        }
        Query q = new BooleanQuery.Builder()
                .add(parse(searchString), BooleanClause.Occur.MUST)
                .add(new TermInSetQuery(CSSServer.FIELD_ID, ids), BooleanClause.Occur.FILTER)
                .build();
        return run(q, 0, 0, timeLimit, returnSummary);
    }

    public CSEQueryResultSet getAllDocuments(long timeLimit, boolean returnSummary) {
        return run(new MatchAllDocsQuery(), 0, 0, timeLimit, returnSummary);
    }

    /**
     * Counts the hits, up to stopLimit when that is positive; the count is exact.
     */
    public long getEstimateCount(String searchString, String queryLanguage, int stopLimit, int accuracyRange) {
        Query q = parse(searchString);
        try {
            SearcherManager searchers = CSSServer.index(dir).searchers();
            IndexSearcher searcher = searchers.acquire();
            try {
                long count = searcher.count(q);
                return (stopLimit > 0) ? Math.min(count, stopLimit) : count;
            } finally {
                searchers.release(searcher);
            }
        } catch (IOException e) {
            throw failed(e);
        }
    }

    private static Query parse(String searchString) {
        QueryParser parser = new QueryParser(CSSServer.FIELD_TEXT, CSSServer.analyzer());
        try {
            return parser.parse(searchString);
        } catch (ParseException e) {
            throw new EngineRuntimeException(e, ExceptionCode.CBR_INVALID_SEARCH, searchString);
        }
    }

    /**
     * Runs the query and reads the rows after the first offset ones, at most rowLimit of them when
     * that is positive.
     */
    private CSEQueryResultSet run(Query q, int offset, int rowLimit, long timeLimit, boolean returnSummary) {
        List<CSSQueryResultSet.Row> rows = new ArrayList<CSSQueryResultSet.Row>();
        try {
            SearcherManager searchers = CSSServer.index(dir).searchers();
            IndexSearcher shared = searchers.acquire();
            try {
                IndexSearcher searcher = new IndexSearcher(shared.getIndexReader());
                if (timeLimit > 0) {
                    searcher.setTimeout(new QueryTimeoutImpl(timeLimit));
                }
                int all = Math.max(1, searcher.getIndexReader().maxDoc());
                int n = (rowLimit > 0) ? (int) Math.min((long) offset + rowLimit, all) : all;
                TopDocs top = searcher.search(q, n);
                if (searcher.timedOut()) {
                    throw new EngineRuntimeException(ExceptionCode.E_TRANSACTION_TIMEOUT, Long.valueOf(timeLimit));
                }
                Matcher matcher = returnHighlight ? new Matcher(q) : null;
                for (int i = offset; i < top.scoreDocs.length; i++) {
                    ScoreDoc sd = top.scoreDocs[i];
                    Document d = searcher.storedFields().document(sd.doc);
                    CSSQueryResultSet.Row row = new CSSQueryResultSet.Row();
                    row.objectId = new Id(d.get(CSSServer.FIELD_ID));
                    row.rank = sd.score;
                    row.continueFrom = String.valueOf(i + 1);
                    if (returnSummary) {
                        row.summary = d.get(CSSServer.FIELD_SUMMARY);
                    }
                    String text = d.get(CSSServer.FIELD_HIGHLIGHT);
                    if (matcher != null && text != null) {
                        matcher.highlight(row, text, fragmentSize);
                    }
                    rows.add(row);
                }
            } finally {
                searchers.release(shared);
            }
        } catch (IOException e) {
            throw failed(e);
        }
        return new CSSQueryResultSet(rows);
    }

    private EngineRuntimeException failed(IOException e) {
        return new EngineRuntimeException(e, ExceptionCode.CBR_TS_ACCESSING_INDEX_FAILED, dir.getName(), dir.getPath());
    }

    /**
     * Finds the words of a text that the query's terms (outside its NOT clauses) match.
     */
    private static final class Matcher {
        private final Set<String> words = new HashSet<String>();
        private final List<ByteRunAutomaton> patterns = new ArrayList<ByteRunAutomaton>();

        Matcher(Query q) {
            q.visit(new QueryVisitor() {
                public boolean acceptField(String field) {
                    return !CSSServer.FIELD_ID.equals(field);
                }

                public void consumeTerms(Query query, Term... terms) {
                    for (Term t : terms) {
                        words.add(t.text());
                    }
                }

                public void consumeTermsMatching(Query query, String field, Supplier<ByteRunAutomaton> automaton) {
                    patterns.add(automaton.get());
                }

                public QueryVisitor getSubVisitor(BooleanClause.Occur occur, Query parent) {
                    return (occur == BooleanClause.Occur.MUST_NOT) ? QueryVisitor.EMPTY_VISITOR : this;
                }
            });
        }

        /**
         * Sets the row's fragment: the text, or fragmentSize characters of it from the first hit
         * when that lies beyond them, with the hits' offsets in it.
         */
        void highlight(CSSQueryResultSet.Row row, String text, int fragmentSize) throws IOException {
            List<int[]> hits = new ArrayList<int[]>();
            TokenStream ts = CSSServer.analyzer().tokenStream(CSSServer.FIELD_TEXT, text);
            CharTermAttribute term = ts.addAttribute(CharTermAttribute.class);
            OffsetAttribute offset = ts.addAttribute(OffsetAttribute.class);
            try {
                ts.reset();
                while (ts.incrementToken()) {
                    if (matches(term.toString())) {
                        hits.add(new int[] { offset.startOffset(), offset.endOffset() });
                    }
                }
                ts.end();
            } finally {
                ts.close();
            }
            int start = 0;
            int end = text.length();
            if (fragmentSize > 0 && text.length() > fragmentSize) {
                if (!hits.isEmpty() && hits.get(0)[1] > fragmentSize) {
                    start = hits.get(0)[0];
                }
                end = Math.min(text.length(), start + fragmentSize);
            }
            row.fragment = text.substring(start, end);
            for (int[] hit : hits) {
                if (hit[0] >= start && hit[1] <= end) {
                    row.highlightStarts.add(hit[0] - start);
                    row.highlightEnds.add(hit[1] - start);
                }
            }
        }

        private boolean matches(String word) {
            if (words.contains(word)) {
                return true;
            }
            BytesRef b = new BytesRef(word);
            for (ByteRunAutomaton p : patterns) {
                if (p.run(b.bytes, b.offset, b.length)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * The stand-in knows no synonyms: the setting is kept and does not change the search.
     */
    public boolean isUseSynonym() {
        return useSynonym;
    }

    public void setUseSynonym(boolean useSynonym) {
        this.useSynonym = useSynonym;
    }

    public void setReturnHighlight(boolean returnHighlight) {
        this.returnHighlight = returnHighlight;
    }

    public void setHighlightFragmentSize(int size) {
        this.fragmentSize = size;
    }

    /**
     * The rows of a search are read at once, streamed or not.
     */
    public void setQueryStreaming(boolean streaming) {
    }

    /**
     * A search reads the rows it is asked for (offset and row limit) whether or not a result range
     * is used.
     */
    public void setQueryResultRange(boolean useResultRange) {
    }

    /**
     * The query holds no searcher between searches: nothing to release.
     */
    public void close() {
    }
}
