/*
 * Serializable holder pairing an action Id with a display name, both exposed here only through
 * getters.
 */
package com.fentanix.engine.metadatacache;

import com.fentanix.api.util.Id;

import java.io.Serializable;

public class TextPreprocessorDefinition implements Serializable
{
	protected Id actionId;
	protected String displayName;
	
	public Id getActionId()
	{
		return actionId;
	}
	
	public String getDisplayName()
	{
		return displayName;
	}
}
