package com.fentanix.engine.retrieve;

import com.fentanix.api.core.Domain;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatementSelect;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.PropertyInfo;

import java.util.HashMap;

/**
 * VersionSeriesRetriever retrieves objects of type VersionSeries.
 */
public class VersionSeriesRetriever 
        extends DocumentClassRetriever
{
    /**
     * Set for each row in loadObjectFromRow and returned as the securable ID.
     */
    private Id documentObjectId = null;
    private int documentObjectIdColumn = -1;
    private ClassInfo securableCI = null;


    public DBStatementSelect 
    selectObject (Id objectId, ClassInfo parentClass, PropertyInfo pi, PropertyFilter filter)
    {
        // Both fields must be set before super.selectObject builds the statement. parentClass is
        // kept as the fallback securable class.
        this.getCurrentOrOnlyVersion = true;
        this.securableCI = parentClass;
        return super.selectObject(objectId, parentClass, pi , filter);
    }
    
     
    /**
     * The object gets requiredClass, not the row's document class.
     */
    protected EngineObjectImpl
    createEngineObject (Domain domain
                       ,Id objectStoreId
                       ,ClassInfo ci
                       ,Id objectId)
    {
        // Create the engine object with the required class info
        // instead of the passed class info.

        return super.createEngineObject(domain
                                       ,objectStoreId
                                       ,this.requiredClass
                                       ,objectId);
    }

    
    
    /**
     * Override to add a column for the version series ID.
     */

    protected void 
    augmentScalarProperties (SelectStatementEx selectStmt
                            ,ClassInfo ci
                            ,int tableNum
                            ,boolean includeSubclasses
                            ,HashMap nameToPropIndexMap
                            ,PropertyFilter filter)
    {
        super.augmentScalarProperties(selectStmt
                                     ,ci
                                     ,tableNum
                                     ,includeSubclasses
                                     ,nameToPropIndexMap
                                     ,filter);
        
        // Keep the document's object ID column and use "version_series_id" as the object ID.
        this.documentObjectIdColumn = this.objectIdColumn;
        this.objectIdColumn = selectStmt.addToSelectList(tableNum, "version_series_id");
    }

    
    /**
     * Override to clear the UpdateSequenceNumber property, since the object
     * being constructed here is a VersionSeries object, not a Document object.
     */

    @Override
    protected void
    loadObjectFromSelectionList (EngineObjectImpl engObj
                                ,PropertyFilter filter
                                ,DBResult res)
    {
        super.loadObjectFromSelectionList(engObj, filter, res);
        engObj.setUpdateSequenceNumber(null);
    }


    @Override
    public boolean
    loadScalarProperty (SelectedProperty sp
                       ,DBResult res
                       ,PropertyFilter filter)
    {
        // Each loaded property reports requiredClass as its class, the same as the created object
        // does.
        sp.actualClass = this.requiredClass;
        return super.loadScalarProperty(sp, res, filter);
    }
    
    
    
    /**
     * Saves the document object ID of the row, which is used as the
     * securable object ID.
     */

    @Override
    protected void
    loadObjectFromRow (DBResult result
                      ,PropertyFilter filter
                      ,boolean setSkippedToNull)
    {
        // The document ID is captured before the superclass loads the row, so it is already set
        // for that load.
        this.documentObjectId = result.getId(this.documentObjectIdColumn);
        super.loadObjectFromRow(result, filter, setSkippedToNull);
    }

    
    /**
     * The document object ID is used for security checks.
     */

    protected Id getSecurableObjectId()
    { return this.documentObjectId; }


    /**
     * Returns the actual class if known, otherwise the parent class
     * or the Document class.
     */

    protected ClassInfo getSecurableClassInfo()
    { 
        // If the actual class is known, send it back
        if (this.actualClass != null) {
            return this.actualClass;
        }
        // Falls back to the Document class once and caches it in securableCI for later calls.
        if (this.securableCI == null) {
            this.securableCI = this.getObjStoreCache().getClassInfo(Constants.Class_Document);
        }
        return this.securableCI; 
    }

}
