/*
 * Keeps per-call notification state for documents in two maps stored in the HandlerCallContext
 * shared map, both keyed by version series Id. The first map stores, for each version series whose
 * documents are being deleted, the distinct interests found before the delete. Later code in the
 * same call reads them back, and inCascadeDelete uses their presence to tell that a delete is
 * under way. The second map flags version series whose updates should be ignored. Every method
 * does nothing, or returns null or false, when the document lacks its VersionSeries property, so
 * callers must have that property loaded.
 */
package com.fentanix.engine.notification.impl;

import com.fentanix.api.core.Document;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.engine.HandlerCallContext;
import com.fentanix.api.util.Id;
import com.fentanix.engine.notification.retriever.NotificationInterestRetriever;

import java.util.ArrayList;
import java.util.HashMap;

public class NotificationVersionSeriesContext
{
  /**
   * These are the keys under which the two maps sit in the shared map. The methods below use the
   * literal strings, which must stay equal to these values.
   */
  private static final String CTXKEY_NOTIFICATION_DOCUMENT_DELETE = "NOTIFICATION_DOCUMENT_KEY_DELETE";
  private static final String CTXKEY_NOTIFICATION_IGNORE_UPDATE = "NOTIFICATION_KEY_IGNORE_UPDATE";

  /**
   * Creates the delete map on first use, then retrieves interests once per version series. A
   * second call for another version of the same series finds the list already stored and runs no
   * query.
   */
  public static void setDeletePendingInterests(ObjectStore os, Document doc)
  {
    if (doc.getProperties().isPropertyPresent("VersionSeries")) {
      HandlerCallContext hcc = HandlerCallContext.getInstance();
      Id versionSeriesId = doc.getProperties().getIdValue("VersionSeries");
      HashMap map = (HashMap)hcc.getSharedMap().get("NOTIFICATION_DOCUMENT_KEY_DELETE");
      ArrayList<NotificationInterestPair> interestList = null;
      if (null == map)
      {
        map = new HashMap();

        hcc.getSharedMap().put("NOTIFICATION_DOCUMENT_KEY_DELETE", map);
      }

      interestList = (ArrayList)map.get(versionSeriesId);
      if (null == interestList)
      {
        interestList = NotificationInterestRetriever.getDISTINCTDocumentInterests(os, versionSeriesId);

        map.put(versionSeriesId, interestList);
      }
    }
  }

  /**
   * Returns null in three cases: the property is missing, setDeletePendingInterests never ran in
   * this context, or it ran only for other version series.
   */
  public static ArrayList<NotificationInterestPair> getDeletePendingInterests(ObjectStore os, Document doc)
  {
    ArrayList<NotificationInterestPair> interestList = null;

    if (doc.getProperties().isPropertyPresent("VersionSeries")) {
      HandlerCallContext hcc = HandlerCallContext.getInstance();
      Id versionSeriesId = doc.getProperties().getIdValue("VersionSeries");
      HashMap map = (HashMap)hcc.getSharedMap().get("NOTIFICATION_DOCUMENT_KEY_DELETE");
      if (null != map)
      {
        interestList = (ArrayList)map.get(versionSeriesId);
      }

    }

    return interestList;
  }

  /**
   * Every value put in the map is Boolean.TRUE, and no method here removes an entry, so once set
   * the flag stays for the rest of the context.
   */
  public static void setIgnoreUpdate(ObjectStore os, Document doc)
  {
    if (doc.getProperties().isPropertyPresent("VersionSeries")) {
      HandlerCallContext hcc = HandlerCallContext.getInstance();
      Id versionSeriesId = doc.getProperties().getIdValue("VersionSeries");
      HashMap map = (HashMap)hcc.getSharedMap().get("NOTIFICATION_KEY_IGNORE_UPDATE");

      if (null == map) {
        map = new HashMap();

        hcc.getSharedMap().put("NOTIFICATION_KEY_IGNORE_UPDATE", map);
      }

      map.put(versionSeriesId, Boolean.TRUE);
    }
  }

  /**
   * Defaults to false when the property, the map or the entry is missing.
   */
  public static boolean getIgnoreUpdate(ObjectStore os, Document doc)
  {
    boolean ignoreUpdate = false;

    if (doc.getProperties().isPropertyPresent("VersionSeries")) {
      HandlerCallContext hcc = HandlerCallContext.getInstance();
      Id versionSeriesId = doc.getProperties().getIdValue("VersionSeries");
      HashMap map = (HashMap)hcc.getSharedMap().get("NOTIFICATION_KEY_IGNORE_UPDATE");

      if (null != map)
      {
        Boolean value = (Boolean)map.get(versionSeriesId);
        if (null != value) {
          ignoreUpdate = value.booleanValue();
        }
      }
    }

    return ignoreUpdate;
  }

  /**
   * Returns true only after setDeletePendingInterests stored a non-null list for this version
   * series. An empty stored list still counts, because only presence is checked.
   */
  public static boolean inCascadeDelete(Document doc)
  {
    boolean inCascadeDelete = false;

    if (doc.getProperties().isPropertyPresent("VersionSeries")) {
      HandlerCallContext hcc = HandlerCallContext.getInstance();
      Id versionSeriesId = doc.getProperties().getIdValue("VersionSeries");

      HashMap membershipMap = (HashMap)hcc.getSharedMap().get("NOTIFICATION_DOCUMENT_KEY_DELETE");
      // Entries of this map hold the pending interest lists, so only their presence is checked.
      Object deleteVsId = null;

      if (membershipMap != null) {
        deleteVsId = membershipMap.get(versionSeriesId);

        if (deleteVsId != null) {
          inCascadeDelete = true;
        }

      }

    }

    return inCascadeDelete;
  }
}
