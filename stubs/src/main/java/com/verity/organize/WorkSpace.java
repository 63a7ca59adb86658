// Stand-in for the full-text engine client library's workspace on an index service: it opens the
// collections that exist (see com.verity.rpc.LocalServer) for indexing.
package com.verity.organize;

import com.verity.coll.VCollection;
import com.verity.rpc.LocalServer;

import java.io.IOException;
import java.nio.charset.Charset;

/**
 * A workspace in which collections are opened for indexing.
 */
public class WorkSpace {

    private final String name;
    private final Charset charset;
    private final String locale;
    private boolean closed;

    /**
     * The indexer context creates or opens the workspace.
     */
    WorkSpace(String name, Charset charset, String locale) {
        this.name = name;
        this.charset = charset;
        this.locale = locale;
    }

    /**
     * Opens a collection for indexing.
     * @throws IOException when the workspace is closed or the collection does not exist
     */
    public VCollection openCollection(String collection, VCollectionOptions options) throws IOException {
        if (closed) {
            throw new IOException("Workspace " + name + " is closed");
        }
        if (!LocalServer.collectionExists(collection)) {
            throw new IOException("Collection " + collection + " does not exist");
        }
        return new VCollection(collection, charset);
    }

    /**
     * Closes the workspace; it stays on the index service until deleted.
     */
    public void close() {
        closed = true;
    }
}
