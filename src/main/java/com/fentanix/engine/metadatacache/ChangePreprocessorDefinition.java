package com.fentanix.engine.metadatacache;

import com.fentanix.api.util.Id;

import java.io.Serializable;

/**
 * Serializable pair of an action Id and a display name. With no serialVersionUID declared, any
 * field change alters the serialized version.
 */
public class ChangePreprocessorDefinition implements Serializable {

    protected Id actionId;
    protected String displayName;

    /**
     * Method to get the value for the ActionId property for ChangePreprocessorDefinition objects
     * 
     * @return Id representing the value of the ActionId property
     */
    public Id getActionId()
    {
        return actionId;
    }

    /**
     * Method to get the value for the DisplayName property for ChangePreprocessorDefinition objects
     * 
     * @return String representing the value of the DisplayName property
     */
    public String getDisplayName()
    {
        return displayName;
    }
}
