// Stand-in for a collection of an outside full-text search server, as its client plug-in (see
// CSECascadeFactory) hands it out: the Lucene index in the folder physicalPath/indexName.
package com.fentanix.engine.cbrspi.cssimpl;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.engine.cbrspi.CSECollection;
import com.fentanix.engine.cbrspi.CSEIndexProcessing;

import org.apache.lucene.index.SegmentInfos;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.SearcherManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

class CSSCollection implements CSECollection {

    private final String indexName;
    private final String physicalPath;
    final File dir;

    CSSCollection(String indexName, String physicalPath, File dir) {
        this.indexName = indexName;
        this.physicalPath = physicalPath;
        this.dir = dir;
    }

    /**
     * The same id for every handle of the collection: made from its folder.
     */
    public Id getId() {
        return new Id(UUID.nameUUIDFromBytes(dir.getAbsolutePath().getBytes(StandardCharsets.UTF_8)).toString());
    }

    public String getPhysicalPath() {
        return physicalPath;
    }

    public long getNumberOfObjects() {
        try {
            SearcherManager searchers = CSSServer.index(dir).searchers();
            IndexSearcher searcher = searchers.acquire();
            try {
                return searcher.getIndexReader().numDocs();
            } finally {
                searchers.release(searcher);
            }
        } catch (IOException e) {
            throw failed(e);
        }
    }

    /**
     * The bytes of the files of the last commit.
     */
    public long getCommittedSize() {
        try {
            CSSServer.Index index = CSSServer.index(dir);
            long size = 0;
            for (String file : SegmentInfos.readLatestCommit(index.directory).files(true)) {
                size += index.directory.fileLength(file);
            }
            return size;
        } catch (IOException e) {
            throw failed(e);
        }
    }

    /**
     * The index has no limit of its own on the text of a document.
     */
    public int getMaxExtractedDocumentSize(CSEIndexProcessing.CSEContentType contentType) {
        return Integer.MAX_VALUE;
    }

    public boolean isOpenForWriting() {
        try {
            return CSSServer.index(dir).isOpenForWriting();
        } catch (IOException e) {
            throw failed(e);
        }
    }

    public void releaseIndexer() {
        try {
            CSSServer.index(dir).releaseWriter();
        } catch (IOException e) {
            throw failed(e);
        }
    }

    public void releaseSearcher() {
        try {
            CSSServer.index(dir).releaseSearchers();
        } catch (IOException e) {
            throw failed(e);
        }
    }

    /**
     * The handle holds nothing of its own: the index stays open on the server until released.
     */
    public void close() {
    }

    private EngineRuntimeException failed(IOException e) {
        return new EngineRuntimeException(e, ExceptionCode.CBR_TS_ACCESSING_INDEX_FAILED, indexName, dir.getPath());
    }

    public String toString() {
        return dir.getPath();
    }
}
