// Stand-in for the full-text engine client library's entry of a search service's collection list:
// it keeps the values it is given and returns them.
package com.verity.api.administration.support;

/**
 * One collection attached to a search service.
 */
public class ServerIndex {

    private String alias;
    private String indexType;
    private String state;
    private Long threads;

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getIndexType() {
        return indexType;
    }

    public void setIndexType(String indexType) {
        this.indexType = indexType;
    }

    /** The state; only an "online" collection is served. */
    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public Long getThreads() {
        return threads;
    }

    public void setThreads(Long threads) {
        this.threads = threads;
    }
}
