/*
 * Keeps a task's ClbCreatorIndex and ClbLastModifierIndex properties in step with who creates or
 * changes it. A create or update takes an index from P8Util.getOrCreateUserIdentityMappingIndex,
 * which overrideCurrentUserIndex may replace with the index for an explicitly set Creator or
 * LastModifier. Create writes both properties, update only the last-modifier one, and any other
 * change returns false.
 */
package com.fentanix.engine.collaboration;

import com.fentanix.api.core.CmTask;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.engine.ChangePreprocessor;
import com.fentanix.api.engine.HandlerCallContext;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.property.Property;

public class UserIdentityTaskChangePreprocessor implements ChangePreprocessor
{
    private HandlerCallContext hcc = HandlerCallContext.getInstance();

    @Override
    public boolean preprocessObjectChange( IndependentlyPersistableObject sourceObj ) throws EngineRuntimeException
    {
        // An update returns true even when ClbLastModifierIndex is not settable and is left alone.
        boolean changed = true;
        CmTask task = (CmTask) sourceObj;
        
        boolean isCreatePending = P8Util.isCreatePending( sourceObj );
        boolean isUpdatePending = P8Util.isUpdatePending( sourceObj );

        Integer userIdentityMappingIndex = null;
        ObjectStore os = task.getObjectStore();

        // Computed only for the two branches that write an index.
        if (isCreatePending || isUpdatePending)
        {
            userIdentityMappingIndex = P8Util.getOrCreateUserIdentityMappingIndex(os);
        }
        
        if ( isCreatePending )
        {
            // check for administrative overrides
            // For Creator (derived from Owner if not set)
            userIdentityMappingIndex = 
                overrideCurrentUserIndex( os, task, "Creator", userIdentityMappingIndex );
            
            // Both properties receive the same index on create, whether it is the default or the
            // Creator override.
            task.getProperties().putValue( "ClbCreatorIndex", userIdentityMappingIndex );
            task.getProperties().putValue( "ClbLastModifierIndex", userIdentityMappingIndex );
        }
        else if ( isUpdatePending )
        {
            // Settability is checked first, so an update with a read-only ClbLastModifierIndex
            // skips the override lookup entirely.
            Property propLMI = task.getProperties().get( "ClbLastModifierIndex" );
            
            // Do not change if not settable as this means the user does not have WRITE
            // permission during an unprivileged import of standard properties.
            if ( propLMI.isSettable() )
            {
                // check for administrative overrides
                // For Modifier (derived from Creator if not set)
                userIdentityMappingIndex = 
                    overrideCurrentUserIndex(os, task, "LastModifier", userIdentityMappingIndex );

                task.getProperties().putValue( "ClbLastModifierIndex", userIdentityMappingIndex );
            }
        }
        else
        {
            changed = false;
        }
        
        return changed;
    }
    
    /**
     * Keeps originalIndex unless the named property is present, dirty in this change and
     * non-empty. In that case the two-argument lookup's result for that string is returned, even a
     * null one, so a dirty LastModifier string decides the last-modifier index alone.
     */
    private Integer overrideCurrentUserIndex(
            ObjectStore os, CmTask task, String overridePropertyName, Integer originalIndex )
    {
        Integer override = originalIndex;
                
        if ( task.getProperties().isPropertyPresent( overridePropertyName ) &&
             task.getProperties().get( overridePropertyName ).isDirty() )
        {
            String value = task.getProperties().getStringValue( overridePropertyName );
            if ( value != null && value.length() > 0 )
            {
                Integer userIdentityMappingIndex = 
                    P8Util.getOrCreateUserIdentityMappingIndex( os, value );
                if ( userIdentityMappingIndex != null)
                {
                    if (hcc.isDetailTraceEnabled())
                    {
                        hcc.traceDetail("UserIdentityTaskChangePreprocessor: Admin override of Creator/LastModifier: " +
                            userIdentityMappingIndex );
                    }
                }
                override = userIdentityMappingIndex;
            }
        }
        
        return override;
    }
}
