// The stand-in's own reading of the query texts that the engine builds (not part of the full-text
// engine client library's API): it turns them into Lucene queries for VSearch.
//
// Syntax: words (with * and ? as wildcards) and "phrases" match the document text; AND, OR and NOT
// (any case) combine them, words side by side must all match, parentheses group; "x <IN> Name"
// matches x in the zone Name (a token map element); <FREETEXT>("text") matches any of the words of
// text, best matches first; "field op value" with op one of = != < <= > >= compares a field of the
// bulk insert file, as numbers when the value is a whole number.
package com.verity.search;

import com.verity.rpc.LocalServer;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.MatchNoDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TermRangeQuery;
import org.apache.lucene.search.WildcardQuery;
import org.apache.lucene.util.QueryBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses one query text into a Lucene query.
 */
final class SimpleQuery {

    private static final int WORD = 0;
    private static final int PHRASE = 1;
    private static final int KEYWORD = 2;
    private static final int OPERATOR = 3;
    private static final int PUNCT = 4;

    /** One token of the query text. */
    private static final class Token {
        final int type;
        final String text;

        Token(int type, String text) {
            this.type = type;
            this.text = text;
        }

        boolean is(int t, String s) {
            return type == t && text.equalsIgnoreCase(s);
        }
    }

    private final List<Token> tokens;
    private final QueryBuilder builder;
    private int pos;

    private SimpleQuery(List<Token> tokens, QueryBuilder builder) {
        this.tokens = tokens;
        this.builder = builder;
    }

    /**
     * Parses a query text.
     * @throws IllegalArgumentException when the text is not a query
     */
    static Query parse(String text, Analyzer analyzer) {
        SimpleQuery p = new SimpleQuery(tokenize(text == null ? "" : text), new QueryBuilder(analyzer));
        Query q = p.parseAll(LocalServer.FIELD_BODY);
        return q == null ? new MatchNoDocsQuery() : q;
    }

    private Query parseAll(String field) {
        if (tokens.isEmpty()) {
            return null;
        }
        Query q = parseOr(field);
        if (pos < tokens.size()) {
            throw new IllegalArgumentException("Unexpected '" + tokens.get(pos).text + "' in query");
        }
        return q;
    }

    private Token peek() {
        return pos < tokens.size() ? tokens.get(pos) : null;
    }

    private Token next() {
        if (pos >= tokens.size()) {
            throw new IllegalArgumentException("Query ends too early");
        }
        return tokens.get(pos++);
    }

    private void expect(String punct) {
        Token t = next();
        if (!t.is(PUNCT, punct)) {
            throw new IllegalArgumentException("Expected '" + punct + "' in query, found '" + t.text + "'");
        }
    }

    private Query parseOr(String field) {
        List<Query> parts = new ArrayList<Query>();
        parts.add(parseAnd(field));
        while (peek() != null && peek().is(WORD, "OR")) {
            next();
            parts.add(parseAnd(field));
        }
        return combine(parts, BooleanClause.Occur.SHOULD);
    }

    private Query parseAnd(String field) {
        List<Query> parts = new ArrayList<Query>();
        parts.add(parseUnary(field));
        while (true) {
            Token t = peek();
            if (t == null || t.is(PUNCT, ")") || t.is(WORD, "OR")) {
                break;
            }
            if (t.is(WORD, "AND")) {
                next();
            }
            parts.add(parseUnary(field));
        }
        return combine(parts, BooleanClause.Occur.MUST);
    }

    private static Query combine(List<Query> parts, BooleanClause.Occur occur) {
        List<Query> present = new ArrayList<Query>();
        for (Query q : parts) {
            if (q != null) {
                present.add(q);
            }
        }
        if (present.size() <= 1) {
            return present.isEmpty() ? null : present.get(0);
        }
        BooleanQuery.Builder b = new BooleanQuery.Builder();
        for (Query q : present) {
            b.add(q, occur);
        }
        return b.build();
    }

    private static Query negate(Query q) {
        BooleanQuery.Builder b = new BooleanQuery.Builder();
        b.add(new MatchAllDocsQuery(), BooleanClause.Occur.FILTER);
        if (q != null) {
            b.add(q, BooleanClause.Occur.MUST_NOT);
        }
        return b.build();
    }

    private Query parseUnary(String field) {
        if (peek() != null && peek().is(WORD, "NOT")) {
            next();
            return negate(parseUnary(field));
        }
        int start = pos;
        Query q = parsePrimary(field);
        while (peek() != null && peek().is(KEYWORD, "IN")) {
            int end = pos;
            next();
            Token zone = next();
            if (zone.type != WORD) {
                throw new IllegalArgumentException("Expected a zone name after <IN>, found '" + zone.text + "'");
            }
            q = new SimpleQuery(tokens.subList(start, end), builder).parseAll(LocalServer.zoneField(zone.text));
        }
        return q;
    }

    private Query parsePrimary(String field) {
        Token t = next();
        if (t.is(PUNCT, "(")) {
            Query q = parseOr(field);
            expect(")");
            return q;
        }
        if (t.type == PHRASE) {
            return builder.createPhraseQuery(field, t.text);
        }
        if (t.is(KEYWORD, "FREETEXT")) {
            boolean paren = peek() != null && peek().is(PUNCT, "(");
            if (paren) {
                next();
            }
            Token text = next();
            if (text.type != PHRASE && text.type != WORD) {
                throw new IllegalArgumentException("Expected the text of <FREETEXT>, found '" + text.text + "'");
            }
            if (paren) {
                expect(")");
            }
            return builder.createBooleanQuery(field, text.text, BooleanClause.Occur.SHOULD);
        }
        if (t.type == WORD) {
            if (peek() != null && peek().type == OPERATOR) {
                String op = next().text;
                Token value = next();
                if (value.type != WORD && value.type != PHRASE) {
                    throw new IllegalArgumentException("Expected a value after " + t.text + op + ", found '" + value.text + "'");
                }
                return compare(t.text, op, value.text);
            }
            if (t.text.indexOf('*') >= 0 || t.text.indexOf('?') >= 0) {
                return new WildcardQuery(new Term(field, t.text.toLowerCase()));
            }
            return builder.createPhraseQuery(field, t.text);
        }
        throw new IllegalArgumentException("Unexpected '" + t.text + "' in query");
    }

    /**
     * Compares a field of the bulk insert file with a value.
     */
    private static Query compare(String fieldName, String op, String value) {
        Query eq;
        Query range;
        long n;
        try {
            n = Long.parseLong(value);
        } catch (NumberFormatException e) {
            String f = LocalServer.valueField(fieldName);
            eq = new TermQuery(new Term(f, value));
            if (op.equals("<")) {
                range = TermRangeQuery.newStringRange(f, null, value, true, false);
            } else if (op.equals("<=")) {
                range = TermRangeQuery.newStringRange(f, null, value, true, true);
            } else if (op.equals(">")) {
                range = TermRangeQuery.newStringRange(f, value, null, false, true);
            } else if (op.equals(">=")) {
                range = TermRangeQuery.newStringRange(f, value, null, true, true);
            } else {
                range = null;
            }
            return op.equals("=") ? eq : op.equals("!=") ? negate(eq) : range;
        }
        String f = LocalServer.numberField(fieldName);
        if (op.equals("=")) {
            return LongPoint.newExactQuery(f, n);
        } else if (op.equals("!=")) {
            return negate(LongPoint.newExactQuery(f, n));
        } else if (op.equals("<")) {
            return n == Long.MIN_VALUE ? new MatchNoDocsQuery() : LongPoint.newRangeQuery(f, Long.MIN_VALUE, n - 1);
        } else if (op.equals("<=")) {
            return LongPoint.newRangeQuery(f, Long.MIN_VALUE, n);
        } else if (op.equals(">")) {
            return n == Long.MAX_VALUE ? new MatchNoDocsQuery() : LongPoint.newRangeQuery(f, n + 1, Long.MAX_VALUE);
        } else {
            return LongPoint.newRangeQuery(f, n, Long.MAX_VALUE);
        }
    }

    /**
     * Splits a query text into tokens.
     */
    private static List<Token> tokenize(String s) {
        List<Token> tokens = new ArrayList<Token>();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '(' || c == ')') {
                tokens.add(new Token(PUNCT, String.valueOf(c)));
                i++;
            } else if (c == '"') {
                StringBuilder sb = new StringBuilder();
                i++;
                while (i < s.length() && s.charAt(i) != '"') {
                    if (s.charAt(i) == '\\' && i + 1 < s.length()) {
                        i++;
                    }
                    sb.append(s.charAt(i++));
                }
                if (i >= s.length()) {
                    throw new IllegalArgumentException("Unclosed quote in query");
                }
                i++;
                tokens.add(new Token(PHRASE, sb.toString()));
            } else if (c == '<' && s.indexOf('>', i) > i + 1 && s.substring(i + 1, s.indexOf('>', i)).matches("[A-Za-z]+")) {
                int end = s.indexOf('>', i);
                String keyword = s.substring(i + 1, end).toUpperCase();
                // Only <IN> and <FREETEXT> are accepted, and any other angle-bracket operator,
                // such as <NEAR> or <STEM>, makes the parse fail here, whereas the engine's own
                // query language accepts those operators.
                if (!keyword.equals("IN") && !keyword.equals("FREETEXT")) {
                    throw new IllegalArgumentException("Unsupported operator <" + keyword + "> in query");
                }
                tokens.add(new Token(KEYWORD, keyword));
                i = end + 1;
            } else if (c == '<' || c == '>' || c == '=' || (c == '!' && i + 1 < s.length() && s.charAt(i + 1) == '=')) {
                int len = (c != '=' && i + 1 < s.length() && s.charAt(i + 1) == '=') ? 2 : 1;
                tokens.add(new Token(OPERATOR, s.substring(i, i + len)));
                i += len;
            } else {
                int start = i;
                while (i < s.length() && !Character.isWhitespace(s.charAt(i)) && "()\"<>=".indexOf(s.charAt(i)) < 0
                        && !(s.charAt(i) == '!' && i + 1 < s.length() && s.charAt(i + 1) == '=')) {
                    i++;
                }
                tokens.add(new Token(WORD, s.substring(start, i)));
            }
        }
        return tokens;
    }
}
