/*
 * Builds and runs a repository query that joins notification items to one user's notification
 * interests on the interest target object id. It keeps only items created after the user's last
 * daily or weekly sweep for the matching notification method, newest first. The two public entry
 * points differ only in which stored sweep date and method constant they pass to
 * generateSummaryFromLastSweep. That method formats the date as a GMT ISO 8601 literal, assembles
 * the SQL from buildNotificationItemSelect plus the join and filters, and hands it to doQuery.
 * doQuery turns each row into a NotificationItemInfoImpl and appends it to the result list unless
 * the item reports itself a duplicate of one already collected.
 */
package com.fentanix.engine.notification.retriever;

import com.fentanix.api.collection.RepositoryRowSet;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.engine.HandlerCallContext;
import com.fentanix.api.query.RepositoryRow;
import com.fentanix.api.query.SearchSQL;
import com.fentanix.api.query.SearchScope;
import com.fentanix.api.security.User;
import com.fentanix.engine.notification.NotificationItemInfo;
import com.fentanix.engine.notification.NotificationUserInfo;
import com.fentanix.engine.notification.constants.NotificationConstants;
import com.fentanix.engine.notification.impl.NotificationItemInfoImpl;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

@SuppressWarnings("unchecked")
public class NotificationItemRetriever
{
    /**
     * Retrieves all notification items that match all the interests for a
     * user and were retrieved since the last daily summary sweep was run for
     * the user.
     */
    public static ArrayList<NotificationItemInfo> dailySummary(ObjectStore os, NotificationUserInfo userInfo)
    {
        // The stored daily sweep date is only read here and is not updated by this class, so
        // calling again with the same userInfo covers the same window plus any newer items.
        Date lastSweep = userInfo.getLastDailySweepDate();
        
        // The header string is used only as a prefix in the trace output.
        ArrayList<NotificationItemInfo> itemInfoList = generateSummaryFromLastSweep(os, userInfo,
            NotificationConstants.NOTIFICATION_METHOD_DAILY_SUMMARY,
            lastSweep, "NotificationItemRetriever.dailySummary(): ");
        
        return itemInfoList;
    }

    /**
     * Retrieves all notification items that match all the interests for a
     * user and were retrieved since the last weekly summary sweep was run for
     * the user.
     */
    public static ArrayList<NotificationItemInfo> weeklySummary(ObjectStore os, NotificationUserInfo userInfo)
    {
        Date lastSweep = userInfo.getLastWeeklySweepDate();
        
        ArrayList<NotificationItemInfo> itemInfoList = generateSummaryFromLastSweep(os, userInfo,
            NotificationConstants.NOTIFICATION_METHOD_WEEKLY_SUMMARY,
            lastSweep, "NotificationItemRetriever.weeklySummary(): ");
        
        return itemInfoList;
    }

    /**
     * Retrieves all notification items that match all the interests for
     * a user and which were 'created' since the last summary sweep was run for that user.
     */
    private static ArrayList<NotificationItemInfo> generateSummaryFromLastSweep(ObjectStore os,
            NotificationUserInfo userInfo, Integer notificationMethod, Date lastSweep, String header)
    {
        // Filled in place by doQuery, and returned empty when no rows match.
        ArrayList<NotificationItemInfo> itemInfoList = new ArrayList<NotificationItemInfo>();
        User user = userInfo.getUser();
        // The user's Id is placed between quotes inside SecurityPrincipal('...') below, so the
        // join keeps only interest rows owned by this user.
        String userId = user.get_Id();
        
        // build query string
        String lastSweepStr = getISOFormat(lastSweep);
        // Item columns get the T1. prefix and the interest's ClbLocale gets T2., matching the
        // aliases given in the FROM clause below; renaming an alias means changing both places.
        StringBuffer query = NotificationItemRetriever.buildNotificationItemSelect("T1.", "T2.");
        query.append(" FROM ");
        query.append("ClbNotificationItem");
        // An inner join drops items with no matching interest row, and an item yields one row per
        // matching interest row of this user, each of which reaches the duplicate check in
        // doQuery.
        query.append(" T1 INNER JOIN ");
        query.append("ClbNotificationInterest");
        query.append(" T2 ON T1.");
        query.append("ClbInterestTargetObjectId");
        query.append(" = T2.");
        query.append("ClbInterestTargetObjectId");
        query.append(" WHERE T2.");
        query.append("ClbUser");
        query.append(" = SecurityPrincipal");
        query.append("('");
        query.append(userId);
        query.append("') AND T2.");
        query.append("ClbNotificationMethod");
        query.append(" = ");
        // The Integer is appended through its string form, so the method constant lands in the
        // query as a bare number.
        query.append(notificationMethod);
        query.append(" AND T1.");
        query.append("DateCreated");
        // The comparison is strict and the literal carries whole seconds only, because the format
        // drops milliseconds.
        query.append(" > ");
        query.append(lastSweepStr);
        // Newest first also decides which of several matching rows doQuery meets first.
        query.append(" ORDER BY T1.");
        query.append("DateCreated");
        query.append(" DESC");
        String searchString = query.toString();
        
        // Tracing is checked first so the message concatenation is skipped when detail trace is
        // off.
        HandlerCallContext hcc = HandlerCallContext.getInstance();
        if (hcc.isDetailTraceEnabled())
        {
            hcc.traceDetail(" Notifications: " + header + searchString);
        }
        
        doQuery(os, searchString, itemInfoList);        
        
        return itemInfoList;
    }

    /**
     * Appends to a list owned by the caller; each new row is compared against everything already
     * in it, including rows added earlier in the same loop.
     */
    private static void doQuery(
        ObjectStore os, 
        String searchString, 
        ArrayList<NotificationItemInfo> list)
    {
        SearchScope ss = new SearchScope(os);
        SearchSQL sql = new SearchSQL();
        sql.setQueryString(searchString);
               
        RepositoryRowSet ios = ss.fetchRows(sql, null, null, null);
        Iterator it = ios.iterator();
        
        HandlerCallContext hcc = HandlerCallContext.getInstance();

        while (it.hasNext())
        {
            RepositoryRow io = (RepositoryRow) it.next();
            // The row carries only the columns named by buildNotificationItemSelect, so a column
            // removed there is no longer available to the wrapper.
            NotificationItemInfo itemInfo = new NotificationItemInfoImpl(io);
            
            if (hcc.isDetailTraceEnabled())
            {
                String toString = itemInfo.toString();
                hcc.traceDetail(" Notifications:     item = " + toString);
            }
            
            // An item is added only when duplicate returns false against the list built so far, so
            // which of two matching rows survives depends on the query's order.
            if (!itemInfo.duplicate(list))
            {
                list.add(itemInfo);
            }
        }       
    }

    
    /**
     * A fresh formatter on each call keeps this static method free of shared mutable formatter
     * state.
     */
    private static String getISOFormat(Date date)
    {
        // format is specific to the database queries; the 'T' separates date and time,
        // and the 'Z' indicates that the time is GMT (ISO8601)
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        // GMT is set so the digits agree with the trailing 'Z' whatever the server's default zone;
        // a local time of 14:30:00 at UTC+2 becomes T123000Z.
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sdf.format(date);
    }
    
    
    /**
     * With "T1." and "T2." this yields "SELECT T1.Id, T1.DateCreated, ...,
     * T1.ClbDocumentMinorVersion, T2.ClbLocale"; the prefixes must include their trailing dot
     * because each later column is written as ", " plus prefix plus name.
     */
    private static StringBuffer buildNotificationItemSelect(String itemPrefix, String interestPrefix)
    {
        String itemTableRef = ", " + itemPrefix;
        String interestTableRef = ", " + interestPrefix;

        StringBuffer query = new StringBuffer("SELECT ");
        query.append(itemPrefix);
        query.append("Id");
        query.append(itemTableRef);
        query.append("DateCreated");
        query.append(itemTableRef);
        query.append("ClbActor");
        query.append(itemTableRef);
        query.append("ClbEventType");
        query.append(itemTableRef);
        query.append("ClbObjectId");
        query.append(itemTableRef);
        query.append("ClbObjectName");
        query.append(itemTableRef);
        query.append("ClbObjectClass");
        query.append(itemTableRef);
        query.append("ClbTargetId");
        query.append(itemTableRef);
        query.append("ClbTargetName");
        query.append(itemTableRef);
        query.append("ClbEventDateTime");
        query.append(itemTableRef);
        query.append("ClbVersionSeriesId");
        query.append(itemTableRef);
        query.append("ClbDocumentMajorVersion");
        query.append(itemTableRef);
        query.append("ClbDocumentMinorVersion");
        // Only the locale comes from the interest side, so each row carries the locale of the
        // interest it was joined with.
        query.append(interestTableRef);
        query.append("ClbLocale");

        return query;
    }
    
    
}
