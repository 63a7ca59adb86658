// Stand-in for the full-text engine client library's document of a search result: the fields the
// search asked for, and the score.
package com.verity.search;

import java.util.Map;

/**
 * One document found by a search.
 */
public class Document {

    private final Map<String, String> fields;
    private final String score;

    /**
     * @param fields the fields asked for, by upper-case name
     */
    Document(Map<String, String> fields, String score) {
        this.fields = fields;
        this.score = score;
    }

    /**
     * Returns a field the search asked for, by name in any case; null for another field.
     */
    public String field(String name) {
        return fields.get(name.toUpperCase());
    }

    /**
     * Returns the score, from 0 to 1 with the best match of the search at 1.
     */
    public String getScore() {
        return score;
    }
}
