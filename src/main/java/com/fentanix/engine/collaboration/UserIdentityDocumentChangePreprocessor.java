/*
 * Keeps a document's ClbCreatorIndex and ClbLastModifierIndex properties in step with who creates
 * or changes it. For a create or update, preprocessObjectChange gets an index from
 * P8Util.getOrCreateUserIdentityMappingIndex, lets overrideCurrentUserIndex replace it with the
 * index for an explicitly set Creator or LastModifier value, and writes it out. Any other pending
 * change leaves the document untouched and returns false.
 */
package com.fentanix.engine.collaboration;

import com.fentanix.api.core.Document;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.engine.ChangePreprocessor;
import com.fentanix.api.engine.HandlerCallContext;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.property.Property;

public class UserIdentityDocumentChangePreprocessor implements ChangePreprocessor
{
    private HandlerCallContext hcc = HandlerCallContext.getInstance();

    @Override
    public boolean preprocessObjectChange( IndependentlyPersistableObject sourceObj) throws EngineRuntimeException {
        Document document = (Document) sourceObj;
        ObjectStore os = document.getObjectStore();
        // Stays true for an update even when ClbLastModifierIndex is not settable and nothing is
        // written.
        boolean changed = true;
        boolean isCreatePending = P8Util.isCreatePending( sourceObj );
        boolean isUpdatePending = P8Util.isUpdatePending( sourceObj );
        
        Integer userIdentityMappingIndex = null;
        
        // Looked up only for create or update, the only branches that use it.
        if ( isCreatePending || isUpdatePending )
        {
            userIdentityMappingIndex = P8Util.getOrCreateUserIdentityMappingIndex( os );
        }

        if ( isCreatePending )
        {
            // check for administrative overrides
            // For Creator (derived from Owner if not set)
            userIdentityMappingIndex = 
                overrideCurrentUserIndex(os, document, "Creator", userIdentityMappingIndex );
            
            // On create both indices get the same value; for example, with Creator dirty and
            // non-empty, the index for that Creator string goes into both.
            document.getProperties().putValue( "ClbCreatorIndex", userIdentityMappingIndex );
            document.getProperties().putValue( "ClbLastModifierIndex", userIdentityMappingIndex );
        }
        else if ( isUpdatePending )
        {
            Property propLMI = document.getProperties().get( "ClbLastModifierIndex" );

            // Do not change if not settable as this means the user does not have WRITE
            // permission during an unprivileged import of standard properties.
            if ( propLMI.isSettable() )
            {
                // check for administrative overrides
                // For Modifier (derived from Creator if not set)
                userIdentityMappingIndex = 
                    overrideCurrentUserIndex(os, document, "LastModifier", userIdentityMappingIndex );
                
                document.getProperties().putValue( "ClbLastModifierIndex", userIdentityMappingIndex );
            }
            else 
            {
                if (hcc.isDetailTraceEnabled())
                {
                    hcc.traceDetail(
                        "UserIdentityDocumentChangePreprocessor: User does not "+
                        "have WRITE right, do not update ClbLastModifierIndex.");
                }
            }
        }
        else
        {
            changed = false;
        }
        
        return changed;
    }
    
    /**
     * Replaces originalIndex only when the named property is present, dirty in this change and
     * non-empty, returning the two-argument lookup's result for that string even when that result
     * is null. Otherwise originalIndex comes back unchanged, so an untouched or empty Creator or
     * LastModifier keeps the default index.
     */
    private Integer overrideCurrentUserIndex(
            ObjectStore os, Document document, String overridePropertyName, Integer originalIndex )
    {
        Integer override = originalIndex;
                
        if ( document.getProperties().isPropertyPresent( overridePropertyName ) &&
            document.getProperties().get( overridePropertyName ).isDirty() )
        {
            String value = document.getProperties().getStringValue( overridePropertyName );
            if ( value != null && value.length() > 0 )
            {
                Integer userIdentityMappingIndex = 
                    P8Util.getOrCreateUserIdentityMappingIndex( os, value );
                if ( userIdentityMappingIndex != null)
                {
                    if (hcc.isDetailTraceEnabled())
                    {
                        hcc.traceDetail("UserIdentityDocumentChangePreprocessor: Admin override of Creator/LastModifier: " +
                            userIdentityMappingIndex );
                    }
                }
                override = userIdentityMappingIndex;
            }
        }
        
        return override;
    }

}
