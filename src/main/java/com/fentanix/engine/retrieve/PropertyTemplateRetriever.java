package com.fentanix.engine.retrieve;

import com.fentanix.api.property.PropertyFilter;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.engine.dbpersist.DBResult;

/**
 * Class to perform direct retrieval PropertyTemplate objects.
 * 
 * This class is very simple in that it pretty much just uses the superclass for everything.
 * However it does have to handle MarkingSet id and the long default string specially
 * to get them into the proper select fields.
 */
public class PropertyTemplateRetriever extends MetadataDefinitionRetriever
{
    // Column index of long_default_string
    private int         colLongDefaultString;

    // ==============================================================================================
    // Metadata iteration functions

    /**
     * Override base method to select any extra columns which may be needed 
     */
    @Override
    protected void selectScalarProperty(SelectStatementEx selectStmt, SelectedProperty sp)
    {
        // The MarkingSet column index is stored on sp; in both branches the property still goes
        // through base selection.
        if (sp.propertyInfo.getPrimaryId().equals(Constants.Prop_MarkingSet))
        {
            sp.setColumnIndex(selectStmt.addToSelectList(sp.tableNum, "marking_set_id"));
        }
        else if (sp.propertyInfo.getPrimaryId().equals(Constants.Prop_PropertyDefaultString))
        {
            // For long string default value on variable string template
            colLongDefaultString = selectStmt.addToSelectList(sp.tableNum, "long_default_string");
        }
        // Base selection still runs for PropertyDefaultString, so loadScalarProperty can fall back
        // to the normal value.
        super.selectScalarProperty(selectStmt, sp);
    }

    /**
     * Load the long default string, if present, for PropertyDefaultString.
     * 
     * @param sp                        SelectedProperty that is currently being loaded
     * @param result                    The DBResult from which the value can be pulled
     * @param returnFilter              The filter which determines what additional data to read (optional)
     * 
     * @return                          True if the property value was set
     */
    @Override
    public boolean loadScalarProperty(SelectedProperty sp, DBResult result, PropertyFilter returnFilter)
    {
        if (sp.propertyInfo.getPrimaryId().equals(Constants.Prop_PropertyDefaultString))
        {
            // colLongDefaultString is set only when PropertyDefaultString was selected, and this
            // is the only place that reads it.
            String defaultString = result.getString(colLongDefaultString);
            // A null long default falls through to the base class.
            if (defaultString != null) {
                sp.setValue(defaultString);
                return true;
            }
        }
        return super.loadScalarProperty(sp, result, returnFilter);
    }


}
