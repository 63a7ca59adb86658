package com.fentanix.engine.content.cfs_import_agent;

import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.DocumentImpl;

import java.util.HashMap;

/**
 * CFSRecentObjects keeps track of the recently checked out(hence locked) objects.
 */
public class CFSRecentObjects {

  // map of document ids to document objects
  private HashMap docs = new HashMap();

  /**
   * Add a document to the list of objects
   */
  protected void addDoc(DocumentImpl doc) {
    Id docId = doc.get_Id();

    synchronized (docs) {
      // The first document added for an id is kept. Later adds with the same id are ignored and do
      // not replace it.
      if (!docs.containsKey(docId)) {
        docs.put(docId, doc);
      }
    }
  }

  /**
   * Gets a document object from the list of document objects
   */
  protected DocumentImpl getDoc(Id docId) {
    DocumentImpl doc = null;

    synchronized (docs) {
      doc = (DocumentImpl) docs.get(docId);
    }

    return doc;
  }

  protected void clearAllDocs() {
    synchronized (docs) {
      docs.clear();
    }
  }

}
