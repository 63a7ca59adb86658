/*
 * Loads replication journal entries through the independent-class path, adding one column so a
 * property's settability can depend on the row. augmentScalarProperties always selects the status
 * column and records its index; loadScalarProperty later reads it for each row.
 */
package com.fentanix.engine.retrieve;

import com.fentanix.api.property.PropertyFilter;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.metadatacache.ClassInfo;

import java.util.HashMap;

public class ReplicationJournalEntryRetriever extends IndependentClassRetriever
{

    /**
     * Stays -1 until augmentScalarProperties has built the select.
     */
    private int statusColumn = -1;

    @Override
    protected void augmentScalarProperties(SelectStatementEx selectStmt, ClassInfo ci, int tableNum, boolean includeSubclasses, HashMap nameToPropIndexMap, PropertyFilter filter)
    {
        super.augmentScalarProperties(selectStmt, ci, tableNum, includeSubclasses, nameToPropIndexMap, filter);
        // Selected whatever the filter asks for, because RetryCount's settability needs the status
        // even when status itself is not requested.
        statusColumn = selectStmt.addToSelectList(tableNum, "status");
    }

    @Override
    protected void loadObjectFromSelectionList(EngineObjectImpl engObj, PropertyFilter filter, DBResult res)
    {
        super.loadObjectFromSelectionList(engObj, filter, res);    
    }

    protected boolean loadScalarProperty(SelectedProperty sp, DBResult res, PropertyFilter filter)
    {
        // RetryCount keeps its settability only for entries with status 3; otherwise it is restricted.
        if (sp.propertyInfo.getPrimaryId().equals(Constants.Prop_RetryCount))
        {
            // Reads the column index recorded at select time, so the select must have been built
            // by this same instance first.
            int status = res.getInt(statusColumn);
            if (status != 3)
            {
                // Example: a row with status 5 marks RetryCount as settability 1 before the
                // superclass loads the value.
                sp.setSettability( (byte) 1);
            }

        }

        return super.loadScalarProperty(sp, res, filter);
    }    
}
