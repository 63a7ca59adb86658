/*
 * Retrieves table definition objects, sending the ColumnDefinitions property to a
 * ColumnDefinitionRetriever bound to this retriever, and other dependent properties to the
 * superclass.
 */
package com.fentanix.engine.retrieve;

import com.fentanix.apiimpl.constants.Constants;

/**
 * TableDefinitionRetriever
 * 
 * Retrieves TableDefinition objects.
 *
 */
public class TableDefinitionRetriever extends IndependentClassRetriever
{
    
    protected DependentRetriever getDependentRetriever(SelectedProperty sp)
    {
        if (sp.propertyInfo.getPrimaryId().equals(Constants.Prop_ColumnDefinitions))
            return new ColumnDefinitionRetriever(this, sp);
        else
            return super.getDependentRetriever(sp);
    }
    
}
