// Stand-in for the full-text engine client library's list of the collections a search could not
// search.
package com.verity.search;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The collections a search could not search.
 */
public class AuthenticationFailures {

    private final List<AuthenticationFailure> failures = new ArrayList<AuthenticationFailure>();

    void add(AuthenticationFailure failure) {
        failures.add(failure);
    }

    public Iterator<AuthenticationFailure> iterator() {
        return failures.iterator();
    }
}
