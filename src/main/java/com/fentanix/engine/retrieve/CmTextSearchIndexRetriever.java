package com.fentanix.engine.retrieve;

import com.fentanix.api.property.PropertyFilter;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.util.Logger;

/**
 * This class is designed to load the containee class in the Dependent 
 * Retriever chain. 
 *
 */
public class CmTextSearchIndexRetriever extends DependentRetriever 
{
    static final Logger logger = Logger.getLogger(CmTextSearchIndexRetriever.class, SubSystem.Engine);
    /**
     * Kept in addition to being passed to the superclass as the parent retriever.
     */
    IndexAreaRetriever tsIar;

    /**
     * Creates the retriever for text search index objects of an index area.
     * 
     * @param tsIar The Text Search Index Area which contains the text search index object
     * @param sp Selected Property of the Containee
     */
    public CmTextSearchIndexRetriever(IndexAreaRetriever tsIar, SelectedProperty sp)
    {
        // The containee class is always CmTextSearchIndex, with the index area as its parent.
        super(Constants.Class_CmTextSearchIndex, sp, tsIar);
        this.tsIar = tsIar;
    }

    /**
     * Resets this retriever.
     * 
     */
    @Override
    protected void reset()
    {
        // This class has no state of its own to clear.
        super.reset();
    }

    /**
     * loads the object from a row using the dbResult supplied.
     * IndexSizeKbytes and IndexedObjectCount default to zero when no value was loaded.
     *
     *@param result The DBResult contains the data to be loaded into the object
     *@param filter PropertyFilter that specifies which properties to load
     *@param setSkippedToNull boolean value that is used to set the skipped properties to null
     *on the loaded object
     * 
     */
    @Override
    protected void loadObjectFromRow(DBResult result, PropertyFilter filter, boolean setSkippedToNull)
    {
        // The superclass loads the row first, so the null checks below see the loaded values.
        super.loadObjectFromRow(result, filter, setSkippedToNull);
                          
        for(int i=0; i<numSelectedProperties(); i++)
        {
            SelectedProperty sp = getSelectedProperty(i);
            if(sp.getPropName().equals("IndexSizeKbytes"))
            {
                SelectedProperty indexSizeProp = sp;
                if (indexSizeProp.getValue() == null)
                {
                    // A missing size becomes 0.0, so an index with no stored size reports 0.0 KB
                    // instead of null.
                    indexSizeProp.setValue(0.0);
                    indexSizeProp.setColumnStatus(SelectedProperty.PROCESSED_PROPERTY);
                }
            }
            else if(sp.getPropName().equals("IndexedObjectCount"))
            {
                SelectedProperty indexedObjectCountProp = sp;
                if (indexedObjectCountProp.getValue() == null)
                {
                    // A missing count is stored as the double 0.0, the same type used for the
                    // size.
                    indexedObjectCountProp.setValue(0.0);
                    indexedObjectCountProp.setColumnStatus(SelectedProperty.PROCESSED_PROPERTY);
                }
            }
        }
    }
}
