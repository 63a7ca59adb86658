package com.fentanix.engine.retrieve;

import com.fentanix.apiimpl.constants.Constants;

/**
 * This is the retriever for action consumers - just adds
 * the handling for the DocumentStates multi value dependent.
 *
 */
public class ActionConsumerRetriever 
    extends ReplicableRetriever
{
    /**
     * Create the dependent retriever needed to get the given prop.
     *
     * @param prop A selected property to get the retriever for.
     * @return the retriever.
     */
    
    protected DependentRetriever
    getDependentRetriever(
        SelectedProperty prop)
    {
        // DocumentStates is a multi value dependent and needs its own retriever.
        if (prop.propertyInfo.getPrimaryId().equals(Constants.Prop_DocumentStates))
        {
            return new DocumentStateRetriever(prop, this);
        }
        
        // All other properties use whatever dependent retriever the base class chooses.
        return super.getDependentRetriever(prop);
    }
}
