/*
 * Holds the ORDER BY columns of a search as parallel arrays, one slot per column, all indexed by
 * the count of columns added so far. initArrays must run first, with a count at least the number
 * of later addOrderBy calls. It sizes every array except coalesceValues and resets numOrderColumns
 * and nonNullCount.
 */
package com.fentanix.engine.retrieve;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.engine.metadatacache.PropertyInfo;

/**
 * Stores info about order by properties in a SearchSpecification object.
 *
 */
public class OrderByPropertyInfo
{
	public int numOrderColumns = 0;
    /**
     * Counts only the added columns whose prop is non-null.
     */
    public int nonNullCount = 0;
	/**
	 * Counts columns added with a negative selection list index, and each of those must be an Id
	 * column.
	 */
	public int numUnselectedObjectIds = 0;
	public PropertyInfo[] props = null;
	public PropertyInfo[] mergeProps = null;
	public AdHocTableInfo[] tableInfo = null;
	public boolean[] ascending = null;
	public int[] columnIndex = null;
	public int[] selectionListIndex = null;
	public Object[] coalesceValues = null;
	
	public void initArrays(int count)
	{
        nonNullCount = 0;
        numOrderColumns = 0;
		props = new PropertyInfo[count];
		mergeProps = new PropertyInfo[count];
		tableInfo = new AdHocTableInfo[count];
		ascending = new boolean[count];
		columnIndex = new int[count];
		selectionListIndex = new int[count];
	}
	
	public void addOrderBy(PropertyInfo prop, PropertyInfo mergeProp, boolean ascending, 
	        int columnIndex, int selectionListIndex, AdHocTableInfo tableInfo)
	{
        this.props[numOrderColumns] = prop;
		this.mergeProps[numOrderColumns] = mergeProp;
		this.tableInfo[numOrderColumns] = tableInfo;
		this.ascending[numOrderColumns] = ascending;
		this.columnIndex[numOrderColumns] = columnIndex;
		this.selectionListIndex[numOrderColumns] = selectionListIndex;
		numOrderColumns++;
        if( prop != null )
            nonNullCount++;
	    // A negative selectionListIndex means the column is not in the selection list; the slot is
	    // already stored and counted before the Id check can throw.
	    if( selectionListIndex < 0)
	    {
	        //  All unselected order columns must be Ids.
		    if (!mergeProp.getPrimaryId().equals(Constants.Prop_Id))
		    {
		        throw new EngineRuntimeException(ExceptionCode.RETRIEVE_UNSELECT_ORDER_BY);
		    }
	        numUnselectedObjectIds++;
	    }
	}

}
