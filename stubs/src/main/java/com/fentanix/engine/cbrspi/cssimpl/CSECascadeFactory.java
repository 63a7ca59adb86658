// Stand-in for the client plug-in of an outside full-text search server, which the engine loads
// by this class name (cbr.spi.CSEManager) and gets every other plug-in object from. The servers it
// talks to are run in this process by CSSServer; Lucene does the indexing and searching.
package com.fentanix.engine.cbrspi.cssimpl;

import com.fentanix.api.admin.ServerInstance;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.engine.cbrspi.CSEAdmin;
import com.fentanix.engine.cbrspi.CSECollection;
import com.fentanix.engine.cbrspi.CSEConnection;
import com.fentanix.engine.cbrspi.CSEFactory;
import com.fentanix.engine.cbrspi.CSEIndexProcessing;
import com.fentanix.engine.cbrspi.CSELogger;
import com.fentanix.engine.cbrspi.CSEQuery;
import com.fentanix.engine.cbrspi.CSEStartStop;

import org.apache.lucene.util.Version;

import java.io.File;
import java.io.IOException;

/**
 * The plug-in's entry point.
 */
public class CSECascadeFactory implements CSEFactory {

    public CSEStartStop getStartStop(ServerInstance serverInstance, CSELogger logger) {
        return new CSSStartStop(logger);
    }

    public String getVersion(CSELogger logger) {
        return "Lucene " + Version.LATEST;
    }

    public CSEAdmin getAdmin(CSEConnection conn, CSELogger logger) {
        return new CSSAdmin(conn, logger);
    }

    /**
     * Returns the collection, or null when it does not exist; fails with
     * CBR_TS_ACCESSING_INDEX_FAILED when it cannot be read.
     */
    public CSECollection getCollection(CSEConnection conn, String indexName, String physicalPath,
                                       String configPath, CSELogger logger) {
        CSSServer.connect(conn);
        File dir = CSSServer.collectionDir(physicalPath, indexName);
        try {
            return CSSServer.exists(dir) ? new CSSCollection(indexName, physicalPath, dir) : null;
        } catch (IOException e) {
            throw new EngineRuntimeException(e, ExceptionCode.CBR_TS_ACCESSING_INDEX_FAILED, indexName, dir.getPath());
        }
    }

    public CSEIndexProcessing getIndexProcessing(CSEConnection conn, CSECollection collection,
                                                 String contentElementsFieldName, CSELogger logger) {
        CSSServer.connect(conn);
        return new CSSIndexProcessing((CSSCollection) collection, contentElementsFieldName, logger);
    }

    /**
     * Returns a query on the collection; fails with CBR_TS_ACCESSING_INDEX_FAILED when the
     * collection does not exist or cannot be read.
     */
    public CSEQuery getQuery(CSEConnection conn, String indexName, String physicalPath,
                             String configPath, CSELogger logger) {
        CSSServer.connect(conn);
        File dir = CSSServer.collectionDir(physicalPath, indexName);
        try {
            if (!CSSServer.exists(dir)) {
                throw new EngineRuntimeException(ExceptionCode.CBR_TS_ACCESSING_INDEX_FAILED, indexName, dir.getPath());
            }
        } catch (IOException e) {
            throw new EngineRuntimeException(e, ExceptionCode.CBR_TS_ACCESSING_INDEX_FAILED, indexName, dir.getPath());
        }
        return new CSSQuery(dir);
    }
}
