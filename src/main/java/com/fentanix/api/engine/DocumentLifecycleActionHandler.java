/*
 * Callbacks, one per lifecycle operation: promote, demote, set exception, clear exception and
 * reset. Each receives the document together with the DocumentLifecyclePolicy involved.
 */
package com.fentanix.api.engine;

import com.fentanix.api.core.Document;
import com.fentanix.api.events.DocumentLifecyclePolicy;

/**
 * Handler called when a document changes its lifecycle state.
 */
public interface DocumentLifecycleActionHandler {

    void onDocumentPromote(Document doc, DocumentLifecyclePolicy dlp);

    void onDocumentDemote(Document doc, DocumentLifecyclePolicy dlp);

    void onDocumentSetException(Document doc, DocumentLifecyclePolicy dlp);

    void onDocumentClearException(Document doc, DocumentLifecyclePolicy dlp);

    void onDocumentResetLifecycle(Document doc, DocumentLifecyclePolicy dlp);
}
