/*
 * Makes sure the current user has a ClbNotificationUser record and that its daily or weekly sweep
 * flag is set for the notification method of a given interest. The user's Id is looked up with a
 * query. If no record exists, creation is passed to NotificationUserPersister together with the
 * interest. Otherwise the record's two flags are read, and when the interest asks for a daily or
 * weekly summary whose flag is false, that flag is set true and the record is saved. Nothing is
 * cached between calls.
 */
package com.fentanix.engine.notification.retriever;

import com.fentanix.api.collection.IndependentObjectSet;
import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.core.CmAbstractPersistable;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.engine.HandlerCallContext;
import com.fentanix.api.query.SearchSQL;
import com.fentanix.api.query.SearchScope;
import com.fentanix.api.security.User;
import com.fentanix.engine.collaboration.P8Util;
import com.fentanix.engine.notification.constants.NotificationConstants;
import com.fentanix.engine.notification.persister.NotificationUserPersister;

import java.util.Iterator;

@SuppressWarnings("unchecked")
public class NotificationUserRetriever
{

    /**
     * This routine creates the notification user object if one does not already exist. 
     * The notification user object does not have to exist for many users so we take a 
     * lazy approach to creating objects. 
     */
    public static void retrieveNotificationUser(ObjectStore os, IndependentObject interestObject)
    {
        User user = P8Util.getCurrentUserThrows(os);
        String userSID = user.get_Id(); 
        
        // A null result here is the only case that leads to creating the record.
        CmAbstractPersistable notificationUser = getNotificationUser(os, userSID);
        
        if (notificationUser == null)
        {
            notificationUser = NotificationUserPersister.createNotificationUser(os, user, interestObject);
        }
        else
        {
            // These values are unboxed by the comparisons and negations below, so the interest
            // must carry ClbNotificationMethod and the user record both sweep flags.
            Integer notificationMethod = interestObject.getProperties().getInteger32Value("ClbNotificationMethod");
            Boolean dailySweep = notificationUser.getProperties().getBooleanValue("ClbDailySweepRequired");
            Boolean weeklySweep = notificationUser.getProperties().getBooleanValue("ClbWeeklySweepRequired");

            // At most one flag changes per call, and the record is saved only when a flag goes
            // from false to true; any other method value, or a flag that is already true, leaves
            // the record untouched.
            if (notificationMethod.equals(NotificationConstants.NOTIFICATION_METHOD_DAILY_SUMMARY) && !dailySweep)
            {
                notificationUser.getProperties().putValue("ClbDailySweepRequired", Boolean.TRUE);
                notificationUser.save(RefreshMode.NO_REFRESH);
            }
            else if (notificationMethod.equals(NotificationConstants.NOTIFICATION_METHOD_WEEKLY_SUMMARY) && !weeklySweep)
            {
                notificationUser.getProperties().putValue("ClbWeeklySweepRequired", Boolean.TRUE);
                notificationUser.save(RefreshMode.NO_REFRESH);
            }
        }
    }
    
    /**
     * Selects only Id and the two sweep flags, which are the properties the caller reads from the
     * returned object.
     */
    private static CmAbstractPersistable getNotificationUser(ObjectStore os, String userId)
    {
        CmAbstractPersistable user = null;
        
        StringBuffer query = new StringBuffer("SELECT ");
        query.append("Id");
        query.append(", ");
        query.append("ClbDailySweepRequired");
        query.append(", "); 
        query.append("ClbWeeklySweepRequired");
        query.append(" FROM ");
        query.append("ClbNotificationUser");
        query.append(" WHERE ");
        query.append("ClbUser");
        query.append(" = SecurityPrincipal('");
        query.append(userId);
        query.append("')");
        
        SearchScope ss = new SearchScope(os);
        SearchSQL sql = new SearchSQL();
        String queryStr = query.toString();
        sql.setQueryString(queryStr);
                
        IndependentObjectSet ios = ss.fetchObjects(sql, null, null, null);
        Iterator it = ios.iterator();
        
        // Only the first matching record is used; any further rows for the same user are ignored.
        if (it.hasNext())
        {
            user = (CmAbstractPersistable)it.next();
            
            HandlerCallContext hcc = HandlerCallContext.getInstance();
            if (hcc.isDetailTraceEnabled())
            {
                hcc.traceDetail(" Notifications: Notification User object found for User: " + userId);
            }
        }
        
        return user;
    }
}
