package com.fentanix.engine.retrieve;

import com.fentanix.api.property.FilterElement;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.PropertyInfo;

/**
 * helper class for all search
 */
public class SearchSelectedProperty extends SelectedProperty
{
	public CustomFunctionProcessor customFunction = null;
	public PropertyInfo mergedProperty = null; // used by search to handler merged-in properties
	public String aliasName = null;	// used by search to put the alias in the select list
	
	/**
	 * Constructor
	 */
	protected SearchSelectedProperty()
	{
	}
	
	/**
	 * Factory method to create a new SearchSelectedProperty instance.
	 * 
	 * @param tblNum  specifies the table alias associated with this property
	 */
	public static SearchSelectedProperty create(ClassInfo ci, PropertyInfo pi, PropertyInfo mergePi, IndependentClassRetriever icr, FilterElement filtElem, int tblNum)
	{
		// mergedProperty is set before resetSettability runs because settability is derived from
		// it. A null mergePi falls back to pi.
		SearchSelectedProperty sp = new SearchSelectedProperty();
		sp.requiredClass = ci;
		sp.actualClass = ci;
		sp.propertyInfo = pi;
		sp.actualProperty = pi;
		sp.mergedProperty = mergePi;
		sp.tableNum = tblNum;
		sp.resetSettability();
		sp.retriever = icr;
		sp.filterElement = filtElem;
		return sp;
	}
	
	/**
	 * If there is no alias name, select from the merged list.
	 *
	 * @return property name 
	 */
	public String getPropName()
	{
		// A non-empty alias takes precedence; an empty string is treated as no alias.
		if(aliasName != null && aliasName.length() > 0)
			return aliasName;
		
		// The merged property's name is preferred over the selected property's own name.
		if(mergedProperty != null)
			return mergedProperty.getSymbolicPropertyName();
		else
			return propertyInfo.getSymbolicPropertyName();
	}
	
	/**
	 * reset the settability
	 */
	public void resetSettability()
	{
		// Derived from mergedProperty when present, otherwise from propertyInfo.
		// Read-only gives 1, otherwise 7.
		settability = (mergedProperty != null ? mergedProperty : propertyInfo).isReadOnly() ? (byte) 1 : (byte) 7;
	}
}
