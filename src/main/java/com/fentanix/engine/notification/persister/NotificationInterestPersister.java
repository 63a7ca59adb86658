/*
 * Marks notification interests whose target object is being deleted. It asks the retriever for the
 * candidate interest Ids for a source object, then loads each ClbNotificationInterest and saves
 * the deletion date on it.
 */
package com.fentanix.engine.notification.persister;

import com.fentanix.api.collection.IdList;
import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.core.CmAbstractPersistable;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.engine.HandlerCallContext;
import com.fentanix.api.util.Id;
import com.fentanix.engine.notification.retriever.NotificationInterestRetriever;

import java.util.Date;
import java.util.Iterator;

public class NotificationInterestPersister
{
  /**
   * The timestamp is taken once before the loop, so every interest touched by one deletion gets
   * the same date. Each interest is saved separately, so a failure midway leaves the earlier ones
   * already saved.
   */
  public static void setInterestTargetObjectDelete(ObjectStore os, Id sourceObjectId)
  {
    HandlerCallContext hcc = HandlerCallContext.getInstance();

    hcc.traceDetail(" Notifications: NotificationInterestPersister: setInterestTargetObjectDelete()");

    IdList list = NotificationInterestRetriever.getInterestTargetObjectDeleteCandidates(os, sourceObjectId);
    Date sourceDeleteTime = new Date();

    for (Iterator it = list.iterator(); it.hasNext(); ) {
      Id interestId = (Id)it.next();

      if (hcc.isDetailTraceEnabled()) {
        hcc.traceDetail(" Notifications: interest found, set ClbInterestTargetObjectDeleteDate date: " + interestId);
      }

      CmAbstractPersistable interest = Factory.CmAbstractPersistable.getInstance(os, "ClbNotificationInterest", interestId);

      interest.getProperties().putValue("ClbInterestTargetObjectDeleteDate", sourceDeleteTime);

      interest.save(RefreshMode.NO_REFRESH);
    }
  }
}
