package com.fentanix.engine.retrieve;

import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.util.Logger;

/**
 * Specialized retriever for index area objects.
 * The TextSearchIndexes list of a CmTextSearchIndexArea is handled
 *   by a CmTextSearchIndexRetriever.
 */
public class IndexAreaRetriever extends SubscribableClassRetriever
{
	
	static final Logger logger = Logger.getLogger(IndexAreaRetriever.class, SubSystem.Engine );
	

	protected DependentRetriever getDependentRetriever(SelectedProperty sp)
	{
		// Only the TextSearchIndexes property of a CmTextSearchIndexArea gets the specialized
		// retriever. Every other dependent property uses the superclass choice.
		if ( actualClass.getClassId().equals(Constants.Class_CmTextSearchIndexArea) 
			 && sp.propertyInfo.getPrimaryId().equals(Constants.Prop_TextSearchIndexes) )
		{
			return new CmTextSearchIndexRetriever(this, sp);
		}
		else return super.getDependentRetriever(sp);
	}
}
