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

/**
 * A Content Engine change preprocessor must implement the ChangePreprocessor interface. This 
 * change preprocessor assists Content Engine in handling the create of a Follower object.
 * <p>
 * This change preprocessor sets the following property values for a Follower that is being
 * created:
 * <p><ul>
 * <li> ClbSummaryData - to the associated SummaryData of the Follower's Document
 * <li> ClbFollowedVersionSeries - to the VersionSeries of the Object's Document
 * <li> ClbDocumentMajorVersion - to the Document's current major version number
 * <li> ClbDocumentMinorVersion - to the Document's current minor version number
 * <li> ClbFollowingUser - to the calling user's SID, unless it was already set by a caller
 *      with teamspace archive owner access
 * </ul></p>
 */
public class FollowerCreateChangePreprocessor implements ChangePreprocessor {

    private static String[] versionProps = new String[] {"MajorVersionNumber", "MinorVersionNumber"};
    private HandlerCallContext hcc = HandlerCallContext.getInstance();


    /**
     * Change preprocessor for ClbFollower create and delete.
     * On create, fills in the Follower's properties from its followed Document. On delete,
     * checks whether the delete is allowed for the Follower's Document.
     * @param sourceObj SourceObject for the create or delete of the ClbFollower instance.
     * @return True if the preprocessor modified the object, otherwise false.
     */
    @Override
    public boolean preprocessObjectChange(IndependentlyPersistableObject sourceObj) throws EngineRuntimeException {
        // Stays false for deletes and for creates with no ClbFollowedDocument, because nothing on
        // the object is modified then.
        boolean changed = false;
        CmAbstractPersistable follow = (CmAbstractPersistable) sourceObj;

        if (P8Util.isCreatePending(sourceObj)) {
            if (hcc.isDetailTraceEnabled())
                hcc.traceDetail("Invoked change preprocessor for class: " + sourceObj.getClassName());
            ObjectStore os = follow.getObjectStore();
            Document document  = (Document) follow.getProperties().getObjectValue("ClbFollowedDocument");
            if(document != null){
                // The earlier setting is saved and put back in finally, so a caller that had
                // already disabled security checking keeps it disabled after this call.
                boolean isSecurityDisabled = CallState.getCallContext().isSecurityCheckingDisabled();
                try{
                    CallState.getCallContext().setSecurityCheckingDisabled(true);
                    // Runs with security checking off, so the summary data and the document's
                    // version numbers can be read or created whatever the caller's rights.
                    update(os, document, follow);
                    changed = true;
                } finally {
                    CallState.getCallContext().setSecurityCheckingDisabled(isSecurityDisabled);  
                }
            }
        }
        else if (P8Util.isDeletePending(sourceObj)) {
            boolean isSecurityDisabled = CallState.getCallContext().isSecurityCheckingDisabled();
            try{
                CallState.getCallContext().setSecurityCheckingDisabled(true);
                // The document is found through ClbFollowedVersionSeries. If none is found, the
                // delete goes ahead with no allowSCDelete check.
                Document document = P8Util.getDocumentOnDelete(follow, "ClbFollowedVersionSeries");
                if (document != null) {
                    SocialCollaborationImpl.allowSCDelete((CmAbstractPersistable) sourceObj, document);
                }
            }finally{
                CallState.getCallContext().setSecurityCheckingDisabled(isSecurityDisabled);
            }            
        }
        return changed;
    }

    void update(ObjectStore os, Document document, CmAbstractPersistable follow) {
        // The summary data's Id is also used as the version series Id on the next lines, so the
        // two must share an Id.
        CmAbstractPersistable summaryData = P8Util.getOrCreateSummaryDataSyncMethod(os, document);
        follow.getProperties().putObjectValue("ClbSummaryData", summaryData);
        VersionSeries vs = Factory.VersionSeries.getInstance(os, summaryData.get_Id());
        follow.getProperties().putValue("ClbFollowedVersionSeries",  vs);

        //Get document versions, and save them in this follower instance
        if(!document.getProperties().isPropertyPresent("MajorVersionNumber") || !document.getProperties().isPropertyPresent("MinorVersionNumber")){
            document.fetchProperties(versionProps);
        }
        follow.getProperties().putValue("ClbDocumentMajorVersion", document.getProperties().getInteger32Value("MajorVersionNumber"));
        follow.getProperties().putValue("ClbDocumentMinorVersion", document.getProperties().getInteger32Value("MinorVersionNumber"));

        // A caller-supplied ClbFollowingUser is kept only when it is non-null and the caller holds
        // access bit 0x10000000 on the object store. Otherwise it becomes the calling user's SID.
        boolean overwriteOriginator = true;
        if(follow.getProperties().isPropertyPresent("ClbFollowingUser")){
                //user originated follow - don't overwrite
                String importSID = follow.getProperties().getStringValue("ClbFollowingUser");
                int access = hcc.getAccessAllowedFor(os.getObjectReference(), CallState.getCallContext().getSecurityContext().getPrincipal().getName());
                if ((importSID != null) &&
                    ((access & 0x10000000) != 0 )){
                    //teamspace archive owner can import data so we assume that we are doing 
                    //a migration using the "importSID" of the follower originator.
                    overwriteOriginator = false;
                }
            }
        if(overwriteOriginator){
            follow.getProperties().putValue("ClbFollowingUser", P8Util.getUserSID(os));
        }
        hcc.traceDetail("Change preprocessor sets Summary Data, Followed Version Series, Major and Minor Version Numbers, and Following User on Follower");
    }
}
