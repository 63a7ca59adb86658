/*
 * Keeps each version series' teamspace membership list in a map held in the handler context's
 * shared map, so a list read before a delete can be found again later in the same context. put
 * fills the map and fetches membership through P8Util only on the first call for a version series.
 * inCascadeDelete reports whether such a list is stored, and get prefers the stored list but
 * otherwise fetches one. All three key the inner map by the document's VersionSeries Id under one
 * fixed shared-map key.
 */
package com.fentanix.engine.collaboration;

import com.fentanix.api.collection.IdList;
import com.fentanix.api.core.Document;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.engine.HandlerCallContext;
import com.fentanix.api.util.Id;

import java.util.HashMap;
import java.util.Iterator;

public class TeamspaceMembershipContext
{
    /**
     * Creates the inner map on first use and caches the fetched list; a second call for the same
     * version series reuses the cached list and only traces it.
     */
    public static void put( ObjectStore os, Document doc)
    {
        HandlerCallContext hcc = HandlerCallContext.getInstance();

        Id versionSeriesId = doc.getProperties().getIdValue( "VersionSeries" );

        // Unchecked because the shared map holds plain objects; within this class only a HashMap
        // of Id to IdList is stored under this key.
        @SuppressWarnings("unchecked")
        HashMap<Id,IdList> membershipMap = 
            (HashMap<Id, IdList>) hcc.getSharedMap().get( 
                "com.fentanix.engine.collaboration.DocumentActivityStreamChangePreprocessor.DELETE" );
        
        if ( membershipMap == null )
        {
            membershipMap = new HashMap<Id,IdList>();
            hcc.getSharedMap().put( 
                    "com.fentanix.engine.collaboration.DocumentActivityStreamChangePreprocessor.DELETE", 
                    membershipMap );
        }

        IdList teamspaceMembership = membershipMap.get( versionSeriesId );
        
        if ( teamspaceMembership == null )
        {
            teamspaceMembership = P8Util.getTeamspaceMembership( os, versionSeriesId);
            membershipMap.put( versionSeriesId, teamspaceMembership);
            // The listed Ids and the thread Id are traced only when detail tracing is on, so the
            // iteration costs nothing otherwise.
            if (hcc.isDetailTraceEnabled())
            {
            hcc.traceDetail( "ActivityStream: Teamspace Membership not in context, retrieve and save. Version Series Id = " + versionSeriesId.toString()+
                    ". Teamspace ids follow:" );

                 Iterator it = teamspaceMembership.iterator();
                while ( it.hasNext())
                {
                    Id id = (Id) it.next();
                    hcc.traceDetail("Teamspace Membership Id = " + id.toString());
                }
                long threadId = Thread.currentThread().getId();
                hcc.traceDetail("Thread Id = "+Long.toString(threadId));
            }
        }
        else
        {
            if (hcc.isDetailTraceEnabled())
            {
                hcc.traceDetail( "ActivityStream: Teamspace Membership found in existing context. Version Series Id = " + versionSeriesId.toString()+
                        ". Teamspace ids follow:" );

                     Iterator it = teamspaceMembership.iterator();
                    while ( it.hasNext())
                    {
                        Id id = (Id) it.next();
                        hcc.traceDetail("Teamspace Membership Id = " + id.toString());
                    }
                    long threadId = Thread.currentThread().getId();
                    hcc.traceDetail("Thread Id = "+Long.toString(threadId));
            }
        }
    }

    /**
     * True only when a non-null list is stored for the document's version series; a missing map or
     * missing entry both give false, and no membership lookup is made.
     */
    public static boolean inCascadeDelete( Document doc )
    {
        HandlerCallContext hcc = HandlerCallContext.getInstance();

        Id versionSeriesId = doc.getProperties().getIdValue( "VersionSeries" );

        @SuppressWarnings( "unchecked" )
        HashMap<Id, IdList> membershipMap = (HashMap<Id, IdList>) hcc.getSharedMap().get(
                "com.fentanix.engine.collaboration.DocumentActivityStreamChangePreprocessor.DELETE" );

        boolean inCascadeDelete = false;
        {
            IdList teamspaceMembership = null;

            if (membershipMap != null)
            {
                teamspaceMembership = membershipMap.get(versionSeriesId);
                if ( teamspaceMembership != null )
                {
                    inCascadeDelete = true;
                }
            }
        }
        
        return inCascadeDelete;
    }
    
    /**
     * Returns the stored list when present, otherwise the result of P8Util.getTeamspaceMembership;
     * a fetched list is not added to the map, so later calls fetch again.
     */
    public static IdList get( ObjectStore os, Document doc )
    {
        HandlerCallContext hcc = HandlerCallContext.getInstance();

        Id versionSeriesId = doc.getProperties().getIdValue( "VersionSeries" );

        @SuppressWarnings( "unchecked" )
        HashMap<Id, IdList> membershipMap = (HashMap<Id, IdList>) hcc.getSharedMap().get(
                "com.fentanix.engine.collaboration.DocumentActivityStreamChangePreprocessor.DELETE" );

        IdList teamspaceMembership = null;
        {

            if (membershipMap != null)
            {
                teamspaceMembership = membershipMap.get(versionSeriesId);
            }

            // Only a stored list is traced; a freshly fetched one is returned without tracing.
            if (teamspaceMembership == null)
            {
                teamspaceMembership = P8Util.getTeamspaceMembership( os, versionSeriesId );
            }
            else if (hcc.isDetailTraceEnabled())
            {
                hcc.traceDetail(
                        "ActivityStream: Teamspace Membership retrieved from handler context. Version Series Id = "
                                + versionSeriesId.toString() + ". Teamspace ids follow:");

                Iterator it = teamspaceMembership.iterator();
                while (it.hasNext())
                {
                    Id id = (Id) it.next();
                    hcc.traceDetail("Teamspace Membership Id = " + id.toString());
                }
                long threadId = Thread.currentThread().getId();
                hcc.traceDetail("Thread Id = " + Long.toString(threadId));
            }
        }
        
        return teamspaceMembership;
    }
    
}
