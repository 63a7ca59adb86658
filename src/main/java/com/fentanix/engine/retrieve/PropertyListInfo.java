package com.fentanix.engine.retrieve;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.engine.metadatacache.PropertyInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Groups selected list properties by parentObjectId and table name.
 * All properties in one table list must have the same datatype and column name.
 * Access to this object's collections is not synchronized here.
 */

public class PropertyListInfo
{
    /**
     * parentObjectId -> (table name -> list of SelectedProperty). No order is kept.
     */
    private HashMap listPropByTable = new HashMap();
    /**
     * Flattened cache of the table lists. Table numbers follow HashMap iteration order, so
     * addProperty clears the cache and numbers from before a change must not be reused.
     */
    private ArrayList listPropByTableAry = null;

    public void addProperty(SelectedProperty sp, Id parentObjectId)
    {
        // Invalidate before any check, so even a failed add forces a rebuild.
        listPropByTableAry = null;
        PropertyInfo pi = sp.propertyInfo;

        if (pi.getTableName() == null)
        {
            // Every list property must have a table.
            throw new EngineRuntimeException(ExceptionCode.RETRIEVE_NULL_TABLE_LIST, pi.getSymbolicPropertyName());
        }

        HashMap propListForParent = (HashMap)listPropByTable.get(parentObjectId);
        if (propListForParent == null)
        {
            propListForParent = new HashMap();
            listPropByTable.put(parentObjectId, propListForParent);
        }
        
        ArrayList propList = (ArrayList)propListForParent.get(pi.getTableName());
        if (propList == null)
        {
            propList = new ArrayList();
            propListForParent.put(pi.getTableName(), propList);
        }
        else
        {
            // The first property in a table sets the datatype and column name that every later one
            // must match.
            SelectedProperty sp2 = (SelectedProperty)propList.get(0);
            PropertyInfo pi2 = sp2.propertyInfo;

            // make sure all the columns in each table list have the same datatype 
            if (pi2.getDataType() != pi.getDataType())
            {
                throw new EngineRuntimeException(ExceptionCode.RETRIEVE_MULTIPLE_DATATYPES,
                      new Object[] {pi.getSymbolicPropertyName(), pi2.getSymbolicPropertyName(), pi.getTableName()});        
            }

            // and the same column name
            if (!pi2.getColumnName().equals(pi.getColumnName()))
            {
                throw new EngineRuntimeException(ExceptionCode.RETRIEVE_MULTIPLE_COLUMN_NAMES,
                      new Object[] {pi.getSymbolicPropertyName(), pi2.getSymbolicPropertyName(), pi.getTableName()});
            }
        }
        // No duplicate check; adding the same property twice lists it twice.
        propList.add(sp);
    }

    /** Get the count of different tables selected. */
    public int getNumTables()
    {
        buildTableArray();
        return listPropByTableAry.size();
    }

    // Create an array of all the table lists so we don't have to keep creating iterators and stuff.
    private void buildTableArray()
    {
        // Built once per change; later calls reuse the array.
        if (listPropByTableAry != null)
            return;
        listPropByTableAry = new ArrayList(16);
        Iterator it = listPropByTable.values().iterator();
        int cnt=0;
        // foreach parent object
        while (it.hasNext())
        {
            HashMap hm = (HashMap)it.next();
            Iterator it1 = hm.values().iterator();

            // foreach Table
            while (it1.hasNext())
            {
                ArrayList al = (ArrayList)it1.next();
                listPropByTableAry.add(al);
            }
        }
    }

    /**
     * Get the count of properties from each different table selected.
     * 
     * @param tableNum                  Zero-based table number of interest.
     * 
     * @return                          Number of SelectedProperties in this table.
     */
    public int getNumPropertiesInTable(int tableNum)
    {
        buildTableArray();
        // tableNum indexes the flattened array. A number at or past getNumTables() throws
        // IndexOutOfBoundsException.
        ArrayList al = (ArrayList)listPropByTableAry.get(tableNum);
        return al.size();
    }

    /**
     * Get a SelectedProperty from the list of properties being retrieved.
     * 
     * @param tableNum                  Zero-based table number of interest.
     * @param propertyInTable           Zero-based property number within this table.
     * 
     * @return                          Selected Property requested.
     */
    public SelectedProperty getPropertyInfo(int tableNum, int propertyInTable)
    {
        buildTableArray();
        ArrayList al = (ArrayList)listPropByTableAry.get(tableNum);
        return (SelectedProperty)al.get(propertyInTable);
    }

    // Linear search of a table's list for the property with the given id.
    public SelectedProperty getPropertyInfo(int tableNum, Id primaryId)
    {
        // Linear in the table's size. An id that is absent, or a table with no properties, ends in
        // the exception below.
        for (int i=0; i < getNumPropertiesInTable(tableNum); i++)
        {
            SelectedProperty sp = getPropertyInfo(tableNum, i);
            if (sp.propertyInfo.getPrimaryId().equals(primaryId))
            {
                return sp;
            }
        }
        // No selected property with that id in this table.
        throw new EngineRuntimeException(ExceptionCode.RETRIEVE_NO_SELECTED_PROPERTY, null);
    }
}
