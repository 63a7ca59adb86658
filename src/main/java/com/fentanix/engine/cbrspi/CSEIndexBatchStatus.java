package com.fentanix.engine.cbrspi;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.util.LocalizableText;

/**
 * Receives the outcome of an index batch from the content search engine
 * plug-in, object by object, and tells the plug-in how long to wait while the
 * batch is in progress.
 */
public interface CSEIndexBatchStatus {

    /**
     * Indexing of the object failed; the batch may go on with other objects.
     */
    void error(Id ipo, Id objectStore, EngineRuntimeException ere, String errorCode);

    /**
     * An informational report on the indexing of the object.
     */
    void info(Id ipo, Id objectStore, LocalizableText lt, EngineRuntimeException ere, String errorCode);

    /**
     * The object was indexed with a warning.
     */
    void warn(Id ipo, Id objectStore, LocalizableText lt, EngineRuntimeException ere, String errorCode);

    /**
     * @return the milliseconds to wait before checking the batch again, or -1 to stop waiting
     */
    int getWaitInterval();
}
