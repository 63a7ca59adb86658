// Stand-in for the full-text engine client library's entry of a broker's list of search services.
package com.verity.api.administration.support;

/**
 * One search service a broker spreads its searches over.
 */
public class BrokeredService {

    private final String serviceAlias;

    public BrokeredService(String serviceAlias) {
        this.serviceAlias = serviceAlias;
    }

    public String getServiceAlias() {
        return serviceAlias;
    }
}
