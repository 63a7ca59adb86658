package com.fentanix.engine.retrieve;

import com.fentanix.api.property.PropertyFilter;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.engine.metadatacache.ClassInfo;

import java.util.HashMap;

/**
 * Retriever for the LocalizedString class.
 *  Mainly handles the non-enumerable properties properly.
 * 
 */
public class LocalizedStringRetriever extends DependentRetriever
{
	
    /** Create a LocalizedStringRetriever object
     * @param sp Dependent property that requires this retriever.
     * @param mdr The ClassRetriever that requires 
     *   the localized strings
     */
    public LocalizedStringRetriever(SelectedProperty sp, MetadataDefinitionRetriever mdr)
    {
        super(Constants.Class_LocalizedString, sp, mdr);
    }

    /**
     *  Ensures the LocaleName and LocalizedText properties are included
     *  in the generated SQL, as non-search selected properties.
     */
    protected void augmentScalarProperties(
        SelectStatementEx selectStmt, 
        ClassInfo ci, 
        int tableNum, 
        boolean includeSubclasses,
        HashMap nameToPropIndexMap,
        PropertyFilter filter)
    {
    	// LocaleName and LocalizedText are added ahead of the superclass call, whatever the filter
    	// asks for. The column list it builds therefore always carries each string's locale and
    	// text.
    	SelectedProperty sp = SelectedProperty.createForNonSearch(ci, 
    			ci.getPropertyInfo(Constants.Prop_LocaleName));
        addSelectedProperty(sp);
        sp = SelectedProperty.createForNonSearch(ci, 
    			ci.getPropertyInfo(Constants.Prop_LocalizedText));
        addSelectedProperty(sp);
        super.augmentScalarProperties(selectStmt, ci, tableNum, 
        		includeSubclasses, nameToPropIndexMap, filter);
    }
}
