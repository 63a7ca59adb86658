/*
 * Turns an object argument into a display string: the value of its class's name property if one is
 * defined and set, otherwise its Id as text. validate requires a single argument typed exactly as
 * IndependentObject. evaluate refreshes the object before reading its class description and
 * properties.
 */
package com.fentanix.engine.retrieve.searchfunctions;

import com.fentanix.api.admin.CmSearchFunctionDefinition;
import com.fentanix.api.collection.PropertyDescriptionList;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.engine.SearchFunctionHandler;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.meta.ClassDescription;
import com.fentanix.api.meta.PropertyDescription;
import com.fentanix.api.property.Properties;
import com.fentanix.api.property.Property;
import com.fentanix.apiimpl.exception.ExceptionContext;

public class Name implements SearchFunctionHandler
{
	private static final String functionName = "CmRpt::Name";
	
	public String getFunctionName()
	{
		return functionName;
	}
	
	public boolean requiresTransaction()
	{
		return false;
	}
	
	public Class validate(
					CmSearchFunctionDefinition sfDef, 
					Class[] parameterTypes)
	{
		if (parameterTypes == null ||
			parameterTypes.length != 1 ||
			parameterTypes[0] != IndependentObject.class)
		{
			throw new EngineRuntimeException(
				ExceptionCode.E_CONSTRAINT_VIOLATED
				,null,
				ExceptionContext.RETRIEVE_CF_BAD_PARAMETER,
				new Object[] { functionName, 1, "Object" });
		}

		return String.class;
	}
	
	public Object evaluate(
					CmSearchFunctionDefinition sfDef, 
					Object[] parameters)
	{
		if (parameters[0] == null)
			return null;
		String name = null;
		IndependentObject obj = (IndependentObject)parameters[0];
		obj.refresh();
		String nameProp = null;
		ClassDescription cd = obj.get_ClassDescription();
		// Stays -1 when the class description gives no name property index, so the name branch is
		// skipped.
		int npi = -1;
		Integer namePropIndex = cd.get_NamePropertyIndex();
		if (namePropIndex != null) npi = namePropIndex.intValue();
		if(npi >= 0)
		{
			PropertyDescriptionList pdl = cd.get_PropertyDescriptions();
			// The index selects a property description, and that description's symbolic name is
			// looked up in the object's own properties; a null Property leads to the Id fallback.
			PropertyDescription pd = (PropertyDescription)pdl.get(npi);
			nameProp = pd.get_SymbolicName();
			
			Properties props = obj.getProperties();
			Property prop = props.get(nameProp);
			if(prop != null)
				name = prop.getStringValue();
		}
		// Fall back to the object's Id when there is no name property value
		if(name == null)
		{
			Properties props = obj.getProperties();
			// If no Id property is found either, name stays null and evaluate returns null.
			Property prop = props.find("Id");
			if(prop != null)
				name = (prop.getIdValue()).toString();
		}
		return name;		
	}    
	
}
