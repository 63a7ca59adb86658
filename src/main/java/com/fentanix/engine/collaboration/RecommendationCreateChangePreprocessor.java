/*
 * When a recommendation is being created, links it to the recommended document's summary data and
 * version series, copies the document's major and minor version numbers onto it, and sets its
 * originator SID. When a recommendation is being deleted, the document is looked up through
 * ClbRecommendedVersionSeries and handed to SocialCollaborationImpl.allowSCDelete. Both paths turn
 * security checking off on the current call context and restore the saved flag in a finally block,
 * so an exception cannot leave it changed. preprocessObjectChange returns true only after the
 * create path has run update.
 */
package com.fentanix.engine.collaboration;

import com.fentanix.api.core.CmAbstractPersistable;
import com.fentanix.api.core.Document;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.core.VersionSeries;
import com.fentanix.api.engine.ChangePreprocessor;
import com.fentanix.api.engine.HandlerCallContext;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.engine.context.CallState;

public class RecommendationCreateChangePreprocessor implements ChangePreprocessor
{
    
    /**
     * Both names are fetched together in one call whenever either is missing from the document's
     * property cache.
     */
    private static String[] versionPropertyNames = {"MajorVersionNumber", "MinorVersionNumber"};

    /**
     * One handler context per instance, used for tracing and for the access-right lookup in
     * update.
     */
    private HandlerCallContext hcc = HandlerCallContext.getInstance();

    /**
     * Returns false for deletes, for creates without a ClbRecommendedDocument, and for any other
     * kind of change; it returns true only when update ran.
     */
    public boolean preprocessObjectChange(
            IndependentlyPersistableObject sourceObj)
            throws EngineRuntimeException
    {
        boolean changed = false;

        CmAbstractPersistable recommendation = (CmAbstractPersistable) sourceObj;

        if (P8Util.isCreatePending(sourceObj))
        {
            if (hcc.isDetailTraceEnabled())
                hcc.traceDetail("Invoked change preprocessor for class: " + sourceObj.getClassName());

            ObjectStore os = recommendation.getObjectStore();
            Document document = (Document) recommendation.getProperties().getObjectValue("ClbRecommendedDocument");

            if (document != null)
            {
                // The previous flag is captured rather than assumed, so a caller that had already
                // disabled checks still has them disabled after the finally block.
                boolean isSecurityDisabled = CallState.getCallContext().isSecurityCheckingDisabled();
                try
                {
                    CallState.getCallContext().setSecurityCheckingDisabled(true);
                    update(os, document, recommendation);
                    changed = true;
                }
                finally {
                    CallState.getCallContext().setSecurityCheckingDisabled(isSecurityDisabled);
                }

            }
        } else if (P8Util.isDeletePending(sourceObj)) {
            
            boolean isSecurityDisabled = CallState.getCallContext().isSecurityCheckingDisabled();
            try
            {
                CallState.getCallContext().setSecurityCheckingDisabled(true);
                
                // A null result means no document was found through ClbRecommendedVersionSeries,
                // and the delete passes without calling allowSCDelete.
                Document document = P8Util.getDocumentOnDelete(recommendation, "ClbRecommendedVersionSeries");
                if (document != null)
                {
                    SocialCollaborationImpl.allowSCDelete((CmAbstractPersistable) sourceObj, document);
                }
            }
            finally
            {
                CallState.getCallContext().setSecurityCheckingDisabled(isSecurityDisabled);
            }
            
        }
        return changed;
    }
    
    void update(ObjectStore os, Document document, CmAbstractPersistable recommendation)
    {
        CmAbstractPersistable summaryData = P8Util.getOrCreateSummaryDataSyncMethod(os, document);

        // The version series is built from the summary data's Id, so ClbSummaryData and
        // ClbRecommendedVersionSeries are both derived from that one object.
        VersionSeries vs = Factory.VersionSeries.getInstance(os, summaryData.get_Id());

        recommendation.getProperties().putObjectValue("ClbSummaryData", summaryData);
        recommendation.getProperties().putValue("ClbRecommendedVersionSeries", vs);

        // Ensure version properties are populated
        if (!document.getProperties().isPropertyPresent("MajorVersionNumber") ||
                !document.getProperties().isPropertyPresent("MinorVersionNumber"))
        {
            // This fetches both names even when only one is absent, so the two getInteger32Value
            // reads below find both values in the cache.
            document.fetchProperties(versionPropertyNames);
        }

        recommendation.getProperties().putValue("ClbDocumentMajorVersion",
                document.getProperties().getInteger32Value("MajorVersionNumber"));
        recommendation.getProperties().putValue("ClbDocumentMinorVersion",
                document.getProperties().getInteger32Value("MinorVersionNumber"));

        // Overwrite the ClbOriginator property unless one is already set and the
        // calling principal holds the 0x10000000 access right on the object store.

        boolean overwriteOriginator = true;

        if (recommendation.getProperties().isPropertyPresent("ClbOriginator"))
        {
            String importSID = recommendation.getProperties().getStringValue("ClbOriginator");
            // access is a bitmask for the calling principal's name on the object store. For
            // example, a non-null ClbOriginator with access 0x10000001 is kept, while the same
            // value with access 0x00000001 is replaced. A property that is present but null is
            // also replaced.
            int access = hcc.getAccessAllowedFor(os.getObjectReference(), CallState.getCallContext().
                    getSecurityContext().getPrincipal().getName());
            if (importSID != null && ((access & 0x10000000) != 0))
            {
                overwriteOriginator = false;
            }
        }

        if (overwriteOriginator)
        {
            // This runs for new recommendations that have no ClbOriginator, and for those whose
            // existing value was rejected by the check above.
            recommendation.getProperties().putValue("ClbOriginator", P8Util.getUserSID(os));
        }

        hcc.traceDetail("Change preprocessor sets Summary Data, Recommended Version Series and Originator on Recommendation");
    }
}
