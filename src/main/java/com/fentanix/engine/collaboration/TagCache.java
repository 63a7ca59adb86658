package com.fentanix.engine.collaboration;

import com.fentanix.api.collection.RepositoryRowSet;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.engine.HandlerCallContext;
import com.fentanix.api.query.RepositoryRow;
import com.fentanix.api.query.SearchSQL;
import com.fentanix.api.query.SearchScope;
import com.fentanix.api.util.Id;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

/**
 *  The TagCache holds a cache of tag values (tags) for a particular version series.
 *  This mechanism lazily caches the entire set of tags associated with each
 *  version series, so they need not be queried each time they are needed.
 * @exclude - For internal use only - No API documentation is provided
 */
public class TagCache {
    
    /** The HashMap holding the tag caches */
    private HashMap<Id, HashMap<String, Date>> map = new HashMap<Id, HashMap<String, Date>>();
    
    /**
     *  Public constructor.
     */
    public TagCache() {
    }
    /**
     * Returns a hashmap with key being tag values of tags associated with a 
     * given version series.  Value is date created.  If not found as key,
     * does the query and sets into the map.
     * @param versionSeriesId id of the version series whose tags are wanted
     * @param os from which to retrieve tag information
     * @return HashMap of tag values to date created associated with this VS
     */
    public HashMap<String, Date> get(ObjectStore os, Id versionSeriesId) {
        // Once loaded, the tags of a version series are served from this instance for its whole
        // lifetime; nothing here refreshes or removes an entry.
        HashMap<String, Date> tags = map.get(versionSeriesId);
        // A series with no tags is cached as an empty map, not null, so it is queried only once.
        if (tags == null) {
            tags = set(os, versionSeriesId);
        } else {
            HandlerCallContext hcc = HandlerCallContext.getInstance();
            if (hcc.isDetailTraceEnabled()) {
                hcc.traceDetail("TagCache: cache data found, id = " + versionSeriesId);
            }
        }
        return tags;
    }

    /**
     * Sets a hashmap with key being tag values of tags associated with a 
     * given version series.  Value is date created.
     * @param os from which to retrieve tag information
     * @param versionSeriesId id of the version series whose tags are queried
     * @return HashMap of tag values to date created associated with this VS
     */
    private HashMap<String, Date> set(ObjectStore os, Id versionSeriesId) {
        StringBuffer query = new StringBuffer("SELECT ");
        query.append("ClbTagValue");
        query.append(", ");
        query.append("DateCreated");
        query.append(" FROM ");
        query.append("ClbTag");
        query.append(" WHERE ");
        query.append("ClbTaggedVersionSeries");
        query.append(" = Object(");
        query.append(versionSeriesId.toString());
        query.append(")");
        
        String sqlText = query.toString();
        HandlerCallContext hcc = HandlerCallContext.getInstance();
        if (hcc.isDetailTraceEnabled()) {
            hcc.traceDetail("TagCache: cache data not found, id = " + versionSeriesId +  
                ",  query = " + sqlText);
        }
        
        SearchScope ss = new SearchScope(os);
        SearchSQL sql = new SearchSQL();
        sql.setQueryString(sqlText);
        
        // The final false asks for a non-continuable query, so all tag rows come back in one
        // result set.
        RepositoryRowSet rs = ss.fetchRows(sql, null, null, false);
        HashMap<String, Date> tags = new HashMap<String, Date>();
        
        Iterator it = rs.iterator();
        while (it.hasNext()) {
            RepositoryRow r = (RepositoryRow) it.next();
            String tagValue = r.getProperties().getStringValue("ClbTagValue");
            Date dateCreated = r.getProperties().getDateTimeValue("DateCreated");
            // Null or empty tag values are skipped; a repeated tag value keeps the date of the
            // last row read.
            if (tagValue != null && tagValue.length() > 0) {
                tags.put(tagValue, dateCreated);
                if (hcc.isDetailTraceEnabled()) {
                    hcc.traceDetail("TagCache: tag value added = " + tagValue + 
                        ", date created = " + dateCreated +
                        ", time = " + dateCreated.getTime());
                }
            }
        }
        // The same map is cached and returned, so a caller that changes it changes the cache.
        map.put(versionSeriesId, tags);
        return tags;
    }

}
