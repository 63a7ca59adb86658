// Stand-in for the full-text engine client library's options for opening a collection: it keeps
// the service level it is given.
package com.verity.organize;

/**
 * Options for {@link WorkSpace#openCollection(String, VCollectionOptions)}.
 */
public class VCollectionOptions {

    private short serviceLevel;

    /** Sets the services the collection is opened for. */
    public void setServiceLevel(short serviceLevel) {
        this.serviceLevel = serviceLevel;
    }
}
