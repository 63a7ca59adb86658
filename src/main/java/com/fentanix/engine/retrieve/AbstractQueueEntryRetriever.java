package com.fentanix.engine.retrieve;

import com.fentanix.api.property.PropertyFilter;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.metadatacache.ClassInfo;

import java.util.HashMap;

/**
 * This is the retriever that is used for queue entry objects.
 *
 */
public class AbstractQueueEntryRetriever 
    extends IndependentClassRetriever
{
    /**
     * The position of the status column, if it has been added.
     */
    
    private int statusColumn = -1;

    /**
     * This is overridden to add the status of the entry so 
     * that we can properly compute the settability of the $FailureCount property.
     *
     * @param selectStmt the statement to add to.
     * @param requiredObjectDef The class object in use.
     * @param pNum the table number for this class.
     * @param getSubclassesFlag Whether any subclasses will be returned.
     * @param propMap the map of property schema objects
     * @param pf The property filter in play.
     */
    
    protected void
    augmentScalarProperties(
        SelectStatementEx selectStmt,
        ClassInfo requiredObjectDef,
        int pNum, 
        boolean getSubclassesFlag,
        HashMap propMap,
        PropertyFilter pf)
    {
        // The base class adds its columns first, and the status column is appended after them.
        super.augmentScalarProperties(selectStmt, requiredObjectDef, pNum, getSubclassesFlag, propMap, pf);

        // Records where entry_status lands in the select list so that loadScalarProperty can read
        // it for each row. It stays -1 until this method has run for the statement.
        statusColumn = selectStmt.addToSelectList(pNum, "entry_status");        
    }

    /**
     * Overridden to fix up the settability of the $FailureCount property.
     *
     * @param prop The SelectedProperty object this attribute maps to.
     * @param res The results processor representing the property.
     * @param pf The property filter.
     */
    
    protected boolean
    loadScalarProperty(
        SelectedProperty prop,
        DBResult res,
        PropertyFilter pf)
    {
        // Only $FailureCount depends on the entry status. Every other property goes straight to
        // the base loader.
        if (prop.propertyInfo.getPrimaryId().equals(Constants.Prop_FailureCount))
        {
            // This relies on augmentScalarProperties having already added the status column to the
            // same statement.
            int status = res.getInt(statusColumn);

            // For any status other than 3, the settability is overridden. For status 3, the
            // property keeps whatever settability it already had.
            if (status != 3)
            {
                prop.setSettability((byte) 1);
            }
        }

        
        // The settability is changed before this call, so it is already in place when the base
        // class loads the value.
        return super.loadScalarProperty(prop, res, pf);
    }

}
