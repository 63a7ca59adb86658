package com.fentanix.engine.metadatacache;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * The base class for a typed operator cache.
 * 
 * One instance per datatype is kept in a static datatype-indexed table.
 */

public class DataTypeOperCache {
    /**
     * Nine slots indexed by datatype 1 to 8. Slot 0 stays null, and any index outside 0 to 8
     * throws ArrayIndexOutOfBoundsException.
     */
    static final DataTypeOperCache opsByType[]; // operator cache per type

    protected int dataType;
    protected LinkedHashMap operators;
    protected OperatorInfo operatorArray[];

    static {
        // slot 0 won't mean anything.
        opsByType = new DataTypeOperCache[9];

        for (int i = 1; i < opsByType.length; i++)
            opsByType[i] = new DataTypeOperCache(i);
    }

    // Hide instantiations inside...
    protected DataTypeOperCache(int datatype)
    {
        dataType = 0; // fill in later
        operators = new LinkedHashMap();
        operatorArray = null;
        dataType = datatype;
    }

    /**
     * buildOperatorArray()
     *
     * Once the hashmap is loaded, you should generate a better version in the form of an array. The hashmap is good
     * for queries and sequential fetches, but where we expect to go through the list one at a time, an array is better.
     *
     */
    protected void buildOperatorArray()
    {
        // This is a snapshot in LinkedHashMap insertion order. Operators put after this call are
        // missing from the array until it is rebuilt.
        operatorArray = new OperatorInfo[operators.size()];
        Iterator it = operators.values().iterator();
        int i = 0;
        while (it.hasNext())
            operatorArray[i++] = (OperatorInfo) it.next();
    }

    public static DataTypeOperCache getTypedOperCache(int datatype)
    {
        // Returns null for datatype 0.
        return opsByType[datatype];
    }

    public int getDataType()
    {
        return dataType;
    }

    public OperatorInfo getOperator(String operatorName)
    {
        return (OperatorInfo) operators.get(operatorName);
    }

    protected void putOperator(OperatorInfo opInfo)
    {
        // A second operator with the same name replaces the first but keeps the first one's
        // position in the order.
        operators.put(opInfo.operatorName, opInfo);
    }

    public int getNumOperatorInfos()
    {
        // Requires buildOperatorArray to have run, since operatorArray is null until then.
        return operatorArray.length;
    }

    public OperatorInfo getOperatorInfo(int index)
    {
        return operatorArray[index];
    }
}
