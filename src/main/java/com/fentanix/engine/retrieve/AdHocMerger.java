package com.fentanix.engine.retrieve;

import com.fentanix.api.collection.EngineCollection;
import com.fentanix.api.collection.RepositoryRowSet;
import com.fentanix.api.constants.DatabaseType;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Properties;
import com.fentanix.api.property.Property;
import com.fentanix.api.query.RepositoryRow;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.collection.AbstractEngineSet;
import com.fentanix.apiimpl.collection.RepositoryRowCollectionImpl;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.query.RepositoryRowProperties;
import com.fentanix.apiimpl.transport.SearchResponse;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.dbpersist.DBStatementBase;
import com.fentanix.engine.util.Logger;

/**
 * This will handle merging of the search result rows from several object
 * stores into a single stream ordered by the order info. For a distinct
 * search, equal rows from the other stores are skipped.
 *
 */
public class AdHocMerger
{
    /**
     * Detail tracing records which store each merged row came from.
     */
    private static Logger logger =
        Logger.getLogger(AdHocMerger.class, SubSystem.Search);
    
    /**
     * The data substructure for each child OS we are handling.
     */
    
    private class MergeChild
    {
        // One of these will be non-null for the duration of this merger.
        
        private AbstractEngineSet ec = null;
        /**
         * Exactly one of ec and rrc is set for a store with a response. Both stay null for a store
         * without one, whose maxRows of 0 makes it empty at once.
         */
        private RepositoryRowCollectionImpl rrc = null;

        // This will be an array copy of ec's list if ec non-null.
        
        private Object[] ecObjAry = null;

        // When rrc non-null - nextRow index of the elements in rrc.list.
        // When rrc null - index is the index within ecObjAry.

        private int curIndex = 0;

        /**
         * The number of rows available from this store. Once curIndex reaches it, the store is
         * finished.
         */
        private int maxRows = 0;

        // The values loaded from the ecObjAry or rrc correlated with the 
        // order info (in an Object[] array) - or null when the OS is complete.
        // It is kept for deciding which OS last returned the smallest value.
        // This Object array will also have the actual selection list object
        // at the end (in numOrderColumns position).

        private Object[] lastValueLoaded = null;

        /**
         * These are the values for the last row given to the caller of
         * getNext...
         */

        private Object[] lastValueReturned = null;

        /**
         * Ctor to create the MergeChild for an engine collection.
         *
         * @param ec
         *            The entry to get the ecObjAry for.
         */

        private MergeChild(
            EngineCollection ec)
        {
            this.ec = (AbstractEngineSet) ec;

            // A snapshot of the set's list taken at construction. Later changes to the set are not
            // seen by the merge.
            ecObjAry = this.ec.getList().toArray();
            
            maxRows = ecObjAry.length; 
        }

        /**
         * Ctor to create the result OS child for a given RepositoryRowCollection
         *
         * @param rrc The collection of rows
         */

        private MergeChild(
             RepositoryRowSet rrc)
        {
            this.rrc = (RepositoryRowCollectionImpl) rrc;
            
            maxRows = this.rrc.getList().size();
        }
                
        /**
         * Ctor to create a child with no response at all (for example, the
         * SearchResponse for the ostore was null).
         */

        private MergeChild()
        {
            this.maxRows = 0;
        }

        /**
         * Loads the next row into lastValueLoaded - sets it to null if there
         * are no more rows.
         */
        
        private void
        loadNextRow()
        {
            // A null lastValueLoaded is how the merge marks this store as finished.
            if (curIndex >= maxRows)
            {
                lastValueLoaded = null;
                
                return;
            }
            
            // One slot for each order column, plus a final slot that holds the row or object that
            // would be returned.
            lastValueLoaded = new Object[orderInfo.numOrderColumns + 1];
            
            if (rrc != null)
            {
                RepositoryRow rr = (RepositoryRow) rrc.getList().get(curIndex);
                
                // Columns that are not in the selection list are read from the row's object ids,
                // in order, one id per unselected column.
                Id[] objectIds = ((RepositoryRowProperties) rr.getProperties()).getObjectIds();

                int numUnselectedColumns = 0;
                
                lastValueLoaded[orderInfo.numOrderColumns] = rr;
                
                Property[] propAry = rr.getProperties().toArray();
                
                for (int i = 0; i < orderInfo.numOrderColumns; i++)
                {
                    if (orderInfo.selectionListIndex[i] < 0)
                    {
                        // An order column outside the selection list must be the Id property.
                        // Anything else cannot be recovered from the row.
                        if (!orderInfo.mergeProps[i].
                             getPrimaryId().equals(Constants.Prop_Id)) 
                        {    
                            throw new EngineRuntimeException(ExceptionCode.RETRIEVE_EXPECTED_ID);
                        }
                        
                        lastValueLoaded[i] = objectIds[numUnselectedColumns];
                        
                        numUnselectedColumns++;
                    }
                    else
                    {
                        // selectionListIndex maps each order column to its position among the
                        // row's properties.
                        lastValueLoaded[i] = propAry[orderInfo.selectionListIndex[i]].getObjectValue();
                    }
                }
            }
            else
            {
                EngineObjectImpl eo = (EngineObjectImpl)ecObjAry[curIndex];
                
                lastValueLoaded[orderInfo.numOrderColumns] = eo;
                
                Properties props = eo.getProperties();
                
                for (int i = 0; i < orderInfo.numOrderColumns; i++)
                {
                    if (orderInfo.selectionListIndex[i] < 0)
                    {
                        if (!orderInfo.mergeProps[i].
                             getPrimaryId().equals(Constants.Prop_Id)) 
                        {    
                            throw new EngineRuntimeException(ExceptionCode.RETRIEVE_EXPECTED_ID);
                        }
                                                 
                        // For engine objects, the object id is read from the object itself and not
                        // from a separate id array.
                        lastValueLoaded[i] = IndependentClassRetriever.getObjectId(eo);
                    }
                    else if (orderInfo.props[i] == null)
                    {
                        // When there is no property info for a selected order column, it compares
                        // as null.
                        lastValueLoaded[i] = null;                        
                    }
                    else
                    {
                        lastValueLoaded[i] = 
                            props.getObjectValue(orderInfo.props[i].getSymbolicPropertyName());
                    }
                }
            }
            // The index advances only when a row was loaded, so a finished store stays finished.
            curIndex++;
        }
    }
        
    private MergeChild[] mergeChildren = null;

    private boolean returnEngineObjects;

    private OrderByPropertyInfo orderInfo;

    private boolean isDistinct;

    private int numStores;
    
    private DatabaseType dbType = null;
    
    private boolean isCaseSensitive;
    
    /**
     * Ctor
     *
     * @param searchRespAry The responses that have the returned rows for each OS
     * @param orderInfo The information for the order by selection list entries.
     * @param returnEO True if this is an object search - false for a property select.
     * @param isDistinct True if this search has the distinct qualifier in the select. 
     */
    
    public AdHocMerger(
        SearchResponse[] searchRespAry, 
        OrderByPropertyInfo orderInfo,
        boolean returnEO,
        boolean isDistinct,
        DatabaseType dbType,
        boolean isCaseSensitive)
    {
        this.returnEngineObjects = returnEO;
        this.orderInfo = orderInfo;
        this.isDistinct = isDistinct;
        this.dbType = dbType;
        this.isCaseSensitive = isCaseSensitive;
        
        // Create a merge child for each store
        // whether or not there are actually any entries
        // in the row set or engine object set.
        // This merge type uses the length of either collection as
        // the maximum number of rows
        
        numStores = searchRespAry.length;
        
        mergeChildren = new MergeChild[numStores];

        // Process each store - loading mergeChildren[i] with the search data
        // not returning early if none...

        for (int i=0; i < numStores; i++)
        {
            if (searchRespAry[i] == null)
            {
                // A store with no response still gets a child, so that indexes into mergeChildren
                // match the response array.
                mergeChildren[i] = new MergeChild();
            }
            else
            {
                if (returnEO)
                {
                    mergeChildren[i] = 
                        new MergeChild(searchRespAry[i].getIndependentObjectSet());
                }
                else
                {
                    mergeChildren[i] = 
                        new MergeChild(searchRespAry[i].getRepositoryRowSet());
                }
            }
            // Each store's first row is preloaded so that getNextRow can compare the heads of all
            // stores straight away.
            mergeChildren[i].loadNextRow();
        }
    }

    /**
     * This returns an Object[][] array that contains the lastValuesReturned (for rows)
     * for all the merge children.
     *
     * @return The lastValueReturned arrays of the merge children (an entry is null
     * if there is no state).
     */
    
    public Object[][]
    getLastValuesReturned()
    {
        Object[][] objAryAry = new Object[numStores][];
        
        for (int i=0; i < numStores; i++)
        {
            // These are the arrays held by the children, not copies.
            objAryAry[i] =  mergeChildren[i].lastValueReturned;
        }                       
        return objAryAry;
    }

    /**
     * Returns each store's pending head row, with null for a store that is finished.
     */
    public Object[][]
    getNextValuesToReturn()
    {
        Object[][] objAryAry = new Object[numStores][];
        
        for (int i=0; i < numStores; i++)
        {
            objAryAry[i] =  mergeChildren[i].lastValueLoaded;
        }                       
        return objAryAry;
    }

    /**
     * Returns the smallest head row across all stores and advances that store. It returns null
     * once every store is finished.
     */
    public Object[]
    getNextRow()
    {
        // Ties are kept by the earlier store, because only a strictly greater current value is
        // replaced.
        int             gotFrom = 0;
        Object[]        tmpValues;
        int             cmp;

        // Get the first value.

        Object[] retValues = mergeChildren[0].lastValueLoaded;
                
        // For example, with ascending heads of 5, 3 and 3, store 1's 3 is returned and store 2
        // keeps its 3 for the next call. In a distinct search, store 2's 3 is skipped here
        // instead.
        for (int i=1; i < numStores; i++)
        {
            tmpValues = mergeChildren[i].lastValueLoaded;
            
            if (tmpValues == null)
            {
                // This one won't return anything.
                    
                mergeChildren[i].lastValueReturned = null;
            }
            else if (retValues == null)
            {
                retValues = tmpValues;
                                
                gotFrom = i;
            }
            else
            {                    
                // With no order columns, the compare always returns -1, so stores are drained one
                // after another in array order.
                cmp = compareValues(retValues, tmpValues);
                                
                if (cmp > 0)
                {
                    // Update with lower value
                                        
                    retValues = tmpValues;
                                        
                    gotFrom = i;
                }
                else if (cmp == 0 && isDistinct)
                {
                    // Duplicate of the current value - skip it in this source.
                                        
                    mergeChildren[i].lastValueReturned = tmpValues;
                                            
                    // read another before iterating.
                                            
                    mergeChildren[i].loadNextRow();
                                            
                    // Back up so that it will be seen again.
                                            
                    i--;
                }
            }
        }
                
        // We return retValues (which may be null) in this case...
                
        if (gotFrom >= 0)
        {   
            // Advance the source we took the row from.
                    
            mergeChildren[gotFrom].loadNextRow();
                                        
            // Remember all we returned from the source.
                    
            mergeChildren[gotFrom].lastValueReturned = retValues;

            // Tracing runs after the source store has already been advanced.
            if (logger.isDetailTraceEnabled())
            {
                logger.traceDetail("Returning row from OS #" + gotFrom);
            }
        }
        
        return retValues;
    }

    /**
     * Compares the given values according to the order info.
     *
     * @param leftValues The values from one source.
     * @param rightValues The values from another source.
     * @return The compare result with possible negative value being left values
     * come before the right value.
     */
    
    private int
    compareValues(
        Object[] leftValues,
        Object[] rightValues)
    {
        int i;
        int retVal = 0;
                    
        // With no order columns, there is nothing to compare, so the left side always wins.
        if (orderInfo.numOrderColumns == 0)
        {
            // No order columns - the left values go first.

            return -1;
        }

        // From here out - the column widths match the orderInfo - and the last
        // Object in an array is the object that will be returned (if that value
        // is the winner)
                    
        for (i=0; i < orderInfo.numOrderColumns; i++)
        {
            // First check for nulls:
            // The order of the nulls returned from each store depends upon
            // the database type, so do the comparison here.

            // Nulls go last for ascending order on databases other than MSSQL
            // and for descending order on MSSQL, otherwise first

            boolean nullsFirst = true;
            
            // Nulls are placed here rather than by the database, because null ordering differs
            // between database types.
            if ((dbType != DatabaseType.MSSQL && orderInfo.ascending[i]) ||
                (dbType == DatabaseType.MSSQL && !orderInfo.ascending[i]))
            {
                nullsFirst = false;
            }
                       
            if (leftValues[i] == null)
            {
                if (rightValues[i] != null)
                {
                    if (nullsFirst)
                    {
                        retVal = -1;    
                        break;
                    }
                    else
                    {
                        retVal = 1;                                 
                        break;
                    }
                }
                            
                // Both are null - keep looking.
                            
                continue;
            }
                        
            if (rightValues[i] == null)
            {
                if (nullsFirst)
                {
                    retVal = 1;
                    break;
                }
                else
                {
                    retVal = -1;
                    break; 
                }
            }
                        
            // The values are non-null.
                        
            // An unselected column (the object ID) ends the comparison
            // for a distinct search.
                        
            if  (orderInfo.selectionListIndex[i] < 0 && isDistinct)
            {
                // In a distinct search, rows that match up to the first unselected (Id) column
                // compare as equal. This lets duplicate rows from different stores collapse.
                break;
            }

            // The comparison follows the database type and the case sensitivity setting, so the
            // merged order matches each store's own ordering.
            retVal =
                DBStatementBase.compareValues(leftValues[i], rightValues[i], dbType, isCaseSensitive);

            if (retVal != 0)
            {
                break;
            }
        }
                    
        // Check for descending order:

        if (retVal != 0)
        {                        
            // i is the column where the loop stopped, so its direction decides the sign.
            if (!orderInfo.ascending[i])
            {                            
                retVal *= -1;
            }
        }
                 
        return retVal;
    }

}
