/*
 * Keeps a folder's ClbCreatorIndex and ClbLastModifierIndex properties in step with who creates or
 * changes it. For a create or update, preprocessObjectChange gets an index from
 * P8Util.getOrCreateUserIdentityMappingIndex and lets overrideCurrentUserIndex swap in the index
 * for an explicitly set Creator or LastModifier. It then writes the result, and any other pending
 * change returns false with the folder untouched.
 */
package com.fentanix.engine.collaboration;

import com.fentanix.api.core.Folder;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.engine.ChangePreprocessor;
import com.fentanix.api.engine.HandlerCallContext;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.property.Property;

public class UserIdentityFolderChangePreprocessor implements ChangePreprocessor
{
    private HandlerCallContext hcc = HandlerCallContext.getInstance();

    @Override
    public boolean preprocessObjectChange( IndependentlyPersistableObject sourceObj) throws EngineRuntimeException
    {
        Folder folder = (Folder) sourceObj;
        ObjectStore os = folder.getObjectStore();
        // Remains true on an update where ClbLastModifierIndex is not settable, although nothing
        // is written then.
        boolean changed = true;
        boolean isCreatePending = P8Util.isCreatePending( sourceObj );
        boolean isUpdatePending = P8Util.isUpdatePending( sourceObj );
        
        Integer userIdentityMappingIndex = null;
        
        // Only create and update use the index, so other changes skip the lookup.
        if ( isCreatePending || isUpdatePending )
        {
            userIdentityMappingIndex = P8Util.getOrCreateUserIdentityMappingIndex( os );
        }

        if ( isCreatePending )
        {
            // check for administrative overrides
            // For Creator (derived from Owner if not set)
            userIdentityMappingIndex = 
                overrideCurrentUserIndex( os, folder, "Creator", userIdentityMappingIndex );
            
            // Create writes one value to both indices, so a new folder's creator and last modifier
            // always start equal.
            folder.getProperties().putValue( "ClbCreatorIndex", userIdentityMappingIndex );
            folder.getProperties().putValue( "ClbLastModifierIndex", userIdentityMappingIndex );
        }
        else if ( isUpdatePending )
        {
            // No trace is written when the property is not settable; the update simply leaves the
            // stored index as it was.
            Property propLMI = folder.getProperties().get( "ClbLastModifierIndex" );
            
            // Do not change if not settable as this means the user does not have WRITE
            // permission during an unprivileged import of standard properties.
            if ( propLMI.isSettable() )
            {
                // check for administrative overrides
                // For Modifier (derived from Creator if not set)
                userIdentityMappingIndex = 
                    overrideCurrentUserIndex( os, folder, "LastModifier", userIdentityMappingIndex );
                
                folder.getProperties().putValue( "ClbLastModifierIndex", userIdentityMappingIndex );
            }
        }
        else
        {
            changed = false;
        }
        
        return changed;
    }
    
    /**
     * Returns originalIndex unless the named property is present, dirty in this change and
     * non-empty. In that case the two-argument lookup's result for the string is returned, null
     * included; e.g. a dirty Creator of "" keeps the default index.
     */
    private Integer overrideCurrentUserIndex(
            ObjectStore os, Folder folder, String overridePropertyName, Integer originalIndex )
    {
        Integer override = originalIndex;
                
        if ( folder.getProperties().isPropertyPresent( overridePropertyName ) &&
        folder.getProperties().get( overridePropertyName ).isDirty() )
        {
            String value = folder.getProperties().getStringValue( overridePropertyName );
            if ( value != null && value.length() > 0 )
            {
                Integer userIdentityMappingIndex = 
                    P8Util.getOrCreateUserIdentityMappingIndex( os, value );
                if ( userIdentityMappingIndex != null)
                {
                    if (hcc.isDetailTraceEnabled())
                    {
                        hcc.traceDetail("UserIdentityFolderChangePreprocessor: Admin override of Creator/LastModifier: " +
                            userIdentityMappingIndex );
                    }
                }
                override = userIdentityMappingIndex;
            }
        }
        
        return override;
    }

}
