/*
 * Builds and caches, per version series, the list of followers who may access both the teamspace
 * and the document. It does this by querying ClbFollower rows that point at that version series.
 * get serves a cached list when one exists; otherwise it calls set, which runs the query, filters
 * each row by access, and stores the result in the instance map. Later calls for the same id reuse
 * that stored list.
 */
package com.fentanix.engine.collaboration;

import com.fentanix.api.collection.RepositoryRowSet;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.engine.HandlerCallContext;
import com.fentanix.api.query.RepositoryRow;
import com.fentanix.api.query.SearchSQL;
import com.fentanix.api.query.SearchScope;
import com.fentanix.api.util.Id;
import com.fentanix.engine.collaboration.activitystream.DocumentInfo;
import com.fentanix.engine.collaboration.activitystream.FollowerInfo;
import com.fentanix.engine.collaboration.activitystream.LibraryInfo;
import com.fentanix.engine.collaboration.renderfeed.FollowerInfoImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class FollowerCache {
    /**
     * Keyed by version series id. Holds the access-filtered follower lists, including empty ones,
     * so this instance does not query the same series twice.
     */
    private HashMap<Id, List<FollowerInfo>> map = new HashMap<Id, List<FollowerInfo>>();
    
    /**
     * When docInfo is null this only returns what is already cached, which may be null, and never
     * queries. A cache hit returns the list built with the teamspaceInfo and docInfo of the first
     * call, whatever is passed now.
     */
    public List<FollowerInfo> get(ObjectStore os, LibraryInfo teamspaceInfo, DocumentInfo docInfo, Id versionSeriesId) {
        List<FollowerInfo> s = map.get(versionSeriesId);
        if(docInfo != null){
            if (s == null) {
                s = set(os, teamspaceInfo, docInfo, versionSeriesId);
            }
            else {
                HandlerCallContext hcc  = HandlerCallContext.getInstance();
                if(hcc.isDetailTraceEnabled()) 
                    hcc.traceDetail("FollowerCache: cache data found, id = " + versionSeriesId);
            }
        }
        return s;
    }
    /**
     * Selects the follower SID, the ClbFollowing value and the creator of every ClbFollower whose
     * ClbFollowedVersionSeries is the object with this id. The id's string form is placed inside
     * Object(...).
     */
    private List<FollowerInfo> set(ObjectStore os, LibraryInfo teamspaceInfo, DocumentInfo docInfo, Id versionSeriesId) {
        StringBuffer query = new StringBuffer("SELECT ");      //$NON-NLS-1$
        query.append("ClbFollowingUser"); 
        query.append(", ");      //$NON-NLS-1$
        query.append("ClbFollowing"); 
        query.append(", ");      //$NON-NLS-1$
        query.append("Creator"); 
        query.append(" FROM ");   //$NON-NLS-1$
        query.append("ClbFollower");     
        query.append(" WHERE ");  //$NON-NLS-1$
        query.append("ClbFollowedVersionSeries");
        query.append(" = Object("); //$NON-NLS-1$
        query.append(versionSeriesId.toString());
        query.append(")");   //$NON-NLS-1$
        String sqlText = query.toString();    
        HandlerCallContext hcc  = HandlerCallContext.getInstance();
        if(hcc.isDetailTraceEnabled()) 
            hcc.traceDetail("FollowerCache: cache data not found, id = " + versionSeriesId + ",  query = "+ sqlText );
        SearchScope ss = new SearchScope(os);
        SearchSQL sql = new SearchSQL();
        sql.setQueryString(sqlText);
        RepositoryRowSet rs = ss.fetchRows(sql, null, null, false);
        List<FollowerInfo> s = new ArrayList<FollowerInfo>();
        Iterator it = rs.iterator();
        while(it.hasNext()){
            RepositoryRow r = (RepositoryRow)it.next();
            String followerSID = r.getProperties().getStringValue("ClbFollowingUser");
            String principal = r.getProperties().getStringValue("Creator");
            Integer following = r.getProperties().getInteger32Value("ClbFollowing");
            // Rows whose follower SID is null or empty are dropped without any trace.
            if( followerSID!= null && followerSID.length() > 0){
                // Access is checked against the row's follower SID. A follower is kept
                // only if the follower may access both the teamspace and the document.
                if(teamspaceInfo.userHasAccess(followerSID) && docInfo.userHasAccess(followerSID)) {
                    // The converted SID, not the raw one, becomes the FollowerInfo id, paired with
                    // the row's ClbFollowing value, which may be null.
                    String id = P8Util.convertSID(followerSID);
                    FollowerInfo info = new FollowerInfoImpl(id, following);
                    s.add(info);
                    if(hcc.isDetailTraceEnabled()) 
                        hcc.traceDetail("FollowerCache: follower id added = " + followerSID);
                }
                else {
                    if(hcc.isDetailTraceEnabled()) 
                        hcc.traceDetail("FollowerCache: follower id NOT added, does not have VIEW CONTENT rights on document and or teamspace = " + followerSID);
                }
            }
        }
        // Stored even when empty, replacing any earlier list for this id.
        map.put(versionSeriesId, s);
        return s;
    }
}
