/*
 * Change preprocessor for version series that, on a pending delete, records the series' teamspace
 * membership through TeamspaceMembershipContext.put so later handlers in the same context can find
 * it. The object itself is never changed.
 */
package com.fentanix.engine.collaboration;

import com.fentanix.api.collection.VersionableSet;
import com.fentanix.api.constants.SystemAddOnId;
import com.fentanix.api.core.Document;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.core.VersionSeries;
import com.fentanix.api.engine.ChangePreprocessor;
import com.fentanix.api.engine.HandlerCallContext;
import com.fentanix.api.exception.EngineRuntimeException;

import java.util.Iterator;

public class VersionSeriesActivityStreamChangePreprocessor implements ChangePreprocessor
{
    private HandlerCallContext hcc = HandlerCallContext.getInstance();

    // On delete of a version series, saves its teamspace membership in the handler context
    // when activity stream generation is enabled and the current user is not ignored.
    @Override
    public boolean preprocessObjectChange( IndependentlyPersistableObject sourceObj) throws EngineRuntimeException
    {
        VersionSeries vs = (VersionSeries) sourceObj;
        Document doc = null;
        
        // Only the first document from get_Versions is used, since put keys the stored list by
        // that document's VersionSeries Id; with no versions nothing is recorded.
        VersionableSet set = vs.get_Versions();
        Iterator it = set.iterator();
        if (it.hasNext())
        {
            doc = (Document)it.next();
        }
        
        if (doc != null)
        {
            ObjectStore os = doc.getObjectStore();
            // The tests run in this order, so a store without the add-on or with generation off
            // never reaches the user lookup.
            if ( P8Util.isAddOnInstalled( os, SystemAddOnId.SOCIAL_COLLABORATION_NOTIFICATION_EXTENSIONS ) &&
                 CollaborationConfiguration.isActivityStreamGenerationEnabled( os ))
            {
                String userSID = P8Util.getUserSID(os);
                if ( !CollaborationConfiguration.isActivityStreamUserIgnored( os, userSID ))
                {
                    if ( P8Util.isDeletePending( sourceObj ))
                    {
                        TeamspaceMembershipContext.put(os,doc);
                    }
                } 
            }
        }
        
        // Always false, since only handler context state is touched.
        return false;
    }

}
