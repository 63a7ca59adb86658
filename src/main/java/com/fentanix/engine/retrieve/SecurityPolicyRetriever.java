/*
 * Retrieves security policies, handing the SecurityTemplates property to a dependent
 * SecurityTemplateRetriever and every other dependent property to the ReplicableRetriever
 * behaviour.
 */
package com.fentanix.engine.retrieve;

import com.fentanix.api.property.PropertyFilter;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.engine.dbpersist.DBStatementList;

public class SecurityPolicyRetriever extends ReplicableRetriever
{
	protected void selectDependentProperty(DBStatementList stmtList, SelectedProperty sp, PropertyFilter filter)
	{
		if (sp.propertyInfo.getPrimaryId().equals(Constants.Prop_SecurityTemplates))
		{
			// If evaluateDependent declines, the property gets no dependent retriever and the
			// superclass is not called.
			if (evaluateDependent(recursionLevel, sp, filter))
			{				
				sp.dependentRetriever = new SecurityTemplateRetriever(this, sp);			
				sp.dependentRetriever.selectDependents(this.getDependentRecursionLevel(recursionLevel, filter, sp.filterElement), 
					stmtList, filter, getSelectedObjectId());
			}						
		}
		else
		{
			super.selectDependentProperty(stmtList, sp, filter);			
		}
	}
}
