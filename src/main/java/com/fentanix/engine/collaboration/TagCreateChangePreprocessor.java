/*
 * Fills in a tag's derived properties when it is created and checks the caller's rights on the
 * tagged document when it is deleted. On create, preprocessObjectChange drops a blank tag value.
 * When both a tagged document and a value exist, it calls update with security checking switched
 * off, and update links the tag to the document's summary data and version series, lower-cases the
 * value, copies the document's version numbers and settles the originator. On delete, the document
 * is found through the tagged version series and the caller's access is tested unless
 * P8Util.inCascadeDelete reports a cascade delete. Both branches restore the security flag they
 * found.
 */
package com.fentanix.engine.collaboration;

import com.fentanix.api.core.CmAbstractPersistable;
import com.fentanix.api.core.Document;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.ObjectReference;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.core.VersionSeries;
import com.fentanix.api.engine.ChangePreprocessor;
import com.fentanix.api.engine.HandlerCallContext;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.engine.context.CallState;

public class TagCreateChangePreprocessor implements ChangePreprocessor
{
    /**
     * Handler context used for tracing and for the explicit access-right lookups in both the
     * delete branch and update.
     */
    private HandlerCallContext hcc = HandlerCallContext.getInstance();

    /**
     * Both names are fetched in one call when the document lacks either version number property;
     * update reads them right after.
     */
    private static String[] versionPropertyNames = 
        new String[] 
            { 
                "MajorVersionNumber", 
                "MinorVersionNumber" };

    @Override
    public boolean preprocessObjectChange( IndependentlyPersistableObject sourceObj) throws EngineRuntimeException {
        
        // Only a create that reaches update sets this, so the delete branch and a create with no
        // document or no value return false.
        boolean changed = false;
        CmAbstractPersistable tag = (CmAbstractPersistable) sourceObj;
        ObjectStore os = tag.getObjectStore();
        // Read before the branch; on delete it is replaced by the document looked up through the
        // tagged version series.
        Document document = (Document) tag.getProperties().getObjectValue("ClbTaggedDocument");

        if (P8Util.isCreatePending(sourceObj))
        {
            if (hcc.isDetailTraceEnabled())
            {
                hcc.traceDetail("Invoked change preprocessor for class: " + sourceObj.getClassName() );
            }
            
            String tagValue = null;
            if (tag.getProperties().isPropertyPresent("ClbTagValue"))
            {
                tagValue = tag.getProperties().getStringValue("ClbTagValue");
            }
            
            // Returning here skips update, so a tag with an empty value gets no summary data,
            // version numbers or originator; a null value skips both this step and update.
            if (tagValue != null && tagValue.length()==0)
            {
             // If there is a blank entry, remove it.
               tag.getProperties().putValue("ClbTagValue", (String) null);
               return true;
            }
            if (document != null && tagValue != null)
            {
                // The prior flag is saved so the finally block restores it rather than forcing it
                // off, which leaves a caller that had already disabled checking unaffected.
                boolean isSecurityDisabled = 
                    CallState.getCallContext().isSecurityCheckingDisabled();
                
                try
                {
                    // Checks stay off only while update runs; the finally block restores the saved
                    // flag even if update throws.
                    CallState.getCallContext().setSecurityCheckingDisabled( true );
                    update(os, document, tag, tagValue);
                    changed = true;
                }
                finally
                {
                    CallState.getCallContext().setSecurityCheckingDisabled( isSecurityDisabled );
                }
            }
        }
        else if ( P8Util.isDeletePending( sourceObj ))
        {
            boolean isSecurityDisabled = CallState.getCallContext().isSecurityCheckingDisabled();

            try
            {
                CallState.getCallContext().setSecurityCheckingDisabled( true );

                // Looked up with checks off, so the caller's rights are tested explicitly below
                // through hcc.getAccessAllowedFor for the calling principal.
                document = P8Util.getDocumentOnDelete( tag, "ClbTaggedVersionSeries" );
                
                if ( document != null && !P8Util.inCascadeDelete( document ) )
                {
                    // Rights are tested on the released version when there is one, otherwise on
                    // the document found above.
                    Document rDoc =  (Document) document.get_ReleasedVersion();
                    if ( rDoc == null )
                    {
                        rDoc = document;
                    }
    
                    ObjectReference objRef = rDoc.getObjectReference();
                            
                    Integer access = hcc.getAccessAllowedFor( objRef,
                        CallState.getCallContext().getSecurityContext().getPrincipal().getName() );
        
                    // The caller needs write access (bit 2) on the document to remove its tag
                    if ( ( access.intValue() & 2 ) != 2 )
                    {
                        // Thrown inside the try, so the finally still restores the saved security
                        // flag before the exception leaves.
                        throw new EngineRuntimeException( ExceptionCode.E_ACCESS_DENIED, null );
                    }
                }
            }
            finally
            {
                CallState.getCallContext().setSecurityCheckingDisabled( isSecurityDisabled );
            }
        }
        
        return changed;
    }
    
    /**
     * Expects security checking to be disabled, as preprocessObjectChange arranges. Example: tag
     * value "Draft" on a document at version 2.1 is stored as "draft" with ClbDocumentMajorVersion
     * 2 and ClbDocumentMinorVersion 1.
     */
    void update(ObjectStore os, Document document, CmAbstractPersistable tag, 
            String tagValue)
    {
        CmAbstractPersistable summaryData = P8Util.getOrCreateSummaryDataSyncMethod(os, document);
        // The version series is looked up by the summary data object's own Id, so the two objects
        // share that Id.
        VersionSeries vs = Factory.VersionSeries.getInstance(os, summaryData.get_Id());
        tag.getProperties().putObjectValue("ClbSummaryData", summaryData);
        tagValue = tagValue.toLowerCase();
        tag.getProperties().putValue("ClbTagValue", tagValue);
        tag.getProperties().putObjectValue("ClbTaggedVersionSeries", vs);
        
        // Fetching only when either number is missing avoids a round trip when both are already
        // loaded.
        if ( ! ( document.getProperties().isPropertyPresent("MajorVersionNumber") &&
               document.getProperties().isPropertyPresent("MinorVersionNumber") ) )
        {
            document.fetchProperties( versionPropertyNames);
        }
        tag.getProperties().putValue("ClbDocumentMajorVersion", 
                document.getProperties().getInteger32Value("MajorVersionNumber"));
        tag.getProperties().putValue("ClbDocumentMinorVersion", 
                document.getProperties().getInteger32Value("MinorVersionNumber"));
        
        // The originator becomes P8Util.getUserSID(os) unless a non-null value was supplied and
        // the access check below lets it stand.
        boolean overwriteOriginator = true;
        if ( tag.getProperties().isPropertyPresent( "ClbOriginator" ) )
        {
            String importSID = 
                tag.getProperties().getStringValue( "ClbOriginator" );
            int access = hcc.getAccessAllowedFor( os.getObjectReference(),
                CallState.getCallContext().getSecurityContext().getPrincipal().getName() );
            // Keep a supplied originator only if the caller holds the 0x10000000 right on the object store
            if ( importSID != null &&
                ( access & 0x10000000 ) != 0 ) 
            {
                overwriteOriginator = false;
            }
        }

        if ( overwriteOriginator )
        {
            tag.getProperties().putValue( 
                    "ClbOriginator", P8Util.getUserSID( os ));
        }
        // Logged without checking isDetailTraceEnabled, unlike the trace in
        // preprocessObjectChange.
        hcc.traceDetail(
                "Change preprocessor sets Summary Data, Tagged Version Series, Tag Value(lower-cased) and Originator "+
                "properties on Tag");
    }

}
