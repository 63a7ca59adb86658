// Stand-in for the administration of an outside full-text search server, as its client plug-in
// (see CSECascadeFactory) offers it: collections are made and deleted in the index area folders,
// the server answers as CSSServer says.
package com.fentanix.engine.cbrspi.cssimpl;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.engine.cbrspi.CSEAdmin;
import com.fentanix.engine.cbrspi.CSECollection;
import com.fentanix.engine.cbrspi.CSEConnection;
import com.fentanix.engine.cbrspi.CSELogger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

class CSSAdmin implements CSEAdmin {

    private final CSEConnection conn;
    private final CSELogger logger;

    CSSAdmin(CSEConnection conn, CSELogger logger) {
        this.conn = conn;
        this.logger = logger;
    }

    /**
     * Makes the collection in the folder physicalPath/name; the root folder must exist and the
     * collection must not.
     */
    public CSECollection createCollection(String name, String physicalPath, String configPath, String description) {
        CSSServer.connect(conn);
        File dir = CSSServer.collectionDir(physicalPath, name);
        try {
            if (!new File(physicalPath).isDirectory()) {
                throw new EngineRuntimeException(ExceptionCode.CBR_CANT_CREATE_COLLECTION, name,
                        "no folder " + physicalPath);
            }
            if (CSSServer.exists(dir)) {
                throw new EngineRuntimeException(ExceptionCode.CBR_CANT_CREATE_COLLECTION, name,
                        "a collection exists in " + dir);
            }
            CSSServer.create(dir);
        } catch (IOException e) {
            throw new EngineRuntimeException(e, ExceptionCode.CBR_CANT_CREATE_COLLECTION, name, dir.getPath());
        }
        logger.info("Text search collection " + name + " created in " + dir + " (" + description + ")");
        return new CSSCollection(name, physicalPath, dir);
    }

    /**
     * Deletes the collection and its folder.
     */
    public void deleteCollection(CSECollection collection) {
        CSSServer.connect(conn);
        if (collection == null) {
            throw new EngineRuntimeException(ExceptionCode.CBR_TS_ACCESSING_INDEX_FAILED, "no collection");
        }
        File dir = ((CSSCollection) collection).dir;
        try {
            CSSServer.delete(dir);
        } catch (IOException e) {
            throw new EngineRuntimeException(e, ExceptionCode.CBR_TS_INDEX_DATA_DELETE_FAILED, dir.getPath());
        }
        logger.info("Text search collection in " + dir + " deleted");
    }

    /**
     * Every ISO 639 language: the analyzer splits words by the Unicode rules, the same for every
     * language.
     */
    public ArrayList getSupportedLanguages() {
        CSSServer.connect(conn);
        return new ArrayList<String>(Arrays.asList(Locale.getISOLanguages()));
    }

    public boolean isServerUp() {
        return CSSServer.isUp(conn);
    }

    public void shutdown() {
        CSSServer.shutdown(conn);
        logger.info("Text search server " + conn + " shut down");
    }

    /**
     * The servers have no document builders of their own: every class is indexed as text.
     */
    public boolean hasConstructor(Id objectStoreId, String objectStoreName, String symbolicClassName) {
        CSSServer.connect(conn);
        return false;
    }
}
